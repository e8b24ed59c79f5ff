package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's single text font and its metrics, plus small Graphics helpers that draw in the
 * current colour. The height and width getters are the same metrics under the names callers use.
 */
public final class TextUtil {
	/** CJK sample character: the game text is Chinese, so one character is this wide. */
	private static final char WIDE_CHAR = '\u6c49';
	/**
	 * The font is shared static state; drawString sets it on the Graphics every time, so a font
	 * left on g by other drawing never reaches text drawn here.
	 */
	private static Font current = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

	/** Sets the font back to the default game font. */
	public static void resetFont() {
		current = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	}

	public static Font getFont() {
		return current;
	}

	/** Height of one text line in pixels. */
	public static int getLineHeight() {
		return current.getHeight();
	}

	/** Width of one (Chinese) character. */
	public static int getCharWidth() {
		// Measured on a CJK character, so layouts that size text as a character count times this
		// width fit only text of such wide characters.
		return current.charWidth(WIDE_CHAR);
	}

	public static int stringWidth(String s) {
		return current.stringWidth(s);
	}

	/** Draws s in the current colour with the game font; anchor 0 means TOP|LEFT. */
	public static void drawString(Graphics g, String s, int x, int y, int anchor) {
		g.setFont(current);
		g.drawString(s, x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
	}

	public static void appendText(StringBuffer sb, String s) {
		sb.append(s);
	}

	public static void setColor(Graphics g, int rgb) {
		g.setColor(rgb);
	}

	public static void setRgb(Graphics g, int r, int gr, int b) {
		g.setColor(r, gr, b);
	}

	public static void drawImage(Graphics g, Image img, int x, int y, int anchor) {
		DrawUtil.drawImage(g, img, x, y, anchor);
	}

	public static void drawLine(Graphics g, int x1, int y1, int x2, int y2) {
		g.drawLine(x1, y1, x2, y2);
	}

	public static void drawRect(Graphics g, int x, int y, int w, int h) {
		g.drawRect(x, y, w, h);
	}

	public static void fillRect(Graphics g, int x, int y, int w, int h) {
		g.fillRect(x, y, w, h);
	}

	/** Fills a bar (e.g. the dialog text box) in the current colour. */
	public static void fillBar(Graphics g, int x, int y, int w, int h) {
		g.fillRect(x, y, w, h);
	}

	/** Opens the drawing area: sets the clip to the rectangle, undoing clips set by earlier draws. */
	public static void setClip(Graphics g, int x, int y, int w, int h) {
		g.setClip(x, y, w, h);
	}

	/** Clips to the rectangle and clears it to black (background of the full-screen dialog). */
	public static void drawBackground(Graphics g, int x, int y, int w, int h) {
		// The clip stays set after this call, so later drawing on g is cut to this rectangle until
		// setClip is called again.
		g.setClip(x, y, w, h);
		g.setColor(0);
		g.fillRect(x, y, w, h);
	}

	/** Two-pixel brown frame along the inside of the rectangle. */
	public static void drawBorder(Graphics g, int x, int y, int w, int h) {
		g.setColor(0x93603A);
		// drawRect covers w + 1 by h + 1 pixels, so w - 1 keeps the outer line inside. The inner
		// line is inset one pixel on each side, hence -3. With w 100, the outer line spans x to x
		// + 99 and the inner x + 1 to x + 98.
		g.drawRect(x, y, w - 1, h - 1);
		g.drawRect(x + 1, y + 1, w - 3, h - 3);
	}
}
