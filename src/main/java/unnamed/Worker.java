package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/** Array reader for Castaway's script entries. */
final class Worker {
  /** A short count, then that many shorts. */
  static short[] readShorts(DataInputStream in) throws IOException {
    short[] values = new short[in.readShort()];
    for (int i = 0; i < values.length; ++i) {
      values[i] = in.readShort();
    }
    return values;
  }
}
