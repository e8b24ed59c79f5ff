package main;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.Achievements;
import unnamed.Map;
import unnamed.EquipItems;
import unnamed.ResourceLoader;
import unnamed.PointerHandler;
import unnamed.TileMap;
import unnamed.Transitions;
import unnamed.SkillStore;
import unnamed.TextUtil;

public final class GameMenu extends GameScreen {
	public static int screenWidth;
	public static int screenWidth2;
	public static int screenHeight;
	public static EffectLayer effectLayer;
	public static DialogBox dialog;
	private static Image[] splashImages;
	static boolean dirty;
	private static int saveCheckpoint;
	public static int mouseX;
	public static boolean soundOn;
	private static MenuButton pendingPanel;
	private static int fadeTimer;
	private static boolean infoPanelOpen;
	public static boolean flagM;
	private static int[][] dropItems;
	static int flashTicks;
	static boolean battleMode;
	public static int animOffset;
	private static int[] rewardTable;
	private static int[] bonusTable;
	private static int goldTotal;
	private static int bonusTotal;
	private static int scrollOffset;
	static int lastEvent;
	public static boolean isReady;
	private Image aboutImage;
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
	public static boolean debugFlag;
	public static int countO;
	static boolean flagP;
	private int animTick3;
	public static boolean flagQ;
	private static byte levelUpWidth;
	private static byte levelUpStep;
	private static int levelUpOffset;
	private static Vector effectList3;
	private static int aboutState;

