package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import main.GameMenu;
import main.GameScreen;

/**
 * Text and dialog helper: outlined text, soft-key labels, wrapped text with the game's colour
 * markup ("0xRRGGBB" starts a colour, '^' goes back to the base colour, '\n' breaks the line),
 * and one shared animated text box. The box types its text out (typewriter: story lines, hints,
 * narration, message box) or, for a static text taller than its box, scrolls it up, pausing at
 * the top and at the end. A different text restarts the box; reset restarts it too
 * and consumes the handled key.
 */
public final class DialogUtil {
	/** Line count of the narration laid out by wrapDialog (set by the story script). */
	public static int dialogLines;

	private static final int TL = Graphics.TOP | Graphics.LEFT;
	/** Confirm keys (fire, 5, left soft key). */
	private static final int CONFIRM = 49184;
	/**
	 * Margin inside the narration and message boxes, taken off every side.
	 */
	private static final int PAD = 8;
	/** Characters typed per frame. */
	private static final int TYPE_SPEED = 2;
	/** Frames a scrolling box rests at the top and at the end. */
	private static final int PAUSE = 20;
	/** Frames (with no key held) a just-completed text ignores the confirm key. */
	private static final int LOCK = 3;
	/**
	 * Used in place of a width, character or draw limit when none is wanted.
	 */
	private static final int NO_LIMIT = 10000;
	/** Page scroll step in pixels per frame the key is held. */
	private static final int PAGE_STEP = 6;

	// Animated box state.
	private static Object boxKey;
	/**
	 * Visible characters shown so far; it only grows until the box restarts.
	 */
	private static int typed;
	private static int totalChars;
	private static int scroll;
	/**
	 * Pixels by which the text is taller than the box; 0 when it fits.
	 */
	private static int overflow;
	/**
	 * Frames left to rest; it doubles as the confirm lock.
	 */
	private static int hold;
	/** Typing off: typewriter boxes show their whole text at once. */
	private static boolean instant;

	// Narration (screen 16) and message box.
	private static String[] narration = new String[0];
	private static boolean dismissed;
	private static String[] message;

	// Text pages (about / help).
	private static int pageScroll;
	private static int pageMax;
	private static Image pageImage;

	/** Graphics of the last drawWrappedText, whose clip resetClip opens again. */
	private static Graphics lastGraphics;

	// ---- plain outlined text ----

	/** Text in color with a one-pixel outline; x -1 centres it on the screen; anchor 0 is TOP|LEFT. */
	public static void drawText(Graphics g, String s, int x, int y, int color, int outline, int anchor) {
		if (x == -1) {
			x = GameMenu.screenWidth / 2;
			anchor = (anchor & ~(Graphics.LEFT | Graphics.RIGHT)) | Graphics.HCENTER;
		}
		DrawUtil.drawOutlinedString(g, s, x, y, color, outline, anchor);
	}

	// ---- soft keys ----

	/** Left and right soft-key labels in the bottom corners; a null label is not drawn. */
	public static void drawSoftKeys(Graphics g, String left, String right) {
		g.setClip(0, 0, GameMenu.screenWidth, GameMenu.screenHeight);
		int y = GameMenu.screenHeight - 3;
		if (left != null) {
			DrawUtil.drawOutlinedString(g, left, 7, y, 0xffffff, 0, Graphics.BOTTOM | Graphics.LEFT);
		}
		if (right != null) {
			DrawUtil.drawOutlinedString(g, right, GameMenu.screenWidth - 7, y, 0xffffff, 0, Graphics.BOTTOM | Graphics.RIGHT);
		}
	}

	/** The usual confirm / back labels. */
	public static void drawButtons(Graphics g) {
		drawSoftKeys(g, "确定", "返回");
	}

	// ---- layout ----

	private static boolean isColor(String s, int i) {
		// A code needs all eight characters, so a "0x" near the end of the text stays plain text.
		return s.startsWith("0x", i) && i + 8 <= s.length();
	}

