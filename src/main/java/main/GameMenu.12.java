package main;
import javax.microedition.lcdui.Image;

import unnamed.TextUtil;
import unnamed.DialogUtil;
import unnamed.DrawUtil;
import unnamed.DrawUtil2;
import unnamed.SoundPlayer;
import unnamed.ImageLoader;
import unnamed.PointerHandler;
import unnamed.TileMap;
import unnamed.BallLayer;
import unnamed.SkillStore;

public final class GameMenu extends BaseCanvas {

    private static int hudOffset;

    public static int screenWidth;

    public static int screenWidth2;

    public static int screenHeight;

    private static MainMenu mainMenu;

    public static MenuLogic menuLogic;
    public static SoundPlayer[] buttonSprites;
    public static DialogBox dialog;
    private static Image[] splashImages;
    private static Image numberImage;
    static int animStep2;
    

    private static boolean loadFlag;
    static boolean dirty;
    public static int mouseX;
    public static int mouseY;
    public static boolean soundOn;
    static boolean debugMode;
    static boolean battleMode;
    static int cameraZoom;

    /**
     * 游戏UI
     */
    public static Image[] gameUiImages;

    /**
     * 游戏UI技能
     */
    private static Image[] iconImages;

    /**
     * 游戏UI头像
     */
    private static Image[] buttonImages;

    /**
     * 游戏UI敌人
     */
    private static Image[] cursorImages;

    /**
     * 游戏UI菜单
     */
    private static Image[] logoImages;
    static int menuAnimFrame;
    static boolean bossAlive;

    public static int[][] effectLevels;

    private int frameTick;
    private static int[] achievementFlags;
    private static int achievementCount;
    public static boolean achievementUnlocked;
    public static int countO;
    private static long lastNumberTime;
    private static long currentNumberTime;
    private static int[][] floatTextStates;
    private static String[] floatTexts;
    private static int lastFloatIndex;
    private int animTick;
    private static int focusMax;
    private boolean[] itemEnabled;
    private int menuScroll;
    private static int aboutState;
    private static Image[] confirmImages;
    private static int[] pendingDeltas;

    private void updateHud() {
        // Nothing is drawn once the map is disposed or the scene is locked. The later sceneLocked
        // test can never fail here.
        if (TileMap.disposed) {
        	return;
        }
		if (BaseCanvas.sceneLocked)
			return;
        if (!BaseCanvas.paused && !battleMode) {
            if (!BaseCanvas.sceneLocked) {
                // On screen 7, one key opens screen 34 and loads its nine images. Another key
                // opens screen 33 with a dialog. aboutState is reset in both cases.
                if (BaseCanvas.screenId == 7) {
                    if (isKeyPressed(65536)) {
                        GameMenu.aboutState = 0;
                        BaseCanvas.screenId = 34;
                        confirmImages = new Image[9];
                        for (int i = 0; i < GameMenu.confirmImages.length; i++) {
                        	GameMenu.confirmImages[i] = ImageLoader.loadImage("/UI/RightMenu/ui" + i + ".png");
                        }
                        pendingDeltas = new int[2];
					} else if (isKeyPressed(32768)) {
						GameMenu.aboutState = 0;
						BaseCanvas.screenId = 33;
						openDialogScreen();
					}
                }
            }
        }
        // The HP bar is drawn only while HP is non-zero, above the player's position in screen
        // space. Positions are fixed-point, so they are shifted right by 8.
        Actor player = BaseCanvas.actors[0];
        if (PlayerState.currentHp != 0) {
            int playerX = (player.getX() >> 8) - BaseCanvas.cameraX + 5;
            int playerY = (player.getAbsY() >> 8) - BaseCanvas.cameraY;
            DrawUtil.fillRect(BaseCanvas.graphics, playerX - 15, playerY + 4, 30, 7, 0);
            DrawUtil.fillRect(BaseCanvas.graphics, playerX - 15 + 1, playerY + 4 + 1, 28, 5, 9276813);
            // The inner bar is 28 px at full HP and scales with currentHp over maxHp. At 50 of 100
            // HP it is 14 px.
            DrawUtil.fillRect(BaseCanvas.graphics, playerX - 15 + 1, playerY + 4 + 1, (28 * PlayerState.currentHp / PlayerState.maxHp),
                    5, 3275785);
        }
        drawIndicators();
        drawGameMenu();
    }

