package main;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import unnamed.BallLayer;
import unnamed.DialogUtil;
import unnamed.DrawUtil;
import unnamed.DrawUtil2;
import unnamed.ImageLoader;
import unnamed.PointerHandler;
import unnamed.SkillStore;
import unnamed.SoundPlayer;
import unnamed.TextUtil;
import unnamed.TileMap;
import unnamed.Transitions;

public final class GameMenu extends BaseCanvas {
    public static int screenWidth;
    public static int screenWidth2;
    public static int screenHeight;
    private static MenuRunner mainMenu;
    public static MenuLogic menuLogic;
    public static SoundPlayer[] buttonSprites;
    public static GamePanel effectLayer;
    public static DialogBox dialog;
    private static Image[] splashImages;
    static int animStep2;
    private static int difficulty;
    public static int mouseX;
    private int loadState;
    private static int menuPhase;
    static int flashTicks;
    private static int cursorX2;
    private static int cursorY2;
    private static int[] cachedLayout;
    private static int[][] comboTable;
    private static int[][] gameIconIds;
    private static Image[] menuIcons;
    static int cameraZoom;
    private boolean closing;
    private int musicState;
    private static byte dropChance;
    static int menuAnimFrame;
    static boolean bossAlive;
    public static int[][] effectLevels;
    public static boolean flagM;
    public static boolean achievementUnlocked;

    public static int chooseFromList(String[] items, int x, int y) {
        int brandingWidth = 10 + TextUtil.stringWidth("我我");
        // Flip the list to the left of x when it would run past the right edge; the width is two
        // wide glyphs plus 10 of padding, plus a 20 margin.
        if (x + brandingWidth + 20 > screenWidth2) {
            x -= 20 + brandingWidth;
        }
        // Each row needs 2 + line height + 4 pixels; if the whole list would pass the bottom, it
        // is moved up by its full height.
        if (y + items.length * (2 + TextUtil.getLineHeight() + 4) > screenHeight) {
            y -= items.length * (2 + TextUtil.getLineHeight() + 4);
        }
        // Row spacing grows step by step until it reaches the full line height
        if (cursorY2 < TextUtil.getLineHeight() + 6) {
            if ((cursorY2 += 10) > TextUtil.getLineHeight() + 6) {
                cursorY2 = TextUtil.getLineHeight() + 6;
            }
        }
        for (int i = 0; i < items.length; i++) {
            boolean isActive = i == cursorX2;
            if (!isActive) {
                drawButton(screenGraphics, items[i], x, y + i * cursorY2, -1, -1,
                        5638917, 8729122, 11302761);
            } else {
                drawButton(screenGraphics, items[i], x, y + i * cursorY2, -1, -1,
                        1248335, 3811964, 8154790);
            }
        }
        if (isKeyPressed(1028)) {
            if (--cursorX2 < 0) {
                cursorX2 = items.length - 1;
            }
        } else if (isKeyPressed(2304)) {
            if (++cursorX2 >= items.length) {
                // Down wraps the highlight from the last row back to row 0; Up (above) wraps from
                // row 0 to the last row.
                cursorX2 = 0;
            }
        } else if (isKeyPressed(49184)) {
            // Confirm clears both the highlight and the row spacing before returning, so the next
            // list starts on row 0 and grows its spacing again from zero.
            int result = cursorX2;
            cursorX2 =
            cursorY2 =
            0;
            return result;
        } else if (isKeyPressed(65536)) {
            cursorX2 =
            cursorY2 =
            0;
            // -2 means the list was cancelled, -1 (below) means no choice has been made this
            // frame; a caller must poll every frame until it gets a value of 0 or more.
            return -2;
        }
        return -1;
    }

