/*
 * Passes key presses and releases to the running GameEngine, except key code -11, which is
 * dropped. Hiding the canvas interrupts an unfinished engine, and showing it starts that engine
 * again.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameCanvasView extends GameCanvas {
	public GameCanvasView() {
		// Passing false leaves the normal key events on, so keyPressed and keyReleased are called.
		super(false);
	}

	protected final void keyPressed(int key) {
		if (key == -11)
			return;
		else {
			GameEngine.instance.keyPressed(key);
			return;
		}
	}

	protected final void keyReleased(int key) {
		if (key == -11)
			return;
		else {
			GameEngine.instance.keyReleased(key);
			return;
		}
	}

	public final Graphics getGraphics() {
		return super.getGraphics();
	}

	protected final void hideNotify() {
		if (GameEngine.instance != null && !GameEngine.instance.finished)
			GameEngine.instance.interrupt();
	}

	protected final void showNotify() {
		if (GameEngine.instance != null && !GameEngine.instance.finished)
			GameEngine.instance.start();
	}
}