    /**
     * Loads one general UI image, then the head, skill, enemy and menu sets. Each array is
     * recreated, so earlier images are replaced.
     */
    private void loadGameUiImages() {
    	gameUiImages = new Image[1];
        for (int i = 0; i < GameMenu.gameUiImages.length; i++) {
        	gameUiImages[i] = ImageLoader.loadImage("/UI/GameUI/ui" + i + ".png");
        }
        loadHeroHeadImages();
        loadSkillImages();
        loadEnemyImages();
        loadMenuImages();
    }

    private static void loadHeroHeadImages() {
    	buttonImages = new Image[4];
        for (int index = 0; index < GameMenu.buttonImages.length; index++) {
        	buttonImages[index] = ImageLoader.loadImage("/UI/GameUI/HeroHead/ui" + index + ".png");
        }
    }

    private static void loadSkillImages() {
    	iconImages = new Image[2];
        for (int index = 0; index < GameMenu.iconImages.length; index++) {
        	iconImages[index] = ImageLoader.loadImage("/UI/GameUI/skill/ui" + index + ".png");
        }
    }

    private static void loadEnemyImages() {
    	cursorImages = new Image[2];
        for (int index = 0; index < GameMenu.cursorImages.length; index++) {
        	cursorImages[index] = ImageLoader.loadImage("/UI/GameUI/Enemy/ui" + index + ".png");
        }
    }

    private static void loadMenuImages() {
    	logoImages = new Image[6];
        for (int index = 0; index < GameMenu.logoImages.length; index++) {
        	logoImages[index] = ImageLoader.loadImage("/UI/GameUI/menu/ui" + index + ".png");
        }
    }

    private static void drawGameMenu() {
        if (!BaseCanvas.paused && !battleMode) {
        	DrawUtil.drawImage(BaseCanvas.graphics, logoImages[0], 0, screenHeight, 0, 36);
        	DrawUtil.drawImage(BaseCanvas.graphics, logoImages[0], screenWidth2, screenHeight, 1, 40);
            DrawUtil.drawImage(BaseCanvas.graphics, logoImages[1], 2, screenHeight, 0, 0, logoImages[1].getWidth(), logoImages[1].getHeight() / 2, 0, 36);
            DrawUtil.drawImage(BaseCanvas.graphics, logoImages[1], screenWidth2 - 1, screenHeight, 0,
                    logoImages[1].getHeight() / 2, logoImages[1].getWidth(), logoImages[1].getHeight() / 2, 0, 40);
            DrawUtil.drawImage(BaseCanvas.graphics, logoImages[2], screenWidth2 / 2, 0, 0, 17);
            DrawUtil.drawImageAnchored(BaseCanvas.graphics, logoImages[3], hudOffset, screenWidth2 / 2, 2,
                    17);
            Actor player = BaseCanvas.actors[0];
            if (player.facingLeft) {
                // The bar is 45 px at full coins and scales with coins over maxCoins.
                DrawUtil.fillRect(BaseCanvas.graphics, 1, 38, 45 * player.coins / player.maxCoins, 1, 848634);
                DrawUtil.drawImage(BaseCanvas.graphics, logoImages[4], 0, 0, 0, 20);
                DrawUtil.drawImageAnchored(BaseCanvas.graphics, logoImages[3], player.deathCount, 23, 13, 3);
                for (int index = 0; index < menuAnimFrame; index++) {
                    DrawUtil.drawImage(BaseCanvas.graphics, logoImages[5], screenWidth2 / 2, screenHeight, 0, 36);
                    DrawUtil.drawImage(BaseCanvas.graphics, logoImages[5], screenWidth2 / 2, screenHeight, 1, 40);
                }
                // menuAnimFrame goes up past 3, then down to 1, where it is reset to 2. bossAlive
                // records the direction, so the count of repeated images pulses.
                if (!bossAlive) {
                    menuAnimFrame++;
                    if (menuAnimFrame > 3) {
                        bossAlive = true;
                        return;
                    }
                } else {
                    menuAnimFrame--;
                    if (menuAnimFrame <= 1) {
                        menuAnimFrame = 2;
                        bossAlive = false;
                    }
                }
            }
        }
    }

