package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/** Map of a location: ground tiles drawn as the floor of the Level, and the object code of every 16 px cell. */
public class TileMap extends Entity {
    /** Map size in cells. */
    int width;
    int height;
    /** Object code per cell ({@code row * width + col}), read {@code & 0xff}; null without a map. */
    byte[] objectCodes;
    /** Ground tile index per cell ({@code row * width + col}): cell of the tileset strip. */
    private byte[] ground;
    /** Tileset: one row of 16x16 tiles, tile i at x = i * 16. */
    private Image tileset;
    /** Number of tiles in the tileset strip. */
    private int tileCount;

    /**
     * Loads the map file (u8 width, u8 height, width*height ground tiles, width*height object codes,
     * all row-major) and the tileset PNG.
     */
    public TileMap(int mapResource, int tilesetResource) {
        byte[] map = GameEngine.readResource(mapResource);
        // A missing or too short map leaves width and height at 0 and both arrays null, so draw
        // returns at once.
        if (map != null && map.length >= 2) {
            width = map[0] & 0xff;
            height = map[1] & 0xff;
            int cells = width * height;
            ground = new byte[cells];
            objectCodes = new byte[cells];
            System.arraycopy(map, 2, ground, 0, cells);
            System.arraycopy(map, 2 + cells, objectCodes, 0, cells);
        }
        tileset = GameEngine.loadImage(tilesetResource);
        if (tileset != null) {
            // The strip width / 16 gives the tile count. A 160 px strip holds 10 tiles, so ground
            // values of 10 and up are not drawn.
            tileCount = tileset.getWidth() >> 4;
        }
        // Map size in pixels, shifted 12 bits further: 20 cells wide is 320 px, which becomes
        // 1310720.
        offsetX = width << 4 << 12;
        offsetY = height << 4 << 12;
        setPosition(0, 0);
    }

    /** Gives the ground tile {@code tile} to every cell whose tile is not in the tileset (holes, 0xff). */
    public final void fill(int tile) {
        if (ground != null) {
            for (int i = 0; i < ground.length; i++) {
                // & 0xff makes 0xff count as 255, never as -1, so it is always at least tileCount
                // for any strip up to 255 tiles.
                if ((ground[i] & 0xff) >= tileCount) {
                    ground[i] = (byte) tile;
                }
            }
        }
    }

    /**
     * Draws the ground tiles that fall in the visible part of the map. Map pixels are the Level's
     * drawing space (objects are placed at their cell centres), so cell (col, row) is drawn at
     * (col * 16, row * 16) relative to the map's top-left corner, which lies at (left - srcX, top - srcY).
     */
    public void draw(Graphics g, int left, int top, int w, int h, int srcX, int srcY) {
        if (tileset == null || ground == null) {
            return;
        }
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        // clipRect intersects with the caller's clip. The clip is restored at the end so callers
        // keep their own.
        g.clipRect(left, top, w, h);
        // >> 4 turns pixels into cells: srcX 40 with w 100 gives columns 2 to 8.
        int firstCol = srcX >> 4;
        int firstRow = srcY >> 4;
        int lastCol = srcX + w - 1 >> 4;
        int lastRow = srcY + h - 1 >> 4;
        // Only the far edges are clamped to the map. srcX and srcY must lie within the map.
        if (lastCol >= width) {
            lastCol = width - 1;
        }
        if (lastRow >= height) {
            lastRow = height - 1;
        }
        int mapX = left - srcX;
        int mapY = top - srcY;
        for (int row = firstRow; row <= lastRow; row++) {
            for (int col = firstCol; col <= lastCol; col++) {
                int tile = ground[row * width + col] & 0xff;
                if (tile < tileCount) {
                    g.drawRegion(tileset, tile << 4, 0, 16, 16, Sprite.TRANS_NONE,
                            mapX + (col << 4), mapY + (row << 4), Graphics.LEFT | Graphics.TOP);
                }
            }
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }
}
