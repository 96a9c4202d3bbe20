/*
 * Tests run in name order because each builds on the state left by the one before. test1 boots and
 * starts Castaway, test2 pauses and re-chooses it, and test3 restarts and chooses it again.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import javax.microedition.lcdui.Display;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import bundle.BundleMidlet;
import bundle.MainCanvas;
import bundle.Phone;

/** Castaway, the chooser's top entry: loading its script entries, pause/resume and restart. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CastawayTest {
    /** Whether a live thread is inside the given run() (the repaint loop or the worker). */
    private static boolean running(String className) {
        // Scans the stack of every live thread for a run frame of the class.
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
            for (StackTraceElement frame : stack)
                if (frame.getClassName().equals(className) && frame.getMethodName().equals("run"))
                    return true;
        return false;
    }

    /** Shows the chooser again and presses FIRE on its top entry, waits until the load is done. */
    private static void chooseCastaway() throws Exception {
        // A fresh MainCanvas brings the chooser back without rebooting the MIDlet.
        Display.getDisplay(BundleMidlet.instance).setCurrent(new MainCanvas(BundleMidlet.instance));
        Phone.waitFor(() -> Phone.current() instanceof MainCanvas, 2000);
        Phone.press(Phone.FIRE);
        // A worker present with pending value -1 is taken as the load being done.
        Phone.waitFor(() -> Phone.current() instanceof GameLoader && GameLoader.loader != null
                && GameController.getWorker() != null && GameController.pendingValue() == -1, 5000);
    }

    @Test
    public void test1StartLoadsEveryEntryWithItsParentsFields() throws Exception {
        Phone.boot();
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> Phone.current() instanceof GameLoader && GameController.getWorker() != null
                && GameController.pendingValue() == -1, 5000);
        // The count is read from the resource itself, so the test checks against the data file.
        int count = new DataInputStream(getClass().getResourceAsStream("/castaway.dat")).readInt();
        assertEquals(3, count);
        for (int id = 0; id < count; id++)
            assertEquals(id + 1, GameLoader.loader.getEntry(id).type);
        ScriptEntry base = GameLoader.loader.getEntry(0), child = GameLoader.loader.getEntry(1),
                grandchild = GameLoader.loader.getEntry(2);
        // 20.12 fixed point scales by 4096: 1.5 becomes 6144, 0.5 becomes 2048 and -0.25 becomes
        // -1024.
        assertEquals(6144, base.points[2]); // 1.5 in 20.12
        // Same instances: the grandchild shares the base's arrays, not copies.
        assertSame(base.rects, grandchild.rects);
        assertSame(base.params, grandchild.params);
        assertEquals(2048, grandchild.valueB); // the child's mode 0: valueB = valueA
        assertArrayEquals(new int[] {640, 480}, grandchild.pair);
        assertArrayEquals(new short[] {1, 2, 3, 4}, grandchild.shorts);
        assertEquals(-1024, grandchild.points[2]); // its own -0.25
        // The grandchild's mask is its parent's with bits 3, 10, 18 and 20 added.
        assertEquals(child.loadedMask | 1 << 3 | 1 << 10 | 1 << 18 | 1 << 20, grandchild.loadedMask);
    }

    @Test
    public void test2PauseStopsTheLoopAndChoosingAgainRestartsIt() throws Exception {
        assertTrue(running("unnamed.GameController"));
        MIDletBridge.getMIDletAccess().pauseApp();
        // After pauseApp the controller's thread leaves run() while the worker's does not.
        Phone.waitFor(() -> !running("unnamed.GameController"), 1000);
        assertTrue("the worker ended on pause", running("unnamed.QueueWorker"));
        ScriptEntry loaded = GameLoader.loader.getEntry(0);
        chooseCastaway();
        Phone.waitFor(() -> running("unnamed.GameController"), 1000);
        // The same entry object proves that resuming kept the loaded entries.
        assertSame("resume loaded again", loaded, GameLoader.loader.getEntry(0));
    }

    @Test
    public void test3RestartEndsTheWorkerAndTheNextStartLoadsAfresh() throws Exception {
        ScriptEntry loaded = GameLoader.loader.getEntry(0);
        GameLauncher.restartGame();
        // restartGame clears the worker and loader before it returns, so these hold at once.
        assertNull(GameController.getWorker());
        assertNull(GameLoader.loader);
        // Both threads must end before the chooser starts Castaway again.
        Phone.waitFor(() -> !running("unnamed.QueueWorker") && !running("unnamed.GameController"), 1000);
        chooseCastaway();
        // A new entry object shows that the next start loaded the data afresh.
        assertNotSame(loaded, GameLoader.loader.getEntry(0));
        assertEquals(1, GameLoader.loader.getEntry(0).type);
    }
}
