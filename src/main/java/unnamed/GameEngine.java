/*
 * Runs a MIDP game. start() sets up the canvas, sound and screen size, then a separate thread
 * calls initGame and loops about every 50 ms, calling update, then paint, then flushing the
 * canvas. Scenes (SpriteGroup) sit on a stack in scenes. pushScene and discardScene only queue
 * requests, and update applies at most one queued discard or push per call before any scene logic
 * runs, so scene changes take effect between frames. Key callbacks set bits in keysHeld and
 * keysPressed, which update hands to the top scene and then clears. The static helpers give the
 * game 20.12 fixed-point math, resource and string-table loading, and zero-terminated byte
 * strings.
 */
package unnamed;

import bundle.BundleMidlet;

import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * start() stores the running engine in the static instance, and the static helpers below read it,
 * so they need start() to have run.
 */
public abstract class GameEngine implements GameData, Runnable {
    public static BundleMidlet midlet;
    private Random random = new Random();
    /**
     * Set to end the run loop; after the loop the midlet is destroyed.
     */
    protected boolean finished;
    /**
     * Scene stack: the last item is the current scene, which gets input and updates, and lower
     * scenes are painted only on full redraws.
     */
    protected NodeList scenes = new NodeList();
    /**
     * The scene whose load() is being stepped; while it is non-null no other pushed scene starts.
     */
    protected SpriteGroup transitionScene;
    /**
     * Loading progress passed into and returned from transitionScene.load; 100 or more means done,
     * and a negative value means the load failed.
     */
    private int transitionProgress;
    /**
     * -1 means no action. Any other value makes the next update call onPendingAction instead of
     * running the top scene, and stops the engine finishing when the stack empties.
     */
    protected int pendingAction = -1;
    /**
     * Scenes queued by pushScene, started in order, one per update call.
     */
    private NodeList pendingScenes = new NodeList();
    /**
     * Scenes queued for closing, without duplicates; update handles these before anything else.
     */
    private NodeList discardScenes = new NodeList();
    /**
     * One bit per key that is down now, cleared on release.
     */
    protected int keysHeld;
    /**
     * The same bits, latched on press and kept until update clears them, so a tap shorter than a
     * frame is still seen.
     */
    protected int keysPressed;
    /**
     * When true, the next painted frame draws every stacked scene bottom-up instead of only the
     * top one; set after each scene change.
     */
    private boolean redrawAll = true;
    /**
     * Makes the next paint call return without drawing; set by update after scene changes and
     * after a finished load.
     */
    private boolean skipFrame;
    protected TextRenderer textRenderer;
    /**
     * Entries from loadStrings, each ending in a 0 byte.
     */
    private byte[][] strings;
    /**
     * Byte length of each resource, indexed by the low 12 bits of a resource id; readResource
     * returns null while this is unset.
     */
    protected int[] resourceSizes;
    protected boolean paused;
    protected SoundManager sound;
    public byte[][] keyChars = new byte[11][];
    /**
     * Screen size in pixels, taken from app properties or the canvas.
     */
    protected int screenWidth;
    protected int screenHeight;
    public boolean showFps;
    public boolean showMemory;
    public boolean enabled = true;

    public static int abs(int value) {
        if (value < 0) value = -value;
        return value;
    }

    // 20.12 fixed-point multiplication
    public static final int fixedMul(int a, int b) {
        // The product is formed in a long so its 24 fraction bits can't overflow before the shift;
        // e.g. 1.5 (6144) times 2.0 (8192) gives 50331648 >> 12 = 12288, i.e. 3.0.
        return (int)((long)a * b >> 12);
    }

    // 20.12 fixed-point division
    public static final int fixedDiv(int a, int b) {
        // The dividend is widened and shifted left 12 first to keep the fraction; e.g. 6144 (1.5)
        // / 8192 (2.0) = 25165824 / 8192 = 3072, i.e. 0.75. A zero divisor throws
        // ArithmeticException.
        return (int)(((long)a << 12) / b);
    }