	/** Visible characters of a laid-out line (markup not counted). */
	private static int count(String s) {
		int n = 0;
		for (int i = 0; i < s.length(); i++) {
			if (isColor(s, i)) {
				// Together with the loop's own increment, this skips the whole eight-character
				// code.
				i += 7;
			} else if (s.charAt(i) != '^') {
				n++;
			}
		}
		return n;
	}

	/**
	 * Splits text into lines no wider than maxW pixels and no longer than maxChars characters.
	 * '\n' breaks a line and '\r' is dropped. With markup the colour codes are kept, and a colour
	 * still open is repeated at the start of the next line; without it they are removed.
	 */
	private static String[] wrap(String text, int maxW, int maxChars, boolean markup) {
		Vector out = new Vector();
		Font f = TextUtil.getFont();
		StringBuffer line = new StringBuffer();
		String open = null;
		int w = 0;
		int n = 0;
		if (text == null) {
			text = "";
		}
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '\r') {
				continue;
			}
			if (isColor(text, i)) {
				// The open colour is tracked even without markup but is only written back into the
				// line with markup.
				open = text.substring(i, i + 8);
				if (markup) {
					line.append(open);
				}
				i += 7;
				continue;
			}
			if (c == '^') {
				open = null;
				if (markup) {
					line.append(c);
				}
				continue;
			}
			int cw = f.charWidth(c);
			// The n > 0 test gives every line at least one character, so a glyph wider than maxW
			// still lands on a line rather than making empty ones. With maxChars 10, the 11th
			// character opens a new line.
			if (c == '\n' || (n > 0 && (w + cw > maxW || n >= maxChars))) {
				out.addElement(line.toString());
				line = new StringBuffer();
				if (markup && open != null) {
					line.append(open);
				}
				w = 0;
				n = 0;
				// The '\n' itself is not kept, and two in a row give an empty line.
				if (c == '\n') {
					continue;
				}
			}
			line.append(c);
			w += cw;
			n++;
		}
		// A text that ends in '\n', or empty text, adds no empty last line. A trailing line
		// holding only markup is dropped.
		if (n > 0) {
			out.addElement(line.toString());
		}
		String[] lines = new String[out.size()];
		out.copyInto(lines);
		return lines;
	}

	/**
	 * Draws up to limit visible characters of a laid-out line with its top-left at (x, y), colour
	 * markup applied over the base colour. A null g only measures. Returns the width drawn.
	 */
	private static int drawLine(Graphics g, String s, int x, int y, int base, int limit) {
		Font f = TextUtil.getFont();
		int color = base;
		int w = 0;
		int i = 0;
		while (i < s.length() && limit > 0) {
			if (isColor(s, i)) {
				// The six characters after "0x" are read as hex.
				color = Integer.parseInt(s.substring(i + 2, i + 8), 16);
				i += 8;
			} else if (s.charAt(i) == '^') {
				color = base;
				i++;
			} else {
				int j = i;
				// A run stops at markup or when limit is used up, so typing can cut a line in the
				// middle of a run.
				while (j < s.length() && j - i < limit && s.charAt(j) != '^' && !isColor(s, j)) {
					j++;
				}
				String run = s.substring(i, j);
				if (g != null) {
					g.setColor(color);
					TextUtil.drawString(g, run, x + w, y, TL);
				}
				w += f.stringWidth(run);
				// Only visible characters count against limit; markup costs nothing.
				limit -= j - i;
				i = j;
			}
		}
		return w;
	}

	// ---- the animated box ----

	/** Starts the box again: nothing typed, scrolled to the top, resting. */
	private static void restart() {
		typed = 0;
		scroll = 0;
		overflow = 0;
		hold = PAUSE;
	}

	/**
	 * Draws laid-out lines from (x, y). With h < 0 everything is drawn and the box state is not
	 * touched. Otherwise the lines are clipped to the w x h box and animated: typed out, following
	 * the last typed line (typing), or scrolled when taller than the box. key identifies the text;
	 * a new key restarts the box. Returns {widest line, shown height, whole text height}.
	 */
	private static int[] box(Graphics g, Object key, String[] lines, int color, int x, int y, int w, int h, boolean typing) {
		int lh = TextUtil.getLineHeight();
		int total = 0;
		int width = 0;
		for (int i = 0; i < lines.length; i++) {
			total += count(lines[i]);
			width = Math.max(width, drawLine(null, lines[i], 0, 0, color, NO_LIMIT));
		}
		int textH = lines.length * lh;
		int limit = total;
		int top = 0;
		if (h >= 0) {
			// Keys are compared by identity, then by equals, so an equal string redrawn every
			// frame keeps the box running. A null key after a non-null one restarts it.
			if (key != boxKey && (key == null || !key.equals(boxKey))) {
				boxKey = key;
				restart();
				if (typing) {
					// Typing boxes start locked, so a key held from the previous screen cannot
					// close an empty or instant text at once.
					hold = LOCK;
				}
			}
			totalChars = total;
			if (!typing || instant) {
				// max keeps typed from falling back; static boxes and instant mode show everything
				// on their first frame.
				typed = Math.max(typed, total);
			}
			if (typing) {
				if (typed < total) {
					typed += TYPE_SPEED;
					if (typed >= total) {
						typed = total;
						// Completing the text locks confirm again for LOCK key-free frames.
						hold = LOCK;
					}
				} else if (hold > 0 && GameScreen.keyState == 0) {
					hold--;
				}
				// Follow the typing: the last line with typed characters stays in view.
				int shown = 0;
				// shown is the number of lines up to and including the one holding the last typed
				// character. With lines of 10 characters and typed 15, shown is 2; with a line
				// height of 12 and h of 20, overflow is 4.
				for (int c = 0; shown < lines.length && c < typed; shown++) {
					c += count(lines[shown]);
				}
				overflow = Math.max(0, shown * lh - h);
				scroll = overflow;
			} else {
				overflow = Math.max(0, textH - h);
				// Static text rests PAUSE frames at the top, moves one pixel per frame, rests at
				// the end and then stays there without looping.
				if (hold > 0) {
					hold--;
				} else if (scroll < overflow) {
					if (++scroll >= overflow) {
						hold = PAUSE;
					}
				}
			}
			limit = typed;
			top = scroll;
		}
		// The caller's clip is saved so that it survives the box clip.
		int cx = g.getClipX();
		int cy = g.getClipY();
		int cw = g.getClipWidth();
		int ch = g.getClipHeight();
		if (h >= 0) {
			// clipRect intersects with the caller's clip, so the box never draws outside it.
			g.clipRect(x, y, w, h);
		}
		for (int i = 0; i < lines.length && limit > 0; i++) {
			int ly = y + i * lh - top;
			// Only lines overlapping the box are drawn, but limit still drops for skipped lines so
			// the typed count stays aligned.
			if (ly + lh > y && (h < 0 || ly < y + h)) {
				drawLine(g, lines[i], x, ly, color, limit);
			}
			limit -= count(lines[i]);
		}
		g.setClip(cx, cy, cw, ch);
		return new int[] {width, h >= 0 && textH > h ? h : textH, textH};
	}

	/** Confirm key on a typing box: first skips the typing, then (once unlocked) closes it. */
	private static boolean confirmed() {
		if (!GameMenu.isKeyPressed(CONFIRM)) {
			return false;
		}
		// Skipping comes before the lock test, and skipTyping sets the lock, so one press never
		// both completes and closes the box.
		if (!isTextComplete()) {
			skipTyping();
			return false;
		}
		if (isLocked()) {
			return false;
		}
		// Clearing the key makes the same text shown again start from the beginning.
		boxKey = null;
		reset(true);
		return true;
	}

	// ---- wrapped text ----

	/** Lines of at most maxChars characters (markup removed). */
	public static String[] wrapText(String text, int maxChars) {
		return wrap(text, NO_LIMIT, maxChars, false);
	}

	/**
	 * Text in color wrapped to width w from (x, y). h < 0 draws it all (the caller clips and
	 * scrolls); h >= 0 makes it the shared box, auto-scrolling a text taller than h.
	 * Returns {widest line, shown height, whole text height}.
	 */
	public static int[] drawWrappedText(Graphics g, String text, int color, int x, int y, int w, int h) {
		lastGraphics = g;
		// The text itself is the key: the same text every frame continues the animation, and a
		// changed text restarts it.
		return box(g, text, wrap(text, w, NO_LIMIT, true), color, x, y, w, h, false);
	}

	/** Text in color typed out in the w x h box at (x, y), following the typing when it overflows. */
	public static void drawPanelText(Graphics g, String text, int color, int x, int y, int w, int h) {
		box(g, text, wrap(text, w, NO_LIMIT, true), color, x, y, w, h, true);
	}

	/** Opens the whole screen again as clip after a clipped drawWrappedText. */
	public static void resetClip() {
		// Only the Graphics of the last call is reopened.
		if (lastGraphics != null) {
			lastGraphics.setClip(0, 0, GameMenu.screenWidth, GameMenu.screenHeight);
		}
	}

	// ---- box state ----

	/** Every character of the box text is shown. */
	public static boolean isTextComplete() {
		return typed >= totalChars;
	}

	/** The box shows all its text and has scrolled (or followed the typing) to the end. */
	public static boolean isFinished() {
		// Typing boxes keep scroll equal to overflow, so for them finished is the same as
		// complete.
		return isTextComplete() && scroll >= overflow;
	}

	/** The box is still typing or scrolling. */
	public static boolean isBusy() {
		return !isFinished();
	}

	/** The box rests: at the top or end of a scroll, or just after its text completed. */
	public static boolean isLocked() {
		return hold > 0;
	}

	/** The box text is taller than the box. */
	public static boolean isOverflowing() {
		return overflow > 0;
	}

	/** Shows the rest of the text at once; the confirm key is then ignored for a moment. */
	public static void skipTyping() {
		typed = totalChars;
		hold = LOCK;
	}

	/**
	 * Consumes the key just handled (all: the whole key state) and starts the box again: always
	 * with all, otherwise only when it has finished, so a running scroll is not cut short.
	 */
	public static void reset(boolean all) {
		// The key is cleared even without all, so this frame does not see it a second time.
		GameScreen.keyState = 0;
		if (all) {
			GameScreen.prevKeyState = 0;
			GameScreen.releasedKeys = 0;
			GameScreen.justPressed = 0;
		}
		// A partial reset during a scroll leaves the box running.
		if (all || isFinished()) {
			restart();
		}
	}

	/** Typing off (true: texts appear whole) or on (false); the next text starts from the beginning. */
	public static void setTextMode(boolean whole) {
		instant = whole;
		// Clearing the key restarts the current text in the new mode.
		boxKey = null;
		restart();
	}

	public static void setEnabled(boolean whole) {
		setTextMode(whole);
	}

	// ---- narration (screen 16) ----

	/** Lays out the narration in lines of at most charsPerLine characters; returns the line count. */
	public static int wrapDialog(String text, int charsPerLine) {
		// Markup is kept, and only the character count limits a line; width does not.
		narration = wrap(text, NO_LIMIT, charsPerLine, true);
		dismissed = false;
		boxKey = null;
		return narration.length;
	}

	/**
	 * Types the narration in white over the whole screen. Returns true once it has been dismissed,
	 * or when it is complete and confirm is pressed; confirm while typing shows it all.
	 */
	public static boolean runDialog(Graphics g) {
		// Reports true once and then clears, so the next call draws the narration again.
		if (dismissed) {
			dismissed = false;
			return true;
		}
		// The array is its own key, and wrapDialog makes a new array, so each narration restarts
		// the box.
		box(g, narration, narration, 0xffffff, PAD, PAD, GameMenu.screenWidth - 2 * PAD, GameMenu.screenHeight - 2 * PAD, true);
		return confirmed();
	}

	/** Ends the narration: the next runDialog reports it finished. */
	public static void dismiss() {
		dismissed = true;
		reset(true);
	}

	// ---- message box ----

	/** Queues a message for drawMessageBox, laid out for a box w wide (h and colours come with the draw). */
	public static void queueMessage(String text, int w, int h, int bg, int fg) {
		// h, bg and fg are not used here.
		message = wrap(text, w - 2 * PAD, NO_LIMIT, true);
		boxKey = null;
	}

	/**
	 * Box filled with bg and framed in fg, with the queued message (else text) typed in fg.
	 * Returns true when confirm closes it; the queued message is then dropped.
	 */
	public static boolean drawMessageBox(Graphics g, String text, int x, int y, int w, int h, int bg, int fg) {
		// A queued message takes priority over text until confirm drops it.
		String[] lines = message != null ? message : wrap(text, w - 2 * PAD, NO_LIMIT, true);
		g.setColor(bg);
		g.fillRect(x, y, w, h);
		g.setColor(fg);
		g.drawRect(x, y, w - 1, h - 1);
		box(g, message != null ? (Object) message : text, lines, fg, x + PAD, y + PAD, w - 2 * PAD, h - 2 * PAD, true);
		if (confirmed()) {
			message = null;
			return true;
		}
		return false;
	}

	// ---- text pages ----

	/**
	 * Full-screen page: bg at the top-left, then the lines centred on cx from top down to bottom
	 * (less the soft-key row), moved by scrollUp/scrollDown. more, when given, is drawn at the
	 * bottom while lines remain below.
	 */
	public static void drawTextPage(Graphics g, String[] lines, int cx, int top, int bottom, Image bg, Image more) {
		pageImage = bg;
		if (bg != null) {
			DrawUtil.drawImage(g, bg, 0, 0, TL);
		}
		// Line pitch is two pixels more than the font height.
		int lh = TextUtil.getLineHeight() + 2;
		// The soft-key row of font height plus 8 is kept clear. With top 40, bottom 320 and a font
		// height of 16, viewH is 256.
		int viewH = bottom - top - (TextUtil.getLineHeight() + 8);
		pageMax = Math.max(0, lines.length * lh - viewH);
		// Clamped in case the lines got shorter since the last scroll.
		if (pageScroll > pageMax) {
			pageScroll = pageMax;
		}
		g.setClip(0, top, GameMenu.screenWidth, viewH);
		for (int i = 0; i < lines.length; i++) {
			DrawUtil.drawOutlinedString(g, lines[i], cx, top + i * lh - pageScroll, 0xffffff, 0, Graphics.TOP | Graphics.HCENTER);
		}
		// The clip is opened to the full screen, not restored to the caller's.
		g.setClip(0, 0, GameMenu.screenWidth, GameMenu.screenHeight);
		if (more != null && pageScroll < pageMax) {
			DrawUtil.drawImage(g, more, cx, top + viewH, Graphics.BOTTOM | Graphics.HCENTER);
		}
	}

	public static void scrollUp() {
		pageScroll = Math.max(0, pageScroll - PAGE_STEP);
	}

	public static void scrollDown() {
		// pageMax comes from the last drawTextPage; before the first draw it is 0, so scrolling
		// has no effect.
		pageScroll = Math.min(pageMax, pageScroll + PAGE_STEP);
	}

	/** Lets go of the page image and rewinds the page for the next visit. */
	public static void releaseImages() {
		pageImage = null;
		pageScroll = 0;
	}
}
