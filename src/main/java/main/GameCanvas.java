package main;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

import unnamed.DrawUtil;
import unnamed.DrawUtil2;
import unnamed.PointerHandler;
import unnamed.TextUtil;

/**
 * Key state lives in GameScreen bit masks: keyState holds the held key, prevKeyState the previous
 * frame's, releasedKeys the releases not yet seen by a frame.
 */
public final class GameCanvas extends FullCanvas implements Runnable {

	public Display display;

	/**
	 * These flags read true while the key is up and false while it is held down.
	 */
	public static boolean leftReleased = true;

	public static boolean rightReleased = true;

	public static boolean upReleased = true;

	public static boolean downReleased = true;

	public GameCanvas() {
		// The screen size is fixed at 360x640 here, not taken from the canvas.
		super.setFullScreenMode(true);
		display = Display.getDisplay(cMIDlet.instance);
		GameMenu.screenWidth = 360;
		GameMenu.screenHeight = 640;
	}

	protected final void paint(Graphics g) {

		boolean pauseShown = false;
		// Bits set now but not on the last frame form this frame's fresh presses; this must run
		// before prevKeyState is overwritten.
		GameScreen.justPressed = ~GameScreen.prevKeyState & GameScreen.keyState;
		GameScreen.prevKeyState = GameScreen.keyState;
		if (GameScreen.paused) { // 游戏暂停功能
			DrawUtil2.fillScreen(g, 0);
			String prompt = "按任意键继续";
			int lineWidth = prompt.length() * TextUtil.getCharWidth() + 40;
			int lineX = (GameMenu.screenWidth - lineWidth) >> 1;
			TextUtil.setColor(g, 16777215);
			TextUtil.drawLine(g, lineX, GameMenu.screenHeight >> 1, lineX + lineWidth,
					GameMenu.screenHeight >> 1);

			DrawUtil.drawOutlinedString(g, "游戏暂停", GameMenu.screenWidth >> 1, (GameMenu.screenHeight >> 1) - 2,
					16777215, 12189714, 17 | 16);

			DrawUtil.drawOutlinedString(g, "按任意键继续", GameMenu.screenWidth >> 1, (GameMenu.screenHeight >> 1) + 2,
					16777215, 12189714, 17 | 0);
			
			// A release that arrived before its press was seen clears the keys only after this
			// frame has seen them.
			if (GameScreen.releasedKeys != 0) {
				GameScreen.keyState = 0;
			}
			GameScreen.releasedKeys = 0;
			pauseShown = true;
		} else {
			pauseShown = false;
		}

		// While paused the game itself is not drawn, so the pause screen replaces it entirely.
		if (!pauseShown) {
			cMIDlet.game.drawFrame(g);
		}

		// This runs on both paused and normal frames, so deferred releases are always used up once
		// per paint.
		if (GameScreen.releasedKeys != 0) {
			GameScreen.keyState = 0;
		}
		GameScreen.releasedKeys = 0;
	}


	/**
	 * Run method.
	 */
	public final void run() {
		cMIDlet.game.gameLoop();
	}

	/**
	 * Begin thread method.
	 */
	public final void start() {
		GameScreen.initialized = true;
		display.setCurrent(this);
		(new Thread(this)).start();
	}

	/**
	 * Stop method.
	 */
	public final void stop() {
		display.setCurrent(null);
	}

	/**
	 * Image repaint method.
	 */
	public static void repaintGame() {
		cMIDlet.screen.repaint();
		cMIDlet.screen.serviceRepaints();
	}

	/**
	 * Key pressed.
	 */
	public final void keyPressed(int keyCode) {
		if (GameScreen.inputLock > 0) {
			return;
		}
		int key;
		// Each direction maps to two bit codes, and either one counts as that direction.
		if ((key = GameMenu.mapKeyToBit(keyCode)) == 4112 || key == 16) {
			leftReleased = false;
		}
		if (key == 8256 || key == 64) {
			rightReleased = false;
		}
		if (key == 1028 || key == 4) {
			upReleased = false;
		}
		if (key == 2304 || key == 256) {
			downReleased = false;
		}
		// 记录按下的按键
		GameScreen.keyState = key;

		return;
	}

	/**
	 * Key released.
	 */
	public final void keyReleased(int keyCode) {
		int key;
		if ((key = GameMenu.mapKeyToBit(keyCode)) == 4112 || key == 16) {
			leftReleased = true;
		}
		if (key == 8256 || key == 64) {
			rightReleased = true;
		}
		if (key == 1028 || key == 4) {
			upReleased = true;
		}
		if (key == 2304 || key == 256) {
			downReleased = true;
		}
		// If the press was already seen by a frame the bit is cleared at once; otherwise the
		// release waits in releasedKeys so a quick tap still lasts one frame.
		if ((GameScreen.prevKeyState & key) != 0) {
			GameScreen.keyState &= ~key;
		} else {
			GameScreen.releasedKeys |= key;
		}
	}

	/**
	 * Key repeated.
	 */
	public final void keyRepeated(int keyCode) {
		if (GameScreen.inputLock > 0) {
			return;
		}
		// Repeats overwrite keyState the same way a fresh press does, but leave the direction flags
		// alone.
		GameScreen.keyState = GameMenu
				.mapKeyToBit(keyCode);

	}

	/**
	 * Pointer pressed.
	 */
	protected final void pointerPressed(int x, int y) {
		PointerHandler.handlePress(x, y);
	}

	/**
	 * Pointer released.
	 */
	protected final void pointerReleased(int x, int y) {
		PointerHandler.handleRelease(x, y);
	}

	/**
	 * Pointer dragged.
	 */
	protected final void pointerDragged(int x, int y) {
	}

	/**
	 * Hide notify.
	 */
	protected final void hideNotify() {
		// Marking every direction released and clearing the held keys on hide keeps keys from
		// looking stuck when the canvas returns.
		GameScreen.keyState = 0;
		leftReleased = true;
		rightReleased = true;
		upReleased = true;
		downReleased = true;
		GameMenu.pauseForInterrupt();
	}

	/**
	 * Show notify.
	 */
	protected final void showNotify() {
		GameMenu.resumeAfterInterrupt();
	}
}