    // Bitwise integer square root, comparing unsigned
    public static int sqrt(int value) {
        // Returns floor(sqrt(value << 12)), which is the square root of a 20.12 value, again in
        // 20.12.
        int rem = 0;
        int root = 0;

        // Each pass brings the next two bits of value into rem and settles one root bit. The first
        // 16 passes use up all 32 bits, and the last 6 feed in zeros, adding 6 more root bits,
        // which scales the radicand by 4096; e.g. 16384 (4.0) yields 8192 (2.0).
        for (int i = 22; i > 0; i--) {
            rem = rem << 2 | (value >> 30 & 0x3);
            value <<= 2;
            int root_2 = root << 1;
            // 4 * root + 1 must fit in rem for the new root bit to be 1.
            int test_divisor = (root_2 << 1) + 1;
            root = root << 1;

            // The compare is unsigned because rem can use all 32 bits, and a signed compare would
            // read a large rem as negative.
            if (((long)rem & 0xFFFFFFFFL) >= ((long)test_divisor & 0xFFFFFFFFL)) {
                rem -= test_divisor;
                root++;
            }
        }

        return root;
    }

    public static int nextRandom() {
        // Needs start() to have set instance.
        return instance.random.nextInt();
    }

    public abstract int initGame();

    public abstract void onPendingAction();

    protected abstract void onStart();

    public final SpriteGroup getTransitionScene() {
        return transitionScene;
    }

    public static GameEngine instance;
    public static Graphics graphics;

    private GameCanvasView canvas = null;
    private Thread gameThread = null;
    private int frameTime = 0;
    private long lastFrameTime = 0L;
    private boolean loaded = false;
    public boolean drawingMirrored = false;
    private long drawTime;

    /**
     * The top of the stack, which may still be loading; null when the stack is empty.
     */
    public final SpriteGroup getCurrentScene() {
        return scenes.count > 0 ? (SpriteGroup)scenes.peek() : null;
    }

    public final void pushScene(SpriteGroup scene) {
        // This only queues the scene; update starts it on a later frame, once no other scene is
        // loading.
        pendingScenes.add(scene);
    }

    public final void discardScene(SpriteGroup scene) {
        // A scene is queued only once, however often it is discarded.
        if (discardScenes.indexOf(scene, 0) == -1) {
            discardScenes.add(scene);
        }

        // Drops presses not yet handled so they don't reach the scene shown next.
        keysPressed = 0;
    }

    public final void clearScenes() {
        // Stacked scenes are queued top first, then pending ones, skipping any already queued.
        // update closes them one per call, and once the stack is empty and nothing is queued the
        // engine finishes, unless a scene is pushed or an action is set before that.
        for(int i = scenes.count - 1; i >= 0; --i) {
            Object scene = scenes.items[i];
            if (discardScenes.indexOf(scene, 0) == -1) {
                discardScenes.add(scene);
            }
        }

        for(int i = pendingScenes.count - 1; i >= 0; --i) {
            Object scene = pendingScenes.items[i];
            if (discardScenes.indexOf(scene, 0) == -1) {
                discardScenes.add(scene);
            }
        }

        // Pending scenes get closed without ever being started, and any load in progress is
        // abandoned.
        pendingScenes.clear();
        transitionScene = null;
    }
    public static Image loadImage(int resourceId) {
        // Only the low 12 bits pick the file, e.g. id 0x1005 loads "/5"; a failed load returns
        // null.
        int index = resourceId & 4095;
        String path = new StringBuffer().append("/").append(index).toString();
        Image image = null;

        try {
            image = Image.createImage(path);
        } catch (Exception e) {
        }

        return image;
    }

    // Reads a string table: a little-endian count followed by zero-terminated entries
    protected final void loadStrings(int resourceIndex) {
        // A negative index means no table; a missing resource, or one under 4 bytes, leaves
        // strings unchanged.
        if (resourceIndex < 0) return;
        
        byte[] data = readResource(resourceIndex);
        if (data == null || data.length < 4) return;

        int offset = 0;
        // The count is little-endian, and the table holds count + 1 entries, numbered 0 to count.
        int count = (data[offset++] & 0xFF) | ((data[offset++] & 0xFF) << 8) |
                    ((data[offset++] & 0xFF) << 16) | ((data[offset++] & 0xFF) << 24);

        strings = new byte[count + 1][];
        for (int i = 0; i <= count; i++) {
            int start = offset;
            // Each entry runs to the next 0 byte or the end of data. Its copy is one byte longer,
            // and that last byte stays 0 from array creation; e.g. bytes 1,0,0,0,'A',0,'B',0 give
            // {'A',0} and {'B',0}. Entries past the end of data become {0}.
            while (offset < data.length && data[offset] != 0) {
                offset++;
            }
            int len = offset - start + 1;
            strings[i] = new byte[len];
            for (int j = 0; j < len - 1; j++) {
                strings[i][j] = data[start + j];
            }
            // Steps over the terminator.
            offset++;
        }
    }

