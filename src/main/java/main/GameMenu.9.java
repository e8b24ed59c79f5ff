package main;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.Chance;
import unnamed.DialogUtil;
import unnamed.DrawUtil;
import unnamed.ItemData;
import unnamed.MagicData;
import unnamed.PointerHandler;
import unnamed.SkillStore;
import unnamed.Stage;
import unnamed.TextUtil;
import unnamed.UiImages;

public final class GameMenu extends GameScreen {

    private static final int MENU_DIALOG_TASKS = 6;
    private static final int MENU_DIALOG_SETTINGS = 7;
    private static final String MENU_TASK_FINISH = "<\u5b8c\u6210>";
    private static final String MENU_TASK_NONE = "\u65e0\u4efb\u52a1";
    private static final int NFB_UP = 1028;
    private static final int NFB_DOWN = 2304;
    public static int canvasSize;
    public static int screenWidth;
    public static int screenHeight;
    private static Callback mainMenu;
    public static DialogBox dialog;
    static boolean dirty;
    public static int dialogResult;
    public static int dialogOption;
    private static int animFrame;
    private static int menuPage = 0;
    private static int iconScrollOffset = 0;
    private static int[][] itemLayouts;
    private static int[] itemTextOffsets;
    private static int scrollOffset;
    private static int panelWidth;
    private static int panelHeight;
    private static int popupWidth;
    private static int popupHeight;
    private static boolean popupMeasured;
    private static int[] cachedLayout;
    private static byte menu_state;
    public static String title;
    public static int applyEffect;
    public static Image[] gameUiImages;

