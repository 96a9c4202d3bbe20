package unnamed;

/** Size in pixels of one cell of a sprite sheet (a glyph in the font). */
final class GlyphMetrics {
    int width;
    int height;
}
