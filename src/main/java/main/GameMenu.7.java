package main;

import javax.microedition.lcdui.Image;

import unnamed.Backdrop;
import unnamed.Chance;
import unnamed.DialogUtil;
import unnamed.DrawUtil;
import unnamed.Flags;
import unnamed.ItemData;
import unnamed.MagicData;
import unnamed.SkillStore;
import unnamed.TextUtil;

public final class GameMenu extends GameScreen {

	public static int screenWidth;
	public static int screenWidth2;
	public static int screenHeight;
	public static EffectLayer effectLayer;
	public static DialogBox dialog;
	public static int mouseX, mouseY;

	private static int hoverIndex;
	public static int animOffset;

	private static int[] skillLevels;
	private static int[] priceTable;
	private static int purchaseIndex;
	private static int sellIndex;

	private static int[] itemList;
	private static Player2 itemShop;
	private static Player2 rightPanel;

	private static int escapedCount;
	private static int gridRow;
	private static int coinsEarned;
	private static int coinsSpent;

	private static int scrollOffset;
	private static int popupContentWidth;
	private static int ammo;
	private static boolean autoFire;

	private static int cursorX2;
	private static int cursorY2;

	public static boolean dialogOpen2;
	public static int dialogResult;

	public static Image[] gameUiImages;
	public static int[][] effectLevels;

