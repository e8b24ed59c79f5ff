/*
 * Draws a scrolling side-wall backdrop and loads a tile map from a resource. renderBackground
 * clears the screen, draws the top band through drawBand, tiles the wall image images[0] down both
 * screen edges shifted by the offsets, and then lets TransitionEffect draw over it. loadImages
 * must run before rendering, because images[0] is read without a null check. release drops every
 * image and sets disposed, after which renderBackground only clears. loadMap fills the map size
 * and the tileData that getTile reads.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import main.GameMenu;
import main.GameScreen;

public final class TileMap {
    private static Image stripImage;
    private static Graphics bufferGraphics;
	private static Image[] images = new Image[3];
	private static byte[] tileData;
	public static int tileWidth = 16;
	public static int tileHeight = 16;
	public static boolean disposed = false;
	public static int mapWidth;
	public static int mapHeight;
	private static int dataLength;
	private static int[] imageTileCounts = new int[2];
	private static Image buffer;
	private static int bufferWidth;
	private static int bufferHeight;
	public static boolean enabled = true;
	public static int wallWidth = 0;
	public static int speedX = 24;
    public static int speedY = 16;
    public static int columnWidth = 0;
    private static boolean scrolling = false;
    private static int scrollOffset = 0;
	
    public static void renderBackground(int offsetX, int offsetY, Graphics graphics) {
        // Clear background
        DrawUtil2.fillScreen(graphics, 0);
        
		if (disposed) {
			return;
		}
		
        drawBand(graphics, images[2], offsetX, -1);
		
        // Equals screenHeight / image height + 3 rows; a 320-pixel screen with a 64-pixel image
        // gives 8 rows.
        int totalHeight = GameMenu.screenHeight * 100 / images[0].getHeight() / 100 + 3;
        int bandHeight = images[0].getHeight();
        int wrapHeight = images[0].getHeight();
        int bandY = offsetY % wrapHeight;
        int startY = wrapHeight;
        
        for (int i = 0; i < totalHeight; i++) {
            // The first row starts one image height above the top, less offsetY modulo that
            // height, so each column scrolls with offsetY and wraps every image height.
            int drawY = i * bandHeight - (bandY + startY);
            DrawUtil.drawImage(graphics, images[0], -offsetX, drawY, 6);
            DrawUtil.drawImage(graphics, images[0], GameMenu.screenWidth - offsetX, drawY, 1, 10);
        }
        
        // Render the transition effect on top
        TransitionEffect.render(graphics);
	}
    
    // Turns the scrolling strip background on or off
    public static void setScrolling(boolean enabled) {
        scrolling = enabled;
        if (!enabled) {
            scrollOffset = 0;  // Reset scroll offset when turning off scrolling
        }
    }

    private static void drawBand(Graphics graphics, Image bandImage, int scrollX, int fillHeight) {
        if (scrolling) {
            Image strip = stripImage;
            
            if (strip != null) {
                // Each call moves the strip 40 pixels; from 0 with a 30-pixel strip, the offset
                // becomes -40, -40 % 30 is -10, and startY = 10 - 30 = -20.
                scrollOffset -= 40;
                int rows = GameMenu.screenHeight / strip.getHeight() + 1;
                int startY = -(scrollOffset % strip.getHeight()) - strip.getHeight();
                
                for (int i = 0; i < rows; i++) {
                    int y = startY + i * strip.getHeight();
                    DrawUtil.drawImage(graphics, strip, GameMenu.screenWidth/2, y, 0, 24);
                    DrawUtil.drawImage(graphics, strip, GameMenu.screenWidth/2, y, 1, 20);
                }
            }
            return;
        }
        
        // Non-scrolling mode
        if (bandImage != null) {
            // A negative fillHeight, as renderBackground passes, means the band's own height.
            if (fillHeight < 0) {
                fillHeight = bandImage.getHeight();
            }
            
            if (bandImage.getWidth() >= GameMenu.screenWidth) {
                TextUtil.fillRect(graphics, 0, 0, GameMenu.screenWidth, fillHeight);
                TextUtil.drawImage(graphics, images[2], 0, 0, 20);
                return;
            }
            
            // Normal strip drawing
            int count = GameMenu.screenWidth / bandImage.getWidth() + 2;
            // Halving scrollX moves the band at half the scroll speed; the two extra copies cover
            // the partial tiles at both ends.
            int startX = -(scrollX / 2 % bandImage.getWidth());
            
            for (int i = 0; i < count; i++) {
                int x = startX + i * bandImage.getWidth();
                int width = bandImage.getWidth();
                
                // Adjust width if going off screen
                if (x + width > GameMenu.screenWidth) {
                    width = GameMenu.screenWidth - x;
                }
                if (x < 0) {
                    x = 0;
                }
                
                TextUtil.fillRect(graphics, x, 0, width, fillHeight);
                TextUtil.drawImage(graphics, images[2], startX + i * bandImage.getWidth(), 0, 0);
            }
        } else {
            TextUtil.setColor(graphics, 0);
            TextUtil.fillRect(graphics, 0, 0, GameMenu.screenWidth, fillHeight);
            TextUtil.drawRect(graphics, 0, 0, GameMenu.screenWidth, fillHeight);
        }
    }
		
	public static void createBuffer() {
		// Addition binds before &, so screen size plus two tiles is rounded down to a multiple of
		// the tile size, which needs a power-of-two tile size; a width of 250 with 16-pixel tiles
		// gives 282 & ~15 = 272.
		bufferWidth = GameMenu.screenWidth + (tileWidth << 1) & ~(tileWidth - 1);
		bufferHeight = GameMenu.screenHeight + (tileHeight << 1) & ~(tileHeight - 1);
		buffer = Image.createImage(bufferWidth, bufferHeight);
		bufferGraphics = buffer.getGraphics();
		bufferGraphics.setClip(0, 0, buffer.getWidth(), buffer.getHeight());
		bufferGraphics.setColor(0);
		bufferGraphics.fillRect(0, 0, buffer.getWidth(), buffer.getHeight());
	}

	public static void loadImages(String backgroundImage, String tileImage, String backdropImage) {
		if (backdropImage != null) {
			images[2] = ImageLoader.loadImage(backdropImage);
		}
		
		if (backgroundImage != null) {
            images[0] = ImageLoader.loadImage(backgroundImage);
            wallWidth = images[0].getWidth();
			// Ten columns fit between the two walls; a 240-pixel screen with 20-pixel walls gives
			// columnWidth 20, speedX 30, and speedY 10 plus half of animTick % 100.
			columnWidth = (GameMenu.screenWidth - 2 * wallWidth) / 10;
			speedX = columnWidth * 3 / 2;
			speedY = columnWidth / 2 + GameScreen.animTick % 100 / 2;
		}
		
		if (tileImage != null) {
			images[1] = ImageLoader.loadImage(tileImage);
		}
		
        // Reads images[0] and images[1] even when this call skipped them, so both must have been
        // loaded by this call or an earlier one.
        imageTileCounts[0] = images[0].getWidth() / tileWidth;
        imageTileCounts[1] = images[1].getWidth() / tileWidth;

        TileMap.stripImage = ImageLoader.loadImage("/m_image/Line.png"); // Load background strip

		disposed = false;
	}

	public static void release() {
		buffer = null;
		bufferGraphics = null;
		System.gc();
		disposed = true;
        images[0] = null;
        images[1] = null;
        images[2] = null;
        stripImage = null;
		System.gc();
	}

	public static int getTileWidth() {
		return tileWidth;
	}

	public static int getTileHeight() {
		return tileHeight;
	}

	public static int loadMap(String filename) {
		try {
			// Class.getResourceAsStream resolves a name without a leading slash against String's
			// package, so filename should be absolute.
			InputStream stream = "a".getClass().getResourceAsStream(filename);
			mapWidth = ImageLoader.readValue(stream);
			mapHeight = ImageLoader.readValue(stream);
			tileWidth = ImageLoader.readValue(stream);
			tileHeight = ImageLoader.readValue(stream);
			// dataLength counts two bytes per cell, and twice that is allocated: a 10x8 map gives
			// 160 and a 320-byte array.
			dataLength = 2 * mapWidth * mapHeight;
			int dataSize = 2 * dataLength;
			tileData = new byte[dataSize];
			int bytesRead = 8 + ImageLoader.readBytes(stream, tileData, 0, dataSize);
			stream.close();
			// Drops the off-screen buffer; createBuffer builds a new one.
			buffer = null;
			return bytesRead;
		} catch (Exception e) {
			System.out.println("Map_err");
			return -1;
		}
	}

	public static byte getTile(int x, int y) {
		// Cells outside the map read as type 1.
		if (x < 0 || x >= mapWidth) {
            return 1;
        }
        if (y < 0 || y >= mapHeight) {
            return 1;
        }
		// The tile type sits in bits 1-5 of the first byte of each cell
		byte tileType;
		// Raw type 2 is reported as 1 and raw type 1 as 3; a first byte of 5 gives (5 & 62) >> 1 =
		// 2, so 1 is returned.
		if ((tileType = (byte)((tileData[2 * (y * mapWidth + x)] & 62) >> 1)) == 2) {
			return 1;
		}
		if (tileType == 1) {
			return 3;
		}
		return tileType;
	}
}
