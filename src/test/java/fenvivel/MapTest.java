/*
 * Plays stage 1 from a new game by keys and checks the game's fields: prologue and dialogue,
 * walking and scrolling, drawing order, shops, inventory, status screen and pause menu. Each test
 * ends back on the main menu, through quitToMenu or the pause menu's last entry.
 */
package fenvivel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/** A new game, then the map's own screens; each test leaves the game on the main menu. */
public class MapTest extends GameTest {
    @Before
    public void quietStreets() {
        // The shared rolls are fixed at 50 before each test.
        rolls.set(50);
    }

    @Test
    public void newGameScrollsThePrologueThenOpensStageOne() throws Exception {
        chooseMenuEntry(0);
        waitState(11);
        assertArrayEquals((Object[]) call("Hero", "prologueText"), (Object[]) get("GameCanvas2", "creditLines"));
        press('5');
        waitState(4);
        assertEquals(1, num("GameCanvas2", "stage"));
        assertArrayEquals((Object[]) call("Hero", "policeStationDialog"), (Object[]) get("GameCanvas2", "textLines"));
        // Stage 1 pauses the menu's track 0 and starts track 1.
        assertEquals(PREFETCHED, playerState(0));
        assertEquals(STARTED, playerState(1));
        // 8 turns the page two lines on; 2 turns it back.
        press('8');
        assertEquals(2, num("GameCanvas2", "linePage"));
        press('2');
        assertEquals(0, num("GameCanvas2", "linePage"));
        Object mission = ((Object[]) call("Hero", "missionOne"))[0];
        boolean missionShown = false;
        // The mission line must appear on some page before the map returns.
        for (int i = 0; i < 20 && num("GameCanvas2", "gameState") == 4; i++) {
            missionShown |= mission.equals(((Object[]) get("GameCanvas2", "textLines"))[0]);
            press('5');
        }
        assertTrue(missionShown);
        assertEquals(2, num("GameCanvas2", "gameState"));
        quitToMenu();
    }

    @Test
    public void heroWalksScrollsAndStopsAtWallsAndEdges() throws Exception {
        newGame();
        Object hero = hero();
        int x = num(hero, "worldX"), scrollX = num("GameCanvas2", "scrollX");
        hold('6', 4);
        assertTrue(num(hero, "worldX") > x);
        // The scroll moves exactly as far as the hero does.
        assertEquals(num(hero, "worldX") - x, num("GameCanvas2", "scrollX") - scrollX);
        hold('4', 60);
        // Walking left stops at worldX 16 with scroll 0; walking up stops at worldY 0 with scroll
        // 0.
        assertEquals(16, num(hero, "worldX"));
        assertEquals(0, num("GameCanvas2", "scrollX"));
        hold('2', 80);
        assertEquals(0, num(hero, "worldY"));
        assertEquals(0, num("GameCanvas2", "scrollY"));
        quitToMenu();
    }

    @Test
    public void awningIsDrawnOverTheHero() throws Exception {
        newGame();
        hold('2', 2);
        Object hero = hero();
        int top = num(hero, "worldY");
        // The hero's top lies strictly between 200 and 224, so it overlaps rows 208 to 224.
        assertTrue(top < 224 && top + 8 > 208);
        Image screen = Image.createImage(176, 208);
        call(get("PoMIDlet", "canvas"), "paint", screen.getGraphics());
        int[] pixel = new int[1];
        int x = num(hero, "screenX") + 8, y = num(hero, "screenY");
        // y + 208 - top + 2 is the screen row of world y 210; the awning's colour must show there
        // with the hero drawn, while 28 rows below the hero's top the hero's colour shows.
        screen.getRGB(pixel, 0, 1, x, y + 208 - top + 2, 1, 1);
        assertEquals("awning", 0xff808080, pixel[0]);
        screen.getRGB(pixel, 0, 1, x, y + 28, 1, 1);
        assertEquals("hero", 0xff2050c0, pixel[0]);
        quitToMenu();
    }

