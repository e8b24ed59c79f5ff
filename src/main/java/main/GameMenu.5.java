package main;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import unnamed.Chance;
import unnamed.DialogUtil;
import unnamed.DrawUtil;
import unnamed.DrawUtil2;
import unnamed.LevelTable;
import unnamed.SkillStore;
import unnamed.TextUtil;

public final class GameMenu extends BaseCanvas {

    private static String[] bannerTexts;                       // 菜单项文字
    private static int[][] bannerSpeeds;                       // 菜单项数据
    private static int bannerIndex, guideStep, menuTop;
    private static boolean bannerVisible = false;              // 菜单项可见标志
    private static int maxTicks;                               // 等级提示框展开动画
    static boolean debugMode;                                  // 等级提示框是否显示
    private static Image[] fxImages;
    private static int difficulty2;                            // 每条菜单项的数据长度
    static boolean battleMode;                                 // 是否显示“未开启”提示
    static boolean bossAlive;
    public static boolean[] sceneFlags;                        // 各职业的开启状态
    public static int screenWidth, currentIndex;               // 当前选中职业
    public static int screenWidth2, screenHeight;              // 屏幕宽/高
    public static boolean active = false;
    public static int mouseX;
    public static DialogBox dialog;

    // 卡片矩形缓存：[x,y,w,h,dx,dy]
    private int[][] cardRects = null;
    // 卡片顺序数组
    private int[] cardOrder;
    // 箭头动画计数/说明文字滚动偏移
    private int animTick, lastTick;
    // 是否已返回
    private boolean closing = false;

