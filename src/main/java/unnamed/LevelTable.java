package unnamed;

/**
 * Per-stage table: map id, sprite id and suggested level range of every stage id, plus the door
 * records of each stage.
 * <p>
 * Stage ids: story stages are below 100; the runner gates are (chapter+1)*100 + gate+1, so
 * 101..109, 201..209, 301..309 and 401..409.
 * <ul>
 * <li>Map id M: the map file /m_date/p{M}.DAT and the images /m_image/m{M/100}_1.png, _2.png and
 * _bk.png. Each runner chapter shares one map, M = chapter*100 + 1 (101, 201, 301, 401, images
 * m1..m4). Story stage 1 has M = 1 (/m_date/p1.DAT, images m0_*).</li>
 * <li>Sprite id S = the stage id. It names the per-stage data /s_date/b_script{S}.bin,
 * /m_s_date/m_script{S}.bin, /othor_data/{S}.data and the door records /door_data/{S}.bin.</li>
 * </ul>
 * Door records are 11 shorts each, in the actor record layout (see Actor2.load). A stage's records
 * are read from /door_data/{S}.bin (short[] file) on first use and then kept in doorData, where the
 * story changes them and SaveManager saves them with the slot.
 */
public class LevelTable {

	/** Size of one door record in shorts. */
	private static final int RECORD = 11;

	/** One row per stage: stage id, map id, sprite id, lowest and highest suggested level. */
	private static final short[][] LEVELS = {
		{1, 1, 1, 1, 5},
		{101, 101, 101, 1, 1}, {102, 101, 102, 1, 1}, {103, 101, 103, 1, 1},
		{104, 101, 104, 1, 1}, {105, 101, 105, 1, 1}, {106, 101, 106, 1, 1},
		{107, 101, 107, 1, 1}, {108, 101, 108, 1, 1}, {109, 101, 109, 1, 1},
		{201, 201, 201, 1, 1}, {202, 201, 202, 1, 1}, {203, 201, 203, 1, 1},
		{204, 201, 204, 1, 1}, {205, 201, 205, 1, 1}, {206, 201, 206, 1, 1},
		{207, 201, 207, 1, 1}, {208, 201, 208, 1, 1}, {209, 201, 209, 1, 1},
		{301, 301, 301, 1, 1}, {302, 301, 302, 1, 1}, {303, 301, 303, 1, 1},
		{304, 301, 304, 1, 1}, {305, 301, 305, 1, 1}, {306, 301, 306, 1, 1},
		{307, 301, 307, 1, 1}, {308, 301, 308, 1, 1}, {309, 301, 309, 1, 1},
		{401, 401, 401, 1, 1}, {402, 401, 402, 1, 1}, {403, 401, 403, 1, 1},
		{404, 401, 404, 1, 1}, {405, 401, 405, 1, 1}, {406, 401, 406, 1, 1},
		{407, 401, 407, 1, 1}, {408, 401, 408, 1, 1}, {409, 401, 409, 1, 1}
	};

	/**
	 * Door records per LEVELS row (null = not read yet, empty = the stage has none). Saved and
	 * restored by SaveManager with the slot.
	 */
	public static short[][] doorData;

	/** Names by [id / 100][id % 100 - 1], built once from LEVELS. */
	private static String[][] mapNames;

	/** The LEVELS row of a stage id, or -1. */
	private static int rowOf(int stageId) {
		// Linear scan; the first row with this stage id wins.
		for (int i = 0; i < LEVELS.length; i++) {
			if (LEVELS[i][0] == stageId) {
				return i;
			}
		}
		return -1;
	}

	/** {map id, sprite id} of a stage, or null for an unknown stage id. */
	public static int[] getLevelData(int stageId) {
		int row = rowOf(stageId);
		if (row < 0) {
			return null;
		}
		// A new array on every call, so callers may change it freely.
		return new int[] {LEVELS[row][1], LEVELS[row][2]};
	}

	/** Lowest suggested player level of a stage (0 for an unknown stage). */
	public static int getMinLevel(int stageId) {
		int row = rowOf(stageId);
		return row < 0 ? 0 : LEVELS[row][3];
	}

	/** Highest suggested player level of a stage (0 for an unknown stage). */
	public static int getMaxLevel(int stageId) {
		int row = rowOf(stageId);
		return row < 0 ? 0 : LEVELS[row][4];
	}