    private static void drawScrollBar(Graphics graphics, int x, int y, int width, int total, int maxVisible,
                                      int offset, int barWidth) {
        graphics.setClip(x, y, 5, width);
        graphics.setColor(2296579);
        graphics.fillRect(x, y, 5, width);
        graphics.setColor(7088903);
        graphics.fillRect(x + 1, y + 1, 3, width - 2);
        // Thumb size: track length split by the number of scroll positions, at least 1
        int barHeight = (width - 2) / (total - maxVisible <= 0 ? 1 : total - maxVisible + 1) >= 1
                ? (width - 2) / (total - maxVisible <= 0 ? 1 : total - maxVisible + 1) : 1;
        // A negative difference is clamped to 0, so the thumb never sits above the top of the
        // track.
        int scrollPos = (barWidth - offset <= 0 ? 0 : barWidth - offset);
        graphics.setColor(1863255);
        // The clip is narrowed for each fill, so the caller's clip is not kept after this call.
        graphics.setClip(x + 1, y + scrollPos * barHeight + 1, 3, barHeight);
        graphics.fillRect(x + 1, y + scrollPos * barHeight + 1, 3, barHeight);
        graphics.setColor(3990501);
        graphics.setClip(x + 2, y + scrollPos * barHeight + 1 + 1, 1, barHeight - 2);
        graphics.fillRect(x + 2, y + scrollPos * barHeight + 1 + 1, 1, barHeight - 2);
    }

    public static void clearCachedLayout() {
        cachedLayout = null;
    }

    private static boolean loadMenuImages(int tileIndex) {
        // The icons load once and are then cached, so a later call with a different tileIndex
        // reuses the first set until menuIcons is cleared.
        if (menuIcons == null) {
            // Menu icons take the first slots and game icons follow them; an id below 0 leaves its
            // slot null.
            menuIcons = new Image[comboTable[tileIndex].length + gameIconIds.length];
            for (int i = 0; i < comboTable[tileIndex].length; i++) {
                if (comboTable[tileIndex][i] >= 0) {
                    menuIcons[i] = ImageLoader.loadImage(
                            "/UI/GameMenuUI/ui" + comboTable[tileIndex][i] + ".png");
                }
            }
            for (int i = 0; i < gameIconIds[tileIndex].length; i++) {
                if (gameIconIds[tileIndex][i] >= 0) {
                    menuIcons[i + comboTable[tileIndex].length] =
                            ImageLoader.loadImage(
                                    "/UI/GameUI/ui" + gameIconIds[tileIndex][i] + ".png");
                }
            }
        }
        return true;
    }