    @Test
    public void shopsSellWhileGoldLasts() throws Exception {
        newGame();
        Object hero = hero();
        byte[] inventory = (byte[]) get(hero, "inventory");
        // Walking up enters the first shop (list type 1), where item 1 costs 100.
        holdUntil('2', 6);
        assertEquals(1, num("GameCanvas2", "itemListType"));
        press('5');
        assertEquals(2900, num(hero, "gold"));
        assertEquals(1, inventory[1]);
        for (int i = 0; i < 10; i++)
            press('8');
        // Ten steps down and three presses buy two of item 12 for 2000.
        press('5');
        press('5');
        press('5');
        assertEquals(1, num("GameCanvas2", "infoType"));
        assertEquals(900, num(hero, "gold"));
        assertEquals(2, inventory[12]);
        press(RIGHT_SOFT);
        assertEquals(2, num("GameCanvas2", "gameState"));
        // Further right lies the list-type-2 shop, where item 13 costs 60.
        hold('6', 8);
        holdUntil('2', 6);
        assertEquals(2, num("GameCanvas2", "itemListType"));
        press('5');
        assertEquals(840, num(hero, "gold"));
        assertEquals(6, inventory[13]);
        press(RIGHT_SOFT);
        quitToMenu();
    }

    @Test
    public void inventoryEquipsByLevelHealsAndDiscards() throws Exception {
        newGame();
        Object hero = hero();
        byte[] inventory = (byte[]) get(hero, "inventory");
        inventory[1] = 1;
        inventory[2] = 1;
        set(hero, "hp", 40);
        press('1');
        assertEquals(6, num("GameCanvas2", "gameState"));
        // Only held items are listed, in id order; item 2 is refused at level 1, and item 1 is
        // equipped.
        assertArrayEquals(new byte[] { 1, 2, 13 }, (byte[]) get("GameCanvas2", "itemIds"));
        press('8');
        press('5');
        assertEquals(0, num(hero, "mainItem"));
        press('2');
        press('5');
        assertEquals(1, num(hero, "mainItem"));
        assertEquals(0, inventory[1]);
        press('8');
        press('8');
        press('5');
        // Item 13 heals 50; the left soft key then discards one.
        assertEquals(90, num(hero, "hp"));
        assertEquals(4, inventory[13]);
        press(LEFT_SOFT);
        assertEquals(3, inventory[13]);
        press(RIGHT_SOFT);
        assertEquals(2, num("GameCanvas2", "gameState"));
        inventory[2] = 0;
        inventory[13] = 0;
        press('1');
        assertEquals(0, ((byte[]) get("GameCanvas2", "itemIds")).length);
        // With nothing held, the left soft key leaves the empty list open.
        press(LEFT_SOFT);
        assertEquals(6, num("GameCanvas2", "gameState"));
        press(RIGHT_SOFT);
        quitToMenu();
    }

    @Test
    public void statusOpensAndReturnsToTheMap() throws Exception {
        newGame();
        press('3');
        assertEquals(7, num("GameCanvas2", "gameState"));
        press(RIGHT_SOFT);
        assertEquals(2, num("GameCanvas2", "gameState"));
        quitToMenu();
    }

    @Test
    public void pauseMenuContinuesSavesAndLeaves() throws Exception {
        newGame();
        press(LEFT_SOFT);
        assertEquals(14, num("GameCanvas2", "gameState"));
        press('5');
        assertEquals(2, num("GameCanvas2", "gameState"));
        press(LEFT_SOFT);
        press('8');
        press('5');
        // Saving leaves one record in the police store; 5 returns to the pause menu.
        assertEquals(23, num("GameCanvas2", "gameState"));
        RecordStore store = RecordStore.openRecordStore("police", false);
        assertEquals(1, store.getNumRecords());
        store.closeRecordStore();
        press('5');
        assertEquals(14, num("GameCanvas2", "gameState"));
        press('8');
        press('5');
        assertEquals(1, num("GameCanvas2", "gameState"));
        // Leaving for the menu drops the hero.
        assertNull(hero());
    }
}
