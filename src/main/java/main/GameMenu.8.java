package main;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.Chance;
import unnamed.DialogUtil;
import unnamed.DrawUtil;
import unnamed.Flags;
import unnamed.ItemData;
import unnamed.MagicData;
import unnamed.SkillStore;
import unnamed.TextUtil;

public final class GameMenu extends BaseCanvas {
   // UI 绘制中心，负责菜单和弹窗显示。
   public static int screenWidth2;
   public static int screenWidth;
   public static int screenHeight;
   public static YesNoDialog dialog;
   static boolean dirty;
   public static int mouseX;
   public static int mouseY;
   private static int hoverIndex;
   static int flashTicks;
   static boolean debugMode;
   static boolean battleMode;
   private static int popupFrame;
   private static int dialogAnimOffset;
   public static int animOffset;
   private static int menuPage;
   private static int[] itemList;
   private static int escapedCount;
   private static int gridRow;
   private static int coinsEarned;
   private static int coinsSpent;
   private static int dialogWidth;
   private static int dialogHeight;
   private static int blinkOffset;
   private static boolean blinkUp;
   private static int cursorX2;
   private static int cursorY2;
   public static String title;
   public static Image[] gameUiImages;

   /**
    * A width or height of -1 sizes the button from its label and the line height, with 12px and
    * 6px padding. The layers are drawn from the outside in to give a bevelled border.
    */
   private static void drawButton(Graphics gfx, String label, int x, int y, int w, int h, int fillColor, int accentColor, int textColor) {
      if (w == -1) {
         w = TextUtil.stringWidth(label) + 12;
      }

      if (h == -1) {
         h = TextUtil.lineHeight() + 6;
      }

      DrawUtil.fillRect(gfx, x, y, w, h, 0);
      DrawUtil.fillRect(gfx, x + 1, y + 1, w - 2, h - 2, 6583950);
      DrawUtil.fillRect(gfx, x + 2, y + 2, w - 4, h - 4, 0);
      DrawUtil.fillRect(gfx, x + 3, y + 3, w - 6, h - 6, accentColor);
      DrawUtil.fillRect(gfx, x + 3, y + h / 2, w - 6, h / 2 - 5, fillColor);
      DrawUtil.fillRect(gfx, x + 6, y + 3, w - 6 - 3, 1, 16765893);
      DrawUtil.fillRect(gfx, x + 5, y + 4, w - 6 - 2, 1, textColor);
      if (label != null) {
         DrawUtil.drawTextBackground(BaseCanvas.graphics, x + w / 2 + 3, y + h / 2, w - 6, h, 3);
         DrawUtil.drawString(BaseCanvas.graphics, label, x + w / 2, y + h / 2, 16777215, 3);
      }
   }

   private static void drawPanel(Graphics gfx, String title, int x, int y, int w, int h, boolean active) {
      int topGlowFill = 10845555;
      int topGlowLine = 4656134;
      int disabledFill = 6889236;
      // 按钮面板用于显示菜单和提示文本。
      DrawUtil.fillRect(gfx, x, y, w, h, 0);
      DrawUtil.fillRect(gfx, x + 1, y + 1, w - 2, h - 2, disabledFill);
      DrawUtil.fillRect(gfx, x + 1, y + h / 2, w - 2, h / 2 - 1, topGlowLine);
      DrawUtil.fillRect(gfx, x + 4, y + h - 3, w - 8, 2, disabledFill);
      DrawUtil.fillRect(gfx, x + 1, y + 1, w - 2, 1, topGlowFill);
      if (title != null) {
         DrawUtil.drawTextBackground(BaseCanvas.graphics, x + w / 2 + 3, y + h / 2, w - 6, h, 3);
         DrawUtil.drawString(BaseCanvas.graphics, title, x + w / 2, y + h / 2, 16777215, 3);
      }
   }

   /**
    * Setting the menu state back to zero also clears the UI image set, so it has to be loaded
    * again before drawing.
    */
   public static void resetState() {
      hoverIndex = 0;
      Flags.uiImages = null;
      escapedCount = 0;
      gridRow = 0;
      coinsEarned = 0;
      menuPage = 0;
      dialogAnimOffset = 0;
      popupFrame = 0;
      animOffset = 0;
   }