	// Draws the current menu page (skills, equipment, bag, score) and handles its input.
	private void renderState()
	{
		Backdrop.draw(backgroundX, backgroundY, screenGraphics);
		effectLayer.update();
		// hoverIndex picks the page. Page 0 draws only the backdrop and effect layer, and page 5
		// returns without running anything after the switch.
		switch(hoverIndex)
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
				DrawUtil.drawPanel(screenGraphics, left + width / 2, top + 42, TextUtil.stringWidth(title) + 2, TextUtil.fontHeight() + 2, 3);
				DrawUtil.drawString(screenGraphics, title, left + width / 2, top + 42, 0xffffff, 0, 3);
				// each row holds two skills, only one of which can be learned
				for(int row = 0; row < 5; row++)
				{
					// Row r owns the skill slots 2r (left column) and 2r+1 (right column). For
					// example, row 3 uses slots 6 and 7. A value of 1 means learned, and 0 means
					// not learned.
					if(skillLevels[row << 1] == 1 || skillLevels[(row << 1) + 1] == 1)
					{
						DrawUtil.fillRectAnchored(screenGraphics, left + width / 2, (top + 42 + 23) + ((row * Flags.images[18].getHeight()) / 5), 60, Flags.images[18].getHeight() / 5 + 2, 0x3e2520, 3);
						if(skillLevels[row << 1] == 1)
							DrawUtil.fillRectAnchored(screenGraphics, (left + width / 2 - 20) - (Flags.images[18].getWidth() / 2) / 2, (top + 42 + 23) + ((row * Flags.images[18].getHeight()) / 5), Flags.images[18].getWidth() / 2 + 8, Flags.images[18].getHeight() / 5 + 2, 0x93603a, 3);
						else
						if(skillLevels[(row << 1) + 1] == 1)
							DrawUtil.fillRectAnchored(screenGraphics, ((left + width / 2 - 20) - (Flags.images[18].getWidth() / 2) / 2) + 40 + (Flags.images[18].getWidth() / 2), (top + 42 + 23) + ((row * Flags.images[18].getHeight()) / 5), Flags.images[18].getWidth() / 2 + 8, Flags.images[18].getHeight() / 5 + 2, 0x93603a, 3);
					}
					// sellIndex is the selected row (0..4) and purchaseIndex the selected column
					// (0 or 1). Only the selected row gets the white outline.
					if(sellIndex == row)
					{
						// The right column sits 40 pixels plus half the sheet width to the right
						// of the left column. The same offset is used in the learned highlight
						// above.
						DrawUtil.fillRectAnchored(screenGraphics, ((left + width / 2 - 20) - (Flags.images[18].getWidth() / 2) / 2) + purchaseIndex * 40 + (purchaseIndex != 0 ? Flags.images[18].getWidth() / 2 : 0), (top + 42 + 23) + ((sellIndex * Flags.images[18].getHeight()) / 5), Flags.images[18].getWidth() / 2 + 8, Flags.images[18].getHeight() / 5 + 2, 0x93603a, 3);
						DrawUtil.drawRectAnchored(screenGraphics, ((left + width / 2 - 20) - (Flags.images[18].getWidth() / 2) / 2) + purchaseIndex * 40 + (purchaseIndex != 0 ? Flags.images[18].getWidth() / 2 : 0), (top + 42 + 23) + ((sellIndex * Flags.images[18].getHeight()) / 5), Flags.images[18].getWidth() / 2 + 8, Flags.images[18].getHeight() / 5 + 2, 0xffffff, 3);
					}
					// Image 19 draws unlearned skills and image 18 draws learned ones. Each sheet
					// is five rows tall, with the left skill in its left half and the right skill
					// in its right half.
					if(skillLevels[row << 1] == 0)
						DrawUtil.drawRegion(screenGraphics, Flags.images[19], left + width / 2 - 20, (top + 42 + 23) + ((row * Flags.images[19].getHeight()) / 5), 0, (row * Flags.images[19].getHeight()) / 5, Flags.images[19].getWidth() / 2, Flags.images[19].getHeight() / 5, 10);
					else
						DrawUtil.drawRegion(screenGraphics, Flags.images[18], left + width / 2 - 20, (top + 42 + 23) + ((row * Flags.images[18].getHeight()) / 5), 0, (row * Flags.images[18].getHeight()) / 5, Flags.images[18].getWidth() / 2, Flags.images[18].getHeight() / 5, 10);
					if(skillLevels[(row << 1) + 1] == 0)
						DrawUtil.drawRegion(screenGraphics, Flags.images[19], left + width / 2 + 20, (top + 42 + 23) + ((row * Flags.images[19].getHeight()) / 5), Flags.images[19].getWidth() / 2, (row * Flags.images[19].getHeight()) / 5, Flags.images[19].getWidth() / 2, Flags.images[19].getHeight() / 5, 6);
					else
						DrawUtil.drawRegion(screenGraphics, Flags.images[18], left + width / 2 + 20, (top + 42 + 23) + ((row * Flags.images[18].getHeight()) / 5), Flags.images[18].getWidth() / 2, (row * Flags.images[18].getHeight()) / 5, Flags.images[18].getWidth() / 2, Flags.images[18].getHeight() / 5, 6);
					// priceTable[row] is the level a row needs. It is compared against
					// SkillStore.getLevelSlot(0) before any purchase.
					DrawUtil.drawNumber(screenGraphics, gameUiImages[0], priceTable[row], left + width / 2, (top + 42 + 23) + ((row * Flags.images[18].getHeight()) / 5), 3);
				}

				String skillDescriptions[] = {
					"\u4F60\u7684\u9632\u5FA1\u53CD\u51FB\u7684\u65F6\u95F4\u5224\u65AD\u548C\u4F24\u5BB3\u90FD\u589E\u52A0\u4E86\u4E00\u500D", "\u4F60\u7684\u6BCF\u70B9\u8FDE\u51FB\u90FD\u4F1A\u589E\u52A02%\u7684\u4F24\u5BB3", "7\u952E\u53EF\u4EE5\u4F7F\u7528\u6CBB\u7597\u672F\u4E86", "7\u952E\u53EF\u4EE5\u4F7F\u7528\u51B2\u950B\u4E86", "\u589E\u52A0\u7B49\u7EA7X10\u7684\u751F\u547D\u4E0A\u9650", "\u589E\u52A015\u70B9\u66B4\u51FB\u7387", "9\u952E\u53EF\u4EE5\u4F7F\u7528\u514D\u7F6A", "9\u952E\u53EF\u4EE5\u4F7F\u7528\u843D\u96F7\u4E86\uFF0C\u5168\u5C4F\u4F24\u5BB3", "\u4F60\u4F7F\u7528\u836F\u7269\u7684\u56DE\u590D\u91CF\u589E\u52A0\u4E00\u500D", "\u51B2\u950B\u53D8\u5F97\u66F4\u52A0\u5F3A\u5927"
				};
				DrawUtil.drawImagePanel(screenGraphics, Flags.images[4], left + width / 2, top + height - 23, width - 36, 68, 33);
				DrawUtil.drawPanel(screenGraphics, left + width / 2, top + height - 23, width - 36, 68, 33);
				// The description only shows while no message or confirm is open. Adding a new
				// state number in that range means adding it to this check too.
				if(animOffset != 1 && animOffset != 2 && animOffset != 3 && animOffset != 4 && animOffset != 5)
				{
					// The description index uses the same slot formula as skillLevels. For
					// example, row 2 with the right column selected gives index 5.
					DialogUtil.drawWrappedText(screenGraphics, skillDescriptions[purchaseIndex + (sellIndex << 1)], 0xffffff, left + width / 2 + 10 - (width - 36) / 2, top + height - 23 + 10 - 68, width - 36 - 20, 48);
					// Once the text has fully shown, DialogUtil is reset only on frames where
					// Chance.roll(13) holds and the dialog is not locked.
					if(!DialogUtil.isBusy() && DialogUtil.isFinished() && Chance.roll(13) && !DialogUtil.isLocked())
						DialogUtil.reset(false);
				}
				switch(animOffset)
				{
				case 0: // '\0'
					if(isKeyPressed(0x10000))
						GameMenu.openScreen(0);
					else
					if(isKeyPressed(4112))
					{
						purchaseIndex = 0;
						DialogUtil.reset(false);
					} else
					if(isKeyPressed(8256))
					{
						purchaseIndex = 1;
						DialogUtil.reset(false);
					} else
					if(isKeyPressed(1028))
					{
						// Row selection stops at 0 and 4 instead of wrapping.
						if(--sellIndex < 0)
							sellIndex = 0;
						DialogUtil.reset(false);
					} else
					if(isKeyPressed(2304))
					{
						DialogUtil.reset(false);
						// The reset runs before the clamp, so it happens even when the row does
						// not move.
						if(++sellIndex > 4)
						{
							sellIndex = 4;
						}
					} else
					if(isKeyPressed(49184))
						if(priceTable[sellIndex] <= SkillStore.getLevelSlot(0))
						{
							if(skillLevels[sellIndex << 1] == 0 && skillLevels[(sellIndex << 1) + 1] == 0)
								animOffset = 4;
							else
							if(skillLevels[(sellIndex << 1) + purchaseIndex] == 1)
								animOffset = 3;
							else
								animOffset = 2;
							DialogUtil.reset(false);
						} else
						{
							animOffset = 1;
							DialogUtil.reset(false);
						}
					break;

				case 4: // '\004'
					// The cost is level squared times 10. For example, a level of 5 costs 250
					// gold. confirm returns 1 for yes and 2 for no. Any other value keeps the
					// dialog open for the next frame.
					switch(dialog.confirm((new StringBuffer("\u662F\u5426\u82B1\u8D39")).append(priceTable[sellIndex] * priceTable[sellIndex] * 10).append("\u91D1\u5E01\u5B66\u4E60\u6280\u80FD?").toString(), "\u662F", "\u5426"))
					{
					case 1: // '\001'
						// Gold is checked only here, after the level check. A shortfall goes to
						// state 5.
						if(priceTable[sellIndex] * priceTable[sellIndex] * 10 <= ItemData.getGold())
						{
							// The slot is marked learned before its effect is applied. Slot 8 has
							// no case, so learning it changes only skillLevels.
							skillLevels[(sellIndex << 1) + purchaseIndex] = 1;
							switch((sellIndex << 1) + purchaseIndex)
							{
							case 0: // '\0'
								SkillStore.boostStat3(5);
								break;

							case 1: // '\001'
								SkillStore.boostStat2(15);
								break;

							case 2: // '\002'
								effectLevels[0][0] = 4;
								SkillStore.setSkillEnabled(4, true);
								SkillStore.bindKey(4, 7);
								break;

							case 3: // '\003'
								effectLevels[0][0] = 7;
								SkillStore.setSkillEnabled(7, true);
								SkillStore.bindKey(7, 7);
								break;

							case 4: // '\004'
								SkillStore.boostStat0(200);
								break;

							case 5: // '\005'
								SkillStore.boostStat4(15);
								break;

							case 6: // '\006'
								effectLevels[1][0] = 5;
								SkillStore.setSkillEnabled(5, true);
								SkillStore.bindKey(5, 9);
								break;

							case 7: // '\007'
								effectLevels[1][0] = 6;
								SkillStore.setSkillEnabled(6, true);
								SkillStore.bindKey(6, 9);
								break;

							case 9: // '\t'
								SkillStore.upgradeSkill(7, 15);
								break;
							}
							DialogUtil.reset(false);
							// Gold is spent after the effect is applied, using the same cost
							// formula shown in the prompt.
							ItemData.spendGold(priceTable[sellIndex] * priceTable[sellIndex] * 10);
							animOffset = 0;
							DialogUtil.reset(false);
						} else
						{
							animOffset = 5;
							DialogUtil.reset(false);
						}
						break;

					case 2: // '\002'
						animOffset = 0;
						DialogUtil.reset(false);
						break;
					}
					break;

				case 2: // '\002'
					switch(dialog.confirm((new StringBuffer("\u4E24\u8FB9\u6280\u80FD\u53EA\u80FD\u5B66\u4E60\u4E00\u4E2A,\u662F\u5426\u82B1\u8D39")).append(priceTable[sellIndex] * priceTable[sellIndex] * 10).append("\u91D1\u5E01\u66F4\u6539\u6280\u80FD?").toString(), "\u662F", "\u5426"))
					{
					case 1: // '\001'
						// Before switching, the effect of the other column's skill is reversed,
						// but only if that skill was actually learned.
						int otherColumn = purchaseIndex != 0 ? 0 : 1;
						if(skillLevels[(sellIndex << 1) + otherColumn] == 1)
							switch((sellIndex << 1) + otherColumn)
							{
							case 0: // '\0'
								SkillStore.penalizeStat3(5);
								break;

							case 1: // '\001'
								SkillStore.penalizeStat2(15);
								break;

							case 2: // '\002'
								effectLevels[0][0] = 4;
								SkillStore.setSkillEnabled(4, false);
								SkillStore.bindKey(4, -1);
								break;

							case 3: // '\003'
								effectLevels[0][0] = 7;
								SkillStore.setSkillEnabled(7, false);
								SkillStore.bindKey(7, -1);
								break;

							case 4: // '\004'
								SkillStore.penalizeStat0(200);
								break;

							case 5: // '\005'
								SkillStore.penalizeStat4(15);
								break;

							case 6: // '\006'
								effectLevels[1][0] = 5;
								SkillStore.setSkillEnabled(5, true);
								SkillStore.bindKey(5, -1);
								break;

							case 7: // '\007'
								effectLevels[1][0] = 6;
								SkillStore.setSkillEnabled(6, false);
								SkillStore.bindKey(6, -1);
								break;

							case 9: // '\t'
								SkillStore.upgradeSkill(7, 15);
								break;
							}
						// Both slots of the row are cleared and then only the chosen one is set.
						// This keeps at most one learned skill per row.
						skillLevels[sellIndex << 1] = 0;
						skillLevels[(sellIndex << 1) + 1] = 0;
						skillLevels[(sellIndex << 1) + purchaseIndex] = 1;
						DialogUtil.reset(false);
						ItemData.spendGold(priceTable[sellIndex] * priceTable[sellIndex] * 10);
						animOffset = 0;
						DialogUtil.reset(false);
						break;

					case 2: // '\002'
						animOffset = 0;
						DialogUtil.reset(false);
						break;
					}
					break;

				case 1: // '\001'
					if(drawMessage("\u7B49\u7EA7\u4E0D\u8DB3", 0xff0000))
					{
						animOffset = 0;
						DialogUtil.reset(false);
					}
					break;

				case 5: // '\005'
					if(drawMessage("\u91D1\u5E01\u4E0D\u8DB3", 0xff0000))
					{
						animOffset = 0;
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
						animOffset = 0;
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
					itemList = ItemData.filter(ItemData.getItems(14, coinsSpent), 0, 2);
				// listResult holds the selected index, a busy flag, and the x and y where a popup
				// should open.
				int listResult[] = drawItemList(itemList, left + 20, top + 32, 135, 53, animOffset == 1);
				int selectedItem = -1;
				if(animOffset == 1 && itemList != null)
					selectedItem = listResult[0] < itemList.length ? itemList[listResult[0]] : -1;
				Image panelImage = Flags.images[4];
				Image iconImage = Flags.images[7];
				Image digitImage = gameUiImages[0];
				int centerX = left + width / 2;
				int panelHeight = height - 55 - 50 - 23 - 5 + 8;
				int panelWidth = width - 12;
				int panelY = top + height - 25;
				if(panelImage == null)
					drawIconRow(iconImage, digitImage, 1, selectedItem, centerX, panelY, panelWidth, panelHeight, 33);
				else
				{
					DrawUtil.drawImagePanel(screenGraphics, panelImage, centerX, panelY, panelWidth, panelHeight, 33);
					drawIconRow(iconImage, digitImage, 1, selectedItem, centerX, panelY - 10, panelWidth - 20, panelHeight - 20, 33);
				}
				// The menu takes input only in state 0, and only while the item list does not
				// report busy.
				int menuResult[] = drawListMenu(left + width / 2, top + 30 + 50, 17, animOffset == 0 && listResult[1] != 1);
				switch(animOffset)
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
								animOffset = 1;
								itemList = null;
								break;
							}
							animOffset = 6;
							break;

						case 1: // '\001'
							animOffset = 5;
							break;

						case 2: // '\002'
							animOffset = 4;
							break;

						// -2 from chooseFromList means the choice was cancelled.
						case -2: 
							cursorX2 = 0;
							cursorY2 = 0;
							animOffset = 1;
							DialogUtil.reset(false);
							break;
						}
					}
					break;

