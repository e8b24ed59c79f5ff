package main;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import unnamed.TextUtil;
import unnamed.DialogUtil;
import unnamed.SoundPlayer;
import unnamed.ImageLoader;
import unnamed.TileMap;

public final class GameMenu extends GameScreen {
    public static boolean[] sceneFlags = {true, false, false};

    private static int hudOffset;
    public static int screenWidth;
    public static int screenWidth2;
    public static int screenHeight;
    private static Callback mainMenu;
    public static BackgroundRenderer menuLogic;
    private static SoundPlayer bgmPlayer;
    private static String[] soundFileNames;
    private static int soundCount;
    public static SoundPlayer[] buttonSprites;
    public static EffectLayer effectLayer;
    public static DialogBox dialog;
    private static Image[] hitNumImages;
    private static Image[] splashImages;
    private static Image boxImage;
    private static Image fadeImageB;
    private static Image bannerImage;
    private static Image numberImage;
    private static Image[] tempImages;
    private static Image[] cachedImages;
    private static Image background;
    private static Image[] effectImages;
    static int animStep2;
    private static boolean loadFlag;
    static boolean dirty;
    private static int difficulty;
    public static int mouseX;
    public static int mouseY;
    public static int arrowCount;
    public static boolean isReady;
    private static DialogBox2 pendingPanel;
    private static int fadeTimer;
    private static boolean fadeOut;
    private static int countdownTicks;
    private boolean initialized;
    public static boolean soundOn;
    private static Vector eventQueue;
    private int loadState;
    private int loadFrame;
    private static Image loadingBackground;
    private static int retryCount;
    private static Vector effectList;
    private static Vector effectList2;
    private static int[][] dropItems;
    public static short[][][] mapLayers;
    private static short[][][] collisionLayers;
    private static short[][][] objectLayers;
    private static boolean hasBackground;
    private static boolean hasBattleReady;
    private static boolean isDialogOpen;
    private static DialogBox2 gateMenuLeft;
    private static DialogBox2 gateMenuRight;
    private static int lastScore;
    private static boolean advanceAfterWin;
    private int cursorX;
    private int cursorY;
    private int flyStartX;
    private int flyStartY;
    private int flyX;
    private int flyY;
    private int flyVelocityX;
    private int flyVelocityY;
    private int flyTargetX;
    private int flyTargetY;
    private int blinkFrame;
    private Image popupImage;
    private static int bossHp;
    private static int bossMaxHp;
    private static int scrollSpeed;
    private static boolean fpsCapped;
    private static DialogBox2 gameScreen;
    private static DialogBox2 optionButton;
    private static DialogBox2 endScreen;
    private Image[] frameImages;
    private static int phase;
    private static int dieTimer;
    private static int offsetY;
    private int animStep;
    private int animDelay;
    private int animLoops;
    private static Image[] bonusImages;
    private static DialogBox2 bonusButton;
    private DialogBox2 dialogButton;
    private static Actor2[] actors;
    private static int enemyCount;
    private boolean busy;
    private int[][] cardRects;
    private int[] cardOrder;
    public static int currentIndex;
    private int lastTick;
    private static int hoverIndex;
    static int flashTicks;
    static int hitStreak;
    static int missCount;
    static int bonusPoints;
    static boolean debugMode;
    private static Image[] fxImages;
    private static int maxTicks;
    private static boolean bannerScrolling;
    private static boolean bannerVisible;
    private static String[] bannerTexts;
    private static int[][] bannerSpeeds;
    private static int bannerIndex;
    private static int bannerX;
    private static int bannerY;
    private static int questProgress;
    private static int questGoal;
    private static int bannerHeight;
    private static int rewardExp;
    private static int guideStep;
    private static int menuTop;
    private static int difficulty2;
    private static Image hintImage;
    static boolean battleMode;
    private static String[] dialogLines;
    private static int animFrame;
    private static int dialogSpeaker;
    public static int animOffset;
    private static int menuPage;
    private static int[] skillLevels;
    private static int[] priceTable;
    private static int purchaseIndex;
    private static int sellIndex;
    private static int[] itemList;
    private static int inventorySize;
    private static Player2 itemShop;
    private static Player2 rightPanel;
    private static int iconScrollOffset;
    private static int[][] itemLayouts;
    private static int[] itemTextOffsets;
    private static int[] rewardTable;
    private static int[] bonusTable;
    private static int goldTotal;
    private static int bonusTotal;
    private static int escapedCount;
    private static int gridRow;
    private static int coinsEarned;
    private static int coinsSpent;
    private static int comboTimer;
    private static int dialogHeight;
    private static int blinkOffset;
    private static boolean blinkUp;
    private static int scrollOffset;
    private static int panelSlide;
    private static int popupHeight;
    private static int popupContentWidth;
    private static int ammo;
    private static boolean autoFire;
    private static int cursorX2;
    private static int cursorY2;
    public static SceneManager sceneManager;
    static int sceneCounter;
    private static int[] cachedLayout;
    private static int[][] comboTable;
    private static int[][] gameIconIds;
    private static Image[] menuIcons;
    static int cameraZoom;
    private boolean closing;
    private int musicState;
    public static boolean debugFlag;
    private Image aboutImage;
    private int bubbleFrame;
    private boolean bubbleVisible;
    private static byte dropChance;
    private static int fadeTarget;
    private static int animFrame2;
    private static boolean fadeFull;
    private static boolean fadeDone;
    public static boolean active;
    public static int cheatLevel;
    public static boolean dialogOpen;
    public static boolean dialogOpen2;
    public static String title;
    public static int dialogResult;
    private static int chainCount;
    private static int chainTimer;
    private static int multiplierLevel;
    private static int multiplierTimer;
    public static Image[] gameUiImages;
    private static Image[] iconImages;
    private static Image[] buttonImages;
    private static Image[] cursorImages;
    private static Image[] logoImages;
    static int menuAnimFrame;
    static boolean bossAlive;
    public static int[][] effectLevels;
    public static boolean menuFlag;
    private int frameTick;
    private static int[] achievementFlags;
    private static int achievementCount;
    public static boolean achievementUnlocked;
    public static int pendingOption;
    private static long lastNumberTime;
    private static long currentNumberTime;
    private static int[][] floatTextStates;
    private static String[] floatTexts;
    private static int lastFloatIndex;
    private static boolean unlockAll;
    private static int gridSize;
    private static Image[] pressImages;
    private static Image[] releaseImages;
    static boolean pendingRefresh;
    private int animTick;
    private static int focusMax;
    private boolean[] itemEnabled;
    private int menuScroll;
    private int scrollLimit;
    private Image backgroundImage;
    private static int selectedIndex;
    private static int stageBonus;
    private static int stageBest;
    private static String[] stageNames;
    private DialogBox2 cardPanel;
    private boolean cardFlipped;
    private String cardText;
    private String cardSubtitle;
    private byte cardType;
    private static int animTick2;
    public static boolean levelUpShown;
    private static byte levelUpWidth;
    private static byte levelUpStep;
    private static int levelUpOffset;
    private static Vector messageList;
    private static Vector effectList3;
    private static Image[] menuImages;
    private static Image[] buttonBgImages;
    private static int lastMenuPick;
    private static int aboutState;
    private static Image[] confirmImages;
    private static int[] pendingDeltas;

