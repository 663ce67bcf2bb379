/*
 * Checks a fresh run with no game, in name order: the main menu after the splash, help opened and
 * left with any key, and Exit.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start("--rms", "memory");
    }

    @Test
    public void step1StartsThroughTheSplashToTheMainMenu() throws Exception {
        assertEquals(17, Phone.screen());
        assertTrue(Phone.num(Phone.canvas, "fadeLevel") < 0);
    }

    @Test
    public void step2HelpOpensAndAnyKeyGoesBack() throws Exception {
        // Without a game the items are New game, Help and Exit, so one press down reaches Help.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(24, Phone.screen());
        Phone.press('7');
        assertEquals(17, Phone.screen());
    }

    @Test
    public void step3ExitEndsTheMidlet() throws Exception {
        // Leaving help put the cursor back on item 0; up wraps to Exit.
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the MIDlet's end", () -> MIDletBridge.getMIDletContext(Phone.midlet) == null);
    }
}
