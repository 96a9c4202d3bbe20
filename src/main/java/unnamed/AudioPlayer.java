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
            Player p;
            byte[] data = GameEngine.readResource(resId);
            if(83 <= resId && resId <= 92) {
                p = Manager.createPlayer(new ByteArrayInputStream(data), "audio/AMR");
                player = p;
            } else if(93 <= resId && resId <= 93) {
                p = Manager.createPlayer(new ByteArrayInputStream(data), "audio/midi");
                player = p;
            }
        } catch(Exception ex) {
        }
        return player != null;
    }
}
