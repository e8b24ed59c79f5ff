package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

import main.GameMenu;
import main.GameScreen;
import main.SaveManager;

/**
 * Tasks that run across stages, their progress, and the notice shown when one is given or done.
 * <p>
 * The task table is read once by load(): /task_data/task.data (short[][] file, one row per task)
 * and /task_data/task.t (text, three lines per task: title, description, reward). Row layout:
 * <ul>
 * <li>[0] task id (1..127)</li>
 * <li>[1] target stage: entering it once every step is done sets state 3 (doors)</li>
 * <li>[2] report stage, [3] report script: that script ending there in state 3 completes the task,
 * state 5 (triggers)</li>
 * <li>[4 + 2k] stage and [5 + 2k] script of step k. A step with script 0 is done by entering the
 * stage (items); otherwise by that script ending at that stage (entries). Step 0 gives the task
 * (state 1); the other steps count once it is given.</li>
 * </ul>
 * The four lists hold Slot elements and are rebuilt at each stage load from the task states.
 * Progress is saved per slot in the record store SGRZ_Stage{slot}.
 */
public class Stage {

	private static final int ID = 0;
	private static final int TARGET = 1;
	private static final int REPORT_STAGE = 2;
	private static final int REPORT_SCRIPT = 3;
	private static final int STEPS = 4;

	/** Task states: 0 not given, then given, target reached, complete. */
	private static final byte GIVEN = 1;
	private static final byte ARRIVED = 3;
	private static final byte DONE = 5;

	/** The story play state, the only one a notice interrupts. */
	private static final int PLAY_STATE = 19;

	private static short[][] tasks = new short[0][];
	private static String[] texts;
	private static byte[] states = new byte[0];
	private static byte[][] stepDone = new byte[0][];

	/** Pending script steps: Slot value = task id * 100 + step. */
	public static Vector entries = new Vector();
	/** Tasks waiting for their report script: Slot value = task id. */
	public static Vector triggers = new Vector();
	/** Given tasks waiting to reach their target stage: Slot value = task row. */
	public static Vector doors = new Vector();
	/** Pending stage steps: Slot value = task row * 100 + step. */
	public static Vector items = new Vector();

	/** Task row of the open notice, -1 when none. */
	private static int noticeRow = -1;
	private static boolean noticeDone;
	private static int noticeReturn = PLAY_STATE;
	private static int noticeHeight;

	/** Reads the task table and starts with no progress. */
	public static void load() {
		// A missing table means no tasks at all.
		tasks = ImageLoader.loadDataGrid("/task_data/task.data");
		if (tasks == null) {
			tasks = new short[0][];
		}
		texts = ImageLoader.loadStrings("/task_data/task.t");
		resetStage();
	}

	/** New game: clears every task's state and steps, and the lists. */
	public static void resetStage() {
		states = new byte[tasks.length];
		stepDone = new byte[tasks.length][];
		for (int t = 0; t < tasks.length; t++) {
			// A row holds (length - 4) / 2 steps, so 10 shorts give 3 steps. An odd trailing short
			// is ignored, and rows shorter than 4 get none.
			stepDone[t] = new byte[Math.max(0, (tasks[t].length - STEPS) / 2)];
		}
		reset();
	}

	/** Before a stage loads: empties the lists and closes the notice. */
	public static void reset() {
		entries.removeAllElements();
		triggers.removeAllElements();
		doors.removeAllElements();
		items.removeAllElements();
		noticeRow = -1;
	}

	// ---- table access ----

	private static boolean valid(int row) {
		return row >= 0 && row < tasks.length;
	}

	/** Column col of task row, or -1. */
	private static int field(int row, int col) {
		return valid(row) && col < tasks[row].length ? tasks[row][col] : -1;
	}

	private static boolean given(int row) {
		// Counts state 3 (target reached) as given too, but not complete.
		return states[row] >= GIVEN && states[row] != DONE;
	}

	private static int slotValue(Vector list, int i) {
		return i >= 0 && i < list.size() ? ((Slot) list.elementAt(i)).value : -1;
	}

