package main;

/**
 * Stand-in for the phone platform's community / score-list / game-centre / score-upload overlay.
 * The platform service is not here: a request opens the overlay, and the game loop's next
 * update() closes it unanswered, so the game goes on from the screen it asked from.
 */
public final class Callback {

	/** A platform request is open: the game draws nothing and an interrupt does not pause. */
	public static boolean active;

	/** Opens the community page. */
	public void open() {
		request();
	}

	/** Opens the score list. */
	public void openScoreList() {
		request();
	}

	/** Opens the game centre. */
	public void openGameCenter() {
		request();
	}

	/** Uploads the player's score. */
	public static void uploadScore() {
		request();
	}

	/** Reports the end of a won round with its score. */
	public static void finish() {
		request();
	}

	/** Called each frame by the game loop: with no platform, an open request ends unanswered. */
	public void update() {
		active = false;
	}

	public boolean isActive() {
		return active;
	}

	/** The overlay screen (state 24): there is no platform page to show, so back to the main menu. */
	public void draw() {
		GameScreen.screenState = 5;
	}

	private static void request() {
		active = true;
	}
}
