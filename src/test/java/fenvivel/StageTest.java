/*
 * Plays one new game to its end. Talking with unit 15 shows Hero.informantDialog and ends stage
 * one in state 5, and the right soft key starts stage 2. Beating unit 8 shows Hero.richBossDialog
 * and ends in state 5 again, and from there the right soft key returns to state 1.
 */
package fenvivel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StageTest extends GameTest {
    @Test
    public void elderEndsStageOneAndTheBossEndsTheGame() throws Exception {
        newGame();
        rolls.set(97);
        EncounterTest.meet(2);
        bringBeside(unit(15));
        waitState(4);
        assertArrayEquals((Object[]) call("Hero", "informantDialog"), (Object[]) get("GameCanvas2", "textLines"));
        readDialogue();
        assertEquals(5, num("GameCanvas2", "gameState"));
        press(RIGHT_SOFT);
        waitState(4);
        assertEquals(2, num("GameCanvas2", "stage"));
        readDialogue();
        rolls.set(50);
        bringBeside(unit(8));
        waitState(4);
        readDialogue();
        waitState(3);
        set(((Object[]) get("GameCanvas2", "combatants"))[1], "hp", 1);
        EncounterTest.heroesTurn();
        press('5');
        waitState(4);
        assertArrayEquals((Object[]) call("Hero", "richBossDialog"), (Object[]) get("GameCanvas2", "textLines"));
        readDialogue();
        assertEquals(5, num("GameCanvas2", "gameState"));
        holdUntil(RIGHT_SOFT, 10);
        press(RIGHT_SOFT);
        assertEquals(1, num("GameCanvas2", "gameState"));
    }
}
