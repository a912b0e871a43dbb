/*
 * Calls GameCanvas2's static methods directly instead of pressing keys. It sets and reads the
 * static fields, private ones through reflection, to check dialogue paging, what follows a
 * dialogue's last page, walls, map edges, view scrolling, shop tiles, the puzzle and image
 * loading. Because the tests share these statics, each test first sets the fields it relies on.
 */
package fenvivel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Dialogue, the map's walls and shops, the puzzle and the image loader, on the game's classes. */
public class WorldRulesTest extends GameTest {
    static Object stat(String name) throws Exception {
        // get(null) reads the field as a static, so only static fields of GameCanvas2 work here.
        return field(GameCanvas2.class, name).get(null);
    }

    static void setStat(String name, Object value) throws Exception {
        field(GameCanvas2.class, name).set(null, value);
    }

    static void show(String... lines) throws Exception {
        setStat("textLines", lines);
        // The results are read back from static fields with stat, so this new canvas serves only
        // to call showDialogue.
        call(new GameCanvas2((short) 0xba, (short) 0, (short) 0), "showDialogue", (short) 37);
    }

    @Test
    public void dialogueSplitsElevenCharactersALineAndFindsTheSpeaker() throws Exception {
        GameCanvas2.hero = new Hero((short) 0xba, (short) 1, (short) 1);
        show("栗锦：一二三四五六七八九十一二三四五六七八九十一二三四五", "警长：好");
        // The first entry's 28 characters split into 11, 11 and 6: three for the name and colon,
        // then 8 + 3 + 10 + 5 following the split.
        assertArrayEquals(new String[] { "栗锦：一二三四五六七八", "九十一二三四五六七八九", "十一二三四五" },
                (String[]) stat("pageLines"));
        assertEquals(1, ((Number) stat("speakerIndex")).intValue());
        assertTrue((Boolean) stat("canPageDown"));
        // Scrolling with 2 sets linePage to 2, where only paging up remains; scrolling with 1
        // takes it back to 0.
        GameCanvas2.scrollDialogue((byte) 2);
        assertEquals(2, ((Number) stat("linePage")).intValue());
        assertTrue((Boolean) stat("canPageUp"));
        assertFalse((Boolean) stat("canPageDown"));
        GameCanvas2.scrollDialogue((byte) 1);
        assertEquals(0, ((Number) stat("linePage")).intValue());
        GameCanvas2.nextDialoguePage();
        assertEquals(-1, ((Number) stat("speakerIndex")).intValue());
        assertArrayEquals(new String[] { "警长：好" }, (String[]) stat("pageLines"));
    }

    @Test
    public void lastPageLeadsToMapStageEndDefeatOrPuzzle() throws Exception {
        GameCanvas2.stage = 1;
        GameCanvas2.hero = new Hero((short) 0xba, (short) 1, (short) 1);
        ((byte[]) stat("resultFlag"))[0] = 0;
        GameCanvas2.endFlag = 0;
        setStat("awaitingTalk", true);
        show("栗锦：走");
        // With awaitingTalk set, the last page loads Hero.missionOne as the next text; that text's
        // own last page then returns to state 2.
        GameCanvas2.nextDialoguePage();
        assertArrayEquals((Object[]) Hero.missionOne(), (Object[]) stat("textLines"));
        GameCanvas2.nextDialoguePage();
        assertEquals(2, GameCanvas2.gameState);
        // endFlag chooses where the last page leads: 1 gives state 5, and 2 gives state 8 and
        // clears hero. With pendingVictory set, it gives state 24.
        GameCanvas2.endFlag = 1;
        show("栗锦：走");
        GameCanvas2.nextDialoguePage();
        assertEquals(5, GameCanvas2.gameState);
        GameCanvas2.endFlag = 2;
        show("栗锦：走");
        GameCanvas2.nextDialoguePage();
        assertEquals(8, GameCanvas2.gameState);
        assertNull(GameCanvas2.hero);
        GameCanvas2.endFlag = 0;
        setStat("pendingVictory", true);
        show("小女孩：拼");
        GameCanvas2.nextDialoguePage();
        assertEquals(24, GameCanvas2.gameState);
    }

    /** Stage 1's map with the hero standing on the given cell, facing down. */
    static Hero heroAt(int row, int col) throws Exception {
        // The hero is read back after loadSprites, so it is cleared first. Cells are 16 pixels, so
        // (5, 1) puts it at x 16, y 80.
        GameCanvas2.stage = 1;
        GameCanvas2.hero = null;
        GameCanvas2.loadMap();
        GameCanvas2.loadSprites((byte) 2);
        Hero hero = GameCanvas2.hero;
        hero.worldX = (short) (col * 16);
        hero.worldY = (short) (row * 16);
        return hero;
    }

