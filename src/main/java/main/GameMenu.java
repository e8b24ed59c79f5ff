package main;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import unnamed.TextUtil;
import unnamed.DialogUtil;

import unnamed.SoundPlayer;
import unnamed.ImageLoader;
import unnamed.TileMap;
import unnamed.Map;
import unnamed.Stage;
import unnamed.ItemData;
import unnamed.PointerHandler;
import unnamed.Transitions;
import unnamed.BallLayer;
import unnamed.DrawUtil;
import unnamed.DrawUtil2;
import unnamed.Flags;
import unnamed.SkillStore;
import unnamed.LevelTable;
import unnamed.MagicData;
import unnamed.Chance;
import unnamed.Attributes;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import java.io.IOException;

public final class GameMenu extends GameScreen {
    public static boolean[] roleUnlocked = {true, false, false};
    private static int stageScore;
    public static int screenWidth;
    public static int screenHeight;
    private static Callback platformOverlay;
    public static BackgroundRenderer menuLogic;
    private static SoundPlayer bgmPlayer;
    private static String[] soundFileNames;
    private static int soundCount;
    public static SoundPlayer[] soundEffects;
    public static EffectLayer effectLayer;
    public static DialogBox dialog;
    private static Image[] hitNumImages;
    private static Image[] splashImages;
    private static Image boxImage;
    private static Image fadeImageB;
    private static Image bannerImage;
    private static Image numberImage;
    private static Image[] chapterMenuImages;
    private static Image[] gateMenuImages;
    private static Image background;
    private static Image[] chapterGateImages;
    static int saveMenuStep;
    private static boolean keySequenceActive;
    static boolean dirty;
    private static int difficulty;
    public static int unlockedDifficulty;
    public static int mouseY;
    public static int arrowCount;
    public static boolean arrowTaskActive;
    private static MenuButton infoPanel;
    private static int infoItemId;
    private static boolean fadeOut;
    private static int countdownTicks;
    public static boolean soundOn;
    private static Vector eventQueue;
    private int loadState;
    private int loadFrame = 0;
    private static Image loadingBackground;
    private static int retryCount;
    private static Vector floatingTexts;
    private static Vector pickupLabels;
    private static int[][] dropItems;
    public static short[][][] mapLayers;
    private static short[][][] shownStars;
    private static short[][][] starThresholds;
    private static boolean starCheckPending;
    private static boolean unlockCheckPending;
    private static boolean flyApartActive;
    private static MenuButton starSprite;
    private static MenuButton unlockSprite;
    private static int selectedGate;
    private static boolean advanceAfterWin;
    private int starX = 0;
    private int starY = 0;
    private int flyUpperX = 0;
    private int flyUpperY = 0;
    private int flyLowerX = 0;
    private int flyLowerY = 0;
    private int flyVelocityX = 0;
    private int flyVelocityY = 0;
    private int unlockSpriteX = 0;
    private int unlockSpriteY = 0;
    private int gateCursorShake = 0;
    private Image popupImage;
    private static int selectedChapter;
    private static int bossMaxHp;
    private static int chapterListSpeed;
    private static boolean chapterListMovingDown;
    private static MenuButton winTopSprite;
    private static MenuButton winScoreSprite;
    private static MenuButton winBottomSprite;
    private Image[] winPanelImages;
    private static int phase;
    private static int dieTimer;
    private static int panelOffsetY = 0;
    private int shownScore = 0;
    private int countDigit = 0;
    private int countPause = 0;
    private static Image[] diePanelImages;
    private static MenuButton dieSprite;
    private MenuButton levelStartSprite;
    private static Actor2[] introActors;
    private static int introStep;
    private boolean busy;
    private int[][] cardRects = null;
    private int[] cardOrder;
    public static int roleIndex;
    private int roleTextScroll;
    private static int menuScreen;
    static int tooltipX;
    static int tooltipY;
    static int tooltipMapId;
    static int tooltipState;
    static boolean tooltipShown;
    private static Image[] fxImages;
    private static int tooltipWidth;
    private static boolean bannerScrolling;
    private static boolean bannerVisible = false;
    private static String[] bannerTexts;
    private static int[][] bannerSpeeds;
    private static int bannerIndex;
    private static int bannerX;
    private static int bannerY;
    private static int bannerAnchorX;
    private static int bannerAnchorY;
    private static int bannerHeight;
    private static int bannerScroll;
    private static int bannerPhase;
    private static int bannerPauseTicks;
    private static int bannerEntrySize;
    private static Image hintImage;
    static boolean noticeShown;
    private static String[] hintQueue;
    private static int menuCursor;
    private static int dialogSpeaker;
    public static int pageState;
    private static int taskListTop = 0;
    private static int[] learnedSkills;
    private static int[] skillRowLevels;
    private static int skillColumn;
    private static int skillRow;
    private static int[] itemList;
    private static int materialSlot;
    private static Player2 previewPlayer;
    private static Player2 previewGear;
    private static int iconScrollOffset = 0;
    private static int[][] statIconRegions;
    private static int[] taskTextOffsets;
    private static int[] rewardTable;
    private static int[] bonusTable;
    private static int goldTotal;
    private static int bonusTotal;
    private static int gridColumn;
    private static int gridRow;
    private static int gridScrollRow;
    private static int equipSlot;
    private static int comboTimer;
    private static int dialogHeight;
    private static int cursorBob;
    private static boolean cursorBobRising;
    private static int scrollOffset;
    private static int panelSlide;
    private static int popupHeight;
    private static int tipWidth;
    private static int tipHeight;
    private static boolean tipMeasured;
    private static int listCursor;
    private static int listRowSpacing;
    public static SceneManager sceneManager;
    static int sceneCounter;
    private static int[] entryWidths;
    private static int[][] menuIconIds;
    private static int[][] gameIconIds;
    private static Image[] menuIcons;
    static int selectedSlot;
    private boolean loadMode = false;
    private int musicState;
    public static boolean sceneUnlockedNotice;
    private Image aboutImage;
    private int bubbleFrame;
    private boolean inGame;
    private static byte infoPageId;
    private static int fadeTarget;
    private static int fadeBarHeight;
    private static boolean fadeFull;
    private static boolean fadeDone;
    public static boolean transitionActive = false;
    public static int transitionMode;
    public static boolean dialogOpen;
    public static boolean promptOpen;
    public static String title;
    public static int dialogResult;
    private static int chainCount;
    private static int chainTimer;
    private static int multiplierLevel;
    private static int multiplierTimer;
    public static Image[] gameUiImages;
    private static Image[] skillImages;
    private static Image[] heroHeadImages;
    private static Image[] enemyImages;
    private static Image[] hudImages;
    static int pulseCount;
    static boolean pulseFalling;
    public static int[][] skillButtons;
    public static boolean menuFlag;
    private int frameTick;
    private static int[] keySequence;
    private static int keySequenceSlot;
    public static boolean keySequenceListening;
    public static int pendingOption;
    private static long lastKeyTime;
    private static long currentKeyTime;
    private static int[][] floatTextStates;
    private static String[] floatTexts;
    private static int lastFloatIndex;
    private static boolean unlockAll;
    private static int pointImageCount;
    private static Image[] pressImages;
    private static Image[] releaseImages;
    static boolean pendingRefresh;
    private int animTick;
    private static int splashY;
    private boolean[] itemEnabled;
    private int menuScroll;
    private int exitStep;
    private Image backgroundImage;
    private static int dialogFileId;
    private static int dialogLineIndex;
    private static int dialogKind;
    private static String[] dialogFileLines;
    private MenuButton portraitPanel;
    private boolean portraitReady;
    private String speakerName;
    private String speechText;
    private byte speakerSide;
    private static int chapterListOffsetY;
    public static boolean levelUpShown;
    private static byte levelUpWidth;
    private static byte levelUpStep;
    private static int levelUpOffset;
    private static Vector messageList;
    private static Vector circleEffects;
    private static Image[] menuImages;
    private static Image[] littleGateUiImages;
    private static int lastMenuPick;
    private static int pauseMenuPage;
    private static Image[] skillStoreImages;
    private static int[] pendingDeltas;
    public static int menuIndex;
    public static int modeValue;
    public static boolean optionFlag;
    private int arrowBob = 0;
    static int levelValue;
    private int musicPromptStep;
    private int loadProgress;
    public static boolean cardsReady;
    public static int hintValue;
    public static boolean exitFlag;
    public static boolean confirmPending;
    public static int confirmResult;
    static int saveSlot;
    public static int[][] levelTable;
    public static boolean gameOverFlag;
    public static boolean optionsFlag;
    public static int infoPage;
    static boolean fadeFlag;
    private static int frame;
    public static boolean questFlag;
    public static boolean flagM;
    public static int bestStarTotal;
    public static short[][][] levelStars;
    static int menuCounter;
    public static int pendingStoryRow;
    private static int popupFrame;
    private static int dialogAnimOffset;
    private static int dialogWidth;
    private static final int MENU_DIALOG_TASKS = 6;
    private static final int MENU_DIALOG_SETTINGS = 7;
    private static final String MENU_TASK_FINISH = "<\u5b8c\u6210>";
    private static final String MENU_TASK_NONE = "\u65e0\u4efb\u52a1";
    private static final int UP_KEYS = 1028;
    private static final int DOWN_KEYS = 2304;
    public static int canvasSize;
    public static int dialogOption;
    private static int panelWidth;
    private static int panelHeight;
    private static int popupWidth;
    private static boolean popupMeasured;
    public static int applyEffect;
    private static int menuPhase;
    private static int saveCheckpoint;
    private static boolean infoPanelOpen;
    static int lastEvent;
    static boolean flagP;
    private int unlockNoticeTick;
    public static boolean levelUpActive;


    static {
        stageScore = 0;
        bestStarTotal = 0;
        screenWidth = 640;
        screenHeight = 360;
        soundFileNames = new String[]{"attacknull.wav", "attacksuper.wav", "blade1.wav", "Xing1.wav", "Xing2.wav",
                "Xing3.wav", "bomb.wav", "die.wav", "seal.wav", "point.wav", "menu.wav"};
        // soundCount sets the length of the player array, so adding a file name adds a player.
        soundCount = soundFileNames.length;
        hitNumImages = new Image[3];
        splashImages = new Image[7];
        keySequenceActive = false;
        dirty = false;
        difficulty = 0;
        unlockedDifficulty = 0;
        mouseY = 0;
        arrowCount = 0;
        arrowTaskActive = false;
        infoItemId = 0;
        fadeOut = false;
        countdownTicks = 0;
        soundOn = true;
        eventQueue = new Vector<>(1, 1);
        retryCount = 0;
        floatingTexts = new Vector<>(1, 1);
        pickupLabels = new Vector<>(1, 1);
        starCheckPending = false;
        unlockCheckPending = true;
        flyApartActive = true;
        selectedGate = 0;
        advanceAfterWin = false;
        selectedChapter = 0;
        bossMaxHp = 0;
        chapterListSpeed = 30;
        chapterListMovingDown = true;
        phase = 0;
        dieTimer = 0;
        panelOffsetY = 0;
        introStep = 0;
        roleIndex = 0;
        tooltipX = 0;
        tooltipY = 0;
        tooltipMapId = 0;
        tooltipState = 0;
        tooltipShown = false;
        tooltipWidth = 30;
        bannerScrolling = false;
        bannerVisible = false;
        bannerIndex = 0;
        bannerX = 0;
        bannerY = 0;
        bannerAnchorX = 0;
        bannerAnchorY = 0;
        bannerHeight = 0;
        bannerScroll = 0;
        bannerPhase = 0;
        bannerPauseTicks = 0;
        bannerEntrySize = 2;
        noticeShown = false;
        hintQueue = new String[10];
        menuCursor = 0;
        dialogSpeaker = 0;
        pageState = 0;
        taskListTop = 0;
        learnedSkills = new int[10];
        skillRowLevels = new int[]{1, 5, 10, 20, 30};
        skillColumn = 0;
        skillRow = 0;
        materialSlot = 0;
        iconScrollOffset = 0;
        // x, y, width, height of each item cell
        statIconRegions = new int[][]{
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
        gridColumn = 0;
        gridRow = 0;
        gridScrollRow = 0;
        equipSlot = 0;
        int[] comboItemMap = {0, 0, 0, 0, 2, 0, 0, 0, 0, 1, 0, 0, 2, 0, 0, 0,
                0, 2, 0, 0, 2, 0, 0, 0, 0, 3, 0, 0, 2, 0, 0, 0};
        comboTimer = 0;
        dialogHeight = 0;
        cursorBob = 0;
        cursorBobRising = false;
        scrollOffset = 0;
        panelSlide = 0;
        popupHeight = 0;
        tipWidth = 0;
        tipHeight = 0;
        tipMeasured = false;
        listCursor = 0;
        listRowSpacing = 0;
        menuIconIds = new int[][]{
                {2, 3, 4, -1, 6, 18, 19},
                {0, -1, 11, 13, -1, 3, 20, 12},
                {0, 3, 4, 7, 8, 10, 11, 12, 13, 14, 15, 16, 17, 20, 21, 22},
                {0, 3, 4, 7, 8, 10, 11, 12, 13, 14, 15, 16, 17, 20, 21, 22},
                {0, 3, 4, 20, 21, 25, 26, 11, 13},
                {0, 7, 11, 13, 15, 3},
                {2, 23, 24, 19}};
        // Only row 1 has entries. This table has seven rows, the same as menuIconIds.
        gameIconIds = new int[][]{{}, {0, 11}, {}, {}, {}, {}, {}};
        selectedSlot = 0;
        fadeTarget = 60;
        fadeBarHeight = 0;
        fadeFull = false;
        fadeDone = true;
        transitionActive = false;
        transitionMode = 0;
        dialogOpen = false;
        promptOpen = false;
        dialogResult = 0;
        chainCount = 0;
        chainTimer = 0;
        multiplierLevel = 0;
        multiplierTimer = 0;
        pulseCount = 0;
        pulseFalling = false;
        menuFlag = false;
        keySequence = null;
        keySequenceSlot = 0;
        keySequenceListening = false;
        pendingOption = -1;
        lastKeyTime = 0L;
        currentKeyTime = 0L;
        // Ten float-text slots with three ints of state each, paired one to one with floatTexts.
        floatTextStates = new int[10][3];
        floatTexts = new String[10];
        unlockAll = false;
        pointImageCount = 8;
        pendingRefresh = false;
        splashY = 0;
        chapterListOffsetY = 0;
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
        circleEffects = new Vector<>(1, 1);
        lastMenuPick = 0;
        pauseMenuPage = 0;
    }


    public GameMenu() {
        initialized = false;
        loadFrame = 0;
        starX = 0;
        starY = 0;
        flyUpperX = 0;
        flyUpperY = 0;
        flyLowerX = 0;
        flyLowerY = 0;
        flyVelocityX = 0;
        flyVelocityY = 0;
        unlockSpriteX = 0;
        unlockSpriteY = 0;
        gateCursorShake = 0;
        shownScore = 0;
        countDigit = 0;
        countPause = 0;
        busy = false;
        cardRects = null;
        // Starts as the identity order over three cards.
        cardOrder = new int[]{0, 1, 2};
        roleTextScroll = 0;
        String[] promoTexts = {"\u7cbe\u54c1\u6e38\u620f\u63a8\u8350", "\u300a\u5c11\u6797II\u300b",
                "\u300a\u60c5\u5251\u5929\u6daf\u300b"};
        loadMode = false;
        musicState = 0;
        frameTick = 0;
        animTick = 0;
        itemEnabled = new boolean[]{true, true, true, true, true, true, true, true, true, true};
        menuScroll = 0;
        exitStep = 0;
        portraitReady = false;
        speakerSide = (byte) 0;
        int mode = 0;
        // This start screen is queued before the menu, renderer and sound objects exist. It must
        // not reach them while the constructor is still running.
        Indexed startScreen = new Indexed(this, mode);
        eventQueue.addElement(startScreen);
        platformOverlay = new Callback();
        menuLogic = new BackgroundRenderer();
        sceneManager = new SceneManager();
        effectLayer = new EffectLayer();
        dialog = new DialogBox();
        BackgroundRenderer.init();
        bgmPlayer = new SoundPlayer();
        // Background music loads with looping. Each effect sound loads with looping off.
        bgmPlayer.load("gate.mid", true, 1);
        // One player per sound file, in soundFileNames order. Index i in soundEffects plays
        // soundFileNames[i], so the two lists must keep the same order.
        soundEffects = new SoundPlayer[soundCount];
        for (int i = 0; i < soundEffects.length; i++) {
            soundEffects[i] = new SoundPlayer();
            soundEffects[i].load(soundFileNames[i], false, 2);
        }
    }


    public static void addScore(int points) {
        // Adds to stageScore. A negative argument reduces it, and nothing bounds the sum.
        stageScore += points;
    }


    /**
     * Ends the pause that holds the stage loader in its state 6.
     */
    private static void resumeGame() {
        paused = false;
    }


    /**
     * The in-game menu holds every game key query false while it is active.
     */
    private static void setInMenu(boolean menuActive) {
        inMenu = menuActive;
    }


    /**
     * The hero's hp ran out in normal play: the death sequence starts, and its end opens the
     * revive offer and then the fail screen.
     */
    private static void onPlayerDefeated() {
        GameScreen.actors[0].changeState(0, 1);
    }


    /**
     * The popup shows the last message until it is confirmed.
     */
    private static void drawMessagePopup() {
        if (drawMessage(title, 0)) {
            GameScreen.popupOpen = false;
        }
    }


    public static void startFadeOut(int ignored) {
        // The int argument is unused. A fade-out always resets the timer to zero and sets
        // scrollOffset to -50.
        scrollOffset = -50;
        fadeOut = true;
        infoItemId = 0;
        DialogUtil.setTextMode(false);
    }


    public static void setCountdown(int sec) {
        // Time is counted in ticks at 20 per second, so setCountdown(3) gives 60 ticks. The popup
        // shows countdownTicks / 20, so 59 ticks still reads as 2 seconds.
        countdownTicks = sec * 20;
    }


    private static void drawNeedArrowsPopup(Graphics g, int centerX, int top) {
        // The text is rebuilt and measured each frame, so the box width follows the number of
        // digits in arrowCount.
        if (arrowTaskActive && !paused) {
            String text = new StringBuffer().append("\u8fd8\u9700\u8981\u51fb\u4e2d").append(arrowCount).append("\u652f\u7bad").toString();
            int textW = TextUtil.stringWidth(text) + 10;
            // The box begins half its width to the left of centerX. top is not used: the box is
            // always drawn at y 45.
            int x = (centerX - (textW / 2)) - 1;
            int y = 45;
            int boxW = textW + 2;
            // Height fits two text lines: the arrows-left line and the time-left line, plus
            // padding. The second line is drawn at lineHeight + 2 below the first.
            int boxH = TextUtil.getLineHeight() + 8 + 2 + TextUtil.getLineHeight() + 2;
            g.setClip(x, y, boxW, boxH);
            // Outer fill becomes a 1-pixel border once the inner rectangle is painted over it in
            // black.
            g.setColor(2460584);
            g.fillRect(x, y, boxW, boxH);
            g.setColor(0);
            g.fillRect(x + 1, y + 1, boxW - 2, boxH - 2);
            g.setColor(16777215);
            TextUtil.drawString(g, new StringBuffer().append("\u8fd8\u9700\u8981\u51fb\u4e2d").append(arrowCount).append("\u652f\u7bad").toString(), x + boxW / 2, y + 4, 17);
            TextUtil.drawString(g, new StringBuffer().append("\u5269\u4e0b\u65f6\u95f4").append(countdownTicks / 20).append("\u79d2").toString(), x + boxW / 2, y + TextUtil.getLineHeight() + 2 + 4, 17);
            // One tick passes for each popup draw, so the countdown advances only while the popup
            // is visible, meaning ready and not paused. It is clamped at zero so it cannot go
            // below.
            countdownTicks--;
            if (countdownTicks < 0) {
                countdownTicks = 0;
            }
            // When time runs out, every flagged sprite in the two StoryScript ranges stops moving.
            // Then story 95 opens and is marked completed. Clearing arrowTaskActive afterwards means this
            // block runs only once per countdown.
            if (countdownTicks <= 0) {
                for (int i = StoryScript.bScriptStart; i < StoryScript.bScriptEnd; i++) {
                    Actor2 actor = actors[i];
                    if (actor.boolFlags[3]) {
                        actor.freeSlot();
                    }
                }
                for (int i = StoryScript.npcStart; i < StoryScript.npcEnd; i++) {
                    Actor2 actor = actors[i];
                    if (actor.boolFlags[3]) {
                        actor.freeSlot();
                    }
                }
                StoryScript.openStory(95, false);
                StoryScript.markCompleted(95);
                mouseY = 0;
                arrowTaskActive = false;
            }
        }
    }


    private static void clearGateMenu() {
        gateMenuImages = null;
        starSprite = null;
        unlockSprite = null;
    }


    private static void loadGameImages() {
        // Both arrays are made new on every call. The null checks below therefore always pass, and
        // all pointImageCount images of each kind are loaded again.
        pressImages = new Image[pointImageCount];
        releaseImages = new Image[pointImageCount];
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
        reloadAnimations();
    }


    private static void reloadAnimations() {
        // Walks the actor records in loadedData. Each pass reloads only the type animations that exist and
        // are not yet ready, so calling it again does no extra work.
        for (int i = 0; i < loadedData.length; i += blockSize) {
            if (animations[loadedData[i]] != null && !animations[loadedData[i]].ready) {
                animations[loadedData[i]].load();
            }
        }
    }


    /**
     * keepCached true keeps the cached screens and clears only the effect layer. false unloads
     * every cached screen that is not null. Either way, images, the image cache and the tile map
     * are released before asking for GC.
     */
    private static void unloadAll(boolean keepCached) {
        chapterMenuImages = null;
        for (int i = 0; i < hitNumImages.length; i++) {
            hitNumImages[i] = null;
        }
        for (int i = 0; i < splashImages.length; i++) {
            splashImages[i] = null;
        }
        releaseSplash();
        numberImage = null;
        if (!keepCached) {
            for (int i = 0; i < animations.length; i++) {
                if (animations[i] != null) {
                    animations[i].unload();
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
        // The box and banner images load only when the splash (screen state 1) shows as the loop
        // starts. A load failure is swallowed and both images may stay null, so anything drawing
        // them must allow for null.
        if (GameScreen.screenState == 1) {
            try {
                boxImage = Image.createImage("/box.png");
                bannerImage = Image.createImage("/king86.png");
            } catch (Exception e) {
            }
        }
        // Runs until the screen state becomes 0 (quit). While suspended, the body skips update,
        // repaint and the frame wait, and only yields on each pass.
        while (GameScreen.screenState != 0) {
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
                platformOverlay.update();
                GameCanvas.repaintGame();
                if (!skipSleep) {
                    // hold each frame to about 80 ms
                    long elapsed;
                    do {
                        Thread.yield();
                        elapsed = System.currentTimeMillis() - frameStartTime;
                    } while (elapsed < 80L && elapsed >= 0L);
                }
            }
        }
        // Runs only after the loop ends. Music stops before the MIDlet is destroyed.
        bgmPlayer.stop();
        cMIDlet.instance.destroyApp(true);
    }


    public final void drawFrame(Graphics g) {
        DialogBox.prepare(g);
        // frame advances by 10 on every draw call, whatever state is active.
        frame += 10;
        // Only queue entries with value 0 draw a frame. Each such entry draws it again.
        for (int i = 0; i < eventQueue.size(); i++) {
            switch (((Indexed) eventQueue.elementAt(i)).value) {
                case 0:
                    GameScreen.screenGraphics = g;
                    DrawUtil2.setClip(g, 0, 0, screenWidth, screenHeight);
                    g.setFont(TextUtil.getFont());
                    try {
                        // Nothing is drawn while the background renderer is busy or the main menu
                        // runner is active, but pending keys are still cleared below.
                        if (!BackgroundRenderer.isBusy() && !platformOverlay.isActive()) {
                            states: switch (GameScreen.screenState) {

                                case 1:
                                    switch (GameScreen.subState) {
                                        case 0:
                                            // After 20 frames of the first splash the music
                                            // prompt, state 8, follows.
                                            if (++GameScreen.stateTimer >= 20) {
                                                GameScreen.screenState = 8;
                                                GameScreen.stateTimer = 0;
                                                saveMenuStep = 0;
                                                break;
                                            }
                                            g.setColor(0xffffff);
                                            g.fillRect(0, 0, screenWidth, screenHeight);
                                            if (fadeImageB != null) {
                                                g.drawImage(fadeImageB, screenWidth >> 1, screenHeight >> 1, 3);
                                            }
                                            break;

                                        case 1:
                                            switch (musicPromptStep) {
                                                case 0:
                                                    g.setColor(0);
                                                    g.fillRect(0, 0, screenWidth, screenHeight);
                                                    DialogUtil.drawText(g, "\u5173\u95ed\u97f3\u4e50\u6e38\u620f\u66f4\u52a0\u6d41\u7545", -1, screenHeight - (TextUtil.getLineHeight() + 2) * 3, 0xffe45f, 0, 20);
                                                    DialogUtil.drawText(g, "\u662f\u5426\u5f00\u542f\u97f3\u4e50\uff1f", -1, screenHeight - ((TextUtil.getLineHeight() + 2) << 1), 0xffe45f, 0, 20);
                                                    DialogUtil.drawSoftKeys(g, "\u662f", "\u5426");
                                                    // Bit 0x8000 enables sound and 0x10000 disables it.
                                                    // Both are the same masks passed to isKeyPressed
                                                    // elsewhere for the two soft keys.
                                                    if ((GameScreen.keyState & 0x8000) != 0)
                                                    {
                                                        GameScreen.soundOn = true;
                                                        musicPromptStep = 1;
                                                    } else
                                                    if ((GameScreen.keyState & 0x10000) != 0)
                                                    {
                                                        GameScreen.soundOn = false;
                                                        musicPromptStep = 1;
                                                    }
                                                    break;

                                                default:
                                                    // Each splash page lasts 20 frames: the image for
                                                    // frames 1–19, a plain white screen for frames
                                                    // 20–39, then state 6.
                                                    if (++GameScreen.stateTimer < 20) {
                                                        g.setColor(0xffffff);
                                                        g.fillRect(0, 0, screenWidth, screenHeight);
                                                        if (boxImage != null) {
                                                            g.drawImage(boxImage, screenWidth >> 1, screenHeight >> 1, 3);
                                                        }
                                                    } else
                                                    if (GameScreen.stateTimer < 40) {
                                                        g.setColor(0xffffff);
                                                        g.fillRect(0, 0, screenWidth, screenHeight);
                                                    } else {
                                                        GameScreen.screenState = 6;
                                                        GameScreen.stateTimer = 0;
                                                        saveMenuStep = 0;
                                                    }
                                                    break;

                                                case 1:
                                                    break;
                                            }
                                            break;

                                        case 2:
                                        case 3:
                                            // These sub-states show an orange page with one image
                                            // for 20 frames, then a white page with a second
                                            // image, then go to state 8.
                                            if (++GameScreen.stateTimer < 20) {
                                                g.setColor(0xff9100);
                                                g.fillRect(0, 0, screenWidth, screenHeight);
                                                if (boxImage != null) {
                                                    g.drawImage(boxImage, screenWidth >> 1, screenHeight >> 1, 3);
                                                }
                                            } else
                                            if (GameScreen.stateTimer < 40) {
                                                g.setColor(0xffffff);
                                                g.fillRect(0, 0, screenWidth, screenHeight);
                                                if (fadeImageB != null) {
                                                    g.drawImage(fadeImageB, screenWidth >> 1, screenHeight >> 1, 3);
                                                }
                                            } else {
                                                GameScreen.screenState = 8;
                                                GameScreen.stateTimer = 0;
                                                saveMenuStep = 0;
                                            }
                                            break;

                                        case 4:
                                            if (++GameScreen.stateTimer < 20) {
                                                g.setColor(0xffffff);
                                                g.fillRect(0, 0, screenWidth, screenHeight);
                                                if (boxImage != null) {
                                                    g.drawImage(boxImage, screenWidth >> 1, screenHeight >> 1, 3);
                                                }
                                            } else
                                            if (GameScreen.stateTimer < 40) {
                                                g.setColor(0xffffff);
                                                g.fillRect(0, 0, screenWidth, screenHeight);
                                                if (fadeImageB != null) {
                                                    g.drawImage(fadeImageB, screenWidth >> 1, screenHeight >> 1, 3);
                                                }
                                            } else {
                                                GameScreen.screenState = 8;
                                                GameScreen.stateTimer = 0;
                                                saveMenuStep = 0;
                                            }
                                            break;
                                    }
                                    BallLayer.loadLevel(0);
                                    break;

                                case 2:
                                    runLoadStep();
                                    break;

                                case 4:
                                    // introStep steps through an animation and then one frame
                                    // each of black, white, red and black. After that the introActors
                                    // are released and the main menu is shown.
                                    switch (introStep) {
                                        case 0:
                                            introActors = new Actor2[1];
                                            introActors[0] = new Player2();
                                            introActors[0].reset();
                                            introActors[0].init((short) 61);
                                            introActors[0].animation.start();
                                            introActors[0].setStateWithReset(0, false);
                                            introStep = 1;
                                            break;

                                        case 1:
                                            DrawUtil.fillRect(g, 0, 0, screenWidth, screenHeight, 0);
                                            introActors[0].animation.draw(screenWidth / 2, screenHeight / 2, introActors[0].boolFlags[0], introActors[0].boolFlags[1], introActors[0].frameId);
                                            introActors[0].advanceFrame(false);
                                            // The screen stays in this step until the actor's
                                            // animation reports it has finished.
                                            if (introActors[0].isFinished()) {
                                                introStep = 2;
                                            }
                                            break;

                                        case 2:
                                            DrawUtil.fillRect(g, 0, 0, screenWidth, screenHeight, 0xffffff);
                                            introStep = 3;
                                            break;

                                        case 3:
                                            DrawUtil.fillRect(g, 0, 0, screenWidth, screenHeight, 0xff0000);
                                            introStep = 4;
                                            break;

                                        case 4:
                                            DrawUtil.fillRect(g, 0, 0, screenWidth, screenHeight, 0);
                                            introStep = 5;
                                            break;

                                        case 5:
                                            introActors = null;
                                            introStep = 0;
                                            initSplash();
                                            break;
                                    }
                                    BallLayer.update();
                                    break;

                                case 5:
                                    updateMenu();
                                    break;

                                case 6: {
                                    DrawUtil2.fillScreen(g, 0);
                                    g.drawImage(splashImages[1], 0, 0, 20);
                                    // loading runs in steps of 10%, each step doing part of the work
                                    switch (loadProgress) {
                                        case 0:
                                            MainState.init();
                                            MainState.loadSlot(0);
                                            initLevelData();
                                            initIndicators();
                                            initMenu();
                                            // The splash images are released before loading game
                                            // resources, and gc is requested to free memory for
                                            // them.
                                            bannerImage = null;
                                            boxImage = null;
                                            fadeImageB = null;
                                            System.gc();
                                            MainState.loadResources();
                                            MainState.start();
                                            Stage.load();
                                            break;

                                        case 80:
                                            TileMap.createBuffer();
                                            break;

                                        case 100:
                                            loadProgress = 0;
                                            GameScreen.stateTimer = 1;
                                            initSplash();
                                            break states;
                                    }
                                    BallLayer.update();
                                    DialogUtil.drawText(g, (new StringBuffer("\u88c5\u8f7d\u4e2d")).append(loadProgress).append("%").toString(), -1, screenHeight - 20, 0xedffa4, 0x611700, 20);
                                    // Example: at 50% on a 240-pixel-wide screen the bar is 120
                                    // pixels.
                                    int barWidth = (screenWidth * loadProgress) / 100;
                                    g.setColor(0xff0000);
                                    g.drawLine(0, screenHeight - 1, screenWidth, screenHeight - 1);
                                    g.setColor(0xffffff);
                                    g.drawLine(0, screenHeight - 1, barWidth, screenHeight - 1);
                                    loadProgress += 10;
                                    break;
                                }

                                case 7:
                                    render();
                                    break;

                                case 8:
                                    drawMusicPrompt();
                                    break;

                                case 9:
                                    drawOptionsMenu();
                                    break;

                                case 11:
                                    drawInfoPanel();
                                    break;

                                case 13:
                                    Stage.render();
                                    break;

                                case 14:
                                    if (GameScreen.popupOpen) {
                                        TileMap.renderBackground(GameScreen.cameraX, GameScreen.cameraY, g);
                                        effectLayer.draw();
                                        DrawUtil2.drawOverlay(g);
                                        drawFadeBars();
                                        drawMessagePopup();
                                    } else {
                                        Flags.check();
                                    }
                                    break;

                                case 16:
                                    TextUtil.drawBackground(g, 0, 0, screenWidth, screenHeight);
                                    TextUtil.drawBorder(g, 0, 0, screenWidth, screenHeight);
                                    // When the dialog ends, target 5 goes through initSplash
                                    // rather than a direct state change, so the menu is set up
                                    // properly.
                                    if (DialogUtil.runDialog(g)) {
                                        if (GameScreen.nextState == 5) {
                                            initSplash();
                                        } else {
                                            GameScreen.screenState = GameScreen.nextState;
                                        }
                                    } else
                                    if (isKeyPressed(65536)) {
                                        DialogUtil.dismiss();
                                    }
                                    break;

                                case 17:
                                    renderState();
                                    break;

                                case 18:
                                    drawSaveMenu();
                                    break;

                                case 19: {
                                    // promptOpen is cleared each frame. Only what runs later in
                                    // this frame can set it again.
                                    promptOpen = false;
                                    SkillStore.tickBuffs();
                                    StoryScript.runStoryCommands();
                                    TileMap.renderBackground(GameScreen.cameraX, GameScreen.cameraY, g);
                                    dialog.draw();
                                    if (SaveManager.startSignShown) {
                                        g.setClip(0, 0, screenWidth, screenHeight);
                                        DrawUtil2.fillRect(g, 475 - GameScreen.cameraX, 43 - GameScreen.cameraY, 134, 28, 0);
                                        DrawUtil2.fillRect(g, 477 - GameScreen.cameraX, 45 - GameScreen.cameraY, 130, 24, 0xedebce);
                                        DialogUtil.drawText(g, "\u4ece\u8fd9\u91cc\u5f00\u59cb\uff01", 482 - GameScreen.cameraX, 47 - GameScreen.cameraY, 0, 0xffffff, 0);
                                    }
                                    effectLayer.draw();
                                    drawHud();
                                    drawIndicators();
                                    drawFadeBars();
                                    // Only one overlay is handled per frame, in the order popup,
                                    // hint, confirmation, normal play. Input for normal play is
                                    // read only when none of the others is showing.
                                    if (GameScreen.popupOpen) {
                                        drawMessagePopup();
                                    } else
                                    if (dirty) {
                                        drawHintDialog();
                                    } else
                                    if (confirmPending) {
                                        // confirmResult stays 0 while the question is unanswered.
                                        // Any nonzero answer ends the confirmation.
                                        if ((confirmResult = dialog.yesNo(title, "\u662f", "\u5426")) != 0) {
                                            confirmPending = false;
                                        }
                                    } else {
                                        effectLayer.update(true);
                                        // The banner moves from 50 pixels above the bottom to the
                                        // top once the view has scrolled to EffectLayer.scrollLimit.
                                        int bannerTop = screenHeight - 50;
                                        if (GameScreen.cameraY >= EffectLayer.scrollLimit) {
                                            bannerTop = 25;
                                        }
                                        drawBanner(0, bannerTop);
                                        drawTooltip(tooltipX - GameScreen.cameraX, tooltipY - GameScreen.cameraY, tooltipMapId, tooltipState);
                                        StoryScript.runTriggers();
                                        if (isKeyPressed(65536)) {
                                            resetScreen();
                                            // After the back key, tooltipWidth is set to 30.
                                            tooltipWidth = 30;
                                        } else
                                        if (isKeyPressed(32768) && (GameScreen.subState == 1 || GameScreen.subState == 2 || GameScreen.subState == 3 || GameScreen.subState == 4)) {
                                            ScreenRouter.open(true);
                                        }
                                    }
                                    break;
                                }

                                case 21:
                                    openPlatformLink();
                                    break;

                                case 22:
                                    drawExitConfirm();
                                    break;

                                case 23:
                                    DrawUtil2.fillScreen(g, 0);
                                    DrawUtil2.setClip(g, 0, 0, screenWidth, screenHeight);
                                    DialogUtil.drawText(g, "\u786e\u8ba4\u8fd4\u56de\u4e3b\u83dc\u5355\uff1f", -1, screenHeight >> 1, 0xffffff, 0, 0);
                                    DialogUtil.drawSoftKeys(g, "\u662f", "\u5426");
                                    // Both answers release the background image and request gc.
                                    // "No" returns to state 17 with menu images loaded again.
                                    if (isKeyPressed(32768)) {
                                        Flags.clear();
                                        resetState();
                                        initSplash();
                                        backgroundImage = null;
                                        System.gc();
                                    } else
                                    if (isKeyPressed(65536)) {
                                        GameScreen.stateTimer = 0;
                                        loadMenuImages(6);
                                        GameScreen.screenState = 17;
                                        backgroundImage = null;
                                        System.gc();
                                    }
                                    break;

                                case 24:
                                    platformOverlay.draw();
                                    break;

                                case 25:
                                    drawGameOver();
                                    break;

                                case 26:
                                    drawCards();
                                    break;

                                case 27:
                                    drawInfoScreen();
                                    break;

                                case 28:
                                    drawExitScreen();
                                    break;

                                case 29: {
                                    // bouncing scroll of the level list, damped on each reversal
                                    if (chapterListMovingDown) {
                                        chapterListOffsetY += chapterListSpeed;
                                        if (chapterListOffsetY > 0) {
                                            chapterListMovingDown = false;
                                            chapterListSpeed /= 3;
                                        }
                                    } else {
                                        chapterListOffsetY -= chapterListSpeed;
                                        if (chapterListOffsetY < 0) {
                                            chapterListSpeed /= 3;
                                            chapterListMovingDown = true;
                                        }
                                    }
                                    DrawUtil.drawImage(g, chapterMenuImages[0], 0, 0, 0);
                                    // The stripe images are tiled down the screen, with two extra
                                    // rows so the offset from chapterListOffsetY never leaves a gap. If
                                    // chapterMenuImages[3] has zero height this division throws.
                                    for (int row = 0; row < (120 / chapterMenuImages[3].getHeight()) + 2; row++) {
                                        DrawUtil.drawImage(g, chapterMenuImages[3], 20, -20 + (row * chapterMenuImages[3].getHeight()) + chapterListOffsetY, 0);
                                        DrawUtil.drawImage(g, chapterMenuImages[3], 115, -20 + (row * chapterMenuImages[3].getHeight()) + chapterListOffsetY, 0);
                                    }
                                    for (int row = 0; row < 4; row++) {
                                        if (selectedChapter == row) {
                                            DrawUtil.drawImage(g, chapterMenuImages[5], 10 - ((chapterMenuImages[5].getWidth() - chapterMenuImages[1].getWidth()) / 2), 120 + row * (chapterMenuImages[1].getHeight() + 25) + chapterListOffsetY, 0);
                                            // chapterMenuImages[2] holds four labels stacked vertically,
                                            // each a quarter of the image height. Row r is drawn
                                            // from y = r*h/4. The selected row uses the larger
                                            // frame chapterMenuImages[5], centred over the normal frame's
                                            // position.
                                            DrawUtil.drawRegion(g, chapterMenuImages[2], (10 - ((chapterMenuImages[5].getWidth() - chapterMenuImages[1].getWidth()) / 2) + (chapterMenuImages[5].getWidth() / 2)), (120 + row * (chapterMenuImages[1].getHeight() + 25) + (chapterMenuImages[1].getHeight() / 2) + chapterListOffsetY), 0, row * chapterMenuImages[2].getHeight() / 4, chapterMenuImages[2].getWidth(), (chapterMenuImages[2].getHeight() / 4), 3);
                                            continue;
                                        }
                                        DrawUtil.drawImage(g, chapterMenuImages[1], 10, 120 + row * (chapterMenuImages[1].getHeight() + 25) + chapterListOffsetY, 0);
                                        DrawUtil.drawRegion(g, chapterMenuImages[2], (10 + (chapterMenuImages[1].getWidth() / 2)), (120 + row * (chapterMenuImages[1].getHeight() + 25) + (chapterMenuImages[1].getHeight() / 2) + chapterListOffsetY), 0, row * chapterMenuImages[2].getHeight() / 4, chapterMenuImages[2].getWidth(), (chapterMenuImages[2].getHeight() / 4), 3);
                                    }

                                    for (int row = 0; row < 4; row++) {
                                        // A tap on the row that is already selected opens it. A
                                        // tap on any other row only selects it. Only the first hit
                                        // row is handled.
                                        if (PointerHandler.isTappedAt(10 - ((chapterMenuImages[5].getWidth() - chapterMenuImages[1].getWidth()) / 2), 120 + row * (chapterMenuImages[1].getHeight() + 25) + chapterListOffsetY, chapterMenuImages[5].getWidth(), chapterMenuImages[5].getHeight(), 0)) {
                                            if (selectedChapter == row) {
                                                loadGateImages();
                                            } else {
                                                selectedChapter = row;
                                            }
                                            break;
                                        }
                                    }

                                    DrawUtil.drawImage(g, chapterMenuImages[7], screenWidth / 2, screenHeight - 50, 3);
                                    DrawUtil.drawNumber(g, chapterMenuImages[6], bestStarTotal, (screenWidth / 2) + 7, (screenHeight - 50) - 2, 33);
                                    DrawUtil.drawNumber(g, chapterMenuImages[6], ItemData.getMoney(), (screenWidth / 2) + 7, (screenHeight - 50) + 2, 17);
                                    // arrowBob cycles 0, 1, 2 each frame, nudging the pointer
                                    // diagonally to make it bob.
                                    DrawUtil.drawImage(g, chapterMenuImages[4], (10 + chapterMenuImages[1].getWidth()) - 15 + arrowBob, (120 + selectedChapter * (chapterMenuImages[1].getHeight() + 25) + (chapterMenuImages[1].getHeight() / 2) + 3 + chapterListOffsetY) + arrowBob, 0);
                                    arrowBob++;
                                    if (arrowBob > 2) {
                                        arrowBob = 0;
                                    }
                                    DialogUtil.drawButtons(g);
                                    BallLayer.update();
                                    if (isKeyPressed(49184)) {
                                        loadGateImages();
                                    } else
                                    if (isKeyPressed(65536)) {
                                        initSplash();
                                    } else
                                    if (isKeyPressed(UP_KEYS)) {
                                        soundEffects[10].play(false);
                                        // selectedChapter is the selected row and is kept within 0..3 to
                                        // match the four drawn rows.
                                        selectedChapter--;
                                        if (selectedChapter < 0) {
                                            selectedChapter = 0;
                                        }
                                    } else
                                    if (isKeyPressed(DOWN_KEYS)) {
                                        soundEffects[10].play(false);
                                        selectedChapter++;
                                        if (selectedChapter > 3) {
                                            selectedChapter = 3;
                                        }
                                    }
                                    break;
                                }

                                case 30:
                                    updateLevelMap();
                                    break;

                                case 31: {
                                    Actor2 player = GameScreen.actors[0];
                                    player.updatePhysics(false);
                                    TileMap.renderBackground(GameScreen.cameraX, GameScreen.cameraY, g);
                                    effectLayer.draw();
                                    DrawUtil.drawImage(g, winPanelImages[0], screenWidth / 2, screenHeight / 2 + panelOffsetY, 3);
                                    if (winTopSprite.flags[3]) {
                                        winTopSprite.draw(screenWidth / 2, screenHeight / 2 + panelOffsetY - 29);
                                    }
                                    if (winScoreSprite.flags[3]) {
                                        winScoreSprite.draw((screenWidth / 2) - 33, screenHeight / 2 + panelOffsetY - 4);
                                    }
                                    if (winBottomSprite.flags[3]) {
                                        winBottomSprite.draw((screenWidth / 2) - 30, screenHeight / 2 + panelOffsetY + 40);
                                    }
                                    // The result panel runs through phases in the order 0, 1, 2,
                                    // 3, 7, 6, 4, 5, 8, so phase numbers do not follow display
                                    // order. Phase 6 therefore counts as "past 3" for both this
                                    // check and the next one.
                                    if (phase > 2) {
                                        DrawUtil.drawNumber(g, winPanelImages[1], shownScore, (screenWidth / 2) - 33, (screenHeight / 2 + panelOffsetY) - 4, 3);
                                    }
                                    // Phase 7 is the short pause between the two count-ups. The
                                    // second image is hidden during that pause and shown again
                                    // once phase 6 starts.
                                    if (phase > 3 && StageManager.actionDone != 0 && phase != 7) {
                                        DrawUtil.drawImage(g, winPanelImages[2], (screenWidth / 2) + 25, (screenHeight / 2 + panelOffsetY) - 4, 3);
                                    }
                                    // The panel slides in 40 pixels per frame until panelOffsetY passes
                                    // 0, then snaps to 0. For example, starting at -120 it takes
                                    // -80, -40, 0, then a step to 40 that is clamped back to 0.
                                    // panelOffsetY must therefore start at or below 0.
                                    if (phase == 0) {
                                        panelOffsetY += 40;
                                        if (panelOffsetY > 0) {
                                            panelOffsetY = 0;
                                            phase = 1;
                                            winTopSprite.flags[3] = true;
                                            DialogBox.startShake(0, 4);
                                        }
                                    } else
                                    if (phase == 1) {
                                        if (winTopSprite.isFinished()) {
                                            winTopSprite.setAction(1, true);
                                            winScoreSprite.flags[3] = true;
                                            phase = 2;
                                            soundEffects[8].play(false);
                                        }
                                    } else
                                    if (phase == 2) {
                                        if (winScoreSprite.isFinished()) {
                                            winScoreSprite.setAction(1, true);
                                            phase = 3;
                                            soundEffects[9].play(true);
                                        }
                                    } else
                                    if (phase == 3) {
                                        // counts the displayed score up one decimal digit at a time
                                        if (((shownScore % (countDigit * 10)) / countDigit) < ((stageScore % (countDigit * 10)) / countDigit)) {
                                            shownScore += countDigit;
                                        } else {
                                            countDigit *= 10;
                                            if (shownScore == stageScore) {
                                                phase = 7;
                                                countDigit = 1;
                                            }
                                        }
                                    } else
                                    if (phase == 7) {
                                        // This waits 10 frames between the two counts. When
                                        // StageManager.actionDone is 0 the second count is skipped, so
                                        // shownScore keeps its final value.
                                        countPause++;
                                        if (countPause >= 10) {
                                            countPause = 0;
                                            phase = 6;
                                            if (StageManager.actionDone != 0) {
                                                shownScore = 0;
                                            }
                                        }
                                    } else
                                    if (phase == 6) {
                                        if (StageManager.actionDone != 0) {
                                            // This is the same digit-by-digit count as phase 3,
                                            // but the target is twice stageScore. It relies on
                                            // phase 7 having reset shownScore to 0 and countDigit to
                                            // 1. For stageScore 253 it counts 0 up to 506.
                                            if (((shownScore % (countDigit * 10)) / countDigit) < (((stageScore << 1) % (countDigit * 10)) / countDigit)) {
                                                shownScore += countDigit;
                                            } else {
                                                countDigit *= 10;
                                                if (shownScore == stageScore << 1) {
                                                    phase = 4;
                                                    winBottomSprite.flags[3] = true;
                                                }
                                            }
                                        } else {
                                            phase = 4;
                                            winBottomSprite.flags[3] = true;
                                        }
                                    } else
                                    if (phase == 4) {
                                        if (winBottomSprite.isFinished()) {
                                            winBottomSprite.setAction(1, true);
                                            phase = 5;
                                            Callback.finish();
                                        }
                                    } else
                                    if (phase == 5) {
                                        // Either a release anywhere on the screen or the confirm
                                        // key mask starts the closing transition. Both can fire in
                                        // the same frame, which simply sets the same state twice.
                                        if (PointerHandler.isTapped(0, 0, screenWidth, screenHeight)) {
                                            Transitions.startRandom();
                                            phase = 8;
                                        }
                                        if (isKeyPressed(49184)) {
                                            Transitions.startRandom();
                                            phase = 8;
                                        }
                                    } else
                                    if (phase == 8 && Transitions.isReverseDone()) {
                                        winPanelImages = null;
                                        winTopSprite = null;
                                        winScoreSprite = null;
                                        winBottomSprite = null;
                                        shownScore = 0;
                                        countDigit = 1;
                                        loadGateImages();
                                        playStateSound(0);
                                        advanceAfterWin = true;
                                    }
                                    break;
                                }

                                case 32: {
                                    Actor2 player = GameScreen.actors[0];
                                    player.updatePhysics(false);
                                    TileMap.renderBackground(GameScreen.cameraX, GameScreen.cameraY, g);
                                    effectLayer.draw();
                                    DrawUtil.drawImage(g, diePanelImages[0], screenWidth / 2, screenHeight / 2 + panelOffsetY, 3);
                                    DrawUtil.drawNumber(g, diePanelImages[1], stageScore, (screenWidth / 2) - 33, ((screenHeight / 2) - 4 + panelOffsetY) + 5, 3);
                                    if (dieSprite.flags[3]) {
                                        dieSprite.draw((screenWidth / 2) + 40, screenHeight / 2 + panelOffsetY - 29);
                                    }
                                    if (phase == 0) {
                                        panelOffsetY += 40;
                                        // Same slide-in as the result panel. The bonus sprite and
                                        // its sound start when the panel lands.
                                        if (panelOffsetY > 0) {
                                            panelOffsetY = 0;
                                            phase = 1;
                                            DialogBox.startShake(0, 4);
                                            dieSprite.flags[3] = true;
                                            soundEffects[8].play(false);
                                        }
                                    } else
                                    if (phase == 1) {
                                        if (dieSprite.isFinished()) {
                                            dieSprite.setAction(1, true);
                                            phase = 2;
                                        }
                                    } else
                                    if (phase == 2) {
                                        if (PointerHandler.isTapped(0, 0, screenWidth, screenHeight)) {
                                            Transitions.startRandom();
                                            phase = 3;
                                        }
                                        if (isKeyPressed(49184)) {
                                            Transitions.startRandom();
                                            phase = 3;
                                        }
                                    }
                                    if (phase == 3 && Transitions.isReverseDone()) {
                                        dieSprite = null;
                                        diePanelImages = null;
                                        loadGateImages();
                                        playStateSound(0);
                                    }
                                    break;
                                }

                                case 33: {
                                    // the menu panel is at most 176x208, centred on the screen
                                    int panelW;
                                    int panelH;
                                    // On a 240x320 screen the panel is 176x208 at (32, 56).
                                    // Screens not larger than that in both directions use the full
                                    // screen.
                                    if (screenWidth > 176 && screenHeight > 208) {
                                        panelW = 176;
                                        panelH = 208;
                                    } else {
                                        panelW = screenWidth;
                                        panelH = screenHeight;
                                    }
                                    int panelX = (screenWidth - panelW) >> 1;
                                    int panelY = (screenHeight - panelH) >> 1;
                                    TileMap.renderBackground(GameScreen.cameraX, GameScreen.cameraY, g);
                                    DrawUtil.fillImage(g, menuImages[0], panelX, panelY, panelW, panelH, 0);
                                    littleGateUiImages[5].getWidth();
                                    littleGateUiImages[5].getHeight();
                                    switch (pauseMenuPage) {
                                        case 0: {
                                            int itemW = littleGateUiImages[5].getWidth();
                                            // littleGateUiImages[5] is a strip of four equal rows. The
                                            // item row index selects the label.
                                            int itemH = littleGateUiImages[5].getHeight() / 4;
                                            int x = (106 - itemW) >> 1;
                                            int y = (45 - itemH) >> 1;
                                            for (int item = 0; item < 4; item++) {
                                                DrawUtil.fillImage(g, menuImages[2], panelX + ((panelW - 106) >> 1), (panelY + ((panelH - 196) >> 1)) + (item * 49), 106, 45, 0);
                                                DrawUtil.drawRegion(g, littleGateUiImages[5], (panelX + ((panelW - 106) >> 1) + x), (panelY + ((panelH - 196) >> 1) + (item * 49)) + y, 0, item * itemH, itemW, itemH, 0);
                                                if (lastMenuPick == item) {
                                                    DrawUtil.drawRegion(g, littleGateUiImages[6], (panelX + ((panelW - 106) >> 1) + x), (panelY + ((panelH - 196) >> 1) + (item * 49)) + y, 0, lastMenuPick * itemH, itemW, itemH, 0);
                                                    DrawUtil.drawImage(g, littleGateUiImages[0], (panelX + ((panelW - 106) >> 1)) + 106, ((panelY + ((panelH - 196) >> 1)) + (lastMenuPick * 49) + 45) - 10, 24);
                                                }
                                            }
                                            break;
                                        }

                                        case 1: {
                                            int itemW = littleGateUiImages[7].getWidth();
                                            // littleGateUiImages[7] is a strip of six rows. Row 5 is
                                            // used in place of row 2 for the sound entry when
                                            // sound is off.
                                            int itemH = littleGateUiImages[7].getHeight() / 6;
                                            int x = (106 - itemW) >> 1;
                                            int y = (35 - itemH) >> 1;
                                            for (int item = 0; item < 5; item++) {
                                                DrawUtil.fillImage(g, menuImages[2], panelX + ((panelW - 106) >> 1), (panelY + ((panelH - 175) >> 1)) + (item * 35), 106, 35, 0);
                                                if (item == 2) {
                                                    // the sound entry shows the off label when sound is disabled
                                                    if (GameScreen.soundOn) {
                                                        DrawUtil.drawRegion(g, littleGateUiImages[7], (panelX + ((panelW - 106) >> 1) + x), (panelY + ((panelH - 175) >> 1) + (item * 35)) + y, 0, item * itemH, itemW, itemH, 0);
                                                        if (lastMenuPick == item) {
                                                            DrawUtil.drawRegion(g, littleGateUiImages[8], (panelX + ((panelW - 106) >> 1) + x), (panelY + ((panelH - 175) >> 1) + (item * 35)) + y, 0, item * itemH, itemW, itemH, 0);
                                                        }
                                                    } else {
                                                        DrawUtil.drawRegion(g, littleGateUiImages[7], (panelX + ((panelW - 106) >> 1) + x), (panelY + ((panelH - 175) >> 1) + (item * 35)) + y, 0, itemH * 5, itemW, itemH, 0);
                                                        if (lastMenuPick == item) {
                                                            DrawUtil.drawRegion(g, littleGateUiImages[8], (panelX + ((panelW - 106) >> 1) + x), (panelY + ((panelH - 175) >> 1) + (item * 35)) + y, 0, itemH * 5, itemW, itemH, 0);
                                                        }
                                                    }
                                                } else {
                                                    DrawUtil.drawRegion(g, littleGateUiImages[7], (panelX + ((panelW - 106) >> 1) + x), (panelY + ((panelH - 175) >> 1) + (item * 35)) + y, 0, item * itemH, itemW, itemH, 0);
                                                    if (lastMenuPick == item) {
                                                        DrawUtil.drawRegion(g, littleGateUiImages[8], (panelX + ((panelW - 106) >> 1) + x), (panelY + ((panelH - 175) >> 1) + (item * 35)) + y, 0, lastMenuPick * itemH, itemW, itemH, 0);
                                                    }
                                                }
                                            }

                                            DrawUtil.drawImage(g, littleGateUiImages[0], (panelX + ((panelW - 106) >> 1)) + 106, ((panelY + ((panelH - 175) >> 1)) + (lastMenuPick * 35) + 35) - 10, 24);
                                            break;
                                        }
                                    }

                                    DialogUtil.drawButtons(g);
                                    switch (pauseMenuPage) {
                                        case 0: {
                                            int areaW;
                                            int areaH;
                                            if (screenWidth > 176 && screenHeight > 208) {
                                                areaW = 176;
                                                areaH = 208;
                                            } else {
                                                areaW = screenWidth;
                                                areaH = screenHeight;
                                            }
                                            int areaX = (screenWidth - areaW) >> 1;
                                            int areaY = (screenHeight - areaH) >> 1;
                                            for (int item = 0; item < 4; item++) {
                                                if (PointerHandler.isTapped(areaX + ((areaW - 106) >> 1), areaY + ((areaH - 196) >> 1) + (item * 49), 106, 45)) {
                                                    if (lastMenuPick == item) {
                                                        switch (lastMenuPick) {
                                                            case 0:
                                                                ScreenRouter.show(3);
                                                                break;

                                                            case 1:
                                                                ScreenRouter.show(2);
                                                                break;

                                                            case 2:
                                                                ScreenRouter.show(4);
                                                                break;

                                                            case 3:
                                                                pauseMenuPage = 1;
                                                                lastMenuPick = 0;
                                                                break;
                                                        }
                                                    } else {
                                                        lastMenuPick = item;
                                                    }
                                                    break;
                                                }
                                            }

                                            if (isKeyPressed(UP_KEYS)) {
                                                if (lastMenuPick > 0) {
                                                    lastMenuPick--;
                                                } else {
                                                    lastMenuPick = 3;
                                                }
                                                soundEffects[10].play(false);
                                            } else if (isKeyPressed(DOWN_KEYS)) {
                                                if (lastMenuPick < 3) {
                                                    lastMenuPick++;
                                                } else {
                                                    lastMenuPick = 0;
                                                }
                                                soundEffects[10].play(false);
                                            } else if (isKeyPressed(49184)) {
                                                switch (lastMenuPick) {
                                                    case 0:
                                                        ScreenRouter.show(3);
                                                        break;

                                                    case 1:
                                                        ScreenRouter.show(2);
                                                        break;

                                                    case 2:
                                                        ScreenRouter.show(4);
                                                        break;

                                                    case 3:
                                                        pauseMenuPage = 1;
                                                        lastMenuPick = 0;
                                                        break;
                                                }
                                            } else if (isKeyPressed(65536)) {
                                                // Back from the first menu closes dialogs and
                                                // returns to state 7.
                                                clearLittleGateImages();
                                                GameScreen.screenState = 7;
                                            }
                                            break;
                                        }

                                        case 1: {
                                            int areaW;
                                            int areaH;
                                            if (screenWidth > 176 && screenHeight > 208) {
                                                areaW = 176;
                                                areaH = 208;
                                            } else {
                                                areaW = screenWidth;
                                                areaH = screenHeight;
                                            }
                                            int areaX = (screenWidth - areaW) >> 1;
                                            int areaY = (screenHeight - areaH) >> 1;
                                            for (int item = 0; item < 5; item++) {
                                                if (PointerHandler.isTapped(areaX + ((areaW - 106) >> 1), areaY + ((areaH - 175) >> 1) + (item * 35), 106, 35)) {
                                                    if (lastMenuPick == item) {
                                                        switch (lastMenuPick) {
                                                            case 0:
                                                                lastMenuPick = 0;
                                                                clearLittleGateImages();
                                                                GameScreen.screenState = 7;
                                                                break;

                                                            case 1: {
                                                                lastMenuPick = 0;
                                                                // The scene id encodes the selected row in the
                                                                // hundreds and selectedGate in the units. For example,
                                                                // selectedChapter 2 and selectedGate 4 give 305. stageScore is
                                                                // cleared before the scene starts.
                                                                int sceneId = (selectedChapter + 1) * 100 + (selectedGate + 1);
                                                                stageScore = 0;
                                                                clearLittleGateImages();
                                                                StoryScript.beginScene(sceneId, 0, 0, 0);
                                                                SkillStore.rebuildSkillDigits();
                                                                break;
                                                            }

                                                            case 2:
                                                                // This toggles sound immediately, then plays a state
                                                                // sound so the new setting is heard at once.
                                                                GameScreen.soundOn = !GameScreen.soundOn;
                                                                playStateSound(1);
                                                                break;

                                                            case 3:
                                                                GameScreen.screenState = 11;
                                                                infoPageId = 3;
                                                                break;

                                                            case 4:
                                                                lastMenuPick = 0;
                                                                loadGateImages();
                                                                break;
                                                        }
                                                    } else {
                                                        lastMenuPick = item;
                                                    }
                                                    break;
                                                }
                                            }

                                            if (isKeyPressed(UP_KEYS)) {
                                                if (lastMenuPick > 0) {
                                                    lastMenuPick--;
                                                } else {
                                                    lastMenuPick = 4;
                                                }
                                                soundEffects[10].play(false);
                                            } else if (isKeyPressed(DOWN_KEYS)) {
                                                if (lastMenuPick < 4) {
                                                    lastMenuPick++;
                                                } else {
                                                    lastMenuPick = 0;
                                                }
                                                soundEffects[10].play(false);
                                            } else if (isKeyPressed(49184)) {
                                                switch (lastMenuPick) {
                                                    case 0:
                                                        lastMenuPick = 0;
                                                        clearLittleGateImages();
                                                        GameScreen.screenState = 7;
                                                        break;

                                                    case 1: {
                                                        lastMenuPick = 0;
                                                        int sceneId = (selectedChapter + 1) * 100 + (selectedGate + 1);
                                                        stageScore = 0;
                                                        clearLittleGateImages();
                                                        StoryScript.beginScene(sceneId, 0, 0, 0);
                                                        SkillStore.rebuildSkillDigits();
                                                        break;
                                                    }

                                                    case 2:
                                                        GameScreen.soundOn = !GameScreen.soundOn;
                                                        playStateSound(1);
                                                        break;

                                                    case 3:
                                                        GameScreen.screenState = 11;
                                                        infoPageId = 3;
                                                        break;

                                                    case 4:
                                                        lastMenuPick = 0;
                                                        loadGateImages();
                                                        break;
                                                }
                                            } else if (isKeyPressed(65536)) {
                                                // Back from the second menu returns to the first and
                                                // selects its top item.
                                                pauseMenuPage = 0;
                                                lastMenuPick = 0;
                                            }
                                            break;
                                        }
                                    }

                                    break;
                                }

                                case 34: {
                                    int costs[] = {SkillStore.getUsePrice(0), SkillStore.getUsePrice(1)};
                                    // money left after paying for the pending upgrades
                                    int remaining = ItemData.getMoney() - costs[0] * pendingDeltas[0] - costs[1] * pendingDeltas[1];
                                    TileMap.renderBackground(GameScreen.cameraX, GameScreen.cameraY, g);
                                    DrawUtil.drawImage(g, skillStoreImages[0], screenWidth / 2, 50, 17);
                                    DrawUtil.drawImage(g, skillStoreImages[1], (screenWidth / 2) - 8, 200, 24);
                                    DrawUtil.drawImage(g, skillStoreImages[4], (screenWidth / 2) + 8, 195, 20);
                                    DrawUtil.drawRegion(g, skillStoreImages[2], (screenWidth / 2) - 8 - 100, 215, 0, 0, skillStoreImages[2].getWidth() / 2, skillStoreImages[2].getHeight(), 20);
                                    DrawUtil.drawNumber(g, skillStoreImages[7], costs[0], (screenWidth / 2) - 8 - 30, 253, 3);
                                    DrawUtil.drawNumber(g, skillStoreImages[7], pendingDeltas[0], (screenWidth / 2) + 8 + 52, 224, 3);
                                    DrawUtil.drawNumber(g, skillStoreImages[7], SkillStore.getUses(0), (screenWidth / 2) + 8 + 52, 263, 3);
                                    DrawUtil.drawImage(g, skillStoreImages[1], (screenWidth / 2) - 8, 330, 24);
                                    DrawUtil.drawImage(g, skillStoreImages[4], (screenWidth / 2) + 8, 325, 20);
                                    DrawUtil.drawRegion(g, skillStoreImages[2], (screenWidth / 2) - 8 - 100, 345, skillStoreImages[2].getWidth() / 2, 0, skillStoreImages[2].getWidth() / 2, skillStoreImages[2].getHeight(), 20);
                                    DrawUtil.drawNumber(g, skillStoreImages[7], costs[1], (screenWidth / 2) - 8 - 30, 383, 3);
                                    DrawUtil.drawNumber(g, skillStoreImages[7], pendingDeltas[1], (screenWidth / 2) + 8 + 52, 354, 3);
                                    DrawUtil.drawNumber(g, skillStoreImages[7], SkillStore.getUses(1), (screenWidth / 2) + 8 + 52, 393, 3);
                                    DrawUtil.drawImage(g, skillStoreImages[5], ((screenWidth / 2) + 8 + 52) - 25, 224 + lastMenuPick * 130, 1, 10);
                                    DrawUtil.drawImage(g, skillStoreImages[5], ((screenWidth / 2) + 8 + 52) + 25, 224 + lastMenuPick * 130, 0, 6);
                                    DrawUtil.drawImage(g, skillStoreImages[8], screenWidth / 2, screenHeight - 40, 3);
                                    DrawUtil.drawImage(g, skillStoreImages[3], (screenWidth / 2) - 5, screenHeight - 40, 10);
                                    DrawUtil.drawRegion(g, skillStoreImages[6], ((screenWidth / 2) - 5 - skillStoreImages[3].getWidth()) - 3, screenHeight - 40, 0, 0 * skillStoreImages[6].getHeight() / 2, skillStoreImages[6].getWidth(), skillStoreImages[6].getHeight() / 2, 10);
                                    DrawUtil.drawNumber(g, skillStoreImages[7], ItemData.getMoney(), ((screenWidth / 2) - 5) - (skillStoreImages[3].getWidth() / 2), screenHeight - 40, 3);
                                    DrawUtil.drawImage(g, skillStoreImages[3], ((screenWidth / 2) + 5 + skillStoreImages[6].getWidth()) + 3, screenHeight - 40, 6);
                                    DrawUtil.drawRegion(g, skillStoreImages[6], screenWidth / 2, screenHeight - 40, 0, 1 * skillStoreImages[6].getHeight() / 2, skillStoreImages[6].getWidth(), skillStoreImages[6].getHeight() / 2, 6);
                                    DrawUtil.drawNumber(g, skillStoreImages[7], remaining, (((screenWidth / 2) + 5 + skillStoreImages[6].getWidth()) + 3) + (skillStoreImages[3].getWidth() / 2), screenHeight - 40, 3);
                                    DialogUtil.drawButtons(g);
                                    // The minus and plus arrows sit beside the selected row. Row 0
                                    // is at y 224, row 1 at 354, 130 pixels apart. Hit boxes are
                                    // padded by 20 pixels.
                                    if (PointerHandler.isTappedAt(((screenWidth / 2) + 8 + 52) - 25, 224 + lastMenuPick * 130, skillStoreImages[5].getWidth() + 20, skillStoreImages[5].getHeight() + 20, 10)) {
                                        soundEffects[9].play(false);
                                        pendingDeltas[lastMenuPick]--;
                                        if (pendingDeltas[lastMenuPick] < 0) {
                                            pendingDeltas[lastMenuPick] = 0;
                                        }
                                    } else if (PointerHandler.isTappedAt(((screenWidth / 2) + 8 + 52) + 25, 224 + lastMenuPick * 130, skillStoreImages[5].getWidth() + 20, skillStoreImages[5].getHeight() + 20, 6)) {
                                        soundEffects[9].play(false);
                                        // Another level is added only while the money left is
                                        // strictly greater than its cost, so a remainder exactly
                                        // equal to the cost cannot buy one more. Pending counts
                                        // stay within 0..99.
                                        if (remaining > costs[lastMenuPick]) {
                                            pendingDeltas[lastMenuPick]++;
                                            if (pendingDeltas[lastMenuPick] > 99) {
                                                pendingDeltas[lastMenuPick] = 99;
                                            }
                                        }
                                    } else if (PointerHandler.isTappedAt(0, 200, screenWidth, 130, 0)) {
                                        if (lastMenuPick > 0) {
                                            lastMenuPick--;
                                        } else {
                                            lastMenuPick = 0;
                                        }
                                        soundEffects[10].play(false);
                                    } else if (PointerHandler.isTappedAt(0, 330, screenWidth, 130, 0)) {
                                        if (lastMenuPick < 1) {
                                            lastMenuPick++;
                                        } else {
                                            lastMenuPick = 1;
                                        }
                                        soundEffects[10].play(false);
                                    }
                                    // The up and down keys wrap between the two rows. The left and
                                    // right masks below change the pending count of the selected
                                    // row.
                                    if (isKeyPressed(UP_KEYS)) {
                                        if (lastMenuPick > 0) {
                                            lastMenuPick--;
                                        } else {
                                            lastMenuPick = 1;
                                        }
                                        soundEffects[10].play(false);
                                    } else if (isKeyPressed(DOWN_KEYS)) {
                                        if (lastMenuPick < 1) {
                                            lastMenuPick++;
                                        } else {
                                            lastMenuPick = 0;
                                        }
                                        soundEffects[10].play(false);
                                    } else if (isKeyPressed(4112)) {
                                        soundEffects[9].play(false);
                                        pendingDeltas[lastMenuPick]--;
                                        if (pendingDeltas[lastMenuPick] < 0) {
                                            pendingDeltas[lastMenuPick] = 0;
                                        }
                                    } else if (isKeyPressed(8256)) {
                                        soundEffects[9].play(false);
                                        if (remaining > costs[lastMenuPick]) {
                                            pendingDeltas[lastMenuPick]++;
                                            if (pendingDeltas[lastMenuPick] > 99) {
                                                pendingDeltas[lastMenuPick] = 99;
                                            }
                                        }
                                    } else if (isKeyPressed(49184)) {
                                        // Confirming applies both pending deltas, charges the
                                        // precomputed remainder, zeroes the deltas and saves slot
                                        // 0. The screen stays open afterwards.
                                        SkillStore.setUses(0, SkillStore.getUses(0) + pendingDeltas[0]);
                                        SkillStore.setUses(1, SkillStore.getUses(1) + pendingDeltas[1]);
                                        // remaining was computed before any key handling in this
                                        // frame, so it matches the deltas being applied.
                                        ItemData.setMoney(remaining);
                                        pendingDeltas[0] = 0;
                                        pendingDeltas[1] = 0;
                                        MainState.save(0);
                                    } else if (isKeyPressed(65536)) {
                                        // Leaving drops skillStoreImages and pendingDeltas, so both
                                        // must be allocated again before this state is entered
                                        // next time.
                                        skillStoreImages = null;
                                        lastMenuPick = 0;
                                        pauseMenuPage = 0;
                                        pendingDeltas = null;
                                        GameScreen.screenState = 7;
                                    }
                                    break;
                                }

                                case 35:
                                    TileMap.renderBackground(GameScreen.cameraX, GameScreen.cameraY, g);
                                    effectLayer.draw();
                                    updateHud();
                                    levelStartSprite.draw(screenWidth / 2, screenHeight / 2);
                                    // levelStartSprite switches to animation 1 on its first frame.
                                    // When that finishes, play resumes in state 7 and the sprite
                                    // is released.
                                    if (levelStartSprite.state == 0) {
                                        levelStartSprite.setAction(1, true);
                                    } else if (levelStartSprite.state == 1 && levelStartSprite.isFinished()) {
                                        GameScreen.screenState = 7;
                                        levelStartSprite = null;
                                    }
                                    break;

                                case 86:
                                    menuLogic.render();
                                    break;

                                default:
                                    break;
                            }

                            Transitions.drawFrame(g);
                        }
                        // Keys are consumed once per frame. keyState is cleared only if a key
                        // arrived during this frame.
                        if (GameScreen.releasedKeys != 0) {
                            GameScreen.keyState = 0;
                        }
                        GameScreen.releasedKeys = 0;
                        // screenGraphics is only valid during this draw call.
                        GameScreen.screenGraphics = null;
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                    break;

                default:
                    break;
            }
        }
    }


	private void drawLoadTip()
	{
		int charsPerLine = (screenWidth / TextUtil.getCharWidth()) - 1;
		String[] lines = DialogUtil.wrapText(GameTexts.getTipTexts()[loadFrame], charsPerLine);
		int boxHeight = (lines.length + 1) * TextUtil.getLineHeight() + 20;
		int topY = (screenHeight - boxHeight) >> 1;
		topY -= 10;
		if( loadingBackground == null )
		{
			loadingBackground = ImageLoader.loadImage("/UI/load.png");
		}
		DrawUtil.drawPanel(screenGraphics, loadingBackground, screenWidth / 2, topY, screenWidth, boxHeight, 17);
		DialogUtil.drawText(screenGraphics, "\u5c0f\u63d0\u793a\uff1a", -1, topY + 10, 15597476, 6362880, 20);
		for( int i = 0; i < lines.length; i++ ) {
			int y = topY + TextUtil.getLineHeight() + 1 + i * 20;
			DialogUtil.drawText(screenGraphics, lines[i], -1, y, 15259487, 4600143, 20);
		}
	}


	// Loads the current stage step by step, one step per call.
	private void runLoadStep()
	{
		// Each branch sets the next state and returns, so one state advances per call. State 7 is
		// never set; state 6 jumps straight to 8.
		if( loadState == 0 )
		{
			System.out.println(new StringBuffer("\u573a\u666fID:").append(stageId).toString());
			System.out.println(new StringBuffer("\u5730\u56feID:").append(LevelTable.getLevelData(stageId)[0]).toString());
			System.out.println(new StringBuffer("\u7cbe\u7075ID:").append(LevelTable.getLevelData(stageId)[1]).toString());
			// Stage teardown waits in state 1 until this transition reports done, so the screen is
			// covered before resources are released.
			Transitions.startRandom();
			TileMap.setScrolling(false);
			loadState = 1;
			return;
		}
		if( loadState == 1 )
		{
			if( Transitions.isDone(1) )
			{
				loadState = 2;
			}
			return;
		}
		if( loadState == 2 )
		{
			// Clears per-stage runtime state before anything is loaded in state 4. Running this
			// after loading would wipe the new stage.
			Stage.reset();
			clearFloatingTexts();
			messageList.removeAllElements();
			SaveManager.topPoints = 0;
			BallLayer.ballImage = null;
			Player2.active = true;
			StageManager.skillOpen = false;
			// Only slot 0 of each float-text row is zeroed; the other slots are left as they were.
			for( int i = 0; i < floatTextStates.length; i++ ) {
				floatTextStates[i][0] = 0;
			}
			fxImages = null;
			EffectLayer.clear();
			EffectLayer.init();
			loadGameUiImages();
			sceneManager.reset();
			bgmPlayer.stop();
			dialogFileId = -1;
			inGame = true;
			sceneUnlockedNotice = false;
			TileMap.disposed = false;
			keySequenceActive = false;
			setKeySequence(-1, -1);
			DialogUtil.setTextMode(false);
			DialogBox.setPosition(0, 0);
			mouseY = 0;
			EffectLayer.setSavedShade();

			arrowTaskActive = false;
			flagM = false;
			loadState = 3;
			return;
		}
		if( loadState == 3 )
		{
			// The tip screen is drawn in its own state, so it can be shown for a frame before the
			// blocking loads in state 4. It is skipped while `loading` is set.
			DrawUtil2.fillScreen(screenGraphics, 0);
			if( !loading )
			{
				drawLoadTip();
				DialogUtil.drawText(screenGraphics, "\u88c5\u8f7d\u4e2d......", -1, screenHeight - 20, 16777215, 0, 20);
				loadFrame++;
				// The tip index wraps, so each stage load shows the next tip. With 5 tips it
				// cycles 0..4 and back to 0.
				loadFrame %= (GameTexts.getTipTexts()).length;
			}
			loadState = 4;
			return;
		}
		if( loadState == 4 )
		{
			// Everything is unloaded before the map images for the new stage are loaded. The image
			// number is the map id divided by 100; map id 305 gives "/m_image/m3_1.png".
			unloadAll(true);
			TileMap.loadImages(
					new StringBuffer("/m_image/m").append(LevelTable.getLevelData(stageId)[0] / 100).append("_1.png").toString(),
					new StringBuffer("/m_image/m").append(LevelTable.getLevelData(stageId)[0] / 100).append("_2.png").toString(),
					new StringBuffer("/m_image/m").append(LevelTable.getLevelData(stageId)[0] / 100).append("_bk.png").toString());
			StoryScript.buildMapData(stageId);
			StoryScript.loadMap(stageId);
			loadGameImages();
			effectLayer.load();
			activateMarkedUnits(stageId);
			fadeBarHeight = 0;
			fadeDone = true;
			fadeFull = true;
			// A pending save slot restores the actor and the saved effect-layer rectangle. The
			// slot is then reset to -1 so the restore runs only once.
			if( SaveManager.loadedSlot != -1 )
			{
				SaveManager.loadActor(SaveManager.loadedSlot);
				EffectLayer.layerX = EffectLayer.savedX;
				EffectLayer.layerY = EffectLayer.savedY;
				EffectLayer.layerWidth = EffectLayer.savedWidth;
				EffectLayer.layerHeight = EffectLayer.savedHeight;
				EffectLayer.layerAlpha = EffectLayer.savedAlpha;
				SaveManager.loadedSlot = -1;
			}
			// Negative links mean no actor is bound; only linked slots with equipment switch their
			// actor's state.
			for( int i = 0; i < SkillStore.equipLink.length; i++ ) {
				if( SkillStore.equipLink[i] >= 0 && SkillStore.equipped[i] != null )
				{
					actors[SkillStore.equipLink[i]].boolFlags[0] = true;
					actors[SkillStore.equipLink[i]].tryChangeState(MagicData.getSpriteId(
							SkillStore.equipped[i][0]),
							actors[SkillStore.equipLink[i]].state, true);
				}
			}
			loadState = 5;
			return;
		}
		if( loadState == 5 )
		{
			if( !loading )
			{
				StoryScript.loadTriggerScript(stageId);
				StoryScript.loadScript(stageId, false);
				StoryScript.completedIds = null;
				StoryScript.runStoryCommands();
			}
			clearBanner();
			loadState = 6;
			return;
		}
		if( loadState == 6 )
		{
			// While paused, the game stays in state 6 and resumes on each call until it is
			// unpaused.
			if( paused )
			{
				resumeGame();
				return;
			}
			Transitions.startForward();
			loadState = 8;
			return;
		}
		if( loadState == 8 )
		{
			TileMap.renderBackground(cameraX, cameraY, screenGraphics);
			effectLayer.tick();
			// Stage ids above 100 set up the end screen on every frame of the forward transition.
			if( stageId > 100 )
			{
				updateHud();
			}
			if( Transitions.isDone(1) )
			{
				loadState = 9;
			}
			return;
		}
		if( loadState == 9 )
		{
			// The load state returns to 0 first, so the next stage load starts from the beginning.
			loadState = 0;
			Flags.reset();
			Stage.loadEntries();
			Stage.loadDoors();
			Stage.loadItems();
			// Marks item flag 1 where the stored stage matches the current stage.
			for( int i = 0; i < Stage.items.size(); i++ ) {
				if( stageId == Stage.getItemStage(Stage.getItemTaskId(
						Stage.getItemTaskRow(i)), Stage.getItemStep(i)) )
				{
					Stage.markStep(Stage.getItemTaskRow(i), Stage.getItemStep(i), 1);
				}
			}
			// Doors whose target is this stage are set to state 3.
			for( int i = 0; i < Stage.doors.size(); i++ ) {
				if( Stage.getDoorTarget(
						Stage.getDoorTaskId(Stage.getDoorTaskRow(i))) == stageId )
				{
					Stage.setDoorState((byte) Stage.getDoorTaskId(Stage.getDoorTaskRow(i)), 3, i);
				}
			}
			loadingBackground = null;
			// Ids below 100 go to screen state 19 with one UI image. Any other id, including
			// exactly 100, goes to state 35 with a dialog button and the stage music.
			if( stageId < 100 )
			{
				screenState = 19;
				(fxImages = new Image[1])[0] = ImageLoader.loadImage(
						"/UI/GameMenuUI/ui15.png");
				return;
			}
			screenState = 35;
			levelStartSprite = new MenuButton();
			levelStartSprite.init(44, 0, false, screenWidth / 2, screenHeight / 2);
			levelStartSprite.setAction(0, true);
			playStateSound(1);
			return;
		}
	}


	public static boolean isSoundOn()
	{
		return GameScreen.soundOn;
	}



	/**
	 * Plays music only when sound is on; otherwise it stops playback. State 1 picks the track
	 * from the hundreds digit of the stage id: 100..199 uses track 1, up to 400..499 using track
	 * 4. Other ids play nothing.
	 */
	private static void playStateSound(int state)
	{
		if( GameScreen.soundOn )
		{
			switch( state )
			{
			case 0:
				bgmPlayer.play(GameTexts.getMusicFiles()[0], true, 1);
				break;
			case 1:
				if( stageId / 100 == 1 )
				{
					bgmPlayer.play(GameTexts.getMusicFiles()[1], true, 1);
					break;
				}
				if( stageId / 100 == 2 )
				{
					bgmPlayer.play(GameTexts.getMusicFiles()[2], true, 1);
					break;
				}
				if( stageId / 100 == 3 )
				{
					bgmPlayer.play(GameTexts.getMusicFiles()[3], true, 1);
					break;
				}
				if( stageId / 100 == 4 )
				{
					bgmPlayer.play(GameTexts.getMusicFiles()[4], true, 1);
				}
				break;
			case 2:
			default:
				break;
			case 3:
				bgmPlayer.play(GameTexts.getMusicFiles()[5], false, 1);
				break;
			case 4:
				bgmPlayer.play(GameTexts.getMusicFiles()[6], false, 1);
				break;
			}
		}
		else
		{
			bgmPlayer.stop();
		}
	}


	/**
	 * Does nothing during loading, callbacks, screen state 24, cutscenes, or a non-positive screen
	 * state. Otherwise it pauses the game, stops music and arms sendCancel, so the next key mapping
	 * is swallowed.
	 */
	public static void pauseForInterrupt()
	{
		if( screenState <= 0 )
		{
			return;
		}
		if( LoadingScreen.loadingFlag || Callback.active || screenState == 24 || cutscene )
		{
			return;
		}
		sendCancel = true;
		paused = true;
		bgmPlayer.stop();
	}


	public static void resumeAfterInterrupt()
	{
		paused = false;
	}


	public static void resetKeyState(int slot)
	{
		keyTap = 0;
		prevKeyState = 0;
		keyState = 0;
	}


	// Maps a device key code to the game's key bit mask.
	public static int mapKeyToBit(int keyCode)
	{
		if( sendCancel )
		{
			sendCancel = false;
			if( GameScreen.soundOn )
			{
				bgmPlayer.play(bgmPlayer.soundName, bgmPlayer.looping, 1);
			}
			return 0;
		}
		switch( keyCode )
		{
		case -1:
			return UP_KEYS;
		case -2:
			return DOWN_KEYS;
		case -3:
			return 4112;
		case -4:
			return 8256;
		case -5:
			return 16416;
		case -6:
		case -21:
			return 32768;
		case -7:
		case -22:
			return 65536;
		default:
			// Digit keys '0'..'9' (codes 48..57) map to single bits 1..512. '*' and '#' map to
			// 262144 and 524288. Unknown codes give 0.
			switch( keyCode )
			{
			case 35:
				return 524288;
			case 42:
				return 262144;
			case 48:
				return 1;
			case 49:
				return 2;
			case 50:
				return 4;
			case 51:
				return 8;
			case 52:
				return 16;
			case 53:
				return 32;
			case 54:
				return 64;
			case 55:
				return 128;
			case 56:
				return 256;
			case 57:
				return 512;
			}
			return 0;
		}
	}



	/**
	 * All key queries return false during a transition, or while a scripted actor is selected and
	 * not idle.
	 */
	public static boolean isKeyPressed(int keyBit)
	{
		if( Transitions.isRunning() )
		{
			return false;
		}
		if( isScriptActorBusy() )
		{
			return false;
		}
		if( (keyState & keyBit) != 0 )
		{
			return true;
		}
		return false;
	}



	/**
	 * currentKey picks keyState; false picks prevKeyState.
	 */
	public static boolean isFirePressed(boolean currentKey)
	{
		if( Transitions.isRunning() )
		{
			return false;
		}
		if( isScriptActorBusy() )
		{
			return false;
		}
		if( paused || inMenu )
		{
			return false;
		}
		int state = currentKey ? keyState : prevKeyState;
		if( isInputBlocked(state) )
		{
			return false;
		}
		// 0x4020 = 16416, the value mapKeyToBit returns for code -5, so that code or key '5'
		// matches.
		if( (state & 0x4020) != 0 )
		{
			return true;
		}
		return false;
	}


	public static boolean isDownPressed(boolean currentKey)
	{
		if( Transitions.isRunning() )
		{
			return false;
		}
		if( isScriptActorBusy() )
		{
			return false;
		}
		if( paused || inMenu )
		{
			return false;
		}
		int state = currentKey ? keyState : prevKeyState;
		if( isInputBlocked(state) )
		{
			return false;
		}
		// DOWN_KEYS covers code -2 and key '8'.
		if( (state & DOWN_KEYS) != 0 )
		{
			return true;
		}
		return false;
	}


	public static boolean isUpPressed(boolean currentKey)
	{
		if( Transitions.isRunning() )
		{
			return false;
		}
		if( isScriptActorBusy() )
		{
			return false;
		}
		if( paused || inMenu )
		{
			return false;
		}
		int state = currentKey ? keyState : prevKeyState;
		if( isInputBlocked(state) )
		{
			return false;
		}
		// UP_KEYS covers code -1 and key '2'.
		if( (state & UP_KEYS) != 0 )
		{
			return true;
		}
		return false;
	}


	public static boolean isLeftPressed(boolean currentKey)
	{
		if( Transitions.isRunning() )
		{
			return false;
		}
		if( isScriptActorBusy() )
		{
			return false;
		}
		if( paused || inMenu )
		{
			return false;
		}
		int state = currentKey ? keyState : prevKeyState;
		if( isInputBlocked(state) )
		{
			return false;
		}
		// 0x1010 = 4112, the value for code -3 or key '4'.
		if( (state & 0x1010) != 0 )
		{
			return true;
		}
		return false;
	}


	public static boolean isRightPressed(boolean currentKey)
	{
		if( Transitions.isRunning() )
		{
			return false;
		}
		if( isScriptActorBusy() )
		{
			return false;
		}
		if( paused || inMenu )
		{
			return false;
		}
		int state = currentKey ? keyState : prevKeyState;
		if( isInputBlocked(state) )
		{
			return false;
		}
		// 0x2040 = 8256, the value for code -4 or key '6'.
		if( (state & 0x2040) != 0 )
		{
			return true;
		}
		return false;
	}


	public static boolean isNum1Pressed(boolean currentKey)
	{
		if( Transitions.isRunning() )
		{
			return false;
		}
		if( isScriptActorBusy() )
		{
			return false;
		}
		if( paused || inMenu )
		{
			return false;
		}
		// These single-key queries always read keyState. The currentKey argument is not used.
		int state = keyState;
		if( isInputBlocked(state) )
		{
			return false;
		}
		if( (state & 0x2) != 0 )
		{
			return true;
		}
		return false;
	}


	public static boolean isNum3Pressed(boolean currentKey)
	{
		if( Transitions.isRunning() )
		{
			return false;
		}
		if( isScriptActorBusy() )
		{
			return false;
		}
		if( paused || inMenu )
		{
			return false;
		}
		int state = keyState;
		if( isInputBlocked(state) )
		{
			return false;
		}
		if( (state & 0x8) != 0 )
		{
			return true;
		}
		return false;
	}


	public static boolean isNum7Pressed(boolean currentKey)
	{
		if( Transitions.isRunning() )
		{
			return false;
		}
		if( isScriptActorBusy() )
		{
			return false;
		}
		if( paused || inMenu )
		{
			return false;
		}
		int state = keyState;
		if( isInputBlocked(state) )
		{
			return false;
		}
		if( (state & 0x80) != 0 )
		{
			return true;
		}
		return false;
	}


	public static boolean isNum9Pressed(boolean currentKey)
	{
		if( Transitions.isRunning() )
		{
			return false;
		}
		if( isScriptActorBusy() )
		{
			return false;
		}
		if( paused || inMenu )
		{
			return false;
		}
		int state = keyState;
		if( isInputBlocked(state) )
		{
			return false;
		}
		if( (state & 0x200) != 0 )
		{
			return true;
		}
		return false;
	}


	public static boolean isNum0Pressed(boolean currentKey)
	{
		if( Transitions.isRunning() )
		{
			return false;
		}
		if( isScriptActorBusy() )
		{
			return false;
		}
		if( paused || inMenu )
		{
			return false;
		}
		int state = keyState;
		if( isInputBlocked(state) )
		{
			return false;
		}
		if( (state & 0x1) != 0 )
		{
			return true;
		}
		return false;
	}


	public static boolean isStarPressed(boolean currentKey)
	{
		if( Transitions.isRunning() )
		{
			return false;
		}
		if( isScriptActorBusy() )
		{
			return false;
		}
		if( paused || inMenu )
		{
			return false;
		}
		int state = keyState;
		if( isInputBlocked(state) )
		{
			return false;
		}
		if( (state & 262144) != 0 )
		{
			return true;
		}
		return false;
	}


	public static boolean isPoundPressed(boolean currentKey)
	{
		if( Transitions.isRunning() )
		{
			return false;
		}
		if( isScriptActorBusy() )
		{
			return false;
		}
		if( paused || inMenu )
		{
			return false;
		}
		int state = keyState;
		if( isInputBlocked(state) )
		{
			return false;
		}
		if( (state & 524288) != 0 )
		{
			return true;
		}
		return false;
	}


	/**
	 * Every path returns false.
	 */
	private static boolean isInputBlocked(int state)
	{
		if( Transitions.isRunning() )
		{
			return false;
		}
		if( isScriptActorBusy() )
		{
			return false;
		}
		return false;
	}


	private static boolean isScriptActorBusy()
	{
		// activeIndex -1 means no scripted actor is selected.
		if( StoryScript.activeIndex != -1 && !actors[StoryScript.activeIndex].idleFlag )
		{
			return true;
		}
		return false;
	}



	public static void addFloatingText(String text, int color)
	{
		Actor floatingText = new Actor(cMIDlet.game, text, color);
		floatingTexts.addElement(floatingText);
	}



	public static void clearFloatingTexts()
	{
		floatingTexts.removeAllElements();
	}



	private static int getTextOffsetY(int index)
	{
		return ((Actor) floatingTexts.elementAt(index)).y;
	}


	private static void setTextOffsetY(int index, int value)
	{
		((Actor) floatingTexts.elementAt(index)).y = value;
	}


	private static int getTextTimer(int index)
	{
		return ((Actor) floatingTexts.elementAt(index)).timer;
	}


	/**
	 * Draws over the finished scene. Texts are anchored at the player's
	 * position; the 8.8 fixed-point position is shifted down by 8 to get pixels.
	 */
	private static void drawFloatingTexts()
	{
		int count = floatingTexts.size();
		if( count <= 0 )
		{
			return;
		}
		Actor2 player = actors[0];
		for( int i = 0; i < count; i++ )
		{
			DrawUtil.drawOutlinedText(screenGraphics, ((Actor) floatingTexts.elementAt(i)).text, (player.getX() >> 8) - cameraX, getTextOffsetY(i) + (player.getAbsY() >> 8) - cameraY - 30, 1, 1, ((Actor) floatingTexts.elementAt(i)).color, 0, 33);
			switch( ((Actor) floatingTexts.elementAt(i)).phase )
			{
			// Phase 0 rises 5 px per frame up to -15, then switches to phase 1.
			case 0:
				if( getTextOffsetY(i) > -15 )
				{
					setTextOffsetY(i, getTextOffsetY(i) - 5);
					break;
				}
				((Actor) floatingTexts.elementAt(i)).phase = 1;
				break;
			case 1:
				// Phase 1 stacks older entries higher, 25 px per newer entry. With 3 texts, index
				// 0 stops at -65. Each entry is removed after its timer passes 5.
				if( getTextOffsetY(i) > -15 - (count - 1 - i) * 25 )
				{
					setTextOffsetY(i, getTextOffsetY(i) - 5);
				}
				((Actor) floatingTexts.elementAt(i)).timer = getTextTimer(i) + 1;
				if( getTextTimer(i) > 5 )
				{
					floatingTexts.removeElementAt(i);
					// After a removal, the index is stepped back and the count refreshed, so the
					// shifted next element is not skipped.
					i--;
					count = floatingTexts.size();
				}
				break;
			}
		}
	}



	private static void setEffectY(int index, int y)
	{
		((Rect) pickupLabels.elementAt(index)).top = y;
	}


	private static int getEffectX(int index)
	{
		return ((Rect) pickupLabels.elementAt(index)).left;
	}


	private static int getEffectY(int index)
	{
		return ((Rect) pickupLabels.elementAt(index)).top;
	}



	private static int getEffectId(int index)
	{
		pickupLabels.elementAt(index);
		return 0;
	}



	private static int getEffectLevel(int index)
	{
		pickupLabels.elementAt(index);
		return 0;
	}


	private static int getEffectType(int index)
	{
		pickupLabels.elementAt(index);
		return 0;
	}


	private static void setEffectState(int index, int state)
	{
		((Rect) pickupLabels.elementAt(index)).right = state;
	}


	private static void setEffectTimer(int index, int timer)
	{
		((Rect) pickupLabels.elementAt(index)).bottom = timer;
	}


	private static int getEffectTimer(int index)
	{
		return ((Rect) pickupLabels.elementAt(index)).bottom;
	}


	/**
	 * Rect fields are reused: left/top for position, right for the phase, bottom for the timer. In
	 * phase 0, bottom holds the target y until the phase changes.
	 */
	private static void drawEffects()
	{
		screenGraphics.setClip(0, 0, screenWidth, screenHeight);
		for( int i = 0; i < pickupLabels.size(); i++ )
		{
			String label = "";
			if( getEffectLevel(i) > 1 )
			{
				label = new StringBuffer("X").append(getEffectLevel(i)).toString();
			}
			DrawUtil.drawOutlinedText(screenGraphics, new StringBuffer(String.valueOf(MagicData.getName(
					getEffectId(i)))).append(label).toString(), getEffectX(i), getEffectY(i), 1, 1, MagicData.getQualityTextColor(getEffectType(i)), 0, 33);
			switch( ((Rect) pickupLabels.elementAt(i)).right )
			{
			case 1:
				setEffectTimer(i, getEffectTimer(i) + 1);
				if( getEffectTimer(i) > 10 )
				{
					setEffectState(i, 2);
				}
				break;
			case 2:
				// Phase 2 moves toward the corner in 10 px steps. Once x <= 20 and y <= 30, the
				// item is spawned and the entry removed.
				if( getEffectX(i) > 20 )
				{
					((Rect) pickupLabels.elementAt(i)).left = getEffectX(i) - 10;
				}
				if( getEffectY(i) > 30 )
				{
					setEffectY(i, getEffectY(i) - 10);
				}
				break;
			case 0:
				setEffectY(i, getEffectY(i) - 10);
				if( getEffectY(i) < getEffectTimer(i) )
				{
					setEffectState(i, 1);
					setEffectTimer(i, 0);
				}
				break;
			}
			if( getEffectX(i) <= 20 && getEffectY(i) <= 30 )
			{
				ItemData.spawnItem(getEffectId(i), 0, 0, getEffectLevel(i), getEffectType(i), 0);
				pickupLabels.removeElementAt(i);
				i--;
				// Returns early once the index goes below 0, which ends the pass for this frame.
				if( i < 0 )
				{
					return;
				}
			}
		}
	}




	/**
	 * Builds a copy without the given row. A list with one row or none becomes null, so callers
	 * must check for null. The index must be within 0..length-1.
	 */
	private static void removeRow(int index)
	{
		if( dropItems.length <= 1 )
		{
			dropItems = null;
			return;
		}
		int[][] result = new int[dropItems.length - 1][4];
		for( int i = 0; i < index; i++ )
		{
			result[i] = dropItems[i];
		}
		for( int i = index; i < result.length; i++ )
		{
			result[i] = dropItems[i + 1];
		}
		dropItems = result;
	}


	/**
	 * Loads gate UI assets keyed by selectedChapter: the background uses bossHp + 1, while the effect
	 * images use selectedChapter itself. It ends in screen state 30 with two buttons; the right button
	 * hides item 3.
	 */
	public static void loadGateImages()
	{
		chapterMenuImages = null;
		Transitions.startForward();
		gateMenuImages = null;
		gateMenuImages = new Image[5];
		for( int i = 0; i < gateMenuImages.length; i++ )
		{
			if( gateMenuImages[i] == null )
			{
				gateMenuImages[i] = ImageLoader.loadImage(new StringBuffer(
						"/UI/LittleGateMenuUI/ui").append(i).append(".png").toString());
			}
		}
		background = ImageLoader.loadImage(new StringBuffer(
				"/m_image/m").append(selectedChapter + 1).append("_bk.png").toString());
		(chapterGateImages = new Image[6])[0] = ImageLoader.loadImage(new StringBuffer(
				"/UI/LittleGateMenuUI/").append(selectedChapter).append("_0").append(".png").toString());
		chapterGateImages[1] = ImageLoader.loadImage(new StringBuffer(
				"/UI/LittleGateMenuUI/").append(selectedChapter).append("_1").append(".png").toString());
		chapterGateImages[2] = ImageLoader.loadImage(new StringBuffer(
				"/UI/LittleGateMenuUI/").append(selectedChapter).append("_2").append(".png").toString());
		chapterGateImages[3] = ImageLoader.loadImage(new StringBuffer(
				"/UI/LittleGateMenuUI/").append(selectedChapter).append("_3").append(".png").toString());
		chapterGateImages[4] = ImageLoader.loadImage(
				"/UI/GateMenuUI/ui6.png");
		chapterGateImages[5] = ImageLoader.loadImage(
				"/UI/LittleGateMenuUI/ui9.png");
		screenState = 30;
		BallLayer.loadLevel(selectedChapter + 1);
		starCheckPending = true;
		unlockCheckPending = true;
		flyApartActive = false;
		(starSprite = new MenuButton()).init(45, 0, false, screenWidth / 2,
				screenHeight / 2);
		starSprite.setAction(0, true);
		(unlockSprite = new MenuButton()).init(4, 0, false, screenWidth / 2,
				screenHeight / 2);
		unlockSprite.setAction(0, true);
		unlockSprite.flags[3] = false;
	}


	/**
	 * The gauge image is a strip of 10 equal frames, and value selects one of them. With a 200 px
	 * strip, value 3 draws x 60..79. Value should be 0..9. In the special case, the markers fill
	 * in for chapter >= 1, 2 and 3. The marker offsets always use the height of chapterGateImages[1].
	 */
	private static void drawGauge(int value, int x, int y, int chapter, boolean isSpecial)
	{
		int gaugeH;
		if( isSpecial )
		{
			gaugeH = chapterGateImages[2].getHeight();
			DrawUtil.drawImage(screenGraphics, chapterGateImages[2], x, y, 17);
			DrawUtil.drawRegion(screenGraphics, gateMenuImages[2], x, y + gaugeH / 2, value * gateMenuImages[2].getWidth() / 10, 0, gateMenuImages[2].getWidth() / 10,
					gateMenuImages[2].getHeight(), 3);
			DrawUtil.drawImage(screenGraphics, (chapter >= 1) ? gateMenuImages[4] : gateMenuImages[3], x - 25,
					y + chapterGateImages[1].getHeight() + 2, 17);
			DrawUtil.drawImage(screenGraphics, (chapter >= 2) ? gateMenuImages[4] : gateMenuImages[3], x, y
					+ chapterGateImages[1].getHeight() + 7, 17);
			DrawUtil.drawImage(screenGraphics, (chapter >= 3) ? gateMenuImages[4] : gateMenuImages[3], x + 25,
					y + chapterGateImages[1].getHeight() + 2, 17);
			return;
		}
		gaugeH = chapterGateImages[1].getHeight();
		DrawUtil.drawImage(screenGraphics, chapterGateImages[1], x, y, 17);
		DrawUtil.drawRegion(screenGraphics, gateMenuImages[1], x, y + gaugeH / 2, value * gateMenuImages[1].getWidth() / 10, 0, gateMenuImages[1].getWidth() / 10,
				gateMenuImages[1].getHeight(), 3);
		DrawUtil.drawImage(screenGraphics, gateMenuImages[3], x, y + chapterGateImages[1].getHeight() + 7, 17);
		DrawUtil.drawImage(screenGraphics, gateMenuImages[3], x - 25, y + chapterGateImages[1].getHeight() + 2, 17);
		DrawUtil.drawImage(screenGraphics, gateMenuImages[3], x + 25, y + chapterGateImages[1].getHeight() + 2, 17);
	}


    private static void initLevelData() {
        // On first run only the first level of the first chapter is open.
        if (levelStars == null) {
            levelStars = null;
            levelStars = new short[4][9][2];
            levelStars[0][0][0] = 1;
        }
        // The load runs after the first-run default, so saved records replace the default unlock
        // of level 0.
        SaveManager.loadLittleGate();
        // Displayed copy of the records; it is animated up to levelStars on the map
        shownStars = new short[levelStars.length][][];
        for (int chapter = 0; chapter < shownStars.length; ++chapter) {
            shownStars[chapter] = new short[levelStars[chapter].length][];

            for (int level = 0; level < shownStars[chapter].length; ++level) {
                shownStars[chapter][level] = new short[levelStars[chapter][level].length];

                for (int slot = 0; slot < shownStars[chapter][level].length; ++slot) {
                    shownStars[chapter][level][slot] = levelStars[chapter][level][slot];
                }
            }
        }

        advanceAfterWin = false;
        // Score thresholds for one, two and three stars of each level
        starThresholds = new short[][][]{{{0, 10, 30}, {0, 10, 30}, {0, 300, 375}, {0, 340, 412}, {0, 250, 326},
                                               {0, 260, 330}, {0, 330, 404}, {0, 220, 296}, {0, 270, 331}}, {{0, 237, 330}, {0, 200, 260},
            {0, 240, 307}, {0, 260, 331}, {0, 270, 346}, {0, 245, 315}, {0, 222, 312}, {0, 240, 336}, {0, 250, 311}},
            {{0, 230, 285}, {0, 240, 295}, {0, 290, 340}, {0, 280, 335}, {0, 224, 274}, {0, 256, 306}, {0, 234, 285},
                    {0, 281, 335}, {0, 250, 309}}, {{0, 500, 570}, {0, 540, 600}, {0, 380, 452}, {0, 380, 444},
            {0, 450, 500}, {0, 370, 450}, {0, 530, 600}, {0, 450, 520}, {0, 380, 450}}};
    }


        private void updateLevelMap() {
            DrawUtil.drawImage(GameScreen.screenGraphics, background, 0, 0, 0);
            DrawUtil.fillImage(GameScreen.screenGraphics, chapterGateImages[0], 0, 0, screenWidth, screenHeight, 0);

            // Gates form a 3 by 3 grid. Columns are 100 pixels apart around the screen centre, and
            // rows are 150 pixels apart starting at y 80.
            for (int row = 0; row < 3; ++row) {
                drawGauge(row * 3, screenWidth / 2 - 100, 80 + row * 150, shownStars[selectedChapter][row * 3][1],
                          shownStars[selectedChapter][row * 3][0] != 0);
                drawGauge(row * 3 + 1, screenWidth / 2, 80 + row * 150, shownStars[selectedChapter][row * 3 + 1][1],
                          shownStars[selectedChapter][row * 3 + 1][0] != 0);
                drawGauge(row * 3 + 2, screenWidth / 2 + 100, 80 + row * 150, shownStars[selectedChapter][row * 3 + 2][1],
                          shownStars[selectedChapter][row * 3 + 2][0] != 0);
            }

            DrawUtil.drawStrip(GameScreen.screenGraphics, chapterGateImages[5], screenWidth / 2 - 50, screenHeight - chapterGateImages[5].getHeight(), 100);
            DrawUtil.drawNumber(GameScreen.screenGraphics, chapterGateImages[4], ItemData.getMoney(), screenWidth / 2 + 7, screenHeight - chapterGateImages[5].getHeight() / 2, 3);
            if (flyApartActive) {
                DrawUtil.drawRegion(GameScreen.screenGraphics, chapterGateImages[3], flyUpperX, flyUpperY, 0, 0, chapterGateImages[3].getWidth(), chapterGateImages[3].getHeight() / 2, 17);
                DrawUtil.drawRegion(GameScreen.screenGraphics, chapterGateImages[3], flyLowerX, flyLowerY, 0, chapterGateImages[3].getHeight() / 2, chapterGateImages[3].getWidth(),
                           chapterGateImages[3].getHeight() / 2, 17);
                if (unlockSprite.flags[3]) {
                    unlockSprite.draw(unlockSpriteX, unlockSpriteY);
                    if (unlockSprite.finished) {
                        unlockSprite.flags[3] = false;
                    }
                }

                // The two halves drift apart horizontally while falling. Vertical speed grows by 5
                // each frame, and the lower half falls an extra 10 per frame. Horizontal speed
                // decays by one per frame and never goes negative.
                flyUpperX -= flyVelocityX;
                flyUpperY += flyVelocityY;
                flyLowerX += flyVelocityX;
                flyLowerY += flyVelocityY + 10;
                flyVelocityY += 5;
                if (--flyVelocityX < 0) {
                    flyVelocityX = 0;
                }

                // The effect ends only when both halves have left the bottom of the screen.
                if (flyUpperY > screenHeight && flyLowerY > screenHeight) {
                    flyApartActive = false;
                }
            }

            if (!starCheckPending) {
                // gateCursorShake cycles 0, 1, 2, shaking the cursor diagonally by up to 2 pixels. The
                // cell is found from selectedGate as column lastScore % 3 and row lastScore / 3.
                DrawUtil.drawImage(GameScreen.screenGraphics, gateMenuImages[0], screenWidth / 2 - 100 + selectedGate % 3 * 100 + 15 + gateCursorShake,
                           80 + selectedGate / 3 * 150 + 35 + gateCursorShake, 0);
            }

            DialogUtil.drawButtons(GameScreen.screenGraphics);
            ++gateCursorShake;
            if (gateCursorShake > 2) {
                gateCursorShake = 0;
            }

            BallLayer.update();
            // Input and the star and unlock animations wait while a transition runs.
            if (!Transitions.isRunning()) {
                if (starCheckPending) {
                    if (starSprite.state == 0) {
                        // One star is added per finished animation (see the action 1 branch
                        // below). This repeats until the displayed count matches the stored one.
                        if (shownStars[selectedChapter][selectedGate][1] < levelStars[selectedChapter][selectedGate][1]) {
                            starSprite.setAction(1, true);
                            if (selectedGate % 3 == 0) {
                                starX = screenWidth / 2 - 100;
                            } else if (selectedGate % 3 == 1) {
                                starX = screenWidth / 2;
                            } else if (selectedGate % 3 == 2) {
                                starX = screenWidth / 2 + 100;
                            }

                            // The star being earned (0, 1 or 2) picks its sprite and its position:
                            // left, centre or right under the gate, with the middle one 5 pixels
                            // lower.
                            if (shownStars[selectedChapter][selectedGate][1] == 0) {
                                soundEffects[3].play(false);
                                starY = 80 + selectedGate / 3 * 150 + chapterGateImages[1].getHeight() + 2;
                                starX -= 25;
                            } else if (shownStars[selectedChapter][selectedGate][1] == 1) {
                                soundEffects[4].play(false);
                                starY = 80 + selectedGate / 3 * 150 + chapterGateImages[1].getHeight() + 7;
                            } else if (shownStars[selectedChapter][selectedGate][1] == 2) {
                                soundEffects[5].play(false);
                                starX += 25;
                                starY = 80 + selectedGate / 3 * 150 + chapterGateImages[1].getHeight() + 2;
                            }
                        } else if (advanceAfterWin) {
                            ++selectedGate;
                            // Past the ninth level, the cursor steps back and a transition starts
                            // if chapters remain. The chapter switch itself happens when that
                            // transition finishes. In the last chapter the cursor stays on level
                            // 8.
                            if (selectedGate >= 9 && selectedChapter < 3) {
                                --selectedGate;
                                Transitions.startTransition(false, 0, 0, 2, 20);
                            } else if (selectedGate >= 9 && selectedChapter == 3) {
                                selectedGate = 8;
                            }

                            advanceAfterWin = false;
                        } else {
                            advanceAfterWin = false;
                            starCheckPending = false;
                        }
                    } else if (starSprite.state == 1) {
                        starSprite.draw(starX, starY);
                        if (starSprite.finished) {
                            starSprite.setAction(0, true);
                            ++shownStars[selectedChapter][selectedGate][1];
                        }
                    }
                } else if (unlockCheckPending) {
                    // The displayed unlock flag is set at once, so the fly-apart effect starts
                    // only once for each newly opened level.
                    if (shownStars[selectedChapter][selectedGate][0] < levelStars[selectedChapter][selectedGate][0]) {
                        shownStars[selectedChapter][selectedGate][0] = levelStars[selectedChapter][selectedGate][0];
                        flyApartActive = true;
                        flyVelocityX = 10;
                        flyVelocityY = -10;
                        if (selectedGate % 3 == 0) {
                            flyUpperX = screenWidth / 2 - 100;
                            flyLowerX = screenWidth / 2 - 100;
                            unlockSpriteX = screenWidth / 2 - 100;
                        } else if (selectedGate % 3 == 1) {
                            flyUpperX = screenWidth / 2;
                            flyLowerX = screenWidth / 2;
                            unlockSpriteX = screenWidth / 2;
                        } else if (selectedGate % 3 == 2) {
                            flyUpperX = screenWidth / 2 + 100;
                            flyLowerX = screenWidth / 2 + 100;
                            unlockSpriteX = screenWidth / 2 + 100;
                        }

                        // Both halves start at the gate's top. The lower half starts 5 pixels
                        // lower and the popup sits 15 pixels down.
                        flyUpperY = 80 + selectedGate / 3 * 150;
                        flyLowerY = 80 + selectedGate / 3 * 150 + 5;
                        unlockSpriteY = 80 + selectedGate / 3 * 150 + 15;
                        unlockSprite.flags[3] = true;
                    } else {
                        unlockCheckPending = false;
                    }
                } else if (!flyApartActive) {
                    if (popupImage == null) {
                        for (int row = 0; row < 3; ++row) {
                            for (int col = 0; col < 3; ++col) {
                                if (PointerHandler.isTappedAt(screenWidth / 2 - 100 + col * 100, 80 + row * 150, 60, 60, 17)) {
                                    // The first tap on a gate only selects it. A second tap on the
                                    // selected gate enters it if unlocked, and otherwise shows the
                                    // popup.
                                    if (selectedGate != row * 3 + col) {
                                        selectedGate = row * 3 + col;
                                    } else if (levelStars[selectedChapter][selectedGate][0] == 1) {
                                        // The scene id is the chapter times 100 plus the level,
                                        // both counted from one. For example, chapter index 1 and
                                        // level index 2 give scene 203.
                                        int sceneId = (selectedChapter + 1) * 100 + (selectedGate + 1);
                                        clearGateMenu();
                                        stageScore = 0;
                                        StoryScript.beginScene(sceneId, 0, 0, 0);
                                        SkillStore.init();
                                    } else {
                                        popupImage = ImageLoader.loadImage("/UI/weikaiqi.png");
                                    }
                                    // This break leaves only the column loop, so the remaining
                                    // rows are still tested.
                                    break;
                                }
                            }
                        }

                        if (isKeyPressed(49184)) {
                            if (levelStars[selectedChapter][selectedGate][0] == 1) {
                                int sceneId = (selectedChapter + 1) * 100 + (selectedGate + 1);
                                clearGateMenu();
                                stageScore = 0;
                                StoryScript.beginScene(sceneId, 0, 0, 0);
                                SkillStore.init();
                            } else {
                                popupImage = ImageLoader.loadImage("/UI/weikaiqi.png");
                            }
                        } else if (isKeyPressed(65536)) {
                            Transitions.startTransition(false, 0, 0, 2, 20);
                        } else if (isKeyPressed(UP_KEYS)) {
                            // Up and down move by a whole row and stop at the grid edge. Left and
                            // right step by one and wrap between 0 and 8.
                            if (selectedGate > 2) {
                                selectedGate -= 3;
                            }

                            soundEffects[10].play(false);
                        } else if (isKeyPressed(DOWN_KEYS)) {
                            if (selectedGate < 6) {
                                selectedGate += 3;
                            }

                            soundEffects[10].play(false);
                        } else if (isKeyPressed(4112)) {
                            soundEffects[10].play(false);
                            if (selectedGate > 0) {
                                --selectedGate;
                            } else {
                                selectedGate = 8;
                            }
                        } else if (isKeyPressed(8256)) {
                            soundEffects[10].play(false);
                            if (selectedGate < 8) {
                                ++selectedGate;
                            } else {
                                selectedGate = 0;
                            }
                        }
                    } else {
                        DrawUtil.drawImage(GameScreen.screenGraphics, popupImage, screenWidth / 2, screenHeight / 2, 3);
                        // Any tap on the screen dismisses the popup.
                        if (PointerHandler.isTappedAt(0, 0, screenWidth, screenHeight, 0)) {
                            popupImage = null;
                        }

                        if (isKeyPressed(49184)) {
                            popupImage = null;
                        }
                    }
                }

                // With no animation pending, the finished transition returns to the gate menu.
                // Otherwise it moves on to the next chapter starting at level 0.
                if (Transitions.isReverseDone()) {
                    if (!starCheckPending && !unlockCheckPending && !flyApartActive) {
                        enterChapterMenu();
                    } else {
                        clearGateMenu();
                        ++selectedChapter;
                        selectedGate = 0;
                        if (0 >= 6 && selectedChapter >= 3) {
                            selectedGate = 5;
                            starCheckPending = false;
                        }

                        loadGateImages();
                    }
                }
            }
        }


        /**
         * This resets to the first chapter and reloads the gate menu images, replacing any earlier
         * array.
         */
        private static void enterChapterMenu() {
            releaseSplash();
            clearGateMenu();
            selectedChapter = 0;
            chapterMenuImages = null;
            chapterMenuImages = new Image[8];

            for (int i = 0; i < chapterMenuImages.length; ++i) {
                if (chapterMenuImages[i] == null) {
                    chapterMenuImages[i] =
                        ImageLoader.loadImage("/UI/GateMenuUI/ui" + i + ".png");
                }
            }

            GameScreen.screenState = 29;
            // The menu starts 240 pixels off position and moves in at 50 per step.
            chapterListOffsetY = -240;
            chapterListSpeed = 50;
            BallLayer.loadLevel(0);
        }


    private void initWinScreen() {
            GameScreen.screenState = 31;
            winPanelImages = new Image[3];

            for (int i = 0; i < winPanelImages.length; ++i) {
                if (winPanelImages[i] == null) {
                    winPanelImages[i] =
                        ImageLoader.loadImage("/UI/WinUI/ui" + i + ".png");
                }
            }

            phase = 0;
            winTopSprite = new MenuButton();
            winTopSprite.init(46, 0, false, screenWidth / 2, screenHeight / 2);
            winTopSprite.setAction(0, true);
            winTopSprite.flags[3] = false;
            winScoreSprite = new MenuButton();
            winScoreSprite.init(47, 0, false, screenWidth / 2, screenHeight / 2);
            winScoreSprite.setAction(0, true);
            winScoreSprite.flags[3] = false;
            winBottomSprite = new MenuButton();
            winBottomSprite.init(48, 0, false, screenWidth / 2, screenHeight / 2);
            winBottomSprite.setAction(0, true);
            winBottomSprite.flags[3] = false;
            // Unlock the following level, moving on to the next chapter after the ninth
            int nextChapter = selectedChapter;
            int nextLevel = selectedGate + 1;
            // Winning the ninth level unlocks the first level of the next chapter. For example,
            // chapter 1, level 8 unlocks chapter 2, level 0.
            if (nextLevel >= 9) {
                nextChapter = selectedChapter + 1;
                nextLevel = 0;
            }

            // levelStars holds four chapters, so winning the last level of the last chapter
            // unlocks nothing.
            if (nextChapter < 4) {
                levelStars[nextChapter][nextLevel][0] = 1;
            }

            int rating = stageScore;
            // The comparisons are strict and the third entry is the three-star bar. With {0, 10,
            // 30}, a score of 25 gives 2 stars, and exactly 30 still gives 2. A score of 0 or
            // below leaves the rating equal to the score itself.
            if (stageScore > starThresholds[selectedChapter][selectedGate][2]) {
                rating = 3;
            } else if (stageScore > starThresholds[selectedChapter][selectedGate][1]) {
                rating = 2;
            } else if (stageScore > starThresholds[selectedChapter][selectedGate][0]) {
                rating = 1;
            }

            // Only a better rating is stored, so a weaker replay, or a zero or negative rating,
            // never lowers the saved record.
            if (levelStars[selectedChapter][selectedGate][1] < rating) {
                levelStars[selectedChapter][selectedGate][1] = (short) rating;
            }

            SaveManager.saveLittleGate();
            int reward = stageScore;
            // The reward scales with actionDone plus one. For example, a score of 300 with
            // actionDone 1 adds 600. The compound assignment also leaves reward holding the
            // multiplied value.
            ItemData.addMoney(reward *= StageManager.actionDone + 1);
            int starTotal = 0;

            // This sums the best rating of every level, so with four chapters of nine levels at up
            // to 3 stars the total is at most 108.
            for (int chapter = 0; chapter < levelStars.length; ++chapter) {
                for (int level = 0; level < levelStars[chapter].length; ++level) {
                    starTotal += levelStars[chapter][level][1];
                }
            }

            // The top total is saved only when it rises.
            if (starTotal > bestStarTotal) {
                bestStarTotal = starTotal;
                SaveManager.savePointsTop();
            }

            SaveManager.saveSlot(0);
            // The win panel starts 240 pixels off position for its slide-in; the score counts up
            // from 0, one decimal digit at a time from the units.
            panelOffsetY = -240;
            shownScore = 0;
            countDigit = 1;
            countPause = 0;
            playStateSound(3);
        }


        /**
         * This is the loss screen. It loads its own images and button and restarts its timer and
         * phase from zero.
         */
        public static void initDieScreen() {
            GameScreen.screenState = 32;
            diePanelImages = new Image[2];

            for (int i = 0; i < diePanelImages.length; ++i) {
                if (diePanelImages[i] == null) {
                    diePanelImages[i] = ImageLoader.loadImage("/UI/dieUI/ui" + i + ".png");
                }
            }

            playStateSound(4);
            dieTimer = 0;
            panelOffsetY = -240;
            phase = 0;
            dieSprite = new MenuButton();
            dieSprite.init(49, 0, false, screenWidth / 2, screenHeight / 2);
            dieSprite.setAction(0, true);
            dieSprite.flags[3] = false;
        }


    private void drawCards() {
        int areaWidth = 0;
        String[] infos = new String[6];
        String[] roleTitles = new String[]{"圣力", "风暴", "灵能"};
        String[] roleNames = new String[]{"驱魔使", "阴阳师", "除妖师"};
        int areaHeight = 0;
        int[][] targetRects = null;
        // The layout is capped at 176x208 and centered; smaller screens use the whole screen.
        if (screenWidth > 176 && screenHeight > 208) {
            areaWidth = 176;
            areaHeight = 208;
        } else {
            areaWidth = screenWidth;
            areaHeight = screenHeight;
        }
        // Shift binds looser than minus, so this is (screenWidth - areaWidth) / 2, the left edge of
        // the centered area.
        int areaX = screenWidth - areaWidth >> 1;
        int areaY = screenHeight - areaHeight >> 1;
        targetRects = new int[3][];
        targetRects[0] = new int[]{areaX + areaWidth / 2 - 30, areaY, 60, 60, 0, 0};
        targetRects[1] = new int[]{areaX + areaWidth / 2 - 25 - 44, areaY - 25, 44, 44, 0, 0};
        targetRects[2] = new int[]{areaX + areaWidth / 2 + 25, areaY - 25, 44, 44, 0, 0};
        // The first frame takes the target layout as the live positions, so cards start in place
        // with zero steps in [4] and [5].
        if (cardRects == null) {
            cardRects = targetRects;
        }
        screenGraphics.setClip(0, 0, screenWidth, screenHeight);
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, screenWidth, screenHeight);
        DrawUtil2.fillRect(screenGraphics, areaX - 2, areaY + 30 - 2, areaWidth + 4, areaHeight - 30 + 4, 96934);
        DrawUtil2.fillRect(screenGraphics, areaX, areaY + 30, areaWidth, areaHeight - 30, 16577514);
        // 按 y 坐标排序，靠后的卡片后画
        for (int i = 1; i < cardOrder.length; i++) {
            // The loop swaps any earlier entry that is lower, so after pass i the smallest y among
            // the first i+1 entries is at position i's left side; with three cards this gives
            // ascending y.
            for (int j = 0; j < i; j++) {
                if (cardRects[cardOrder[i]][1] < cardRects[cardOrder[j]][1]) {
                    int temp = cardOrder[i];
                    cardOrder[i] = cardOrder[j];
                    cardOrder[j] = temp;
                }
            }
        }
        for (int i = 0; i < cardOrder.length; i++) {
            // Each card moves toward slot (roleIndex + card) % 3, so changing roleIndex
            // rotates all three cards one slot together; the step in [4] is added or subtracted
            // and then clamped, so a card never passes its target.
            if (cardRects[cardOrder[i]][0] < targetRects[(roleIndex + cardOrder[i]) % 3][0]) {
                cardRects[cardOrder[i]][0] += cardRects[cardOrder[i]][4];
                if (cardRects[cardOrder[i]][0] >= targetRects[(roleIndex + cardOrder[i]) % 3][0]) {
                    cardRects[cardOrder[i]][0] = targetRects[(roleIndex + cardOrder[i]) % 3][0];
                }
            } else if (cardRects[cardOrder[i]][0] > targetRects[(roleIndex + cardOrder[i]) % 3][0]) {
                cardRects[cardOrder[i]][0] -= cardRects[cardOrder[i]][4];
                if (cardRects[cardOrder[i]][0] <= targetRects[(roleIndex + cardOrder[i]) % 3][0]) {
                    cardRects[cardOrder[i]][0] = targetRects[(roleIndex + cardOrder[i]) % 3][0];
                }
            }
            if (cardRects[cardOrder[i]][1] < targetRects[(roleIndex + cardOrder[i]) % 3][1]) {
                cardRects[cardOrder[i]][1] += cardRects[cardOrder[i]][5];
                if (cardRects[cardOrder[i]][1] >= targetRects[(roleIndex + cardOrder[i]) % 3][1]) {
                    cardRects[cardOrder[i]][1] = targetRects[(roleIndex + cardOrder[i]) % 3][1];
                }
            } else if (cardRects[cardOrder[i]][1] > targetRects[(roleIndex + cardOrder[i]) % 3][1]) {
                 cardRects[cardOrder[i]][1] -= cardRects[cardOrder[i]][5];
                if (cardRects[cardOrder[i]][1] <= targetRects[(roleIndex + cardOrder[i]) % 3][1]) {
                    cardRects[cardOrder[i]][1] = targetRects[(roleIndex + cardOrder[i]) % 3][1];
                }
            }
            // Size comes from height above the front slot: at the front slot's y a card is 60
            // wide, and 25 pixels higher it is 60 - 25/2 = 48, which is near the 44 of the side
            // slots.
            cardRects[cardOrder[i]][2] = 60 - (targetRects[0][1] - cardRects[cardOrder[i]][1]) / 2;
            cardRects[cardOrder[i]][3] = 60 - (targetRects[0][1] - cardRects[cardOrder[i]][1]) / 2;
            DrawUtil2.fillRect(screenGraphics, cardRects[cardOrder[i]][0] - 2, cardRects[cardOrder[i]][1] - 2, cardRects[cardOrder[i]][2] + 4, cardRects[cardOrder[i]][3] + 4, 10316);
            DrawUtil2.fillRect(screenGraphics, cardRects[cardOrder[i]][0], cardRects[cardOrder[i]][1], cardRects[cardOrder[i]][2], cardRects[cardOrder[i]][3], 1281478);
            DialogUtil.drawText(screenGraphics, roleTitles[cardOrder[i]], cardRects[cardOrder[i]][0] + cardRects[cardOrder[i]][2] / 2, cardRects[cardOrder[i]][1] + cardRects[cardOrder[i]][3] / 2 - 1, 0xffffff, 6477296, Graphics.BOTTOM | Graphics.HCENTER);
            DialogUtil.drawText(screenGraphics, roleNames[cardOrder[i]], cardRects[cardOrder[i]][0] + cardRects[cardOrder[i]][2] / 2, cardRects[cardOrder[i]][1] + cardRects[cardOrder[i]][3] / 2 + 1, 0xffffff, 6477296, Graphics.TOP | Graphics.HCENTER);
        }
        animTick++;
        animTick %= 12;
        // animTick cycles 0 to 11, so animTick / 3 % 3 gives offsets 0,1,2 and back to 0, making
        // the arrows nudge outward.
        DialogUtil.drawText(screenGraphics, "<<", areaX + areaWidth / 2 - 35 - animTick / 3 % 3, areaY + 10 + 15, 6427285, 56567, Graphics.TOP | Graphics.RIGHT);
        DialogUtil.drawText(screenGraphics, ">>", areaX + areaWidth / 2 + 35 + animTick / 3 % 3, areaY + 10 + 15, 6427285, 56567, Graphics.TOP | Graphics.LEFT);
        infos[0] = "0x0000ff<圣力驱魔使>^\n0xFF0000未开启^\n元力：升级+25生命\n金刚：升级+1抵抗\n圣盾：每秒恢复1%魔力\n0xff0000绝地风暴：被攻击时13%几率不受伤害并用驱魔掌反击敌人。^\n评价：综合素质较高的战士类驱魔使，特点是生命较高。";
        infos[1] = "0x0000ff<圣力驱魔使>^\n元力：升级+25生命\n金刚：升级+1抵抗\n圣盾：每秒恢复1%魔力\n0xff0000绝地风暴：被攻击时13%几率不受伤害并用驱魔掌反击敌人。^\n评价：综合素质较高的战士类驱魔使，特点是生命较高。";
        infos[2] = "0x0000ff<灵能除妖师>^\n0xFF0000未开启^\n灵能：升级+15生命\n充沛：每秒恢复2%魔力\n0xff0000麻痹：所有伤害都有3%的几率让敌人晕厥。^\n评价：虽然生命较低，但源源不断的魔力是释放大量技能的基础，具有强大控制力的职业。\n使用需求：需要圣力驱魔使40级之后即可开启。";
        infos[3] = "0x0000ff<灵能除妖师>^\n灵能：升级+15生命\n充沛：每秒恢复2%魔力\n0xff0000麻痹：所有伤害都有3%的几率让敌人晕厥。^\n评价：虽然生命较低，但源源不断的魔力是释放大量技能的基础，具有强大控制力的职业。";
        infos[4] = "0x0000ff<风暴阴阳师>^\n0xFF0000未开启^\n生命：升级+22点生命\n发挥：升级+1幸运\n圣盾：每秒恢复1%魔力。\n0xff0000风暴使者：所有技能没有冷却时间。^\n评价：风暴驱魔师是神秘的职业，因为极少有人掌握它们。\n使用需求：需要游戏通关即可开启。";
        infos[5] = "0x0000ff<风暴阴阳师>^\n生命：升级+22点生命\n发挥：升级+1幸运\n圣盾：每秒恢复1%魔力。\n0xff0000风暴使者：所有技能没有冷却时间。^\n评价：风暴驱魔师是神秘的职业，因为极少有人掌握它们。";
        // infos holds two texts per role: even index for locked, odd for unlocked, picked by
        // (roleIndex << 1) + index.
        int index = !roleUnlocked[roleIndex] ? 0 : 1;
        screenGraphics.setClip(areaX + 10, areaY + 70, areaWidth, areaHeight - 70 - 30);
        int[] textBounds = DialogUtil.drawWrappedText(screenGraphics, infos[(roleIndex << 1) + index], 9383480, areaX + 20, areaY + 70 + roleTextScroll, areaWidth - 20 - 20, areaHeight + 300 - 70 - 30);
        DialogUtil.drawSoftKeys(screenGraphics, "确定", "返回");
        int textHeight = textBounds[1];
        // 文字超出区域时向上滚动
        if (textHeight >= areaHeight - 70 - 30 - 20) {
            roleTextScroll--;
            if (roleTextScroll < -textHeight) {
                roleTextScroll = areaHeight - 70 - 30;
            }
        }
        // While the locked notice is shown, only the listed key closes it; every other input,
        // including role switching, is ignored.
        if (noticeShown) {
            DrawUtil2.drawFrame(screenGraphics, areaX + areaWidth / 2 - 64, areaY + areaHeight / 2 - 20, 128, 40, 1778207, 14416364);
            DrawUtil2.drawFrame(screenGraphics, areaX + areaWidth / 2 - 64 + 3, areaY + areaHeight / 2 - 20 + 3, 122, 34, 14416364, 7581604);
            screenGraphics.setColor(0);
            TextUtil.drawString(screenGraphics, "未开启", areaX + areaWidth / 2 + 1, areaY + areaHeight / 2 + 1 + 10, Graphics.BOTTOM | Graphics.HCENTER);
            screenGraphics.setColor(16777215);
            TextUtil.drawString(screenGraphics, "未开启", areaX + areaWidth / 2, areaY + areaHeight / 2 + 10, Graphics.BOTTOM | Graphics.HCENTER);
            if (isKeyPressed(114720)) {
                noticeShown = false;
            }
        } else {
            if (isKeyPressed(4112)) {
                roleIndex--;
                // Switching roles restarts the description scroll at offset 20.
                roleTextScroll = 20;
                if (roleIndex < 0) {
                    roleIndex = 2;
                }
                for (int i = 0; i < cardOrder.length; i++) {
                    // Step is one fifth of the remaining distance, taken once on the key press, so
                    // a card arrives in about five frames; e.g. a gap of 69 gives a step of 13 and
                    // a clamp on the sixth frame. A gap under 5 still steps 1 pixel a frame.
                    cardRects[cardOrder[i]][4] = Math.max(1, Math.abs((targetRects[(roleIndex + cardOrder[i] + 3) % 3][0] - cardRects[cardOrder[i]][0]) / 5));
                    cardRects[cardOrder[i]][5] = Math.max(1, Math.abs((targetRects[(roleIndex + cardOrder[i] + 3) % 3][1] - cardRects[cardOrder[i]][1]) / 5));
                }
                DialogUtil.reset(true);
            } else if (isKeyPressed(8256)) {
                roleTextScroll = 20;
                roleIndex++;
                if (roleIndex > 2) {
                    roleIndex = 0;
                }
                for (int i = 0; i < cardOrder.length; i++) {
                    cardRects[cardOrder[i]][4] = Math.max(1, Math.abs((targetRects[(roleIndex + cardOrder[i] + 3) % 3][0] - cardRects[cardOrder[i]][0]) / 5));
                    cardRects[cardOrder[i]][5] = Math.max(1, Math.abs((targetRects[(roleIndex + cardOrder[i] + 3) % 3][1] - cardRects[cardOrder[i]][1]) / 5));
                }
                DialogUtil.reset(true);
            } else if (isKeyPressed(49184)) {
                // Confirming an unlocked role goes on; a locked role raises the notice instead.
                if (roleUnlocked[roleIndex]) {
                    DialogUtil.reset(true);
                    startNewGame();
                } else {
                    noticeShown = true;
                }
            } else if (isKeyPressed(65536)) {
                DialogUtil.reset(true);
                // Leaving activates every MainState entry before switching to scene 18.
                for (int i = 0; i < MainState.entries.length; i++) {
                    MainState.readSlotHeader(i);
                }
                loadMode = true;
                screenState = 18;
            }
        }
    }


    /** 绘制地图名称与建议等级的提示框 */
    private static void drawTooltip(int x, int y, int mapId, int state) {
        if (tooltipShown) {
            boolean unlocked = false;
            String statusText = "未开启";
            if (state == 1 || state == 2) {
                statusText = "已开启";
                unlocked = true;
            }
            int levelMin = LevelTable.getMinLevel(mapId);
            int levelMax = LevelTable.getMaxLevel(mapId);
            // mapId encodes a map name table row as mapId / 100 and a 1-based column as mapId %
            // 100; e.g. 203 is row 2, entry 0.
            String nameLine = (new StringBuffer(String.valueOf(LevelTable.getMapNames()[mapId / 100][mapId % 100 - 1]))).append("(").append(statusText).append(")").toString();
            String rangeLine = (new StringBuffer("建议等级:")).append(levelMin).append("-").append(levelMax).toString();
            int boxWidth = 0;
            if ((boxWidth = TextUtil.stringWidth(nameLine)) < TextUtil.stringWidth(rangeLine)) {
                boxWidth = TextUtil.stringWidth(rangeLine);
            }
            boxWidth += 40 + 10;
            int boxHeight = 10 + (TextUtil.getLineHeight() << 1) + 10 + 20;
            // The box widens by 20 each frame until it reaches the text width plus 50, then holds;
            // while hidden tooltipWidth resets to 30, so the next show animates again.
            if (tooltipWidth < boxWidth && (tooltipWidth += 20) >= boxWidth) {
                tooltipWidth = boxWidth;
            }
            int[] rangeColors = {
                10987431, 16777215, 65310, 16187136, 16711680
            };
            int colorIndex = -1;
            // Color compares the first SkillStore level to the map range: above max + 5, above
            // max, inside the range, within 5 below max, or lower.
            if (SkillStore.level[0] > LevelTable.getMaxLevel(mapId) + 5) {
                colorIndex = 0;
            } else if (SkillStore.level[0] > LevelTable.getMaxLevel(mapId)) {
                colorIndex = 1;
            } else if (SkillStore.level[0] >= LevelTable.getMinLevel(mapId)) {
                colorIndex = 2;
            } else if (SkillStore.level[0] > LevelTable.getMaxLevel(mapId) - 5 - 1) {
                colorIndex = 3;
            } else {
                colorIndex = 4;
            }
            // The box goes 90 above the point if there is room, otherwise 20 below it.
            y = y > 90 ? y - 90 : y + 20;

            // x is clamped so the box, centered at x with the current width, stays on screen.
            if (x < tooltipWidth / 2) {
                x = tooltipWidth / 2;
            } else if (x > screenWidth - tooltipWidth / 2) {
                x = screenWidth - tooltipWidth / 2;
            }
            DrawUtil.drawCardFrame(screenGraphics, fxImages[0], x - tooltipWidth / 2, y, tooltipWidth, boxHeight, 15588020, 4);
            DrawUtil.drawTextBackground(screenGraphics, x, y + boxHeight / 2, tooltipWidth - 8, boxHeight, Graphics.VCENTER | Graphics.HCENTER);
            // A map with range 0-0 shows only its name line, vertically centered.
            if (levelMin == 0 && levelMax == 0) {
                DrawUtil.drawOutlinedString(screenGraphics, nameLine, x, y + boxHeight / 2, unlocked ? 5299476 : 16713216, 0, Graphics.VCENTER | Graphics.HCENTER);
            } else {
                DrawUtil.drawOutlinedString(screenGraphics, nameLine, x, y + boxHeight / 2 - 1, unlocked ? 5299476 : 16713216, 0, Graphics.BOTTOM | Graphics.HCENTER);
                DrawUtil.drawOutlinedString(screenGraphics, rangeLine, x, y + boxHeight / 2 + 1, rangeColors[colorIndex], 0, Graphics.TOP | Graphics.HCENTER);
            }
        } else {
            tooltipWidth = 30;
        }
    }


    /**
     * Adds a banner entry that scrolls at 6 pixels a frame.
     */
    public static void addBannerText(String text, int repeats) {
        addBannerEntry(text, repeats, 6);
    }


    public static void addBannerEntry(String text, int repeats, int speed) {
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
        int[][] rows;
        if (bannerSpeeds == null) {
            // Each row is bannerEntrySize long and only slots 0 and 1 are set here, so bannerEntrySize
            // must be at least 2.
            rows = new int[1][bannerEntrySize];
            rows[0][0] = repeats;
            rows[0][1] = speed;
            bannerSpeeds = rows;
        } else {
            rows = new int[bannerSpeeds.length + 1][bannerEntrySize];
            for (int i = 0; i < bannerSpeeds.length; i++) {
                for (int j = 0; j < bannerSpeeds[i].length; j++) {
                    rows[i][j] = bannerSpeeds[i][j];
                }
            }
            bannerSpeeds = null;
            rows[rows.length - 1][0] = repeats;
            rows[rows.length - 1][1] = speed;
            bannerSpeeds = rows;
        }
    }


    public static void clearBanner() {
        GameMenu.bannerTexts = null;
        GameMenu.bannerSpeeds = null;
        bannerIndex = bannerPhase = bannerPauseTicks = 0;
    }


    public static void removeBannerEntry(int index) {
        // Removing the last remaining entry clears everything; calling this on an empty menu
        // throws because bannerTexts is null.
        if (GameMenu.bannerTexts.length == 1) {
            GameMenu.bannerTexts = null;
            GameMenu.bannerSpeeds = null;
            bannerIndex = bannerPhase = bannerPauseTicks = 0;
            return;
        }
        String[] texts = new String[GameMenu.bannerTexts.length - 1];
        for (int i = 0; i < index && i < GameMenu.bannerTexts.length; i++) {
            texts[i] = GameMenu.bannerTexts[i];
        }

        // Entries after index move up one place; any removal resets the selection and scroll
        // state to 0.
        for (int i = index; i < texts.length; i++) {
            texts[i] = GameMenu.bannerTexts[i + 1];
        }

        GameMenu.bannerTexts = texts;
        int[][] rows = new int[GameMenu.bannerSpeeds.length - 1][bannerEntrySize];
        for (int i = 0; i < index && i < GameMenu.bannerSpeeds.length; i++) {
            for (int j = 0; j < GameMenu.bannerSpeeds[i].length; j++) {
                rows[i][j] = GameMenu.bannerSpeeds[i][j];
            }
        }

        for (int i = index; i < rows.length; i++) {
            for (int j = 0; j < GameMenu.bannerSpeeds[i].length; j++) {
                rows[i][j] = GameMenu.bannerSpeeds[i + 1][j];
            }
        }

        GameMenu.bannerSpeeds = rows;
        bannerIndex = bannerPhase = bannerPauseTicks = 0;
    }


   /**
    * Draws one frame of the banner and advances its animation. The text x is bannerAnchorX + width
    * - bannerScroll, so bannerScroll is how far the text has moved left from the right edge.
    */
   private static void drawBanner(int column, int top) {
      if (!bannerVisible) {
         return;
      }

      // A change of anchor row or column stops the current scroll, so the next branches restart it
      // at the new position.
      if (bannerAnchorX != 0 || bannerAnchorY != top) {
         bannerScrolling = false;
      }

      int targetHeight = TextUtil.getLineHeight() + 8;
      int width = screenWidth;
      // Centres the bar vertically on its full height while it grows or shrinks. With a target of
      // 20 and a current height of 8, the bar is drawn 6 pixels below bannerAnchorY.
      bannerY = bannerAnchorY + (targetHeight - bannerHeight) / 2;
      bannerX = bannerAnchorX;
      if (bannerScrolling) {
         if (bannerTexts == null) {
            bannerScroll = 0;
            bannerIndex = 0;
            bannerScrolling = false;
         } else if (bannerHeight < targetHeight) {
            bannerHeight += 4;
            if (bannerHeight > targetHeight) {
               bannerHeight = targetHeight;
            }
         } else {
            // Keeps the index inside bannerTexts if the list got shorter since the last frame.
            if (bannerIndex > bannerTexts.length - 1) {
               bannerIndex = bannerTexts.length - 1;
            }

            // phases: 0 slides the text in, 1 pauses, 2 scrolls at the entry's own speed
            if (bannerPhase == 0) {
               bannerScroll += 20;
               // Phase 0 stops with the text's left edge 25 pixels in from the left side of the
               // bar. For example, with a width of 240 the text stops when bannerScroll reaches 215.
               if (bannerScroll > width - 25) {
                  bannerScroll = width - 25;
                  bannerPhase = 1;
               }
            } else if (bannerPhase == 1) {
               // Phase 1 holds the text still for 21 frames before scrolling continues.
               ++bannerPauseTicks;
               if (bannerPauseTicks > 20) {
                  bannerPauseTicks = 0;
                  bannerPhase = 2;
               }
            } else {
               // Phase 2 uses column 1 of the entry's speed row as the pixels moved per frame.
               bannerScroll += bannerSpeeds[bannerIndex][1];
            }

            // The entry is finished once its right edge has left the bar, meaning the offset is
            // past the width plus the text width.
            if (bannerScroll > width + TextUtil.stringWidth(bannerTexts[bannerIndex])) {
               if (bannerSpeeds != null) {
                  if (bannerIndex > bannerSpeeds.length - 1) {
                     bannerIndex = bannerSpeeds.length - 1;
                  }

                  // Column 0 of the speed row is a repeat count. A value of -1 means the entry
                  // stays forever, 0 means the entry is removed, and a positive value counts down
                  // once per pass.
                  if (bannerSpeeds[bannerIndex][0] == -1) {
                     ++bannerIndex;
                     bannerPhase = 0;
                  } else if (bannerSpeeds[bannerIndex][0] == 0) {
                     removeBannerEntry(bannerIndex);
                  } else if (bannerSpeeds[bannerIndex][0] > 0) {
                     bannerSpeeds[bannerIndex][0]--;
                     ++bannerIndex;
                     bannerPhase = 0;
                  }
               }

               bannerScroll = 0;
               // Wraps back to the first entry after the last one, or when the list was cleared by
               // removeBannerEntry.
               if (bannerTexts == null || bannerIndex >= bannerTexts.length) {
                  bannerIndex = 0;
               }

               bannerScrolling = false;
            }
         }
      } else if (bannerHeight > 0) {
         if (bannerTexts != null) {
            bannerAnchorX = 0;
            bannerAnchorY = top;
            if (bannerTexts != null) {
               bannerScrolling = true;
               bannerScroll = 0;
            }
         } else if ((bannerHeight -= 4) < 0) {
            bannerHeight = 0;
            bannerVisible = false;
         }
      } else {
         bannerAnchorX = 0;
         bannerAnchorY = top;
         if (bannerTexts != null) {
            bannerScrolling = true;
            bannerScroll = 0;
         }
      }

      // The clip keeps the scrolling text inside the bar. The outer fill shows as a 1-pixel border
      // at the top and bottom.
      GameScreen.screenGraphics.setClip(bannerX, bannerY, width, bannerHeight);
      GameScreen.screenGraphics.setColor(40191);
      GameScreen.screenGraphics.fillRect(bannerX, bannerY, width, bannerHeight);
      GameScreen.screenGraphics.setColor(0);
      GameScreen.screenGraphics.fillRect(bannerX, bannerY + 1, width, bannerHeight - 2);
      GameScreen.screenGraphics.setColor(16777215);
      if (bannerTexts != null) {
         TextUtil.drawString(GameScreen.screenGraphics, bannerTexts[bannerIndex], bannerAnchorX + width - bannerScroll, bannerAnchorY + 4, 20);
      }
   }


   public static void setUnitPosition(int level, int index, int x, int y) {
      LevelTable.setDoorStats(level, 0, -1, -1, x, y);
      if (level == currentLevel) {
         // Only slot 0 is changed here, whatever index is passed, which matches the entry-0 write
         // to LevelTable above.
         units[0 + StoryScript.doorStart].eventParams[0] = x;
         units[0 + StoryScript.doorStart].eventParams[1] = y;
      }
   }


   public static void setUnitStats(int level, int index, int value, boolean enabled) {
      LevelTable.setDoorStats(level, index, value, enabled ? 1 : 0, -1, -1);
      if (level == currentLevel) {
         units[index + StoryScript.doorStart].power = value;
         units[index + StoryScript.doorStart].teamId = enabled ? 1 : 0;
      }
   }


   public static void setUnitPixelPosition(int level, int index, int x, int y) {
      LevelTable.setDoorPosition(level, index, x, y);
      if (level == currentLevel) {
         // Unit positions are stored in 8-bit fixed point, so pixel values are shifted left by 8.
         units[index + StoryScript.doorStart].posX = x << 8;
         units[index + StoryScript.doorStart].posY = y << 8;
      }
   }


   public static void setUnitPreset(int level, int index, int value) {
      LevelTable.setDoorPreset(level, index, value);
      if (level == currentLevel) {
         int unitIndex;
         units[unitIndex = index + StoryScript.doorStart].presetState = value << 8;
         units[unitIndex].setStateWithReset(value, true);
         activateUnit(value, unitIndex);
      }
   }


   private static void activateMarkedUnits(int level) {
      if (LevelTable.getDoorData(LevelTable.getLevelData(level)[1]) != null) {
         // Each door record is blockSize shorts long. The flag at offset 9 marks units that are
         // spawned when the level loads.
         for(int i = 0; i < LevelTable.getDoorData(LevelTable.getLevelData(level)[1]).length / blockSize; ++i) {
            if (LevelTable.getDoorData(LevelTable.getLevelData(level)[1])[9 + i * blockSize] == 1) {
               activateUnit(1, i + StoryScript.doorStart);
            }
         }

      }
   }


   private static void activateUnit(int mode, int unitIndex) {
      if (mode == 1) {
         units[unitIndex].spawn(units[unitIndex].actorId, true, 53, 4, 100, false, 0, 1);
      }

   }


   /**
    * Shows only the first queued hint. When no hints are left it clears noticeShown.
    */
   private static void drawHintDialog() {
      for(int i = 0; i < hintQueue.length; ++i) {
         if (hintQueue[i] != null) {
            int lineHeight = TextUtil.getLineHeight() + 1;
            String text = hintQueue[i];
            TextUtil.resetFont();
            int textHeight = 30 + lineHeight * (DialogUtil.wrapText(text, screenWidth - TextUtil.getCharWidth()).length - 1);
            if (hintImage == null) {
               hintImage = ImageLoader.loadImage("/UI/Hint.png");
            }

            int textWidth = hintImage.getWidth() - 10;
            int imageHeight = hintImage.getHeight();
            // Places the hint image so its centre sits half its height plus 8 pixels above the
            // bottom edge of the screen.
            int hintY = screenHeight - imageHeight / 2 - 8;
            DrawUtil.drawImage(GameScreen.screenGraphics, hintImage, screenWidth / 2, hintY, 1 | 2);
            DialogUtil.drawPanelText(GameScreen.screenGraphics, hintQueue[i], 16777215, screenWidth - (textWidth - 2 - TextUtil.getCharWidth()) + 4 >> 1, hintY - TextUtil.getLineHeight(), textWidth - TextUtil.getCharWidth(), TextUtil.getLineHeight() * ((imageHeight - 6) / TextUtil.getLineHeight()));
            // The first press finishes the typing effect. A second press, given only after the
            // text is complete and the dialog is unlocked, closes the hint and releases the image.
            if (isKeyPressed(49184) || PointerHandler.isTapped(0, 0, screenWidth, screenHeight)) {
               if (DialogUtil.isTextComplete()) {
                  if (!DialogUtil.isLocked()) {
                     DialogUtil.setTextMode(false);
                     hintQueue[i] = null;
                     hintImage = null;
                     // Marks the event that raised this hint as done (99) and clears pendingStoryRow, so it
                     // is marked only once.
                     if (storyRunning && pendingStoryRow >= 0) {
                        storyRows[pendingStoryRow][7] = 99;
                        pendingStoryRow = -1;
                     }
                  }
               } else {
                  DialogUtil.skipTyping();
               }
            }

            return;
         }
      }

      noticeShown = false;
   }


   /**
    * Queues the text in the first free slot. If every slot is full the hint is dropped.
    */
   public static void addHint(String text) {
      for(int i = 0; i < hintQueue.length; ++i) {
         if (hintQueue[i] == null) {
            hintQueue[i] = text;
            noticeShown = true;
            return;
         }
      }

   }


   private static void resetScreen() {
      openScreen(0);
   }


   /**
    * Resets the menu state and opens the page picked by screen.
    */
   public static void openScreen(int screen) {
      releaseSplash();
      menuIcons = null;
      screenState = 17;
      menuScreen = screen;
      closeMenu();
      switch(menuScreen) {
      case 0:
         Player2 player;
         // Takes the player out of states 1, 26 or 30 before the main menu opens.
         if ((player = units[0]).type == 0 && (player.state == 1 || player.state == 26 || player.state == 30)) {
            player.clearHitTimer(0);
            player.changeState(0, 0);
         }

         menuScreen = 0;
         comboTimer = 0;
         dialogHeight = 0;
         menuCursor = 0;
         String[] tabNames = new String[]{"\u6280\u80fd", "\u88c5\u5907", "\u7269\u54c1", "\u5c5e\u6027", "\u4efb\u52a1", "\u7cfb\u7edf"};
         iconScrollOffset = 0;
         itemList = null;
         loadMenuImages(0);
         Flags.initPage(0);
         break;
      case 1:
         Flags.selectPage(3);
         break;
      case 2:
         Flags.selectPage(4);
         break;
      case 3:
         Flags.selectPage(9);
         break;
      case 4:
         (previewPlayer = new Player2()).reset();
         previewPlayer.init((short)0);
         previewPlayer.animation.start();
         previewPlayer.setStateWithReset(0, false);
         (previewGear = new Player2()).reset();
         if (!SkillStore.hasItem(0)) {
            previewGear.init((short)3);
            previewGear.animation.start();
         } else {
            previewGear.init((short)Attributes.getSpriteId(SkillStore.equipped[0][0]));
         }

         Flags.selectPage(5);
         break;
      case 5:
         Flags.selectPage(6);
         break;
      case 6:
         Flags.selectPage(7);
      }

   }


	// Draws the current menu page (skills, equipment, bag, score) and handles its input.
	private void renderState()
	{
		TileMap.renderBackground(cameraX, cameraY, screenGraphics);
		effectLayer.update();
		// menuScreen picks the page. Page 0 draws only the backdrop and effect layer, and page 5
		// returns without running anything after the switch.
		switch(menuScreen)
		{
			case 0:
				return;

			case 1:
			{
				String backText = "返回";
				String confirmText = "确定";
				int dialogId = 3;
				// While showDialog returns true, nothing else on the page is drawn or handled this
				// frame.
				if(showDialog(dialogId, confirmText, backText, false))
					break;
				// getDialogBounds returns {left, top, width, height}. Every position on the page
				// is offset from these four values.
				int bounds[] = getDialogBounds();
				int left = bounds[0];
				int top = bounds[1];
				int width = bounds[2];
				int height = bounds[3];
				DrawUtil.drawRegion(screenGraphics, Flags.images[17], left + width / 2 - 35, top + 42, 0, 0, Flags.images[17].getWidth() / 2, Flags.images[17].getHeight(), 10);
				DrawUtil.drawRegion(screenGraphics, Flags.images[17], left + width / 2 + 35, top + 42, Flags.images[17].getWidth() / 2, 0, Flags.images[17].getWidth() / 2, Flags.images[17].getHeight(), 6);
				String title = "等级需求";
				DrawUtil.drawPanel(screenGraphics, left + width / 2, top + 42, TextUtil.stringWidth(title) + 2, TextUtil.getLineHeight() + 2, 3);
				DrawUtil.drawOutlinedString(screenGraphics, title, left + width / 2, top + 42, 0xffffff, 0, 3);
				// each row holds two skills, only one of which can be learned
				for(int row = 0; row < 5; row++)
				{
					// Row r owns the skill slots 2r (left column) and 2r+1 (right column). For
					// example, row 3 uses slots 6 and 7. A value of 1 means learned, and 0 means
					// not learned.
					if(learnedSkills[row << 1] == 1 || learnedSkills[(row << 1) + 1] == 1)
					{
						DrawUtil.fillRect(screenGraphics, left + width / 2, (top + 42 + 23) + ((row * Flags.images[18].getHeight()) / 5), 60, Flags.images[18].getHeight() / 5 + 2, 0x3e2520, 3);
						if(learnedSkills[row << 1] == 1)
							DrawUtil.fillRect(screenGraphics, (left + width / 2 - 20) - (Flags.images[18].getWidth() / 2) / 2, (top + 42 + 23) + ((row * Flags.images[18].getHeight()) / 5), Flags.images[18].getWidth() / 2 + 8, Flags.images[18].getHeight() / 5 + 2, 0x93603a, 3);
						else
						if(learnedSkills[(row << 1) + 1] == 1)
							DrawUtil.fillRect(screenGraphics, ((left + width / 2 - 20) - (Flags.images[18].getWidth() / 2) / 2) + 40 + (Flags.images[18].getWidth() / 2), (top + 42 + 23) + ((row * Flags.images[18].getHeight()) / 5), Flags.images[18].getWidth() / 2 + 8, Flags.images[18].getHeight() / 5 + 2, 0x93603a, 3);
					}
					// skillRow is the selected row (0..4) and skillColumn the selected column
					// (0 or 1). Only the selected row gets the white outline.
					if(skillRow == row)
					{
						// The right column sits 40 pixels plus half the sheet width to the right
						// of the left column. The same offset is used in the learned highlight
						// above.
						DrawUtil.fillRect(screenGraphics, ((left + width / 2 - 20) - (Flags.images[18].getWidth() / 2) / 2) + skillColumn * 40 + (skillColumn != 0 ? Flags.images[18].getWidth() / 2 : 0), (top + 42 + 23) + ((skillRow * Flags.images[18].getHeight()) / 5), Flags.images[18].getWidth() / 2 + 8, Flags.images[18].getHeight() / 5 + 2, 0x93603a, 3);
						DrawUtil.drawRectAnchored(screenGraphics, ((left + width / 2 - 20) - (Flags.images[18].getWidth() / 2) / 2) + skillColumn * 40 + (skillColumn != 0 ? Flags.images[18].getWidth() / 2 : 0), (top + 42 + 23) + ((skillRow * Flags.images[18].getHeight()) / 5), Flags.images[18].getWidth() / 2 + 8, Flags.images[18].getHeight() / 5 + 2, 0xffffff, 3);
					}
					// Image 19 draws unlearned skills and image 18 draws learned ones. Each sheet
					// is five rows tall, with the left skill in its left half and the right skill
					// in its right half.
					if(learnedSkills[row << 1] == 0)
						DrawUtil.drawRegion(screenGraphics, Flags.images[19], left + width / 2 - 20, (top + 42 + 23) + ((row * Flags.images[19].getHeight()) / 5), 0, (row * Flags.images[19].getHeight()) / 5, Flags.images[19].getWidth() / 2, Flags.images[19].getHeight() / 5, 10);
					else
						DrawUtil.drawRegion(screenGraphics, Flags.images[18], left + width / 2 - 20, (top + 42 + 23) + ((row * Flags.images[18].getHeight()) / 5), 0, (row * Flags.images[18].getHeight()) / 5, Flags.images[18].getWidth() / 2, Flags.images[18].getHeight() / 5, 10);
					if(learnedSkills[(row << 1) + 1] == 0)
						DrawUtil.drawRegion(screenGraphics, Flags.images[19], left + width / 2 + 20, (top + 42 + 23) + ((row * Flags.images[19].getHeight()) / 5), Flags.images[19].getWidth() / 2, (row * Flags.images[19].getHeight()) / 5, Flags.images[19].getWidth() / 2, Flags.images[19].getHeight() / 5, 6);
					else
						DrawUtil.drawRegion(screenGraphics, Flags.images[18], left + width / 2 + 20, (top + 42 + 23) + ((row * Flags.images[18].getHeight()) / 5), Flags.images[18].getWidth() / 2, (row * Flags.images[18].getHeight()) / 5, Flags.images[18].getWidth() / 2, Flags.images[18].getHeight() / 5, 6);
					// skillRowLevels[row] is the level a row needs. It is compared against
					// SkillStore.getLevel(0) before any purchase.
					DrawUtil.drawNumber(screenGraphics, gameUiImages[0], skillRowLevels[row], left + width / 2, (top + 42 + 23) + ((row * Flags.images[18].getHeight()) / 5), 3);
				}

				String skillDescriptions[] = {
					"\u4F60\u7684\u9632\u5FA1\u53CD\u51FB\u7684\u65F6\u95F4\u5224\u65AD\u548C\u4F24\u5BB3\u90FD\u589E\u52A0\u4E86\u4E00\u500D", "\u4F60\u7684\u6BCF\u70B9\u8FDE\u51FB\u90FD\u4F1A\u589E\u52A02%\u7684\u4F24\u5BB3", "7\u952E\u53EF\u4EE5\u4F7F\u7528\u6CBB\u7597\u672F\u4E86", "7\u952E\u53EF\u4EE5\u4F7F\u7528\u51B2\u950B\u4E86", "\u589E\u52A0\u7B49\u7EA7X10\u7684\u751F\u547D\u4E0A\u9650", "\u589E\u52A015\u70B9\u66B4\u51FB\u7387", "9\u952E\u53EF\u4EE5\u4F7F\u7528\u514D\u7F6A", "9\u952E\u53EF\u4EE5\u4F7F\u7528\u843D\u96F7\u4E86\uFF0C\u5168\u5C4F\u4F24\u5BB3", "\u4F60\u4F7F\u7528\u836F\u7269\u7684\u56DE\u590D\u91CF\u589E\u52A0\u4E00\u500D", "\u51B2\u950B\u53D8\u5F97\u66F4\u52A0\u5F3A\u5927"
				};
				DrawUtil.drawPanel(screenGraphics, Flags.images[4], left + width / 2, top + height - 23, width - 36, 68, 33);
				DrawUtil.drawPanel(screenGraphics, left + width / 2, top + height - 23, width - 36, 68, 33);
				// The description only shows while no message or confirm is open. Adding a new
				// state number in that range means adding it to this check too.
				if(pageState != 1 && pageState != 2 && pageState != 3 && pageState != 4 && pageState != 5)
				{
					// The description index uses the same slot formula as learnedSkills. For
					// example, row 2 with the right column selected gives index 5.
					DialogUtil.drawWrappedText(screenGraphics, skillDescriptions[skillColumn + (skillRow << 1)], 0xffffff, left + width / 2 + 10 - (width - 36) / 2, top + height - 23 + 10 - 68, width - 36 - 20, 48);
					// Once the text has fully shown, DialogUtil is reset only on frames where
					// Chance.roll(13) holds and the dialog is not locked.
					if(!DialogUtil.isBusy() && DialogUtil.isFinished() && Chance.roll(13) && !DialogUtil.isLocked())
						DialogUtil.reset(false);
				}
				switch(pageState)
				{
				case 0: // '\0'
					if(isKeyPressed(0x10000))
						GameMenu.openScreen(0);
					else
					if(isKeyPressed(4112))
					{
						skillColumn = 0;
						DialogUtil.reset(false);
					} else
					if(isKeyPressed(8256))
					{
						skillColumn = 1;
						DialogUtil.reset(false);
					} else
					if(isKeyPressed(UP_KEYS))
					{
						// Row selection stops at 0 and 4 instead of wrapping.
						if(--skillRow < 0)
							skillRow = 0;
						DialogUtil.reset(false);
					} else
					if(isKeyPressed(DOWN_KEYS))
					{
						DialogUtil.reset(false);
						// The reset runs before the clamp, so it happens even when the row does
						// not move.
						if(++skillRow > 4)
						{
							skillRow = 4;
						}
					} else
					if(isKeyPressed(49184))
						if(skillRowLevels[skillRow] <= SkillStore.getLevel(0))
						{
							if(learnedSkills[skillRow << 1] == 0 && learnedSkills[(skillRow << 1) + 1] == 0)
								pageState = 4;
							else
							if(learnedSkills[(skillRow << 1) + skillColumn] == 1)
								pageState = 3;
							else
								pageState = 2;
							DialogUtil.reset(false);
						} else
						{
							pageState = 1;
							DialogUtil.reset(false);
						}
					break;

				case 4: // '\004'
					// The cost is level squared times 10. For example, a level of 5 costs 250
					// gold. confirm returns 1 for yes and 2 for no. Any other value keeps the
					// dialog open for the next frame.
					switch(dialog.yesNo((new StringBuffer("\u662F\u5426\u82B1\u8D39")).append(skillRowLevels[skillRow] * skillRowLevels[skillRow] * 10).append("\u91D1\u5E01\u5B66\u4E60\u6280\u80FD?").toString(), "\u662F", "\u5426"))
					{
					case 1: // '\001'
						// Gold is checked after the level check. A shortfall goes to state 5.
						if(skillRowLevels[skillRow] * skillRowLevels[skillRow] * 10 <= ItemData.getGold())
						{
							// The slot is marked learned before its effect is applied. Slot 8 has
							// no case, so learning it changes only learnedSkills.
							learnedSkills[(skillRow << 1) + skillColumn] = 1;
							switch((skillRow << 1) + skillColumn)
							{
							case 0: // '\0'
								SkillStore.boostSpeed(5);
								break;

							case 1: // '\001'
								SkillStore.boostDefense(15);
								break;

							case 2: // '\002'
								skillButtons[0][0] = 4;
								SkillStore.setEnabled(4, true);
								SkillStore.setSkillCode(4, 7);
								break;

							case 3: // '\003'
								skillButtons[0][0] = 7;
								SkillStore.setEnabled(7, true);
								SkillStore.setSkillCode(7, 7);
								break;

							case 4: // '\004'
								SkillStore.boostMaxHp(200);
								break;

							case 5: // '\005'
								SkillStore.boostCrit(15);
								break;

							case 6: // '\006'
								skillButtons[1][0] = 5;
								SkillStore.setEnabled(5, true);
								SkillStore.setSkillCode(5, 9);
								break;

							case 7: // '\007'
								skillButtons[1][0] = 6;
								SkillStore.setEnabled(6, true);
								SkillStore.setSkillCode(6, 9);
								break;

							case 9: // '\t'
								SkillStore.setEffectValue(7, 15);
								break;
							}
							DialogUtil.reset(false);
							// Gold is spent after the effect is applied, using the same cost
							// formula shown in the prompt.
							ItemData.spendGold(skillRowLevels[skillRow] * skillRowLevels[skillRow] * 10);
							pageState = 0;
							DialogUtil.reset(false);
						} else
						{
							pageState = 5;
							DialogUtil.reset(false);
						}
						break;

					case 2: // '\002'
						pageState = 0;
						DialogUtil.reset(false);
						break;
					}
					break;

				case 2: // '\002'
					switch(dialog.yesNo((new StringBuffer("\u4E24\u8FB9\u6280\u80FD\u53EA\u80FD\u5B66\u4E60\u4E00\u4E2A,\u662F\u5426\u82B1\u8D39")).append(skillRowLevels[skillRow] * skillRowLevels[skillRow] * 10).append("\u91D1\u5E01\u66F4\u6539\u6280\u80FD?").toString(), "\u662F", "\u5426"))
					{
					case 1: // '\001'
						// A shortfall goes to state 5, as when learning.
						if(skillRowLevels[skillRow] * skillRowLevels[skillRow] * 10 > ItemData.getGold())
						{
							pageState = 5;
							DialogUtil.reset(false);
							break;
						}
						// Before switching, the effect of the other column's skill is reversed,
						// but only if that skill was actually learned.
						int otherColumn = skillColumn != 0 ? 0 : 1;
						if(learnedSkills[(skillRow << 1) + otherColumn] == 1)
							switch((skillRow << 1) + otherColumn)
							{
							case 0: // '\0'
								SkillStore.penalizeSpeed(5);
								break;

							case 1: // '\001'
								SkillStore.penalizeDefense(15);
								break;

							case 2: // '\002'
								skillButtons[0][0] = 4;
								SkillStore.setEnabled(4, false);
								SkillStore.setSkillCode(4, -1);
								break;

							case 3: // '\003'
								skillButtons[0][0] = 7;
								SkillStore.setEnabled(7, false);
								SkillStore.setSkillCode(7, -1);
								break;

							case 4: // '\004'
								SkillStore.penalizeMaxHp(200);
								break;

							case 5: // '\005'
								SkillStore.penalizeCrit(15);
								break;

							case 6: // '\006'
								skillButtons[1][0] = 5;
								SkillStore.setEnabled(5, false);
								SkillStore.setSkillCode(5, -1);
								break;

							case 7: // '\007'
								skillButtons[1][0] = 6;
								SkillStore.setEnabled(6, false);
								SkillStore.setSkillCode(6, -1);
								break;

							case 9: // '\t'
								SkillStore.setEffectValue(7, 15);
								break;
							}
						// Both slots of the row are cleared and then only the chosen one is set.
						// This keeps at most one learned skill per row.
						learnedSkills[skillRow << 1] = 0;
						learnedSkills[(skillRow << 1) + 1] = 0;
						learnedSkills[(skillRow << 1) + skillColumn] = 1;
						// The chosen skill's effect is applied as when learning it.
						switch((skillRow << 1) + skillColumn)
						{
						case 0: // '\0'
							SkillStore.boostSpeed(5);
							break;

						case 1: // '\001'
							SkillStore.boostDefense(15);
							break;

						case 2: // '\002'
							skillButtons[0][0] = 4;
							SkillStore.setEnabled(4, true);
							SkillStore.setSkillCode(4, 7);
							break;

						case 3: // '\003'
							skillButtons[0][0] = 7;
							SkillStore.setEnabled(7, true);
							SkillStore.setSkillCode(7, 7);
							break;

						case 4: // '\004'
							SkillStore.boostMaxHp(200);
							break;

						case 5: // '\005'
							SkillStore.boostCrit(15);
							break;

						case 6: // '\006'
							skillButtons[1][0] = 5;
							SkillStore.setEnabled(5, true);
							SkillStore.setSkillCode(5, 9);
							break;

						case 7: // '\007'
							skillButtons[1][0] = 6;
							SkillStore.setEnabled(6, true);
							SkillStore.setSkillCode(6, 9);
							break;

						case 9: // '\t'
							SkillStore.setEffectValue(7, 15);
							break;
						}
						DialogUtil.reset(false);
						ItemData.spendGold(skillRowLevels[skillRow] * skillRowLevels[skillRow] * 10);
						pageState = 0;
						DialogUtil.reset(false);
						break;

					case 2: // '\002'
						pageState = 0;
						DialogUtil.reset(false);
						break;
					}
					break;

				case 1: // '\001'
					if(drawMessage("\u7B49\u7EA7\u4E0D\u8DB3", 0xff0000))
					{
						pageState = 0;
						DialogUtil.reset(false);
					}
					break;

				case 5: // '\005'
					if(drawMessage("\u91D1\u5E01\u4E0D\u8DB3", 0xff0000))
					{
						pageState = 0;
						DialogUtil.reset(false);
						// After a gold shortfall, the game moves to stage 2 when
						// SaveManager.initialized is set.
						if(SaveManager.initialized)
							StageManager.setStage(2);
					}
					break;

				case 3: // '\003'
					if(drawMessage("\u5DF2\u7ECF\u5B66\u4E60", 0xff0000))
					{
						pageState = 0;
						DialogUtil.reset(false);
					}
					break;
				}
				break;
			}

			case 2:
			{
				String backText = "返回";
				String confirmText = "确定";
				int dialogId = 4;
				if(showDialog(dialogId, confirmText, backText, false))
					break;
				int bounds[] = getDialogBounds();
				int left = bounds[0];
				int top = bounds[1];
				int width = bounds[2];
				int height = bounds[3];
				// itemList is built lazily. Every branch that can change the items sets it back to
				// null, which forces a rebuild on the next frame.
				if(itemList == null)
					itemList = ItemData.filter(ItemData.getItems(14, equipSlot), 0, 2);
				// listResult holds the selected index, a busy flag, and the x and y where a popup
				// should open.
				int listResult[] = drawItemList(itemList, left + 20, top + 32, 135, 53, pageState == 1);
				int selectedItem = -1;
				if(pageState == 1 && itemList != null)
					selectedItem = listResult[0] < itemList.length ? itemList[listResult[0]] : -1;
				Image panelImage = Flags.images[4];
				Image iconImage = Flags.images[7];
				Image digitImage = gameUiImages[0];
				int centerX = left + width / 2;
				int panelHeight = height - 55 - 50 - 23 - 5 + 8;
				int panelWidth = width - 12;
				int panelY = top + height - 25;
				if(panelImage == null)
					drawStatRows(iconImage, digitImage, 1, selectedItem, centerX, panelY, panelWidth, panelHeight, 33);
				else
				{
					DrawUtil.drawPanel(screenGraphics, panelImage, centerX, panelY, panelWidth, panelHeight, 33);
					drawStatRows(iconImage, digitImage, 1, selectedItem, centerX, panelY - 10, panelWidth - 20, panelHeight - 20, 33);
				}
				// The menu takes input only in state 0, and only while the item list does not
				// report busy.
				int slotResult[] = drawSlotBar(left + width / 2, top + 30 + 50, 17, pageState == 0 && listResult[1] != 1);
				switch(pageState)
				{
				case 0: // '\0'
				case 1: // '\001'
					break;

				case 3: // '\003'
					if(listResult[1] != 1)
					{
						String options[] = {
							"\u88C5\u5907", "\u51FA\u552E", "\u67E5\u770B"
						};
						switch(chooseFromList(options, listResult[2], listResult[3]))
						{
						case 0: // '\0'
							// useItem returns 0 on success, which refreshes the list. Any other
							// result goes to state 6.
							if(ItemData.useItem(itemList[listResult[0]]) == 0)
							{
								pageState = 1;
								itemList = null;
								break;
							}
							pageState = 6;
							break;

						case 1: // '\001'
							pageState = 5;
							break;

						case 2: // '\002'
							pageState = 4;
							break;

						// -2 from chooseFromList means the choice was cancelled.
						case -2: 
							listCursor = 0;
							listRowSpacing = 0;
							pageState = 1;
							DialogUtil.reset(false);
							break;
						}
					}
					break;

				case 2: // '\002'
					if(slotResult[1] != 1)
					{
						String allOptions[] = {
							"\u66F4\u6362", "\u5378\u4E0B", "\u67E5\u770B"
						};
						String options[];
						// Only a slot that has an equipped item offers the unequip and view
						// options.
						if(SkillStore.hasItem(equipSlot))
							options = (new String[] {
								"\u66F4\u6362", "\u5378\u4E0B", "\u67E5\u770B"
							});
						else
							options = (new String[] {
								"\u66F4\u6362"
							});
						int choice;
						if((choice = chooseFromList(options, slotResult[2], slotResult[3])) == 0)
						{
							pageState = 1;
							itemList = null;
						} else
						if(choice == 1)
						{
							SkillStore.unequipItem(equipSlot);
							pageState = 0;
							itemList = null;
						} else
						if(choice == 2)
						{
							pageState = 7;
							itemList = null;
						} else
						if(choice == -2)
						{
							DialogUtil.reset(false);
							listCursor = 0;
							listRowSpacing = 0;
							gridColumn = 0;
							gridRow = 0;
							gridScrollRow = 0;
							pageState = 0;
							itemList = null;
						}
					}
					break;

				case 4: // '\004'
					int popupX = listResult[2];
					int popupY = listResult[3];
					if(drawPopupPanel(screenGraphics, itemList[listResult[0]], popupX, popupY, 8, 8))
					{
						listCursor = 0;
						listRowSpacing = 0;
						pageState = 1;
						DialogUtil.reset(false);
					}
					break;

				case 5: // '\005'
					switch(dialog.yesNo((new StringBuffer("\u51FA\u552E\u53EF\u83B7\u5F97")).append(MagicData.formatNumber(ItemData.getSellPrice(itemList[listResult[0]]))).append("\u4E2A\u91D1\u5E01").toString(), "\u662F", "\u5426"))
					{
					case 1: // '\001'
						ItemData.sellItem(itemList[listResult[0]], 1);
						itemList = null;
						DialogUtil.reset(true);
						pageState = 1;
						break;

					case 2: // '\002'
						pageState = 1;
						DialogUtil.reset(true);
						break;
					}
					break;

				case 6: // '\006'
					if(drawMessage("\u7B49\u7EA7\u4E0D\u8DB3", 0xff0000))
						pageState = 1;
					break;

				case 7: // '\007'
					int tipX = slotResult[2];
					int tipY = slotResult[3];
					// the tip size is measured once by drawing the text with an empty clip
					if(!tipMeasured)
					{
						screenGraphics.setClip(0, 0, 0, 0);
						int textSize[] = DialogUtil.drawWrappedText(screenGraphics, MagicData.buildDescription(SkillStore.getItemId(equipSlot), 1, true, true, SkillStore.getItemQuality(equipSlot), SkillStore.getItemEnchant(equipSlot), -1, true), 0xffffff, tipX + 5, (tipY + 5) - scrollOffset, screenWidth / 2 - 12, -1);
						tipMeasured = true;
						tipWidth = textSize[0] + 12;
						tipHeight = textSize[1] + 12;
						// The size is capped just under half the screen. For example, on a
						// 240-pixel-wide screen, a width of 150 becomes 112.
						if(tipWidth > screenWidth / 2)
							tipWidth = screenWidth / 2 - 8;
						if(tipHeight > screenHeight / 2)
							tipHeight = screenHeight / 2 - 8;
					}
					// corner is a bit set: bit 1 means the tip was flipped to the left of the
					// cursor, and bit 2 means it was flipped above it.
					int corner = 0;
					if(tipX + tipWidth > screenWidth)
					{
						tipX -= tipWidth + 8;
						corner++;
					}
					if(tipY + tipHeight > screenHeight)
					{
						tipY -= tipHeight + 8;
						corner += 2;
					}
					if(drawScrollablePanel(screenGraphics, 0, tipX, tipY, tipWidth, tipHeight, corner))
					{
						tipMeasured = false;
						listCursor = 0;
						listRowSpacing = 0;
						pageState = 2;
						DialogUtil.reset(false);
					}
					break;
				}
				break;
			}

			case 3:
			{
				String backText = "返回";
				String confirmText = "确定";
				int dialogId = 9;
				if(showDialog(dialogId, confirmText, backText, false))
					break;
				int bounds[] = getDialogBounds();
				int left = bounds[0];
				int top = bounds[1];
				int width = bounds[2];
				int height = bounds[3];
				if(itemList == null)
					itemList = ItemData.getItems(0, 1);
				int listResult[] = drawItemList(itemList, left + 20, top + 32, 135, 53, pageState == 1);
				int selectedItem = -1;
				if(pageState == 1 && itemList != null)
					selectedItem = listResult[0] < itemList.length ? itemList[listResult[0]] : -1;
				drawItemTip(Flags.images[4], selectedItem, left + width / 2, top + height - 25, width - 36, height - 32 - 50 - 23 - 5 - 20 + 20, pageState != 5, 33);
				switch(pageState)
				{
				// State 0 on this page lasts one frame. It always moves on to state 1, after
				// checking the back key.
				case 0: // '\0'
					pageState = 1;
					if(isKeyPressed(0x10000))
						GameMenu.openScreen(0);
					DialogUtil.reset(false);
					break;

				case 1: // '\001'
					break;

				case 2: // '\002'
					pageState = 1;
					DialogUtil.reset(false);
					break;

				case 4: // '\004'
					int popupX = listResult[2];
					int popupY = listResult[3];
					if(drawPopupPanel(screenGraphics, itemList[listResult[0]], popupX, popupY, 8, 8))
					{
						listCursor = 0;
						listRowSpacing = 0;
						pageState = 1;
						DialogUtil.reset(false);
					}
					break;

				case 5: // '\005'
					switch(dialog.yesNo((new StringBuffer("\u51FA\u552E\u53EF\u83B7\u5F97")).append(MagicData.formatNumber(ItemData.getSellPrice(itemList[listResult[0]]))).append("\u4E2A\u91D1\u5E01").toString(), "\u662F", "\u5426"))
					{
					case 1: // '\001'
						ItemData.sellItem(itemList[listResult[0]], 1);
						itemList = null;
						DialogUtil.reset(true);
						pageState = 1;
						break;

					case 2: // '\002'
						pageState = 1;
						DialogUtil.reset(true);
						break;
					}
					break;

				case 10: // '\n'
					if(drawMessage("\u4F7F\u7528\u6210\u529F", 0x1da70f))
					{
						pageState = 1;
						DialogUtil.reset(true);
					}
					break;

				case 6: // '\006'
					if(drawMessage("\u4E0D\u53EF\u4F7F\u7528", 0xff0000))
					{
						pageState = 1;
						DialogUtil.reset(true);
					}
					break;

				case 8: // '\b'
					if(drawMessage("\u4F60\u7684\u84DD\u5DF2\u6EE1", 0xff0000))
					{
						pageState = 1;
						DialogUtil.reset(true);
					}
					break;

				case 9: // '\t'
					if(drawMessage("\u4F60\u7684\u72B6\u6001\u5DF2\u6EE1", 0xff0000))
					{
						pageState = 1;
						DialogUtil.reset(true);
					}
					break;

				case 7: // '\007'
					if(drawMessage("\u4F60\u7684\u8840\u5DF2\u6EE1", 0xff0000))
					{
						pageState = 1;
						DialogUtil.reset(true);
					}
					break;

				case 3: // '\003'
					if(listResult[1] != 1)
					{
						int choice = chooseFromList(new String[] {
							"\u4F7F\u7528", "\u51FA\u552E"
						}, listResult[2], listResult[3]);
						if(choice == 0)
						{
							int useResult;
							// useItem results 1 and 2 leave the state unchanged. Results 3, 4 and
							// 5 each have their own message, and every other value shows the
							// message for state 6.
							if((useResult = ItemData.useItem(itemList[listResult[0]])) == 0)
							{
								pageState = 10;
								itemList = null;
								DialogUtil.reset(false);
							} else
							if(useResult == 1 || useResult == 2)
								;
							else
							if(useResult == 3)
							{
								pageState = 7;
								DialogUtil.reset(false);
							} else
							if(useResult == 4)
							{
								pageState = 8;
								DialogUtil.reset(false);
							} else
							if(useResult == 5)
							{
								pageState = 9;
								DialogUtil.reset(false);
							} else
							if(useResult == 6)
							{
								pageState = 6;
								DialogUtil.reset(false);
							} else
							{
								pageState = 6;
								DialogUtil.reset(false);
							}
						} else
						if(choice == 1)
						{
							pageState = 5;
							DialogUtil.reset(false);
						} else
						if(choice == 2)
						{
							pageState = 4;
							DialogUtil.reset(false);
						} else
						if(choice == -2)
						{
							listCursor = 0;
							listRowSpacing = 0;
							pageState = 1;
							DialogUtil.reset(false);
						}
					}
					break;
				}
				break;
			}

			case 4:
			{
				String backText = "返回";
				String uploadText = "积分上传";
				int dialogId = 5;
				if(showDialog(dialogId, uploadText, backText, false))
					break;
				int bounds[] = getDialogBounds();
				int left = bounds[0];
				int top = bounds[1];
				int width = bounds[2];
				int height = bounds[3];
				DrawUtil.fillRect(screenGraphics, left + 20, top + 32, width - 40, 60, 0x93603a);
				// the second sprite mirrors the first one's pose
				previewGear.boolFlags[0] = previewPlayer.boolFlags[0];
				previewGear.boolFlags[3] = previewPlayer.boolFlags[3];
				previewGear.state = previewPlayer.state;
				previewGear.frameTick = previewPlayer.frameTick;
				previewGear.state = previewPlayer.state;
				previewGear.frameIndex = previewPlayer.frameIndex;
				previewGear.frameId = previewGear.animation.getFrameId(previewGear.state, previewGear.frameIndex);
				previewPlayer.animation.draw(left + width / 2, top + 90 - 5, previewPlayer.boolFlags[0], previewPlayer.boolFlags[1], previewPlayer.frameId);
				previewGear.animation.draw(left + width / 2, top + 90 - 5, previewGear.boolFlags[0], previewGear.boolFlags[1], previewGear.frameId);
				// Only previewPlayer is advanced. previewGear picks up the new pose by copying it on the
				// next frame.
				previewPlayer.advanceFrame(false);
				DrawUtil.drawPanel(screenGraphics, Flags.images[4], left + width / 2, top + height - 25, width - 18, height - 42 - 50 - 23 - 5 + 10, 33);
				drawStatRows(Flags.images[7], gameUiImages[0], 0, -1, left + width / 2, top + height - 25 - 10, width - 18 - 16, height - 42 - 50 - 23 - 5 - 20 + 10, 33);
				// The back key takes priority over the upload key when both are pressed.
				if(isKeyPressed(0x10000))
					openScreen(0);
				else
				if(isKeyPressed(0x8000))
					Callback.uploadScore();
				break;
			}

			case 5:
				drawTaskList();
				return;

			case 6:
				drawSettingsMenu();
				break;

			default:
				break;
		}
	}


   /**
    * A width or height of -1 sizes the button from its label and the line height, with 12px and
    * 6px padding. The layers are drawn from the outside in to give a bevelled border.
    */
   private static void drawButton(Graphics gfx, String label, int x, int y, int w, int h, int fillColor, int accentColor, int highlightColor) {
      if (w == -1) {
         w = TextUtil.stringWidth(label) + 12;
      }

      if (h == -1) {
         h = TextUtil.getLineHeight() + 6;
      }

      DrawUtil.fillRect(gfx, x, y, w, h, 0);
      DrawUtil.fillRect(gfx, x + 1, y + 1, w - 2, h - 2, 6583950);
      DrawUtil.fillRect(gfx, x + 2, y + 2, w - 4, h - 4, 0);
      DrawUtil.fillRect(gfx, x + 3, y + 3, w - 6, h - 6, accentColor);
      DrawUtil.fillRect(gfx, x + 3, y + h / 2, w - 6, h / 2 - 5, fillColor);
      DrawUtil.fillRect(gfx, x + 6, y + 3, w - 6 - 3, 1, 16765893);
      DrawUtil.fillRect(gfx, x + 5, y + 4, w - 6 - 2, 1, highlightColor);
      if (label != null) {
         DrawUtil.drawTextBackground(GameScreen.screenGraphics, x + w / 2 + 3, y + h / 2, w - 6, h, 3);
         DrawUtil.drawText(GameScreen.screenGraphics, label, x + w / 2, y + h / 2, 16777215, 3);
      }
   }


   private static void drawPanel(Graphics gfx, String title, int x, int y, int w, int h, boolean active) {
      int highlightColor = 10845555;
      int shadeColor = 4656134;
      int faceColor = 6889236;
      // 按钮面板用于显示菜单和提示文本。
      DrawUtil.fillRect(gfx, x, y, w, h, 0);
      DrawUtil.fillRect(gfx, x + 1, y + 1, w - 2, h - 2, faceColor);
      DrawUtil.fillRect(gfx, x + 1, y + h / 2, w - 2, h / 2 - 1, shadeColor);
      DrawUtil.fillRect(gfx, x + 4, y + h - 3, w - 8, 2, faceColor);
      DrawUtil.fillRect(gfx, x + 1, y + 1, w - 2, 1, highlightColor);
      if (title != null) {
         DrawUtil.drawTextBackground(GameScreen.screenGraphics, x + w / 2 + 3, y + h / 2, w - 6, h, 3);
         DrawUtil.drawText(GameScreen.screenGraphics, title, x + w / 2, y + h / 2, 16777215, 3);
      }
   }


   /**
    * Setting the menu state back to zero also clears the UI image set, so it has to be loaded
    * again before drawing.
    */
   public static void resetState() {
      menuScreen = 0;
      Flags.uiImages = null;
      gridColumn = 0;
      gridRow = 0;
      gridScrollRow = 0;
      taskListTop = 0;
      dialogAnimOffset = 0;
      popupFrame = 0;
      pageState = 0;
   }


   private static void closeMenu() {
      Flags.tabRise = null;
      DialogUtil.reset(false);
      popupFrame = 0;
   }


   private static int[] drawItemList(int[] items, int x, int y, int w, int h, boolean active) {
      return drawGridMenu(true, items, x, y, 135, h, active);
   }


   public static int[] drawGridMenu(boolean withItemData, int[] items, int x, int y, int w, int h, boolean active) {
      byte cellW = 21;
      byte cellH = 21;
      // With 21px cells, 15px are kept for the scroll bar and 10px for padding. Example: w=135
      // gives (135-25)/21 = 5 columns. cols must be at least 1, or the divisions below fail.
      int cols = (w - 15 - 10) / cellW;
      int rows = (h - 10) / cellH;
      int gridW = cols * cellW + 3;
      int gridH = rows * cellH + 3;
      int padX = (w - 15 - gridW) / 2;
      int padY = (h - gridH) / 2;
      int totalRows;
      if (items == null) {
         totalRows = 0;
      } else {
         totalRows = items.length / cols + (items.length % cols == 0 ? 0 : 1);
      }

      // The scroll row is clamped to the last full page, then to zero. When there are fewer rows
      // of items than visible rows, the first clamp gives a negative value, and the second one
      // fixes it.
      if (gridScrollRow >= totalRows - rows) {
         gridScrollRow = totalRows - rows;
      }

      if (gridScrollRow < 0) {
         gridScrollRow = 0;
      }

      int absRow = gridRow + gridScrollRow;
      // The flat index is the visible row plus the scroll offset, times cols, plus the column.
      // Example: cols 5, gridRow 1, scroll 2, column 3 gives 1*5 + 3 + 2*5 = 18. It can go past
      // items.length, so callers have to bounds-check it.
      int selected = gridRow * cols + gridColumn + gridScrollRow * cols;
      DrawUtil.fillRect(GameScreen.screenGraphics, x, y, w, h, 9658426);
      drawScrollBar(GameScreen.screenGraphics, x + w - 13, y + padY, h - (padY << 1), totalRows, rows, gridRow, absRow);

      for(int col = 0; col < cols; ++col) {
         for(int row = 0; row < rows; ++row) {
            int cellX = x + col * (gridW / cols) + gridW / cols / 2;
            int cellY = y + row * (gridH / rows) + gridH / rows / 2;
            int cellFill = 3804425;
            int cellBorder = 14994112;

            // 网格菜单先画所有空格子的底色和边框。
            DrawUtil.fillRect(GameScreen.screenGraphics, cellX + padX, cellY + padY, 18, 18, cellFill, 3);
            DrawUtil.drawRectAnchored(GameScreen.screenGraphics, cellX + padX, cellY + padY, 18, 18, cellBorder, 3);
         }
      }

      if (items != null) {
         int drawn = 0;

         for(int i = 0; i < items.length; ++i) {
            // Items in rows scrolled above the view are skipped, and drawing stops once cols*rows
            // cells are filled.
            if (i >= gridScrollRow * cols) {
               int col = drawn % cols;
               int row = drawn / cols;
               int cellX = x + col * (gridW / cols) + gridW / cols / 2;
               int cellY = y + row * (gridH / rows) + gridH / rows / 2;
               int icon;
               int color;
               if (withItemData) {
                  icon = ItemData.typeOf(items[i]);
                  color = MagicData.qualityColor(ItemData.qualityOf(items[i]));
               } else {
                  icon = items[i];
                  color = 0;
               }

               DrawUtil.fillRect(GameScreen.screenGraphics, cellX + padX, cellY + padY, 16, 16, color, 3);
               MagicData.drawIcon(GameScreen.screenGraphics, Flags.uiImages[8], cellX + padX, cellY + padY, icon, 3);
               if (withItemData && ItemData.countOf(items[i]) > 1) {
                  DrawUtil.drawNumber(GameScreen.screenGraphics, gameUiImages[0], ItemData.countOf(items[i]), cellX + padX + 8, cellY + padY + 8, 7, gameUiImages[0].getHeight(), 40);
               }

               ++drawn;
               if (drawn >= cols * rows) {
                  break;
               }
            }
         }
      }

      boolean handled = false;
      if (active) {
         // The selection arrow bobs between offsets 0 and 3. This shared counter is also stepped
         // by the slot bar, so only one of them should be active at a time.
         DrawUtil.drawRegion(GameScreen.screenGraphics, Flags.uiImages[10], x + padX + 18 + gridColumn * cellW + cursorBob, y + padY + 18 + gridRow * cellH + cursorBob, 0, 0, 12, 8, 3);
         if (cursorBobRising) {
            ++cursorBob;
            if (cursorBob > 2) {
               cursorBobRising = false;
            }
         } else {
            --cursorBob;
            if (cursorBob <= 0) {
               cursorBobRising = true;
            }
         }

         if (isKeyPressed(UP_KEYS)) {
            // Moving up past the top row scrolls the list instead of moving the cursor. Moving
            // down past the bottom row works the same way, and the scroll is clamped to the last
            // page.
            --gridRow;
            if (gridRow < 0) {
               gridRow = 0;
               --gridScrollRow;
               if (gridScrollRow < 0) {
                  gridScrollRow = 0;
               }
            }

            DialogUtil.reset(false);
            handled = true;
         } else if (isKeyPressed(DOWN_KEYS)) {
            ++gridRow;
            if (gridRow >= rows) {
               gridRow = rows - 1;
               ++gridScrollRow;
               if (gridScrollRow >= totalRows - rows) {
                  gridScrollRow = totalRows - rows;
                  DialogUtil.reset(false);
                  pageState = 0;
               } else if (gridScrollRow < 0) {
                  gridScrollRow = 0;
               }
            }

            DialogUtil.reset(false);
            handled = true;
         } else if (isKeyPressed(4112)) {
            // Moving left or right wraps around within the columns of the current row.
            --gridColumn;
            if (gridColumn < 0) {
               gridColumn = cols - 1;
            }

            DialogUtil.reset(false);
            handled = true;
         } else if (isKeyPressed(8256)) {
            ++gridColumn;
            if (gridColumn >= cols) {
               gridColumn = 0;
            }

            DialogUtil.reset(false);
            handled = true;
         } else if (isKeyPressed(65536)) {
            DialogUtil.reset(false);
            pageState = 0;
            handled = true;
         } else if (isKeyPressed(16416) || isKeyPressed(32768)) {
            if (withItemData) {
               if (items != null) {
                  // A confirm press only sets state 3 (the action menu) when the cursor is on a
                  // real entry. A blank cell or an entry of type -1 is ignored, but the press
                  // still counts as handled.
                  if (selected < items.length && ItemData.typeOf(items[selected]) != -1) {
                     pageState = 3;
                  }

                  handled = true;
               }
            } else if (items != null) {
               if (selected < items.length && items[selected] != -1) {
                  pageState = 3;
               }

               handled = true;
            }
         }
      }

      int index = gridRow * cols + gridColumn + gridScrollRow * cols;
      // The result holds the selected flat index, a handled flag (1 when a key was used this
      // frame), and the cursor's pixel position, which callers use to anchor follow-up popups.
      return new int[]{index, handled ? 1 : 0, x + padX + 18 + gridColumn * cellW, y + padY + 18 + gridRow * cellH};
   }


   private static int[] drawSlotBar(int centerX, int y, int h, boolean active) {
      // The slot strip image holds four equal frames side by side, and frame i is used as the
      // background of slot i.
      int slotW = Flags.uiImages[9].getWidth() / 4;
      int slotH = Flags.uiImages[9].getHeight();
      int startX = centerX - SkillStore.getEquipCount() * slotW / 2;
      int slot = 0;
      // 横向槽位栏：逐格画出槽位背景、品质底色和物品图标。
      while(true) {
         if (slot >= SkillStore.getEquipCount()) {
            if (active) {
               DrawUtil.drawRegion(GameScreen.screenGraphics, Flags.uiImages[10], startX + equipSlot * slotW + cursorBob + slotW, y + cursorBob + slotH, 0, 0, 12, 8, 40);
               if (cursorBobRising) {
                  ++cursorBob;
                  if (cursorBob > 2) {
                     cursorBobRising = false;
                  }
               } else {
                  --cursorBob;
                  if (cursorBob <= 0) {
                     cursorBobRising = true;
                  }
               }

               if (isKeyPressed(4112)) {
                  // Changing the slot drops the cached item list, so it is fetched again for the
                  // new slot.
                  itemList = null;
                  --equipSlot;
                  if (equipSlot < 0) {
                     equipSlot = SkillStore.getEquipCount() - 1;
                  }

                  DialogUtil.reset(false);
               } else if (isKeyPressed(8256)) {
                  itemList = null;
                  ++equipSlot;
                  if (equipSlot >= SkillStore.getEquipCount()) {
                     equipSlot = 0;
                  }

                  DialogUtil.reset(false);
               } else if (isKeyPressed(UP_KEYS)) {
                  pageState = 1;
                  gridRow = 0;
                  itemList = null;
               } else if (isKeyPressed(65536)) {
                  openScreen(0);
               } else if (isKeyPressed(16416) || isKeyPressed(32768)) {
                  pageState = 2;
                  // Confirm returns early with the handled flag set to 1. Every other path returns
                  // 0 in that field.
                  return new int[]{equipSlot, 1, startX + equipSlot * slotW + slotW, y + slotH};
               }
            }

            int[] result = new int[4];
            result[0] = equipSlot;
            result[2] = startX + equipSlot * slotW + slotW;
            result[3] = y + slotH;
            return result;
         }

         int icon = SkillStore.getItemId(slot);
         DrawUtil.drawRegion(GameScreen.screenGraphics, Flags.uiImages[9], startX + slot * slotW, y, slot * slotW, 0, slotW, slotH, 0);
         if (SkillStore.hasItem(slot)) {
            int color = MagicData.qualityColor(SkillStore.getItemQuality(slot));
            DrawUtil.fillRect(GameScreen.screenGraphics, startX + slot * slotW + slotW / 2, y + slotH / 2, 16, 16, color, 3);
         }

         MagicData.drawIcon(GameScreen.screenGraphics, Flags.uiImages[8], startX + slot * slotW + slotW / 2, y + slotH / 2, icon, 3);
         ++slot;
      }
   }


   public static boolean drawMessage(String text, int color) {
      boolean ok = false;
      DrawUtil.fillRect(GameScreen.screenGraphics, screenWidth / 2, screenHeight / 2, TextUtil.stringWidth(text) + 20, TextUtil.getLineHeight() + 20, 1778207, 3);
      DrawUtil.fillRect(GameScreen.screenGraphics, screenWidth / 2, screenHeight / 2, TextUtil.stringWidth(text) + 14, TextUtil.getLineHeight() + 14, 14416364, 3);
      DrawUtil.drawOutlinedString(GameScreen.screenGraphics, text, screenWidth / 2, screenHeight / 2, color, 0, 3);
      if (isKeyPressed(16416) || isKeyPressed(32768)) {
         ok = true;
      }

      return ok;
   }


   public static void findMaterialSlot() {
      // Finds the first inventory slot holding material type 49, or -1 if there is none.
      materialSlot = -1;
      int count = ItemData.size();

      for(int i = 0; i < count; ++i) {
         if (ItemData.typeOf(i) == 49) {
            materialSlot = i;
            break;
         }
      }
   }


   public static void drawEnchantMenu() {
      int listHeight = 55;
      String backLabel = "返回";
      String confirmLabel = "确定";
      byte avatarIndex = 2;
      boolean opening = showDialog(avatarIndex, confirmLabel, backLabel, false);
      if (!opening) {
         // 附魔流程包含选择、消耗、随机结果和返回。
         int[] bounds;
         int left = (bounds = getDialogBounds())[0];
         int top = bounds[1];
         int width = bounds[2];
         int height = bounds[3];
         if (itemList == null) {
            itemList = ItemData.getItems(0, 2);
         }

         int[] grid = drawItemList(itemList, left + 20, top + 32, 135, listHeight, pageState == 1);
         int selectedItem = -1;
         if (pageState == 1 && itemList != null) {
            selectedItem = grid[0] < itemList.length ? itemList[grid[0]] : -1;
         }

         // The cached material index can go stale after items change, so it is checked against
         // type 49 again on every frame before its count is read.
         if (ItemData.typeOf(materialSlot) != 49) {
            materialSlot = -1;
         }

         short materialCount;
         if (materialSlot != -1) {
            materialCount = ItemData.countOf(materialSlot);
         } else {
            materialCount = 0;
         }

         String materialText = new StringBuffer(String.valueOf(MagicData.getName(49))).append(" X ").append(materialCount).toString();
         DrawUtil.drawTextBackground(GameScreen.screenGraphics, left + width / 2 - 1, top + 32 + listHeight - 1, TextUtil.stringWidth(materialText) + 2, TextUtil.getLineHeight() + 2, 17);
         DrawUtil.drawOutlinedString(GameScreen.screenGraphics, materialText, left + width / 2, top + 32 + listHeight, 16777215, 0, 17);
         drawItemTip(Flags.uiImages[4], selectedItem, left + width / 2, top + height - 25, width - 36, height - 32 - 50 - 23 - 5 - 20 + 20 - 20, pageState != 5 && pageState != 4, 33);
         // Enchant states: 0 is init, 1 is browsing, 2 returns to browsing, 3 is the action menu,
         // 4 is the detail view, 5 is the confirm prompt, 6 is success, 7 is not enough material,
         // and 8 is the hint for where to find the material.
         switch(pageState) {
           case 0:
              // State 0 moves on to browsing straight away. A back key pressed in the same frame
              // still leaves the screen.
              pageState = 1;
              if (isKeyPressed(65536)) {
                 openScreen(0);
              }

              DialogUtil.reset(false);
              break;
           case 1:
              break;
           case 2:
              pageState = 1;
              DialogUtil.reset(false);
              break;
           case 3:
              // A key the grid already handled this frame is not passed on to the button group, so
              // one press does not trigger both.
              if (grid[1] == 1) {
                 return;
              }

              switch(chooseFromList(new String[]{"附魔", "查看"}, grid[2], grid[3])) {
              case 0:
                 pageState = 5;
                 break;
              case 1:
                 pageState = 4;
                 break;
              // -2 from the button group cancels. Any other value that is not 0 or 1 keeps the
              // menu open for the next frame.
              case -2:
                 DialogUtil.reset(false);
                 return;
              default:
                 return;
              }

              DialogUtil.reset(false);
              return;
           case 4:
              int detailX = grid[2];
              int detailY = grid[3];
              if (drawPopupPanel(GameScreen.screenGraphics, itemList[grid[0]], detailX, detailY, 8, 8)) {
                 listCursor = 0;
                 listRowSpacing = 0;
                 pageState = 1;
                 DialogUtil.reset(false);
              }

              return;
           case 5:
              switch(dialog.yesNo(new StringBuffer("附魔需要\"").append(MagicData.getName(49)).append("\"").append("是否附魔").toString(), "是", "否")) {
              case 1:
                 if (materialCount > 0) {
                    // Each roll below adds one bonus independently; the first bonus that lands
                    // creates the enchant record (id -1 means none yet) and later ones are added
                    // onto that same id. If every roll fails, no attribute is written but the
                    // material is still spent.
                    int enchant = -1;
                    if (Chance.roll(50)) {
                       enchant = ItemData.addEnchant(-1, 1, Chance.nextInt(1 + 100 * SkillStore.getLevel(0) / 20));
                    }

                    if (Chance.roll(70)) {
                       int added = ItemData.addEnchant(enchant, 2, Chance.nextInt(10 + 100 * SkillStore.getLevel(0) / 20));
                       if (enchant == -1) {
                          enchant = added;
                       }
                    }

                    if (Chance.roll(30)) {
                       int added = ItemData.addEnchant(enchant, 3, Chance.nextInt(2 + SkillStore.getLevel(0) / 6));
                       if (enchant == -1) {
                          enchant = added;
                       }
                    }

                    if (Chance.roll(20)) {
                       int added = ItemData.addEnchant(enchant, 6, Chance.nextInt(2 + SkillStore.getLevel(0) / 5));
                       if (enchant == -1) {
                          enchant = added;
                       }
                    }

                    if (Chance.roll(20)) {
                       int added = ItemData.addEnchant(enchant, 4, Chance.nextInt(SkillStore.getLevel(0) / 5 + 1));
                       if (enchant == -1) {
                          enchant = added;
                       }
                    }

                    if (Chance.roll(5)) {
                       // This bonus is capped by the item's first stat, clamped at 20, so nextInt
                       // draws from 0..min(stat,20).
                       int added = ItemData.addEnchant(enchant, 11, Chance.nextInt(1 + (MagicData.bagItemLevels(itemList[grid[0]])[0] >= 20 ? 20 : MagicData.bagItemLevels(itemList[grid[0]])[0])));
                       if (enchant == -1) {
                          enchant = added;
                       }
                    }

                    int grade = 0;
                    if (enchant >= 0) {
                       // 按附魔属性总分与物品等级之比评定档次。
                       switch(((ItemData.hpBonus(enchant) / 15 + ItemData.mpBonus(enchant) / 10 + ItemData.attackBonus(enchant) * 3 + (ItemData.defenseBonus(enchant) << 1) + (ItemData.agilityBonus(enchant) << 2) + (ItemData.critBonus(enchant) << 3)) / MagicData.bagItemLevels(itemList[grid[0]])[0] << 1) + 1) {
                       case 0:
                       case 1:
                       case 2:
                          grade = 1;
                          break;
                       case 3:
                       case 4:
                          grade = 2;
                          break;
                       case 5:
                          grade = 3;
                          break;
                       default:
                          grade = 4;
                       }

                       ItemData.setAttribute(itemList[grid[0]], 5, enchant);
                       ItemData.setAttribute(itemList[grid[0]], 4, grade);
                       ItemData.commit();
                    }

                    // The material is consumed before the search runs again, so materialSlot
                    // points at the next stack of type 49 or at -1 when none is left.
                    ItemData.changeCount(materialSlot, -1);
                    findMaterialSlot();
                    pageState = 6;
                 } else {
                    pageState = 7;
                 }

                 return;
              case 2:
                 pageState = 1;
                 DialogUtil.reset(true);
                 return;
              default:
                 return;
              }
           case 6:
              if (drawMessage("附魔成功", 16711680)) {
                 openScreen(0);
                 pageState = 1;
                 DialogUtil.reset(true);
              }

              return;
           case 7:
              if (drawMessage("材料不足", 16711680)) {
                 pageState = 8;
                 DialogUtil.reset(true);
              }

              return;
           // After the hint is dismissed the state goes back to browsing. It falls into the empty
           // default case, which does nothing.
           case 8:
              if (drawMessage(new StringBuffer(String.valueOf(MagicData.getName(49))).append("可以在野外大蜘蛛身上获得").toString(), 16711680)) {
                 pageState = 1;
                 DialogUtil.reset(true);
              }
           default:
         }
      }
   }


   public static int[] getDialogBounds() {
      int[] bounds;
      (bounds = new int[4])[2] = screenWidth > 176 && screenHeight > 208 ? 176 : screenWidth;
      bounds[3] = screenWidth > 176 && screenHeight > 208 ? 208 : screenHeight;
      bounds[0] = screenWidth - bounds[2] >> 1;
      bounds[1] = screenHeight - bounds[3] >> 1;
      return bounds;
   }


   public static boolean showConfirmDialog(int avatarIndex, String btnLeft, String btnRight) {
      return showDialog(avatarIndex, btnLeft, btnRight, false);
   }


   private static boolean showDialog(int avatarIndex, String btnLeft, String btnRight, boolean bottomAlign) {
      int yOffset;
      int xOffset;
      int frameWidth;
      int frameHeight;
      if (bottomAlign) {
         xOffset = 0;
         yOffset = 0;
         frameWidth = screenWidth;
         frameHeight = screenHeight - 15;
      } else {
         int[] dialogRect = getDialogBounds();
         xOffset = dialogRect[0];
         yOffset = dialogRect[1];
         frameWidth = dialogRect[2];
         frameHeight = dialogRect[3] - 15;
      }

      // The width is set to its target before the grow step, so the width branch below never runs.
      dialogWidth = frameWidth;
      DrawUtil.drawPanel(GameScreen.screenGraphics, Flags.uiImages[0], xOffset + frameWidth / 2, yOffset + 15, dialogWidth, dialogHeight, 17);
      // Without a label, a button keeps a fixed width measured from a sample string, so the gold
      // text stays centred between the buttons.
      int btnLeftWidth = btnLeft != null ? TextUtil.stringWidth(btnLeft) + 16 : TextUtil.stringWidth("俩字16");
      int btnRightWidth = btnRight != null ? TextUtil.stringWidth(btnRight) + 16 : TextUtil.stringWidth("俩字16");
      int btnHeight = TextUtil.getLineHeight() + 4;

      String goldText = new StringBuffer("金:").append(ItemData.gold()).toString();
      DrawUtil.drawTextBackground(GameScreen.screenGraphics, xOffset + btnLeftWidth + (frameWidth - btnLeftWidth - btnRightWidth) / 2, yOffset + dialogHeight - 2 - 1 + 15, frameWidth - btnLeftWidth - btnRightWidth, TextUtil.getLineHeight() + 2, 33);
      DrawUtil.drawOutlinedString(GameScreen.screenGraphics, goldText, xOffset + btnLeftWidth + (frameWidth - btnLeftWidth - btnRightWidth) / 2, yOffset + dialogHeight - 2 + 15, 16777165, 0, 33);
      drawPanel(GameScreen.screenGraphics, btnLeft, xOffset, yOffset + dialogHeight + 15 - btnHeight, btnLeftWidth, btnHeight, false);
      drawPanel(GameScreen.screenGraphics, btnRight, xOffset + dialogWidth - btnRightWidth, yOffset + dialogHeight + 15 - btnHeight, btnRightWidth, btnHeight, false);
      DrawUtil.drawRegion(GameScreen.screenGraphics, Flags.uiImages[1], xOffset + frameWidth / 2, yOffset, 0, 0, Flags.uiImages[1].getWidth(), Flags.uiImages[1].getHeight(), 24);
      DrawUtil.drawRegionTransformed(GameScreen.screenGraphics, Flags.uiImages[1], xOffset + frameWidth / 2, yOffset, 0, 0, Flags.uiImages[1].getWidth(), Flags.uiImages[1].getHeight(), 1, 20);
      // The avatar sheet is a vertical strip with one equal-height frame per entry in
      // Flags.avatars, and avatarIndex picks the frame.
      DrawUtil.drawRegionTransformed(GameScreen.screenGraphics, Flags.uiImages[2], xOffset + frameWidth / 2, yOffset + 15, 0, avatarIndex * (Flags.uiImages[2].getHeight() / Flags.avatars.length), Flags.uiImages[2].getWidth(), Flags.uiImages[2].getHeight() / Flags.avatars.length, 0, 3);
      // 弹窗仍在展开时返回 true。
      boolean animating = false;
      // The frame grows by 60px a frame up to the target height. Because dialogHeight is static,
      // it only restarts after something else sets it back.
      if (dialogHeight < frameHeight) {
         dialogHeight += 60;
         if (dialogHeight > frameHeight) {
            dialogHeight = frameHeight;
         }

         animating = true;
      }

      if (dialogWidth < frameWidth) {
         dialogWidth += 50;
         if (dialogWidth > frameWidth) {
            dialogWidth = frameWidth;
         }

         animating = true;
      }

      return animating;
   }


    /**
     * The align cases move x and y from the anchor point to the top-left corner, using the width
     * and height for the horizontal and vertical centre, right and bottom. Any other value leaves
     * x and y as given.
     */
    private static void drawStatRows(Image img, Image font, int layout, int item, int x, int y, int width, int height, int align) {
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
        int[][][] values = new int[1][][];
        int[][] icons = new int[1][];
        if (layout == 0) {
            icons = new int[][]{new int[1], {1}, {2, 3}, {4, 5}, {6}, {7}, {8}};
            // A negative item shows the current stats only. Any other item is passed to the
            // WithItem getters, and each line then shows the current value, a marker and the value
            // that item would give.
            if (item < 0) {
                values = new int[][][]{{{SkillStore.getLevel(0)}}, {{SkillStore.getExp(0), 13, SkillStore.expToNextLevel()}}, {{SkillStore.getCrit(0)}, {SkillStore.getEvade(0)}}, {{SkillStore.getDefense(0)}, {SkillStore.getSpeed(0)}}, {{SkillStore.clampHp(0), 13, SkillStore.getMaxHp(0, -1)}}, {{SkillStore.clampMp(0), 13, SkillStore.getMaxMp(0)}}, {{SkillStore.getTotalPower()}}};
            } else {
                values = new int[][][]{{{SkillStore.getLevel(0)}}, {{SkillStore.expToNextLevel()}}, {{SkillStore.getCrit(0), 14 + compareValues(SkillStore.getCrit(0), SkillStore.getCritWith(0, item)), SkillStore.getCritWith(0, item)}, {SkillStore.getEvade(0), 14 + compareValues(SkillStore.getEvade(0), SkillStore.getEvadeWith(0, item)), SkillStore.getEvadeWith(0, item)}}, {{SkillStore.getDefense(0), 14 + compareValues(SkillStore.getDefense(0), SkillStore.getDefenseWith(0, item)), SkillStore.getDefenseWith(0, item)}, {SkillStore.getSpeed(0), 14 + compareValues(SkillStore.getSpeed(0), SkillStore.getSpeedWith(0, item)), SkillStore.getSpeedWith(0, item)}}, {{SkillStore.getMaxHp(0, -1), 14 + compareValues(SkillStore.getMaxHp(0, -1), SkillStore.getMaxHp(0, item)), SkillStore.getMaxHp(0, item)}}, {{SkillStore.getMaxMp(0), 14 + compareValues(SkillStore.getMaxMp(0), SkillStore.getMaxMpWith(0, item)), SkillStore.getMaxMpWith(0, item)}}, {{SkillStore.getTotalPower(), 14 + compareValues(SkillStore.getTotalPower(), SkillStore.getTotalPowerWith(item)), SkillStore.getTotalPowerWith(item)}}};
            }
        } else if (layout == 1) {
            icons = new int[][]{{2, 3}, {4, 5}, {6}, {7}, {8}};
            if (item < 0) {
                values = new int[][][]{{{SkillStore.getCrit(0)}, {SkillStore.getEvade(0)}}, {{SkillStore.getDefense(0)}, {SkillStore.getSpeed(0)}}, {{SkillStore.clampHp(0), 13, SkillStore.getMaxHp(0, -1)}}, {{SkillStore.clampMp(0), 13, SkillStore.getMaxMp(0)}}, {{SkillStore.getTotalPower()}}};
            } else {
                values = new int[][][]{{{SkillStore.getCrit(0), 14 + compareValues(SkillStore.getCrit(0), SkillStore.getCritWith(0, item)), SkillStore.getCritWith(0, item)}, {SkillStore.getEvade(0), 14 + compareValues(SkillStore.getEvade(0), SkillStore.getEvadeWith(0, item)), SkillStore.getEvadeWith(0, item)}}, {{SkillStore.getDefense(0), 14 + compareValues(SkillStore.getDefense(0), SkillStore.getDefenseWith(0, item)), SkillStore.getDefenseWith(0, item)}, {SkillStore.getSpeed(0), 14 + compareValues(SkillStore.getSpeed(0), SkillStore.getSpeedWith(0, item)), SkillStore.getSpeedWith(0, item)}}, {{SkillStore.getMaxHp(0, -1), 14 + compareValues(SkillStore.getMaxHp(0, -1), SkillStore.getMaxHp(0, item)), SkillStore.getMaxHp(0, item)}}, {{SkillStore.getMaxMp(0), 14 + compareValues(SkillStore.getMaxMp(0), SkillStore.getMaxMpWith(0, item)), SkillStore.getMaxMpWith(0, item)}}, {{SkillStore.getTotalPower(), 14 + compareValues(SkillStore.getTotalPower(), SkillStore.getTotalPowerWith(item)), SkillStore.getTotalPowerWith(item)}}};
            }
        }
        // This is the height of the whole list, one row taller than each icon per line after the
        // first. When the list is taller than the box, the rows scroll up one pixel per frame and
        // wrap around after scrolling twice that height. Otherwise the offset cancels the scroll
        // out, so the rows are drawn from the top.
        int listHeight = (statIconRegions[0][3] + 1) * (values.length - 1);
        if (listHeight > height) {
            iconScrollOffset--;
            if (iconScrollOffset < (-listHeight) << 1) {
                iconScrollOffset = 0;
            }
        } else {
            iconScrollOffset = -listHeight;
        }
        for (int i = 0; i < values.length; i++) {
            for (int j = 0; j < values[i].length; j++) {
                // Each row is drawn at its vertical centre. Adding the list height back in rowY
                // cancels the starting negative offset, and only rows whose centre falls strictly
                // inside the box are drawn.
                int scrolledY = y + iconScrollOffset + statIconRegions[icons[i][j]][3] / 2 + (statIconRegions[icons[i][j]][3] + 1) * i;
                int rowY = scrolledY + listHeight;
                if (rowY > y && rowY < y + height) {
                    if (values[i][j].length == 1) {
                        DrawUtil.drawImageRegion(GameScreen.screenGraphics, img, x + (width / values[i].length) * j, rowY, statIconRegions[icons[i][j]], 6);
                        DrawUtil.drawNumber(GameScreen.screenGraphics, font, values[i][j][0], x + statIconRegions[icons[i][j]][2] + (width / values[i].length) * j, rowY, 6);
                    } else {
                        DrawUtil.drawImageRegion(GameScreen.screenGraphics, img, x + (width / values[i].length) * j, rowY, statIconRegions[icons[i][j]], 6);
                        DrawUtil.drawNumber(GameScreen.screenGraphics, font, values[i][j][0], x + statIconRegions[icons[i][j]][2] + (width / values[i].length) * j, rowY, 6);
                        // The font strip holds 16 equal glyphs across its width. The marker goes
                        // just after the digits of the first value and the second value goes one
                        // glyph further on. Example: with a strip 160 px wide, a value of 123 puts
                        // the marker 30 px after the label and the next number 40 px after it.
                        DrawUtil.drawGlyph(GameScreen.screenGraphics, font, values[i][j][1], x + statIconRegions[icons[i][j]][2] + DrawUtil.digitCount(values[i][j][0]) * font.getWidth() / 16 + (width / values[i].length) * j, rowY, 6);
                        DrawUtil.drawNumber(GameScreen.screenGraphics, font, values[i][j][2], x + statIconRegions[icons[i][j]][2] + (DrawUtil.digitCount(values[i][j][0]) + 1) * font.getWidth() / 16 + (width / values[i].length) * j, rowY, 6);
                    }
                }
            }
        }
    }

    private static void drawItemTip(Image panelImage, int entry, int x, int y, int width, int height,boolean showInfo, int align) {
        drawFramedImage(true, panelImage, entry, x, y, width, height,showInfo, 33);
    }

    public static void drawFramedImage(boolean isItem, Image panelImage, int entry, int x, int y, int width, int height,boolean showInfo, int align) {
        if (panelImage == null) {
            drawItemInfo(isItem, entry, x, y, width, height, align);
        } else {
            DrawUtil.drawPanel(GameScreen.screenGraphics, panelImage, x, y, width, height, align);
            if (showInfo) {
                drawItemInfo(isItem, entry, x, y - 10, width - 20, height - 20, align);
            }
        }
    }

    private static void drawItemInfo(boolean isItem, int entry, int x, int y, int width, int height, int align) {
        String info;
        if (entry >= 0) {
            if (isItem) {
                info = MagicData.describe(ItemData.getItemId(entry), 1, true, false);
            } else {
                StringBuffer sb = new StringBuffer();
                sb.append(MagicData.getPrefix(0)).append(MagicData.getName(entry)).append("\uff1a").append("^\n");
                if (SkillStore.level[0] < MagicData.getLevels(entry)[0]) {
                    sb.append("0xff0000");
                }
                sb.append("\u4f7f\u7528\u7b49\u7ea7:").append(MagicData.getLevels(entry)[0]).append("^");
                sb.append("\n");
                if (MagicData.getPrice(entry) > 0) {
                    sb.append("\u5355\u4ef7:").append(MagicData.getPrice(entry));
                }
                info = sb.toString();
            }
        } else {
            info = "\u65e0\u4fe1\u606f";
        }
        DrawUtil.clipArea(GameScreen.screenGraphics, x, y, width, height, align);
        int[] off = DrawUtil.anchorOffset(width, height, align);
        DialogUtil.drawWrappedText(GameScreen.screenGraphics, info, 16777215, x + off[0], y + off[1], width, height);
        // While the text overflows its box and is not paused or finished, a chance roll each frame
        // restarts the scroll.
        if (!DialogUtil.isFinished() && DialogUtil.isOverflowing() && Chance.roll(13) && !DialogUtil.isLocked()) {
            DialogUtil.reset(false);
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
        if (taskTextOffsets == null) {
            taskTextOffsets = new int[visibleRows];
        }

        DrawUtil.fillRect(GameScreen.screenGraphics, boundX + 20, boundY + 32, boundW - 40, 65, 0x93603A);
        for (int i = 0; i < visibleRows; i++) {
            int py;
            // Rows are centred on the middle of the list area, 32 px below its top. An even count
            // moves every row down half a row so the middle gap falls on the centre.
            if (visibleRows % 2 == 0) {
                py = boundY + 32 + 32 - (visibleRows / 2) * (rowH + 3) + (rowH + 3) / 2 + i * (rowH + 3);
            } else {
                py = boundY + 32 + 32 - (visibleRows / 2) * (rowH + 3) + i * (rowH + 3);
            }

            DrawUtil.fillRect(GameScreen.screenGraphics, boundX + 25, py, boundW - 60, rowH, (menuCursor == i) ? 0x3E2520 : 0x563A2D, 6);
            DrawUtil.clipArea(GameScreen.screenGraphics, boundX + 25 + 3, py, boundW - 60 - 6, rowH, 6);
            {
                final String txt;
                final int color;
                if (taskListTop + i < Stage.getTaskCount()) {
                    txt = "" + (Stage.getTaskTitle(Stage.getTaskIndex(Stage.getTaskId(taskListTop + i)))) + (Stage.isTaskComplete((byte) Stage.getTaskId(taskListTop + i)) ? MENU_TASK_FINISH : "");
                    color = 0xffff;
                } else {
                    txt = MENU_TASK_NONE;
                    color = 0xff0000;
                }
                // text wider than the row scrolls from right to left
                if (TextUtil.stringWidth(txt) > (boundW - 60 - 6)) {
                    DrawUtil.drawOutlinedString(GameScreen.screenGraphics, txt, boundX + 25 + (boundW - 60) + taskTextOffsets[i], py, color, 0, 6);
                    taskTextOffsets[i]--;
                    // The text starts at the right edge of the row and moves left one pixel per
                    // frame. It restarts once it has moved its own width plus the row width, which
                    // means it has fully left the row.
                    if (taskTextOffsets[i] < -(TextUtil.stringWidth(txt) + (boundW - 60 - 6))) {
                        taskTextOffsets[i] = 0;
                    }
                } else {
                    DrawUtil.drawOutlinedString(GameScreen.screenGraphics, txt, boundX + 25 + (boundW - 60) / 2 + taskTextOffsets[i], py, color, 0, 3);
                }
            }
        }
        drawScrollBar(GameScreen.screenGraphics, boundX + 20 + (boundW - 40) - 8, boundY + 32 + 5, 55, Stage.getTaskCount(), visibleRows, menuCursor, taskListTop + menuCursor);

        DrawUtil.drawPanel(GameScreen.screenGraphics, Flags.images[4], boundX + boundW / 2, boundY + boundH - 25, boundW - 36, boundH - 55 - 65 - 23 - 5 + 20, 33);
        if (taskListTop + menuCursor < Stage.getTaskCount()) {
            DrawUtil.clipArea(GameScreen.screenGraphics, boundX + boundW / 2 - (boundW - 36) / 2 + 5, boundY + boundH - 25 - (boundH - 32 - 65 - 23 - 5) + 5, boundW - 36 - 10, boundH - 32 - 65 - 23 - 5 - 10 + 20, 0);
            DialogUtil.drawWrappedText(GameScreen.screenGraphics, "" + (Stage.getTaskDescription(Stage.getTaskIndex(Stage.getTaskId(taskListTop + menuCursor)))) + (Stage.getTaskReward(Stage.getTaskIndex(Stage.getTaskId(taskListTop + menuCursor)))), 16777215, boundX + boundW / 2 - (boundW - 36) / 2 + 5 + 3, boundY + boundH - 25 - (boundH - 32 - 65 - 23 - 5) + 5 + 3, boundW - 36 - 10 - 6, boundH - 55 - 65 - 23 - 5 - 10 - 6 + 20);
            if (!DialogUtil.isFinished() && DialogUtil.isOverflowing() && Chance.roll(13) && !DialogUtil.isLocked()) {
                DialogUtil.reset(false);
            }
        }

        if (isKeyPressed(65536)) {
            openScreen(0);
        } else if (isKeyPressed(UP_KEYS)) {
            menuCursor--;

            if (menuCursor < 0) {
                menuCursor = 0;
                taskListTop--;
                if (taskListTop <= 0) {
                    taskListTop = 0;
                }
            }

            // Moving the selection restarts the description scroll so the newly selected task's
            // text starts at the top.
            DialogUtil.reset(false);
        } else if (isKeyPressed(DOWN_KEYS)) {
            menuCursor++;

            if (menuCursor >= visibleRows) {
                menuCursor = visibleRows - 1;
                taskListTop++;
                // The page cannot pass the task count minus the visible rows. It is then clamped
                // back to zero, which covers lists shorter than the visible area.
                if (taskListTop >= Stage.getTaskCount() - visibleRows) {
                    taskListTop = Stage.getTaskCount() - visibleRows;
                }
                if (taskListTop < 0) {
                    taskListTop = 0;
                }
            }

            DialogUtil.reset(false);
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
        switch (GameScreen.menuMode) {
            case 2:
                enabled[2] = false;
                // The cursor may sit on a disabled entry when the menu opens. These checks move it
                // to entry 1 so it starts on an enabled label.
                if (menuCursor == 0 || menuCursor == 1) {
                    menuCursor = 1;
                }
                break;
            default:
                if (menuCursor == 0 || menuCursor == 1 || menuCursor == 2) {
                    menuCursor = 1;
                }
                enabled[2] = false;
                break;
        }
        enabled[2] = false;
        if (!GameScreen.boxEnabled) enabled[0] = false;
        int visibleCount = 0;
        for (int i = 0; i < enabled.length; i++) {
            if (enabled[i]) visibleCount++;
        }
        String[] visibleLabels = new String[visibleCount];
        for (int i = 0, j = 0; i < labels.length; i++) {
            if (enabled[i]) {
                visibleLabels[j] = labels[i];
                j++;
            }
        }
        // position of the cursor among the visible entries
        int visibleIndex = menuCursor;
        for (int i = 0; i < menuCursor; i++) {
            if (!enabled[i]) visibleIndex--;
        }
        // The widths of the visible entries are kept between menu frames. The selected entry
        // widens by 5 px per frame up to 150 and the others shrink back to 120.
        if (entryWidths == null) {
            entryWidths = new int[visibleLabels.length];
            for (int i = 0; i < entryWidths.length; i++) {
                entryWidths[i] = 120;
            }
        }
        DrawUtil.fillRect(GameScreen.screenGraphics, 15, 55, sw - 30, sh - 55 - 30, 0x93603A, 20);

        int rowHeight = TextUtil.getLineHeight() + 6;
        for (int i = 0; i < visibleLabels.length; i++) {
            if (visibleIndex == i) {
                if (entryWidths[i] < 150) {
                    entryWidths[i] += 5;
                }
            } else {
                if (entryWidths[i] > 120) {
                    entryWidths[i] -= 5;
                }
            }
            if (rowHeight < 30) {
                rowHeight = 30;
            }
            DrawUtil.fillRect(GameScreen.screenGraphics, 0 + (sw - entryWidths[i]) / 2, 0 + (sh / (visibleLabels.length + 1) * (i + 1)), entryWidths[i], rowHeight, (visibleIndex == i) ? 0x3E2520 : 0x563A2D, 20);
            DrawUtil.drawOutlinedText(GameScreen.screenGraphics, visibleLabels[i], screenWidth / 2, 0 + (sh / (visibleLabels.length + 1) * (i + 1)) + rowHeight / 2, 1, 1,
                    (visibleIndex == i) ? 0xEDFFA4 : 0xBCDC3B, 0x611700, 3);
        }

        if (isUpPressed(true)) {
            menuCursor--;
            if (menuCursor < 0) {
                menuCursor = labels.length - 1;
            }
            // The cursor wraps around and skips disabled entries. This loop needs at least one
            // enabled entry, and entries 1, 3, 4 and 5 are always enabled.
            while (!enabled[menuCursor]) {
                menuCursor--;
                if (menuCursor < 0) {
                    menuCursor = labels.length - 1;
                }
            }
        }
        if (isDownPressed(true)) {
            menuCursor++;
            if (menuCursor > labels.length - 1) {
                menuCursor = 0;
            }
            while (!enabled[menuCursor]) {
                menuCursor++;
                if (menuCursor > labels.length - 1) {
                    menuCursor = 0;
                }
            }
        }
        int enabledCount = 0;
        for (int i = 0; i < enabled.length; i++) {
            if (enabled[i]) enabledCount++;
        }
        int[] enabledIndices = new int[enabledCount];
        for (int i = 0, j = 0; i < enabled.length; i++) {
            if (enabled[i]) {
                enabledIndices[j] = i;
                j++;
            }
        }


        TextUtil.getLineHeight();

        if (isKeyPressed(49184)) {
            communityActive = false;
            switch (menuCursor) {
                case 0:
                    StageManager.setShopVisible(true);
                    break;
                case 1://继续游戏
                    // Clearing the cached widths makes the next opening rebuild them for the
                    // entries visible at that time.
                    entryWidths = null;
                    closeMenu();
                    resetState();
                    screenState = 7;
                    stateTimer = 0;
                    playStateSound(1);
                    break;
                case 2://loginqq
                    communityActive = true;
                    platformOverlay.open();
                    break;
                case 3://声音
                    GameScreen.soundOn = !GameScreen.soundOn;
                    playStateSound(1);
                    break;
                case 4:
                    screenState = 11;
                    infoPageId = 3;
                    break;
                case 5:
                    screenState = 23;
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
            int[] textSize = DialogUtil.drawWrappedText(g, MagicData.describeDetailed(itemId, 1, true, true, rarity, tileIndex), 16777215, x + 5, y + 5 - scrollOffset, screenWidth / 2 - 12, -1);
            popupMeasured = true;
            popupWidth = textSize[0] + 12;
            popupHeight = textSize[1] + 12;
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

        final int widthStep = 90;
        final int heightStep = 110;
        // The panel grows by a fixed step each frame and never passes the target size, so it opens
        // over a few frames. Example: a width of 200 takes three frames, at 90, 180 and then 200.
        if (panelWidth < width) {
            panelWidth += widthStep;
            if (panelWidth > width) {
                panelWidth = width;
            }
        }
        if (panelHeight < height) {
            panelHeight += heightStep;
            if (panelHeight > height) {
                panelHeight = height;
            }
        }

        int panelX = x;
        int panelY = y;
        // bit 0 of mode: panel grows from its right edge, bit 1: from its bottom edge
        switch (mode) {
            case 0:
                panelX = x;
                panelY = y;
                break;
            case 1:
                panelX = x + width - panelWidth;
                panelY = y;
                break;
            case 2:
                panelX = x;
                panelY = y + height - panelHeight;
                break;
            case 3:
                panelX = x + width - panelWidth;
                panelY = y + height - panelHeight;
                break;
        }

        g.setClip(panelX, panelY, panelWidth, panelHeight);
        g.setColor(0xACACAC);
        g.fillRect(panelX, panelY, panelWidth, panelHeight);//border
        g.setColor(0);//fill
        g.fillRect(panelX + 1, panelY + 1, panelWidth - 2, panelHeight - 2);
        final int border = 5;
        // The inner clip leaves 12 px on the right instead of 5, which keeps room for the scroll
        // bar at panelWidth - 3.
        g.setClip(panelX + border, panelY + border, panelWidth - 12, panelHeight - border * 2);

        int[] textSize = DialogUtil.drawWrappedText(g, MagicData.describeDetailed(itemId, 1, true, true, rarity, tileIndex), 16777215, panelX + border, panelY + border - scrollOffset, width - 12, -1);
        DialogUtil.resetClip();
        int barX = panelX + panelWidth - 3;
        int viewHeight = panelHeight - border * 2;
        int textHeight = textSize[2];
        int barWidth = 1;
        int barY = panelY + border;

        // The bar length scales the visible height by the share of the text it shows: a 100 px
        // view over 400 px of text gives a 25 px bar. When the view is at least as tall as the
        // text the bar is hidden, and a text height of zero would make this division throw before
        // that check runs.
        int drawnBarLength = viewHeight * viewHeight / textHeight;
        if (viewHeight >= textHeight) {
            drawnBarLength = 0;
        }

        int drawnBarOffset = scrollOffset * viewHeight / textHeight;
        g.setColor(0xFF0000);
        g.setClip(barX, barY + drawnBarOffset, barWidth, drawnBarLength);
        g.fillRect(barX, barY + drawnBarOffset, barWidth, drawnBarLength);

        // These two values repeat the bar offset and length from the current panel height, so the
        // tap zones below line up with the bar as it is drawn.
        int barOffset = scrollOffset * (panelHeight - border * 2) / textSize[2];
        int barLength = (panelHeight - border * 2) * (panelHeight - border * 2) / textSize[2];
        // a tap on the bar itself changes nothing
        if (!PointerHandler.isTapped(panelX + panelWidth - 3 - 10, panelY + border + barOffset, 20, barLength)) {
            if (isKeyPressed(UP_KEYS) || PointerHandler.isTapped(panelX + panelWidth - 3 - 20, panelY + border, 40, barOffset)) {
                scrollOffset -= border * 4;
                if (scrollOffset < 0) {
                    scrollOffset = 0;
                }
            } else if (isKeyPressed(DOWN_KEYS) || PointerHandler.isTapped(panelX + panelWidth - 3 - 20, panelY + border + barOffset + barLength, 40, panelHeight - border * 2 - (barLength + barOffset))) {
                // The text only scrolls down when it is taller than the full target height less
                // both borders. The offset is then capped so the last line stays at the bottom of
                // the view.
                if (textSize[2] > height - border * 2) {
                    scrollOffset += border * 4;
                    if (scrollOffset > textSize[2] - (height - border * 2)) {
                        scrollOffset = textSize[2] - (height - border * 2);
                    }
                }
            } else if (isKeyPressed(16416) || isKeyPressed(65536) || PointerHandler.isTapped(panelX, panelY, panelWidth - 40, panelHeight)) {//quit
                scrollOffset = 0;
                panelWidth = 0;
                panelHeight = 0;
                popupWidth = 0;
                popupHeight = 0;
                popupMeasured = false;
                DialogUtil.reset(false);
                return true;
            }
        }
        return false;
    }


    public static int chooseFromList(String[] items, int x, int y) {
        int listWidth = 10 + TextUtil.stringWidth("我我");
        // Flip the list to the left of x when it would run past the right edge; the width is two
        // wide glyphs plus 10 of padding, plus a 20 margin.
        if (x + listWidth + 20 > screenWidth) {
            x -= 20 + listWidth;
        }
        // Each row needs 2 + line height + 4 pixels; if the whole list would pass the bottom, it
        // is moved up by its full height.
        if (y + items.length * (2 + TextUtil.getLineHeight() + 4) > screenHeight) {
            y -= items.length * (2 + TextUtil.getLineHeight() + 4);
        }
        // Row spacing grows step by step until it reaches the full line height
        if (listRowSpacing < TextUtil.getLineHeight() + 6) {
            if ((listRowSpacing += 10) > TextUtil.getLineHeight() + 6) {
                listRowSpacing = TextUtil.getLineHeight() + 6;
            }
        }
        for (int i = 0; i < items.length; i++) {
            boolean isActive = i == listCursor;
            if (!isActive) {
                drawButton(screenGraphics, items[i], x, y + i * listRowSpacing, -1, -1,
                        5638917, 8729122, 11302761);
            } else {
                drawButton(screenGraphics, items[i], x, y + i * listRowSpacing, -1, -1,
                        1248335, 3811964, 8154790);
            }
        }
        if (isKeyPressed(UP_KEYS)) {
            if (--listCursor < 0) {
                listCursor = items.length - 1;
            }
        } else if (isKeyPressed(DOWN_KEYS)) {
            if (++listCursor >= items.length) {
                // Down wraps the highlight from the last row back to row 0; Up (above) wraps from
                // row 0 to the last row.
                listCursor = 0;
            }
        } else if (isKeyPressed(49184)) {
            // Confirm clears both the highlight and the row spacing before returning, so the next
            // list starts on row 0 and grows its spacing again from zero.
            int result = listCursor;
            listCursor =
            listRowSpacing =
            0;
            return result;
        } else if (isKeyPressed(65536)) {
            listCursor =
            listRowSpacing =
            0;
            // -2 means the list was cancelled, -1 (below) means no choice has been made this
            // frame; a caller must poll every frame until it gets a value of 0 or more.
            return -2;
        }
        return -1;
    }


    private static void drawScrollBar(Graphics screenGraphics, int x, int y, int height, int total, int maxVisible,
                                      int cursorRow, int selectedRow) {
        screenGraphics.setClip(x, y, 5, height);
        screenGraphics.setColor(2296579);
        screenGraphics.fillRect(x, y, 5, height);
        screenGraphics.setColor(7088903);
        screenGraphics.fillRect(x + 1, y + 1, 3, height - 2);
        // Thumb size: track length split by the number of scroll positions, at least 1
        int barHeight = (height - 2) / (total - maxVisible <= 0 ? 1 : total - maxVisible + 1) >= 1
                ? (height - 2) / (total - maxVisible <= 0 ? 1 : total - maxVisible + 1) : 1;
        // A negative difference is clamped to 0, so the thumb never sits above the top of the
        // track.
        int scrollPos = (selectedRow - cursorRow <= 0 ? 0 : selectedRow - cursorRow);
        screenGraphics.setColor(1863255);
        // The clip is narrowed for each fill, so the caller's clip is not kept after this call.
        screenGraphics.setClip(x + 1, y + scrollPos * barHeight + 1, 3, barHeight);
        screenGraphics.fillRect(x + 1, y + scrollPos * barHeight + 1, 3, barHeight);
        screenGraphics.setColor(3990501);
        screenGraphics.setClip(x + 2, y + scrollPos * barHeight + 1 + 1, 1, barHeight - 2);
        screenGraphics.fillRect(x + 2, y + scrollPos * barHeight + 1 + 1, 1, barHeight - 2);
    }


    public static void clearCachedLayout() {
        entryWidths = null;
    }


    private static boolean loadMenuImages(int iconSet) {
        // The icons load once and are then cached, so a later call with a different iconSet
        // reuses the first set until menuIcons is cleared.
        if (menuIcons == null) {
            // Menu icons take the first slots and game icons follow them; an id below 0 leaves its
            // slot null.
            menuIcons = new Image[menuIconIds[iconSet].length + gameIconIds[iconSet].length];
            for (int i = 0; i < menuIconIds[iconSet].length; i++) {
                if (menuIconIds[iconSet][i] >= 0) {
                    menuIcons[i] = ImageLoader.loadImage(
                            "/UI/GameMenuUI/ui" + menuIconIds[iconSet][i] + ".png");
                }
            }
            for (int i = 0; i < gameIconIds[iconSet].length; i++) {
                if (gameIconIds[iconSet][i] >= 0) {
                    menuIcons[i + menuIconIds[iconSet].length] =
                            ImageLoader.loadImage(
                                    "/UI/GameUI/ui" + gameIconIds[iconSet][i] + ".png");
                }
            }
        }
        return true;
    }


    private void drawSaveMenu() {
        DrawUtil2.fillScreen(screenGraphics, 0);
        drawSplash();
        DialogUtil.drawSoftKeys(screenGraphics, "确定", "返回");
        // Each of the three slots takes a quarter of the screen height, less 10 for a gap; the
        // first starts an eighth of the height down.
        int entryHeight = screenHeight / 4 - 10;
        for (int i = 0; i < 3; i++) {
            String[] lines = {SaveManager.slotHeroLevel[i][0] + "级",
                    "战斗评分" + SaveManager.slotPower[i],
                    SaveManager.slotHour[i] + ":" + (SaveManager.slotMinute[i] < 10 ? "0" : "") + SaveManager.slotMinute[i]};
            screenGraphics.setColor(0);
            if (i != selectedSlot) {
                DrawUtil2.fillTranslucentRect(screenGraphics, screenWidth - 176 >> 1, (screenHeight / 4) / 2 + i * screenHeight / 4, 176, entryHeight, 2130706432);
            } else {
                DrawUtil2.fillTranslucentRect(screenGraphics, screenWidth - 176 >> 1, (screenHeight / 4) / 2 + i * screenHeight / 4, 176, entryHeight, 2147483647);
            }
            String[] roles = {"圣力驱魔使", "灵能除妖师", "风暴阴阳师"};
            if (selectedSlot == i) {
                screenGraphics.setColor(16777215);
                screenGraphics.drawRect(screenWidth - 176 >> 1, (screenHeight / 4) / 2 + i * screenHeight / 4, 176, entryHeight);
                if (SaveManager.slotSaved[i]) {
                    for (int j = 0; j < lines.length; j++) {
                        // A line is drawn only if it fits fully in the slot box, so on short
                        // screens the lower lines are dropped.
                        if (entryHeight > 2 + TextUtil.getLineHeight() * (j + 1)) {
                            DialogUtil.drawText(screenGraphics, lines[j], (screenWidth - 176 >> 1) + 2, (screenHeight / 4) / 2 + 2 + i * screenHeight / 4 + TextUtil.getLineHeight() * j, 0, 12369084, 20);
                        }
                    }
                } else {
                    DialogUtil.drawText(screenGraphics, "无存档记录", -1, (screenHeight / 4) / 2 + (entryHeight - TextUtil.getLineHeight() >> 1) + i * screenHeight / 4, 0, 12369084, 20);
                }
            } else {
                screenGraphics.setColor(0);
                screenGraphics.drawRect(screenWidth - 176 >> 1, (screenHeight / 4) / 2 + i * screenHeight / 4, 176, entryHeight);
                if (SaveManager.slotSaved[i]) {
                    for (int j = 0; j < lines.length; j++) {
                        if (entryHeight > 2 + TextUtil.getLineHeight() * (j + 1)) {
                            DialogUtil.drawText(screenGraphics, lines[j], (screenWidth - 176 >> 1) + 2, (screenHeight / 4) / 2 + 2 + i * screenHeight / 4 + TextUtil.getLineHeight() * j, 15597476, 7553536, 20);
                        }
                    }
                } else {
                    DialogUtil.drawText(screenGraphics, "无存档记录", -1, (screenHeight / 4) / 2 + (entryHeight - TextUtil.getLineHeight() >> 1) + i * screenHeight / 4, 15597476, 7553536, 20);
                }
            }
        }
        DialogUtil.drawSoftKeys(screenGraphics, "确定", "返回");
        // Sub-states: 0 slot selection, 1 save/load choice, 2 load confirm, 3 delete confirm, 4
        // overwrite confirm, 5 load/delete choice, 6 new game confirm, 7 save confirm, 8
        // difficulty choice.
        switch (saveMenuStep) {
            case 0:
                for (int i = 0; i < 3; i++) {
                    if (PointerHandler.isTapped(screenWidth - 176 >> 1, (screenHeight / 4) / 2 + i * screenHeight / 4, 176, entryHeight)) {
                        // The first tap on a slot only selects it; a second tap on the same slot
                        // opens it.
                        if (selectedSlot != i) {
                            selectedSlot = i;
                        } else if (SaveManager.slotSaved[selectedSlot]) {
                            DialogUtil.reset(false);
                            // When loadMode is set, this screen is used to load or start a game;
                            // otherwise it is used to save the current game.
                            if (loadMode) {
                                saveMenuStep = 5;
                            } else {
                                saveMenuStep = 1;
                            }
                        } else if (loadMode) {
                            saveMenuStep = 6;
                        } else {
                            saveMenuStep = 7;
                        }
                        break;
                    }
                }
                if (isKeyPressed(49184)) {
                    if (SaveManager.slotSaved[selectedSlot]) {
                        DialogUtil.reset(false);
                        if (loadMode) {
                            saveMenuStep = 5;
                        } else {
                            saveMenuStep = 1;
                        }
                    } else if (loadMode) {
                        saveMenuStep = 6;
                    } else {
                        saveMenuStep = 7;
                    }
                } else if (isKeyPressed(65536)) {
                    // Back in state 18 leaves to state 5 when loading, or drops the splash and
                    // returns to menu phase 0 when saving.
                    if (GameScreen.screenState == 18) {
                        if (loadMode) {
                            GameScreen.screenState = 5;
                        } else {
                            releaseSplash();
                            DialogUtil.reset(false);
                            menuPhase = 0;
                        }
                    } else {
                        menuPhase = 0;
                    }
                    loadMode = false;
                }
                if (isKeyPressed(5140)) {
                    if (--selectedSlot < 0) {
                        selectedSlot = 2;
                        // The early return after a wrap skips nothing else, because the key checks
                        // are the last step in this sub-state.
                        return;
                    }
                } else if (isKeyPressed(10560)) {
                    if (++selectedSlot > 2) {
                        selectedSlot = 0;
                        return;
                    }
                }
                break;
            case 1:
                int choice;
                // showOptions gives 1 for the first option and 2 for the second, so 2 means load
                // here and 1 means overwrite.
                if ((choice = dialog.showOptions("存储", "读取")) == 2) {
                    DialogUtil.reset(false);
                    saveMenuStep = 2;
                } else if (choice == 1) {
                    DialogUtil.reset(false);
                    saveMenuStep = 4;
                }
                if (isKeyPressed(65536)) {
                    DialogUtil.reset(false);
                    saveMenuStep = 0;
                    return;
                }
                break;
            case 2:
                if ((choice = dialog.yesNo("读取此存档记录？", "确定", "取消")) == 1) {
                    if (GameScreen.screenState == 17) {
                        menuPhase = 0;
                    }
                    // The game is reset without a fresh start before the slot data is loaded, so
                    // the saved values overwrite the defaults.
                    SaveManager.resetAll(false);
                    SaveManager.loadSlot(selectedSlot);
                    DialogUtil.reset(false);
                    GameScreen.screenState = 2;
                    saveMenuStep = 0;
                    loadMode = false;
                } else if (choice == 2) {
                    saveMenuStep = 0;
                    DialogUtil.reset(false);
                }
                if (isKeyPressed(65536)) {
                    DialogUtil.reset(false);
                    saveMenuStep = 0;
                    return;
                }
                break;
            case 3:
                if ((choice = dialog.yesNo("删除此存档记录？", "确定", "取消")) == 1) {
                    try {
                        // A missing record store makes the delete throw; the slot is then marked
                        // empty anyway.
                        RecordStore.deleteRecordStore(SaveManager.saveName + selectedSlot);
                    } catch (RecordStoreException ex) {
                    }
                    SaveManager.slotSaved[selectedSlot] = false;
                    DialogUtil.reset(false);
                    saveMenuStep = 0;
                } else if (choice == 2) {
                    saveMenuStep = 0;
                    DialogUtil.reset(false);
                }
                if (isKeyPressed(65536)) {
                    DialogUtil.reset(false);
                    saveMenuStep = 0;
                    return;
                }
                break;
            case 4:
                if ((choice = dialog.yesNo("覆盖此存档记录？", "确定", "取消")) == 1) {
                    DialogUtil.reset(false);
                    SaveManager.saveSlot(selectedSlot);
                    saveMenuStep = 0;
                } else if (choice == 2) {
                    saveMenuStep = 0;
                    DialogUtil.reset(false);
                }
                if (isKeyPressed(65536)) {
                    DialogUtil.reset(false);
                    saveMenuStep = 0;
                    return;
                }
                break;
            case 5:
                if ((choice = dialog.showOptions("读取", "删除")) == 1) {
                    DialogUtil.reset(false);
                    saveMenuStep = 2;
                } else if (choice == 2) {
                    DialogUtil.reset(false);
                    saveMenuStep = 3;
                }
                if (isKeyPressed(65536)) {
                    DialogUtil.reset(false);
                    saveMenuStep = 0;
                    return;
                }
                break;
            case 6:
                if ((choice = dialog.yesNo("开始新的游戏？", "确定", "取消")) == 1) {
                    DialogUtil.reset(true);
                    startNewGame();
                    Transitions.startRandom();
                } else if (choice == 2) {
                    saveMenuStep = 0;
                    DialogUtil.reset(false);
                }
                if (isKeyPressed(65536)) {
                    DialogUtil.reset(false);
                    saveMenuStep = 0;
                    return;
                }
                break;
            case 7:
                if ((choice = dialog.yesNo("保存游戏记录？", "确定", "取消")) == 1) {
                    DialogUtil.reset(false);
                    SaveManager.saveSlot(selectedSlot);
                    saveMenuStep = 0;
                } else if (choice == 2) {
                    saveMenuStep = 0;
                    DialogUtil.reset(false);
                }
                if (isKeyPressed(65536)) {
                    DialogUtil.reset(false);
                    saveMenuStep = 0;
                    return;
                }
                break;
            case 8:
                if ((choice = dialog.showChoice("难度选择", "普通", "地狱", "天尊", unlockedDifficulty)) == 1) {
                    // The choice is 1 to 3, so difficulty is stored as 0 to 2.
                    difficulty = choice - 1;
                    startNewGame();
                } else if (choice == 2) {
                    difficulty = choice - 1;
                    startNewGame();
                } else if (choice == 3) {
                    difficulty = choice - 1;
                    startNewGame();
                }
                if (isKeyPressed(65536)) {
                    DialogUtil.reset(false);
                    saveMenuStep = 0;
                    return;
                }
                break;
        }
    }


    /**
     * Starts a new game: it clears to fresh state, queues the opening script at its start point,
     * and switches to play state 2.
     */
    private void startNewGame() {
        if (GameScreen.screenState == 17) {
            menuPhase = 0;
        }
        // The party reset must run before the start position and indicators are set, so these values
        // are not overwritten by the reset.
        SaveManager.resetAll(true);
        DialogUtil.reset(false);
        GameScreen.stageId = 101;
        StoryScript.startX = TileMap.wallWidth;
        StoryScript.startY = 424;
        initIndicators();
        StoryScript.pendingStart = true;
        GameScreen.screenState = 2;
        saveMenuStep = 0;
        loadMode = false;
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
                DialogUtil.drawText(screenGraphics, "关闭音乐游戏更加流畅", -1, screenHeight - TextUtil.getLineHeight() - 60, 16770143, 0, 20);
                DialogUtil.drawText(screenGraphics, "是否开启音乐？", -1, screenHeight - 53 + (26 - TextUtil.getLineHeight() >> 1), 16770143, 0, 20);
                DialogUtil.drawSoftKeys(screenGraphics, "是", "否");
                BallLayer.update();
                // keyState is read directly rather than through isKeyPressed, so the key is taken
                // as long as it is held.
                if ((GameScreen.keyState & 32768) != 0) {
                    GameScreen.screenState = 6;
                    playStateSound(0);
                    GameScreen.soundOn = true;
                    musicState = 0;
                } else if ((GameScreen.keyState & 65536) != 0) {
                    GameScreen.screenState = 6;
                    GameScreen.soundOn = false;
                    musicState = 0;
                }
                break;
        }
    }


    private void drawGameOver() {
        TileMap.renderBackground(GameScreen.cameraX, GameScreen.cameraY, screenGraphics);
        effectLayer.paint();
        String title = "游戏失败";
        int textX = (screenWidth - TextUtil.stringWidth(title)) / 2;
        int textY = screenHeight >> 1;
        screenGraphics.setFont(TextUtil.getFont());
        screenGraphics.setClip(0, 0, screenWidth, screenHeight);
        // White outline drawn around the black title text
        screenGraphics.setColor(16777215);
        TextUtil.drawString(screenGraphics, title, textX + 1, textY, 20);
        TextUtil.drawString(screenGraphics, title, textX - 1, textY, 20);
        TextUtil.drawString(screenGraphics, title, textX, textY + 1, 20);
        TextUtil.drawString(screenGraphics, title, textX, textY - 1, 20);
        screenGraphics.setColor(0);
        TextUtil.drawString(screenGraphics, title, textX, textY, 20);
        DrawUtil2.drawOverlay(screenGraphics);
        DialogUtil.drawSoftKeys(screenGraphics, "退出", "继续游戏");
        if (isKeyPressed(65536)) {
            loadState = 0;
            // Continue reloads the current slot if it has a save; otherwise it starts over and
            // refills MP and HP.
            if (SaveManager.slotSaved[selectedSlot]) {
                SaveManager.resetAll(false);
                SaveManager.loadSlot(selectedSlot);
                GameScreen.screenState = 2;
            } else {
                SaveManager.resetAll(true);
                SkillStore.addMp(0, SkillStore.getMaxMp(0));
                SkillStore.addHp(0, SkillStore.getMaxHp(0, -1));
                GameScreen.screenState = 2;
            }
        } else if (isKeyPressed(32768)) {
            initSplash();
        }
    }


    private void drawOptionsMenu() {
        String[] mainItems = {"开启宝箱", "继续游戏", "QQ社区", "声音", "游戏帮助", "返回主菜单"};
        mainItems[3] = GameScreen.soundOn ? "声音：开" : "声音：关";
        boolean[] visible = {true, true, true, true, true, true};
        // The third entry is always hidden, and the chest entry is hidden when saving is not
        // allowed.
        visible[2] = false;
        if (!GameScreen.canSave) {
            visible[0] = false;
        }
        int count = 0;
        for (int i = 0; i < visible.length; i++) {
            if (visible[i]) {
                count++;
            }
        }
        String[] visibleItems = new String[count];
        int next = 0;
        for (int i = 0; i < mainItems.length; i++) {
            if (visible[i]) {
                visibleItems[next++] = mainItems[i];
            }
        }
        // Map the selection onto the list without hidden entries
        int visibleSelection = GameScreen.menuSelection;
        // menuSelection indexes the full list; each hidden entry before it lowers the drawn index
        // by one.
        for (int i = 0; i < GameScreen.menuSelection; i++) {
            if (!visible[i]) visibleSelection--;
        }
        chooseFromList(visibleItems, visibleSelection);
        if (isFirePressed(true)) {
            if (--GameScreen.menuSelection < 0) {
                GameScreen.menuSelection = mainItems.length - 1;
            }
            // Skip hidden entries after moving; at least one entry is always visible, so this loop
            // ends.
            while (!visible[GameScreen.menuSelection]) {
                if (--GameScreen.menuSelection < 0) {
                    GameScreen.menuSelection = mainItems.length - 1;
                }
            }
        }
        if (isDownPressed(true)) {
            if (++GameScreen.menuSelection > mainItems.length - 1) {
                GameScreen.menuSelection = 0;
            }
            while (!visible[GameScreen.menuSelection]) {
                if (++GameScreen.menuSelection > mainItems.length - 1) {
                    GameScreen.menuSelection = 0;
                }
            }
        }
        if (isKeyPressed(49184)) {
            entryWidths = null;
            // The switch uses the full-list index, so the cases match mainItems whatever entries
            // are hidden.
            switch (GameScreen.menuSelection) {
                case 0 -> {
                    StageHelper.openChest(true);
                }
                case 1 -> {
                    entryWidths = null;
                    GameScreen.screenState = 7;
                    GameScreen.stateTimer = 0;
                    setInMenu(false);
                    resetKeyState(0);
                    playStateSound(1);
                }
                case 2 -> platformOverlay.open();
                case 3 -> {
                    GameScreen.soundOn = !GameScreen.soundOn;
                }
                case 4 -> {
                    GameScreen.screenState = 11;
                    infoPageId = 3;
                }
                case 5 -> {
                    GameScreen.screenState = 23;
                }
            }
        } else if (isKeyPressed(65536)) {
            entryWidths = null;
            GameScreen.screenState = 7;
            GameScreen.stateTimer = 0;
            setInMenu(false);
            resetKeyState(0);
            // Back also resets every actor, which Continue (case 1) does not.
            for (int i = 0; i < GameScreen.actors.length; i++) {
                GameScreen.actors[i].reset();
            }
        }
    }


	/**
	 * Key mask 65536 leaves the page. Otherwise each frame draws the page chosen by infoPageId: 2
	 * is settings, 4 is about, 3 is help.
	 */
	private void drawInfoPanel() {
		if((GameScreen.keyState & 65536) != 0) {
			if(!inGame) {
				GameScreen.screenState = 5;
			} else {
				pauseMenuPage = 1;
				GameScreen.screenState = 33;
				GameScreen.stateTimer = 0;
			}

			// The image is dropped on exit so the next visit reloads it. DialogUtil images are
			// released along with it.
			aboutImage = null;
			DialogUtil.releaseImages();
			unnamed.DrawUtil2.resetEffects(GameScreen.screenGraphics, 0);
		} else {
			if(aboutImage == null) {
				// The frame that loads the image draws nothing. Pages start rendering on the
				// following frame.
				aboutImage = ImageLoader.loadImage("/UI/about.png");
			} else if(infoPageId == 2) {
				unnamed.DrawUtil.drawImage(GameScreen.screenGraphics, aboutImage, 0, 0, 0);
				// Shift binds looser than minus, so this is (30 - fontHeight) / 2. With a 16 px
				// font the title sits at y = 7, centred in a 30 px bar.
				DialogUtil.drawText(GameScreen.screenGraphics, "游戏设置", -1, 30 - TextUtil.getLineHeight() >> 1, 15597476, 6895442, 20);
				String soundText = !GameScreen.soundOn ? "游戏声音：关闭" : "游戏声音：开启";
				// (width - textWidth) >> 1 centres the line horizontally. The line sits at half
				// the screen height.
				DialogUtil.drawText(GameScreen.screenGraphics, soundText, screenWidth - TextUtil.stringWidth(soundText) >> 1, screenHeight >> 1, 0, 16777215, 20);
				DialogUtil.drawSoftKeys(GameScreen.screenGraphics, "更改", "返回");
				if(isKeyPressed(49184)) {
					// Toggles on every press of the mask, then plays a sound.
					GameScreen.soundOn = !GameScreen.soundOn;
					playStateSound(0);
				}
			} else if(infoPageId == 4) {
				String[] lines;
				switch(GameScreen.menuMode) {
					case 0:
					case 1:
					case 2:
					case 3:
						lines = new String[]{"内容提供", "示例工作室", "(demo01)", "客服电话", "000-00000000", "(转0000)", "service@mail.example"};
						break;
					case 4:
						lines = new String[]{"应用名称:", "屠魔三国-无双战纪", "应用类型:动作", "版本号:V1.0", "示例工作室", "(demo01)", "客服电话：", "000-00000000", "(转0000)", "客服邮箱：", "service@mail.example", "免责声明", "本游戏版权归", "示例工作室", "(demo01)所有,", "游戏中的文字、图片等", "内容均为游戏版权所有", "者的个人态度或立场,", "运营商对此不承担任", "何法律责任"};
						break;
					default:
						lines = new String[]{""};
						break;
				}

				DialogUtil.drawTextPage(GameScreen.screenGraphics, lines, screenWidth / 2, 39, screenHeight, aboutImage, null);
				DialogUtil.drawText(GameScreen.screenGraphics, "游戏关于", -1, 30 - TextUtil.getLineHeight() >> 1, 15597476, 6895442, 20);
				if(isKeyPressed(5140)) {
					DialogUtil.scrollUp();
				}

				if(isKeyPressed(10560)) {
					DialogUtil.scrollDown();
					return;
				}
			} else if(infoPageId == 3) {
				String[] lines = new String[]{"<操作帮助>", "", "触摸屏幕=跳跃", "跳跃过程中触摸屏幕", "=回跳", "触摸下方旋风图标（左图标）", "=无敌分身斩", "触摸下方球型图标（右图标）", "=保护罩", "触摸左软键", "=商城", "触摸右软键", "=技能商店"};
				DialogUtil.drawTextPage(GameScreen.screenGraphics, lines, screenWidth / 2, 39, screenHeight, aboutImage, null);
				DialogUtil.drawText(GameScreen.screenGraphics, "游戏帮助", -1, 30 - TextUtil.getLineHeight() >> 1, 15597476, 6895442, 20);
				if(isKeyPressed(5140)) {
					DialogUtil.scrollUp();
				}

				if(isKeyPressed(10560)) {
					DialogUtil.scrollDown();
				}
			}
		}
	}


	/**
	 * Rebuilds both tables from scratch on each call. A null lookup leaves its table null and its
	 * total at 0.
	 */
	public static void loadTables() {
		rewardTable = null;
		if(rewardTable == null) {
			rewardTable = ItemData.getItems(18, 1);
			if(rewardTable == null) {
				goldTotal = 0;
			} else {
				for(int index = 0; index < rewardTable.length; ++index) {
					goldTotal = 0;
				}

				// sum the counts, then replace each entry by its item id
				for(int index = 0; index < rewardTable.length; ++index) {
					goldTotal += ItemData.countOf(rewardTable[index]);
					rewardTable[index] = ItemData.getItemId(rewardTable[index]);
				}

				// sort the item ids in ascending order
				for(int outer = 1; outer < rewardTable.length; ++outer) {
					for(int inner = 0; inner < outer; ++inner) {
						if(rewardTable[inner] > rewardTable[outer]) {
							int swap = rewardTable[outer];
							rewardTable[outer] = rewardTable[inner];
							rewardTable[inner] = swap;
						}
					}
				}

			}
		}

		bonusTable = null;
		if(bonusTable == null) {
			bonusTable = ItemData.getItems(19, 1);
			if(bonusTable == null) {
				bonusTotal = 0;
			} else {
				for(int index = 0; index < bonusTable.length; ++index) {
					bonusTotal = 0;
				}

				for(int index = 0; index < bonusTable.length; ++index) {
					bonusTotal += ItemData.countOf(bonusTable[index]);
					bonusTable[index] = ItemData.getItemId(bonusTable[index]);
				}

				for(int outer = 1; outer < bonusTable.length; ++outer) {
					for(int inner = 0; inner < outer; ++inner) {
						if(bonusTable[inner] > bonusTable[outer]) {
							int swap = bonusTable[outer];
							bonusTable[outer] = bonusTable[inner];
							bonusTable[inner] = swap;
						}
					}
				}

			}
		}
	}


	/**
	 * Letterbox bars close in or open out by 5 px per frame. Once fadeDone is set, bars keep being
	 * drawn only while fadeFull is true.
	 */
	private static void drawFadeBars() {
		if(!fadeDone || fadeFull) {
			// The clip runs 20 px past each side, so the bars cover the full width even at
			// negative x.
			GameScreen.screenGraphics.setClip(-20, 0, screenWidth + 40, screenHeight);
			GameScreen.screenGraphics.setColor(0);
			// With fadeFull, the bars grow to fadeBarHeight. Otherwise each bar has height fadeTarget
			// - fadeBarHeight, which shrinks as fadeBarHeight rises.
			if(fadeFull) {
				GameScreen.screenGraphics.fillRect(-20, 0, screenWidth + 40, fadeBarHeight);
				GameScreen.screenGraphics.fillRect(-20, screenHeight - fadeBarHeight, screenWidth + 40, fadeBarHeight);
			} else {
				GameScreen.screenGraphics.fillRect(-20, 0, screenWidth + 40, fadeTarget - fadeBarHeight);
				GameScreen.screenGraphics.fillRect(-20, screenHeight - (fadeTarget - fadeBarHeight), screenWidth + 40, fadeTarget - fadeBarHeight);
			}

			// Example with fadeTarget 40: fadeBarHeight runs 5, 10, ... 45. At 45 it is clamped back
			// to 40 and the fade is marked done.
			if(!fadeDone && (fadeBarHeight += 5) > fadeTarget) {
				fadeDone = true;
				fadeBarHeight = fadeTarget;
			}
		}
	}


	/**
	 * Shows a yes/no prompt that render() answers on later frames.
	 */
	public static void showMessage(String msg) {
		promptOpen = true;
		DialogUtil.setTextMode(true);
		title = msg;
	}


	public static void clearMessage() {
		promptOpen = false;
		dialogResult = 0;
		DialogUtil.setTextMode(false);
		title = null;
	}


	/**
	 * The branches are exclusive and checked in this order. Only the first true state is drawn
	 * each frame.
	 */
	private void render() {
		if(GameScreen.loaded) {
			// Bumping unlockedDifficulty past saveCheckpoint makes this save run once per checkpoint, not
			// every frame.
			if(saveCheckpoint == unlockedDifficulty) {
				++unlockedDifficulty;
				SaveManager.saveGlobal();
			}

			unloadAll(true);

			// Indices 1 to 4 are filled, so splashImages needs at least 5 slots.
			for(int index = 1; index <= 4; ++index) {
				splashImages[index] = ImageLoader.loadImage("/UI/splash" + index + ".png");
			}

			GameScreen.sceneMode = 5;
			GameScreen.sceneStep = 1;
		} else if(promptOpen) {
			TileMap.renderBackground(GameScreen.cameraX, GameScreen.cameraY, GameScreen.screenGraphics);
			effectLayer.draw();
			drawFadeBars();
			dialogResult = dialog.yesNo(title, "是", "否");
			if(dialogResult != 0) {
				// pendingStoryRow of -1 means no event is tied to the prompt. Any answer still closes it.
				if(pendingStoryRow >= 0) {
					if(dialogResult == 1) {
						// Both answers set column 7 to 99 on the event. Yes runs the script in
						// column 2, no runs the one in column 3.
						GameScreen.storyRows[pendingStoryRow][7] = 99;
						StoryScript.loadScript(GameScreen.storyRows[pendingStoryRow][2], true);
						clearMessage();
						pendingStoryRow = -1;
						promptOpen = false;
					} else if(dialogResult == 2) {
						GameScreen.storyRows[pendingStoryRow][7] = 99;
						StoryScript.loadScript(GameScreen.storyRows[pendingStoryRow][3], true);
						clearMessage();
						pendingStoryRow = -1;
					}
				}

				promptOpen = false;
			}
		} else if(transitionActive) {
			switch(transitionMode) {
				case 0:
					if(unnamed.DrawUtil2.playTransition(GameScreen.screenGraphics, true, 2, 1)) {
						transitionActive = false;
						StoryScript.runStoryCommands();
					}
					break;
				case 1:
					transitionActive = false;
					StoryScript.runStoryCommands();
					break;
				default:
					break;
			}

			drawFadeBars();
		} else if(GameScreen.tradeVisible) {
			TileMap.renderBackground(GameScreen.cameraX, GameScreen.cameraY, GameScreen.screenGraphics);
			effectLayer.draw();
			unnamed.DrawUtil2.drawOverlay(GameScreen.screenGraphics);
			drawFadeBars();
			StageManager.updateShop();
		} else if(dialogOpen) {
			TileMap.renderBackground(GameScreen.cameraX, GameScreen.cameraY, GameScreen.screenGraphics);
			effectLayer.draw();
			unnamed.DrawUtil2.drawOverlay(GameScreen.screenGraphics);
			drawFadeBars();
			if(DialogUtil.drawMessageBox(GameScreen.screenGraphics, " ", 5, screenHeight / 2 - 64, screenWidth - 10, 128, 0, 16777215)) {
				dialogOpen = false;
			}
		} else if(noticeShown) {
			TileMap.renderBackground(GameScreen.cameraX, GameScreen.cameraY, GameScreen.screenGraphics);
			effectLayer.draw();
			unnamed.DrawUtil2.drawOverlay(GameScreen.screenGraphics);
			drawFadeBars();
			drawHintDialog();
		} else if(dirty) {
			TileMap.renderBackground(GameScreen.cameraX, GameScreen.cameraY, GameScreen.screenGraphics);
			effectLayer.draw();
			unnamed.DrawUtil2.drawOverlay(GameScreen.screenGraphics);
			drawFadeBars();
			updateKeySequence();
			drawIndicators();
		} else {
			SkillStore.tickBuffs();

			StoryScript.runStoryCommands();

			effectLayer.update(true);
			TileMap.renderBackground(GameScreen.cameraX, GameScreen.cameraY, GameScreen.screenGraphics);
			dialog.update();
			dialog.draw();

			// each row: [active, x, y, dx, dy, size, color, ...]; circles shrink by one each frame
			for(int group = circleEffects.size() - 1; group >= 0; --group) {
				for(int row = 0; row < getEffectRows(group).length; ++row) {
					if(getEffectRows(group)[row][0] == 1) {
						GameScreen.screenGraphics.setColor(getEffectRows(group)[row][6]);
						GameScreen.screenGraphics.setClip(getEffectRows(group)[row][1] - GameScreen.cameraX, getEffectRows(group)[row][2] - GameScreen.cameraY, getEffectRows(group)[row][5], getEffectRows(group)[row][5]);
						GameScreen.screenGraphics.fillArc(getEffectRows(group)[row][1] - GameScreen.cameraX, getEffectRows(group)[row][2] - GameScreen.cameraY, getEffectRows(group)[row][5], getEffectRows(group)[row][5], 0, 360);
						setEffectCell(group, row, 1, getEffectRows(group)[row][1] - getEffectRows(group)[row][3]);
						setEffectCell(group, row, 2, getEffectRows(group)[row][2] - getEffectRows(group)[row][4]);
						setEffectCell(group, row, 5, getEffectRows(group)[row][5] - 1);
						if(getEffectRows(group)[row][5] <= 0) {
							setEffectCell(group, row, 0, 0);
						}
					}
				}
			}

			effectLayer.draw();
			// The HUD and effects below are drawn only in state 7.
			if(GameScreen.screenState == 7) {
				if(levelUpActive) {
					// level-up beam: narrowing light column, then the rising label
					Actor2 player = GameScreen.actors[0];
					// Step 0 waits one frame. Step 1 draws once. Step 2 repeats until the width is
					// used up. The last step only raises the label.
					if(levelUpStep == 0) {
						++levelUpStep;
					} else if(levelUpStep == 1) {
						GameScreen.screenGraphics.setClip(0, 0, screenWidth, screenHeight);
						GameScreen.screenGraphics.setColor(16306264);
						// posX and getAbsY() are shifted right by 8, which drops their low 8 bits to
						// give pixels before subtracting the camera.
						GameScreen.screenGraphics.fillRect((player.posX >> 8) - GameScreen.cameraX - levelUpWidth / 2 - 4, 0, levelUpWidth + 8, (player.getAbsY() >> 8) - GameScreen.cameraY + 10);
						GameScreen.screenGraphics.setColor(16316664);
						GameScreen.screenGraphics.fillRect((player.posX >> 8) - GameScreen.cameraX - levelUpWidth / 2, 0, levelUpWidth, (player.getAbsY() >> 8) - GameScreen.cameraY + 10);
						++levelUpStep;
						// Starting at 50, the width goes 40 after step 1, then 30, 20, 10, 0 in
						// step 2. At 0 it is reset to 50 for the next level-up.
						levelUpWidth -= 10;
					} else if(levelUpStep == 2) {
						GameScreen.screenGraphics.setClip(0, 0, screenWidth, screenHeight);
						GameScreen.screenGraphics.setColor(16306264);
						GameScreen.screenGraphics.fillRect((player.posX >> 8) - GameScreen.cameraX - levelUpWidth / 2 - 4, 0, levelUpWidth + 8, (player.getAbsY() >> 8) - GameScreen.cameraY + 10);
						GameScreen.screenGraphics.setColor(16316664);
						GameScreen.screenGraphics.fillRect((player.posX >> 8) - GameScreen.cameraX - levelUpWidth / 2, 0, levelUpWidth, (player.getAbsY() >> 8) - GameScreen.cameraY + 10);
						DialogUtil.drawText(GameScreen.screenGraphics, "升级", (player.posX >> 8) - GameScreen.cameraX - 10, (player.getAbsY() >> 8) - GameScreen.cameraY - 9 - 33 - levelUpOffset, 15853841, 14618892, 0);
						levelUpOffset += 10;
						levelUpWidth -= 10;
						if(levelUpWidth <= 0) {
							++levelUpStep;
							levelUpWidth = 50;
						}
					} else {
						DialogUtil.drawText(GameScreen.screenGraphics, "升级", (player.posX >> 8) - GameScreen.cameraX - 10, (player.getAbsY() >> 8) - GameScreen.cameraY - 9 - 33 - levelUpOffset, 15853841, 14618892, 0);
						levelUpOffset += 10;
						// The label climbs 10 px per frame. It stops once it has risen a full
						// screen height, and all beam state is reset.
						if(levelUpOffset >= screenHeight) {
							levelUpActive = false;
							levelUpWidth = 50;
							levelUpStep = 0;
							levelUpOffset = 0;
						}
					}
				}

				// drop rows: [type, amount, x, y, phase, counter]; they rise, pause, then fly to the top-left corner
				if(dropItems != null) {
					GameScreen.screenGraphics.setClip(0, 0, screenWidth, screenHeight);

					for(int index = 0; index < dropItems.length; ++index) {
						boolean done = false;
						switch(dropItems[index][0]) {
							case 0:
								GameScreen.screenGraphics.setColor(0);
								TextUtil.drawString(GameScreen.screenGraphics, dropItems[index][1] + "金币", dropItems[index][2] + 1, dropItems[index][3] + 1, 33);
								GameScreen.screenGraphics.setColor(15969342);
								TextUtil.drawString(GameScreen.screenGraphics, dropItems[index][1] + "金币", dropItems[index][2], dropItems[index][3], 33);
								// Phase 0 rises 10 px per frame until y passes the target in
								// column 5. Column 5 then becomes a counter. Phase 1 holds until
								// it exceeds 10, which is 11 frames. Phase 2 moves 10 px per frame
								// toward the top-left corner.
								switch(dropItems[index][4]) {
									case 0:
										dropItems[index][3] -= 10;
										if(dropItems[index][3] < dropItems[index][5]) {
											dropItems[index][4] = 1;
											dropItems[index][5] = 0;
										}
										break;
									case 1:
										dropItems[index][5] += 1;
										if(dropItems[index][5] > 10) {
											dropItems[index][4] = 2;
										}
										break;
									case 2:
										if(dropItems[index][2] > 5 + (TextUtil.getCharWidth() + 6) / 2 + 1) {
											dropItems[index][2] -= 10;
										}
										if(dropItems[index][3] > 31) {
											dropItems[index][3] -= 10;
										}
										break;
									default:
										break;
								}

								// A drop counts as collected once it reaches the x <= 40, y <= 80
								// corner. Gold is scaled by level + 1, so 5 gold at level 2 adds
								// 15.
								if(dropItems[index][2] <= 40 && dropItems[index][3] <= 80) {
									ItemData.addMoney((StageManager.actionDone + 1) * dropItems[index][1]);
									removeRow(index);
									// Stepping back revisits the slot that removeRow refilled.
									// Removing row 0 sets done and ends the loop for this frame.
									--index;
									if(index < 0) {
										done = true;
									}
								}

								break;
							case 1:
								GameScreen.screenGraphics.setColor(0);
								TextUtil.drawString(GameScreen.screenGraphics, "金疮药 X" + dropItems[index][1], dropItems[index][2] + 1, dropItems[index][3] + 1, 33);
								GameScreen.screenGraphics.setColor(65298);
								TextUtil.drawString(GameScreen.screenGraphics, "金疮药 X" + dropItems[index][1], dropItems[index][2], dropItems[index][3], 33);
								switch(dropItems[index][4]) {
									case 0:
										dropItems[index][3] -= 10;
										if(dropItems[index][3] < dropItems[index][5]) {
											dropItems[index][4] = 1;
											dropItems[index][5] = 0;
										}
										break;
									case 1:
										dropItems[index][5] += 1;
										if(dropItems[index][5] > 10) {
											dropItems[index][4] = 2;
										}
										break;
									case 2:
										if(dropItems[index][2] > 5 + (TextUtil.getCharWidth() + 6) / 2 + 1) {
											dropItems[index][2] -= 10;
										}
										if(dropItems[index][3] > 31) {
											dropItems[index][3] -= 10;
										}
										break;
									default:
										break;
								}

								if(dropItems[index][2] <= 40 && dropItems[index][3] <= 80) {
									// Both potion kinds add item 43 in the row's amount and add
									// that amount to goldTotal.
									ItemData.addItem(43, 1, 0, dropItems[index][1]);
									addFloatText("获得金疮药X+" + dropItems[index][1], 65298);
									goldTotal = dropItems[index][1] + goldTotal;
									removeRow(index);
									--index;
									if(index < 0) {
										done = true;
									}
								}

								break;
							case 2:
								GameScreen.screenGraphics.setColor(0);
								TextUtil.drawString(GameScreen.screenGraphics, "金疮药 X" + dropItems[index][1], dropItems[index][2] + 1, dropItems[index][3] + 1, 33);
								GameScreen.screenGraphics.setColor(65298);
								TextUtil.drawString(GameScreen.screenGraphics, "金疮药 X" + dropItems[index][1], dropItems[index][2], dropItems[index][3], 33);
								switch(dropItems[index][4]) {
									case 0:
										dropItems[index][3] -= 10;
										if(dropItems[index][3] < dropItems[index][5]) {
											dropItems[index][4] = 1;
											dropItems[index][5] = 0;
										}
										break;
									case 1:
										dropItems[index][5] += 1;
										if(dropItems[index][5] > 10) {
											dropItems[index][4] = 2;
										}
										break;
									case 2:
										if(dropItems[index][2] > 5 + (TextUtil.getCharWidth() + 6) / 2 + 1) {
											dropItems[index][2] -= 10;
										}
										if(dropItems[index][3] > 31) {
											dropItems[index][3] -= 10;
										}
										break;
									default:
										break;
								}

								if(dropItems[index][2] <= 40 && dropItems[index][3] <= 80) {
									ItemData.addItem(43, 1, 0, dropItems[index][1]);
									addFloatText("获得金疮药X+" + dropItems[index][1], 65298);
									goldTotal = dropItems[index][1] + goldTotal;
									removeRow(index);
									--index;
									if(index < 0) {
										done = true;
									}
								}

								break;
							default:
								break;
						}

						if(done) {
							break;
						}
					}
				}

				drawEffects();
				drawFloatingTexts();
				unnamed.DrawUtil2.drawOverlay(GameScreen.screenGraphics);
				Map.draw(0, screenHeight / 3);
				drawFadeBars();
				updateKeySequence();
				drawFloatTexts();
				if(sceneUnlockedNotice) {
					GameScreen.screenGraphics.setClip(0, 0, screenWidth, screenHeight);
					unnamed.DrawUtil.drawText(GameScreen.screenGraphics, "场景已解锁", screenWidth / 2, 10, 16777215, 17);
					unlockNoticeTick = (unlockNoticeTick + 1) % 12;
				}

				updateHud();
				drawBanner(0, 50);

				StoryScript.runTriggers();

				if(infoPanelOpen) {
					GameScreen.screenGraphics.setClip(0, 0, screenWidth, screenHeight);
					Transitions.fillColorRect(GameScreen.screenGraphics, 0, 0, screenWidth, screenHeight, -2013265920);
					// The panel is built on the first frame it is open. Drawing and input start on
					// the next frame.
					if(infoPanel == null) {
						MenuButton panel = new MenuButton();
						infoPanel = panel;
						panel.reset();
						panel.spriteIndex = 67;
						// The sprite is loaded on demand before the panel takes a reference to it.
						if(!GameScreen.animations[panel.spriteIndex].loaded) {
							GameScreen.animations[panel.spriteIndex].load();
						}

						panel.sprite = GameScreen.animations[panel.spriteIndex];
						panel.state = 0;
						panel.flags[0] = false;
						panel.height = screenHeight;
						panel.setAction(panel.state, true);
					} else {
						infoPanel.draw(screenWidth / 2 + 40, 130);
						if(infoPanel.state == 1 && infoPanel.finished) {
							infoPanel.setAction(0, true);
						}

						int textWidth = screenWidth - 100;
						GameScreen.screenGraphics.setColor(0);
						GameScreen.screenGraphics.setClip(85, 155, textWidth - 12, 90);
						int[] textBounds = DialogUtil.drawWrappedText(GameScreen.screenGraphics, ItemData.getDescription(infoItemId), 16777215, 85, 155 - scrollOffset, textWidth - 12, -1);
						DialogUtil.resetClip();
						GameScreen.screenGraphics.setClip(0, 0, screenWidth, screenHeight);
						GameScreen.screenGraphics.setColor(0);
						TextUtil.drawString(GameScreen.screenGraphics, "返回", screenWidth, screenHeight, 40);
						GameScreen.screenGraphics.setColor(16777215);
						TextUtil.drawString(GameScreen.screenGraphics, "返回", screenWidth - 1, screenHeight - 1, 40);
						// The text scrolls 5 px per frame. Past the bottom bound returned by
						// drawWrappedText, it restarts 100 px below the top of the box.
						scrollOffset += 5;
						if(scrollOffset > textBounds[2]) {
							scrollOffset = -100;
						}

						if(isFirePressed(false)) {
							scrollOffset += 10;
						} else if(isKeyPressed(65536) || PointerHandler.isTapped(screenWidth - 100, screenHeight - 60, 100, 60)) {
							GameScreen.storyRows[lastEvent][7] = 99;
							infoItemId = 0;
							infoPanel = null;
							scrollOffset = 0;
							infoPanelOpen = false;
							DialogUtil.setTextMode(false);
						}
					}
				}

				drawNeedArrowsPopup(GameScreen.screenGraphics, screenWidth / 2, 50);
				Actor2 hero = GameScreen.actors[0];
				// Defeat is handled only while the hero's status is 0, not on every frame at zero
				// hp. The hero's hp is SkillStore's (the HUD bar), not the actor record's. A runner
				// gate is won when the hero climbs alive to the top row of the map.
				if(SkillStore.hp[0] <= 0 && hero.state == 0) {
					onPlayerDefeated();
				} else if(SkillStore.hp[0] > 0 && hero.getY() <= 0 && GameScreen.stageId > 100) {
					initWinScreen();
				}
			}
		}
	}


    private void updateHud() {
        // Nothing is drawn once the map is disposed or a story is running. The later storyRunning
        // test can never fail here.
        if (TileMap.disposed) {
        	return;
        }
		if (GameScreen.storyRunning)
			return;
        if (!GameScreen.paused && !noticeShown) {
            if (!GameScreen.storyRunning) {
                // On screen 7, one key opens screen 34 and loads its nine images. Another key
                // opens screen 33 with a dialog. pauseMenuPage is reset in both cases.
                if (GameScreen.screenState == 7) {
                    if (isKeyPressed(65536)) {
                        GameMenu.pauseMenuPage = 0;
                        GameScreen.screenState = 34;
                        skillStoreImages = new Image[9];
                        for (int i = 0; i < GameMenu.skillStoreImages.length; i++) {
                        	GameMenu.skillStoreImages[i] = ImageLoader.loadImage("/UI/RightMenu/ui" + i + ".png");
                        }
                        pendingDeltas = new int[2];
					} else if (isKeyPressed(32768)) {
						GameMenu.pauseMenuPage = 0;
						GameScreen.screenState = 33;
						loadLittleGateImages();
					}
                }
            }
        }
        // The HP bar is drawn only while HP is non-zero, above the player's position in screen
        // space. Positions are fixed-point, so they are shifted right by 8.
        Actor2 player = GameScreen.actors[0];
        if (SkillStore.hp[0] != 0) {
            int playerX = (player.getX() >> 8) - GameScreen.cameraX + 5;
            int playerY = (player.getAbsY() >> 8) - GameScreen.cameraY;
            DrawUtil.fillRect(GameScreen.screenGraphics, playerX - 15, playerY + 4, 30, 7, 0);
            DrawUtil.fillRect(GameScreen.screenGraphics, playerX - 15 + 1, playerY + 4 + 1, 28, 5, 9276813);
            // The inner bar is 28 px at full HP and scales with currentHp over maxHp. At 50 of 100
            // HP it is 14 px.
            DrawUtil.fillRect(GameScreen.screenGraphics, playerX - 15 + 1, playerY + 4 + 1, (28 * SkillStore.hp[0] / SkillStore.getMaxHp(0, -1)),
                    5, 3275785);
        }
        drawIndicators();
        drawHud();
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
    	heroHeadImages = new Image[4];
        for (int index = 0; index < GameMenu.heroHeadImages.length; index++) {
        	heroHeadImages[index] = ImageLoader.loadImage("/UI/GameUI/HeroHead/ui" + index + ".png");
        }
    }


    private static void loadSkillImages() {
    	skillImages = new Image[2];
        for (int index = 0; index < GameMenu.skillImages.length; index++) {
        	skillImages[index] = ImageLoader.loadImage("/UI/GameUI/skill/ui" + index + ".png");
        }
    }


    private static void loadEnemyImages() {
    	enemyImages = new Image[2];
        for (int index = 0; index < GameMenu.enemyImages.length; index++) {
        	enemyImages[index] = ImageLoader.loadImage("/UI/GameUI/Enemy/ui" + index + ".png");
        }
    }


    private static void loadMenuImages() {
    	hudImages = new Image[6];
        for (int index = 0; index < GameMenu.hudImages.length; index++) {
        	hudImages[index] = ImageLoader.loadImage("/UI/GameUI/menu/ui" + index + ".png");
        }
    }


    private static void drawHud() {
        if (!GameScreen.paused && !noticeShown) {
        	DrawUtil.drawImage(GameScreen.screenGraphics, hudImages[0], 0, screenHeight, 0, 36);
        	DrawUtil.drawImage(GameScreen.screenGraphics, hudImages[0], screenWidth, screenHeight, 1, 40);
            DrawUtil.drawRegionTransformed(GameScreen.screenGraphics, hudImages[1], 2, screenHeight, 0, 0, hudImages[1].getWidth(), hudImages[1].getHeight() / 2, 0, 36);
            DrawUtil.drawRegionTransformed(GameScreen.screenGraphics, hudImages[1], screenWidth - 1, screenHeight, 0,
                    hudImages[1].getHeight() / 2, hudImages[1].getWidth(), hudImages[1].getHeight() / 2, 0, 40);
            DrawUtil.drawImage(GameScreen.screenGraphics, hudImages[2], screenWidth / 2, 0, 0, 17);
            DrawUtil.drawNumber(GameScreen.screenGraphics, hudImages[3], stageScore, screenWidth / 2, 2,
                    17);
            Actor2 player = GameScreen.actors[0];
            if (player.doubleScore) {
                // The bar is 45 px at a full bonusTimer and scales with bonusTimer over bonusDuration.
                DrawUtil.fillRect(GameScreen.screenGraphics, 1, 38, 45 * player.bonusTimer / player.bonusDuration, 1, 848634);
                DrawUtil.drawImage(GameScreen.screenGraphics, hudImages[4], 0, 0, 0, 20);
                DrawUtil.drawNumber(GameScreen.screenGraphics, hudImages[3], player.bonusHits, 23, 13, 3);
                for (int index = 0; index < pulseCount; index++) {
                    DrawUtil.drawImage(GameScreen.screenGraphics, hudImages[5], screenWidth / 2, screenHeight, 0, 36);
                    DrawUtil.drawImage(GameScreen.screenGraphics, hudImages[5], screenWidth / 2, screenHeight, 1, 40);
                }
                // pulseCount goes up past 3, then down to 1, where it is reset to 2. pulseFalling
                // records the direction, so the count of repeated images pulses.
                if (!pulseFalling) {
                    pulseCount++;
                    if (pulseCount > 3) {
                        pulseFalling = true;
                        return;
                    }
                } else {
                    pulseCount--;
                    if (pulseCount <= 1) {
                        pulseCount = 2;
                        pulseFalling = false;
                    }
                }
            }
        }
    }


    private static void initIndicators() {
        skillButtons = null;
        // Each row holds the skill id, x, y, transform, anchor, and the row in drawIndicators'
        // offset table. The two icons sit 10 px either side of the centre.
        skillButtons = (new int[][] { { 0, GameMenu.screenWidth / 2 - 10, GameMenu.screenHeight, 0, 40, 0 },
                { 1, GameMenu.screenWidth / 2 + 10, GameMenu.screenHeight, 1, 36, 1 } });
    }


    private static void drawIndicators() {
        // The offset table is rebuilt on every call, so the sign flips below start from positive
        // values each frame and don't build up.
        int[][] offsets = {
                {3, 3, 23, 0},
                {3, 3, 28, 0},
        };
        if (skillButtons != null) {
            for (int idx = 0; idx < skillButtons.length; idx++) {
            	DrawUtil.drawImage(GameScreen.screenGraphics, GameMenu.skillImages[0], skillButtons[idx][1], GameMenu.skillButtons[idx][2], skillButtons[idx][3], skillButtons[idx][4]);
                // The cooldown overlay is drawn only for a non-negative skill id that SkillStore
                // reports as ready.
                if (skillButtons[idx][0] >= 0 && SkillStore.isEnabled(skillButtons[idx][0])) {
                    int frameW = skillImages[1].getHeight();
                    // sliceY is the top of the source slice and sliceHeight is the remaining part of
                    // the frame. With frameW 20, cooldown 5 and max 20, sliceY is 5 and sliceHeight
                    // is 15. A max of 0 draws the full frame.
                    int sliceY = SkillStore.getCooldown(skillButtons[idx][0]) == 0 ? 0: SkillStore.getCooldown(skillButtons[idx][0]) * frameW / SkillStore.getMaxCooldown(skillButtons[idx][0]);
                    int sliceHeight = SkillStore.getMaxCooldown(skillButtons[idx][0]) == 0 ? frameW : (SkillStore.getMaxCooldown(skillButtons[idx][0]) - SkillStore.getCooldown(skillButtons[idx][0])) * frameW / SkillStore.getMaxCooldown(skillButtons[idx][0]);
                    // Each case flips the offset toward the anchor the icon is drawn with. Case 40
                    // also zeroes the third column.
                    switch (skillButtons[idx][4]) {
                        case 24:
                        	offsets[skillButtons[idx][5]][0] = -offsets[skillButtons[idx][5]][0];
                            break;
                        case 36:
                        	offsets[skillButtons[idx][5]][1] = -offsets[skillButtons[idx][5]][1];
                            break;
                        case 40:
                        	offsets[skillButtons[idx][5]][0] = -offsets[skillButtons[idx][5]][0];
                            offsets[skillButtons[idx][5]][1] = -offsets[skillButtons[idx][5]][1];
                            offsets[skillButtons[idx][5]][2] = 0;
                            break;
                    }
                    // The cost times frameW picks the column of the square frame in the sprite
                    // strip.
                    DrawUtil.drawRegionTransformed(GameScreen.screenGraphics, skillImages[1], skillButtons[idx][1] + offsets[skillButtons[idx][5]][0], skillButtons[idx][2] + offsets[skillButtons[idx][5]][1], SkillStore.getIconFrame(skillButtons[idx][0]) * frameW, sliceY, frameW, sliceHeight, 0, skillButtons[idx][4]);
                }
            }
        }
    }


    public static boolean isKeySequenceActive() {
        return keySequenceActive;
    }


    /**
     * keySequenceListening is set after setKeySequence, because setKeySequence always clears it
     * first.
     */
    public static void startKeySequence(int value, int delta, boolean active) {
        setKeySequence(value, delta);
        keySequenceListening = active;
    }


    /**
     * Arms a key sequence from value, read as two-digit groups. A negative value disarms it. delta
     * is stored as keySequenceSlot and clamped to at least 0.
     */
    public static void setKeySequence(int value, int delta) {
        keySequenceListening = false;
        if (value < 0) {
        	keySequence = null;
        	keySequenceActive = false;
            return;
        }
        if (GameMenu.numberImage == null) {
        	numberImage = ImageLoader.loadImage("/m_s_image/Actor5.png");
        }
        if (delta < 0) {
        	keySequenceSlot = 0;
        } else {
        	keySequenceSlot = delta;
        }
        // Split the value into two-digit groups, most significant first
        int multiplier = 100;
        int groupCount = 1;
        keySequence = null;
        // Counts base-100 groups. For 10305 the multiplier reaches 1000000 and groupCount ends at
        // 3. A value below 100, including 0, gives one group.
        while (value / multiplier > 0) {
            groupCount++;
            multiplier *= 100;
        }
        keySequence = new int[groupCount];
        for (int idx = 0; idx < keySequence.length; idx++) {
        	// Reads groups most significant first. For 10305 this gives {1, 3, 5}, and 0 gives
        	// {0}.
        	keySequence[idx] = value / (multiplier / 100) % 100;
            multiplier /= 100;
        }
        keySequenceActive = true;
    }


    /**
     * Same as setKeySequence, but also sets dirty. When value is negative it also frees the digit
     * image.
     */
    public static void startBlockingKeySequence(int value, int delta) {
        if (value < 0) {
        	keySequence = null;
        	numberImage = null;
            keySequenceActive = false;
            dirty = false;
            // While the scene is locked, the pending actor is marked with 99 in slot 7. pendingStoryRow is
            // reset to -1 so this happens once.
            if (GameScreen.storyRunning && GameMenu.pendingStoryRow >= 0) {
                GameScreen.storyRows[GameMenu.pendingStoryRow][7] = 99;
                GameMenu.pendingStoryRow = -1;
            }
            return;
        }
        if (GameMenu.numberImage == null) {
        	numberImage = ImageLoader.loadImage("/m_s_image/Actor5.png");
        }
        if (delta < 0) {
        	keySequenceSlot = 0;
        } else {
        	keySequenceSlot = delta;
        }
        int multiplier = 100;
        int groupCount = 1;
        keySequence = null;
        while (value / multiplier > 0) {
            groupCount++;
            multiplier *= 100;
        }
        keySequence = new int[groupCount];
        for (int idx = 0; idx < keySequence.length; idx++) {
        	keySequence[idx] = value / (multiplier / 100) % 100;
            multiplier /= 100;
        }
        keySequenceActive = true;
        dirty = true;
    }


    // Each group is a key that has to be pressed in turn; a pause of more than 400 ms restarts the sequence
    private void updateKeySequence() {
        if (!keySequenceActive) {
            return;
        }
        boolean reset = false;
        if (dirty || keySequenceListening) {
            reset = true;
            int idx = 0;
            // Groups at zero or below are skipped: a negative group has already been matched, and
            // a zero group is never asked for. If every group is skipped, reset stays true and the
            // sequence is cleared below.
            while (idx < keySequence.length) {
                if (keySequence[idx] <= 0) {
                	idx++;
                    continue;
                }
                // The first pending group has no time limit. Each later one must come within 400
                // ms of the last accepted key, otherwise the else branch restarts the sequence.
                if (idx <= 0 || (currentKeyTime = System.currentTimeMillis())
                        - lastKeyTime <= 400L) {
                    switch (keySequence[idx]) {
                        default:
                            break;

                        case 1:
                            if (isUpPressed(true)) {
                            	// Negating the group marks it as matched while keeping its key
                            	// number, so a restart can bring it back with Math.abs.
                            	keySequence[idx] = -Math.abs(keySequence[idx]);
                                lastKeyTime = System.currentTimeMillis();
                                currentKeyTime = System.currentTimeMillis();
                            }
                            break;

                        case 2:
                            if (isLeftPressed(true)) {
                            	keySequence[idx] = -Math.abs(keySequence[idx]);
                                lastKeyTime = System.currentTimeMillis();
                                currentKeyTime = System.currentTimeMillis();
                            }
                            break;

                        case 3:
                            if (isDownPressed(true)) {
                            	keySequence[idx] = -Math.abs(keySequence[idx]);
                                lastKeyTime = System.currentTimeMillis();
                                currentKeyTime = System.currentTimeMillis();
                            }
                            break;

                        case 4:
                            if (isRightPressed(true)) {
                            	keySequence[idx] = -Math.abs(keySequence[idx]);
                                lastKeyTime = System.currentTimeMillis();
                                currentKeyTime = System.currentTimeMillis();
                            }
                            break;

                        case 5:
                            if (isFirePressed(true)) {
                            	keySequence[idx] = -Math.abs(keySequence[idx]);
                                lastKeyTime = System.currentTimeMillis();
                                currentKeyTime = System.currentTimeMillis();
                            }
                            break;

                        case 6:
                            if (isNum7Pressed(true)) {
                            	keySequence[idx] = -Math.abs(keySequence[idx]);
                                lastKeyTime = System.currentTimeMillis();
                                currentKeyTime = System.currentTimeMillis();
                            }
                            break;

                        case 7:
                            if (isNum9Pressed(true)) {
                            	keySequence[idx] = -Math.abs(keySequence[idx]);
                                lastKeyTime = System.currentTimeMillis();
                                currentKeyTime = System.currentTimeMillis();
                            }
                            break;

                        case 8:
                            if (isNum0Pressed(true)) {
                            	keySequence[idx] = -Math.abs(keySequence[idx]);
                                lastKeyTime = System.currentTimeMillis();
                                currentKeyTime = System.currentTimeMillis();
                            }
                            break;

                        case 9:
                            if (isStarPressed(true)) {
                            	keySequence[idx] = -Math.abs(keySequence[idx]);
                                lastKeyTime = System.currentTimeMillis();
                                currentKeyTime = System.currentTimeMillis();
                            }
                            break;

                        case 10:
                            if (isPoundPressed(true)) {
                            	keySequence[idx] = -Math.abs(keySequence[idx]);
                                lastKeyTime = System.currentTimeMillis();
                                currentKeyTime = System.currentTimeMillis();
                            }
                            break;

                        case 11:
                            if (isNum1Pressed(true)) {
                            	keySequence[idx] = -Math.abs(keySequence[idx]);
                                lastKeyTime = System.currentTimeMillis();
                                currentKeyTime = System.currentTimeMillis();
                            }
                            break;

                        case 12:
                            if (isNum3Pressed(true)) {
                            	keySequence[idx] = -Math.abs(keySequence[idx]);
                                lastKeyTime = System.currentTimeMillis();
                                currentKeyTime = System.currentTimeMillis();
                            }
                            break;
                    }
                    reset = false;
                } else {
                	lastKeyTime = currentKeyTime;
                    for (int i = 0; i < idx; i++) {
                    	keySequence[i] = Math.abs(keySequence[i]);
                    }
                    reset = false;
                }
                // Only the first pending group is examined each frame, so keys must be pressed in
                // order.
                break;
            }

            // Reached only when no group is pending, meaning all were matched. Clearing goes
            // through whichever entry point started the sequence, so startBlockingKeySequence's extra
            // cleanup runs only in its own mode.
            if (reset) {
                if (keySequenceListening) {
                    setKeySequence(-1, keySequenceSlot);
                } else {
                    startBlockingKeySequence(-1, keySequenceSlot);
                }
            }
        }
        frameTick++;
    }


    private static void drawFloatTexts() {
        if (floatTexts == null) {
            return;
        }
        GameScreen.screenGraphics.setFont(TextUtil.getFont());
        DrawUtil2.resetClip(GameScreen.screenGraphics);
        for (int idx = 0; idx < floatTextStates.length; idx++) {
            if (floatTextStates[idx][0] == 1) {

                DrawUtil.drawOutlinedString(GameScreen.screenGraphics, floatTexts[idx], screenWidth, floatTextStates[idx][1],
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
        GameScreen.menuEntries = new MenuEntry[90];
        for (int idx = 0; idx < 90; idx++) {
            MenuEntry entry = new MenuEntry();
            GameScreen.menuEntries[idx] = entry;
            GameScreen.menuEntries[idx].index = idx;
        }
        splashImages[0] = ImageLoader.loadImage("/UI/splash2.png");
        splashImages[1] = ImageLoader.loadImage("/UI/GateMenuUI/ui0.png");
        splashImages[2] = ImageLoader.loadImage("/UI/splash3.png");
        splashY = 0;
    }


    /**
     * Drops the splash images and resets the slide-in so it replays next time.
     */
    private static void releaseSplash() {
        splashImages[1] = null;
        splashImages[0] = null;
        splashImages[2] = null;
        splashY = 0;
    }


    private static void drawSplash() {
        if (splashImages[1] != null) {
            DrawUtil.drawImage(GameScreen.screenGraphics, splashImages[1], screenWidth / 2, 0, 17);
        }
        // splashY slides the image in over frames: 0, 60, 120, then clamped to 144.
        DrawUtil.drawImage(GameScreen.screenGraphics, splashImages[2], screenWidth / 2, splashY, 33);
        if (splashY < 144) {
        	splashY += 60;
            if (splashY >= 144) {
            	splashY = 144;
            }
        }
    }


    private static String[] getMenuItems() {
        String[] items = { "开始游戏", "QQ社区", "积分榜单", "QQ游戏中心", "更多游戏", "游戏设置", "游戏帮助", "游戏关于",
                "精品游戏推荐", "退出游戏" };
        return items;
    }


    private void updateMenu() {
        switch (GameScreen.menuMode) {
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

        DrawUtil2.fillScreen(GameScreen.screenGraphics, 0);
        DrawUtil2.clearArea(GameScreen.screenGraphics, 0, 0, GameMenu.screenWidth, GameMenu.screenHeight);
        drawSplash();
        int itemPos = 0;
        // -1 means no tap. -2 means a tap on the selected entry, which activates it. Any other
        // value is a 1-based entry to select.
        int triggered = -1;
        for (int idx = 0; idx < itemEnabled.length; idx++) {
            if (itemEnabled[idx]) {
                DrawUtil.drawImage(GameScreen.screenGraphics,
                        (GameScreen.menuSelection - 1 == idx) ? splashImages[4] : splashImages[5],
                        100, 220 + itemPos * 45, 3);
                // splashImages[0] is a vertical strip with one label per entry, so entry idx takes
                // a slice of 1/length of its height.
                DrawUtil.drawRegion(GameScreen.screenGraphics, splashImages[0], 100, 220 + itemPos * 45, 0,
                        idx * splashImages[0].getHeight() / itemEnabled.length,
                        splashImages[0].getWidth(), splashImages[0].getHeight() / itemEnabled.length, 3);
                if (GameScreen.menuSelection - 1 == idx) {
                    DrawUtil.drawImage(GameScreen.screenGraphics, splashImages[6],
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
        	GameScreen.confirmFlag = false;
            switch (GameScreen.menuSelection) {
                case 1:
                    enterChapterMenu();
                    break;
                case 2:
                	GameScreen.confirmFlag = true;
                    platformOverlay.openScoreList();
                    break;
                case 3:
                    platformOverlay.openGameCenter();
                    break;
                case 4:
                    BackgroundRenderer.openMoreGames();
                    break;
                case 5:
                    GameScreen.screenState = 21;
                    break;
                case 6:
                case 7:
                case 8:
                    openInfoPage(GameScreen.menuSelection - 2);
                    break;
                case 9:
                    DialogUtil.setTextMode(false);
                    GameScreen.screenState = 86;
                    break;
                case 10:
                    switch (GameScreen.menuMode) {
                        default:
                            break;
                        case 0:
                        case 3:
                            GameScreen.screenState = 0;
                            break;
                        case 1:
                            GameScreen.screenState = 22;
                            break;
                        case 2:
                            GameScreen.screenState = 0;
                            break;
                        case 4:
                            GameScreen.screenState = 28;
                            break;
                    }
                    break;
            }
            GameScreen.menuTimer = 0;
            saveMenuStep = 0;
        } else if (triggered != -1) {
            GameScreen.menuSelection = triggered;
        }
        PointerHandler.isTappedAt(100, 220 + (GameScreen.menuSelection - 1) * 45,
                splashImages[0].getWidth(), splashImages[0].getHeight() / itemEnabled.length, 3);
        animTick++;
        // animTick alternates 0 and 1, which nudges the selection marker by one pixel.
        animTick %= 2;
        BallLayer.update();
        if (isKeyPressed(49184)) {
        	GameScreen.confirmFlag = false;
            switch (GameScreen.menuSelection) {
                case 1:
                    enterChapterMenu();
                    break;
                case 2:
                	GameScreen.confirmFlag = true;
                    platformOverlay.openScoreList();
                    break;
                case 3:
                    platformOverlay.openGameCenter();
                    break;
                case 4:
                    BackgroundRenderer.openMoreGames();
                    break;
                case 5:
                    GameScreen.screenState = 21;
                    break;
                case 6:
                case 7:
                case 8:
                    openInfoPage(GameScreen.menuSelection - 2);
                    break;
                case 9:
                    DialogUtil.setTextMode(false);
                    GameScreen.screenState = 86;
                    break;
                case 10:
                    switch (GameScreen.menuMode) {
                        default:
                            break;
                        case 0:
                        case 3:
                            GameScreen.screenState = 0;
                            break;
                        case 1:
                            GameScreen.screenState = 22;
                            break;
                        case 2:
                            menuLogic.refresh();
                            break;
                        case 4:
                            GameScreen.screenState = 28;
                            break;
                    }
                    break;
            }
            GameScreen.menuTimer = 0;
            saveMenuStep = 0;
        }
        if (isKeyPressed(5140)) {
            soundEffects[10].play(false);
            GameScreen.menuSelection--;
            if (GameScreen.menuSelection < 1) {
            	GameScreen.menuSelection = 1;
            }
            // menuSelection is 1-based. Moving up skips disabled entries and wraps to the last. At
            // least one entry must be enabled, or this loop never ends.
            while (!itemEnabled[GameScreen.menuSelection - 1]) {
                GameScreen.menuSelection--;
                if (GameScreen.menuSelection < 1) {
                	GameScreen.menuSelection = getMenuItems().length;
                }
            }
        } else if (isKeyPressed(10560)) {
            soundEffects[10].play(false);
            GameScreen.menuSelection++;
            if (GameScreen.menuSelection > getMenuItems().length) {
            	GameScreen.menuSelection = getMenuItems().length;
            }
            // Moving down skips disabled entries and wraps to the first, resetting menuScroll.
            while (!itemEnabled[GameScreen.menuSelection - 1]) {
                GameScreen.menuSelection++;
                if (GameScreen.menuSelection > getMenuItems().length) {
                	GameScreen.menuSelection = 1;
                	menuScroll = 0;
                }
            }
        }
    }


    private static void drawInfoScreen() {
        DrawUtil2.fillScreen(GameScreen.screenGraphics, 0);
        DialogUtil.drawText(GameScreen.screenGraphics, "请登陆网址：http://g.3g.qq.com/g/s?ai", 5, 20,
                16777215, 0, 0);
        DialogUtil.drawText(GameScreen.screenGraphics, "d=g_cp_adverseries=AD_SERIES_ID", 5,
                20 + TextUtil.getLineHeight() + 5, 16777215, 0, 0);
        DialogUtil.drawSoftKeys(GameScreen.screenGraphics, null, "返回");
        // This key returns to screen 5 and hides the dialog.
        if (isKeyPressed(65536)) {
            GameScreen.screenState = 5;
            DialogUtil.setTextMode(false);
        }
    }


   private void drawExitConfirm() {
      GameScreen.screenGraphics.setClip(0, 0, screenWidth, screenHeight);
      GameScreen.screenGraphics.setColor(0);
      GameScreen.screenGraphics.fillRect(0, 0, screenWidth, screenHeight);
      DialogUtil.drawText(GameScreen.screenGraphics, "确认退出？", -1, screenHeight >> 1, 16777215, 0, 0);
      DialogUtil.drawSoftKeys(GameScreen.screenGraphics, "是", "否");
      if (isKeyPressed(32768)) {
         // Both answers reset the step so the next visit starts from the first state.
         this.exitStep = 0;
         GameScreen.screenState = 0;
      } else if (isKeyPressed(65536)) {
         if (!this.inGame) {
            GameScreen.screenState = 5;
         } else {
            GameScreen.sceneTick = 0;
            GameScreen.screenState = 9;
         }

         this.exitStep = 0;
         // The background is released before returning so its memory can be collected.
         this.backgroundImage = null;
         System.gc();
      }

   }


   // Step 0 asks for confirmation, step 1 shows the promotion screen before leaving.
   private void drawExitScreen() {
      switch(this.exitStep) {
      case 0:
         // The background is loaded lazily. On the frame that loads it nothing is drawn, and if
         // loading fails it stays null and is retried every frame.
         if (this.backgroundImage == null) {
            try {
               this.backgroundImage = Image.createImage("/gjlogo/exit_bg.png");
            } catch (IOException e) {
               e.printStackTrace();
            }
         } else {
            GameScreen.screenGraphics.drawImage(this.backgroundImage, 0, 0, 0);
            DialogUtil.drawText(GameScreen.screenGraphics, "确认退出？", -1, screenHeight >> 1, 16777215, 0, 0);
            DialogUtil.drawSoftKeys(GameScreen.screenGraphics, "是", "否");
            // Confirming moves to step 1 instead of leaving straight away. Declining returns to
            // screen 9 if the bubble is visible, otherwise to screen 5.
            if (isKeyPressed(32768)) {
               this.exitStep = 1;
            } else if (isKeyPressed(65536)) {
               if (!this.inGame) {
                  GameScreen.screenState = 5;
               } else {
                  GameScreen.sceneTick = 0;
                  GameScreen.screenState = 9;
               }

               // The step and the background image are cleared before returning, so the next exit
               // starts at step 0 with a fresh load.
               this.exitStep = 0;
               this.backgroundImage = null;
               System.gc();
            }
         }
         break;
      case 1:
         if (this.backgroundImage == null) {
            try {
               this.backgroundImage = Image.createImage("/gjlogo/exit_bg.png");
            } catch (IOException e) {
               e.printStackTrace();
            }
         } else {
            GameScreen.screenGraphics.drawImage(this.backgroundImage, 0, 0, 20);
            DialogUtil.drawText(GameScreen.screenGraphics, "更多精彩游戏", -1, (screenHeight - TextUtil.getLineHeight() >> 1) - TextUtil.getLineHeight(), 16777215, 0, 0);
            DialogUtil.drawText(GameScreen.screenGraphics, "尽在游戏频道", -1, screenHeight - TextUtil.getLineHeight() >> 1, 16777215, 0, 0);
            DialogUtil.drawText(GameScreen.screenGraphics, "wap.gamestudio.example", -1, (screenHeight - TextUtil.getLineHeight() >> 1) + TextUtil.getLineHeight(), 16777215, 0, 0);
            DialogUtil.drawSoftKeys(GameScreen.screenGraphics, "确定", "退出");
            // Screen 0 is reached whether or not the platform request throws.
            if (isKeyPressed(32768)) {
               try {
                  cMIDlet.instance.platformRequest("http://portal.example/gamecms/go/jpgd");
               } catch (Exception e) {
               }

               GameScreen.screenState = 0;
            } else if (isKeyPressed(65536)) {
               GameScreen.screenState = 0;
            }
         }
      }

   }


   private static void openPlatformLink() {
      String[] url = new String[]{"", "http://portal.example/gamecms/go/jpgd", "", "http://g.uc.cn", "http://wapgame.189.cn"};

      // The link is chosen by GameScreen.linkIndex, which must be between 0 and 4. Screen 0
      // follows even if the request fails.
      try {
         cMIDlet.instance.platformRequest(url[GameScreen.linkIndex]);
      } catch (Exception e) {
      }

      GameScreen.screenState = 0;
   }


   public static void chooseFromList(String[] list, int index) {
      int listWidth = 0;
      int listHeight = 0;
      // The list area is capped at 176x220 only when the screen is larger in both dimensions.
      // Otherwise it uses the whole screen.
      if (screenWidth > 176 && screenHeight > 220) {
         listWidth = 176;
         listHeight = 220;
      } else {
         listWidth = screenWidth;
         listHeight = screenHeight;
      }

      // Centres the list area. On a 240-wide screen a 176-wide list starts at x 32.
      int listStartX = screenWidth - listWidth >> 1;
      int listStartY = screenHeight - listHeight >> 1;
      // The width cache is rebuilt whenever the list length changes, so every entry always has a
      // width slot.
      if (entryWidths != null && entryWidths.length != list.length) {
         entryWidths = null;
      }

      if (entryWidths == null) {
         entryWidths = new int[list.length];

         for(int i = 0; i < entryWidths.length; ++i) {
            // Each entry starts at eight character widths plus 10. With 12-pixel characters that
            // is 106.
            entryWidths[i] = (TextUtil.getCharWidth() << 3) + 10;
         }
      }

      int i;
      for(i = 0; i < list.length; ++i) {
         // the selected entry widens, the others shrink back
         if (index == i) {
            // The selected entry grows by 5 per frame until it reaches listWidth - 40, which is
            // 136 for a 176-wide list. The other entries shrink by 5 per frame while they are
            // wider than listWidth - 60, which is 116.
            if (entryWidths[i] < listWidth - 40) {
               entryWidths[i] += 5;
            }
         } else if (entryWidths[i] > listWidth - 60) {
            entryWidths[i] -= 5;
         }

         int height;
         // Rows are at least 32 pixels high even with small fonts.
         if ((height = TextUtil.getLineHeight() + 8) < 32) {
            height = 32;
         }

         // Entry i sits at the (i+1)/(n+2) fraction of the list height. With 3 entries and a
         // height of 220 the rows are at 44, 88 and 132.
         DrawUtil.fillRect(GameScreen.screenGraphics, listStartX + (listWidth - entryWidths[i]) / 2, listStartY + listHeight * (i + 1) / (list.length + 2), entryWidths[i], height, 0);
         DrawUtil2.drawFrame(GameScreen.screenGraphics, listStartX + (listWidth - entryWidths[i]) / 2, listStartY + listHeight * (i + 1) / (list.length + 2), entryWidths[i], height, 2395878);
         DrawUtil2.drawFrame(GameScreen.screenGraphics, listStartX + (listWidth - entryWidths[i]) / 2 + 4, listStartY + listHeight * (i + 1) / (list.length + 2) + 4, entryWidths[i] - 8, height - 8, index == i ? 1188899 : 16444380);
         DialogUtil.drawText(GameScreen.screenGraphics, list[i], screenWidth / 2, listStartY + listHeight * (i + 1) / (list.length + 2) + (height - TextUtil.getLineHeight()) / 2, index == i ? 15597476 : 12377147, 6362880, 17);
      }

      for(i = 0; i < list.length; ++i) {
         int height;
         if ((height = TextUtil.getLineHeight() + 8) < 30) {
            height = 30;
         }

         // Tap areas are a fixed 120 pixels wide and at least 30 pixels high, centred in the list.
         if (PointerHandler.isTapped(listStartX + (listWidth - 120) / 2, listStartY + listHeight / (list.length + 2) * (i + 1), 120, height)) {
            // The first tap on an entry selects it. Tapping the entry that is already selected
            // moves the router index on by two.
            if (ScreenRouter.index == i) {
               ScreenRouter.setIndex(ScreenRouter.index + 2);
            } else {
               ScreenRouter.index = i;
            }
         }
      }

   }


   private static void openInfoPage(int result) {
      GameScreen.sceneTick = 0;
      // Stores the result minus two, so a result of 3 gives a infoPageId of 1. Screen 11 is
      // entered with the scene tick reset to zero.
      infoPageId = (byte)(result - 1 - 1);
      GameScreen.screenState = 11;
   }


   private void initSplash() {
      menuIcons = null;
      menuScreen = 0;
      DialogUtil.setTextMode(false);
      resetGame(true);

      // Only slots 1 to 6 are filled, so splashImages must hold at least 7 entries and slot 0 is
      // not touched here.
      for(int i = 1; i <= 6; ++i) {
         splashImages[i] = ImageLoader.loadImage("/UI/splash" + i + ".png");
      }

      this.initMenu();
      GameScreen.sceneTick = 0;
      phase = 1;
      this.menuScroll = 0;
      this.inGame = false;
      this.loadState = 0;
      // Sets screen 5 as the next screen after the menu state and the level-0 balls are prepared.
      GameScreen.screenState = 5;
      BallLayer.loadLevel(0);
   }


   final void resetGame(boolean keepSettings) {
      SkillStore.rebuildSkillDigits();
      LevelTable.clearCache();
      sceneUnlockedNotice = false;
      GameScreen.paused = false;
      GameScreen.dialogActive = false;
      noticeShown = false;
      this.loadState = 0;
      UnitInfo.enabled = true;
      StoryScript.resetScriptState();
      StoryScript.disabledIds = null;
      // Only a full reset restores sound and the starting level code 3801. Other state is cleared
      // in every case.
      if (keepSettings) {
         soundOn = true;
         GameScreen.levelCode = 3801;
      }

      BossEvents.resetAll(keepSettings);
   }


   public static void openDialog(int index, int scriptType) {
      // Calls made while a dialog is already open are ignored, so the running dialog keeps its
      // lines and position.
      if (!GameScreen.dialogActive) {
         dialogKind = scriptType;
         dialogLineIndex = 0;
         dialogFileId = index;
         GameScreen.dialogActive = true;
         DialogUtil.setTextMode(false);
         // Only script types whose last digit is 0 load lines from a file. The tens digit later
         // selects the layout in drawDialog.
         switch(dialogKind % 10) {
         case 0:
            if ((dialogFileLines = ImageLoader.loadStrings("/dalog_data/" + dialogFileId + ".t")) == null) {
               dialogFileLines = (new String[0][])[dialogFileId];
            }
         }

      }
   }


   void drawDialog() {
      if (GameScreen.dialogActive) {
         int textColor = 15597476;
         int boxWidth = screenWidth - 30;
         int boxHeight = (TextUtil.getLineHeight() << 1) + 20;
         switch(dialogKind / 10) {
         case 0:
            if (!this.portraitReady) {
               // a line reads "speaker：text", optionally with a portrait number in <...>
               String name = "";
               String number = "";
               this.speakerName = "";
               int portrait = 0;
               int j = 0;

               // Copies characters up to and including the first '：' into name, and the same
               // characters without the colon into speakerName. For "尼奥：<3>你好" this gives name "尼奥：",
               // speakerName "尼奥", portrait 3 and subtitle "你好".
               do {
                  if (dialogFileLines[dialogLineIndex].charAt(j) != '：') {
                     this.speakerName = this.speakerName + dialogFileLines[dialogLineIndex].charAt(j);
                  }

                  name = name + dialogFileLines[dialogLineIndex].charAt(j);
               } while(dialogFileLines[dialogLineIndex].charAt(j++) != '：' && j < dialogFileLines[dialogLineIndex].length());

               // Only the first <...> group is read as the portrait number.
               for(int i = 0; i < dialogFileLines[dialogLineIndex].length(); ++i) {
                  if (dialogFileLines[dialogLineIndex].charAt(i) == '<') {
                     for(j = i + 1; j < dialogFileLines[dialogLineIndex].length() && dialogFileLines[dialogLineIndex].charAt(j) != '>'; ++j) {
                        number = number + dialogFileLines[dialogLineIndex].charAt(j);
                     }
                     break;
                  }
               }

               if (number != "") {
                  portrait = Integer.parseInt(number);
               }

               this.speechText = "";
               boolean copying = false;
               boolean pastColon = false;

               // Text after the colon is copied into the subtitle, except for anything inside
               // angle brackets. The index skips the colon and the '>' so neither is copied.
               for(int i = 0; i < dialogFileLines[dialogLineIndex].length(); ++i) {
                  if (dialogFileLines[dialogLineIndex].charAt(i) == '：') {
                     copying = true;
                     pastColon = true;
                     continue;
                  } else if (!pastColon) {
                     number = number + dialogFileLines[dialogLineIndex].charAt(i);
                  }

                  if (dialogFileLines[dialogLineIndex].charAt(i) == '<') {
                     copying = false;
                  } else if (dialogFileLines[dialogLineIndex].charAt(i) == '>') {
                     copying = true;
                     continue;
                  }

                  if (copying) {
                     this.speechText = this.speechText + dialogFileLines[dialogLineIndex].charAt(i);
                  }
               }

               this.portraitReady = true;
               this.speakerSide = 2;
               this.portraitPanel = new MenuButton();
               // Only these three speakers get a portrait panel. For any other speaker portraitReady
               // stays false, so the line is parsed again on every frame.
               if (name.equals("尼奥：")) {
                  this.speakerSide = 0;
                  this.portraitPanel.start(1, portrait, this.speakerSide == 2);
               } else if (name.equals("乔安：")) {
                  this.speakerSide = 2;
                  this.portraitPanel.start(2, portrait, this.speakerSide == 2);
               } else if (name.equals("南希：")) {
                  this.speakerSide = 2;
                  this.portraitPanel.start(3, portrait, this.speakerSide == 2);
               } else {
                  this.portraitReady = false;
               }
            }

            if (this.portraitReady) {
               this.portraitPanel.sprite.draw(this.portraitPanel.drawX, this.portraitPanel.drawY - boxHeight, this.portraitPanel.flags[0], this.portraitPanel.flags[1], this.portraitPanel.frameId);
               this.portraitPanel.update(false);
            }

            drawFadeBars();
            TextUtil.setClip(GameScreen.screenGraphics, 0, 0, screenWidth, screenHeight);
            TextUtil.setColor(GameScreen.screenGraphics, 0);
            TextUtil.fillBar(GameScreen.screenGraphics, 0, screenHeight - boxHeight, screenWidth, boxHeight);
            DialogUtil.drawPanelText(GameScreen.screenGraphics, this.speechText, textColor, (screenWidth - boxWidth) >> 1, screenHeight - boxHeight + 5, boxWidth, boxHeight);
            TextUtil.setClip(GameScreen.screenGraphics, 0, 0, screenWidth, screenHeight);
            TextUtil.setColor(GameScreen.screenGraphics, 0);
            // Type 0 draws the name tag right-aligned above the text box. The other types draw it
            // left-aligned.
            if (this.speakerSide == 0) {
               GameScreen.screenGraphics.fillRect(screenWidth - (this.speakerName.length() * TextUtil.getCharWidth() + 10), screenHeight - boxHeight - TextUtil.getLineHeight() - 5, this.speakerName.length() * TextUtil.getCharWidth() + 10, TextUtil.getLineHeight() + 5);
               TextUtil.setColor(GameScreen.screenGraphics, 16777215);
               TextUtil.drawString(GameScreen.screenGraphics, this.speakerName, screenWidth - 5, screenHeight - boxHeight - TextUtil.getLineHeight(), 24);
            } else {
               GameScreen.screenGraphics.fillRect(0, screenHeight - boxHeight - TextUtil.getLineHeight() - 5, this.speakerName.length() * TextUtil.getCharWidth() + 10, TextUtil.getLineHeight() + 5);
               TextUtil.setColor(GameScreen.screenGraphics, 16777215);
               TextUtil.drawString(GameScreen.screenGraphics, this.speakerName, 5, screenHeight - boxHeight - TextUtil.getLineHeight(), 0);
            }
            break;
         case 1:
            DrawUtil2.fillScreen(GameScreen.screenGraphics, 0);
            DialogUtil.drawPanelText(GameScreen.screenGraphics, this.speechText, 16777215, (screenWidth - boxWidth) >> 1, (60 - (TextUtil.getLineHeight() << 1)) >> 1, boxWidth, TextUtil.getLineHeight() << 1);
         }

         // A key press or tap only moves to the next line once the current text has finished
         // showing. After the last line the index wraps to 0, the dialog closes and its lines are
         // released.
         if (isKeyPressed(49184) || PointerHandler.isTapped(0, 0, screenWidth, screenHeight)) {
            if (DialogUtil.isFinished()) {
               DialogUtil.setTextMode(false);
               ++dialogLineIndex;
               this.portraitReady = false;
               System.gc();
               if (dialogLineIndex >= dialogFileLines.length) {
                  dialogLineIndex = 0;
                  GameScreen.dialogActive = false;
                  dialogFileLines = null;
               }
            }

         }
      }
   }


   private static int[][] getEffectRows(int group) {
      return (int[][]) circleEffects.elementAt(group);
   }


   private static void setEffectCell(int group, int row, int col, int value) {
      ((int[][]) circleEffects.elementAt(group))[row][col] = value;
   }


   private static void loadLittleGateImages() {
      menuImages = new Image[3];

      for(int i = 0; i < menuImages.length; ++i) {
         if (i == 0) {
            // The folder number is levelCode / 100 - 1, so level code 3801 loads from set 37. Slot
            // 0 uses the "s_" file and slots 1 and 2 use the plain files.
            menuImages[i] = ImageLoader.loadImage("/UI/LittleGateMenuUI/s_" + (GameScreen.levelCode / 100 - 1) + "_" + i + ".png");
         } else {
            menuImages[i] = ImageLoader.loadImage("/UI/LittleGateMenuUI/" + (GameScreen.levelCode / 100 - 1) + "_" + i + ".png");
         }
      }

      // Nine button backgrounds, ui0 to ui8, are loaded on every call and replace any earlier set.
      littleGateUiImages = new Image[9];

      for(int i = 0; i < littleGateUiImages.length; ++i) {
         littleGateUiImages[i] = ImageLoader.loadImage("/UI/LittleGateMenuUI/ui" + i + ".png");
      }

   }


   /**
    * Releases both image sets and resets the menu pick and about state, so the next load starts
    * from the first entry.
    */
   private static void clearLittleGateImages() {
      menuImages = null;
      littleGateUiImages = null;
      lastMenuPick = 0;
      pauseMenuPage = 0;
   }
}