    private void drawSaveMenu() {
        DrawUtil2.fillBackground(screenGraphics, 0);
        drawSplash();
        DialogUtil.drawSoftKeys(screenGraphics, "确定", "返回");
        // Each of the three slots takes a quarter of the screen height, less 10 for a gap; the
        // first starts an eighth of the height down.
        int entryHeight = screenHeight / 4 - 10;
        for (int i = 0; i < 3; i++) {
            String[] lines = {SaveManager.slotMoney[i][0] + "级",
                    "战斗评分" + SaveManager.slotIndex[i],
                    SaveManager.slotHour[i] + ":" + (SaveManager.slotMinute[i] < 10 ? "0" : "") + SaveManager.slotMinute[i]};
            screenGraphics.setColor(0);
            if (i != cameraZoom) {
                DrawUtil2.fillTranslucentRect(screenGraphics, screenWidth2 - 176 >> 1, (screenHeight / 4) / 2 + i * screenHeight / 4, 176, entryHeight, 2130706432);
            } else {
                DrawUtil2.fillTranslucentRect(screenGraphics, screenWidth2 - 176 >> 1, (screenHeight / 4) / 2 + i * screenHeight / 4, 176, entryHeight, 2147483647);
            }
            String[] roles = {"圣力驱魔使", "灵能除妖师", "风暴阴阳师"};
            if (cameraZoom == i) {
                screenGraphics.setColor(16777215);
                screenGraphics.drawRect(screenWidth2 - 176 >> 1, (screenHeight / 4) / 2 + i * screenHeight / 4, 176, entryHeight);
                if (SaveManager.slotSaved[i]) {
                    for (int j = 0; j < lines.length; j++) {
                        // A line is drawn only if it fits fully in the slot box, so on short
                        // screens the lower lines are dropped.
                        if (entryHeight > 2 + TextUtil.getFontHeight() * (j + 1)) {
                            DialogUtil.drawOutlinedText(screenGraphics, lines[j], (screenWidth2 - 176 >> 1) + 2, (screenHeight / 4) / 2 + 2 + i * screenHeight / 4 + TextUtil.getFontHeight() * j, 0, 12369084, 20);
                        }
                    }
                } else {
                    DialogUtil.drawOutlinedText(screenGraphics, "无存档记录", -1, (screenHeight / 4) / 2 + (entryHeight - TextUtil.getFontHeight() >> 1) + i * screenHeight / 4, 0, 12369084, 20);
                }
            } else {
                screenGraphics.setColor(0);
                screenGraphics.drawRect(screenWidth2 - 176 >> 1, (screenHeight / 4) / 2 + i * screenHeight / 4, 176, entryHeight);
                if (SaveManager.slotSaved[i]) {
                    for (int j = 0; j < lines.length; j++) {
                        if (entryHeight > 2 + TextUtil.getFontHeight() * (j + 1)) {
                            DialogUtil.drawOutlinedText(screenGraphics, lines[j], (screenWidth2 - 176 >> 1) + 2, (screenHeight / 4) / 2 + 2 + i * screenHeight / 4 + TextUtil.getFontHeight() * j, 15597476, 7553536, 20);
                        }
                    }
                } else {
                    DialogUtil.drawOutlinedText(screenGraphics, "无存档记录", -1, (screenHeight / 4) / 2 + (entryHeight - TextUtil.getFontHeight() >> 1) + i * screenHeight / 4, 15597476, 7553536, 20);
                }
            }
        }
        DialogUtil.drawSoftKeys(screenGraphics, "确定", "返回");
        // Sub-states: 0 slot selection, 1 save/load choice, 2 load confirm, 3 delete confirm, 4
        // overwrite confirm, 5 load/delete choice, 6 new game confirm, 7 save confirm, 8
        // difficulty choice.
        switch (animStep2) {
            case 0:
                for (int i = 0; i < 3; i++) {
                    if (PointerHandler.isPressedIn(screenWidth2 - 176 >> 1, (screenHeight / 4) / 2 + i * screenHeight / 4, 176, entryHeight)) {
                        // The first tap on a slot only selects it; a second tap on the same slot
                        // opens it.
                        if (cameraZoom != i) {
                            cameraZoom = i;
                        } else if (SaveManager.slotSaved[cameraZoom]) {
                            DialogUtil.resetPrompt(false);
                            // When closing is set, this screen is used to load or start a game;
                            // otherwise it is used to save the current game.
                            if (closing) {
                                animStep2 = 5;
                            } else {
                                animStep2 = 1;
                            }
                        } else if (closing) {
                            animStep2 = 6;
                        } else {
                            animStep2 = 7;
                        }
                        break;
                    }
                }
                if (isKeyPressed(49184)) {
                    if (SaveManager.slotSaved[cameraZoom]) {
                        DialogUtil.resetPrompt(false);
                        if (closing) {
                            animStep2 = 5;
                        } else {
                            animStep2 = 1;
                        }
                    } else if (closing) {
                        animStep2 = 6;
                    } else {
                        animStep2 = 7;
                    }
                } else if (isKeyPressed(65536)) {
                    // Back in state 18 leaves to state 5 when loading, or drops the splash and
                    // returns to menu phase 0 when saving.
                    if (BaseCanvas.screenState == 18) {
                        if (closing) {
                            BaseCanvas.screenState = 5;
                        } else {
                            releaseSplash();
                            DialogUtil.resetPrompt(false);
                            menuPhase = 0;
                        }
                    } else {
                        menuPhase = 0;
                    }
                    closing = false;
                }
                if (isKeyPressed(5140)) {
                    if (--cameraZoom < 0) {
                        cameraZoom = 2;
                        // The early return after a wrap skips nothing else, because the key checks
                        // are the last step in this sub-state.
                        return;
                    }
                } else if (isKeyPressed(10560)) {
                    if (++cameraZoom > 2) {
                        cameraZoom = 0;
                        return;
                    }
                }
                break;
            case 1:
                int result2;
                // showOptions gives 1 for the first option and 2 for the second, so 2 means load
                // here and 1 means overwrite.
                if ((result2 = dialog.showOptions("存储", "读取")) == 2) {
                    DialogUtil.resetPrompt(false);
                    animStep2 = 2;
                } else if (result2 == 1) {
                    DialogUtil.resetPrompt(false);
                    animStep2 = 4;
                }
                if (isKeyPressed(65536)) {
                    DialogUtil.resetPrompt(false);
                    animStep2 = 0;
                    return;
                }
                break;
            case 2:
                if ((result2 = dialog.showConfirm("读取此存档记录？", "确定", "取消")) == 1) {
                    if (BaseCanvas.screenState == 17) {
                        menuPhase = 0;
                    }
                    // The game is reset without a fresh start before the slot data is loaded, so
                    // the saved values overwrite the defaults.
                    prepareGame(false);
                    SaveManager.loadSlot(cameraZoom);
                    DialogUtil.resetPrompt(false);
                    BaseCanvas.screenState = 2;
                    animStep2 = 0;
                    closing = false;
                } else if (result2 == 2) {
                    animStep2 = 0;
                    DialogUtil.resetPrompt(false);
                }
                if (isKeyPressed(65536)) {
                    DialogUtil.resetPrompt(false);
                    animStep2 = 0;
                    return;
                }
                break;
            case 3:
                if ((result2 = dialog.showConfirm("删除此存档记录？", "确定", "取消")) == 1) {
                    try {
                        // A missing record store makes the delete throw; the slot is then marked
                        // empty anyway.
                        RecordStore.deleteRecordStore(SaveManager.saveName + cameraZoom);
                    } catch (RecordStoreException ex) {
                    }
                    SaveManager.slotSaved[cameraZoom] = false;
                    DialogUtil.resetPrompt(false);
                    animStep2 = 0;
                } else if (result2 == 2) {
                    animStep2 = 0;
                    DialogUtil.resetPrompt(false);
                }
                if (isKeyPressed(65536)) {
                    DialogUtil.resetPrompt(false);
                    animStep2 = 0;
                    return;
                }
                break;
            case 4:
                if ((result2 = dialog.showConfirm("覆盖此存档记录？", "确定", "取消")) == 1) {
                    DialogUtil.resetPrompt(false);
                    SaveManager.saveSlot(cameraZoom);
                    animStep2 = 0;
                } else if (result2 == 2) {
                    animStep2 = 0;
                    DialogUtil.resetPrompt(false);
                }
                if (isKeyPressed(65536)) {
                    DialogUtil.resetPrompt(false);
                    animStep2 = 0;
                    return;
                }
                break;
            case 5:
                if ((result2 = dialog.showOptions("读取", "删除")) == 1) {
                    DialogUtil.resetPrompt(false);
                    animStep2 = 2;
                } else if (result2 == 2) {
                    DialogUtil.resetPrompt(false);
                    animStep2 = 3;
                }
                if (isKeyPressed(65536)) {
                    DialogUtil.resetPrompt(false);
                    animStep2 = 0;
                    return;
                }
                break;
            case 6:
                if ((result2 = dialog.showConfirm("开始新的游戏？", "确定", "取消")) == 1) {
                    DialogUtil.resetPrompt(true);
                    resetSelection();
                    Transitions.startRandom();
                } else if (result2 == 2) {
                    animStep2 = 0;
                    DialogUtil.resetPrompt(false);
                }
                if (isKeyPressed(65536)) {
                    DialogUtil.resetPrompt(false);
                    animStep2 = 0;
                    return;
                }
                break;
            case 7:
                if ((result2 = dialog.showConfirm("保存游戏记录？", "确定", "取消")) == 1) {
                    DialogUtil.resetPrompt(false);
                    SaveManager.saveSlot(cameraZoom);
                    animStep2 = 0;
                } else if (result2 == 2) {
                    animStep2 = 0;
                    DialogUtil.resetPrompt(false);
                }
                if (isKeyPressed(65536)) {
                    DialogUtil.resetPrompt(false);
                    animStep2 = 0;
                    return;
                }
                break;
            case 8:
                if ((result2 = dialog.showChoice("难度选择", "普通", "地狱", "天尊", mouseX)) == 1) {
                    // The choice is 1 to 3, so difficulty is stored as 0 to 2.
                    difficulty = result2 - 1;
                    resetSelection();
                } else if (result2 == 2) {
                    difficulty = result2 - 1;
                    resetSelection();
                } else if (result2 == 3) {
                    difficulty = result2 - 1;
                    resetSelection();
                }
                if (isKeyPressed(65536)) {
                    DialogUtil.resetPrompt(false);
                    animStep2 = 0;
                    return;
                }
                break;
        }
    }

