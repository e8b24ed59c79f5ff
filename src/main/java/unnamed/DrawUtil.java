package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Drawing helpers: images and image regions placed by anchor (VCENTER allowed), game transforms,
 * digit-strip numbers, 9-slice panels, outlined text and anchored rectangles.
 * A null image draws nothing.
 */
public final class DrawUtil {
	private static final int TL = Graphics.TOP | Graphics.LEFT;
	/** Game transform codes: 0 none, 1 mirror left-right, 2 mirror top-bottom, 3 both. */
	private static final int[] TRANSFORMS = {Sprite.TRANS_NONE, Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_ROT180};
	/** Translucent black used behind text. */
	private static final int SHADE = 0x80000000;

	/** Offset {dx, dy} from an anchor point to the top-left corner of a w x h box. */
	public static int[] anchorOffset(int w, int h, int anchor) {
		int[] o = new int[2];
		// HCENTER wins over RIGHT, and LEFT or no flag gives 0. Odd widths round toward zero, so a
		// width of 31 gives -15.
		if ((anchor & Graphics.HCENTER) != 0) {
			o[0] = -w / 2;
		} else if ((anchor & Graphics.RIGHT) != 0) {
			o[0] = -w;
		}
		if ((anchor & Graphics.VCENTER) != 0) {
			o[1] = -h / 2;
		} else if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) {
			o[1] = -h;
		}
		return o;
	}

	/** Sets the clip to the anchored rectangle. */
	public static void clipArea(Graphics g, int x, int y, int w, int h, int anchor) {
		int[] o = anchorOffset(w, h, anchor);
		g.setClip(x + o[0], y + o[1], w, h);
	}

	public static int packColor(int r, int gr, int b) {
		// Masking keeps each channel in its own byte, so 256 becomes 0 instead of spilling into
		// the next channel.
		return (r & 0xFF) << 16 | (gr & 0xFF) << 8 | (b & 0xFF);
	}

	/** {red, green, blue} of an RGB colour. */
	public static int[] unpackColor(int rgb) {
		return new int[]{rgb >> 16 & 0xFF, rgb >> 8 & 0xFF, rgb & 0xFF};
	}

	// ---- images ----

	public static void drawImage(Graphics g, Image img, int x, int y, int anchor) {
		if (img != null) {
			g.drawImage(img, x, y, anchor == 0 ? TL : anchor);
		}
	}

	/** Whole image with a game transform (1 = mirrored). */
	public static void drawImage(Graphics g, Image img, int x, int y, int transform, int anchor) {
		if (img != null) {
			drawRegionTransformed(g, img, x, y, 0, 0, img.getWidth(), img.getHeight(), transform, anchor);
		}
	}

	/** Source region sx,sy,w,h of img placed at x,y by anchor, with a game transform. */
	public static void drawRegionTransformed(Graphics g, Image img, int x, int y, int sx, int sy, int w, int h, int transform, int anchor) {
		// Regions of zero or negative size draw nothing.
		if (img != null && w > 0 && h > 0) {
			// & 3 keeps any transform code in range, so 5 acts as 1.
			g.drawRegion(img, sx, sy, w, h, TRANSFORMS[transform & 3], x, y, anchor == 0 ? TL : anchor);
		}
	}

	/** Source region sx,sy,w,h of img placed at x,y by anchor. */
	public static void drawRegion(Graphics g, Image img, int x, int y, int sx, int sy, int w, int h, int anchor) {
		drawRegionTransformed(g, img, x, y, sx, sy, w, h, 0, anchor);
	}

	/** Region given as {sx, sy, w, h}. */
	public static void drawImageRegion(Graphics g, Image img, int x, int y, int[] r, int anchor) {
		drawRegion(g, img, x, y, r[0], r[1], r[2], r[3], anchor);
	}

	// ---- digit strips ----

	/** Number of decimal digits of value (sign ignored). */
	public static int digitCount(int value) {
		// -120 gives 3.
		return String.valueOf(Math.abs(value)).length();
	}

	/** Draws value with a strip of 10 digit glyphs side by side (glyph width = image width / 10). */
	public static void drawNumber(Graphics g, Image digits, int value, int x, int y, int anchor) {
		if (digits != null) {
			drawNumber(g, digits, value, x, y, digits.getWidth() / 10, digits.getHeight(), anchor);
		}
	}

	/** Draws value with a digit strip whose glyphs are glyphW x glyphH, glyph d at x = d * glyphW. */
	public static void drawNumber(Graphics g, Image digits, int value, int x, int y, int glyphW, int glyphH, int anchor) {
		// The sign is dropped, so -45 draws "45". Glyph d starts at d * glyphW, so 7 with 8-pixel
		// glyphs reads from x 56.
		String s = String.valueOf(Math.abs(value));
		// The whole number is anchored as one box: three 8-pixel digits with HCENTER start 12
		// pixels left of x.
		int[] o = anchorOffset(s.length() * glyphW, glyphH, anchor);
		for (int i = 0; i < s.length(); i++) {
			drawRegion(g, digits, x + o[0] + i * glyphW, y + o[1], (s.charAt(i) - '0') * glyphW, 0, glyphW, glyphH, TL);
		}
	}

	/** Glyph number index of a 16-glyph strip (digits 0-9 then signs). */
	public static void drawGlyph(Graphics g, Image font, int index, int x, int y, int anchor) {
		if (font != null) {
			// Glyph width is a sixteenth of the strip, rounded down.
			int w = font.getWidth() / 16;
			drawRegion(g, font, x, y, index * w, 0, w, font.getHeight(), anchor);
		}
	}

	// ---- tiled and 9-slice images ----

	/** Tiles source region sx,sy,sw,sh over the rectangle x,y,w,h (clipped to it). */
	private static void tile(Graphics g, Image img, int sx, int sy, int sw, int sh, int x, int y, int w, int h) {
		if (sw <= 0 || sh <= 0 || w <= 0 || h <= 0) {
			return;
		}
		// The caller's clip is saved and restored; tiles that run past the rectangle are cut by
		// clipRect.
		int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
		g.clipRect(x, y, w, h);
		// The last row and column may be partial tiles that the clip trims.
		for (int ty = y; ty < y + h; ty += sh) {
			for (int tx = x; tx < x + w; tx += sw) {
				g.drawRegion(img, sx, sy, sw, sh, Sprite.TRANS_NONE, tx, ty, TL);
			}
		}
		g.setClip(cx, cy, cw, ch);
	}

	/** Tiles the whole image over the anchored rectangle. */
	public static void fillImage(Graphics g, Image img, int x, int y, int w, int h, int anchor) {
		if (img != null) {
			int[] o = anchorOffset(w, h, anchor);
			tile(g, img, 0, 0, img.getWidth(), img.getHeight(), x + o[0], y + o[1], w, h);
		}
	}

	/**
	 * Stretches a panel image to the anchored w x h box as a 9-slice: the image is cut in 3 x 3
	 * parts, corners are drawn once, edges and centre are tiled.
	 */
	public static void drawPanel(Graphics g, Image img, int x, int y, int w, int h, int anchor) {
		if (img == null) {
			return;
		}
		int[] o = anchorOffset(w, h, anchor);
		x += o[0];
		y += o[1];
		// Corners are a third of the image, rounded down: a 50-wide image gives 16-pixel corners
		// and an 18-pixel centre column.
		int iw = img.getWidth(), ih = img.getHeight(), cw = iw / 3, ch = ih / 3;
		// A box narrower than two corners gets a centre width of 0 or less, so that column is
		// skipped and the corners overlap.
		int[] sx = {0, cw, iw - cw}, sw = {cw, iw - 2 * cw, cw}, dx = {x, x + cw, x + w - cw}, dw = {cw, w - 2 * cw, cw};
		int[] sy = {0, ch, ih - ch}, sh = {ch, ih - 2 * ch, ch}, dy = {y, y + ch, y + h - ch}, dh = {ch, h - 2 * ch, ch};
		for (int r = 0; r < 3; r++) {
			for (int c = 0; c < 3; c++) {
				tile(g, img, sx[c], sy[r], sw[c], sh[r], dx[c], dy[r], dw[c], dh[r]);
			}
		}
	}

	/** A panel filled with a colour and framed by the 9-slice panel image. */
	public static void drawCardFrame(Graphics g, Image img, int x, int y, int w, int h, int color, int anchor) {
		// Filled first so that the frame is drawn on top.
		fillRect(g, x, y, w, h, color, anchor);
		drawPanel(g, img, x, y, w, h, anchor);
	}

	/** Horizontal bar of width w from a bar image: end caps kept, middle tiled. */
	public static void drawStrip(Graphics g, Image img, int x, int y, int w) {
		if (img != null) {
			// Using the image's own height maps the rows one to one, so only the columns stretch.
			drawPanel(g, img, x, y, w, img.getHeight(), TL);
		}
	}

	// ---- rectangles ----

	public static void fillRect(Graphics g, int x, int y, int w, int h, int color, int anchor) {
		int[] o = anchorOffset(w, h, anchor);
		g.setColor(color);
		g.fillRect(x + o[0], y + o[1], w, h);
	}

	public static void fillRect(Graphics g, int x, int y, int w, int h, int color) {
		g.setColor(color);
		g.fillRect(x, y, w, h);
	}

	/** One-pixel outline just inside the anchored w x h box. */
	public static void drawRectAnchored(Graphics g, int x, int y, int w, int h, int color, int anchor) {
		int[] o = anchorOffset(w, h, anchor);
		g.setColor(color);
		// Width and height are one less because drawRect covers w + 1 by h + 1 pixels.
		g.drawRect(x + o[0], y + o[1], w - 1, h - 1);
	}

	public static void fillScreen(Graphics g, int color) {
		DrawUtil2.fillScreen(g, color);
	}

	/** Translucent black box behind text. */
	public static void drawTextBackground(Graphics g, int x, int y, int w, int h, int anchor) {
		int[] o = anchorOffset(w, h, anchor);
		DrawUtil2.fillTranslucentRect(g, x + o[0], y + o[1], w, h, SHADE);
	}

	/** Translucent black box with a brown outline. */
	public static void drawPanel(Graphics g, int x, int y, int w, int h, int anchor) {
		drawTextBackground(g, x, y, w, h, anchor);
		drawRectAnchored(g, x, y, w, h, 0x93603A, anchor);
	}

	public static void fillArc(Graphics g, int x, int y, int w, int h, int start, int arc) {
		g.fillArc(x, y, w, h, start, arc);
	}

	public static void fillArc(Graphics g, int x, int y, int w, int h, int start, int arc, int color) {
		g.setColor(color);
		g.fillArc(x, y, w, h, start, arc);
	}

	// ---- text ----

	/** Game-font text in the current colour at any anchor (VCENTER too). */
	private static void text(Graphics g, String s, int x, int y, int anchor) {
		Font f = TextUtil.getFont();
		// The offset is computed here because drawString does not accept VCENTER.
		int[] o = anchorOffset(f.stringWidth(s), f.getHeight(), anchor);
		TextUtil.drawString(g, s, x + o[0], y + o[1], TL);
	}

	public static void drawText(Graphics g, String s, int x, int y, int color, int anchor) {
		g.setColor(color);
		text(g, s, x, y, anchor);
	}

	/** Text in color with an outline: copies in outline colour moved by dx and dy in each direction. */
	public static void drawOutlinedText(Graphics g, String s, int x, int y, int dx, int dy, int color, int outline, int anchor) {
		// Four outline copies are drawn first and the text goes on top; diagonal corners are not
		// covered.
		g.setColor(outline);
		text(g, s, x - dx, y, anchor);
		text(g, s, x + dx, y, anchor);
		text(g, s, x, y - dy, anchor);
		text(g, s, x, y + dy, anchor);
		drawText(g, s, x, y, color, anchor);
	}

	/** Text with a one-pixel outline. */
	public static void drawOutlinedString(Graphics g, String s, int x, int y, int color, int outline, int anchor) {
		drawOutlinedText(g, s, x, y, 1, 1, color, outline, anchor);
	}

}