	/**
	 * Key mask 65536 leaves the page. Otherwise each frame draws the page chosen by dropChance: 2
	 * is settings, 4 is about, 3 is help.
	 */
	private void drawInfoPanel() {
		if((GameScreen.keyStates & 65536) != 0) {
			if(!bubbleVisible) {
				GameScreen.gameState = 5;
			} else {
				aboutState = 1;
				GameScreen.gameState = 33;
				GameScreen.stateTimer = 0;
			}

			// The image is dropped on exit so the next visit reloads it. Achievements images are
			// released along with it.
			aboutImage = null;
			Achievements.releaseImages();
			unnamed.DrawUtil2.resetEffects(GameScreen.screenGraphics, 0);
		} else {
			if(aboutImage == null) {
				// The frame that loads the image draws nothing. Pages start rendering on the
				// following frame.
				aboutImage = ResourceLoader.loadImage("/UI/about.png");
			} else if(dropChance == 2) {
				unnamed.DrawUtil.drawImage(GameScreen.screenGraphics, aboutImage, 0, 0, 0);
				// Shift binds looser than minus, so this is (30 - fontHeight) / 2. With a 16 px
				// font the title sits at y = 7, centred in a 30 px bar.
				Achievements.drawOutlinedText(GameScreen.screenGraphics, "游戏设置", -1, 30 - TextUtil.getFontHeight() >> 1, 15597476, 6895442, 20);
				String soundText = !GameScreen.soundEnabled ? "游戏声音：关闭" : "游戏声音：开启";
				// (width - textWidth) >> 1 centres the line horizontally. The line sits at half
				// the screen height.
				Achievements.drawOutlinedText(GameScreen.screenGraphics, soundText, screenWidth2 - TextUtil.stringWidth(soundText) >> 1, screenHeight >> 1, 0, 16777215, 20);
				Achievements.drawSoftKeys(GameScreen.screenGraphics, "更改", "返回");
				if(isKeyPressed(49184)) {
					// Toggles on every press of the mask, then plays a sound.
					GameScreen.soundEnabled = !GameScreen.soundEnabled;
					playStateSound(0);
				}
			} else if(dropChance == 4) {
				String[] lines;
				switch(GameScreen.channelType) {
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

				Achievements.drawTextPage(GameScreen.screenGraphics, lines, screenWidth2 / 2, 39, screenHeight, aboutImage, null);
				Achievements.drawOutlinedText(GameScreen.screenGraphics, "游戏关于", -1, 30 - TextUtil.getFontHeight() >> 1, 15597476, 6895442, 20);
				if(isKeyPressed(5140)) {
					Achievements.scrollUp();
				}

				if(isKeyPressed(10560)) {
					Achievements.scrollDown();
					return;
				}
			} else if(dropChance == 3) {
				String[] lines = new String[]{"<操作帮助>", "", "触摸屏幕=跳跃", "跳跃过程中触摸屏幕", "=回跳", "触摸下方旋风图标（左图标）", "=无敌分身斩", "触摸下方球型图标（右图标）", "=保护罩", "触摸左软键", "=商城", "触摸右软键", "=技能商店"};
				Achievements.drawTextPage(GameScreen.screenGraphics, lines, screenWidth2 / 2, 39, screenHeight, aboutImage, null);
				Achievements.drawOutlinedText(GameScreen.screenGraphics, "游戏帮助", -1, 30 - TextUtil.getFontHeight() >> 1, 15597476, 6895442, 20);
				if(isKeyPressed(5140)) {
					Achievements.scrollUp();
				}

				if(isKeyPressed(10560)) {
					Achievements.scrollDown();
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
			rewardTable = EquipItems.findItems(18, 1);
			if(rewardTable == null) {
				goldTotal = 0;
			} else {
				for(int index = 0; index < rewardTable.length; ++index) {
					goldTotal = 0;
				}

				// sum the counts, then replace each entry by its item id
				for(int index = 0; index < rewardTable.length; ++index) {
					goldTotal += EquipItems.getCount(rewardTable[index]);
					rewardTable[index] = EquipItems.getItemId(rewardTable[index]);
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
			bonusTable = EquipItems.findItems(19, 1);
			if(bonusTable == null) {
				bonusTotal = 0;
			} else {
				for(int index = 0; index < bonusTable.length; ++index) {
					bonusTotal = 0;
				}

				for(int index = 0; index < bonusTable.length; ++index) {
					bonusTotal += EquipItems.getCount(bonusTable[index]);
					bonusTable[index] = EquipItems.getItemId(bonusTable[index]);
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
			GameScreen.screenGraphics.setClip(-20, 0, screenWidth2 + 40, screenHeight);
			GameScreen.screenGraphics.setColor(0);
			// With fadeFull, the bars grow to animFrame2. Otherwise each bar has height fadeTarget
			// - animFrame2, which shrinks as animFrame2 rises.
			if(fadeFull) {
				GameScreen.screenGraphics.fillRect(-20, 0, screenWidth2 + 40, animFrame2);
				GameScreen.screenGraphics.fillRect(-20, screenHeight - animFrame2, screenWidth2 + 40, animFrame2);
			} else {
				GameScreen.screenGraphics.fillRect(-20, 0, screenWidth2 + 20, fadeTarget - animFrame2);
				GameScreen.screenGraphics.fillRect(-20, screenHeight - (fadeTarget - animFrame2), screenWidth2 + 40, fadeTarget - animFrame2);
			}

			// Example with fadeTarget 40: animFrame2 runs 5, 10, ... 45. At 45 it is clamped back
			// to 40 and the fade is marked done.
			if(!fadeDone && (animFrame2 += 5) > fadeTarget) {
				fadeDone = true;
				animFrame2 = fadeTarget;
			}
		}
	}

	/**
	 * Shows a yes/no prompt that render() answers on later frames.
	 */
	public static void showMessage(String msg) {
		dialogOpen2 = true;
		Achievements.setModal(true);
		title = msg;
	}

	public static void clearMessage() {
		dialogOpen2 = false;
		dialogResult = 0;
		Achievements.setModal(true);
		title = null;
	}

	/**
	 * The branches are exclusive and checked in this order. Only the first true state is drawn
	 * each frame.
	 */
	private void render() {
		if(GameScreen.loaded) {
			// Bumping mouseX past saveCheckpoint makes this save run once per checkpoint, not
			// every frame.
			if(saveCheckpoint == mouseX) {
				++mouseX;
				SaveManager.save();
			}

			unloadAll(true);

			// Indices 1 to 4 are filled, so splashImages needs at least 5 slots.
			for(int index = 1; index <= 4; ++index) {
				splashImages[index] = ResourceLoader.loadImage("/UI/splash" + index + ".png");
			}

			GameScreen.sceneMode = 5;
			GameScreen.sceneStep = 1;
		} else if(dialogOpen2) {
			TileMap.draw(GameScreen.cameraX, GameScreen.cameraY, GameScreen.screenGraphics);
			effectLayer.draw();
			drawFadeBars();
			dialogResult = dialog.confirm(title, "是", "否");
			if(dialogResult != 0) {
				// countO of -1 means no event is tied to the prompt. Any answer still closes it.
				if(countO >= 0) {
					if(dialogResult == 1) {
						// Both answers set column 7 to 99 on the event. Yes runs the script in
						// column 2, no runs the one in column 3.
						GameScreen.events[countO][7] = 99;
						StoryScript.runScript(GameScreen.events[countO][2], true);
						clearMessage();
						countO = -1;
						dialogOpen2 = false;
					} else if(dialogResult == 2) {
						GameScreen.events[countO][7] = 99;
						StoryScript.runScript(GameScreen.events[countO][3], true);
						clearMessage();
						countO = -1;
					}
				}

				dialogOpen2 = false;
			}
		} else if(active) {
			switch(cheatLevel) {
				case 0:
					if(unnamed.DrawUtil2.playTransition(GameScreen.screenGraphics, true, 2, 1)) {
						active = false;
						StoryScript.update();
					}
					break;
				case 1:
					active = false;
					StoryScript.update();
					break;
				default:
					break;
			}

			drawFadeBars();
		} else if(GameScreen.shopOpen) {
			TileMap.draw(GameScreen.cameraX, GameScreen.cameraY, GameScreen.screenGraphics);
			effectLayer.draw();
			unnamed.DrawUtil2.drawOverlay(GameScreen.screenGraphics);
			drawFadeBars();
			drawShopScreen();
		} else if(dialogOpen) {
			TileMap.draw(GameScreen.cameraX, GameScreen.cameraY, GameScreen.screenGraphics);
			effectLayer.draw();
			unnamed.DrawUtil2.drawOverlay(GameScreen.screenGraphics);
			drawFadeBars();
			if(Achievements.drawMessageBox(GameScreen.screenGraphics, " ", 5, screenHeight / 2 - 64, screenWidth2 - 10, 128, 0, 16777215)) {
				dialogOpen = false;
			}
		} else if(battleMode) {
			TileMap.draw(GameScreen.cameraX, GameScreen.cameraY, GameScreen.screenGraphics);
			effectLayer.draw();
			unnamed.DrawUtil2.drawOverlay(GameScreen.screenGraphics);
			drawFadeBars();
			drawHintDialog();
		} else if(dirty) {
			TileMap.draw(GameScreen.cameraX, GameScreen.cameraY, GameScreen.screenGraphics);
			effectLayer.draw();
			unnamed.DrawUtil2.drawOverlay(GameScreen.screenGraphics);
			drawFadeBars();
			updateNumber();
			drawIndicators();
		} else {
			SkillStore.tickBuffs();

			StoryScript.update();

			effectLayer.update(true);
			TileMap.draw(GameScreen.cameraX, GameScreen.cameraY, GameScreen.screenGraphics);
			dialog.update();
			dialog.draw();
			Graphics effectGraphics = GameScreen.screenGraphics;

			// each row: [active, x, y, dx, dy, size, color, ...]; circles shrink by one each frame
			for(int group = effectList3.size() - 1; group >= 0; --group) {
				for(int row = 0; row < effectRows(group).length; ++row) {
					if(effectRows(group)[row][0] == 1) {
						effectGraphics.setColor(effectRows(group)[row][6]);
						effectGraphics.setClip(effectRows(group)[row][1] - GameScreen.cameraX, effectRows(group)[row][2] - GameScreen.cameraY, effectRows(group)[row][5], effectRows(group)[row][5]);
						effectGraphics.fillArc(effectRows(group)[row][1] - GameScreen.cameraX, effectRows(group)[row][2] - GameScreen.cameraY, effectRows(group)[row][5], effectRows(group)[row][5], 0, 360);
						setEffectField(group, row, 1, effectRows(group)[row][1] - effectRows(group)[row][3]);
						setEffectField(group, row, 2, effectRows(group)[row][2] - effectRows(group)[row][4]);
						setEffectField(group, row, 5, effectRows(group)[row][5] - 1);
						if(effectRows(group)[row][5] <= 0) {
							setEffectField(group, row, 0, 0);
						}
					}
				}
			}

			effectLayer.draw();
			// Map, HUD and effects below are drawn only in state 7.
			if(GameScreen.gameState == 7) {
				if(flagQ) {
					// level-up beam: narrowing light column, then the rising label
					Actor2 player = GameScreen.actors[0];
					// Step 0 waits one frame. Step 1 draws once. Step 2 repeats until the width is
					// used up. The last step only raises the label.
					if(levelUpStep == 0) {
						++levelUpStep;
					} else if(levelUpStep == 1) {
						GameScreen.screenGraphics.setClip(0, 0, screenWidth2, screenHeight);
						GameScreen.screenGraphics.setColor(16306264);
						// posX and getPosY are shifted right by 8, which drops their low 8 bits to
						// give pixels before subtracting the camera.
						GameScreen.screenGraphics.fillRect((player.posX >> 8) - GameScreen.cameraX - levelUpWidth / 2 - 4, 0, levelUpWidth + 8, (player.getPosY() >> 8) - GameScreen.cameraY + 10);
						GameScreen.screenGraphics.setColor(16316664);
						GameScreen.screenGraphics.fillRect((player.posX >> 8) - GameScreen.cameraX - levelUpWidth / 2, 0, levelUpWidth, (player.getPosY() >> 8) - GameScreen.cameraY + 10);
						++levelUpStep;
						// Starting at 50, the width goes 40 after step 1, then 30, 20, 10, 0 in
						// step 2. At 0 it is reset to 50 for the next level-up.
						levelUpWidth -= 10;
					} else if(levelUpStep == 2) {
						GameScreen.screenGraphics.setClip(0, 0, screenWidth2, screenHeight);
						GameScreen.screenGraphics.setColor(16306264);
						GameScreen.screenGraphics.fillRect((player.posX >> 8) - GameScreen.cameraX - levelUpWidth / 2 - 4, 0, levelUpWidth + 8, (player.getPosY() >> 8) - GameScreen.cameraY + 10);
						GameScreen.screenGraphics.setColor(16316664);
						GameScreen.screenGraphics.fillRect((player.posX >> 8) - GameScreen.cameraX - levelUpWidth / 2, 0, levelUpWidth, (player.getPosY() >> 8) - GameScreen.cameraY + 10);
						Achievements.drawOutlinedText(GameScreen.screenGraphics, "升级", (player.posX >> 8) - GameScreen.cameraX - 10, (player.getPosY() >> 8) - GameScreen.cameraY - 9 - 33 - levelUpOffset, 15853841, 14618892, 0);
						levelUpOffset += 10;
						levelUpWidth -= 10;
						if(levelUpWidth <= 0) {
							++levelUpStep;
							levelUpWidth = 50;
						}
					} else {
						Achievements.drawOutlinedText(GameScreen.screenGraphics, "升级", (player.posX >> 8) - GameScreen.cameraX - 10, (player.getPosY() >> 8) - GameScreen.cameraY - 9 - 33 - levelUpOffset, 15853841, 14618892, 0);
						levelUpOffset += 10;
						// The label climbs 10 px per frame. It stops once it has risen a full
						// screen height, and all beam state is reset.
						if(levelUpOffset >= screenHeight) {
							flagQ = false;
							levelUpWidth = 50;
							levelUpStep = 0;
							levelUpOffset = 0;
						}
					}
				}

				// drop rows: [type, amount, x, y, phase, counter]; they rise, pause, then fly to the top-left corner
				if(dropItems != null) {
					GameScreen.screenGraphics.setClip(0, 0, screenWidth2, screenHeight);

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
									EquipItems.addGold((PlayerStatus.level + 1) * dropItems[index][1]);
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
									EquipItems.addItem(43, 1, 0, dropItems[index][1]);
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
									EquipItems.addItem(43, 1, 0, dropItems[index][1]);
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
				updateNumber();
				drawFloatTexts();
				if(debugFlag) {
					GameScreen.screenGraphics.setClip(0, 0, screenWidth2, screenHeight);
					unnamed.DrawUtil.drawText(GameScreen.screenGraphics, "场景已解锁", screenWidth2 / 2, 10, 16777215, 17);
					animTick3 = (animTick3 + 1) % 12;
				}

				drawHud();
				drawBanner(0, 50);

				StoryScript.draw();
				Graphics panelGraphics = GameScreen.screenGraphics;

				if(infoPanelOpen) {
					panelGraphics.setClip(0, 0, screenWidth2, screenHeight);
					Transitions.fillColorRect(panelGraphics, 0, 0, screenWidth2, screenHeight, -2013265920);
					// The panel is built on the first frame it is open. Drawing and input start on
					// the next frame.
					if(pendingPanel == null) {
						MenuButton panel = new MenuButton();
						pendingPanel = panel;
						panel.reset();
						panel.spriteIndex = 67;
						// The sprite is loaded on demand before the panel takes a reference to it.
						if(!GameScreen.sprites[panel.spriteIndex].loaded) {
							GameScreen.sprites[panel.spriteIndex].load();
						}

						panel.sprite = GameScreen.sprites[panel.spriteIndex];
						panel.frame = 0;
						panel.flags[0] = false;
						panel.height = screenHeight;
						panel.setFrame(panel.frame, true);
					} else {
						pendingPanel.draw(screenWidth2 / 2 + 40, 130);
						if(pendingPanel.frame == 1 && pendingPanel.finished) {
							pendingPanel.setFrame(0, true);
						}

						int textWidth = screenWidth2 - 100;
						panelGraphics.setColor(0);
						panelGraphics.setClip(85, 155, textWidth - 12, 90);
						int[] textBounds = Achievements.drawWrappedText(panelGraphics, EquipItems.getDescription(fadeTimer), 16777215, 85, 155 - scrollOffset, textWidth - 12, -1);
						Achievements.resetClip();
						panelGraphics.setClip(0, 0, screenWidth2, screenHeight);
						panelGraphics.setColor(0);
						TextUtil.drawString(panelGraphics, "返回", screenWidth2, screenHeight, 40);
						panelGraphics.setColor(16777215);
						TextUtil.drawString(panelGraphics, "返回", screenWidth2 - 1, screenHeight - 1, 40);
						// The text scrolls 5 px per frame. Past the bottom bound returned by
						// drawWrappedText, it restarts 100 px below the top of the box.
						scrollOffset += 5;
						if(scrollOffset > textBounds[2]) {
							scrollOffset = -100;
						}

						if(isUpPressed(false)) {
							scrollOffset += 10;
						} else if(isKeyPressed(65536) || PointerHandler.isTouched(screenWidth2 - 100, screenHeight - 60, 100, 60)) {
							GameScreen.events[lastEvent][7] = 99;
							fadeTimer = 0;
							pendingPanel = null;
							scrollOffset = 0;
							infoPanelOpen = false;
							Achievements.setModal(false);
						}
					}
				}

				drawNeedArrowsPopup(GameScreen.screenGraphics, screenWidth2 / 2, 50);
				Actor2 hero = GameScreen.actors[0];
				// Defeat is handled only while the hero's status is 0, not on every frame at zero
				// hp.
				if(hero.getHp() <= 0 && hero.status == 0) {
					onPlayerDefeated();
				}
			}
		}
	}

}
