/*
 * Lets another screen take the display and give it back on the main menu, the map and the item
 * list, expecting the hidden screen and its music to resume.
 */
package fenvivel;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Test;

public class InterruptTest extends GameTest {
    /**
     * Another screen takes the display, as an incoming call would, then gives it back; as many
     * times as given, then the player resumes.
     */
    static void interrupt(int track, int calls) throws Exception {
        // Each hide puts the game in state 15 and the track back to PREFETCHED; once the canvas is
        // shown again, the right soft key resumes both the track and the hidden screen.
        for (int i = 0; i < calls; i++) {
            Display.getDisplay(midlet).setCurrent(new Form("call"));
            waitState(15);
            frames(2);
            assertEquals(PREFETCHED, playerState(track));
            Display.getDisplay(midlet).setCurrent((Displayable) get("PoMIDlet", "canvas"));
            frames(2);
        }
        press(RIGHT_SOFT);
        assertEquals(STARTED, playerState(track));
    }

    @Test
    public void hidingPausesTheInterruptedScreenAndItsMusic() throws Exception {
        waitState(1);
        interrupt(0, 1);
        assertEquals(1, num("GameCanvas2", "gameState"));
        rolls.set(50);
        newGame();
        interrupt(1, 1);
        assertEquals(2, num("GameCanvas2", "gameState"));
        press('1');
        // Two interruptions in a row still return to the item list, not the map.
        interrupt(1, 2);
        assertEquals(6, num("GameCanvas2", "gameState"));
        press(RIGHT_SOFT);
        assertEquals(2, num("GameCanvas2", "gameState"));
    }
}
