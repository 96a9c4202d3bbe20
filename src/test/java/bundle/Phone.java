package bundle;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.MutableImage;

/** Test helper: boots the bundle in MicroEmulator's Headless mode, presses its keys and reads its screen. */
public final class Phone {
    /**
     * Key codes as the emulator's device sends them for the navigation and soft keys.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LSK = -6, RSK = -7, CLEAR = -8;

    public interface Condition {
        boolean holds() throws Exception;
    }

    /** Starts BundleMidlet on the 240x320 device (once per test JVM) and waits for the chooser. */
    public static void boot() throws Exception {
        // Starts the emulator only once. Later tests in the same JVM reuse the running MIDlet.
        if (BundleMidlet.instance == null) {
            Headless.main(new String[] {"--usesystemclassloader", "--device", "phone/device.xml", "bundle.BundleMidlet"});
        }
        waitFor(() -> current() instanceof MainCanvas, 10000);
    }

    public static Displayable current() {
        DisplayAccess display = MIDletBridge.getMIDletAccess() == null ? null : MIDletBridge.getMIDletAccess().getDisplayAccess();
        return display == null ? null : display.getCurrent();
    }

    /** Presses and releases a key as the emulator's keypad does, then gives the game a few frames. */
    public static void press(int... keyCodes) throws Exception {
        for (int keyCode : keyCodes) {
            DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
            display.keyPressed(keyCode);
            // Holds the key long enough for a frame to see it, then leaves time for the game to
            // react.
            Thread.sleep(60);
            display.keyReleased(keyCode);
            Thread.sleep(140);
        }
    }

    /** Presses the key until the condition holds (the engine drops a key pressed while it clears the frame's keys). */
    public static void pressUntil(int key, Condition condition) throws Exception {
        // At most three presses, each followed by a 2 s wait. The third miss fails and names the
        // key.
        for (int i = 0; ; i++) {
            press(key);
            try {
                waitFor(condition, 2000);
                return;
            } catch (AssertionError e) {
                if (i == 2) throw new AssertionError("key " + key + " is not taken");
            }
        }
    }

    /** A field of the game's object, declared in its class or a superclass. */
    private static java.lang.reflect.Field declared(Object o, String name) throws Exception {
        // Walks up the superclasses. When no class declares the field, the exception from the last
        // one is thrown.
        for (Class<?> c = o.getClass(); ; c = c.getSuperclass()) {
            try {
                java.lang.reflect.Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                if (c.getSuperclass() == null) {
                    throw e;
                }
            }
        }
    }

    public static Object field(Object o, String name) throws Exception {
        return declared(o, name).get(o);
    }

    public static void setField(Object o, String name, Object value) throws Exception {
        declared(o, name).set(o, value);
    }

    public static void waitFor(Condition condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // Polls every 20 ms. The condition is checked before the deadline, so one that already
        // holds passes at once. Exceptions from the condition propagate.
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(20);
        }
    }

    /** The colour (0xRRGGBB) of one pixel of the phone's screen. */
    public static int pixel(int x, int y) {
        int[] rgb = new int[1];
        DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage().getRGB(rgb, 0, 1, x, y, 1, 1);
        // The mask drops the alpha byte.
        return rgb[0] & 0xffffff;
    }

    /** Writes the phone's screen to a PNG file (for looking at a failing test). */
    public static void screenshot(String file) throws Exception {
        MutableImage screen = DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
        int width = screen.getWidth(), height = screen.getHeight();
        int[] rgb = new int[width * height];
        screen.getRGB(rgb, 0, width, 0, 0, width, height);
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, width, height, rgb, 0, width);
        ImageIO.write(image, "png", new File(file));
    }
}