    private static void initIndicators() {
        effectLevels = null;
        // Each row holds the skill id, x, y, transform, anchor, and the row in drawIndicators'
        // offset table. The two icons sit 10 px either side of the centre.
        effectLevels = (new int[][] { { 0, GameMenu.screenWidth2 / 2 - 10, GameMenu.screenHeight, 0, 40, 0 },
                { 1, GameMenu.screenWidth2 / 2 + 10, GameMenu.screenHeight, 1, 36, 1 } });
    }

    private static void drawIndicators() {
        int tempA = 0;
        int tempB = 0;
        // The offset table is rebuilt on every call, so the sign flips below start from positive
        // values each frame and don't build up.
        int[][] srcRows = {
                {3, 3, 23, 0},
                {3, 3, 28, 0},
        };
        int[][] offsets = srcRows;
        if (effectLevels != null) {
            for (int idx = 0; idx < effectLevels.length; idx++) {
            	DrawUtil.drawImage(BaseCanvas.graphics, GameMenu.iconImages[0], effectLevels[idx][1], GameMenu.effectLevels[idx][2], effectLevels[idx][3], effectLevels[idx][4]);
                // The cooldown overlay is drawn only for a non-negative skill id that SkillStore
                // reports as ready.
                if (effectLevels[idx][0] >= 0 && SkillStore.isReady(effectLevels[idx][0])) {
                    int frameW = iconImages[1].getHeight();
                    int frameH = frameW;
                    // y is the top of the source slice and h is the remaining part of the frame.
                    // With frameW 20, cooldown 5 and max 20, y is 5 and h is 15. A max of 0 draws
                    // the full frame.
                    int y = SkillStore.getCooldown(effectLevels[idx][0]) == 0 ? 0: SkillStore.getCooldown(effectLevels[idx][0]) * frameW / SkillStore.getMaxCooldown(effectLevels[idx][0]);
                    int h = SkillStore.getMaxCooldown(effectLevels[idx][0]) == 0 ? frameW : (SkillStore.getMaxCooldown(effectLevels[idx][0]) - SkillStore.getCooldown(effectLevels[idx][0])) * frameW / SkillStore.getMaxCooldown(effectLevels[idx][0]);
                    // Each case flips the offset toward the anchor the icon is drawn with. Case 40
                    // also zeroes the third column.
                    switch (effectLevels[idx][4]) {
                        case 24:
                        	offsets[effectLevels[idx][5]][0] = -offsets[effectLevels[idx][5]][0];
                            break;
                        case 36:
                        	offsets[effectLevels[idx][5]][1] = -offsets[effectLevels[idx][5]][1];
                            break;
                        case 40:
                        	offsets[effectLevels[idx][5]][0] = -offsets[effectLevels[idx][5]][0];
                            offsets[effectLevels[idx][5]][1] = -offsets[effectLevels[idx][5]][1];
                            offsets[effectLevels[idx][5]][2] = 0;
                            break;
                    }
                    // The cost times frameW picks the column of the square frame in the sprite
                    // strip.
                    DrawUtil.drawImage(BaseCanvas.graphics, iconImages[1], effectLevels[idx][1] + offsets[effectLevels[idx][5]][0], effectLevels[idx][2] + offsets[effectLevels[idx][5]][1], SkillStore.getSkillCost(effectLevels[idx][0]) * frameW, y, frameW, h, 0, effectLevels[idx][4]);
                }
            }
        }
    }

    public static boolean isNumberActive() {
        return loadFlag;
    }

    /**
     * active is set after setNumber, because setNumber always clears achievementUnlocked first.
     */
    public static void showNumber(int value, int delta, boolean active) {
        setNumber(value, delta);
        achievementUnlocked = active;
    }

