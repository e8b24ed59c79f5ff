package main;

/**
 * Per-stage scene state: the story-trigger wait kept in MainState.
 */
public final class SceneManager {

	/** Before a stage loads: the trigger wait starts again and the new scene runs. */
	public void reset() {
		// This runs before a stage loads, so the old stage's wait never carries over.
		MainState.waitCounter = 0;
		MainState.running = true;
	}
}
