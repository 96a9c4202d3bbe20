package unnamed;

import static org.junit.Assert.*;
import static unnamed.OptionsTest.*;

import org.junit.Test;

import bundle.Phone;

/** With MoreGames_Impl "static", "More games" shows its text in the viewer; back returns to the main menu. */
public class MoreGamesStaticTest {
    @Test
    public void staticShowsTheText() throws Exception {
        // The jad sets MoreGames_Impl to static. Row 6 of the main menu is More games.
        MoreGamesTest.boot("moregames-static.jad");
        choose(6);
        assertTrue(top() instanceof ResourcePanel);
        assertEquals("More games", text(top(), 7000));
        Phone.pressUntil(Phone.RSK, () -> top() instanceof MenuScreen);
    }
}
