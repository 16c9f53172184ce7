/*
 * Keeps three prefetched MIDI players in static state, read as resources /0.mid to /2.mid through
 * resourceClass, and plays at most one tracked track at a time. resourceClass must be set before
 * preloadPlayers, and screen before vibrate. Every media failure is swallowed, so a track that
 * fails to load or play just stays silent.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class SoundManager {
    private Display display = null;
    private static Player[] players = null;
    public static boolean enabled = true;
    public static boolean musicOn = true;
    /**
     * -1 means no track is playing.
     */
    private static byte currentTrack = -1;
    public static Class resourceClass = null;
    public static Display screen = null;

    public static void preloadPlayers() {
        players = new Player[3];
        try {
            for (int i = 0; i < 3; i++) {
                players[i] = createPlayer("/" + i + ".mid");
            }
        } catch (Throwable t) {
        }
    }

    // A track of -1 replays the last started track, if any
    public static void playTrack(byte track, int loops) {
        if (!enabled) {
            return;
        }
        if (track == -1) {
            if (currentTrack == -1) {
                return;
            } else {
                track = currentTrack;
            }
        }
        stopTrack();
        try {
            // Recorded before starting, so stopTrack can stop this track later; it stays recorded
            // even if the player turned out null.
            currentTrack = track;
            try {
                // Rewinding is caught separately, so a player that cannot seek still starts from
                // its current position.
                players[track].setMediaTime(0);
            } catch (Throwable th1) {
            }
            // In the media API, -1 loops forever and 1 plays once; 0 throws and is swallowed here.
            players[track].setLoopCount(loops);
            players[track].start();
        } catch (Throwable t) {
        }
    }

    public static void stopTrack() {
        try {
            if ((currentTrack != -1) && (players[currentTrack] != null)) {
                players[currentTrack].stop();
                // Cleared only after stop succeeds; if stop throws, the track stays recorded.
                currentTrack = -1;
            }
        } catch (Throwable t) {
        }
    }

    private static Player createPlayer(String audioFileName) {
        Player p = null;
        try {
            p = Manager.createPlayer(resourceClass.getResourceAsStream(audioFileName), "audio/midi");
            p.prefetch();
        } catch (Throwable t) {
        }
        return p;
    }

    public static void vibrate(int ms) {
        if (enabled) {
            screen.vibrate(ms);
        }
    }
}
