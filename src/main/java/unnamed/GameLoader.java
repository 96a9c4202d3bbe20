package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

import bundle.BundleMidlet;

/** Castaway: reads its script entries from /castaway.dat and shows how many it has. */
final class GameLoader extends GameController {
	static GameLoader loader;

	private ScriptEntry[] entries;
	private int entryCount;
	private PixelCanvas screen;

	GameLoader(BundleMidlet midlet) {
		super(midlet);
		// The static field is what processPending uses, so the last loader built or resumed
		// handles the load.
		loader = this;
	}

	/** Builds the pixel font from sprite sheet 0 (glyphs side by side in one row) and the screen. */
	final void init() {
		SpriteSheet sheet = SpriteSheet.load(0, 0, false, (short) -1);
		Font.fonts = sheet.sequences;
		Font font = Font.fonts[0];
		font.blitter = new Blitter(font.image);
		font.glyphOffsets = new short[256];
		font.glyphWidths = new short[256];
		for (int i = 0; i < font.glyphCount; i++) {
			// Both tables are indexed by character code, so firstChar + glyphCount must not pass
			// 256.
			font.glyphOffsets[font.firstChar + i] = font.offsets[i].x;
			font.glyphWidths[font.firstChar + i] = (short) font.sizes[i].width;
		}
		// One row of glyphs, so the font height is the whole image height.
		font.height = font.image.getHeight();
		setFullScreenMode(true);
		screen = new PixelCanvas(getWidth(), getHeight());
	}

	final void resume() {
		loader = this;
		launch();
	}

	/** Runs on the worker: count, then the entries, parents before their children. */
	final void load() {
		try {
			DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/castaway.dat"));
			entries = new ScriptEntry[in.readInt()];
			// entryCount grows as each entry is read, so paint shows progress. After a failed read
			// it stays at the number read, and later entries stay null.
			for (entryCount = 0; entryCount < entries.length; entryCount++) {
				entries[entryCount] = new ScriptEntry();
				entries[entryCount].readFrom(in);
			}
			in.close();
		} catch (Exception _ex) {
		}
	}

	final ScriptEntry getEntry(int id) {
		return entries[id];
	}

	/** The data stores 32.32 fixed point; the game uses 20.12. */
	static int longToFixed(long value) {
		// Drops the low 20 bits: 1.0 (1L << 32) becomes 4096. Integer parts beyond 20.12's range
		// wrap in the int cast.
		return (int) (value >> 20);
	}

	protected final void paint(Graphics g) {
		screen.bind(g);
		screen.color = 0;
		screen.fillRect(0, 0, screen.width, screen.height);
		screen.color = 0xffffff;
		screen.drawString("Castaway", 8, 8, 0);
		// The second line starts two font heights below the first.
		screen.drawString(entryCount + " script entries", 8, 8 + 2 * screen.font.height, 0);
		screen.flush();
	}
}
