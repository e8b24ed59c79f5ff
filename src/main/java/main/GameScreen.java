package main;

import javax.microedition.lcdui.Graphics;

/**
 * Static engine state shared by the game object and the engine classes: the running and screen
 * states, the frame's Graphics, the key masks, the camera, the world's actors and the story rows.
 */
public abstract class GameScreen {

	public static boolean suspended;
	public static boolean skipSleep;
	public static int frozenTicks;
	public static long frameStartTime;
	public static boolean initialized;
	public static boolean paused;

	// The screen shown: the per-frame dispatcher switches on it; 1 is the splash.
	public static int screenState = 1;
	public static int subState;
	public static int nextState;
	public static int stateTimer;
	public static int sceneTick;
	public static int sceneMode;
	public static int sceneStep;
	public static boolean loading;
	public static boolean loaded;
	public static boolean inMenu;
	public static boolean cutscene;

	// The frame's Graphics, set by each frame.
	public static Graphics screenGraphics;

	// Key masks: keyState holds the keys down, prevKeyState the last frame's, releasedKeys the
	// releases not yet seen by a frame, justPressed this frame's fresh presses.
	public static int keyState;
	public static int prevKeyState;
	public static int releasedKeys;
	public static int justPressed;
	public static int keyTap;
	public static int inputLock;
	public static boolean inputBusy;
	public static boolean sendCancel;

	// Music on.
	public static boolean soundOn = true;

	// Camera and scrolling.
	public static int cameraX;
	public static int cameraY;
	public static int cameraTarget;

	// World.
	public static Actor2[] actors;
	public static int actorCount;
	// One animation per actor type; actors, menu sprites and scripted effects share them.
	public static Animation[] animations = new Animation[100];
	/**
	 * Id -1, an animation of no actor type.
	 */
	public static Animation imageCache = new Animation();
	public static Player2[] units;
	public static short[] loadedData;
	// Actor records in loadedData are blockSize shorts long.
	public static int blockSize = 11;
	public static int animTick;
	public static int overlayAlpha;
	public static int playerX;
	public static int playerY;

	// Stage and story.
	public static int stageId;
	public static int currentStage;
	public static int currentLevel;
	public static int levelCode;
	public static short[][] storyRows;
	public static int storyRow;
	public static boolean storyRunning;
	public static boolean storyFlag;

	// Menus and overlays.
	public static MenuEntry[] menuEntries;
	public static int menuMode;
	// The main menu's selection is 1-based and starts on its first entry.
	public static int menuSelection = 1;
	public static int menuTimer;
	public static boolean confirmFlag;
	public static boolean dialogActive;
	public static boolean popupOpen;
	public static boolean canSave;
	public static boolean boxEnabled;
	public static boolean tradeVisible;
	public static int linkIndex;
	public static boolean communityActive;

	static {
		// Every type has an Animation object, so animations[type] is never null; nothing is read
		// until its start() or load().
		for (int i = 0; i < animations.length; i++) {
			animations[i] = new Animation(i);
		}
	}
}