    /**
     * The align cases move x and y from the anchor point to the top-left corner, using the width
     * and height for the horizontal and vertical centre, right and bottom. Any other value leaves
     * x and y as given.
     */
    private static void drawIconRow(Image img, Image font, int layout, int count, int x, int y, int width, int height, int align) {
        switch (align) {
            case 3:
                x -= width / 2;
                y -= height / 2;
                break;
            case 6:
                y -= height / 2;
                break;
            case 10:
                x -= width;
                y -= height / 2;
                break;
            case 17:
                x -= width / 2;
                break;
            case 24:
                x -= width;
                break;
            case 33:
                x -= width / 2;
                y -= height;
                break;
            case 36:
                y -= height;
                break;
            case 40:
                x -= width;
                y -= height;
                break;
        }
        // glyph 13 separates two values; 14 + comparison result picks the marker between current and new value
        int[][][] list = new int[1][][];
        int[][] index = new int[1][];
        if (layout == 0) {
            index = new int[][]{new int[1], {1}, {2, 3}, {4, 5}, {6}, {7}, {8}};
            // A negative count shows the current stats only. Any other count is passed to the
            // WithItem getters, and each line then shows the current value, a marker and the value
            // that count would give.
            if (count < 0) {
                list = new int[][][]{{{SkillStore.getLevel(0)}}, {{SkillStore.getCurrentExp(0), 13, SkillStore.getNextLevelExp()}}, {{SkillStore.getAttack(0)}, {SkillStore.getMagicAttack(0)}}, {{SkillStore.getDefense(0)}, {SkillStore.getMagicDefense(0)}}, {{SkillStore.getCurrentHp(0), 13, SkillStore.getMaxHp(0)}}, {{SkillStore.getCurrentMp(0), 13, SkillStore.getMaxMp(0)}}, {{SkillStore.getSpeed()}}};
            } else {
                list = new int[][][]{{{SkillStore.getLevel(0)}}, {{SkillStore.getNextLevelExp()}}, {{SkillStore.getAttack(0), 14 + compareValues(SkillStore.getAttack(0), SkillStore.getAttackWithItem(0, count)), SkillStore.getAttackWithItem(0, count)}, {SkillStore.getMagicAttack(0), 14 + compareValues(SkillStore.getMagicAttack(0), SkillStore.getMagicAttackWithItem(0, count)), SkillStore.getMagicAttackWithItem(0, count)}}, {{SkillStore.getDefense(0), 14 + compareValues(SkillStore.getDefense(0), SkillStore.getDefenseWithItem(0, count)), SkillStore.getDefenseWithItem(0, count)}, {SkillStore.getMagicDefense(0), 14 + compareValues(SkillStore.getMagicDefense(0), SkillStore.getMagicDefenseWithItem(0, count)), SkillStore.getMagicDefenseWithItem(0, count)}}, {{SkillStore.getMaxHp(0), 14 + compareValues(SkillStore.getMaxHp(0), SkillStore.getMaxHpWithItem(0, count)), SkillStore.getMaxHpWithItem(0, count)}}, {{SkillStore.getMaxMp(0), 14 + compareValues(SkillStore.getMaxMp(0), SkillStore.getMaxMpWithItem(0, count)), SkillStore.getMaxMpWithItem(0, count)}}, {{SkillStore.getSpeed(), 14 + compareValues(SkillStore.getSpeed(), SkillStore.getSpeedWithItem(count)), SkillStore.getSpeedWithItem(count)}}};
            }
        } else if (layout == 1) {
            index = new int[][]{{2, 3}, {4, 5}, {6}, {7}, {8}};
            if (count < 0) {
                list = new int[][][]{{{SkillStore.getAttack(0)}, {SkillStore.getMagicAttack(0)}}, {{SkillStore.getDefense(0)}, {SkillStore.getMagicDefense(0)}}, {{SkillStore.getCurrentHp(0), 13, SkillStore.getMaxHp(0)}}, {{SkillStore.getCurrentMp(0), 13, SkillStore.getMaxMp(0)}}, {{SkillStore.getSpeed()}}};
            } else {
                list = new int[][][]{{{SkillStore.getAttack(0), 14 + compareValues(SkillStore.getAttack(0), SkillStore.getAttackWithItem(0, count)), SkillStore.getAttackWithItem(0, count)}, {SkillStore.getMagicAttack(0), 14 + compareValues(SkillStore.getMagicAttack(0), SkillStore.getMagicAttackWithItem(0, count)), SkillStore.getMagicAttackWithItem(0, count)}}, {{SkillStore.getDefense(0), 14 + compareValues(SkillStore.getDefense(0), SkillStore.getDefenseWithItem(0, count)), SkillStore.getDefenseWithItem(0, count)}, {SkillStore.getMagicDefense(0), 14 + compareValues(SkillStore.getMagicDefense(0), SkillStore.getMagicDefenseWithItem(0, count)), SkillStore.getMagicDefenseWithItem(0, count)}}, {{SkillStore.getMaxHp(0), 14 + compareValues(SkillStore.getMaxHp(0), SkillStore.getMaxHpWithItem(0, count)), SkillStore.getMaxHpWithItem(0, count)}}, {{SkillStore.getMaxMp(0), 14 + compareValues(SkillStore.getMaxMp(0), SkillStore.getMaxMpWithItem(0, count)), SkillStore.getMaxMpWithItem(0, count)}}, {{SkillStore.getSpeed(), 14 + compareValues(SkillStore.getSpeed(), SkillStore.getSpeedWithItem(count)), SkillStore.getSpeedWithItem(count)}}};
            }
        }
        // This is the height of the whole list, one row taller than each icon per line after the
        // first. When the list is taller than the box, the rows scroll up one pixel per frame and
        // wrap around after scrolling twice that height. Otherwise the offset cancels the scroll
        // out, so the rows are drawn from the top.
        int offset = (itemLayouts[0][3] + 1) * (list.length - 1);
        if (offset > height) {
            iconScrollOffset--;
            if (iconScrollOffset < (-offset) << 1) {
                iconScrollOffset = 0;
            }
        } else {
            iconScrollOffset = -offset;
        }
        for (int i = 0; i < list.length; i++) {
            for (int j = 0; j < list[i].length; j++) {
                // Each row is drawn at its vertical centre. Adding the list height back in sy
                // cancels the starting negative offset, and only rows whose centre falls strictly
                // inside the box are drawn.
                int ye = y + iconScrollOffset + itemLayouts[index[i][j]][3] / 2 + (itemLayouts[index[i][j]][3] + 1) * i;
                int sy = ye + offset;
                if (sy > y && sy < y + height) {
                    if (list[i][j].length == 1) {
                        DrawUtil.drawImageRegion(GameScreen.canvasGraphics, img, x + (width / list[i].length) * j, sy, itemLayouts[index[i][j]], 6);
                        DrawUtil.drawNumber(GameScreen.canvasGraphics, font, list[i][j][0], x + itemLayouts[index[i][j]][2] + (width / list[i].length) * j, sy, 6);
                    } else {
                        DrawUtil.drawImageRegion(GameScreen.canvasGraphics, img, x + (width / list[i].length) * j, sy, itemLayouts[index[i][j]], 6);
                        DrawUtil.drawNumber(GameScreen.canvasGraphics, font, list[i][j][0], x + itemLayouts[index[i][j]][2] + (width / list[i].length) * j, sy, 6);
                        // The font strip holds 16 equal glyphs across its width. The marker goes
                        // just after the digits of the first value and the second value goes one
                        // glyph further on. Example: with a strip 160 px wide, a value of 123 puts
                        // the marker 30 px after the label and the next number 40 px after it.
                        DrawUtil.drawGlyph(GameScreen.canvasGraphics, font, list[i][j][1], x + itemLayouts[index[i][j]][2] + DrawUtil.digitCount(list[i][j][0]) * font.getWidth() / 16 + (width / list[i].length) * j, sy, 6);
                        DrawUtil.drawNumber(GameScreen.canvasGraphics, font, list[i][j][2], x + itemLayouts[index[i][j]][2] + (DrawUtil.digitCount(list[i][j][0]) + 1) * font.getWidth() / 16 + (width / list[i].length) * j, sy, 6);
                    }
                }
            }
        }
    }
    private static void drawItemTip(Image sprite, int tileIndex, int x, int y, int width, int height,boolean showInfo, int align) {
        drawFramedImage(true, sprite, tileIndex, x, y, width, height,showInfo, 33);
    }
    public static void drawFramedImage(boolean isItem, Image sprite, int tileIndex, int x, int y, int width, int height,boolean showInfo, int align) {
        if (sprite == null) {
            drawItemInfo(isItem, tileIndex, x, y, width, height, align);
        } else {
            DrawUtil.drawPanel(GameScreen.canvasGraphics, sprite, x, y, width, height, align);
            if (showInfo) {
                drawItemInfo(isItem, tileIndex, x, y - 10, width - 20, height - 20, align);
            }
        }
    }
    private static void drawItemInfo(boolean isItem, int tileIndex, int x, int y, int width, int height, int align) {
        String info;
        if (tileIndex >= 0) {
            if (isItem) {
                info = MagicData.describe(ItemData.getItemId(tileIndex), 1, true, false);
            } else {
                int idx = tileIndex;
                StringBuffer sb = new StringBuffer();
                sb.append(MagicData.getPrefix(0)).append(MagicData.getName(idx)).append("\uff1a").append("^\n");
                if (SkillStore.levels[0] < MagicData.getRequirements(idx)[0]) {
                    sb.append("0xff0000");
                }
                sb.append("\u4f7f\u7528\u7b49\u7ea7:").append(MagicData.getRequirements(idx)[0]).append("^");
                sb.append("\n");
                if (MagicData.getPrice(idx) > 0) {
                    sb.append("\u5355\u4ef7:").append(MagicData.getPrice(idx));
                }
                info = sb.toString();
            }
        } else {
            info = "\u65e0\u4fe1\u606f";
        }
        DrawUtil.clipArea(GameScreen.canvasGraphics, x, y, width, height, align);
        int[] off = DrawUtil.anchorOffset(width, height, align);
        DialogUtil.drawWrappedText(GameScreen.canvasGraphics, info, 16777215, x + off[0], y + off[1], width, height);
        // While the text overflows its box and is not paused or finished, a chance roll each frame
        // restarts the scroll.
        if (!DialogUtil.isScrollDone() && DialogUtil.isOverflowing() && Chance.roll(13) && !DialogUtil.isScrollPaused()) {
            DialogUtil.resetScroll(false);
        }
    }

