/*
 * Plays missions on one phone started for the whole class. Tests place subs, bombers, charges,
 * shells, torpedoes and bombs by writing rows of the game's int arrays directly, then wait for the
 * game loop to react. put fills one row; toBonusWave jumps the level script to its bonus wave.
 * backToTheMenu pauses and quits after each test, so the next test starts from the menu.
 */
import org.microemu.device.DeviceFactory;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

public class PlayTest extends Phone {

    @BeforeClass
    public static void toTheMenu() throws Exception {
        start(paid());
        toMenu();
    }

    @After
    public void backToTheMenu() throws Exception {
        // A game that has ended goes back to the menu by itself, so only a running game is handled
        // here. It is paused with the left soft key, unless already paused, then quit with two
        // right soft presses: Quit, then Yes.
        if (num("screenState") != MENU && !is("gameOver")) {
            if (!is("paused")) {
                press(LEFT_SOFT);
            }
            press(RIGHT_SOFT);
            press(RIGHT_SOFT);
        }
        awaitState(MENU);
    }

    /** Sets one of the game's objects from its fields, its "in use" flag, the first, last. */
    static void put(String objects, int index, int... values) {
        int[] row = row(objects, index);
        // Writing from the last value down sets the in-use flag at index 0 last, so the game loop
        // never acts on a half-filled row.
        for (int i = values.length - 1; i >= 0; i--) {
            row[i] = values[i];
        }
    }

    /** Meets the mission's targets and makes the mission after it the bonus wave that the script starts at header. */
    static void toBonusWave(int header) throws Exception {
        await("the mission to open", () -> !is("showingMessage"));
        set("enemiesDestroyed", 99);
        set("bombersDestroyed", 99);
        // Counts of 99 meet any target, so the mission completes and its closing message shows.
        await("the mission to be complete", () -> is("showingMessage"));
        set("scriptPos", header - 1);
        await("the bonus wave", () -> screen().contains("|Destroy|All Enemies|For Health Bonus|"));
    }

    @Test
    public void missionOpensThenShipMovesFiresAndDropsCharges() throws Exception {
        press(SELECT);
        await("mission 1", () -> screen().contains("|Mission 1|Destroy 5 Subs|"));
        await("the mission to open", () -> !is("showingMessage"));
        // Two red numbers, the score at zero and 00500, come first, then the Pause label.
        assertEquals("*00000|*00500|Pause| |", screen());
        int x = num("shipX");
        press(LEFT);
        assertTrue(num("shipX") < x);
        press(UP);
        // One UP press fires two shells: both rows are in use, and field 3 is 1 in the first and 0
        // in the second.
        assertEquals(1, row("shells", 0)[0]);
        assertEquals(1, row("shells", 0)[3]);
        assertEquals(1, row("shells", 1)[0]);
        assertEquals(0, row("shells", 1)[3]);
        press(DOWN);
        assertEquals(1, row("depthCharges", 0)[0]);
    }

    @Test
    public void depthChargeSinksASubAndABulletDownsAPlane() throws Exception {
        play();
        int x = num("shipX");
        // Sub 7 is placed at the ship's x at y 97, and a charge at x + 21, y 90, so they meet
        // within a few frames; sinking the sub adds 100.
        put("enemies", 7, 1, x, 97, 1, 0, 0, 0);
        put("depthCharges", 3, 1, x + 21, 90);
        await("the sub to sink", () -> num("score") == 100);
        assertEquals(1, num("enemiesDestroyed"));
        // A shell at 65,40 falls on a bomber at 60,37; downing the bomber adds 150, for 250 in
        // all.
        put("bombers", 3, 1, 60, 37, 1, 0, 0);
        put("shells", 7, 1, 65, 40, 2);
        await("the plane to fall", () -> num("score") == 250);
        assertEquals(1, num("bombersDestroyed"));
        assertTrue(screen().startsWith("*00250|*00500|"));
    }

    @Test
    public void metTargetsCompleteTheMissionAndOpenTheNext() throws Exception {
        play();
        set("enemiesDestroyed", 5);
        await("mission complete", () -> screen().contains("|Mission Complete|"));
        await("mission 2", () -> screen().contains("|Mission 2|Destroy 6 Planes|"));
    }

    @Test
    public void bonusWaveRestoresHealthUnlessAnEnemyEscapes() throws Exception {
        play();
        int[] script = (int[]) get(game(), "levelScript");
        int bonus = 0;
        // In levelScript, 99 marks the bonus wave's header; the -1 found from seven entries after
        // it marks the wave's end.
        while (script[bonus] != 99) {
            bonus++;
        }
        int end = bonus + 7;
        while (script[end] != -1) {
            end++;
        }
        set("shipArmor", 10);
        toBonusWave(bonus);
        set("scriptPos", end);
        await("health restored", () -> screen().contains("|Health Restored|"));
        assertTrue(num("shipArmor") > 10);

        toBonusWave(bonus);
        // An enemy placed at x 179 is expected to leave the screen during the wave, which cancels
        // the bonus.
        put("enemies", 7, 1, 179, 97, 1, 0, 0, 0);
        await("the escape", () -> screen().contains("|Enemy Escaped|No Health Bonus|"));
    }

    @Test
    public void torpedoesAndBombsCostArmourDownToGameOver() throws Exception {
        play();
        int x = num("shipX");
        put("torpedoes", 3, 1, x + 5, 77, 0);
        // From the starting armour, the torpedo hit is expected to leave 22 and the bomb hit 18,
        // four less.
        await("a mine hit", () -> num("shipArmor") == 22);
        put("bombs", 3, 1, x + 5, 60, 0, 0);
        await("a bomb hit", () -> num("shipArmor") == 18);
        set("shipArmor", 3);
        put("torpedoes", 3, 1, x + 5, 77, 0);
        await("game over", () -> screen().contains("|Game Over|"));
        awaitState(MENU);
    }

    @Test
    public void pauseResumesOrQuitsToTheMenu() throws Exception {
        play();
        // The full-screen canvas is as tall as the device's whole display.
        assertEquals(DeviceFactory.getDevice().getDeviceDisplay().getFullHeight(), call(game(), "getHeight"));
        press(LEFT_SOFT);
        assertEquals("*00000|*00500|Paused|Resume|Quit|", screen());
        press(LEFT_SOFT);
        assertFalse(is("paused"));
        // hideNotify pauses a running game; after showNotify the game stays paused, so the next
        // right soft key is Quit.
        call(game(), "hideNotify");
        assertTrue(is("paused"));
        call(game(), "showNotify");
        press(RIGHT_SOFT);
        awaitState(CONFIRM);
        assertEquals("Are you sure you|want to quit?|No|Yes|", screen());
        // No returns to the paused game rather than resuming play.
        press(LEFT_SOFT);
        awaitState(RUNNING);
        assertTrue(screen().endsWith("|Paused|Resume|Quit|"));
        press(RIGHT_SOFT);
        awaitState(CONFIRM);
        press(RIGHT_SOFT);
        awaitState(MENU);
    }
}
