/*
 * Drives a game to its end with a score that ranks in the top five, then checks three things: the
 * name typed on the keypad, the ranked list, and the bytes saved to the "spacex" record store. It
 * also checks the values reloaded after a restart. A second test leaves that store in a state
 * where saving and then loading fail, and checks the error alerts shown. Both tests start a paid
 * phone, reach the menu and get to the name form through gameOverWithTopFiveScore.
 */
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import static org.junit.Assert.*;

public class HighScoreTest extends Phone {

    /** Plays to game over with a top-five score of 350; returns the name form. */
    static Form gameOverWithTopFiveScore() throws Exception {
        play();
        set("score", 350);
        // Damage of 25 is expected to end the game; the await below then waits until the game
        // replaces its canvas with the name Form.
        call(game(), "damageShip", 25);
        await("the name form", () -> current() instanceof Form);
        return (Form) current();
    }

    @Test
    public void topFiveScoreIsTypedRankedSavedAndLoadedAtTheNextStart() throws Exception {
        start(paid());
        toMenu();
        Form form = gameOverWithTopFiveScore();
        long shown = System.currentTimeMillis();
        assertEquals("Congratulations!", form.getTitle());
        assertTrue(((StringItem) form.get(0)).getLabel().replace('\n', ' ').startsWith("Your score is in the Top 5!"));
        assertEquals("350", ((StringItem) form.get(2)).getText());
        // These four presses give the name that the list below shows as "wtm", through the game's
        // keypad text entry.
        for (int key : new int[]{'9', '8', '6', '3'}) {
            press(key);
        }
        // 350 lands third, between 400 and 300, and pushes 100 off the five-entry list; leading
        // spaces right-align each score.
        assertEquals("High Scores|     500 - ABC\n     400 - DEF\n     350 - wtm\n     300 - GHI\n     200 - JKL\n",
                dismiss());
        // More than 9.5 s must pass between reading the form and dismissing the list alert.
        assertTrue(System.currentTimeMillis() - shown > 9500);
        awaitState(MENU);
        press(DOWN);
        press(SELECT);
        // Opening About shows that the menu takes keys again once the high-score flow has ended.
        assertTrue(dismiss().startsWith("About Depth Charge|"));
        byte[] saved = record("spacex");
        // The record starts with the five names at three bytes each, 15 bytes in all, so the third
        // name, "wtm", sits at bytes 6 to 8.
        assertEquals("ABCDEFwtmGHIJKL", new String(saved, 0, 15));
        // The scores follow at byte 15 as three-byte big-endian values, so the third score fills
        // bytes 21 to 23; 350 reads back as 0x00, 0x01, 0x5E.
        assertEquals(350, (saved[21] & 0xff) << 16 | (saved[22] & 0xff) << 8 | saved[23] & 0xff);

        // The restart keeps the record stores, so the arrays checked below come from the saved
        // record.
        restart();
        toMenu();
        assertEquals(350, ((int[]) get(game(), "highScores"))[2]);
        assertEquals("wtm", ((String[]) get(game(), "highScoreNames"))[2]);
    }

    @Test
    public void storeThatFailsShowsSaveErrorThenTheListAndLoadErrorAtTheNextStart() throws Exception {
        start(paid());
        toMenu();
        // Adding two records and deleting the first leaves record 2 but no record 1; the
        // assertions below expect both the save and the next load to fail on this store.
        RecordStore store = RecordStore.openRecordStore("spacex", true);
        store.addRecord(new byte[30], 0, 30);
        store.addRecord(new byte[30], 0, 30);
        store.deleteRecord(1);
        store.closeRecordStore();
        gameOverWithTopFiveScore();
        // After a failed save the Save Error alert comes first, and the list alert still follows
        // it.
        assertTrue(dismiss().startsWith("Save Error|"));
        assertTrue(is("storageFailed"));
        assertTrue(dismiss().startsWith("High Scores|"));
        awaitState(MENU);

        restart();
        assertTrue(dismiss().startsWith("Load Error|"));
        assertTrue(is("storageFailed"));
    }
}
