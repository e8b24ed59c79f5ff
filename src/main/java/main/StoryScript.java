/*
 * Runs scripted story sequences, checks the stage triggers that start them, and lays out the flat
 * actor-record array for a level. While no story runs, runTriggers scans the trigger rows for the
 * current stage, and openStory only queues a script id. The next runTriggers call passes that id
 * to loadScript, which fills GameScreen.storyRows and sets storyRunning. runStoryCommands then
 * executes one group of rows per call and advances when every row in the group reaches 99 in
 * column 7. buildMapData concatenates record segments into GameScreen.loadedData and records the
 * segment bounds that resolveSlot and the trigger checks use to turn references into actor
 * indices.
 */
package main;

import unnamed.DialogUtil;
import unnamed.DrawUtil2;
import unnamed.Flags;
import unnamed.ImageLoader;
import unnamed.ItemData;
import unnamed.LevelTable;
import unnamed.SkillStore;
import unnamed.Stage;
import unnamed.TextUtil;
import unnamed.TileMap;
import unnamed.TransitionEffect;

public final class StoryScript {
    /**
     * Disable flag saved by openStory next to pendingTriggerId. runTriggers passes it to
     * loadScript on its next call and then resets it to false.
     */
    private static boolean pendingDisable = false;
    /**
     * Id of the script loaded by loadScript. When the last row group finishes, runStoryCommands
     * compares it against stage task and trigger entries and then sets it back to 0.
     */
    private static int currentScriptId = 0;
    /**
     * Together with hasPendingTrigger this is a one-entry queue: openStory fills it, and
     * runTriggers empties it by calling loadScript. resetScriptState also clears it.
     */
    private static int pendingTriggerId = 0;
    private static boolean hasPendingTrigger = false;
    /**
     * Rows loaded by loadTriggerScript. As runTriggers reads them, column 0 is the trigger type, 1
     * the stage id, 2 the script id to open, 3 is 0 to disable that script once it loads, and 4
     * and 5 hold type-specific parameters; for type 4, every entry from index 5 on is a slot
     * reference.
     */
    private static int[][] triggerScripts;
    /**
     * Call counter for type-9 triggers. All type-9 rows share it, and it goes back to 0 when one
     * of them fires.
     */
    private static int triggerCounter = 0;
    /**
     * Ids recorded by markCompleted, null until the first one. isNotCompleted searches it
     * linearly, and nothing in this class removes entries, so a completed id stays completed for
     * good.
     */
    static int[] completedIds = null;
    /**
     * Script ids that loadScript and openStory refuse. loadScript grows it by one entry each time
     * it is called with disable set, and the trigger checks also use it to test whether another
     * script has already run.
     */
    static int[] disabledIds;
    /**
     * Counts calls for command 44. Every wait row uses this one counter, and it returns to 0 when
     * a wait row finishes.
     */
    private static int waitCounter = 0;
    /**
     * Slot of the actor spawned by command 41; that actor's actionRow is pointed at the spawning
     * row.
     */
    private static int spriteSlot = 0;
    public static int activeIndex = -1;
    /**
     * Position within the selected row of buildDefaultTable for command 33. That command resets it
     * to 0 and advances it by one after it sets a state.
     */
    static int sequenceStep = 0;
    /**
     * startX, startY and startFlipped hold the entry point stored by beginScene; restorePlayer
     * applies them to the player. loadOtherLayer also overwrites startX and startY.
     */
    public static int startX = 0;
    public static int startY = 0;
    private static boolean startFlipped = false;
    /**
     * Set by beginScene and cleared by restorePlayer, so the entry point is applied exactly once
     * per scene change.
     */
    static boolean pendingStart = false;
    /**
     * Defaults of 4 and 16 hold until buildMapData recomputes both in units of
     * GameScreen.blockSize shorts rather than 11-short records.
     */
    public static int spawnBlockStart = 4;
    public static int spawnBlockEnd = 16;
    /**
     * Bounds of the m_script segment in GameScreen.blockSize units, set by buildMapData.
     */
    static int mScriptBlockStart;
    static int mScriptBlockEnd;
    /**
     * Number of records in the fourth segment built by buildMapData.
     */
    static short fourthCount = 0;
    private static short fifthCount = 0;
    /**
     * Index of the last header record, which is the header record count minus one.
     */
    static short headerLastIndex = 0;
    private static int headerTotal = 0;
    private static int sixthCount = 0;
    /**
     * This field and those below are [start, end) slot ranges of the segments in
     * GameScreen.loadedData, counted in 11-short records and filled by buildMapData. runTriggers
     * scans actors at these indices, and resolveSlot adds bScriptStart, doorStart or mScriptStart
     * to relative references.
     */
    private static int secondStart = 0;
    private static int secondEnd = 0;
    private static int spawnStart = 0;
    private static int spawnEnd = 0;
    public static int effectPoolStart = 0;
    public static int effectPoolEnd = 0;
    public static int npcStart = 0;
    public static int npcEnd = 0;
    public static int itemStart = 0;
    private static int itemEnd = 0;
    public static int bScriptStart = 0;
    public static int bScriptEnd = 0;
    private static int mScriptStart = 0;
    public static int doorStart = 0;
    public static int doorEnd = 0;

    /**
     * If scriptId is already disabled, this returns false and changes nothing, so a script loaded
     * with disable set can play at most once. Otherwise it may append the id to disabledIds,
     * clears the story state and reads the rows. It returns false when the file gives no rows, and
     * starts playback at row 0 when it does.
     */
    public static boolean loadScript(int scriptId, boolean disable) {
        if (disabledIds != null) {
            for(int i = 0; i < disabledIds.length; ++i) {
                if (disabledIds[i] == scriptId) {
                    return false;
                }
            }
        }

        // The id is recorded before the file is read, so it stays disabled even when the load
        // below fails.
        if (disable) {
            if (disabledIds == null) {
                disabledIds = new int[1];
                disabledIds[0] = scriptId;
            } else {
                // Each append copies into a new array one entry longer. For example, {3, 7} with
                // scriptId 9 becomes {3, 7, 9}.
                int[] grown = new int[disabledIds.length + 1];
                System.arraycopy(disabledIds, 0, grown, 0, disabledIds.length);
                grown[grown.length - 1] = scriptId;
                disabledIds = null;
                disabledIds = grown;
            }
        }

        // Drops any rows still playing and any queued trigger before the new file is read.
        resetScriptState();
        StringBuffer log = new StringBuffer("剧情脚本ID: ");
        System.out.println(log.append(scriptId).toString());
        // The path is built from the id. For example, id 12 reads "/story_data/script12.bin".
        GameScreen.storyRows = ImageLoader.loadDataGrid((new StringBuffer("/story_data/script")).append(scriptId).append(".bin").toString());
        if (GameScreen.storyRows == null) {
            GameScreen.storyRows = null;
        }

        if (GameScreen.storyRows == null) {
            return false;
        } else {
            // currentScriptId, storyRow and storyRunning change only on success, and the
            // end-of-script bookkeeping in runStoryCommands depends on them.
            currentScriptId = scriptId;
            GameScreen.storyRow = 0;
            GameScreen.storyRunning = true;
            EffectLayer.clear();
            return true;
        }
    }

