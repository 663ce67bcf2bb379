import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

// Runs the game in MicroEmulator's headless device and plays it as a player would: keys go in
// through the display, and what the game shows is read back from its fields. The MIDlet's
// classes come from the emulator's own class loader, so their members are reached by reflection.
final class Phone {
    /**
     * Key codes for the soft keys, fire and the arrows, as the game reads them.
     */
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    static MIDlet midlet;
    static Object canvas;
    static Object panel;

    // Starts the MIDlet and waits for the main menu after the splash
    static void start(String... options) throws Exception {
        String[] args = new String[options.length + 1];
        System.arraycopy(options, 0, args, 0, options.length);
        // The MIDlet class goes last, after the emulator options.
        args[options.length] = "MrMahjong3";
        Headless.main(args);
        attach();
    }

    // Starts the MIDlet again in the same emulator, on the same record store
    static void restart() throws Exception {
        // The emulator's own instance is reached by reflection to start the MIDlet again. The
        // in-memory store survives this.
        Field instance = Common.class.getDeclaredField("instance");
        instance.setAccessible(true);
        ((Common) instance.get(null)).initMIDlet(true);
        attach();
    }

    private static void attach() throws Exception {
        midlet = MIDletBridge.getCurrentMIDlet();
        canvas = get(midlet, "canvas");
        // screen() holds only once the panel exists, so the panel is read after the wait.
        waitFor("the main menu", () -> screen() == 17);
        panel = get(canvas, "panel");
    }

    // From the main menu through the chooser to a dealt board, its info box still up
    static void startBoard(int size, int board) throws Exception {
        // The first item is New Game only when there is no game; otherwise Continue comes first.
        if (((int[]) get(panel, "items"))[0] != 10) {
            press(DOWN);
        }
        press(FIRE);
        // Over an old game, the question comes first, and the left soft key answers Yes.
        if (screen() == 18) {
            press(LEFT_SOFT);
        }
        assertEquals(15, screen());
        // The row wraps, so any size from 0 to 2 is reached.
        while (num(panel, "boardSize") != size) {
            press(RIGHT);
        }
        press(DOWN);
        while (num(panel, "boardShape") != board) {
            press(RIGHT);
        }
        press(FIRE);
        waitFor("the board", () -> screen() == -4 && (Boolean) get(panel, "boardReady"));
    }

    // Packed tile positions are layer << 16 | row << 8 | column
    static int tile(int position) throws Exception {
        return ((int[][][]) get(canvas, "tiles"))[position >> 16][position >> 8 & 255][position & 255];
    }

    // A copy of the board's tiles
    static int[][][] deal() throws Exception {
        int[][][] tiles = (int[][][]) get(canvas, "tiles");
        // The rows are cloned so later play can't change the copy.
        int[][][] copy = new int[5][15][];
        for (int layer = 0; layer < 5; layer++) {
            for (int row = 0; row < 15; row++) {
                copy[layer][row] = tiles[layer][row].clone();
            }
        }
        return copy;
    }

    static int cursor() throws Exception {
        return num(canvas, "cursorLayer") << 16 | num(canvas, "cursorRow") << 8 | num(canvas, "cursorCol");
    }

    // Moves the cursor onto a free tile with the arrow keys
    static void moveTo(int position) throws Exception {
        // Same row and column as the target.
        if ((cursor() & 0xffff) == (position & 0xffff)) {
            // Off and back on, so the cursor finds the tile's layer afresh
            press(RIGHT);
            press(LEFT);
        }
        // Capped at 40 presses so a stuck cursor fails instead of looping.
        for (int presses = 0; num(canvas, "cursorCol") != (position & 255); presses++) {
            assertTrue("the cursor moves", presses < 40);
            press(num(canvas, "cursorCol") < (position & 255) ? RIGHT : LEFT);
        }
        for (int presses = 0; num(canvas, "cursorRow") != (position >> 8 & 255); presses++) {
            assertTrue("the cursor moves", presses < 40);
            press(num(canvas, "cursorRow") < (position >> 8 & 255) ? DOWN : UP);
        }
        // The layer must match too, which needs the tile to be the free one on top.
        assertEquals(position, cursor());
    }

    // Selects two tiles, one after the other, with fire
    static void select(int first, int second) throws Exception {
        moveTo(first);
        press(FIRE);
        moveTo(second);
        press(FIRE);
    }

    // Waits until a removed pair has blinked away and the free pairs are counted again
    static void settle() throws Exception {
        // Checked twice, 50 ms apart, so a state that holds only for a moment doesn't pass.
        for (int time = 0; time < 2; time++) {
            waitFor("the board to settle", () -> num(canvas, "blinkPhase") == 0 && num(canvas, "blinkPhaseB") == 0
                    && !(Boolean) get(canvas, "refreshPending"));
            Thread.sleep(50);
        }
    }

    static int pair(int index) throws Exception {
        return ((Integer) ((Vector) get(canvas, "pairs")).elementAt(index)).intValue();
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    // A key held long enough for the game loop to see it, then let go
    static void press(int key) throws Exception {
        hold(key, 80);
    }

    static void hold(int key, long millis) throws Exception {
        DisplayAccess display = display();
        display.keyPressed(key);
        Thread.sleep(millis);
        display.keyReleased(key);
        Thread.sleep(40);
    }

    // The current screen in state 3, else minus the state
    static int screen() throws Exception {
        int state = ((Number) get(canvas, "state")).intValue();
        Object menus = get(canvas, "panel");
        // For example, 17 on the main menu and -4 on the board.
        return state == 3 && menus != null ? ((Number) get(menus, "screen")).intValue() : -state;
    }

    static Object get(Object owner, String name) throws Exception {
        return field(owner, name).get(owner);
    }

    static int num(Object owner, String name) throws Exception {
        return ((Number) get(owner, name)).intValue();
    }

    static void set(Object owner, String name, Object value) throws Exception {
        field(owner, name).set(owner, value);
    }

    static Object call(Object owner, String name, Object... args) throws Exception {
        for (Method method : owner.getClass().getDeclaredMethods()) {
            // The first declared method with this name and argument count is used. Overloads of
            // equal arity are not told apart.
            if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
                method.setAccessible(true);
                return method.invoke(owner, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    private static Field field(Object owner, String name) throws Exception {
        // Only the class's own fields are found, not inherited ones.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    interface Check {
        boolean holds() throws Exception;
    }

    static void waitFor(String what, Check check) throws Exception {
        // Gives up after 15 seconds, polling every 20 ms.
        long end = System.currentTimeMillis() + 15000;
        while (!check.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }
}
