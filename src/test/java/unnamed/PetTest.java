/*
 * Plays the created pet through the play screen in test-name order, from a_ to z_: calling it and
 * the arrow game, buying goal items, throws of the toy and ball, praise and scolding, trick
 * training, needs and sleep, the park, goal order and the cheats. Every test builds on the pet,
 * screen, items and goals the tests before it left behind. PlayTest.screen is set by a_ and
 * replaced by toThePark in h_. The cheat helper types the play screen's key sequences. Judging by
 * z_, '#*' plus a digit fills a need and '*#' plus the same digit halves it, then empties it. The
 * helpers poll with PlayTest.until, and conditions that end in close() or nap() return false to
 * keep waiting.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import bundle.Phone;

/** Issue 7 in the house: calling and petting the pet, throwing the toy and the ball, tricks, praise and scolding,
 *  the play screen's cheats. One pet is made through the creation screens (PlayTest.newPet); the tests go on
 *  playing with it in order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PetTest {
    /**
     * A full need or skill, 100 % of it (409600 = 100 × 4096); the assertions below compare
     * against fractions of it, such as FULL / 10 = 40960.
     */
    static final int FULL = 409600;

    static CitizenAgent pet() throws Exception {
        return PlayTest.level().hero;
    }

    static int state() throws Exception {
        return PlayTest.state();
    }

    /** Uses an item of the item list (1000 puts the toys away). */
    static void use(int item) throws Exception {
        // Opens the item list through entry 112 and waits for state 3, then presses DOWN between
        // checks until the current item is the wanted one.
        PlayTest.open(112, () -> state() == 3);
        PlayTest.until(() -> PlayTest.currentItem() == item || PlayTest.press(Phone.DOWN), 20000);
        Phone.pressUntil(Phone.FIRE, () -> state() != 3);
    }

    /** Makes GameEngine.nextRandom() give the same value each time (the dice of Level.spawnVisitor). */
    static void dice(int value) throws Exception {
        // Only the no-argument nextInt() is overridden; every other Random method still gives
        // random values.
        Phone.setField(GameEngine.instance, "random", new java.util.Random() {
            public int nextInt() {
                return value;
            }
        });
    }

    static String message() throws Exception {
        TextField text = (TextField) Phone.field(PlayTest.screen, "messageText");
        // Reads only getTextLength() bytes of the message field, so stale bytes after the message
        // are not included.
        return new String(text.text, 0, text.getTextLength(), "ISO-8859-1");
    }

    static String string(int id) throws Exception {
        byte[] b = GameEngine.getString(id);
        return new String(b, 0, GameEngine.stringLength(b), "ISO-8859-1");
    }

    static void shot(String name) throws Exception {
        // Waits 150 ms before the capture.
        Thread.sleep(150);
        new java.io.File("/tmp/pet").mkdirs();
        Phone.screenshot("/tmp/pet/" + name + ".png");
    }

    /** A cheat key sequence of the play screen (keys *, # and a digit). */
    static void cheat(int... keys) throws Exception {
        // Messages are closed first so the keys reach the play screen; each key gets 100 ms to
        // register.
        PlayTest.closeMessages();
        for (int k : keys) {
            Phone.press(k);
            Thread.sleep(100);
        }
    }

    /** Waits for a state of the play screen, closing the messages shown on the way (hints come with new states). */
    static void settle(int wanted) throws Exception {
        // The first wait may end right before a hint opens for the new state; after the pause, the
        // second wait closes that hint and confirms the state again.
        PlayTest.until(() -> state() == wanted || close(), 5000);
        Thread.sleep(300);
        PlayTest.until(() -> state() == wanted || close(), 5000);
    }

    /** Closes the message shown, if any (a condition that goes on waiting). */
    static boolean close() throws Exception {
        // State 18 is the open message; FIRE closes it.
        if (state() == 18) {
            Phone.press(Phone.FIRE);
        }
        // Always false, so the caller keeps polling, with a 200 ms sleep between polls.
        return nap();
    }

    static boolean nap() throws Exception {
        Thread.sleep(200);
        return false;
    }

    /** Calls the pet (FIRE) until the choice of Play and Tricks is up. */
    static void callPet() throws Exception {
        // Reads as 15 reached, or (state 0 and tap FIRE), or nap: FIRE is only tapped while the
        // screen is idle, and nap paces the polling.
        PlayTest.until(() -> state() == 15 || state() == 0 && PlayTest.tap(Phone.FIRE) || nap(), 30000);
    }

    /** Presses an arrow of the arrow games (0 up, 1 right, 2 down, 3 left) until the game takes it. */
    static void arrow(int direction) throws Exception {
        int before = (Integer) Phone.field(PlayTest.screen, "arrowIndex");
        // Maps the direction index to its key: 0 UP, 1 RIGHT, 2 DOWN, 3 LEFT.
        int key = new int[] {Phone.UP, Phone.RIGHT, Phone.DOWN, Phone.LEFT}[direction];
        Phone.press(key);
        // The key counts as taken when arrowIndex moves on, or when the screen leaves states 7 and
        // 8, the arrow game and the lesson, as a wrong arrow does.
        PlayTest.until(() -> (Integer) Phone.field(PlayTest.screen, "arrowIndex") != before || state() != 7 && state() != 8, 2000);
    }

    @Test
    public void a_callingThePetAndPlayingTheArrowGameGivesFunByTheHits() throws Exception {
        PlayTest.screen = PlayTest.newPet();
        CitizenAgent pet = pet();
        // Per z_'s digit table, *#6 halves need 2, the fun measured below, which leaves room for a
        // gain.
        cheat('*', '#', '6');
        callPet();
        shot("choices");
        // Walk target kind 2 is the owner's actor, found by findActor(2) in the throw tests.
        assertEquals("the pet came to its owner", 2, pet.walkTarget.kind);
        int fun = pet.needs[2];
        assertTrue(fun <= FULL / 2);
        // FIRE on the choice screen starts the arrow game, state 7.
        PlayTest.until(() -> state() == 7 || PlayTest.tap(Phone.FIRE), 3000);
        shot("arrows");
        int[] arrows = (int[]) Phone.field(PlayTest.screen, "arrowDirections");
        AnimatedSprite[] icons = (AnimatedSprite[]) Phone.field(PlayTest.screen, "arrowIcons");
        for (int i = 0; i < 4; i++) {
            assertTrue("arrow " + i + " is shown", icons[i].visible && icons[i].sequenceId == arrows[i]);
        }
        arrow(arrows[0]);
        arrow(arrows[1]);
        // Adding 2 mod 4 gives the opposite arrow, for example 3 (LEFT) becomes 1 (RIGHT), so the
        // third press is always wrong.
        arrow((arrows[2] + 2) % 4);
        assertTrue("a wrong arrow ends the game", state() != 7);
        int gain = pet.needs[2] - fun;
        // Half of the full gain of 307200 is 153600, and the gain may be off by up to 12288,
        // because needs also drift while the test runs.
        assertEquals("two hits of four give half the gain", 307200 / 2, gain, 12288);
        shot("petted");
    }

    /** Puts the toy out, waits until the pet stands away from its owner, aims, and throws with the aim marker inside
     *  or outside the green window of the aim bar. */
    static void throwToy(boolean inside) throws Exception {
        CitizenAgent pet = pet();
        Level level = PlayTest.level();
        // Actor 2 is the owner; the toy is thrown from the owner's position, so the pet must be
        // standing apart from it.
        Mover owner = level.findActor(2);
        use(16);
        // (the hint to throw the toy comes up the first time, and the house stands still under it)
        PlayTest.until(() -> pet.walkTarget == null && pet.state == 0 && level.containsPoint(pet)
            && Math.abs(pet.originX - owner.originX) + Math.abs(pet.originY - owner.originY) > 40 << 12 || close(), 40000);
        // State 5 is the aim bar; FIRE is pressed only while the screen is idle.
        PlayTest.until(() -> state() == 5 || state() == 0 && PlayTest.press(Phone.FIRE) || close(), 5000);
        shot("aim");
        StyledShape bar = (StyledShape) Phone.field(PlayTest.screen, "aimBar");
        AnimatedSprite marker = (AnimatedSprite) Phone.field(PlayTest.screen, "aimMarker");
        // The window's half width; division comes first, so with offsetX 200 and level 3 the
        // result is 200/100 = 2, ×8 = 16, ×3 = 48, /2 = 24.
        int half = bar.offsetX / 100 * 8 * bar.level / 2;
        // The bar's middle, with offsetX taken as its width.
        int centre = bar.screenX + bar.offsetX / 2;
        // Inside needs the marker 12 << 12 (49152) within the window's edge; outside needs it at
        // least 16 << 12 (65536) beyond it. Either margin keeps a marker on the edge from being
        // timed.
        PlayTest.until(() -> inside == Math.abs(marker.x - centre) < half + (inside ? -12 << 12 : 16 << 12), 8000);
        Phone.press(Phone.FIRE);
        PlayTest.until(() -> state() != 5, 2000);
        // throwHit records whether the throw was aimed inside the window.
        assertEquals(inside, pet.throwHit);
    }

    /** Fails when a column of the play area is almost all black (the camera above the map); goes on waiting. */
    static boolean houseInView() {
        int black = 0;
        for (int y = 100; y < 300; y += 10) {
            // Samples 20 pixels in column x = 120, at y = 100, 110, …, 290; 15 or more black ones
            // fail.
            black += Phone.pixel(120, y) == 0 ? 1 : 0;
        }
        assertTrue("the house stays in view while a throw flies", black < 15);
        // Returns false so it can run inside an until condition.
        return false;
    }

    @Test
    public void c_theToyThrownInsideTheStrengthWindowIsCaught() throws Exception {
        CitizenAgent pet = pet();
        Mover toy = PlayTest.level().findActor(0);
        Mover owner = PlayTest.level().findActor(2);
        // In z_, *#9 makes every item available, and #*0 fills need 1, the rest that strength
        // depends on.
        cheat('*', '#', '9');
        cheat('#', '*', '0');
        assertEquals("rested, the pet is strongest", 5, pet.getStrength());
        throwToy(false);
        // While a missed toy still flies, the pet must not hold it and the house must stay on
        // screen.
        while (toy.isMoving()) {
            assertTrue("a throw outside the window is not caught", pet.heldObject == null);
            houseInView();
            Thread.sleep(20);
        }
        // A missed toy is still fetched once it has landed.
        PlayTest.until(() -> pet.heldObject == toy, 20000);
        throwToy(true);
        PlayTest.until(() -> pet.heldObject == toy, 3000);
        // A catch in the air leaves the toy above the ground or still moving.
        assertTrue("caught in the air", toy.originZ > 0 || toy.isRunning());
        shot("caught");
        PlayTest.until(() -> pet.heldObject == null, 20000);
        // The toy must end within 24 << 12 (98304) of the owner on each axis.
        assertEquals("the pet brings the toy to its owner", owner.originX, toy.originX, 24 << 12);
        assertEquals(owner.originY, toy.originY, 24 << 12);
    }

    /** Puts the ball out and throws it with the power gauge at the given level (0 to 4096). */
    static void throwBall(int power) throws Exception {
        use(15);
        // State 6 is the power gauge.
        PlayTest.until(() -> state() == 6 || state() == 0 && PlayTest.press(Phone.FIRE) || close(), 5000);
        StyledShape gauge = (StyledShape) Phone.field(PlayTest.screen, "throwGauge");
        // Compares the gauge's magnitude, so a negative level counts by its size.
        PlayTest.until(() -> Math.abs(gauge.level) >= power, 5000);
        shot("gauge");
        Phone.press(Phone.FIRE);
        PlayTest.until(() -> state() != 6, 2000);
    }

    @Test
    public void d_theBallThrownWithTheGaugeIsFetched() throws Exception {
        CitizenAgent pet = pet();
        // Actor 3 is the ball.
        Mover ball = PlayTest.level().findActor(3);
        Mover owner = PlayTest.level().findActor(2);
        throwBall(3000);
        assertTrue("the ball flies", ball.isMoving());
        PlayTest.until(() -> !ball.isMoving() || houseInView(), 10000);
        int distance = Math.abs(ball.originX - owner.originX) + Math.abs(ball.originY - owner.originY);
        // More than 163840 away from the owner in x plus y.
        assertTrue("it lands away from the owner", distance > 40 << 12);
        PlayTest.until(() -> pet.heldObject == ball, 20000);
        shot("fetched");
        PlayTest.until(() -> pet.heldObject == null, 20000);
        assertEquals("the pet brings the ball back", owner.originX, ball.originX, 24 << 12);
        assertEquals(owner.originY, ball.originY, 24 << 12);
    }

    /** Calls the pet, opens the trick picker and selects the given trick (UP/DOWN in a column, LEFT/RIGHT between
     *  the mastered and the learning column); returns once the pet's bubble has gone. */
    static void pickTrick(int skill) throws Exception {
        callPet();
        // Inside the condition: at state 18 the message is closed, and at state 15 RIGHT moves to
        // choice 1 and FIRE then picks it; the wait ends at state 16, the trick picker.
        PlayTest.until(() -> state() == 16 || state() == 18 && close() || state() == 15
            && PlayTest.press((Integer) Phone.field(PlayTest.screen, "choiceIndex") == 1 ? Phone.FIRE : Phone.RIGHT), 5000);
        PlayTest.until(() -> state() == 16 || close(), 3000);
        shot("tricks");
        // Column 0 holds mastered tricks (skill at FULL), column 1 the ones still being learned.
        int row = pet().skills[skill] >= FULL ? 0 : 1;
        int[][] ids = (int[][]) Phone.field(PlayTest.screen, "skillIds");
        PlayTest.until(() -> (Integer) Phone.field(PlayTest.screen, "skillRow") == row
            || PlayTest.press(row == 0 ? Phone.LEFT : Phone.RIGHT), 3000);
        // The row's skill id is the visible choiceIndex plus the column's scroll offset; DOWN is
        // pressed until it is the wanted skill.
        PlayTest.until(() -> ids[row][(Integer) Phone.field(PlayTest.screen, "choiceIndex") + ((int[]) Phone.field(PlayTest.screen, "skillOffsets"))[row]]
            == skill || PlayTest.press(Phone.DOWN), 5000);
        Phone.press(Phone.FIRE);
        PlayTest.until(() -> state() != 16, 2000);
        // Waits for bubbleTimer to run out, so the next step is not blocked by the pet's bubble.
        PlayTest.until(() -> (Integer) Phone.field(PlayTest.screen, "bubbleTimer") <= 0, 5000);
    }

    @Test
    public void f_aTrickIsTrainedByItsArrowsAndPerformedOnceMastered() throws Exception {
        CitizenAgent pet = pet();
        int shake = GameData.SKILLS[1][0];
        // 1000 puts the toys away, then #*0 and #*7 fill needs 1 and 4 before the lesson.
        use(1000);
        cheat('#', '*', '0');
        cheat('#', '*', '7');
        pickTrick(shake);
        settle(8);
        shot("training");
        int[] arrows = GameData.SKILL_ARROWS[1];
        // Adding 1 mod 4 gives a different arrow from the first one, so the lesson is answered
        // wrongly.
        arrow((arrows[0] + 1) % 4);
        // State 17 is the paused lesson; state 0 follows once the pause is over.
        assertEquals("a wrong arrow pauses the lesson", 17, state());
        PlayTest.until(() -> state() == 0, 3000);
        assertEquals("and teaches nothing", 0, pet.skills[shake]);

        // 307200, a quarter short of FULL, so the two right arrows below finish the skill.
        pet.skills[shake] = FULL - FULL / 4;
        pickTrick(shake);
        settle(8);
        arrow(arrows[0]);
        // The pet performs after each right arrow; the second arrow is only pressed once the
        // performance has ended.
        PlayTest.until(() -> !pet.performing, 3000);
        arrow(arrows[1]);
        assertEquals("the last lesson masters it", FULL, pet.skills[shake]);
        PlayTest.until(() -> state() == 18, 5000);
        shot("mastered");
        TextField text = (TextField) Phone.field(PlayTest.screen, "messageText");
        assertTrue(new String(text.text, 0, text.getTextLength()).endsWith("has mastered Shake paw!"));
        PlayTest.closeMessages();

        int sit = GameData.SKILLS[0][0];
        pickTrick(sit);
        // a mastered trick is performed
        PlayTest.until(() -> pet.pendingAction == sit && pet.sequenceId == 20 + sit, 2000);
        shot("trick");
    }

    /** Answers the deed the pet waits on with praise (choice 2) or scolding (choice 3); returns once answered. */
    static void answer(int choice) throws Exception {
        CitizenAgent pet = pet();
        AnimatedSprite[] icons = (AnimatedSprite[]) Phone.field(PlayTest.screen, "choiceIcons");
        // Waits until the pet waits on a deed (eventTimer running) and the choice icons are up,
        // with the screen in state 0.
        PlayTest.until(() -> state() == 0 && pet.eventTimer > 0 && icons[2].visible, 10000);
        PlayTest.until(() -> (Integer) Phone.field(PlayTest.screen, "highlightedChoice") == choice
            || PlayTest.press(icons[choice].x < icons[5 - choice].x ? Phone.LEFT : Phone.RIGHT), 3000);
        shot("deed");
        Phone.press(Phone.FIRE);
        // State 11 follows the answer; the callers wait for it to end before checking the skill.
        PlayTest.until(() -> state() == 11, 2000);
    }

    @Test
    public void e_theRightAnswerToADeedTeachesItTheWrongOneDoesNot() throws Exception {
        CitizenAgent pet = pet();
        int good = 22;
        // d_ left the pet having fetched the ball, a deed whose right answer is choice 2.
        assertEquals("fetching the ball is a good deed: praise is right", 2, Phone.field(PlayTest.screen, "activeChoice"));
        int before = pet.skills[good];
        answer(2);
        PlayTest.until(() -> state() != 11, 8000);
        // Right praise adds FULL / 10 = 40960 to skill 22.
        assertEquals("praise teaches good manners", before + FULL / 10, pet.skills[good]);

        Mover ball = PlayTest.level().findActor(3);
        throwBall(3000);
        PlayTest.until(() -> pet.heldObject == ball, 20000);
        answer(3);
        PlayTest.until(() -> state() != 11, 8000);
        // Still 40960 above the start: scolding the good deed changed nothing.
        assertEquals("scolding a good deed teaches nothing", before + FULL / 10, pet.skills[good]);

        // with the goal of leaving it alone on, the place of kind 9 tempts the pet (its 30 s wait cut short, the
        // pull to wander about spent)
        use(1000);
        byte[] save = (byte[]) Phone.field(PlayTest.game(), "saveData");
        // The int at byte 310 of the save data is kept in slot and written back at the end of the
        // test.
        int slot = GameEngine.readInt(save, 310);
        // Writes 2 << 16 | 8 (131080), the goal of leaving the place alone.
        GameEngine.writeInt(2 << 16 | 8, save, 310);
        Mover spot = PlayTest.level().findActor(9);
        // Sets triggered on actor 9 and actor 1's energy to 0, as the comment above says, so the
        // misdeed comes within the 40 s wait.
        Phone.setField(spot, "triggered", true);
        PlayTest.level().findActor(1).energy = 0;
        // The pet is waiting on a deed of skill 13.
        PlayTest.until(() -> pet.eventTimer > 0 && pet.eventSkill == 13, 40000);
        int bad = pet.skills[13];
        answer(3);
        PlayTest.until(() -> state() != 11, 8000);
        assertEquals("scolding the misdeed teaches the pet to leave it", bad + FULL / 10, pet.skills[13]);
        GameEngine.writeInt(slot, save, 310);
    }

    /** Goes to the park (the game menu's location entry); the play screen reloads. */
    static void toThePark() throws Exception {
        Object house = PlayTest.screen;
        // Entry 175 of the game menu; the until waits for a GameScreen other than the house's,
        // which becomes PlayTest.screen for every later helper.
        PlayTest.open(175, () -> PlayTest.top() != house);
        PlayTest.until(() -> PlayTest.top() instanceof GameScreen && PlayTest.top() != house, 10000);
        PlayTest.screen = (GameScreen) PlayTest.top();
        PlayTest.closeMessages();
    }

    @Test
    public void h_inTheParkThePetGoesToPlayAfterThirtyIdleSeconds() throws Exception {
        toThePark();
        // Location 1 is the park.
        assertEquals(1, PlayTest.game().getLocation());
        CitizenAgent pet = pet();
        assertTrue("idle play is on", (Boolean) Phone.field(PlayTest.screen, "autoPlay"));
        dice(0);
        // 29000 ms is one second short of thirty, so idle play starts within the 3 s wait.
        Phone.setField(PlayTest.screen, "idleTime", 29000);
        // With the dice at 0, the pet walks to a place of kind 8.
        PlayTest.until(() -> pet.walkTarget != null && pet.walkTarget.kind == 8, 3000);
        Mover spot = pet.walkTarget;
        PlayTest.until(() -> spot.isRunning(), 15000);
        shot("idleplay");
        assertTrue("no trouble this time", !pet.needsHelp);
    }

    @Test
    public void i_helpingThePetOutOfTroubleIsJournaledAndMeetsItsGoal() throws Exception {
        CitizenAgent pet = pet();
        PetGame game = PlayTest.game();
        assertTrue("the goal: help the pet when it is stuck", game.hasGoal(3 << 16 | 2));
        PlayTest.until(() -> pet.walkTarget == null, 10000);
        // With the dice at 1, the pet gets stuck and needs help.
        dice(1);
        Phone.setField(PlayTest.screen, "idleTime", 29000);
        PlayTest.until(() -> pet.needsHelp, 15000);
        shot("trouble");
        assertEquals("the pet is scared", 12, pet.state);
        PlayTest.until(() -> state() == 18, 20000);
        shot("journal");
        // String 31 with %1 replaced by the pet's name and %2 by string 260.
        assertEquals("the journal line", string(31).replace("%1", new String(pet.data, 0, GameEngine.stringLength(pet.data)))
            .replace("%2", string(260)), message());
        assertTrue("the goal is met", !game.hasGoal(3 << 16 | 2) && !pet.needsHelp);
        PlayTest.closeMessages();
        // Leaves every later roll at 12345, a value other than the 0 and 1 used above.
        dice(12345);
    }

    /** The messages queued, as the play screen shows them one by one. */
    static java.util.List<String> messages() throws Exception {
        java.util.List<String> shown = new java.util.ArrayList<>();
        // Watches for about 6 s (20 × 300 ms), collecting each message and each level-up notice in
        // the order shown.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(300);
            if (state() == 18) {
                shown.add(message());
                Phone.press(Phone.FIRE);
            } else if (PlayTest.top() instanceof MapScene) {
                byte[] notice = (byte[]) Phone.field(PlayTest.top(), "text");
                shown.add(new String(notice, 0, GameEngine.stringLength(notice), "ISO-8859-1"));
                shot("levelup");
                Phone.press(Phone.FIRE);
                // A level-up notice leaves the play screen for a MapScene; FIRE returns, and the
                // wait keeps the next poll on the play screen.
                PlayTest.waitTop(GameScreen.class);
            }
        }
        return shown;
    }

    /** Buys an item listed in a shop category (0 food, 1 toys, 2 home, 3 care) by its row; with cheat, first adds
     *  1000 coins with the shop's cheat (*#1). */
    static void buy(int category, int row, boolean cheat) throws Exception {
        PlayTest.open(91, () -> PlayTest.top() instanceof ChoiceScreen);
        ShopTest.pressOn(ChoiceScreen.class);
        // Up to three tries, 1200 ms apart, each only while the coins are still under 1000.
        for (int i = 0; cheat && i < 3 && PlayTest.game().getCoins() < 1000; i++) {
            Phone.press('*', '#', '1');
            Thread.sleep(1200);
        }
        for (int i = 0; i < category; i++) {
            ShopTest.pressOn(ChoiceScreen.class, Phone.DOWN);
        }
        ShopTest.pressOn(ChoiceScreen.class, Phone.FIRE);
        for (int i = 0; i < row; i++) {
            ShopTest.pressOn(ChoiceScreen.class, Phone.DOWN);
        }
        // Two FIREs buy the item, and two RSKs step back out of the shop.
        ShopTest.pressOn(ChoiceScreen.class, Phone.FIRE, Phone.FIRE, Phone.RSK, Phone.RSK);
        PlayTest.waitTop(GameScreen.class);
    }

    @Test
    public void b_buyingAGoalsItemMeetsItAnnouncesTheNextAndLevelsUp() throws Exception {
        PetGame game = PlayTest.game();
        // 65537 and 131073, the goals met in the steps below.
        assertTrue(game.hasGoal(1 << 16 | 1) && game.hasGoal(2 << 16 | 1));
        assertEquals(1, game.getLevel());
        buy(1, 0, false);
        // Column 4 of item 15's row (the ball) is the flag the purchase sets.
        assertTrue("the ball is bought", game.hasItemFlag(GameData.ITEMS[15][4]));
        assertEquals(java.util.Arrays.asList(string(583), string(222), "Buy a frisbee"), messages());
        assertTrue("the next goal", game.hasGoal(1 << 16 | 2) && !game.hasGoal(1 << 16 | 1));
        int coins = game.getCoins();
        buy(1, 1, true);
        assertTrue("the rope toy is bought", game.hasItemFlag(GameData.ITEMS[19][4]));
        // The second goal met brings the level-up line after the goal messages.
        assertEquals(java.util.Arrays.asList(string(583), string(222), string(576), "Level up! You earn ~20."), messages());
        assertEquals("two goals met: level 2", 2, game.getLevel());
        // The assertion expects the cheat to have added 1000 once, the rope toy to have cost 30
        // and the level to have paid 20.
        assertEquals("1000 coins added, the rope toy bought, the level's reward", coins + 1000 - 30 + 20, game.getCoins());
    }

    @Test
    public void g_needsDriftTheThoughtShowsTheLowestAndATiredPetSleeps() throws Exception {
        CitizenAgent pet = pet();
        use(1000);
        // Fills love so each need starts above zero and can drop.
        cheat('#', '*', '7');
        int[] before = pet.needs.clone();
        Thread.sleep(1500);
        for (int i = 0; i < 5; i++) {
            assertTrue("need " + i + " drops with time", pet.needs[i] < before[i]);
        }
        // Two halvings of need 4 empty it.
        cheat('*', '#', '7');
        cheat('*', '#', '7');
        assertEquals("love is empty", 0, pet.needs[4]);
        AnimatedSprite thought = (AnimatedSprite) Phone.field(PlayTest.screen, "thoughtIcon");
        PlayTest.until(() -> thought.visible, 15000);
        shot("thought");
        // Sequence 4 is the thought for need 4, the empty one.
        assertEquals("the pet thinks of love", 4, thought.sequenceId);
        // Emptying rest makes the pet go to sleep.
        cheat('*', '#', '0');
        cheat('*', '#', '0');
        // asleep on its bed
        PlayTest.until(() -> pet.state == 8 && pet.sequenceId == 10, 20000);
        int rest = pet.needs[1];
        Thread.sleep(1000);
        // Over one second, rest must rise by more than FULL / 50 = 8192.
        assertTrue("sleep gives rest", pet.needs[1] > rest + FULL / 50);
        shot("asleep");
    }

    @Test
    public void j_goalsComeInTableOrderAndLevelsAtTheirThresholds() throws Exception {
        PetGame game = PlayTest.game();
        PlayTest.closeMessages();
        Phone.pressUntil(Phone.RSK, () -> PlayTest.top() instanceof MapScene);
        game.clearScripts();
        // Each row is the expected four goal slots after completing slot 0. The remaining goals
        // shift up, later ones such as 196609 (3 << 16 | 1) move in, and zeros fill in once the
        // table runs out, ten completions in all.
        int[][] slots = {
            {2, 65538, 131074, 196609}, {4, 65538, 131074, 196609}, {65538, 131074, 131076, 196609},
            {131074, 131076, 131080, 196609}, {131076, 131080, 196609, 196612}, {131080, 196609, 196612, 196616},
            {196609, 196612, 196616, 0}, {196612, 196616, 0, 0}, {196616, 0, 0, 0}, {0, 0, 0, 0}};
        java.util.List<String> news = new java.util.ArrayList<>();
        for (int[] next : slots) {
            game.completeGoal(game.getGoalSlot(0));
            for (int i = 0; i < 4; i++) {
                assertEquals("goal slot " + i, next[i], game.getGoalSlot(i));
            }
            byte[] b;
            // Drains the negated queue before the positive one on each round and keeps only
            // level-up and completion lines, each tagged with the level reached.
            while ((b = game.popNegated()) != null || (b = game.popPositive()) != null) {
                String text = new String(b, 0, GameEngine.stringLength(b), "ISO-8859-1");
                if (text.startsWith("Level") || text.startsWith("You completed")) {
                    news.add(game.getLevel() + ": " + text);
                }
            }
        }
        assertEquals(java.util.Arrays.asList("3: Level up! You earn ~40.", "4: Level up! You earn ~60.",
            "5: Level up! You earn ~100.", "5: You completed all 13 goals!"), news);
        // Closes the notice the last completions left and waits for the play screen.
        Phone.press(Phone.FIRE);
        PlayTest.waitTop(GameScreen.class);
    }

    @Test
    public void z_thePlayScreensCheatsDoWhatTheySay() throws Exception {
        PetGame game = PlayTest.game();
        CitizenAgent pet = pet();
        cheat('*', '#', '1');
        assertTrue("debug info", game.showFps);
        cheat('*', '#', '1');
        assertTrue(!game.showFps);
        cheat('*', '#', '2');
        // *#2 raises all 27 skills to FULL.
        for (int i = 0; i < 27; i++) {
            assertEquals("skill " + i, FULL, pet.skills[i]);
        }
        // Indexed by need: need 0 uses '4', 1 uses '0', 2 uses '6', 3 uses '3', 4 uses '7'.
        char[] digit = {'4', '0', '6', '3', '7'};
        for (int need = 0; need < 5; need++) {
            cheat('#', '*', digit[need]);
            // 4096 of slack for the drift between the cheat and the check.
            assertEquals("fill need " + need, FULL, pet.needs[need], 4096);
            cheat('*', '#', digit[need]);
            assertEquals("halve need " + need, FULL / 2, pet.needs[need], 4096);
            cheat('*', '#', digit[need]);
            assertEquals("halve it again: empty", 0, pet.needs[need]);
        }
        Thread.sleep(500);
        assertEquals("an empty need drops no further", 0, pet.needs[4]);
        cheat('#', '*', '4');
        // A rising rate must still stop at FULL; resetRate puts need 0 back to normal.
        pet.setRate(0, FULL / 10);
        Thread.sleep(500);
        assertEquals("a full need stays at 100 %", FULL, pet.needs[0]);
        pet.resetRate(0);
        // Each *#8 steps the render mode: bit 0 hides the HUD and bit 1 the tile map, so mode 4
        // shows both again.
        for (int mode = 1; mode <= 4; mode++) {
            cheat('*', '#', '8');
            assertEquals("render mode " + mode, (mode & 1) == 0, Phone.field(PlayTest.screen, "drawHud"));
            assertEquals((mode & 2) == 0, ((Entity) Phone.field(PlayTest.level(), "tileMap")).visible);
            shot("render" + mode);
        }
        cheat('*', '#', '9');
        // After *#9 each of the 23 items is available.
        for (int i = 0; i < 23; i++) {
            assertTrue("item " + i, game.getAvailability(i) > 0);
        }
        cheat('#', '*', '1');
        // #*1 zeroes the int at byte 248 of the save data, so the hints come again.
        assertEquals("the hints come again", 0, GameEngine.readInt((byte[]) Phone.field(game, "saveData"), 248));
    }
}