    /**
     * Starts a new game: it clears to fresh state, queues the opening script at its start point,
     * and switches to play state 2.
     */
    private void resetSelection() {
        if (BaseCanvas.screenState == 17) {
            menuPhase = 0;
        }
        // prepareGame must run before the start position and indicators are set, so these values
        // are not overwritten by the reset.
        prepareGame(true);
        DialogUtil.resetPrompt(false);
        BaseCanvas.pendingScreen = 101;
        StoryScript.startX = TileMap.tileSpan;
        StoryScript.startY = 424;
        initIndicators();
        StoryScript.pendingStart = true;
        BaseCanvas.screenState = 2;
        animStep2 = 0;
        closing = false;
    }

    private void drawMusicPrompt() {
        switch (musicState) {
            case 0:
                // The first frame only loads the menu assets; the prompt is drawn from the next
                // frame on.
                initMenu();
                musicState = 1;
                break;
            case 1:
                DrawUtil.fillScreen(screenGraphics, 0);
                screenGraphics.drawImage(splashImages[1], 0, 0, 20);
                DialogUtil.drawOutlinedText(screenGraphics, "关闭音乐游戏更加流畅", -1, screenHeight - TextUtil.getFontHeight() - 60, 16770143, 0, 20);
                DialogUtil.drawOutlinedText(screenGraphics, "是否开启音乐？", -1, screenHeight - 53 + (26 - TextUtil.getFontHeight() >> 1), 16770143, 0, 20);
                DialogUtil.drawSoftKeys(screenGraphics, "是", "否");
                BallLayer.update();
                // keyState is read directly rather than through isKeyPressed, so the key is taken
                // as long as it is held.
                if ((BaseCanvas.keyState & 32768) != 0) {
                    BaseCanvas.screenState = 6;
                    playStateSound(0);
                    BaseCanvas.soundOn = true;
                    musicState = 0;
                } else if ((BaseCanvas.keyState & 65536) != 0) {
                    BaseCanvas.screenState = 6;
                    BaseCanvas.soundOn = false;
                    musicState = 0;
                }
                break;
        }
    }

