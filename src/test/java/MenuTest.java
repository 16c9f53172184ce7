/*
 * Checks the menu's painted text and red highlight, and the alerts shown by About, Help and High
 * Scores, on one phone started once for the class. choose walks down to an item, selects it,
 * dismisses the alert and walks back up, so each test starts with Play highlighted.
 */
import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

public class MenuTest extends Phone {

    @BeforeClass
    public static void toTheMenu() throws Exception {
        start(paid());
        toMenu();
    }

    /** Chooses the menu's item, dismisses the alert that it shows and goes back to Play. */
    static String choose(int item) throws Exception {
        for (int i = 0; i < item; i++) {
            press(DOWN);
        }
        press(SELECT);
        String alert = dismiss();
        for (int i = 0; i < item; i++) {
            press(UP);
        }
        awaitState(MENU);
        return alert;
    }

    @Test
    public void upAndDownMoveTheRedHighlight() throws Exception {
        // Strings painted in red get a '*' prefix, so "*Play" marks the highlighted entry.
        assertTrue(screen().endsWith("|Depth Charge|Play|About|Help|High Scores|*Play| |Exit|"));
        press(DOWN);
        press(DOWN);
        assertTrue(screen().contains("|*Help|"));
        press(DOWN);
        press(DOWN);
        assertTrue(screen().contains("|*High Scores|"));
        // Four UP presses from High Scores return to Play, the list's first item.
        for (int i = 0; i < 4; i++) {
            press(UP);
        }
        assertTrue(screen().contains("|*Play|"));
    }

    @Test
    public void aboutShowsTheVersion() throws Exception {
        assertEquals("About Depth Charge|Acme Depth Charge\nVersion 1.3\n", choose(1));
    }

    @Test
    public void helpIsWrappedToTheScreen() throws Exception {
        String help = choose(2);
        assertTrue(help.startsWith("Depth Charge Help|Right - move ship right\n"));
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        int width = (Integer) call(game(), "getWidth");
        // substring(18) drops the 18-character "Depth Charge Help|" prefix, leaving only the
        // alert's body.
        for (String line : help.substring(18).split("\n")) {
            // Each wrapped line must fit within 95% of the canvas width in the large system font;
            // a 240-pixel canvas, for example, allows lines narrower than 228 pixels.
            assertTrue(line, font.stringWidth(line) < width * 95 / 100);
        }
        // Joining the lines with spaces gives back the unwrapped text, so the wrapping breaks only
        // at spaces and drops no words.
        assertEquals("Right - move ship right Left - move ship left Up - fire bullets at bombers"
                + " Down - release depth charge Use # button to toggle sounds on and off",
                help.substring(18).trim().replace('\n', ' '));
    }

    @Test
    public void highScoresAreTheTopFiveRightAligned() throws Exception {
        assertEquals("High Scores|     500 - ABC\n     400 - DEF\n     300 - GHI\n     200 - JKL\n     100 - MNO\n",
                choose(3));
        ((int[]) get(game(), "highScores"))[0] = 10500;
        String[] lines = choose(3).split("\n");
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        // substring(12) skips the 12-character "High Scores|"; the width of the top score's text
        // up to " - " sets the right edge.
        int right = font.stringWidth(lines[0].substring(12, lines[0].indexOf(" - ")));
        for (int i = 1; i < 5; i++) {
            int width = font.stringWidth(lines[i].substring(0, lines[i].indexOf(" - ")));
            // Each other score's padded text must match that width within half a space, so the
            // scores line up on the right.
            assertEquals(right, width, font.charWidth(' ') / 2);
        }
    }
}
