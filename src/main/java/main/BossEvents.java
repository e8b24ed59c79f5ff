package main;

/**
 * Game reset of the party (the same save class as SaveManager under another name).
 */
public final class BossEvents {

	/** Returns the party to a fresh game; levels go back to 1 only when resetLevels is set. */
	public static void resetAll(boolean resetLevels) {
		SaveManager.resetAll(resetLevels);
	}
}