    public static byte[] getString(int index) {
        // An index out of range gives null. The caller gets its own copy, so it may change it.
        // loadStrings must have run first, since strings starts null.
        if (index < 0 || index >= instance.strings.length) return null;
        return copyString(instance.strings[index]);
    }

    public static byte[] readResource(int resourceIndex) {
        // Uses the same low-12-bit mapping as loadImage; the buffer size comes from resourceSizes,
        // not from the stream.
        int index = resourceIndex & 4095;

        if (instance.resourceSizes == null) {
            return null;
        }

        byte[] buffer = new byte[instance.resourceSizes[index]];

        try {
            InputStream input = instance.getClass().getResourceAsStream("/" + index);
            int read = 0;
            int count;
            // read() may return fewer bytes than asked for, so reading repeats until the buffer is
            // full or the stream ends.
            while (read < buffer.length && (count = input.read(buffer, read, buffer.length - read)) > 0) {
                read += count;
            }
            input.close();
        } catch (Exception e) {
        }

        // Errors are swallowed and the buffer is still returned, with 0 in any bytes not read.
        return buffer;
    }

    public static int stringLength(byte[] str) {
        if (str == null) return 0;
        int length = 0;
        // The array must hold a 0 byte; otherwise indexing runs past the end and throws.
        while (str[length] != 0) {
            length++;
        }
        return length;
    }

    public static byte[] intToString(int value) {
        byte[] buffer = null;
        int digits = 0;
        int divisor = 1;
        int offset = 0;

        // Counts digits by growing divisor by 10 until value / divisor is 0, and a minus sign
        // takes one extra slot; e.g. for -42 the divisors 1, 10 and 100 give digits = 3, room for
        // "-42".
        int tempValue = value;
        if (tempValue < 0) {
            digits++;
            tempValue = -tempValue;
        }

        while (tempValue / divisor != 0) {
            divisor *= 10;
            digits++;
        }

        // Zero has no digits by this count, so it gets the literal '0' (48) plus a terminator.
        if (digits == 0) {
            buffer = new byte[2];
            buffer[0] = 48;
            buffer[1] = 0;
        } else {
            buffer = new byte[digits + 1];

            if (value < 0) {
                buffer[0] = 45;
                offset = 1;
                value = -value;
            }

            int pos = digits;
            // Fills digits from the right and stops before the sign slot: for -42, pos 2 gets '2'
            // and pos 1 gets '4', then byte 3 becomes the terminator.
            while (--pos >= offset) {
                int remainder = value - 10 * (value / 10);
                buffer[pos] = (byte)(48 + remainder);
                value /= 10;
            }
            buffer[digits] = 0;
        }

        return buffer;
    }

    public static byte[] copyString(byte[] str) {
        int length = 0;

        byte[] buffer = null;

        int size;
        // Measures up to the 0 byte first so the copy has room for its terminator.
        for(size = 0; str[size] != 0; ++size) {
        }

        ++size;
        buffer = new byte[size];

        for(int i = 0; str[i] != 0; ++i) {
            buffer[i] = str[i];
            ++length;
        }

        buffer[length] = 0;
        return buffer;
    }

