package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import bundle.Phone;

/** The shop and its cheat: the shop, opened from the play screen's game menu. */
public class ShopTest {
    static PetGame game() {
        return (PetGame) GameEngine.instance;
    }

    static Object top() {
        return game().scenes.peek();
    }

    static String string(byte[] b) throws Exception {
        // Only the bytes before GameEngine.stringLength are decoded; null stays null so state()
        // can print a missing text.
        return b == null ? null : new String(b, 0, GameEngine.stringLength(b), "ISO-8859-1");
    }

    static String text(Object o, String name) throws Exception {
        return string(((TextField) Phone.field(o, name)).text);
    }

    /** What the keys used here change: the top screen, the coins, these fields of the top screen, the name field. */
    static String state() throws Exception {
        Object s = top();
        if (s == null) {
            return "none";
        }
        // The class name and the coins come first, so a change of screen or of coins alone counts
        // as a change.
        StringBuilder b = new StringBuilder(s.getClass().getName() + game().getCoins());
        for (String name : new String[] {"stage", "state", "menuCursorIndex", "mode", "level", "cursorIndex", "unitCount",
                "yesChosen", "view"}) {
            // Not every screen has every field; missing ones are skipped.
            try {
                Object v = Phone.field(s, name);
                b.append('|').append(v instanceof int[] ? Arrays.toString((int[]) v)
                    : v instanceof TextField ? string(((TextField) v).text) : v);
            } catch (NoSuchFieldException e) {
            }
        }
        // Every top screen is assumed to be a SpriteGroup; its type-202 text fields are included
        // so typed names count as changes.
        NodeList children = ((SpriteGroup) s).children;
        for (int i = 0; i < children.count; i++) {
            if (((Entity) children.items[i]).typeId == 202 && children.items[i] instanceof TextField) {
                b.append('|').append(string(((TextField) children.items[i]).text));
            }
        }
        return b.toString();
    }

    /** Waits until the screen on top is loaded, then presses each key until the screen takes it (GameEngine.update
     *  clears the keys at the end of each frame, so a key pressed during a frame may be missed). */
    static void pressOn(Class<?> screen, int... keys) throws Exception {
        Phone.waitFor(() -> screen.isInstance(top()) && game().getTransitionScene() == null, 20000);
        for (int key : keys) {
            Thread.sleep(200);
            String before = state();
            // Each key used with pressOn must change something state() records, or this keeps
            // pressing.
            Phone.pressUntil(key, () -> !state().equals(before));
        }
        Thread.sleep(200);
    }

    /** Starts Sims 2 Pets, creates a pet (names typed with keys 2 and 3), opens the play screen's game menu (it
     *  opens on its middle entry, Items), presses the keys and selects. */
    static void newPetThenGameMenu(int... keys) throws Exception {
        Phone.boot();
        Phone.press(Phone.DOWN, Phone.FIRE);
        Phone.waitFor(() -> GameEngine.instance instanceof PetGame, 5000);
        // At most 40 select presses, 300 ms apart, to get through the intro to the map or the main
        // menu.
        for (int i = 0; i < 40 && !(top() instanceof MapScene || top() instanceof MenuScreen); i++) {
            Phone.press(Phone.FIRE);
            Thread.sleep(300);
        }
        // As in StartTest, down and select leave the map for the main menu.
        if (top() instanceof MapScene) {
            pressOn(MapScene.class);
            Phone.press(Phone.DOWN, Phone.FIRE);
        }
        pressOn(MenuScreen.class, Phone.FIRE);
        pressOn(GridSelectScreen.class, Phone.FIRE, Phone.FIRE, Phone.FIRE, Phone.FIRE, '2', Phone.FIRE);
        pressOn(StageSelectScreen.class, Phone.FIRE, Phone.FIRE, '3', Phone.FIRE);
        pressOn(GameScreen.class);
        // The left soft key is pressed up to 20 times, until the screen's state field reads 2.
        for (int i = 0; i < 20 && (Integer) Phone.field(top(), "state") != 2; i++) {
            Phone.press(Phone.LSK);
            Thread.sleep(300);
        }
        pressOn(GameScreen.class, keys);
        // Selects the game-menu entry the keys moved to.
        pressOn(GameScreen.class, Phone.FIRE);
    }

    @Test
    public void buyingSpendsCoinsAndRecordsTheItem() throws Exception {
        // Two lefts from the middle entry, Items, reach the shop.
        newPetThenGameMenu(Phone.LEFT, Phone.LEFT);
        int kibble = game().getSlot(GameData.ITEMS[0][5]);
        // Food, Kibble (~5): the quantity picker goes up to 3, then Yes
        pressOn(ChoiceScreen.class, Phone.FIRE, Phone.FIRE, Phone.UP, Phone.UP, Phone.FIRE, Phone.FIRE);
        // 25 starting coins minus 3 kibble at 5 each leaves 10.
        assertEquals(25 - 3 * 5, game().getCoins());
        // Each of the 3 units bought adds 14 to the slot.
        assertEquals(kibble + 3 * 14, game().getSlot(GameData.ITEMS[0][5]));
        assertEquals("~ 10", text(top(), "coinsText"));

        // back to the categories; Home, Comfy bed (~20) is refused with message 94, which select closes
        pressOn(ChoiceScreen.class, Phone.RSK, Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.FIRE);
        assertEquals(string(GameEngine.getString(94)), text(top(), "infoText"));
        pressOn(ChoiceScreen.class, Phone.FIRE);
        assertEquals(10, game().getCoins());
        assertFalse(game().hasItemFlag(GameData.ITEMS[7][4]));

        // *#1 adds 1000 coins; the one-time bed goes straight to Yes/No and completes its goal
        for (int i = 0; i < 3 && game().getCoins() == 10; i++) {
            Phone.press('*', '#', '1');
            Thread.sleep(1200);
        }
        pressOn(ChoiceScreen.class, Phone.FIRE, Phone.FIRE);
        // 10 + 1000 − 20 for the bed leaves 990.
        assertEquals(1010 - 20, game().getCoins());
        assertTrue(game().hasItemFlag(GameData.ITEMS[7][4]));
        assertFalse(game().hasGoal(GameData.ITEMS[7][7]));

        // the bed was the only home item: select on the emptied list does nothing, and back still goes up
        pressOn(ChoiceScreen.class, Phone.RSK, Phone.FIRE);
        // A plain press, since select on the empty list changes nothing and pressOn would wait for
        // a change.
        Phone.press(Phone.FIRE);
        pressOn(ChoiceScreen.class, Phone.RSK);

        // Care: the brush, last in the list, is bought; the cursor moves up to the shampoo, now last
        pressOn(ChoiceScreen.class, Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.FIRE, Phone.FIRE);
        assertTrue(game().hasItemFlag(GameData.ITEMS[20][4]));
        assertEquals(0, ((int[]) Phone.field(top(), "cursorIndex"))[1]);
        assertTrue(text(top(), "statusText").startsWith(string(GameEngine.getString(GameData.ITEMS[6][0]))));

        // back goes up a level, then closes; the play screen's coins show the new amount
        pressOn(ChoiceScreen.class, Phone.RSK, Phone.RSK);
        pressOn(GameScreen.class);
        // 990 before the brush, 965 after it, so the brush cost 25.
        assertEquals("~ 965", text(top(), "moneyText"));
    }
}