    static {
        hudOffset = 0;
        screenWidth = 0;
        screenWidth2 = 640;
        screenHeight = 360;
        soundFileNames = new String[]{"attacknull.wav", "attacksuper.wav", "blade1.wav", "Xing1.wav", "Xing2.wav",
                "Xing3.wav", "bomb.wav", "die.wav", "seal.wav", "point.wav", "menu.wav"};
        // soundCount sets the length of the player array, so adding a file name adds a player.
        soundCount = soundFileNames.length;
        hitNumImages = new Image[3];
        splashImages = new Image[7];
        loadFlag = false;
        dirty = false;
        difficulty = 0;
        mouseX = 0;
        mouseY = 0;
        arrowCount = 0;
        isReady = false;
        fadeTimer = 0;
        fadeOut = false;
        countdownTicks = 0;
        soundOn = true;
        eventQueue = new Vector<>(1, 1);
        retryCount = 0;
        effectList = new Vector<>(1, 1);
        effectList2 = new Vector<>(1, 1);
        hasBackground = false;
        hasBattleReady = true;
        isDialogOpen = true;
        lastScore = 0;
        advanceAfterWin = false;
        bossHp = 0;
        bossMaxHp = 0;
        scrollSpeed = 30;
        fpsCapped = true;
        phase = 0;
        dieTimer = 0;
        offsetY = 0;
        enemyCount = 0;
        currentIndex = 0;
        flashTicks = 0;
        hitStreak = 0;
        missCount = 0;
        bonusPoints = 0;
        debugMode = false;
        maxTicks = 30;
        bannerScrolling = false;
        bannerVisible = false;
        bannerIndex = 0;
        bannerX = 0;
        bannerY = 0;
        questProgress = 0;
        questGoal = 0;
        bannerHeight = 0;
        rewardExp = 0;
        guideStep = 0;
        menuTop = 0;
        difficulty2 = 2;
        battleMode = false;
        dialogLines = new String[10];
        animFrame = 0;
        dialogSpeaker = 0;
        animOffset = 0;
        menuPage = 0;
        skillLevels = new int[10];
        // Values are used as given.
        priceTable = new int[]{1, 5, 10, 20, 30};
        purchaseIndex = 0;
        sellIndex = 0;
        inventorySize = 0;
        iconScrollOffset = 0;
        // x, y, width, height of each item cell
        itemLayouts = new int[][]{
                {0, 0, 22, 11},
                {22, 0, 22, 11},
                {0, 11, 22, 11},
                {22, 11, 22, 11},
                {0, 22, 22, 11},
                {22, 22, 22, 11},
                {0, 33, 22, 11},
                {22, 33, 22, 11},
                {0, 44, 44, 11}};
        rewardTable = null;
        bonusTable = null;
        goldTotal = 0;
        bonusTotal = 0;
        escapedCount = 0;
        gridRow = 0;
        coinsEarned = 0;
        coinsSpent = 0;
        int[] comboItemMap = {0, 0, 0, 0, 2, 0, 0, 0, 0, 1, 0, 0, 2, 0, 0, 0,
                0, 2, 0, 0, 2, 0, 0, 0, 0, 3, 0, 0, 2, 0, 0, 0};
        comboTimer = 0;
        dialogHeight = 0;
        blinkOffset = 0;
        blinkUp = false;
        scrollOffset = 0;
        panelSlide = 0;
        popupHeight = 0;
        popupContentWidth = 0;
        ammo = 0;
        autoFire = false;
        cursorX2 = 0;
        cursorY2 = 0;
        comboTable = new int[][]{
                {2, 3, 4, -1, 6, 18, 19},
                {0, -1, 11, 13, -1, 3, 20, 12},
                {0, 3, 4, 7, 8, 10, 11, 12, 13, 14, 15, 16, 17, 20, 21, 22},
                {0, 3, 4, 7, 8, 10, 11, 12, 13, 14, 15, 16, 17, 20, 21, 22},
                {0, 3, 4, 20, 21, 25, 26, 11, 13},
                {0, 7, 11, 13, 15, 3},
                {2, 23, 24, 19}};
        // Only row 1 has entries. This table has seven rows, the same as comboTable.
        gameIconIds = new int[][]{{}, {0, 11}, {}, {}, {}, {}, {}};
        cameraZoom = 0;
        fadeTarget = 60;
        animFrame2 = 0;
        fadeFull = false;
        fadeDone = true;
        active = false;
        cheatLevel = 0;
        dialogOpen = false;
        dialogOpen2 = false;
        dialogResult = 0;
        chainCount = 0;
        chainTimer = 0;
        multiplierLevel = 0;
        multiplierTimer = 0;
        menuAnimFrame = 0;
        bossAlive = false;
        menuFlag = false;
        achievementFlags = null;
        achievementCount = 0;
        achievementUnlocked = false;
        pendingOption = -1;
        lastNumberTime = 0L;
        currentNumberTime = 0L;
        // Ten float-text slots with three ints of state each, paired one to one with floatTexts.
        floatTextStates = new int[10][3];
        floatTexts = new String[10];
        unlockAll = false;
        gridSize = 8;
        pendingRefresh = false;
        focusMax = 0;
        animTick2 = 0;
        levelUpShown = false;
        levelUpWidth = 50;
        levelUpStep = 0;
        levelUpOffset = 0;
        String[] elementNames = {"\u91d1", "\u6728", "\u6c34", "\u706b", "\u571f"};
        // Rows 0 to 4 each name one element index. Rows 5 and 6 list several indexes, and a value
        // may repeat.
        int[][] elementMaps = {{0}, {1}, {2}, {3}, {4}, {0, 2, 3, 4}, {0, 1, 0, 3, 4}};
        new Vector<>(1, 1);
        messageList = new Vector<>(1, 1);
        new Vector<>(1, 1);
        new Vector<>(1, 1);
        new Vector<>(1, 1);
        effectList3 = new Vector<>(1, 1);
        lastMenuPick = 0;
        aboutState = 0;
    }

