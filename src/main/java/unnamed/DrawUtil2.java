package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import main.GameMenu;

/**
 * Screen-level drawing: clip and clear helpers, plain and translucent (ARGB) fills, the one-frame
 * flash tint drawn by drawOverlay, and the black curtain transition of story command 12.
 */
public final class DrawUtil2 {
	/** Curtain progress in pixels: offsetX for side curtains, offsetY for top/bottom ones. */
	public static int offsetX;
	public static int offsetY;
	/** ARGB flash colour waiting for the next drawOverlay, 0 = none. */
	private static int flash;
	/** Cached tile of the last translucent colour. */
	private static final int SHADE_SIZE = 32;
	private static Image shade;
	private static int shadeColor;

	// ---- clip ----

	public static void setClip(Graphics g, int x, int y, int w, int h) {
		g.setClip(x, y, w, h);
	}

	/** Clip back to the whole screen. */
	public static void resetClip(Graphics g) {
		g.setClip(0, 0, GameMenu.screenWidth, GameMenu.screenHeight);
	}

	// ---- whole-screen fills ----

	/** Resets the clip and fills the whole screen with color. */
	public static void fillScreen(Graphics g, int color) {
		resetClip(g);
		g.setColor(color);
		g.fillRect(0, 0, GameMenu.screenWidth, GameMenu.screenHeight);
	}

	/** Clips to the rectangle and clears it to black. */
	public static void clearArea(Graphics g, int x, int y, int w, int h) {
		g.setClip(x, y, w, h);
		g.setColor(0);
		g.fillRect(x, y, w, h);
	}

	// ---- rectangles ----

	public static void fillRect(Graphics g, int x, int y, int w, int h, int color) {
		g.setColor(color);
		g.fillRect(x, y, w, h);
	}

	/** Bar with the colour given first (health/charge bars). */
	public static void fillBar(Graphics g, int color, int x, int y, int w, int h) {
		fillRect(g, x, y, w, h, color);
	}

	/** One-pixel outline just inside the rectangle. */
	public static void drawFrame(Graphics g, int x, int y, int w, int h, int color) {
		g.setColor(color);
		// drawRect covers w + 1 by h + 1 pixels, hence the -1 so the outline stays inside w by h.
		g.drawRect(x, y, w - 1, h - 1);
	}

	/** Rectangle filled with fill and outlined with border. */
	public static void drawFrame(Graphics g, int x, int y, int w, int h, int border, int fill) {
		fillRect(g, x, y, w, h, fill);
		drawFrame(g, x, y, w, h, border);
	}

	/**
	 * Fills the rectangle with an ARGB colour blended over what is there (alpha 0 draws nothing).
	 * Tiles a cached 32x32 ARGB image, so clip and translation apply as for any image.
	 */
	public static void fillTranslucentRect(Graphics g, int x, int y, int w, int h, int argb) {
		// Zero width or height, or a colour whose alpha (top byte) is 0, returns before the tile
		// is built. 0x80000000 passes this check; 0x00FFFFFF does not.
		if (w <= 0 || h <= 0 || (argb >>> 24) == 0) {
			return;
		}
		// The tile is rebuilt only when the colour changes. Alternating two colours within a frame
		// rebuilds it on every call.
		if (shade == null || shadeColor != argb) {
			int[] px = new int[SHADE_SIZE * SHADE_SIZE];
			for (int i = 0; i < px.length; i++) {
				px[i] = argb;
			}
			shade = Image.createRGBImage(px, SHADE_SIZE, SHADE_SIZE, true);
			shadeColor = argb;
		}
		int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
		// clipRect intersects with the caller's clip, so tiles that run past x + w or y + h are
		// cut at the rectangle's edge. The caller's clip is restored afterwards.
		g.clipRect(x, y, w, h);
		// Example: with w = 70, tiles are drawn at x, x + 32 and x + 64, and the third is clipped
		// to 6 px.
		for (int ty = y; ty < y + h; ty += SHADE_SIZE) {
			for (int tx = x; tx < x + w; tx += SHADE_SIZE) {
				g.drawImage(shade, tx, ty, Graphics.TOP | Graphics.LEFT);
			}
		}
		g.setClip(cx, cy, cw, ch);
	}

	// ---- effects ----

	/** Flashes the screen once: the next drawOverlay covers it with rgb at the given alpha (0-255). */
	public static void tint(int alpha, int rgb) {
		// Example: tint(128, 0xFF0000) stores 0x80FF0000.
		flash = (alpha & 0xFF) << 24 | (rgb & 0xFFFFFF);
	}

	/** Draws the pending flash over the finished scene, then clears it. */
	public static void drawOverlay(Graphics g) {
		// A flash of 0 means none, so tint(0, 0) schedules nothing. Alpha 0 with any other rgb is
		// stored but draws nothing.
		if (flash != 0) {
			resetClip(g);
			fillTranslucentRect(g, 0, 0, GameMenu.screenWidth, GameMenu.screenHeight, flash);
			flash = 0;
		}
	}

	/** Drops the flash and the curtain progress and clears the screen to color. */
	public static void resetEffects(Graphics g, int color) {
		flash = 0;
		offsetX = 0;
		offsetY = 0;
		fillScreen(g, color);
	}

	/**
	 * One frame of the black curtain transition over the current picture. Mode 0 moves curtains in
	 * from the left and right (offsetX), other modes from the top and bottom (offsetY); they advance
	 * speed * 8 px a frame. closing covers the screen, otherwise the curtains open. Returns true
	 * once the curtains have met (or fully opened). Set offsetX/offsetY to 0 before starting.
	 */
	public static boolean playTransition(Graphics g, boolean closing, int speed, int mode) {
		int w = GameMenu.screenWidth;
		int h = GameMenu.screenHeight;
		boolean sides = mode == 0;
		int half = (sides ? w : h) / 2;
		// speed << 3 is speed * 8, and pos is capped at half so the curtains never cross. Example:
		// h = 320 and speed 2 give 16, 32, ... and reach 160 after 10 frames.
		int pos = Math.min((sides ? offsetX : offsetY) + (speed << 3), half);
		if (sides) {
			offsetX = pos;
		} else {
			offsetY = pos;
		}
		// Opening draws half - pos, so the curtains shrink from full cover to nothing over the
		// same steps as closing.
		int size = closing ? pos : half - pos;
		resetClip(g);
		g.setColor(0);
		if (sides) {
			g.fillRect(0, 0, size, h);
			g.fillRect(w - size, 0, size, h);
		} else {
			g.fillRect(0, 0, w, size);
			g.fillRect(0, h - size, w, size);
		}
		return pos >= half;
	}
}
