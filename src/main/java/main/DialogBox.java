package main;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The game's modal question box and the host of the story's portrait
 * dialogue. A question is asked by calling yesNo/showOptions/showChoice once per frame
 * while it is open: the call draws the box, reads this frame's fresh key presses and returns
 * 0 until the player answers. The static part offsets and shakes every frame's Graphics.
 */
public final class DialogBox {

	/** Left soft key, FIRE or '5': yes, or pick the highlighted option. */
	private static final int KEY_YES = 49184;

	/** Right soft key: no. */
	private static final int KEY_NO = 65536;

	/** Up, left, '2' or '4': previous option. */
	private static final int KEY_PREV = 5140;

	/** Down, right, '6' or '8': next option. */
	private static final int KEY_NEXT = 10560;

	private static final int BOX_COLOR = 0x3E2520;
	private static final int BORDER_COLOR = 0xEDFFA4;
	private static final int TEXT_COLOR = 0xFFFFFF;
	private static final int CURSOR_COLOR = 0x93603A;
	private static final int LOCKED_COLOR = 0x808080;

	/** Screen offset of every frame, set by setPosition. */
	private static int posX;
	private static int posY;

	/** Shake started by startShake: 0 shakes vertically, other types horizontally. */
	private static int shakeType;
	/**
	 * Shake frames left; it is also this frame's swing in pixels.
	 */
	private static int shakeLeft;

	/** Highlighted option of the open list question. */
	private int cursor;

	/** Set by every question call and cleared by update(). */
	private boolean asked;

	/** Two-option list without a title: 1 or 2 once an option is picked, else 0. */
	public int showOptions(String first, String second) {
		return choose(null, new String[] { first, second }, 1);
	}

	/**
	 * Three-option list under a title: 1 to 3 once an option is picked, else 0. Options after
	 * index unlocked are shown greyed out and cannot be picked.
	 */
	public int showChoice(String title, String first, String second, String third, int unlocked) {
		return choose(title, new String[] { first, second, third }, unlocked);
	}

	/**
	 * Once per frame: a question that was not asked since the last update has been closed by its
	 * caller, so the next one starts on its first option.
	 */
	public void update() {
		if (!asked) {
			cursor = 0;
		}
		// A question must be asked again before the next update, or its cursor goes back to 0.
		asked = false;
	}

	/** Draws the story's portrait dialogue while it is open; its keys advance the lines. */
	public void draw() {
		if (GameScreen.dialogActive) {
			cMIDlet.game.drawDialog();
		}
	}

	/** Closes the story's portrait dialogue (story command 29). */
	public void close() {
		GameScreen.dialogActive = false;
		// The next question opens on its first option.
		cursor = 0;
	}

	/** Opens portrait dialogue id of the given script type (story command 28). */
	public static void open(short id, short type) {
		GameMenu.openDialog(id, type);
	}

	/** Start of each frame: moves the frame's drawing by the screen offset plus the shake. */
	public static void prepare(Graphics g) {
		int dx = posX;
		int dy = posY;
		if (shakeLeft > 0) {
			// The shake swings to alternate sides and dies down one pixel a frame: 4, -3, 2, -1.
			int d = (shakeLeft & 1) != 0 ? -shakeLeft : shakeLeft;
			if (shakeType == 0) {
				dy += d;
			} else {
				dx += d;
			}
			shakeLeft--;
		}
		// translate adds to the current offset; subtracting the current one sets it outright, so
		// two calls in one frame do not add up.
		g.translate(dx - g.getTranslateX(), dy - g.getTranslateY());
	}

	/** Sets the screen offset applied by prepare. */
	public static void setPosition(int x, int y) {
		posX = x;
		posY = y;
	}

	/** Starts a screen shake of the given type, strength pixels wide and as many frames long. */
	public static void startShake(int type, int strength) {
		shakeType = type;
		shakeLeft = strength;
	}

	/**
	 * Yes/no question: 1 for yes, 2 for no, 0 while unanswered. Yes is checked first, so both keys
	 * in one frame answer yes.
	 */
	public int yesNo(String title, String yes, String no) {
		asked = true;
		drawBox(title, null, 0, yes, no);
		if (pressed(KEY_YES)) {
			return 1;
		}
		if (pressed(KEY_NO)) {
			return 2;
		}
		return 0;
	}

