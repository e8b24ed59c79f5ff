/*
 * Animates a screen-wide layer of falling or rising sprite particles whose look and count depend
 * on the level's ball type. loadLevel must run first: it loads the sprite sheet, picks the frame
 * table and animation sequence, sizes the ball table and scatters the balls, and until it sets
 * balls, update does nothing. Each update call then respawns inactive balls, moves and animates
 * active ones, retires those that left the screen and draws the rest, all through shared static
 * state.
 */
package unnamed;

import javax.microedition.lcdui.Image;
import main.GameMenu;
import main.GameScreen;

public final class BallLayer
	{
	private static int ballType = 0;
	private static int mode = 0;
	/**
	 * One row per ball, nine ints addressed by the column constants below; there are 10 or 5 rows
	 * depending on ball type.
	 */
	private static int[][] balls = null;
	public static Image ballImage = null;
	/**
	 * Column indices into each balls row; they must stay distinct and below 9, the row length set
	 * in loadLevel.
	 */
	private static int directionIndex = 0;
	private static int xIndex = 1;
	private static int yIndex = 2;
	private static int velXIndex = 3;
	private static int velYIndex = 4;
	private static int activeIndex = 5;
	private static int lifeIndex = 6;
	private static int frameIndex = 7;
	private static int sequenceIndex = 8;
	/**
	 * Frame rectangles in the sprite sheet, six per type.
	 */
	private static int[][] patterns;
	/**
	 * Pattern indices played one per update: each of 0..4 repeats nine times, so a frame shows for
	 * nine updates, and pattern row 5 is reached only through the random start in loadLevel.
	 */
	private static byte[] sequence;

	public static void loadLevel(int id)
		{
		ballType = id;
		// The old image is dropped before loading so each call reads the sheet for the new type.
		if (ballImage != null)
			ballImage = null;
		if (ballImage == null)
			ballImage = ImageLoader.loadImage("/FlutterEffect/ball_"+ballType+".png");

		// Mode 0 balls rise from anywhere on screen; mode 1 balls fall from the top edge.
		if (ballType == 0)
			{
			mode = 0;
			patterns = new int[][]
				{
				   {0,0,11,11},
				   {11,0,11,11},
				   {22,0,11,11},
				   {33,0,11,11},
				   {22,0,11,11},
				   {11,0,11,11}
				};
			sequence = new byte[] {0,0,0,0,0,0,0,0,0,1,1,1,1,1,1,1,1,1,2,2,2,2,2,2,2,2,2,3,3,3,3,3,3,3,3,3,4,4,4,4,4,4,4,4,4};
			balls = new int[10][9];
			}
		else if (ballType == 1)
			{
			mode = 1;
			patterns = new int[][]
				{
				   {0,0,12,11},
				   {12,0,8,6},
				   {0,0,12,11},
				   {12,0,8,6},
				   {0,0,12,11},
				   {12,0,8,6}
				};
			sequence = new byte[] {0,0,0,0,0,0,0,0,0,1,1,1,1,1,1,1,1,1,2,2,2,2,2,2,2,2,2,3,3,3,3,3,3,3,3,3,4,4,4,4,4,4,4,4,4};
			balls = new int[5][9];
			}
		else if (ballType == 2)
			{
			mode = 1;
			patterns = new int[][]
				{
				   {0,0,13,19},
				   {0,0,13,19},
				   {0,0,13,19},
				   {0,0,13,19},
				   {0,0,13,19},
				   {0,0,13,19}
				};
			sequence = new byte[] {0,0,0,0,0,0,0,0,0,1,1,1,1,1,1,1,1,1,2,2,2,2,2,2,2,2,2,3,3,3,3,3,3,3,3,3,4,4,4,4,4,4,4,4,4};
			balls = new int[5][9];
			}
		else if (ballType == 3)
			{
			mode = 1;
			patterns = new int[][]
				{
				   {0,0,14,20},
				   {0,20,14,8},
				   {0,0,14,20},
				   {0,20,14,8},
				   {0,0,14,20},
				   {0,20,14,8}
				};
			sequence = new byte[] {0,0,0,0,0,0,0,0,0,1,1,1,1,1,1,1,1,1,2,2,2,2,2,2,2,2,2,3,3,3,3,3,3,3,3,3,4,4,4,4,4,4,4,4,4};
			balls = new int[10][9];
			}
		else if (ballType == 4)
			{
			mode = 1;
			patterns = new int[][]
				{
				   {0,0,8,8},
				   {8,0,5,5},
				   {0,0,8,8},
				   {8,0,5,5},
				   {0,0,8,8},
				   {8,0,5,5}
				};
			sequence = new byte[] {0,0,0,0,0,0,0,0,0,1,1,1,1,1,1,1,1,1,2,2,2,2,2,2,2,2,2,3,3,3,3,3,3,3,3,3,4,4,4,4,4,4,4,4,4};
			balls = new int[10][9];
			}
		// An id outside 0..4 keeps balls, patterns, sequence and mode from the previous call; on
		// the first call it leaves balls null and stops here.
		if (balls == null) return;
		for (int i=0;i<balls.length;i++)
			{
			balls[i][activeIndex] = 1;
			// Keeps x at least 5 pixels in from either edge: with screenWidth of 240 it falls in
			// 5..234.
			balls[i][xIndex] = Chance.nextInt(GameMenu.screenWidth-10)+5;
			// Unlike respawns, the first placement uses the full screen height in every mode, so
			// the layer starts already filled.
			balls[i][yIndex] = Chance.nextInt(GameMenu.screenHeight);
			balls[i][velXIndex] = Chance.nextRange(3);
			// Vertical speed is 2 or 3 pixels per update; update applies its sign by mode.
			balls[i][velYIndex] = Chance.nextInt(2)+2;
			balls[i][directionIndex] = Chance.nextInt(2);
			balls[i][lifeIndex] = 2;
			// Random sequence and frame offsets keep the balls from animating in step.
			balls[i][sequenceIndex] = Chance.nextInt(sequence.length);
			balls[i][frameIndex] = Chance.nextInt(patterns.length);
			}
		}

	public static void update()
		{
		if (balls != null)
		for (int i=0;i<balls.length;i++)
			{
			/* respawn inactive balls */
			if (balls[i][activeIndex] == 0)
				{
				balls[i][activeIndex] = 1;
				if (mode == 0)
					{
					balls[i][xIndex] = Chance.nextInt(GameMenu.screenWidth-10)+5;
					balls[i][yIndex] = Chance.nextInt(GameMenu.screenHeight);
					balls[i][velXIndex] = Chance.nextRange(3);
					balls[i][velYIndex] = Chance.nextInt(2)+2;
					balls[i][directionIndex] = Chance.nextInt(2);
					balls[i][lifeIndex] = 2;
					balls[i][sequenceIndex] = 0;
					balls[i][frameIndex] = 0;
					}
				if (mode == 1)
					{
					balls[i][xIndex] = Chance.nextInt(GameMenu.screenWidth-10)+5;
					// Falling balls restart at the top edge.
					balls[i][yIndex] = 0;
					balls[i][velXIndex] = Chance.nextRange(3);
					balls[i][velYIndex] = Chance.nextInt(2)+2;
					balls[i][directionIndex] = Chance.nextInt(2);
					balls[i][lifeIndex] = 2;
					balls[i][sequenceIndex] = 0;
					balls[i][frameIndex] = 0;
					}
				}
			/* active balls */
			if (balls[i][activeIndex] == 1)
				{
				/* deactivate ball once it leaves the screen */
				if (!(balls[i][yIndex] >= 0 && balls[i][xIndex] >= 0 &&
					balls[i][xIndex] <= GameMenu.screenWidth && balls[i][yIndex] <= GameMenu.screenHeight))
					{
					// A ball leaving the screen still moves this tick but is skipped by the draw
					// loop, and is respawned on the next update.
					balls[i][activeIndex] = 0;
					}

				if (mode == 1)
					{
					// directionIndex is only ever set to 0 or 1, so this branch runs on every
					// tick.
					if (balls[i][directionIndex] == 0 || balls[i][directionIndex] == 1)
						{
						// The sequence index wraps: at 44, the last of 45 entries, it goes back to
						// 0; otherwise it steps by one.
						if (balls[i][sequenceIndex] >= 0 && balls[i][sequenceIndex] < sequence.length-1)
							balls[i][sequenceIndex] += 1;
						else
							balls[i][sequenceIndex] = 0;
						balls[i][frameIndex] = sequence[balls[i][sequenceIndex]];
						}
					balls[i][xIndex] += balls[i][velXIndex];
					balls[i][yIndex] += balls[i][velYIndex];
					}
				else
				if (mode == 0)
					{
					if (balls[i][sequenceIndex] >= 0 && balls[i][sequenceIndex] < sequence.length-1)
						balls[i][sequenceIndex] += 1;
					else
						balls[i][sequenceIndex] = 0;
					balls[i][frameIndex] = sequence[balls[i][sequenceIndex]];
					balls[i][xIndex] += balls[i][velXIndex];
					// Mode 0 subtracts the vertical speed, so balls rise and leave through the top
					// edge.
					balls[i][yIndex] -= balls[i][velYIndex];
					}
				}
			}

		/* draw ball particles */
			if (balls != null)
			for (int i=0;i<balls.length;i++)
				{
				// patterns row has x, y, width and height in the sheet; 3 is passed through to
				// DrawUtil.drawImageRegion as given.
				if (balls[i][activeIndex] == 1 && ballImage != null)
					DrawUtil.drawImageRegion(GameScreen.screenGraphics, ballImage, balls[i][xIndex], balls[i][yIndex],
						patterns[balls[i][frameIndex]], 3);
				}
		}
	}
