/*
 * Runs a shop of purchasable items and applies each item's reward. The current stage number
 * indexes the three text tables, the background-mode table and the reward switch, so all of them
 * assume 0..6. updateShop runs once a frame: while the shop is visible it draws the menu and turns
 * keys into moving the cursor, leaving, or setStage; otherwise, on screen state 7, it may top up
 * HP and MP. runStageAction grants what the current stage stands for. All state is static and
 * shared with GameScreen, GameMenu and SkillStore.
 */
package main;

import unnamed.ItemData;
import unnamed.Chance;
import unnamed.DialogUtil;
import unnamed.DrawUtil;
import unnamed.DrawUtil2;
import unnamed.MagicData;
import unnamed.SkillStore;
import unnamed.TextUtil;
import unnamed.TileMap;

public final class StageManager {

	/**
	 * Current item number, 0..6; it indexes every per-stage table in this class.
	 */
	static int stage = 0;

	/**
	 * Cursor row in the shop list, 0..4, wrapping at both ends.
	 */
	static int shopIndex = 0;
	
	static int hintIndex = 0;
	
	/**
	 * While positive, each updateShop call on screen state 7 counts it down and refills player 0's
	 * HP to its maximum.
	 */
	private static int cooldown = 0;

	static boolean skillOpen = false;

	/**
	 * While true, updateShop on screen state 7 keeps player 0's MP at its maximum.
	 */
	static boolean refillPending = false;

	static boolean bossDefeated = false;
	
	public static int phase = 0;

	/**
	 * Set to 1 by the stage 4 and stage 6 rewards.
	 */
	public static int actionDone = 0;

	/**
	 * When false, setStage and updateShop do nothing.
	 */
	public static boolean enabled = true;

	private static boolean shopVisible = false;

	public static boolean skillUsed = false;

	static int[] signs = {1, -1, -1, -1, 1};

	/**
	 * Billing-screen kind (BackgroundRenderer.setMode) of each stage 0..6; a story command drops a
	 * kind-0 request at once.
	 */
	static int[] moveDirections = {0, 1, 3, 2, 1, 1, 1};
	
	/**
	 * Headline text of each item; the array is rebuilt on every call.
	 */
	public static String getHintText() {
		String[] hintTexts = {
				"水果忍者大跳跃，在畅快淋漓的跑酷中感受忍者和水果的激情碰撞吧！",
				"原地复活并且释放一次大范围攻击！",
				"喜从天降，立刻获得18888金币！",
				"获得两种主动技能各50个！",
				"立即开启双倍金钱，奖励金钱加倍！",
				"立刻获得一套极品装备！",
				"立即开启双倍经验和金钱！"
		};
		// stage picks the entry, one for each stage 0..6.
		return hintTexts[stage];
	}
	
	/**
	 * Only the stage 0 entry carries text.
	 */
	public static String getInfoText() {
		String[] infoTexts = {
				"水果忍者大跳跃，在畅快淋漓的跑酷中感受忍者和水果的激情碰撞吧！",
				"",
				"",
				"",
				"",
				"",
				""
		};
		return infoTexts[stage];
	}
	
	/**
	 * Stage 0 has no tip text; the others complete a sentence about the reward.
	 */
	public static String getTipText() {
		String[] tipTexts = {
				"",
				"即可原地复活并且释放一次大范围攻击！",
				"即可获得18888金币。",
				"即可两种主动技能各50个",
				"即可开启双倍金钱，奖励金钱加倍！",
				"即可获得一套极品装备。",
				"即可开启双倍经验和金钱！"
		};
		return tipTexts[stage];
	}
	
	public static void setShopVisible(boolean visible) {
		shopVisible = visible;
	}
	
	/**
	 * Ignored while disabled; otherwise the stage must be 0..6 or the mode lookup throws.
	 */
	public static void setStage(int stage2) {
		if (!enabled) {
			return;
		}
		stage = stage2;
		// Stages 0..6 are mapped, one for each paid item.
		BackgroundRenderer.setMode(moveDirections[stage]);
	}

