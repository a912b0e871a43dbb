/*
 * Drives the running game from its main menu with key presses and reads GameCanvas2 and Hero
 * fields by name. It checks which gameState each entry opens: 22 for entry 2, 9 for entry 3 and 16
 * for entry 4. Every test ends with the right soft key, and all but the first assert the return to
 * state 1.
 */
package fenvivel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Main menu entries 2 to 4; each test leaves the game on the main menu. */
public class MenuTest extends GameTest {
    @Test
    public void pointerMovesOverSixEntriesAndEitherKeyChooses() throws Exception {
        waitState(1);
        for (int i = 0; i < 6; i++)
            press('2');
        assertEquals(0, num("GameCanvas2", "menuCursor"));
        for (int i = 0; i < 7; i++)
            press('8');
        // Seven presses of 8 from 0 give 5, not 1 as 7 mod 6 would, so the cursor stops on the
        // last entry instead of wrapping.
        assertEquals(5, num("GameCanvas2", "menuCursor"));
        // Three presses of 2 from 5 land on entry 2, the entry the sound test opens with
        // chooseMenuEntry(2).
        press('2');
        press('2');
        press('2');
        press(LEFT_SOFT);
        assertEquals(22, num("GameCanvas2", "gameState"));
        press(RIGHT_SOFT);
        assertEquals(1, num("GameCanvas2", "gameState"));
        // The cursor is still on entry 2 after backing out, so 5 chooses it just as the left soft
        // key did.
        press('5');
        assertEquals(22, num("GameCanvas2", "gameState"));
        press(RIGHT_SOFT);
    }

    @Test
    public void soundOptionStopsAndStartsTheMenuMusic() throws Exception {
        chooseMenuEntry(2);
        assertEquals(22, num("GameCanvas2", "gameState"));
        assertEquals(STARTED, playerState(0));
        // The left soft key toggles the option: one press leaves player 0 prefetched and sets
        // musicOff, and the next restarts it and clears the flag.
        press(LEFT_SOFT);
        assertEquals(PREFETCHED, playerState(0));
        assertEquals(true, get("Hero", "musicOff"));
        press(LEFT_SOFT);
        assertEquals(STARTED, playerState(0));
        assertEquals(false, get("Hero", "musicOff"));
        press(RIGHT_SOFT);
        assertEquals(1, num("GameCanvas2", "gameState"));
    }

    @Test
    public void creditsShowTheMakersLines() throws Exception {
        chooseMenuEntry(3);
        assertEquals(9, num("GameCanvas2", "gameState"));
        // One frame runs before creditLines is compared, element by element, with what
        // Hero.creditsText returns.
        frames(1);
        assertArrayEquals((Object[]) call("Hero", "creditsText"), (Object[]) get("GameCanvas2", "creditLines"));
        press(RIGHT_SOFT);
        assertEquals(1, num("GameCanvas2", "gameState"));
    }

    @Test
    public void helpScrollsWithTwoAndEight() throws Exception {
        chooseMenuEntry(4);
        assertEquals(16, num("GameCanvas2", "gameState"));
        // Help text goes into the same creditLines field that the credits screen uses.
        assertArrayEquals((Object[]) call("Hero", "helpText"), (Object[]) get("GameCanvas2", "creditLines"));
        int top = num("GameCanvas2", "textY");
        hold('8', 3);
        int scrolled = num("GameCanvas2", "textY");
        assertTrue(scrolled < top);
        hold('8', 30);
        hold('2', 2);
        // textY must end above scrolled - 16 * 30, which is 480 below the reading after three
        // frames, and this bounds how far 30 more frames of 8 can move the text.
        assertTrue(num("GameCanvas2", "textY") > scrolled - 16 * 30);
        press(RIGHT_SOFT);
        assertEquals(1, num("GameCanvas2", "gameState"));
        // Leaving help also sets creditLines back to null.
        assertNull(get("GameCanvas2", "creditLines"));
    }
}
