package main;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * Stand-in for the operator's billing screen behind StageManager.setStage and for the platform's
 * recommended-games page. Neither service is here.
 * A billing request (setMode) is answered at the next frame (isBusy) as unpaid, so the game's own
 * decline path, StageManager.resetStage, runs. Only a test that sets answerPaid gets the paid
 * answer, StageManager.runStageAction. The pages go back at once.
 */
public final class BackgroundRenderer {

	/** Test hook: billing requests are answered as paid. Nothing in the game sets it. */
	public static boolean answerPaid;

	/** A billing screen is up, waiting for its answer; clearing it drops the request. */
	public static boolean active;

	/** Frames the current billing screen has been up. */
	public static int offset;

	/** Kind of the billing screen asked for (StageManager's table); 3 takes a tap anywhere. */
	private static int mode;

	/** Record store of the bought lasting items (double money, double experience). */
	private static final String STORE = "_Pay";

	/** Starts the service: no screen is up, and the lasting items bought earlier are read back. */
	public static void init() {
		active = false;
		offset = 0;
		loadBackground();
	}

	/** Opens the billing screen of the given kind for StageManager's current item. */
	public static void setMode(int kind) {
		mode = kind;
		offset = 0;
		active = true;
	}

	/** Kind of the billing screen that is up, -1 when none is. */
	public static int getMode() {
		return active ? mode : -1;
	}

	public static boolean isActive() {
		return active;
	}

	/** Each frame: a waiting billing request gets its answer; true while a screen is still up. */
	public static boolean isBusy() {
		if (active) {
			offset++;
			active = false;
			if (answerPaid) {
				StageManager.runStageAction();
			} else {
				StageManager.resetStage();
			}
		}
		return active;
	}

	/** The recommended-games page (state 86): nothing to show, so back to the main menu. */
	public void render() {
		GameScreen.screenState = 5;
	}

	/** The platform's exit page (exit in menu mode 2): nothing to show, so the game quits. */
	public void refresh() {
		GameScreen.screenState = 0;
	}

	/** Opens the recommended-games page. */
	public static void openMoreGames() {
		GameScreen.screenState = 86;
	}

	/** Stores the bought lasting items. */
	public static void saveBackground() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeInt(StageManager.actionDone);
			out.writeInt(StageManager.phase);
			byte[] data = bytes.toByteArray();
			out.close();
			SaveManager.writeRecord(SaveManager.saveName + STORE, data);
		} catch (Exception e) {
			// ignore
		}
	}

	/** Reads the bought lasting items back; a missing record changes nothing. */
	public static void loadBackground() {
		try {
			RecordStore rs = RecordStore.openRecordStore(SaveManager.saveName + STORE, true);
			if (rs.getNumRecords() > 0) {
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
				StageManager.actionDone = in.readInt();
				StageManager.phase = in.readInt();
				in.close();
			}
			rs.closeRecordStore();
		} catch (Exception e) {
			// ignore
		}
	}
}