	/**
	 * Returns true when it took over the frame, meaning the shop was drawn or Player2 was just
	 * activated, and false otherwise.
	 */
	public static boolean updateShop() {
		if (!enabled) {
			return false;
		}
		if (SaveManager.initialized) {
			GameScreen.tradeVisible = enabled;
		} else {
			GameScreen.tradeVisible = false;
		}
		if (shopVisible) {
			DrawUtil2.fillScreen(GameScreen.screenGraphics, 0x83048);
			String title = "商城";
			// Row 0 is the title bar's padding (x, y); rows 1..3 are the insets of its nested
			// frame layers.
			int[][] titleInsets = {
					{25, 7},
					{1, 1},
					{6, 3},
					{1, 1}
			};
			// Row 0 holds the body's side margin and how far it rises under the title bar; rows
			// 1..3 are per-layer insets.
			int[][] bodyInsets = {
					{6, 15},
					{1, 1},
					{6, 6},
					{1, 1}
			};
			// Anchor 17 is HCENTER|TOP, so x is the centre line. Each following layer shrinks by
			// twice its inset, forming a framed border: with a 20-pixel line height the outer
			// layer starts at y 20+14-15 = 19 and is 348 wide and 621 tall.
			DrawUtil.fillRect(GameScreen.screenGraphics, GameMenu.screenWidth / 2, TextUtil.getLineHeight() + (titleInsets[0][1] << 1) - bodyInsets[0][1],
					GameMenu.screenWidth - (bodyInsets[0][0] << 1), GameMenu.screenHeight - (TextUtil.getLineHeight() + (titleInsets[0][1] << 1) - bodyInsets[0][1]), 0, 17);
			DrawUtil.fillRect(GameScreen.screenGraphics, GameMenu.screenWidth / 2, TextUtil.getLineHeight() + (titleInsets[0][1] << 1) - bodyInsets[0][1] + bodyInsets[1][1],
					GameMenu.screenWidth - (bodyInsets[0][0] << 1) - (bodyInsets[1][0] << 1), GameMenu.screenHeight - (TextUtil.getLineHeight() + (titleInsets[0][1] << 1) - bodyInsets[0][1]) - (bodyInsets[1][1] << 1), 2264038, 17);
			DrawUtil.fillRect(GameScreen.screenGraphics, GameMenu.screenWidth / 2, TextUtil.getLineHeight() + (titleInsets[0][1] << 1) - bodyInsets[0][1] + bodyInsets[1][1] + bodyInsets[2][1],
					GameMenu.screenWidth - (bodyInsets[0][0] << 1) - (bodyInsets[1][0] << 1) - (bodyInsets[2][0] << 1), GameMenu.screenHeight - (TextUtil.getLineHeight() + (titleInsets[0][1] << 1) - bodyInsets[0][1]) - (bodyInsets[1][1] << 1) - (bodyInsets[2][1] << 1), 12537618, 17);
			DrawUtil.fillRect(GameScreen.screenGraphics, GameMenu.screenWidth / 2, TextUtil.getLineHeight() + (titleInsets[0][1] << 1) - bodyInsets[0][1] + bodyInsets[1][1] + bodyInsets[2][1] + bodyInsets[3][1],
					GameMenu.screenWidth - (bodyInsets[0][0] << 1) - (bodyInsets[1][0] << 1) - (bodyInsets[2][0] << 1) - (bodyInsets[3][0] << 1), GameMenu.screenHeight - (TextUtil.getLineHeight() + (titleInsets[0][1] << 1) - bodyInsets[0][1]) - (bodyInsets[1][1] << 1) - (bodyInsets[2][1] << 1) - (bodyInsets[3][1] << 1), 16444380, 17);
			// The title bar is drawn after the body so it lies on top; it is the title width plus
			// 50 wide and the line height plus 14 tall.
			DrawUtil.fillRect(GameScreen.screenGraphics, GameMenu.screenWidth / 2, 0, TextUtil.stringWidth(title) + (titleInsets[0][0] << 1), TextUtil.getLineHeight() + (titleInsets[0][1] << 1), 0, 17);
			DrawUtil.fillRect(GameScreen.screenGraphics, GameMenu.screenWidth / 2, 0 + titleInsets[1][1], TextUtil.stringWidth(title) + (titleInsets[0][0] << 1) - (titleInsets[1][0] << 1), TextUtil.getLineHeight() + (titleInsets[0][1] << 1) - (titleInsets[1][0] << 1), 2264038, 17);
			DrawUtil.fillRect(GameScreen.screenGraphics, GameMenu.screenWidth / 2, 0 + titleInsets[1][1] + titleInsets[2][1], TextUtil.stringWidth(title) + (titleInsets[0][0] << 1) - (titleInsets[1][0] << 1) - (titleInsets[2][0] << 1), TextUtil.getLineHeight() + (titleInsets[0][1] << 1) - (titleInsets[1][1] << 1) - (titleInsets[2][1] << 1), 13679833, 17);
			DrawUtil.fillRect(GameScreen.screenGraphics, GameMenu.screenWidth / 2, 0 + titleInsets[1][1] + titleInsets[2][1] + titleInsets[3][1], TextUtil.stringWidth(title) + (titleInsets[0][0] << 1) - (titleInsets[1][0] << 1) - (titleInsets[2][0] << 1) - (titleInsets[3][0] << 1), TextUtil.getLineHeight() + (titleInsets[0][1] << 1) - (titleInsets[1][1] << 1) - (titleInsets[2][1] << 1) - (titleInsets[3][1] << 1), 6635373, 17);
			DrawUtil.drawOutlinedString(GameScreen.screenGraphics, title, GameMenu.screenWidth / 2, 6, 16316664, 394758, 17);
			String[] opts = {
					"购买金币", "优惠大礼包", "无限魔力", "极品套装", "双倍经验金钱"
			};
			GameMenu.chooseFromList(opts, shopIndex);
			// Anchors 20 (TOP|LEFT) and 24 (TOP|RIGHT) pin the two soft-key plates to the bottom
			// corners.
			DrawUtil.fillRect(GameScreen.screenGraphics, 0, GameMenu.screenHeight - TextUtil.getLineHeight() - 6, TextUtil.stringWidth("确定") + 14, TextUtil.getLineHeight() + 6, 0, 20);
			DrawUtil.fillRect(GameScreen.screenGraphics, GameMenu.screenWidth, GameMenu.screenHeight - TextUtil.getLineHeight() - 6, TextUtil.stringWidth("返回") + 14, TextUtil.getLineHeight() + 6, 0, 24);
			DialogUtil.drawSoftKeys(GameScreen.screenGraphics, "确定", "返回");
			// Leaving resets the cursor to the first item and hides the shop.
			if (GameMenu.isKeyPressed(0x10000)) {
				GameMenu.clearCachedLayout();
				DialogUtil.setEnabled(false);
				shopIndex = 0;
				shopVisible = false;
			} else if (GameMenu.isKeyPressed(0xC020)) {
				// Items 0..4 select stages 2..6.
				setStage(shopIndex + 2);
			} else if (GameMenu.isKeyPressed(0x1414)) {
				// Moving up from the first item wraps to the last.
				shopIndex--;
				if (shopIndex < 0) {
					shopIndex = opts.length - 1;
				}
			} else if (GameMenu.isKeyPressed(0x2940)) {
				shopIndex++;
				if (shopIndex > opts.length - 1) {
					shopIndex = 0;
				}
			}
			return true;
		}
		// Outside the shop, only screen state 7 gets HP and MP upkeep.
		if (GameScreen.screenState == 7) {
			if (cooldown > 0) {
				cooldown--;
				if (cooldown < 0) {
					cooldown = 0;
				}
				if (SkillStore.clampHp(0) < SkillStore.getMaxHp(0, -1)) {
					SkillStore.setHp(0, SkillStore.getMaxHp(0, -1));
				}
			}
			if (refillPending) {
				if (SkillStore.clampMp(0) < SkillStore.getMaxMp(0)) {
					SkillStore.setMp(0, SkillStore.getMaxMp(0));
				}
			}
			// Before SaveManager is initialized, HP cannot drop below a quarter of its maximum:
			// with 400 max HP it is held at 100.
			if (!SaveManager.initialized) {
				if (SkillStore.clampHp(0) < SkillStore.getMaxHp(0, -1) / 4) {
					SkillStore.setHp(0, SkillStore.getMaxHp(0, -1) / 4);
				}
			} else if (!Player2.active) {
				setStage(1);
				Player2.active = true;
				return true;
			}
			return false;
		}
		return false;
	}

