package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import bundle.Phone;

/** New pet asks the owner's looks and name, then the pet's; the save holds both. One MIDlet, run in order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NewPetTest {
    /**
     * Set by a_ and read by b_ and c_, which rely on a_ having run first.
     */
    static PetGame game;

    static Object top() {
        // Null while no engine exists, so the wait conditions can poll before boot has finished.
        return GameEngine.instance == null ? null : GameEngine.instance.scenes.peek();
    }

    /** Waits until the top scene is of this class and has finished loading. */
    static void waitFor(Class<?> screen) throws Exception {
        Phone.waitFor(() -> screen.isInstance(top()) && game.getTransitionScene() == null, 8000);
        Thread.sleep(100);
    }

    static String text(int typeId) {
        // Assumes the top scene is a SpriteGroup; returns the first TextField child with this
        // typeId, "" when its text is null, or null when there is none.
        NodeList children = ((SpriteGroup) top()).children;
        for (int i = 0; i < children.count; i++) {
            Entity e = (Entity) children.items[i];
            if (e.typeId == typeId && e instanceof TextField) {
                byte[] text = ((TextField) e).text;
                return text == null ? "" : new String(text, 0, GameEngine.stringLength(text));
            }
        }
        return null;
    }

    static String state() {
        // Joins the scene class and fields 201 and 202, so press() sees both screen changes and
        // edits of either field.
        return top().getClass().getName() + "|" + text(201) + "|" + text(202);
    }

    /** Presses each key until the screen takes it (the engine may miss a key); every key used here changes state(). */
    static void press(int... keys) throws Exception {
        for (int key : keys) {
            String before = state();
            // Retries the key until state() differs from its value before the press.
            Phone.pressUntil(key, () -> !state().equals(before));
            Thread.sleep(100);
        }
    }

    static String str(byte[] name) {
        return new String(name, 0, GameEngine.stringLength(name));
    }

    @Test
    public void a_anEmptyOwnerNameIsRefused() throws Exception {
        Phone.boot();
        Phone.press(Phone.DOWN, Phone.FIRE);
        Phone.waitFor(() -> GameEngine.instance instanceof PetGame, 5000);
        game = (PetGame) GameEngine.instance;
        // FIRE is pressed inside the condition, so each poll presses once until a MapScene is on
        // top.
        Phone.waitFor(() -> {
            Phone.press(Phone.FIRE);
            return top() instanceof MapScene;
        }, 8000);
        waitFor(MapScene.class);
        Phone.press(Phone.DOWN, Phone.FIRE);
        waitFor(MenuScreen.class);
        press(Phone.FIRE);
        waitFor(GridSelectScreen.class);
        press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        waitFor(MapScene.class);
        // The refused empty name must show string 161 in field 50.
        assertEquals(str(GameEngine.getString(161)), text(50));
        press(Phone.FIRE);
        waitFor(GridSelectScreen.class);
        // Nothing is stored for an empty name.
        assertEquals(null, game.pendingOwnerName);
    }

    @Test
    public void b_ownerLooksAndTypedNameLeadToThePetScreen() throws Exception {
        press(Phone.UP, Phone.UP, Phone.UP, Phone.UP, Phone.RIGHT, Phone.DOWN, Phone.LEFT, Phone.DOWN, Phone.DOWN,
            Phone.RIGHT, Phone.RIGHT, Phone.DOWN);
        // The letter keys must give "xyz9w" in field 3001; the RSK and two '9' keys below then
        // turn it into "max".
        press('6', '2', '9', '9');
        assertEquals("xyz9w", text(3001));
        press(Phone.RSK, '9', '9', Phone.FIRE);
        waitFor(StageSelectScreen.class);
        assertEquals("max", str(game.pendingOwnerName));
        // The four looks come from the LEFT/RIGHT moves of the press sequence above.
        assertArrayEquals(new int[] {1, 3, 0, 2}, game.ownerLooks);
        press(Phone.RSK);
        waitFor(GridSelectScreen.class);
        assertEquals("back keeps the name", "max", text(202));
        press(Phone.FIRE);
        waitFor(StageSelectScreen.class);
    }

    @Test
    public void c_petLooksAndNameCreateTheSave() throws Exception {
        press(Phone.RIGHT, Phone.DOWN, Phone.LEFT, Phone.DOWN, '7', '7', '7', '3', '3', '9', '9', Phone.FIRE);
        Phone.waitFor(() -> top() instanceof GameScreen, 8000);
        assertEquals("max", str(game.getOwnerName()));
        assertEquals("rex", str(game.getPetName()));
        // The first four looks are the owner's from b_; the last two must match the pet's from the
        // moves at the start of this test.
        assertArrayEquals(new int[] {1, 3, 0, 2, 1, 3}, new int[] {game.getOwnerLook(0), game.getOwnerLook(1), game.getOwnerLook(2),
            game.getOwnerLook(3), game.getPetLook(0), game.getPetLook(1)});
    }
}
