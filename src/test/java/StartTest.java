/*
 * Checks how the descriptor's TXT, COPY and subscription lines shape start-up. It covers which
 * texts and title image load, that leaving out TXT keeps the MIDlet from starting, and that the
 * title shows for about six seconds after the splash.
 */
import javax.microedition.midlet.MIDlet;

import org.junit.Test;

import static org.junit.Assert.*;

public class StartTest extends Phone {

    @Test
    public void txtOnePicksEnglishTextsAndTitle() throws Exception {
        start(paid());
        awaitState(SPLASH);
        assertTrue(screen().startsWith("ACME GAMES|Now Loading...|Powered by Example Platform|"));
        assertNotNull(get(game(), "titleImage"));
    }

    @Test
    public void otherTxtPicksChineseTextsAndTitle() throws Exception {
        // TXT 0 selects the second text set, so the loading line differs from the English one.
        start(paid(), "TXT: 0");
        awaitState(SPLASH);
        assertTrue(screen().contains("|\u8f09\u5165\u4e2d...|"));
        assertNotNull(get(game(), "titleImage"));
    }

    @Test
    public void missingTxtKeepsTheMidletFromStarting() throws Exception {
        MIDlet m = start("TXT:");
        // Without TXT the emulator's current MIDlet is not a DepthCharge, so the game never
        // started.
        assertFalse(m.getClass().getName().equals("DepthCharge"));
    }

    @Test
    public void splashShowsLoadingAndCopyThenTitleForSixSeconds() throws Exception {
        start(paid(), "COPY: Test Copy");
        awaitState(SPLASH);
        assertTrue(screen().startsWith("ACME GAMES|Now Loading...|Test Copy|"));
        long shown = System.currentTimeMillis();
        press(SELECT);
        // SELECT moves from the splash straight to the title.
        assertEquals(TITLE, num("screenState"));
        awaitState(MENU);
        // The title stays up more than 5.9 s before the menu appears.
        assertTrue(System.currentTimeMillis() - shown > 5900);
    }
}