	/**
	 * Applies the reward for the current stage; a stage outside 0..6 does nothing.
	 */
	public static void runStageAction() {
		switch (stage) {
		case 0:
			// Stage 0 only flags SaveManager as initialized, which lets updateShop show trading
			// and lifts the HP floor.
			SaveManager.initialized = true;
			return;
		case 1:
			// Stage 1 puts actor 0 into state 39 and gives it an upward speed.
			Actor2 actor = GameScreen.actors[0];
			Actor2.fire();
			actor.changeState(39, 0);
			// The upward speed is twice speedY shifted left 8, which looks like 8-bit fixed
			// point: speedY 4 gives -2048.
			actor.velY = -TileMap.speedY << 1 << 8;
			break;
		case 2:
			// The money is saved to the selected slot at once.
			ItemData.addMoney(18888);
			SaveManager.saveMoney(GameMenu.selectedSlot);
			break;
		case 3:
			// Both skill counters get 50 more uses and are saved, and then a dialog asks whether
			// to use a skill.
			SkillStore.setUses(0, SkillStore.getUses(0) + 50);
			SkillStore.setUses(1, SkillStore.getUses(1) + 50);
			SkillStore.saveSkills(GameMenu.selectedSlot);
			skillUsed = true;
			DialogUtil.setEnabled(true);
			GameMenu.showMessage("是否使用技能");
			break;
		case 4:
			actionDone = 1;
			break;
		case 5:
			// For each of four slots, finds the highest level not above player 0's level, collects
			// every entry of that slot at that level, and creates one item scaled from that level.
			for (int i = 0; i < 4; i++) {
				int maxRank = -1;
				int i3 = 0;
				//找到最大等级 
				while (i3 < MagicData.getCount()) {
					if (MagicData.getSlot(i3) == i) {
						// Levels above the player's own level are skipped; maxRank stays -1 when
						// none fit.
						if (maxRank < MagicData.getLevels(i3)[0]) {
							if (MagicData.getLevels(i3)[0] <= SkillStore.getLevel(0)) {
								maxRank = MagicData.getLevels(i3)[0];
							}
						}
					}
					i3++;
					
				}
				int[] indexes = null;
				int i2 = 0;
				while (i2 < MagicData.getCount()) {
					//同一类型相同等级
					if (MagicData.getSlot(i2) == i) { 
						if (maxRank == MagicData.getLevels(i2)[0]) {
							// indexes grows by one element per match, copying the old array.
							if (indexes == null) {
								indexes = new int[1];
								indexes[0] = i2;
							} else {
								int[] indexes1 = new int[indexes.length + 1];
								System.arraycopy(indexes, 0, indexes1, 0, indexes.length);
								indexes1[indexes1.length - 1] = i2;
								indexes = indexes1;
							}
						}
					}
					i2++;
				}
				// Item stats derive from maxRank: at rank 6 the base is 48, value 2 is 30, value 3
				// is 3, value 4 is 4 and value 6 is 6.
				int itemIndex = ItemData.create(1, maxRank << 3);
				ItemData.setValue(itemIndex, 2, maxRank * 5);
				ItemData.setValue(itemIndex, 3, maxRank / 3 + 1);
				ItemData.setValue(itemIndex, 4, maxRank / 2 + 1);
				ItemData.setValue(itemIndex, 5, 1);
				ItemData.setValue(itemIndex, 6, maxRank);
				// One matching entry is picked at random; indexes stays null when nothing matched,
				// so each slot needs at least one match.
				ItemData.put(1000, indexes[Chance.nextInt(indexes.length)], 1, 0, 1, -1, itemIndex);
			}
			// All four items are saved together after the loop.
			ItemData.saveItems(GameMenu.selectedSlot);
			break;
		case 6:
			// Stage 6 sets phase and actionDone to 1 and flags bossDefeated.
			phase = 1;
			actionDone = 1;
			bossDefeated = true;
			break;
		}
	}

	/**
	 * Turns the dialog off; only stage 0 needs extra work, which is reloading the gate images.
	 */
	public static void resetStage() {
		DialogUtil.setEnabled(false);
		switch (stage) {
		case 0:
			GameMenu.loadGateImages();
			break;
		}
	}
}
