/*
 * Saves a game with set gold and experience and an emptied inventory[13], goes back to the main
 * menu and continues, expecting that hero, stage 1 and its music.
 */
package fenvivel;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class ContinueTest extends GameTest {
    @Test
    public void continueResumesTheSavedStageAndHero() throws Exception {
        rolls.set(50);
        newGame();
        set(hero(), "gold", 1234);
        set(hero(), "experience", 200);
        ((byte[]) get(hero(), "inventory"))[13] = 0;
        // The pause menu, one step down and 5 save, which shows state 23.
        press(LEFT_SOFT);
        press('8');
        press('5');
        assertEquals(23, num("GameCanvas2", "gameState"));
        press('5');
        press('8');
        press('5');
        assertEquals(1, num("GameCanvas2", "gameState"));
        chooseMenuEntry(1);
        waitState(4);
        assertEquals(1234, num(hero(), "gold"));
        assertEquals(1, num("GameCanvas2", "stage"));
        assertEquals(STARTED, playerState(1));
        assertEquals(200, num(hero(), "experience"));
        readDialogue();
        press('1');
        // Nothing is held, so the list is empty, and drawing it must still work.
        assertEquals(0, ((byte[]) get("GameCanvas2", "itemIds")).length);
        call("GameCanvas2", "drawItemList", Image.createImage(176, 208).getGraphics());
    }
}