    /**
     * Arms a key sequence from value, read as two-digit groups. A negative value disarms it. delta
     * is stored as achievementCount and clamped to at least 0.
     */
    public static void setNumber(int value, int delta) {
        achievementUnlocked = false;
        if (value < 0) {
        	achievementFlags = null;
        	loadFlag = false;
            return;
        }
        if (GameMenu.numberImage == null) {
        	numberImage = ImageLoader.loadImage("/m_s_image/Actor5.png");
        }
        if (delta < 0) {
        	achievementCount = 0;
        } else {
        	achievementCount = delta;
        }
        // Split the value into two-digit groups, most significant first
        int multiplier = 100;
        int digitCount = 1;
        achievementFlags = null;
        // Counts base-100 groups. For 10305 the multiplier reaches 1000000 and digitCount ends at
        // 3. A value below 100, including 0, gives one group.
        while (value / multiplier > 0) {
            digitCount++;
            multiplier *= 100;
        }
        achievementFlags = new int[digitCount];
        for (int idx = 0; idx < achievementFlags.length; idx++) {
        	// Reads groups most significant first. For 10305 this gives {1, 3, 5}, and 0 gives
        	// {0}.
        	achievementFlags[idx] = value / (multiplier / 100) % 100;
            multiplier /= 100;
        }
        loadFlag = true;
    }

    /**
     * Same as setNumber, but also sets dirty. When value is negative it also frees the digit
     * image.
     */
    public static void showNumberLoop(int value, int delta) {
        if (value < 0) {
        	achievementFlags = null;
        	numberImage = null;
            loadFlag = false;
            dirty = false;
            // While the scene is locked, the pending actor is marked with 99 in slot 7. countO is
            // reset to -1 so this happens once.
            if (BaseCanvas.sceneLocked && GameMenu.countO >= 0) {
                BaseCanvas.actorData[GameMenu.countO][7] = 99;
                GameMenu.countO = -1;
            }
            return;
        }
        if (GameMenu.numberImage == null) {
        	numberImage = ImageLoader.loadImage("/m_s_image/Actor5.png");
        }
        if (delta < 0) {
        	achievementCount = 0;
        } else {
        	achievementCount = delta;
        }
        int multiplier = 100;
        int digitCount = 1;
        achievementFlags = null;
        while (value / multiplier > 0) {
            digitCount++;
            multiplier *= 100;
        }
        achievementFlags = new int[digitCount];
        for (int idx = 0; idx < achievementFlags.length; idx++) {
        	achievementFlags[idx] = value / (multiplier / 100) % 100;
            multiplier /= 100;
        }
        loadFlag = true;
        dirty = true;
    }

