package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class ScriptEntry {
  public int[][] rects;
  public int[] params;
  public int flags;
  public byte type = -1;
  public short duration;
  public byte kind;
  public int param;
  public int loadedMask;
  public byte mode;
  public int[] points;
  public short[] extras;
  public int valueA;
  public int valueB;
  public int[][] pointPairs;
  public int threshold;
  public int extraA;
  public int extraB;
  public boolean repeatable;
  public int[] pair;
  public byte[] bytes;
  public int[] quad;
  public short[] shorts;
  public int[] pairB;
  private int stateId = 0;
  public static int[] sharedBuffer1;
  public static int[] sharedBuffer2;

  ScriptEntry() {}

  public final String toString() {
    return new StringBuffer().append("m_type ").append(this.type).toString();
  }

  public final void readFrom(DataInputStream in) throws IOException {
    this.type = (byte) in.readInt();
    int parentId = in.readInt();
    if (-1 != parentId) {
      ScriptEntry parent = GameLoader.loader.getEntry(parentId);
      ScriptEntry dst = this;
      dst.loadedMask = parent.loadedMask;
      dst.rects = parent.rects;
      dst.kind = parent.kind;
      dst.mode = parent.mode;
      dst.valueA = parent.valueA;
      dst.valueB = parent.valueB;
      dst.threshold = parent.threshold;
      dst.repeatable = parent.repeatable;
      dst.stateId = parent.stateId;
      dst.points = parent.points;
      dst.pointPairs = parent.pointPairs;
      dst.params = parent.params;
      dst.extras = parent.extras;
      dst.extraA = parent.extraA;
      dst.extraB = parent.extraB;
      dst.pair = parent.pair;
      dst.bytes = parent.bytes;
      dst.quad = parent.quad;
      dst.shorts = parent.shorts;
      dst.pairB = parent.pairB;
    }

    this.duration = in.readShort();
    this.flags = in.readInt();
    this.param = in.readInt();
    short fieldCount = in.readShort();

    for (int i = 0; i < fieldCount; ++i) {
      int fieldId = in.readInt();
      ScriptEntry dst = this;
      int index;
      int k;
      switch (fieldId) {
        case 0:
          dst.kind = (byte) in.readInt();
          dst.rects = new int[in.readShort()][];
          index = 0;

          while (index < dst.rects.length) {
            dst.rects[index] = new int[4];
            dst.rects[index][0] = in.readInt();
            dst.rects[index][1] = in.readInt();
            dst.rects[index][2] = in.readInt();
            dst.rects[index][3] = in.readShort();
            if (0 == dst.rects[index][2]) {
              dst.rects[index][2] = Integer.MAX_VALUE;
            }

            ++index;
          }
          break;
        case 1:
          dst.mode = (byte) in.readInt();
          dst.valueA = in.readInt();
          dst.valueB = in.readInt();
          if (0 == dst.mode) {
            dst.valueB = dst.valueA;
          }
          break;
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
        case 8:
        case 9:
        case 11:
        case 12:
        case 13:
        case 14:
        default:
          break;
        case 7:
          dst.threshold = in.readInt();
          dst.repeatable = in.readBoolean();
          dst.stateId = in.readInt();
          break;
        case 10:
          dst.points = new int[4];

          for (int j = 0; j < 2; ++j) {
            dst.points[j] = in.readInt();
          }

          dst.points[2] = GameLoader.longToFixed(in.readLong());
          dst.points[3] = in.readShort();
          dst.pointPairs = new int[in.readShort()][2];

          for (int row = 0; row < dst.pointPairs.length; ++row) {
            for (int column = 0; column < 2; ++column) {
              if (column == 0) {
                dst.pointPairs[row][column] = in.readInt();
              } else {
                dst.pointPairs[row][column] = in.readByte();
              }
            }
          }
          break;
        case 15:
          dst.params = new int[5];
          dst.params[0] = in.readInt();
          dst.params[1] = in.readByte();
          dst.params[2] = in.readShort();
          dst.params[3] = in.readInt();
          dst.params[4] = in.readInt();
          dst.extras = Worker.readShorts(in);
          dst.extraA = in.readInt();
          dst.extraB = in.readInt();
          break;
        case 16:
          dst.pair = new int[2];

          for (k = 0; k < 2; ++k) {
            dst.pair[k] = in.readInt();
          }
          break;
        case 17:
          dst.bytes = new byte[2];

          for (k = 0; k < dst.bytes.length; ++k) {
            dst.bytes[k] = in.readByte();
          }
          break;
        case 18:
          dst.quad = new int[4];

          for (k = 0; k < dst.quad.length; ++k) {
            dst.quad[k] = in.readInt();
          }
          break;
        case 19:
          dst.shorts = new short[4];

          for (k = 0; k < dst.shorts.length; ++k) {
            dst.shorts[k] = in.readShort();
          }
          break;
        case 20:
          dst.pairB = new int[2];

          for (k = 0; k < dst.pairB.length; ++k) {
            dst.pairB[k] = in.readInt();
          }
      }

      dst.loadedMask |= 1 << fieldId;
    }
  }

  public final int[] findParam(int key) {
    int[] none = null;
    if (null == this.rects) {
      return none;
    } else {
      int i = 0;

      int[] found;
      for (found = none; i < this.rects.length; ++i) {
        if (key == this.rects[i][0]) {
          found = this.rects[i];
          break;
        }
      }

      return found;
    }
  }

  final boolean matchesFlags(int mask) {
    boolean result = false;
    if (-1 == mask) {
      result = true;
    } else if (0 != (this.flags & mask)) {
      result = true;
    }

    return result;
  }
}