	/** Marks list element i as used, so it matches nothing for the rest of the stage. */
	private static void consume(Vector list, int i) {
		if (i >= 0 && i < list.size()) {
			((Slot) list.elementAt(i)).value = -1;
		}
	}

	/** Sets step flag k of task row; the first flag set gives the task. */
	public static void markStep(int row, int k, int value) {
		if (!valid(row) || k < 0 || k >= stepDone[row].length) {
			return;
		}
		stepDone[row][k] = (byte) value;
		// Only a nonzero flag on a task in state 0 gives it; clearing a flag never changes the
		// state.
		if (value != 0 && states[row] == 0) {
			states[row] = GIVEN;
			openNotice(row, false);
		}
	}

	// ---- lists, rebuilt at each stage load ----

	/** Builds entries (pending script steps) and triggers (tasks waiting for their report). */
	public static void loadEntries() {
		entries.removeAllElements();
		triggers.removeAllElements();
		for (int t = 0; t < tasks.length; t++) {
			// Triggers hold task ids; doors and items hold task rows.
			if (states[t] == ARRIVED) {
				triggers.addElement(new Slot(null, tasks[t][ID]));
			}
			for (int k = 0; k < stepDone[t].length; k++) {
				// Step 0 is listed before the task is given, later steps only after. Steps with
				// script 0 go to items instead.
				if (stepDone[t][k] == 0 && scriptOf(t, k) != 0 && (k == 0 || given(t))) {
					// Task id 12, step 3 gives 1203. This assumes fewer than 100 steps per task.
					entries.addElement(new Slot(null, tasks[t][ID] * 100 + k));
				}
			}
		}
	}

	/** Builds doors: the given tasks that have not reached their target yet. */
	public static void loadDoors() {
		doors.removeAllElements();
		for (int t = 0; t < tasks.length; t++) {
			if (states[t] == GIVEN) {
				// Stores the row, not the id.
				doors.addElement(new Slot(null, t));
			}
		}
	}

	/** Builds items: the pending steps done by entering a stage. */
	public static void loadItems() {
		items.removeAllElements();
		for (int t = 0; t < tasks.length; t++) {
			for (int k = 0; k < stepDone[t].length; k++) {
				if (stepDone[t][k] == 0 && scriptOf(t, k) == 0 && (k == 0 || given(t))) {
					// Row 4, step 2 gives 402.
					items.addElement(new Slot(null, t * 100 + k));
				}
			}
		}
	}

	// ---- entries: script steps ----

	public static int entryAt(int i) {
		return slotValue(entries, i);
	}

	/** Task row of an entry value. */
	public static int entryTaskRow(int value) {
		// Entry values carry the task id, so the row has to be looked up.
		return value < 0 ? -1 : getTaskIndex(value / 100);
	}

	/** Step of entry i. */
	public static int entryStep(int i) {
		int value = entryAt(i);
		return value < 0 ? -1 : value % 100;
	}

	/** Stage of step k of task row, or -1. */
	public static int sceneOf(int row, int k) {
		return k < 0 ? -1 : field(row, STEPS + 2 * k);
	}

	/** Script of step k of task row, or -1. */
	public static int scriptOf(int row, int k) {
		return k < 0 ? -1 : field(row, STEPS + 2 * k + 1);
	}

	// ---- triggers: report scripts ----

	public static int triggerAt(int i) {
		return slotValue(triggers, i);
	}

	public static int triggerScene(int row) {
		return field(row, REPORT_STAGE);
	}

	public static int triggerScript(int row) {
		return field(row, REPORT_SCRIPT);
	}

	/** Moves a task that reached its target to state (5 = complete); trigger i is used up. */
	public static void setTriggerState(int row, int state, int i) {
		// Acts only from state 3; any other state leaves the task and trigger i alone.
		if (!valid(row) || states[row] != ARRIVED) {
			return;
		}
		states[row] = (byte) state;
		consume(triggers, i);
		// Only completion opens a notice.
		if (state == DONE) {
			openNotice(row, true);
		}
	}

