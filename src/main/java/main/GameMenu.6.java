package main;
import javax.microedition.lcdui.Image;

import unnamed.Attributes;
import unnamed.DialogUtil;
import unnamed.DrawUtil;
import unnamed.Flags;
import unnamed.ImageLoader;
import unnamed.LevelTable;
import unnamed.PointerHandler;
import unnamed.SkillStore;
import unnamed.TextUtil;

/**
 * Menu and overlay state for the in-game screens: the scrolling banner, queued hint dialogs, and
 * the screen switch that opens each menu page.
 */
public final class GameMenu extends BaseCanvas {
   public static int screenWidth;
   public static int screenWidth2;
   public static int screenHeight;
   public static DialogBox dialog;
   public static int mouseX;
   public static boolean soundOn;
   private static int hoverIndex;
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
   private static Image hintImage;
   static boolean battleMode;
   private static String[] dialogLines;
   private static int animFrame;
   private static int[] itemList;
   private static Actor itemShop;
   private static Actor rightPanel;
   private static int iconScrollOffset;
   private static int comboTimer;
   private static int dialogHeight;
   private static Image[] menuIcons;
   public static int cheatLevel;
   public static boolean dialogOpen;
   public static String title;
   public static int countO;

   /**
    * Draws one frame of the banner and advances its animation. The text x is questProgress + width
    * - rewardExp, so rewardExp is how far the text has moved left from the right edge.
    */
   private static void drawBanner(int column, int top) {
      if (!bannerVisible) {
         return;
      }

      // A change of anchor row or column stops the current scroll, so the next branches restart it
      // at the new position.
      if (questProgress != 0 || questGoal != top) {
         bannerScrolling = false;
      }

      int targetHeight = TextUtil.getCharHeight() + 8;
      int width = screenWidth2;
      // Centres the bar vertically on its full height while it grows or shrinks. With a target of
      // 20 and a current height of 8, the bar is drawn 6 pixels below questGoal.
      bannerY = questGoal + (targetHeight - bannerHeight) / 2;
      bannerX = questProgress;
      if (bannerScrolling) {
         if (bannerTexts == null) {
            rewardExp = 0;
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
            if (guideStep == 0) {
               rewardExp += 20;
               // Phase 0 stops with the text's left edge 25 pixels in from the left side of the
               // bar. For example, with a width of 240 the text stops when rewardExp reaches 215.
               if (rewardExp > width - 25) {
                  rewardExp = width - 25;
                  guideStep = 1;
               }
            } else if (guideStep == 1) {
               // Phase 1 holds the text still for 21 frames before scrolling continues.
               ++menuTop;
               if (menuTop > 20) {
                  menuTop = 0;
                  guideStep = 2;
               }
            } else {
               // Phase 2 uses column 1 of the entry's speed row as the pixels moved per frame.
               rewardExp += bannerSpeeds[bannerIndex][1];
            }

            // The entry is finished once its right edge has left the bar, meaning the offset is
            // past the width plus the text width.
            if (rewardExp > width + TextUtil.stringWidth(bannerTexts[bannerIndex])) {
               if (bannerSpeeds != null) {
                  if (bannerIndex > bannerSpeeds.length - 1) {
                     bannerIndex = bannerSpeeds.length - 1;
                  }

                  // Column 0 of the speed row is a repeat count. A value of -1 means the entry
                  // stays forever, 0 means the entry is removed, and a positive value counts down
                  // once per pass.
                  if (bannerSpeeds[bannerIndex][0] == -1) {
                     ++bannerIndex;
                     guideStep = 0;
                  } else if (bannerSpeeds[bannerIndex][0] == 0) {
                     removeMenuEntry(bannerIndex);
                  } else if (bannerSpeeds[bannerIndex][0] > 0) {
                     bannerSpeeds[bannerIndex][0]--;
                     ++bannerIndex;
                     guideStep = 0;
                  }
               }

               rewardExp = 0;
               // Wraps back to the first entry after the last one, or when the list was cleared by
               // removeMenuEntry.
               if (bannerTexts == null || bannerIndex >= bannerTexts.length) {
                  bannerIndex = 0;
               }

               bannerScrolling = false;
            }
         }
      } else if (bannerHeight > 0) {
         if (bannerTexts != null) {
            questProgress = 0;
            questGoal = top;
            if (bannerTexts != null) {
               bannerScrolling = true;
               rewardExp = 0;
            }
         } else if ((bannerHeight -= 4) < 0) {
            bannerHeight = 0;
            bannerVisible = false;
         }
      } else {
         questProgress = 0;
         questGoal = top;
         if (bannerTexts != null) {
            bannerScrolling = true;
            rewardExp = 0;
         }
      }

      // The clip keeps the scrolling text inside the bar. The outer fill shows as a 1-pixel border
      // at the top and bottom.
      BaseCanvas.graphics.setClip(bannerX, bannerY, width, bannerHeight);
      BaseCanvas.graphics.setColor(40191);
      BaseCanvas.graphics.fillRect(bannerX, bannerY, width, bannerHeight);
      BaseCanvas.graphics.setColor(0);
      BaseCanvas.graphics.fillRect(bannerX, bannerY + 1, width, bannerHeight - 2);
      BaseCanvas.graphics.setColor(16777215);
      if (bannerTexts != null) {
         TextUtil.drawString(BaseCanvas.graphics, bannerTexts[bannerIndex], questProgress + width - rewardExp, questGoal + 4, 20);
      }
   }

   public static void setUnitPosition(int level, int index, int x, int y) {
      LevelTable.setDoorStats(level, 0, -1, -1, x, y);
      if (level == currentLevel) {
         // Only slot 0 is changed here, whatever index is passed, which matches the entry-0 write
         // to LevelTable above.
         units[0 + StoryScript.soundEnd].attackOffset[0] = x;
         units[0 + StoryScript.soundEnd].attackOffset[1] = y;
      }
   }