    public GameMenu() {
        initialized = false;
        loadFrame = 0;
        cursorX = 0;
        cursorY = 0;
        flyStartX = 0;
        flyStartY = 0;
        flyX = 0;
        flyY = 0;
        flyVelocityX = 0;
        flyVelocityY = 0;
        flyTargetX = 0;
        flyTargetY = 0;
        blinkFrame = 0;
        animStep = 0;
        animDelay = 0;
        animLoops = 0;
        busy = false;
        cardRects = null;
        // Starts as the identity order over three cards.
        cardOrder = new int[]{0, 1, 2};
        lastTick = 0;
        String[] promoTexts = {"\u7cbe\u54c1\u6e38\u620f\u63a8\u8350", "\u300a\u5c11\u6797II\u300b",
                "\u300a\u60c5\u5251\u5929\u6daf\u300b"};
        closing = false;
        musicState = 0;
        frameTick = 0;
        animTick = 0;
        itemEnabled = new boolean[]{true, true, true, true, true, true, true, true, true, true};
        menuScroll = 0;
        scrollLimit = 0;
        cardFlipped = false;
        cardType = (byte) 0;
        int mode = 0;
        // This start screen is queued before the menu, renderer and sound objects exist. It must
        // not reach them while the constructor is still running.
        StartScreen startScreen = new StartScreen(cMIDlet.display, mode);
        eventQueue.addElement(startScreen);
        mainMenu = new Callback();
        menuLogic = new BackgroundRenderer();
        sceneManager = new SceneManager();
        effectLayer = new EffectLayer();
        dialog = new DialogBox();
        BackgroundRenderer.init();
        bgmPlayer = new SoundPlayer();
        // Background music loads with looping. Each effect sound loads with looping off; the flag
        // and the last argument are passed as given.
        bgmPlayer.load("gate.mid", true, 1);
        // One player per sound file, in soundFileNames order. Index i in buttonSprites plays
        // soundFileNames[i], so the two lists must keep the same order.
        buttonSprites = new SoundPlayer[soundCount];
        for (int i2 = 0; i2 < buttonSprites.length; i2++) {
            buttonSprites[i2] = new SoundPlayer();
            buttonSprites[i2].load(soundFileNames[i2], false, 2);
        }
    }

