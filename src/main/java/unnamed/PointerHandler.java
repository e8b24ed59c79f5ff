/*
 * Turns touch input into the game's key codes. handlePress records the pointer position and picks
 * an action code from the render mode, the screen state and the touched region. It stores that
 * code in pendingAction and writes its bit from GameMenu.mapKeyToBit into GameScreen.keyState;
 * handleRelease later clears or defers the same bit. The release point stays stored until isTapped
 * or isTappedAt consumes it, while the live pointer position, reset to -1 on release, backs the
 * skill-button and drag hit tests.
 */
package unnamed;

import main.BackgroundRenderer;
import main.GameMenu;
import main.GameScreen;

public final class PointerHandler {
	private static int hitWidth = 60;
    private static int hitHeight = 30;
    /**
     * Action code of the last press; handleRelease maps it back to the same key bit.
     */
    private static int pendingAction = 0;
    private static int sideWidth = 100, sideHeight = 50;
    private static int pointerX = -1;
	private static int pointerY = -1;
	private static int releaseX = -1;
	private static int releaseY = -1;
	
	// Maps a touch to a key code and stores it as the pressed key
	public static void handlePress(int x, int y) {
		int action = 0; // Default action
		
		pointerX = x;
		pointerY = y;
		
		// In mode 3 any touch strictly inside the screen means -6, ahead of every screen-state
		// rule.
		if (BackgroundRenderer.getMode() == 3 && 
			isInside(x, y, 0, 0, GameMenu.screenWidth, GameMenu.screenHeight)) {
			action = -6;
		} else {
			dispatch: switch (GameScreen.screenState) {
			    case 7: case 19: 
			        if (GameMenu.skillButtons != null) {
			            for (int i = 0; i < GameMenu.skillButtons.length; i++) {
			                // The 60x60 skill buttons are tested with the pointer position just
			                // stored: column 0 is the skill id, 1 and 2 the position, and 4 the
			                // anchor.
			                if (isPointerWithin(GameMenu.skillButtons[i][1], GameMenu.skillButtons[i][2], 60, 60, GameMenu.skillButtons[i][4])) {
			                    int code = SkillStore.getSkillCode(GameMenu.skillButtons[i][0]);
			                    if (code == 11) {
			                        action = 42; // '*'
			                        System.out.println("*");
			                    } else if (code == 12) {
			                        action = 35; // '#'
			                        System.out.println("#");
			                    }
			                    // Any button hit ends the switch, so a skill whose code is neither
			                    // 11 nor 12 leaves the action at 0 and the corner zones are not
			                    // tried.
			                    break dispatch;
			                }
			            }
			        }
			        if (isInside(x, y, 0, GameMenu.screenHeight - hitHeight, hitWidth, hitHeight)) {
			            action = -6;
			            break;
			        } else if (isInside(x, y, GameMenu.screenWidth - hitWidth, GameMenu.screenHeight - hitHeight, hitWidth, hitHeight)) {
			            action = -7;
			            break;
			        } else if (isInside(x, y, 0, 0, GameMenu.screenWidth, GameMenu.screenHeight)) {
			            // Outside the two corners, any other on-screen touch maps to -5.
			            action = -5;
			            break;
			        }
			        break;
			    case 5: 
			        if (isInside(x, y, 0, GameMenu.screenHeight - sideHeight, sideWidth, sideHeight)) {
			            action = -6;
			        } else if (isInside(x, y, GameMenu.screenWidth - sideWidth, GameMenu.screenHeight - sideHeight, sideWidth, sideHeight)) {
			            action = -7;
			        }
			        break;
			    case 13: case 14: case 17: {
			        // Centres a 176x208 area; on a 240x320 screen it starts at (32, 56), so the
			        // left zone spans x 32-132 and y 214-264.
			        int screenX = (GameMenu.screenWidth - 176) >> 1;
			        int screenY = (GameMenu.screenHeight - 208) >> 1;
					
					if (BackgroundRenderer.isActive()) {
						if (BackgroundRenderer.getMode() == 3 && 
							isInside(x, y, 0, 0, sideWidth, sideHeight)) {
							action = -6;
						}
                    } else if (isInside(x, y, screenX, screenY + 208 - sideHeight, sideWidth, sideHeight)) {
						action = -6;
					} else if (isInside(x, y, screenX + 176 - sideWidth, screenY + 208 - sideHeight, sideWidth, sideHeight)) {
						action = -7;
                    }
                    break;
			    }
			    default:
			        if (isInside(x, y, 0, GameMenu.screenHeight - sideHeight, sideWidth, sideHeight)) {
			            action = -6;
			        } else if (isInside(x, y, GameMenu.screenWidth - sideWidth, GameMenu.screenHeight - sideHeight, sideWidth, sideHeight)) {
			            action = -7;
			        }
			        break;
			}
		}
		pendingAction = action;
		
		int key = GameMenu.mapKeyToBit(action);
		// keyState is replaced, not merged, so only this press's bit stays set.
		GameScreen.keyState = key;
	}
	
    public static void handleRelease(int x, int y) {
        releaseX = x;
		releaseY = y;
		pointerX = -1;
		pointerY = -1;
		
		int key = GameMenu.mapKeyToBit(pendingAction);
		// If the bit was already in prevKeyState it is cleared from keyState now; otherwise
		// keyState keeps it and the bit is also added to releasedKeys.
		if ((GameScreen.prevKeyState & key) != 0) {
			GameScreen.keyState &= ~key;
		} else {
			GameScreen.releasedKeys |= key;
		}
	}
    
	public static boolean isTapped(int x, int y, int width, int height) {
		return isTappedAt(x, y, width, height, 0);
	}
	
    public static boolean isTappedAt(int layoutX, int layoutY, int width, int height, int anchor) {
		int[] offset = DrawUtil.anchorOffset(width, height, anchor);
		int x = layoutX + offset[0];
		int y = layoutY + offset[1];
		
		// The stored release point is reset after a hit, so one release satisfies only one tap
		// check.
		if (isInside(releaseX, releaseY, x, y, width, height)) {
			releaseX = -1;
			releaseY = -1;
			return true;
		}
		return false;
	}
	
    public static boolean isDragged(int x, int y, int width, int height) {
		return isPointerWithin(0, 0, width, height, 0);
	}

    private static boolean isPointerWithin(int layoutX, int layoutY, int width, int height, int anchor) {
		int[] offset = DrawUtil.anchorOffset(width, height, anchor);
		layoutX += offset[0];
		layoutY += offset[1];
		
		if (pointerX > layoutX && pointerX < layoutX + width && 
			pointerY > layoutY && pointerY < layoutY + height) {
			return true;
		}
		return false;
	}
	
    private static boolean isInside(int x, int y, int layoutX, int layoutY, int width, int height) {
        // Bounds are strict: a point on an edge is outside, and the -1 sentinel misses any area
        // starting at -1 or beyond.
        if (x > layoutX && x < layoutX + width && y > layoutY && y < layoutY + height) {
            return true;
        }
        return false;
    }
}
