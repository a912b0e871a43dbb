/*
 * The main menu entry five steps down must destroy the MIDlet, stop the game loop and leave track
 * 0 unstarted.
 */
package fenvivel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ExitTest extends GameTest {
    @Test
    public void lastMenuEntryEndsTheMidlet() throws Exception {
        waitState(1);
        for (int i = 0; i < 5; i++)
            press('8');
        // Sent directly, since press waits for frames that stop once the MIDlet ends.
        display().keyPressed('5');
        for (int i = 0; i < 500 && get("PoMIDlet", "midlet") != null; i++)
            Thread.sleep(10);
        assertNull(get("PoMIDlet", "midlet"));
        assertEquals(false, get("GameCanvas", "running"));
        assertTrue(playerState(0) != STARTED);
    }
}
