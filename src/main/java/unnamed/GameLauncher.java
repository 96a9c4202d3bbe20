/*
 * Starts the game on a new thread the first time start is called; that thread builds a GameLoader
 * from the stored midlet, then inits and launches it. Later calls resume an existing loader. If
 * setup throws, started is cleared, so the next start tries again.
 */
package unnamed;

import bundle.BundleMidlet;

public final class GameLauncher implements Runnable {
	private static GameLoader game;
	private static boolean started;
	private static BundleMidlet midlet = null;

	public GameLauncher(BundleMidlet bundleMidlet) {
		midlet = bundleMidlet;
	}

	public final void start() {
		if(started) {
			if(game != null) game.resume();
			return;
		} else {
			started = true;
			new Thread(this).start();
			return;
		}
	}

	public static void pauseGame()
	{
		game.pause();
	}

	public static void restartGame()
	{
		GameController.restart();
	}


	public final void run() {
		try {
			game = new GameLoader(midlet);
			game.init();
			game.launch();
		} catch (Exception _ex) {
			started = false;
			return;
		}
	}
}
