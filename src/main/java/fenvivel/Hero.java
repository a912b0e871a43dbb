/*
 * Holds the player character's loadout and progress on top of the combat stats inherited from
 * GameCanvas2, and gathers the hit roll, inventory actions, save and load, scripted dialog text
 * and music playback. attackEnemy combines the inherited attack, the weapon in mainItem and the
 * target's defense, flag and statusEffect into one hit and applies it to both sides' hp. useItem,
 * discardItem and buyItem change counts in the 16-slot inventory, which is indexed by item id, and
 * report the outcome through GameCanvas2.infoType. saveGame and loadGame act on the static
 * GameCanvas2.hero rather than on the receiver. loadMusic has to fill the shared players array
 * before playMusic or stopMusic can find anything to play.
 */
package fenvivel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * The static members are shared by the whole game: trackPaths and players hold the music, and the
 * save and load methods read and write GameCanvas2.hero and GameCanvas2.stage instead of this
 * instance.
 */
public final class Hero extends GameCanvas2 {
    /**
     * Item counts indexed by item id. useItem treats ids 1..8 as weapons for mainItem, 10..12 as
     * side items and 13..15 as healing. The save format leaves out slots 0 and 9.
     */
    public byte[] inventory;
    /**
     * Equipped weapon id, where 0 means bare hands. attackEnemy uses it to index the nine-entry
     * weaponBonus table, so it must stay within 0..8.
     */
    public byte mainItem;
    /**
     * Equipped side item. The starting value 9 lies outside 10..12, so the first side item
     * equipped puts nothing back into the inventory.
     */
    public byte sideItem;
    /**
     * Raised one step at a time by checkLevelUp, which stops at 50. useItem compares it against
     * requiredLevel.
     */
    public byte level;
    /**
     * checkLevelUp compares this against 100.
     */
    public short experience;
    /**
     * Resource paths for the tracks, with the same indices as players. The static initializer
     * fills it with two entries.
     */
    static String[] trackPaths;
    /**
     * One prefetched MIDI player per track, created by loadMusic. Any entry stays null until
     * loadMusic succeeds for that index.
     */
    static Player[] players;
    /**
     * The static initializer sets this to true.
     */
    static boolean musicOff;

