package main;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.BallLayer;
import unnamed.DialogUtil;
import unnamed.DrawUtil;
import unnamed.DrawUtil2;
import unnamed.Flags;
import unnamed.ImageLoader;
import unnamed.ItemData;
import unnamed.LevelTable;
import unnamed.MagicData;
import unnamed.ResourceCache;
import unnamed.SkillStore;
import unnamed.SoundPlayer;
import unnamed.Stage;
import unnamed.TextUtil;
import unnamed.TileMap;
import unnamed.Transitions;

public final class GameMenu extends GameScreen {

	public static int screenWidth, screenWidth2, screenHeight;
	private static SoundPlayer bgmPlayer;
	public static EffectLayer effectLayer;
	public static DialogBox dialog;
	private static Image[] tempImages;
	private static Image[] cachedImages;
	private static Image background;
	private static Image[] effectImages;
	static int animStep2;
	private static boolean loadFlag;
	static boolean dirty;
	public static int mouseX;
	public static int mouseY;
	public static int arrowCount;
	public static boolean isReady;
	public static boolean soundOn;
	private int loadState;
	private int loadFrame = 0;
	private static Image loadingBackground;

	private static Vector effectList;
	private static Vector effectList2;
	private static int[][] dropItems;
	private static boolean hasBackground;
	private static boolean hasBattleReady;
	private static boolean isDialogOpen;
	private static MenuButton gateMenuLeft;
	private static MenuButton gateMenuRight;
	private static int bossHp;
	private MenuButton dialogButton;
	static int flashTicks;
	static boolean debugMode;
	private static Image[] fxImages;
	static boolean battleMode;
	public static int animOffset;
	public static SceneManager sceneManager;
	public static boolean debugFlag;
	private boolean bubbleVisible;
	private static int animFrame2;
	private static boolean fadeFull;
	private static boolean fadeDone;
	public static boolean flagM;
	private static int[][] floatTextStates;
	private static int selectedIndex;
	private static Vector messageList;

