/*
 * Wraps one MIDP Player: loadSound records the resource id, reads the resource bytes and reports
 * whether a player could be created for them.
 */
package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class AudioPlayer {
    public Player player;
    public int soundId;

    public final boolean loadSound(int resId) {
        soundId = resId;
        player = null;
        try {
            byte[] data = GameEngine.readResource(resId);
            // Ids 83 to 92 open as AMR and id 93 as MIDI; any other id, or any exception, leaves
            // player null.
            if(83 <= resId && resId <= 92) {
                player = Manager.createPlayer(new ByteArrayInputStream(data), "audio/AMR");
            } else if(93 <= resId && resId <= 93) {
                player = Manager.createPlayer(new ByteArrayInputStream(data), "audio/midi");
            }
        } catch(Exception ex) {
        }
        return player != null;
    }
}
