/*
 * Checks fight damage on both sides by calling Hero.attackEnemy and GameCanvas2.attackHero
 * directly with fixed rolls. Every test gets a fresh hero as GameCanvas2.hero, and enemy() pins
 * the enemy's stats. Each expected hp is therefore attack times defense percent times variance
 * percent times 2, in integer steps. A first roll of 0 or 5 triggers a special; 50 or 99 does not.
 */
package fenvivel;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

/** Hero.attackEnemy and the enemy's attack, called on the game's classes with set rolls. */
public class CombatRulesTest extends GameTest {
    Hero hero;

    /**
     * Once the given values are used up they repeat, so rolls(0) makes every draw 0.
     */
    static Rolls rolls(int... values) {
        Rolls r = new Rolls();
        r.set(values);
        return r;
    }

    /**
     * The first argument steps by 4 from 0xba per type (type 2 gives 0xbe); the stats set after
     * construction make the results depend only on this method's arguments.
     */
    static GameCanvas2 enemy(int type, int defense, int hp) {
        GameCanvas2.stage = 1;
        GameCanvas2 e = new GameCanvas2((short) (0xba + 4 * (type - 1)), (short) 1, (short) 1);
        e.defense = (short) defense;
        e.hp = e.maxHp = (short) hp;
        e.attack = 30;
        return e;
    }

    @Before
    public void newHero() {
        hero = new Hero((short) 0xba, (short) 1, (short) 1);
        GameCanvas2.hero = hero;
    }

    @Test
    public void heroDamageFollowsDefenseAndVarianceAndHpStopsAtZero() {
        GameCanvas2 target = enemy(2, 20, 80);
        hero.attackEnemy(rolls(50, 5), target);
        // 30*80/100 = 24, then 24*20/100 = 4 for variance roll 5, doubled to 8: hp 72 and the
        // plain-hit frame 6. The next 8 on 3 hp stops at 0.
        assertEquals(80 - 30 * 80 / 100 * 20 / 100 * 2, target.hp);
        assertEquals(6, hero.frame);
        target.hp = 3;
        hero.attackEnemy(rolls(50, 5), target);
        assertEquals(0, target.hp);
    }

    @Test
    public void eachWeaponsSpecialFiresOnALowRoll() {
        // Weapon 1 hits as attack 54: 54*25/100 = 13, doubled to 26; a zero here means the damage
        // is left unchecked.
        int[] expected = { 0, 54 * 25 / 100 * 2, 75 * 25 / 100 * 2, 0, 0, 0, 0, 66 * 25 / 100 * 2, 0 };
        int[] status = { 0, 0, 0, 1, 0, 0, 2, 0, 3 };
        for (byte weapon = 1; weapon <= 8; weapon++) {
            hero.mainItem = weapon;
            GameCanvas2 target = enemy(8, 0, 300);
            hero.attackEnemy(rolls(0, 10, 99), target);
            assertEquals("weapon " + weapon, 8, hero.frame);
            assertEquals("weapon " + weapon, status[weapon], target.statusEffect);
            if (expected[weapon] > 0)
                assertEquals("weapon " + weapon, 300 - expected[weapon], target.hp);
            assertEquals("weapon " + weapon, weapon == 5 ? 1 : 0, target.flag);
            hero.attackEnemy(rolls(99, 10, 99), enemy(8, 0, 300));
            assertEquals("weapon " + weapon, 6, hero.frame);
        }
        hero.mainItem = 4;
        GameCanvas2 street = enemy(3, 0, 80), boss = enemy(8, 40, 300);
        // Weapon 4's special kills the street enemy outright, but the type-8 enemy with defense 40
        // loses only 60*80/100 = 48, 48*25/100 = 12, doubled to 24.
        hero.attackEnemy(rolls(0), street);
        assertEquals(0, street.hp);
        hero.attackEnemy(rolls(0, 10, 99), boss);
        assertEquals(300 - 60 * 80 / 100 * 25 / 100 * 2, boss.hp);
    }

    @Test
    public void weaponFiveFlagCutsTheNextHitsDefenseByAFifth() {
        GameCanvas2 target = enemy(2, 50, 300);
        target.flag = 1;
        hero.attackEnemy(rolls(50, 10), target);
        // Defense 50 less a fifth is 40, leaving 60 percent: 30*60/100 = 18, 18*25/100 = 4,
        // doubled to 8.
        assertEquals(300 - 30 * 60 / 100 * 25 / 100 * 2, target.hp);
        assertEquals(0, target.flag);
    }

    @Test
    public void enemyTypesBlockHealAndRecoil() {
        GameCanvas2 blocker = enemy(4, 0, 80);
        hero.attackEnemy(rolls(5, 10), blocker);
        assertEquals(80, blocker.hp);
        GameCanvas2 healer = enemy(6, 0, 80);
        healer.hp = 60;
        hero.attackEnemy(rolls(5, 10), healer);
        // 66 is above the starting 60: 30*25/100 = 7, doubled to 14, taken off the full 80.
        assertEquals(80 - 30 * 25 / 100 * 2, healer.hp);
        GameCanvas2 spiky = enemy(9, 0, 300);
        hero.attackEnemy(rolls(50, 10, 5), spiky);
        // The recoil is 14/3 = 4; even against defense 100 it takes a hero on 1 hp to 0, not
        // below.
        assertEquals(100 - 14 / 3, hero.hp);
        hero.hp = 1;
        hero.attackEnemy(rolls(50, 0, 5), enemy(9, 100, 300));
        assertEquals(0, hero.hp);
    }