    private void drawCards() {
        int flipped = 0;
        String[] infos = new String[6];
        String[] roleTitles = new String[]{"圣力", "风暴", "灵能"};
        String[] roleNames = new String[]{"驱魔使", "阴阳师", "除妖师"};
        int areaHeight = 0;
        int[][] targetRects = null;
        // The layout is capped at 176x208 and centered; smaller screens use the whole screen.
        if (screenWidth2 > 176 && screenHeight > 208) {
            flipped = 176;
            areaHeight = 208;
        } else {
            flipped = screenWidth2;
            areaHeight = screenHeight;
        }
        // Shift binds looser than minus, so this is (screenWidth2 - flipped) / 2, the left edge of
        // the centered area.
        int x1 = screenWidth2 - flipped >> 1;
        int y1 = screenHeight - areaHeight >> 1;
        targetRects = new int[3][];
        targetRects[0] = new int[]{x1 + flipped / 2 - 30, y1, 60, 60, 0, 0};
        targetRects[1] = new int[]{x1 + flipped / 2 - 25 - 44, y1 - 25, 44, 44, 0, 0};
        targetRects[2] = new int[]{x1 + flipped / 2 + 25, y1 - 25, 44, 44, 0, 0};
        // The first frame takes the target layout as the live positions, so cards start in place
        // with zero steps in [4] and [5].
        if (cardRects == null) {
            cardRects = targetRects;
        }
        screen.setClip(0, 0, screenWidth2, screenHeight);
        screen.setColor(0);
        screen.fillRect(0, 0, screenWidth2, screenHeight);
        DrawUtil2.drawBox(screen, x1 - 2, y1 + 30 - 2, flipped + 4, areaHeight - 30 + 4, 96934);
        DrawUtil2.drawBox(screen, x1, y1 + 30, flipped, areaHeight - 30, 16577514);
        // 按 y 坐标排序，靠后的卡片后画
        for (int i = 1; i < cardOrder.length; i++) {
            // The loop swaps any earlier entry that is lower, so after pass i the smallest y among
            // the first i+1 entries is at position i's left side; with three cards this gives
            // ascending y.
            int swaps = 0;
            for (int j = 0; j < i; j++) {
                if (cardRects[cardOrder[i]][1] < cardRects[cardOrder[j]][1]) {
                    int temp = cardOrder[i];
                    cardOrder[i] = cardOrder[j];
                    cardOrder[j] = temp;
                }
            }
        }
        for (int i = 0; i < cardOrder.length; i++) {
            // Each card moves toward slot (currentIndex + card) % 3, so changing currentIndex
            // rotates all three cards one slot together; the step in [4] is added or subtracted
            // and then clamped, so a card never passes its target.
            if (cardRects[cardOrder[i]][0] < targetRects[(currentIndex + cardOrder[i]) % 3][0]) {
                cardRects[cardOrder[i]][0] += cardRects[cardOrder[i]][4];
                if (cardRects[cardOrder[i]][0] >= targetRects[(currentIndex + cardOrder[i]) % 3][0]) {
                    cardRects[cardOrder[i]][0] = targetRects[(currentIndex + cardOrder[i]) % 3][0];
                }
            } else if (cardRects[cardOrder[i]][0] > targetRects[(currentIndex + cardOrder[i]) % 3][0]) {
                cardRects[cardOrder[i]][0] -= cardRects[cardOrder[i]][4];
                if (cardRects[cardOrder[i]][0] <= targetRects[(currentIndex + cardOrder[i]) % 3][0]) {
                    cardRects[cardOrder[i]][0] = targetRects[(currentIndex + cardOrder[i]) % 3][0];
                }
            }
            if (cardRects[cardOrder[i]][1] < targetRects[(currentIndex + cardOrder[i]) % 3][1]) {
                cardRects[cardOrder[i]][1] += cardRects[cardOrder[i]][5];
                if (cardRects[cardOrder[i]][1] >= targetRects[(currentIndex + cardOrder[i]) % 3][1]) {
                    cardRects[cardOrder[i]][1] = targetRects[(currentIndex + cardOrder[i]) % 3][1];
                }
            } else if (cardRects[cardOrder[i]][1] > targetRects[(currentIndex + cardOrder[i]) % 3][1]) {
                 cardRects[cardOrder[i]][1] -= cardRects[cardOrder[i]][5];
                if (cardRects[cardOrder[i]][1] <= targetRects[(currentIndex + cardOrder[i]) % 3][1]) {
                    cardRects[cardOrder[i]][1] = targetRects[(currentIndex + cardOrder[i]) % 3][1];
                }
            }
            // Size comes from height above the front slot: at the front slot's y a card is 60
            // wide, and 25 pixels higher it is 60 - 25/2 = 48, which is near the 44 of the side
            // slots.
            cardRects[cardOrder[i]][2] = 60 - (targetRects[0][1] - cardRects[cardOrder[i]][1]) / 2;
            cardRects[cardOrder[i]][3] = 60 - (targetRects[0][1] - cardRects[cardOrder[i]][1]) / 2;
            DrawUtil2.drawBox(screen, cardRects[cardOrder[i]][0] - 2, cardRects[cardOrder[i]][1] - 2, cardRects[cardOrder[i]][2] + 4, cardRects[cardOrder[i]][3] + 4, 10316);
            DrawUtil2.drawBox(screen, cardRects[cardOrder[i]][0], cardRects[cardOrder[i]][1], cardRects[cardOrder[i]][2], cardRects[cardOrder[i]][3], 1281478);
            DialogUtil.drawCentered(screen, roleTitles[cardOrder[i]], cardRects[cardOrder[i]][0] + cardRects[cardOrder[i]][2] / 2, cardRects[cardOrder[i]][1] + cardRects[cardOrder[i]][3] / 2 - 1, 0xffffff, 6477296, Graphics.BOTTOM | Graphics.HCENTER);
            DialogUtil.drawCentered(screen, roleNames[cardOrder[i]], cardRects[cardOrder[i]][0] + cardRects[cardOrder[i]][2] / 2, cardRects[cardOrder[i]][1] + cardRects[cardOrder[i]][3] / 2 + 1, 0xffffff, 6477296, Graphics.TOP | Graphics.HCENTER);
        }
        animTick++;
        animTick %= 12;
        // animTick cycles 0 to 11, so animTick / 3 % 3 gives offsets 0,1,2 and back to 0, making
        // the arrows nudge outward.
        DialogUtil.drawCentered(screen, "<<", x1 + flipped / 2 - 35 - animTick / 3 % 3, y1 + 10 + 15, 6427285, 56567, Graphics.TOP | Graphics.RIGHT);
        DialogUtil.drawCentered(screen, ">>", x1 + flipped / 2 + 35 + animTick / 3 % 3, y1 + 10 + 15, 6427285, 56567, Graphics.TOP | Graphics.LEFT);
        infos[0] = "0x0000ff<圣力驱魔使>^\n0xFF0000未开启^\n元力：升级+25生命\n金刚：升级+1抵抗\n圣盾：每秒恢复1%魔力\n0xff0000绝地风暴：被攻击时13%几率不受伤害并用驱魔掌反击敌人。^\n评价：综合素质较高的战士类驱魔使，特点是生命较高。";
        infos[1] = "0x0000ff<圣力驱魔使>^\n元力：升级+25生命\n金刚：升级+1抵抗\n圣盾：每秒恢复1%魔力\n0xff0000绝地风暴：被攻击时13%几率不受伤害并用驱魔掌反击敌人。^\n评价：综合素质较高的战士类驱魔使，特点是生命较高。";
        infos[2] = "0x0000ff<灵能除妖师>^\n0xFF0000未开启^\n灵能：升级+15生命\n充沛：每秒恢复2%魔力\n0xff0000麻痹：所有伤害都有3%的几率让敌人晕厥。^\n评价：虽然生命较低，但源源不断的魔力是释放大量技能的基础，具有强大控制力的职业。\n使用需求：需要圣力驱魔使40级之后即可开启。";
        infos[3] = "0x0000ff<灵能除妖师>^\n灵能：升级+15生命\n充沛：每秒恢复2%魔力\n0xff0000麻痹：所有伤害都有3%的几率让敌人晕厥。^\n评价：虽然生命较低，但源源不断的魔力是释放大量技能的基础，具有强大控制力的职业。";
        infos[4] = "0x0000ff<风暴阴阳师>^\n0xFF0000未开启^\n生命：升级+22点生命\n发挥：升级+1幸运\n圣盾：每秒恢复1%魔力。\n0xff0000风暴使者：所有技能没有冷却时间。^\n评价：风暴驱魔师是神秘的职业，因为极少有人掌握它们。\n使用需求：需要游戏通关即可开启。";
        infos[5] = "0x0000ff<风暴阴阳师>^\n生命：升级+22点生命\n发挥：升级+1幸运\n圣盾：每秒恢复1%魔力。\n0xff0000风暴使者：所有技能没有冷却时间。^\n评价：风暴驱魔师是神秘的职业，因为极少有人掌握它们。";
        // infos holds two texts per role: even index for locked, odd for unlocked, picked by
        // (currentIndex << 1) + index.
        int index = !sceneFlags[currentIndex] ? 0 : 1;
        int flatten = 0;
        screen.setClip(x1 + 10, y1 + 70, flipped, areaHeight - 70 - 30);
        int[] textBounds = DialogUtil.wrapText(screen, infos[(currentIndex << 1) + index], 9383480, x1 + 20, y1 + 70 + lastTick, flipped - 20 - 20, areaHeight + 300 - 70 - 30);
        DialogUtil.drawSoftKeys(screen, "确定", "返回");
        int textHeight = textBounds[1];
        // 文字超出区域时向上滚动
        if (textHeight >= areaHeight - 70 - 30 - 20) {
            lastTick--;
            if (lastTick < -textHeight) {
                lastTick = areaHeight - 70 - 30;
            }
        }
        // While the locked notice is shown, only the listed key closes it; every other input,
        // including role switching, is ignored.
        if (battleMode) {
            DrawUtil2.drawFrame(screen, x1 + flipped / 2 - 64, y1 + areaHeight / 2 - 20, 128, 40, 1778207, 14416364);
            DrawUtil2.drawFrame(screen, x1 + flipped / 2 - 64 + 3, y1 + areaHeight / 2 - 20 + 3, 122, 34, 14416364, 7581604);
            screen.setColor(0);
            TextUtil.drawGoldText(screen, "未开启", x1 + flipped / 2 + 1, y1 + areaHeight / 2 + 1 + 10, Graphics.BOTTOM | Graphics.HCENTER);
            screen.setColor(16777215);
            TextUtil.drawGoldText(screen, "未开启", x1 + flipped / 2, y1 + areaHeight / 2 + 10, Graphics.BOTTOM | Graphics.HCENTER);
            if (isKeyPressed(114720)) {
                battleMode = false;
            }
        } else {
            if (isKeyPressed(4112)) {
                currentIndex--;
                // Switching roles restarts the description scroll at offset 20.
                lastTick = 20;
                if (currentIndex < 0) {
                    currentIndex = 2;
                }
                for (int i = 0; i < cardOrder.length; i++) {
                    // Step is one fifth of the remaining distance, taken once on the key press, so
                    // a card arrives in about five frames; e.g. a gap of 69 gives a step of 13 and
                    // a clamp on the sixth frame. A gap under 5 gives a step of 0 and the card
                    // stops short.
                    cardRects[cardOrder[i]][4] = Math.abs((targetRects[(currentIndex + cardOrder[i] + 3) % 3][0] - cardRects[cardOrder[i]][0]) / 5);
                    cardRects[cardOrder[i]][5] = Math.abs((targetRects[(currentIndex + cardOrder[i] + 3) % 3][1] - cardRects[cardOrder[i]][1]) / 5);
                }
                DialogUtil.refresh(true);
            } else if (isKeyPressed(8256)) {
                lastTick = 20;
                currentIndex++;
                if (currentIndex > 2) {
                    currentIndex = 0;
                }
                for (int i = 0; i < cardOrder.length; i++) {
                    cardRects[cardOrder[i]][4] = Math.abs((targetRects[(currentIndex + cardOrder[i] + 3) % 3][0] - cardRects[cardOrder[i]][0]) / 5);
                    cardRects[cardOrder[i]][5] = Math.abs((targetRects[(currentIndex + cardOrder[i] + 3) % 3][1] - cardRects[cardOrder[i]][1]) / 5);
                }
                DialogUtil.refresh(true);
            } else if (isKeyPressed(49184)) {
                // Confirming an unlocked role goes on; a locked role raises the notice instead.
                if (sceneFlags[currentIndex]) {
                    DialogUtil.refresh(true);
                    resetSelection();
                } else {
                    battleMode = true;
                }
            } else if (isKeyPressed(65536)) {
                DialogUtil.refresh(true);
                // Leaving activates every MainState entry before switching to scene 18.
                for (int i = 0; i < MainState.entries.length; i++) {
                    MainState.activate(i);
                }
                closing = true;
                nextScene = 18;
            }
        }
    }