    @Test
    public void wallsAndMapEdgesStopTheHero() throws Exception {
        Hero hero = heroAt(5, 1);
        // A step in direction 3 from x 16 is refused, while direction 2 moves 4 pixels to x 20.
        hero.stepUnit(3);
        assertEquals(16, hero.worldX);
        hero.stepUnit(2);
        assertEquals(20, hero.worldX);
        hero.worldY = 0;
        hero.stepUnit(1);
        assertEquals(0, hero.worldY);
        // At y 400 (row 25) direction 0 is refused, just as direction 1 is at y 0.
        hero.worldY = 25 * 16;
        hero.stepUnit(0);
        assertEquals(25 * 16, hero.worldY);
        GameCanvas2 street = new GameCanvas2((short) 0xbe, (short) 5, (short) 1);
        // A GameCanvas2 unit at x 16 is refused as well, and it turns to some direction other than
        // 3.
        street.stepUnit(3);
        assertEquals(16, street.worldX);
        assertTrue(street.dir != 3);
    }

    @Test
    public void heroScrollsTheViewUntilTheMapEnds() throws Exception {
        Hero hero = heroAt(14, 11);
        hero.stepUnit(2);
        // Stepping from x 176 to 180 gives scrollX 100, which keeps the hero 80 pixels from the
        // view's left edge.
        assertEquals(180, hero.worldX);
        assertEquals(100, ((Number) stat("scrollX")).intValue());
        // 24 cells of 16 make 384 pixels. Less the 176-pixel view, that leaves scrollX at 208, and
        // a step there moves only the hero.
        setStat("scrollX", (short) (24 * 16 - 176));
        hero.worldX = (short) (24 * 16 - 176 + 80);
        hero.stepUnit(2);
        assertEquals(24 * 16 - 176 + 84, hero.worldX);
        assertEquals(24 * 16 - 176, ((Number) stat("scrollX")).intValue());
    }

    @Test
    public void walkingUpIntoAShopTileOpensItsList() throws Exception {
        Hero hero = heroAt(9, 11);
        // The step up is refused, since y stays 144. Instead gameState 6 with itemListType 1 and
        // subState 2 opens the list.
        hero.stepUnit(1);
        assertEquals(6, GameCanvas2.gameState);
        assertEquals(1, GameCanvas2.itemListType);
        assertEquals(2, GameCanvas2.subState);
        assertEquals(144, hero.worldY);
        hero = heroAt(9, 13);
        hero.stepUnit(1);
        assertEquals(2, GameCanvas2.itemListType);
        hero = heroAt(8, 12);
        // A sideways step from (8, 12) is refused, leaving x at 192, and opens no list.
        hero.stepUnit(3);
        assertEquals(192, hero.worldX);
        assertEquals(2, GameCanvas2.gameState);
    }

    static void key(int key) {
        GameCanvas2.keyCode = (byte) key;
        GameCanvas2.puzzleKey();
    }

    @Test
    public void onlyTheBlankSlidesAndSolvingPaysOnce() throws Exception {
        GameCanvas2.resetPuzzle();
        GameCanvas2.hero = new Hero((short) 0xba, (short) 1, (short) 1);
        int[] tiles = { 0, 1, 2, 6, 4, 5, 3, 7, 8 };
        setStat("puzzleTiles", tiles);
        key('6');
        key('5');
        key('6');
        // The local array is checked because puzzleTiles holds this same object; keys 6, 5, 6 left
        // it unchanged.
        assertArrayEquals(new int[] { 0, 1, 2, 6, 4, 5, 3, 7, 8 }, tiles);
        key('5');
        key('4');
        key('8');
        key('5');
        assertFalse((Boolean) stat("tileSelected"));
        key('8');
        key('5');
        key('2');
        // 8, 5, 2 must swap the 3 at cell 6 with the blank at cell 3. That is the one move that
        // puts each value i at index i.
        GameCanvas2.checkPuzzle();
        assertTrue((Boolean) stat("puzzleSolved"));
        GameCanvas2.checkPuzzle();
        // After two checks, gold is 8000, a single payment.
        assertEquals(8000, GameCanvas2.hero.gold);
    }

    @Test
    public void imageLoaderReadsTheShippedArtAndGivesNullForMissingArt() {
        Image menu = EncryptedImageLoader.loadImage("menu");
        assertEquals(176, menu.getWidth());
        assertEquals(208, menu.getHeight());
        assertEquals(528, EncryptedImageLoader.loadImage("cboss6").getWidth());
        // Missing art gives null rather than an exception.
        assertNull(EncryptedImageLoader.loadImage("nosuch"));
    }
}
