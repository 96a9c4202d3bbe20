package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import bundle.Phone;

/** The start sequence reaches the main menu; its back key asks question 37, whose Yes ends the MIDlet. */
public class StartTest {
    /** The scene on top once it has finished loading, else null. */
    static Object top() {
        GameEngine engine = GameEngine.instance;
        // Null while the engine is missing or a transition runs, so the waits never match a
        // half-loaded screen.
        return engine == null || engine.getTransitionScene() != null ? null : engine.scenes.peek();
    }

    @Test
    public void startReachesTheMainMenuAndQuitEndsTheGame() throws Exception {
        Phone.boot();
        Phone.press(Phone.DOWN, Phone.FIRE);
        Phone.waitFor(() -> GameEngine.instance instanceof PetGame, 5000);
        PetGame game = (PetGame) GameEngine.instance;
        // press returns false, so the wait presses select on every check until a menu or the map
        // is on top.
        Phone.waitFor(() -> top() instanceof MapScene || top() instanceof MenuScreen || press(Phone.FIRE), 8000);
        if (top() instanceof MapScene) {
            Phone.press(Phone.DOWN, Phone.FIRE);
        }
        Phone.waitFor(() -> top() instanceof MenuScreen, 5000);
        assertFalse("No to question 209 turns the sound off", game.hasFlag(1));

        // Pauses before each key give the screen time to take it, since keys are cleared at the
        // end of each frame.
        Thread.sleep(500);
        Phone.press(Phone.RSK);
        Phone.waitFor(() -> top() instanceof MapScene, 3000);
        Thread.sleep(300);
        Phone.press(Phone.DOWN, Phone.FIRE);
        Phone.waitFor(() -> GameEngine.instance == null, 3000);
        assertEquals("the save is written on the way out", 20, readSaveVersion());
        assertNull(GameEngine.instance);
    }

    /** Presses a key (here: to skip the intro logos) and reports that the wait goes on. */
    static boolean press(int key) throws Exception {
        Phone.press(key);
        Thread.sleep(300);
        return false;
    }

    static int readSaveVersion() throws Exception {
        // Opened with false, so a missing store throws and fails the test instead of creating an
        // empty one.
        javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore("simpets", false);
        byte[] save = store.getRecord(1);
        store.closeRecordStore();
        // The first int of record 1 is the save's version.
        return GameEngine.readInt(save, 0);
    }
}