    /**
     * Passes the three values straight to GameCanvas2 and sets up a new-game loadout: five of item
     * 13, no weapon, level 1 and no experience. loadGame also builds a hero through this
     * constructor and then overwrites every saved field.
     */
    Hero(final short first, final short second, final short third) {
        super(first, second, third);
        this.inventory = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 5, 0, 0 };
        this.mainItem = 0;
        this.sideItem = 9;
        this.level = 1;
        this.experience = 0;
    }

    /**
     * Resolves one attack on target in four steps: base damage, effective defense, the weapon's
     * chance effect, then a scaled hit with possible recoil. Both hp values are clamped at 0 on
     * exit, but the early returns skip that clamp.
     */
    public final void attackEnemy(final Random random, final GameCanvas2 target) {
        // Added damage per weapon, indexed by mainItem 0..8.
        final short[] weaponBonus = { 0, 15, 20, 25, 30, 15, 15, 25, 35 };
        // Gives a value in 0..99. The same roll decides both the weapon effect and the type 4 and
        // type 6 checks further down. For example, a roll of 5 with weapon 1 triggers the weapon
        // effect and, against a type 4 target, also blocks the hit.
        final short roll = (short)Math.abs(random.nextInt() % 100);
        int damage;
        // Status 4 drops the weapon bonus and status 5 drops base attack. With attack 10 and
        // weapon 2 this gives 10 under status 4, 20 under status 5, and 30 otherwise.
        if (super.statusEffect == 4) {
            damage = super.attack;
        }
        else if (super.statusEffect == 5) {
            damage = weaponBonus[this.mainItem];
        }
        else {
            damage = super.attack + weaponBonus[this.mainItem];
        }
        int defense;
        // A target flag of 1 cuts defense by a fifth, for example 20 - 4 = 16. Clearing the flag
        // here makes the cut last for one hit; weapon 5 sets it again below.
        if (target.flag == 1) {
            defense = target.defense - target.defense / 5;
            target.flag = 0;
        }
        else {
            defense = target.defense;
        }
        // Cleared before the effects are applied, so statuses 4 and 5 shape only a single attack.
        super.statusEffect = 0;
        // Each weapon has a chance to trigger its special effect
        switch (this.mainItem) {
            // frame 8 marks a weapon effect that fired and 6 a plain hit. For weapons 1..8 the
            // effect fires when the roll is below 10, 10, 15, 30, 50, 15, 30 and 20 respectively.
            case 0: {
                super.frame = 6;
                break;
            }
            case 1: {
                if (roll < 10) {
                    super.frame = 8;
                    // Integer scaling by 1.2, for example 30 * 6 / 5 = 36.
                    damage = damage * 6 / 5;
                    break;
                }
                super.frame = 6;
                break;
            }
            case 2: {
                if (roll < 10) {
                    super.frame = 8;
                    // Integer scaling by 1.5, for example 30 * 3 / 2 = 45.
                    damage = damage * 3 / 2;
                    break;
                }
                super.frame = 6;
                break;
            }
            case 3: {
                if (roll < 15) {
                    super.frame = 8;
                    target.statusEffect = 1;
                    break;
                }
                super.frame = 6;
                break;
            }
            case 4: {
                if (roll < 30) {
                    super.frame = 8;
                    // Types 2..7 are knocked out at once. The return skips the damage formula, the
                    // recoil and the hp clamping.
                    if (target.type >= 2 && target.type <= 7) {
                        target.hp = 0;
                        return;
                    }
                    if (target.type >= 8 && target.type <= 13) {
                        // Types 8..13 have their defense halved from the base value. This replaces
                        // any flag reduction made above: base 20 becomes 10, not 8.
                        defense = target.defense / 2;
                        break;
                    }
                    break;
                }
                else {
                    super.frame = 6;
                    break;
                }
            }
            case 5: {
                if (roll < 50) {
                    super.frame = 8;
                    // Marks the target so that the next attack on it computes defense with the
                    // one-fifth cut.
                    target.flag = 1;
                    break;
                }
                super.frame = 6;
                break;
            }
            case 6: {
                if (roll < 15) {
                    super.frame = 8;
                    // Sets a status on the target and shows a popup.
                    target.statusEffect = 2;
                    GameCanvas2.popupText = "为什么动不了";
                    break;
                }
                super.frame = 6;
                break;
            }
            case 7: {
                if (roll < 30) {
                    super.frame = 8;
                    damage = damage * 6 / 5;
                    break;
                }
                super.frame = 6;
                break;
            }
            case 8: {
                if (roll < 20) {
                    super.frame = 8;
                    target.statusEffect = 3;
                    break;
                }
                super.frame = 6;
                break;
            }
            default: {
                break;
            }
        }
        // Type 4 blocks the whole hit on a roll below 10, but any weapon effect already set on the
        // target or on frame still applies. Type 6 heals 30 hp, capped at maxHp, before the damage
        // lands.
        if (target.type == 4) {
            if (roll < 10) {
                GameCanvas2.popupText = "流氓铁布衫";
                return;
            }
        }
        else if (target.type == 6 && roll < 10) {
            target.hp += 30;
            GameCanvas2.popupText = "回血神功,恢复30血";
            if (target.hp > target.maxHp) {
                target.hp = target.maxHp;
            }
        }
        // Random multiplier of 15..25, because the absolute remainder of a division by 11 lies in
        // 0..10.
        final short variance = (short)(Math.abs(random.nextInt() % 11) + 15);
        // Evaluated left to right in integer arithmetic. For example, damage 30, defense 20 and
        // variance 20 give 30 * 80 / 100 = 24, then 24 * 20 / 100 = 4, then 4 * 2 = 8.
        final short dealt = (short)(damage * (100 - defense) / 100 * variance / 100 * 2);
        target.hp -= dealt;
        // Enemy type 9 sometimes reflects part of the damage back
        if (target.type == 9 && Math.abs(random.nextInt() % 100) < 15) {
            short recoil;
            // Recoil is a third of the damage dealt, with a minimum of 1. Dealt 8 gives recoil 2,
            // while dealt 2 gives 0, which is raised to 1.
            if ((recoil = (short)(dealt / 3)) == 0) {
                recoil = 1;
            }
            this.hp -= recoil;
        }
        // Damage or recoil may overshoot, so both hp values are clamped at 0 here.
        if (target.hp < 0) {
            target.hp = 0;
        }
        if (this.hp < 0) {
            this.hp = 0;
        }
    }

    /**
     * Equips or consumes one unit of itemId. It does nothing at all, including the frame delay,
     * when the stock of that item is zero.
     */
    public final void useItem(final byte itemId) {
        if (this.inventory[itemId] > 0) {
            // Minimum level per item id, covering ids 0..12 only. Ids 13..15 never index it
            // because their branches do not check level.
            final byte[] requiredLevel = { 0, 0, 5, 10, 20, 0, 5, 10, 20, 0, 0, 10, 20 };
            if (itemId <= 8 && itemId >= 1) {
                if (this.level < requiredLevel[itemId]) {
                    // infoType 5 reports a level too low, and the item stays in the inventory.
                    GameCanvas2.infoType = 5;
                }
                else {
                    // Swapping weapons returns the old one to the inventory. Bare hands (0) return
                    // nothing, so the total weapon count stays consistent.
                    if (this.mainItem >= 1 && this.mainItem <= 8) {
                        ++this.inventory[this.mainItem];
                    }
                    this.mainItem = itemId;
                    GameCanvas2.infoType = 4;
                    --this.inventory[itemId];
                }
            }
            else if (itemId <= 12 && itemId >= 10) {
                if (this.level < requiredLevel[itemId]) {
                    GameCanvas2.infoType = 5;
                }
                else {
                    // Same swap rule for side items. The default 9 is outside 10..12 and is not
                    // returned.
                    if (this.sideItem >= 10 && this.sideItem <= 12) {
                        ++this.inventory[this.sideItem];
                    }
                    this.sideItem = itemId;
                    GameCanvas2.infoType = 4;
                    --this.inventory[itemId];
                }
            }
            else if (itemId <= 13) {
                this.hp += 50;
                if (this.hp > this.maxHp) {
                    this.hp = this.maxHp;
                }
                --this.inventory[itemId];
            }
            else if (itemId <= 14) {
                this.hp += 100;
                if (this.hp > this.maxHp) {
                    this.hp = this.maxHp;
                }
                --this.inventory[itemId];
            }
            else if (itemId <= 15) {
                // Item 15 refills hp to maxHp no matter how much was lost.
                this.hp = this.maxHp;
                --this.inventory[itemId];
            }
            // While in subState 3, the menu cursor is reset to 1 and gameState is switched to 3.
            if (GameCanvas2.subState == 3) {
                GameCanvas2.menuCursor = 1;
                GameCanvas2.gameState = GameCanvas2.subState;
            }
            // Set after every use that had stock, including a refused equip.
            GameCanvas.frameDelay = 500L;
        }
    }

    public final void discardItem(final byte itemId) {
        // Removes one unit, but only while subState is 2 and the stock is positive.
        if (this.inventory[itemId] > 0 && GameCanvas2.subState == 2) {
            --this.inventory[itemId];
        }
    }

    public final void buyItem(final byte itemId) {
        // Price per item id. Ids 0 and 9 cost 0.
        final short[] prices = { 0, 100, 300, 500, 700, 150, 300, 500, 700, 0, 500, 700, 1000, 60, 150, 300 };
        byte shopResult;
        // For example, 250 gold buying item 14 at 150 leaves 100 gold and sets infoType to 3. With
        // 100 gold the purchase is refused, infoType is set to 2, and nothing changes.
        if (this.gold >= prices[itemId]) {
            ++this.inventory[itemId];
            this.gold -= prices[itemId];
            shopResult = 3;
        }
        else {
            shopResult = 2;
        }
        GameCanvas2.infoType = shopResult;
        GameCanvas.frameDelay = 500L;
    }

    public final void checkLevelUp() {
        // Grants at most one level per call, adding +1 attack, +1 defense, +2 maxHp and +2 hp.
        // Callers repeat the call to gain further levels.
        if (this.experience >= 100 && this.level < 50) {
            ++this.level;
            ++super.attack;
            ++super.defense;
            super.maxHp += 2;
            super.hp += 2;
        }
    }

    /**
     * Replaces the saved game with the current state of GameCanvas2.hero plus the stage data.
     * gameState moves to 23 only after the record has been written; any exception leaves gameState
     * unchanged and prints a stack trace.
     */
    static void saveGame() {
        try {
            final RecordStore recordStore;
            // Opening with create set to true makes the store on first use. Record ids can have
            // gaps after deletions, so the loop below probes ids from 1 upward and skips those
            // whose getRecord throws.
            if ((recordStore = RecordStore.openRecordStore("police", true)).getNumRecords() > 0) {
                // Delete the first existing record before writing the new save
                int recordId = 0;
                while (true) {
                    try {
                        recordStore.getRecord(++recordId);
                    }
                    catch (Exception ex) {
                        continue;
                    }
                    recordStore.deleteRecord(recordId);
                    break;
                }
            }
            final ByteArrayOutputStream byteArrayOutputStream;
            final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream = new ByteArrayOutputStream());
            // The field order here is the save format and must match loadGame exactly. That is 3
            // bytes, 6 shorts, 14 inventory bytes (slots 0 and 9 are skipped) and 2 stage bytes,
            // 31 bytes in all.
            dataOutputStream.writeByte(GameCanvas2.hero.level);
            dataOutputStream.writeShort(GameCanvas2.hero.experience);
            dataOutputStream.writeByte(GameCanvas2.hero.mainItem);
            dataOutputStream.writeByte(GameCanvas2.hero.sideItem);
            dataOutputStream.writeShort(GameCanvas2.hero.gold);
            dataOutputStream.writeShort(GameCanvas2.hero.attack);
            dataOutputStream.writeShort(GameCanvas2.hero.defense);
            dataOutputStream.writeShort(GameCanvas2.hero.hp);
            dataOutputStream.writeShort(GameCanvas2.hero.maxHp);
            dataOutputStream.writeByte(GameCanvas2.hero.inventory[1]);
            dataOutputStream.writeByte(GameCanvas2.hero.inventory[2]);
            dataOutputStream.writeByte(GameCanvas2.hero.inventory[3]);
            dataOutputStream.writeByte(GameCanvas2.hero.inventory[4]);
            dataOutputStream.writeByte(GameCanvas2.hero.inventory[5]);
            dataOutputStream.writeByte(GameCanvas2.hero.inventory[6]);
            dataOutputStream.writeByte(GameCanvas2.hero.inventory[7]);
            dataOutputStream.writeByte(GameCanvas2.hero.inventory[8]);
            dataOutputStream.writeByte(GameCanvas2.hero.inventory[10]);
            dataOutputStream.writeByte(GameCanvas2.hero.inventory[11]);
            dataOutputStream.writeByte(GameCanvas2.hero.inventory[12]);
            dataOutputStream.writeByte(GameCanvas2.hero.inventory[13]);
            dataOutputStream.writeByte(GameCanvas2.hero.inventory[14]);
            dataOutputStream.writeByte(GameCanvas2.hero.inventory[15]);
            dataOutputStream.writeByte(GameCanvas2.stage);
            dataOutputStream.writeByte(GameCanvas2.firstVisit);
            final byte[] byteArray;
            // Writing into an in-memory stream first lets the whole save go into the store as a
            // single record.
            recordStore.addRecord(byteArray = byteArrayOutputStream.toByteArray(), 0, byteArray.length);
            recordStore.closeRecordStore();
            dataOutputStream.close();
            byteArrayOutputStream.close();
            // State 23 is set only on a successful save.
            GameCanvas2.gameState = 23;
        }
        catch (Exception ex2) {
            ex2.printStackTrace();
        }
    }

    /**
     * Rebuilds GameCanvas2.hero from the lowest-numbered readable record, reading the fields in
     * the order saveGame writes them. When the store is empty it only closes the store.
     */
    static void loadGame() {
        try {
            final RecordStore recordStore;
            if ((recordStore = RecordStore.openRecordStore("police", true)).getNumRecords() > 0) {
                int recordId = 0;
                // Probes ids from 1 upward and skips missing ones, as saveGame does.
                while (true) {
                    byte[] record;
                    try {
                        record = recordStore.getRecord(++recordId);
                    }
                    catch (Exception ex) {
                        continue;
                    }
                    final ByteArrayInputStream byteArrayInputStream;
                    final DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream = new ByteArrayInputStream(record));
                    GameCanvas2.hero = null;
                    // A fresh hero gives the slots that are not saved their constructor values.
                    // After loading, slots 0 and 9 hold 0, while slot 13's starting 5 is
                    // overwritten by the saved count.
                    GameCanvas2.hero = new Hero((short)186, (short)0, (short)0);
                    GameCanvas2.hero.level = dataInputStream.readByte();
                    GameCanvas2.hero.experience = dataInputStream.readShort();
                    GameCanvas2.hero.mainItem = dataInputStream.readByte();
                    GameCanvas2.hero.sideItem = dataInputStream.readByte();
                    GameCanvas2.hero.gold = dataInputStream.readShort();
                    GameCanvas2.hero.attack = dataInputStream.readShort();
                    GameCanvas2.hero.defense = dataInputStream.readShort();
                    GameCanvas2.hero.hp = dataInputStream.readShort();
                    GameCanvas2.hero.maxHp = dataInputStream.readShort();
                    GameCanvas2.hero.inventory[1] = dataInputStream.readByte();
                    GameCanvas2.hero.inventory[2] = dataInputStream.readByte();
                    GameCanvas2.hero.inventory[3] = dataInputStream.readByte();
                    GameCanvas2.hero.inventory[4] = dataInputStream.readByte();
                    GameCanvas2.hero.inventory[5] = dataInputStream.readByte();
                    GameCanvas2.hero.inventory[6] = dataInputStream.readByte();
                    GameCanvas2.hero.inventory[7] = dataInputStream.readByte();
                    GameCanvas2.hero.inventory[8] = dataInputStream.readByte();
                    GameCanvas2.hero.inventory[10] = dataInputStream.readByte();
                    GameCanvas2.hero.inventory[11] = dataInputStream.readByte();
                    GameCanvas2.hero.inventory[12] = dataInputStream.readByte();
                    GameCanvas2.hero.inventory[13] = dataInputStream.readByte();
                    GameCanvas2.hero.inventory[14] = dataInputStream.readByte();
                    GameCanvas2.hero.inventory[15] = dataInputStream.readByte();
                    GameCanvas2.stage = dataInputStream.readByte();
                    GameCanvas2.firstVisit = dataInputStream.readByte();
                    recordStore.closeRecordStore();
                    dataInputStream.close();
                    byteArrayInputStream.close();
                    // Called only after every saved field has been restored, so it runs with the
                    // loaded hero, stage and firstVisit.
                    GameCanvas2.loadSprites((byte)13);
                    return;
                }
            }
            recordStore.closeRecordStore();
        }
        catch (Exception ex2) {
            ex2.printStackTrace();
        }
    }

    /**
     * Each dialog method builds a new array on every call, so callers can change the returned
     * lines freely.
     */
    static String[] heroDefeatDialog() {
        return new String[] { "栗锦：我超级无敌歌星警员栗锦怎么可能会输，我的音乐啊！我的人生啊！我决不放弃！", "黑帮：小子，你还嫩着呢！！就你这水平也赶当警察？" };
    }

    // outcome[0] is set to 1 when the conversation turns into a fight
    static String[] policeEncounter(final Random random, final byte[] outcome, final GameCanvas2 npc) {
        // Element 0 holds the player's opener and element 1 the reply.
        final String[] lines = new String[2];
        // Speaker names indexed by npc.type, which must be in 0..13 for the replies below.
        final String[] names = { "无", "陈龙", "小流氓", "劫匪", "流氓头目", "强盗", "地痞", "恶霸", "黑狗", "田鸡", "大肥", "块头", "雷八", "狂牛" };
        // Picks one of three openers with equal odds.
        switch (Math.abs(random.nextInt() % 3)) {
            case 0: {
                lines[0] = "栗锦：你知道尼昂老伯在哪儿吗？我是他外甥。";
                break;
            }
            case 1: {
                lines[0] = "栗锦：我刚从警校毕业回来找我外公尼昂，劳驾你带个路，怎么样？";
                break;
            }
            case 2: {
                lines[0] = "栗锦：我这边的警察，问下知道有个叫尼昂的老人吗？";
                break;
            }
        }
        final int roll;
        // A roll of 95..99 (5%) reveals the lead and clears hideEnemy and firstVisit. 70..94
        // (25%) ends peacefully. 0..69 (70%) starts a fight.
        if ((roll = Math.abs(random.nextInt() % 100)) >= 95) {
            lines[1] = "：哦，配合警察执行任务，是我们公民的义务。你说那个人我认识的，是个穿白衣服留长胡子老头。";
            // Only this branch changes shared game state: it clears hideEnemy and firstVisit as
            // well as ruling out a fight.
            GameCanvas2.hideEnemy = false;
            GameCanvas2.firstVisit = 0;
            outcome[0] = 0;
        }
        else if (roll >= 70) {
            // One of five peaceful replies, each prefixed with the speaker's name.
            switch (Math.abs(random.nextInt() % 5)) {
                case 0: {
                    lines[1] = names[npc.type] + "：我还在找他哪。你呆会儿要是找到他，别忘了通知我。";
                    break;
                }
                case 1: {
                    lines[1] = names[npc.type] + "：小样，装成找人是想抓我吧，你当我小白哈。";
                    break;
                }
                case 2: {
                    lines[1] = names[npc.type] + "：俺是刚来的，俺啥都不知道。";
                    break;
                }
                case 3: {
                    lines[1] = names[npc.type] + "：对不起我是来这旅游的，我什么都不知道。";
                    break;
                }
                case 4: {
                    lines[1] = names[npc.type] + "：我赶飞机呢，别挡我的路。";
                    break;
                }
            }
            outcome[0] = 0;
        }
        else {
            // One of four hostile replies. outcome[0] = 1 tells the caller to start a fight.
            switch (Math.abs(random.nextInt() % 4)) {
                case 0: {
                    lines[1] = names[npc.type] + "：小菜鸟，我来教教你是怎么问好的。";
                    break;
                }
                case 1: {
                    lines[1] = names[npc.type] + "：啊，你先让我扁一顿消消火，我就带你去。";
                    break;
                }
                case 2: {
                    lines[1] = names[npc.type] + "：竟然敢闯到我们黑帮地盘上打探，先露两手给我看看。";
                    break;
                }
                case 3: {
                    lines[1] = names[npc.type] + "：把过路费交了，我就带你去。";
                    break;
                }
            }
            outcome[0] = 1;
        }
        return lines;
    }

    // outcome[0] is set to 1 when the conversation turns into a fight
    static String[] gangEncounter(final Random random, final byte[] outcome, final GameCanvas2 npc) {
        // Same two-line layout as policeEncounter.
        final String[] lines = new String[2];
        // Name table indexed by npc.type, in the same way as in policeEncounter.
        final String[] names = { "无", "栗锦", "小流氓", "劫匪", "流氓头目", "强盗", "地痞", "恶霸", "黑狗", "田鸡", "大肥", "块头", "雷八", "狂牛" };
        switch (Math.abs(random.nextInt() % 3)) {
            case 0: {
                lines[0] = "栗锦：你们老大在哪儿？我们局里请他喝茶。";
                break;
            }
            case 1: {
                lines[0] = "栗锦：带我去找你们老大，否则我让你去牢里等你老大。";
                break;
            }
            case 2: {
                lines[0] = "栗锦：兄弟，我是新来的，想去跟你老大问个好，带个路吧。";
                break;
            }
        }
        final int roll;
        // Uses the same thresholds as policeEncounter: 95..99 reveals the lead and clears
        // hideEnemy and firstVisit, 70..94 ends in peace, and 0..69 leads to a fight.
        if ((roll = Math.abs(random.nextInt() % 100)) >= 95) {
            lines[1] = names[npc.type] + "：这不是栗锦吗？不认识了？我是阿米呀，现在是黑帮城管助理，我们老大就是留飞机头穿蓝色衣服的家伙。";
            GameCanvas2.hideEnemy = false;
            GameCanvas2.firstVisit = 0;
            outcome[0] = 0;
        }
        else if (roll >= 70) {
            switch (Math.abs(random.nextInt() % 5)) {
                case 0: {
                    lines[1] = names[npc.type] + "：我还在找他哪。你呆会儿要是找到他，别忘了通知我。";
                    break;
                }
                case 1: {
                    lines[1] = names[npc.type] + "：小样，装成找人是想抓我吧，你当我小白哈。";
                    break;
                }
                case 2: {
                    lines[1] = names[npc.type] + "：俺是刚来的，俺啥都不知道。";
                    break;
                }
                case 3: {
                    lines[1] = names[npc.type] + "：对不起我是来这旅游的，我什么都不知道。";
                    break;
                }
                case 4: {
                    lines[1] = names[npc.type] + "：我赶飞机呢，别挡我的路。";
                    break;
                }
            }
            outcome[0] = 0;
        }
        else {
            switch (Math.abs(random.nextInt() % 4)) {
                case 0: {
                    lines[1] = names[npc.type] + "：得正好，老大新店开张，我正愁没彩礼哪，就把你送给他吧。";
                    break;
                }
                case 1: {
                    lines[1] = names[npc.type] + "：你这模样也敢去找我老大？招打！";
                    break;
                }
                case 2: {
                    lines[1] = names[npc.type] + "：找我老大？！先过我这关。";
                    break;
                }
                case 3: {
                    lines[1] = names[npc.type] + "：你就是暗地调查我们的警察吧，我还正在找你呢。";
                    break;
                }
            }
            outcome[0] = 1;
        }
        return lines;
    }

    /**
     * Returns the scripted conversation as alternating speaker lines, which the caller shows in
     * array order.
     */
    static String[] policeStationDialog() {
        return new String[] { "栗锦：啦啦啦……（歌声）又是美丽的新一天，超级无敌歌星警员栗锦终于出山拉，哈哈哈！恩这就是我要来守护的城市吧！！放心吧，各位市民，只要有我超级无敌歌星警员栗锦在，你们就不用担心拉……请记住我的名字吧，超级无敌个……", "警长：喂喂喂……你哪儿来的？？没事儿在街上大叫什么乱七八糟的啊？你哪个支队的？", "栗锦：长官，我是本地区支队的新上任警员，我叫栗锦！长官早！", "警长：哦！你就是新来的警员啊……", "栗锦：您知道我？", "警长：早就耳闻，警校里出了个奇材，不但反应敏捷，而且非常有侦探头脑。能文能武，还着一嗓子好歌！没想到新来的就是你啊……", "栗锦：（原来我的大名已经传这么远拉~爽啊！）长官过奖了！", "警长：当地有个黑帮，一直是这一带的地头蛇，不过他们的行动一直在我们的监视之中，我安排了一个卧底在他们里面。今天我和他约好在城南接头，他叫尼昂，接头暗号是你说：我是鱼子酱，他说：鱼子酱拌面！", "栗锦：放心吧，只要交给我超级无敌歌星警员栗锦就一定万事OK！", "警长：自己要小心，这里附近的小流氓有不少，你是新来的，他们见了难免会给你来个下马威，必要时用暴力解决……要什么装备就到警察局来，街上的阿美小店也是我们这边的，那儿也有你用得着的东西！", "栗锦：放心吧，包在我身上！", "警长：去吧，证明你学习成果的时候到了……", "栗锦：是！（大声）" };
    }

    static String[] captainPraise() {
        return new String[] { "警长：上次的表现不错，你带回来的情报非常有用！", "栗锦：长官过奖了，只要把任务交给我超级无敌歌星警员栗锦，就一定没问题，哈哈！", "警长：别太得意，要低调！刚才街道上级命令，要将这帮团伙一网打尽，他们过几天可能就要交易了，他们帮里有个叫田鸡的，你去从他嘴里挖出点情报，随你用什么方法，不过别太过分咯！", "栗锦：明白了长官！" };
    }

    static String[] captainWarning() {
        return new String[] { "警长：栗锦！不好了，大肥带着他的手下在街上闹事，你马上去看下，我觉得这次的事情没那么简单！", "栗锦：好！我等的就是这个机会呢！", "警长：你要小心，大肥是他们里面的第3把交椅，未必好对付啊！", "栗锦：放心吧，包在我身上！" };
    }

    static String[] streetDialog() {
        return new String[] { "栗锦：已经到第四街区拉，对手一个比一个强看来我要小心了！无论如何都要把这伙人一网打尽，为天下的音乐人出口气！！！" };
    }

    static String[] leiBaDialog() {
        return new String[] { "栗锦：记得警长说过，这里就是雷八的地盘，要是能抓到他，应该就能知道不少情报！" };
    }

    static String[] crazyBullLeadDialog() {
        return new String[] { "栗锦：我要想办法抓到狂牛，这次的交易好大的数量，应该会牵涉不少黑道的人……" };
    }

    static String[] informantDialog() {
        return new String[] { "栗锦：请问，你就是尼昂吧！", "尼昂：是啊，警官，找我有什么事吗？我可是个良民啊！", "栗锦：咳咳……我是鱼子酱！（小声）", "尼昂：鱼子酱拌面！（小声）", "尼昂：好了，说正事！我长话短说，这几天他们聚集了很多外地的地痞，而且他们新来的老大叫狂牛，这家伙非常之厉害，听说以前在另一个城市也是大哥，这次他们有一批盗版音乐光盘要交易，听说是笔非常大的买卖……", "栗锦：狂牛？我早就有所耳闻了，这家伙专门做盗版音乐光盘的生意，社会上就是因为有这种人，所以那些优秀音乐人的智慧结晶才会受到亵渎！这次落到我手上你就死了，我上次那张专集的帐还没和你算呢……", "尼昂：你是新来的吧！", "栗锦：是啊！", "尼昂：我的处境不太安全，他们似乎察觉了什么，已经开始盯上我了。我先走了，你自己小心", "栗锦：好的，多谢！" };
    }

    // outcome[0] is set to 1 when the encounter turns into a fight
    static String[] thugEncounter(final Random random, final byte[] outcome, final GameCanvas2 npc) {
        // Only a single reply line, with no opener from the player.
        final String[] lines = new String[1];
        // Name table indexed by npc.type, as in the other encounter methods.
        final String[] names = { "无", "栗锦", "小流氓", "劫匪", "流氓头目", "强盗", "地痞", "恶霸", "黑狗", "田鸡", "大肥", "块头", "雷八", "狂牛" };
        final int roll;
        // A roll of 70..99 (30%) gives one of ten parting lines with no fight. A roll of 0..69
        // (70%) gives one of ten hostile lines and sets outcome[0] to 1.
        if ((roll = Math.abs(random.nextInt() % 100)) >= 70) {
            switch (Math.abs(random.nextInt() % 10)) {
                case 0: {
                    lines[0] = names[npc.type] + "：警察？！我可没钱交罚单了，快闪！";
                    break;
                }
                case 1: {
                    lines[0] = names[npc.type] + "：俺是刚来的，别抓俺，俺这就回老家。";
                    break;
                }
                case 2: {
                    lines[0] = names[npc.type] + "：想抓我？我可是黑帮奥运会的跑步冠军，瞧瞧我的实力吧。";
                    break;
                }
                case 3: {
                    lines[0] = names[npc.type] + "：我女朋友还等我去看T.H.E的演唱会哪，没功夫理你。";
                    break;
                }
                case 4: {
                    lines[0] = names[npc.type] + "：我昨天刚从你们那儿出来，我可不想再看到警察。";
                    break;
                }
                case 5: {
                    lines[0] = names[npc.type] + "：去哪儿偷呢？…不会吧，我还在构思，就来警察了，撤。";
                    break;
                }
                case 6: {
                    lines[0] = names[npc.type] + "：倒霉，第一天到黑帮兼职赚外快就碰上警察，快溜吧。";
                    break;
                }
                case 7: {
                    lines[0] = names[npc.type] + "：乖乖，刚逃到这块警察就追过来了，哎，继续逃吧。";
                    break;
                }
                case 8: {
                    lines[0] = names[npc.type] + "：新面孔嘛，以后还要靠你关照了。";
                    break;
                }
                case 9: {
                    lines[0] = names[npc.type] + "：警察也不能随便抓人，我什么都没做哦。";
                    break;
                }
            }
            outcome[0] = 0;
        }
        else {
            switch (Math.abs(random.nextInt() % 10)) {
                case 0: {
                    lines[0] = names[npc.type] + "：想单挑吗，来试试看你行不行。";
                    break;
                }
                case 1: {
                    lines[0] = names[npc.type] + "：看样今天在劫难逃了，只有拼了。";
                    break;
                }
                case 2: {
                    lines[0] = names[npc.type] + "：阻碍我收保护费，想逞英雄吗";
                    break;
                }
                case 3: {
                    lines[0] = names[npc.type] + "：别拦着我，我要去找隔壁的小美店老板算帐。";
                    break;
                }
                case 4: {
                    lines[0] = names[npc.type] + "：黑帮在此，小子别想跑。";
                    break;
                }
                case 5: {
                    lines[0] = names[npc.type] + "：闯红灯罚款，我可没钱给你，要不你抓我进去吧。";
                    break;
                }
                case 6: {
                    lines[0] = names[npc.type] + "：警察怎么敢来我们黑帮的地盘？！扁！";
                    break;
                }
                case 7: {
                    lines[0] = names[npc.type] + "：乱丢垃圾你也要管，找碴啊。";
                    break;
                }
                case 8: {
                    lines[0] = names[npc.type] + "：听说最近警察涨工资了，打劫一个肯定油水多多。";
                    break;
                }
                case 9: {
                    lines[0] = names[npc.type] + "：新来的，先给你来个下马威。";
                    break;
                }
            }
            outcome[0] = 1;
        }
        return lines;
    }

    static String[] tianjiInterrogation() {
        return new String[] { "栗锦：你就是田鸡吧，过来，本警官有话问你！", "田鸡：你说问我就回答啊？先问问我的拳头！" };
    }

    static String[] tianjiConfession() {
        return new String[] { "田鸡：别打了别打了~~我说……我说……", "栗锦：我问你，这次狂牛的交易你知道多少？他们什么时候在哪儿交易？", "田鸡：我不知道啊~别打……别打，我是真的不知道，我只知道来交易的是个大人物，具体的内容是狂牛、大肥和雷八商量的，饶了我吧……", "栗锦：看你还算老实，记住我叫超级无敌歌星警员栗锦，以后我保护这里的治安，少给我做怪！" };
    }

    static String[] fatGuyChallenge() {
        return new String[] { "大肥：你就是新来的那个警察小子吧！哼！打伤了我那么多兄弟，这笔帐还没和你算呢，你就找上门来了，活得不自在了吧！", "栗锦：别狂，让你知道我超级无敌歌星警员栗锦的厉害！", "大肥：你小子，有两下子！我技不如人，无话可说，要杀要剐随你！不过我可告诉你，你惹上了我们黑帮，以后就别想有好日子了！", "栗锦：我才不怕呢，跟我回警局，等着坐牢吧！" };
    }

    static String[] kuaitouChallenge() {
        return new String[] { "栗锦：你过来，在那儿干吗？鬼鬼祟祟的！不许动！", "块头：去死吧！", "栗锦：原来你也是他们一伙的，看我制服你！" };
    }

    static String[] leiBaChallenge() {
        return new String[] { "雷八：你是新来的警察？没见过你，听说我们很多兄弟都让个条子给放倒了，就是你吧！看不出小小年纪身手还不错，干脆加入我们吧，不会亏待你……", "陈栗锦：呸，我超级无敌歌星警员栗锦，平生最讨厌的就是你们这种人，等着服法吧~", "雷八：看来不教训教训你，就不知道马王爷到底几只眼睛……" };
    }

    static String[] crazyBullChallenge() {
        return new String[] { "狂牛：终于找到你了，我刚来这里做大哥没多久就让你小子给捣了，传出去我狂牛还怎么在道上混啊！！", "栗锦：我自己就是音乐人，就是因为你们这种人为了自己的利益侵犯别人的智慧结晶，我今天就要替人行道，把你们这个黑帮一网打尽！", "狂牛：你小子太狂了，今天你别想活着离开！", "栗锦：废话少说，出招吧！" };
    }

    static String[] fatGuyDefeatDialog() {
        return new String[] { "大肥：今天算我失手，不过你别得意，我们黑帮的真正厉害你还没见识哪。你能从我这儿过去，可别想从他们手底下过去。", "栗锦：噢，是吗？我现在就去把他们拿下，让你在牢里也好有个伴儿。" };
    }

    static String[] leiBaDefeatDialog() {
        return new String[] { "雷八：我雷八一世英明，居然会败在一个小小的条子手上，太丢人了！！", "栗锦：说！你们这次的行动具体细节！", "雷八：今天我认哉，这次的交易有狂牛负责，数量大概是100万张，就在这个周末交易，其他还没定下来！但是对方已经来人了！", "栗锦：在牢里反省吧！！" };
    }

    static String[] arrestDialog() {
        return new String[] { "栗锦：和我超级无敌歌星警员栗锦作对，就是跟你自己作对！" };
    }

    static String[] crazyBullArrestDialog() {
        return new String[] { "栗锦：这下你不能再为恶了吧！！以后等着你的就是牢狱生活！！", "狂牛：你凭什么抓我？我没犯法，你没有证据！", "栗锦：先告你袭警，其他的自有证据！", "狂牛：你找不到的，哈哈哈哈哈哈……交易的地点已经换了，你没有证据的，我要见我的律师！", "栗锦：什么？岂有此理……我不会放弃的……" };
    }

    static String[] prologueText() {
        return new String[] { "  刚从警校毕业的年轻警员栗锦，一个性格外向、热爱音乐、富有正义感的年轻人！！带着自己的梦想开始了他的警员生涯。面对自己痛恨的音乐光盘盗版团伙的挑战，临危不惧，发誓要为所有的音乐人铲除这些社会败类……" };
    }

    /**
     * puzzleHint1 through puzzleHint6 all return the same single line.
     */
    static String[] puzzleHint1() {
        return new String[] { "小女孩：哇 这都被你找到了啊，真不容易啊！嘿嘿，很简单只要你把这个光盘图拼好会有意想不到的奖品哦！！！" };
    }

    static String[] puzzleHint2() {
        return new String[] { "小女孩：哇 这都被你找到了啊，真不容易啊！嘿嘿，很简单只要你把这个光盘图拼好会有意想不到的奖品哦！！！" };
    }

    static String[] puzzleHint3() {
        return new String[] { "小女孩：哇 这都被你找到了啊，真不容易啊！嘿嘿，很简单只要你把这个光盘图拼好会有意想不到的奖品哦！！！" };
    }

    static String[] puzzleHint4() {
        return new String[] { "小女孩：哇 这都被你找到了啊，真不容易啊！嘿嘿，很简单只要你把这个光盘图拼好会有意想不到的奖品哦！！！" };
    }

    static String[] puzzleHint5() {
        return new String[] { "小女孩：哇 这都被你找到了啊，真不容易啊！嘿嘿，很简单只要你把这个光盘图拼好会有意想不到的奖品哦！！！" };
    }

    static String[] puzzleHint6() {
        return new String[] { "小女孩：哇 这都被你找到了啊，真不容易啊！嘿嘿，很简单只要你把这个光盘图拼好会有意想不到的奖品哦！！！" };
    }

    /**
     * Blank entries in the returned array act as spacer lines between sections.
     */
    static String[] helpText() {
        return new String[] { "玩法指南：", "  游戏是一过关动作RPG游戏，玩家控制主角四处移动，一旦遇到敌人，则转入战斗模式与之一决胜负。战斗中玩家血量变为0则游戏失败，若战胜各关Boss则获得游戏胜利。", "  游戏中玩家可以在警局购买武器装备，各类武器道具都具备自身的攻击特效，在玩家达到一定的等级后才能装备，小美便利店则可以购买各类补血道具。", "", "操作说明：", "1号键  打开物品栏", "2号键  向上走", "3号键  个人目前状态显示", "4号键  向左走", "5号键  选择当前选项", "6号键  向右走", "8号键  向下走", "左软键  主菜单 确定", "右软键  返回/退出", "" };
    }

    static String[] creditsText() {
        return new String[] { "开发商：", "示例软件工作室", "公司网站：", "www.studio.example", "联系电话：", "000-000-00000000" };
    }

    static String[] richBossDialog() {
        return new String[] { "大傻：我可是有钱的黑社会老大哦，不怕死的就来拿吧。" };
    }

    /**
     * The mission methods each return a single-line objective.
     */
    static String[] missionOne() {
        return new String[] { "本关任务：通过街头打探，找到线人尼昂老伯，并打探到绑架计划。" };
    }

    static String[] missionTwo() {
        return new String[] { "本关任务：找到黑帮田鸡，并且击败他。" };
    }

    static String[] missionThree() {
        return new String[] { "本关任务：找到黑帮大肥，并且拘捕他。" };
    }

    static String[] missionFour() {
        return new String[] { "本关任务：找到黑帮块头，并且拘捕他。" };
    }

    static String[] missionFive() {
        return new String[] { "本关任务：通过街头打探，找到黑帮雷八，并且拘捕他。" };
    }

    static String[] missionSix() {
        return new String[] { "本关任务：找到黑帮老大狂牛，并且拘捕他。" };
    }

    /**
     * Creates and prefetches a MIDI player for each path in trackPaths. It looks up the resources
     * through the system class java.util.Random, so each leading-slash path is resolved as an
     * absolute resource name.
     */
    static void loadMusic() {
        try {
            // Tracks load from the last index down. One failure aborts the loop and leaves the
            // remaining lower-index players null, which playMusic and stopMusic tolerate.
            for (int i = Hero.trackPaths.length - 1; i >= 0; --i) {
                (Hero.players[i] = Manager.createPlayer(Class.forName("java.util.Random").getResourceAsStream(Hero.trackPaths[i]), "audio/midi")).prefetch();
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Starts track with the given loop count; under the media API, -1 loops without end. An index
     * without a player is ignored, and any exception, such as a loop count of 0, is caught and
     * printed.
     */
    static void playMusic(final int track, final int loopCount) {
        try {
            // Checks only the upper bound of track, so callers must pass a non-negative index.
            if (track >= Hero.trackPaths.length || Hero.players[track] == null) {
                return;
            }
            // Stopping first returns a playing track to PREFETCHED, so the check below passes and
            // the track restarts with the new loop count.
            if (Hero.players[track].getState() == Player.STARTED) {
                Hero.players[track].stop();
            }
            if (Hero.players[track].getState() == Player.PREFETCHED) {
                Hero.players[track].setLoopCount(loopCount);
                Hero.players[track].start();
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Stops track if its player exists, using the same index guard as playMusic.
     */
    static void stopMusic(final int track) {
        try {
            if (track >= Hero.trackPaths.length || Hero.players[track] == null) {
                return;
            }
            Hero.players[track].stop();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    static {
        // Index 0 and index 1 are the two track slots used with playMusic and stopMusic. players
        // is sized from this array, so adding a path also adds a player slot.
        Hero.trackPaths = new String[] { "/main.mid", "/combat.mid" };
        Hero.players = new Player[Hero.trackPaths.length];
        Hero.musicOff = true;
    }
}
