package unnamed;

import static org.junit.Assert.*;
import static unnamed.OptionsTest.*;

import org.junit.Test;

import bundle.Phone;

/** The language menu describes the language under the cursor; select loads its string table and the open screens show it. */
public class LanguageTest {
    /**
     * The sound row of the options and the new pet row of the main menu share typeId 10.
     */
    static final int ROW_SOUND = 10, NEW_PET = 10;

    @Test
    public void choosingALanguageChangesTheTextsOfTheOpenScreens() throws Exception {
        toMenu();
        Object menu = top();
        choose(3);
        choose(4);
        assertEquals("English", text(top(), 201));
        assertEquals("Play in English.", text(top(), 200));
        // Moves the cursor until the menu describes French. The description follows the cursor
        // before anything is chosen.
        Phone.pressUntil(Phone.DOWN, () -> "Français".equals(text(top(), 201)));
        assertEquals("Jouer en français.", text(top(), 200));
        // the first choice (none saved yet) goes on with the start sequence: a new main menu
        Phone.pressUntil(Phone.FIRE, () -> top() instanceof MenuScreen && top() != menu && loaded());
        assertEquals("Nouvel animal", text(top(), NEW_PET));
        choose(3);
        assertEquals("Son", text(top(), ROW_SOUND));
        choose(4);
        assertEquals("Français", text(top(), 201));
        // Row 3 saves language 3. The screen below, scenes.items[0], switches too, so the open
        // screens are updated and not only new ones.
        cursor(3);
        Phone.pressUntil(Phone.FIRE, () -> top() instanceof SelectorScreen);
        assertEquals(3, ((PetGame) GameEngine.instance).getSavedLanguage());
        assertEquals("Ton", text(top(), ROW_SOUND));
        assertEquals("Aus", text(top(), 2001));
        assertEquals("Neues Haustier", text(GameEngine.instance.scenes.items[0], NEW_PET));
    }
}