				case 2: // '\002'
					if(menuResult[1] != 1)
					{
						String allOptions[] = {
							"\u66F4\u6362", "\u5378\u4E0B", "\u67E5\u770B"
						};
						String options[];
						// Only a slot that has an equipped item offers the unequip and view
						// options.
						if(SkillStore.isEquipped(coinsSpent))
							options = (new String[] {
								"\u66F4\u6362", "\u5378\u4E0B", "\u67E5\u770B"
							});
						else
							options = (new String[] {
								"\u66F4\u6362"
							});
						int choice;
						if((choice = chooseFromList(options, menuResult[2], menuResult[3])) == 0)
						{
							animOffset = 1;
							itemList = null;
						} else
						if(choice == 1)
						{
							SkillStore.unequip(coinsSpent);
							animOffset = 0;
							itemList = null;
						} else
						if(choice == 2)
						{
							animOffset = 7;
							itemList = null;
						} else
						if(choice == -2)
						{
							DialogUtil.reset(false);
							cursorX2 = 0;
							cursorY2 = 0;
							escapedCount = 0;
							gridRow = 0;
							coinsEarned = 0;
							animOffset = 0;
							itemList = null;
						}
					}
					break;

				case 4: // '\004'
					int popupX = listResult[2];
					int popupY = listResult[3];
					if(drawPopupPanel(screenGraphics, itemList[listResult[0]], popupX, popupY, 8, 8))
					{
						cursorX2 = 0;
						cursorY2 = 0;
						animOffset = 1;
						DialogUtil.reset(false);
					}
					break;

