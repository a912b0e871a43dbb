/*
 * Calls Hero's item, level and save methods directly on a fresh hero, with subState 2 set before
 * each test, and reads the outcome from the hero's fields and GameCanvas2.infoType.
 */
package fenvivel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

/** Hero's items, level-up and its saved record. */
public class ItemRulesTest extends GameTest {
    Hero hero;

    @Before
    public void newHero() {
        hero = new Hero((short) 0xba, (short) 1, (short) 1);
        GameCanvas2.hero = hero;
        GameCanvas2.subState = 2;
    }

    @Test
    public void equippingNeedsTheLevelAndReturnsTheOldItem() {
        hero.inventory[2] = 1;
        hero.inventory[3] = 1;
        hero.inventory[11] = 1;
        // At level 1 item 2 cannot be equipped: message 5, and nothing is equipped.
        hero.useItem((byte) 2);
        assertEquals(5, GameCanvas2.infoType);
        assertEquals(0, hero.mainItem);
        hero.level = 10;
        // At level 10, equipping 3 over 2 returns 2 to the bag and removes 3; message 4 marks
        // success.
        hero.useItem((byte) 2);
        hero.useItem((byte) 3);
        assertEquals(4, GameCanvas2.infoType);
        assertEquals(3, hero.mainItem);
        assertEquals(1, hero.inventory[2]);
        assertEquals(0, hero.inventory[3]);
        hero.useItem((byte) 11);
        assertEquals(11, hero.sideItem);
        assertEquals(0, hero.inventory[9]);
        hero.inventory[10] = 1;
        // Side items swap the same way: 11 returns when 10 goes on.
        hero.useItem((byte) 10);
        assertEquals(1, hero.inventory[11]);
        GameCanvas2.infoType = 1;
        // Using an item that is not held leaves the message untouched.
        hero.useItem((byte) 12);
        assertEquals(1, GameCanvas2.infoType);
    }

    @Test
    public void foodHealsUpToMaxHp() {
        hero.inventory[14] = 1;
        hero.inventory[15] = 1;
        hero.hp = 70;
        // Item 13 starts at 5; each food's heal is capped at maxHp 100.
        hero.useItem((byte) 13);
        assertEquals(100, hero.hp);
        assertEquals(4, hero.inventory[13]);
        hero.hp = 10;
        hero.useItem((byte) 14);
        assertEquals(100, hero.hp);
        hero.hp = 1;
        hero.useItem((byte) 15);
        assertEquals(100, hero.hp);
        assertEquals(0, hero.inventory[15]);
    }

    @Test
    public void buyingChecksGoldBeforeTakingIt() {
        hero.gold = 1100;
        // Item 12 costs 1000, leaving 100 and message 3; the second try gets message 2 and changes
        // nothing.
        hero.buyItem((byte) 12);
        assertEquals(3, GameCanvas2.infoType);
        assertEquals(100, hero.gold);
        assertEquals(1, hero.inventory[12]);
        hero.buyItem((byte) 12);
        assertEquals(2, GameCanvas2.infoType);
        assertEquals(100, hero.gold);
        assertEquals(1, hero.inventory[12]);
    }

    @Test
    public void discardingOnlyFromTheMapAndOnlyWhatIsThere() {
        // One item 13 goes, 5 to 4; an item not held stays at 0; under subState 3 nothing goes.
        hero.discardItem((byte) 13);
        assertEquals(4, hero.inventory[13]);
        hero.discardItem((byte) 1);
        assertEquals(0, hero.inventory[1]);
        GameCanvas2.subState = 3;
        hero.discardItem((byte) 13);
        assertEquals(4, hero.inventory[13]);
    }

    @Test
    public void levelRisesAtHundredExperienceUpToFifty() {
        hero.experience = 99;
        hero.checkLevelUp();
        assertEquals(1, hero.level);
        hero.experience = 100;
        hero.hp = 50;
        // A level adds 1 attack, 1 defense and 2 maxHp, and hp gains the same 2; level 50 does not
        // rise.
        hero.checkLevelUp();
        assertEquals(2, hero.level);
        assertEquals(31, hero.attack);
        assertEquals(11, hero.defense);
        assertEquals(102, hero.maxHp);
        assertEquals(52, hero.hp);
        hero.level = 50;
        hero.checkLevelUp();
        assertEquals(50, hero.level);
    }

    @Test
    public void savedRecordRestoresEveryField() {
        hero.level = 7;
        hero.experience = 42;
        hero.mainItem = 5;
        hero.sideItem = 10;
        hero.gold = 1;
        hero.attack = 40;
        hero.defense = 20;
        hero.hp = 77;
        hero.maxHp = 112;
        for (int i = 1; i < 16; i++)
            hero.inventory[i] = (byte) (i == 9 ? 0 : i);
        GameCanvas2.stage = 2;
        GameCanvas2.firstVisit = 0;
        // Saving shows state 23; loading gold 1234 proves the second save replaced the first.
        Hero.saveGame();
        assertEquals(23, GameCanvas2.gameState);
        hero.gold = 1234;
        Hero.saveGame();
        GameCanvas2.hero = null;
        GameCanvas2.stage = 1;
        GameCanvas2.firstVisit = 1;
        // Loading builds a new GameCanvas2.hero, restores stage and firstVisit, and leaves state
        // 13.
        Hero.loadGame();
        Hero loaded = GameCanvas2.hero;
        assertEquals(7, loaded.level);
        assertEquals(42, loaded.experience);
        assertEquals(5, loaded.mainItem);
        assertEquals(10, loaded.sideItem);
        assertEquals(1234, loaded.gold);
        assertEquals(40, loaded.attack);
        assertEquals(20, loaded.defense);
        assertEquals(77, loaded.hp);
        assertEquals(112, loaded.maxHp);
        assertArrayEquals(hero.inventory, loaded.inventory);
        assertEquals(2, GameCanvas2.stage);
        assertEquals(0, GameCanvas2.firstVisit);
        assertEquals(13, GameCanvas2.gameState);
    }
}