	private void drawLoadTip()
	{
		int lineCount = (screenWidth2 / TextUtil.getCharWidth()) - 1;
		String[] lines = DialogUtil.wrapText(GameTexts.getTipTexts()[loadFrame], lineCount);
		int boxHeight = (lines.length + 1) * TextUtil.getLineHeight() + 20;
		int topY = (screenHeight - boxHeight) >> 1;
		topY -= 10;
		if( loadingBackground == null )
		{
			loadingBackground = ImageLoader.loadImage("/UI/load.png");
		}
		DrawUtil.drawImageFit(screenGraphics, loadingBackground, screenWidth2 / 2, topY, screenWidth2, boxHeight, 17);
		DialogUtil.drawDialogText(screenGraphics, "\u5c0f\u63d0\u793a\uff1a", -1, topY + 10, 15597476, 6362880, 20);
		for( int i = 0; i < lines.length; i++ ) {
			Graphics g = screenGraphics;
			String text = lines[i];
			int y = topY + TextUtil.getLineHeight() + 1 + i * 20;
			dialog.getClass();
			dialog.getClass();
			DialogUtil.drawDialogText(g, text, -1, y, 15259487, 4600143, 20);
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
			resetScene();
			messageList.removeAllElements();
			ResourceCache.clear();
			SaveManager.topPoints = 0;
			BallLayer.ballImage = null;
			Player2.enabled = true;
			StageManager.skillOpen = false;
			// Only slot 0 of each float-text row is zeroed; the other slots are left as they were.
			for( int i = 0; i < floatTextStates.length; i++ ) {
				floatTextStates[i][0] = 0;
			}
			fxImages = null;
			EffectLayer.clear();
			EffectLayer.init();
			drawGameUiImagesStep();
			sceneManager.reset();
			bgmPlayer.stop();
			selectedIndex = -1;
			bubbleVisible = true;
			debugFlag = false;
			TileMap.disposed = false;
			loadFlag = false;
			setNumber(-1, -1);
			DialogUtil.setTextMode(false);
			DialogBox.setPosition(0, 0);
			mouseY = 0;
			EffectLayer.reset();

			isReady = false;
			flagM = false;
			loadState = 3;
			return;
		}
		if( loadState == 3 )
		{
			// The tip screen is drawn in its own state, so it can be shown for a frame before the
			// blocking loads in state 4. It is skipped while `loading` is set.
			DrawUtil2.clearScreen(screenGraphics, 0);
			if( !loading )
			{
				drawLoadTip();
				DialogUtil.drawDialogText(screenGraphics, "\u88c5\u8f7d\u4e2d......", -1, screenHeight - 20, 16777215, 0, 20);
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
			animFrame2 = 0;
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
					actors[SkillStore.equipLink[i]].flags[0] = true;
					actors[SkillStore.equipLink[i]].tryChangeState(MagicData.getMagicId(
							SkillStore.equipped[i][0]),
							actors[SkillStore.equipLink[i]].stateId2, true);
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
			clearMenu();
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
				initEndScreen();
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
			Stage.loadStages();
			Stage.loadDoors();
			Stage.loadItems();
			// Marks item flag 1 where the stored stage matches the current stage.
			for( int i = 0; i < Stage.items.size(); i++ ) {
				if( stageId == Stage.getItemAt(Stage.getItemType(
						Stage.getItemCol(i)), Stage.getItemRow(i)) )
				{
					Stage.setItemFlag(Stage.getItemCol(i), Stage.getItemRow(i), 1);
				}
			}
			// Doors whose target is this stage are set to state 3.
			for( int i = 0; i < Stage.doors.size(); i++ ) {
				if( Stage.getDoorTarget(
						Stage.getDoorSource(Stage.getDoorSlot(i))) == stageId )
				{
					Stage.setDoorState((byte) Stage.getDoorSource(Stage.getDoorSlot(i)), 3, i);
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
			GameMenu menu = this;
			screenState = 35;
			menu.dialogButton = new MenuButton();
			menu.dialogButton.open(44, 0, false, screenWidth2 / 2, screenHeight / 2);
			menu.dialogButton.setActive(0, true);
			playStateSound(1);
			return;
		}
	}

	public static boolean isAutoPlay()
	{
		return autoPlay;
	}


	/**
	 * Plays music only when autoPlay is set; otherwise it stops playback. State 1 picks the track
	 * from the hundreds digit of the stage id: 100..199 uses track 1, up to 400..499 using track
	 * 4. Other ids play nothing.
	 */
	private static void playStateSound(int state)
	{
		if( autoPlay )
		{
			switch( state )
			{
			case 0:
				bgmPlayer.play(((GameTexts.getMusicFiles()))[0], true, 1);
				break;
			case 1:
				if( stageId / 100 == 1 )
				{
					bgmPlayer.play(((GameTexts.getMusicFiles()))[1], true, 1);
					break;
				}
				if( stageId / 100 == 2 )
				{
					bgmPlayer.play(((GameTexts.getMusicFiles()))[2], true, 1);
					break;
				}
				if( stageId / 100 == 3 )
				{
					bgmPlayer.play(((GameTexts.getMusicFiles()))[3], true, 1);
					break;
				}
				if( stageId / 100 == 4 )
				{
					bgmPlayer.play(((GameTexts.getMusicFiles()))[4], true, 1);
				}
				break;
			case 2:
			default:
				break;
			case 3:
				bgmPlayer.play(((GameTexts.getMusicFiles()))[5], false, 1);
				break;
			case 4:
				bgmPlayer.play(((GameTexts.getMusicFiles()))[6], false, 1);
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
	 * state. Otherwise it stops music and arms sendCancel, so the next key mapping is swallowed.
	 */
	public static void checkPrompt()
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
		promptFlag = true;
		bgmPlayer.stop();
	}

	public static void clearPromptFlag()
	{
		promptFlag = false;
	}

	public static void resetKeyState(int slot)
	{
		keyTap = 0;
		prevKeyState = 0;
		keyState = 0;
		keyHeld = 0;
	}

	// Maps a device key code to the game's key bit mask.
	public static int mapKeyToBit(int keyCode)
	{
		if( sendCancel )
		{
			sendCancel = false;
			if( GameScreen.autoPlay )
			{
				bgmPlayer.play(((SoundPlayer) bgmPlayer).soundName, bgmPlayer.looping, 1);
			}
			return 0;
		}
		switch( keyCode )
		{
		case -1:
			return 1028;
		case -2:
			return 2304;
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
		if( isSelectedInactive() )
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
	public static boolean isUpPressed(boolean currentKey)
	{
		if( Transitions.isRunning() )
		{
			return false;
		}
		if( isSelectedInactive() )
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
		if( isSelectedInactive() )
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
		// 0x900 = 2304, the value for code -2 or key '8'.
		if( (state & 0x900) != 0 )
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
		if( isSelectedInactive() )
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
		// 0x404 = 1028, the value for code -1 or key '2'.
		if( (state & 0x404) != 0 )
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
		if( isSelectedInactive() )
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

	public static boolean isActionPressed(boolean currentKey)
	{
		if( Transitions.isRunning() )
		{
			return false;
		}
		if( isSelectedInactive() )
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

	public static boolean isSoftKeyPressed(boolean currentKey)
	{
		if( Transitions.isRunning() )
		{
			return false;
		}
		if( isSelectedInactive() )
		{
			return false;
		}
		if( paused || inMenu )
		{
			return false;
		}
		// These single-key queries always read keyState. The currentKey argument is not used.
		int[] keys = { keyState };
		if( isInputBlocked(keys[0]) )
		{
			return false;
		}
		if( (keys[0] & 0x2) != 0 )
		{
			return true;
		}
		return false;
	}

	public static boolean isKey8Pressed(boolean currentKey)
	{
		if( Transitions.isRunning() )
		{
			return false;
		}
		if( isSelectedInactive() )
		{
			return false;
		}
		if( paused || inMenu )
		{
			return false;
		}
		int[] keys = { keyState };
		if( isInputBlocked(keys[0]) )
		{
			return false;
		}
		if( (keys[0] & 0x8) != 0 )
		{
			return true;
		}
		return false;
	}

	public static boolean isKey128Pressed(boolean currentKey)
	{
		if( Transitions.isRunning() )
		{
			return false;
		}
		if( isSelectedInactive() )
		{
			return false;
		}
		if( paused || inMenu )
		{
			return false;
		}
		int[] keys = { keyState };
		if( isInputBlocked(keys[0]) )
		{
			return false;
		}
		if( (keys[0] & 0x80) != 0 )
		{
			return true;
		}
		return false;
	}

	public static boolean isKey512Pressed(boolean currentKey)
	{
		if( Transitions.isRunning() )
		{
			return false;
		}
		if( isSelectedInactive() )
		{
			return false;
		}
		if( paused || inMenu )
		{
			return false;
		}
		int[] keys = { keyState };
		if( isInputBlocked(keys[0]) )
		{
			return false;
		}
		if( (keys[0] & 0x200) != 0 )
		{
			return true;
		}
		return false;
	}

	public static boolean isKey1Pressed(boolean currentKey)
	{
		if( Transitions.isRunning() )
		{
			return false;
		}
		if( isSelectedInactive() )
		{
			return false;
		}
		if( paused || inMenu )
		{
			return false;
		}
		int[] keys = { keyState };
		if( isInputBlocked(keys[0]) )
		{
			return false;
		}
		if( (keys[0] & 0x1) != 0 )
		{
			return true;
		}
		return false;
	}

	public static boolean isKey262144Pressed(boolean currentKey)
	{
		if( Transitions.isRunning() )
		{
			return false;
		}
		if( isSelectedInactive() )
		{
			return false;
		}
		if( paused || inMenu )
		{
			return false;
		}
		int[] keys = { keyState };
		if( isInputBlocked(keys[0]) )
		{
			return false;
		}
		if( (keys[0] & 262144) != 0 )
		{
			return true;
		}
		return false;
	}

	public static boolean isKey524288Pressed(boolean currentKey)
	{
		if( Transitions.isRunning() )
		{
			return false;
		}
		if( isSelectedInactive() )
		{
			return false;
		}
		if( paused || inMenu )
		{
			return false;
		}
		int[] keys = { keyState };
		if( isInputBlocked(keys[0]) )
		{
			return false;
		}
		if( (keys[0] & 524288) != 0 )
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
		if( isSelectedInactive() )
		{
			return false;
		}
		return false;
	}

	private static boolean isSelectedInactive()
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
		FloatingText floatingText = new FloatingText(cMIDlet.instance, text, color);
		effectList.addElement(floatingText);
	}


	public static void clearFloatingTexts()
	{
		effectList.removeAllElements();
	}


	private static int getTextOffsetY(int index)
	{
		return ((FloatingText) effectList.elementAt(index)).y;
	}

	private static void setTextOffsetY(int index, int value)
	{
		((FloatingText) effectList.elementAt(index)).y = value;
	}

	private static int getTextFrame(int index)
	{
		return ((FloatingText) effectList.elementAt(index)).timer;
	}

	/**
	 * Clears the whole screen to black before drawing. Texts are anchored at the player's
	 * position; the 8.8 fixed-point position is shifted down by 8 to get pixels.
	 */
	private static void drawFloatingTexts()
	{
		DrawUtil.fillRect(screenGraphics, 0, 0, screenWidth2, screenHeight, 0);
		int count = effectList.size();
		if( count <= 0 )
		{
			return;
		}
		Actor player = actors[0];
		for( int i = 0; i < count; i++ )
		{
			DrawUtil.drawText(screenGraphics, ((FloatingText) effectList.elementAt(i)).name, (player.getX() >> 8) - cameraX, getTextOffsetY(i) + (player.getAbsY() >> 8) - cameraY - 30, 1, 1, ((FloatingText) effectList.elementAt(i)).type, 0, 33);
			switch( ((FloatingText) effectList.elementAt(i)).frame )
			{
			// Phase 0 rises 5 px per frame up to -15, then switches to phase 1.
			case 0:
				if( getTextOffsetY(i) > -15 )
				{
					setTextOffsetY(i, getTextOffsetY(i) - 5);
					break;
				}
				((FloatingText) effectList.elementAt(i)).frame = 1;
				break;
			case 1:
				// Phase 1 stacks older entries higher, 25 px per newer entry. With 3 texts, index
				// 0 stops at -65. Each entry is removed after its timer passes 5.
				if( getTextOffsetY(i) > -15 - (count - 1 - i) * 25 )
				{
					setTextOffsetY(i, getTextOffsetY(i) - 5);
				}
				((FloatingText) effectList.elementAt(i)).timer = getTextFrame(i) + 1;
				if( getTextFrame(i) > 5 )
				{
					effectList.removeElementAt(i);
					// After a removal, the index is stepped back and the count refreshed, so the
					// shifted next element is not skipped.
					i--;
					count = effectList.size();
				}
				break;
			}
		}
	}


	private static void setEffectY(int index, int y)
	{
		((Rect) effectList2.elementAt(index)).top = y;
	}

	private static int getEffectX(int index)
	{
		return ((Rect) effectList2.elementAt(index)).left;
	}

	private static int getEffectY(int index)
	{
		return ((Rect) effectList2.elementAt(index)).top;
	}


	private static int getEffectId(int index)
	{
		effectList2.elementAt(index);
		return 0;
	}


	private static int getEffectLevel(int index)
	{
		effectList2.elementAt(index);
		return 0;
	}

	private static int getEffectType(int index)
	{
		effectList2.elementAt(index);
		return 0;
	}

	private static void setEffectState(int index, int state)
	{
		((Rect) effectList2.elementAt(index)).right = state;
	}

	private static void setEffectTimer(int index, int timer)
	{
		((Rect) effectList2.elementAt(index)).bottom = timer;
	}

	private static int getEffectTimer(int index)
	{
		return ((Rect) effectList2.elementAt(index)).bottom;
	}

	/**
	 * Rect fields are reused: left/top for position, right for the phase, bottom for the timer. In
	 * phase 0, bottom holds the target y until the phase changes.
	 */
	private static void drawEffects()
	{
		screenGraphics.setClip(0, 0, screenWidth2, screenHeight);
		for( int i = 0; i < effectList2.size(); i++ )
		{
			String label = "";
			if( getEffectLevel(i) > 1 )
			{
				label = new StringBuffer("X").append(getEffectLevel(i)).toString();
			}
			DrawUtil.drawText(screenGraphics, new StringBuffer(String.valueOf(MagicData.getMagicName(
					getEffectId(i)))).append(label).toString(), getEffectX(i), getEffectY(i), 1, 1, MagicData.getMagicColor(getEffectType(i)), 0, 33);
			switch( ((Rect) effectList2.elementAt(i)).right )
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
					((Rect) effectList2.elementAt(i)).left = getEffectX(i) - 10;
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
				effectList2.removeElementAt(i);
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
			dropItems = (int[][]) null;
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
	 * Loads gate UI assets keyed by bossHp: the background uses bossHp + 1, while the effect
	 * images use bossHp itself. It ends in screen state 30 with two buttons; the right button
	 * hides item 3.
	 */
	public static void loadGateImages()
	{
		tempImages = null;
		Transitions.startForward();
		cachedImages = null;
		cachedImages = new Image[5];
		for( int i = 0; i < cachedImages.length; i++ )
		{
			if( cachedImages[i] == null )
			{
				cachedImages[i] = ImageLoader.loadImage(new StringBuffer(
						"/UI/LittleGateMenuUI/ui").append(i).append(".png").toString());
			}
		}
		background = ImageLoader.loadImage(new StringBuffer(
				"/m_image/m").append(bossHp + 1).append("_bk.png").toString());
		(effectImages = new Image[6])[0] = ImageLoader.loadImage(new StringBuffer(
				"/UI/LittleGateMenuUI/").append(bossHp).append("_0").append(".png").toString());
		effectImages[1] = ImageLoader.loadImage(new StringBuffer(
				"/UI/LittleGateMenuUI/").append(bossHp).append("_1").append(".png").toString());
		effectImages[2] = ImageLoader.loadImage(new StringBuffer(
				"/UI/LittleGateMenuUI/").append(bossHp).append("_2").append(".png").toString());
		effectImages[3] = ImageLoader.loadImage(new StringBuffer(
				"/UI/LittleGateMenuUI/").append(bossHp).append("_3").append(".png").toString());
		effectImages[4] = ImageLoader.loadImage(
				"/UI/GateMenuUI/ui6.png");
		effectImages[5] = ImageLoader.loadImage(
				"/UI/LittleGateMenuUI/ui9.png");
		screenState = 30;
		BallLayer.loadLevel(bossHp + 1);
		hasBackground = true;
		hasBattleReady = true;
		isDialogOpen = false;
		(gateMenuLeft = new MenuButton()).open(45, 0, false, screenWidth2 / 2,
				screenHeight / 2);
		gateMenuLeft.setActive(0, true);
		(gateMenuRight = new MenuButton()).open(4, 0, false, screenWidth2 / 2,
				screenHeight / 2);
		gateMenuRight.setActive(0, true);
		gateMenuRight.itemVisible[3] = false;
	}

	/**
	 * The gauge image is a strip of 10 equal frames, and value selects one of them. With a 200 px
	 * strip, value 3 draws x 60..79. Value should be 0..9. In the special case, the markers fill
	 * in for chapter >= 1, 2 and 3. The marker offsets always use the height of effectImages[1].
	 */
	private static void drawGauge(int value, int x, int y, int chapter, boolean isSpecial)
	{
		int gaugeH;
		if( isSpecial )
		{
			gaugeH = effectImages[2].getHeight();
			DrawUtil.drawImage(screenGraphics, effectImages[2], x, y, 17);
			DrawUtil.drawImageRegion(screenGraphics, cachedImages[2], x, y + gaugeH / 2, value * cachedImages[2].getWidth() / 10, 0, cachedImages[2].getWidth() / 10,
					cachedImages[2].getHeight(), 3);
			DrawUtil.drawImage(screenGraphics, (chapter >= 1) ? cachedImages[4] : cachedImages[3], x - 25,
					y + effectImages[1].getHeight() + 2, 17);
			DrawUtil.drawImage(screenGraphics, (chapter >= 2) ? cachedImages[4] : cachedImages[3], x, y
					+ effectImages[1].getHeight() + 7, 17);
			DrawUtil.drawImage(screenGraphics, (chapter >= 3) ? cachedImages[4] : cachedImages[3], x + 25,
					y + effectImages[1].getHeight() + 2, 17);
			return;
		}
		gaugeH = effectImages[1].getHeight();
		DrawUtil.drawImage(screenGraphics, effectImages[1], x, y, 17);
		DrawUtil.drawImageRegion(screenGraphics, cachedImages[1], x, y + gaugeH / 2, value * cachedImages[1].getWidth() / 10, 0, cachedImages[1].getWidth() / 10,
				cachedImages[1].getHeight(), 3);
		DrawUtil.drawImage(screenGraphics, cachedImages[3], x, y + effectImages[1].getHeight() + 7, 17);
		DrawUtil.drawImage(screenGraphics, cachedImages[3], x - 25, y + effectImages[1].getHeight() + 2, 17);
		DrawUtil.drawImage(screenGraphics, cachedImages[3], x + 25, y + effectImages[1].getHeight() + 2, 17);
	}
}
