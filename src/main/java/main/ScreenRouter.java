package main;

/**
 * Routes the shop entries to StageManager's paid items and keeps the tapped row of the options
 * list.
 */
public final class ScreenRouter {

	/** Row last tapped in the options list. */
	public static int index;

	/** Shows or hides the shop (商城) screen. */
	public static void open(boolean visible) {
		StageManager.setShopVisible(visible);
	}

	public static void setIndex(int row) {
		// This only records the row; nothing here acts on it.
		index = row;
	}

	/** Offers the paid item (2 gold, 3 skill uses, 4 double money) through the billing screen. */
	public static void show(int item) {
		// The item number is passed to setStage unchanged.
		StageManager.setStage(item);
	}
}