				case 5: // '\005'
					switch(dialog.confirm((new StringBuffer("\u51FA\u552E\u53EF\u83B7\u5F97")).append(MagicData.formatNumber(ItemData.getSellPrice(itemList[listResult[0]]))).append("\u4E2A\u91D1\u5E01").toString(), "\u662F", "\u5426"))
					{
					case 1: // '\001'
						ItemData.sellItem(itemList[listResult[0]], 1);
						itemList = null;
						DialogUtil.reset(true);
						animOffset = 1;
						break;

					case 2: // '\002'
						animOffset = 1;
						DialogUtil.reset(true);
						break;
					}
					break;

				case 6: // '\006'
					if(drawMessage("\u7B49\u7EA7\u4E0D\u8DB3", 0xff0000))
						animOffset = 1;
					break;

				case 7: // '\007'
					int tipX = menuResult[2];
					int tipY = menuResult[3];
					// the tip size is measured once by drawing the text with an empty clip
					if(!autoFire)
					{
						screenGraphics.setClip(0, 0, 0, 0);
						int textSize[] = DialogUtil.drawWrappedText(screenGraphics, MagicData.buildDescription(SkillStore.getEquippedItem(coinsSpent), 1, true, true, SkillStore.getEquippedLevel(coinsSpent), SkillStore.getEquippedAttribute(coinsSpent), -1, true), 0xffffff, tipX + 5, (tipY + 5) - scrollOffset, screenWidth2 / 2 - 12, -1);
						autoFire = true;
						popupContentWidth = textSize[0] + 12;
						ammo = textSize[1] + 12;
						// The size is capped just under half the screen. For example, on a
						// 240-pixel-wide screen, a width of 150 becomes 112.
						if(popupContentWidth > screenWidth2 / 2)
							popupContentWidth = screenWidth2 / 2 - 8;
						if(ammo > screenHeight / 2)
							ammo = screenHeight / 2 - 8;
					}
					// corner is a bit set: bit 1 means the tip was flipped to the left of the
					// cursor, and bit 2 means it was flipped above it.
					int corner = 0;
					if(tipX + popupContentWidth > screenWidth2)
					{
						tipX -= popupContentWidth + 8;
						corner++;
					}
					if(tipY + ammo > screenHeight)
					{
						tipY -= ammo + 8;
						corner += 2;
					}
					if(drawScrollablePanel(screenGraphics, 0, tipX, tipY, popupContentWidth, ammo, corner))
					{
						cursorX2 = 0;
						cursorY2 = 0;
						animOffset = 2;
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
				int listResult[] = drawItemList(itemList, left + 20, top + 32, 135, 53, animOffset == 1);
				int selectedItem = -1;
				if(animOffset == 1 && itemList != null)
					selectedItem = listResult[0] < itemList.length ? itemList[listResult[0]] : -1;
				drawItemTip(Flags.images[4], selectedItem, left + width / 2, top + height - 25, width - 36, height - 32 - 50 - 23 - 5 - 20 + 20, animOffset != 5, 33);
				switch(animOffset)
				{
				// State 0 on this page lasts one frame. It always moves on to state 1, after
				// checking the back key.
				case 0: // '\0'
					animOffset = 1;
					if(isKeyPressed(0x10000))
						GameMenu.openScreen(0);
					DialogUtil.reset(false);
					break;

				case 1: // '\001'
					break;

				case 2: // '\002'
					animOffset = 1;
					DialogUtil.reset(false);
					break;

				case 4: // '\004'
					int popupX = listResult[2];
					int popupY = listResult[3];
					if(drawPopupPanel(screenGraphics, itemList[listResult[0]], popupX, popupY, 8, 8))
					{
						cursorX2 = 0;
						cursorY2 = 0;
						animOffset = 1;
						DialogUtil.reset(false);
					}
					break;

				case 5: // '\005'
					switch(dialog.confirm((new StringBuffer("\u51FA\u552E\u53EF\u83B7\u5F97")).append(MagicData.formatNumber(ItemData.getSellPrice(itemList[listResult[0]]))).append("\u4E2A\u91D1\u5E01").toString(), "\u662F", "\u5426"))
					{
					case 1: // '\001'
						ItemData.sellItem(itemList[listResult[0]], 1);
						itemList = null;
						DialogUtil.reset(true);
						animOffset = 1;
						break;

					case 2: // '\002'
						animOffset = 1;
						DialogUtil.reset(true);
						break;
					}
					break;

				case 10: // '\n'
					if(drawMessage("\u4F7F\u7528\u6210\u529F", 0x1da70f))
					{
						animOffset = 1;
						DialogUtil.reset(true);
					}
					break;

				case 6: // '\006'
					if(drawMessage("\u4E0D\u53EF\u4F7F\u7528", 0xff0000))
					{
						animOffset = 1;
						DialogUtil.reset(true);
					}
					break;

				case 8: // '\b'
					if(drawMessage("\u4F60\u7684\u84DD\u5DF2\u6EE1", 0xff0000))
					{
						animOffset = 1;
						DialogUtil.reset(true);
					}
					break;

				case 9: // '\t'
					if(drawMessage("\u4F60\u7684\u72B6\u6001\u5DF2\u6EE1", 0xff0000))
					{
						animOffset = 1;
						DialogUtil.reset(true);
					}
					break;

				case 7: // '\007'
					if(drawMessage("\u4F60\u7684\u8840\u5DF2\u6EE1", 0xff0000))
					{
						animOffset = 1;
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
								animOffset = 10;
								itemList = null;
								DialogUtil.reset(false);
							} else
							if(useResult == 1 || useResult == 2)
								;
							else
							if(useResult == 3)
							{
								animOffset = 7;
								DialogUtil.reset(false);
							} else
							if(useResult == 4)
							{
								animOffset = 8;
								DialogUtil.reset(false);
							} else
							if(useResult == 5)
							{
								animOffset = 9;
								DialogUtil.reset(false);
							} else
							if(useResult == 6)
							{
								animOffset = 6;
								DialogUtil.reset(false);
							} else
							{
								animOffset = 6;
								DialogUtil.reset(false);
							}
						} else
						if(choice == 1)
						{
							animOffset = 5;
							DialogUtil.reset(false);
						} else
						if(choice == 2)
						{
							animOffset = 4;
							DialogUtil.reset(false);
						} else
						if(choice == -2)
						{
							cursorX2 = 0;
							cursorY2 = 0;
							animOffset = 1;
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
				rightPanel.attributes[0] = itemShop.attributes[0];
				rightPanel.attributes[3] = itemShop.attributes[3];
				rightPanel.state = itemShop.state;
				rightPanel.timer = itemShop.timer;
				rightPanel.action = itemShop.action;
				rightPanel.direction = itemShop.direction;
				rightPanel.currentFrame = rightPanel.sprite.getFrame(rightPanel.action, rightPanel.direction);
				itemShop.sprite.draw(left + width / 2, top + 90 - 5, itemShop.attributes[0], itemShop.attributes[1], itemShop.currentFrame);
				rightPanel.sprite.draw(left + width / 2, top + 90 - 5, rightPanel.attributes[0], rightPanel.attributes[1], rightPanel.currentFrame);
				// Only itemShop is advanced. rightPanel picks up the new pose by copying it on the
				// next frame.
				itemShop.update(false);
				DrawUtil.drawImagePanel(screenGraphics, Flags.images[4], left + width / 2, top + height - 25, width - 18, height - 42 - 50 - 23 - 5 + 10, 33);
				drawIconRow(Flags.images[7], gameUiImages[0], 0, -1, left + width / 2, top + height - 25 - 10, width - 18 - 16, height - 42 - 50 - 23 - 5 - 20 + 10, 33);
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

}
