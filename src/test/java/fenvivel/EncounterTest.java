/*
 * Drives stage 1's street encounters by keys: a street unit is moved beside the hero, its talk is
 * read, and the shared rolls decide whether it ends peacefully, reveals the elder or becomes a
 * battle. The battle tests pick commands with 6 and 5, waiting for the hero's turn in between.
 */
package fenvivel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Street encounters on stage 1 and the battles they lead to. */
public class EncounterTest extends GameTest {
    /** Brings a street enemy into contact and reads the talk; rolls of 50 make it a fight. */
    static Object meet(int type) throws Exception {
        Object enemy = unit(type);
        bringBeside(enemy);
        waitState(4);
        readDialogue();
        return enemy;
    }

    static void fight(int type) throws Exception {
        rolls.set(50);
        meet(type);
        waitState(3);
        heroesTurn();
    }

    static void heroesTurn() throws Exception {
        // A turn is open when combatPhase is 0 during a battle; after 100 frames the loop gives up
        // quietly, leaving any failure to the next assertion.
        for (int i = 0; i < 100 && !(num("GameCanvas2", "combatPhase") == 0 && (Boolean) get("GameCanvas2", "inBattle")); i++)
            frames(1);
    }

    @Test
    public void talksEndPeacefullyOrRevealTheElder() throws Exception {
        newGame();
        // Roll 80 ends the talk and hides the enemy; 97 reveals the elder, leaves the enemy shown
        // and clears firstVisit.
        rolls.set(80);
        meet(2);
        assertEquals(2, num("GameCanvas2", "gameState"));
        assertEquals(0, ((byte[]) get("GameCanvas2", "resultFlag"))[0]);
        assertTrue((Boolean) get("GameCanvas2", "hideEnemy"));
        rolls.set(97);
        meet(3);
        assertEquals(2, num("GameCanvas2", "gameState"));
        assertFalse((Boolean) get("GameCanvas2", "hideEnemy"));
        assertEquals(0, num("GameCanvas2", "firstVisit"));
        quitToMenu();
    }

    @Test
    public void battleCommandsAttackItemsStatusAndFlee() throws Exception {
        newGame();
        fight(2);
        Object enemy = ((Object[]) get("GameCanvas2", "combatants"))[1];
        int enemyHp = num(enemy, "hp"), heroHp = num(hero(), "hp");
        press('3');
        assertEquals(7, num("GameCanvas2", "gameState"));
        press(RIGHT_SOFT);
        assertEquals(3, num("GameCanvas2", "gameState"));
        press('5');
        frames(2);
        heroesTurn();
        // Both hp values drop, so the enemy answers before the hero's next turn.
        assertTrue(num(enemy, "hp") < enemyHp);
        assertTrue(num(hero(), "hp") < heroHp);
        press('6');
        press('5');
        assertEquals(6, num("GameCanvas2", "gameState"));
        assertEquals(3, num("GameCanvas2", "itemListType"));
        press(RIGHT_SOFT);
        assertEquals(3, num("GameCanvas2", "gameState"));
        byte[] inventory = (byte[]) get(hero(), "inventory");
        inventory[1] = 1;
        // With a weapon now in the bag, 5 reopens the item list and 5 equips it, returning to the
        // battle.
        press('5');
        press('5');
        assertEquals(1, num(hero(), "mainItem"));
        assertEquals(3, num("GameCanvas2", "gameState"));
        heroesTurn();
        press('6');
        press('5');
        frames(2);
        assertEquals(6, num("GameCanvas2", "gameState"));
        press('5');
        assertEquals(3, num("GameCanvas2", "gameState"));
        // Item 13, now first in the list, is used: 5 down to 4.
        assertEquals(4, inventory[13]);
        heroesTurn();
        press('6');
        press('6');
        press('5');
        // 6 twice and 5 pick another command; at rolls of 50 it only passes the turn (combatPhase
        // 1), and at 10 a further 5 ends the battle on the map.
        assertEquals(1, num("GameCanvas2", "combatPhase"));
        heroesTurn();
        rolls.set(10);
        press('5');
        waitState(2);
        quitToMenu();
    }

    @Test
    public void victoryPaysAndLevelsUpAtHundredExperience() throws Exception {
        newGame();
        fight(3);
        Object hero = hero(), enemy = ((Object[]) get("GameCanvas2", "combatants"))[1];
        set(enemy, "hp", 1);
        set(hero, "experience", 90);
        press('5');
        waitState(18);
        // One attack kills the 1-hp enemy; state 18 adds its gold to the 3000 and lifts 90
        // experience past 100, leaving 20 once back on the map.
        assertEquals(3000 + num(enemy, "gold"), num(hero, "gold"));
        assertEquals(2, num(hero, "level"));
        waitState(2);
        assertEquals(20, num(hero, "experience"));
        quitToMenu();
    }

    @Test
    public void defeatTalksThenFailsBackToTheMenu() throws Exception {
        newGame();
        fight(4);
        set(hero(), "hp", 1);
        press('6');
        press('6');
        press('5');
        waitState(17);
        // The defeat talk runs in state 17; state 8 then waits for the right soft key.
        readDialogue(17);
        assertEquals(8, num("GameCanvas2", "gameState"));
        press(RIGHT_SOFT);
        assertEquals(1, num("GameCanvas2", "gameState"));
        assertEquals(STARTED, playerState(0));
    }
}
