/*
 * Saves and loads game progress with MIDP RecordStores, each holding one record that is written
 * with DataOutputStream and read back field by field, in the same order, with DataInputStream.
 * Global stores hold the unlocked difficulty, the best star total, the level star table and the
 * role unlock flags. A slot save writes a header record and a hero level and money record, then
 * asks BackgroundRenderer, ItemData, Stage, Flags and SkillStore to save their own stores.
 * loadSlot reads only the header for the slot list, while restoreSlot first reloads the subsystems
 * and then the whole header record. Most methods catch every exception, so callers learn of a
 * failure only through the boolean results some of them return.
 */
package main;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Date;

import javax.microedition.rms.RecordStore;

import unnamed.LevelTable;
import unnamed.Stage;
import unnamed.ItemData;
import unnamed.SkillStore;

/**
 * All state and methods are static, and slot numbers must be 0 to 2, because every per-slot array
 * has length 3.
 */
public final class SaveManager {
    public static boolean initialized = false;
    static int topPoints = 0;
    static int triggerWait = 20;

    // Data arrays
    private static byte[] statusBytes =
            new byte[26];

    /**
     * Every store name except the money store starts with saveName: saveName plus the slot number,
     * "new" plus saveName, and saveName followed by "_PointsTop", "_LittleGate", "Occupation" or
     * "Actor" plus the slot. Changing it means earlier saves are no longer found under the new
     * names.
     */
    public static String saveName = "SGRZ";
    /**
     * Set true by saveSlot and by a successful loadSlot, and false when loadSlot finds no record
     * or fails.
     */
    static boolean[] slotSaved = new boolean[3];
    private static int[] slotMonth = new int[3];
    private static int[] slotDay = new int[3];
    /**
     * Holds a 0 to 23 hour built by saveSlot from HOUR plus AM_PM times 12, so 3 PM is stored as
     * 15.
     */
    static int[] slotHour = new int[3];
    static int[] slotMinute = new int[3];
    private static int[] slotStage = new int[3];
    private static int[] slotExtra = new int[3];
    /**
     * Only index [slot][0] is used; saveMoney and loadMoney fill it with SkillStore.level[0].
     */
    static int[][] slotHeroLevel = new int[3][1];
    private static int[] slotState = new int[3];
    static int[] slotPower = new int[3];

    /**
     * -1 means no slot is loaded. restoreSlot sets it only after a full read, and loadActor puts
     * it back to -1 when it fails.
     */
    static int loadedSlot = -1;
    public static boolean startSignShown = false;

    /**
     * Rebuilds new-game state. hp, mp and exp are zeroed before addHp and addMp run for index 0,
     * so the hero's values are rebuilt from zero and not added to old totals.
     */
    static void resetAll(boolean resetLevels) {
        int i;
        // Keeps the equipped array and its length but drops the inner array of every entry.
        for (i = 0; i < SkillStore.equipped.length; i++) {
            SkillStore.equipped[i] = null;
        }
        fill(SkillStore.hp, 0);
        fill(SkillStore.mp, 0);
        fill(SkillStore.exp, 0);
        for (i = 0; i < statusBytes.length; i++) {
            statusBytes[i] = 0;
        }
        // When resetLevels is false, the levels from the previous game stay in place.
        if (resetLevels) fill(SkillStore.level, 1);
        SkillStore.addHp(0, SkillStore.getMaxHp(0, -1));
        SkillStore.addMp(0, SkillStore.getMaxMp(0));
        ItemData.setMoney(200);
        // clearItems must run before the addItem calls below, otherwise it would wipe the starting
        // items.
        ItemData.clearItems();
        Stage.resetStage();
        // Starting items
        ItemData.addItem(46, 1, 0, 10);
        ItemData.addItem(47, 1, 0, 10);
        ItemData.addItem(48, 1, 0, 10);
        ItemData.addItem(13, 1, 0, 1);
        ItemData.addItem(18, 1, 0, 1);
        ItemData.addItem(36, 1, 0, 1);
        ItemData.addItem(49, 1, 0, 1);
    }

    private static void fill(int[] arr, int value) {
        for (int i = 0; i < arr.length; i++) {
            arr[i] = value;
        }
    }

