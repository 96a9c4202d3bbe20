package unnamed;

import javax.microedition.lcdui.Image;

/** Palette-indexed pixel strip that PixelCanvas copies into its pixel buffer. */
final class Blitter {
    /** Colour of each index; index 1 is the ink. */
    int[] palette = new int[2];
    private final byte[] indices;
    private final int stride;

    /** Index 1 where the image is opaque, 0 (transparent) elsewhere. */
    Blitter(Image image) {
        stride = image.getWidth();
        int[] rgb = new int[stride * image.getHeight()];
        image.getRGB(rgb, 0, stride, 0, 0, stride, image.getHeight());
        indices = new byte[rgb.length];
        for (int i = 0; i < rgb.length; i++) {
            // Alpha above 127 counts as opaque, so half-transparent pixels become ink (index 1)
            // and the rest become index 0.
            indices[i] = (byte) (rgb[i] >>> 24 > 127 ? 1 : 0);
        }
    }

    /**
     * Copies a w x h region starting at (srcX, srcY) to (dstX, dstY); a negative
     * w or h mirrors it, srcX or srcY then naming the last column or row. Index 0
     * is never drawn, nor any colour listed in transparent.
     */
    final void blit(int[] dst, int dstW, int srcX, int srcY, int w, int h, int dstX, int dstY, int[] transparent) {
        int stepX = w < 0 ? -1 : 1;
        int stepY = h < 0 ? -1 : 1;
        // Counts |h| rows and |w| columns whatever the sign. With w = -3 and srcX 10, source
        // columns 10, 9 and 8 land on dstX, dstX+1 and dstX+2.
        for (int row = 0; row < h * stepY; row++) {
            for (int col = 0; col < w * stepX; col++) {
                // Nothing here clips. The source region must lie inside the strip and the
                // destination region inside dst.
                int index = indices[(srcY + row * stepY) * stride + srcX + col * stepX];
                int color = palette[index];
                boolean listed = false;
                // A null transparent list skips only index 0.
                for (int t = 0; transparent != null && t < transparent.length; t++) {
                    listed |= transparent[t] == color;
                }
                if (index != 0 && !listed) {
                    dst[(dstY + row) * dstW + dstX + col] = color;
                }
            }
        }
    }
}
