package unnamed;

import javax.microedition.lcdui.Graphics;

import main.Actor2;
import main.GameScreen;

/**
 * The small map of the stage drawn in play: TileMap's tiles scaled down to SCALE pixels each,
 * the tiles that are not empty lit, and the player's place on it.
 */
public final class Map {

	/** Pixels per tile on the small map. */
	private static final int SCALE = 1;

	/** Draws the small map with its top-left at x, y. */
	public static void draw(int x, int y) {
		Graphics g = GameScreen.screenGraphics;
		int w = TileMap.mapWidth * SCALE;
		int h = TileMap.mapHeight * SCALE;
		g.setClip(x, y, w, h);
		g.setColor(0x202020);
		g.fillRect(x, y, w, h);
		g.setColor(0x909090);
		for (int row = 0; row < TileMap.mapHeight; row++) {
			for (int col = 0; col < TileMap.mapWidth; col++) {
				if (TileMap.getTile(col, row) != 0) {
					g.fillRect(x + col * SCALE, y + row * SCALE, SCALE, SCALE);
				}
			}
		}
		// Positions are 8.8 fixed point: pixels, then tiles, then small-map pixels.
		Actor2 player = GameScreen.actors[0];
		g.setColor(0x00FF00);
		g.fillRect(x + (player.getX() >> 8) * SCALE / TileMap.tileWidth - 1, y + (player.getAbsY() >> 8) * SCALE / TileMap.tileHeight - 1, 3, 3);
		DrawUtil2.resetClip(g);
	}
}
