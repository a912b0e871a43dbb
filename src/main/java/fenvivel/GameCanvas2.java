package fenvivel;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas2 {
    /**
     * Current screen number; loadSprites copies its opcode here on success, and the code below
     * also sets 2 (map), 3 (fight), 4 (dialogue), 6 (item list), 17, 18, 19 (loading), 24 and 25
     * (puzzle).
     */
    static byte gameState;
    /**
     * Key code compared with Canvas.KEY_NUM* by the puzzle code, which sets it back to 0 once it
     * has acted on it so that one press acts only once.
     */
    static byte keyCode;
    static byte keyReleaseFlag;
    /**
     * Set to 2 when the item list is opened from the map and to 3 when it is opened from the fight
     * menu; drawItemList passes it to loadSprites after a successful equip during a fight.
     */
    static byte subState;
    static byte pausedState;
    // 地图绘制空间
    static Image mapBuffer = Image.createImage(192, 224);
    /**
     * Drawing target for mapBuffer, shared by drawStageWipe, which fills the whole buffer, and
     * scrollMap, which repaints one row or column.
     */
    private static Graphics bufferGraphics = mapBuffer.getGraphics();
    /**
     * 1-based stage number; it selects /map<stage>.bin, the stat rows of the constructor tables
     * and the stage name, so it has to stay within 1..6 while those are in use.
     */
    static byte stage;                   // 当前关卡

    // 地图数据结构
    private static int[][] tileMap;
    private static short mapWidth;       // 地图像素宽度
    private static short mapHeight;      // 地图像素高度
    private static short mapCols;        // 地图列数
    private static short mapRows;        // 地图行数
    /**
     * World pixel at the left edge of the screen; screenX of every unit is worldX minus this
     * value.
     */
    private static short scrollX;        // 滚动X坐标
    private static short scrollY;        // 滚动Y坐标
    /**
     * Pixel shift used by drawMapBuffer to place the ring buffer; scrollMap adds each step to it
     * and sets it again from the scroll position whenever a 16-pixel boundary is crossed.
     */
    private static short viewOffsetX;    // 视图X偏移
    private static short viewOffsetY;    // 视图Y偏移
    /**
     * Zero or negative sub-tile shift applied by drawMapLayer; scrollMap sets it to minus scrollX
     * % 16, so scrollX 36 gives -4.
     */
    private static short tileOffsetX;    // 切片X偏移
    private static short tileOffsetY;    // 切片Y偏移
    /**
     * Index of the ring-buffer tile column that holds the leftmost visible map column, kept in
     * 0..11; startRow does the same for rows in 0..13.
     */
    private static short startCol;       // 缓冲区起始列
    private static short startRow;       // 缓冲区起始行

    // 视图边界(切片索引)
    private static byte minCol;          // 左边界列
    /**
     * Inclusive tile range of the visible area read by drawMapLayer and scrollMap; stored as
     * bytes, so the indices only stay positive up to 127.
     */
    private static byte maxCol;          // 右边界列
    private static byte minRow;          // 上边界行
    private static byte maxRow;          // 下边界行

    /**
     * One generator shared by unit movement, enemy stats, combat rolls, encounter dialogues, the
     * stage wipe and the puzzle shuffle.
     */
    private static Random random = new Random();

    // 游戏单位数组
    private static GameCanvas2[] units;
    /**
     * Survives loadMap calls, so level, gold and items carry over between stages; nextDialoguePage
     * clears it after a defeat.
     */
    static Hero hero;
    /**
     * 0 means the hero acts and combatKey accepts menu input, 1 hands the turn to the enemy, and 4
     * is set once the enemy has walked up to strike.
     */
    static byte combatPhase;             // 战斗阶段
    /**
     * Read by nextDialoguePage when a dialogue ends: 1 leads to loadSprites(5), 2 clears the hero
     * and leads to loadSprites(8), and 0 lets the fight or map flow go on.
     */
    static byte endFlag;
    static byte menuPage;
    /**
     * With stage 1 or 5, a value of 1 makes loadMap hide units of type 9 and 15; nextStage sets it
     * to 1 again.
     */
    static byte firstVisit = 1;
    /**
     * True while the hero may choose an action; advanceCombat acts only while it is true and
     * clears it, so a second key press during an attack does nothing.
     */
    static boolean inBattle;
    /**
     * When true, units of type 9 and 15 are neither drawn nor updated, so they cannot be touched
     * either.
     */
    static boolean hideEnemy;            // 是否隐藏特殊单位
    // 玩家和当前战斗目标
    private static GameCanvas2[] combatants = new GameCanvas2[2];
    /**
     * Message drawn twice over the fight; attackHero sets it when an enemy uses a special move.
     */
    static String popupText = "";
    /**
     * Starts as the number of loaded units, including the hero, and drops by one for each enemy
     * beaten; once it is 5 or less, off-screen defeated units get full hp back.
     */
    private static short unitCount = 0;    // 单位总数

    // 单位状态字段
    protected boolean visible; // 是否可见
    /**
     * True until the unit has triggered a dialogue; updateUnits sets it again once the unit leaves
     * the screen, which allows one encounter per visit.
     */
    protected boolean idle;    // 空闲状态
    /**
     * 1 is the hero, 2..13 are enemies, 14 gives the stage's puzzle hint and 15 ends the stage
     * through its dialogue; it also selects the sprite slot drawn for the unit.
     */
    protected byte type;       // 单位类型
    protected byte speedX;
    protected byte speedY;
    /**
     * Column of the sprite sheet: 16 pixels wide per frame on the map and 48 pixels on the fight
     * screen.
     */
    protected byte frame;      // 当前动画帧
    /**
     * 0 down, 1 up, 2 right, 3 left; on the map it also selects the 32-pixel row of the sprite
     * sheet.
     */
    protected byte dir;        // 移动方向
    protected byte state;      // 当前状态
    /**
     * On an enemy, 1 halves its next hit, 2 makes it skip its turn, and 3 blocks its special move
     * for one attack; on the hero, attackHero writes 4 or 5.
     */
    protected byte statusEffect;
    protected byte flag;
    protected short gold;
    /**
     * Counts updateUnits calls: the unit walks while below 100, stands from 100 to 150, and starts
     * again from 0 after 150.
     */
    protected short idleTimer;
    protected short exp;
    protected short attack;
    protected short defense;
    protected short maxHp;
    protected short hp;
    // 世界坐标
    protected short worldX;
    /**
     * World pixel of the top-left corner of the unit's 16x32 map sprite; isBlocked tests tiles
     * against this corner.
     */
    protected short worldY;
    // 屏幕坐标
    protected short screenX;
    /**
     * Screen position, set to world position minus scroll at construction and again at the end of
     * each updateUnits pass; the visibility tests use it.
     */
    protected short screenY;
    // 绘制坐标
    protected short drawX;
    /**
     * Position on the fight screen: the hero starts at x 20 and the enemy at x 107, both at y 94.
     */
    protected short drawY;

    /**
     * Loaded on first use by drawVictory or drawGameOver; drawVictory sets it back to null when it
     * leaves the victory screen.
     */
    static Image winImage;
    static Image failImage;

    // 对话框状态
    private static String[] textLines;
    /**
     * Current dialogue page cut by splitDialogue into pieces of at most 11 characters.
     */
    private static String[] pageLines; // 当前页文字行
    private static short boxX;     // 对话框X坐标
    private static short boxY;     // 对话框Y坐标
    private static short boxWidth; // 对话框宽度
    private static short boxHeight; // 对话框高度
    private static byte pageIndex;  // 当前页索引
    /**
     * First line of pageLines shown in the box; it moves by 2 because a box of height 37 shows
     * lines at y+2 and y+18 only, and a third at y+34 fails the fit test in drawDialogue.
     */
    private static byte linePage;   // 行分页索引
    /**
     * One-element array so that the Hero encounter methods can write a result through it; 1 or 2
     * makes nextDialoguePage start a fight after the dialogue.
     */
    private static byte[] resultFlag = new byte[1];  // 对话结果标志
    /**
     * Index of the speaker name in the table of splitDialogue, or -1 when none matches;
     * drawDialogue draws the avatar only when it equals hero.type.
     */
    private static byte speakerIndex;       // 说话人索引
    /**
     * Set by loadMap and cleared by startStageDialogue, so the opening dialogue of a stage runs
     * once per load.
     */
    private static boolean loadFlag;              // 加载标志
    /**
     * Set after the opening dialogue so that, when it ends, nextDialoguePage follows it with the
     * stage's mission text once.
     */
    private static boolean awaitingTalk;             // 等待对话状态
    private static boolean canPageUp;             // 能否上翻
    private static boolean canPageDown;           // 能否下翻
    private static Image avatarImage;              // 头像

    /**
     * Shared cursor: 1..3 on the fight menu, 0..5 on the main menu and 0..2 on the pause menu,
     * each range held by its own key method.
     */
    static byte menuCursor;
    // 物品栏和道具信息
    static byte[] itemIds;
    /**
     * 1 is the weapon and armour shop, 2 the food shop and 3 the hero's inventory; buildItemList
     * reads it, so it must be set first.
     */
    static byte itemListType;
    static byte itemCursor;
    static byte itemScroll;              // 道具滚动位置
    static byte infoType = 1;            // 显示信息类型(1-物品描述,2-金币不足,3-购买成功,4-装备成功,5-等级不够)
    static String toastContent = ""; // 消息内容
    /**
     * X of the scrolling item description; it moves 2 pixels left per draw and wraps to 176.
     */
    private static short toastOffsetX;//滚动提示
    static byte saveCursor = 0;
    /**
     * Text shown by both drawStory and drawCredits; drawCredits fills it on first use.
     */
    static String[] creditLines;
    /**
     * Top of the story text; drawStory and storyKey move it, and drawCredits sets it to 40.
     */
    static short textY = 88;
    static short textX = 8;
    /**
     * Layout cursor of drawStory in character cells and rows; drawStory sets both back to 0 after
     * each draw.
     */
    static short col = 0;
    static short row = 0;
    /**
     * True while the story scrolls up; drawStory clears it once the last row has risen into the
     * window.
     */
    static boolean moveUpward = true;
    private static Image stageBackground; // 当前关卡背景图
    /**
     * Per-scanline offsets, one for each of the 208 rows, that give the stage wipe its ragged
     * edge.
     */
    private static int[] starX;
    /**
     * Progress of the wipe in pixels; starSpeed adds to it on each call.
     */
    private static int starOffset;
    /**
     * Largest magnitude in starX, so both sets of bars together cover 176 + starWrap pixels.
     */
    private static int starWrap;
    /**
     * +4 while the wipe closes and -4 while it opens onto the new map.
     */
    private static int starSpeed;
    /**
     * Width of the loading bar in pixels; loadSprites(3) adds 5 for each of its 20 images, which
     * gives exactly 100.
     */
    static short loadProgress = 0;
    /**
     * Set by the type 14 dialogue so that nextDialoguePage goes to the puzzle (state 24) instead
     * of the map when the dialogue ends.
     */
    private static boolean pendingVictory = false;   // 胜利后进入拼图
    // 拼图
    private static boolean shuffling = false;
    /**
     * True while a piece is picked; puzzleKey then moves that piece instead of the cursor.
     */
    private static boolean tileSelected;
    private static boolean puzzleSolved;
    /**
     * Deadline in System.currentTimeMillis terms: first the end of the 2-second preview, then the
     * end of the 4-second shuffle, then a 1-second pause after solving.
     */
    private static long puzzleTimer;
    /**
     * Cell index to piece number for the 3x3 grid; the puzzle is solved when cell i holds piece i.
     */
    private static int[] puzzleTiles;
    /**
     * Piece number that acts as the empty cell; only moves into the cell holding this value are
     * allowed.
     */
    private static int blankTile = 6;
    /**
     * Cell of the blank while shuffling and cell of the selected piece during play.
     */
    private static int activeIndex;
    /**
     * Cell under the player's cursor, 0..8 in row-major order.
     */
    private static int cursorIndex;
    private static Image puzzleImage;
    // 静态图片资源
    private static Image[] sprites = new Image[20];
    // 转场动画
    private static Image transImage1;
    private static Image transImage2;

    /**
     * Only game states 20 and 21 show an image, centred on the screen.
     */
    static void drawTransition(Graphics g) {
        // The whole 176x208 screen is cleared to white first, so any state other than 20 and 21
        // shows a blank screen.
        g.setClip(0, 0, 176, 208);
        g.setColor(0xffffff);
        g.fillRect(0, 0, 176, 208);
        if (gameState == 20) {
            g.drawImage(transImage1, 88, 104, Graphics.HCENTER | Graphics.VCENTER);
        } else if (gameState == 21) {
            g.drawImage(transImage2, 88, 104, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    /**
     * Reads /map<stage>.bin: two bytes give the first visible column and row, two give the map
     * size in tiles, and then each cell has four bytes in row-major order. The first byte of a
     * cell is a unit code (0 for none) and the other three are tile layers. Any exception is
     * printed and leaves the fields partly set.
     */
    static void loadMap() {
        try {
            loadFlag = true;
            awaitingTalk = false;
            endFlag = 0;
            // Units of type 9 and 15 are hidden only on the first visit of stage 1 or 5.
            hideEnemy = (stage == 1 || stage == 5) && firstVisit == 1;
            inBattle = true;
            tileMap = null;
            units = null;
            Vector unitsVec = new Vector();

            String resPath = "/map" + stage + ".bin";
            // The absolute path is looked up from the archive root, so the class used for
            // getResourceAsStream does not change which file is found.
            InputStream in = Class.forName("javax.microedition.lcdui.Image").getResourceAsStream(resPath);
            DataInputStream dis = new DataInputStream(in);

            // The stored position becomes the top-left tile of the view, and scrollX and scrollY
            // are that tile times 16.
            minCol = (byte) dis.readUnsignedByte();
            minRow = (byte) dis.readUnsignedByte();
            // 可见区域边界
            maxCol = (byte) (minCol + 11);  // 176/16=11
            scrollX = (short) (minCol * 16);
            maxRow = (byte) (minRow + 13);  // 208/16=13
            scrollY = (short) (minRow * 16);
            // A fresh load starts with no sub-tile shift and ring index 0, so buffer column 0
            // holds minCol when drawStageWipe paints the layers.
            tileOffsetX = tileOffsetY = 0;
            viewOffsetX = viewOffsetY = 0;
            startCol = startRow = 0;

            // 加载地图基本信息
            mapCols = (short) dis.readUnsignedByte();
            mapRows = (short) dis.readUnsignedByte();
            mapWidth = (short) (mapCols * 16);
            mapHeight = (short) (mapRows * 16);

            // 初始化地图数组
            tileMap = new int[mapRows + 1][mapCols + 1];

            // 读取地图数据
            for (byte row = 0; row < mapRows; row++) {
                for (byte col = 0; col < mapCols; col++) {
                    short tile1 = (short) dis.readUnsignedByte();
                    short tile2 = (short) dis.readUnsignedByte();
                    short tile3 = (short) dis.readUnsignedByte();
                    short tile4 = (short) dis.readUnsignedByte();
                    // Packs the layers into one int: bytes 0x01, 0x02, 0x03 give 0x010203, from
                    // which mask 0xff yields layer 3, 0xff00 >> 8 yields 2 and 0xff0000 >> 16
                    // yields 1.
                    tileMap[row][col] = (tile2 << 16) + (tile3 << 8) + tile4;
                    if (tile1 != 0) {
                        // 处理英雄角色
                        if (tile1 >= 0xba && tile1 <= 0xbd) {
                            Hero tempHero = new Hero(tile1, (short) row, (short) col);
                            // Only position and animation fields are copied into an existing hero,
                            // so stats and inventory from earlier stages are kept.
                            if (hero == null) {
                                hero = tempHero;
                            } else {
                                // 保留现有英雄,只更新位置和状态
                                hero.worldX = tempHero.worldX;
                                hero.worldY = tempHero.worldY;
                                hero.screenX = tempHero.screenX;
                                hero.screenY = tempHero.screenY;
                                hero.dir = tempHero.dir;
                                hero.idle = tempHero.idle;
                                hero.visible = tempHero.visible;
                                hero.frame = tempHero.frame;
                                hero.drawX = tempHero.drawX;
                                hero.drawY = tempHero.drawY;
                            }
                            // The same hero object goes into units, so it is sorted, drawn and
                            // moved together with the other units.
                            unitsVec.addElement(hero);
                        } else {
                            // Other codes become ordinary units; for example 0xc3 gives 9 / 4 + 1
                            // = type 3 facing 9 % 4 = 1.
                            unitsVec.addElement(new GameCanvas2(tile1, (short) row, (short) col));
                        }
                    }
                }
            }

            dis.close();
            unitCount = (short) unitsVec.size();
            units = new GameCanvas2[unitsVec.size()];

            // Counts down but writes units[i] from element i, so units keeps the order in which
            // the file was scanned.
            for (int i = units.length; --i >= 0;) {
                GameCanvas2 unit = (GameCanvas2) unitsVec.elementAt(i);
                units[i] = unit;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 渲染地图层
    static void drawMapLayer(Graphics g, int mask, int shift, Image tileset) {
        // 遍历可见区域
        for (short col = (short) minCol; col <= maxCol; col++) {
            // Draws one packed layer, chosen by mask and shift, for every visible cell; a tile
            // number t is taken from a tileset 20 tiles wide at column t % 20 and row t / 20. Tile
            // 45 gives column 5 and row 2, so the tileset is drawn 80 and 32 pixels up-left of the
            // cell and clipped to it. Zero tiles are skipped, which lets lower layers show
            // through.
            for (short row = (short) minRow; row <= maxRow; row++) {
                try {
                    // 获取图块信息
                    short tileData = (short) ((tileMap[row][col] & mask) >> shift);
                    if (tileData != 0) {
                        // 计算切片坐标
                        short tileCol = (short) (tileData % 20);
                        short tileRow = (short) (tileData / 20);

                        // 计算屏幕坐标
                        short dx = (short) (((col - minCol) * 16) + tileOffsetX);
                        short dy = (short) (((row - minRow) * 16) + tileOffsetY);

                        short x = (short) (dx - tileCol * 16);
                        short y = (short) (dy - tileRow * 16);
                        // Clipping to the 16x16 cell is what turns a draw of the whole tileset
                        // into a draw of one tile.
                        g.setClip(dx, dy, 16, 16);

                        // 绘制切片
                        if (tileset != null) {
                            g.drawImage(tileset, x, y, Graphics.LEFT | Graphics.TOP);
                        } else {
                            // With no tileset given, the map image in sprite slot 0 is used.
                            g.drawImage(sprites[0], x, y, Graphics.LEFT | Graphics.TOP);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        if (tileset == null) {
            g.setClip(0, 208, 176, 0);
            g.setColor(0x000000);
            g.fillRect(0, 208, 176, 0);
        }
    }

    // 将地图缓冲渲染到屏幕
    static void drawMapBuffer(Graphics g) {
        // Unrolls the ring buffer: buffer column startCol and row startRow hold the top-left
        // visible tile, so the buffer is drawn in four clipped quadrants. With startCol 3 and
        // viewOffsetX 4, gap1 = 9 * 16 - 4 = 140 and dx1 = -52: the screen strip 0..139 shows
        // buffer x 52..191, and the strip from 140 shows buffer x 0 onward. Rows are split the
        // same way at gap2.
        int gap1 = (12 - startCol) * 16 - viewOffsetX;
        int gap2 = (14 - startRow) * 16 - viewOffsetY;
        int dx1 = 0 - (startCol * 16 + viewOffsetX);
        int dy2 = 0 - (startRow * 16 + viewOffsetY);
        g.setClip(gap1, 0, 176 - gap1, gap2);
        g.drawImage(mapBuffer, gap1, dy2, Graphics.LEFT | Graphics.TOP);
        g.setClip(0, 0, gap1, gap2);
        g.drawImage(mapBuffer, dx1, dy2, Graphics.LEFT | Graphics.TOP);
        g.setClip(0, gap2, gap1, 208 - gap2);
        g.drawImage(mapBuffer, dx1, gap2, Graphics.LEFT | Graphics.TOP);
        g.setClip(gap1, gap2, 176 - gap1, 208 - gap2);
        g.drawImage(mapBuffer, gap1, gap2, Graphics.LEFT | Graphics.TOP);
    }

    // 游戏单位构造方法
    GameCanvas2(short type, short row, short col) {
        // Boss rows hold attack min, attack max, defense, hp, exp, gold; the normal rows store
        // gold before exp. Row 0 is zeros and row stage is used, so stage must be 1..6 wherever
        // these tables are read.
        short[][] bossStats = new short[][]{
            {0, 0, 0, 0, 0, 0, },
            {0x50, 0x51, 15, 150, 70, 80},
            {0x64, 0x65, 20, 160, 75, 85},
            {0x78, 0x79, 30, 180, 80, 90},
            {0x96, 0x97, 40, 190, 85, 95},
            {0xb4, 0xb5, 50, 200, 90, 100},
            {0x5a, 0x5b, 50, 300, 100, 1000},
        };

        short[][] normal = new short[][]{
            {0, 0, 0, 0, 0, 0, },
            {25, 35, 5, 80, 40, 30},
            {30, 40, 6, 90, 42, 35},
            {35, 45, 10, 100, 45, 40},
            {40, 50, 12, 110, 47, 45},
            {45, 55, 15, 120, 49, 50},
            {50, 60, 20, 130, 52, 60},
        };
        // Splits the unit code into a facing and a type: dir = (code - 0xba) % 4 and type = (code
        // - 0xba) / 4 + 1.
        dir = (byte) (type - 0xba - (byte) ((type - 0xba) / 4 * 4));
        this.type = (byte) ((type - 0xba) / 4 + 1);
        frame = 1;
        visible = true;
        idle = true;

        // The hero's starting stats; drawX 20 and drawY 94 place it on the fight screen.
        if (this.type == 1) {
            attack = 30;
            defense = 10;
            hp = 100;
            maxHp = 100;
            gold = 3000;
            exp = 0;
            drawX = 20;
            drawY = 94;
            speedY = speedX = 4;
        } else if (this.type >= 2 && this.type <= 13) {
            // Attack is min + |nextInt % (max - min)|, a value in min..max-1; stage 1 gives 25 +
            // 0..9, so 25..34.
            attack = (short) (Math.abs(random.nextInt() % (normal[stage][1] - normal[stage][0])) + normal[stage][0]);
            defense = normal[stage][2];
            hp = maxHp = normal[stage][3];
            gold = normal[stage][4];
            exp = normal[stage][5];
            drawX = 107;
            drawY = 94;
            speedY = speedX = 4;
            // Each boss type gets bossStats row type - 7 (8 gives row 1, 13 gives row 6) only in
            // its own stage; elsewhere it keeps the stage's normal stats.
            if (this.type == 8 && stage == 2) {
                attack = (short) (Math.abs(random.nextInt() % (bossStats[this.type - 7][1] - bossStats[this.type - 7][0])) + bossStats[this.type - 7][0]);
                defense = bossStats[this.type - 7][2];
                hp = maxHp = bossStats[this.type - 7][3];
                exp = bossStats[this.type - 7][4];
                gold = bossStats[this.type - 7][5];
            } else if (this.type == 9 && stage == 5) {
                attack = (short) (Math.abs(random.nextInt() % (bossStats[this.type - 7][1] - bossStats[this.type - 7][0])) + bossStats[this.type - 7][0]);
                defense = bossStats[this.type - 7][2];
                hp = maxHp = bossStats[this.type - 7][3];
                exp = bossStats[this.type - 7][4];
                gold = bossStats[this.type - 7][5];
            } else if (this.type == 10 && stage == 3) {
                attack = (short) (Math.abs(random.nextInt() % (bossStats[this.type - 7][1] - bossStats[this.type - 7][0])) + bossStats[this.type - 7][0]);
                defense = bossStats[this.type - 7][2];
                hp = maxHp = bossStats[this.type - 7][3];
                exp = bossStats[this.type - 7][4];
                gold = bossStats[this.type - 7][5];
            } else if (this.type == 11 && stage == 4) {
                attack = (short) (Math.abs(random.nextInt() % (bossStats[this.type - 7][1] - bossStats[this.type - 7][0])) + bossStats[this.type - 7][0]);
                defense = bossStats[this.type - 7][2];
                hp = maxHp = bossStats[this.type - 7][3];
                exp = bossStats[this.type - 7][4];
                gold = bossStats[this.type - 7][5];
            } else if (this.type == 12 && stage == 6) {
                attack = (short) (Math.abs(random.nextInt() % (bossStats[this.type - 7][1] - bossStats[this.type - 7][0])) + bossStats[this.type - 7][0]);
                defense = bossStats[this.type - 7][2];
                hp = maxHp = bossStats[this.type - 7][3];
                exp = bossStats[this.type - 7][4];
                gold = bossStats[this.type - 7][5];
            } else if (this.type == 13) {
                attack = (short) (Math.abs(random.nextInt() % (bossStats[this.type - 7][1] - bossStats[this.type - 7][0])) + bossStats[this.type - 7][0]);
                defense = bossStats[this.type - 7][2];
                hp = maxHp = bossStats[this.type - 7][3];
                exp = bossStats[this.type - 7][4];
                gold = bossStats[this.type - 7][5];
            }
        } else {
            hp = maxHp = 10000;
            speedY = speedX = 2;
        }

        // Converts the tile position to pixels; screen position is relative to the scroll set by
        // loadMap just before.
        this.worldX = (short) (col * 16);
        this.worldY = (short) (row * 16);
        this.screenX = (short) (this.worldX - scrollX);
        this.screenY = (short) (this.worldY - scrollY);
    }

    // 按深度排序可见单位
    static void sortUnits() {
        // Passes over 0..j-1 swap neighbours so that the larger screenY comes first, but only
        // while units[j] lies on the 176x208 screen; drawUnits then draws from the end, so lower
        // units are painted over higher ones.
        for (int i = units.length, j; (j = (byte) (i - 1)) > 0; i = j) {
            for (byte i1 = 0; i1 < j; i1++) {
                if ((units[j].screenX + 16 > 0) && (units[j].screenX < 176) && (units[j].screenY + 32 > 0) && (units[j].screenY < 208) && (units[i1].screenY < units[i1 + 1].screenY)) {
                    GameCanvas2 temp = units[i1];
                    units[i1] = units[i1 + 1];
                    units[i1 + 1] = temp;
                }
            }
        }
    }

    /**
     * Runs from the last unit to the first and draws each unit that is on screen and alive,
     * skipping types 9 and 15 while hideEnemy is set.
     */
    static void drawUnits(Graphics g) {
        for (int i = units.length, j; (j = (byte) (i - 1)) >= 0; i = j) {
            if ((units[j].screenX + 16 > 0) && (units[j].screenX < 176) && (units[j].screenY + 32 > 0) && (units[j].screenY < 208) && (units[j].hp > 0) && (units[j].type != 0xf || !hideEnemy) && (units[j].type != 0x9 || !hideEnemy)) {
                g.setClip(units[j].screenX, units[j].screenY, 16, 32);
                // The frame picks the 16-pixel column and dir the 32-pixel row of the sheet in the
                // unit type's slot.
                g.drawImage(sprites[units[j].type], units[j].screenX - units[j].frame * 16, units[j].screenY - units[j].dir * 32, Graphics.LEFT | Graphics.TOP);
            }
        }
    }

    static void drawCombat(Graphics g) {
        g.setClip(0, 0, 176, 208);
        // Both fight backgrounds come from slot 0; nextDialoguePage sets menuPage to 1 or 2 at
        // random.
        switch (menuPage) {
            case 1:
                g.drawImage(sprites[0], 0, 0, Graphics.LEFT | Graphics.TOP);
                break;
            case 2:
                g.drawImage(sprites[0], 0, 0, Graphics.LEFT | Graphics.TOP);
                break;
        }

        g.setColor(0, 0, 255);
        // Highlight square around the selected fight icon; the three icons sit 22 pixels apart at
        // x 59, 81 and 103.
        switch (menuCursor) {
            case 1:
                g.drawRect(59, 8, 17, 17);
                g.drawRect(60, 9, 15, 15);
                break;
            case 2:
                g.drawRect(81, 8, 17, 17);
                g.drawRect(82, 9, 15, 15);
                break;
            case 3:
                g.drawRect(103, 8, 17, 17);
                g.drawRect(104, 9, 15, 15);
                break;
        }

        g.setClip(0, 0, 176, 208);
        // 血条显示
        short hp1 = (short) (hero.hp * 100 / hero.maxHp * 71 / 100);
        if (hp1 > 71) {
            hp1 = 71;
        }
        g.setColor(255, 0, 0);
        g.drawLine(9, 204, 9 + hp1, 204);
        g.drawLine(9, 205, 9 + hp1, 205);
        // The enemy bar grows leftward from x 168 and is held at zero, so an hp below zero draws
        // no bar.
        short hp2 = (short) (combatants[1].hp * 100 / combatants[1].maxHp * 71 / 100);
        if (hp2 < 0) {
            hp2 = 0;
        }
        g.drawLine(168 - hp2, 204, 168, 204);
        g.drawLine(168 - hp2, 205, 168, 205);
        g.setColor(255, 0, 0);
        // Drawn twice one pixel apart for a bolder line.
        g.drawString(popupText, 88, 52, Graphics.HCENTER | Graphics.TOP);
        g.drawString(popupText, 88, 53, Graphics.HCENTER | Graphics.TOP);
        // Turn marker taken from the item sheet: icon 0 over the hero on its turn, the icon 256
        // pixels into the sheet over the enemy on its turn.
        if (combatPhase == 0) {
            g.setClip(hero.drawX + 16, hero.drawY - 30, 16, 16);
            g.drawImage(sprites[17], hero.drawX + 16, hero.drawY - 30, Graphics.LEFT | Graphics.TOP);
        } else if (combatPhase == 1) {
            g.setClip(combatants[1].drawX + 16, combatants[1].drawY - 30, 16, 16);
            g.drawImage(sprites[17], combatants[1].drawX + 16 - 256, combatants[1].drawY - 30, Graphics.LEFT | Graphics.TOP);
        }
        // 绘制人物
        g.setClip(hero.drawX, hero.drawY, 48, 32);
        if (hero.mainItem >= 1 && hero.mainItem <= 4) {
            g.drawImage(sprites[14], hero.drawX - hero.frame * 48, hero.drawY, Graphics.LEFT | Graphics.TOP);
        } else if (hero.mainItem >= 5 && hero.mainItem <= 8) {
            g.drawImage(sprites[15], hero.drawX - hero.frame * 48, hero.drawY, Graphics.LEFT | Graphics.TOP);
        } else {
            g.drawImage(sprites[1], hero.drawX - hero.frame * 48, hero.drawY, Graphics.LEFT | Graphics.TOP);
        }
        // 敌人精灵
        g.setClip(combatants[1].drawX, combatants[1].drawY, 48, 32);
        g.drawImage(sprites[combatants[1].type], combatants[1].drawX - combatants[1].frame * 48, combatants[1].drawY, Graphics.LEFT | Graphics.TOP);
        // 头像
        g.setClip(10, 169, 24, 24);
        // Portraits are 24 pixels wide and are chosen by type - 1, the hero's and the opponent's
        // from the same sheet.
        g.drawImage(sprites[16], 10 - (hero.type - 1) * 24, 169, Graphics.LEFT | Graphics.TOP);
        g.setClip(146, 169, 24, 24);
        g.drawImage(sprites[16], 146 - (combatants[1].type - 1) * 24, 169, Graphics.LEFT | Graphics.TOP);
        // 主手副手
        g.setClip(35, 169, 16, 16);
        g.drawImage(sprites[17], 35 - hero.mainItem * 16, 169, Graphics.LEFT | Graphics.TOP);
        g.setClip(35, 186, 16, 16);
        g.drawImage(sprites[17], 35 - hero.sideItem * 16, 186, Graphics.LEFT | Graphics.TOP);
        // Bonus per item number shown next to the stats; the same table serves both slots, so
        // armour 10, 11 and 12 adds 10, 15 and 20. Attack 30 with item 2 shows 50.
        short[] bonusItemAttack = {0, 15, 20, 25, 30, 15, 15, 25, 35, 0, 10, 15, 20};
        drawNumber(g, hero.attack + bonusItemAttack[hero.mainItem], 55, 175);
        drawNumber(g, hero.defense + bonusItemAttack[hero.sideItem], 55, 193);
        drawNumber(g, combatants[1].attack, 128, 175);
        drawNumber(g, combatants[1].defense, 128, 193);
    }

    /**
     * Each call updates every unit, last to first: on-screen living non-hero units wander, and
     * touching the hero starts a dialogue chosen by type. Units off screen are made idle again and
     * may revive. All screen positions are refreshed at the end of each iteration, which updates
     * the hero's too.
     */
    static void updateUnits() throws Exception {
        // 遍历所有单位进行更新
        for (int i = units.length, j; (j = (byte) (i - 1)) >= 0; i = j) {
            // 只处理可见的单位
            if ((units[j].screenX + 16 > 0) && (units[j].screenX < 176) && (units[j].screenY + 32 > 0) && (units[j].screenY < 208)) {
                // The hero moves by key input elsewhere, and defeated units stand still until they
                // are revived.
                if (units[j].type != 1 && units[j].hp > 0) {
                    // Hidden units skip the screen-position refresh below as well, so their
                    // screenX and screenY keep their old values.
                    if (units[j].type == 0xf && hideEnemy || units[j].type == 0x9 && hideEnemy) {
                        continue;
                    }

                    // 更新闲置计时器
                    units[j].idleTimer++;
                    // With 0..99 the unit walks, from 100 to 150 it stands on frame 1, and at 151
                    // the timer goes back to 0.
                    if (units[j].idleTimer < 100) {
                        // 随机移动
                        units[j].stepUnit(units[j].dir);
                        // 3%几率改变方向
                        if (Math.abs(random.nextInt() % 100) < 3) {
                            // A new random direction 0..3 may be the same one, and stepUnit also
                            // turns the unit when it is blocked.
                            units[j].dir = (byte) Math.abs(random.nextInt() % 4);
                        }
                    } else if (units[j].idleTimer > 150) {
                        units[j].idleTimer = 0;
                    } else {
                        units[j].frame = 1;  // 停止动画
                    }

                    // 碰撞检测
                    if ((Math.abs(units[j].worldX - hero.worldX) <= 16) && (Math.abs(units[j].worldY - hero.worldY) <= 16)) {
                        // Overlap means both axes within 16 pixels; full hp is restored on each
                        // touching call, so every fight starts at full strength.
                        units[j].hp = units[j].maxHp;
                        // 触发特殊事件
                        switch (units[j].type) {
                            // Types 8 to 12 are bosses only in their own stage (8 in 2, 9 in 5, 10
                            // in 3, 11 in 4, 12 in 6): there they get their own dialogue and
                            // resultFlag 2, which always leads to a fight; in any other stage they
                            // go through engageUnit like normal enemies.
                            case 8: {
                                if (stage == 2) {
                                    if (units[j].idle) {
                                        textLines = Hero.tianjiInterrogation();
                                        showDialogue((short) 37);
                                        combatants[1] = units[j];                // 设置当前战斗单位
                                        units[j].idle = false;
                                        resultFlag[0] = 2;
                                        gameState = 4;
                                    }
                                    break;
                                }
                                engageUnit(units[j]);
                                break;
                            }
                            case 9: {
                                if (stage == 5) {
                                    if (units[j].idle) {
                                        textLines = Hero.tianjiInterrogation();
                                        showDialogue((short) 37);
                                        combatants[1] = units[j];                // 设置当前战斗单位
                                        units[j].idle = false;
                                        resultFlag[0] = 2;
                                        gameState = 4;
                                    }
                                    break;
                                }
                                engageUnit(units[j]);
                                break;
                            }
                            case 10: {
                                if (stage == 3) {
                                    if (units[j].idle) {
                                        textLines = Hero.kuaitouChallenge();
                                        showDialogue((short) 37);
                                        combatants[1] = units[j];                // 设置当前战斗单位
                                        units[j].idle = false;
                                        resultFlag[0] = 2;
                                        gameState = 4;
                                    }
                                    break;
                                }
                                engageUnit(units[j]);
                                break;
                            }
                            case 11: {
                                if (stage == 4) {
                                    if (units[j].idle) {
                                        textLines = Hero.fatGuyChallenge();
                                        showDialogue((short) 37);
                                        combatants[1] = units[j];                // 设置当前战斗单位
                                        units[j].idle = false;
                                        resultFlag[0] = 2;
                                        gameState = 4;
                                    }
                                    break;
                                }
                                engageUnit(units[j]);
                                break;
                            }
                            case 12: {
                                if (stage == 6) {
                                    if (units[j].idle) {
                                        textLines = Hero.leiBaChallenge();
                                        showDialogue((short) 37);
                                        combatants[1] = units[j];                // 设置当前战斗单位
                                        units[j].idle = false;
                                        resultFlag[0] = 2;
                                        gameState = 4;
                                    }
                                    break;
                                }
                                engageUnit(units[j]);
                                break;
                            }
                            case 13: {
                                // Type 13 uses its boss dialogue in every stage; the idle test
                                // means it speaks only once until it leaves the screen.
                                if (units[j].idle) {
                                    textLines = Hero.arrestDialog();
                                    showDialogue((short) 37);
                                    combatants[1] = units[j];                // 设置当前战斗单位
                                    units[j].idle = false;
                                    resultFlag[0] = 2;
                                    gameState = 4;
                                }
                                break;
                            }
                            // Type 14 gives a hint chosen by stage and sets pendingVictory; it
                            // does not touch resultFlag or combatants.
                            case 14: {
                                if (units[j].idle) {
                                    switch (stage) {
                                        case 1:
                                            textLines = Hero.puzzleHint1();
                                            break;
                                        case 2:
                                            textLines = Hero.puzzleHint2();
                                            break;
                                        case 3:
                                            textLines = Hero.puzzleHint3();
                                            break;
                                        case 4:
                                            textLines = Hero.puzzleHint4();
                                            break;
                                        case 5:
                                            textLines = Hero.puzzleHint5();
                                            break;
                                        case 6:
                                            textLines = Hero.puzzleHint6();
                                            break;
                                    }
                                    showDialogue((short) 37);
                                    units[j].idle = false;
                                    gameState = 4;
                                    pendingVictory = true;  // 对话结束后进入拼图
                                }
                                break;
                            }
                            // Type 15 sets endFlag 1, so the end of its dialogue leads to
                            // loadSprites(5).
                            case 15: {
                                if (units[j].idle) {
                                    textLines = Hero.informantDialog();
                                    showDialogue((short) 37);
                                    endFlag = 1;
                                    units[j].idle = false;
                                    gameState = 4;
                                }
                                break;
                            }
                            // Types 2..7, and 13 and 14 aside, any other type with hp left comes
                            // here.
                            default: { // 其他普通敌人
                                engageUnit(units[j]);
                            }
                        }
                    }
                }
            } else {
                // 离开屏幕范围，重置状态
                units[j].idle = true;
                // Revival happens only once 5 or fewer units are counted, so a map with many
                // enemies does not refill while it is being cleared.
                if (unitCount <= 5 && units[j].hp <= 0) {
                    units[j].hp = units[j].maxHp;
                }
            }
            // Every unit's screen position is recomputed from the current scroll, including the
            // hero's after scrollMap moved the view.
            units[j].screenX = (short) (units[j].worldX - scrollX);
            units[j].screenY = (short) (units[j].worldY - scrollY);
        }
    }

    /**
     * Only an idle unit opens a dialogue; the text depends on the stage (1, 5 or any other), and
     * the Hero method gets random and resultFlag so it can choose whether a fight follows.
     */
    private static void engageUnit(GameCanvas2 unit) throws Exception {
        if (stage == 1 && unit.idle) {
            textLines = Hero.policeEncounter(random, resultFlag, unit);
            showDialogue((short) 37);
            gameState = 4;
        } else if (stage == 5 && unit.idle) {
            textLines = Hero.gangEncounter(random, resultFlag, unit);
            showDialogue((short) 37);
            gameState = 4;
        } else if (unit.idle) {
            textLines = Hero.thugEncounter(random, resultFlag, unit);
            showDialogue((short) 37);
            gameState = 4;
        }
        // resultFlag[0] is read whether or not a dialogue was opened on this call, and value 1
        // makes this unit the opponent.
        if (resultFlag[0] == 1) {
            combatants[1] = unit;
        }
        // Clearing idle stops a new dialogue on each call while the units keep touching.
        unit.idle = false;  // 重置闲置状态
    }

    // 向上走到商店图块时打开商店
    private static void onTileEvent(short type1, short type2) {
        // Called only for the hero from isBlocked, so a shop opens when the hero walks up into a
        // blocking tile whose value is 10 (weapons) or 7 (food) on either of the two lower layers;
        // the list type is set before buildItemList reads it.
        if (((type1 == 10) || (type2 == 10)) && hero.dir == 1) {
            itemCursor = 0;
            itemScroll = 0;
            itemListType = 1;
        } else if (((type1 == 7) || (type2 == 7)) && hero.dir == 1) {
            itemCursor = 0;
            itemScroll = 0;
            itemListType = 2;
        } else {
            return;
        }
        buildItemList();
        subState = 2;
        gameState = 6;
    }

    /**
     * Tests only when the unit is aligned to the 16-pixel grid on the axis of movement; between
     * grid lines it returns false, so a step once begun goes on to the next line. A tile blocks
     * when either of the two lower layers is in 0x01..0x81 or is one of the listed codes; the
     * third layer never blocks.
     */
    private boolean isBlocked(int dir) {
        switch (dir) {
            case 0: // downward
                // The map edge is tested first: 32 pixels from the bottom for the 32-pixel-tall
                // sprite.
                if (worldY >= mapHeight - 32) return true;
                // Downward, the row under the feet is (worldY + 32) / 16 and both columns the
                // sprite covers are tested: worldX 40, worldY 64 gives row 6 with columns 55 / 16
                // = 3 and 40 / 16 = 2.
                if ((worldY % 16) == 0) {
                    // The byte cast means column indices above 127 wrap to negative values.
                    short c1 = (short) (byte) ((worldX + 16 - 1) / 16);
                    short r1 = (short) (byte) ((worldY + 32) / 16);
                    short h1 = (short) (tileMap[r1][c1] & 0x000000ff);
                    short l1 = (short) ((tileMap[r1][c1] & 0x0000ff00) >> 8);
                    // The hero hitting a blocking tile also gets a chance at a shop through
                    // onTileEvent before the move is refused.
                    if ((h1 >= 0x01 && h1 <= 0x81) || (l1 >= 0x01 && l1 <= 0x81) || h1 == 0x9d || h1 == 0x9e || h1 == 0xa1 || h1 == 0xa2 || h1 == 0xa5 || h1 == 0xa6 || (h1 >= 0xaa && h1 <= 0xae) || l1 == 0x9d || l1 == 0x9e || l1 == 0xa1 || l1 == 0xa2 || l1 == 0xa5 || l1 == 0xa6 || (l1 >= 0xaa && l1 <= 0xae)) {
                        if (type == 1) {
                            onTileEvent(h1, l1);
                        }
                        return true;
                    }
                    short c2 = (short) (byte) (worldX / 16);
                    short r2 = (short) (byte) ((worldY + 32) / 16);
                    short h2 = (short) (tileMap[r2][c2] & 0x000000ff);
                    short l2 = (short) ((tileMap[r2][c2] & 0x0000ff00) >> 8);
                    if ((h2 >= 0x01 && h2 <= 0x81) || (l2 >= 0x01 && l2 <= 0x81) || h2 == 0x9d || h2 == 0x9e || h2 == 0xa1 || h2 == 0xa2 || h2 == 0xa5 || h2 == 0xa6 || (h2 >= 0xaa && h2 <= 0xae) || l2 == 0x9d || l2 == 0x9e || l2 == 0xa1 || l2 == 0xa2 || l2 == 0xa5 || l2 == 0xa6 || (l2 >= 0xaa && l2 <= 0xae)) {
                        if (type == 1) {
                            onTileEvent(h2, l2);
                        }
                        return true;
                    }
                }
                return false;
            case 1: // upward
                // Upward, the tested row is (worldY + 15) / 16, which for an aligned worldY is the
                // row holding the top of the sprite.
                if (worldY <= 0) return true;
                if ((worldY % 16) == 0) {
                    short c1 = (short) (byte) ((worldX + 16 - 1) / 16);
                    short r1 = (short) (byte) ((worldY + 16 - 1) / 16);
                    short h1 = (short) (tileMap[r1][c1] & 0x000000ff);
                    short l1 = (short) ((tileMap[r1][c1] & 0x0000ff00) >> 8);
                    if ((h1 >= 0x01 && h1 <= 0x81) || (l1 >= 0x01 && l1 <= 0x81) || (h1 == 0x9d) || (h1 == 0x9e) || (h1 == 0xa1) || (h1 == 0xa2) || (h1 == 0xa5) || (h1 == 0xa6) || (h1 >= 0xaa && h1 <= 0xae) || (l1 == 0x9d) || (l1 == 0x9e) || (l1 == 0xa1) || (l1 == 0xa2) || (l1 == 0xa5) || (l1 == 0xa6) || (l1 >= 0xaa && l1 <= 0xae)) {
                        if (type == 1) {
                            onTileEvent(h1, l1);
                        }
                        return true;
                    }
                    short c2 = (short) (byte) (worldX / 16);
                    short r2 = (short) (byte) ((worldY + 16 - 1) / 16);
                    short h2 = (short) (tileMap[r2][c2] & 0x000000ff);
                    short l2 = (short) ((tileMap[r2][c2] & 0x0000ff00) >> 8);
                    if ((h2 >= 0x01 && h2 <= 0x81) || (l2 >= 0x01 && l2 <= 0x81) || (h2 == 0x9d) || (h2 == 0x9e) || (h2 == 0xa1) || (h2 == 0xa2) || (h2 == 0xa5) || (h2 == 0xa6) || (h2 >= 0xaa && h2 <= 0xae) || (l2 == 0x9d) || (l2 == 0x9e) || (l2 == 0xa1) || (l2 == 0xa2) || (l2 == 0xa5) || (l2 == 0xa6) || (l2 >= 0xaa && l2 <= 0xae)) {
                        if (type == 1) {
                            onTileEvent(h2, l2);
                        }
                        return true;
                    }
                }
                return false;
            case 2: // rightward
                // Rightward, the sprite is 16 pixels wide, so it stops when its right edge reaches
                // mapWidth.
                if (worldX >= mapWidth - 16) return true;
                if ((worldX % 16) == 0) {
                    // Looks one step ahead of the right edge: worldX 32 with speed 4 gives column
                    // 52 / 16 = 3.
                    short c1 = (short) (byte) ((worldX + 16 + speedX) / 16);
                    // The two tested rows, (worldY + 31) / 16 and (worldY + 16) / 16, both fall in
                    // the lower half of the 32-pixel sprite.
                    short r1 = (short) ((worldY + 32 - 1) / 16);
                    short h1 = (short) (tileMap[r1][c1] & 0x000000ff);
                    short l1 = (short) ((tileMap[r1][c1] & 0x0000ff00) >> 8);
                    if ((h1 >= 0x01 && h1 <= 0x81) || (l1 >= 0x01 && l1 <= 0x81) || (h1 == 0x9d) || (h1 == 0x9e) || (h1 == 0xa1) || (h1 == 0xa2) || (h1 == 0xa5) || (h1 == 0xa6) || (h1 >= 0xaa && h1 <= 0xae) || (l1 == 0x9d) || (l1 == 0x9e) || (l1 == 0xa1) || (l1 == 0xa2) || (l1 == 0xa5) || (l1 == 0xa6) || (l1 >= 0xaa && l1 <= 0xae)) {
                        if (type == 1) {
                            onTileEvent(h1, l1);
                        }
                        return true;
                    }
                    short c2 = c1;
                    short r2 = (short) ((worldY + 16) / 16);
                    short h2 = (short) (tileMap[r2][c2] & 0x000000ff);
                    short l2 = (short) ((tileMap[r2][c2] & 0x0000ff00) >> 8);
                    if ((h2 >= 0x01 && h2 <= 0x81) || (l2 >= 0x01 && l2 <= 0x81) || (h2 == 0x9d) || (h2 == 0x9e) || (h2 == 0xa1) || (h2 == 0xa2) || (h2 == 0xa5) || (h2 == 0xa6) || (h2 >= 0xaa && h2 <= 0xae) || (l2 == 0x9d) || (l2 == 0x9e) || (l2 == 0xa1) || (l2 == 0xa2) || (l2 == 0xa5) || (l2 == 0xa6) || (l2 >= 0xaa && l2 <= 0xae)) {
                        if (type == 1) {
                            onTileEvent(h2, l2);
                        }
                        return true;
                    }
                }
                return false;
            case 3: // leftward
                // Leftward, the tested column is the one one step ahead: worldX 32 with speed 4
                // gives 28 / 16 = 1.
                if (worldX <= 0) return true;
                if ((worldX % 16) == 0) {
                    short c1 = (short) ((worldX - speedX) / 16);
                    short r1 = (short) ((worldY + 32 - 1) / 16);
                    short h1 = (short) (tileMap[r1][c1] & 0x000000ff);
                    short l1 = (short) ((tileMap[r1][c1] & 0x0000ff00) >> 8);
                    if ((h1 >= 0x01 && h1 <= 0x81) || (l1 >= 0x01 && l1 <= 0x81) || (h1 == 0x9d) || (h1 == 0x9e) || (h1 == 0xa1) || (h1 == 0xa2) || (h1 == 0xa5) || (h1 == 0xa6) || (h1 >= 0xaa && h1 <= 0xae) || (l1 == 0x9d) || (l1 == 0x9e) || (l1 == 0xa1) || (l1 == 0xa2) || (l1 == 0xa5) || (l1 == 0xa6) || (l1 >= 0xaa && l1 <= 0xae)) {
                        if (type == 1) {
                            onTileEvent(h1, l1);
                        }
                        return true;
                    }
                    // The second tested row is the upper row of the sprite's lower half, in the
                    // same column.
                    short r2 = (short) ((worldY + 16) / 16);
                    short h2 = (short) (tileMap[r2][c1] & 0x000000ff);
                    short l2 = (short) ((tileMap[r2][c1] & 0x0000ff00) >> 8);
                    if ((h2 >= 0x01 && h2 <= 0x81) || (l2 >= 0x01 && l2 <= 0x81) || (h2 == 0x9d) || (h2 == 0x9e) || (h2 == 0xa1) || (h2 == 0xa2) || (h2 == 0xa5) || (h2 == 0xa6) || (h2 >= 0xaa && h2 <= 0xae) || (l2 == 0x9d) || (l2 == 0x9e) || (l2 == 0xa1) || (l2 == 0xa2) || (l2 == 0xa5) || (l2 == 0xa6) || (l2 >= 0xaa && l2 <= 0xae)) {
                        if (type == 1) {
                            onTileEvent(h2, l2);
                        }
                        return true;
                    }
                }
                return false;
            default:
                return false;
        }
    }

    /**
     * Each call sets the facing, cycles the walk frame 2, 1, 0, 2 and then moves one speed step
     * unless blocked. A blocked non-hero unit picks one of the other three directions at random.
     * The hero scrolls the map instead of walking further once it is 80 pixels or more into the
     * screen and the view is not yet at the map edge.
     */
    public final void stepUnit(int d) {
        switch (d) {
            case 0:
                dir = 0;
                // frame 0 wraps to 2, so the walk cycle is 2, 1, 0.
                frame = (byte) (frame == 0 ? 2 : frame - 1);
                if (isBlocked(0)) {
                    // The array lists the three directions other than down; its index comes from
                    // |nextInt % 3|.
                    if (type != 1) dir = new byte[]{3, 1, 2}[Math.abs(random.nextInt() % 3)];
                    return;
                }
                // Steps of 4 divide 16, so scrollY lands exactly on mapHeight - 208 and the !=
                // test stops scrolling there.
                if (scrollY + 208 != mapHeight && worldY - scrollY >= 80 && type == 1) this.scrollMap(0, this.speedY);
                else worldY += this.speedY;
                return;
            case 1:
                dir = 1;
                frame = (byte) (frame == 0 ? 2 : frame - 1);
                if (isBlocked(1)) {
                    if (type != 1) dir = new byte[]{0, 3, 2}[Math.abs(random.nextInt() % 3)];
                    return;
                }
                // Scrolling up needs the view not at the top and the hero within 80 pixels of the
                // screen's top.
                if (scrollY != 0 && worldY - scrollY <= 80 && type == 1) this.scrollMap(0, -this.speedY);
                else worldY -= this.speedY;
                return;
            case 2:
                dir = 2;
                frame = (byte) (frame == 0 ? 2 : frame - 1);
                if (isBlocked(2)) {
                    if (type != 1) dir = new byte[]{0, 1, 3}[Math.abs(random.nextInt() % 3)];
                    return;
                }
                // Same rule on the x axis: the view stops when its right edge equals mapWidth.
                if (scrollX + 176 != mapWidth && worldX - scrollX >= 80 && type == 1) this.scrollMap(this.speedX, 0);
                else worldX += this.speedX;
                return;
            case 3:
                dir = 3;
                frame = (byte) (frame == 0 ? 2 : frame - 1);
                if (isBlocked(3)) {
                    if (type != 1) dir = new byte[]{0, 1, 2}[Math.abs(random.nextInt() % 3)];
                    return;
                }
                if (scrollX != 0 && worldX - scrollX <= 80 && type == 1) this.scrollMap(-this.speedX, 0);
                else worldX -= this.speedX;
                return;
        }
    }

    // 滚动地图并在缓冲区补画新露出的行列
    private void scrollMap(int dx, int dy) {
        // The hero moves with the view, so its screen position stays fixed while the map scrolls
        // under it.
        worldX += dx;
        worldY += dy;

        try {
            // Moving up: the test runs on scrollY before the step, so leaving a tile-aligned
            // position exposes row (scrollY + dy) / 16; scrollY 64 with dy -4 gives row 3. That
            // row is painted into the ring slot before the old top, which becomes the new
            // startRow.
            if (dy < 0) {
                // avatar moves upward
                viewOffsetY += dy;
                // Only layers 1 and 2 are repainted here, from the tileset in slot 0; layer 3 is
                // drawn only by drawMapLayer.
                if (scrollY % 16 == 0) {
                    minRow = (byte) ((scrollY + dy) / 16);
                    minCol = (byte) (scrollX / 16);
                    viewOffsetY = (short) ((scrollY + dy) % 16);
                    // (13 + startRow) % 14 steps the ring back by one with wrap, so 0 becomes 13.
                    startRow = (byte) ((13 + startRow) % 14);
                    for (byte col = 0; col <= 11; col++) {
                        short tile1 = (short) (tileMap[minRow][minCol + col] & 0x000000ff);
                        if (tile1 != 0) {
                            short tileCol = (short) (tile1 % 20);
                            short tileRow = (short) (tile1 / 20);
                            // Buffer column of visible column col is (col + startCol) % 12; 12
                            // columns are painted, the full buffer width.
                            short dx1 = (short) (((col + startCol) % 12) * 16);
                            short dy1 = (short) (startRow * 16);
                            short x = (short) (dx1 - tileCol * 16);
                            short y = (short) (dy1 - tileRow * 16);
                            bufferGraphics.setClip(dx1, dy1, 16, 16);
                            bufferGraphics.drawImage(sprites[0], x, y, Graphics.LEFT | Graphics.TOP);
                        }
                        short tile2 = (short) ((tileMap[minRow][minCol + col] & 0x0000ff00) >> 8);
                        if (tile2 != 0) {
                            short tileCol = (short) (tile2 % 20);
                            short tileRow = (short) (tile2 / 20);
                            short dx1 = (short) (((col + startCol) % 12) * 16);
                            short dy1 = (short) (startRow * 16);
                            short x = (short) (dx1 - tileCol * 16);
                            short y = (short) (dy1 - tileRow * 16);
                            bufferGraphics.setClip(dx1, dy1, 16, 16);
                            bufferGraphics.drawImage(sprites[0], x, y, Graphics.LEFT | Graphics.TOP);
                        }
                    }
                }
                scrollY += dy;
            } else if (dy > 0) {
                // avatar moves downward
                scrollY += dy;
                // Moving down, scrollY is stepped first, so the new row is painted when the view
                // lands on a tile line: scrollY 80 gives row (80 + 208) / 16 = 18.
                viewOffsetY += dy;
                // The row that just left the top sits in slot startRow and is overwritten with the
                // row 14 further down, then startRow moves on one.
                if (scrollY % 16 == 0) {
                    maxRow = (byte) ((scrollY + 208) / 16);
                    minCol = (byte) (scrollX / 16);
                    viewOffsetY = (short) (scrollY % 16);
                    for (byte col = 0; col <= 11; col++) {
                        short tile1 = (short) (tileMap[maxRow][minCol + col] & 0x000000ff);
                        if (tile1 != 0) {
                            short tileCol = (short) (tile1 % 20);
                            short tileRow = (short) (tile1 / 20);
                            short dx1 = (short) (((col + startCol) % 12) * 16);
                            short dy1 = (short) (startRow * 16);
                            short x = (short) (dx1 - tileCol * 16);
                            short y = (short) (dy1 - tileRow * 16);
                            bufferGraphics.setClip(dx1, dy1, 16, 16);
                            bufferGraphics.drawImage(sprites[0], x, y, Graphics.LEFT | Graphics.TOP);
                        }
                        short tile2 = (short) ((tileMap[maxRow][minCol + col] & 0x0000ff00) >> 8);
                        if (tile2 != 0) {
                            short tileCol = (short) (tile2 % 20);
                            short tileRow = (short) (tile2 / 20);
                            short dx1 = (short) (((col + startCol) % 12) * 16);
                            short dy1 = (short) (startRow * 16);
                            short x = (short) (dx1 - tileCol * 16);
                            short y = (short) (dy1 - tileRow * 16);
                            bufferGraphics.setClip(dx1, dy1, 16, 16);
                            bufferGraphics.drawImage(sprites[0], x, y, Graphics.LEFT | Graphics.TOP);
                        }
                    }
                    // Advancing after painting keeps startRow pointing at the top visible row.
                    startRow = (byte) ((startRow + 1) % 14);
                }
            }

            // Moving left works like moving up on columns: the column exposed is (scrollX + dx) /
            // 16 and startCol steps back with wrap through (startCol + 11) % 12.
            if (dx < 0) {
                // avatar moves leftward
                viewOffsetX += dx;
                // The test runs on scrollX before the step, as in the upward case.
                if (scrollX % 16 == 0) {
                    minCol = (byte) ((scrollX + dx) / 16);
                    minRow = (byte) (scrollY / 16);
                    viewOffsetX = (short) ((scrollX + dx) % 16);
                    // 14 rows are painted into the new column, the full height of the buffer.
                    startCol = (byte) ((startCol + 11) % 12);
                    for (byte row = 0; row <= 13; row++) {
                        short tile1 = (short) (tileMap[minRow + row][minCol] & 0x000000ff);
                        if (tile1 != 0) {
                            short tileCol = (short) (tile1 % 20);
                            short tileRow = (short) (tile1 / 20);
                            short dx1 = (short) (startCol * 16);
                            short dy1 = (short) (((row + startRow) % 14) * 16);
                            short x = (short) (dx1 - tileCol * 16);
                            short y = (short) (dy1 - tileRow * 16);
                            bufferGraphics.setClip(dx1, dy1, 16, 16);
                            bufferGraphics.drawImage(sprites[0], x, y, Graphics.LEFT | Graphics.TOP);
                        }
                        short tile2 = (short) ((tileMap[minRow + row][minCol] & 0x0000ff00) >> 8);
                        if (tile2 != 0) {
                            short tileCol = (short) (tile2 % 20);
                            short tileRow = (short) (tile2 / 20);
                            short dx1 = (short) (startCol * 16);
                            short dy1 = (short) (((row + startRow) % 14) * 16);
                            short x = (short) (dx1 - tileCol * 16);
                            short y = (short) (dy1 - tileRow * 16);
                            bufferGraphics.setClip(dx1, dy1, 16, 16);
                            bufferGraphics.drawImage(sprites[0], x, y, Graphics.LEFT | Graphics.TOP);
                        }
                    }
                }
                scrollX += dx;
            } else if (dx > 0) {
                // avatar moves rightward
                scrollX += dx;
                viewOffsetX += dx;
                // Moving right: once scrollX lands on a tile line, column (scrollX + 176) / 16 is
                // painted into slot startCol, which then moves on one.
                if (scrollX % 16 == 0) {
                    maxCol = (byte) ((scrollX + 176) / 16);
                    minRow = (byte) (scrollY / 16);
                    viewOffsetX = (short) (scrollX % 16);
                    for (byte row = 0; row <= 13; row++) {
                        short tile1 = (short) (tileMap[minRow + row][maxCol] & 0x000000ff);
                        if (tile1 != 0) {
                            short tileCol = (short) (tile1 % 20);
                            short tileRow = (short) (tile1 / 20);
                            short dx1 = (short) (startCol * 16);
                            short dy1 = (short) (((row + startRow) % 14) * 16);
                            short x = (short) (dx1 - tileCol * 16);
                            short y = (short) (dy1 - tileRow * 16);
                            bufferGraphics.setClip(dx1, dy1, 16, 16);
                            bufferGraphics.drawImage(sprites[0], x, y, Graphics.LEFT | Graphics.TOP);
                        }
                        short tile2 = (short) ((tileMap[minRow + row][maxCol] & 0x0000ff00) >> 8);
                        if (tile2 != 0) {
                            short tileCol = (short) (tile2 % 20);
                            short tileRow = (short) (tile2 / 20);
                            short dx1 = (short) (startCol * 16);
                            short dy1 = (short) (((row + startRow) % 14) * 16);
                            short x = (short) (dx1 - tileCol * 16);
                            short y = (short) (dy1 - tileRow * 16);
                            bufferGraphics.setClip(dx1, dy1, 16, 16);
                            bufferGraphics.drawImage(sprites[0], x, y, Graphics.LEFT | Graphics.TOP);
                        }
                    }
                    // Wraps through 12 columns, so startCol stays within 0..11.
                    startCol = (byte) ((startCol + 1) % 12);
                }
            }

            // Recomputes the visible range for drawMapLayer: when aligned exactly 11 columns are
            // visible, otherwise 12 with a negative offset; scrollX 36 gives minCol 2, maxCol 13
            // and tileOffsetX -4.
            minCol = (byte) (scrollX / 16);
            if ((tileOffsetX = (short) (scrollX % 16)) == 0) {
                maxCol = (byte) (minCol + 11 - 1);
            } else {
                maxCol = (byte) (minCol + 11);
                tileOffsetX = (short) -tileOffsetX;
            }
            minRow = (byte) (scrollY / 16);
            // Rows follow the same rule with 13 rows when aligned and 14 otherwise.
            if ((tileOffsetY = (short) (scrollY % 16)) == 0) {
                maxRow = (byte) (minRow + 13 - 1);
            } else {
                maxRow = (byte) (minRow + 13);
                tileOffsetY = (short) -tileOffsetY;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 敌人攻击主角
    private void attackHero(Random random) {
        // Armour defense bonus by item number: only items 10, 11 and 12 add 10, 15 and 20.
        short[] bonus = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 10, 15, 20};
        // A roll 0..99 shared by the special moves below; each compares it with its own chance.
        short rand = (short) Math.abs(random.nextInt() % 100);

        // statusEffect 2 skips the whole attack; 1 halves attack for this hit only.
        if (statusEffect != 2) {
            int attack;
            if (statusEffect == 1) {
                attack = this.attack / 2;
                statusEffect = 0;
            } else {
                attack = this.attack;
            }
            // Defense here is a percentage in the damage formula below, so values of 100 or more
            // give zero or negative damage.
            int defense = hero.defense + bonus[hero.sideItem];

            // Frame 5 is the plain strike and frame 7 a special move; updateCombat gives frame 7 a
            // longer pause. Special moves need their roll and a statusEffect other than 3.
            switch (this.type) {
                case 2: {
                    frame = 5;
                    break;
                }
                case 3: {
                    // 偷走一件补血道具
                    if (rand < 10 && statusEffect != 3) {
                        // Index 13..15 picks one of the three food items; an empty slot loses
                        // nothing, but the theft message still shows.
                        short index = (short) (Math.abs(random.nextInt() % 3) + 13);
                        if (hero.inventory[index] > 0) {
                            hero.inventory[index]--;
                        }
                        frame = 7;
                        popupText = "天下无贼,东西被盗";
                        break;
                    }
                    frame = 5;
                    break;
                }
                case 4: {
                    frame = 5;
                    break;
                }
                case 5: {
                    if (rand < 10 && statusEffect != 3) {
                        // Takes a twentieth of the hero's gold: 3000 becomes 2850.
                        hero.gold -= hero.gold / 20;
                        frame = 7;
                        popupText = "劫富济贫,金钱被盗";
                    }
                    break;
                }
                case 6: {
                    frame = 5;
                    break;
                }
                case 7: {
                    if (rand < 50 && statusEffect != 3) {
                        frame = 7;
                        // Halves the defense for this hit only, since it is a local copy.
                        defense = (short) (defense / 2);
                        popupText = "降低防御";
                        break;
                    }
                    frame = 5;
                    break;
                }
                case 8: {
                    if (rand < 15 && statusEffect != 3) {
                        frame = 7;
                        // Raises this hit by half: 30 becomes 45.
                        attack += attack / 2;
                        popupText = "夺命毒标";
                        break;
                    }
                    frame = 5;
                    break;
                }
                case 9: {
                    frame = 5;
                    break;
                }
                case 10: {
                    if (rand < 15 && statusEffect != 3) {
                        frame = 7;
                        // Sets hero.statusEffect 5 here and 4 in the case before; the Hero class
                        // reads these values.
                        hero.statusEffect = 4;
                        popupText = "装备封杀";
                        break;
                    }
                    frame = 5;
                    break;
                }
                case 11: {
                    if (rand < 15 && statusEffect != 3) {
                        frame = 7;
                        hero.statusEffect = 5;
                        popupText = "武功封杀";
                        break;
                    }
                    frame = 5;
                    break;
                }
                case 12: {
                    if (rand < 15 && statusEffect != 3) {
                        // Removes either the main item (1..8 becomes 0) or the armour (10..12
                        // becomes 9), both empty-slot values in the name tables.
                        switch (Math.abs(random.nextInt() % 2)) {
                            case 0: {
                                // 卸下主手
                                if (hero.mainItem >= 1 && hero.mainItem <= 8) {
                                    hero.mainItem = 0;
                                }
                                break;
                            }
                            case 1: {
                                // 卸下副手
                                if (hero.sideItem >= 0xa && hero.sideItem <= 0xc) {
                                    hero.sideItem = 0x9;
                                }
                                break;
                            }
                        }
                        frame = 7;
                        popupText = "暗黑破坏,装备被损坏";
                        break;
                    }
                    frame = 5;
                    break;
                }
                case 13: {
                    // 生命不低于三分之一时降到5，否则降到0
                    if (rand < 10 && statusEffect != 3) {
                        // Sets hp to 5 from a third of maxHp or more, else 0; normal damage is
                        // still taken afterwards, so the hero may end at 0 either way.
                        hero.hp = hero.hp >= hero.maxHp / 3 ? (short) 5 : 0;
                        frame = 7;
                        popupText = "拼死一击";
                        break;
                    }
                    frame = 5;
                    break;
                }
            }
            // Clearing here also ends a statusEffect of 3 after one attack.
            statusEffect = 0;
            // ds is 15..25; damage is attack * (100 - defense) / 100 * ds / 100 * 2 with integer
            // steps. Attack 30, defense 20, ds 20 gives 30 * 80 / 100 = 24, then 24 * 20 / 100 =
            // 4, then 8.
            short ds = (short) (Math.abs(random.nextInt() % 11) + 15);
            // 根据防御力和随机伤害值计算最终伤害
            short finalDamage = (short) (attack * (100 - defense) / 100 * ds / 100 * 2);

            hero.hp -= finalDamage;
            // Armour item 12 returns a fifth of the damage half the time, at least 3: damage 8
            // returns 1, damage 4 returns 3.
            if (hero.sideItem == 0xc && Math.abs(random.nextInt() % 100) < 50) {
                short returnDamage = (short) (finalDamage / 5);
                if (returnDamage == 0) {
                    returnDamage = 3;
                }
                hp -= returnDamage;
            }
            // Both hp values are held at 0 so the bars and updateCombat's checks see a clean
            // defeat.
            if (hero.hp < 0) {
                hero.hp = 0;
            }
            if (this.hp < 0) {
                this.hp = 0;
            }
        }
    }

    /**
     * Input of the fight menu, accepted only on the hero's turn: opcode 1 and 2 move the cursor
     * within 1..3, and 3 confirms attack, items or flee.
     */
    static void combatKey(byte opcode) {//方向键
        switch (opcode) {
            case 1:
                if (combatPhase == 0) {
                    menuCursor = (byte) (menuCursor == 1 ? 1 : menuCursor - 1);
                }
                break;
            case 2:
                if (combatPhase == 0) {
                    menuCursor = (byte) (menuCursor == 3 ? 3 : menuCursor + 1);
                }
                break;
            case 3:
                if (combatPhase == 0) {
                    switch (menuCursor) {
                        case 1:
                            // Attack only starts the animation; updateCombat applies the damage
                            // when the strike frame comes.
                            advanceCombat();
                            break;
                        case 2:
                            // Opens the inventory in fight mode; subState 3 makes drawItemList
                            // reload the fight after a successful equip.
                            itemCursor = 0;
                            itemScroll = 0;
                            itemListType = 3;
                            buildItemList();
                            subState = 3;
                            gameState = 6;
                            break;
                        case 3:
                            // 逃跑
                            if (Math.abs(random.nextInt() % 100) < 30) {
                                // Fleeing succeeds with 30% chance; a boss in its own stage (and
                                // type 13 anywhere) gets full hp back so it can be fought again
                                // from the start.
                                switch (combatants[1].type) {
                                    case 8: {
                                        if (stage == 2) {
                                            combatants[1].hp = combatants[1].maxHp;
                                        }
                                        break;
                                    }
                                    case 9: {
                                        if (stage == 5) {
                                            combatants[1].hp = combatants[1].maxHp;
                                        }
                                        break;
                                    }
                                    case 10: {
                                        if (stage == 3) {
                                            combatants[1].hp = combatants[1].maxHp;
                                        }
                                        break;
                                    }
                                    case 11: {
                                        if (stage == 4) {
                                            combatants[1].hp = combatants[1].maxHp;
                                        }
                                        break;
                                    }
                                    case 12: {
                                        if (stage == 6) {
                                            combatants[1].hp = combatants[1].maxHp;
                                        }
                                        break;
                                    }
                                    case 13: {
                                        combatants[1].hp = combatants[1].maxHp;
                                        break;
                                    }
                                }
                                // Reloading the map images also sets gameState 2, the map.
                                loadSprites((byte) 2);
                            } else {
                                // A failed flight hands the turn to the enemy.
                                combatPhase = 1;
                            }
                            break;
                    }
                }
                break;
        }
    }

    /**
     * Starts the hero's attack once per turn; weapons 5..8 strike from where the hero stands
     * (state 3), others walk up first (state 2 from frame 2).
     */
    private static void advanceCombat() {
        if ((combatPhase == 0 && inBattle)) {
            if ((hero.mainItem >= 5 && hero.mainItem <= 8)) {
                hero.state = 3;
            } else {
                hero.state = 2;
                hero.frame = 2;
            }
            // Clearing inBattle blocks another start until the enemy's strike sets it again.
            inBattle = false;
        }
    }

    /**
     * Each call advances the fight one step: defeat is checked first, then victory, then the start
     * of the enemy's turn, then the hero's and the enemy's animation state machines. Positions go
     * back to 20 and 107 whenever the fight ends.
     */
    static void updateCombat() throws Exception {
        // Hero defeat wins over victory; endFlag 2 makes the end of the dialogue clear the hero
        // and call loadSprites(8).
        if (GameCanvas2.hero.hp <= 0) {
            GameCanvas2.hero.frame = 1;
            combatants[1].frame = 1;
            inBattle = true;
            textLines = Hero.heroDefeatDialog();
            showDialogue((short) 37);
            endFlag = 2;
            gameState = 17;
            GameCanvas2.hero.drawX = 20;
            combatants[1].drawX = 107;
            return;
        }
        // On a win the rewards come first and checkLevelUp runs on the new totals.
        if (combatants[1].hp <= 0) {
            combatants[1].frame = 1;
            GameCanvas2.hero.frame = 1;
            inBattle = true;
            // Each beaten enemy lowers the count that updateUnits uses for revival.
            unitCount--;
            // The enemy's exp goes both to the Hero experience counter, which the victory and
            // status screens compare with 100, and to the inherited exp field.
            GameCanvas2.hero.experience += combatants[1].exp;
            GameCanvas2.hero.exp += combatants[1].exp;
            GameCanvas2.hero.gold += combatants[1].gold;
            GameCanvas2.hero.checkLevelUp();

            // A boss beaten in its own stage ends the stage through its dialogue and endFlag 1
            // instead of the victory screen.
            switch (combatants[1].type) {
                case 8: {
                    if (stage == 2) {
                        textLines = Hero.richBossDialog();
                        showDialogue((short) 37);
                        endFlag = 1;
                        gameState = 4;
                        return;
                    }
                    break;
                }
                case 9: {
                    if (stage == 5) {
                        textLines = Hero.fatGuyDefeatDialog();
                        showDialogue((short) 37);
                        endFlag = 1;
                        gameState = 4;
                        return;
                    }
                    break;
                }
                case 10: {
                    if (stage == 3) {
                        textLines = Hero.tianjiConfession();
                        showDialogue((short) 37);
                        endFlag = 1;
                        gameState = 4;
                        return;
                    }
                    break;
                }
                case 11: {
                    if (stage == 4) {
                        textLines = Hero.leiBaDefeatDialog();
                        showDialogue((short) 37);
                        endFlag = 1;
                        gameState = 4;
                        return;
                    }
                    break;
                }
                case 12: {
                    if (stage == 6) {
                        textLines = Hero.crazyBullArrestDialog();
                        showDialogue((short) 37);
                        endFlag = 1;
                        gameState = 4;
                        return;
                    }
                    break;
                }
            }
            // State 18 is the victory screen.
            gameState = 18;
            GameCanvas2.hero.drawX = 20;
            combatants[1].drawX = 107;
            return;
        }
        // On the enemy's turn a stunned enemy (statusEffect 2) hands the turn straight back and
        // loses the stun; otherwise it starts walking up.
        if (combatPhase == 1) {
            if (combatants[1].statusEffect == 2) {
                combatPhase = 0;
                inBattle = true;
                combatants[1].statusEffect = 0;
            } else {
                combatants[1].state = 2;
            }
        }
        // Hero states: 1 idles by alternating frames 0 and 1, 2 walks, 3 strikes, 4 reacts to a
        // hit.
        switch (GameCanvas2.hero.state) {
            case 1:
                GameCanvas2.hero.drawX = 20;
                GameCanvas2.hero.frame = (byte) (GameCanvas2.hero.frame == 0 ? 1 : 0);
                break;
            // Walks 6 pixels per call with frames 2..4; from x 20 it passes 74 after nine steps,
            // reaches 80 on the tenth and switches to the strike on the next call.
            case 2: {
                GameCanvas2.hero.frame = (byte) (GameCanvas2.hero.frame == 4 ? 2 : GameCanvas2.hero.frame + 1);
                // 75 is the stopping point of the walk; the test uses the position before the
                // step, so the hero stops at 80.
                if (GameCanvas2.hero.drawX < 75) {
                    GameCanvas2.hero.drawX += 6;
                } else {
                    GameCanvas2.hero.state = 3;
                    GameCanvas2.hero.frame = 5;
                }
                break;
            }
            // The strike alternates frames 5 and 6 and deals damage once, on 6, after which the
            // enemy shows its hit frame and takes the turn.
            case 3:
                GameCanvas2.hero.frame = (byte) (GameCanvas2.hero.frame == 5 ? 6 : 5);
                if (GameCanvas2.hero.frame == 6) {
                    // 计算伤害
                    GameCanvas2.hero.attackEnemy(random, combatants[1]);
                    GameCanvas2.hero.state = 1;
                    combatants[1].state = 4;
                    combatants[1].frame = 6;
                    combatPhase = 1;
                    if (GameCanvas2.hero.frame == 8) {
                        GameCanvas.frameDelay = 800L;
                    } else {
                        GameCanvas.frameDelay = 350L;
                    }
                }
                break;
            // The hit reaction lasts one call, then the hero idles on frame 0.
            case 4:
                GameCanvas2.hero.frame = 7;
                GameCanvas2.hero.state = 1;
                GameCanvas2.hero.frame = 0;
                break;
        }
        // Enemy states mirror the hero's: 1 idle at x 107, 2 walk left, 3 strike, 4 hit reaction.
        switch (combatants[1].state) {
            case 1:
                combatants[1].drawX = 107;
                combatants[1].frame = (byte) (combatants[1].frame == 0 ? 1 : 0);
                return;
            // Walks 6 pixels left per call while x is above 50; from 107 it takes ten steps to
            // reach 47.
            case 2:
                combatants[1].frame = (byte) (combatants[1].frame == 2 ? 3 : 2);
                // combatPhase 4 marks the strike so the walk-start check above stops resetting
                // state 2.
                if (combatants[1].drawX > 50) {
                    combatants[1].drawX -= 6;
                    return;
                }
                combatants[1].state = 3;
                combatants[1].frame = 5;
                combatPhase = 4;
                return;
            // Alternates frames 4 and 5.
            case 3:
                combatants[1].frame = (byte) (combatants[1].frame == 4 ? 5 : 4);
                // Damage lands once, on frame 5. attackHero sets frame 7 for a special move,
                // which gets the longer 800 ms pause.
                if (combatants[1].frame == 5) {
                    // 计算伤害
                    combatants[1].attackHero(random);
                    combatants[1].state = 1;
                    GameCanvas2.hero.state = 4;
                    GameCanvas.frameDelay = (combatants[1].frame == 7 ? 800L : 350L);
                    GameCanvas2.hero.frame = 7;
                    combatPhase = 0;
                    inBattle = true;
                    return;
                }
                break;
            // Shows hit frame 6 for one call, then idles.
            case 4:
                combatants[1].frame = 6;
                combatants[1].state = 1;
                break;
        }
    }

    /**
     * Works in two calls: while repaintPending is set it draws the reward screen once and clears
     * the flag; the next call releases the image and returns to the map through loadSprites(2).
     */
    static void drawVictory(Graphics g) throws Exception {
        // The level gain is worked out while drawing, so the victory screen must be drawn once per
        // win.
        if (GameCanvas.repaintPending) {
            if (winImage == null) {
                winImage = Image.createImage("/win.png");
            }
            g.setClip(0, 0, 176, 208);
            g.drawImage(winImage, 0, 0, Graphics.LEFT | Graphics.TOP);
            g.setColor(0xff0000);
            g.drawString("缴获物品", 4, 5, Graphics.LEFT | Graphics.TOP);
            g.setColor(0xffffff);
            g.drawString("金钱:" + combatants[1].gold, 4, 26, Graphics.LEFT | Graphics.TOP);
            g.drawString("经验:" + combatants[1].exp, 4, 47, Graphics.LEFT | Graphics.TOP);
            // 经验满100升级
            int levelGain = 0, attackGain = 0, defenseGain = 0, hpGain = 0;
            // Only one level per win is shown; experience 130 shows +1 and leaves 30.
            if (GameCanvas2.hero.experience >= 100) {
                levelGain = attackGain = defenseGain = 1;
                hpGain = 2;
                GameCanvas2.hero.experience -= 100;
            }
            g.setColor(0xff0000);
            g.drawString("属性变化", 4, 73, Graphics.LEFT | Graphics.TOP);
            g.setColor(0xffffff);
            g.drawString("等级: +" + levelGain, 4, 94, Graphics.LEFT | Graphics.TOP);
            g.drawString("攻击力: +" + attackGain, 4, 115, Graphics.LEFT | Graphics.TOP);
            g.drawString("防御力: +" + defenseGain, 4, 136, Graphics.LEFT | Graphics.TOP);
            g.drawString("生命: +" + hpGain, 4, 157, Graphics.LEFT | Graphics.TOP);

            // Clearing the flag ends the screen: the next call takes the else branch.
            GameCanvas.repaintPending = false;
        } else {
            // Dropping the image lets it be collected before the map images load.
            winImage = null;
            loadSprites((byte) 2);
        }
    }

    /**
     * Alternates frames 9 and 10 so the hero moves while the box is open; drawDialogue clears
     * repaintPending again after this sets it.
     */
    static void drawCombatDialog(Graphics g) {
        // Any other frame value becomes 9 on the first call.
        hero.frame = (byte) (hero.frame == 9 ? 10 : 9);
        g.setClip(0, 0, 176, 208);
        g.drawImage(sprites[0], 0, 0, Graphics.LEFT | Graphics.TOP);
        g.setClip(hero.drawX, hero.drawY, 48, 32);
        g.drawImage(sprites[1], hero.drawX - hero.frame * 48, hero.drawY, Graphics.LEFT | Graphics.TOP);
        // Set before drawDialogue, which clears it at its end.
        GameCanvas.repaintPending = true;
        drawDialogue(g);
        GameCanvas.frameDelay = 100L;
    }

    /**
     * Fixed box at (16,160), 135 pixels wide; textLines must be set before the call, and the box
     * reopens at the first page.
     */
    private static void showDialogue(short height) {
        boxX = 16;
        boxY = 160;
        boxWidth = 135;
        boxHeight = height;
        pageIndex = 0;
        // Cuts page 0 at once, so the box has lines to draw on the next paint.
        splitDialogue();
    }

    /**
     * Finds the speaker of the current page and cuts the page into lines of boxWidth / 12 = 11
     * characters, assuming 12-pixel characters.
     */
    private static void splitDialogue() {
        String[] speakers = {"\u65e0", "\u6817\u9526", "\u5c0f\u6d41\u6c13", "\u52ab\u532a", "\u6d41\u6c13\u5934\u76ee",
                "\u5f3a\u76d7", "\u5730\u75de", "\u6076\u9738", "\u9ed1\u72d7", "\u7530\u9e21", "\u5927\u80a5",
                "\u5757\u5934", "\u96f7\u516b", "\u72c2\u725b"};
        // 解析说话人
        speakerIndex = -1;
        int colonIndex;
        // A null page skips the speaker lookup, but the line split below still calls length() on
        // it.
        if (textLines[pageIndex] != null && (colonIndex = textLines[pageIndex].indexOf('\uff1a')) > 0) {
            String speaker = textLines[pageIndex].substring(0, colonIndex);
            for (byte i = 0; i < speakers.length; i++) {
                if (speaker.equals(speakers[i])) {
                    speakerIndex = i;
                    break;
                }
            }
        }
        pageLines = null;
        // 分行处理
        short charsPerLine = (short) (boxWidth / 12);  // 每行字符数
        // Ceiling division: 25 characters give 25 / 11 = 2 plus 1 for the remainder, so 3 lines:
        // 0-10, 11-21 and 22-24.
        short lineCount = (short) (textLines[pageIndex].length() / charsPerLine);
        if (textLines[pageIndex].length() % charsPerLine != 0) {
            ++lineCount;
        }
        pageLines = new String[lineCount];
        // The last line is cut short at the end of the text instead of reading past it.
        for (byte line = 0; line < lineCount; line = (byte) (line + 1)) {
            short startIndex = (short) (line * charsPerLine);
            short endIndex = (short) (startIndex + charsPerLine);
            if (endIndex > textLines[pageIndex].length()) {
                endIndex = (short) textLines[pageIndex].length();
            }
            pageLines[line] = textLines[pageIndex].substring(startIndex, endIndex);
        }
        linePage = 0;
        canPageUp = false;
        // Down-paging is possible only when there are more than two lines, since two fit in the
        // box.
        canPageDown = linePage < pageLines.length - 2;
    }

    /**
     * Moves to the next page; after the last page it first shows the stage's mission text when
     * awaitingTalk is set, and otherwise ends the dialogue by endFlag, by resultFlag, or by going
     * to the puzzle.
     */
    static void nextDialoguePage() throws Exception {
        pageIndex++;
        // Pages beyond the array mean the dialogue is over.
        if (pageIndex >= textLines.length) {
            if (stage == 1) {
                if (awaitingTalk) {
                    textLines = Hero.missionOne();
                    showDialogue((short) 37);
                    awaitingTalk = false;
                    gameState = 4;
                    return;
                }
            } else if (stage == 2) {
                if (awaitingTalk) {
                    textLines = Hero.missionTwo();
                    showDialogue((short) 37);
                    awaitingTalk = false;
                    gameState = 4;
                    return;
                }
            } else if (stage == 3) {
                if (awaitingTalk) {
                    textLines = Hero.missionThree();
                    showDialogue((short) 37);
                    awaitingTalk = false;
                    gameState = 4;
                    return;
                }
            } else if (stage == 4) {
                if (awaitingTalk) {
                    textLines = Hero.missionFour();
                    showDialogue((short) 37);
                    awaitingTalk = false;
                    gameState = 4;
                    return;
                }
            } else if (stage == 5) {
                if (awaitingTalk) {
                    textLines = Hero.missionFive();
                    showDialogue((short) 37);
                    awaitingTalk = false;
                    gameState = 4;
                    return;
                }
            } else if (stage == 6 && awaitingTalk) {
                textLines = Hero.missionSix();
                showDialogue((short) 37);
                awaitingTalk = false;
                gameState = 4;
                return;
            }
            // endFlag wins over resultFlag, so a boss defeat dialogue never starts another fight.
            if (endFlag == 1) {
                loadSprites((byte) 5);
            } else if (endFlag == 2) {
                hero = null;
                loadSprites((byte) 8);
            } else if (resultFlag[0] != 1 && resultFlag[0] != 2) {
                gameState = 2;
            } else {
                // 进入战斗
                resultFlag[0] = 0;
                combatants[1].state = 1;
                hero.state = 1;
                // Who opens the fight is random: 0 lets the hero act first, 1 the enemy.
                combatPhase = (byte) Math.abs(random.nextInt() % 2);
                menuCursor = 1;
                // Picks background page 1 or 2 before loadSprites(3), which shows its own progress
                // screen and ends at state 3.
                menuPage = (byte) (Math.abs(random.nextInt() % 2) + 1);
                loadSprites((byte) 3);
            }
            // Checked after the branches above, so pendingVictory overrides the return to the map;
            // the puzzle shows its solved picture for 2 seconds first.
            if (pendingVictory) {
                gameState = 24;
                pendingVictory = false;
                puzzleTimer = System.currentTimeMillis() + 2000L;
            }
        } else {
            splitDialogue();
        }
    }

    /**
     * Pages two lines at a time: 1 goes up and stops at 0, and 2 goes down only while more than
     * two lines are left. With 5 lines linePage goes 0, 2, 4 and stays at 4.
     */
    static void scrollDialogue(byte opcode) {
        switch (opcode) {
            case 1:
                // From 1 the step would go to -1, which the check below lifts back to 0.
                linePage = (byte) (linePage <= 0 ? 0 : linePage - 2);
                if (linePage < 0) {
                    linePage = 0;
                }
                break;
            case 2:
                linePage = (byte) (linePage >= pageLines.length - 2 ? linePage : linePage + 2);
                break;
        }
        // The arrows shown by drawDialogue follow the new position.
        canPageUp = linePage >= 2;
        canPageDown = linePage < pageLines.length - 2;
    }

    /**
     * Draws the avatar when the speaker is the hero, then the frame from slot 19, the lines that
     * fit, and the paging arrows.
     */
    static void drawDialogue(Graphics g) {
        g.setClip(0, 0, 176, 208);
        // Only the speaker at the hero's type index, index 1 since the hero is type 1, gets the
        // avatar.
        if (speakerIndex == hero.type) {
            if (avatarImage == null) {
                try {
                    avatarImage = Image.createImage("/touxiang.png");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // The avatar is anchored by its bottom on the top of the frame at boxY - 6.
            g.drawImage(avatarImage, 0, boxY - 6, Graphics.LEFT | Graphics.BOTTOM);
        }
        // The frame is drawn at (0,154), 16 pixels left of the text box and 6 above it.
        g.drawImage(sprites[19], boxX - 16, boxY - 6, Graphics.LEFT | Graphics.TOP);
        g.setColor(255, 255, 255);
        // Lines are 16 pixels apart starting at boxY + 2; the fit test stops at the first line
        // whose bottom plus 2 passes the box height.
        for (byte line = linePage; line < pageLines.length; line++) {
            short x = (short) (boxX + 10);
            short y = (short) ((line - linePage) * 16 + boxY + 2);
            if (y + 16 + 2 > boxY + boxHeight) {
                break;
            }
            g.drawString(pageLines[line], x, y, Graphics.LEFT | Graphics.TOP);
        }
        // The up arrow points up and sits 8 pixels lower and 8 pixels further left than the down
        // arrow.
        if (canPageUp) {
            drawArrow(g, (short) (boxX + boxWidth / 2 - 4), (short) (boxY + boxHeight - 7 + 8), (byte) 2);
        }
        if (canPageDown) {
            drawArrow(g, (short) (boxX + boxWidth / 2 + 4), (short) (boxY + boxHeight - 7), (byte) 1);
        }
        GameCanvas.repaintPending = false;
    }

    /**
     * Opens the stage's first dialogue once after loadMap, then arms awaitingTalk so that
     * nextDialoguePage follows it with the mission text.
     */
    static void startStageDialogue() throws Exception {
        // loadFlag makes repeated calls do nothing until the next loadMap.
        if (loadFlag) {
            textLines = null;
            switch (stage) {
                case 1:
                    textLines = Hero.policeStationDialog();
                    break;
                case 2:
                    textLines = Hero.captainPraise();
                    break;
                case 3:
                    textLines = Hero.captainWarning();
                    break;
                case 4:
                    textLines = Hero.streetDialog();
                    break;
                case 5:
                    textLines = Hero.leiBaDialog();
                    break;
                case 6:
                    textLines = Hero.crazyBullLeadDialog();
                    break;
            }

            showDialogue((short) 37);
            loadFlag = false;
            // The mission text is chained from nextDialoguePage, not opened here.
            awaitingTalk = true;
            GameCanvas.repaintPending = true;
            gameState = 4;
        }
    }

    /**
     * Moves to the next stage; beyond stage 2 it goes to screen 10, otherwise it resets firstVisit
     * and goes to screen 13.
     */
    static void nextStage() {
        stage++;
        // The value is tested after the increment, so leaving stage 2 gives 3 and takes the first
        // branch.
        if (stage > 2) {
            loadSprites((byte) 10);
            return;
        }
        firstVisit = 1;
        loadSprites((byte) 13);
    }

    /**
     * Same animation as drawCombatDialog with a fixed label at the bottom right instead of the
     * dialogue box.
     */
    static void drawStageClear(Graphics g) {
        // Alternates frames 9 and 10 on each draw.
        hero.frame = (byte) (hero.frame == 9 ? 10 : 9);
        g.setClip(0, 0, 176, 208);
        g.drawImage(sprites[0], 0, 0, Graphics.LEFT | Graphics.TOP);
        g.setClip(hero.drawX, hero.drawY, 48, 32);
        g.drawImage(sprites[1], hero.drawX - hero.frame * 48, hero.drawY, Graphics.LEFT | Graphics.TOP);
        g.setClip(0, 0, 176, 208);
        g.setColor(0xff0000);
        g.drawString("过关", 176, 208, Graphics.RIGHT | Graphics.BOTTOM);
        GameCanvas.frameDelay = 100L;
    }

    /**
     * gover 1 shows the fail picture and 2 the win picture; both are drawn once per repaintPending
     * and loaded on first use, and an image load failure is printed.
     */
    static void drawGameOver(Graphics g, byte gover) {
        try {
            // Only a set repaintPending redraws, so further calls leave the screen as drawn.
            if (GameCanvas.repaintPending) {
                g.setClip(0, 0, 176, 208);
                g.setColor(0, 255, 255);
                if (gover == 1) {
                    if (failImage == null) {
                        failImage = Image.createImage("/fail.png");
                    }
                    g.drawImage(failImage, 0, 0, Graphics.LEFT | Graphics.TOP);
                    g.drawString("失败--游戏结束", 88, 208, Graphics.HCENTER | Graphics.BOTTOM);
                } else if (gover == 2) {
                    if (winImage == null) {
                        winImage = Image.createImage("/win.png");
                    }
                    g.drawImage(winImage, 0, 0, Graphics.LEFT | Graphics.TOP);
                    g.drawString("通关--游戏结束", 88, 208, Graphics.HCENTER | Graphics.BOTTOM);
                }
                g.drawString("返回", 176, 208, Graphics.RIGHT | Graphics.BOTTOM);
                GameCanvas.repaintPending = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Draws the menu picture and a pointer triangle whose rows are 14 pixels apart.
     */
    static void drawMainMenu(Graphics g) {
        if (GameCanvas.repaintPending) {
            g.setClip(0, 0, 176, 208);
            g.drawImage(sprites[0], 0, 0, Graphics.LEFT | Graphics.TOP);
            // menuCursor 0 puts the triangle at y 114..123 and 2 at y 142..151.
            short y11 = (short) (114 + menuCursor * 14),
                    y21 = (short) (118 + menuCursor * 14), y31 = (short) (123 + menuCursor * 14);
            g.setColor(255, 64, 128);
            g.fillTriangle(7, y11, 15, y21, 7, y31);
            GameCanvas.repaintPending = false;
        }
    }

    /**
     * Moves the main menu cursor within 0..5; any other action is ignored.
     */
    static void mainMenuKey(byte action) {//游戏主界面指针移动
        switch (action) {
            case 1:
                menuCursor = (byte) (menuCursor == 0 ? 0 : menuCursor - 1);
                break;
            case 2:
                menuCursor = (byte) (menuCursor == 5 ? 5 : menuCursor + 1);
                break;
            default:
        }
    }

    /**
     * Fills itemIds: the two shops use fixed lists and the inventory lists the indices whose count
     * is above zero.
     */
    static void buildItemList() {
        itemIds = null;
        if (itemListType == 1) {
            // Weapons 1..8 and armour 10..12; 9 and 0 are empty-slot values and are not sold.
            itemIds = new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 10, 11, 12};
        } else if (itemListType == 2) {
            itemIds = new byte[]{13, 14, 15};
        } else if (itemListType == 3) {
            // Inventory entries 3 and 15 holding items give itemIds {3, 15}, in index order.
            Vector list = new Vector(1);
            for (byte i = 0; i < hero.inventory.length; i++) {
                if (hero.inventory[i] > 0) {
                    list.addElement(new Integer(i));
                }
            }
            itemIds = new byte[list.size()];
            for (byte i = 0; i < itemIds.length; i++) {
                itemIds[i] = ((Integer) list.elementAt(i)).byteValue();
            }
        }
    }

    /**
     * Redraws the whole list only while repaintPending is set, but the item description ticker at
     * the end moves on every call.
     */
    static void drawItemList(Graphics g) {
        if (GameCanvas.repaintPending) {
            // Price, name and effect tables are indexed by item number, and 0 and 9 are empty
            // entries; item 12 costs 1000.
            short[] itemPrice = {0, 100, 300, 500, 700, 150, 300, 500, 700, 0,
                500, 700, 1000, 60, 150, 300};
            String[] itemNames = {"", "橡皮警棍", "金属警棍", "电击警棍",
                "ASP警棍", "催泪瓦斯枪", "射网枪", "橡皮连射枪",
                "高压水枪", "", "防刺背心", "防弹背心", "防弹护甲",
                "\u6817\u9526\u7279\u5236\u997c\u5e72", "\u6817\u9526\u724c\u660e\u661f\u76d2\u996d",
                "\u6817\u9526\u4e13\u7528\u9e21\u7cbe\u996e\u54c1"};
            String[] equipEffect = {"", " +5\u653b\uff0c10%\u53ef\u80fd\u53d1\u6325120\uff05\u7684\u653b\u51fb\u529b",
                " \u88c5\u5907\u7b49\u7ea75\uff0c+6\u653b\uff0c10\uff05\u53ef\u80fd\u53d1\u6325150\uff05\u7684\u653b\u51fb\u529b",
                "\u88c5\u5907\u7b49\u7ea710\uff0c+8\u653b\uff0c15\uff05\u53ef\u80fd\u4ee4\u654c\u4eba\u5728\u4e0b\u4e00\u56de\u5408\u53ea\u53d1\u632550\uff05\u7684\u653b",
                "\u88c5\u5907\u7b49\u7ea720\uff0c+10\u653b\uff0c10\uff05\u53ef\u80fd\u5c06\u654c\u4eba\u76f4\u63a5\u51fb\u5012\uff0c\u4ee4boss\u964d\u4f4e50\uff05\u9632\u5fa1",
                " +5\u653b\uff0c50\uff05\u53ef\u80fd\u4ee4\u654c\u4eba\u5728\u4e0b\u4e00\u56de\u5408\u9632\u5fa1\u529b\u964d\u4f4e20\uff05",
                "\u88c5\u5907\u7b49\u7ea75\uff0c+10\u653b\uff0c15\uff05\u53ef\u80fd\u4ee4\u654c\u4eba\u7684\u5728\u4e0b\u4e00\u56de\u5408\u4e0d\u80fd\u884c\u52a8",
                "\u88c5\u5907\u7b49\u7ea710\uff0c+15\u653b\uff0c30\uff05\u53ef\u80fd\u53d1\u6325120\uff05\u7684\u88c5\u5907\u653b\u51fb\u529b",
                "\u88c5\u5907\u7b49\u7ea720\uff0c+20\u653b\uff0c20\uff05\u53ef\u80fd\u4ee4\u654c\u4eba\u5728\u4e0b\u4e00\u56de\u5408\u4e0d\u80fd\u4f7f\u7528\u7279\u6280",
                "", "+10\u9632", "\u88c5\u5907\u7b49\u7ea710\uff0c+15\u9632",
                "\u88c5\u5907\u7b49\u7ea720\uff0c+20\u9632\uff0c\u4e14\u670920\uff05\u7684\u4f24\u5bb3\u53cd\u5f39\u4f5c\u7528",
                "\u8865\u884050", "\u8865\u8840100", "\u8865\u6ee1\u8840"};

            g.setClip(0, 0, 176, 208);
            g.fillRect(0, 0, 176, 208);
            g.setColor(0xff0000);
            switch (itemListType) {
                case 1:
                    g.drawString("武器装备库", 88, 2, Graphics.HCENTER | Graphics.TOP);
                    break;
                case 2:
                    g.drawString("英皇星艺糕点屋", 88, 2, Graphics.HCENTER | Graphics.TOP);
                    break;
                case 3:
                    g.drawString("道具物品栏", 88, 2, Graphics.HCENTER | Graphics.TOP);
                    break;
            }
            g.setColor(0x000000);
            // 最多显示7行
            for (byte i = itemScroll; i < itemScroll + 7 && i < itemIds.length; i++) {
                // Up to seven rows from itemScroll, 18 pixels apart from y 33; the icon comes from
                // the item sheet at 16 pixels per item.
                g.setClip(10, (short) (33 + (i - itemScroll) * 18), 16, 16);
                // The row y is computed from the position in the window, so the first shown item
                // is always at y 33.
                g.drawImage(sprites[17], 10 - itemIds[i] * 16, (short) (33 + (i - itemScroll) * 18), Graphics.LEFT | Graphics.TOP);
                g.setClip(0, 0, 176, 208);
                g.setColor(0xffffff);
                g.drawString(itemNames[itemIds[i]], 35, (short) (33 + (i - itemScroll) * 18), Graphics.LEFT | Graphics.TOP);

                if (itemListType == 3) {
                    g.drawString("x ", 140, (short) (33 + (i - itemScroll) * 18), Graphics.LEFT | Graphics.TOP);
                    // The inventory shows counts and the shops show prices, both drawn with the
                    // image digits, 5 pixels lower to line up with the text.
                    drawNumber(g, hero.inventory[itemIds[i]], 150, (short) (33 + (i - itemScroll) * 18 + 5));
                } else {
                    g.drawString("$ ", 140, (short) (33 + (i - itemScroll) * 18), Graphics.LEFT | Graphics.TOP);
                    drawNumber(g, itemPrice[itemIds[i]], 150, (short) (33 + (i - itemScroll) * 18 + 5));
                }
            }
            g.setClip(0, 0, 176, 208);
            g.setColor(0xffffff);
            if (itemIds.length > 0) {
                // infoType chooses what the bottom line shows: 1 starts the ticker with the
                // selected item's effect, and the rest show a fixed message.
                switch (infoType) {
                    case 1:
                        // The ticker text and start position are set only on full redraws, so the
                        // text restarts at x 50 when the screen is redrawn.
                        toastContent = equipEffect[itemIds[itemCursor]];  // 当前物品说明
                        toastOffsetX = 50;
                        break;
                    case 2:
                        g.drawString("金钱不足", 0, 192, Graphics.LEFT | Graphics.BOTTOM);
                        break;
                    case 3:
                        g.drawString("购买成功", 0, 192, Graphics.LEFT | Graphics.BOTTOM);
                        break;
                    case 4:
                        g.drawString("装备成功", 0, 192, Graphics.LEFT | Graphics.BOTTOM);
                        // An equip during a fight (subState 3) reloads the fight images and
                        // returns to the fight with the cursor on attack.
                        if (subState == 3) {
                            menuCursor = 1;
                            loadSprites(subState);
                        }
                        break;
                    case 5:
                        g.drawString("等级不够", 0, 192, Graphics.LEFT | Graphics.BOTTOM);
                        break;
                }
            }
            if (itemIds.length <= 0) {
                g.setClip(0, 0, 176, 208);
                g.setColor(0xffffff);
                g.drawString("没有物品", 88, 104, Graphics.HCENTER | Graphics.TOP);
            }

            if (itemIds.length > 0) {
                g.setColor(255, 255, 0);
                // The highlight follows the cursor within the window, 3 pixels above the row text.
                g.drawRect(0, (itemCursor - itemScroll) * 18 + 30, 175, 18);
            }

            g.setClip(0, 0, 176, 208);
            g.setColor(0xffffff);

            if (itemListType == 3) {
                if (subState == 2 && itemIds.length > 0) {
                    g.drawString("丢弃", 0, 208, Graphics.LEFT | Graphics.BOTTOM);
                }
            } else if (itemListType == 2 || itemListType == 1) {
                g.drawString("携带金钱:" + hero.gold, 0, 208, Graphics.LEFT | Graphics.BOTTOM);
            }

            g.drawString("返回", 176, 208, Graphics.RIGHT | Graphics.BOTTOM);
            GameCanvas.repaintPending = false;
        }

        // 底部滚动说明
        if (infoType == 1 && toastContent != "") {
            // Covers only the ticker strip, so the list drawn on an earlier call stays on screen.
            g.setClip(0, 0, 176, 208);
            g.setColor(0, 0, 0);
            g.fillRect(0, 176, 176, 16);
            g.setColor(0xffffff);
            g.drawString(toastContent, toastOffsetX, 192, Graphics.LEFT | Graphics.BOTTOM);
            // Moves 2 pixels left on each call.
            toastOffsetX -= 2;
            // Wraps once the text, assumed 12 pixels per character, has its right end at x 10 or
            // less: 20 characters are 240 pixels, so it wraps at offset -230, 140 calls after
            // starting at 50.
            if ((toastContent.length() * 12 + toastOffsetX) <= 10) {
                toastOffsetX = 176;
            }
        }
    }

    /**
     * Moves the list cursor within 0..length - 1 and scrolls so it stays within the seven visible
     * rows; an empty list ignores keys.
     */
    static void itemListKey(byte opcode) {
        if (itemIds.length > 0) {
            switch (opcode) {
                case 1:
                    // Moving up to or above the top row scrolls the window so the cursor is at its
                    // top.
                    itemCursor = (byte) (itemCursor == 0 ? 0 : itemCursor - 1);
                    if (itemCursor <= itemScroll) {
                        itemScroll = itemCursor;
                    }
                    break;
                case 2:
                    // The cursor stops at the last item.
                    itemCursor = (byte) (itemCursor >= itemIds.length - 1 ? itemIds.length - 1 : itemCursor + 1);
                    // Cursor 7 in a list of ten sets itemScroll 1, so rows 1..7 are shown.
                    if (itemCursor > itemScroll + 6) {
                        itemScroll = (byte) (itemCursor - 6);
                    }
                    break;
            }
        }
    }

    /**
     * Opcode 1 buys in a shop or uses an inventory item, and opcode 2 discards an inventory item;
     * Hero carries out each action.
     */
    static void itemAction(byte opcode) {
        if (opcode == 1) {
            // The shop branch has no empty-list test, since the shop lists are fixed and never
            // empty.
            if (itemListType != 3) {
                hero.buyItem(itemIds[itemCursor]);
                return;
            }
            if (itemIds.length > 0) {
                hero.useItem(itemIds[itemCursor]);
            }
            // Using an item while gameState is 3 hands the turn to the enemy.
            if (gameState == 3) {
                combatPhase = 1;
            }
        } else if (opcode == 2 && itemIds.length > 0) {
            hero.discardItem(itemIds[itemCursor]);
        }
    }

    /**
     * Same setup as the shop entry in onTileEvent, but for the inventory and from the map
     * (subState 2).
     */
    static void openInventory() {
        itemCursor = 0;
        itemScroll = 0;
        itemListType = 3;
        buildItemList();
        subState = 2;
        gameState = 6;
    }

    /**
     * Draws the hero's equipment, level, experience out of 100, hp and the attack and defense
     * bonuses once per repaintPending, using this screen's own bonus tables.
     */
    static void drawStatus(Graphics g) {
        if (GameCanvas.repaintPending) {
            // Attack bonus by weapon number 0..8 and defense bonus by armour number 0..12.
            short[] attackBonus = {0, 5, 6, 8, 10, 5, 10, 15, 20};
            short[] defenseBonus = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 10, 15, 20};
            String[] itemNames = {"空", "橡皮警棍", "金属警棍", "电击警棍", "ASP警棍", "催泪瓦斯枪", "射网枪", "橡皮连射枪", "高压水枪", "空", "防刺背心", "防弹背心", "防弹护甲"};

            g.setClip(0, 0, 176, 208);
            g.setColor(0);
            g.fillRect(0, 0, 176, 208);
            g.setColor(0xff0000);
            g.drawString("个人状态", 88, 2, Graphics.HCENTER | Graphics.TOP);

            g.setClip(16, 30, 24, 24);
            g.drawImage(sprites[16], 16, 30, Graphics.LEFT | Graphics.TOP);
            g.setClip(53, 30, 16, 16);
            g.drawImage(sprites[17], 53 - hero.mainItem * 16, 30, Graphics.LEFT | Graphics.TOP);
            g.setColor(0xffffff);
            g.setClip(0, 0, 176, 208);
            g.drawString(itemNames[hero.mainItem], 100, 30, Graphics.LEFT | Graphics.TOP);
            g.setClip(53, 50, 16, 16);
            g.drawImage(sprites[17], 53 - hero.sideItem * 16, 50, Graphics.LEFT | Graphics.TOP);
            g.setClip(0, 0, 176, 208);
            g.drawString(itemNames[hero.sideItem], 100, 50, Graphics.LEFT | Graphics.TOP);

            g.setColor(0xffffff);
            g.setClip(0, 0, 176, 208);
            g.drawString("等级:  " + hero.level, 5, 65, Graphics.LEFT | Graphics.TOP);
            g.drawString("经验:  " + hero.experience + "/" + 100, 5, 81, Graphics.LEFT | Graphics.TOP);
            g.drawString("生命:  " + hero.hp + "/" + hero.maxHp, 5, 97, Graphics.LEFT | Graphics.TOP);
            g.drawString("攻击:  " + hero.attack + " + " + attackBonus[hero.mainItem], 5, 113, Graphics.LEFT | Graphics.TOP);
            g.drawString("防御:  " + hero.defense + " + " + defenseBonus[hero.sideItem], 5, 129, Graphics.LEFT | Graphics.TOP);
            g.drawString("金钱:  " + hero.gold, 5, 145, Graphics.LEFT | Graphics.TOP);
            g.drawString("返回", 176, 208, Graphics.RIGHT | Graphics.BOTTOM);
            GameCanvas.repaintPending = false;
        }
    }

    // 用图片数字绘制数值
    private static void drawNumber(Graphics g, int num, int nXPos, int nYPos) {
        // Draws each decimal digit from the digit sheet in slot 18, where glyphs are 4x6 pixels on
        // a 4-pixel stride, placing them 5 pixels apart.
        int numPos, numVal;
        String nStr = String.valueOf(num);

        for (byte i = 0; i < nStr.length(); i++) {
            // Subtracting 48, the code of '0', gives the digit value 0..9.
            numVal = nStr.charAt(i) - 48;
            // For 57 at x 55, '5' is clipped at x 55 with the sheet drawn at 55 - 20 = 35, and '7'
            // is clipped at x 60 with the sheet at 60 - 28 = 32.
            numPos = nXPos + i * 5 - numVal * 4;
            g.setClip(nXPos + i * 5, nYPos, 4, 6);
            g.drawImage(sprites[18], numPos, nYPos, Graphics.LEFT | Graphics.TOP);
        }
    }

    /**
     * Moves the save cursor within 0..1; any other action is ignored.
     */
    static void saveMenuKey(byte action) {
        switch (action) {
            case 1:
                saveCursor = (byte) (saveCursor == 0 ? 0 : saveCursor - 1);
                break;
            case 2:
                saveCursor = (byte) (saveCursor == 1 ? 1 : saveCursor + 1);
                break;
            default:
        }
    }

    // 逐字绘制滚动文字
    static void drawStory(Graphics g) {
        // Lays the story out character by character in 12x16 cells inside a clip window from
        // (8,12) to (168,184), drawing only the cells that touch the window. textY moves the whole
        // text, and the end of the layout tells whether scrolling up should go on.
        if (creditLines != null) {
            g.setColor(0, 0, 200);
            g.fillRect(0, 0, 176, 208);
            g.setClip(8, 12, 160, 172);
            g.setColor(255, 255, 255);
            // row is 0 here, since the end of the last call reset it, so this only tests textY >
            // 28.
            if (textY + row * 16 - 16 > 12) {
                moveUpward = true;
                textX = 8;
            }
            for (short line = 0; line < creditLines.length; line++) {
                for (short ch = 0; ch < creditLines[line].length(); ch++) {
                    // A row holds 13 characters: from textX 8, column 12 is at 152, column 13 at
                    // 164 passes 156 and wraps.
                    if (textX + col * 12 > 156) {
                        col = 0;
                        row++;
                    }
                    int x = textX + col * 12;
                    int y = textY + row * 16;
                    // Cells outside the window are skipped even though the clip would hide them.
                    if (x + 12 > 8 && x < 168 && y + 16 > 12 && y < 184) {
                        g.drawString(String.valueOf(creditLines[line].charAt(ch)), x, y, Graphics.LEFT | Graphics.TOP);
                    }
                    col++;
                }
                col = 0;
                row++;
            }
            // Once the last row has risen fully into the window, scrolling up stops and
            // scrollStory takes the other branch.
            if (textY + row * 16 + 16 < 184) {
                moveUpward = false;
                textX = 8;
            }
            // Resets the layout cursor so the next call starts from the first character again.
            row = 0;
            col = 0;
            g.setClip(0, 0, 176, 208);
            // One label in state 11 and another in any other state.
            g.drawString(gameState == 11 ? "\u8df3\u8fc7" : "返回", 176, 208, Graphics.RIGHT | Graphics.BOTTOM);
        }
    }

    /**
     * Moves the story up one pixel per call; once drawStory has cleared moveUpward it goes to
     * screen 13 with stage 1.
     */
    static void scrollStory() {
        if (moveUpward) {
            textY = (short) (textY - 1);
        } else {
            // loadSprites sets gameState 13 before stage is set to 1.
            loadSprites((byte) 13);
            stage = 1;
            textY = (short) (textY + 1);
        }
    }

    /**
     * Key 2 jumps 16 pixels up while scrolling up, and key 8 moves down 16 pixels once scrolling
     * has stopped.
     */
    static void storyKey(int key) {
        switch (key) {
            case 2:
                if (moveUpward) {
                    textY = (short) (textY - 16);
                }
                break;
            case 8:
                if (!moveUpward) {
                    textY = (short) (textY + 16);
                }
                break;
        }
    }

    /**
     * Shows the name of the current stage centred; drawStageWipe calls it at the middle of the
     * wipe.
     */
    static void drawStageName(Graphics g) {
        GameCanvas.repaintPending = true;
        String[] names = {"", "\u9999\u6e2f\u94dc\u9523\u6e7e", "\u897f\u5f2f\u4e94\u8857", "\u6253\u864e\u5802\u8857",
                "\u4e1c\u6821\u573a\u793e\u533a", "\u76f4\u4e0d\u7f57\u9640\u5927\u8857",
                "\u516b\u53f7\u5510\u4eba\u8857"};
        g.setClip(0, 0, 176, 208);
        g.setColor(255, 255, 255);
        // Index 0 is empty, so stage must be 1..6.
        g.drawString(names[stage], 88, 104, Graphics.HCENTER | Graphics.BOTTOM);
        GameCanvas.repaintPending = false;
    }

    // 关卡切换的擦除动画,中途加载地图
    static void drawStageWipe(Graphics g) {
        // Closes a ragged black curtain from both sides, loads the new map at the midpoint, then
        // opens the curtain onto it and finally switches to the map screen. The offsets are made
        // once and reused by later wipes.
        if (starX == null) {
            starX = new int[208];
            for (int i = 0; i < starX.length; i++) {
                // Each row gets a random offset in -87..0; starWrap first collects the most
                // negative one.
                starX[i] = -Math.abs(random.nextInt() % 88);
                if (starX[i] < starWrap) {
                    starWrap = starX[i];
                }
            }
            // The magnitude lets the right-hand bars start far enough out that they still meet the
            // left ones.
            starWrap = Math.abs(starWrap);
            starSpeed = 4;
        }
        g.setClip(0, 0, 176, 208);
        if (starSpeed < 0) {
            g.drawImage(mapBuffer, 0, 0, Graphics.LEFT | Graphics.TOP);
        }
        g.setClip(0, 0, 176, 208);
        g.setColor(0);
        // Both sets of bars move inward while starSpeed is +4 and outward while it is -4.
        starOffset += starSpeed;
        for (int i = 0; i < starX.length; i++) {
            // Left bars end at starOffset + starX[i], so each row lags by its own offset.
            g.drawLine(0, i, starOffset + starX[i], i);
            // Right bars end at 176 + starWrap - starOffset + starX[i], coming in from the right.
            g.drawLine(176, i, 176 + starWrap - starOffset + starX[i], i);
        }
        // The halves meet past (176 + starWrap) / 2 + 4: with starWrap 80 the threshold is 132,
        // passed on the 34th call at 136.
        if (starOffset > (176 + starWrap) / 2 + starSpeed) {
            starSpeed = -4;
            drawStageName(g);
            stageBackground = EncryptedImageLoader.loadImage("map");
            loadMap();
            // The three layer masks 0xff, 0xff00 and 0xff0000 paint layers 1, 2 and 3 into the
            // buffer from the background just loaded.
            drawMapLayer(bufferGraphics, 255, 0, stageBackground);
            drawMapLayer(bufferGraphics, 65280, 8, stageBackground);
            drawMapLayer(bufferGraphics, 16711680, 16, stageBackground);
            return;
        }
        // The opening ends when the offset goes below zero; then the images are swapped for the
        // map set and the music starts unless it is turned off.
        if (starOffset < 0) {
            starSpeed = 4;
            stageBackground = null;
            loadSprites((byte) 2);
            if (!Hero.musicOff) {
                Hero.playMusic(1, -1);
            }
        }
    }

    /**
     * Three pause entries, each in a highlight colour when menuCursor points at it; drawn once per
     * repaintPending.
     */
    static void drawPauseMenu(Graphics g) {
        if (GameCanvas.repaintPending) {
            g.setClip(0, 0, 176, 208);
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, 176, 208);
            if (menuCursor == 0) {
                g.setColor(255, 0, 128);
            } else {
                g.setColor(128, 64, 0);
            }
            g.drawString("\u7ee7\u7eed\u6e38\u620f", 88, 70, Graphics.HCENTER | Graphics.TOP);
            if (menuCursor == 1) {
                g.setColor(255, 0, 128);
            } else {
                g.setColor(128, 64, 0);
            }
            g.drawString("\u4fdd\u5b58\u8fdb\u5ea6", 88, 95, Graphics.HCENTER | Graphics.TOP);
            if (menuCursor == 2) {
                g.setColor(255, 0, 128);
            } else {
                g.setColor(128, 64, 0);
            }
            g.drawString("\u521d\u59cb\u83dc\u5355", 88, 125, Graphics.HCENTER | Graphics.TOP);
            GameCanvas.repaintPending = false;
        }
    }

    /**
     * Moves the pause cursor within 0..2; any other action is ignored.
     */
    static void pauseMenuKey(byte action) {
        switch (action) {
            case 1:
                menuCursor = (byte) (menuCursor == 0 ? 0 : menuCursor - 1);
                break;
            case 2:
                menuCursor = (byte) (menuCursor == 2 ? 2 : menuCursor + 1);
                break;
            default:
        }
    }

    // 绘制翻页三角形
    private static void drawArrow(Graphics g, short x, short y, byte direction) {
        // Triangle from (x,y) pointing by direction: 1 down, 2 up, 3 right, 4 left; any other
        // value gives a degenerate triangle at one point.
        int x2 = 0;
        int y2 = 0;
        int x3 = 0;
        int y3 = 0;
        g.setClip(0, 0, 176, 208);
        g.setColor(255, 0, 0);
        // Each case sets the other two corners relative to (x,y) with an 8-pixel base.
        switch (direction) {
            case 1:
                x2 = 8;
                y2 = 0;
                x3 = 4;
                y3 = 8;
                break;
            case 2:
                x2 = 8;
                y2 = 0;
                x3 = 4;
                y3 = -8;
                break;
            case 3:
                x2 = 0;
                y2 = 8;
                x3 = 8;
                y3 = 4;
                break;
            case 4:
                x2 = 0;
                y2 = 8;
                x3 = -8;
                y3 = 4;
                break;
        }
        g.fillTriangle(x, y, x + x2, y + y2, x + x3, y + y3);
    }

    /**
     * Draws the loading bar; loadSprites(3) repaints it after each image.
     */
    static void drawLoading(Graphics g) {
        g.setClip(0, 0, 176, 208);
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, 176, 208);
        g.setColor(255, 255, 255);
        g.fillRect(38, 104, 100, 10);
        g.setColor(0, 0, 255);
        // loadProgress is the bar width in pixels, filling 100 pixels in total.
        g.fillRect(38, 104, loadProgress, 10);
        g.setColor(255, 255, 0);
        g.drawString("\u8f7d\u5165\u4e2d\u3002\u3002\u3002", 88, 103, Graphics.HCENTER | Graphics.BOTTOM);
        // Reset at 100 so the next load starts from an empty bar.
        if (loadProgress >= 100) {
            loadProgress = 0;
        }
    }

    /**
     * Fixed pause screen; it clears repaintPending after drawing.
     */
    static void drawPaused(Graphics g) {
        g.setClip(0, 0, 176, 208);
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, 176, 208);
        g.setColor(255, 0, 0);
        g.drawString("\u6682\u505c", 88, 104, Graphics.HCENTER | Graphics.TOP);
        g.drawString("\u6062\u590d", 176, 208, Graphics.RIGHT | Graphics.BOTTOM);
        GameCanvas.repaintPending = false;
    }

    static void drawCredits(Graphics g) {
        if (creditLines == null) {
            creditLines = Hero.creditsText();
        }
        g.setClip(0, 0, 176, 208);
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, 176, 208);
        g.setColor(255, 255, 255);
        // Also resets textY for drawStory, which shares the field.
        textY = 40;
        for (int i = 0; i < creditLines.length; i++) {
            g.drawString(creditLines[i], 20, textY + i * 16, Graphics.LEFT | Graphics.TOP);
        }
        g.drawString("返回", 176, 208, Graphics.RIGHT | Graphics.BOTTOM);
    }

    /**
     * The left label depends on Hero.musicOff.
     */
    static void drawSoundSetting(Graphics g) {
        g.setClip(0, 0, 176, 208);
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, 176, 208);
        g.setColor(0x878d38);
        g.setColor(0xffffff);
        g.drawString(Hero.musicOff ? "声音-开" : "声音-关", 0, 208, Graphics.LEFT | Graphics.BOTTOM);
        g.drawString("返回", 176, 208, Graphics.RIGHT | Graphics.BOTTOM);
    }

    /**
     * Fixed confirmation screen.
     */
    static void drawSaved(Graphics g) {
        g.setClip(0, 0, 176, 208);
        g.setColor(0);
        g.fillRect(0, 0, 176, 208);
        g.setColor(0xffffff);
        g.drawString("保存成功", 88, 50, Graphics.HCENTER | Graphics.TOP);
        g.drawString("按5键返回", 88, 71, Graphics.HCENTER | Graphics.TOP);
    }

    // 拼图:先展示,然后随机打乱
    public static void shufflePuzzle() {
        // Drives the puzzle start in state 24: the first call builds the solved layout, which
        // shows until puzzleTimer passes; then each call makes one random slide for 4 seconds;
        // then state 25 starts play. Shuffling by slides from the solved layout keeps the puzzle
        // solvable.
        if (!shuffling) {
            // The blank piece 6 starts in cell 6, its solved place.
            if (puzzleTiles == null) {
                puzzleTiles = new int[9];
                for (byte i = 0; i < puzzleTiles.length; i++) {
                    puzzleTiles[i] = i;
                }
                activeIndex = blankTile;
            }
            // The preview time comes from nextDialoguePage, which sets the deadline 2 seconds
            // ahead.
            if (System.currentTimeMillis() > puzzleTimer) {
                shuffling = true;
                puzzleTimer = System.currentTimeMillis() + 4000L;
            }
        } else {
            if (System.currentTimeMillis() < puzzleTimer) {
                // The loop draws directions until one stays on the 3x3 grid: 0 up needs row > 0, 1
                // down needs row < 2, 2 left needs column > 0, 3 right needs column < 2. From cell
                // 6 (row 2, column 0) only 0 and 3 pass.
                int r;
                // 直到找到可移动的方向
                while ((r = Math.abs(random.nextInt() % 4)) == 0
                        ? activeIndex / 3 <= 0 : (r == 1 ? activeIndex / 3 >= 2
                        : (r == 2 ? activeIndex % 3 <= 0 : activeIndex % 3 >= 2)));

                // The neighbour's piece moves into the blank's cell and the blank takes its place,
                // so activeIndex keeps following the blank.
                if (r == 0) {
                    puzzleTiles[activeIndex] = puzzleTiles[activeIndex - 3];
                    puzzleTiles[activeIndex - 3] = blankTile;
                    activeIndex -= 3;
                } else if (r == 1) {
                    puzzleTiles[activeIndex] = puzzleTiles[activeIndex + 3];
                    puzzleTiles[activeIndex + 3] = blankTile;
                    activeIndex += 3;
                } else if (r == 2) {
                    puzzleTiles[activeIndex] = puzzleTiles[activeIndex - 1];
                    puzzleTiles[activeIndex - 1] = blankTile;
                    activeIndex--;
                } else if (r == 3) {
                    puzzleTiles[activeIndex] = puzzleTiles[activeIndex + 1];
                    puzzleTiles[activeIndex + 1] = blankTile;
                    activeIndex++;
                }
                return;
            }
            // Play starts with activeIndex at the blank's cell and cursorIndex wherever the last
            // play left it.
            gameState = 25;
        }
    }

    /**
     * The digit keys 5, 4, 6, 2 and 8 select, and move left, right, up and down. Each key is
     * consumed by resetting keyCode.
     */
    public static void puzzleKey() {
        // After solving, keys are ignored until drawPuzzle resets the puzzle.
        if (puzzleSolved) {
            return;
        }
        // Key 5 picks a piece under the cursor, but not the blank, and drops it when pressed
        // again; while a piece is picked, cursorIndex equals activeIndex.
        if (keyCode == Canvas.KEY_NUM5) {
            // The check on cursorIndex == activeIndex makes key 5 drop only the picked piece.
            if (tileSelected) {
                if (cursorIndex == activeIndex) {
                    tileSelected = false;
                }
            } else if (puzzleTiles[cursorIndex] != blankTile) {
                activeIndex = cursorIndex;
                tileSelected = true;
            }
            keyCode = 0;
        } else if (keyCode == Canvas.KEY_NUM4) {
            // The edge test uses cursorIndex, which equals activeIndex while a piece is picked, so
            // the tested neighbour stays on the grid.
            if (cursorIndex % 3 > 0) {
                if (tileSelected) {
                    // A picked piece moves only into an adjacent blank; the cursor follows it and
                    // the piece is dropped.
                    if (puzzleTiles[activeIndex - 1] == blankTile) {
                        puzzleTiles[activeIndex - 1] = puzzleTiles[activeIndex];
                        puzzleTiles[activeIndex] = blankTile;
                        cursorIndex = activeIndex - 1;
                        tileSelected = false;
                    }
                } else {
                    cursorIndex--;
                }
            }
            keyCode = 0;
        } else if (keyCode == Canvas.KEY_NUM6) {
            if (cursorIndex % 3 < 2) {
                if (tileSelected) {
                    if (puzzleTiles[activeIndex + 1] == blankTile) {
                        puzzleTiles[activeIndex + 1] = puzzleTiles[activeIndex];
                        puzzleTiles[activeIndex] = blankTile;
                        cursorIndex = activeIndex + 1;
                        tileSelected = false;
                    }
                } else {
                    cursorIndex++;
                }
            }
            keyCode = 0;
        } else if (keyCode == Canvas.KEY_NUM2) {
            if (cursorIndex / 3 > 0) {
                if (tileSelected) {
                    if (puzzleTiles[activeIndex - 3] == blankTile) {
                        puzzleTiles[activeIndex - 3] = puzzleTiles[activeIndex];
                        puzzleTiles[activeIndex] = blankTile;
                        cursorIndex = activeIndex - 3;
                        tileSelected = false;
                    }
                } else {
                    cursorIndex -= 3;
                }
            }
            keyCode = 0;
        } else if (keyCode == Canvas.KEY_NUM8) {
            if (cursorIndex / 3 < 2) {
                if (tileSelected) {
                    if (puzzleTiles[activeIndex + 3] == blankTile) {
                        puzzleTiles[activeIndex + 3] = puzzleTiles[activeIndex];
                        puzzleTiles[activeIndex] = blankTile;
                        cursorIndex = activeIndex + 3;
                        tileSelected = false;
                    }
                } else {
                    cursorIndex += 3;
                }
            }
            keyCode = 0;
        }
    }

    /**
     * Marks the puzzle solved when every cell i holds piece i and pays 5000 gold once; the early
     * return keeps the reward from being paid twice.
     */
    public static void checkPuzzle() {
        if (puzzleSolved) {
            return;
        }
        // Assumes solved and clears the flag at the first cell out of place.
        puzzleSolved = true;
        for (int i = 0; i < puzzleTiles.length; i++) {
            if (puzzleTiles[i] != i) {
                puzzleSolved = false;
                break;
            }
        }
        if (puzzleSolved) {
            // Sets a 1-second timer when solved.
            puzzleTimer = System.currentTimeMillis() + 1000L;
            hero.gold += 5000;
        }
    }

    /**
     * Draws the full picture as a frame, then each cell clipped to its 31x31 area with the picture
     * shifted so its piece lands there, followed by the cursor and, once solved, the message and
     * the exit on key 5.
     */
    public static void drawPuzzle(Graphics g) {
        if (puzzleImage == null) {
            try {
                puzzleImage = Image.createImage("/spell.png");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Nothing is drawn over the picture before shufflePuzzle has built the layout.
        if (puzzleTiles == null) {
            return;
        }
        g.setClip(0, 0, 176, 208);
        g.drawImage(puzzleImage, 38, 54, Graphics.LEFT | Graphics.TOP);
        for (byte i = 0; i < puzzleTiles.length; i++) {
            // 图块在原图中的位置
            int srcRow = puzzleTiles[i] / 3, srcCol = puzzleTiles[i] % 3, cellRow = i / 3, cellCol = i % 3;

            // Cells are 32 pixels apart from (40,56), with a one-pixel gap between them.
            g.setClip(2 + cellCol * 32 + 38, 2 + cellRow * 32 + 54, 31, 31);
            // Example: value 5 in cell 0 draws the image at (-26,22), so source pixel (66,34) shows
            // at (40,56).
            g.drawImage(puzzleImage, 38 + cellCol * 32 - srcCol * 32, 54 + cellRow * 32 - srcRow * 32, Graphics.LEFT | Graphics.TOP);
        }
        // The cursor frame shows only during play: one colour around a picked piece and another
        // around the cursor.
        if (gameState == 25) {
            g.setClip(0, 0, 176, 208);
            if (tileSelected) {
                g.setColor(0xff0000);
                g.drawRect(40 + activeIndex % 3 * 32, 56 + activeIndex / 3 * 32, 31, 31);
            } else {
                g.setColor(0xffff);
                g.drawRect(40 + cursorIndex % 3 * 32, 56 + cursorIndex / 3 * 32, 31, 31);
            }
        }
        if (puzzleSolved) {
            g.setClip(0, 0, 176, 208);
            g.setColor(0xff0000);
            g.drawString("恭喜", 88, 50, Graphics.HCENTER | Graphics.BOTTOM);
            // Key 5 on the solved screen is consumed, clears the puzzle and returns to the map.
            if (keyCode == Canvas.KEY_NUM5) {
                keyCode = 0;
                resetPuzzle();
                gameState = 2;
            }
        }
    }

    /**
     * Clears all puzzle state so the next shufflePuzzle call builds a new layout.
     */
    public static void resetPuzzle() {
        shuffling = false;
        puzzleSolved = false;
        tileSelected = false;
        puzzleTiles = null;
        cursorIndex = 0;
        activeIndex = 0;
    }

    // 释放图片资源并加载指定界面所需图片
    static void loadSprites(byte opcode) {
        // All 20 slots are cleared first, so the last screen's images are unreferenced before the
        // new set loads. In the map set, slot 0 is the tileset, 1 the hero, 2..13 the unit types,
        // 16 portraits, 17 items, 18 digits and 19 the dialogue frame; the fight set puts the
        // fight images in the same type slots.
        sprites[0] = null;
        sprites[1] = null;
        sprites[2] = null;
        sprites[3] = null;
        sprites[4] = null;
        sprites[5] = null;
        sprites[6] = null;
        sprites[7] = null;
        sprites[8] = null;
        sprites[9] = null;
        sprites[10] = null;
        sprites[11] = null;
        sprites[12] = null;
        sprites[13] = null;
        sprites[14] = null;
        sprites[15] = null;
        sprites[16] = null;
        sprites[17] = null;
        sprites[18] = null;
        sprites[19] = null;
        // On any exception the trace is printed and gameState keeps its old value, since the final
        // assignment is skipped.
        try {
            switch (opcode) {
                case 1: {
                    // 开始画面
                    sprites[0] = EncryptedImageLoader.loadImage("menu");
                    break;
                }
                case 2: {
                    // Requests collection before the large map set loads.
                    System.gc();
                    // 地图相关
                    sprites[0] = EncryptedImageLoader.loadImage("map");
                    sprites[1] = EncryptedImageLoader.loadImage("niao");
                    sprites[2] = EncryptedImageLoader.loadImage("ruffian");
                    sprites[3] = EncryptedImageLoader.loadImage("cateran");
                    // Types 4 and 5 share one sheet on the map.
                    sprites[4] = sprites[5] = EncryptedImageLoader.loadImage("robber");
                    sprites[6] = EncryptedImageLoader.loadImage("localruffian");
                    sprites[7] = EncryptedImageLoader.loadImage("localtyrant");
                    sprites[8] = EncryptedImageLoader.loadImage("boss1");
                    sprites[9] = EncryptedImageLoader.loadImage("boss2");
                    sprites[10] = EncryptedImageLoader.loadImage("boss3");
                    sprites[11] = EncryptedImageLoader.loadImage("boss4");
                    sprites[12] = EncryptedImageLoader.loadImage("boss5");
                    sprites[13] = EncryptedImageLoader.loadImage("boss6");
                    sprites[14] = EncryptedImageLoader.loadImage("girl");
                    sprites[15] = EncryptedImageLoader.loadImage("elder");
                    sprites[16] = EncryptedImageLoader.loadImage("head");
                    sprites[17] = EncryptedImageLoader.loadImage("prop");
                    sprites[18] = EncryptedImageLoader.loadImage("number");
                    //提示框
                    sprites[19] = EncryptedImageLoader.loadImage("dialogframe");
                    break;
                }
                case 3: {
                    // 战斗画面,边加载边显示进度
                    System.gc();
                    // Shows the loading screen while the fight images load.
                    gameState = 19;
                    sprites[0] = EncryptedImageLoader.loadImage("combatsence1");
                    loadProgress += 5;
                    // repaint followed by serviceRepaints makes the progress bar paint after each
                    // image instead of once at the end.
                    PoMIDlet.canvas.repaint();
                    PoMIDlet.canvas.serviceRepaints();
                    sprites[16] = EncryptedImageLoader.loadImage("head");
                    loadProgress += 5;
                    PoMIDlet.canvas.repaint();
                    PoMIDlet.canvas.serviceRepaints();
                    sprites[17] = EncryptedImageLoader.loadImage("prop");
                    loadProgress += 5;
                    PoMIDlet.canvas.repaint();
                    PoMIDlet.canvas.serviceRepaints();
                    sprites[18] = EncryptedImageLoader.loadImage("number");
                    loadProgress += 5;
                    PoMIDlet.canvas.repaint();
                    PoMIDlet.canvas.serviceRepaints();
                    sprites[19] = EncryptedImageLoader.loadImage("dialogframe");
                    loadProgress += 5;
                    PoMIDlet.canvas.repaint();
                    PoMIDlet.canvas.serviceRepaints();
                    sprites[1] = EncryptedImageLoader.loadImage("cniaofist");
                    loadProgress += 5;
                    PoMIDlet.canvas.repaint();
                    PoMIDlet.canvas.serviceRepaints();
                    sprites[14] = EncryptedImageLoader.loadImage("cniaowand");
                    loadProgress += 5;
                    PoMIDlet.canvas.repaint();
                    PoMIDlet.canvas.serviceRepaints();
                    sprites[15] = EncryptedImageLoader.loadImage("cniaogun");
                    loadProgress += 5;
                    PoMIDlet.canvas.repaint();
                    PoMIDlet.canvas.serviceRepaints();
                    sprites[2] = EncryptedImageLoader.loadImage("cruffian");
                    loadProgress += 5;
                    PoMIDlet.canvas.repaint();
                    PoMIDlet.canvas.serviceRepaints();
                    sprites[3] = EncryptedImageLoader.loadImage("ccateran");
                    loadProgress += 5;
                    PoMIDlet.canvas.repaint();
                    PoMIDlet.canvas.serviceRepaints();
                    sprites[4] = EncryptedImageLoader.loadImage("cringleader");
                    loadProgress += 5;
                    PoMIDlet.canvas.repaint();
                    PoMIDlet.canvas.serviceRepaints();
                    sprites[5] = EncryptedImageLoader.loadImage("crobber");
                    loadProgress += 5;
                    PoMIDlet.canvas.repaint();
                    PoMIDlet.canvas.serviceRepaints();
                    sprites[6] = EncryptedImageLoader.loadImage("clocalruffian");
                    loadProgress += 5;
                    PoMIDlet.canvas.repaint();
                    PoMIDlet.canvas.serviceRepaints();
                    sprites[7] = EncryptedImageLoader.loadImage("clocaltyrant");
                    loadProgress += 5;
                    PoMIDlet.canvas.repaint();
                    PoMIDlet.canvas.serviceRepaints();
                    sprites[8] = EncryptedImageLoader.loadImage("cboss1");
                    loadProgress += 5;
                    PoMIDlet.canvas.repaint();
                    PoMIDlet.canvas.serviceRepaints();
                    sprites[9] = EncryptedImageLoader.loadImage("cboss2");
                    loadProgress += 5;
                    PoMIDlet.canvas.repaint();
                    PoMIDlet.canvas.serviceRepaints();
                    sprites[10] = EncryptedImageLoader.loadImage("cboss3");
                    loadProgress += 5;
                    PoMIDlet.canvas.repaint();
                    PoMIDlet.canvas.serviceRepaints();
                    sprites[11] = EncryptedImageLoader.loadImage("cboss4");
                    loadProgress += 5;
                    PoMIDlet.canvas.repaint();
                    PoMIDlet.canvas.serviceRepaints();
                    sprites[12] = EncryptedImageLoader.loadImage("cboss5");
                    loadProgress += 5;
                    PoMIDlet.canvas.repaint();
                    PoMIDlet.canvas.serviceRepaints();
                    sprites[13] = EncryptedImageLoader.loadImage("cboss6");
                    loadProgress += 5;
                    PoMIDlet.canvas.repaint();
                    PoMIDlet.canvas.serviceRepaints();
                    // The final assignment below sets 3 again.
                    gameState = 3;
                    break;
                }
                case 4: {
                    sprites[18] = EncryptedImageLoader.loadImage("dialogframe");
                    break;
                }
                case 5: {
                    sprites[0] = EncryptedImageLoader.loadImage("combatsence1");
                    sprites[1] = EncryptedImageLoader.loadImage("cniaowand");
                    break;
                }
                case 6: {
                    // 商店系统
                    sprites[17] = EncryptedImageLoader.loadImage("prop");
                    sprites[18] = EncryptedImageLoader.loadImage("number");
                    break;
                }
                case 7: {
                    sprites[16] = EncryptedImageLoader.loadImage("head");
                    sprites[17] = Image.createImage("prop");
                    break;
                }
                case 17:
                    sprites[0] = EncryptedImageLoader.loadImage("combatsence1");
                    sprites[19] = EncryptedImageLoader.loadImage("dialogframe");
                    sprites[1] = EncryptedImageLoader.loadImage("cniaofist");
                    break;
                //转场动画
                case 20: {
                    transImage1 = Image.createImage("/yidong.png");
                    transImage2 = Image.createImage("/huoniao.png");
                    break;
                }
            }
            // Opcodes without a case, such as 8, 10, 13 and 18, only clear the slots and switch to
            // that screen.
            gameState = opcode;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
