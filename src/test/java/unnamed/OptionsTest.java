package unnamed;

import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import bundle.Phone;

/** The options screen toggles sound and vibration, shows On/Off and the flags reach the saved record; the options cheats. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OptionsTest {
    /**
     * Null when there is no engine or its scene stack is empty, so an instanceof check on the
     * result fails and a wait keeps polling.
     */
    static Object top() {
        GameEngine e = GameEngine.instance;
        return e == null || e.scenes.count == 0 ? null : e.scenes.peek();
    }

    /**
     * No transition scene means the top scene has finished loading and takes keys.
     */
    static boolean loaded() {
        return GameEngine.instance.getTransitionScene() == null;
    }

    /** Boots into Sims 2 Pets, answers the sound question with No and waits for the main menu. */
    static void toMenu() throws Exception {
        Phone.boot();
        Phone.press(Phone.DOWN, Phone.FIRE);
        Phone.waitFor(() -> top() instanceof MapScene && loaded(), 20000);
        choose(39);
    }

    /** Moves the cursor of the top menu to the row with the given action code. */
    static void cursor(int flags) throws Exception {
        Thread.sleep(200);
        SlotMenu menu = (SlotMenu) top();
        // At most 8 moves. Each DOWN is repeated until the selection really changes, so a dropped
        // key is retried instead of being counted as a move.
        for (int i = 0; i < 8 && menu.selected.flags != flags; i++) {
            Entity was = menu.selected;
            Phone.pressUntil(Phone.DOWN, () -> menu.selected != was);
        }
    }

    /** Selects the row with the given action code and waits for the next screen. */
    static void choose(int flags) throws Exception {
        cursor(flags);
        Object menu = top();
        Phone.pressUntil(Phone.FIRE, () -> top() != menu);
        Phone.waitFor(() -> loaded(), 10000);
        Thread.sleep(200);
    }

    static String text(Object scene, int typeId) {
        NodeList c = ((SpriteGroup) scene).children;
        for (int i = 0; i < c.count; i++) {
            Entity e = (Entity) c.items[i];
            if (e.typeId == typeId) {
                byte[] t = ((TextField) e).text;
                int n = 0;
                while (t != null && n < t.length && t[n] != 0) n++;
                return t == null ? null : new String(t, 0, n, java.nio.charset.StandardCharsets.ISO_8859_1);
            }
        }
        return null;
    }

    /** Enters a key sequence of Menu.addSlot, key after key. */
    static void sequence(Phone.Condition done, int... keys) throws Exception {
        for (int i = 0; i < keys.length - 1; i++) {
            // Key i is repeated until the menu's phase reaches i + 1. The last key is judged by
            // the caller's condition instead.
            int phase = i + 1;
            Phone.pressUntil(keys[i], () -> (Integer) Phone.field(top(), "phase") == phase);
        }
        Phone.pressUntil(keys[keys.length - 1], done);
    }

    static int focus() throws Exception {
        return (Integer) Phone.field(top(), "soundIndex");
    }

    @Test
    public void a_cheatsPlayTheNextSoundAndAllSounds() throws Exception {
        toMenu();
        assertFalse("without MoreGames_Impl the More games row is hidden", HelpTest.shown(15));
        choose(3);
        SoundManager sounds = GameEngine.instance.getSound();
        int before = focus();
        sequence(() -> focus() > before, '*', '#', '1');
        assertNotEquals("the music is skipped", 93, sounds.getSoundId(focus()));
        int last = sounds.getCount() - 1;
        // *#3 plays all sounds. Done once the focus rests on the last sound and playback has
        // stopped.
        sequence(() -> focus() == last && !(Boolean) Phone.field(top(), "playingAll"), '*', '#', '3');
        assertEquals("Off", text(top(), 2001));
    }

    @Test
    public void b_togglesShowOnOffAndReachTheSavedRecord() throws Exception {
        PetGame game = (PetGame) GameEngine.instance;
        // Relies on test a leaving the options screen on top. Method order is fixed by name.
        assertEquals("Off", text(top(), 2001));
        assertEquals("On", text(top(), 2002));
        Phone.pressUntil(Phone.DOWN, () -> ((SlotMenu) top()).selected.flags == 2);
        Phone.pressUntil(Phone.LEFT, () -> "Off".equals(text(top(), 2002)));
        Phone.pressUntil(Phone.RIGHT, () -> "On".equals(text(top(), 2002)));
        Phone.pressUntil(Phone.FIRE, () -> "Off".equals(text(top(), 2002)));
        assertFalse(game.hasFlag(2));
        Phone.pressUntil(Phone.UP, () -> ((SlotMenu) top()).selected.flags == 1);
        Phone.pressUntil(Phone.FIRE, () -> "On".equals(text(top(), 2001)));
        assertTrue(game.hasFlag(1));
        Thread.sleep(300);
        GameEngine.instance.getSound().getCount(); // waits while the music starts: the host's MIDI synthesizer loads slowly
        Phone.pressUntil(Phone.RSK, () -> top() instanceof MenuScreen);
        Phone.pressUntil(Phone.RSK, () -> top() instanceof MapScene && loaded()); // the exit question
        cursor(38);
        // Row 38 ends the game. The record is read only after the engine has gone, so it holds the
        // flags just set.
        Phone.pressUntil(Phone.FIRE, () -> GameEngine.instance == null);
        byte[] save = RecordStore.openRecordStore("simpets", false).getRecord(1);
        // With flag 1 on and flag 2 off, the saved flags word at offset 4 reads 1.
        assertEquals(1, GameEngine.readInt(save, 4));
    }
}
