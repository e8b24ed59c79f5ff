package unnamed;

import javax.microedition.lcdui.Graphics;

import main.Actor2;
import main.GameScreen;

/**
 * The small map of the stage drawn in play: TileMap's tiles scaled down to one pixel each, the
 * tiles that are not empty lit, and the player's place on it.
 */
public final class Map {

	/** Draws the small map with its top-left at x, y. */
	public static void draw(int x, int y) {
		Graphics g = GameScreen.screenGraphics;
		// One pixel per tile, so the clip is exactly the map's tile size.
		g.setClip(x, y, TileMap.mapWidth, TileMap.mapHeight);
		g.setColor(0x202020);
		g.fillRect(x, y, TileMap.mapWidth, TileMap.mapHeight);
		g.setColor(0x909090);
		for (int row = 0; row < TileMap.mapHeight; row++) {
			for (int col = 0; col < TileMap.mapWidth; col++) {
				if (TileMap.getTile(col, row) != 0) {
					g.fillRect(x + col, y + row, 1, 1);
				}
			}
		}
		// Positions are 8.8 fixed point: pixels, then tiles.
		Actor2 player = GameScreen.actors[0];
		g.setColor(0x00FF00);
		// A 3x3 marker centred on the player's tile. x 0x2800 is pixel 40, which is tile 2 with
		// 16-pixel tiles.
		g.fillRect(x + (player.getX() >> 8) / TileMap.tileWidth - 1, y + (player.getAbsY() >> 8) / TileMap.tileHeight - 1, 3, 3);
		DrawUtil2.resetClip(g);
	}
}
