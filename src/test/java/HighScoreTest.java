import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import static org.junit.Assert.*;

public class HighScoreTest extends Phone {

    @Test
    public void topFiveScoreIsNamedRankedSavedAndLoadedAtTheNextStart() throws Exception {
        start(paid());
        toMenu();
        play();
        set("score", 350);
        call(game(), "damageShip", 25);
        await("the name form", () -> current() instanceof Form);
        long shown = System.currentTimeMillis();
        Form form = (Form) current();
        assertEquals("Congratulations!", form.getTitle());
        assertTrue(((StringItem) form.get(0)).getLabel().replace('\n', ' ').startsWith("Your score is in the Top 5!"));
        ((TextField) form.get(1)).setString("ZZTO");
        assertEquals("350", ((StringItem) form.get(2)).getText());
        assertEquals("High Scores|     500 - ABC\n     400 - DEF\n     350 - ZZT\n     300 - GHI\n     200 - JKL\n",
                dismiss());
        assertTrue(System.currentTimeMillis() - shown > 9500);
        byte[] saved = record("spacex");
        assertEquals("ABCDEFZZTGHIJKL", new String(saved, 0, 15));
        assertEquals(350, (saved[21] & 0xff) << 16 | (saved[22] & 0xff) << 8 | saved[23] & 0xff);

        restart();
        toMenu();
        assertEquals(350, ((int[]) get(game(), "highScores"))[2]);
        assertEquals("ZZT", ((String[]) get(game(), "highScoreNames"))[2]);
    }

    @Test
    public void storeThatFailsShowsSaveAndLoadErrors() throws Exception {
        start(paid());
        toMenu();
        RecordStore store = RecordStore.openRecordStore("spacex", true);
        store.addRecord(new byte[30], 0, 30);
        store.addRecord(new byte[30], 0, 30);
        store.deleteRecord(1);
        store.closeRecordStore();
        new Thread(() -> {
            try {
                call(game(), "saveHighScores");
            } catch (Exception e) {
            }
        }).start();
        assertTrue(dismiss().startsWith("Save Error|"));
        assertTrue(is("storageFailed"));

        restart();
        assertTrue(dismiss().startsWith("Load Error|"));
        assertTrue(is("storageFailed"));
    }
}
