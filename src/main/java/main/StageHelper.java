package main;

/**
 * The options menu's "开启宝箱" entry.
 */
public final class StageHelper {

	/** Shows or hides the shop, as the system menu's chest entry does. */
	public static void openChest(boolean visible) {
		// This is the same call as ScreenRouter.open, so both entries show one shop screen.
		StageManager.setShopVisible(visible);
	}
}