	// ---- items: stage steps ----

	/** Task row of item i. */
	public static int getItemTaskRow(int i) {
		int value = slotValue(items, i);
		// Item values carry the row itself, unlike entries.
		return value < 0 ? -1 : value / 100;
	}

	/** Step of item i. */
	public static int getItemStep(int i) {
		int value = slotValue(items, i);
		return value < 0 ? -1 : value % 100;
	}

	/** Task id of task row. */
	public static int getItemTaskId(int row) {
		return field(row, ID);
	}

	/** Stage of step k of the task with this id. */
	public static int getItemStage(int id, int k) {
		return sceneOf(getTaskIndex(id), k);
	}

	// ---- doors: target stages ----

	public static int getDoorTaskRow(int i) {
		return slotValue(doors, i);
	}

	/** Task id of task row. */
	public static int getDoorTaskId(int row) {
		return field(row, ID);
	}

	/** Target stage of the task with this id. */
	public static int getDoorTarget(int id) {
		return field(getTaskIndex(id), TARGET);
	}

	/**
	 * The task with this id entered its target stage: once all its steps are done it moves to
	 * state (3) and waits for its report script; door i is used up.
	 */
	public static void setDoorState(byte id, int state, int i) {
		int row = getTaskIndex(id);
		// Acts only from state 1.
		if (!valid(row) || states[row] != GIVEN) {
			return;
		}
		for (int k = 0; k < stepDone[row].length; k++) {
			// With any step still open, the door is not used up and is checked again on the next
			// entry.
			if (stepDone[row][k] == 0) {
				return;
			}
		}
		states[row] = (byte) state;
		consume(doors, i);
		// Added as a task id, the same form loadEntries uses. Because id is a byte, ids stay
		// within 1..127.
		triggers.addElement(new Slot(null, id));
	}

	// ---- task list of the game menu ----

	/** Number of given tasks (done ones included). */
	public static int getTaskCount() {
		int count = 0;
		for (int t = 0; t < states.length; t++) {
			if (states[t] != 0) {
				count++;
			}
		}
		return count;
	}

	/** Id of the i-th given task in table order, or -1. */
	public static int getTaskId(int i) {
		for (int t = 0; t < states.length; t++) {
			// i counts down to the i-th task with a nonzero state.
			if (states[t] != 0 && i-- == 0) {
				return tasks[t][ID];
			}
		}
		return -1;
	}

	/** Table row of a task id, or -1. */
	public static int getTaskIndex(int id) {
		for (int t = 0; t < tasks.length; t++) {
			// Empty rows have no id column, so they are skipped.
			if (tasks[t].length > 0 && tasks[t][ID] == id) {
				return t;
			}
		}
		return -1;
	}

	private static String text(int row, int line) {
		int at = row * 3 + line;
		return row >= 0 && texts != null && at < texts.length ? texts[at] : "";
	}

	public static String getTaskTitle(int row) {
		return text(row, 0);
	}

	public static String getTaskDescription(int row) {
		return text(row, 1);
	}

	public static String getTaskReward(int row) {
		return text(row, 2);
	}

	public static boolean isTaskComplete(byte id) {
		int row = getTaskIndex(id);
		return valid(row) && states[row] == DONE;
	}

	// ---- notice (screen state 13) ----

	/** Shows "task given" or "task complete" over story play; elsewhere only the list changes. */
	private static void openNotice(int row, boolean done) {
		// Outside story play only the task state changes; no notice is shown.
		if (GameScreen.screenState != PLAY_STATE) {
			return;
		}
		noticeRow = row;
		noticeDone = done;
		// Always PLAY_STATE here, given the check above.
		noticeReturn = GameScreen.screenState;
		noticeHeight = 0;
		GameScreen.screenState = 13;
	}

	private static int noticeFullHeight() {
		// Two text lines plus 20 pixels of padding.
		return TextUtil.getLineHeight() * 2 + 20;
	}

	/** A notice is up. */
	public static boolean isOverlayOpen() {
		return noticeRow >= 0;
	}

