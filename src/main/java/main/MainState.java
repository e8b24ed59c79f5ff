package main;

import unnamed.ItemData;
import unnamed.SkillStore;

/**
 * Start-up loading and save-slot helpers over SaveManager. It reads the saved records while the
 * loading screen runs, lists the save slots for the save screen, saves slots, and keeps the
 * story-trigger wait and the actors' hit points.
 */
public final class MainState {

	/** The save slots the save screen lists, one entry per slot. */
	public static int[] entries = SaveManager.slotPower;

	/** The scene runs; a portal that starts a new scene stops it until the next stage loads. */
	public static boolean running;

	/** Frames the player has stood on a story trigger. */
	public static int waitCounter;

	/** Frames a story trigger waits before its scene starts (SaveManager.triggerWait holds it too). */
	public static int waitLimit = SaveManager.triggerWait;

	/** Reads the slot's header (level, score, time) for the save screen; the live level and money stay. */
	public static void readSlotHeader(int slot) {
		int level = SkillStore.level[0];
		int money = ItemData.money;
		// The live level and money are put back after the read, so viewing a slot changes neither.
		SaveManager.loadSlot(slot);
		SkillStore.level[0] = level;
		ItemData.money = money;
	}

	/** Hit points of an actor of the given power; boss types (flag set) get the large scale. */
	public static int calcHitPoints(int power, boolean boss) {
		return SaveManager.computeHitPoints(power, boss);
	}

	/** Saves the game to the slot before a portal carries the player to another scene. */
	public static void saveBeforeScene(int slot) {
		SaveManager.saveSlot(slot);
	}

	/** First start-up step: the loading flag is raised and the global record (difficulty) is read. */
	public static void init() {
		// Raised before any record is read, so an interrupt while reading does not arm the pause.
		LoadingScreen.loadingFlag = true;
		running = false;
		waitCounter = 0;
		SaveManager.loadGlobal();
	}

	/** Reads the header, level and money of the slot the game plays on. */
	public static void loadSlot(int slot) {
		SaveManager.loadSlot(slot);
	}

	/** Reads the unlocked classes and the top score. */
	public static void loadResources() {
		SaveManager.loadOccupation();
		SaveManager.loadPointsTop();
	}

	/** Saves the slot, e.g. after the skill store's purchase changed levels and money. */
	public static void save(int slot) {
		SaveManager.saveSlot(slot);
	}

	/** Last start-up step: loading is over and the scene runs. */
	public static void start() {
		running = true;
		waitCounter = 0;
		// Lowered only after the scene is marked running.
		LoadingScreen.loadingFlag = false;
	}
}
