/*
 * Makes a pet, uses one kibble, enters a key sequence, leaves play through the pause scene to the
 * main menu and quits, keeping the values the game holds at that point. The emulated bundle is
 * then booted again with the first run's record store manager and the saved game is continued. The
 * test checks that needs, skills, kibble and coins come back. It reuses PlayTest's static helpers
 * and sets PlayTest.screen, because those helpers read fields of that screen.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import bundle.Phone;

/** Leaving the play screen saves the pet; after quitting and starting the game again it is restored. */
public class SaveTest {
    @Test
    public void continueRestoresNeedsSkillsItemsAndCoins() throws Exception {
        PlayTest.screen = PlayTest.newPet();
        PlayTest.itemTo(0);
        PlayTest.press(Phone.FIRE);
        PlayTest.closeMessages();
        // The restored skills are later expected to be 409600 each, which is 100 << 12.
        Phone.press('*', '#', '2');
        Thread.sleep(1000);
        CitizenAgent pet = PlayTest.level().hero;
        PlayTest.press(Phone.RSK);
        PlayTest.until(() -> PlayTest.top() instanceof MapScene, 5000);
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        PlayTest.until(() -> PlayTest.top() instanceof MenuScreen, 8000);
        PetGame game = PlayTest.game();
        int[] needs = new int[5];
        for (int i = 0; i < 5; i++) {
            // Read after play was left: each must already equal the pet's own value, so needs are
            // copied into the game on leaving play.
            needs[i] = game.getNeed(i);
            assertEquals("need " + i + " is copied into the save", pet.needs[i], needs[i]);
        }
        int kibble = game.getSlot(0);
        int coins = game.getCoins();

        // Back on the main menu brings a question; down and select end the MIDlet, which leaves
        // GameEngine.instance null.
        Phone.press(Phone.RSK);
        PlayTest.until(() -> PlayTest.top() instanceof MapScene, 3000);
        Phone.press(Phone.DOWN, Phone.FIRE);
        PlayTest.until(() -> GameEngine.instance == null, 5000);

        // Start the bundle again; the phone keeps its record stores (Headless keeps them in memory).
        org.microemu.RecordStoreManager records = org.microemu.MIDletBridge.getRecordStoreManager();
        // Clearing the instance lets boot start the MIDlet again; the saved manager is put back
        // after boot so the new run reads the records the first run wrote.
        bundle.BundleMidlet.instance = null;
        Phone.boot();
        ((org.microemu.app.Common) org.microemu.MIDletBridge.getMicroEmulator()).setRecordStoreManager(records);
        Phone.press(Phone.DOWN, Phone.FIRE);
        PlayTest.until(() -> GameEngine.instance instanceof PetGame, 5000);
        // Play may come up directly, or the main menu may, where down and select continue the
        // saved game.
        PlayTest.until(() -> PlayTest.top() instanceof GameScreen || PlayTest.top() instanceof MenuScreen
                || PlayTest.press(Phone.FIRE), 15000);
        if (PlayTest.top() instanceof MenuScreen) {
            Phone.press(Phone.DOWN, Phone.FIRE);
            PlayTest.until(() -> PlayTest.top() instanceof GameScreen, 8000);
        }
        PlayTest.screen = (GameScreen) PlayTest.top();
        PetGame again = PlayTest.game();
        // A new PetGame object shows the values come from the save, not from the old game.
        assertTrue("a new game", again != game);
        CitizenAgent restored = PlayTest.level().hero;
        for (int i = 0; i < 5; i++) {
            assertEquals("need " + i, needs[i], again.getNeed(i));
            // The live pet's needs only have to lie within 8192 = 2 << 12 of the saved ones.
            assertTrue("the pet has need " + i, Math.abs(restored.needs[i] - needs[i]) < 8192);
        }
        for (int i = 0; i < 27; i++) {
            assertEquals("skill " + i, 409600, restored.skills[i]);
        }
        assertEquals("kibble", kibble, again.getSlot(0));
        assertEquals("coins", coins, again.getCoins());
    }
}
