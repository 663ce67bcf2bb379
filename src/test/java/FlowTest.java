/*
 * Drives one game through the pause menu, the main menu and a second run of the MIDlet. The tests
 * run in name order and share the emulator, its in-memory record store and the board in play. Size
 * 0, board 1 is dealt once in setup and its tiles are kept for the restart check. Clock checks
 * compare the canvas's startTime with wall time, so a pause, a hide, or a save and reload must
 * shift the played time by less than 600 ms.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

// Around the board: pause, restart, main menu, a new game over an old one, hiding, the saved
// game in a second run, and the end of the MIDlet.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FlowTest {
    static int[][][] firstDeal;

    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start("--rms", "memory");
        Phone.startBoard(0, 1);
        firstDeal = Phone.deal();
        // '1' closes the info box before any step plays.
        Phone.press('1');
    }

    static long elapsed() throws Exception {
        return System.currentTimeMillis() - ((Number) Phone.get(Phone.canvas, "startTime")).longValue();
    }

    static void matchAPair() throws Exception {
        int first = Phone.pair(0);
        Phone.select(first, Phone.pair(1));
        Phone.settle();
        assertEquals(0, Phone.tile(first));
    }

    // Opens the pause menu and picks its item
    static void pauseAndPick(int item) throws Exception {
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(13, Phone.screen());
        // Items are Resume, Restart and Main menu, counted down from Resume.
        for (int step = 0; step < item; step++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
    }

    @Test
    public void step1PauseStopsTheClockAndResumeGoesOn() throws Exception {
        Thread.sleep(300);
        long before = elapsed();
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(13, Phone.screen());
        // A second on the pause menu must add under 600 ms of play; fire picks Resume.
        Thread.sleep(1000);
        Phone.press(Phone.FIRE);
        assertEquals(-4, Phone.screen());
        assertTrue(elapsed() - before < 600);
    }

    @Test
    public void step2RestartDealsTheBoardAfresh() throws Exception {
        matchAPair();
        assertTrue(Phone.num(Phone.canvas, "score") > 0);
        pauseAndPick(1);
        Phone.waitFor("the board again", () -> Phone.screen() == -4 && (Boolean) Phone.get(Phone.panel, "boardReady"));
        // Restart brings back the very first deal, with score and removed count at zero.
        assertArrayEquals(firstDeal, Phone.deal());
        assertEquals(0, Phone.num(Phone.canvas, "score"));
        assertEquals(0, Phone.num(Phone.canvas, "removedCount"));
        Phone.press('1');
    }

    @Test
    public void step3MainMenuThenContinueResumesTheBoardInMemory() throws Exception {
        matchAPair();
        int[][][] board = Phone.deal();
        pauseAndPick(2);
        assertEquals(17, Phone.screen());
        // With a game in memory the first main-menu item is Continue, so fire resumes the same
        // tiles.
        Phone.press(Phone.FIRE);
        assertEquals(-4, Phone.screen());
        assertArrayEquals(board, Phone.deal());
    }

    @Test
    public void step4NewGameOverAGameAsksFirst() throws Exception {
        pauseAndPick(2);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        // New game over a game asks first; the right soft key returns to the main menu with both
        // flags kept.
        assertEquals(18, Phone.screen());
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(17, Phone.screen());
        assertEquals(true, Phone.get(Phone.panel, "gameInMemory"));
        assertEquals(true, Phone.get(Phone.panel, "hasSavedGame"));

        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        // Answering yes with the left soft key opens the chooser and clears both flags.
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(15, Phone.screen());
        assertEquals(false, Phone.get(Phone.panel, "gameInMemory"));
        assertEquals(false, Phone.get(Phone.panel, "hasSavedGame"));
    }

    @Test
    public void step5HiddenTheClockWaitsAndTheGameGoesOn() throws Exception {
        // The chooser still holds size 0, board 1, so fire deals that board.
        Phone.press(Phone.FIRE);
        Phone.waitFor("the board", () -> Phone.screen() == -4 && (Boolean) Phone.get(Phone.panel, "boardReady"));
        Phone.press('1');
        long before = elapsed();
        // A second hidden must not move the clock by 600 ms or more.
        Phone.call(Phone.canvas, "hideNotify");
        Thread.sleep(1000);
        Phone.call(Phone.canvas, "showNotify");
        assertEquals(-4, Phone.screen());
        assertTrue(elapsed() - before < 600);
        matchAPair();
    }

    @Test
    public void step6SavedGameContinuesInASecondRun() throws Exception {
        Object canvas = Phone.canvas;
        int[][][] board = Phone.deal();
        String[] saved = { "score", "savedScore", "undoA", "undoB", "typeA", "typeB" };
        int[] values = new int[saved.length];
        for (int index = 0; index < saved.length; index++) {
            values[index] = Phone.num(canvas, saved[index]);
        }
        pauseAndPick(2);
        // Played time as counted while paused: pauseStart minus startTime.
        long elapsed = ((Number) Phone.get(canvas, "pauseStart")).longValue() - ((Number) Phone.get(canvas, "startTime")).longValue();
        // Up wraps from Continue to Exit.
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the first run's end", () -> MIDletBridge.getMIDletContext(Phone.midlet) == null);

        Phone.restart();
        // The second run found the save, so its main menu starts with Continue, text 9.
        assertEquals(9, ((int[]) Phone.get(Phone.panel, "items"))[0]);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the saved board", () -> Phone.screen() == -4 && (Boolean) Phone.get(Phone.panel, "boardReady"));
        assertArrayEquals(board, Phone.deal());
        for (int index = 0; index < saved.length; index++) {
            assertEquals(saved[index], values[index], Phone.num(Phone.canvas, saved[index]));
        }
        Phone.press('1');
        // The reloaded clock must resume within 600 ms of the played time at the pause.
        assertTrue(Math.abs(elapsed() - elapsed) < 600);
    }

    @Test
    public void step7DestroyAppEndsTheMidlet() throws Exception {
        // destroyApp on a running MIDlet must end it, as Exit did.
        MIDletBridge.getMIDletAccess(Phone.midlet).destroyApp(true);
        Phone.waitFor("the MIDlet's end", () -> MIDletBridge.getMIDletContext(Phone.midlet) == null);
    }
}
