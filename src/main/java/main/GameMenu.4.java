package main;
import javax.microedition.lcdui.Image;
import unnamed.DialogUtil;
import unnamed.DrawUtil;
import unnamed.ImageLoader;
import unnamed.ItemData;
import unnamed.PointerHandler;
import unnamed.SkillStore;
import unnamed.SoundPlayer;
import unnamed.Transitions;
import unnamed.BallLayer;

public final class GameMenu extends GameScreen {
    private static int hudOffset; //分数
    public static int bestStarTotal;
    public static int screenWidth;
    public static int screenHeight;
    public static SoundPlayer[] buttonSprites;
    private static Image[] tempImages;
    private static Image[] cachedImages;
    private static Image background;
    private static Image[] effectImages;
    public static int mouseX;
    public static short[][][] levelStars; //所有关卡记录
    private static short[][][] collisionLayers; //当前路线记录
    private static short[][][] objectLayers; //占位存放关卡评分分数
    private static boolean hasBackground;
    private static boolean hasBattleReady;
    private static boolean isDialogOpen;
    private static MenuButton gateMenuLeft;
    private static MenuButton gateMenuRight;
    private static int lastScore;
    private static boolean advanceAfterWin;
    private int cursorX = 0;
    private int cursorY = 0;
    private int flyStartX = 0;
    private int flyStartY = 0;
    private int flyX = 0;
    private int flyY = 0;
    private int flyVelocityX = 0;
    private int flyVelocityY = 0;
    private int flyTargetX = 0;
    private int flyTargetY = 0;
    private int blinkFrame = 0;
    private Image popupImage;
    private static int bossHp;
    private static int scrollOffset;
    private static int scrollSpeed;
    private static MenuButton gameScreen;
    private static MenuButton optionButton;
    private static MenuButton endScreen;
    private Image[] frameImages;
    private static int phase;
    private static int dieTimer;
    private static int bossMaxHp;
    private int offsetY = 0;
    private int animStep = 0;
    private int animLoops = 0;
    private static Image[] bonusImages;
    private static MenuButton bonusButton;
    static int menuTimer;
    static int menuCounter;
    static int menuIndex;
    public static boolean menuFlag;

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
        collisionLayers = new short[levelStars.length][][];
        for (int chapter = 0; chapter < collisionLayers.length; ++chapter) {
            collisionLayers[chapter] = new short[levelStars[chapter].length][];

            for (int level = 0; level < collisionLayers[chapter].length; ++level) {
                collisionLayers[chapter][level] = new short[levelStars[chapter][level].length];

                for (int slot = 0; slot < collisionLayers[chapter][level].length; ++slot) {
                    collisionLayers[chapter][level][slot] = levelStars[chapter][level][slot];
                }
            }
        }

