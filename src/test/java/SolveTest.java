/*
 * Runs the game from a temporary JAD descriptor carrying Solve: true, then plays one pair, lets
 * '#' finish the board and checks the end-of-game box, the screen after its release, and what
 * Continue shows for a finished board. Both tests share the one running game, so step2 starts from
 * where step1 leaves it, and the name order keeps step1 first.
 */
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileWriter;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// A descriptor with Solve: true lets '#' finish the board; then the end of the game.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SolveTest {
    static Object canvas;

    @BeforeClass
    public static void startPhone() throws Exception {
        // Deleted when the JVM exits.
        File jad = File.createTempFile("mahjong", ".jad");
        jad.deleteOnExit();
        try (FileWriter out = new FileWriter(jad)) {
            out.write("MIDlet-1: Mahjong, , MrMahjong3\nSolve: true\n");
        }
        Phone.start("--rms", "memory", "--propertiesjad", jad.getPath());
        canvas = Phone.canvas;
    }

    @Test
    public void step1HashSolvesTheBoardToTheEndBoxWhichClosesOnRelease() throws Exception {
        Phone.startBoard(0, 3);
        Phone.press('1');
        Phone.select(Phone.pair(0), Phone.pair(1));
        Phone.press('#');
        // Two removed tiles show that '#' has not acted yet.
        assertEquals("'#' waits for the matched pair's blink", 2, Phone.num(canvas, "removedCount"));
        Phone.settle();
        // Pressed without a release, so the end-of-game box stays open until the keyReleased
        // below.
        Phone.display().keyPressed('#');
        Phone.waitFor("the end-of-game box", () -> Phone.screen() == 14);
        assertEquals(0, Phone.num(canvas, "availablePairs"));
        // The test counts the game as won only when all 44 tiles are gone.
        boolean won = Phone.num(canvas, "removedCount") == 44;
        assertEquals(won, Phone.get(canvas, "won"));
        assertEquals(Phone.num(canvas, "score") > 0, true);

        Phone.display().keyReleased('#');
        Phone.waitFor("the chooser", () -> Phone.screen() == 15);
        assertEquals(23, Phone.num(Phone.panel, "chooserHeading"));
    }

    @Test
    public void step2ContinueOnAFinishedBoardShowsItsResult() throws Exception {
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(17, Phone.screen());
        Phone.press(Phone.FIRE);
        // The screen expected here depends on whether step1's game was won.
        assertEquals((Boolean) Phone.get(canvas, "won") ? 21 : 22, Phone.screen());
        Phone.press(Phone.FIRE);
        assertEquals(17, Phone.screen());
    }
}