    /**
     * For a boss, power 2 gives 3 * (2 * 80 - 900) = -2220; otherwise power 2 gives 3 * 24 = 72.
     */
    static int computeHitPoints(int power, boolean boss) {
        // A boss gains 80 per power with a -900 offset, so the result stays negative up to power
        // 11 (3 * (880 - 900) = -60) and turns positive at 12 (3 * (960 - 900) = 180). A non-boss
        // gains 36 per power.
        int base = boss ? -900 : 0;
        return 3 * ((boss ? power * 80 : power * 12) + base);
    }

    /**
     * Returns true only when the store has a record and its first int was read. Opening with
     * create set to true makes an empty store on first run, and then unlockedDifficulty keeps its
     * current value.
     */
    public static boolean loadGlobal() {
        ByteArrayInputStream bais = null;
        DataInputStream dis = null;
        try {
            RecordStore rs = RecordStore.openRecordStore("new" + saveName, true);
            if (rs.getNumRecords() > 0) {
                // In a new RMS store the first record added gets ID 1, which is why every saver
                // here replaces ID 1 and every loader reads ID 1.
                byte[] data = rs.getRecord(1);
                bais = new ByteArrayInputStream(data);
                dis = new DataInputStream(bais);
                GameMenu.unlockedDifficulty = dis.readInt();
                bais.close();
                dis.close();
                rs.closeRecordStore();
                return true;
            } else {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
            System.out.println("isSave:" + e.toString());
        }
        return false;
    }

    /**
     * Builds a 4-byte record holding unlockedDifficulty. If building fails, data stays null, the
     * store write throws into the empty catch, and nothing is stored.
     */
    public static void saveGlobal() {
        ByteArrayOutputStream baos = null;
        DataOutputStream dos = null;
        byte[] data = null;
        try {
            baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);
            Date date = new Date();
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            dos.writeInt(GameMenu.unlockedDifficulty);
            data = baos.toByteArray();
            baos.close();
            dos.close();
        } catch (Exception e) {
            // ignore
        }
        try {
            RecordStore rs = RecordStore.openRecordStore("new" + saveName, true);
            // setRecord replaces record 1 once the store has one. On the first save, addRecord
            // creates it with ID 1.
            if (rs.getNumRecords() > 0) {
                rs.setRecord(1, data, 0, data.length);
            } else {
                rs.addRecord(data, 0, data.length);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Also calls loadMoney, which sets SkillStore.level[0] and ItemData.money, so listing the
     * slots changes the current hero level and money too.
     */
    public static boolean loadSlot(int slot) {
        ByteArrayInputStream bais = null;
        DataInputStream dis = null;
        try {
            RecordStore rs = RecordStore.openRecordStore(saveName + slot, true);
            if (rs.getNumRecords() > 0) {
                byte[] data = rs.getRecord(1);
                bais = new ByteArrayInputStream(data);
                dis = new DataInputStream(bais);
                // Reads only the nine header ints. The door, script, skill and effect data after
                // them is left unread.
                slotMonth[slot] = dis.readInt();
                slotDay[slot] = dis.readInt();
                slotHour[slot] = dis.readInt();
                slotMinute[slot] = dis.readInt();
                slotStage[slot] = dis.readInt();
                slotExtra[slot] = dis.readInt();
                // The seventh int is read into GameMenu.roleIndex as well, so listing slots
                // also changes that global.
                GameMenu.roleIndex = dis.readInt();
                // slotState receives the eighth int, which saveSlot wrote from GameMenu.unlockedDifficulty.
                slotState[slot] = dis.readInt();
                // Holds the SkillStore.getTotalPower() value from the moment of saving.
                slotPower[slot] = dis.readInt();
                slotSaved[slot] = true;
                // loadMoney opens its own store, so the header stream position does not change.
                loadMoney(slot);
                bais.close();
                dis.close();
                rs.closeRecordStore();
                return true;
            } else {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
            System.out.println("isSave:" + e.toString());
        }
        // Reached on an empty store or on any exception, including an EOFException from a record
        // that is too short.
        slotSaved[slot] = false;
        return false;
    }

    /**
     * Writes bestStarTotal as the single int of saveName + "_PointsTop", using the same
     * replace-or-add step as the other savers.
     */
    public static final void savePointsTop() {
        ByteArrayOutputStream baos = null;
        DataOutputStream dos = null;
        byte[] data = null;
        try {
            baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);
            Date date = new Date();
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            dos.writeInt(GameMenu.bestStarTotal);
            data = baos.toByteArray();
            baos.close();
            dos.close();
        } catch (Exception e) {
            // ignore
        }
        try {
            RecordStore rs = RecordStore.openRecordStore(saveName + "_PointsTop", true);
            if (rs.getNumRecords() > 0) {
                rs.setRecord(1, data, 0, data.length);
            } else {
                rs.addRecord(data, 0, data.length);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Copies the stored int into bestStarTotal. When the store has no record, the field keeps its
     * value.
     */
    public static final void loadPointsTop() {
        ByteArrayInputStream bais = null;
        DataInputStream dis = null;
        try {
            RecordStore rs = RecordStore.openRecordStore(saveName + "_PointsTop", true);
            if (rs.getNumRecords() > 0) {
                byte[] data = rs.getRecord(1);
                bais = new ByteArrayInputStream(data);
                dis = new DataInputStream(bais);
                GameMenu.bestStarTotal = dis.readInt();
                bais.close();
                dis.close();
                rs.closeRecordStore();
                rs = null;
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            System.out.println("save:" + e.toString());
        }
    }

    /** Writes data as the one record of the named store, as every save here does. */
    public static void writeRecord(String name, byte[] data) throws Exception {
        // Unlike the other writers, this one lets exceptions reach the caller, and a null data
        // array throws a NullPointerException at data.length.
        RecordStore rs = RecordStore.openRecordStore(name, true);
        if (rs.getNumRecords() > 0) {
            rs.setRecord(1, data, 0, data.length);
        } else {
            rs.addRecord(data, 0, data.length);
        }
        rs.closeRecordStore();
    }

    /**
     * Writes the three-level levelStars array as length-prefixed shorts. A null at any level is
     * written as length 0, so a null array and an empty array load back the same way. For example,
     * {{{3,1}}} becomes the shorts 1, 1, 2, 3, 1.
     */
    public static final void saveLittleGate() {
        ByteArrayOutputStream baos = null;
        DataOutputStream dos = null;
        byte[] data = null;
        try {
            baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);
            Date date = new Date();
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            if (GameMenu.levelStars != null) {
                dos.writeShort(GameMenu.levelStars.length);
                int i;
                for (i = 0; i < GameMenu.levelStars.length; i++) {
                    if (GameMenu.levelStars[i] != null) {
                        dos.writeShort(GameMenu.levelStars[i].length);
                        for (int j = 0; j < GameMenu.levelStars[i].length; j++) {
                            if (GameMenu.levelStars[i][j] != null) {
                                dos.writeShort(GameMenu.levelStars[i][j].length);
                                for (int k = 0; k < GameMenu.levelStars[i][j].length; k++) {
                                    dos.writeShort(GameMenu.levelStars[i][j][k]);
                                }
                            } else {
                                dos.writeShort(0);
                            }
                        }
                    } else {
                        dos.writeShort(0);
                    }
                }
            } else {
                dos.writeShort(0);
            }
            data = baos.toByteArray();
            baos.close();
            dos.close();
        } catch (Exception e) {
            // ignore
        }
        try {
            RecordStore rs = RecordStore.openRecordStore(saveName + "_LittleGate", true);
            if (rs.getNumRecords() > 0) {
                rs.setRecord(1, data, 0, data.length);
            } else {
                rs.addRecord(data, 0, data.length);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Reverses saveLittleGate. levelStars is cleared first, so a stored outer length of 0 leaves
     * it null, and any zero row or column length leaves that entry null.
     */
    public static final void loadLittleGate() {
        ByteArrayInputStream bais = null;
        DataInputStream dis = null;
        try {
            RecordStore rs = RecordStore.openRecordStore(saveName + "_LittleGate", true);
            if (rs.getNumRecords() > 0) {
                byte[] data = rs.getRecord(1);
                bais = new ByteArrayInputStream(data);
                dis = new DataInputStream(bais);
                short size = dis.readShort();
                GameMenu.levelStars = null;
                if (size != 0) {
                    GameMenu.levelStars = new short[size][][];
                    for (int i = 0; i < GameMenu.levelStars.length; i++) {
                        short rows = dis.readShort();
                        if (rows != 0) {
                            GameMenu.levelStars[i] = new short[rows][];
                            for (int j = 0; j < rows; j++) {
                                short cols = dis.readShort();
                                if (cols != 0) {
                                    GameMenu.levelStars[i][j] = new short[cols];
                                    for (int k = 0; k < cols; k++) {
                                        GameMenu.levelStars[i][j][k] = dis.readShort();
                                    }
                                }
                            }
                        }
                    }
                }
                bais.close();
                dis.close();
                rs.closeRecordStore();
                rs = null;
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            System.out.println("save:" + e.toString());
        }
    }

    /**
     * Writes one byte per roleUnlocked flag with no count in front.
     */
    public static void saveOccupation() {
        ByteArrayOutputStream baos = null;
        DataOutputStream dos = null;
        byte[] data = null;
        try {
            baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);
            for (int i = 0; i < GameMenu.roleUnlocked.length; i++) {
                dos.writeBoolean(GameMenu.roleUnlocked[i]);
            }
            data = baos.toByteArray();
            baos.close();
            dos.close();
        } catch (Exception e) {
            // ignore
        }
        try {
            RecordStore rs = RecordStore.openRecordStore(saveName + "Occupation", true);
            if (rs.getNumRecords() > 0) {
                rs.setRecord(1, data, 0, data.length);
            } else {
                rs.addRecord(data, 0, data.length);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * The stored flag count is not checked, so roleUnlocked must be the same length as when it was
     * saved or the read runs past the data.
     */
    public static void loadOccupation() {
        ByteArrayInputStream bais = null;
        DataInputStream dis = null;
        try {
            RecordStore rs = RecordStore.openRecordStore(saveName + "Occupation", true);
            if (rs.getNumRecords() > 0) {
                byte[] data = rs.getRecord(1);
                bais = new ByteArrayInputStream(data);
                dis = new DataInputStream(bais);
                // Fills exactly roleUnlocked.length flags. When the store has no record, the flags
                // keep their current values.
                for (int i = 0; i < GameMenu.roleUnlocked.length; i++) {
                    GameMenu.roleUnlocked[i] = dis.readBoolean();
                }
                bais.close();
                dis.close();
                rs.closeRecordStore();
                rs = null;
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            System.out.println("save:" + e.toString());
        }
    }

    /**
     * Writes the main slot record, then each subsystem saves its own store. The int header order
     * is month, day, hour, minute, stage, extra, roleIndex, unlockedDifficulty, total power, and
     * restoreSlot and loadSlot both depend on it.
     */
    public static void saveSlot(int slot) {
        ByteArrayOutputStream baos = null;
        DataOutputStream dos = null;
        byte[] data = null;
        try {
            baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);
            Date date = new Date();
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            // Calendar.MONTH counts from 0, so 1 is added to store January as 1.
            slotMonth[slot] = cal.get(Calendar.MONTH) + 1;
            slotDay[slot] = cal.get(Calendar.DATE);
            // HOUR runs 0 to 11 and AM_PM is 0 or 1, so 3 PM gives 3 + 1 * 12 = 15.
            slotHour[slot] = cal.get(Calendar.HOUR) + cal.get(Calendar.AM_PM) * 12;
            slotMinute[slot] = cal.get(Calendar.MINUTE);
            slotStage[slot] = GameScreen.currentStage;
            // saveMoney writes the separate hero level and money store and fills slotHeroLevel
            // before the header is written.
            saveMoney(slot);
            dos.writeInt(slotMonth[slot]);
            dos.writeInt(slotDay[slot]);
            dos.writeInt(slotHour[slot]);
            dos.writeInt(slotMinute[slot]);
            dos.writeInt(GameScreen.currentStage);
            dos.writeInt(slotExtra[slot]);
            dos.writeInt(GameMenu.roleIndex);
            dos.writeInt(GameMenu.unlockedDifficulty);
            dos.writeInt(SkillStore.getTotalPower());
            int i;
            // Each doorData row is written as a short length followed by shorts, and a null row is
            // written as 0. restoreSlot reads these back with readShort in the same order.
            if (LevelTable.doorData != null) {
                dos.writeShort(LevelTable.doorData.length);
                for (i = 0; i < LevelTable.doorData.length; i++) {
                    if (LevelTable.doorData[i] != null) {
                        dos.writeShort(LevelTable.doorData[i].length);
                        for (int j = 0; j < LevelTable.doorData[i].length; j++) {
                            dos.writeShort(LevelTable.doorData[i][j]);
                        }
                    } else {
                        dos.writeShort(0);
                    }
                }
            } else {
                dos.writeShort(0);
            }
            // The disabledIds count is an int. A null array is written as 0 and loads back as
            // null.
            if (StoryScript.disabledIds != null) {
                dos.writeInt(StoryScript.disabledIds.length);
                for (i = 0; i < StoryScript.disabledIds.length; i++) {
                    dos.writeInt(StoryScript.disabledIds[i]);
                }
            } else {
                dos.writeInt(0);
            }

            // statBonus is written with no count, so restoreSlot reads exactly statBonus.length
            // ints and depends on that length staying the same.
            for (i = 0; i < SkillStore.statBonus.length; i++) {
                dos.writeInt(SkillStore.statBonus[i]);
            }
            // buffs and equipped both use int counts at each level, and each null written as 0
            // loads back as null.
            if (SkillStore.buffs != null) {
                dos.writeInt(SkillStore.buffs.length);
                for (i = 0; i < SkillStore.buffs.length; i++) {
                    if (SkillStore.buffs[i] != null) {
                        dos.writeInt(SkillStore.buffs[i].length);
                        for (int j = 0; j < SkillStore.buffs[i].length; j++) {
                            dos.writeInt(SkillStore.buffs[i][j]);
                        }
                    } else {
                        dos.writeInt(0);
                    }
                }
            } else {
                dos.writeInt(0);
            }
            if (SkillStore.equipped != null) {
                dos.writeInt(SkillStore.equipped.length);
                for (i = 0; i < SkillStore.equipped.length; i++) {
                    if (SkillStore.equipped[i] != null) {
                        dos.writeInt(SkillStore.equipped[i].length);
                        for (int j = 0; j < SkillStore.equipped[i].length; j++) {
                            dos.writeInt(SkillStore.equipped[i][j]);
                        }
                    } else {
                        dos.writeInt(0);
                    }
                }
            } else {
                dos.writeInt(0);
            }
            // an unused int, always zero
            dos.writeInt(0);

            // Only index 0 of hp, mp and exp is kept in this record.
            dos.writeInt(SkillStore.hp[0]);
            dos.writeInt(SkillStore.mp[0]);
            dos.writeInt(SkillStore.exp[0]);
            // Exactly 26 status bytes are written with no length prefix; restoreSlot reads the
            // same fixed count.
            for (i = 0; i < statusBytes.length; i++) {
                dos.writeByte(statusBytes[i]);
            }
            // The stored rectangle and visibility of EffectLayer follow the status bytes, and
            // Flags.flagSet is the final field.
            dos.writeInt(EffectLayer.storedX);
            dos.writeInt(EffectLayer.storedY);
            dos.writeInt(EffectLayer.storedWidth);
            dos.writeInt(EffectLayer.storedHeight);
            dos.writeBoolean(EffectLayer.layerVisible);
            dos.writeBoolean(unnamed.Flags.flagSet);
            slotSaved[slot] = true;
            data = baos.toByteArray();
            baos.close();
            dos.close();
        } catch (Exception e) {
            // ignore
        }
        try {
            RecordStore rs = RecordStore.openRecordStore(saveName + slot, true);
            if (rs.getNumRecords() > 0) {
                rs.setRecord(1, data, 0, data.length);
            } else {
                rs.addRecord(data, 0, data.length);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            // ignore
        }

        // Each subsystem saves after the header into its own store. saveBackground is called
        // without the slot number.
        BackgroundRenderer.saveBackground();
        ItemData.saveItems(slot);
        Stage.saveStage(slot);
        unnamed.Flags.saveFlags(slot);
        SkillStore.saveSkills(slot);
    }

    /**
     * The subsystems load before the header. Because loadMoney runs after loadItems and
     * loadSkills, its level[0] and money values override any values those calls set.
     */
    public static boolean restoreSlot(int slot) {
        BackgroundRenderer.loadBackground();
        ItemData.loadItems(slot);
        Stage.loadStage(slot);
        unnamed.Flags.loadFlags(slot);
        SkillStore.loadSkills(slot);
        ByteArrayInputStream bais = null;
        DataInputStream dis = null;
        try {
            RecordStore rs = RecordStore.openRecordStore(saveName + slot, true);
            if (rs.getNumRecords() > 0) {
                byte[] data = rs.getRecord(1);
                bais = new ByteArrayInputStream(data);
                dis = new DataInputStream(bais);
                // The saved date and time ints are discarded here; only loadSlot fills the slot
                // display arrays from them.
                dis.readInt();
                dis.readInt();
                dis.readInt();
                dis.readInt();
                GameScreen.currentStage = dis.readInt();
                slotExtra[slot] = dis.readInt();
                // loadMoney reads its own store, so calling it here between header reads does not
                // shift the stream.
                loadMoney(slot);
                GameMenu.roleIndex = dis.readInt();
                // Slot 8 of the header was written from GameMenu.unlockedDifficulty by saveSlot, and is read
                // back into the same field here.
                GameMenu.unlockedDifficulty = dis.readInt();
                // The ninth header int was written as SkillStore.getTotalPower(), so slotPower
                // holds that total rather than an index.
                slotPower[slot] = dis.readInt();

                // doorData is set to null before reading, so a row count of 0 leaves it null, and
                // a zero-length row leaves that entry null.
                short rowCount = dis.readShort();
                LevelTable.doorData = null;
                if (rowCount != 0) {
                    LevelTable.doorData = new short[rowCount][];
                    for (int i = 0; i < LevelTable.doorData.length; i++) {
                        short subCount = dis.readShort();
                        if (subCount != 0) {
                            LevelTable.doorData[i] = new short[subCount];
                            for (int j = 0; j < subCount; j++) {
                                LevelTable.doorData[i][j] = dis.readShort();
                            }
                        }
                    }
                }

                // The count is read as an int, matching the writeInt in saveSlot.
                int npcIdCount = dis.readInt();
                StoryScript.disabledIds = null;
                if (npcIdCount != 0) {
                    StoryScript.disabledIds = new int[npcIdCount];
                    for (int i = 0; i < StoryScript.disabledIds.length; i++) {
                        StoryScript.disabledIds[i] = dis.readInt();
                    }
                }

                // Reads exactly statBonus.length ints because saveSlot stored no count.
                for (int i = 0; i < SkillStore.statBonus.length; i++) {
                    SkillStore.statBonus[i] = dis.readInt();
                }

                int buffsCount = dis.readInt();
                SkillStore.buffs = null;
                if (buffsCount != 0) {
                    SkillStore.buffs = new int[buffsCount][];
                    for (int i = 0; i < SkillStore.buffs.length; i++) {
                        int subCount = dis.readInt();
                        if (subCount != 0) {
                            SkillStore.buffs[i] = new int[subCount];
                            for (int j = 0; j < subCount; j++) {
                                SkillStore.buffs[i][j] = dis.readInt();
                            }
                        }
                    }
                }

                // A stored count of 0 leaves SkillStore.equipped null.
                int equippedCount = dis.readInt();
                SkillStore.equipped = null;
                if (equippedCount != 0) {
                    SkillStore.equipped = new int[equippedCount][];
                    for (int i = 0; i < SkillStore.equipped.length; i++) {
                        int subCount = dis.readInt();
                        if (subCount != 0) {
                            SkillStore.equipped[i] = new int[subCount];
                            for (int j = 0; j < subCount; j++) {
                                SkillStore.equipped[i][j] = dis.readInt();
                            }
                        }
                    }
                }

                // Skip the unused int
                dis.readInt();

                // Only index 0 is restored; the other entries of hp, mp and exp keep their current
                // values.
                SkillStore.hp[0] = dis.readInt();
                SkillStore.mp[0] = dis.readInt();
                SkillStore.exp[0] = dis.readInt();

                // Reads back the fixed 26 status bytes.
                for (int i = 0; i < statusBytes.length; i++) {
                    statusBytes[i] = dis.readByte();
                }

                EffectLayer.storedX = dis.readInt();
                EffectLayer.storedY = dis.readInt();
                EffectLayer.storedWidth = dis.readInt();
                EffectLayer.storedHeight = dis.readInt();
                EffectLayer.layerVisible = dis.readBoolean();
                // The backup fields are set from the loaded values, so after a load the stored and
                // backup sets match.
                EffectLayer.backupX = EffectLayer.storedX;
                EffectLayer.backupY = EffectLayer.storedY;
                EffectLayer.backupWidth = EffectLayer.storedWidth;
                EffectLayer.backupHeight = EffectLayer.storedHeight;
                EffectLayer.backupVisible = EffectLayer.layerVisible;

                // The last field of the record; any bytes after it are ignored.
                unnamed.Flags.flagSet = dis.readBoolean();
                bais.close();
                dis.close();
                rs.closeRecordStore();
                // Set only here, after every field has been read.
                loadedSlot = slot;
                return true;
            }
            // Reached when the store has no record. The method returns false, but the subsystem
            // loads at the top have already run.
            rs.closeRecordStore();
        } catch (Exception e) {
            // On an exception, fields assigned before the failing read keep their new values.
            System.out.println("save:" + e.toString());
        }
        return false;
    }

    /**
     * Reads the player position and then actor entries from saveName + "Actor" + slot. The loop
     * runs only for index 0, so only GameScreen.actors[0] is restored.
     */
    public static boolean loadActor(int slot) {
        ByteArrayInputStream bais = null;
        DataInputStream dis = null;
        try {
            RecordStore rs = RecordStore.openRecordStore(saveName + "Actor" + slot, true);
            if (rs.getNumRecords() > 0) {
                byte[] data = rs.getRecord(1);
                bais = new ByteArrayInputStream(data);
                dis = new DataInputStream(bais);
                int i = 0;
                GameScreen.playerX = dis.readInt();
                GameScreen.playerY = dis.readInt();

                for(; i <= 0; ++i) {
                    Actor2 actor = GameScreen.actors[i];
                    int present = dis.readInt();
                    // The entry's fields follow only when the presence int is 1; any other value
                    // leaves the actor unchanged and reads nothing more for it.
                    if (present == 1) {
                        actor.hitBoxWidth = dis.readInt();
                        actor.sizeW = dis.readInt();
                        actor.sizeH = dis.readInt();
                        actor.posX = dis.readInt();
                        actor.posY = dis.readInt();
                        actor.hp = dis.readInt();
                        int count = dis.readInt();
                        // A count of 0 keeps the actor's current boolFlags array; a nonzero count
                        // replaces it with a new array of that size.
                        if (count != 0) {
                            actor.boolFlags = null;
                            actor.boolFlags = new boolean[count];
                            for (int j = 0; j < count; j++) {
                                actor.boolFlags[j] = dis.readBoolean();
                            }
                        }
                        // The four tile values are single signed bytes.
                        actor.ceilingTile = dis.readByte();
                        actor.floorTile = dis.readByte();
                        actor.leftTile = dis.readByte();
                        actor.rightTile = dis.readByte();
                    }
                }
                bais.close();
                dis.close();
                rs.closeRecordStore();
                return true;
            }
           rs.closeRecordStore();
        } catch (Exception e) {
            System.out.println("save:" + e.toString());
        }
        // On any failure or an empty store, loadedSlot is set to -1 even if restoreSlot had set
        // it.
        loadedSlot = -1;
        return false;
    }

    /**
     * Stores level[0] and money as two ints in "HEROLV_Moaney" plus the slot; unlike the other
     * stores, this name does not include saveName.
     */
    public static void saveMoney(int slot) {
        ByteArrayOutputStream baos = null;
        DataOutputStream dos = null;
        byte[] data = null;
        try {
            baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);
            Date date = new Date();
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            // slotHeroLevel caches the hero level for display in the slot list.
            slotHeroLevel[slot][0] = SkillStore.level[0];
            dos.writeInt(SkillStore.level[0]);
            dos.writeInt(ItemData.money);
            data = baos.toByteArray();
            baos.close();
            dos.close();
        } catch (Exception e) {
            // ignore
        }
        try {
            RecordStore rs = RecordStore.openRecordStore("HEROLV_Moaney" + slot, true);
            if (rs.getNumRecords() > 0) {
                rs.setRecord(1, data, 0, data.length);
            } else {
                rs.addRecord(data, 0, data.length);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Reads the same two ints back and also updates slotHeroLevel. When the store has no record,
     * level[0], money and slotHeroLevel keep their values.
     */
    private static void loadMoney(int slot) {
        ByteArrayInputStream bais = null;
        DataInputStream dis = null;
        try {
            RecordStore rs = RecordStore.openRecordStore("HEROLV_Moaney" + slot, true);
            if (rs.getNumRecords() > 0) {
                byte[] data = rs.getRecord(1);
                bais = new ByteArrayInputStream(data);
                dis = new DataInputStream(bais);
                SkillStore.level[0] = dis.readInt();
                slotHeroLevel[slot][0] = SkillStore.level[0];
                ItemData.money = dis.readInt();
                bais.close();
                dis.close();
                rs.closeRecordStore();
                rs = null;
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            System.out.println("save:" + e.toString());
        }
    }
}