    /** 绘制地图名称与建议等级的提示框 */
    private static void drawTooltip(int x, int y, int level, int state) {
        if (debugMode) {
            boolean flatten = false;
            String sb = "未开启";
            if (state == 1 || state == 2) {
                sb = "已开启";
                flatten = true;
            }
            int levelMin = LevelTable.getX(level);
            int levelMax = LevelTable.getY(level);
            // level encodes a map name table row as level / 100 and a 1-based column as level %
            // 100; e.g. 203 is row 2, entry 0.
            String s1 = (new StringBuffer(String.valueOf(LevelTable.getMapNames()[level / 100][level % 100 - 1]))).append("(").append(sb).append(")").toString();
            String s2 = (new StringBuffer("建议等级:")).append(levelMin).append("-").append(levelMax).toString();
            int extra2 = 0;
            if ((extra2 = TextUtil.measureWidth(s1)) < TextUtil.measureWidth(s2)) {
                extra2 = TextUtil.measureWidth(s2);
            }
            extra2 += 40 + 10;
            int extra3 = 0;
            extra3 = 10 + (TextUtil.lineHeight() << 1) + 10 + 20;
            // The box widens by 20 each frame until it reaches the text width plus 50, then holds;
            // while hidden maxTicks resets to 30, so the next show animates again.
            if (maxTicks < extra2 && (maxTicks += 20) >= extra2) {
                maxTicks = extra2;
            }
            int[] slashColors = {
                10987431, 16777215, 65310, 16187136, 16711680
            };
            int colorIndex = -1;
            // Color compares the first SkillStore level to the map range: above max + 5, above
            // max, inside the range, within 5 below max, or lower.
            if (SkillStore.levels[0] > LevelTable.getY(level) + 5) {
                colorIndex = 0;
            } else if (SkillStore.levels[0] > LevelTable.getY(level)) {
                colorIndex = 1;
            } else if (SkillStore.levels[0] >= LevelTable.getX(level)) {
                colorIndex = 2;
            } else if (SkillStore.levels[0] > LevelTable.getY(level) - 5 - 1) {
                colorIndex = 3;
            } else {
                colorIndex = 4;
            }
            // The box goes 90 above the point if there is room, otherwise 20 below it.
            y = y > 90 ? y - 90 : y + 20;

            // x is clamped so the box, centered at x with the current width, stays on screen.
            if (x < maxTicks / 2) {
                x = maxTicks / 2;
            } else if (x > screenWidth2 - maxTicks / 2) {
                x = screenWidth2 - maxTicks / 2;
            }
            Chance.drawCardFrame(screen, fxImages[0], x - maxTicks / 2, y, maxTicks, extra3, 15588020, 4);
            DrawUtil.drawBar(screen, x, y + extra3 / 2, maxTicks - 8, extra3, Graphics.VCENTER | Graphics.HCENTER);
            // A map with range 0-0 shows only its name line, vertically centered.
            if (levelMin == 0 && levelMax == 0) {
                DrawUtil.drawText(screen, s1, x, y + extra3 / 2, flatten == true ? 5299476 : 16713216, 0, Graphics.VCENTER | Graphics.HCENTER);
            } else {
                DrawUtil.drawText(screen, s1, x, y + extra3 / 2 - 1, flatten == true ? 5299476 : 16713216, 0, Graphics.BOTTOM | Graphics.HCENTER);
                DrawUtil.drawText(screen, s2, x, y + extra3 / 2 + 1, slashColors[colorIndex], 0, Graphics.TOP | Graphics.HCENTER);
            }
        } else {
            maxTicks = 30;
        }
    }

