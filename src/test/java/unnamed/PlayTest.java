/*
 * Drives the game on an emulated phone by pressing keys and reading the play screen's private
 * fields through Phone.field, then checks what one newly made pet's play screen does. The tests
 * share the static screen and run in name order: a_ makes the pet and stores its screen, and each
 * later test starts from what the one before left, so a later test cannot run alone. Waits are
 * conditions for Phone.waitFor in the form "goal || press(...)": press returns false, so each poll
 * that finds the goal unmet presses again and the wait goes on. The screen's state field gives its
 * mode: 0 playing, 2 game menu, 3 item list, 4 skill list, 18 message box.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import bundle.Phone;

/** The play screen: one pet is made through the creation screens, the tests then play with it in order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
    /**
     * Set by a_ and replaced in h_ each time a location change loads a new GameScreen, because the
     * field-reading helpers read from this object.
     */
    static GameScreen screen;

    /** The scene on top once it has finished loading, else null. */
    static Object top() {
        // Null while no engine exists (before boot, after quit) or while a transition scene runs,
        // so a wait on top() passes only once a scene is fully up.
        GameEngine engine = GameEngine.instance;
        return engine == null || engine.getTransitionScene() != null ? null : engine.scenes.peek();
    }

    /**
     * Sleeps 300 ms after the press so the frames that handle it run before the condition is
     * polled again.
     */
    static boolean press(int key) throws Exception {
        Phone.press(key);
        Thread.sleep(300);
        return false;
    }

    static int state() throws Exception {
        return (Integer) Phone.field(screen, "state");
    }

    static Level level() throws Exception {
        return (Level) Phone.field(screen, "level");
    }

    static PetGame game() {
        return (PetGame) GameEngine.instance;
    }

    /** Presses a key once no message is up (a message takes the key), and closes those it brings. */
    static void key(int k) throws Exception {
        closeMessages();
        press(k);
        closeMessages();
    }

    /** key(), as a condition that goes on waiting. */
    static boolean tap(int k) throws Exception {
        key(k);
        return false;
    }

    /**
     * The 400 ms sleep lets the last key's frame be drawn before the image is taken; mkdirs does
     * nothing once the folder exists.
     */
    static void shot(String name) throws Exception {
        Thread.sleep(400);
        new java.io.File("/tmp/play").mkdirs();
        Phone.screenshot("/tmp/play/" + name + ".png");
    }

    /** Closes the HUD messages (state 18) that are queued, with select. */
    static void closeMessages() throws Exception {
        Thread.sleep(300);
        // Capped at 12 presses, so a message box that never closes cannot hang the test; each
        // press already waits 300 ms, so state() is read after the frame that handled it.
        for (int i = 0; i < 12 && state() == 18; i++) {
            press(Phone.FIRE);
        }
    }

    /** Phone.waitFor, with a screenshot when it times out. */
    static void until(Phone.Condition condition, long millis) throws Exception {
        try {
            Phone.waitFor(condition, millis);
        } catch (AssertionError e) {
            shot("fail");
            throw e;
        }
    }

    /** Starts Sims 2 Pets and makes a pet through the creation screens; returns the play screen. */
    static GameScreen newPet() throws Exception {
        Phone.boot();
        Phone.press(Phone.DOWN, Phone.FIRE);
        until(() -> GameEngine.instance instanceof PetGame, 5000);
        // Select is pressed on each poll to get past the intro; once the MapScene is up, down
        // moves its choice before the next wait's select.
        until(() -> top() instanceof MapScene || press(Phone.FIRE), 8000);
        Phone.press(Phone.DOWN);
        until(() -> top() instanceof MenuScreen || press(Phone.FIRE), 5000);
        until(() -> top() instanceof GridSelectScreen || press(Phone.FIRE), 5000);
        // The first creation screen takes its name at stage 4; keys 6, 2, 9 are typed there.
        typeName(4, '6', '2', '9');
        until(() -> top() instanceof StageSelectScreen || press(Phone.FIRE), 8000);
        typeName(2, '7', '7', '7', '3', '3', '9', '9');
        // Checks scenes.peek() instead of top(), so select stops being pressed as soon as the
        // GameScreen is pushed, even while its transition is still running; the next wait lets the
        // transition end.
        until(() -> GameEngine.instance.scenes.peek() instanceof GameScreen || press(Phone.FIRE), 8000);
        until(() -> top() instanceof GameScreen, 8000);
        return (GameScreen) top();
    }

    /** Moves a creation screen down to its name stage and types a name there (multi-tap keys). */
    static void typeName(int stage, int... keys) throws Exception {
        // Captured once, so later polls read the same screen even while top() is null during a
        // transition.
        Object creation = top();
        until(() -> stage == (Integer) Phone.field(creation, "stage") || press(Phone.DOWN), 5000);
        TextField field = (TextField) Phone.field(creation, "choiceField");
        // The whole sequence is typed again on each poll until the field holds text; type waits
        // 1.5 s after it before the length is checked.
        until(() -> field.getTextLength() > 0 || type(keys), 10000);
    }

    static boolean type(int... keys) throws Exception {
        Phone.press(keys);
        Thread.sleep(1500);
        return false;
    }

    /** Opens the game menu and moves its cursor to the entry with the given id. */
    static void menuTo(int id) throws Exception {
        // Tap closes any message before and after each left-soft-key press, so the press reaches
        // the play screen.
        until(() -> state() == 2 || tap(Phone.LSK), 20000);
        // Right moves the cursor one entry; after five tries the assertion reports a menu that
        // never reached the id.
        for (int i = 0; i < 5 && menuEntry() != id; i++) {
            key(Phone.RIGHT);
        }
        assertEquals(id, menuEntry());
    }

    /** Selects a game menu entry until the condition holds (a message that comes up in the menu takes the key, a
     *  notice closes the menu). */
    static void open(int id, Phone.Condition opened) throws Exception {
        // The && short-circuits, so while a notice or other scene is on top nothing is pressed and
        // the poll just waits.
        until(() -> opened.holds() || top() == screen && select(id), 20000);
    }

    static boolean select(int id) throws Exception {
        menuTo(id);
        return tap(Phone.FIRE);
    }

    static int menuEntry() throws Exception {
        // The entry under the cursor is row cursor[0] + scroll[0] of menuEntries, and column 2 of
        // that row is its id; cursor 1 with scroll 2 reads row 3.
        int[] cursor = (int[]) Phone.field(screen, "menuCursorIndex");
        int[] scroll = (int[]) Phone.field(screen, "menuScroll");
        return ((int[][]) Phone.field(screen, "menuEntries"))[cursor[0] + scroll[0]][2];
    }

    static void waitTop(Class<?> type) throws Exception {
        until(() -> type.isInstance(top()), 8000);
    }

    /** Opens the item list and moves its cursor to the given item (1000 = put away). */
    static void itemTo(int item) throws Exception {
        menuTo(112);
        // In state 2 (the menu) select opens the list; if a message or notice took the menu away,
        // the left soft key opens it again.
        until(() -> state() == 3 || tap(state() == 2 ? Phone.FIRE : Phone.LSK), 10000);
        // At most 32 downs, one entry each; then the assertion reports an item that is not in the
        // list.
        for (int i = 0; i < 32 && currentItem() != item; i++) {
            key(Phone.DOWN);
        }
        assertEquals(item, currentItem());
    }

    /** Selects an item of the item list (select closes the list). */
    static void useItem(int item) throws Exception {
        itemTo(item);
        until(() -> state() != 3 || tap(Phone.FIRE), 3000);
    }

    static int currentItem() throws Exception {
        // Same row scheme as menuEntry, with plain int fields: row itemCursorIndex + itemScroll,
        // column 2 is the item id.
        int entry = (Integer) Phone.field(screen, "itemCursorIndex") + (Integer) Phone.field(screen, "itemScroll");
        return ((int[][]) Phone.field(screen, "itemEntries"))[entry][2];
    }

    @Test
    public void a_hudShowsTheNeedsMoodCoinsFaceAndPetName() throws Exception {
        // Makes the pet once for the whole class.
        screen = newPet();
        shot("hud");
        CitizenAgent pet = level().hero;
        assertNotNull(pet);
        assertTrue("the pet is drawn in the house", pet.visible && level().isVisible(pet));
        // Positions are scaled by 1 << 12: the level's x must be the pet's x minus 120 << 12 =
        // 491520, within 8 << 12 = 32768.
        assertEquals("the camera follows it", pet.x - (120 << 12), level().x, 8 << 12);
        StyledShape[] bars = (StyledShape[]) Phone.field(screen, "statBars");
        for (int i = 0; i < 5; i++) {
            assertEquals("need bar " + i, pet.needs[i], bars[i].level);
        }
        TextField coins = (TextField) Phone.field(screen, "moneyText");
        // A new pet starts with 25 coins; only the first getTextLength() bytes of the buffer are
        // text.
        assertEquals("coins", "~ 25", new String(coins.text, 0, coins.getTextLength()));
        assertTrue(((AnimatedSprite) Phone.field(screen, "moodIcon")).visible);
        assertNotNull("owner face", ((AnimatedSprite[]) Phone.field(screen, "avatarSprites"))[0]);
        // Names are byte arrays whose length GameEngine.stringLength gives; the pet's data must
        // hold the name set during creation.
        String name = new String(game().getPetName(), 0, GameEngine.stringLength(game().getPetName()));
        assertEquals("the pet has the name given to it", name, new String(pet.data, 0, GameEngine.stringLength(pet.data)));
        TextField label = (TextField) Phone.field(screen, "nameText");
        assertEquals("the name label holds it", name, new String(label.text, 0, label.getTextLength()));
    }

    @Test
    public void b_aQueuedMessageIsShownAndSelectClosesIt() throws Exception {
        TextField text = (TextField) Phone.field(screen, "messageText");
        // Depends on a_ leaving open the message shown when play starts.
        assertEquals("the message box is up", 18, state());
        assertTrue(text.visible);
        byte[] hint = GameEngine.getString(609);
        // Only the first 13 bytes of string 609 and the box text are compared.
        assertEquals(new String(hint, 0, 13), new String(text.text, 0, 13));
        closeMessages();
        assertEquals(0, state());
        assertTrue("select closed the box", !text.visible);
        // Notice 97 comes up as a MapScene of kind 2000 pushed over the play screen, and select
        // removes it.
        game().showNotice(97);
        waitTop(MapScene.class);
        shot("notice");
        assertEquals("a queued notice is shown as a modal question", 2000, Phone.field(top(), "kind"));
        press(Phone.FIRE);
        waitTop(GameScreen.class);
    }

    @Test
    public void c_theGameMenuOpensItsEntries() throws Exception {
        menuTo(91);
        shot("menu");
        int[] cursor = (int[]) Phone.field(screen, "menuCursorIndex");
        // (the engine may drop a key pressed during its frame update, so a move is tried again until it is seen)
        until(() -> cursor[0] == 4 || tap(Phone.LEFT), 3000);
        until(() -> cursor[0] == 0 || tap(Phone.RIGHT), 3000);
        // Each entry is checked by what it brings up: the shop's ChoiceScreen, an Actor2, or state
        // 3 for the item list.
        open(91, () -> top() instanceof ChoiceScreen);
        shot("shop");
        Phone.pressUntil(Phone.RSK, () -> top() instanceof GameScreen);
        open(169, () -> top() instanceof Actor2);
        Phone.pressUntil(Phone.RSK, () -> top() instanceof GameScreen);
        open(112, () -> state() == 3);
        // Back steps one level at a time: item list to menu, then menu to play.
        key(Phone.RSK);
        assertEquals("back to the menu", 2, state());
        key(Phone.RSK);
        assertEquals("back closes the menu", 0, state());
    }

    @Test
    public void d_foodGoesInTheBowlAndThePetEatsIt() throws Exception {
        // Slot 0 holds the kibble count, and each use of item 0 takes one.
        int kibble = game().getSlot(0);
        assertTrue("a new pet has kibble", kibble > 0);
        itemTo(0);
        shot("items");
        key(Phone.FIRE);
        assertEquals("the count drops", kibble - 1, game().getSlot(0));
        Mover bowl = level().findActor(5);
        assertTrue("the bowl is put out", bowl.visible && level().food.visible);
        CitizenAgent pet = level().hero;
        // Pet state 4 is taken as eating; plain Phone.waitFor is used here, so a timeout saves no
        // screenshot.
        Phone.waitFor(() -> pet.state == 4, 20000);
        shot("eating");
    }

    @Test
    public void e_withNoneLeftNotice97IsShown() throws Exception {
        // Uses the kibble up one per pass until slot 0 reads 0.
        while (game().getSlot(0) > 0) {
            itemTo(0);
            key(Phone.FIRE);
        }
        itemTo(0);
        // With none left, select brings up a notice scene instead of putting food out; its first
        // 10 bytes must match string 97.
        until(() -> top() instanceof MapScene || tap(Phone.FIRE), 8000);
        assertEquals(new String(GameEngine.getString(97), 0, 10), new String((byte[]) Phone.field(top(), "text"), 0, 10));
        press(Phone.FIRE);
        waitTop(GameScreen.class);
    }

    @Test
    public void f_toysAndTheBallArePutOutAndPutAway() throws Exception {
        // Messages are closed first so the keys below reach the game.
        closeMessages();
        Phone.press('*', '#', '9');
        Mover ball = level().findActor(3);
        Mover toy = level().findActor(0);
        // Item 15 puts out the ball (actor 3), item 16 the toy (actor 0), and 1000 puts both away.
        useItem(15);
        assertTrue("the ball is out", ball.visible);
        shot("ball");
        useItem(16);
        assertTrue("the toy is out", toy.visible);
        useItem(1000);
        assertTrue("put away clears them", !toy.visible && !ball.visible);
    }

    @Test
    public void g_theSkillListShowsLevelsAndPages() throws Exception {
        menuTo(122);
        key(Phone.FIRE);
        closeMessages();
        assertEquals("the skill list", 4, state());
        shot("skills");
        int[][] entries = (int[][]) Phone.field(screen, "itemEntries");
        int count = (Integer) Phone.field(screen, "itemEntryCount");
        int rows = (Integer) Phone.field(screen, "itemSlots");
        assertEquals(8, count);
        for (int i = 0; i < count; i++) {
            // Column 3 of each row is the skill's level shifted right by 12, e.g. 409600 >> 12 =
            // 100; GameData.SKILLS[i][0] gives the skill index shown in row i.
            assertEquals("skill " + i, level().hero.skills[GameData.SKILLS[i][0]] >> 12, entries[i][3]);
        }
        key(Phone.DOWN);
        // One down moves itemScroll by a whole page of itemSlots rows, and one up brings it back
        // to 0.
        assertEquals("down pages", rows, Phone.field(screen, "itemScroll"));
        shot("skills2");
        key(Phone.UP);
        assertEquals("up pages back", 0, Phone.field(screen, "itemScroll"));
        key(Phone.RSK);
        assertEquals(2, state());
        key(Phone.RSK);
    }

    @Test
    public void h_theOtherLocationReloadsWithItsMap() throws Exception {
        // Actor 4 is present in the first location and, as checked below, missing in the second.
        assertNotNull("the house has the bed", level().findActor(4));
        menuTo(175);
        key(Phone.FIRE);
        // A location change builds a new GameScreen, so the wait looks for one other than the
        // stored screen, and the reference is replaced before any helper reads fields again.
        Phone.waitFor(() -> top() instanceof GameScreen && top() != screen, 8000);
        screen = (GameScreen) top();
        assertEquals(1, game().getLocation());
        assertTrue("the park has no bed but visitor spots", level().findActor(4) == null && level().findActor(8) != null);
        closeMessages();
        shot("park");
        menuTo(176);
        shot("parkmenu");
        key(Phone.FIRE);
        Phone.waitFor(() -> top() instanceof GameScreen && top() != screen, 8000);
        screen = (GameScreen) top();
        assertEquals(0, game().getLocation());
        closeMessages();
    }

    @Test
    public void i_thePauseMenuResumesOrGoesToTheMainMenu() throws Exception {
        // Back from play brings a MapScene of kind 35; selecting its first choice returns to the
        // very same GameScreen object.
        key(Phone.RSK);
        waitTop(MapScene.class);
        assertEquals(35, Phone.field(top(), "kind"));
        shot("pause");
        press(Phone.FIRE);
        waitTop(GameScreen.class);
        assertEquals("resume", screen, top());
        key(Phone.RSK);
        waitTop(MapScene.class);
        // Three downs and select pick the fourth choice, which ends the run at the main menu.
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        waitTop(MenuScreen.class);
    }
}
