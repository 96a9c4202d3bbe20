/*
 * Boots the bundle with a JAD's properties and follows the wap path of More games: the question,
 * the request for the site, the end of the MIDlet and its save.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.OptionsTest.*;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;

import bundle.Phone;

/** With MoreGames_Impl "wap" and a URI, "More games" asks question 373; Yes saves, opens the URI and ends the MIDlet. */
public class MoreGamesTest {
    static void boot(String jad) throws Exception {
        Headless.main(new String[] {"--usesystemclassloader", "--device", "phone/device.xml", "bundle.BundleMidlet",
            "--propertiesjad", "src/test/resources/" + jad});
        toMenu();
    }

    @Test
    public void yesOpensTheWebSiteAndEnds() throws Exception {
        List<String> requests = new ArrayList<>();
        // Each emulator message's text is kept; the site request shows up as one ending with the
        // URI.
        Message.addListener((level, title, text, error) -> requests.add(text));
        boot("moregames-wap.jad");
        // No record store exists before the choice, so the one counted at the end was written by
        // choosing Yes.
        assertNull("no save yet", RecordStore.listRecordStores());
        choose(6);
        assertEquals("Visit the web site? The game will close.", text(top(), 50));
        cursor(38);
        Phone.pressUntil(Phone.FIRE, () -> requests.size() > 0);
        assertTrue(requests.get(0), requests.get(0).endsWith("http://localhost:8080/games"));
        // A null MIDlet context means the MIDlet has ended.
        Phone.waitFor(() -> MIDletBridge.getMIDletContext(bundle.BundleMidlet.instance) == null, 2000); // the MIDlet has ended
        assertEquals(1, RecordStore.openRecordStore("simpets", false).getNumRecords());
    }
}
