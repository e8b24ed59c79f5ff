package main;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import unnamed.BallLayer;
import unnamed.DialogUtil;
import unnamed.DrawUtil;
import unnamed.DrawUtil2;
import unnamed.ImageLoader;
import unnamed.LevelTable;
import unnamed.PointerHandler;
import unnamed.SkillStore;
import unnamed.TextUtil;

public final class GameMenu extends BaseCanvas {
   public static int screenWidth;
   public static int screenWidth2;
   public static int screenHeight;
   public static DialogBox dialog;

   private static Image[] splashImages;
   public static int mouseX;
   public static boolean soundOn;
   private int loadState;
   private static int hoverIndex;
   static int flashTicks;

   static boolean debugMode;
   static boolean battleMode;
   private static int[] cachedLayout;
   private static Image[] menuIcons;

   public static boolean debugFlag;
   private boolean bubbleVisible;
   private static byte dropChance;
   static boolean flagP;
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
   private static Vector effectList3;
   private static Image[] menuImages;
   private static Image[] buttonBgImages;
   private static int lastMenuPick;
   private static int aboutState;

   private void drawExitConfirm() {
      BaseCanvas.screen.setClip(0, 0, screenWidth2, screenHeight);
      BaseCanvas.screen.setColor(0);
      BaseCanvas.screen.fillRect(0, 0, screenWidth2, screenHeight);
      DialogUtil.drawText(BaseCanvas.screen, "确认退出？", -1, screenHeight >> 1, 16777215, 0, 0);
      DialogUtil.drawSoftKeys(BaseCanvas.screen, "是", "否");
      if (isKeyPressed(32768)) {
         // Both answers reset the step so the next visit starts from the first state.
         this.scrollLimit = 0;
         BaseCanvas.nextScreen = 0;
      } else if (isKeyPressed(65536)) {
         if (!this.bubbleVisible) {
            BaseCanvas.nextScreen = 5;
         } else {
            BaseCanvas.sceneTick = 0;
            BaseCanvas.nextScreen = 9;
         }

         this.scrollLimit = 0;
         // The background is released before returning so its memory can be collected.
         this.backgroundImage = null;
         System.gc();
      }

   }

   // Step 0 asks for confirmation, step 1 shows the promotion screen before leaving.
   private void drawExitScreen() {
      switch(this.scrollLimit) {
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
            BaseCanvas.screen.drawImage(this.backgroundImage, 0, 0, 0);
            DialogUtil.drawText(BaseCanvas.screen, "确认退出？", -1, screenHeight >> 1, 16777215, 0, 0);
            DialogUtil.drawSoftKeys(BaseCanvas.screen, "是", "否");
            // Confirming moves to step 1 instead of leaving straight away. Declining returns to
            // screen 9 if the bubble is visible, otherwise to screen 5.
            if (isKeyPressed(32768)) {
               this.scrollLimit = 1;
            } else if (isKeyPressed(65536)) {
               if (!this.bubbleVisible) {
                  BaseCanvas.nextScreen = 5;
               } else {
                  BaseCanvas.sceneTick = 0;
                  BaseCanvas.nextScreen = 9;
               }

               // The step and the background image are cleared before returning, so the next exit
               // starts at step 0 with a fresh load.
               this.scrollLimit = 0;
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
            BaseCanvas.screen.drawImage(this.backgroundImage, 0, 0, 20);
            DialogUtil.drawText(BaseCanvas.screen, "更多精彩游戏", -1, (screenHeight - TextUtil.fontHeight() >> 1) - TextUtil.fontHeight(), 16777215, 0, 0);
            DialogUtil.drawText(BaseCanvas.screen, "尽在游戏频道", -1, screenHeight - TextUtil.fontHeight() >> 1, 16777215, 0, 0);
            DialogUtil.drawText(BaseCanvas.screen, "wap.gamestudio.example", -1, (screenHeight - TextUtil.fontHeight() >> 1) + TextUtil.fontHeight(), 16777215, 0, 0);
            DialogUtil.drawSoftKeys(BaseCanvas.screen, "确定", "退出");
            // Screen 0 is reached whether or not the platform request throws.
            if (isKeyPressed(32768)) {
               try {
                  ((MIDlet) cMIDlet.instance).platformRequest("http://portal.example/gamecms/go/jpgd");
               } catch (Exception e) {
               }

               BaseCanvas.nextScreen = 0;
            } else if (isKeyPressed(65536)) {
               BaseCanvas.nextScreen = 0;
            }
         }
      }

   }