    private void drawGameOver() {
        TileMap.draw(BaseCanvas.scrollX, BaseCanvas.scrollY, screenGraphics);
        effectLayer.paint();
        String title = "游戏失败";
        Graphics graphics = screenGraphics;
        int textX = (screenWidth2 - TextUtil.stringWidth(title)) / 2;
        int textY = screenHeight >> 1;
        graphics.setFont(TextUtil.getFont());
        graphics.setClip(0, 0, screenWidth2, screenHeight);
        // White outline drawn around the black title text
        graphics.setColor(16777215);
        TextUtil.drawString(graphics, title, textX + 1, textY, 20);
        TextUtil.drawString(graphics, title, textX - 1, textY, 20);
        TextUtil.drawString(graphics, title, textX, textY + 1, 20);
        TextUtil.drawString(graphics, title, textX, textY - 1, 20);
        graphics.setColor(0);
        TextUtil.drawString(graphics, title, textX, textY, 20);
        drawOverlay();
        DialogUtil.drawSoftKeys(screenGraphics, "退出", "继续游戏");
        if (isKeyPressed(65536)) {
            loadState = 0;
            // Continue reloads the current slot if it has a save; otherwise it starts over and
            // refills MP, and adds HP equal to the attack base.
            if (SaveManager.slotExists(cameraZoom)) {
                prepareGame(false);
                SaveManager.loadSlot(cameraZoom);
                BaseCanvas.screenState = 2;
            } else {
                prepareGame(true);
                SkillStore.addMp(0, SkillStore.getMaxMp(0));
                SkillStore.addHp(0, SkillStore.getAttackBase(0));
                BaseCanvas.screenState = 2;
            }
        } else if (isKeyPressed(32768)) {
            returnToMenu();
        }
    }