   private static void closeMenu() {
      Flags.animFrames = null;
      DialogUtil.clearKeys(false);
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
      if (coinsEarned >= totalRows - rows) {
         coinsEarned = totalRows - rows;
      }

      if (coinsEarned < 0) {
         coinsEarned = 0;
      }

      int absRow = gridRow + coinsEarned;
      // The flat index is the visible row plus the scroll offset, times cols, plus the column.
      // Example: cols 5, gridRow 1, scroll 2, column 3 gives 1*5 + 3 + 2*5 = 18. It can go past
      // items.length, so callers have to bounds-check it.
      int selected = gridRow * cols + escapedCount + coinsEarned * cols;
      DrawUtil.fillRect(BaseCanvas.graphics, x, y, w, h, 9658426);
      drawScrollBar(BaseCanvas.graphics, x + w - 13, y + padY, h - (padY << 1), totalRows, rows, gridRow, absRow);

      for(int col = 0; col < cols; ++col) {
         for(int row = 0; row < rows; ++row) {
            int cellX = x + col * (gridW / cols) + gridW / cols / 2;
            int cellY = y + row * (gridH / rows) + gridH / rows / 2;
            int cellFill = 3804425;
            int cellBorder = 14994112;

            // 网格菜单先画所有空格子的底色和边框。
            DrawUtil.fillRectAnchored(BaseCanvas.graphics, cellX + padX, cellY + padY, 18, 18, cellFill, 3);
            DrawUtil.drawRectAnchored(BaseCanvas.graphics, cellX + padX, cellY + padY, 18, 18, cellBorder, 3);
         }
      }

      if (items != null) {
         int drawn = 0;

         for(int i = 0; i < items.length; ++i) {
            // Items in rows scrolled above the view are skipped, and drawing stops once cols*rows
            // cells are filled.
            if (i >= coinsEarned * cols) {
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

               DrawUtil.fillRectAnchored(BaseCanvas.graphics, cellX + padX, cellY + padY, 16, 16, color, 3);
               MagicData.drawIcon(BaseCanvas.graphics, Flags.uiImages[8], cellX + padX, cellY + padY, icon, 3);
               if (withItemData && ItemData.countOf(items[i]) > 1) {
                  DrawUtil.drawNumber(BaseCanvas.graphics, gameUiImages[0], ItemData.countOf(items[i]), cellX + padX + 8, cellY + padY + 8, 7, gameUiImages[0].getHeight(), 40);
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
         DrawUtil.drawRegion(BaseCanvas.graphics, Flags.uiImages[10], x + padX + 18 + escapedCount * cellW + blinkOffset, y + padY + 18 + gridRow * cellH + blinkOffset, 0, 0, 12, 8, 3);
         if (blinkUp) {
            ++blinkOffset;
            if (blinkOffset > 2) {
               blinkUp = false;
            }
         } else {
            --blinkOffset;
            if (blinkOffset <= 0) {
               blinkUp = true;
            }
         }

         if (isKeyPressed(1028)) {
            // Moving up past the top row scrolls the list instead of moving the cursor. Moving
            // down past the bottom row works the same way, and the scroll is clamped to the last
            // page.
            --gridRow;
            if (gridRow < 0) {
               gridRow = 0;
               --coinsEarned;
               if (coinsEarned < 0) {
                  coinsEarned = 0;
               }
            }

            DialogUtil.clearKeys(false);
            handled = true;
         } else if (isKeyPressed(2304)) {
            ++gridRow;
            if (gridRow >= rows) {
               gridRow = rows - 1;
               ++coinsEarned;
               if (coinsEarned >= totalRows - rows) {
                  coinsEarned = totalRows - rows;
                  DialogUtil.clearKeys(false);
                  animOffset = 0;
               } else if (coinsEarned < 0) {
                  coinsEarned = 0;
               }
            }

            DialogUtil.clearKeys(false);
            handled = true;
         } else if (isKeyPressed(4112)) {
            // Moving left or right wraps around within the columns of the current row.
            --escapedCount;
            if (escapedCount < 0) {
               escapedCount = cols - 1;
            }

            DialogUtil.clearKeys(false);
            handled = true;
         } else if (isKeyPressed(8256)) {
            ++escapedCount;
            if (escapedCount >= cols) {
               escapedCount = 0;
            }

            DialogUtil.clearKeys(false);
            handled = true;
         } else if (isKeyPressed(65536)) {
            DialogUtil.clearKeys(false);
            animOffset = 0;
            handled = true;
         } else if (isKeyPressed(16416) || isKeyPressed(32768)) {
            if (withItemData) {
               if (items != null) {
                  // A confirm press only sets state 3 (the action menu) when the cursor is on a
                  // real entry. A blank cell or an entry of type -1 is ignored, but the press
                  // still counts as handled.
                  if (selected < items.length && ItemData.typeOf(items[selected]) != -1) {
                     animOffset = 3;
                  }

                  handled = true;
               }
            } else if (items != null) {
               if (selected < items.length && items[selected] != -1) {
                  animOffset = 3;
               }

               handled = true;
            }
         }
      }

      int index = gridRow * cols + escapedCount + coinsEarned * cols;
      // The result holds the selected flat index, a handled flag (1 when a key was used this
      // frame), and the cursor's pixel position, which callers use to anchor follow-up popups.
      return new int[]{index, handled ? 1 : 0, x + padX + 18 + escapedCount * cellW, y + padY + 18 + gridRow * cellH};
   }

   private static int[] drawListMenu(int centerX, int y, int h, boolean active) {
      // The slot strip image holds four equal frames side by side, and frame i is used as the
      // background of slot i.
      int slotW = Flags.uiImages[9].getWidth() / 4;
      int slotH = Flags.uiImages[9].getHeight();
      int startX = centerX - SkillStore.slotCount() * slotW / 2;
      int slot = 0;
      // 横向槽位栏：逐格画出槽位背景、品质底色和物品图标。
      while(true) {
         if (slot >= SkillStore.slotCount()) {
            if (active) {
               DrawUtil.drawRegion(BaseCanvas.graphics, Flags.uiImages[10], startX + coinsSpent * slotW + blinkOffset + slotW, y + blinkOffset + slotH, 0, 0, 12, 8, 40);
               if (blinkUp) {
                  ++blinkOffset;
                  if (blinkOffset > 2) {
                     blinkUp = false;
                  }
               } else {
                  --blinkOffset;
                  if (blinkOffset <= 0) {
                     blinkUp = true;
                  }
               }

               if (isKeyPressed(4112)) {
                  // Changing the slot drops the cached item list, so it is fetched again for the
                  // new slot.
                  itemList = null;
                  --coinsSpent;
                  if (coinsSpent < 0) {
                     coinsSpent = SkillStore.slotCount() - 1;
                  }

                  DialogUtil.clearKeys(false);
               } else if (isKeyPressed(8256)) {
                  itemList = null;
                  ++coinsSpent;
                  if (coinsSpent >= SkillStore.slotCount()) {
                     coinsSpent = 0;
                  }

                  DialogUtil.clearKeys(false);
               } else if (isKeyPressed(1028)) {
                  animOffset = 1;
                  gridRow = 0;
                  itemList = null;
               } else if (isKeyPressed(65536)) {
                  openScreen(0);
               } else if (isKeyPressed(16416) || isKeyPressed(32768)) {
                  animOffset = 2;
                  // Confirm returns early with the handled flag set to 1. Every other path returns
                  // 0 in that field.
                  return new int[]{coinsSpent, 1, startX + coinsSpent * slotW + slotW, y + slotH};
               }
            }

            int[] result = new int[4];
            result[0] = coinsSpent;
            result[2] = startX + coinsSpent * slotW + slotW;
            result[3] = y + slotH;
            return result;
         }

         int icon = SkillStore.slotIcon(slot);
         DrawUtil.drawRegion(BaseCanvas.graphics, Flags.uiImages[9], startX + slot * slotW, y, slot * slotW, 0, slotW, slotH, 0);
         if (SkillStore.hasSlotItem(slot)) {
            int color = MagicData.qualityColor(SkillStore.slotQuality(slot));
            DrawUtil.fillRectAnchored(BaseCanvas.graphics, startX + slot * slotW + slotW / 2, y + slotH / 2, 16, 16, color, 3);
         }

         MagicData.drawIcon(BaseCanvas.graphics, Flags.uiImages[8], startX + slot * slotW + slotW / 2, y + slotH / 2, icon, 3);
         ++slot;
      }
   }

   public static boolean drawMessage(String text, int color) {
      boolean ok = false;
      DrawUtil.fillRectAnchored(BaseCanvas.graphics, screenWidth / 2, screenHeight / 2, TextUtil.stringWidth(text) + 20, TextUtil.lineHeight() + 20, 1778207, 3);
      DrawUtil.fillRectAnchored(BaseCanvas.graphics, screenWidth / 2, screenHeight / 2, TextUtil.stringWidth(text) + 14, TextUtil.lineHeight() + 14, 14416364, 3);
      DrawUtil.drawOutlinedString(BaseCanvas.graphics, text, screenWidth / 2, screenHeight / 2, color, 0, 3);
      if (isKeyPressed(16416) || isKeyPressed(32768)) {
         ok = true;
      }

      return ok;
   }

   public static void findSelectableItem() {
      // Finds the first inventory slot holding material type 49, or -1 if there is none.
      inventorySize = -1;
      int count = ItemData.size();

      for(int i = 0; i < count; ++i) {
         if (ItemData.typeOf(i) == 49) {
            inventorySize = i;
            break;
         }
      }
   }

   private static int inventorySize;

   public static void drawEnchantMenu() {
      int listHeight = 55;
      String backLabel = "返回";
      String fuseLabel = "确定";
      byte avatarIndex = 2;
      boolean opening = showDialog(avatarIndex, fuseLabel, backLabel, false);
      if (!opening) {
         // 附魔流程包含选择、消耗、随机结果和返回。
         int[] bounds;
         int left = (bounds = getDialogBounds())[0];
         int top = bounds[1];
         int width = bounds[2];
         int height = bounds[3];
         if (itemList == null) {
            itemList = ItemData.listItems(0, 2);
         }

         int[] grid = drawItemList(itemList, left + 20, top + 32, 135, listHeight, animOffset == 1);
         int selectedItem = -1;
         if (animOffset == 1 && itemList != null) {
            selectedItem = grid[0] < itemList.length ? itemList[grid[0]] : -1;
         }

         // The cached material index can go stale after items change, so it is checked against
         // type 49 again on every frame before its count is read.
         if (ItemData.typeOf(inventorySize) != 49) {
            inventorySize = -1;
         }

         short materialCount;
         if (inventorySize != -1) {
            materialCount = ItemData.countOf(inventorySize);
         } else {
            materialCount = 0;
         }

         String materialText = new StringBuffer(String.valueOf(MagicData.itemName(49))).append(" X ").append(materialCount).toString();
         DrawUtil.drawTextBackground(BaseCanvas.graphics, left + width / 2 - 1, top + 32 + listHeight - 1, TextUtil.stringWidth(materialText) + 2, TextUtil.lineHeight() + 2, 17);
         DrawUtil.drawOutlinedString(BaseCanvas.graphics, materialText, left + width / 2, top + 32 + listHeight, 16777215, 0, 17);
         drawPopupPanel(Flags.uiImages[4], selectedItem, left + width / 2, top + height - 25, width - 36, height - 32 - 50 - 23 - 5 - 20 + 20 - 20, animOffset != 5 && animOffset != 4, 33);
         // Enchant states: 0 is init, 1 is browsing, 2 returns to browsing, 3 is the action menu,
         // 4 is the detail view, 5 is the confirm prompt, 6 is success, 7 is not enough material,
         // and 8 is the hint for where to find the material.
         switch(animOffset) {
           case 0:
              // State 0 moves on to browsing straight away. A back key pressed in the same frame
              // still leaves the screen.
              animOffset = 1;
              if (isKeyPressed(65536)) {
                 openScreen(0);
              }

              DialogUtil.clearKeys(false);
              break;
           case 1:
              break;
           case 2:
              animOffset = 1;
              DialogUtil.clearKeys(false);
              break;
           case 3:
              // A key the grid already handled this frame is not passed on to the button group, so
              // one press does not trigger both.
              if (grid[1] == 1) {
                 return;
              }

              switch(drawButtonGroup(new String[]{"附魔", "查看"}, grid[2], grid[3])) {
              case 0:
                 animOffset = 5;
                 break;
              case 1:
                 animOffset = 4;
                 break;
              // -2 from the button group cancels. Any other value that is not 0 or 1 keeps the
              // menu open for the next frame.
              case -2:
                 DialogUtil.clearKeys(false);
                 return;
              default:
                 return;
              }

              DialogUtil.clearKeys(false);
              return;
           case 4:
              int detailX = grid[2];
              int detailY = grid[3];
              if (drawItemDetail(BaseCanvas.graphics, itemList[grid[0]], detailX, detailY, 8, 8)) {
                 cursorX2 = 0;
                 cursorY2 = 0;
                 animOffset = 1;
                 DialogUtil.clearKeys(false);
              }

              return;
           case 5:
              switch(dialog.ask(new StringBuffer("附魔需要\"").append(MagicData.itemName(49)).append("\"").append("是否附魔").toString(), "是", "否")) {
              case 1:
                 if (materialCount > 0) {
                    // Each roll below adds one bonus independently; the first bonus that lands
                    // creates the enchant record (id -1 means none yet) and later ones are added
                    // onto that same id. If every roll fails, no attribute is written but the
                    // material is still spent.
                    int enchant = -1;
                    if (Chance.roll(50)) {
                       enchant = ItemData.addEnchant(-1, 1, Chance.nextInt(1 + 100 * SkillStore.level(0) / 20));
                    }

                    if (Chance.roll(70)) {
                       int added = ItemData.addEnchant(enchant, 2, Chance.nextInt(10 + 100 * SkillStore.level(0) / 20));
                       if (enchant == -1) {
                          enchant = added;
                       }
                    }

                    if (Chance.roll(30)) {
                       int added = ItemData.addEnchant(enchant, 3, Chance.nextInt(2 + SkillStore.level(0) / 6));
                       if (enchant == -1) {
                          enchant = added;
                       }
                    }

                    if (Chance.roll(20)) {
                       int added = ItemData.addEnchant(enchant, 6, Chance.nextInt(2 + SkillStore.level(0) / 5));
                       if (enchant == -1) {
                          enchant = added;
                       }
                    }

                    if (Chance.roll(20)) {
                       int added = ItemData.addEnchant(enchant, 4, Chance.nextInt(SkillStore.level(0) / 5 + 1));
                       if (enchant == -1) {
                          enchant = added;
                       }
                    }

                    if (Chance.roll(5)) {
                       // This bonus is capped by the item's first stat, clamped at 20, so nextInt
                       // draws from 0..min(stat,20).
                       int added = ItemData.addEnchant(enchant, 11, Chance.nextInt(1 + (MagicData.itemStats(itemList[grid[0]])[0] >= 20 ? 20 : MagicData.itemStats(itemList[grid[0]])[0])));
                       if (enchant == -1) {
                          enchant = added;
                       }
                    }

                    int enchantId = enchant;
                    int grade = 0;
                    if (enchantId >= 0) {
                       // 按附魔属性总分与物品等级之比评定档次。
                       switch(((ItemData.hpBonus(enchantId) / 15 + ItemData.mpBonus(enchantId) / 10 + ItemData.attackBonus(enchantId) * 3 + (ItemData.defenseBonus(enchantId) << 1) + (ItemData.agilityBonus(enchantId) << 2) + (ItemData.critBonus(enchantId) << 3)) / MagicData.itemStats(itemList[grid[0]])[0] << 1) + 1) {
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

                       ItemData.setAttribute(itemList[grid[0]], 5, enchantId);
                       ItemData.setAttribute(itemList[grid[0]], 4, grade);
                       ItemData.commit();
                    }

                    // The material is consumed before the search runs again, so inventorySize
                    // points at the next stack of type 49 or at -1 when none is left.
                    ItemData.changeCount(inventorySize, -1);
                    findSelectableItem();
                    animOffset = 6;
                 } else {
                    animOffset = 7;
                 }

                 return;
              case 2:
                 animOffset = 1;
                 DialogUtil.clearKeys(true);
                 return;
              default:
                 return;
              }
           case 6:
              if (drawMessage("附魔成功", 16711680)) {
                 openScreen(0);
                 animOffset = 1;
                 DialogUtil.clearKeys(true);
              }

              return;
           case 7:
              if (drawMessage("材料不足", 16711680)) {
                 animOffset = 8;
                 DialogUtil.clearKeys(true);
              }

              return;
           // After the hint is dismissed the state goes back to browsing. It falls into the empty
           // default case, which does nothing.
           case 8:
              if (drawMessage(new StringBuffer(String.valueOf(MagicData.itemName(49))).append("可以在野外大蜘蛛身上获得").toString(), 16711680)) {
                 animOffset = 1;
                 DialogUtil.clearKeys(true);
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
      int colPer;
      int rowPer;
      if (bottomAlign) {
         xOffset = 0;
         yOffset = 0;
         colPer = screenWidth;
         rowPer = screenHeight - 15;
      } else {
         int[] dialogRect = getDialogBounds();
         xOffset = dialogRect[0];
         yOffset = dialogRect[1];
         colPer = dialogRect[2];
         rowPer = dialogRect[3] - 15;
      }

      // The width is set to its target before the grow step, so the width branch below never runs.
      dialogWidth = colPer;
      DrawUtil.drawFrame(BaseCanvas.graphics, Flags.uiImages[0], xOffset + colPer / 2, yOffset + 15, dialogWidth, dialogHeight, 17);
      // Without a label, a button keeps a fixed width measured from a sample string, so the gold
      // text stays centred between the buttons.
      int btnLeftWidth = btnLeft != null ? TextUtil.stringWidth(btnLeft) + 16 : TextUtil.stringWidth("俩字16");
      int btnRightWidth = btnRight != null ? TextUtil.stringWidth(btnRight) + 16 : TextUtil.stringWidth("俩字16");
      int btnHeight = TextUtil.lineHeight() + 4;

      String goldText = new StringBuffer("金:").append(ItemData.gold()).toString();
      DrawUtil.drawTextBackground(BaseCanvas.graphics, xOffset + btnLeftWidth + (colPer - btnLeftWidth - btnRightWidth) / 2, yOffset + dialogHeight - 2 - 1 + 15, colPer - btnLeftWidth - btnRightWidth, TextUtil.lineHeight() + 2, 33);
      DrawUtil.drawOutlinedString(BaseCanvas.graphics, goldText, xOffset + btnLeftWidth + (colPer - btnLeftWidth - btnRightWidth) / 2, yOffset + dialogHeight - 2 + 15, 16777165, 0, 33);
      drawPanel(BaseCanvas.graphics, btnLeft, xOffset, yOffset + dialogHeight + 15 - btnHeight, btnLeftWidth, btnHeight, false);
      drawPanel(BaseCanvas.graphics, btnRight, xOffset + dialogWidth - btnRightWidth, yOffset + dialogHeight + 15 - btnHeight, btnRightWidth, btnHeight, false);
      DrawUtil.drawRegion(BaseCanvas.graphics, Flags.uiImages[1], xOffset + colPer / 2, yOffset, 0, 0, Flags.uiImages[1].getWidth(), Flags.uiImages[1].getHeight(), 24);
      DrawUtil.drawRegionTransformed(BaseCanvas.graphics, Flags.uiImages[1], xOffset + colPer / 2, yOffset, 0, 0, Flags.uiImages[1].getWidth(), Flags.uiImages[1].getHeight(), 1, 20);
      // The avatar sheet is a vertical strip with one equal-height frame per entry in
      // Flags.avatars, and avatarIndex picks the frame.
      DrawUtil.drawRegionTransformed(BaseCanvas.graphics, Flags.uiImages[2], xOffset + colPer / 2, yOffset + 15, 0, avatarIndex * (Flags.uiImages[2].getHeight() / Flags.avatars.length), Flags.uiImages[2].getWidth(), Flags.uiImages[2].getHeight() / Flags.avatars.length, 0, 3);
      // 弹窗仍在展开时返回 true。
      boolean animating = false;
      // The frame grows by 60px a frame up to the target height. Because dialogHeight is static,
      // it only restarts after something else sets it back.
      if (dialogHeight < rowPer) {
         dialogHeight += 60;
         if (dialogHeight > rowPer) {
            dialogHeight = rowPer;
         }

         animating = true;
      }

      if (dialogWidth < colPer) {
         dialogWidth += 50;
         if (dialogWidth > colPer) {
            dialogWidth = colPer;
         }

         animating = true;
      }

      return animating;
   }

}