    /**
     * Adds a menu entry with a fixed second value of 6.
     */
    public static void addMenuItem(String text, int state) {
        addMenuEntry(text, state, 6);
    }

    public static void addMenuEntry(String text, int color, int talk) {
        // Duplicates are matched by reference with ==, so equal text in a different String object
        // is added again.
        if (bannerTexts != null) {
            for (int i = 0; i < bannerTexts.length; i++) {
                if (bannerTexts[i] == text) {
                    return;
                }
            }
        }
        String[] texts;
        bannerVisible = true;
        if (bannerTexts != null) {
            texts = new String[bannerTexts.length + 1];
            for (int i = 0; i < bannerTexts.length; i++) {
                texts[i] = bannerTexts[i];
            }
            bannerTexts = null;
            texts[texts.length - 1] = text;
            bannerTexts = texts;
        } else {
            texts = new String[1];
            texts[0] = text;
            bannerTexts = texts;
        }
        int[][] states;
        if (bannerSpeeds == null) {
            // Each row is difficulty2 long and only slots 0 and 1 are set here, so difficulty2
            // must be at least 2.
            states = new int[1][difficulty2];
            states[0][0] = color;
            states[0][1] = talk;
            bannerSpeeds = states;
        } else {
            states = new int[bannerSpeeds.length + 1][difficulty2];
            for (int i = 0; i < bannerSpeeds.length; i++) {
                for (int j = 0; j < bannerSpeeds[i].length; j++) {
                    states[i][j] = bannerSpeeds[i][j];
                }
            }
            bannerSpeeds = null;
            states[states.length - 1][0] = color;
            states[states.length - 1][1] = talk;
            bannerSpeeds = states;
        }
    }

