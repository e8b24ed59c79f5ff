package main;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import unnamed.TextUtil;
import unnamed.DialogUtil;
import unnamed.Stage;
import unnamed.ItemData;
import unnamed.SoundPlayer;
import unnamed.PointerHandler;
import unnamed.TileMap;
import unnamed.Transitions;
import unnamed.BallLayer;
import unnamed.DrawUtil;
import unnamed.DrawUtil2;
import unnamed.Flags;
import unnamed.SkillStore;

public final class GameMenu extends BaseCanvas {

    private static int hudOffset;
    public static int frameCount;
    public static int MENU_STATE;
    public static int OFFSCREEN_H;
    private static MenuRunner mainMenu;
    public static BackgroundRenderer menuLogic;
    public static SoundPlayer[] buttonSprites;
    public static GamePanel effectLayer;
    public static DialogBox dialog;
    private static Image[] splashImages;
    private static Image boxImage;
    private static Image bannerImage;
    private static Image fadeImageB;
    private static Image[] tempImages;
    static int animStep2;
    static boolean menuFlag;
    public static int menuIndex;
    public static int modeValue;
    public static boolean optionFlag;
    private static Vector eventQueue;
    private static int lastScore;
    private static boolean levelCleared;
    private int arrowBob = 0;
    private static int bossHp;
    private static int animTick2;
    private static int scrollSpeed;
    private static boolean fpsCapped;
    private static AnimSprite gameScreen;
    private static AnimSprite optionButton;
    private static AnimSprite endScreen;
    private Image[] frameImages;
    private static int phase;
    private static int offsetY;
    private int animStep = 0;
    private int animDelay = 0;
    private int animLoops = 0;
    private static Image[] bonusImages;
    private static AnimSprite bonusButton;
    private AnimSprite dialogButton;
    private static Actor2[] actors;
    private static int enemyCount;
    static int flashTicks;
    static int hitStreak;
    static int missCount;
    static int bonusPoints;
    static boolean dialogOpen2;
    private static int maxTicks;
    static boolean dirty;
    static int levelValue;
    private int textColor;
    private int loadProgress;
    private static byte dropChance;
    public static boolean cardsReady;
    public static int hintValue;
    public static boolean exitFlag;
    public static boolean confirmPending;
    public static String title;
    public static int confirmResult;
    static int saveSlot;
    public static int[][] levelTable;
    public static boolean gameOverFlag;
    public static boolean optionsFlag;
    public static int infoPage;
    static boolean fadeFlag;
    private Image backgroundImage;
    private static int frame;
    public static boolean questFlag;
    private static Image[] menuImages;
    private static Image[] buttonBgImages;
    private static int lastMenuPick;
    private static int aboutState;
    private static Image[] confirmImages;
    private static int[] pendingDeltas;

