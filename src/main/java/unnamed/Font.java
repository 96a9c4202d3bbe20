package unnamed;

import javax.microedition.lcdui.Image;

/**
 * One sequence of a sprite sheet: its cells in the sheet image, its animation
 * frames and, for the font sheet, its glyphs.
 */
public final class Font {
    /** Fonts for PixelCanvas; fonts[0] is the text font. */
    public static Font[] fonts;

    int id;
    int frameCount;
    Frame[] frames;
    /** Cell sizes in pixels; for the font, one cell per glyph. */
    GlyphMetrics[] sizes;
    /** Top-left corner of each cell inside {@link #image}. */
    Point[] offsets;
    /** Origin of each cell. */
    Point[] origins;
    Image image;
    /** X origin of the sequence (and the strip height for PixelCanvas). */
    int height;
    int originY;
    int width;
    int pointCount;
    int mirrorWidth;
    int glyphCount;
    int firstChar;
    int descent;

    /** Glyph strip for PixelCanvas, indexed by {@code char & 0xff}. */
    Blitter blitter;
    short[] glyphOffsets;
    short[] glyphWidths;

    final int charsWidth(char[] chars, int offset, int length) {
        int total = 0;
        for (int i = offset; i < offset + length; i++) {
            total += glyphWidths[chars[i] & 0xff];
        }
        return total;
    }

    /** One animation frame: the cell it shows, for how long, and its points. */
    static final class Frame {
        int sourceIndex;
        int duration;
        Point[] points;
        Point anchor;
    }

    static final class Point {
        short x;
        short y;
    }
}