    @Test
    public void sealedEquipmentOrSkillDropsOnePartOfTheHeroAttack() {
        hero.mainItem = 8;
        hero.statusEffect = 4;
        GameCanvas2 target = enemy(2, 0, 300);
        hero.attackEnemy(rolls(99, 10), target);
        // Status 4 leaves the base attack 30 and clears itself; status 5 gives attack 35, so
        // damage 16.
        assertEquals(300 - 30 * 25 / 100 * 2, target.hp);
        assertEquals(0, hero.statusEffect);
        hero.statusEffect = 5;
        target.hp = 300;
        hero.attackEnemy(rolls(99, 10), target);
        assertEquals(300 - 35 * 25 / 100 * 2, target.hp);
    }

    /** The enemy's attack on the hero: GameCanvas2.attackHero. */
    static void enemyAttacks(GameCanvas2 enemy, int... rolls) throws Exception {
        call(enemy, "attackHero", rolls(rolls));
    }

    @Test
    public void enemyDamageWithItsStatuses() throws Exception {
        GameCanvas2 e = enemy(2, 0, 80);
        enemyAttacks(e, 50, 10);
        // Hero defense 10 leaves 90 percent: 30*90/100 = 27, then 6, doubled to 12.
        int plain = 30 * 90 / 100 * 25 / 100 * 2;
        assertEquals(100 - plain, hero.hp);
        hero.hp = 100;
        // On the enemy, status 1 halves the attack to 15 and clears; status 2 blocks the hit;
        // status 3 stops the theft and clears.
        e.statusEffect = 1;
        enemyAttacks(e, 50, 10);
        assertEquals(100 - 15 * 90 / 100 * 25 / 100 * 2, hero.hp);
        assertEquals(0, e.statusEffect);
        hero.hp = 100;
        e.statusEffect = 2;
        enemyAttacks(e, 50, 10);
        assertEquals(100, hero.hp);
        GameCanvas2 robber = enemy(5, 0, 80);
        robber.statusEffect = 3;
        enemyAttacks(robber, 0, 10);
        assertEquals(3000, hero.gold);
        assertEquals(0, robber.statusEffect);
        hero.hp = 1;
        enemyAttacks(enemy(2, 0, 80), 50, 10);
        assertEquals(0, hero.hp);
    }

    @Test
    public void eachEnemyTypesSpecialFiresOnALowRoll() throws Exception {
        hero.inventory[14] = 1;
        enemyAttacks(enemy(3, 0, 80), 0, 1, 10);
        assertEquals(0, hero.inventory[14]);
        enemyAttacks(enemy(5, 0, 80), 0, 10);
        assertEquals(2850, hero.gold);
        hero.hp = 100;
        // Type 7 uses a 95 percent factor (28, then 7, then 14 hp); type 8 hits as attack 45 (40,
        // then 10, then 20).
        enemyAttacks(enemy(7, 0, 80), 0, 10);
        assertEquals(100 - 30 * 95 / 100 * 25 / 100 * 2, hero.hp);
        hero.hp = 100;
        enemyAttacks(enemy(8, 0, 80), 0, 10);
        assertEquals(100 - 45 * 90 / 100 * 25 / 100 * 2, hero.hp);
        enemyAttacks(enemy(10, 0, 80), 0, 10);
        assertEquals(4, hero.statusEffect);
        enemyAttacks(enemy(11, 0, 80), 0, 10);
        assertEquals(5, hero.statusEffect);
        hero.mainItem = 3;
        hero.sideItem = 11;
        // The second roll picks the slot: 0 strips the main item, 1 swaps side item 11 for 9.
        enemyAttacks(enemy(12, 0, 80), 0, 0, 10);
        assertEquals(0, hero.mainItem);
        enemyAttacks(enemy(12, 0, 80), 0, 1, 10);
        assertEquals(9, hero.sideItem);
        hero.hp = 40;
        hero.defense = 100;
        // Type 13 takes 35 even through defense 100, and stops at 0.
        enemyAttacks(enemy(13, 0, 80), 0, 10);
        assertEquals(5, hero.hp);
        hero.hp = 30;
        enemyAttacks(enemy(13, 0, 80), 0, 10);
        assertEquals(0, hero.hp);
    }

    @Test
    public void vestTwelveReflectsAFifthOfTheDamage() throws Exception {
        hero.sideItem = 12;
        GameCanvas2 e = enemy(2, 0, 80);
        e.attack = 100;
        enemyAttacks(e, 50, 10, 10);
        // Vest 12 gives a 70 percent factor: 70, then 17, doubled to 34, and a fifth, 6, comes off
        // the enemy; an attack of 1 still costs the enemy 3.
        int taken = 100 * 70 / 100 * 25 / 100 * 2;
        assertEquals(100 - taken, hero.hp);
        assertEquals(80 - taken / 5, e.hp);
        e.attack = 1;
        enemyAttacks(e, 50, 10, 10);
        assertEquals(80 - taken / 5 - 3, e.hp);
    }
}
