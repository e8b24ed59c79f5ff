package main;

/**
 * Start-up loading state. The flag is set while MainState reads the saved records, so an
 * interrupt in that time does not arm the pause (GameMenu.pauseForInterrupt).
 */
public final class LoadingScreen {

	/**
	 * Raised by MainState.init and lowered by MainState.start.
	 */
	public static boolean loadingFlag;
}
