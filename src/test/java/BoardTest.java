/*
 * Plays one board, size 1 and board 2, through tests that run in name order and share its state:
 * each step starts from the board, score and removed count the step before left. Positions are
 * packed as layer << 16 | row << 8 | column. Tile values carry the type in the low 8 bits and a
 * selection mark in bit 256. The canvas's pairs vector lists the free pairs two positions at a
 * time.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// One board played from the chooser: deal, info box, cursor, pairs, undo, hint and '#'.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BoardTest {
    static Object canvas;
    /**
     * Step 1's tiles, compared with a second deal of the same board.
     */
    static int[][][] firstDeal;

    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start("--rms", "memory");
        canvas = Phone.canvas;
    }

    static int free(int layer, int row, int column) throws Exception {
        // Off-grid positions count as not free without calling isFree.
        boolean inside = row >= 0 && row < 15 && column >= 0 && column < 19;
        return inside && (Boolean) Phone.call(canvas, "isFree", layer, row, column) ? 1 : 0;
    }

    @Test
    public void step1ChosenBoardIsDealtAlikeEachTimeAndNamed() throws Exception {
        long start = System.currentTimeMillis();
        Phone.startBoard(1, 2);
        assertEquals(88, Phone.num(canvas, "tileTotal"));
        firstDeal = Phone.deal();
        String[] texts = (String[]) Phone.get(Phone.panel, "texts");
        assertEquals("Medium: 88 tiles", texts[43 + Phone.num(Phone.panel, "boardSize")]);
        assertEquals("Arena", texts[53 + 5 + 2]);
        assertTrue((Boolean) Phone.get(canvas, "showInfo"));
        Phone.waitFor("the info box to go", () -> !(Boolean) Phone.get(canvas, "showInfo"));
        // The info box must stay at least 2.5 seconds after the deal.
        assertTrue(System.currentTimeMillis() - start >= 2500);

        // The right soft key opens the pause menu, up wraps from Resume to Main menu, and fire
        // picks it.
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        assertEquals(17, Phone.screen());
        Phone.startBoard(1, 2);
        // The same size and board must deal the same tiles again.
        assertArrayEquals(firstDeal, Phone.deal());
        // '1' closes the info box at once, which the later steps rely on.
        Phone.press('1');
        assertFalse((Boolean) Phone.get(canvas, "showInfo"));
    }

    @Test
    public void step2CursorMovesWithDigitsAndArrowsOntoFreeTiles() throws Exception {
        int[][] moves = { { '6', 0, 1 }, { Phone.RIGHT, 0, 1 }, { '8', 1, 0 }, { Phone.DOWN, 1, 0 },
                { '4', 0, -1 }, { Phone.LEFT, 0, -1 }, { '2', -1, 0 }, { Phone.UP, -1, 0 } };
        int onFreeTile = 0;
        for (int[] move : moves) {
            int before = Phone.cursor();
            Phone.press(move[0]);
            int layer = Phone.num(canvas, "cursorLayer");
            int row = Phone.num(canvas, "cursorRow");
            int column = Phone.num(canvas, "cursorCol");
            // Digits 6, 8, 4 and 2 must shift the cursor exactly as right, down, left and up do.
            assertEquals((before >> 8 & 255) + move[1], row);
            assertEquals((before & 255) + move[2], column);
            // Scans down from the top layer; where a free tile exists, the cursor must be on the
            // highest one.
            for (int top = 4; top >= 0; top--) {
                if (free(top, row, column) == 1) {
                    assertEquals("the cursor on the free tile under it", top, layer);
                    onFreeTile++;
                    break;
                }
            }
        }
        // Fails a run in which no move landed on a free tile and nothing was checked.
        assertTrue(onFreeTile > 0);
    }

    @Test
    public void step3MatchingPairGoesAndScoresNonMatchingDeselects() throws Exception {
        int first = Phone.pair(0);
        int second = Phone.pair(1);
        int type = Phone.tile(first);
        Phone.moveTo(first);
        Phone.press('5');
        // '5' selects like fire, setting bit 256.
        assertEquals(256, Phone.tile(first) & 256);
        Phone.moveTo(second);
        Phone.press(Phone.FIRE);
        Phone.settle();
        assertEquals(0, Phone.tile(first));
        assertEquals(0, Phone.tile(second));
        assertEquals(2, Phone.num(canvas, "removedCount"));
        // Points by type: type 12 scores 13, type 25 scores 27, type 30 scores 80.
        int points = type < 10 ? type : type < 19 ? type + 1 : type < 28 ? type + 2 : type < 32 ? 80 : type < 35 ? 100 : 50;
        assertEquals(points, Phone.num(canvas, "score"));
        // Each available pair appears as two positions, and none of them is a removed tile.
        assertEquals(Phone.num(canvas, "availablePairs") * 2, ((java.util.Vector) Phone.get(canvas, "pairs")).size());
        for (int index = 0; index < Phone.num(canvas, "availablePairs") * 2; index++) {
            assertNotEquals(0, Phone.tile(Phone.pair(index)));
        }

        // Selecting two free tiles that cannot pair clears both marks and removes nothing.
        int[] odd = nonMatchingFreeTiles();
        Phone.select(odd[0], odd[1]);
        assertEquals(0, Phone.tile(odd[0]) & 256);
        assertEquals(0, Phone.tile(odd[1]) & 256);
        assertEquals(2, Phone.num(canvas, "removedCount"));
    }

    static int[] nonMatchingFreeTiles() throws Exception {
        int[][][] tiles = (int[][][]) Phone.get(canvas, "tiles");
        int found = -1;
        for (int layer = 0; layer < 5; layer++) {
            for (int row = 0; row < 15; row++) {
                for (int column = 0; column < 19; column++) {
                    int position = layer << 16 | row << 8 | column;
                    if (tiles[layer][row][column] != 0 && free(layer, row, column) == 1) {
                        if (found < 0) {
                            found = position;
                        } else if (!(Boolean) Phone.call(canvas, "canPair", Phone.tile(found), tiles[layer][row][column])) {
                            return new int[] { found, position };
                        }
                    }
                }
            }
        }
        throw new AssertionError("no two free tiles that differ");
    }

    @Test
    public void step4StarUndoesTheLastPair() throws Exception {
        int first = Phone.pair(0);
        int second = Phone.pair(1);
        int type = Phone.tile(first);
        int score = Phone.num(canvas, "score");
        Phone.select(first, second);
        Phone.settle();
        assertEquals(0, Phone.tile(first));
        assertTrue(Phone.num(canvas, "score") > score);

        // '*' restores both types and the score, and the removed count returns to 2.
        Phone.press('*');
        assertEquals(type, Phone.tile(first) & 255);
        assertEquals(type, Phone.tile(second) & 255);
        assertEquals(score, Phone.num(canvas, "score"));
        assertEquals(2, Phone.num(canvas, "removedCount"));

        // '*' while the matched pair still blinks away leaves it gone and counted
        Phone.settle();
        first = Phone.pair(0);
        second = Phone.pair(1);
        Phone.select(first, second);
        Phone.press('*');
        Phone.settle();
        assertEquals(0, Phone.tile(first));
        assertEquals(4, Phone.num(canvas, "removedCount"));
        // Once the board has settled, '*' undoes that pair and brings the count back to 2.
        Phone.press('*');
        assertNotEquals(0, Phone.tile(first));
        assertEquals(2, Phone.num(canvas, "removedCount"));
    }

    @Test
    public void step5LeftSoftKeyHintsOnePairAfterAnother() throws Exception {
        // The undo starts a hint of its own; waiting for it to end makes the next press a fresh
        // hint.
        Phone.waitFor("the hint of the undo to end", () -> !(Boolean) Phone.get(canvas, "hintActive"));
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(Phone.pair(0), Phone.num(canvas, "hintA"));
        assertEquals(Phone.pair(1), Phone.num(canvas, "hintB"));
        Phone.waitFor("the hinted pair to blink", () -> (Phone.tile(Phone.pair(0)) & 256) != 0);
        // Once the first hint blinks, a second press moves on to the next pair in the list.
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(Phone.pair(2), Phone.num(canvas, "hintA"));
        assertEquals(Phone.pair(3), Phone.num(canvas, "hintB"));
    }

    @Test
    public void step6HashDoesNothingWithoutSolve() throws Exception {
        int[][][] before = Phone.deal();
        Phone.press('#');
        // Gives '#' time to act; the count and every tile type, masked to the low 8 bits, must
        // stay unchanged.
        Thread.sleep(300);
        assertEquals(2, Phone.num(canvas, "removedCount"));
        for (int layer = 0; layer < 5; layer++) {
            for (int row = 0; row < 15; row++) {
                for (int column = 0; column < 19; column++) {
                    assertEquals(before[layer][row][column] & 255, ((int[][][]) Phone.get(canvas, "tiles"))[layer][row][column] & 255);
                }
            }
        }
    }
}
