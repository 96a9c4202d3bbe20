/*
 * Makes a pet with ShopTest's helper, pressing right once from the menu's opening entry before
 * select, which opens an Actor2 status screen. Down switches the view and panel from the pet's
 * name to the owner's, up switches back, and back returns to play.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import bundle.Phone;

/** The status screen, opened from the play screen's game menu, shows the saved names. */
public class StatusTest {
    @Test
    public void pagesShowThePetThenTheOwner() throws Exception {
        ShopTest.newPetThenGameMenu(Phone.RIGHT);
        ShopTest.pressOn(Actor2.class);
        Object status = ShopTest.top();
        PetGame game = ShopTest.game();
        String pet = ShopTest.string(game.getPetName()), owner = ShopTest.string(game.getOwnerName());
        // The helper types one key for each name, so each is one letter.
        assertTrue(pet.length() == 1 && owner.length() == 1);
        assertEquals(pet, ShopTest.text(status, "view"));
        // Panel lines are joined by |; the pet page starts with its mood and its goals.
        assertTrue(ShopTest.text(status, "panel").startsWith(pet + " is relaxing.|Goals:|Buy a comfy bed|"));

        ShopTest.pressOn(Actor2.class, Phone.DOWN);
        assertEquals(owner, ShopTest.text(status, "view"));
        assertEquals("Stage: Beginner|Next: Friend|Coins: ~25", ShopTest.text(status, "panel"));

        ShopTest.pressOn(Actor2.class, Phone.UP);
        assertEquals(pet, ShopTest.text(status, "view"));
        ShopTest.pressOn(Actor2.class, Phone.RSK);
        ShopTest.pressOn(GameScreen.class);
    }
}
