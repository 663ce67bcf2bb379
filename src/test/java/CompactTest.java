import static org.junit.Assert.assertEquals;

import org.junit.Test;

// On a phone shorter than the board and the panel together, the panel shows while '0' is held.
public class CompactTest {
    @Test
    public void holdingZeroShowsThePanel() throws Exception {
        // A 176 by 176 screen is shorter than the board and the panel together, which gives the
        // compact layout.
        Phone.start("--rms", "memory", "--resizableDevice", "176", "176");
        Phone.startBoard(2, 0);
        Phone.press('1');
        assertEquals(true, Phone.get(Phone.canvas, "compactLayout"));
        assertEquals(false, Phone.get(Phone.canvas, "showPanel"));
        Phone.display().keyPressed('0');
        // The key is held long enough for the game loop to see it.
        Thread.sleep(150);
        assertEquals(true, Phone.get(Phone.canvas, "showPanel"));
        Phone.display().keyReleased('0');
        // Letting go of '0' hides the panel again.
        Phone.waitFor("the panel to hide", () -> !(Boolean) Phone.get(Phone.canvas, "showPanel"));
    }
}
