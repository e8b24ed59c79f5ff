package main;

import unnamed.Stage;

/**
 * The story's event progress (tasks, their steps and reports), kept by Stage.
 */
public final class BossEvents {

	/** Clears every task's progress; a loaded slot brings its own progress back. */
	public static void resetAll(boolean fullReset) {
		// Stage holds the task progress, so resetting the stage clears every task.
		Stage.resetStage();
	}
}
