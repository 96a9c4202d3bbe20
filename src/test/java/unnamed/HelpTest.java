/*
 * Walks the help rows and About through the text viewer, using OptionsTest's helpers. Paging is
 * checked by the pixels of the text area and by which of the two more-indicators is shown.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.OptionsTest.*;

import org.junit.Test;

import bundle.Phone;

/** The help menu and About open the text viewer, which draws its text, pages with UP/DOWN and closes with back. */
public class HelpTest {
    static final int MORE_ABOVE = 7004, MORE_BELOW = 7005;

    /**
     * Finds the first child of the top scene with this type id and returns its visibility, or
     * false when none has it.
     */
    static boolean shown(int typeId) {
        NodeList c = ((SpriteGroup) top()).children;
        for (int i = 0; i < c.count; i++) {
            if (((Entity) c.items[i]).typeId == typeId) return ((Entity) c.items[i]).visible;
        }
        return false;
    }

    /** The text area's pixels, read after the next frames are drawn. */
    static int[] page() throws Exception {
        // The sleep lets the next frames be drawn before the 224 by 252 area at (8, 34) is copied.
        Thread.sleep(200);
        int[] p = new int[224 * 252];
        org.microemu.device.DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage().getRGB(p, 0, 224, 8, 34, 224, 252);
        return p;
    }

    static int ink(int[] page) {
        int n = 0;
        // Counts pixels whose low byte, the blue channel, is above 0xc0.
        for (int c : page) if ((c & 0xff) > 0xc0) n++;
        return n;
    }

    static void viewerPagesAndCloses(String title) throws Exception {
        assertTrue(top() instanceof ResourcePanel);
        assertEquals(title, text(top(), 7000));
        int[] first = page();
        assertTrue("text is drawn", ink(first) > 500);
        assertTrue(shown(MORE_BELOW));
        assertFalse(shown(MORE_ABOVE));
        // pressUntil repeats DOWN, since the engine can drop a key.
        Phone.pressUntil(Phone.DOWN, () -> shown(MORE_ABOVE));
        int[] second = page();
        assertTrue("another page", ink(second) > 100 && !java.util.Arrays.equals(first, second));
        // At most 8 presses each way keeps a stuck viewer from looping forever.
        for (int i = 0; i < 8 && shown(MORE_BELOW); i++) Phone.press(Phone.DOWN);
        assertFalse("the last page", shown(MORE_BELOW));
        for (int i = 0; i < 8 && shown(MORE_ABOVE); i++) Phone.press(Phone.UP);
        assertFalse(shown(MORE_ABOVE));
        // Back on the first page, the pixels must match the first capture exactly.
        assertArrayEquals(first, page());
        Object viewer = top();
        Phone.pressUntil(Phone.RSK, () -> top() != viewer && loaded());
    }

    @Test
    public void helpRowsAndAboutOpenTheViewer() throws Exception {
        toMenu();
        choose(4);
        assertEquals("Help", text(top(), 500));
        choose(1);
        viewerPagesAndCloses("How to play");
        choose(2);
        viewerPagesAndCloses("Tips");
        choose(3);
        assertEquals("Controls", text(top(), 500));
        for (int row = 10; row <= 15; row++) assertTrue("controls row " + row, shown(row));
        // Back from Controls returns to the help menu (id 71), then to the main menu.
        Phone.pressUntil(Phone.RSK, () -> top() instanceof SlotMenu && ((SlotMenu) top()).menuId == 71);
        Phone.pressUntil(Phone.RSK, () -> top() instanceof MenuScreen);
        choose(5);
        viewerPagesAndCloses("About");
        assertTrue(top() instanceof MenuScreen);
    }
}