    public final void drawFrame(Graphics g) {
        DialogBox.prepare(g);
        // frame advances by 10 on every draw call, whatever state is active.
        frame += 10;
        // Only queue entries with value 0 draw a frame. Each such entry draws it again.
        for (int i = 0; i < eventQueue.size(); i++) {
            switch (((Indexed) eventQueue.elementAt(i)).value) {
                case 0:
                    BaseCanvas.screenGraphics = g;
                    DrawUtil2.setClip(g, 0, 0, MENU_STATE, OFFSCREEN_H);
                    g.setFont(TextUtil.font());
                    try {
                        // Nothing is drawn while the background renderer is busy or the main menu
                        // runner is active, but pending keys are still cleared below.
                        if (!BackgroundRenderer.isBusy() && !mainMenu.isActive()) {
                            states: switch (BaseCanvas.screenState) {

                                case 1:
                                    switch (BaseCanvas.subState) {
                                        case 0:
                                            // After 20 frames of the first splash the music
                                            // prompt, state 8, follows.
                                            if (++BaseCanvas.stateTimer >= 20) {
                                                BaseCanvas.screenState = 8;
                                                BaseCanvas.stateTimer = 0;
                                                animStep2 = 0;
                                                break;
                                            }
                                            g.setColor(0xffffff);
                                            g.fillRect(0, 0, MENU_STATE, OFFSCREEN_H);
                                            if (fadeImageB != null) {
                                                g.drawImage(fadeImageB, MENU_STATE >> 1, OFFSCREEN_H >> 1, 3);
                                            }
                                            break;

                                        case 1:
                                            switch (textColor) {
                                                case 0:
                                                    g.setColor(0);
                                                    g.fillRect(0, 0, MENU_STATE, OFFSCREEN_H);
                                                    DialogUtil.drawText(g, "\u5173\u95ed\u97f3\u4e50\u6e38\u620f\u66f4\u52a0\u6d41\u7545", -1, OFFSCREEN_H - (TextUtil.lineHeight() + 2) * 3, 0xffe45f, 0, 20);
                                                    DialogUtil.drawText(g, "\u662f\u5426\u5f00\u542f\u97f3\u4e50\uff1f", -1, OFFSCREEN_H - ((TextUtil.lineHeight() + 2) << 1), 0xffe45f, 0, 20);
                                                    DialogUtil.drawSoftKeys(g, "\u662f", "\u5426");
                                                    // Bit 0x8000 enables sound and 0x10000 disables it.
                                                    // Both are the same masks passed to isKeyPressed
                                                    // elsewhere for the two soft keys.
                                                    if ((BaseCanvas.keyState & 0x8000) != 0)
                                                    {
                                                        BaseCanvas.soundEnabled = true;
                                                        textColor = 1;
                                                    } else
                                                    if ((BaseCanvas.keyState & 0x10000) != 0)
                                                    {
                                                        BaseCanvas.soundEnabled = false;
                                                        textColor = 1;
                                                    }
                                                    break;

                                                default:
                                                    // Each splash page lasts 20 frames: the image for
                                                    // frames 1–19, a plain white screen for frames
                                                    // 20–39, then state 6.
                                                    if (++BaseCanvas.stateTimer < 20) {
                                                        g.setColor(0xffffff);
                                                        g.fillRect(0, 0, MENU_STATE, OFFSCREEN_H);
                                                        if (boxImage != null) {
                                                            g.drawImage(boxImage, MENU_STATE >> 1, OFFSCREEN_H >> 1, 3);
                                                        }
                                                    } else
                                                    if (BaseCanvas.stateTimer < 40) {
                                                        g.setColor(0xffffff);
                                                        g.fillRect(0, 0, MENU_STATE, OFFSCREEN_H);
                                                    } else {
                                                        BaseCanvas.screenState = 6;
                                                        BaseCanvas.stateTimer = 0;
                                                        animStep2 = 0;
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
                                            if (++BaseCanvas.stateTimer < 20) {
                                                g.setColor(0xff9100);
                                                g.fillRect(0, 0, MENU_STATE, OFFSCREEN_H);
                                                if (boxImage != null) {
                                                    g.drawImage(boxImage, MENU_STATE >> 1, OFFSCREEN_H >> 1, 3);
                                                }
                                            } else
                                            if (BaseCanvas.stateTimer < 40) {
                                                g.setColor(0xffffff);
                                                g.fillRect(0, 0, MENU_STATE, OFFSCREEN_H);
                                                if (fadeImageB != null) {
                                                    g.drawImage(fadeImageB, MENU_STATE >> 1, OFFSCREEN_H >> 1, 3);
                                                }
                                            } else {
                                                BaseCanvas.screenState = 8;
                                                BaseCanvas.stateTimer = 0;
                                                animStep2 = 0;
                                            }
                                            break;

                                        case 4:
                                            if (++BaseCanvas.stateTimer < 20) {
                                                g.setColor(0xffffff);
                                                g.fillRect(0, 0, MENU_STATE, OFFSCREEN_H);
                                                if (boxImage != null) {
                                                    g.drawImage(boxImage, MENU_STATE >> 1, OFFSCREEN_H >> 1, 3);
                                                }
                                            } else
                                            if (BaseCanvas.stateTimer < 40) {
                                                g.setColor(0xffffff);
                                                g.fillRect(0, 0, MENU_STATE, OFFSCREEN_H);
                                                if (fadeImageB != null) {
                                                    g.drawImage(fadeImageB, MENU_STATE >> 1, OFFSCREEN_H >> 1, 3);
                                                }
                                            } else {
                                                BaseCanvas.screenState = 8;
                                                BaseCanvas.stateTimer = 0;
                                                animStep2 = 0;
                                            }
                                            break;
                                    }
                                    BallLayer.switchState(0);
                                    break;

                                case 2:
                                    runLoadStep();
                                    break;

                                case 4:
                                    // enemyCount steps through an animation and then one frame
                                    // each of black, white, red and black. After that the actors
                                    // are released and the main menu is shown.
                                    switch (enemyCount) {
                                        case 0:
                                            actors = new Actor2[1];
                                            actors[0] = new Player2();
                                            actors[0].reset();
                                            actors[0].init((short) 61);
                                            actors[0].animation.start();
                                            actors[0].setStateWithReset(0, false);
                                            enemyCount = 1;
                                            break;

                                        case 1:
                                            DrawUtil.fillRect(g, 0, 0, MENU_STATE, OFFSCREEN_H, 0);
                                            actors[0].animation.render(MENU_STATE / 2, OFFSCREEN_H / 2, actors[0].flags[0], actors[0].flags[1], actors[0].frameIndex);
                                            actors[0].animate(false);
                                            // The screen stays in this step until the actor's
                                            // animation reports it has finished.
                                            if (actors[0].isFinished()) {
                                                enemyCount = 2;
                                            }
                                            break;

                                        case 2:
                                            DrawUtil.fillRect(g, 0, 0, MENU_STATE, OFFSCREEN_H, 0xffffff);
                                            enemyCount = 3;
                                            break;

                                        case 3:
                                            DrawUtil.fillRect(g, 0, 0, MENU_STATE, OFFSCREEN_H, 0xff0000);
                                            enemyCount = 4;
                                            break;

                                        case 4:
                                            DrawUtil.fillRect(g, 0, 0, MENU_STATE, OFFSCREEN_H, 0);
                                            enemyCount = 5;
                                            break;

                                        case 5:
                                            actors = null;
                                            enemyCount = 0;
                                            showMainMenu();
                                            break;
                                    }
                                    BallLayer.refresh();
                                    break;

                                case 5:
                                    updateMenu();
                                    break;

                                case 6: {
                                    DrawUtil2.clear(g, 0);
                                    g.drawImage(splashImages[1], 0, 0, 20);
                                    // loading runs in steps of 10%, each step doing part of the work
                                    switch (loadProgress) {
                                        case 0:
                                            MainState.init();
                                            MainState.setStage(0);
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
                                            TileMap.load();
                                            break;

                                        case 100:
                                            loadProgress = 0;
                                            BaseCanvas.stateTimer = 1;
                                            showMainMenu();
                                            break states;
                                    }
                                    BallLayer.refresh();
                                    DialogUtil.drawText(g, (new StringBuffer("\u88c5\u8f7d\u4e2d")).append(loadProgress).append("%").toString(), -1, OFFSCREEN_H - 20, 0xedffa4, 0x611700, 20);
                                    // Example: at 50% on a 240-pixel-wide screen the bar is 120
                                    // pixels.
                                    int barWidth = (MENU_STATE * loadProgress) / 100;
                                    g.setColor(0xff0000);
                                    g.drawLine(0, OFFSCREEN_H - 1, MENU_STATE, OFFSCREEN_H - 1);
                                    g.setColor(0xffffff);
                                    g.drawLine(0, OFFSCREEN_H - 1, barWidth, OFFSCREEN_H - 1);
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
                                    if (BaseCanvas.popupOpen) {
                                        TileMap.draw(BaseCanvas.scrollX, BaseCanvas.scrollY, g);
                                        effectLayer.draw();
                                        DrawUtil2.drawOverlay(g);
                                        drawFadeBars();
                                        drawGameScene();
                                    } else {
                                        Flags.check();
                                    }
                                    break;

                                case 16:
                                    TextUtil.drawBackground(g, 0, 0, MENU_STATE, OFFSCREEN_H);
                                    TextUtil.drawBorder(g, 0, 0, MENU_STATE, OFFSCREEN_H);
                                    // When the dialog ends, target 5 goes through showMainMenu
                                    // rather than a direct state change, so the menu is set up
                                    // properly.
                                    if (DialogUtil.runDialog(g)) {
                                        if (BaseCanvas.nextState == 5) {
                                            showMainMenu();
                                        } else {
                                            BaseCanvas.screenState = BaseCanvas.nextState;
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
                                    // dialogOpen2 is cleared each frame. Only what runs later in
                                    // this frame can set it again.
                                    dialogOpen2 = false;
                                    SkillStore.update();
                                    StoryScript.update();
                                    TileMap.draw(BaseCanvas.scrollX, BaseCanvas.scrollY, g);
                                    dialog.draw();
                                    if (MainState.paused) {
                                        g.setClip(0, 0, MENU_STATE, OFFSCREEN_H);
                                        DrawUtil2.fillRect(g, 475 - BaseCanvas.scrollX, 43 - BaseCanvas.scrollY, 134, 28, 0);
                                        DrawUtil2.fillRect(g, 477 - BaseCanvas.scrollX, 45 - BaseCanvas.scrollY, 130, 24, 0xedebce);
                                        DialogUtil.drawText(g, "\u4ece\u8fd9\u91cc\u5f00\u59cb\uff01", 482 - BaseCanvas.scrollX, 47 - BaseCanvas.scrollY, 0, 0xffffff, 0);
                                    }
                                    effectLayer.draw();
                                    drawGameMenu();
                                    drawIndicators();
                                    drawFadeBars();
                                    // Only one overlay is handled per frame, in the order popup,
                                    // hint, confirmation, normal play. Input for normal play is
                                    // read only when none of the others is showing.
                                    if (BaseCanvas.popupOpen) {
                                        drawGameScene();
                                    } else
                                    if (dirty) {
                                        drawHintDialog();
                                    } else
                                    if (confirmPending) {
                                        // confirmResult stays 0 while the question is unanswered.
                                        // Any nonzero answer ends the confirmation.
                                        if ((confirmResult = dialog.ask(title, "\u662f", "\u5426")) != 0) {
                                            confirmPending = false;
                                        }
                                    } else {
                                        effectLayer.update(true);
                                        // The banner moves from 50 pixels above the bottom to the
                                        // top once the view has scrolled to GamePanel.scrollLimit.
                                        int bannerY = OFFSCREEN_H - 50;
                                        if (BaseCanvas.scrollY >= GamePanel.scrollLimit) {
                                            bannerY = 25;
                                        }
                                        drawBanner(0, bannerY);
                                        drawTooltip(flashTicks - BaseCanvas.scrollX, hitStreak - BaseCanvas.scrollY, missCount, bonusPoints);
                                        StoryScript.draw();
                                        if (isKeyPressed(65536)) {
                                            resetScreen();
                                            // After the back key, maxTicks is set to 30.
                                            maxTicks = 30;
                                        } else
                                        if (isKeyPressed(32768) && (BaseCanvas.subState == 1 || BaseCanvas.subState == 2 || BaseCanvas.subState == 3 || BaseCanvas.subState == 4)) {
                                            ScreenRouter.open(true);
                                        }
                                    }
                                    break;
                                }

                                case 21:
                                    drawStartScreen();
                                    break;

                                case 22:
                                    drawLevelSelect();
                                    break;

                                case 23:
                                    DrawUtil2.clear(g, 0);
                                    DrawUtil2.setClip(g, 0, 0, MENU_STATE, OFFSCREEN_H);
                                    DialogUtil.drawText(g, "\u786e\u8ba4\u8fd4\u56de\u4e3b\u83dc\u5355\uff1f", -1, OFFSCREEN_H >> 1, 0xffffff, 0, 0);
                                    DialogUtil.drawSoftKeys(g, "\u662f", "\u5426");
                                    // Both answers release the background image and request gc.
                                    // "No" returns to state 17 with menu images loaded again.
                                    if (isKeyPressed(32768)) {
                                        Flags.clear();
                                        resetState();
                                        showMainMenu();
                                        backgroundImage = null;
                                        System.gc();
                                    } else
                                    if (isKeyPressed(65536)) {
                                        BaseCanvas.stateTimer = 0;
                                        loadMenuImages(6);
                                        BaseCanvas.screenState = 17;
                                        backgroundImage = null;
                                        System.gc();
                                    }
                                    break;

                                case 24:
                                    mainMenu.draw();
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
                                    drawCredits();
                                    break;

                                case 29: {
                                    // bouncing scroll of the level list, damped on each reversal
                                    if (fpsCapped) {
                                        animTick2 += scrollSpeed;
                                        if (animTick2 > 0) {
                                            fpsCapped = false;
                                            scrollSpeed /= 3;
                                        }
                                    } else {
                                        animTick2 -= scrollSpeed;
                                        if (animTick2 < 0) {
                                            scrollSpeed /= 3;
                                            fpsCapped = true;
                                        }
                                    }
                                    DrawUtil.drawImage(g, tempImages[0], 0, 0, 0);
                                    // The stripe images are tiled down the screen, with two extra
                                    // rows so the offset from animTick2 never leaves a gap. If
                                    // tempImages[3] has zero height this division throws.
                                    for (int row = 0; row < (120 / tempImages[3].getHeight()) + 2; row++) {
                                        DrawUtil.drawImage(g, tempImages[3], 20, -20 + (row * tempImages[3].getHeight()) + animTick2, 0);
                                        DrawUtil.drawImage(g, tempImages[3], 115, -20 + (row * tempImages[3].getHeight()) + animTick2, 0);
                                    }
                                    for (int row = 0; row < 4; row++) {
                                        if (bossHp == row) {
                                            DrawUtil.drawImage(g, tempImages[5], 10 - ((tempImages[5].getWidth() - tempImages[1].getWidth()) / 2), 120 + row * (tempImages[1].getHeight() + 25) + animTick2, 0);
                                            // tempImages[2] holds four labels stacked vertically,
                                            // each a quarter of the image height. Row r is drawn
                                            // from y = r*h/4. The selected row uses the larger
                                            // frame tempImages[5], centred over the normal frame's
                                            // position.
                                            DrawUtil.drawRegion(g, tempImages[2], (10 - ((tempImages[5].getWidth() - tempImages[1].getWidth()) / 2) + (tempImages[5].getWidth() / 2)), (120 + row * (tempImages[1].getHeight() + 25) + (tempImages[1].getHeight() / 2) + animTick2), 0, row * tempImages[2].getHeight() / 4, tempImages[2].getWidth(), (tempImages[2].getHeight() / 4), 3);
                                            continue;
                                        }
                                        DrawUtil.drawImage(g, tempImages[1], 10, 120 + row * (tempImages[1].getHeight() + 25) + animTick2, 0);
                                        DrawUtil.drawRegion(g, tempImages[2], (10 + (tempImages[1].getWidth() / 2)), (120 + row * (tempImages[1].getHeight() + 25) + (tempImages[1].getHeight() / 2) + animTick2), 0, row * tempImages[2].getHeight() / 4, tempImages[2].getWidth(), (tempImages[2].getHeight() / 4), 3);
                                    }

                                    for (int row = 0; row < 4; row++) {
                                        // A tap on the row that is already selected opens it. A
                                        // tap on any other row only selects it. Only the first hit
                                        // row is handled.
                                        if (PointerHandler.isTapped(10 - ((tempImages[5].getWidth() - tempImages[1].getWidth()) / 2), 120 + row * (tempImages[1].getHeight() + 25) + animTick2, tempImages[5].getWidth(), tempImages[5].getHeight(), 0)) {
                                            if (bossHp == row) {
                                                loadGateImages();
                                            } else {
                                                bossHp = row;
                                            }
                                            break;
                                        }
                                    }

                                    DrawUtil.drawImage(g, tempImages[7], MENU_STATE / 2, OFFSCREEN_H - 50, 3);
                                    DrawUtil.drawNumber(g, tempImages[6], frameCount, (MENU_STATE / 2) + 7, (OFFSCREEN_H - 50) - 2, 33);
                                    DrawUtil.drawNumber(g, tempImages[6], ItemData.getMoney(), (MENU_STATE / 2) + 7, (OFFSCREEN_H - 50) + 2, 17);
                                    // arrowBob cycles 0, 1, 2 each frame, nudging the pointer
                                    // diagonally to make it bob.
                                    DrawUtil.drawImage(g, tempImages[4], (10 + tempImages[1].getWidth()) - 15 + arrowBob, (120 + bossHp * (tempImages[1].getHeight() + 25) + (tempImages[1].getHeight() / 2) + 3 + animTick2) + arrowBob, 0);
                                    arrowBob++;
                                    if (arrowBob > 2) {
                                        arrowBob = 0;
                                    }
                                    DialogUtil.drawButtons(g);
                                    BallLayer.refresh();
                                    if (isKeyPressed(49184)) {
                                        loadGateImages();
                                    } else
                                    if (isKeyPressed(65536)) {
                                        showMainMenu();
                                    } else
                                    if (isKeyPressed(1028)) {
                                        buttonSprites[10].play(false);
                                        // bossHp is the selected row and is kept within 0..3 to
                                        // match the four drawn rows.
                                        bossHp--;
                                        if (bossHp < 0) {
                                            bossHp = 0;
                                        }
                                    } else
                                    if (isKeyPressed(2304)) {
                                        buttonSprites[10].play(false);
                                        bossHp++;
                                        if (bossHp > 3) {
                                            bossHp = 3;
                                        }
                                    }
                                    break;
                                }

                                case 30:
                                    updateLevelMap();
                                    break;

                                case 31: {
                                    Actor2 pl2;
                                    pl2 = BaseCanvas.playerActors[0];
                                    pl2.updatePhysics(false);
                                    TileMap.draw(BaseCanvas.scrollX, BaseCanvas.scrollY, g);
                                    effectLayer.draw();
                                    DrawUtil.drawImage(g, frameImages[0], MENU_STATE / 2, OFFSCREEN_H / 2 + offsetY, 3);
                                    if (gameScreen.states[3]) {
                                        gameScreen.draw(MENU_STATE / 2, OFFSCREEN_H / 2 + offsetY - 29);
                                    }
                                    if (optionButton.states[3]) {
                                        optionButton.draw((MENU_STATE / 2) - 33, OFFSCREEN_H / 2 + offsetY - 4);
                                    }
                                    if (endScreen.states[3]) {
                                        endScreen.draw((MENU_STATE / 2) - 30, OFFSCREEN_H / 2 + offsetY + 40);
                                    }
                                    // The result panel runs through phases in the order 0, 1, 2,
                                    // 3, 7, 6, 4, 5, 8, so phase numbers do not follow display
                                    // order. Phase 6 therefore counts as "past 3" for both this
                                    // check and the next one.
                                    if (phase > 2) {
                                        DrawUtil.drawNumber(g, frameImages[1], animStep, (MENU_STATE / 2) - 33, (OFFSCREEN_H / 2 + offsetY) - 4, 3);
                                    }
                                    // Phase 7 is the short pause between the two count-ups. The
                                    // second image is hidden during that pause and shown again
                                    // once phase 6 starts.
                                    if (phase > 3 && ScreenRouter.mode != 0 && phase != 7) {
                                        DrawUtil.drawImage(g, frameImages[2], (MENU_STATE / 2) + 25, (OFFSCREEN_H / 2 + offsetY) - 4, 3);
                                    }
                                    // The panel slides in 40 pixels per frame until offsetY passes
                                    // 0, then snaps to 0. For example, starting at -120 it takes
                                    // -80, -40, 0, then a step to 40 that is clamped back to 0.
                                    // offsetY must therefore start at or below 0.
                                    if (phase == 0) {
                                        offsetY += 40;
                                        if (offsetY > 0) {
                                            offsetY = 0;
                                            phase = 1;
                                            gameScreen.states[3] = true;
                                            DialogBox.startEffect(0, 4);
                                        }
                                    } else
                                    if (phase == 1) {
                                        if (gameScreen.isFinished()) {
                                            gameScreen.setAnimation(1, true);
                                            optionButton.states[3] = true;
                                            phase = 2;
                                            buttonSprites[8].play(false);
                                        }
                                    } else
                                    if (phase == 2) {
                                        if (optionButton.isFinished()) {
                                            optionButton.setAnimation(1, true);
                                            phase = 3;
                                            buttonSprites[9].play(true);
                                        }
                                    } else
                                    if (phase == 3) {
                                        // counts the displayed score up one decimal digit at a time
                                        if (((animStep % (animDelay * 10)) / animDelay) < ((hudOffset % (animDelay * 10)) / animDelay)) {
                                            animStep += animDelay;
                                        } else {
                                            animDelay *= 10;
                                            if (animStep == hudOffset) {
                                                phase = 7;
                                                animDelay = 1;
                                            }
                                        }
                                    } else
                                    if (phase == 7) {
                                        // This waits 10 frames between the two counts. When
                                        // ScreenRouter.mode is 0 the second count is skipped, so
                                        // animStep keeps its final value.
                                        animLoops++;
                                        if (animLoops >= 10) {
                                            animLoops = 0;
                                            phase = 6;
                                            if (ScreenRouter.mode != 0) {
                                                animStep = 0;
                                            }
                                        }
                                    } else
                                    if (phase == 6) {
                                        if (ScreenRouter.mode != 0) {
                                            // This is the same digit-by-digit count as phase 3,
                                            // but the target is twice hudOffset. It relies on
                                            // phase 7 having reset animStep to 0 and animDelay to
                                            // 1. For hudOffset 253 it counts 0 up to 506.
                                            if (((animStep % (animDelay * 10)) / animDelay) < (((hudOffset << 1) % (animDelay * 10)) / animDelay)) {
                                                animStep += animDelay;
                                            } else {
                                                animDelay *= 10;
                                                if (animStep == hudOffset << 1) {
                                                    phase = 4;
                                                    endScreen.states[3] = true;
                                                }
                                            }
                                        } else {
                                            phase = 4;
                                            endScreen.states[3] = true;
                                        }
                                    } else
                                    if (phase == 4) {
                                        if (endScreen.isFinished()) {
                                            endScreen.setAnimation(1, true);
                                            phase = 5;
                                            MenuRunner.finish();
                                        }
                                    } else
                                    if (phase == 5) {
                                        // Either a release anywhere on the screen or the confirm
                                        // key mask starts the closing transition. Both can fire in
                                        // the same frame, which simply sets the same state twice.
                                        if (PointerHandler.isReleased(0, 0, MENU_STATE, OFFSCREEN_H)) {
                                            Transitions.start();
                                            phase = 8;
                                        }
                                        if (isKeyPressed(49184)) {
                                            Transitions.start();
                                            phase = 8;
                                        }
                                    } else
                                    if (phase == 8 && Transitions.isDone()) {
                                        frameImages = null;
                                        gameScreen = null;
                                        optionButton = null;
                                        endScreen = null;
                                        animStep = 0;
                                        animDelay = 1;
                                        loadGateImages();
                                        playStateSound(0);
                                        levelCleared = true;
                                    }
                                    break;
                                }

                                case 32: {
                                    Actor2 pl;
                                    pl = BaseCanvas.playerActors[0];
                                    pl.updatePhysics(false);
                                    TileMap.draw(BaseCanvas.scrollX, BaseCanvas.scrollY, g);
                                    effectLayer.draw();
                                    DrawUtil.drawImage(g, bonusImages[0], MENU_STATE / 2, OFFSCREEN_H / 2 + offsetY, 3);
                                    DrawUtil.drawNumber(g, bonusImages[1], hudOffset, (MENU_STATE / 2) - 33, ((OFFSCREEN_H / 2) - 4 + offsetY) + 5, 3);
                                    if (bonusButton.states[3]) {
                                        bonusButton.draw((MENU_STATE / 2) + 40, OFFSCREEN_H / 2 + offsetY - 29);
                                    }
                                    if (phase == 0) {
                                        offsetY += 40;
                                        // Same slide-in as the result panel. The bonus sprite and
                                        // its sound start when the panel lands.
                                        if (offsetY > 0) {
                                            offsetY = 0;
                                            phase = 1;
                                            DialogBox.startEffect(0, 4);
                                            bonusButton.states[3] = true;
                                            buttonSprites[8].play(false);
                                        }
                                    } else
                                    if (phase == 1) {
                                        if (bonusButton.isFinished()) {
                                            bonusButton.setAnimation(1, true);
                                            phase = 2;
                                        }
                                    } else
                                    if (phase == 2) {
                                        if (PointerHandler.isReleased(0, 0, MENU_STATE, OFFSCREEN_H)) {
                                            Transitions.start();
                                            phase = 3;
                                        }
                                        if (isKeyPressed(49184)) {
                                            Transitions.start();
                                            phase = 3;
                                        }
                                    }
                                    if (Transitions.isDone()) {
                                        bonusButton = null;
                                        bonusImages = null;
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
                                    if (MENU_STATE > 176 && OFFSCREEN_H > 208) {
                                        panelW = 176;
                                        panelH = 208;
                                    } else {
                                        panelW = MENU_STATE;
                                        panelH = OFFSCREEN_H;
                                    }
                                    int panelX = (MENU_STATE - panelW) >> 1;
                                    int panelY = (OFFSCREEN_H - panelH) >> 1;
                                    TileMap.draw(BaseCanvas.scrollX, BaseCanvas.scrollY, g);
                                    DrawUtil.drawTiled(g, menuImages[0], panelX, panelY, panelW, panelH, 0);
                                    buttonBgImages[5].getWidth();
                                    buttonBgImages[5].getHeight();
                                    switch (aboutState) {
                                        case 0: {
                                            int itemW = buttonBgImages[5].getWidth();
                                            // buttonBgImages[5] is a strip of four equal rows. The
                                            // item row index selects the label.
                                            int itemH = buttonBgImages[5].getHeight() / 4;
                                            int x = (106 - itemW) >> 1;
                                            int y = (45 - itemH) >> 1;
                                            for (int item = 0; item < 3; item++) {
                                                DrawUtil.drawTiled(g, menuImages[2], panelX + ((panelW - 106) >> 1), (panelY + ((panelH - 147) >> 1)) + (item * 49), 106, 45, 0);
                                                DrawUtil.drawRegion(g, buttonBgImages[5], (panelX + ((panelW - 106) >> 1) + x), (panelY + ((panelH - 147) >> 1) + (item * 49)) + y, 0, item * itemH, itemW, itemH, 0);
                                                if (lastMenuPick == item) {
                                                    DrawUtil.drawRegion(g, buttonBgImages[6], (panelX + ((panelW - 106) >> 1) + x), (panelY + ((panelH - 147) >> 1) + (item * 49)) + y, 0, lastMenuPick * itemH, itemW, itemH, 0);
                                                    DrawUtil.drawImage(g, buttonBgImages[0], (panelX + ((panelW - 106) >> 1)) + 106, ((panelY + ((panelH - 147) >> 1)) + (lastMenuPick * 49) + 45) - 10, 24);
                                                }
                                            }
                                            break;
                                        }

                                        case 1: {
                                            int itemW = buttonBgImages[7].getWidth();
                                            // buttonBgImages[7] is a strip of six rows. Row 5 is
                                            // used in place of row 2 for the sound entry when
                                            // sound is off.
                                            int itemH = buttonBgImages[7].getHeight() / 6;
                                            int x = (106 - itemW) >> 1;
                                            int y = (35 - itemH) >> 1;
                                            for (int item = 0; item < 5; item++) {
                                                DrawUtil.drawTiled(g, menuImages[2], panelX + ((panelW - 106) >> 1), (panelY + ((panelH - 175) >> 1)) + (item * 35), 106, 35, 0);
                                                if (item == 2) {
                                                    // the sound entry shows the off label when sound is disabled
                                                    if (BaseCanvas.soundEnabled) {
                                                        DrawUtil.drawRegion(g, buttonBgImages[7], (panelX + ((panelW - 106) >> 1) + x), (panelY + ((panelH - 175) >> 1) + (item * 35)) + y, 0, item * itemH, itemW, itemH, 0);
                                                        if (lastMenuPick == item) {
                                                            DrawUtil.drawRegion(g, buttonBgImages[8], (panelX + ((panelW - 106) >> 1) + x), (panelY + ((panelH - 175) >> 1) + (item * 35)) + y, 0, item * itemH, itemW, itemH, 0);
                                                        }
                                                    } else {
                                                        DrawUtil.drawRegion(g, buttonBgImages[7], (panelX + ((panelW - 106) >> 1) + x), (panelY + ((panelH - 175) >> 1) + (item * 35)) + y, 0, itemH * 5, itemW, itemH, 0);
                                                        if (lastMenuPick == item) {
                                                            DrawUtil.drawRegion(g, buttonBgImages[8], (panelX + ((panelW - 106) >> 1) + x), (panelY + ((panelH - 175) >> 1) + (item * 35)) + y, 0, itemH * 5, itemW, itemH, 0);
                                                        }
                                                    }
                                                } else {
                                                    DrawUtil.drawRegion(g, buttonBgImages[7], (panelX + ((panelW - 106) >> 1) + x), (panelY + ((panelH - 175) >> 1) + (item * 35)) + y, 0, item * itemH, itemW, itemH, 0);
                                                    if (lastMenuPick == item) {
                                                        DrawUtil.drawRegion(g, buttonBgImages[8], (panelX + ((panelW - 106) >> 1) + x), (panelY + ((panelH - 175) >> 1) + (item * 35)) + y, 0, lastMenuPick * itemH, itemW, itemH, 0);
                                                    }
                                                }
                                            }

                                            DrawUtil.drawImage(g, buttonBgImages[0], (panelX + ((panelW - 106) >> 1)) + 106, ((panelY + ((panelH - 175) >> 1)) + (lastMenuPick * 35) + 35) - 10, 24);
                                            break;
                                        }
                                    }

                                    DialogUtil.drawButtons(g);
                                    switch (aboutState) {
                                        case 0: {
                                            int areaW;
                                            int areaH;
                                            if (MENU_STATE > 176 && OFFSCREEN_H > 208) {
                                                areaW = 176;
                                                areaH = 208;
                                            } else {
                                                areaW = MENU_STATE;
                                                areaH = OFFSCREEN_H;
                                            }
                                            int areaX = (MENU_STATE - areaW) >> 1;
                                            int areaY = (OFFSCREEN_H - areaH) >> 1;
                                            for (int item = 0; item < 3; item++) {
                                                if (PointerHandler.isTappedArea(areaX + ((areaW - 106) >> 1), areaY + ((areaH - 117) >> 1) + (item * 39), 106, 35)) {
                                                    if (lastMenuPick == item) {
                                                        switch (lastMenuPick) {
                                                            case 0:
                                                                ScreenRouter.show(3);
                                                                break;

                                                            case 1:
                                                                ScreenRouter.show(2);
                                                                break;

                                                            case 2:
                                                                aboutState = 1;
                                                                lastMenuPick = 0;
                                                                break;
                                                        }
                                                    } else {
                                                        lastMenuPick = item;
                                                    }
                                                    break;
                                                }
                                            }

                                            if (isKeyPressed(1028)) {
                                                if (lastMenuPick > 0) {
                                                    lastMenuPick--;
                                                } else {
                                                    lastMenuPick = 3;
                                                }
                                                buttonSprites[10].play(false);
                                            } else if (isKeyPressed(2304)) {
                                                if (lastMenuPick < 3) {
                                                    lastMenuPick++;
                                                } else {
                                                    lastMenuPick = 0;
                                                }
                                                buttonSprites[10].play(false);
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
                                                        aboutState = 1;
                                                        lastMenuPick = 0;
                                                        break;
                                                }
                                            } else if (isKeyPressed(65536)) {
                                                // Back from the first menu closes dialogs and
                                                // returns to state 7.
                                                closeAllDialogs();
                                                BaseCanvas.screenState = 7;
                                            }
                                            break;
                                        }

                                        case 1: {
                                            int areaW;
                                            int areaH;
                                            if (MENU_STATE > 176 && OFFSCREEN_H > 208) {
                                                areaW = 176;
                                                areaH = 208;
                                            } else {
                                                areaW = MENU_STATE;
                                                areaH = OFFSCREEN_H;
                                            }
                                            int areaX = (MENU_STATE - areaW) >> 1;
                                            int areaY = (OFFSCREEN_H - areaH) >> 1;
                                            for (int item = 0; item < 5; item++) {
                                                if (PointerHandler.isTappedArea(areaX + ((areaW - 106) >> 1), areaY + ((areaH - 175) >> 1) + (item * 35), 106, 35)) {
                                                    if (lastMenuPick == item) {
                                                        switch (lastMenuPick) {
                                                            case 0:
                                                                lastMenuPick = 0;
                                                                closeAllDialogs();
                                                                BaseCanvas.screenState = 7;
                                                                break;

                                                            case 1: {
                                                                lastMenuPick = 0;
                                                                // The scene id encodes the selected row in the
                                                                // hundreds and lastScore in the units. For example,
                                                                // bossHp 2 and lastScore 4 give 305. hudOffset is
                                                                // cleared before the scene starts.
                                                                int sceneId = (bossHp + 1) * 100 + (lastScore + 1);
                                                                hudOffset = 0;
                                                                closeAllDialogs();
                                                                StoryScript.beginScene(sceneId, 0, 0, 0);
                                                                SkillStore.reset();
                                                                break;
                                                            }

                                                            case 2:
                                                                // This toggles sound immediately, then plays a state
                                                                // sound so the new setting is heard at once.
                                                                BaseCanvas.soundEnabled = !BaseCanvas.soundEnabled;
                                                                playStateSound(1);
                                                                break;

                                                            case 3:
                                                                BaseCanvas.screenState = 11;
                                                                dropChance = 3;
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

                                            if (isKeyPressed(1028)) {
                                                if (lastMenuPick > 0) {
                                                    lastMenuPick--;
                                                } else {
                                                    lastMenuPick = 4;
                                                }
                                                buttonSprites[10].play(false);
                                            } else if (isKeyPressed(2304)) {
                                                if (lastMenuPick < 4) {
                                                    lastMenuPick++;
                                                } else {
                                                    lastMenuPick = 0;
                                                }
                                                buttonSprites[10].play(false);
                                            } else if (isKeyPressed(49184)) {
                                                switch (lastMenuPick) {
                                                    case 0:
                                                        lastMenuPick = 0;
                                                        closeAllDialogs();
                                                        BaseCanvas.screenState = 7;
                                                        break;

                                                    case 1: {
                                                        lastMenuPick = 0;
                                                        int sceneId = (bossHp + 1) * 100 + (lastScore + 1);
                                                        hudOffset = 0;
                                                        closeAllDialogs();
                                                        StoryScript.beginScene(sceneId, 0, 0, 0);
                                                        SkillStore.reset();
                                                        break;
                                                    }

                                                    case 2:
                                                        BaseCanvas.soundEnabled = !BaseCanvas.soundEnabled;
                                                        playStateSound(1);
                                                        break;

                                                    case 3:
                                                        BaseCanvas.screenState = 11;
                                                        dropChance = 3;
                                                        break;

                                                    case 4:
                                                        lastMenuPick = 0;
                                                        loadGateImages();
                                                        break;
                                                }
                                            } else if (isKeyPressed(65536)) {
                                                // Back from the second menu returns to the first and
                                                // selects its top item.
                                                aboutState = 0;
                                                lastMenuPick = 0;
                                            }
                                            break;
                                        }
                                    }

                                    break;
                                }

                                case 34: {
                                    int costs[] = {SkillStore.getCost(0), SkillStore.getCost(1)};
                                    // money left after paying for the pending upgrades
                                    int remaining = ItemData.getMoney() - costs[0] * pendingDeltas[0] - costs[1] * pendingDeltas[1];
                                    TileMap.draw(BaseCanvas.scrollX, BaseCanvas.scrollY, g);
                                    DrawUtil.drawImage(g, confirmImages[0], MENU_STATE / 2, 50, 17);
                                    DrawUtil.drawImage(g, confirmImages[1], (MENU_STATE / 2) - 8, 200, 24);
                                    DrawUtil.drawImage(g, confirmImages[4], (MENU_STATE / 2) + 8, 195, 20);
                                    DrawUtil.drawRegion(g, confirmImages[2], (MENU_STATE / 2) - 8 - 100, 215, 0, 0, confirmImages[2].getWidth() / 2, confirmImages[2].getWidth(), 20);
                                    DrawUtil.drawNumber(g, confirmImages[7], costs[0], (MENU_STATE / 2) - 8 - 30, 253, 3);
                                    DrawUtil.drawNumber(g, confirmImages[7], pendingDeltas[0], (MENU_STATE / 2) + 8 + 52, 224, 3);
                                    DrawUtil.drawNumber(g, confirmImages[7], SkillStore.getLevel(0), (MENU_STATE / 2) + 8 + 52, 263, 3);
                                    DrawUtil.drawImage(g, confirmImages[1], (MENU_STATE / 2) - 8, 330, 24);
                                    DrawUtil.drawImage(g, confirmImages[4], (MENU_STATE / 2) + 8, 325, 20);
                                    DrawUtil.drawRegion(g, confirmImages[2], (MENU_STATE / 2) - 8 - 100, 345, confirmImages[2].getWidth() / 2, 0, confirmImages[2].getWidth() / 2, confirmImages[2].getWidth(), 20);
                                    DrawUtil.drawNumber(g, confirmImages[7], costs[1], (MENU_STATE / 2) - 8 - 30, 383, 3);
                                    DrawUtil.drawNumber(g, confirmImages[7], pendingDeltas[1], (MENU_STATE / 2) + 8 + 52, 354, 3);
                                    DrawUtil.drawNumber(g, confirmImages[7], SkillStore.getLevel(1), (MENU_STATE / 2) + 8 + 52, 393, 3);
                                    DrawUtil.drawTransformed(g, confirmImages[5], ((MENU_STATE / 2) + 8 + 52) - 25, 224 + lastMenuPick * 130, 1, 10);
                                    DrawUtil.drawTransformed(g, confirmImages[5], ((MENU_STATE / 2) + 8 + 52) + 25, 224 + lastMenuPick * 130, 0, 6);
                                    DrawUtil.drawImage(g, confirmImages[8], MENU_STATE / 2, OFFSCREEN_H - 40, 3);
                                    DrawUtil.drawImage(g, confirmImages[3], (MENU_STATE / 2) - 5, OFFSCREEN_H - 40, 10);
                                    DrawUtil.drawRegion(g, confirmImages[6], ((MENU_STATE / 2) - 5 - confirmImages[3].getWidth()) - 3, OFFSCREEN_H - 40, 0, 0 * confirmImages[6].getHeight() / 2, confirmImages[6].getWidth(), confirmImages[6].getHeight() / 2, 10);
                                    DrawUtil.drawNumber(g, confirmImages[7], ItemData.getMoney(), ((MENU_STATE / 2) - 5) - (confirmImages[3].getWidth() / 2), OFFSCREEN_H - 40, 3);
                                    DrawUtil.drawImage(g, confirmImages[3], ((MENU_STATE / 2) + 5 + confirmImages[6].getWidth()) + 3, OFFSCREEN_H - 40, 6);
                                    DrawUtil.drawRegion(g, confirmImages[6], MENU_STATE / 2, OFFSCREEN_H - 40, 0, 1 * confirmImages[6].getHeight() / 2, confirmImages[6].getWidth(), confirmImages[6].getHeight() / 2, 6);
                                    DrawUtil.drawNumber(g, confirmImages[7], remaining, (((MENU_STATE / 2) + 5 + confirmImages[6].getWidth()) + 3) + (confirmImages[3].getWidth() / 2), OFFSCREEN_H - 40, 3);
                                    DialogUtil.drawButtons(g);
                                    // The minus and plus arrows sit beside the selected row. Row 0
                                    // is at y 224, row 1 at 354, 130 pixels apart. Hit boxes are
                                    // padded by 20 pixels.
                                    if (PointerHandler.isTapped(((MENU_STATE / 2) + 8 + 52) - 25, 224 + lastMenuPick * 130, confirmImages[5].getWidth() + 20, confirmImages[5].getHeight() + 20, 10)) {
                                        buttonSprites[9].play(false);
                                        pendingDeltas[lastMenuPick]--;
                                        if (pendingDeltas[lastMenuPick] < 0) {
                                            pendingDeltas[lastMenuPick] = 0;
                                        }
                                    } else if (PointerHandler.isTapped(((MENU_STATE / 2) + 8 + 52) + 25, 224 + lastMenuPick * 130, confirmImages[5].getWidth() + 20, confirmImages[5].getHeight() + 20, 6)) {
                                        buttonSprites[9].play(false);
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
                                    } else if (PointerHandler.isTapped(0, 200, MENU_STATE, 130, 0)) {
                                        if (lastMenuPick > 0) {
                                            lastMenuPick--;
                                        } else {
                                            lastMenuPick = 0;
                                        }
                                        buttonSprites[10].play(false);
                                    } else if (PointerHandler.isTapped(0, 330, MENU_STATE, 130, 0)) {
                                        if (lastMenuPick < 1) {
                                            lastMenuPick++;
                                        } else {
                                            lastMenuPick = 1;
                                        }
                                        buttonSprites[10].play(false);
                                    }
                                    // The up and down keys wrap between the two rows. The left and
                                    // right masks below change the pending count of the selected
                                    // row.
                                    if (isKeyPressed(1028)) {
                                        if (lastMenuPick > 0) {
                                            lastMenuPick--;
                                        } else {
                                            lastMenuPick = 1;
                                        }
                                        buttonSprites[10].play(false);
                                    } else if (isKeyPressed(2304)) {
                                        if (lastMenuPick < 1) {
                                            lastMenuPick++;
                                        } else {
                                            lastMenuPick = 0;
                                        }
                                        buttonSprites[10].play(false);
                                    } else if (isKeyPressed(4112)) {
                                        buttonSprites[9].play(false);
                                        pendingDeltas[lastMenuPick]--;
                                        if (pendingDeltas[lastMenuPick] < 0) {
                                            pendingDeltas[lastMenuPick] = 0;
                                        }
                                    } else if (isKeyPressed(8256)) {
                                        buttonSprites[9].play(false);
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
                                        SkillStore.setLevel(0, SkillStore.getLevel(0) + pendingDeltas[0]);
                                        SkillStore.setLevel(1, SkillStore.getLevel(1) + pendingDeltas[1]);
                                        // remaining was computed before any key handling in this
                                        // frame, so it matches the deltas being applied.
                                        ItemData.setMoney(remaining);
                                        pendingDeltas[0] = 0;
                                        pendingDeltas[1] = 0;
                                        MainState.save(0);
                                    } else if (isKeyPressed(65536)) {
                                        // Leaving drops confirmImages and pendingDeltas, so both
                                        // must be allocated again before this state is entered
                                        // next time.
                                        confirmImages = null;
                                        lastMenuPick = 0;
                                        aboutState = 0;
                                        pendingDeltas = null;
                                        BaseCanvas.screenState = 7;
                                    }
                                    break;
                                }

                                case 35:
                                    TileMap.draw(BaseCanvas.scrollX, BaseCanvas.scrollY, g);
                                    effectLayer.draw();
                                    drawMenuScene();
                                    dialogButton.draw(MENU_STATE / 2, OFFSCREEN_H / 2);
                                    // dialogButton switches to animation 1 on its first frame.
                                    // When that finishes, play resumes in state 7 and the sprite
                                    // is released.
                                    if (dialogButton.state == 0) {
                                        dialogButton.setAnimation(1, true);
                                    } else if (dialogButton.state == 1 && dialogButton.isFinished()) {
                                        BaseCanvas.screenState = 7;
                                        dialogButton = null;
                                    }
                                    break;

                                case 86:
                                    menuLogic.render();
                                    break;

                                default:
                                    break;
                            }

                            Transitions.draw(g);
                        }
                        // Keys are consumed once per frame. keyHeld is cleared only if a key
                        // arrived during this frame.
                        if (BaseCanvas.pendingKeys != 0) {
                            BaseCanvas.keyHeld = 0;
                        }
                        BaseCanvas.pendingKeys = 0;
                        // screenGraphics is only valid during this draw call.
                        BaseCanvas.screenGraphics = null;
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                    break;

                default:
                    break;
            }
        }
    }
}
