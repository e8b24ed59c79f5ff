/*
 * Draws a short full-screen overlay on top of each background frame. start activates it with phase
 * 2 and a three-frame timer unless it is already active. render, called once per frame from
 * TileMap.renderBackground, draws according to phase and counts the timer down, calling reset when
 * it reaches zero. Phase 0 draws a colour-cycling tunnel with rotating spokes, phase 1 fills the
 * screen with the current colour, and phase 2 alternates white and black tints.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import main.GameMenu;
import main.GameScreen;

public final class TransitionEffect {
	private static boolean active = false;
	/**
	 * Selects the branch in render; values other than 0-2 draw nothing but still run the timer.
	 */
	private static byte phase = 0;
	private static int timer = 0;
	private static int angle = 0;
	private static int currentColor = 0;
	private static int targetColor = 0;
	
	public static void reset() {
		active = false;
		timer = 0;
        angle = 0;
	}
	
	public static void start(int transitionType, int duration) {
		// Calls while active change nothing, so the timer is not restarted.
		if (!active) {
            phase = 2;
            timer = 3;
            currentColor = 0;
			active = true;
		}
	}
	
	public static void render(Graphics graphics) {
		if (active) {
			switch (phase) {
				case 0: {
                    angle++;
                    int centerX = GameMenu.screenWidth / 2;
                    int centerY = GameMenu.screenHeight / 2;
                    int startWidth = GameMenu.screenWidth + GameMenu.screenWidth / 2;
                    int startHeight = GameMenu.screenHeight + GameMenu.screenHeight / 2;
                    
                    int steps = 14;
                    for (int i = 0; i < steps; i++) {
                        int[] startColor = DrawUtil.unpackColor(currentColor);
                        int[] endColor = {255, 255, 255};
                        // Equals i * startWidth / steps, so the 14 ellipses shrink evenly; with a
                        // 240-pixel screen startWidth is 360 and ring 7 is 180 wide.
                        int widthShrink = (i * startWidth << 1) / 2 / steps;
                        int heightShrink = (i * startHeight << 1) / 2 / steps;
                        int width = startWidth - widthShrink;
                        int height = startHeight - heightShrink;
                        int x = centerX - width / 2;
                        int y = centerY - height / 2;
                        int stepsLeft = steps - i;
                        
                        // Colour runs from near white on the outer ring toward currentColor at the
                        // centre; from 0 the step is 255 / 14 = 18, so ring 0 gets 252 and ring 13
                        // gets 18.
                        int r = startColor[0] + stepsLeft * ((endColor[0] - startColor[0]) / steps);
                        int g = startColor[1] + stepsLeft * ((endColor[1] - startColor[1]) / steps);
                        int b = startColor[2] + stepsLeft * ((endColor[2] - startColor[2]) / steps);
                        
                        if (r < 0)
                            r = 0;
                        else if (r > 255)
                            r = 255;
                        if (g < 0)
                            g = 0;
                        else if (g > 255)
                            g = 255;
                        if (b < 0)
                            b = 0;
                        else if (b > 255)
                            b = 255;
                            
                        TextUtil.setRgb(graphics, r, g, b);
                        DrawUtil.fillArc(graphics, x, y, width, height, 0, 360);
                    }
                    
                    int angleStep = 2;
                    // angle rises by 1 at the top and by 2 here, 3 per frame, and is wrapped once
                    // it passes 360.
                    if ((angle += angleStep) > 360) {
                        angle %= 360;
                    }
                    
					int spokeCount = 10;
					int arcWidth = startWidth;
					int arcHeight = startHeight;
					TextUtil.setColor(graphics, 0xFFFFFF);
					for (int i = 0; i < spokeCount; i++) {
						// Ten 3-degree wedges, 36 degrees apart, rotated by angle.
						int startAngle = i * 360 / spokeCount + angle;
						DrawUtil.fillArc(graphics,
								GameMenu.screenWidth / 2 - arcWidth / 2,
								GameMenu.screenHeight / 2 - arcHeight / 2,
								arcWidth,
								arcHeight,
								startAngle,
								3);
					}
					
					int colorStep = 15;
                    int[] startColor = DrawUtil.unpackColor(currentColor);
                    int[] endColor = DrawUtil.unpackColor(targetColor);
                    
                    // Each channel steps 15 toward targetColor without overshooting: from 0 toward
                    // 40 it goes 15, 30, 40.
                    if (startColor[0] < endColor[0]) {
                        startColor[0] += colorStep;
                        if (startColor[0] > endColor[0]) {
                            startColor[0] = endColor[0];
                        }
                    } else if (startColor[0] > endColor[0]) {
                        startColor[0] -= colorStep;
                        if (startColor[0] < endColor[0]) {
                            startColor[0] = endColor[0];
                        }
                    }
                    
                    if (startColor[1] < endColor[1]) {
                        startColor[1] += colorStep;
                        if (startColor[1] > endColor[1]) {
                            startColor[1] = endColor[1];
                        }
                    } else if (startColor[1] > endColor[1]) {
                        startColor[1] -= colorStep;
                        if (startColor[1] < endColor[1]) {
                            startColor[1] = endColor[1];
                        }
                    }
                    
                    if (startColor[2] < endColor[2]) {
                        startColor[2] += colorStep;
                        if (startColor[2] > endColor[2]) {
                            startColor[2] = endColor[2];
                        }
                    } else if (startColor[2] > endColor[2]) {
                        startColor[2] -= colorStep;
                        if (startColor[2] < endColor[2]) {
                            startColor[2] = endColor[2];
                        }
                    }
                    
                    currentColor = DrawUtil.packColor(startColor[0], startColor[1], startColor[2]);
                    // Once every channel has arrived, a new target comes from ColorPicker.
                    if (currentColor == targetColor) {
                        targetColor = ColorPicker.pickColor(0xFFFFFF);
                    }
                    break;
                }
				case 1:
                    int screenWidth = GameMenu.screenWidth;
                    int screenHeight = GameMenu.screenHeight;
                    DrawUtil.fillRect(graphics, 0, 0, screenWidth, screenHeight, 0);
                    DrawUtil.fillRect(graphics, 0, 0, screenWidth, screenHeight, currentColor);
                    break;
				case 2:
                    // angle cycles 0, 1, 2, giving a white tint, a black tint, then none; from
                    // reset's 0 with timer 3, the effect shows white, black, nothing and then
                    // ends.
                    if (angle % 3 == 0) {
                        DrawUtil2.tint(GameScreen.overlayAlpha, 0xFFFFFF);
                    } else if (angle % 3 == 1) {
                        DrawUtil2.tint(GameScreen.overlayAlpha, 0);
                    }
                    angle++;
                    if (angle > 2) {
                        angle = 0;
                    }
                    break;
			}
			
			// A timer of 0 is never decremented, so the effect then lasts until reset is called.
			if (timer > 0 && --timer <= 0) {
				reset();
            }
        }
    }
}
