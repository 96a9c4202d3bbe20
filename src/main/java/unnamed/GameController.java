package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import bundle.BundleMidlet;

/** Castaway's canvas: its repaint loop, and the worker thread with the one request queued for it. */
abstract class GameController extends Canvas implements Runnable {
	static final int LOAD = 0;

	private static final Object lock = new Object();
	private static volatile Thread worker;
	/**
	 * -1 means no request; LOAD (0) is the only request handled.
	 */
	private static int pending = -1;
	private static volatile Thread loop;

	private final BundleMidlet midlet;

	GameController(BundleMidlet midlet) {
		this.midlet = midlet;
	}

	static Thread getWorker() {
		return worker;
	}

	static Object getLock() {
		return lock;
	}

	static int pendingValue() {
		return pending;
	}

	static void processPending(int value) {
		if (LOAD == value)
			GameLoader.loader.load();
	}

	static void setPending(int value) {
		pending = value;
	}

	final void launch() {
		if (null == worker) {
			// The load is queued before the worker starts, so the worker's first look finds it.
			pending = LOAD;
			worker = new Thread(new QueueWorker());
			worker.start();
		}
		Display.getDisplay(midlet).setCurrent(this);
		// Only one repaint thread runs; a launch after pause or restart starts a new one.
		if (null == loop) {
			loop = new Thread(this);
			loop.start();
		}
	}

	/** Each tick wakes the worker while a request waits (a notify sent before it waits is lost), then repaints. */
	public final void run() {
		// Ends once loop is replaced or cleared (pause, restart).
		while (Thread.currentThread() == loop) {
			synchronized (lock) {
				if (-1 != pending)
					lock.notify();
			}
			repaint();
			try {
				Thread.sleep(50);
			} catch (InterruptedException _ex) {
			}
		}
	}

	final void pause() {
		// Stops the repaint loop only; the worker is left running.
		loop = null;
	}

	static void restart() {
		// Kept so the old thread can still be woken after the static field is cleared.
		Thread stopping = worker;
		loop = null;
		synchronized (lock) {
			worker = null;
			pending = -1;
		}
		// Keeps notifying until the old worker has ended, since a single notify can come before it
		// waits.
		while (null != stopping && stopping.isAlive()) {
			synchronized (lock) {
				lock.notify();
			}
			Thread.yield();
		}
		GameLoader.loader = null;
	}
}
