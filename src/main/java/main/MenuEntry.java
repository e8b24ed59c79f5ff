package main;

/**
 * One entry of GameScreen.menuEntries.
 */
public final class MenuEntry {

	/** The entry's own position in the table. */
	public int index;
}