	/**
	 * Stage names indexed [id / 100][id % 100 - 1]: story stages are named by their number
	 * ("1"), runner gates by chapter and gate ("1-1" .. "4-9").
	 */
	public static String[][] getMapNames() {
		if (mapNames == null) {
			int rows = 0;
			for (int i = 0; i < LEVELS.length; i++) {
				// Row count is the highest id / 100 + 1. With ids up to 409 that is 5 rows: row 0
				// for story stages and rows 1..4 for the chapters.
				if (LEVELS[i][0] / 100 + 1 > rows) {
					rows = LEVELS[i][0] / 100 + 1;
				}
			}
			mapNames = new String[rows][];
			for (int r = 0; r < rows; r++) {
				int cols = 0;
				for (int i = 0; i < LEVELS.length; i++) {
					// Column count is the highest id % 100 within that hundred, so row 0 has 1
					// column and rows 1..4 have 9 each.
					if (LEVELS[i][0] / 100 == r && LEVELS[i][0] % 100 > cols) {
						cols = LEVELS[i][0] % 100;
					}
				}
				mapNames[r] = new String[cols];
			}
			for (int i = 0; i < LEVELS.length; i++) {
				int id = LEVELS[i][0];
				// Stage 1 goes to [0][0] as "1" and stage 305 to [3][4] as "3-5". An id ending in
				// 00 would land on column -1, so LEVELS must hold none.
				mapNames[id / 100][id % 100 - 1] = id < 100 ? String.valueOf(id)
						: new StringBuffer().append(id / 100).append('-').append(id % 100).toString();
			}
		}
		return mapNames;
	}

	/**
	 * The door records of the stage with this sprite id (RECORD shorts each), read from
	 * /door_data/{S}.bin on first use. Null for an unknown sprite id; empty when the stage has no
	 * doors. The array is the stored one, so changes to it are kept.
	 */
	public static short[] getDoorData(int spriteId) {
		int row = -1;
		for (int i = 0; i < LEVELS.length; i++) {
			// Looks up by sprite id (column 2), not by stage id. Since every S equals its stage
			// id, this finds the same row as rowOf.
			if (LEVELS[i][2] == spriteId) {
				row = i;
				break;
			}
		}
		if (row < 0) {
			return null;
		}
		if (doorData == null) {
			// Indexed by LEVELS row, so reordering LEVELS would move cached and saved records onto
			// other stages.
			doorData = new short[LEVELS.length][];
		}
		if (doorData[row] == null) {
			short[] records = ImageLoader.loadShortArray(new StringBuffer("/door_data/").append(spriteId).append(".bin").toString());
			// A missing file is cached as an empty array, so it is not read again until
			// clearCache.
			doorData[row] = records == null ? new short[0] : records;
		}
		return doorData[row];
	}

	/** Sets field of door record index of a stage; a stage or record that does not exist is left alone. */
	private static void setDoorField(int stageId, int index, int field, int value) {
		int[] level = getLevelData(stageId);
		if (level == null || index < 0) {
			return;
		}
		short[] doors = getDoorData(level[1]);
		// The whole record must fit: index 2 needs at least 33 shorts. field is assumed to be
		// below RECORD.
		if (doors != null && (index + 1) * RECORD <= doors.length) {
			// The value is cut to 16 bits.
			doors[index * RECORD + field] = (short) value;
		}
	}

	/**
	 * Sets power (field 3), team (4) and the two event params (5, 6) of door record index of a
	 * stage; -1 leaves a field as it is.
	 */
	public static void setDoorStats(int stageId, int index, int power, int team, int paramX, int paramY) {
		int[] values = {power, team, paramX, paramY};
		for (int i = 0; i < values.length; i++) {
			// Since -1 means keep, this method cannot write -1 into a field.
			if (values[i] != -1) {
				setDoorField(stageId, index, 3 + i, values[i]);
			}
		}
	}

	/** Sets the pixel position (fields 7, 8) of door record index of a stage. */
	public static void setDoorPosition(int stageId, int index, int x, int y) {
		setDoorField(stageId, index, 7, x);
		// Actor2.load reads y back as field 8 minus one.
		setDoorField(stageId, index, 8, y + 1);
	}

	/** Sets the preset state (field 9; 1 = spawned when the stage loads) of door record index. */
	public static void setDoorPreset(int stageId, int index, int value) {
		setDoorField(stageId, index, 9, value);
	}

	/** Drops every stage's door records, so they are read again from the files. */
	public static void clearCache() {
		// Edits made by the story are lost; the next getDoorData reads the files again.
		doorData = null;
	}
}