    /**
     * Returns false only while a story is running, and true in every other case. A call either
     * launches the script that openStory queued or scans the triggers, never both, so a trigger
     * that fires has its script loaded on the following call.
     */
    public static boolean runTriggers() {
        if (GameScreen.storyRunning) {
            return false;
        } else {
            if (hasPendingTrigger) {
                // The result of loadScript is ignored. If the id became disabled in the meantime,
                // the queue is still emptied and nothing plays.
                loadScript(pendingTriggerId, pendingDisable);
                hasPendingTrigger = false;
                pendingDisable = false;
            } else {
                if (triggerScripts == null) {
                    return true;
                }

                int[][] triggers = triggerScripts;
                Actor2 player;
                // The scan runs only while actors[0].getZ() is 0. At any other value no trigger is
                // checked and the call still returns true.
                if ((player = GameScreen.actors[0]).getZ() == 0) {
                    for(int i = 0; i < triggers.length; ++i) {
                        // Rows are checked in table order. Only rows for the current stage whose
                        // script id is not disabled take part, and the scan stops at the first one
                        // that fires.
                        if (GameScreen.stageId == triggers[i][1] && isNotDisabled(triggers[i][2])) {
                            int fired = 0;
                            Actor2 actor;
                            int index;
                            short slot;
                            switch(triggers[i][0]) {
                                // Type 1 fires when an actor's hp falls to a threshold. Column 4
                                // is a slot reference: a last digit of 0 gives the absolute slot
                                // ref/10, and any other digit is relative to bScriptStart. For
                                // example, 30 selects slot 3 and 21 selects bScriptStart + 2.
                                case 1:
                                    if (triggers[i][4] % 10 == 0) {
                                        slot = (short)(triggers[i][4] / 10);
                                    } else {
                                        slot = (short)(triggers[i][4] / 10 + bScriptStart);
                                    }

                                    Actor2 target = GameScreen.actors[slot];
                                    // Column 5 must be negative to take this branch. For example,
                                    // maxHp 200 with column 5 at -25 gives a threshold of 200 * 25
                                    // / 100 = 50, with the multiplication done before the integer
                                    // division.
                                    if (triggers[i][5] < 0) {
                                        // negative value: threshold is a percentage of the charge
                                        if (target.hp <= target.maxHp * Math.abs(triggers[i][5]) / 100) {
                                            // A player of type 0 fires on the hp test alone. Other
                                            // player types also need posX >> 8, the whole-pixel x
                                            // of the 8-bit fixed-point position, to exceed column
                                            // 5.
                                            if (player.type == 0) {
                                                openStory(triggers[i][2], triggers[i][3] == 0);
                                                fired = 1;
                                            } else if (player.posX >> 8 > triggers[i][5]) {
                                                fired = 1;
                                                openStory(triggers[i][2], triggers[i][3] == 0);
                                            }
                                        }
                                    } else if (target.hp <= triggers[i][5]) {
                                        if (player.type == 0) {
                                            openStory(triggers[i][2], triggers[i][3] == 0);
                                            fired = 1;
                                        } else if (player.posX >> 8 > triggers[i][5]) {
                                            fired = 1;
                                            openStory(triggers[i][2], triggers[i][3] == 0);
                                        }
                                    }
                                    break;
                                // Type 2 fires when this trigger's own script is not disabled but
                                // the script in column 4 is, which means column 4 has already been
                                // loaded with disable set. Both player-type branches do the same
                                // thing.
                                case 2:
                                    if (isNotDisabled(triggers[i][2]) && !isNotDisabled(triggers[i][4])) {
                                        if (player.type == 0) {
                                            fired = 1;
                                            openStory(triggers[i][2], triggers[i][3] == 0);
                                        } else {
                                            fired = 1;
                                            openStory(triggers[i][2], triggers[i][3] == 0);
                                        }
                                    }
                                    break;
                                // Type 3 fires when no actor in the b_script range has
                                // boolFlags[3] set. markCompleted runs first, so this row cannot
                                // fire again.
                                case 3:
                                    if (isNotCompleted(triggers[i][2])) {
                                        boolean enemyAlive = false;

                                        for(index = bScriptStart; index < bScriptEnd; ++index) {
                                            if ((actor = GameScreen.actors[index]).boolFlags[3]) {
                                                enemyAlive = true;
                                                break;
                                            }
                                        }

                                        if (!enemyAlive) {
                                            markCompleted(triggers[i][2]);
                                            fired = 1;
                                            openStory(triggers[i][2], triggers[i][3] == 0);
                                        }
                                    }
                                    break;
                                case 4:
                                    if (isNotDisabled(triggers[i][2]) && !isNotDisabled(triggers[i][4])) {
                                        // Starts true, so a row with no entries after index 4
                                        // fires as soon as column 4's script is disabled.
                                        boolean allGone = true;
                                        // From index 5 to the end, each entry is a slot reference
                                        // (suffix 0 absolute, anything else relative to
                                        // bScriptStart). The trigger fires only when none of those
                                        // actors is active.
                                        index = 5;

                                        while(true) {
                                            if (index >= triggers[i].length) {
                                                if (allGone) {
                                                    markCompleted(triggers[i][2]);
                                                    // The player is put back in state 0 before the story
                                                    // opens.
                                                    player.setStateWithReset(0, true);
                                                    fired = 1;
                                                    openStory(triggers[i][2], triggers[i][3] == 0);
                                                }
                                                break;
                                            }

                                            if (triggers[i][index] % 10 == 0) {
                                                slot = (short)(triggers[i][index] / 10);
                                            } else {
                                                slot = (short)(triggers[i][index] / 10 + bScriptStart);
                                            }

                                            if (GameScreen.actors[slot].boolFlags[3]) {
                                                allGone = false;
                                                break;
                                            }

                                            ++index;
                                        }
                                    }
                                    break;
                                // Type 5 looks up column 1, the stage id, in disabledIds and fires
                                // once when it is present there and the script in column 2 is not
                                // completed.
                                case 5:
                                    if (!isNotDisabled(triggers[i][1]) && isNotCompleted(triggers[i][2])) {
                                        fired = 1;
                                        openStory(triggers[i][2], triggers[i][3] == 0);
                                        markCompleted(triggers[i][2]);
                                    }
                                    break;
                                // Type 6 fires when the countdown task started by a type-7 row is
                                // active and arrowCount has fallen to 0 or below. It frees every
                                // active b_script and NPC actor and then spawns one actor in the
                                // NPC range from the player.
                                case 6:
                                    if (!isNotDisabled(triggers[i][1]) && isNotCompleted(triggers[i][2]) && GameMenu.arrowCount <= 0 && GameMenu.arrowTaskActive) {
                                        for(index = bScriptStart; index < bScriptEnd; ++index) {
                                            if ((actor = GameScreen.actors[index]).boolFlags[3]) {
                                                actor.freeSlot();
                                            }
                                        }

                                        for(index = npcStart; index < npcEnd; ++index) {
                                            if ((actor = GameScreen.actors[index]).boolFlags[3]) {
                                                actor.freeSlot();
                                            }
                                        }

                                        fired = 1;
                                        openStory(triggers[i][2], triggers[i][3] == 0);
                                        markCompleted(triggers[i][2]);
                                        GameMenu.mouseY = 0;
                                        index = (actor = GameScreen.actors[0]).spawnInNpcRange(0, false, 83, 3, 100, false, 0, 0);
                                        // The spawned actor's power is arrowCount with a floor of
                                        // 20. Because this branch needs arrowCount <= 0, the value
                                        // is 20 here.
                                        GameScreen.actors[index].power = GameMenu.arrowCount < 20 ? 20 : GameMenu.arrowCount;
                                        GameMenu.arrowTaskActive = false;
                                    }
                                    break;
                                // Type 7 starts the task that type 6 waits for: a countdown from
                                // column 5 and an arrowCount from column 4, once per script id.
                                case 7:
                                    if (!isNotDisabled(triggers[i][1]) && isNotCompleted(triggers[i][2])) {
                                        GameMenu.setCountdown(triggers[i][5]);
                                        GameMenu.arrowTaskActive = true;
                                        GameMenu.mouseY = 0;
                                        GameMenu.arrowCount = triggers[i][4];
                                        fired = 1;
                                        openStory(triggers[i][2], triggers[i][3] == 0);
                                        markCompleted(triggers[i][2]);
                                    }
                                    break;
                                // Type 8 is type 3 with a gate: the script in column 4 must also
                                // be completed or disabled.
                                case 8:
                                    if (isNotCompleted(triggers[i][2]) && (!isNotCompleted(triggers[i][4]) || !isNotDisabled(triggers[i][4]))) {
                                        boolean enemyAlive = false;

                                        for(index = bScriptStart; index < bScriptEnd; ++index) {
                                            if ((actor = GameScreen.actors[index]).boolFlags[3]) {
                                                enemyAlive = true;
                                                break;
                                            }
                                        }

                                        if (!enemyAlive) {
                                            markCompleted(triggers[i][2]);
                                            fired = 1;
                                            openStory(triggers[i][2], triggers[i][3] == 0);
                                        }
                                    }
                                    break;
                                // Type 9 is a delay. While column 4 is completed or disabled,
                                // triggerCounter rises by one per call and the row fires once it
                                // exceeds column 5. For example, column 5 at 30 fires on the 31st
                                // qualifying call.
                                case 9:
                                    if (isNotCompleted(triggers[i][2])) {
                                        if (!isNotCompleted(triggers[i][4]) || !isNotDisabled(triggers[i][4])) {
                                            boolean waiting = true;
                                            ++triggerCounter;
                                            if (triggerCounter > triggers[i][5]) {
                                                triggerCounter = 0;
                                                waiting = false;
                                            }

                                            if (!waiting) {
                                                markCompleted(triggers[i][2]);
                                                fired = 1;
                                                openStory(triggers[i][2], triggers[i][3] == 0);
                                            }
                                        }
                                    }
                                    break;
                                // Type 10 fires once when no actor is active in the b_script,
                                // item, NPC, spawn or second ranges. The checks stop at the first
                                // busy range. The effect pool, the sixth record and the m_script
                                // and door ranges are not checked.
                                case 10:
                                    if (isNotCompleted(triggers[i][2])) {
                                        boolean busy = false;

                                        for(index = bScriptStart; index < bScriptEnd; ++index) {
                                            if ((actor = GameScreen.actors[index]).boolFlags[3]) {
                                                busy = true;
                                                break;
                                            }
                                        }

                                        if (!busy) {
                                            for(index = itemStart; index < itemEnd; ++index) {
                                                if ((actor = GameScreen.actors[index]).boolFlags[3]) {
                                                    busy = true;
                                                    break;
                                                }
                                            }
                                        }

                                        if (!busy) {
                                            for(index = npcStart; index < npcEnd; ++index) {
                                                if ((actor = GameScreen.actors[index]).boolFlags[3]) {
                                                    busy = true;
                                                    break;
                                                }
                                            }
                                        }

                                        if (!busy) {
                                            for(index = spawnStart; index < spawnEnd; ++index) {
                                                if ((actor = GameScreen.actors[index]).boolFlags[3]) {
                                                    busy = true;
                                                    break;
                                                }
                                            }
                                        }

                                        if (!busy) {
                                            for(index = secondStart; index < secondEnd; ++index) {
                                                if ((actor = GameScreen.actors[index]).boolFlags[3]) {
                                                    busy = true;
                                                    break;
                                                }
                                            }
                                        }

                                        if (!busy) {
                                            markCompleted(triggers[i][2]);
                                            fired = 1;
                                            openStory(triggers[i][2], triggers[i][3] == 0);
                                        }
                                    }
                                    break;
                                // Type 11 is type 10 with the same column-4 gate as types 8 and 9.
                                case 11:
                                    if (isNotCompleted(triggers[i][2])) {
                                        if (!isNotCompleted(triggers[i][4]) || !isNotDisabled(triggers[i][4])) {
                                            boolean busy = false;

                                            for(index = bScriptStart; index < bScriptEnd; ++index) {
                                                if ((actor = GameScreen.actors[index]).boolFlags[3]) {
                                                    busy = true;
                                                    break;
                                                }
                                            }

                                            if (!busy) {
                                                for(index = itemStart; index < itemEnd; ++index) {
                                                    if ((actor = GameScreen.actors[index]).boolFlags[3]) {
                                                        busy = true;
                                                        break;
                                                    }
                                                }
                                            }

                                            if (!busy) {
                                                for(index = npcStart; index < npcEnd; ++index) {
                                                    if ((actor = GameScreen.actors[index]).boolFlags[3]) {
                                                        busy = true;
                                                        break;
                                                    }
                                                }
                                            }

                                            if (!busy) {
                                                for(index = spawnStart; index < spawnEnd; ++index) {
                                                    if ((actor = GameScreen.actors[index]).boolFlags[3]) {
                                                        busy = true;
                                                        break;
                                                    }
                                                }
                                            }

                                            if (!busy) {
                                                for(index = secondStart; index < secondEnd; ++index) {
                                                    if ((actor = GameScreen.actors[index]).boolFlags[3]) {
                                                        busy = true;
                                                        break;
                                                    }
                                                }
                                            }

                                            if (!busy) {
                                                markCompleted(triggers[i][2]);
                                                fired = 1;
                                                openStory(triggers[i][2], triggers[i][3] == 0);
                                            }
                                        }
                                    }
                                    break;
                                // Type 12 compares the player's pixel y with column 4 measured in
                                // TileMap.columnWidth units. For example, column 4 at 5 with
                                // columnWidth 16 fires when posY >> 8 is below 80.
                                case 12:
                                    if (isNotCompleted(triggers[i][2])) {
                                        if (player.posY >> 8 < triggers[i][4] * TileMap.columnWidth) {
                                            markCompleted(triggers[i][2]);
                                            openStory(triggers[i][2], triggers[i][3] == 0);
                                            fired = 1;
                                        }
                                    }
                                    break;
                                // Type 0 is a position trigger. With column 4 at 0 it fires once x
                                // passes column 5. Otherwise a type-0 player fires when x is below
                                // column 5, while other player types still use the greater-than
                                // test.
                                case 0:
                                    if (triggers[i][4] == 0) {
                                        if (player.type == 0) {
                                            if (player.posX >> 8 > triggers[i][5]) {
                                                openStory(triggers[i][2], triggers[i][3] == 0);
                                                fired = 1;
                                            }
                                        } else if (player.posX >> 8 > triggers[i][5]) {
                                            openStory(triggers[i][2], triggers[i][3] == 0);
                                            fired = 1;
                                        }
                                    } else if (player.type == 0) {
                                        if (player.posX >> 8 < triggers[i][5]) {
                                            openStory(triggers[i][2], triggers[i][3] == 0);
                                            fired = 1;
                                        }
                                    } else if (player.posX >> 8 > triggers[i][5]) {
                                        fired = 1;
                                        openStory(triggers[i][2], triggers[i][3] == 0);
                                    }
                            }

                            // openStory has already queued the script, so the scan ends here and
                            // runTriggers loads it on its next call.
                            if (fired != 0) {
                                return true;
                            }
                        }
                    }

                    return true;
                }
            }

            return true;
        }
    }

