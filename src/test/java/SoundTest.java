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
        play();
        press('#');
        press(UP);
        assertEquals(Player.PREFETCHED, players[1].getState());
        press('#');
        press(UP);
        assertNotEquals(Player.PREFETCHED, players[1].getState());
    }
}
