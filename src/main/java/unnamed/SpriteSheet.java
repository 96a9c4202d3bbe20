package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

/**
 * A sprite bank: the sequences of resource "/id". File layout (big-endian):
 * u8 sequence count, then per sequence: i16 id, i32 image resource (PNG),
 * i16 origin x, i16 origin y, i16 width, i16 mirror width, u8 first char,
 * u8 descent, u8 cell count, per cell i16 x, y, width, height, origin x,
 * origin y; u8 frame count, u8 points per frame, per frame u8 cell,
 * i16 duration (ms), i16 anchor x, anchor y, then the points as i16 x, y.
 * A bank index above 0 selects the colour variant image "resource + bank"
 * where it exists.
 */
public final class SpriteSheet {
    int sequenceCount;
    Font[] sequences;

    /**
     * Only the low 12 bits of resId name the file, so 4097 reads "/1". Any exception, including a
     * missing resource or a short file, gives null instead of a partial sheet.
     */
    static SpriteSheet load(int resId, int bankIndex, boolean mirrored, short paletteIndex) {
        try {
            DataInputStream in = new DataInputStream(SpriteSheet.class.getResourceAsStream("/" + (resId & 4095)));
            SpriteSheet sheet = new SpriteSheet();
            sheet.sequenceCount = in.readUnsignedByte();
            sheet.sequences = new Font[sheet.sequenceCount];
            for (int s = 0; s < sheet.sequenceCount; s++) {
                Font seq = sheet.sequences[s] = new Font();
                seq.id = in.readShort();
                int imageId = in.readInt();
                seq.height = in.readShort();
                seq.originY = in.readShort();
                seq.width = in.readShort();
                seq.mirrorWidth = in.readShort();
                seq.firstChar = in.readUnsignedByte();
                seq.descent = in.readUnsignedByte();
                // Each cell is read as offset x, y, then width, height, then origin x, y.
                int cells = seq.glyphCount = in.readUnsignedByte();
                seq.sizes = new GlyphMetrics[cells];
                seq.offsets = new Font.Point[cells];
                seq.origins = new Font.Point[cells];
                for (int c = 0; c < cells; c++) {
                    seq.offsets[c] = readPoint(in);
                    seq.sizes[c] = new GlyphMetrics();
                    seq.sizes[c].width = in.readShort();
                    seq.sizes[c].height = in.readShort();
                    seq.origins[c] = readPoint(in);
                }
                seq.frameCount = in.readUnsignedByte();
                seq.pointCount = in.readUnsignedByte();
                seq.frames = new Font.Frame[seq.frameCount];
                // Every frame holds the same number of points, pointCount, taken once per
                // sequence.
                for (int f = 0; f < seq.frameCount; f++) {
                    Font.Frame frame = seq.frames[f] = new Font.Frame();
                    frame.sourceIndex = in.readUnsignedByte();
                    frame.duration = in.readShort();
                    frame.anchor = readPoint(in);
                    frame.points = new Font.Point[seq.pointCount];
                    for (int p = 0; p < seq.pointCount; p++) {
                        frame.points[p] = readPoint(in);
                    }
                }
                // Colour variant first: image 500 with bank 2 tries 502. When that gives null, the
                // plain image 500 is used.
                if (bankIndex > 0) {
                    seq.image = GameEngine.loadImage(imageId + bankIndex);
                }
                if (seq.image == null) {
                    seq.image = GameEngine.loadImage(imageId);
                }
            }
            in.close();
            return sheet;
        } catch (Exception e) {
            return null;
        }
    }

    private static Font.Point readPoint(DataInputStream in) throws java.io.IOException {
        Font.Point point = new Font.Point();
        point.x = in.readShort();
        point.y = in.readShort();
        return point;
    }

    /**
     * Drops only the images; the sequence data stays. The sheet must be loaded again to draw.
     */
    static void unload(SpriteSheet sheet) {
        for (int i = 0; i < sheet.sequenceCount; i++) {
            sheet.sequences[i].image = null;
        }
    }
}