    /**
     * True when the id is absent from completedIds, including when nothing has been recorded yet.
     */
    private static boolean isNotCompleted(int id) {
        if (completedIds != null) {
            for(int i = 0; i < completedIds.length; ++i) {
                if (completedIds[i] == id) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Appends without checking for duplicates, so an id can appear twice, which does not change
     * any lookup. Returns false in every case, and the callers here ignore the result.
     */
    public static boolean markCompleted(int id) {
        if (completedIds == null) {
            completedIds = new int[1];
            completedIds[0] = id;
        } else {
            int[] grown = new int[completedIds.length + 1];
            System.arraycopy(completedIds, 0, grown, 0, completedIds.length);
            grown[grown.length - 1] = id;
            completedIds = null;
            completedIds = grown;
        }

        return false;
    }

    /**
     * Reads the trigger rows for a scene and prints each one. The result replaces triggerScripts,
     * which runTriggers scans while no story is running.
     */
    public static void loadTriggerScript(int sceneId) {
        StringBuffer log = new StringBuffer("触发脚本ID: ");
        System.out.println(log.append(sceneId).toString());
        triggerScripts = ImageLoader.loadTriggerData((new StringBuffer("/triggerScript_data/")).append(sceneId).append(".bin").toString());
        int[][] builtIn;
        int i;
        int count;
        // When the file gives no rows, triggerScripts is rebuilt by counting matching rows and
        // then copying them.
        if (triggerScripts == null) {
            // fall back to the built-in trigger table, which is empty
            count = 0;
            builtIn = new int[0][];

            for(i = 0; i < builtIn.length; ++i) {
                builtIn = new int[0][];
                if (sceneId == builtIn[i][1]) {
                    ++count;
                }
            }

            triggerScripts = new int[count][];
            count = 0;
            builtIn = new int[0][];

            for(i = 0; i < builtIn.length; ++i) {
                builtIn = new int[0][];
                if (sceneId == builtIn[i][1]) {
                    builtIn = new int[0][];
                    triggerScripts[count] = builtIn[i];
                    ++count;
                }
            }
        }

        if (triggerScripts == null) {
            log = new StringBuffer("没有触发脚本: ");
            System.out.println(log.append(sceneId).toString());
        } else if (triggerScripts != null) {
            System.out.println("-----------------------");

            // Debug dump of every row. A null row prints a marker line.
            for(i = 0; i < triggerScripts.length; ++i) {
                // Each row prints as comma-terminated values. For example, {0, 3, 12} prints
                // "0,3,12,".
                StringBuffer line = new StringBuffer();
                if (triggerScripts[i] != null) {
                    for(count = 0; count < triggerScripts[i].length; ++count) {
                        TextUtil.appendText(line, (new StringBuffer(String.valueOf(triggerScripts[i][count]))).append(",").toString());
                    }

                    System.out.println((new StringBuffer()).append(line.toString()).toString());
                } else {
                    System.out.println("空");
                }
            }
        }

    }

    /**
     * Stops playback and drops any queued trigger. completedIds and disabledIds are kept, so
     * one-shot triggers stay spent across scripts.
     */
    public static void resetScriptState() {
        GameScreen.storyRows = null;
        GameScreen.storyRow = 0;
        GameScreen.storyRunning = false;
        hasPendingTrigger = false;
        pendingTriggerId = 0;
    }

    /**
     * True when the id is not in disabledIds, and also when disabledIds is still null.
     */
    public static boolean isNotDisabled(int id) {
        if (disabledIds != null) {
            for(int i = 0; i < disabledIds.length; ++i) {
                if (disabledIds[i] == id) {
                    return false;
                }
            }

            return true;
        } else {
            return true;
        }
    }

    /**
     * Queues a script instead of loading it, and refuses ids that are already disabled. A second
     * call before runTriggers takes the queue overwrites the first id and disable flag. Returns
     * true only when something was queued.
     */
    public static boolean openStory(int scriptId, boolean disable) {
        if (disabledIds != null) {
            for(int i = 0; i < disabledIds.length; ++i) {
                if (disabledIds[i] == scriptId) {
                    return false;
                }
            }
        }

        StringBuffer log = new StringBuffer("开启剧情");
        System.out.println(log.append(scriptId).toString());
        hasPendingTrigger = true;
        pendingTriggerId = scriptId;
        pendingDisable = disable;
        return true;
    }

    /**
     * Runs one row group per call while storyRunning is set. Column 0 selects the command, columns
     * 1 to 5 hold its arguments, and column 7 is its state: 0 means not yet run, 1 means started
     * and waiting, 99 means done. Only rows at 0 are executed, so a row left at 1 can finish only
     * when code outside this method writes 99. That code reaches the row through actionRow,
     * pendingStoryRow or lastEvent.
     */
    public static void runStoryCommands() {
        if (GameScreen.storyRunning) {
            // Column 6 of the group's first row gives the group size. For example, storyRow 4 with
            // column 6 at 3 runs rows 4, 5 and 6 in the same call, and the next group starts at 7.
            short stepCount = GameScreen.storyRows[GameScreen.storyRow][6];
            int stepDone = 1;

            for(int row = GameScreen.storyRow; row < GameScreen.storyRow + stepCount; ++row) {
                if (GameScreen.storyRows[row][7] == 0) {
                    String text;
                    short slot;
                    short other;
                    switch(GameScreen.storyRows[row][0]) {
                        case 1:
                            if ((text = ImageLoader.readText((new StringBuffer("/storyAbout_data/")).append(GameScreen.storyRows[row][1]).append(".t").toString())) == null) {
                                text = GameTexts.getTutorialText(GameScreen.storyRows[row][1]);
                            }

                            // The text comes from /storyAbout_data/<id>.t, with GameTexts as the
                            // fallback. The wrap width is screenWidth / lineHeight - 1; for
                            // example, 240 / 16 - 1 gives 14.
                            DialogUtil.dialogLines = DialogUtil.wrapDialog(text, GameMenu.screenWidth / TextUtil.getLineHeight() - 1);
                            GameScreen.screenState = 16;
                            GameScreen.nextState = GameScreen.storyRows[row][2];
                            // The 99 here only finishes this row. The dialog itself is driven
                            // through screen state 16 and nextState.
                            GameScreen.storyRows[row][7] = 99;
                            break;
                        case 2:
                            // beginScene only records the entry point and switches screen state.
                            // The player is placed later by restorePlayer.
                            beginScene(GameScreen.storyRows[row][1], GameScreen.storyRows[row][2], GameScreen.storyRows[row][3], GameScreen.storyRows[row][4]);
                            GameScreen.storyRows[row][7] = 99;
                            break;
                        case 5:
                            GameMenu.setKeySequence(GameScreen.storyRows[row][1], GameScreen.storyRows[row][2]);
                            GameScreen.storyRows[row][7] = 99;
                            break;
                        case 6:
                            // Command 6 sets a sprite state for the actor that resolveSlot gives
                            // from column 1, with column 3 at 1 clearing the held last frame.
                            slot = (short)resolveSlot(GameScreen.storyRows[row][1]);
                            // Column 5 picks the wait mode: 0 leaves the row at 1 until the actor
                            // reports completion through actionRow, and any other value finishes
                            // immediately.
                            setSpriteState(slot, GameScreen.storyRows[row][2], GameScreen.storyRows[row][3] == 1, GameScreen.storyRows[row][4], row);
                            if (GameScreen.storyRows[row][5] == 0) {
                                GameScreen.storyRows[row][7] = 1;
                            } else {
                                GameScreen.storyRows[row][7] = 99;
                            }
                            break;
                        // Command 7 walks an actor along x. When column 3 is positive, the target
                        // is the other actor's whole-pixel x plus the column 4 offset, written
                        // back into column 2. For example, posX 25600, which is 100 pixels, with
                        // offset -20 gives 80.
                        case 7: {
                            slot = (short)resolveSlot(GameScreen.storyRows[row][1]);
                            if (GameScreen.storyRows[row][3] > 0) {
                                other = (short)resolveSlot(GameScreen.storyRows[row][3]);
                                int baseX = GameScreen.actors[other].posX >> 8;
                                GameScreen.storyRows[row][2] = (short)(baseX + GameScreen.storyRows[row][4]);
                            }

                            short targetX = GameScreen.storyRows[row][2];
                            short walkState = GameScreen.storyRows[row][5];
                            if (GameScreen.actors[slot] != null && GameScreen.actors[slot].boolFlags[3]) {
                                GameScreen.storyRunning = true;
                                GameScreen.actors[slot].walkTargetX = targetX;
                                GameScreen.actors[slot].actionRow = row;
                                // A walk state of -1 picks the default: changeState(0, 1) for the
                                // player and state 2 for any other actor.
                                if (walkState == -1) {
                                    if (slot == 0) {
                                        GameScreen.actors[0].changeState(0, 1);
                                    } else {
                                        GameScreen.actors[slot].setStateWithReset(2, true);
                                    }
                                } else {
                                    GameScreen.actors[slot].setStateWithReset(walkState, true);
                                }

                                // setFacing(false) is used when the target lies to the right.
                                // Nothing changes when the actor is already at the target x.
                                if (GameScreen.actors[slot].posX >> 8 < targetX) {
                                    GameScreen.actors[slot].setFacing(false);
                                } else if (GameScreen.actors[slot].posX >> 8 > targetX) {
                                    GameScreen.actors[slot].setFacing(true);
                                }
                            }

                            // The row waits at 1 even when the actor was missing or inactive and
                            // nothing was started.
                            GameScreen.storyRows[row][7] = 1;
                            break;
                        }
                        case 8:
                            slot = (short)resolveSlot(GameScreen.storyRows[row][1]);
                            // Column 2 is converted from columns to pixels in place. For example,
                            // 5 with columnWidth 16 becomes 80. The row moves to 1 right after, so
                            // the conversion is not applied twice.
                            GameScreen.storyRows[row][2] = (short)(GameScreen.storyRows[row][2] * TileMap.columnWidth);
                            moveActor(slot, GameScreen.storyRows[row][2], row, GameScreen.storyRows[row][5]);
                            GameScreen.storyRows[row][7] = 1;
                            break;
                        case 9: {
                            slot = (short)resolveSlot(GameScreen.storyRows[row][1]);
                            // Column 2 at 1 calls setFacing(false), and any other value calls
                            // setFacing(true).
                            boolean faceFlag = GameScreen.storyRows[row][2] == 1;
                            if (GameScreen.actors[slot] != null) {
                                GameScreen.actors[slot].setFacing(!faceFlag);
                            }

                            GameScreen.storyRows[row][7] = 99;
                            break;
                        }
                        case 10:
                            slot = (short)resolveSlot(GameScreen.storyRows[row][1]);
                            // On stage 1 this toggles SaveManager.startSignShown instead of the actor's
                            // active flag, and the slot is ignored there.
                            if (GameScreen.stageId == 1) {
                                if (GameScreen.storyRows[row][2] == 1) {
                                    SaveManager.startSignShown = true;
                                } else {
                                    SaveManager.startSignShown = false;
                                }
                            } else {
                                boolean active = GameScreen.storyRows[row][2] == 1;
                                if (GameScreen.actors[slot] != null) {
                                    GameScreen.actors[slot].boolFlags[3] = active;
                                }
                            }

                            GameScreen.storyRows[row][7] = 99;
                            break;
                        case 11:
                            slot = (short)resolveSlot(GameScreen.storyRows[row][1]);
                            if (GameScreen.actors[slot] != null) {
                                // Command 11 clears boolFlags[2] before freeing the slot.
                                GameScreen.actors[slot].boolFlags[2] = false;
                                GameScreen.actors[slot].freeSlot();
                            }

                            GameScreen.storyRows[row][7] = 99;
                            break;
                        case 12:
                            // Command 12 starts a menu transition in the mode from column 1 and
                            // resets the draw offsets to 0.
                            GameMenu.transitionActive = true;
                            GameMenu.transitionMode = GameScreen.storyRows[row][1];
                            DrawUtil2.offsetX = 0;
                            DrawUtil2.offsetY = 0;
                            GameScreen.storyRows[row][7] = 99;
                            break;
                        case 13:
                            // Commands 13, 35 and 37 finish without doing anything.
                            GameScreen.storyRows[row][7] = 99;
                            break;
                        case 14:
                            // Command 14 sets the screen state directly from column 1.
                            GameScreen.screenState = GameScreen.storyRows[row][1];
                            GameScreen.storyRows[row][7] = 99;
                            break;
                        case 15:
                            // Command 15 places an actor. A column 4 of -1 or below gives absolute
                            // pixel coordinates, and any other value places it relative to another
                            // actor.
                            slot = (short)resolveSlot(GameScreen.storyRows[row][1]);
                            if (GameScreen.storyRows[row][4] > -1) {
                                // place relative to another actor
                                other = (short)resolveSlot(GameScreen.storyRows[row][4]);
                                short offsetX = GameScreen.storyRows[row][2];
                                short offsetY = GameScreen.storyRows[row][3];
                                if (GameScreen.actors[slot] != null) {
                                    // Offsets are in whole pixels and shifted into fixed point.
                                    // For example, an offset of 10 adds 2560 to posX. The relative
                                    // branch checks only that the actor exists, while the absolute
                                    // branch also needs boolFlags[3].
                                    GameScreen.actors[slot].posX = GameScreen.actors[other].posX + (offsetX << 8);
                                    GameScreen.actors[slot].posY = GameScreen.actors[other].posY + (offsetY << 8);
                                }
                            } else {
                                short x = GameScreen.storyRows[row][2];
                                short y = GameScreen.storyRows[row][3];
                                if (GameScreen.actors[slot] != null && GameScreen.actors[slot].boolFlags[3]) {
                                    GameScreen.actors[slot].posX = x << 8;
                                    GameScreen.actors[slot].posY = y << 8;
                                }
                            }

                            GameScreen.storyRows[row][7] = 99;
                            break;
                        case 16:
                            GameScreen.storyFlag = true;
                            GameScreen.storyRows[row][7] = 99;
                            break;
                        case 17:
                            if ((text = ImageLoader.readText((new StringBuffer("/storyAbout_data/")).append(GameScreen.storyRows[row][1]).append(".t").toString())) == null) {
                                text = GameTexts.getTutorialText(GameScreen.storyRows[row][1]);
                            }

                            // Command 17 adds banner text loaded the same way as command 1,
                            // passing column 2 along with it.
                            GameMenu.addBannerText(text, GameScreen.storyRows[row][2]);
                            GameScreen.storyRows[row][7] = 99;
                            break;
                        case 18:
                            // Command 18 removes one banner entry by the key in column 1, and
                            // command 19 clears them all.
                            GameMenu.removeBannerEntry(GameScreen.storyRows[row][1]);
                            GameScreen.storyRows[row][7] = 99;
                            break;
                        case 19:
                            GameMenu.clearBanner();
                            GameScreen.storyRows[row][7] = 99;
                            break;
                        case 20:
                            if ((text = ImageLoader.readText((new StringBuffer("/storyAbout_data/")).append(GameScreen.storyRows[row][1]).append(".t").toString())) == null) {
                                text = GameTexts.getTutorialText(GameScreen.storyRows[row][1]);
                            }

                            // Command 20 shows a message box screenWidth - 10 wide. The row waits
                            // at 1 and is exposed through pendingStoryRow.
                            DialogUtil.queueMessage(text, GameMenu.screenWidth - 10, 128, 0, 16777215);
                            GameMenu.dialogOpen = true;
                            GameMenu.pendingStoryRow = row;
                            GameScreen.storyRows[row][7] = 1;
                            break;
                        case 21:
                            // Column 3 at 0 passes true. The row finishes only when inputBusy is
                            // false; otherwise it stays at 0 and is run again on the next call,
                            // which calls playSprite again.
                            EffectLayer.playSprite(GameScreen.storyRows[row][1], GameScreen.storyRows[row][2], GameScreen.storyRows[row][3] == 0);
                            if (!GameScreen.inputBusy) {
                                GameScreen.storyRows[row][7] = 99;
                            }
                            break;
                        case 22:
                            // Like command 21, this repeats each call until inputBusy is clear.
                            EffectLayer.stopSprites();
                            if (!GameScreen.inputBusy) {
                                GameScreen.storyRows[row][7] = 99;
                            }
                            break;
                        case 23:
                            slot = (short)resolveSlot(GameScreen.storyRows[row][1]);
                            // Commands 23 and 24 are polled: their rows stay at 0 and are
                            // re-checked each call until EffectLayer reports the sprite, or every
                            // sprite, as done.
                            if (EffectLayer.isSpriteDone(slot)) {
                                GameScreen.storyRows[row][7] = 99;
                            }
                            break;
                        case 24:
                            if (EffectLayer.isAllDone()) {
                                GameScreen.storyRows[row][7] = 99;
                            }
                            break;
                        case 25:
                            // Command 25 starts a transition effect with fixed arguments and
                            // finishes at once.
                            TransitionEffect.start(2, 1);
                            GameScreen.storyRows[row][7] = 99;
                            break;
                        case 28:
                            // Commands 28 and 29 open a dialog box with columns 1 and 2, and close
                            // GameMenu.dialog.
                            DialogBox.open(GameScreen.storyRows[row][1], GameScreen.storyRows[row][2]);
                            GameScreen.storyRows[row][7] = 99;
                            break;
                        case 29:
                            GameMenu.dialog.close();
                            GameScreen.storyRows[row][7] = 99;
                            break;
                        case 30:
                            DialogUtil.setTextMode(false);
                            if ((text = ImageLoader.readText((new StringBuffer("/storyAbout_data/")).append(GameScreen.storyRows[row][1]).append(".t").toString())) == null) {
                                text = GameTexts.getTutorialText(GameScreen.storyRows[row][1]);
                            }

                            // Command 30 turns text mode off, adds the text as a hint and waits at
                            // 1 through pendingStoryRow.
                            GameMenu.addHint(text);
                            GameMenu.pendingStoryRow = row;
                            GameScreen.storyRows[row][7] = 1;
                            break;
                        case 31:
                            // Only the 0 and 1 suffixes are decoded here. Any other suffix is
                            // treated as relative to bScriptStart.
                            if (GameScreen.storyRows[row][2] % 10 == 0) {
                                slot = (short)(GameScreen.storyRows[row][2] / 10);
                            } else {
                                slot = (short)(GameScreen.storyRows[row][2] / 10 + bScriptStart);
                            }

                            // Command 31 starts a blocking key sequence for the slot decoded above
                            // and waits at 1.
                            GameMenu.startBlockingKeySequence(GameScreen.storyRows[row][1], slot);
                            GameMenu.pendingStoryRow = row;
                            GameScreen.storyRows[row][7] = 1;
                            break;
                        case 32:
                            slot = (short)resolveSlot(GameScreen.storyRows[row][1]);
                            // Command 32 sets idleFlag from column 3 being 0. The -1 branch then
                            // sets it to true whatever column 3 holds.
                            GameScreen.actors[slot].idleFlag = GameScreen.storyRows[row][3] == 0;
                            // Column 2 is -1 to unlock the actor and clear its links, 0 to lock
                            // it and finish, or a positive count that locks it and waits with
                            // stateChangesLeft set.
                            if (GameScreen.storyRows[row][2] == -1) {
                                GameScreen.actors[slot].targetLocked = false;
                                GameScreen.actors[slot].actionRow = -1;
                                GameScreen.actors[slot].storyRow = -1;
                                GameScreen.actors[slot].stateChangesLeft = -1;
                                GameScreen.storyRows[row][7] = 99;
                                GameScreen.actors[slot].idleFlag = true;
                            } else if (GameScreen.storyRows[row][2] == 0) {
                                GameScreen.actors[slot].targetLocked = true;
                                GameScreen.actors[slot].stateChangesLeft = -1;
                                GameScreen.actors[slot].actionRow = row;
                                GameScreen.actors[slot].storyRow = row;
                                GameScreen.storyRows[row][7] = 99;
                            } else {
                                GameScreen.actors[slot].targetLocked = true;
                                GameScreen.actors[slot].stateChangesLeft = GameScreen.storyRows[row][2];
                                GameScreen.actors[slot].actionRow = row;
                                GameScreen.actors[slot].storyRow = row;
                                GameScreen.storyRows[row][7] = 1;
                            }
                            break;
                        case 33:
                            slot = (short)resolveSlot(GameScreen.storyRows[row][1]);
                            sequenceStep = 0;
                            if (GameScreen.storyRows[row][2] == 0) {
                                // Column 2 at 0 unlocks the actor and any other value locks it.
                                // Both branches then apply the table's first state and wait at 1.
                                // For example, column 3 at 1 applies state 25 and leaves
                                // sequenceStep at 1.
                                GameScreen.actors[slot].targetLocked = false;
                                // The first entry of buildDefaultTable()[column 3] is used, and
                                // sequenceStep then points at the next entry. Column 3 must be 0
                                // or 1, since the table has two rows.
                                setSpriteState(slot, buildDefaultTable()[GameScreen.storyRows[row][3]][sequenceStep], true, GameScreen.storyRows[row][4], row);
                                ++sequenceStep;
                                GameScreen.storyRows[row][7] = 1;
                            } else {
                                GameScreen.actors[slot].targetLocked = true;
                                setSpriteState(slot, buildDefaultTable()[GameScreen.storyRows[row][3]][sequenceStep], true, GameScreen.storyRows[row][4], row);
                                ++sequenceStep;
                                GameScreen.storyRows[row][7] = 1;
                            }
                            break;
                        case 34:
                            slot = (short)resolveSlot(GameScreen.storyRows[row][1]);
                            // Returns the new actor's slot, which is locked at once. Tag 101
                            // matches the value in field 10 of the fixed-segment records.
                            other = (short)GameScreen.actors[slot].spawn(slot, true, GameScreen.storyRows[row][2], GameScreen.storyRows[row][3], 101, false, GameScreen.storyRows[row][4], GameScreen.storyRows[row][5]);
                            GameScreen.actors[other].targetLocked = true;
                            GameScreen.storyRows[row][7] = 99;
                            break;
                        case 35:
                            GameScreen.storyRows[row][7] = 99;
                            break;
                        case 36:
                            EffectLayer.playEffect(GameScreen.storyRows[row][1], GameScreen.storyRows[row][2]);
                            GameScreen.storyRows[row][7] = 99;
                            break;
                        case 37:
                            GameScreen.storyRows[row][7] = 99;
                            break;
                        case 38:
                            EffectLayer.clearAll();
                            GameScreen.storyRows[row][7] = 99;
                            break;
                        case 39:
                            // Command 39 removes an item by the id in column 1.
                            ItemData.removeItem(GameScreen.storyRows[row][1]);
                            GameScreen.storyRows[row][7] = 99;
                            break;
                        case 40:
                            // A positive column 1 goes to ItemData.put with columns 2 to 5 and -1
                            // as the last argument. Zero or below adds through addItem instead,
                            // which uses neither column 1 nor column 5.
                            if (GameScreen.storyRows[row][1] > 0) {
                                ItemData.put(GameScreen.storyRows[row][1], GameScreen.storyRows[row][2], GameScreen.storyRows[row][3], 0, GameScreen.storyRows[row][4], GameScreen.storyRows[row][5], -1);
                            } else {
                                ItemData.addItem(GameScreen.storyRows[row][2], GameScreen.storyRows[row][3], 0, GameScreen.storyRows[row][4]);
                            }

                            GameScreen.storyRows[row][7] = 99;
                            break;
                        case 41:
                            slot = (short)resolveSlot(GameScreen.storyRows[row][1]);
                            // Animation 23 is reset only when it is inactive, so a running one is
                            // not restarted by a second spawn.
                            if (!GameScreen.animations[23].active) {
                                GameScreen.animations[23].reset();
                            }

                            // Command 41 spawns from template 23 with tag 101, the same tag as the
                            // fixed-segment records. The new actor's actionRow links it to this
                            // row, which waits at 1.
                            spriteSlot = (short)GameScreen.actors[slot].spawn(slot, true, 23, GameScreen.storyRows[row][2], 101, false, GameScreen.storyRows[row][3], GameScreen.storyRows[row][4]);
                            GameScreen.actors[spriteSlot].actionRow = row;
                            GameScreen.storyRows[row][7] = 1;
                            break;
                        case 42:
                            slot = (short)resolveSlot(GameScreen.storyRows[row][1]);
                            // Command 42 spawns in the NPC range with tag 100 and finishes at
                            // once.
                            GameScreen.actors[slot].spawnInNpcRange(slot, false, GameScreen.storyRows[row][2], GameScreen.storyRows[row][3], 100, false, GameScreen.storyRows[row][4], GameScreen.storyRows[row][5]);
                            GameScreen.storyRows[row][7] = 99;
                            break;
                        case 43:
                            // Command 43 only acts when StageManager is enabled. A stage whose
                            // moveDirections entry is 0 also resets the background offset to 0 and
                            // stops it.
                            if (StageManager.enabled) {
                                StageManager.setStage(GameScreen.storyRows[row][1]);
                                if (StageManager.moveDirections[StageManager.stage] == 0) {
                                    BackgroundRenderer.offset = 0;
                                    BackgroundRenderer.active = false;
                                }
                            }

                            GameScreen.storyRows[row][7] = 99;
                            break;
                        case 44:
                            // For example, column 1 at 30 finishes on the 30th call. Two wait rows
                            // in one group both advance the shared counter, so it then rises by 2
                            // per call.
                            ++waitCounter;
                            if (waitCounter >= GameScreen.storyRows[row][1]) {
                                waitCounter = 0;
                                GameScreen.storyRows[row][7] = 99;
                            }
                            break;
                        case 45:
                            // Command 45 changes nothing, including column 7, so its row never
                            // reaches 99 in this method.
                            break;
                        case 46:
                            slot = (short)resolveSlot(GameScreen.storyRows[row][2]);
                            // Command 46 takes the slot reference from column 2 and the text or
                            // sequence id from column 1; column 3 nonzero becomes true.
                            GameMenu.startKeySequence(GameScreen.storyRows[row][1], slot, GameScreen.storyRows[row][3] != 0);
                            GameScreen.storyRows[row][7] = 99;
                            break;
                        case 50:
                            // Command 50 drops the item given in column 1.
                            ItemData.dropItem(GameScreen.storyRows[row][1]);
                            GameScreen.storyRows[row][7] = 99;
                            break;
                        case 51:
                            slot = (short)resolveSlot(GameScreen.storyRows[row][1]);
                            other = (short)resolveSlot(GameScreen.storyRows[row][2]);
                            // Column 3 at 0 turns the actor toward the other one, using
                            // setFacing(false) when the other is at the same x or further right,
                            // as command 7 does for walking right. Any other value turns it away.
                            if (GameScreen.storyRows[row][3] == 0) {
                                if (GameScreen.actors[other].posX >= GameScreen.actors[slot].posX) {
                                    GameScreen.actors[slot].setFacing(false);
                                } else {
                                    GameScreen.actors[slot].setFacing(true);
                                }
                            } else if (GameScreen.actors[other].posX >= GameScreen.actors[slot].posX) {
                                GameScreen.actors[slot].setFacing(true);
                            } else {
                                GameScreen.actors[slot].setFacing(false);
                            }

                            GameScreen.storyRows[row][7] = 99;
                            break;
                        case 52:
                            // Command 52 sets a flag to a value, and command 53 locks Flags.
                            Flags.setFlag(GameScreen.storyRows[row][1], GameScreen.storyRows[row][2]);
                            GameScreen.storyRows[row][7] = 99;
                            break;
                        case 53:
                            Flags.locked = true;
                            GameScreen.storyRows[row][7] = 99;
                            break;
                        case 54:
                            // This runs only the first time for a given index in roleUnlocked, and
                            // it saves at once so the mark persists. The row finishes even when it
                            // is skipped.
                            if (!GameMenu.roleUnlocked[GameScreen.storyRows[row][1]]) {
                                GameMenu.roleUnlocked[GameScreen.storyRows[row][1]] = true;
                                DialogUtil.setTextMode(false);
                                if ((text = ImageLoader.readText((new StringBuffer("/storyAbout_data/")).append(GameScreen.storyRows[row][1]).append(".t").toString())) == null) {
                                    text = GameTexts.getTutorialText(GameScreen.storyRows[row][1]);
                                }

                                GameMenu.addHint(text);
                                SaveManager.saveOccupation();
                            }

                            GameScreen.storyRows[row][7] = 99;
                            break;
                        case 55:
                            // Command 55 turns sound on for a nonzero column 1 and off for 0.
                            GameScreen.soundOn = GameScreen.storyRows[row][1] != 0;
                            GameScreen.storyRows[row][7] = 99;
                            break;
                        case 56: {
                            int itemId;
                            // Command 56 builds an enchanted item with fixed values, stores it,
                            // starts a fade-out and records this row in lastEvent. The row then
                            // waits at 1.
                            ItemData.setEnchantValue(itemId = ItemData.createEnchant(1, 99), 3, 9);
                            ItemData.setEnchantValue(itemId, 4, 9);
                            ItemData.setEnchantValue(itemId, 5, 2);
                            ItemData.setEnchantValue(itemId, 6, 7);
                            ItemData.put(1, 18, 1, 0, 1, 4, itemId);
                            GameMenu.startFadeOut(0);
                            GameMenu.lastEvent = row;
                            GameScreen.storyRows[row][7] = 1;
                            break;
                        }
                        case 57:
                            slot = (short)resolveSlot(GameScreen.storyRows[row][1]);
                            // Command 57 refills the resolved actor's hp to maxHp.
                            GameScreen.actors[slot].hp = GameScreen.actors[slot].maxHp;
                            GameScreen.storyRows[row][7] = 99;
                            break;
                        case 58:
                            // Command 58 calls addHp twice with -100 and then refills the player's
                            // hp to maxHp.
                            SkillStore.addHp(0, -100);
                            SkillStore.addHp(0, -100);
                            GameScreen.actors[0].hp = GameScreen.actors[0].maxHp;
                            GameScreen.storyRows[row][7] = 99;
                            break;
                        case 59:
                            slot = (short)resolveSlot(GameScreen.storyRows[row][1]);
                            GameScreen.actors[slot].startDeathFx();
                            GameScreen.storyRows[row][7] = 99;
                            break;
                        case 60:
                            DialogUtil.setTextMode(false);
                            // Unlike the other text commands, this one has no GameTexts fallback,
                            // so the text is whatever readText returns.
                            GameMenu.showMessage(text = ImageLoader.readText((new StringBuffer("/storyAbout_data/")).append(GameScreen.storyRows[row][1]).append(".t").toString()));
                            GameMenu.pendingStoryRow = row;
                            // State 1 makes this row wait until the prompt's answer sets column 7
                            // to 99.
                            GameScreen.storyRows[row][7] = 1;
                            break;
                        case 61:
                            // Column 2 at 0 enables the skill in column 1, and any other value
                            // disables it. Its cooldown is set to 0 either way.
                            SkillStore.setEnabled(GameScreen.storyRows[row][1], GameScreen.storyRows[row][2] == 0);
                            SkillStore.setCooldown(GameScreen.storyRows[row][1], 0);
                            GameScreen.storyRows[row][7] = 99;
                            break;
                        case 62:
                            // Column 1 at 0 saves to the selected slot. Any other value resets the
                            // game, restores that slot and switches to screen state 2 with the
                            // save menu back at step 0.
                            if (GameScreen.storyRows[row][1] == 0) {
                                SaveManager.saveSlot(GameMenu.selectedSlot);
                            } else {
                                cMIDlet.game.resetGame(false);
                                SaveManager.restoreSlot(GameMenu.selectedSlot);
                                GameScreen.screenState = 2;
                                GameMenu.saveMenuStep = 0;
                            }

                            GameScreen.storyRows[row][7] = 99;
                            break;
                        case 63:
                            slot = GameScreen.storyRows[row][2];
                            // Command 63 passes column 3 as the second argument and column 4 at 1
                            // as the flag.
                            GameMenu.startKeySequence(GameScreen.storyRows[row][1], GameScreen.storyRows[row][3], GameScreen.storyRows[row][4] == 1);
                            GameScreen.storyRows[row][7] = 99;
                            break;
                        case 64:
                            // Commands 64 to 66 position or preset a menu unit from the row's
                            // columns; 64 passes 0 where the others pass column 2.
                            GameMenu.setUnitPosition(GameScreen.storyRows[row][1], 0, GameScreen.storyRows[row][3], GameScreen.storyRows[row][4]);
                            GameScreen.storyRows[row][7] = 99;
                            break;
                        case 65:
                            slot = GameScreen.storyRows[row][2];
                            GameMenu.setUnitPixelPosition(GameScreen.storyRows[row][1], slot, GameScreen.storyRows[row][3], GameScreen.storyRows[row][4]);
                            GameScreen.storyRows[row][7] = 99;
                            break;
                        case 66:
                            slot = GameScreen.storyRows[row][2];
                            GameMenu.setUnitPreset(GameScreen.storyRows[row][1], slot, GameScreen.storyRows[row][3]);
                            GameScreen.storyRows[row][7] = 99;
                            break;
                        case 67:
                            // Command 67 opens the menu screen named by column 1.
                            GameMenu.openScreen(GameScreen.storyRows[row][1]);
                            GameScreen.storyRows[row][7] = 99;
                            break;
                        case 68: {
                            slot = (short)resolveSlot(GameScreen.storyRows[row][1]);
                            // Command 68 moves along y. A positive column 3 is a plain actor index
                            // plus one, not a resolveSlot reference, so 1 selects actors[0]. The
                            // target is that actor's whole-pixel y plus column 4.
                            if (GameScreen.storyRows[row][3] > 0) {
                                int base = GameScreen.actors[GameScreen.storyRows[row][3] - 1].getY() >> 8;
                                GameScreen.storyRows[row][2] = (short)(base + GameScreen.storyRows[row][4]);
                            }

                            moveActor(slot, GameScreen.storyRows[row][2], row, GameScreen.storyRows[row][5]);
                            GameScreen.storyRows[row][7] = 1;
                            break;
                        }
                        // Commands 69, 70 and 72 launch the actor with the same velocities. 69 and
                        // 72 wait at 1 through actionRow, while 70 finishes at once.
                        case 69:
                            slot = (short)resolveSlot(GameScreen.storyRows[row][1]);
                            GameScreen.storyRunning = true;
                            GameScreen.actors[slot].actionRow = row;
                            GameScreen.actors[slot].changeState(0, 3);
                            // Velocity is stored in 8-bit fixed point. boolFlags[0] picks the
                            // horizontal direction.
                            GameScreen.actors[slot].velY = -TileMap.speedY << 8;
                            if (GameScreen.actors[slot].boolFlags[0]) {
                                // A true boolFlags[0] sends the actor left with a negative velX;
                                // velZ and gravity are the same in both branches.
                                GameScreen.actors[slot].velX = -TileMap.speedX << 8;
                                GameScreen.actors[slot].velZ = -TileMap.speedY;
                                GameScreen.actors[slot].gravity = 1;
                            } else {
                                GameScreen.actors[slot].velX = TileMap.speedX << 8;
                                GameScreen.actors[slot].velZ = -TileMap.speedY;
                                GameScreen.actors[slot].gravity = 1;
                            }

                            GameMenu.soundEffects[0].play(false);
                            GameScreen.storyRows[row][7] = 1;
                            break;
                        case 70:
                            slot = (short)resolveSlot(GameScreen.storyRows[row][1]);
                            GameScreen.storyRunning = true;
                            GameScreen.actors[slot].actionRow = row;
                            GameScreen.actors[slot].changeState(0, 3);
                            GameScreen.actors[slot].velY = -TileMap.speedY << 8;
                            if (GameScreen.actors[slot].boolFlags[0]) {
                                GameScreen.actors[slot].velX = -TileMap.speedX << 8;
                                GameScreen.actors[slot].velZ = -TileMap.speedY;
                                GameScreen.actors[slot].gravity = 1;
                            } else {
                                GameScreen.actors[slot].velX = TileMap.speedX << 8;
                                GameScreen.actors[slot].velZ = -TileMap.speedY;
                                GameScreen.actors[slot].gravity = 1;
                            }

                            GameMenu.soundEffects[0].play(false);
                            GameScreen.storyRows[row][7] = 99;
                            break;
                        case 71:
                            Actor2.fire();
                            GameScreen.storyRows[row][7] = 99;
                            break;
                        case 72:
                            slot = (short)resolveSlot(GameScreen.storyRows[row][1]);
                            GameScreen.storyRunning = true;
                            GameScreen.actors[slot].actionRow = row;
                            GameScreen.actors[slot].changeState(0, 3);
                            GameScreen.actors[slot].velY = -TileMap.speedY << 8;
                            if (GameScreen.actors[slot].boolFlags[0]) {
                                GameScreen.actors[slot].velX = -TileMap.speedX << 8;
                                GameScreen.actors[slot].velZ = -TileMap.speedY;
                                GameScreen.actors[slot].gravity = 1;
                            } else {
                                GameScreen.actors[slot].velX = TileMap.speedX << 8;
                                GameScreen.actors[slot].velZ = -TileMap.speedY;
                                GameScreen.actors[slot].gravity = 1;
                            }

                            GameMenu.soundEffects[0].play(false);
                            GameScreen.storyRows[row][7] = 1;
                            break;
                        // Command 73 inverts boolFlags[0] before choosing the sign of velX, so the
                        // actor moves in its new direction. It uses state 5 and leaves velZ and
                        // gravity as they were.
                        case 73:
                            slot = (short)resolveSlot(GameScreen.storyRows[row][1]);
                            GameScreen.storyRunning = true;
                            GameScreen.actors[slot].actionRow = row;
                            GameScreen.actors[slot].changeState(0, 5);
                            GameScreen.actors[slot].boolFlags[0] = !GameScreen.actors[slot].boolFlags[0];
                            GameScreen.actors[slot].velY = -TileMap.speedY << 8;
                            if (GameScreen.actors[slot].boolFlags[0]) {
                                GameScreen.actors[slot].velX = -TileMap.speedX << 8;
                            } else {
                                GameScreen.actors[slot].velX = TileMap.speedX << 8;
                            }

                            GameMenu.soundEffects[0].play(false);
                            GameScreen.storyRows[row][7] = 1;
                            break;
                        default:
                            // Unknown commands finish at once so that they do not hold up the
                            // group.
                            GameScreen.storyRows[row][7] = 99;
                            System.out.println("Script: err");
                    }
                }

                // One row below 99, whether waiting, being polled or skipped, keeps the whole
                // group in place for the next call.
                if (GameScreen.storyRows[row][7] < 99) {
                    stepDone = 0;
                }
            }

            // For example, a 10-row script whose last group starts at row 8 with size 2 reaches 10
            // and ends here.
            if (stepDone != 0 && (GameScreen.storyRow += stepCount) >= GameScreen.storyRows.length) {
                int i;
                // Task steps whose scene and script match the current stage and the finished
                // script are marked with step state 1.
                for(i = 0; i < Stage.entries.size(); ++i) {
                    if (GameScreen.stageId == Stage.sceneOf(Stage.entryTaskRow(Stage.entryAt(i)), Stage.entryStep(i)) && currentScriptId == Stage.scriptOf(Stage.entryTaskRow(Stage.entryAt(i)), Stage.entryStep(i))) {
                        Stage.markStep(Stage.entryTaskRow(Stage.entryAt(i)), Stage.entryStep(i), 1);
                    }
                }

                // Matching stage triggers are moved to state 5, keyed by their position i in
                // Stage.triggers.
                for(i = 0; i < Stage.triggers.size(); ++i) {
                    if (Stage.triggerScene(Stage.getTaskIndex(Stage.triggerAt(i))) == GameScreen.stageId && currentScriptId == Stage.triggerScript(Stage.getTaskIndex(Stage.triggerAt(i)))) {
                        Stage.setTriggerState(Stage.getTaskIndex(Stage.triggerAt(i)), 5, i);
                    }
                }

                // Clearing storyRunning lets runTriggers resume scanning on its next call.
                currentScriptId = 0;
                GameScreen.storyRows = null;
                GameScreen.storyRow = 0;
                GameScreen.storyRunning = false;
                System.gc();
            }

        }
    }

    // The last digit of a reference selects the segment the slot index is relative to.
    private static int resolveSlot(int ref) {
        // For example, 50 gives slot 5, 21 gives bScriptStart + 2, 32 gives doorStart + 3 and 13
        // gives mScriptStart + 1. A last digit from 4 to 9, or any negative reference, matches no
        // branch and returns 0, the player slot.
        short slot = 0;
        if (ref % 10 == 0) {
            slot = (short)(ref / 10);
        } else if (ref % 10 == 1) {
            slot = (short)(ref / 10 + bScriptStart);
        } else if (ref % 10 == 2) {
            slot = (short)(ref / 10 + doorStart);
        } else if (ref % 10 == 3) {
            slot = (short)(ref / 10 + mScriptStart);
        }

        return slot;
    }

    public static int[][] buildDefaultTable() {
        // Builds new arrays on every call. Row 0 holds 3 state values and row 1 holds 5, and
        // command 33 reads one entry of them.
        int[][] table = new int[2][];
        table[0] = new int[]{14, 20, 0};
        table[1] = new int[]{25, 34, 35, 38, 39};
        return table;
    }

    public static void restorePlayer() {
        // Does nothing unless beginScene has left an entry point pending. Coordinates are shifted
        // into 8-bit fixed point; for example, startX 100 becomes 25600.
        if (pendingStart) {
            Actor2 player;
            (player = GameScreen.actors[0]).posX = startX << 8;
            player.posY = startY << 8;
            // When the facing differs, velocity, acceleration and hit-box width are mirrored
            // together, and then physics and the hit box are recomputed from the new values.
            if (player.boolFlags[0] != startFlipped) {
                player.boolFlags[0] = startFlipped;
                player.velX = -player.velX;
                player.accelX = -player.accelX;
                player.hitBoxWidth = -player.hitBoxWidth;
                player.updatePhysics(false);
                player.getHitBox(true);
            }

            // The camera follows cameraTarget, and clearing pendingStart keeps the placement to
            // one application.
            EffectLayer.followActor(true, GameScreen.actors[GameScreen.cameraTarget]);
            pendingStart = false;
        }
    }

    /**
     * Only records the entry point and requests the scene change via screen state 2. The player is
     * moved later in restorePlayer.
     */
    public static void beginScene(int stageId, int x, int y, int flipped) {
        startX = x;
        startY = y;
        // Any nonzero value counts as flipped.
        if (flipped == 0) {
            startFlipped = false;
        } else {
            startFlipped = true;
        }

        pendingStart = true;
        GameScreen.stageId = stageId;
        GameScreen.sceneTick = 0;
        // TileMap.disposed and screen state 2 together request the scene load, and sceneTick
        // restarts from 0.
        TileMap.disposed = true;
        GameScreen.screenState = 2;
    }

    /**
     * Moves an actor along y, comparing getY with targetY. It does nothing for
     * missing or inactive actors. A state of -1 picks the move state from the direction, and when
     * already at the target no state is set.
     */
    private static void moveActor(int slot, int targetY, int row, int state) {
        if (GameScreen.actors[slot] != null && GameScreen.actors[slot].boolFlags[3]) {
            GameScreen.storyRunning = true;
            GameScreen.actors[slot].walkTargetY = targetY;
            GameScreen.actors[slot].actionRow = row;
            if (state == -1) {
                // The player uses state 3 when its y is below the target and 2 when it is above;
                // other actors use 4 and 3.
                if (slot == 0) {
                    if (GameScreen.actors[slot].getY() >> 8 < targetY) {
                        GameScreen.actors[slot].setStateWithReset(3, true);
                    } else if (GameScreen.actors[slot].getY() >> 8 > targetY) {
                        GameScreen.actors[slot].setStateWithReset(2, true);
                    }
                } else if (GameScreen.actors[slot].getY() >> 8 < targetY) {
                    GameScreen.actors[slot].setStateWithReset(4, true);
                } else if (GameScreen.actors[slot].getY() >> 8 > targetY) {
                    GameScreen.actors[slot].setStateWithReset(3, true);
                }
            } else {
                GameScreen.actors[slot].setStateWithReset(state, true);
            }

        }
    }

    /**
     * A non-zero mode goes through tryChangeState. actionRow links the actor back to the row that
     * waits on it.
     */
    public static void setSpriteState(int slot, int state, boolean resetPose, int mode, int row) {
        // A missing actor leaves everything unchanged, including actionRow, so a row that waits on
        // it is never linked.
        if (GameScreen.actors[slot] != null) {
            if (mode != 0) {
                GameScreen.actors[slot].tryChangeState(mode, state, true);
            } else {
                GameScreen.actors[slot].setStateWithReset(state, true);
            }

            if (resetPose) {
                GameScreen.actors[slot].setHoldLastFrame(false);
            }

            GameScreen.actors[slot].actionRow = row;
        }

    }

    /**
     * Column 0 of the level data names the map file. For example, 7 loads "/m_date/p7.DAT". The
     * camera is reset and effects are cleared.
     */
    public static void loadMap(int levelId) {
        int mapId = LevelTable.getLevelData(levelId)[0];
        String mapName = (new StringBuffer()).append(mapId).toString();
        TileMap.loadMap((new StringBuffer("/m_date/p")).append(mapName).append(".DAT").toString());
        GameScreen.cameraX = 0;
        GameScreen.cameraY = 0;
        EffectLayer.clearAll();
    }

    /**
     * Every segment is a run of 11-short records. Slot i in GameScreen.loadedData covers shorts
     * i*11 to i*11+10, provided each loaded segment's length is a multiple of 11; otherwise the
     * integer divisions below shift every later bound.
     */
    public static void buildMapData(int levelId) {
        // Every record is 11 shorts; the segments below are concatenated into GameScreen.loadedData.
        short[] header = new short[]{
            0, 0, 12, 0, 0, 0, 0, 48, 480, 0, 100,
            (short)SkillStore.defaultSprites[0], 0, 20, 0, 0, 0, 0, 48, 576, 0, 100,
            1, 0, 20, 0, 0, 0, 0, 48, 576, 0, 100,
            1, 0, 20, 0, 0, 0, 0, 0, 0, 0, 101};
        // A level id below 100 uses a three-record header instead of four, so every later slot
        // bound moves down by one.
        if (levelId < 100) {
            header = new short[]{
                66, 0, 12, 0, 0, 0, 0, 48, 240, 0, 100,
                4, 0, 20, 0, 0, 0, 0, 48, 576, 0, 100,
                4, 0, 20, 0, 0, 0, 0, 48, 576, 0, 100};
        }

        short[] second = new short[]{
            4, 0, 20, 0, 0, 0, 0, 0, 0, 0, 101,
            4, 0, 20, 0, 0, 0, 0, 0, 0, 0, 101};
        short[] third = new short[]{
            4, 0, 20, 0, 0, 0, 0, 0, 0, 0, 101,
            24, 0, 20, 0, 0, 0, 0, 0, 0, 0, 101,
            25, 0, 20, 0, 0, 0, 0, 0, 0, 0, 101,
            26, 0, 20, 0, 0, 0, 0, 0, 0, 0, 101,
            27, 0, 20, 0, 0, 0, 0, 0, 0, 0, 101,
            28, 0, 20, 0, 0, 0, 0, 0, 0, 0, 101,
            29, 0, 20, 0, 0, 0, 0, 0, 0, 0, 101,
            30, 0, 20, 0, 0, 0, 0, 0, 0, 0, 101,
            31, 0, 20, 0, 0, 0, 0, 0, 0, 0, 101,
            32, 0, 20, 0, 0, 0, 0, 0, 0, 0, 101,
            36, 0, 20, 0, 0, 0, 0, 0, 0, 0, 101,
            37, 0, 20, 0, 0, 0, 0, 0, 0, 0, 101,
            39, 0, 20, 0, 0, 0, 0, 0, 0, 0, 101,
            43, 0, 20, 0, 0, 0, 0, 0, 0, 0, 101};
        short[] fourth = new short[]{
            4, 0, 84, 0, 0, 0, 0, 0, 0, 0, 101,
            4, 0, 84, 0, 0, 0, 0, 0, 0, 0, 101,
            4, 0, 84, 0, 0, 0, 0, 0, 0, 0, 101,
            4, 0, 84, 0, 0, 0, 0, 0, 0, 0, 101,
            4, 0, 84, 0, 0, 0, 0, 0, 0, 0, 101,
            4, 0, 84, 0, 0, 0, 0, 0, 0, 0, 101,
            4, 0, 84, 0, 0, 0, 0, 0, 0, 0, 101,
            4, 0, 84, 0, 0, 0, 0, 0, 0, 0, 101,
            4, 0, 84, 0, 0, 0, 0, 0, 0, 0, 101,
            4, 0, 84, 0, 0, 0, 0, 0, 0, 0, 101,
            4, 0, 84, 0, 0, 0, 0, 0, 0, 0, 101,
            4, 0, 84, 0, 0, 0, 0, 0, 0, 0, 101,
            4, 0, 84, 0, 0, 0, 0, 0, 0, 0, 101,
            4, 0, 84, 0, 0, 0, 0, 0, 0, 0, 101};
        short[] fifth = new short[]{
            4, 0, 84, 0, 0, 0, 0, 0, 0, 0, 101,
            4, 0, 84, 0, 0, 0, 0, 0, 0, 0, 101,
            4, 0, 84, 0, 0, 0, 0, 0, 0, 0, 101,
            4, 0, 84, 0, 0, 0, 0, 0, 0, 0, 101,
            4, 0, 84, 0, 0, 0, 0, 0, 0, 0, 101,
            4, 0, 84, 0, 0, 0, 0, 0, 0, 0, 101,
            4, 0, 84, 0, 0, 0, 0, 0, 0, 0, 101,
            4, 0, 84, 0, 0, 0, 0, 0, 0, 0, 101,
            4, 0, 84, 0, 0, 0, 0, 0, 0, 0, 101,
            4, 0, 84, 0, 0, 0, 0, 0, 0, 0, 101,
            4, 0, 84, 0, 0, 0, 0, 0, 0, 0, 101,
            4, 0, 84, 0, 0, 0, 0, 0, 0, 0, 101};
        short[] sixth = new short[]{
            4, 0, 84, 0, 0, 0, 0, 0, 0, 0, 101};
        short[] seventh = new short[]{
            4, 0, 84, 0, 0, 0, 0, 0, 0, 0, 100,
            4, 0, 84, 0, 0, 0, 0, 0, 0, 0, 100,
            4, 0, 84, 0, 0, 0, 0, 0, 0, 0, 100,
            4, 0, 84, 0, 0, 0, 0, 0, 0, 0, 100,
            4, 0, 84, 0, 0, 0, 0, 0, 0, 0, 100,
            4, 0, 84, 0, 0, 0, 0, 0, 0, 0, 100,
            4, 0, 84, 0, 0, 0, 0, 0, 0, 0, 100,
            4, 0, 84, 0, 0, 0, 0, 0, 0, 0, 100,
            4, 0, 84, 0, 0, 0, 0, 0, 0, 0, 100,
            4, 0, 84, 0, 0, 0, 0, 0, 0, 0, 100,
            4, 0, 84, 0, 0, 0, 0, 0, 0, 0, 100,
            4, 0, 84, 0, 0, 0, 0, 0, 0, 0, 100,
            4, 0, 84, 0, 0, 0, 0, 0, 0, 0, 100,
            4, 0, 84, 0, 0, 0, 0, 0, 0, 0, 100,
            4, 0, 84, 0, 0, 0, 0, 0, 0, 0, 100,
            4, 0, 84, 0, 0, 0, 0, 0, 0, 0, 100,
            4, 0, 84, 0, 0, 0, 0, 0, 0, 0, 100,
            4, 0, 84, 0, 0, 0, 0, 0, 0, 0, 100,
            4, 0, 84, 0, 0, 0, 0, 0, 0, 0, 100,
            4, 0, 84, 0, 0, 0, 0, 0, 0, 0, 100,
            4, 0, 84, 0, 0, 0, 0, 0, 0, 0, 100,
            4, 0, 84, 0, 0, 0, 0, 0, 0, 0, 100,
            4, 0, 84, 0, 0, 0, 0, 0, 0, 0, 100,
            4, 0, 84, 0, 0, 0, 0, 0, 0, 0, 100,
            4, 0, 84, 0, 0, 0, 0, 0, 0, 0, 100,
            4, 0, 84, 0, 0, 0, 0, 0, 0, 0, 100,
            4, 0, 84, 0, 0, 0, 0, 0, 0, 0, 100,
            4, 0, 84, 0, 0, 0, 0, 0, 0, 0, 100,
            4, 0, 84, 0, 0, 0, 0, 0, 0, 0, 100,
            4, 0, 84, 0, 0, 0, 0, 0, 0, 0, 100,
            4, 0, 84, 0, 0, 0, 0, 0, 0, 0, 100,
            4, 0, 84, 0, 0, 0, 0, 0, 0, 0, 100,
            4, 0, 84, 0, 0, 0, 0, 0, 0, 0, 100};
        // Both files are named by column 1 of the level data; for example, 3 reads
        // "/s_date/b_script3.bin". A missing file leaves its length at 0, giving an empty range
        // where start equals end.
        short[] bScript = ImageLoader.loadShortArray((new StringBuffer("/s_date/b_script")).append(LevelTable.getLevelData(levelId)[1]).append(".bin").toString());
        short[] mScript = ImageLoader.loadShortArray((new StringBuffer("/m_s_date/m_script")).append(LevelTable.getLevelData(levelId)[1]).append(".bin").toString());
        short[] otherLayer = loadOtherLayer(levelId);
        int bScriptLen = 0;
        int mScriptLen = 0;
        int doorLen = 0;
        int otherLen = 0;
        int headerLen = header.length;
        int secondLen = second.length;
        int thirdLen = third.length;
        int fourthLen = fourth.length;
        int fifthLen = fifth.length;
        int sixthLen = sixth.length;
        int seventhLen = seventh.length;
        if (bScript != null) {
            bScriptLen = bScript.length;
        }

        LevelTable.getLevelData(levelId);
        if (mScript != null) {
            mScriptLen = mScript.length;
        }

        LevelTable.getLevelData(levelId);
        // The door data is fetched again when it is copied, so it must have the same length both
        // times.
        if (LevelTable.getDoorData(LevelTable.getLevelData(levelId)[1]) != null) {
            doorLen = LevelTable.getDoorData(LevelTable.getLevelData(levelId)[1]).length;
        }

        if (otherLayer != null) {
            otherLen = otherLayer.length;
        }

        // With a level id of 100 or more the fixed segments hold 4, 2, 14, 14, 12, 1 and 33
        // records. That gives second 4 to 6, spawn 6 to 20, effect pool 20 to 34, NPC 34 to 46,
        // the sixth record at 46, items 47 to 80, and bScriptStart at 80.
        secondStart = headerLen / 11;
        secondEnd = (headerLen + secondLen) / 11;
        spawnStart = (headerLen + secondLen) / 11;
        spawnEnd = (headerLen + secondLen + thirdLen) / 11;
        effectPoolStart = (headerLen + secondLen + thirdLen) / 11;
        effectPoolEnd = (headerLen + secondLen + thirdLen + fourthLen) / 11;
        npcStart = (headerLen + secondLen + thirdLen + fourthLen) / 11;
        npcEnd = (headerLen + secondLen + thirdLen + fourthLen + fifthLen) / 11;
        // itemStart skips the sixth segment, so its record belongs to no named range.
        itemStart = (headerLen + secondLen + thirdLen + fourthLen + fifthLen + sixthLen) / 11;
        itemEnd = (headerLen + secondLen + thirdLen + fourthLen + fifthLen + sixthLen + seventhLen) / 11;
        // bScriptStart equals itemEnd, so the b_script records begin right after the seventh
        // segment. Slot references ending in 1 are offsets from here.
        bScriptStart = (headerLen + secondLen + thirdLen + fourthLen + fifthLen + sixthLen + seventhLen) / 11;
        bScriptEnd = (headerLen + secondLen + thirdLen + fourthLen + fifthLen + sixthLen + seventhLen + bScriptLen) / 11;
        // mScriptStart equals bScriptEnd. References ending in 3 are relative to mScriptStart, and
        // references ending in 2 are relative to doorStart, where the door records begin.
        mScriptStart = (headerLen + secondLen + thirdLen + fourthLen + fifthLen + sixthLen + seventhLen + bScriptLen) / 11;
        doorStart = (headerLen + secondLen + thirdLen + fourthLen + fifthLen + sixthLen + seventhLen + bScriptLen + mScriptLen) / 11;
        doorEnd = (headerLen + secondLen + thirdLen + fourthLen + fifthLen + sixthLen + seventhLen + bScriptLen + mScriptLen + doorLen) / 11;
        headerLastIndex = (short)(header.length / 11 - 1);
        fourthCount = (short)(fourth.length / 11);
        // These two are counted in GameScreen.blockSize shorts, not 11-short records, so they
        // match spawnStart and spawnEnd only when blockSize is 11.
        spawnBlockStart = (header.length + secondLen) / GameScreen.blockSize;
        spawnBlockEnd = (header.length + secondLen + thirdLen) / GameScreen.blockSize;
        sixthCount = sixth.length / 11;
        fifthCount = (short)(fifth.length / 11);
        // For example, with the four-record header this is 3 + 14 + 12 = 29.
        headerTotal = headerLastIndex + fourthCount + fifthCount;
        mScriptBlockStart = (header.length + secondLen + thirdLen + fourthLen + fifthLen + sixthLen + seventhLen + bScriptLen) / GameScreen.blockSize;
        mScriptBlockEnd = (header.length + secondLen + thirdLen + fourthLen + fifthLen + sixthLen + seventhLen + bScriptLen + mScriptLen) / GameScreen.blockSize;
        // The copies below fill the array in the same order the bounds above were computed, so
        // each start and end field indexes the records of its own segment.
        GameScreen.loadedData = new short[header.length + secondLen + thirdLen + fourthLen + fifthLen + sixthLen + seventhLen + bScriptLen + mScriptLen + doorLen + otherLen];
        StringBuffer log = new StringBuffer("len_12 = ");
        System.out.println(log.append(otherLen).toString());
        System.arraycopy(header, 0, GameScreen.loadedData, 0, header.length);
        // Segments of length 0 are skipped; the header is always copied.
        if (secondLen > 0) {
            System.arraycopy(second, 0, GameScreen.loadedData, header.length, secondLen);
        }

        if (thirdLen > 0) {
            System.arraycopy(third, 0, GameScreen.loadedData, header.length + secondLen, thirdLen);
        }

        if (fourthLen > 0) {
            System.arraycopy(fourth, 0, GameScreen.loadedData, header.length + secondLen + thirdLen, fourthLen);
        }

        if (fifthLen > 0) {
            System.arraycopy(fifth, 0, GameScreen.loadedData, header.length + secondLen + thirdLen + fourthLen, fifthLen);
        }

        if (sixthLen > 0) {
            System.arraycopy(sixth, 0, GameScreen.loadedData, header.length + secondLen + thirdLen + fourthLen + fifthLen, sixthLen);
        }

        if (seventhLen > 0) {
            System.arraycopy(seventh, 0, GameScreen.loadedData, header.length + secondLen + thirdLen + fourthLen + fifthLen + sixthLen, seventhLen);
        }

        if (bScriptLen > 0) {
            System.arraycopy(bScript, 0, GameScreen.loadedData, header.length + secondLen + thirdLen + fourthLen + fifthLen + sixthLen + seventhLen, bScriptLen);
        }

        if (mScriptLen > 0) {
            System.arraycopy(mScript, 0, GameScreen.loadedData, header.length + secondLen + thirdLen + fourthLen + fifthLen + sixthLen + seventhLen + bScriptLen, mScriptLen);
        }

        if (doorLen > 0) {
            System.arraycopy(LevelTable.getDoorData(LevelTable.getLevelData(levelId)[1]), 0, GameScreen.loadedData, header.length + secondLen + thirdLen + fourthLen + fifthLen + sixthLen + seventhLen + bScriptLen + mScriptLen, doorLen);
        }

        if (otherLen > 0) {
            System.arraycopy(otherLayer, 0, GameScreen.loadedData, header.length + secondLen + thirdLen + fourthLen + fifthLen + sixthLen + seventhLen + bScriptLen + mScriptLen + doorLen, otherLen);
        }

        // EffectLayer receives the total length in shorts, not in records.
        EffectLayer.setMapLength(GameScreen.loadedData.length);
    }

    /**
     * Turns the other-layer grid into records with tag 100, one per nonzero cell, in row-major
     * order. The first pass counts the cells so the array can be sized exactly, and the second
     * fills it. A grid with no nonzero cells returns null.
     */
    private static short[] loadOtherLayer(int levelId) {
        short[][] grid = ImageLoader.loadDataGrid((new StringBuffer("/othor_data/")).append(LevelTable.getLevelData(levelId)[1]).append(".data").toString());
        // startX and startY are overwritten even when the grid is missing. Calling this between
        // beginScene and restorePlayer therefore replaces the entry point beginScene stored.
        startX = TileMap.wallWidth;
        // startY is the grid height in pixels. For example, 10 rows with columnWidth 16 give 160.
        startY = grid == null ? 0 : grid.length * TileMap.columnWidth;
        int count = 0;
        if (grid == null) {
            return null;
        } else {
            int i;
            for(i = 0; i < grid.length; ++i) {
                for(int col = 0; col < grid[i].length; ++col) {
                    if (grid[i][col] != 0) {
                        ++count;
                    }
                }
            }

            short[] records = null;
            if (count > 0) {
                records = new short[count * 11];
            }

            i = 0;

            for(int line = 0; line < grid.length; ++line) {
                for(int col = 0; col < grid[line].length; ++col) {
                    if (grid[line][col] != 0) {
                        // The sign of the cell picks field 2: 12 for positive and 13 for negative,
                        // with the magnitude in field 0. For example, -5 gives 5 and 13.
                        records[i * 11] = (short)Math.abs(grid[line][col]);
                        records[i * 11 + 1] = 0;
                        records[i * 11 + 2] = (short)(grid[line][col] > 0 ? 12 : 13);
                        records[i * 11 + 3] = 0;
                        records[i * 11 + 4] = 0;
                        records[i * 11 + 5] = 0;
                        records[i * 11 + 6] = 0;
                        // x is the horizontal center of the cell, offset by wallWidth. For example,
                        // with wallWidth 8, columnWidth 16 and column 2, x is 8 + 32 + 8 = 48.
                        records[i * 11 + 7] = (short)(TileMap.wallWidth + col * TileMap.columnWidth + TileMap.columnWidth / 2);
                        // y is the top edge of the grid row. For example, row 3 with columnWidth
                        // 16 gives 48.
                        records[i * 11 + 8] = (short)(line * TileMap.columnWidth);
                        records[i * 11 + 9] = 0;
                        records[i * 11 + 10] = 100;
                        ++i;
                    }
                }
            }

            return records;
        }
    }
}
