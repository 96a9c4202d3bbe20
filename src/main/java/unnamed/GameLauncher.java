package unnamed;

import bundle.BundleMidlet;

public final class GameLauncher implements Runnable {
	private static GameLoader game;
	private static boolean started;
	private static BundleMidlet pet = null;

	public GameLauncher(BundleMidlet bundleMidlet) {
		pet = bundleMidlet;
	}

	public final void start2() {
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
		((GameController)game).pause();
	}

	public static void restartGame()
	{
		GameController.restart();
	}


	public final void run() {
		try {
			game = new GameLoader(pet);
			game.init();
			((GameController)game).launch();
		} catch (Exception _ex) {
			started = false;
			return;
		}
	}
}