    public static void clearMenu() {
        GameMenu.bannerTexts = null;
        GameMenu.bannerSpeeds = null;
        bannerIndex = guideStep = menuTop = 0;
    }

    public static void removeMenuEntry(int alphaIndex) {
        // Removing the last remaining entry clears everything; calling this on an empty menu
        // throws because bannerTexts is null.
        if (GameMenu.bannerTexts.length == 1) {
            GameMenu.bannerTexts = null;
            GameMenu.bannerSpeeds = null;
            bannerIndex = guideStep = menuTop = 0;
            return;
        }
        String[] texts = new String[GameMenu.bannerTexts.length - 1];
        for (int i = 0; i < alphaIndex && i < GameMenu.bannerTexts.length; i++) {
            texts[i] = GameMenu.bannerTexts[i];
        }

        // Entries after alphaIndex move up one place; any removal resets the selection and scroll
        // state to 0.
        for (int i = alphaIndex; i < texts.length; i++) {
            texts[i] = GameMenu.bannerTexts[i + 1];
        }

        GameMenu.bannerTexts = texts;
        int[][] states = new int[GameMenu.bannerSpeeds.length - 1][difficulty2];
        for (int i = 0; i < alphaIndex && i < GameMenu.bannerSpeeds.length; i++) {
            for (int j = 0; j < GameMenu.bannerSpeeds[i].length; j++) {
                states[i][j] = GameMenu.bannerSpeeds[i][j];
            }
        }

        for (int i = alphaIndex; i < states.length; i++) {
            for (int j = 0; j < GameMenu.bannerSpeeds[i].length; j++) {
                states[i][j] = GameMenu.bannerSpeeds[i + 1][j];
            }
        }

        GameMenu.bannerSpeeds = states;
        bannerIndex = guideStep = menuTop = 0;
    }

}