   private static void openPlatformLink() {
      String[] url = new String[]{"", "http://portal.example/gamecms/go/jpgd", "", "http://g.uc.cn", "http://wapgame.189.cn"};

      // The link is chosen by BaseCanvas.linkIndex, which must be between 0 and 4. Screen 0
      // follows even if the request fails.
      try {
         ((MIDlet) cMIDlet.instance).platformRequest(url[BaseCanvas.linkIndex]);
      } catch (Exception e) {
      }

      BaseCanvas.nextScreen = 0;
   }

   public static void chooseFromList(String[] list, int index) {
      int listWidth = 0;
      int listHeight = 0;
      // The list area is capped at 176x220 only when the screen is larger in both dimensions.
      // Otherwise it uses the whole screen.
      if (screenWidth2 > 176 && screenHeight > 220) {
         listWidth = 176;
         listHeight = 220;
      } else {
         listWidth = screenWidth2;
         listHeight = screenHeight;
      }

      // Centres the list area. On a 240-wide screen a 176-wide list starts at x 32.
      int listStartX = screenWidth2 - listWidth >> 1;
      int listStartY = screenHeight - listHeight >> 1;
      // The width cache is rebuilt whenever the list length changes, so every entry always has a
      // width slot.
      if (cachedLayout != null && cachedLayout.length != list.length) {
         cachedLayout = null;
      }

      if (cachedLayout == null) {
         cachedLayout = new int[list.length];

         for(int i = 0; i < cachedLayout.length; ++i) {
            // Each entry starts at eight character widths plus 10. With 12-pixel characters that
            // is 106.
            cachedLayout[i] = (TextUtil.charWidth() << 3) + 10;
         }
      }

      int i;
      for(i = 0; i < list.length; ++i) {
         // the selected entry widens, the others shrink back
         if (index == i) {
            // The selected entry grows by 5 per frame until it reaches listWidth - 40, which is
            // 136 for a 176-wide list. The other entries shrink by 5 per frame while they are
            // wider than listWidth - 60, which is 116.
            if (cachedLayout[i] < listWidth - 40) {
               cachedLayout[i] += 5;
            }
         } else if (cachedLayout[i] > listWidth - 60) {
            cachedLayout[i] -= 5;
         }

         int height;
         // Rows are at least 32 pixels high even with small fonts.
         if ((height = TextUtil.fontHeight() + 8) < 32) {
            height = 32;
         }

         // Entry i sits at the (i+1)/(n+2) fraction of the list height. With 3 entries and a
         // height of 220 the rows are at 44, 88 and 132.
         DrawUtil.fillRect(BaseCanvas.screen, listStartX + (listWidth - cachedLayout[i]) / 2, listStartY + listHeight * (i + 1) / (list.length + 2), cachedLayout[i], height, 0);
         DrawUtil2.drawFrame(BaseCanvas.screen, listStartX + (listWidth - cachedLayout[i]) / 2, listStartY + listHeight * (i + 1) / (list.length + 2), cachedLayout[i], height, 2395878);
         DrawUtil2.drawFrame(BaseCanvas.screen, listStartX + (listWidth - cachedLayout[i]) / 2 + 4, listStartY + listHeight * (i + 1) / (list.length + 2) + 4, cachedLayout[i] - 8, height - 8, index == i ? 1188899 : 16444380);
         DialogUtil.drawText(BaseCanvas.screen, list[i], screenWidth2 / 2, listStartY + listHeight * (i + 1) / (list.length + 2) + (height - TextUtil.fontHeight()) / 2, index == i ? 15597476 : 12377147, 6362880, 17);
      }

      for(i = 0; i < list.length; ++i) {
         int height;
         if ((height = TextUtil.fontHeight() + 8) < 30) {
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

   private static void setResultState(int result) {
      BaseCanvas.sceneTick = 0;
      // Stores the result minus two, so a result of 3 gives a dropChance of 1. Screen 11 is
      // entered with the scene tick reset to zero.
      dropChance = (byte)(result - 1 - 1);
      BaseCanvas.nextScreen = 11;
   }

   private void initSplash() {
      menuIcons = null;
      hoverIndex = 0;
      DialogUtil.setShown(false);
      resetGameFlags(true);

      // Only slots 1 to 6 are filled, so splashImages must hold at least 7 entries and slot 0 is
      // not touched here.
      for(int i = 1; i <= 6; ++i) {
         splashImages[i] = ImageLoader.loadImage("/UI/splash" + i + ".png");
      }

      this.initMenu();
      BaseCanvas.sceneTick = 0;
      BaseCanvas.phase = 1;
      this.menuScroll = 0;
      this.bubbleVisible = false;
      this.loadState = 0;
      // Sets screen 5 as the next screen after the menu state and the level-0 balls are prepared.
      BaseCanvas.nextScreen = 5;
      BallLayer.loadLevel(0);
   }

   final void resetGame(boolean keepSettings) {
      SkillStore.rebuildSkillDigits();
      LevelTable.clearCache();
      debugFlag = false;
      BaseCanvas.paused = false;
      BaseCanvas.dialogActive = false;
      battleMode = false;
      this.loadState = 0;
      UnitInfo.enabled = true;
      StoryScript.resetScriptState();
      StoryScript.disabledIds = null;
      // Only a full reset restores sound and the starting level code 3801. Other state is cleared
      // in every case.
      if (keepSettings) {
         soundOn = true;
         BaseCanvas.levelCode = 3801;
      }

      BossEvents.resetAll(keepSettings);
   }

   public static void openDialog(int index, int scriptType) {
      // Calls made while a dialog is already open are ignored, so the running dialog keeps its
      // lines and position.
      if (!BaseCanvas.dialogActive) {
         stageBest = scriptType;
         stageBonus = 0;
         selectedIndex = index;
         BaseCanvas.dialogActive = true;
         DialogUtil.setShown(false);
         // Only script types whose last digit is 0 load lines from a file. The tens digit later
         // selects the layout in drawDialog.
         switch(stageBest % 10) {
         case 0:
            if ((stageNames = ImageLoader.loadStrings("/dalog_data/" + selectedIndex + ".t")) == null) {
               stageNames = (new String[0][])[selectedIndex];
            }
         }

      }
   }

   private void drawDialog() {
      if (BaseCanvas.dialogActive) {
         int textColor = 15597476;
         int boxWidth = screenWidth2 - 30;
         int boxHeight = (TextUtil.lineHeight() << 1) + 20;
         switch(stageBest / 10) {
         case 0:
            if (!this.cardFlipped) {
               // a line reads "speaker：text", optionally with a portrait number in <...>
               String name = "";
               String number = "";
               this.cardText = "";
               int portrait = 0;
               int j = 0;

               // Copies characters up to and including the first '：' into name, and the same
               // characters without the colon into cardText. For "尼奥：<3>你好" this gives name "尼奥：",
               // cardText "尼奥", portrait 3 and subtitle "你好".
               do {
                  if (stageNames[stageBonus].charAt(j) != '：') {
                     this.cardText = this.cardText + stageNames[stageBonus].charAt(j);
                  }

                  name = name + stageNames[stageBonus].charAt(j);
               } while(stageNames[stageBonus].charAt(j++) != '：' && j < stageNames[stageBonus].length());

               // Only the first <...> group is read as the portrait number.
               for(int i = 0; i < stageNames[stageBonus].length(); ++i) {
                  if (stageNames[stageBonus].charAt(i) == '<') {
                     for(j = i + 1; j < stageNames[stageBonus].length() && stageNames[stageBonus].charAt(j) != '>'; ++j) {
                        number = number + stageNames[stageBonus].charAt(j);
                     }
                     break;
                  }
               }

               if (number != "") {
                  portrait = Integer.parseInt(number);
               }

               this.cardSubtitle = "";
               boolean push = false;
               boolean meet = false;

               // Text after the colon is copied into the subtitle, except for anything inside
               // angle brackets. The index skips the colon and the '>' so neither is copied.
               for(int i = 0; i < stageNames[stageBonus].length(); ++i) {
                  if (stageNames[stageBonus].charAt(i) == '：') {
                     push = true;
                     meet = true;
                     ++i;
                  } else if (!meet) {
                     number = number + stageNames[stageBonus].charAt(i);
                  }

                  if (stageNames[stageBonus].charAt(i) == '<') {
                     push = false;
                  } else if (stageNames[stageBonus].charAt(i) == '>') {
                     push = true;
                     ++i;
                  }

                  if (push) {
                     this.cardSubtitle = this.cardSubtitle + stageNames[stageBonus].charAt(i);
                  }
               }

               this.cardFlipped = true;
               this.cardType = 2;
               this.cardPanel = new DialogBox2();
               // Only these three speakers get a portrait panel. For any other speaker cardFlipped
               // stays false, so the line is parsed again on every frame.
               if (name.equals("尼奥：")) {
                  this.cardType = 0;
                  this.cardPanel.start(1, portrait, this.cardType == 2);
               } else if (name.equals("乔安：")) {
                  this.cardType = 2;
                  this.cardPanel.start(2, portrait, this.cardType == 2);
               } else if (name.equals("南希：")) {
                  this.cardType = 2;
                  this.cardPanel.start(3, portrait, this.cardType == 2);
               } else {
                  this.cardFlipped = false;
               }
            }

            if (this.cardFlipped) {
               this.cardPanel.sprite.draw(this.cardPanel.drawX, this.cardPanel.drawY - boxHeight, this.cardPanel.frame[0], this.cardPanel.frame[1], this.cardPanel.transform);
               this.cardPanel.update(false);
            }

            drawFadeBars();
            TextUtil.fillArea(BaseCanvas.screen, 0, 0, screenWidth2, screenHeight);
            TextUtil.setColor(BaseCanvas.screen, 0);
            TextUtil.fillBar(BaseCanvas.screen, 0, screenHeight - boxHeight, screenWidth2, boxHeight);
            DialogUtil.drawPanelText(BaseCanvas.screen, this.cardSubtitle, textColor, (screenWidth2 - boxWidth) >> 1, screenHeight - boxHeight + 5, boxWidth, boxHeight);
            TextUtil.fillArea(BaseCanvas.screen, 0, 0, screenWidth2, screenHeight);
            TextUtil.setColor(BaseCanvas.screen, 0);
            // Type 0 draws the name tag right-aligned above the text box. The other types draw it
            // left-aligned.
            if (this.cardType == 0) {
               BaseCanvas.screen.fillRect(screenWidth2 - (this.cardText.length() * TextUtil.charWidth() + 10), screenHeight - boxHeight - TextUtil.lineHeight() - 5, this.cardText.length() * TextUtil.charWidth() + 10, TextUtil.lineHeight() + 5);
               TextUtil.setColor(BaseCanvas.screen, 16777215);
               TextUtil.drawString(BaseCanvas.screen, this.cardText, screenWidth2 - 5, screenHeight - boxHeight - TextUtil.lineHeight(), 24);
            } else {
               BaseCanvas.screen.fillRect(0, screenHeight - boxHeight - TextUtil.lineHeight() - 5, this.cardText.length() * TextUtil.charWidth() + 10, TextUtil.lineHeight() + 5);
               TextUtil.setColor(BaseCanvas.screen, 16777215);
               TextUtil.drawString(BaseCanvas.screen, this.cardText, 5, screenHeight - boxHeight - TextUtil.lineHeight(), 0);
            }
            break;
         case 1:
            DrawUtil2.drawBackground(BaseCanvas.screen, 0);
            DialogUtil.drawPanelText(BaseCanvas.screen, this.cardSubtitle, 16777215, (screenWidth2 - boxWidth) >> 1, (60 - (TextUtil.lineHeight() << 1)) >> 1, boxWidth, TextUtil.lineHeight() << 1);
         }

         // A key press or tap only moves to the next line once the current text has finished
         // showing. After the last line the index wraps to 0, the dialog closes and its lines are
         // released.
         if (isKeyPressed(49184) || PointerHandler.isTapped(0, 0, screenWidth2, screenHeight)) {
            if (DialogUtil.isFinished()) {
               DialogUtil.setShown(false);
               ++stageBonus;
               this.cardFlipped = false;
               System.gc();
               if (stageBonus >= stageNames.length) {
                  stageBonus = 0;
                  BaseCanvas.dialogActive = false;
                  stageNames = null;
               }
            }

         }
      }
   }

   private static int[][] getDialogTable(int id) {
      effectList3.elementAt(id);
      return null;
   }

   private static void setDialogCell(int id, int row, int col, int value) {
      effectList3.elementAt(id);
      ((int[]) null)[col] = value;
   }

   private static void loadLittleGateImages() {
      menuImages = new Image[3];

      for(int i = 0; i < menuImages.length; ++i) {
         if (i == 0) {
            // The folder number is levelCode / 100 - 1, so level code 3801 loads from set 37. Slot
            // 0 uses the "s_" file and slots 1 and 2 use the plain files.
            menuImages[i] = ImageLoader.loadImage("/UI/LittleGateMenuUI/s_" + (BaseCanvas.levelCode / 100 - 1) + "_" + i + ".png");
         } else {
            menuImages[i] = ImageLoader.loadImage("/UI/LittleGateMenuUI/" + (BaseCanvas.levelCode / 100 - 1) + "_" + i + ".png");
         }
      }

      // Nine button backgrounds, ui0 to ui8, are loaded on every call and replace any earlier set.
      buttonBgImages = new Image[9];

      for(int i = 0; i < buttonBgImages.length; ++i) {
         buttonBgImages[i] = ImageLoader.loadImage("/UI/LittleGateMenuUI/ui" + i + ".png");
      }

   }

   /**
    * Releases both image sets and resets the menu pick and about state, so the next load starts
    * from the first entry.
    */
   private static void clearLittleGateImages() {
      menuImages = null;
      buttonBgImages = null;
      lastMenuPick = 0;
      aboutState = 0;
   }

}