    public static void addTime(int i) {
        // Adds to hudOffset. A negative argument reduces it, and nothing bounds the sum.
        hudOffset += i;
    }

    public static void startFadeOut(int i) {
        // The int argument is unused. A fade-out always resets the timer to zero and sets
        // scrollOffset to -50.
        scrollOffset = -50;
        fadeOut = true;
        fadeTimer = 0;
        DialogUtil.setActive(false);
    }

    public static void setCountdown(int sec) {
        // Time is counted in ticks at 20 per second, so setCountdown(3) gives 60 ticks. The popup
        // shows countdownTicks / 20, so 59 ticks still reads as 2 seconds.
        countdownTicks = sec * 20;
    }

    private static void drawNeedArrowsPopup(Graphics g, int clipW, int clipH) {
        // The text is rebuilt and measured each frame, so the box width follows the number of
        // digits in arrowCount.
        if (isReady && !paused) {
            String txt = new StringBuffer().append("\u8fd8\u9700\u8981\u51fb\u4e2d").append(arrowCount).append("\u652f\u7bad").toString();
            int w = TextUtil.measureWidth(txt) + 10;
            // clipW serves as the horizontal center here: the box begins half its width to the
            // left of it.
            int x = (clipW - (w / 2)) - 1;
            int y2 = 45;
            int w2 = w + 2;
            // Height fits two text lines: the arrows-left line and the time-left line, plus
            // padding. The second line is drawn at lineHeight + 2 below the first.
            int h2 = TextUtil.lineHeight() + 8 + 2 + TextUtil.lineHeight() + 2;
            g.setClip(x, y2, w2, h2);
            // Outer fill becomes a 1-pixel border once the inner rectangle is painted over it in
            // black.
            g.setColor(2460584);
            g.fillRect(x, y2, w2, h2);
            g.setColor(0);
            g.fillRect(x + 1, y2 + 1, w2 - 2, h2 - 2);
            g.setColor(16777215);
            TextUtil.drawCenteredText(g, new StringBuffer().append("\u8fd8\u9700\u8981\u51fb\u4e2d").append(arrowCount).append("\u652f\u7bad").toString(), x + w2 / 2, y2 + 4, 17);
            TextUtil.drawCenteredText(g, new StringBuffer().append("\u5269\u4e0b\u65f6\u95f4").append(countdownTicks / 20).append("\u79d2").toString(), x + w2 / 2, y2 + TextUtil.lineHeight() + 2 + 4, 17);
            // One tick passes for each popup draw, so the countdown advances only while the popup
            // is visible, meaning ready and not paused. It is clamped at zero so it cannot go
            // below.
            countdownTicks--;
            if (countdownTicks < 0) {
                countdownTicks = 0;
            }
            // When time runs out, every flagged sprite in the two StoryScript ranges stops moving.
            // Then story 95 opens and is marked completed. Clearing isReady afterwards means this
            // block runs only once per countdown.
            if (countdownTicks <= 0) {
                for (int i = StoryScript.spriteStart; i < StoryScript.effectEnd; i++) {
                    Actor2 sp = sprites[i];
                    if (sp.flags[3]) {
                        sp.stopMoving();
                    }
                }
                for (int i2 = StoryScript.npcStart; i2 < StoryScript.npcEnd; i2++) {
                    Actor2 sp2 = sprites[i2];
                    if (sp2.flags[3]) {
                        sp2.stopMoving();
                    }
                }
                StoryScript.openStory(95, false);
                StoryScript.markCompleted(95);
                mouseY = 0;
                isReady = false;
            }
        }
    }

