/*
 * Holds the player's combat state in static arrays: HP, MP, experience and level at index 0, four
 * equipment slots, timed buffs, flat stat bonuses and a table of skills cast by key sequences.
 * Each read of max HP, MP, defense, speed, crit or evade recomputes the value. It sums a role or
 * level base, the matching statBonus entry, each equipped item's compounded base stat plus enchant
 * bonus, and each buff's column; the ...With variants swap one inventory item into its slot so a
 * change can be previewed. tryCastSkill advances each skill's key sequence by at most one press
 * per call; once a sequence completes, it checks uses, enabled state, cooldown and MP before
 * acting on GameScreen.actors[0]. rebuildSkillDigits, run by init, must precede tryCastSkill
 * because it allocates lastTicks and the sequence rows, while tickCooldowns and tickBuffs count
 * down one step per call. saveSkills and loadSkills persist the skill state to one record store
 * per save slot.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

import main.Actor2;
import main.GameMenu;
import main.GameScreen;
import main.SaveManager;
import main.StageManager;

public final class SkillStore {

    /**
     * Each of these four arrays has one element, so every who argument must be 0; addHp, reduceHp
     * and addMp ignore who and always use index 0.
     */
    public static int[] hp = new int[1];
    public static int[] mp = new int[1];
    public static int[] exp = new int[1];
    public static int[] level = new int[1];
    /**
     * unequipSlot reads slots[0] as the GameScreen.actors index whose sprite is reset when slot 0
     * empties.
     */
    public static int[] slots = new int[0];
    public static int[][] bonusTable = new int[0][];
    /**
     * Entry 0 is the sprite id unequipSlot restores once slot 0 holds nothing; the other entries
     * are not read here.
     */
    public static int[] defaultSprites = new int[] { 3, -1, -1, -1 };
    /**
     * Per slot, null when empty, else six ints written by equipItem: item id, item level (the
     * compoundStat level), the constant 1, attribute 3, quality and enchant; getSlotName names
     * slots 0 to 3.
     */
    public static int[][] equipped = new int[4][];
    /**
     * Per slot, the GameScreen.actors index whose sprite follows the item in that slot, or -1 for
     * none; as initialised only slot 0 is linked, to actor 1.
     */
    public static int[] equipLink = new int[] { 1, -1, -1, -1 };
    /**
     * Null until addBuff runs. Each row holds remaining ticks in column 0, then HP, MP, defense,
     * speed, crit and evade bonuses in columns 1 to 6, which the stat getters add; columns 7 and 8
     * are stored but not read here.
     */
    public static int[][] buffs;
    public static int[] statBonus = new int[6];   // stat bonuses: 0=hp, 1=mp, 2=defense, 3=speed, 4=crit, 5=evade
    /**
     * One row of 11 ints per skill: 0 disabled flag (at most 0 means enabled), 3 max cooldown, 4
     * remaining cooldown, 5 MP cost, 6 icon frame, 7 effect id, 8 effect value, 9 effect kind, 10
     * key code. The field initialiser below fills it from buildSkillTable but leaves the sequence
     * rows null.
     */
    private static int[][] skills;
    // key sequence of each skill, one entry per two-digit group of its code; matched entries are negated
    private static int[][] skillDigits = new int[(skills = buildSkillTable()).length][];
    /**
     * Remaining uses per skill: 0 blocks casting, a positive count drops by one per cast, and a
     * negative count is never decremented, so it never blocks.
     */
    private static int[] skillUses = new int[]{ 5, 5 };
    private static int[] usePrices = new int[]{ 888, 999 };
    /**
     * Time taken for the current timeout check in tryCastSkill; it only matters during that check.
     */
    private static long lastTick;
    /**
     * Per skill, the millisecond time of its last matched key or timeout reset; only
     * rebuildSkillDigits and loadSkills allocate it, so tryCastSkill needs one of them to run
     * first.
     */
    private static long[] lastTicks;
    /**
     * Set by tryCastSkill to the skill that ran out of uses, just before it switches to stage 3.
     */
    public static int selectedSkill = 0;

    /**
     * Reloads skills from buildSkillTable, which discards rows added by addSkill and any loaded
     * cooldowns or flags. It then splits each skill's code into base-100 entries, most significant
     * first, and allocates a fresh all-zero lastTicks; skillUses is left as is.
     */
    public static void rebuildSkillDigits() {
        skillDigits = new int[(skills = buildSkillTable()).length][];
        lastTicks = new long[skills.length];

        for(int i = 0; i < skills.length; i++) {
            int code = getSkillCode(i);
            skillDigits[i] = null;
            int divisor = 100;
            int digits = 1;

            // Counts base-100 digits, leaving divisor at 100 to the power of the count. For code
            // 1205, 1205 / 100 = 12 > 0 gives two digits and divisor 10000; any code below 100,
            // including 0, gives one.
            while(code / divisor > 0) {
                ++digits;
                divisor *= 100;
            }

            skillDigits[i] = new int[digits];

            for(int d = 0; d < skillDigits[i].length; ++d) {
                // Takes the highest remaining two-digit group first: for 1205 the loop yields 1205
                // / 100 % 100 = 12, then 1205 / 1 % 100 = 5, giving the sequence [12, 5].
                skillDigits[i][d] = code / (divisor / 100) % 100;
                divisor /= 100;
            }
        }

    }

    /**
     * A runner gate starts: the key sequences are rebuilt and the player starts with full HP and
     * MP (nothing else fills them outside the story's new game and save slots).
     */
    public static void init() {
        rebuildSkillDigits();
        hp[0] = getMaxHp(0, -1);
        mp[0] = getMaxMp(0);
    }

    /**
     * Writes, in this order, the skill table, remaining uses, GameMenu.skillButtons, the key
     * sequences with their match marks, and the last-press times. loadSkills reads the same order
     * back, so both methods must change together.
     */
    public static void saveSkills(int saveSlot) {
        byte[] data = null;

        try {
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(byteOut);
            int i;
            // Each two-dimensional array is written as a row count, then per row its length and
            // values; a null array or null row is written as a single 0.
            if (skills != null) {
                out.writeInt(skills.length);
                for(i = 0; i < skills.length; ++i) {
                    if (skills[i] != null) {
                        out.writeInt(skills[i].length);
                        for(int j = 0; j < skills[i].length; ++j) {
                            out.writeInt(skills[i][j]);
                        }
                    } else {
                        out.writeInt(0);
                    }
                }
            } else {
                out.writeInt(0);
            }

            if (skillUses != null) {
                out.writeInt(skillUses.length);
                for(i = 0; i < skillUses.length; ++i) {
                    out.writeInt(skillUses[i]);
                }
            }

            int j;
            if (GameMenu.skillButtons != null) {
                out.writeInt(GameMenu.skillButtons.length);
                for(i = 0; i < GameMenu.skillButtons.length; ++i) {
                    if (GameMenu.skillButtons[i] != null) {
                        out.writeInt(GameMenu.skillButtons[i].length);
                        for(j = 0; j < GameMenu.skillButtons[i].length; ++j) {
                            out.writeInt(GameMenu.skillButtons[i][j]);
                        }
                    } else {
                        out.writeInt(0);
                    }
                }
            } else {
                out.writeInt(0);
            }

            if (skillDigits != null) {
                out.writeInt(skillDigits.length);
                for(i = 0; i < skillDigits.length; ++i) {
                    if (skillDigits[i] != null) {
                        out.writeInt(skillDigits[i].length);
                        for(j = 0; j < skillDigits[i].length; ++j) {
                            // Negative entries mark keys already matched, so a save taken
                            // mid-sequence keeps the partial progress.
                            out.writeInt(skillDigits[i][j]);
                        }
                    } else {
                        out.writeInt(0);
                    }
                }
            } else {
                out.writeInt(0);
            }

            if (lastTicks != null) {
                out.writeInt(lastTicks.length);
                for(i = 0; i < lastTicks.length; ++i) {
                    // Times are written as longs, unlike the int sections before them.
                    out.writeLong(lastTicks[i]);
                }
            } else {
                out.writeInt(0);
            }

            data = byteOut.toByteArray();
            byteOut.close();
            out.close();
        } catch (Exception e) {
        }

        try {
            // One store per save slot, named SaveManager.saveName followed by "_Skill" and the
            // slot number; opening with true creates it if missing.
            RecordStore store = RecordStore.openRecordStore(new StringBuffer(String.valueOf(SaveManager.saveName)).append("_Skill").append(saveSlot).toString(), true);
            // setRecord overwrites record 1 when the store already holds a record; an empty store
            // gets the data through addRecord.
            if (store.getNumRecords() > 0) {
                store.setRecord(1, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }

            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    public static void loadSkills(int saveSlot) {
        byte[] record = null;

        try {
            // Opening with create set to true means a missing slot yields an empty store; then
            // nothing is read and every field keeps its value.
            RecordStore store = RecordStore.openRecordStore(new StringBuffer(String.valueOf(SaveManager.saveName)).append("_Skill").append(saveSlot).toString(), true);
            if (store.getNumRecords() > 0) {
                record = store.getRecord(1);
                ByteArrayInputStream byteIn = new ByteArrayInputStream(record);
                DataInputStream in = new DataInputStream(byteIn);
                // Sections are read in saveSkills' order; a count of 0 sets the field to null, and
                // a row length of 0 leaves that row null, so saved empty rows come back null.
                int count = in.readInt();
                skills = null;
                if (count != 0) {
                    skills = new int[count][];
                    int j;
                    for(int i = 0; i < skills.length; ++i) {
                        int rowLength;
                        if ((rowLength = in.readInt()) != 0) {
                            skills[i] = new int[rowLength];

                            for(j = 0; j < rowLength; ++j) {
                                skills[i][j] = in.readInt();
                            }
                        }
                    }
                }

                count = in.readInt();
                skillUses = null;
                if (count != 0) {
                    skillUses = new int[count];

                    for(int i = 0; i < skillUses.length; ++i) {
                        skillUses[i] = in.readInt();
                    }
                }

                count = in.readInt();
                GameMenu.skillButtons = null;
                if (count != 0) {
                    GameMenu.skillButtons = new int[count][];
                    int j;
                    for(int i = 0; i < GameMenu.skillButtons.length; ++i) {
                        int rowLength;
                        if ((rowLength = in.readInt()) != 0) {
                            GameMenu.skillButtons[i] = new int[rowLength];

                            for(j = 0; j < rowLength; ++j) {
                                GameMenu.skillButtons[i][j] = in.readInt();
                            }
                        }
                    }
                }

                // Restores the match marks too, so negative entries resume a half-entered
                // sequence.
                count = in.readInt();
                skillDigits = null;
                if (count != 0) {
                    skillDigits = new int[count][];
                    int j;
                    for(int i = 0; i < skillDigits.length; ++i) {
                        int rowLength;
                        if ((rowLength = in.readInt()) != 0) {
                            skillDigits[i] = new int[rowLength];

                            for(j = 0; j < rowLength; ++j) {
                                skillDigits[i][j] = in.readInt();
                            }
                        }
                    }
                }

                count = in.readInt();
                lastTicks = null;
                if (count != 0) {
                    lastTicks = new long[count];

                    for(int i = 0; i < count; ++i) {
                        lastTicks[i] = in.readLong();
                    }
                }

                byteIn.close();
                in.close();
            }

            store.closeRecordStore();
        } catch (Exception e) {
            // Fields are assigned as each section is read, so a failure partway leaves earlier
            // sections replaced and later ones unchanged; the exception is only printed.
            System.out.println(new StringBuffer("save:").append(e.toString()).toString());
        }

    }

    /**
     * Builds the default two-skill table. Unset columns are 0, so both skills start enabled with
     * no cooldown and no MP cost. Skill 0 has effect id 0 and code 11, which splits into [11],
     * matched by the star key; skill 1 has effect id -1 and code 12, matched by the pound key.
     */
    private static int[][] buildSkillTable() {
        int[][] t = new int[2][];
        int[] r = new int[11]; t[0] = r;
        r[1] = -1; r[2] = -100; r[8] = 8; r[9] = -1; r[10] = 11;
        r = new int[11]; t[1] = r;
        r[1] = -1; r[2] = -100; r[6] = 1; r[7] = -1; r[8] = 8; r[9] = -1; r[10] = 12;
        return t.length <= 0 ? null : t;
    }

    // Matches key presses against each skill's key sequence and casts the first completed skill.
    public static final boolean tryCastSkill() {
        // found becomes true once a sequence completes, but the method returns true only on a
        // successful cast; a completed skill that fails a check shows a message and yields false.
        boolean found = false;
        int index = 0;

        while(true) {
            // Skills are scanned in index order, and scanning stops at the first completed
            // sequence, so later skills are not advanced on that call.
            if (index < skills.length) {
                if (skillDigits[index] != null) {
                    // Entries at or below 0 are passed over: a negative entry was already matched
                    // and a 0 entry is never tested. A 0 in the middle of a sequence is simply
                    // skipped, while a sequence whose only entry is 0 never completes.
                    for(int digit = 0; digit < skillDigits[index].length; ++digit) {
                        int key;
                        if ((key = skillDigits[index][digit]) > 0) {
                            boolean matched = false;
                            // sequence timed out: restart matching
                            if (digit > 0 && (lastTick = System.currentTimeMillis()) - lastTicks[index] > 400L) {
                                lastTicks[index] = lastTick;
                                // Unmarks every entry before this one, so after a gap longer than
                                // 400 ms the whole sequence must be entered again; the break ends
                                // this skill's scan for the call.
                                for(int k = 0; k < digit; ++k) {
                                    skillDigits[index][k] = Math.abs(skillDigits[index][k]);
                                }
                                break;
                            }

                            // Entry values map to keys: 1, 3, 7 and 9 to those number keys; 2, 4,
                            // 6 and 8 to up, left, right and down; 5 to fire; 10 to the 0 key; 11
                            // to star; 12 to pound. Any other value is never matched.
                            switch(key) {
                                case 1:
                                    if (GameMenu.isNum1Pressed(true)) {
                                        // Negating marks the entry matched while keeping its key,
                                        // which the Math.abs resets restore.
                                        skillDigits[index][digit] = -Math.abs(skillDigits[index][digit]);
                                        lastTicks[index] = System.currentTimeMillis();
                                        matched = true;
                                    }
                                    break;
                                case 2:
                                    if (GameMenu.isUpPressed(true)) {
                                        skillDigits[index][digit] = -Math.abs(skillDigits[index][digit]);
                                        lastTicks[index] = System.currentTimeMillis();
                                        matched = true;
                                    }
                                    break;
                                case 3:
                                    if (GameMenu.isNum3Pressed(true)) {
                                        skillDigits[index][digit] = -Math.abs(skillDigits[index][digit]);
                                        lastTicks[index] = System.currentTimeMillis();
                                        matched = true;
                                    }
                                    break;
                                case 4:
                                    if (GameMenu.isLeftPressed(true)) {
                                        skillDigits[index][digit] = -Math.abs(skillDigits[index][digit]);
                                        lastTicks[index] = System.currentTimeMillis();
                                        matched = true;
                                    }
                                    break;
                                case 5:
                                    if (GameMenu.isFirePressed(true)) {
                                        skillDigits[index][digit] = -Math.abs(skillDigits[index][digit]);
                                        lastTicks[index] = System.currentTimeMillis();
                                        matched = true;
                                    }
                                    break;
                                case 6:
                                    if (GameMenu.isRightPressed(true)) {
                                        skillDigits[index][digit] = -Math.abs(skillDigits[index][digit]);
                                        lastTicks[index] = System.currentTimeMillis();
                                        matched = true;
                                    }
                                    break;
                                case 7:
                                    if (GameMenu.isNum7Pressed(true)) {
                                        skillDigits[index][digit] = -Math.abs(skillDigits[index][digit]);
                                        lastTicks[index] = System.currentTimeMillis();
                                        matched = true;
                                    }
                                    break;
                                case 8:
                                    if (GameMenu.isDownPressed(true)) {
                                        skillDigits[index][digit] = -Math.abs(skillDigits[index][digit]);
                                        lastTicks[index] = System.currentTimeMillis();
                                        matched = true;
                                    }
                                    break;
                                case 9:
                                    if (GameMenu.isNum9Pressed(true)) {
                                        skillDigits[index][digit] = -Math.abs(skillDigits[index][digit]);
                                        lastTicks[index] = System.currentTimeMillis();
                                        matched = true;
                                    }
                                    break;
                                case 10:
                                    if (GameMenu.isNum0Pressed(true)) {
                                        skillDigits[index][digit] = -Math.abs(skillDigits[index][digit]);
                                        lastTicks[index] = System.currentTimeMillis();
                                        matched = true;
                                    }
                                    break;
                                case 11:
                                    if (GameMenu.isStarPressed(true)) {
                                        skillDigits[index][digit] = -Math.abs(skillDigits[index][digit]);
                                        lastTicks[index] = System.currentTimeMillis();
                                        matched = true;
                                    }
                                    break;
                                case 12:
                                    if (GameMenu.isPoundPressed(true)) {
                                        skillDigits[index][digit] = -Math.abs(skillDigits[index][digit]);
                                        lastTicks[index] = System.currentTimeMillis();
                                        matched = true;
                                    }
                            }

                            if (matched) {
                                // Only a match on the final entry completes the sequence; all
                                // marks are then cleared at once, so the next press starts over.
                                if (skillDigits[index].length == digit + 1) {
                                    found = true;
                                    for(int k = 0; k < skillDigits[index].length; ++k) {
                                        skillDigits[index][k] = Math.abs(skillDigits[index][k]);
                                    }
                                }
                                // At most one entry per skill is matched per call, so a sequence
                                // of n keys takes at least n calls.
                                break;
                            }
                        }
                    }
                }

                if (found) {
                    Actor2 actor = GameScreen.actors[0];
                    // A skill with no effect id (below 0) can only fire while the actor's
                    // shieldSlot is -1.
                    if (getEffectId(index) >= 0 || actor.shieldSlot == -1) {
                        // Only exactly 0 uses blocks the cast; negative counts pass. The skill is
                        // stored in selectedSkill before stage 3 is set, and the message says the
                        // skill's uses are insufficient.
                        if (skillUses[index] >= 0 && skillUses[index] <= 0) {
                            selectedSkill = index;
                            StageManager.setStage(3);
                            GameMenu.addFloatingText("技能数量不足", 16711680);
                        } else {
                            int state;
                            // getSkillState gives 1 when enabled with no remaining cooldown, 2
                            // while cooling down and 0 when disabled; each failing state shows its
                            // own message.
                            if ((state = getSkillState(index)) == 1) {
                                boolean paid = false;
                                int cost;
                                // a negative cost is a percentage of max MP
                                if ((cost = skills[index][5]) < 0) {
                                    // With cost -20 and a max MP of 145, the charge is 145 * 20 /
                                    // 100 = 29, so at least 29 MP is needed; integer division
                                    // rounds the charge down.
                                    if (mp[0] < getMaxMpWith(0, -1) * Math.abs(cost) / 100) {
                                        paid = false;
                                    } else {
                                        mp[0] -= getMaxMpWith(0, -1) * Math.abs(cost) / 100;
                                        paid = true;
                                    }
                                } else if (mp[0] < cost) {
                                    paid = false;
                                } else {
                                    mp[0] -= cost;
                                    paid = true;
                                }

                                if (paid) {
                                    // The cooldown starts only after MP is paid, so a failed
                                    // payment leaves the skill ready.
                                    resetCooldown(index);
                                    // A non-negative effect id is passed with column 8 to
                                    // changeState; a negative id fires instead.
                                    if (getEffectId(index) >= 0) {
                                        actor.changeState(getEffectId(index), getEffectValue(index));
                                    } else {
                                        actor.fire();
                                    }

                                    int kind;
                                    // Kinds 0 and 1 set the facing to false and true; any other
                                    // kind, such as the -1 in the default table, leaves it alone.
                                    if ((kind = getEffectKind(index)) == 0) {
                                        actor.setFacing(false);
                                    } else if (kind == 1) {
                                        actor.setFacing(true);
                                    }

                                    if (skillUses[index] > 0) {
                                        --skillUses[index];
                                    }

                                    return true;
                                }

                                // Reached only when MP was short: nothing was charged and no
                                // cooldown started. The message reads insufficient mana.
                                GameMenu.addFloatingText("魔力不足", 16711680);
                            } else if (state == 2) {
                                GameMenu.addFloatingText("技能冷却中", 16711680);
                            } else {
                                // The disabled case adds a banner hint that skills can be enabled
                                // from the skill bar in the system menu opened by the right soft
                                // key.
                                GameMenu.addFloatingText("技能未开启", 16711680);
                                GameMenu.addBannerEntry("右软键系统中技能栏可以开启技能", 0, 10);
                            }
                        }
                    } else {
                        // Shown when a skill without an effect id completes while shieldSlot is
                        // not -1; the message reads already used.
                        GameMenu.addFloatingText("已经使用", 16711680);
                    }
                    // Leaving the loop here falls through to return false, whatever check failed.
                    break;
                }

                ++index;
                continue;
            }

            // Every skill was scanned without completing a sequence, so found is false here.
            return found;
        }

        return false;
    }

    /**
     * Appends one skill row: disabledFlag in column 0, -1 in columns 1 and 2, maxCooldown in
     * column 3 and 0 everywhere else, including the key code. The existing row arrays are shared
     * with the new table, not copied.
     */
    public static final void addSkill(int disabledFlag, int maxCooldown) {
        if (skills == null) {
            skills = new int[1][11];
            skills[0][0] = disabledFlag;
            skills[0][1] = -1;
            skills[0][2] = -1;
            skills[0][3] = maxCooldown;
            skills[0][4] = 0;
            skills[0][5] = 0;
        } else {
            int[][] grown = new int[skills.length + 1][11];
            System.arraycopy(skills, 0, grown, 0, skills.length);
            grown[skills.length][0] = disabledFlag;
            grown[skills.length][1] = -1;
            grown[skills.length][2] = -1;
            grown[skills.length][3] = maxCooldown;
            grown[skills.length][4] = 0;
            grown[skills.length][5] = 0;
            skills = grown;
        }
    }

    /**
     * Column 7; a negative id makes tryCastSkill fire the actor and allows casting only while
     * shieldSlot is -1.
     */
    public static final int getEffectId(int skill) {
        return skills[skill][7];
    }

    /**
     * Column 8, passed to changeState together with the effect id.
     */
    public static final int getEffectValue(int skill) {
        return skills[skill][8];
    }

    /**
     * Column 9; tryCastSkill sets the actor's facing to false for 0 and true for 1.
     */
    public static final int getEffectKind(int skill) {
        return skills[skill][9];
    }

    /**
     * Column 10, the code that rebuildSkillDigits and setSkillCode split into key entries.
     */
    public static final int getSkillCode(int skill) {
        return skills[skill][10];
    }

    public static final int getIconFrame(int skill) {
        return skills[skill][6];
    }

    public static final int getUses(int skill) {
        return skillUses[skill];
    }

    /**
     * Returns the value stored, so the call can be used inside an expression.
     */
    public static final int setUses(int skill, int uses) {
        skillUses[skill] = uses;
        return uses;
    }

    /** Gold price of one use of skill index in the skill store (state 34). */
    public static final int getUsePrice(int index) {
        return usePrices[index];
    }

    /**
     * Lowers the remaining cooldown of each cooling skill by one per call; disabled skills keep
     * theirs frozen. A skill with max cooldown 3 is usable again after three calls.
     */
    public static final void tickCooldowns() {
        if (skills != null) {
            for(int i = 0; i < skills.length; ++i) {
                if (getSkillState(i) == 2) {
                    if (skills[i][4] > 0) {
                        --skills[i][4];
                    }
                    setCooldown(i, skills[i][4]);
                }
            }
        }
    }

    // 0 = not enabled, 1 = usable, 2 = cooling down
    private static int getSkillState(int skill) {
        if (!isEnabled(skill)) {
            return 0;
        } else {
            return skills[skill][4] <= 0 ? 1 : 2;
        }
    }

    /**
     * Column 0 at or below 0 means enabled, so addSkill with a disabledFlag of 0 or less adds an
     * enabled skill.
     */
    public static final boolean isEnabled(int skill) {
        return skills[skill][0] <= 0;
    }

    public static final int getCooldown(int skill) {
        return skills[skill][4];
    }

    public static final void setCooldown(int skill, int cooldown) {
        skills[skill][4] = cooldown;
    }

    public static final int getMaxCooldown(int skill) {
        return skills[skill][3];
    }

    /**
     * Stores 0 for enabled and 1 for disabled, matching isEnabled's test of column 0 <= 0.
     */
    public static final void setEnabled(int skill, boolean enabled) {
        skills[skill][0] = enabled ? 0 : 1;
    }

    public static final void setEffectValue(int skill, int limit) {
        skills[skill][8] = limit;
    }

    /**
     * Stores the code and splits it into base-100 entries as rebuildSkillDigits does, which also
     * clears this skill's partial match; its lastTicks entry is untouched.
     */
    public static final void setSkillCode(int skill, int code) {
        skills[skill][10] = code;
        int value = getSkillCode(skill);
        skillDigits[skill] = null;
        int divisor = 100;

        int digits;
        for(digits = 1; value / divisor > 0; divisor *= 100) {
            ++digits;
        }

        skillDigits[skill] = new int[digits];

        for(int d = 0; d < skillDigits[skill].length; ++d) {
            skillDigits[skill][d] = value / (divisor / 100) % 100;
            divisor /= 100;
        }

    }

    /**
     * Starts a cooldown at the skill's maximum, except under role index 2, whose skills never
     * enter cooldown.
     */
    public static final void resetCooldown(int skill) {
        switch(GameMenu.roleIndex) {
            case 2:
                return;
            default:
                skills[skill][4] = skills[skill][3];
        }
    }

    /**
     * Names weapon, armour, ring and other for slots 0 to 3; any other slot throws
     * ArrayIndexOutOfBoundsException.
     */
    public static final String getSlotName(int slot) {
        String[] names = new String[]{"武器", "盔甲", "戒指", "其他"};
        return names[slot];
    }

    public static final int getEquipCount() {
        return equipped == null ? 0 : equipped.length;
    }

    /**
     * These getters return -1 for an empty slot; hasItem below is the plain null test.
     */
    public static final int getItemId(int slot) {
        return equipped[slot] == null ? -1 : equipped[slot][0];
    }

    public static final int getItemQuality(int slot) {
        return equipped[slot] == null ? -1 : equipped[slot][4];
    }

    public static final int getItemEnchant(int slot) {
        return equipped[slot] == null ? -1 : equipped[slot][5];
    }

    public static final boolean hasItem(int slot) {
        return equipped[slot] != null;
    }

    /**
     * unequipSlot runs first and hands any item already in the slot to ItemData.storeItem at
     * position item, so the slot is always empty at the null test below.
     */
    public static final void equipItem(int slot, int item) {
        unequipSlot(slot, item);
        if (equipped[slot] == null) {
            equipped[slot] = new int[6];
            equipped[slot][0] = ItemData.getItemId(item);
            equipped[slot][1] = ItemData.getAttribute(item, 1);
            equipped[slot][2] = 1;
            equipped[slot][3] = ItemData.getAttribute(item, 3);
            equipped[slot][4] = ItemData.getAttribute(item, 4);
            equipped[slot][5] = ItemData.getAttribute(item, 5);
            // For a linked slot, the linked actor's flag 0 is set and its sprite switches to the
            // item's sprite id while its current state is kept.
            if (equipLink[slot] >= 0) {
                GameScreen.actors[equipLink[slot]].boolFlags[0] = true;
                GameScreen.actors[equipLink[slot]].tryChangeState(Attributes.getSpriteId(equipped[slot][0]), GameScreen.actors[equipLink[slot]].state, true);
            }
        }
    }

    /**
     * Moves the slot's item to the inventory position from ItemData.findFreeSlot; returns false,
     * changing nothing, when the slot is empty.
     */
    public static final boolean unequipItem(int slot) {
        return unequipSlot(slot, ItemData.findFreeSlot());
    }

    private static boolean unequipSlot(int slot, int target) {
        if (equipped[slot] != null) {
            ItemData.storeItem(target, equipped[slot][0], equipped[slot][1], equipped[slot][2], equipped[slot][3], equipped[slot][4], equipped[slot][5]);
            equipped[slot] = null;
            // For a linked slot, once slot 0 is empty the actor at slots[0] goes back to
            // defaultSprites[0], keeping the linked actor's state.
            if (equipLink[slot] >= 0 && !hasItem(0)) {
                GameScreen.actors[slots[0]].boolFlags[0] = true;
                GameScreen.actors[slots[0]].tryChangeState(defaultSprites[0], GameScreen.actors[equipLink[slot]].state, true);
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * Counts each timed buff down once per call and drops it at 0, so a buff added with duration 3
     * lasts three calls. A buff added with duration 0 or less is never counted down and is never
     * removed by this method.
     */
    public static final void tickBuffs() {
        if (buffs == null) {
            return;
        } else {
            for(int i = 0; i < buffs.length; ++i) {
                if (buffs[i][0] > 0) {
                    --buffs[i][0];
                    if (buffs[i][0] <= 0) {
                        int removed = i;
                        if (buffs != null && removed <= buffs.length) {
                            // Copies the rows before and after the expired one into a table one
                            // shorter; removing the last buff leaves an empty array rather than
                            // null.
                            int[][] shrunk = new int[buffs.length - 1][9];
                            System.arraycopy(buffs, 0, shrunk, 0, removed);
                            System.arraycopy(buffs, removed + 1, shrunk, removed, buffs.length - (removed + 1));
                            buffs = null;
                            buffs = shrunk;
                        }

                        // Steps back so the row shifted into position i is still counted down on
                        // this call.
                        --i;
                    }
                }
            }
        }
    }

    /**
     * Appends one buff row; the six bonuses go to columns 1 to 6 in the order the stat getters
     * read them, and duration goes to column 0.
     */
    public static final void addBuff(int hpBonus, int mpBonus, int defenseBonus, int speedBonus, int critBonus, int evadeBonus, int extra7, int extra8, int duration) {
        if (buffs == null) {
            buffs = new int[1][9];
            buffs[0][1] = hpBonus;
            buffs[0][2] = mpBonus;
            buffs[0][3] = defenseBonus;
            buffs[0][4] = speedBonus;
            buffs[0][5] = critBonus;
            buffs[0][6] = evadeBonus;
            buffs[0][7] = extra7;
            buffs[0][8] = extra8;
            buffs[0][0] = duration;
        } else {
            int[][] grown = new int[buffs.length + 1][9];
            System.arraycopy(buffs, 0, grown, 0, buffs.length);
            grown[buffs.length][1] = hpBonus;
            grown[buffs.length][2] = mpBonus;
            grown[buffs.length][3] = defenseBonus;
            grown[buffs.length][4] = speedBonus;
            grown[buffs.length][5] = critBonus;
            grown[buffs.length][6] = evadeBonus;
            grown[buffs.length][7] = extra7;
            grown[buffs.length][8] = extra8;
            grown[buffs.length][0] = duration;
            buffs = grown;
        }
    }

    /**
     * Lowers stored HP to the current max when it is above it, such as after equipment or a buff
     * that raised max HP is removed, then returns it.
     */
    public static final int clampHp(int who) {
        if (hp[who] > getMaxHp(who, -1)) {
            hp[who] = getMaxHp(who, -1);
        }

        return hp[who];
    }

    public static final int getExp(int who) {
        return exp[who];
    }

    public static final int getLevel(int who) {
        return level[who];
    }

    // a negative amount is a percentage of the maximum
    public static final int addHp(int who, int amount) {
        // Ignores who. With amount -25 and max HP 400, HP rises by 400 * 25 / 100 = 100; from 350
        // that is clamped to 400, so 50 is returned. The return is the actual change, which is
        // negative if HP was already above max.
        int before = hp[0];
        if (amount < 0) {
            hp[0] += getMaxHp(0, -1) * Math.abs(amount) / 100;
        } else {
            hp[0] += amount;
        }

        if (hp[0] > getMaxHp(0, -1)) {
            hp[0] = getMaxHp(0, -1);
        }

        return hp[0] - before;
    }

    /**
     * Sets HP as given, with no clamping; clampHp lowers it to the max on the next read.
     */
    public static final void setHp(int who, int value) {
        hp[who] = value;
    }

    /**
     * Ignores who; a negative amount removes that percentage of max HP, and HP never goes below 0.
     */
    public static final void reduceHp(int who, int amount) {
        if (amount < 0) {
            hp[0] -= getMaxHp(0, -1) * Math.abs(amount) / 100;
        } else {
            hp[0] -= amount;
        }

        if (hp[0] < 0) {
            hp[0] = 0;
        }

    }

    /**
     * Same as clampHp, but against getMaxMpWith.
     */
    public static final int clampMp(int who) {
        if (mp[who] > getMaxMpWith(who, -1)) {
            mp[who] = getMaxMpWith(who, -1);
        }

        return mp[who];
    }

    public static final void setMp(int who, int value) {
        mp[who] = value;
    }

    /**
     * Ignores who; a negative amount adds that percentage of max MP, the result is capped at max
     * MP, and the real change is returned, as in addHp.
     */
    public static final int addMp(int who, int amount) {
        int before = mp[0];
        if (amount < 0) {
            mp[0] += getMaxMpWith(0, -1) * Math.abs(amount) / 100;
        } else {
            mp[0] += amount;
        }

        if (mp[0] > getMaxMpWith(0, -1)) {
            mp[0] = getMaxMpWith(0, -1);
        }

        return mp[0] - before;
    }

    /**
     * HP base from role and level: at level 10, role 0 gives 201 + 90 = 291, role 1 gives 180 +
     * 150 = 330 and role 2 gives 180 + 220 = 400; other role indices give 0.
     */
    private static int levelHpBonus(int who) {
        int bonus = 0;
        switch(GameMenu.roleIndex) {
            case 0:
                bonus = 201 + 9 * level[who];
                break;
            case 1:
                bonus = 180 + 15 * level[who];
                break;
            case 2:
                bonus = 180 + 22 * level[who];
        }

        return bonus;
    }

    /**
     * Only who 0 gets a defense base, 11 plus the level.
     */
    private static int levelDefenseBonus(int who) {
        int bonus = 0;
        switch(who) {
            case 0:
                bonus = 11 + level[who];
        }

        return bonus;
    }

    /**
     * Role indices 0, 1 and 2 each get a base speed of 1; any other gets 0.
     */
    private static int modeSpeedBonus() {
        int bonus = 0;
        switch(GameMenu.roleIndex) {
            case 0:
                bonus = 1;
                break;
            case 1:
                bonus = 1;
                break;
            case 2:
                bonus = 1;
        }

        return bonus;
    }

    /**
     * Roles 0 and 1 get evade 2; role 2 adds the level, so level 10 gives 12.
     */
    private static int levelEvadeBonus(int who) {
        int bonus = 0;
        switch(GameMenu.roleIndex) {
            case 0:
                bonus = 2;
                break;
            case 1:
                bonus = 2;
                break;
            case 2:
                bonus = 2 + level[who];
        }

        return bonus;
    }

    /**
     * Only who 0 gets a base crit of 5.
     */
    private static int baseCritBonus(int who) {
        int bonus = 0;
        switch(who) {
            case 0:
                bonus = 5;
        }

        return bonus;
    }

    // grows the base value by 5% (+1) per item level above 1
    private static int compoundStat(int base, int itemLevel) {
        base = Math.abs(base);
        if (itemLevel > 1) {
            // Recurses down to level 1: base 100 at level 3 gives 100, then 100 + 5 + 1 = 106,
            // then 106 + 5 + 1 = 112. The +1 means a base of 0 still gains 1 per level, and
            // negative bases count as positive.
            int value = compoundStat(base, itemLevel - 1);
            value += value * 5 / 100 + 1;
            base = value;
        }

        return base;
    }

    /**
     * Experience needed for the next level, seven times the level of index 0; level 10 needs 70.
     */
    public static final int expToNextLevel() {
        return level[0] * 7;
    }

    /**
     * Experience is granted only while HP is above 0.
     */
    public static final void gainExpIfActive(int who, int amount) {
        if (hp[who] > 0) {
            addExp(who, amount);
        }

    }

    public static final void addExp(int who, int amount) {
        // From level 99 on, experience is pinned at the threshold (693 at level 99) and no level
        // is gained.
        if (level[who] >= 99) {
            exp[who] = expToNextLevel();
        } else {
            // Scaled by StageManager.phase + 1, so 10 points in phase 2 become 30. The
            // gained-experience message appears only for a positive amount.
            amount *= StageManager.phase + 1;
            exp[who] += amount;
            if (amount > 0) {
                GameMenu.addFloatText(new StringBuffer("获得经验").append(amount).toString(), 15467203);
            }

            checkLevelUp(who);
        }
    }

    /**
     * Each level gained subtracts the old threshold, raises the level, refills HP and MP to the
     * new maxima and shows a congratulation and the new level.
     */
    private static void checkLevelUp(int who) {
        if (exp[who] >= expToNextLevel()) {
            GameMenu.levelUpActive = true;
            exp[who] -= expToNextLevel();
            addLevel(who, 1);
            hp[who] = getMaxHp(who, -1);
            mp[who] = getMaxMpWith(who, -1);
            GameMenu.addFloatText("恭喜升级", 15597476);
            GameMenu.addFloatText(new StringBuffer("等级提升至").append(level[who]).toString(), 15597476);
            // Recurses until experience is below the threshold: level 5 with 80 experience pays 35
            // to reach level 6 with 45, then 42 to reach level 7 with 3, and stops because 3 is
            // below 49.
            checkLevelUp(who);
            // Reaching level 40 unlocks role 1 and saves it; the check runs as each recursive call
            // unwinds, but the roleUnlocked flag limits the save to one.
            if (level[who] >= 40 && !GameMenu.roleUnlocked[1]) {
                GameMenu.roleUnlocked[1] = true;
                SaveManager.saveOccupation();
                DialogUtil.setTextMode(false);
            }
        }

    }

    /**
     * Each penalty lowers statBonus by a fixed amount and ignores who: max HP by 200, defense by
     * 15, speed by 5, crit by 15.
     */
    public static final void penalizeMaxHp(int who) {
        statBonus[0] -= 200;
    }

    public static final void penalizeDefense(int who) {
        statBonus[2] -= 15;
    }

    public static final void penalizeSpeed(int who) {
        statBonus[3] -= 5;
    }

    public static final void penalizeCrit(int who) {
        statBonus[4] -= 15;
    }

    private static void addLevel(int who, int amount) {
        level[who] += amount;
    }

    /**
     * The boost methods add to the same statBonus entries the penalties lower, so a boost and a
     * penalty of equal size cancel.
     */
    public static final void boostMaxHp(int amount) {
        statBonus[0] += amount;
    }

    public static final void boostDefense(int amount) {
        statBonus[2] += amount;
    }

    public static final void boostSpeed(int amount) {
        statBonus[3] += amount;
    }

    public static final void boostCrit(int amount) {
        statBonus[4] += amount;
    }

    /**
     * Stat 0 changes the level; stats 1 to 6 go to statBonus entries 0 to 5, one below the stat
     * number (HP, MP, defense, speed, crit, evade).
     */
    public static void applyStatBonus(int who, int stat) {
        switch(stat) {
            case 0:
                addLevel(who, stat);
                break;
            case 1:
                boostMaxHp(stat);
                break;
            case 2:
                statBonus[1] += stat;
                break;
            case 3:
                boostDefense(stat);
                break;
            case 4:
                boostSpeed(stat);
                break;
            case 5:
                boostCrit(stat);
                break;
            case 6:
                statBonus[5] += stat;
        }

    }

    /**
     * Picks a display value by number: 0 level, 1 HP base, 2 current HP, 3 the 145 MP base, 4
     * current MP, 5 experience needed, 6 experience, 7 defense base, 8 defense, 9 speed, 10 speed
     * base, 11 evade base, 12 evade, 13 crit base, 14 crit; others give 0. Reading 2 or 4 clamps
     * the stored HP or MP.
     */
    public static int getStat(int who, int stat) {
        switch(stat) {
            case 0:
                return level[who];
            case 1:
                return levelHpBonus(who);
            case 2:
                return clampHp(who);
            case 3:
                return 145;
            case 4:
                return clampMp(who);
            case 5:
                return expToNextLevel();
            case 6:
                return exp[who];
            case 7:
                return levelDefenseBonus(who);
            case 8:
                return getDefenseWith(who, -1);
            case 9:
                return getSpeedWith(who, -1);
            case 10:
                return modeSpeedBonus();
            case 11:
                return levelEvadeBonus(who);
            case 12:
                return getEvadeWith(who, -1);
            case 13:
                return baseCritBonus(who);
            case 14:
                return getCritWith(who, -1);
            default:
                return 0;
        }
    }

    /**
     * Weighted sum of the level and current totals minus 64: each point of defense adds 6, evade
     * and speed 5, crit 9, while HP counts per 20 and MP per 5, each rounded down.
     */
    public static final int getTotalPower() {
        return level[0] + getMaxHp(0, -1) / 20 + getMaxMpWith(0, -1) / 5 + getDefenseWith(0, -1) * 6 + getEvadeWith(0, -1) * 5 + getSpeedWith(0, -1) * 5 + getCritWith(0, -1) * 9 - 64;
    }

    /**
     * Same sum with item swapped into its slot, so comparing it with getTotalPower rates that
     * item; gear adding only 10 defense raises the result by 60.
     */
    public static final int getTotalPowerWith(int item) {
        return level[0] + getMaxHp(0, item) / 20 + getMaxMpWith(0, item) / 5 + getDefenseWith(0, item) * 6 + getEvadeWith(0, item) * 5 + getSpeedWith(0, item) * 5 + getCritWith(0, item) * 9 - 64;
    }

    public static final int getAttackBase(int who) {
        return getMaxHp(who, -1);
    }

    // item == -1 uses the equipped items; otherwise the item replaces the one in its slot
    public static final int getMaxHp(int who, int item) {
        // Sums the HP base and statBonus[0], then per slot either the equipped item or, for the
        // candidate's slot, the candidate. Each item adds compoundStat of its base HP at its level
        // plus the enchant bonus from column 5, and every buff's column 1 is added last.
        int total = 0 + levelHpBonus(who) + statBonus[0];

        for(int slot = 0; slot < equipped.length; ++slot) {
            if (item == -1) {
                if (equipped[slot] != null) {
                    total = total + compoundStat(Attributes.getBaseHp(equipped[slot][0]), equipped[slot][1]) + ItemData.hpBonus(equipped[slot][5]);
                }
            } else if (Attributes.getSlot(ItemData.getItemId(item)) == slot) {
                total = total + compoundStat(Attributes.getBaseHp(ItemData.getItemId(item)), ItemData.getAttribute(item, 1)) + ItemData.hpBonus(ItemData.getAttribute(item, 5));
            } else if (equipped[slot] != null) {
                total = total + compoundStat(Attributes.getBaseHp(equipped[slot][0]), equipped[slot][1]) + ItemData.hpBonus(equipped[slot][5]);
            }
        }

        if (buffs != null) {
            for(int i = 0; i < buffs.length; ++i) {
                total += buffs[i][1];
            }

            return total;
        } else {
            return total;
        }
    }

    public static final int getMaxMp(int who) {
        return getMaxMpWith(who, -1);
    }

    public static final int getMaxMpWith(int who, int item) {
        // Starts from the fixed 145 base plus statBonus[1], with no role or level term; items and
        // buff column 2 follow the getMaxHp pattern.
        int total = 145 + statBonus[1];

        for(int slot = 0; slot < equipped.length; ++slot) {
            if (item == -1) {
                if (equipped[slot] != null) {
                    total = total + compoundStat(Attributes.getBaseMp(equipped[slot][0]), equipped[slot][1]) + ItemData.mpBonus(equipped[slot][5]);
                }
            } else if (Attributes.getSlot(ItemData.getItemId(item)) == slot) {
                total = total + compoundStat(Attributes.getBaseMp(ItemData.getItemId(item)), ItemData.getAttribute(item, 1)) + ItemData.mpBonus(ItemData.getAttribute(item, 5));
            } else if (equipped[slot] != null) {
                total = total + compoundStat(Attributes.getBaseMp(equipped[slot][0]), equipped[slot][1]) + ItemData.mpBonus(equipped[slot][5]);
            }
        }

        if (buffs != null) {
            for(int i = 0; i < buffs.length; ++i) {
                total += buffs[i][2];
            }

            return total;
        } else {
            return total;
        }
    }

    public static final int getDefense(int who) {
        return getDefenseWith(who, -1);
    }

    public static final int getDefenseWith(int who, int item) {
        // Defense adds the who-0 level base and statBonus[2]; items and buff column 3 follow the
        // getMaxHp pattern.
        int total = 0 + levelDefenseBonus(who) + statBonus[2];

        for(int slot = 0; slot < equipped.length; ++slot) {
            if (item == -1) {
                if (equipped[slot] != null) {
                    total = total + compoundStat(Attributes.getBaseDefense(equipped[slot][0]), equipped[slot][1]) + ItemData.defenseBonus(equipped[slot][5]);
                }
            } else if (Attributes.getSlot(ItemData.getItemId(item)) == slot) {
                total = total + compoundStat(Attributes.getBaseDefense(ItemData.getItemId(item)), ItemData.getAttribute(item, 1)) + ItemData.defenseBonus(ItemData.getAttribute(item, 5));
            } else if (equipped[slot] != null) {
                total = total + compoundStat(Attributes.getBaseDefense(equipped[slot][0]), equipped[slot][1]) + ItemData.defenseBonus(equipped[slot][5]);
            }
        }

        if (buffs != null) {
            for(int i = 0; i < buffs.length; ++i) {
                total += buffs[i][3];
            }

            return total;
        } else {
            return total;
        }
    }

    public static final int getSpeed(int who) {
        return getSpeedWith(who, -1);
    }

    public static final int getSpeedWith(int who, int item) {
        // Speed uses the role base and statBonus[3]; items use ItemData.agilityBonus, and buffs
        // add column 4.
        int total = 0 + modeSpeedBonus() + statBonus[3];

        for(int slot = 0; slot < equipped.length; ++slot) {
            if (item == -1) {
                if (equipped[slot] != null) {
                    total = total + compoundStat(Attributes.getBaseSpeed(equipped[slot][0]), equipped[slot][1]) + ItemData.agilityBonus(equipped[slot][5]);
                }
            } else if (Attributes.getSlot(ItemData.getItemId(item)) == slot) {
                total = total + compoundStat(Attributes.getBaseSpeed(ItemData.getItemId(item)), ItemData.getAttribute(item, 1)) + ItemData.agilityBonus(ItemData.getAttribute(item, 5));
            } else if (equipped[slot] != null) {
                total = total + compoundStat(Attributes.getBaseSpeed(equipped[slot][0]), equipped[slot][1]) + ItemData.agilityBonus(equipped[slot][5]);
            }
        }

        if (buffs != null) {
            for(int i = 0; i < buffs.length; ++i) {
                total += buffs[i][4];
            }

            return total;
        } else {
            return total;
        }
    }

    public static final int getCrit(int who) {
        return getCritWith(who, -1);
    }

    public static final int getCritWith(int who, int item) {
        // Crit follows the same pattern with statBonus[4] and buff column 5.
        int total = 0 + baseCritBonus(who) + statBonus[4];

        for(int slot = 0; slot < equipped.length; ++slot) {
            if (item == -1) {
                if (equipped[slot] != null) {
                    total = total + compoundStat(Attributes.getBaseCrit(equipped[slot][0]), equipped[slot][1]) + ItemData.critBonus(equipped[slot][5]);
                }
            } else if (Attributes.getSlot(ItemData.getItemId(item)) == slot) {
                total = total + compoundStat(Attributes.getBaseCrit(ItemData.getItemId(item)), ItemData.getAttribute(item, 1)) + ItemData.critBonus(ItemData.getAttribute(item, 5));
            } else if (equipped[slot] != null) {
                total = total + compoundStat(Attributes.getBaseCrit(equipped[slot][0]), equipped[slot][1]) + ItemData.critBonus(equipped[slot][5]);
            }
        }

        if (buffs != null) {
            for(int i = 0; i < buffs.length; ++i) {
                total += buffs[i][5];
            }
        }

        // Crit is capped at 100 after all bonuses, unlike the other stats; there is no lower
        // limit, so penalties can make it negative.
        if (total > 100) {
            total = 100;
        }

        return total;
    }

    public static final int getEvade(int who) {
        return getEvadeWith(who, -1);
    }

    public static final int getEvadeWith(int who, int item) {
        // Evade uses the role-dependent base, statBonus[5] and buff column 6, with no cap.
        int total = 0 + levelEvadeBonus(who) + statBonus[5];

        for(int slot = 0; slot < equipped.length; ++slot) {
            if (item == -1) {
                if (equipped[slot] != null) {
                    total = total + compoundStat(Attributes.getBaseEvade(equipped[slot][0]), equipped[slot][1]) + ItemData.evadeBonus(equipped[slot][5]);
                }
            } else if (Attributes.getSlot(ItemData.getItemId(item)) == slot) {
                total = total + compoundStat(Attributes.getBaseEvade(ItemData.getItemId(item)), ItemData.getAttribute(item, 1)) + ItemData.evadeBonus(ItemData.getAttribute(item, 5));
            } else if (equipped[slot] != null) {
                total = total + compoundStat(Attributes.getBaseEvade(equipped[slot][0]), equipped[slot][1]) + ItemData.evadeBonus(equipped[slot][5]);
            }
        }

        if (buffs != null) {
            for(int i = 0; i < buffs.length; ++i) {
                total += buffs[i][6];
            }

            return total;
        } else {
            return total;
        }
    }
}
