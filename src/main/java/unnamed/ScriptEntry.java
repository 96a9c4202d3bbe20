/*
 * Holds one script record decoded from a DataInputStream. readFrom first reads a type and an
 * optional parent id. A parent, fetched from GameLoader.loader, supplies default field values, and
 * its arrays are shared by reference rather than copied. A count of tagged fields follows; each
 * tag picks its own layout, and each tag read sets its bit in loadedMask. findParam and
 * matchesFlags query the decoded rect table and the flags afterwards.
 */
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

  /**
   * Prints the label followed by the numeric type.
   */
  public final String toString() {
    return new StringBuffer().append("m_type ").append(this.type).toString();
  }

  /**
   * Fields are read in this order: type (an int cut to a byte), parent id, duration, flags, param
   * and the field count, then the tagged fields. type, duration, flags and param are always read
   * from the stream, never inherited.
   */
  public final void readFrom(DataInputStream in) throws IOException {
    this.type = (byte) in.readInt();
    int parentId = in.readInt();
    // A parent id of -1 means no parent. Otherwise the parent must already be loadable from
    // GameLoader.loader, and its loadedMask is inherited before new bits are added.
    if (-1 != parentId) {
      ScriptEntry parent = GameLoader.loader.getEntry(parentId);
      this.loadedMask = parent.loadedMask;
      this.rects = parent.rects;
      this.kind = parent.kind;
      this.mode = parent.mode;
      this.valueA = parent.valueA;
      this.valueB = parent.valueB;
      this.threshold = parent.threshold;
      this.repeatable = parent.repeatable;
      this.stateId = parent.stateId;
      this.points = parent.points;
      this.pointPairs = parent.pointPairs;
      this.params = parent.params;
      this.extras = parent.extras;
      this.extraA = parent.extraA;
      this.extraB = parent.extraB;
      this.pair = parent.pair;
      this.bytes = parent.bytes;
      this.quad = parent.quad;
      this.shorts = parent.shorts;
      this.pairB = parent.pairB;
    }

    this.duration = in.readShort();
    this.flags = in.readInt();
    this.param = in.readInt();
    short fieldCount = in.readShort();

    for (int i = 0; i < fieldCount; ++i) {
      int fieldId = in.readInt();
      int index;
      int k;
      switch (fieldId) {
        case 0:
          this.kind = (byte) in.readInt();
          // Each rect row holds three ints and then a short. A third value of zero is stored as
          // Integer.MAX_VALUE.
          this.rects = new int[in.readShort()][];
          index = 0;

          while (index < this.rects.length) {
            this.rects[index] = new int[4];
            this.rects[index][0] = in.readInt();
            this.rects[index][1] = in.readInt();
            this.rects[index][2] = in.readInt();
            this.rects[index][3] = in.readShort();
            if (0 == this.rects[index][2]) {
              this.rects[index][2] = Integer.MAX_VALUE;
            }

            ++index;
          }
          break;
        case 1:
          this.mode = (byte) in.readInt();
          this.valueA = in.readInt();
          this.valueB = in.readInt();
          // In mode 0, valueB still has to be read to keep the stream aligned, but it is then
          // replaced by valueA.
          if (0 == this.mode) {
            this.valueB = this.valueA;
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
        // These tags read no data but still set their bit in loadedMask.
        default:
          break;
        case 7:
          this.threshold = in.readInt();
          this.repeatable = in.readBoolean();
          this.stateId = in.readInt();
          break;
        case 10:
          this.points = new int[4];

          for (int j = 0; j < 2; ++j) {
            this.points[j] = in.readInt();
          }

          // The third point comes from a long converted by GameLoader.longToFixed, and the fourth
          // from a short.
          this.points[2] = GameLoader.longToFixed(in.readLong());
          this.points[3] = in.readShort();
          this.pointPairs = new int[in.readShort()][2];

          for (int row = 0; row < this.pointPairs.length; ++row) {
            for (int column = 0; column < 2; ++column) {
              if (column == 0) {
                this.pointPairs[row][column] = in.readInt();
              } else {
                // The second column is a sign-extended byte, so stored values range from -128 to
                // 127.
                this.pointPairs[row][column] = in.readByte();
              }
            }
          }
          break;
        case 15:
          this.params = new int[5];
          this.params[0] = in.readInt();
          // The params use mixed widths in order: int, byte, short, int, int. They are followed by
          // a short array read by Worker.readShorts and two more ints.
          this.params[1] = in.readByte();
          this.params[2] = in.readShort();
          this.params[3] = in.readInt();
          this.params[4] = in.readInt();
          this.extras = Worker.readShorts(in);
          this.extraA = in.readInt();
          this.extraB = in.readInt();
          break;
        case 16:
          this.pair = new int[2];

          for (k = 0; k < 2; ++k) {
            this.pair[k] = in.readInt();
          }
          break;
        case 17:
          this.bytes = new byte[2];

          for (k = 0; k < this.bytes.length; ++k) {
            this.bytes[k] = in.readByte();
          }
          break;
        case 18:
          this.quad = new int[4];

          for (k = 0; k < this.quad.length; ++k) {
            this.quad[k] = in.readInt();
          }
          break;
        case 19:
          this.shorts = new short[4];

          for (k = 0; k < this.shorts.length; ++k) {
            this.shorts[k] = in.readShort();
          }
          break;
        case 20:
          this.pairB = new int[2];

          for (k = 0; k < this.pairB.length; ++k) {
            this.pairB[k] = in.readInt();
          }
      }

      // Java masks the shift distance to its low five bits, so a tag of 32 would set bit 0.
      this.loadedMask |= 1 << fieldId;
    }
  }

  /**
   * Scans rects in order for the first row whose element 0 equals key. It returns null when no row
   * matches or when no rect table was loaded or inherited. The row returned is the stored array,
   * so writing to it changes this entry.
   */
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

  /**
   * A mask of -1 matches any entry. Any other mask matches when it shares at least one bit with
   * flags: flags 5 matches mask 4, but nothing matches mask 0.
   */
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