   public static void setUnitDirection(int level, int index, int value, boolean enabled) {
      LevelTable.setDoorStats(level, index, value, enabled ? 1 : 0, -1, -1);
      if (level == currentLevel) {
         units[index + StoryScript.soundEnd].attackPower = value;
         units[index + StoryScript.soundEnd].team = enabled ? 1 : 0;
      }
   }

   public static void setUnitPixelPosition(int level, int index, int x, int y) {
      LevelTable.setDoorExtra(level, index, x, y);
      if (level == currentLevel) {
         // Unit positions are stored in 8-bit fixed point, so pixel values are shifted left by 8.
         units[index + StoryScript.soundEnd].posX = x << 8;
         units[index + StoryScript.soundEnd].posY = y << 8;
      }
   }

   public static void setUnitLevel(int level, int index, int value) {
      LevelTable.setDoorValue(level, index, value);
      if (level == currentLevel) {
         int unitIndex;
         units[unitIndex = index + StoryScript.soundEnd].moveSpeed = value << 8;
         units[unitIndex].setStateWithReset(value, true);
         activateUnit(value, unitIndex);
      }
   }

   private static void activateMarkedUnits(int level) {
      if (LevelTable.loadDoor(LevelTable.getLevelData(level)[1]) != null) {
         // Each door record is recordSize ints long. The flag at offset 9 marks units that are
         // spawned when the level loads.
         for(int i = 0; i < LevelTable.loadDoor(LevelTable.getLevelData(level)[1]).length / recordSize; ++i) {
            if (LevelTable.loadDoor(LevelTable.getLevelData(level)[1])[9 + i * recordSize] == 1) {
               activateUnit(1, i + StoryScript.soundEnd);
            }
         }

      }
   }

   private static void activateUnit(int mode, int unitIndex) {
      if (mode == 1) {
         units[unitIndex].spawn(units[unitIndex].playerId, true, 53, 4, 100, false, 0, 1);
      }

   }

   /**
    * Shows only the first queued hint. When no hints are left it clears battleMode.
    */
   private static void drawHintDialog() {
      for(int i = 0; i < dialogLines.length; ++i) {
         if (dialogLines[i] != null) {
            int lineHeight = TextUtil.getLineHeight() + 1;
            String text = dialogLines[i];
            TextUtil.resetFont();
            int textHeight = 30 + lineHeight * (DialogUtil.wrapText(text, screenWidth2 - TextUtil.getMarginWidth()).length - 1);
            int width = screenWidth2;
            int boxTop = screenHeight - textHeight >> 1;
            if (hintImage == null) {
               hintImage = ImageLoader.loadImage("/UI/Hint.png");
            }

            int textWidth = hintImage.getWidth() - 10;
            int imageHeight = hintImage.getHeight();
            // Places the hint image so its centre sits half its height plus 8 pixels above the
            // bottom edge of the screen.
            int hintY = screenHeight - imageHeight / 2 - 8;
            DrawUtil.drawImage(BaseCanvas.graphics, hintImage, screenWidth2 / 2, hintY, 1 | 2);
            DialogUtil.drawText(BaseCanvas.graphics, dialogLines[i], 16777215, screenWidth2 - (textWidth - 2 - TextUtil.getMarginWidth()) + 4 >> 1, hintY - TextUtil.getLineHeight(), textWidth - TextUtil.getMarginWidth(), TextUtil.getLineHeight() * ((imageHeight - 6) / TextUtil.getLineHeight()));
            // The first press finishes the typing effect. A second press, given only after the
            // text is complete and the dialog is unlocked, closes the hint and releases the image.
            if (isKeyPressed(49184) || PointerHandler.isPressedIn(0, 0, screenWidth2, screenHeight)) {
               if (DialogUtil.isTextComplete()) {
                  if (!DialogUtil.isLocked()) {
                     DialogUtil.setActive(false);
                     dialogLines[i] = null;
                     hintImage = null;
                     // Marks the event that raised this hint as done (99) and clears countO, so it
                     // is marked only once.
                     if (eventsActive && countO >= 0) {
                        eventTable[countO][7] = 99;
                        countO = -1;
                     }
                  }
               } else {
                  DialogUtil.skipTyping();
               }
            }

            return;
         }
      }

      battleMode = false;
   }

   /**
    * Queues the text in the first free slot. If every slot is full the hint is dropped.
    */
   public static void addHint(String text) {
      for(int i = 0; i < dialogLines.length; ++i) {
         if (dialogLines[i] == null) {
            dialogLines[i] = text;
            battleMode = true;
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
      gameState = 17;
      hoverIndex = screen;
      closeMenu();
      switch(hoverIndex) {
      case 0:
         Player2 player;
         // Takes the player out of states 1, 26 or 30 before the main menu opens.
         if ((player = units[0]).typeId == 0 && (player.stateId2 == 1 || player.stateId2 == 26 || player.stateId2 == 30)) {
            player.clearHitTimer(0);
            player.changeState(0, 0);
         }

         hoverIndex = 0;
         comboTimer = 0;
         dialogHeight = 0;
         animFrame = 0;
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
         (itemShop = new Actor()).init();
         itemShop.loadSprite((short)0);
         itemShop.animator.start();
         itemShop.setState(0, false);
         (rightPanel = new Actor()).init();
         if (!SkillStore.hasItem(0)) {
            rightPanel.loadSprite((short)3);
            rightPanel.animator.start();
         } else {
            rightPanel.loadSpriteById((byte)Attributes.spriteIdOf(SkillStore.equipped[0][0]));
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
}