        advanceAfterWin = false;
        // Score thresholds for one, two and three stars of each level
        objectLayers = new short[][][]{{{0, 10, 30}, {0, 10, 30}, {0, 300, 375}, {0, 340, 412}, {0, 250, 326},
                                               {0, 260, 330}, {0, 330, 404}, {0, 220, 296}, {0, 270, 331}}, {{0, 237, 330}, {0, 200, 260},
            {0, 240, 307}, {0, 260, 331}, {0, 270, 346}, {0, 245, 315}, {0, 222, 312}, {0, 240, 336}, {0, 250, 311}},
            {{0, 230, 285}, {0, 240, 295}, {0, 290, 340}, {0, 280, 335}, {0, 224, 274}, {0, 256, 306}, {0, 234, 285},
                    {0, 281, 335}, {0, 250, 309}}, {{0, 500, 570}, {0, 540, 600}, {0, 380, 452}, {0, 380, 444},
            {0, 450, 500}, {0, 370, 450}, {0, 530, 600}, {0, 450, 520}, {0, 380, 450}}};
    }

        private void updateLevelMap() {
            DrawUtil.drawImage(GameScreen.graphics, background, 0, 0, 0);
            DrawUtil.fillImage(GameScreen.graphics, effectImages[0], 0, 0, screenWidth, screenHeight, 0);

            // Gates form a 3 by 3 grid. Columns are 100 pixels apart around the screen centre, and
            // rows are 150 pixels apart starting at y 80.
            for (int row = 0; row < 3; ++row) {
                drawGauge(row * 3, screenWidth / 2 - 100, 80 + row * 150, collisionLayers[bossHp][row * 3][1],
                          collisionLayers[bossHp][row * 3][0] != 0);
                drawGauge(row * 3 + 1, screenWidth / 2, 80 + row * 150, collisionLayers[bossHp][row * 3 + 1][1],
                          collisionLayers[bossHp][row * 3 + 1][0] != 0);
                drawGauge(row * 3 + 2, screenWidth / 2 + 100, 80 + row * 150, collisionLayers[bossHp][row * 3 + 2][1],
                          collisionLayers[bossHp][row * 3 + 2][0] != 0);
            }

            DrawUtil.drawStrip(GameScreen.graphics, effectImages[5], screenWidth / 2 - 50, screenHeight - effectImages[5].getHeight(), 100);
            DrawUtil.drawNumber(GameScreen.graphics, effectImages[4], ItemData.getMoney(), screenWidth / 2 + 7, screenHeight - effectImages[5].getHeight() / 2, 3);
            if (isDialogOpen) {
                DrawUtil.drawRegion(GameScreen.graphics, effectImages[3], flyStartX, flyStartY, 0, 0, effectImages[3].getWidth(), effectImages[3].getHeight() / 2, 17);
                DrawUtil.drawRegion(GameScreen.graphics, effectImages[3], flyX, flyY, 0, effectImages[3].getHeight() / 2, effectImages[3].getWidth(),
                           effectImages[3].getHeight() / 2, 17);
                if (gateMenuRight.flags[3]) {
                    gateMenuRight.drawAt(flyTargetX, flyTargetY);
                    if (gateMenuRight.finished) {
                        gateMenuRight.flags[3] = false;
                    }
                }

                // The two halves drift apart horizontally while falling. Vertical speed grows by 5
                // each frame, and the lower half falls an extra 10 per frame. Horizontal speed
                // decays by one per frame and never goes negative.
                flyStartX -= flyVelocityX;
                flyStartY += flyVelocityY;
                flyX += flyVelocityX;
                flyY += flyVelocityY + 10;
                flyVelocityY += 5;
                if (--flyVelocityX < 0) {
                    flyVelocityX = 0;
                }

                // The effect ends only when both halves have left the bottom of the screen.
                if (flyStartY > screenHeight && flyY > screenHeight) {
                    isDialogOpen = false;
                }
            }

            if (!hasBackground) {
                // blinkFrame cycles 0, 1, 2, shaking the cursor diagonally by up to 2 pixels. The
                // cell is found from lastScore as column lastScore % 3 and row lastScore / 3.
                DrawUtil.drawImage(GameScreen.graphics, cachedImages[0], screenWidth / 2 - 100 + lastScore % 3 * 100 + 15 + blinkFrame,
                           80 + lastScore / 3 * 150 + 35 + blinkFrame, 0);
            }

            DialogUtil.draw(GameScreen.graphics);
            ++blinkFrame;
            if (blinkFrame > 2) {
                blinkFrame = 0;
            }

            BallLayer.update();
            // Input and the star and unlock animations wait while a transition runs.
            if (!Transitions.isRunning()) {
                if (hasBackground) {
                    if (gateMenuLeft.action == 0) {
                        // One star is added per finished animation (see the action 1 branch
                        // below). This repeats until the displayed count matches the stored one.
                        if (collisionLayers[bossHp][lastScore][1] < levelStars[bossHp][lastScore][1]) {
                            gateMenuLeft.setAction(1, true);
                            if (lastScore % 3 == 0) {
                                cursorX = screenWidth / 2 - 100;
                            } else if (lastScore % 3 == 1) {
                                cursorX = screenWidth / 2;
                            } else if (lastScore % 3 == 2) {
                                cursorX = screenWidth / 2 + 100;
                            }

                            // The star being earned (0, 1 or 2) picks its sprite and its position:
                            // left, centre or right under the gate, with the middle one 5 pixels
                            // lower.
                            if (collisionLayers[bossHp][lastScore][1] == 0) {
                                buttonSprites[3].setLoop(false);
                                cursorY = 80 + lastScore / 3 * 150 + effectImages[1].getHeight() + 2;
                                cursorX -= 25;
                            } else if (collisionLayers[bossHp][lastScore][1] == 1) {
                                buttonSprites[4].setLoop(false);
                                cursorY = 80 + lastScore / 3 * 150 + effectImages[1].getHeight() + 7;
                            } else if (collisionLayers[bossHp][lastScore][1] == 2) {
                                buttonSprites[5].setLoop(false);
                                cursorX += 25;
                                cursorY = 80 + lastScore / 3 * 150 + effectImages[1].getHeight() + 2;
                            }
                        } else if (advanceAfterWin) {
                            ++lastScore;
                            // Past the ninth level, the cursor steps back and a transition starts
                            // if chapters remain. The chapter switch itself happens when that
                            // transition finishes. In the last chapter the cursor stays on level
                            // 8.
                            if (lastScore >= 9 && bossHp < 3) {
                                --lastScore;
                                Transitions.start(false, 0, 0, 2, 20);
                            } else if (lastScore >= 9 && bossHp == 3) {
                                lastScore = 8;
                            }

                            advanceAfterWin = false;
                        } else {
                            advanceAfterWin = false;
                            hasBackground = false;
                        }
                    } else if (gateMenuLeft.action == 1) {
                        gateMenuLeft.drawAt(cursorX, cursorY);
                        if (gateMenuLeft.finished) {
                            gateMenuLeft.setAction(0, true);
                            ++collisionLayers[bossHp][lastScore][1];
                        }
                    }
                } else if (hasBattleReady) {
                    // The displayed unlock flag is set at once, so the fly-apart effect starts
                    // only once for each newly opened level.
                    if (collisionLayers[bossHp][lastScore][0] < levelStars[bossHp][lastScore][0]) {
                        collisionLayers[bossHp][lastScore][0] = levelStars[bossHp][lastScore][0];
                        isDialogOpen = true;
                        flyVelocityX = 10;
                        flyVelocityY = -10;
                        if (lastScore % 3 == 0) {
                            flyStartX = screenWidth / 2 - 100;
                            flyX = screenWidth / 2 - 100;
                            flyTargetX = screenWidth / 2 - 100;
                        } else if (lastScore % 3 == 1) {
                            flyStartX = screenWidth / 2;
                            flyX = screenWidth / 2;
                            flyTargetX = screenWidth / 2;
                        } else if (lastScore % 3 == 2) {
                            flyStartX = screenWidth / 2 + 100;
                            flyX = screenWidth / 2 + 100;
                            flyTargetX = screenWidth / 2 + 100;
                        }

                        // Both halves start at the gate's top. The lower half starts 5 pixels
                        // lower and the popup sits 15 pixels down.
                        flyStartY = 80 + lastScore / 3 * 150;
                        flyY = 80 + lastScore / 3 * 150 + 5;
                        flyTargetY = 80 + lastScore / 3 * 150 + 15;
                        gateMenuRight.flags[3] = true;
                    } else {
                        hasBattleReady = false;
                    }
                } else if (!isDialogOpen) {
                    if (popupImage == null) {
                        for (int row = 0; row < 3; ++row) {
                            for (int col = 0; col < 3; ++col) {
                                if (PointerHandler.isTappedAt(screenWidth / 2 - 100 + col * 100, 80 + row * 150, 60, 60, 17)) {
                                    // The first tap on a gate only selects it. A second tap on the
                                    // selected gate enters it if unlocked, and otherwise shows the
                                    // popup.
                                    if (lastScore != row * 3 + col) {
                                        lastScore = row * 3 + col;
                                    } else if (levelStars[bossHp][lastScore][0] == 1) {
                                        // The scene id is the chapter times 100 plus the level,
                                        // both counted from one. For example, chapter index 1 and
                                        // level index 2 give scene 203.
                                        int sceneId = (bossHp + 1) * 100 + (lastScore + 1);
                                        clearCachedScreens();
                                        hudOffset = 0;
                                        StoryScript.beginScene(sceneId, 0, 0, 0);
                                        SkillStore.init();
                                    } else {
                                        popupImage = ImageLoader.load("/UI/weikaiqi.png");
                                    }
                                    // This break leaves only the column loop, so the remaining
                                    // rows are still tested.
                                    break;
                                }
                            }
                        }

                        if (isKeyPressed(49184)) {
                            if (levelStars[bossHp][lastScore][0] == 1) {
                                int sceneId = (bossHp + 1) * 100 + (lastScore + 1);
                                clearCachedScreens();
                                hudOffset = 0;
                                StoryScript.beginScene(sceneId, 0, 0, 0);
                                SkillStore.init();
                            } else {
                                popupImage = ImageLoader.load("/UI/weikaiqi.png");
                            }
                        } else if (isKeyPressed(65536)) {
                            Transitions.start(false, 0, 0, 2, 20);
                        } else if (isKeyPressed(1028)) {
                            // Up and down move by a whole row and stop at the grid edge. Left and
                            // right step by one and wrap between 0 and 8.
                            if (lastScore > 2) {
                                lastScore -= 3;
                            }

                            buttonSprites[10].setLoop(false);
                        } else if (isKeyPressed(2304)) {
                            if (lastScore < 6) {
                                lastScore += 3;
                            }

                            buttonSprites[10].setLoop(false);
                        } else if (isKeyPressed(4112)) {
                            buttonSprites[10].setLoop(false);
                            if (lastScore > 0) {
                                --lastScore;
                            } else {
                                lastScore = 8;
                            }
                        } else if (isKeyPressed(8256)) {
                            buttonSprites[10].setLoop(false);
                            if (lastScore < 8) {
                                ++lastScore;
                            } else {
                                lastScore = 0;
                            }
                        }
                    } else {
                        DrawUtil.drawImage(GameScreen.graphics, popupImage, screenWidth / 2, screenHeight / 2, 3);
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
                if (Transitions.isFinished()) {
                    if (!hasBackground && !hasBattleReady && !isDialogOpen) {
                        enterGateMenu();
                    } else {
                        clearCachedScreens();
                        ++bossHp;
                        lastScore = 0;
                        if (0 >= 6 && bossHp >= 3) {
                            lastScore = 5;
                            hasBackground = false;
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
        private static void enterGateMenu() {
            releaseSplash();
            clearCachedScreens();
            bossHp = 0;
            tempImages = null;
            tempImages = new Image[8];

            for (int i = 0; i < tempImages.length; ++i) {
                if (tempImages[i] == null) {
                    tempImages[i] =
                        ImageLoader.load("/UI/GateMenuUI/ui" + i + ".png");
                }
            }

            GameScreen.screenState = 29;
            // The menu starts 240 pixels off position and moves in at 50 per step.
            scrollOffset = -240;
            scrollSpeed = 50;
            BallLayer.loadLevel(0);
        }

    private void initWinScreen() {
            GameScreen.screenState = 31;
            frameImages = new Image[3];

            for (int i = 0; i < frameImages.length; ++i) {
                if (frameImages[i] == null) {
                    frameImages[i] =
                        ImageLoader.load("/UI/WinUI/ui" + i + ".png");
                }
            }

            phase = 0;
            gameScreen = new MenuButton();
            gameScreen.init(46, 0, false, screenWidth / 2, screenHeight / 2);
            gameScreen.setAction(0, true);
            gameScreen.flags[3] = false;
            optionButton = new MenuButton();
            optionButton.init(47, 0, false, screenWidth / 2, screenHeight / 2);
            optionButton.setAction(0, true);
            optionButton.flags[3] = false;
            endScreen = new MenuButton();
            endScreen.init(48, 0, false, screenWidth / 2, screenHeight / 2);
            endScreen.setAction(0, true);
            endScreen.flags[3] = false;
            // Unlock the following level, moving on to the next chapter after the ninth
            int nextChapter = bossHp;
            int nextLevel = lastScore + 1;
            // Winning the ninth level unlocks the first level of the next chapter. For example,
            // chapter 1, level 8 unlocks chapter 2, level 0.
            if (nextLevel >= 9) {
                nextChapter = bossHp + 1;
                nextLevel = 0;
            }

            // levelStars holds four chapters, so winning the last level of the last chapter
            // unlocks nothing.
            if (nextChapter < 4) {
                levelStars[nextChapter][nextLevel][0] = 1;
            }

            int rating = hudOffset;
            // The comparisons are strict and the third entry is the three-star bar. With {0, 10,
            // 30}, a score of 25 gives 2 stars, and exactly 30 still gives 2. A score of 0 or
            // below leaves the rating equal to the score itself.
            if (hudOffset > objectLayers[bossHp][lastScore][2]) {
                rating = 3;
            } else if (hudOffset > objectLayers[bossHp][lastScore][1]) {
                rating = 2;
            } else if (hudOffset > objectLayers[bossHp][lastScore][0]) {
                rating = 1;
            }

            int chapterIndex = bossHp;
            int levelIndex = lastScore;
            // Only a better rating is stored, so a weaker replay, or a zero or negative rating,
            // never lowers the saved record.
            if (levelStars[chapterIndex][levelIndex][1] < rating) {
                levelStars[chapterIndex][levelIndex][1] = (short) rating;
            }

            SaveManager.saveLittleGate();
            int reward = hudOffset;
            // The reward scales with actionDone plus one. For example, a score of 300 with
            // actionDone 1 adds 600. The compound assignment also leaves reward holding the
            // multiplied value.
            ItemData.addMoney(reward *= PlayerData.actionDone + 1);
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
            // The win panel starts 240 pixels off position for its slide-in.
            bossMaxHp = -240;
            offsetY = 0;
            animStep = 1;
            animLoops = 0;
            playStateSound(3);
        }

        /**
         * This is the loss screen. It loads its own images and button and restarts its timer and
         * phase from zero.
         */
        public static void initDieScreen() {
            GameScreen.screenState = 32;
            bonusImages = new Image[2];

            for (int i = 0; i < bonusImages.length; ++i) {
                if (bonusImages[i] == null) {
                    bonusImages[i] = ImageLoader.load("/UI/dieUI/ui" + i + ".png");
                }
            }

            playStateSound(4);
            dieTimer = 0;
            bossMaxHp = -240;
            phase = 0;
            bonusButton = new MenuButton();
            bonusButton.init(49, 0, false, screenWidth / 2, screenHeight / 2);
            bonusButton.setAction(0, true);
            bonusButton.flags[3] = false;
        }
    }