    private static void drawTaskList() {
        final String backText = "\u8fd4\u56de";
        if (showDialog(GameMenu.MENU_DIALOG_TASKS, null, backText, false)) {
            return;
        }
        final int[] bounds = getDialogBounds();
        final int boundX = bounds[0];
        final int boundY = bounds[1];
        final int boundW = bounds[2];
        final int boundH = bounds[3];

        final int rowH = TextUtil.getLineHeight() + 4;
        // The number of rows is fixed by the 56 px list area, not by the number of tasks. The
        // per-row scroll offsets are created once at that size.
        final int visibleRows = 56 / (rowH + 3);
        if (itemTextOffsets == null) {
            itemTextOffsets = new int[visibleRows];
        }

        DrawUtil.fillBox(GameScreen.canvasGraphics, boundX + 20, boundY + 32, boundW - 40, 65, 0x93603A);
        for (int i = 0; i < visibleRows; i++) {
            int py;
            // Rows are centred on the middle of the list area, 32 px below its top. An even count
            // moves every row down half a row so the middle gap falls on the centre.
            if (visibleRows % 2 == 0) {
                py = boundY + 32 + 32 - (visibleRows / 2) * (rowH + 3) + (rowH + 3) / 2 + i * (rowH + 3);
            } else {
                py = boundY + 32 + 32 - (visibleRows / 2) * (rowH + 3) + i * (rowH + 3);
            }

            DrawUtil.fillRectAnchored(GameScreen.canvasGraphics, boundX + 25, py, boundW - 60, rowH, (menuPage + animFrame == i) ? 0x3E2520 : 0x563A2D, 6);
            DrawUtil.clipArea(GameScreen.canvasGraphics, boundX + 25 + 3, py, boundW - 60 - 6, rowH, 6);
            {
                final String txt;
                final int color;
                if (i < Stage.getTaskCount()) {
                    txt = "" + (Stage.getTaskTitle(Stage.getTaskIndex(Stage.getTaskId(i)))) + (Stage.isTaskComplete((byte) Stage.getTaskId(i)) ? MENU_TASK_FINISH : "");
                    color = 0xffff;
                } else {
                    txt = MENU_TASK_NONE;
                    color = 0xff0000;
                }
                // text wider than the row scrolls from right to left
                if (TextUtil.getStringWidth(txt) > (boundW - 60 - 6)) {
                    DrawUtil.drawText(GameScreen.canvasGraphics, txt, boundX + 25 + (boundW - 60) + itemTextOffsets[i], py, color, 0, 6);
                    itemTextOffsets[i]--;
                    // The text starts at the right edge of the row and moves left one pixel per
                    // frame. It restarts once it has moved its own width plus the row width, which
                    // means it has fully left the row.
                    if (itemTextOffsets[i] < -(TextUtil.getStringWidth(txt) + (boundW - 60 - 6))) {
                        itemTextOffsets[i] = 0;
                    }
                } else {
                    DrawUtil.drawText(GameScreen.canvasGraphics, txt, boundX + 25 + (boundW - 60) / 2 + itemTextOffsets[i], py, color, 0, 3);
                }
            }
        }
        drawScrollBar(GameScreen.canvasGraphics, boundX + 20 + (boundW - 40) - 8, boundY + 32 + 5, 55, Stage.getTaskCount(), visibleRows, animFrame, menuPage + animFrame);

        DrawUtil.drawPanel(GameScreen.canvasGraphics, UiImages.panels[4], boundX + boundW / 2, boundY + boundH - 25, boundW - 36, boundH - 55 - 65 - 23 - 5 + 20, 33);
        if (menuPage + animFrame < Stage.getTaskCount()) {
            DrawUtil.clipArea(GameScreen.canvasGraphics, boundX + boundW / 2 - (boundW - 36) / 2 + 5, boundY + boundH - 25 - (boundH - 32 - 65 - 23 - 5) + 5, boundW - 36 - 10, boundH - 32 - 65 - 23 - 5 - 10 + 20, 0);
            DialogUtil.drawWrappedText(GameScreen.canvasGraphics, "" + (Stage.getTaskDescription(Stage.getTaskIndex(Stage.getTaskId(menuPage + animFrame)))) + (Stage.getTaskReward(Stage.getTaskIndex(Stage.getTaskId(menuPage + animFrame)))), 16777215, boundX + boundW / 2 - (boundW - 36) / 2 + 5 + 3, boundY + boundH - 25 - (boundH - 32 - 65 - 23 - 5) + 5 + 3, boundW - 36 - 10 - 6, boundH - 55 - 65 - 23 - 5 - 10 - 6 + 20);
            if (!DialogUtil.isScrollDone() && DialogUtil.isOverflowing() && Chance.roll(13) && !DialogUtil.isScrollPaused()) {
                DialogUtil.resetScroll(false);
            }
        }

        if (isKeyPressed(65536)) {
            openScreen(0);
        } else if (isKeyPressed(NFB_UP)) {
            animFrame--;

            if (animFrame < 0) {
                animFrame = 0;
                menuPage--;
                if (menuPage <= 0) {
                    menuPage = 0;
                }
            }

            // Moving the selection restarts the description scroll so the newly selected task's
            // text starts at the top.
            DialogUtil.resetScroll(false);
        } else if (isKeyPressed(NFB_DOWN)) {
            animFrame++;

            if (animFrame >= visibleRows) {
                animFrame = visibleRows - 1;
                menuPage++;
                // The page cannot pass the task count minus the visible rows. It is then clamped
                // back to zero, which covers lists shorter than the visible area.
                if (menuPage >= Stage.getTaskCount() - visibleRows) {
                    menuPage = Stage.getTaskCount() - visibleRows;
                }
                if (menuPage < 0) {
                    menuPage = 0;
                }
            }

            DialogUtil.resetScroll(false);
        }
    }