    // Each group is a key that has to be pressed in turn; a pause of more than 400 ms restarts the sequence
    private void updateNumber() {
        if (!loadFlag) {
            return;
        }
        boolean reset = false;
        if (dirty || achievementUnlocked) {
            reset = true;
            int idx = 0;
            // Groups at zero or below are skipped: a negative group has already been matched, and
            // a zero group is never asked for. If every group is skipped, reset stays true and the
            // sequence is cleared below.
            while (idx < achievementFlags.length) {
                if (achievementFlags[idx] <= 0) {
                	idx++;
                    continue;
                }
                // The first pending group has no time limit. Each later one must come within 400
                // ms of the last accepted key, otherwise the else branch restarts the sequence.
                if (idx <= 0 || (currentNumberTime = System.currentTimeMillis())
                        - lastNumberTime <= 400L) {
                    switch (achievementFlags[idx]) {
                        default:
                            break;

                        case 1:
                            if (isLeftPressed(true)) {
                            	// Negating the group marks it as matched while keeping its key
                            	// number, so a restart can bring it back with Math.abs.
                            	achievementFlags[idx] = -Math.abs(achievementFlags[idx]);
                                lastNumberTime = System.currentTimeMillis();
                                currentNumberTime = System.currentTimeMillis();
                            }
                            break;

                        case 2:
                            if (isRightPressed(true)) {
                            	achievementFlags[idx] = -Math.abs(achievementFlags[idx]);
                                lastNumberTime = System.currentTimeMillis();
                                currentNumberTime = System.currentTimeMillis();
                            }
                            break;

                        case 3:
                            if (isDownPressed(true)) {
                            	achievementFlags[idx] = -Math.abs(achievementFlags[idx]);
                                lastNumberTime = System.currentTimeMillis();
                                currentNumberTime = System.currentTimeMillis();
                            }
                            break;

                        case 4:
                            if (isActionPressed(true)) {
                            	achievementFlags[idx] = -Math.abs(achievementFlags[idx]);
                                lastNumberTime = System.currentTimeMillis();
                                currentNumberTime = System.currentTimeMillis();
                            }

                        case 5:
                            if (isUpPressed(true)) {
                            	achievementFlags[idx] = -Math.abs(achievementFlags[idx]);
                                lastNumberTime = System.currentTimeMillis();
                                currentNumberTime = System.currentTimeMillis();
                            }
                            break;

                        case 6:
                            if (isKey128Pressed(true)) {
                            	achievementFlags[idx] = -Math.abs(achievementFlags[idx]);
                                lastNumberTime = System.currentTimeMillis();
                                currentNumberTime = System.currentTimeMillis();
                            }
                            break;

                        case 7:
                            if (isKey512Pressed(true)) {
                            	achievementFlags[idx] = -Math.abs(achievementFlags[idx]);
                                lastNumberTime = System.currentTimeMillis();
                                currentNumberTime = System.currentTimeMillis();
                            }

                        case 8:
                            if (isKey1Pressed(true)) {
                            	achievementFlags[idx] = -Math.abs(achievementFlags[idx]);
                                lastNumberTime = System.currentTimeMillis();
                                currentNumberTime = System.currentTimeMillis();
                            }
                            break;

                        case 9:
                            if (isKey262144Pressed(true)) {
                            	achievementFlags[idx] = -Math.abs(achievementFlags[idx]);
                                lastNumberTime = System.currentTimeMillis();
                                currentNumberTime = System.currentTimeMillis();
                            }
                            break;

                        case 10:
                            if (isKey524288Pressed(true)) {
                            	achievementFlags[idx] = -Math.abs(achievementFlags[idx]);
                                lastNumberTime = System.currentTimeMillis();
                                currentNumberTime = System.currentTimeMillis();
                            }
                            break;

                        case 11:
                            if (isSoftKeyPressed(true)) {
                            	achievementFlags[idx] = -Math.abs(achievementFlags[idx]);
                                lastNumberTime = System.currentTimeMillis();
                                currentNumberTime = System.currentTimeMillis();
                            }
                            break;

                        case 12:
                            if (isKey8Pressed(true)) {
                            	achievementFlags[idx] = -Math.abs(achievementFlags[idx]);
                                lastNumberTime = System.currentTimeMillis();
                                currentNumberTime = System.currentTimeMillis();
                            }
                            break;
                    }
                    reset = false;
                } else {
                	lastNumberTime = currentNumberTime;
                    for (int i = 0; i < idx; i++) {
                    	achievementFlags[i] = Math.abs(achievementFlags[i]);
                    }
                    reset = false;
                }
                // Only the first pending group is examined each frame, so keys must be pressed in
                // order.
                break;
            }

            // Reached only when no group is pending, meaning all were matched. Clearing goes
            // through whichever entry point started the sequence, so showNumberLoop's extra
            // cleanup runs only in its own mode.
            if (reset) {
                if (achievementUnlocked) {
                    setNumber(-1, achievementCount);
                } else {
                    showNumberLoop(-1, achievementCount);
                }
            }
        }
        frameTick++;
    }

    private static void drawFloatTexts() {
        if (floatTexts == null) {
            return;
        }
        BaseCanvas.graphics.setFont(TextUtil.getFont());
        DrawUtil2.resetClip(BaseCanvas.graphics);
        for (int idx = 0; idx < floatTextStates.length; idx++) {
            if (floatTextStates[idx][0] == 1) {

                DrawUtil.drawString(BaseCanvas.graphics, floatTexts[idx], screenWidth2, floatTextStates[idx][1],
                        floatTextStates[idx][2], 0, 40);
                
                // Lines rise 2 px per frame and their slot is freed once they pass 50 px above
                // screenHeight.
                floatTextStates[idx][1] -= 2;
                if (floatTextStates[idx][1] < screenHeight - 50) {
                    floatTextStates[idx][0] = 0;
                }
            }
        }
    }

