/*
 * Checks the chooser's frame colour at x 5: y 60 marks the top entry and y 200 the second. DOWN
 * and UP move the frame, and DOWN then FIRE must start a PetGame.
 */
package bundle;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.GameEngine;
import unnamed.PetGame;

/** The bundle chooser frames a game with UP/DOWN and starts the framed one. */
public class ChooserTest {
    private static final int FRAME = 0xffad21;

    @Test
    public void downFramesSimsPetsAndFireStartsIt() throws Exception {
        Phone.boot();
        Phone.waitFor(() -> Phone.pixel(5, 60) == FRAME, 2000);
        Phone.press(Phone.DOWN);
        Phone.waitFor(() -> Phone.pixel(5, 200) == FRAME, 2000);
        assertTrue("Castaway is no longer framed", Phone.pixel(5, 60) != FRAME);
        Phone.press(Phone.UP);
        Phone.waitFor(() -> Phone.pixel(5, 60) == FRAME, 2000);
        Phone.press(Phone.DOWN, Phone.FIRE);
        Phone.waitFor(() -> GameEngine.instance instanceof PetGame, 5000);
    }
}