    private static void drawSettingsMenu() {
        if (showDialog(GameMenu.MENU_DIALOG_SETTINGS, "\u786e\u5b9a", "\u8fd4\u56de", true)) {
            return;
        }
        final int sw = screenWidth, sh = screenHeight - 18;
        String[] labels = {"\u5f00\u542f\u5b9d\u7bb1", "\u7ee7\u7eed\u6e38\u620f", "QQ\u793e\u533a", "\u58f0\u97f3", "\u6e38\u620f\u5e2e\u52a9", "\u8fd4\u56de\u4e3b\u83dc\u5355"};
        labels[3] = GameScreen.soundOn ? "\u58f0\u97f3\uff1a\u5f00" : "\u58f0\u97f3\uff1a\u5173";
        boolean[] enabled = {false, true, false, true, true, true};
        switch (channel) {
            case 2:
                enabled[2] = false;
                // The cursor may sit on a disabled entry when the menu opens. These checks move it
                // to entry 1 so it starts on an enabled label.
                if (animFrame == 0 || animFrame == 1) {
                    animFrame = 1;
                }
                break;
            default:
                if (animFrame == 0 || animFrame == 1 || animFrame == 2) {
                    animFrame = 1;
                }
                enabled[2] = false;
                break;
        }
        enabled[2] = false;
        if (!GameScreen.boxEnabled) enabled[0] = false;
        int lenTmp = 0;
        //find len
        for (int i = 0; i < enabled.length; i++) {
            if (enabled[i]) lenTmp++;
        }
        String[] visibleLabels = new String[lenTmp];
        //遍历
        for (int i = 0, j = 0; i < labels.length; i++) {
            if (enabled[i]) {
                visibleLabels[j] = labels[i];
                j++;
            }
        }
        // position of the cursor among the visible entries
        int realI = animFrame;
        for (int i = 0; i < animFrame; i++) {
            if (!enabled[i]) realI--;
        }
        // The widths of the visible entries are kept between menu frames. The selected entry
        // widens by 5 px per frame up to 150 and the others shrink back to 120.
        if (cachedLayout == null) {
            cachedLayout = new int[visibleLabels.length];
            for (int i = 0; i < cachedLayout.length; i++) {
                cachedLayout[i] = 120;
            }
        }
        DrawUtil.fillRectAnchored(GameScreen.canvasGraphics, 15, 55, sw - 30, sh - 55 - 30, 0x93603A, 20);

        int vGap = TextUtil.getLineHeight() + 6;
        for (int i = 0; i < visibleLabels.length; i++) {
            if (realI == i) {
                if (cachedLayout[i] < 150) {
                    cachedLayout[i] += 5;
                }
            } else {
                if (cachedLayout[i] > 120) {
                    cachedLayout[i] -= 5;
                }
            }
            if (vGap < 30) {
                vGap = 30;
            }
            DrawUtil.fillRectAnchored(GameScreen.canvasGraphics, 0 + (sw - cachedLayout[i]) / 2, 0 + (sh / (visibleLabels.length + 1) * (i + 1)), cachedLayout[i], vGap, (realI == i) ? 0x3E2520 : 0x563A2D, 20);
            DrawUtil.drawOutlinedText(GameScreen.canvasGraphics, visibleLabels[i], screenWidth / 2, 0 + (sh / (visibleLabels.length + 1) * (i + 1)) + vGap / 2, 1, 1,
                    (realI == i) ? 0xEDFFA4 : 0xBCDC3B, 0x611700, 3);
        }

        boolean[] enabledFlags = enabled;
        String[] allLabels = labels;
        if (isLeftPressed(true)) {
            animFrame--;
            if (animFrame < 0) {
                animFrame = allLabels.length - 1;
            }
            // The cursor wraps around and skips disabled entries. This loop needs at least one
            // enabled entry, and entries 1, 3, 4 and 5 are always enabled.
            while (!enabledFlags[animFrame]) {
                animFrame--;
                if (animFrame < 0) {
                    animFrame = allLabels.length - 1;
                }
            }
        }
        if (isDownPressed(true)) {
            animFrame++;
            if (animFrame > allLabels.length - 1) {
                animFrame = 0;
            }
            while (!enabledFlags[animFrame]) {
                animFrame++;
                if (animFrame > allLabels.length - 1) {
                    animFrame = 0;
                }
            }
        }
        int lenReal = 0;
        for (int i = 0; i < enabledFlags.length; i++) {
            if (enabledFlags[i]) lenReal++;
        }
        int[] enabledIndices = new int[lenReal];
        for (int i = 0, j = 0; i < enabledFlags.length; i++) {
            if (enabledFlags[i]) {
                enabledIndices[j] = i;
                j++;
            }
        }


        TextUtil.getLineHeight();

        if (isKeyPressed(49184)) {
            communityActive = false;
            switch (animFrame) {
                case 0:
                    StageManager.setShopVisible(true);
                    break;
                case 1://继续游戏
                    // Clearing the cached widths makes the next opening rebuild them for the
                    // entries visible at that time.
                    cachedLayout = null;
                    closeMenu();
                    resetState();
                    gameState = 7;
                    stateTimer = 0;
                    playStateSound(1);
                    break;
                case 2://loginqq
                    communityActive = true;
                    mainMenu.open();
                    break;
                case 3://声音
                    GameScreen.soundOn = !GameScreen.soundOn;
                    playStateSound(1);
                    break;
                case 4:
                    gameState = 11;
                    menu_state = 3;
                    break;
                case 5:
                    gameState = 23;
                    break;
            }
        } else if (isKeyPressed(65536)) {
            GameMenu.openScreen(0);
        }
    }
    /**
     * The result is 0 when b is higher, 1 when the values are equal and 2 when a is higher. Added
     * to 14, it picks one of three marker glyphs.
     */
    private static int compareValues(int a, int b) {
        if (a > b) {
            return 2;
        } else if (a < b) {
            return 0;
        }
        return 1;
    }
    private static boolean drawPopupPanel(Graphics g, int tileIndex, int x, int y, int width, int height) {
        short itemId = ItemData.getItemId(tileIndex);
        short rarity = ItemData.getRarity(tileIndex);
        final int pad = 8;
        final int border = 8;

        // measure the text once to size the popup
        if (!popupMeasured) {
            // Clipping to an empty rectangle lets the wrapped text be measured without putting
            // anything on screen.
            g.setClip(0, 0, 0, 0);
            int[] wh = DialogUtil.drawWrappedText(g, MagicData.describeDetailed(itemId, 1, true, true, rarity, tileIndex), 16777215, x + 5, y + 5 - scrollOffset, screenWidth / 2 - 12, -1);
            popupMeasured = true;
            popupWidth = wh[0] + 12;
            popupHeight = wh[1] + 12;
            // A popup wider than half the screen, or taller than half its height, is cut to that
            // half less a margin. Any text left over is reached by scrolling.
            if (popupWidth > screenWidth / 2) {
                popupWidth = screenWidth / 2 - border;
            }
            if (popupHeight > screenHeight / 2) {
                popupHeight = screenHeight / 2 - pad;
            }
        }
        int isRight = 0;
        // A popup that would run past the right or bottom edge is moved to the other side of the
        // anchor point. The mode bits are then set so it grows from the matching edge.
        if (x + popupWidth > screenWidth) {
            x -= popupWidth + border;
            isRight++;
        }

        int isBottom = 0;
        if (y + popupHeight > screenHeight) {
            y -= popupHeight + pad;
            isBottom += 2;
        }

        return drawScrollablePanel(g, tileIndex, x, y, popupWidth, popupHeight, isBottom + isRight);
    }
    private static boolean drawScrollablePanel(Graphics g, int tileIndex, int x, int y, int width, int height, int mode) {
        short itemId = ItemData.getItemId(tileIndex);
        short rarity = ItemData.getRarity(tileIndex);

        final int globalSpeed = 90;
        final int globalSpeed2 = 110;
        // The panel grows by a fixed step each frame and never passes the target size, so it opens
        // over a few frames. Example: a width of 200 takes three frames, at 90, 180 and then 200.
        if (panelWidth < width) {
            panelWidth += globalSpeed;
            if (panelWidth > width) {
                panelWidth = width;
            }
        }
        if (panelHeight < height) {
            panelHeight += globalSpeed2;
            if (panelHeight > height) {
                panelHeight = height;
            }
        }

        int x2 = x;
        int y2 = y;
        // bit 0 of mode: panel grows from its right edge, bit 1: from its bottom edge
        switch (mode) {
            case 0:
                x2 = x;
                y2 = y;
                break;
            case 1:
                x2 = x + width - panelWidth;
                y2 = y;
                break;
            case 2:
                x2 = x;
                y2 = y + height - panelHeight;
                break;
            case 3:
                x2 = x + width - panelWidth;
                y2 = y + height - panelHeight;
                break;
        }

        g.setClip(x2, y2, panelWidth, panelHeight);
        g.setColor(0xACACAC);
        g.fillRect(x2, y2, panelWidth, panelHeight);//border
        g.setColor(0);//fill
        g.fillRect(x2 + 1, y2 + 1, panelWidth - 2, panelHeight - 2);
        final int border = 5;
        // The inner clip leaves 12 px on the right instead of 5, which keeps room for the scroll
        // bar at panelWidth - 3.
        g.setClip(x2 + border, y2 + border, panelWidth - 12, panelHeight - border * 2);

        int[] wh2 = DialogUtil.drawWrappedText(g, MagicData.describeDetailed(itemId, 1, true, true, rarity, tileIndex), 16777215, x2 + border, y2 + border - scrollOffset, width - 12, -1);
        DialogUtil.endTextBlock();
        int vx = x2 + panelWidth - 3;
        int vh = panelHeight - border * 2;
        int barHeight = wh2[2];
        int barWidth = 1;
        int barY = y2 + border;
        int viewHeight = vh;

        // The bar length scales the visible height by the share of the text it shows: a 100 px
        // view over 400 px of text gives a 25 px bar. When the view is at least as tall as the
        // text the bar is hidden, and a text height of zero would make this division throw before
        // that check runs.
        int barSize2 = viewHeight * viewHeight / barHeight;
        if (viewHeight >= barHeight) {
            barSize2 = 0;
        }

        int barorig2 = scrollOffset * viewHeight / barHeight;
        g.setColor(0xFF0000);
        g.setClip(vx, barY + barorig2, barWidth, barSize2);
        g.fillRect(vx, barY + barorig2, barWidth, barSize2);

        // These two values repeat the bar offset and length from the current panel height, so the
        // tap zones below line up with the bar as it is drawn.
        int barorig = scrollOffset * (panelHeight - border * 2) / wh2[2];
        int barSize = (panelHeight - border * 2) * (panelHeight - border * 2) / wh2[2];
        // a tap on the bar itself changes nothing
        if (!PointerHandler.isTapped(x2 + panelWidth - 3 - 10, y2 + border + barorig, 20, barSize)) {
            if (isKeyPressed(NFB_UP) || PointerHandler.isTapped(x2 + panelWidth - 3 - 20, y2 + border, 40, barorig)) {
                scrollOffset -= border * 4;
                if (scrollOffset < 0) {
                    scrollOffset = 0;
                }
            } else if (isKeyPressed(NFB_DOWN) || PointerHandler.isTapped(x2 + panelWidth - 3 - 20, y2 + border + barorig + barSize, 40, panelHeight - border * 2 - (barSize + barorig))) {
                // The text only scrolls down when it is taller than the full target height less
                // both borders. The offset is then capped so the last line stays at the bottom of
                // the view.
                if (wh2[2] > height - border * 2) {
                    scrollOffset += border * 4;
                    if (scrollOffset > wh2[2] - (height - border * 2)) {
                        scrollOffset = wh2[2] - (height - border * 2);
                    }
                }
            } else if (isKeyPressed(16416) || isKeyPressed(65536) || PointerHandler.isTapped(x2, y2, panelWidth - 40, panelHeight)) {//quit
                scrollOffset = 0;
                panelWidth = 0;
                panelHeight = 0;
                popupWidth = 0;
                popupHeight = 0;
                popupMeasured = false;
                DialogUtil.resetScroll(false);
                return true;
            }
        }
        return false;
    }
}
