package unnamed;

/** One laid-out line of text: where it is drawn and which bytes it holds. */
final class LineEntry {
    int x;
    int y;
    int start;
    int length;
    byte[] text;
}
