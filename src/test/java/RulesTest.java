/*
 * Checks the board rules on one shared canvas by setting its fields and calling its methods by
 * name: which tiles are free, which two tiles may pair, and what one matched pair scores. Each
 * helper overwrites every field it reads before it calls, so the tests do not depend on the order
 * they run in.
 */
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

// The rules the board rests on, checked on the game's own canvas while it waits in the menu.
public class RulesTest {
    /**
     * Set once in startPhone and shared by every test in the class.
     */
    static Object canvas;

    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start("--rms", "memory");
        canvas = Phone.canvas;
    }

    /**
     * Replaces the canvas's whole tile array, indexed by layer, row and column, before asking
     * isFree about one cell.
     */
    static boolean free(int[][][] tiles, int layer, int row, int column) throws Exception {
        Phone.set(canvas, "tiles", tiles);
        return (Boolean) Phone.call(canvas, "isFree", layer, row, column);
    }

    @Test
    public void aTileIsFreeWithAnOpenSideAndNothingAbove() throws Exception {
        int[][][] tiles = new int[5][15][19];
        // An empty cell, value 0, is never free.
        assertEquals(false, free(tiles, 0, 4, 6));
        tiles[0][4][6] = 7;
        assertEquals(true, free(tiles, 0, 4, 6));
        // A tile two columns to the left is a neighbour, so tiles here are two columns wide.
        tiles[0][4][4] = 8;
        assertEquals("left closed, right open", true, free(tiles, 0, 4, 6));
        tiles[0][5][8] = 9;
        assertEquals("a right neighbour a row lower closes that side too", false, free(tiles, 0, 4, 6));
        tiles[0][4][0] = 9;
        tiles[0][4][2] = 9;
        assertEquals("the board's edge column is always open", true, free(tiles, 0, 4, 0));

        // Clears the right-hand neighbour so the checks below test only covering from above.
        tiles[0][5][8] = 0;
        tiles[2][6][6] = 3;
        assertEquals("two rows lower on a higher layer does not cover", true, free(tiles, 0, 4, 6));
        // One row and one column off on layer 3 still overlaps the tile at row 4, column 6.
        tiles[3][5][7] = 3;
        assertEquals("covered from any layer above", false, free(tiles, 0, 4, 6));
    }

    @Test
    public void pairsAreSameTilesAnyTwoSeasonsOrAnyTwoFlowers() throws Exception {
        // A value with bit 256 set still pairs with the plain type; 35 with 38 and 39 with 42 are
        // the two groups the test name gives.
        int[][] pairs = { { 5, 5 }, { 5 | 256, 5 }, { 35, 38 }, { 39, 42 } };
        for (int[] pair : pairs) {
            assertEquals(true, Phone.call(canvas, "canPair", pair[0], pair[1]));
        }
        // 38 with 39 and 34 with 35 each cross a group's edge, so neither pairs.
        int[][] others = { { 5, 6 }, { 38, 39 }, { 34, 35 } };
        for (int[] pair : others) {
            assertEquals(false, Phone.call(canvas, "canPair", pair[0], pair[1]));
        }
    }

    // Score after one matched pair of type, the previous pair being of type previous
    static int score(int type, int previous, int removed, long sinceLastMatch) throws Exception {
        Phone.set(canvas, "score", 0);
        Phone.set(canvas, "typeA", type);
        // The previous pair's type goes into the top byte of undoA.
        Phone.set(canvas, "undoA", previous << 24);
        Phone.set(canvas, "removedCount", removed);
        Phone.set(canvas, "lastMatchTime", System.currentTimeMillis() - sinceLastMatch);
        Phone.call(canvas, "recordMove");
        return Phone.num(canvas, "score");
    }

    @Test
    public void pointsBySuitTimesTheMultiplier() throws Exception {
        int[][] points = { { 3, 3 }, { 12, 13 }, { 21, 23 }, { 30, 80 }, { 33, 100 }, { 36, 50 }, { 40, 50 } };
        for (int[] typePoints : points) {
            // With removedCount 2, neither the repeated type nor a zero delay raises the score, so
            // each result is the type's base points.
            assertEquals(typePoints[1], score(typePoints[0], typePoints[0], 2, 0));
        }
        assertEquals("same tile as the last pair", 25, score(5, 5, 4, 60000));
        // Type 36 is worth 50 alone, so pairing with 38 as if the same tile gives five times that,
        // 250.
        assertEquals("seasons pair as the same tile", 250, score(36, 38, 4, 60000));
        assertEquals("same suit", 15, score(5, 3, 4, 60000));
        // Type 12 is worth 13, doubled to 26 within 8 seconds and left at 13 after 9 in the next
        // line.
        assertEquals("within 8 s", 26, score(12, 3, 4, 1000));
        assertEquals("another suit, later", 13, score(12, 3, 4, 9000));
        assertEquals("winds are one suit", 240, score(28, 31, 4, 60000));
        assertEquals("dragons are another", 100, score(32, 31, 4, 60000));
    }
}