    public static void addFloatText(String text, int color) {
        // Uses the first free slot. When every slot is busy, the text is dropped.
        for (int idx = 0; idx < floatTextStates.length; idx++) {
            if (floatTextStates[idx][0] == 0) {
                floatTexts[idx] = text;
                floatTextStates[idx][0] = 1;
                floatTextStates[idx][1] = screenHeight;
                floatTextStates[idx][2] = color;
                // A new line that would start within 20 px of the last one is pushed down to keep
                // the gap. With screenHeight 320 and the last line at 310, the new line starts at
                // 330.
                if (screenHeight - floatTextStates[lastFloatIndex][1] <= 20) {
                    floatTextStates[idx][1] = screenHeight + 20
                            - (screenHeight - floatTextStates[lastFloatIndex][1]);
                }
                lastFloatIndex = idx;
                return;
            }
        }
    }

    private void initMenu() {
        // Creates 90 entries, each storing its own index.
        BaseCanvas.menuEntries = new MenuEntry[90];
        for (int idx = 0; idx < 90; idx++) {
            MenuEntry entry = new MenuEntry();
            BaseCanvas.menuEntries[idx] = entry;
            BaseCanvas.menuEntries[idx].index = idx;
        }
        splashImages[0] = ImageLoader.loadImage("/UI/splash2.png");
        splashImages[1] = ImageLoader.loadImage("/UI/GateMenuUI/ui0.png");
        splashImages[2] = ImageLoader.loadImage("/UI/splash3.png");
        focusMax = 0;
    }

    /**
     * Drops the splash images and resets the slide-in so it replays next time.
     */
    private static void releaseSplash() {
        splashImages[1] = null;
        splashImages[0] = null;
        splashImages[2] = null;
        focusMax = 0;
    }

    private static void drawSplash() {
        if (splashImages[1] != null) {
            DrawUtil.drawImage(BaseCanvas.graphics, splashImages[1], screenWidth2 / 2, 0, 17);
        }
        // focusMax slides the image in over frames: 0, 60, 120, then clamped to 144.
        DrawUtil.drawImage(BaseCanvas.graphics, splashImages[2], screenWidth2 / 2, focusMax, 33);
        if (focusMax < 144) {
        	focusMax += 60;
            if (focusMax >= 144) {
            	focusMax = 144;
            }
        }
    }

    private static String[] getMenuItems() {
        String[] items = { "开始游戏", "QQ社区", "积分榜单", "QQ游戏中心", "更多游戏", "游戏设置", "游戏帮助", "游戏关于",
                "精品游戏推荐", "退出游戏" };
        return items;
    }