	private int choose(String title, String[] options, int unlocked) {
		asked = true;
		// last is the highest option that can be picked: the smaller of unlocked and the last
		// index, at least 0. showOptions passes 1, so both options can be picked; showChoice with
		// unlocked 1 greys out the third.
		int last = unlocked < options.length - 1 ? unlocked : options.length - 1;
		if (last < 0) {
			last = 0;
		}
		// The previous question may have had more pickable options.
		if (cursor > last) {
			cursor = last;
		}
		if (pressed(KEY_PREV)) {
			// Moving wraps among the pickable options only, so a locked option is never
			// highlighted.
			cursor = cursor > 0 ? cursor - 1 : last;
		} else if (pressed(KEY_NEXT)) {
			cursor = cursor < last ? cursor + 1 : 0;
		}
		drawBox(title, options, last, null, null);
		if (pressed(KEY_YES)) {
			int picked = cursor + 1;
			// Reset so the next question starts on its first option.
			cursor = 0;
			return picked;
		}
		return 0;
	}

	/** Only a key pressed since the last frame counts, so a held key does not answer twice. */
	private static boolean pressed(int mask) {
		return GameMenu.isKeyPressed(mask) && (GameScreen.justPressed & mask) != 0;
	}

	/** Draws the box centred on the screen: title lines, then options, with soft-key labels. */
	private void drawBox(String title, String[] options, int last, String yes, String no) {
		Graphics g = GameScreen.screenGraphics;
		if (g == null) {
			return;
		}
		int sw = GameMenu.screenWidth;
		int sh = GameMenu.screenHeight;
		Font font = g.getFont();
		// 4 pixels per line of padding; text is drawn 2 pixels below the line's top.
		int lineH = font.getHeight() + 4;
		// 20 pixels of margin on each side, and text wraps 8 pixels inside the box: a 176-wide
		// screen gives a 136 box and 120 for text.
		int boxW = sw - 40;
		Vector lines = title != null ? wrap(title, font, boxW - 16) : new Vector();
		int rows = lines.size() + (options != null ? options.length : 0);
		// E.g. 2 title lines and 3 options at 16-pixel lines: 5 * 16 + 16 = 96 high.
		int boxH = rows * lineH + 16;
		int boxX = (sw - boxW) >> 1;
		int boxY = (sh - boxH) >> 1;
		// A clip left by earlier drawing could cut the box.
		g.setClip(0, 0, sw, sh);
		g.setColor(BOX_COLOR);
		g.fillRect(boxX, boxY, boxW, boxH);
		g.setColor(BORDER_COLOR);
		// width - 1 and height - 1 keep the border on the filled area's edge pixels.
		g.drawRect(boxX, boxY, boxW - 1, boxH - 1);
		int y = boxY + 8;
		g.setColor(TEXT_COLOR);
		for (int i = 0; i < lines.size(); i++) {
			g.drawString((String) lines.elementAt(i), sw >> 1, y + 2, Graphics.TOP | Graphics.HCENTER);
			y += lineH;
		}
		if (options != null) {
			for (int i = 0; i < options.length; i++) {
				if (i == cursor) {
					g.setColor(CURSOR_COLOR);
					g.fillRect(boxX + 8, y, boxW - 16, lineH);
				}
				g.setColor(i > last ? LOCKED_COLOR : TEXT_COLOR);
				g.drawString(options[i], sw >> 1, y + 2, Graphics.TOP | Graphics.HCENTER);
				y += lineH;
			}
		}
		g.setColor(TEXT_COLOR);
		if (yes != null) {
			g.drawString(yes, 4, sh - 4, Graphics.BOTTOM | Graphics.LEFT);
		}
		if (no != null) {
			g.drawString(no, sw - 4, sh - 4, Graphics.BOTTOM | Graphics.RIGHT);
		}
	}

	/** Splits text into lines no wider than width; '\n' also breaks a line. */
	private static Vector wrap(String text, Font font, int width) {
		Vector lines = new Vector();
		StringBuffer line = new StringBuffer();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '\n') {
				lines.addElement(line.toString());
				line.setLength(0);
				continue;
			}
			// A line always takes at least one character, so a character wider than width gets a
			// line to itself rather than an empty one.
			if (line.length() > 0 && font.stringWidth(line.toString()) + font.charWidth(c) > width) {
				lines.addElement(line.toString());
				line.setLength(0);
			}
			line.append(c);
		}
		// Empty text gives no lines, and a trailing '\n' adds no empty last line.
		if (line.length() > 0) {
			lines.addElement(line.toString());
		}
		return lines;
	}
}
