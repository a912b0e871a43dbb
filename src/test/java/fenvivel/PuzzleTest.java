/*
 * Plays the girl's sliding puzzle twice in one new game. The first time, the right soft key gives
 * it up, which returns to state 2 with puzzleTiles cleared. The second time, the blank (tile value
 * 6) is slid down to cell 6, and the puzzle pays 8000 gold.
 */
package fenvivel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PuzzleTest extends GameTest {
    /** Meets the girl; rolls 0, 1, 0, 1 ... keep the shuffle within cells 0, 3 and 6. */
    static void meetTheGirl() throws Exception {
        Object girl = unit(14);
        set(girl, "idle", true);
        rolls.set(0, 1);
        bringBeside(girl);
        waitState(4);
        readDialogue();
        assertEquals(24, num("GameCanvas2", "gameState"));
        waitState(25);
    }

    /**
     * Only the cursor's row (cursorIndex / 3) changes: 8 raises it and 2 lowers it. For cell 7
     * from cursor 0, that is two presses of 8.
     */
    static void moveCursor(int cell) throws Exception {
        while (num("GameCanvas2", "cursorIndex") / 3 < cell / 3)
            press('8');
        while (num("GameCanvas2", "cursorIndex") / 3 > cell / 3)
            press('2');
    }

    @Test
    public void girlsPuzzleIsGivenUpOrSolvedForGold() throws Exception {
        newGame();
        meetTheGirl();
        press(RIGHT_SOFT);
        assertEquals(2, num("GameCanvas2", "gameState"));
        assertNull(get("GameCanvas2", "puzzleTiles"));
        meetTheGirl();
        int[] tiles = (int[]) get("GameCanvas2", "puzzleTiles");
        // Each round finds the blank afresh, moves to the row below it, selects with 5 and presses
        // 2, which the loop expects to move the blank down one row (cell 0 to 3, then 3 to 6).
        for (int blank = 0; tiles[6] != 6; blank = 0) {
            while (tiles[blank] != 6)
                blank++;
            moveCursor(blank + 3);
            press('5');
            press('2');
        }
        frames(1);
        assertTrue((Boolean) get("GameCanvas2", "puzzleSolved"));
        assertEquals(8000, num(hero(), "gold"));
        press('5');
        assertEquals(2, num("GameCanvas2", "gameState"));
        quitToMenu();
    }
}
