/*
 * Checks that Exit on the menu asks for confirmation, and that Yes ends the game thread and clears
 * the MIDlet's game field. Also checks that a repeated startApp keeps a single game, and that
 * destroyApp stops it even when called twice or on a MIDlet that never started.
 */
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.junit.Test;

import static org.junit.Assert.*;

public class LifecycleTest extends Phone {

    @Test
    public void exitAsksAndYesDestroysTheMidlet() throws Exception {
        MIDlet m = start(paid());
        toMenu();
        press(RIGHT_SOFT);
        awaitState(CONFIRM);
        assertEquals("Are you sure you|want to exit game?|No|Yes|", screen());
        // On the confirm screen the left soft key answers No and goes back to the menu; the right
        // soft key answers Yes.
        press(LEFT_SOFT);
        awaitState(MENU);
        press(RIGHT_SOFT);
        awaitState(CONFIRM);
        press(RIGHT_SOFT);
        await("the game thread to end", () -> gameThreads() == 0);
        assertNull(get(m, "game"));
    }

    @Test
    public void startAppKeepsOneGameAndDestroyAppStopsIt() throws Exception {
        MIDlet m = start(paid());
        toMenu();
        Object game = game();
        MIDletBridge.getMIDletAccess().startApp();
        assertSame(game, game());
        assertEquals(1, gameThreads());
        call(m, "destroyApp", true);
        // A second destroyApp on an already stopped game must not throw.
        call(m, "destroyApp", true);
        await("the game thread to end", () -> gameThreads() == 0);

        // newInstance runs under a new MIDletContext set on this thread, cleared afterwards;
        // destroyApp is then called on a MIDlet whose startApp never ran.
        MIDletBridge.setThreadMIDletContext(new MIDletContext());
        call(m.getClass().newInstance(), "destroyApp", true);
        MIDletBridge.setThreadMIDletContext(null);
    }
}
