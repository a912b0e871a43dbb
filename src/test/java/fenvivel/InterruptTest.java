package fenvivel;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Test;

public class InterruptTest extends GameTest {
    /** Another screen takes the display, as an incoming call would, then gives it back. */
    static void interrupt(int track) throws Exception {
        Display.getDisplay(midlet).setCurrent(new Form("call"));
        waitState(15);
        assertEquals(PREFETCHED, playerState(track));
        Display.getDisplay(midlet).setCurrent((Displayable) get("PoMIDlet", "canvas"));
        frames(2);
        press(RIGHT_SOFT);
        assertEquals(STARTED, playerState(track));
    }

    @Test
    public void hidingPausesTheMenuOrTheMapAndTheirMusic() throws Exception {
        waitState(1);
        interrupt(0);
        assertEquals(1, num("GameCanvas2", "gameState"));
        rolls.set(50);
        newGame();
        interrupt(1);
        assertEquals(2, num("GameCanvas2", "gameState"));
    }
}
