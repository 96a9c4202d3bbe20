package bundle;

import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Test helper: boots the bundle in MicroEmulator's Headless mode and presses its keys. */
public final class Phone {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LSK = -6, RSK = -7, CLEAR = -8;

    public interface Condition {
        boolean holds() throws Exception;
    }

    /** Starts BundleMidlet on a 240x320 phone (once per test JVM) and waits for the chooser. */
    public static void boot() throws Exception {
        if (BundleMidlet.instance == null) {
            Headless.main(new String[] {"--usesystemclassloader", "--device", "phone/device.xml", "bundle.BundleMidlet"});
        }
        waitFor(() -> current() != null, 10000);
    }

    public static Displayable current() {
        DisplayAccess display = MIDletBridge.getMIDletAccess() == null ? null : MIDletBridge.getMIDletAccess().getDisplayAccess();
        return display == null ? null : display.getCurrent();
    }

    /** Presses and releases a key, as the emulator's keypad does, and gives the game a few frames. */
    public static void press(int keyCode) throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(keyCode);
        Thread.sleep(60);
        display.keyReleased(keyCode);
        Thread.sleep(120);
    }

    public static void waitFor(Condition condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(20);
        }
    }
}