    // Replaces %1..%9 in a zero-terminated string with the given arguments
    public static byte[] formatString(byte[] str, byte[][] args, int argCount) {
        // Only %1 to %9 exist, so argCount is held to 0..9.
        if (argCount < 0) argCount = 0;
        if (argCount > 9) argCount = 9;

        int length = 0;
        byte[] buffer = null;

        // A null str yields null.
        if (str != null) {
            // The first pass sizes the output: a %n with n in range adds its argument's length,
            // and any other byte adds one.
            for(int i = 0; str[i] != 0; ++i) {
                if (str[i] == 37 && str[i + 1] != 0) {
                    // '1' (49) maps to args[0], so %1 is the first argument. A '%' followed by 0,
                    // any other character, or a number beyond argCount is kept as it is.
                    int index = str[i + 1] - 49;
                    if (0 <= index && index < argCount) {
                        length += stringLength(args[index]);
                        continue;
                    }
                }
                ++length;
            }

            buffer = new byte[length + 1];
            int pos = 0;

            // The second pass copies; e.g. "Hi %1!" with args[0] = "Bob" gives "Hi Bob!".
            for(int i = 0; str[i] != 0; ++i) {
                if (str[i] == 37 && str[i + 1] != 0) {
                    int index = str[i + 1] - 49;
                    if (0 <= index && index < argCount) {
                        int argLength = stringLength(args[index]);
                        for (int j = 0; j < argLength; j++) {
                            buffer[pos++] = args[index][j];
                        }
                        // Skips the digit so it isn't copied after the argument.
                        ++i;
                        continue;
                    }
                }
                buffer[pos++] = str[i];
            }

            buffer[pos] = 0;
        }

        return buffer;
    }

    public final TextRenderer getTextRenderer() {
        return textRenderer;
    }

    public final SoundManager getSound() {
        return sound;
    }

    public static void writeInt(int value, byte[] buffer, int offset) {
        // Writes big-endian, with the low byte at offset + 3 and the high byte at offset; e.g.
        // 0x01020304 becomes 01 02 03 04.
        offset += 4;

        for(int i = 0; i < 4; ++i) {
            buffer[--offset] = (byte) value;
            value >>= 8;
        }

    }

    public static int readInt(byte[] buffer, int offset) {
        int result = 0;

        for(int i = 0; i < 4; ++i) {
            // A big-endian read that matches writeInt; masking with 255 stops each byte being
            // sign-extended.
            result = result << 8 | buffer[offset++] & 255;
        }

        return result;
    }

    public static int readIntLittle(byte[] buffer, int offset) {
        int result = 0;
        // Reads from offset + 3 down to offset, so the byte at offset is the lowest; e.g. 04 03 02
        // 01 gives 0x01020304.
        offset += 4;

        for(int i = 0; i < 4; ++i) {
            --offset;
            result = result << 8 | buffer[offset] & 255;
        }

        return result;
    }

    public static int readShortLittle(byte[] buffer, int offset) {
        int result = 0;
        // Two bytes, low byte first; since each byte is masked, the result is 0..65535.
        offset += 2;

        for(int i = 0; i < 2; ++i) {
            --offset;
            result = result << 8 | buffer[offset] & 255;
        }

        return result;
    }

    public final void start() {
        midlet = BundleMidlet.instance;
        // Only the first call builds the canvas and thread; later calls just unpause.
        if (!started) {
            started = true;
            instance = this;
            canvas = new GameCanvasView();
            Display.getDisplay(midlet).setCurrent(canvas);
            sound = new SoundManager();

            // App properties can override full-screen mode and the screen size; a non-numeric
            // value makes parseInt throw.
            String fullscreen = midlet.getAppProperty("Fullscreen");
            if (fullscreen != null) {
                canvas.setFullScreenMode(Integer.parseInt(fullscreen) == 1);
            } else {
                canvas.setFullScreenMode(true);
            }
            graphics = canvas.getGraphics();

            String height = midlet.getAppProperty("ScreenHeight");
            if (height != null) {
                screenHeight = Integer.parseInt(height);
            } else {
                screenHeight = canvas.getHeight();
            }

            String width = midlet.getAppProperty("ScreenWidth");
            if (width != null) {
                screenWidth = Integer.parseInt(width);
            } else {
                screenWidth = canvas.getWidth();
            }

            // One frame is drawn and flushed before onStart and before the game thread runs
            // initGame.
            paint(graphics);
            canvas.flushGraphics();
            onStart();

            gameThread = new Thread(this);
            gameThread.start();
        } else {
            resume();
        }
    }
    
    /**
     * Guards start() so setup happens once.
     */
    private boolean started;

    public void onExit() {
    }