	/** The notice box is still opening. */
	public static boolean isTransitioning() {
		return noticeRow >= 0 && noticeHeight < noticeFullHeight();
	}

	/**
	 * Screen state 13: the map with the notice box, which grows open and then closes on FIRE,
	 * the right soft key or a tap, returning to the state it interrupted.
	 */
	public static void render() {
		Graphics g = GameScreen.screenGraphics;
		TileMap.renderBackground(GameScreen.cameraX, GameScreen.cameraY, g);
		// A notice closed elsewhere, for example by reset, returns to the interrupted state.
		if (noticeRow < 0) {
			GameScreen.screenState = noticeReturn;
			return;
		}
		int anchor = Graphics.HCENTER | Graphics.VCENTER;
		int x = GameMenu.screenWidth / 2;
		int y = GameMenu.screenHeight / 2;
		int w = GameMenu.screenWidth - 40;
		int full = noticeFullHeight();
		// Grows 8 px per frame. With 16-pixel lines the full height is 52, reached on the 7th
		// frame.
		noticeHeight = Math.min(full, noticeHeight + 8);
		DrawUtil.drawPanel(g, x, y, w, noticeHeight, anchor);
		// Text and input wait until the box is fully open.
		if (isTransitioning()) {
			return;
		}
		int line = TextUtil.getLineHeight();
		// 完成任务 (task complete) / 接受任务 (task given)
		DrawUtil.drawOutlinedString(g, noticeDone ? "\u5b8c\u6210\u4efb\u52a1" : "\u63a5\u53d7\u4efb\u52a1",
				x, y - line / 2, 0xEDFFA4, 0x611700, anchor);
		DrawUtil.drawOutlinedString(g, getTaskTitle(noticeRow), x, y + line / 2 + 2, 0xFFFFFF, 0, anchor);
		// The tap area is the full-size box, whatever its current height.
		if (GameMenu.isKeyPressed(49184) || GameMenu.isKeyPressed(65536) || PointerHandler.isTappedAt(x, y, w, full, anchor)) {
			noticeRow = -1;
			GameScreen.screenState = noticeReturn;
		}
	}

	// ---- save / load ----

	private static String storeName(int slot) {
		return new StringBuffer(SaveManager.saveName).append("_Stage").append(slot).toString();
	}

	/** Writes every task's state and step flags to the slot's record store (one record). */
	public static void saveStage(int slot) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			// Layout: int task count, then per task a byte state, an int step count and one byte
			// per step flag.
			out.writeInt(states.length);
			for (int t = 0; t < states.length; t++) {
				out.writeByte(states[t]);
				out.writeInt(stepDone[t].length);
				for (int k = 0; k < stepDone[t].length; k++) {
					out.writeByte(stepDone[t][k]);
				}
			}
			byte[] data = bytes.toByteArray();
			out.close();
			SaveManager.writeRecord(storeName(slot), data);
		} catch (Exception e) {
			// ignore
		}
	}

	/** Restores the slot's task progress; a missing record leaves a fresh game's progress. */
	public static void loadStage(int slot) {
		// Resetting first means a missing or short record leaves a fresh game's progress.
		resetStage();
		try {
			// true creates the store when the slot has never been saved.
			RecordStore rs = RecordStore.openRecordStore(storeName(slot), true);
			if (rs.getNumRecords() > 0) {
				// Record ids start at 1, so this is the first record.
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
				int count = in.readInt();
				for (int t = 0; t < count; t++) {
					byte state = in.readByte();
					int steps = in.readInt();
					// Tasks beyond the current table are still read so the stream stays aligned,
					// then dropped.
					boolean known = t < states.length;
					if (known) {
						states[t] = state;
					}
					for (int k = 0; k < steps; k++) {
						byte flag = in.readByte();
						if (known && k < stepDone[t].length) {
							stepDone[t][k] = flag;
						}
					}
				}
				in.close();
			}
			rs.closeRecordStore();
		} catch (Exception e) {
			// ignore
		}
	}
}