    private static void clearCachedScreens() {
        cachedImages = null;
        gateMenuLeft = null;
        gateMenuRight = null;
    }

    private static void loadGameImages() {
        // Both arrays are made new on every call. The null checks below therefore always pass, and
        // all gridSize images of each kind are loaded again.
        pressImages = new Image[gridSize];
        releaseImages = new Image[gridSize];
        for (int i = 0; i < pressImages.length; i++) {
            if (pressImages[i] == null) {
                pressImages[i] = ImageLoader.loadImage(new StringBuffer().append("/Point/jn").append(i).append(".png").toString());
            }
            if (releaseImages[i] == null) {
                releaseImages[i] = ImageLoader.loadImage(new StringBuffer().append("/PointRelease/r").append(i).append(".png").toString());
            }
        }
        // The hit-number images load only when their slot is empty. unloadAll clears these slots,
        // so the next load reads them back in.
        if (hitNumImages[0] == null) {
            hitNumImages[0] = ImageLoader.loadImage("/UI/hitnum1.png");
        }
        if (hitNumImages[1] == null) {
            hitNumImages[1] = ImageLoader.loadImage("/UI/hitnum2.png");
        }
        if (hitNumImages[2] == null) {
            hitNumImages[2] = ImageLoader.loadImage("/UI/hitnum3.png");
        }
        tickSprites();
    }

