/*
 * Checks three things about SoundManager: it prefetches every player at start, and playTrack
 * starts a track. It also checks that '#' switches effects off and back on, judged by whether
 * firing leaves player 1 prefetched or moves it on.
 */
import java.lang.reflect.Method;

import javax.microedition.media.Player;

import org.junit.Test;

import static org.junit.Assert.*;

public class SoundTest extends Phone {

    @Test
    public void effectsPlayThroughPlayersAndHashTogglesThem() throws Exception {
        start(paid());
        toMenu();
        Class sound = game().getClass().getClassLoader().loadClass("SoundManager");
        Player[] players = (Player[]) get(sound, "players");
        for (Player p : players) {
            assertEquals(Player.PREFETCHED, p.getState());
        }
        Method playTrack = sound.getMethod("playTrack", byte.class, int.class);
        playTrack.invoke(null, (byte) 2, 1);
        // Track 2 still reports STARTED after the call with -1.
        playTrack.invoke(null, (byte) -1, 1);
        assertEquals(Player.STARTED, players[2].getState());
        play();
        press('#');
        press(UP);
        assertEquals(Player.PREFETCHED, players[1].getState());
        press('#');
        press(UP);
        assertNotEquals(Player.PREFETCHED, players[1].getState());
    }
}