    private void drawOptionsMenu() {
        String[] mainItems = {"开启宝箱", "继续游戏", "QQ社区", "声音", "游戏帮助", "返回主菜单"};
        mainItems[3] = BaseCanvas.soundOn ? "声音：开" : "声音：关";
        boolean[] visible = {true, true, true, true, true, true};
        // The third entry is always hidden, and the chest entry is hidden when saving is not
        // allowed.
        visible[2] = false;
        if (!BaseCanvas.canSave) {
            visible[0] = false;
        }
        int count = 0;
        for (int i = 0; i < visible.length; i++) {
            if (visible[i]) {
                count++;
            }
        }
        String[] visibleItems = new String[count];
        int selectedIndex = 0;
        for (int i = 0; i < mainItems.length; i++) {
            if (visible[i]) {
                visibleItems[selectedIndex++] = mainItems[i];
            }
        }
        // Map the selection onto the list without hidden entries
        int visibleSelection = BaseCanvas.menuSelection;
        // menuSelection indexes the full list; each hidden entry before it lowers the drawn index
        // by one.
        for (int i = 0; i < BaseCanvas.menuSelection; i++) {
            if (!visible[i]) visibleSelection--;
        }
        drawMenuList(visibleItems, visibleSelection);
        String[] finalList = mainItems;
        if (isUpPressed(true)) {
            if (--BaseCanvas.menuSelection < 0) {
                BaseCanvas.menuSelection = finalList.length - 1;
            }
            // Skip hidden entries after moving; at least one entry is always visible, so this loop
            // ends.
            while (!visible[BaseCanvas.menuSelection]) {
                if (--BaseCanvas.menuSelection < 0) {
                    BaseCanvas.menuSelection = finalList.length - 1;
                }
            }
        }
        if (isDownPressed(true)) {
            if (++BaseCanvas.menuSelection > finalList.length - 1) {
                BaseCanvas.menuSelection = 0;
            }
            while (!visible[BaseCanvas.menuSelection]) {
                if (++BaseCanvas.menuSelection > finalList.length - 1) {
                    BaseCanvas.menuSelection = 0;
                }
            }
        }
        if (isKeyPressed(49184)) {
            cachedLayout = null;
            // The switch uses the full-list index, so the cases match mainItems whatever entries
            // are hidden.
            switch (BaseCanvas.menuSelection) {
                case 0 -> {
                    StageHelper.openChest(true);
                }
                case 1 -> {
                    cachedLayout = null;
                    BaseCanvas.screenState = 7;
                    BaseCanvas.sceneTimer = 0;
                    setGameActive(false);
                    clearScreen();
                    playStateSound(1);
                }
                case 2 -> mainMenu.open();
                case 3 -> {
                    BaseCanvas.soundOn = !BaseCanvas.soundOn;
                }
                case 4 -> {
                    BaseCanvas.screenState = 11;
                    dropChance = 3;
                }
                case 5 -> {
                    BaseCanvas.screenState = 23;
                }
            }
        } else if (isKeyPressed(65536)) {
            cachedLayout = null;
            BaseCanvas.screenState = 7;
            BaseCanvas.sceneTimer = 0;
            setGameActive(false);
            clearScreen();
            // Back also resets every actor, which Continue (case 1) does not.
            for (int i = 0; i < BaseCanvas.actors.length; i++) {
                BaseCanvas.actors[i].reset();
            }
        }
    }
}