    private void updateMenu() {
        switch (BaseCanvas.menuMode) {
            default:
                break;

            case 0:
                itemEnabled[0] = true;
                itemEnabled[1] = false;
                itemEnabled[2] = false;
                itemEnabled[3] = false;
                itemEnabled[4] = false;
                itemEnabled[5] = false;
                itemEnabled[6] = true;
                itemEnabled[7] = true;
                itemEnabled[8] = false;
                itemEnabled[9] = true;
                break;

            case 1:
                itemEnabled[0] = true;
                itemEnabled[1] = false;
                itemEnabled[2] = false;
                itemEnabled[3] = false;
                itemEnabled[4] = true;
                itemEnabled[5] = false;
                itemEnabled[6] = true;
                itemEnabled[7] = true;
                itemEnabled[8] = false;
                itemEnabled[9] = true;
                break;

            case 2:
                itemEnabled[0] = true;
                itemEnabled[1] = true;
                itemEnabled[2] = true;
                itemEnabled[3] = true;
                itemEnabled[4] = false;
                itemEnabled[5] = true;
                itemEnabled[6] = true;
                itemEnabled[7] = true;
                itemEnabled[8] = false;
                itemEnabled[9] = true;
                break;

            case 3:
                itemEnabled[0] = true;
                itemEnabled[1] = false;
                itemEnabled[2] = false;
                itemEnabled[3] = false;
                itemEnabled[4] = true;
                itemEnabled[5] = false;
                itemEnabled[6] = true;
                itemEnabled[7] = true;
                itemEnabled[8] = false;
                itemEnabled[9] = true;
                break;

            case 4:
                itemEnabled[0] = true;
                itemEnabled[1] = false;
                itemEnabled[2] = false;
                itemEnabled[3] = false;
                itemEnabled[4] = true;
                itemEnabled[5] = true;
                itemEnabled[6] = true;
                itemEnabled[7] = true;
                itemEnabled[8] = false;
                itemEnabled[9] = true;
                break;
        }
        // Entries 1 and 2 are always disabled, whatever the menu mode set above.
        itemEnabled[1] = false;
        itemEnabled[2] = false;
        int step = 0;

        DrawUtil2.fillBackground(BaseCanvas.graphics, 0);
        DrawUtil2.clearArea(BaseCanvas.graphics, 0, 0, GameMenu.screenWidth2, GameMenu.screenHeight);
        drawSplash();
        int itemPos = 0;
        // -1 means no tap. -2 means a tap on the selected entry, which activates it. Any other
        // value is a 1-based entry to select.
        int triggered = -1;
        for (int idx = 0; idx < itemEnabled.length; idx++) {
            if (itemEnabled[idx]) {
                DrawUtil.drawImage(BaseCanvas.graphics,
                        (BaseCanvas.menuSelection - 1 == idx) ? splashImages[4] : splashImages[5],
                        100, 220 + itemPos * 45, 3);
                // splashImages[0] is a vertical strip with one label per entry, so entry idx takes
                // a slice of 1/length of its height.
                DrawUtil.drawImage(BaseCanvas.graphics, splashImages[0], 100, 220 + itemPos * 45, 0,
                        idx * splashImages[0].getHeight() / itemEnabled.length,
                        splashImages[0].getWidth(), splashImages[0].getHeight() / itemEnabled.length, 3);
                if (BaseCanvas.menuSelection - 1 == idx) {
                    DrawUtil.drawImage(BaseCanvas.graphics, splashImages[6],
                            100 + splashImages[4].getWidth() / 2 + animTick,
                            220 + itemPos * 45 + 8 + animTick, 3);
                    if (PointerHandler.isTappedAt(100,
                            220 + itemPos * 45, splashImages[0].getWidth(),
                            splashImages[0].getHeight() / itemEnabled.length, 3) && triggered == -1) {
                        triggered = -2;
                    }
                } else if (PointerHandler.isTappedAt(100,
                        220 + itemPos * 45, splashImages[0].getWidth(),
                        splashImages[0].getHeight() / itemEnabled.length, 3) && triggered == -1) {
                    triggered = idx + 1;
                }
                itemPos++;
                // Only the first six enabled entries are drawn and tappable, spaced 45 px apart.
                if (itemPos >= 6) {
                    break;
                }
            }
        }
        // A tap and a key press run the same actions, except that case 10 in menu mode 2 uses a
        // different exit.
        if (triggered == -2) {
        	BaseCanvas.confirmFlag = false;
            switch (BaseCanvas.menuSelection) {
                case 1:
                    enterGateMenu();
                    break;
                case 2:
                	BaseCanvas.confirmFlag = true;
                    mainMenu.openScoreList();
                    break;
                case 3:
                    mainMenu.openGameCenter();
                    break;
                case 4:
                    MenuLogic.openMoreGames();
                    break;
                case 5:
                    BaseCanvas.screenId = 21;
                    break;
                case 6:
                case 7:
                case 8:
                    openSubMenu(BaseCanvas.menuSelection - 2);
                    break;
                case 9:
                    DialogUtil.setActive(false);
                    BaseCanvas.screenId = 86;
                    break;
                case 10:
                    switch (BaseCanvas.menuMode) {
                        default:
                            break;
                        case 0:
                        case 3:
                            BaseCanvas.screenId = 0;
                            break;
                        case 1:
                            BaseCanvas.screenId = 22;
                            break;
                        case 2:
                            BaseCanvas.screenId = 0;
                            break;
                        case 4:
                            BaseCanvas.screenId = 28;
                            break;
                    }
                    break;
            }
            BaseCanvas.menuTimer = 0;
            animStep2 = 0;
        } else if (triggered != -1) {
            BaseCanvas.menuSelection = triggered;
        }
        PointerHandler.isTappedAt(100, 220 + (BaseCanvas.menuSelection - 1) * 45,
                splashImages[0].getWidth(), splashImages[0].getHeight() / itemEnabled.length, 3);
        int itemHeight = splashImages[0].getHeight();
        animTick++;
        // animTick alternates 0 and 1, which nudges the selection marker by one pixel.
        animTick %= 2;
        BallLayer.update();
        if (isKeyPressed(49184)) {
        	BaseCanvas.confirmFlag = false;
            switch (BaseCanvas.menuSelection) {
                case 1:
                    enterGateMenu();
                    break;
                case 2:
                	BaseCanvas.confirmFlag = true;
                    mainMenu.openScoreList();
                    break;
                case 3:
                    mainMenu.openGameCenter();
                    break;
                case 4:
                    MenuLogic.openMoreGames();
                    break;
                case 5:
                    BaseCanvas.screenId = 21;
                    break;
                case 6:
                case 7:
                case 8:
                    openSubMenu(BaseCanvas.menuSelection - 2);
                    break;
                case 9:
                    DialogUtil.setActive(false);
                    BaseCanvas.screenId = 86;
                    break;
                case 10:
                    switch (BaseCanvas.menuMode) {
                        default:
                            break;
                        case 0:
                        case 3:
                            BaseCanvas.screenId = 0;
                            break;
                        case 1:
                            BaseCanvas.screenId = 22;
                            break;
                        case 2:
                            menuLogic.refresh();
                            break;
                        case 4:
                            BaseCanvas.screenId = 28;
                            break;
                    }
                    break;
            }
            BaseCanvas.menuTimer = 0;
            animStep2 = 0;
        }
        if (isKeyPressed(5140)) {
            buttonSprites[10].setLoop(false);
            BaseCanvas.menuSelection--;
            if (BaseCanvas.menuSelection < 1) {
            	BaseCanvas.menuSelection = 1;
            }
            // menuSelection is 1-based. Moving up skips disabled entries and wraps to the last. At
            // least one entry must be enabled, or this loop never ends.
            while (!itemEnabled[BaseCanvas.menuSelection - 1]) {
                BaseCanvas.menuSelection--;
                if (BaseCanvas.menuSelection < 1) {
                	BaseCanvas.menuSelection = getMenuItems().length;
                }
            }
        } else if (isKeyPressed(10560)) {
            buttonSprites[10].setLoop(false);
            BaseCanvas.menuSelection++;
            if (BaseCanvas.menuSelection > getMenuItems().length) {
            	BaseCanvas.menuSelection = getMenuItems().length;
            }
            // Moving down skips disabled entries and wraps to the first, resetting menuScroll.
            while (!itemEnabled[BaseCanvas.menuSelection - 1]) {
                BaseCanvas.menuSelection++;
                if (BaseCanvas.menuSelection > getMenuItems().length) {
                	BaseCanvas.menuSelection = 1;
                	menuScroll = 0;
                }
            }
        }
    }

    private static void drawInfoScreen() {
        DrawUtil2.fillBackground(BaseCanvas.graphics, 0);
        DialogUtil.drawText(BaseCanvas.graphics, "请登陆网址：http://g.3g.qq.com/g/s?ai", 5, 20,
                16777215, 0, 0);
        DialogUtil.drawText(BaseCanvas.graphics, "d=g_cp_adverseries=AD_SERIES_ID", 5,
                20 + TextUtil.getLineHeight() + 5, 16777215, 0, 0);
        DialogUtil.drawSoftKey(BaseCanvas.graphics, null, "返回");
        // This key returns to screen 5 and hides the dialog.
        if (isKeyPressed(65536)) {
            BaseCanvas.screenId = 5;
            DialogUtil.setActive(false);
        }
    }
    
}