    public final void interrupt() {
        // Pausing first stops update and paint on the game thread.
        pause();

        // Scenes are told top first.
        for(int i = scenes.count; --i >= 0;) {
            SpriteGroup scene = (SpriteGroup) scenes.items[i];
            if (scene != null) {
                scene.onInterrupt();
            }
        }

        // Each update call closes one queued scene and returns early, so this loop runs once per
        // queued scene, even while paused.
        while(discardScenes.count > 0) {
            update(0);
        }

        // Asks for garbage collection once the scenes have been closed.
        System.gc();
    }

    public void run() {
        long startTime = 0L;

        lastFrameTime = System.currentTimeMillis();

        try {
            // A failure in initGame ends the game before the first frame.
            initGame();
        } catch (Exception e) {
            e.printStackTrace();
            finished = true;
        }

        while (!finished) {
            try {
                Thread.yield();
                // a phone's frame period: throws and the camera move by frames
                Thread.sleep(Math.max(0L, 50L - (System.currentTimeMillis() - lastFrameTime)));

                // frameTime is the real time since the previous frame, usually 50 ms or more, and
                // goes to update and to the vibration timer.
                frameTime = (int)(System.currentTimeMillis() - lastFrameTime);
                lastFrameTime = System.currentTimeMillis();

                // No update happens before start() has finished or while paused.
                if (started && !paused) {
                    update(frameTime);
                    sound.reduceVibration(frameTime);
                }

                // Only the paint below is timed, not update.
                if (showFps) {
                    startTime = System.currentTimeMillis();
                }

                if (!paused) {
                    paint(graphics);

                    if (showFps) {
                        drawTime = System.currentTimeMillis() - startTime;
                        // E.g. a 25 ms paint shows 40, and a paint under 1 ms shows 0.
                        int fps = drawTime != 0L ? 1000 / (int)drawTime : 0;
                        
                        graphics.setColor(0x0000000);
                        graphics.fillRect(0, 0, 20, 20);

                        graphics.setColor(0x00FFFFFF);
                        // Anchor 20 is TOP | LEFT.
                        graphics.drawString(Integer.toString(fps), 0, 0, 20);
                    }

                    if (showMemory) {
                        // An 80-pixel box at the top right, with the number right-anchored (TOP |
                        // RIGHT) at the screen's right edge.
                        int x = screenWidth - 5 * 16;
                        int y = 0;
                        long memory = Runtime.getRuntime().freeMemory();

                        graphics.setColor(0x0000000);
                        graphics.fillRect(x, y, 5 * 16, 20);
                        
                        graphics.setColor(0x00FFFFFF);
                        graphics.drawString(Integer.toString((int)memory), x + 5 * 16, y, 0 | 8 | 16);
                    }

                    // Nothing is flushed while paused.
                    canvas.flushGraphics();
                }
            } catch (Exception e) {
                // An exception in a frame is printed and the loop goes on.
                System.out.println("exception on run");
                e.printStackTrace();
            }
        }

        try {
            // Once finished, the midlet is destroyed and the static instance is cleared.
            BundleMidlet.instance.destroyApp(true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        BundleMidlet.instance.notifyDestroyed();
        instance = null;
    }

    public void pause() {
        // If onHide throws, the game loop ends.
        paused = true;

        try {
            if (scenes.count > 0) {
                ((SpriteGroup)scenes.peek()).onHide();
            }
        } catch (Exception e) {
            finished = true;
        }
    }

    public void resume() {
        paused = false;
    }

    public final boolean keyPressed(int keyCode) {
        // Sets the key's bit in both masks: digits 0-9 use 0x1 to 0x200, '*' 0x400, '#' 0x800,
        // directions and fire 0x1000 to 0x10000, and codes -8, -7 and -6 use 0x20000, 0x40000 and
        // 0x80000.
        switch (keyCode) {
            case Canvas.KEY_STAR:
                keysHeld |= 0x400;
                keysPressed |= 0x400;
                break;
            case Canvas.KEY_POUND:
                keysHeld |= 0x800;
                keysPressed |= 0x800;
                break;
            case Canvas.KEY_NUM0:
                keysHeld |= 0x1;
                keysPressed |= 0x1;
                break;
            case Canvas.KEY_NUM1:
                keysHeld |= 0x2;
                keysPressed |= 0x2;
                break;
            case Canvas.KEY_NUM2:
                keysHeld |= 0x4;
                keysPressed |= 0x4;
                break;
            case Canvas.KEY_NUM3:
                keysHeld |= 0x8;
                keysPressed |= 0x8;
                break;
            case Canvas.KEY_NUM4:
                keysHeld |= 0x10;
                keysPressed |= 0x10;
                break;
            case Canvas.KEY_NUM5:
                keysHeld |= 0x20;
                keysPressed |= 0x20;
                break;
            case Canvas.KEY_NUM6:
                keysHeld |= 0x40;
                keysPressed |= 0x40;
                break;
            case Canvas.KEY_NUM7:
                keysHeld |= 0x80;
                keysPressed |= 0x80;
                break;
            case Canvas.KEY_NUM8:
                keysHeld |= 0x100;
                keysPressed |= 0x100;
                break;
            case Canvas.KEY_NUM9:
                keysHeld |= 0x200;
                keysPressed |= 0x200;
                break;
            default:
                // These raw codes are checked before getGameAction, so they never map to a
                // direction.
                if (keyCode == -6) {
                    keysHeld |= 0x80000;
                    keysPressed |= 0x80000;
                    break;
                }

                if (keyCode == -7) {
                    keysHeld |= 0x40000;
                    keysPressed |= 0x40000;
                    break;
                }

                if (keyCode == -8) {
                    keysHeld |= 0x20000;
                    keysPressed |= 0x20000;
                    break;
                }

                int gameAction;
                // Other keys go by the canvas's game action; a key with none sets no bit.
                if ((gameAction = canvas.getGameAction(keyCode)) != 0) {
                    switch(gameAction) {
                        case Canvas.UP:
                            keysHeld |= 0x1000;
                            keysPressed |= 0x1000;
                            break;
                        case Canvas.LEFT:
                            keysHeld |= 0x4000;
                            keysPressed |= 0x4000;
                            break;
                        case Canvas.RIGHT:
                            keysHeld |= 0x8000;
                            keysPressed |= 0x8000;
                            break;
                        case Canvas.DOWN:
                            keysHeld |= 0x2000;
                            keysPressed |= 0x2000;
                            break;
                        case Canvas.FIRE:
                            keysHeld |= 0x10000;
                            keysPressed |= 0x10000;
                    }
                }
        }

        if (scenes.count > 0 && pendingScenes.count == 0) {
            SpriteGroup scene = (SpriteGroup)scenes.peek();
            if (discardScenes.indexOf(scene, 0) == -1) {
                return false;
            }
        }

        return false;
    }

    public final boolean keyReleased(int keyCode) {
        // Clears only keysHeld; keysPressed keeps the bit until update clears it.
        switch(keyCode) {
            case Canvas.KEY_STAR:
                keysHeld &= ~0x400;
                break;
            case Canvas.KEY_POUND:
                keysHeld &= ~0x800;
                break;
            case Canvas.KEY_NUM0:
                keysHeld &= ~0x1;
                break;
            case Canvas.KEY_NUM1:
                keysHeld &= ~0x2;
                break;
            case Canvas.KEY_NUM2:
                keysHeld &= ~0x4;
                break;
            case Canvas.KEY_NUM3:
                keysHeld &= ~0x8;
                break;
            case Canvas.KEY_NUM4:
                keysHeld &= ~0x10;
                break;
            case Canvas.KEY_NUM5:
                keysHeld &= ~0x20;
                break;
            case Canvas.KEY_NUM6:
                keysHeld &= ~0x40;
                break;
            case Canvas.KEY_NUM7:
                keysHeld &= ~0x80;
                break;
            case Canvas.KEY_NUM8:
                keysHeld &= ~0x100;
                break;
            case Canvas.KEY_NUM9:
                keysHeld &= ~0x200;
                break;
            default:
                // Release also accepts 6 and 7 besides -6 and -7; 6 or -6 skips this block and
                // clears 0x80000 below.
                if (keyCode != -6 && keyCode != 6) {
                    if (keyCode == -7 || keyCode == 7) {
                        keysHeld &= ~0x40000;
                        break;
                    }

                    if (keyCode == -8) {
                        keysHeld &= ~0x20000;
                        break;
                    }

                    int gameAction;
                    if ((gameAction = canvas.getGameAction(keyCode)) != 0)
                    switch(gameAction) {
                        case Canvas.UP:
                            keysHeld &= ~0x1000;
                            break;
                        case Canvas.LEFT:
                            keysHeld &= ~0x4000;
                            break;
                        case Canvas.RIGHT:
                            keysHeld &= ~0x8000;
                            break;
                        case Canvas.DOWN:
                            keysHeld &= ~0x2000;
                            break;
                        case Canvas.FIRE:
                            keysHeld &= ~0x10000;
                            break;
                    }

                    break;
                }

                keysHeld &= ~0x80000;
        }

        if (scenes.count > 0) {
            SpriteGroup scene = (SpriteGroup)scenes.peek();
            if (discardScenes.indexOf(scene, 0) == -1) {
                return false;
            }
        }

        return false;
    }

    /**
     * Returns 1 after closing a discarded scene, 2 after starting a pushed one, -1 when a load or
     * open fails, and 0 otherwise.
     */
    public int update(int frameTime) {
        boolean readyForAction = true;
        // The presses latched before this frame; only these are cleared at the end, so bits set
        // during handleInput survive.
        int frameKeys = keysPressed;

        // Discards come first, one per call, and the frame then ends without painting.
        if (discardScenes.count > 0) {
            SpriteGroup scene = (SpriteGroup)discardScenes.items[0];
            discardScenes.removeAt(0);
            int index = scenes.indexOf(scene, 0);
            // close() runs even when the scene isn't on the stack, e.g. a pending scene dropped by
            // clearScenes.
            scene.close();

            if (index != -1) {
                scenes.removeAt(index);
            }

            if (scenes.count > 0) {
                scene = (SpriteGroup)scenes.peek();
                // The newly exposed scene is shown only if it isn't itself waiting to be closed.
                if (discardScenes.indexOf(scene, 0) == -1) {
                    scene.onShow();
                }
            } else if (discardScenes.count == 0 && pendingScenes.count == 0 && pendingAction == -1) {
                finished = true;
            }

            skipFrame = true;
            redrawAll = true;
            return 1;
        }

        // A new scene starts only when no other is loading: the old top is hidden, and the new one
        // is pushed and becomes the transition scene.
        if (pendingScenes.count > 0 && transitionScene == null) {
            SpriteGroup scene = (SpriteGroup)pendingScenes.items[0];
            pendingScenes.removeAt(0);
            
            if (scenes.count > 0) {
                ((SpriteGroup)scenes.peek()).onHide();
            }
            
            transitionScene = scene;
            transitionProgress = 0;
            skipFrame = true;
            redrawAll = true;
            scenes.add(scene);
            return 2;
        }

        // A pending action takes the whole frame, so the top scene is neither updated nor given
        // input.
        if (pendingAction > -1) {
            onPendingAction();
            pendingAction = -1;
        } else if (scenes.count > 0) {
            if (transitionScene != null) {
                // load() takes and returns the progress, so loading can be spread over frames;
                // e.g. returns of 40 and then 100 finish on the second call.
                transitionProgress = transitionScene.load(transitionProgress);
                if (transitionProgress >= 100) {
                    SpriteGroup scene = transitionScene;
                    transitionScene = null;
                    transitionProgress = 100;
                    // onInit and then open run once loading reaches 100; a nonzero open result
                    // returns -1 while the scene stays on the stack.
                    scene.onInit();

                    if (scene.open() != 0) {
                        return -1;
                    }

                    skipFrame = true;
                } else if (transitionProgress < 0) {
                    // A negative result abandons loading, and the scene stays on the stack.
                    transitionScene = null;
                    return -1;
                }
            } else {
                SpriteGroup scene = (SpriteGroup) scenes.peek();
                // Input is handed over only when a press is latched.
                if (keysPressed != 0) {
                    int previousKeys = keysPressed;
                    scene.handleInput();
                    if (previousKeys == keysPressed) {
                        readyForAction = true;
                    } else {
                        // If keysPressed differs after handleInput, only the bits that were not
                        // set before are kept, and nothing is cleared below; e.g. 0x4 before and
                        // 0x14 after leaves 0x10 for the next frame.
                        keysPressed = ~previousKeys & keysPressed;
                        readyForAction = false;
                    }
                }

                scene.update(frameTime);
                scene.sortChildren();
            }
        }

        if (readyForAction) {
            // Clears this frame's presses. This also runs after a pending action or a loading
            // step, so presses made then are dropped.
            keysPressed &= ~frameKeys;
        }

        return 0;
    }

    public void paint(Graphics graphics) {
        SpriteGroup activeScene = null;
        int i;

        // Skips one frame after each scene change or finished load.
        if (skipFrame) {
            skipFrame = false;
            return;
        }

        if (scenes.count <= 0) {
            return;
        }

        // A full redraw paints every stacked scene bottom-up so lower scenes show beneath upper
        // ones; otherwise only the top scene is painted.
        if (redrawAll) {
            for (i = 0; i < scenes.count; ++i) {
                SpriteGroup scene = (SpriteGroup)scenes.items[i];
                activeScene = scene;
                if (scene != null) {
                    // The loading scene draws its progress screen instead of its children.
                    if (scene == transitionScene) {
                        scene.paintLoading(graphics, transitionProgress);
                    } else {
                        scene.paintChildren(graphics);
                    }
                }
            }
            redrawAll = false;
        } else {
            activeScene = (SpriteGroup) scenes.peek();
            if (activeScene != null) {
                if (activeScene == transitionScene) {
                    activeScene.paintLoading(graphics, transitionProgress);
                } else {
                    activeScene.paintChildren(graphics);
                }
            }
        }

        // Softkey labels are drawn only for a fully loaded top scene.
        if (activeScene == null || activeScene == transitionScene) {
            return;
        }

        for (i = 0; i < 2; ++i) {
            Entity entity = null;
            
            switch(i) {
                case 0:
                    entity = activeScene.leftSoftkeyLabel;
                    break;
                case 1:
                    entity = activeScene.rightSoftkeyLabel;
                    break;
            }

            // A label is drawn here only while its parentGroup is the active scene; parentGroup is
            // cleared during the draw and set back after it.
            if (entity != null && entity.parentGroup == activeScene) {
                entity.parentGroup = null;

                // Temporarily mirror the entity horizontally around the screen centre and draw its visible part
                int origX = entity.x;
                int origY = entity.y;
                int centerX = entity.screenX + (entity.offsetX >> 1);
                int offsetFromCenter = origX - centerX;
                // Positions are 20.12 fixed point, so the screen size is shifted left 12 to
                // compare with them.
                int halfWidth = screenWidth << 12 >> 1;
                // New x = screen width - 2 * centerX + origX, which puts the point at centerX on
                // the mirrored side. In pixels, with a 240 screen, centerX 30 and origX 20 give
                // 120 + 90 - 10 = 200, moving the centre from 30 to 210.
                entity.setPosition(halfWidth + (halfWidth - centerX) + offsetFromCenter, origY);
                drawingMirrored = true;
                
                int left = entity.screenX;
                int top = entity.screenY;
                int right = entity.screenRight;
                int bottom = entity.screenBottom;
                int origLeft = left;
                int origTop = top;

                // Clamps the drawn rectangle to the screen; the label is skipped if nothing is
                // left.
                if (left < 0) {
                    left = 0;
                }

                if (top < 0) {
                    top = 0;
                }

                if (right > screenWidth << 12) {
                    right = screenWidth << 12;
                }

                if (bottom > screenHeight << 12) {
                    bottom = screenHeight << 12;
                }

                if (left < right && top < bottom) {
                    // Passes the pixel x, y, width and height of the visible part, plus how far it
                    // is clipped from the label's own left and top; e.g. a label starting 5 px
                    // left of the screen is drawn from x 0 with offset 5.
                    entity.draw(graphics, left >> 12, top >> 12, right - left >> 12, bottom - top >> 12, left - origLeft >> 12, top - origTop >> 12);
                }

                // The mirror flag is true only around this draw, and the old position is put back
                // so later frames see the label unchanged.
                drawingMirrored = false;
                entity.setPosition(origX, origY);
                entity.parentGroup = activeScene;
            }
        }
    }
}