    private static void tickSprites() {
        // Walks order in strides of loadStep. Each pass reloads only cached screens that exist and
        // are not yet ready, so calling it again does no extra work.
        for (int i = 0; i < order.length; i += loadStep) {
            if (cachedScreens[order[i]] != null && !cachedScreens[order[i]].ready) {
                cachedScreens[order[i]].reload();
            }
        }
    }

    /**
     * keepCached true keeps the cached screens and clears only the effect layer. false unloads
     * every cached screen that is not null. Either way, images, the image cache and the tile map
     * are released before asking for GC.
     */
    private static void unloadAll(boolean keepCached) {
        tempImages = null;
        for (int i = 0; i < hitNumImages.length; i++) {
            hitNumImages[i] = null;
        }
        for (int i2 = 0; i2 < splashImages.length; i2++) {
            splashImages[i2] = null;
        }
        releaseSplash();
        numberImage = null;
        if (!keepCached) {
            for (int i3 = 0; i3 < cachedScreens.length; i3++) {
                if (cachedScreens[i3] != null) {
                    cachedScreens[i3].unload();
                }
            }
        } else {
            EffectLayer.clear();
        }
        imageCache.unload();
        TileMap.release();
        System.gc();
    }

    public final void gameLoop() {
        Thread.yield();
        // The box and banner images load only when runState is 1 as the loop starts. A load
        // failure is swallowed and both images may stay null, so anything drawing them must allow
        // for null.
        if (runState == 1) {
            try {
                boxImage = Image.createImage("/box.png");
                bannerImage = Image.createImage("/king86.png");
            } catch (Exception e) {
            }
        }
        // Runs until runState becomes 0. While suspended, the body skips update, repaint and the
        // frame wait, and only yields on each pass.
        while (runState != 0) {
            Thread.yield();
            if (!suspended) {
                // frozenTicks counts down one per active frame and stops at zero. It never goes
                // negative here.
                if (frozenTicks > 0) {
                    frozenTicks--;
                }
                // Taken before update and repaint, so the 80 ms budget covers the frame's own
                // work. A frame that took 30 ms waits only about 50 ms more.
                frameStartTime = System.currentTimeMillis();
                mainMenu.update();
                GameCanvas.repaintGame();
                if (!skipSleep) {
                    // hold each frame to about 80 ms
                    long elapsed;
                    do {
                        Thread.yield();
                        elapsed = System.currentTimeMillis() - frameStartTime;
                    } while (elapsed < 80L && elapsed > 0L);
                }
            }
        }
        // Runs only after the loop ends. Music stops before the MIDlet is destroyed.
        bgmPlayer.stop();
        cMIDlet.instance.destroyApp(true);
    }
}
