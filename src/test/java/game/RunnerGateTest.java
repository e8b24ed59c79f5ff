package game;

import static game.GameDriver.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Gate select (state 30): the first chapter's 3x3 gates, where only gate 1 is open on a first
 * run. The keys move the cursor (up/down a row, left/right one gate with wrap); fire on a locked
 * gate shows the locked notice, which fire closes; fire on the open gate starts stage 101; the
 * right soft key goes back to the chapter select.
 */
public class RunnerGateTest {

    @BeforeClass
    public static void startGame() throws Exception {
        toMainMenu();
        press(FIRE);
        waitForScreen(29, 2000);
    }

    private static int gate() {
        return getInt("main.GameMenu", "selectedGate");
    }

    /** The locked notice (weikaiqi.png) is up. */
    private static boolean notice() throws Exception {
        // popupImage is an instance field of the game object held in cMIDlet.game. setAccessible
        // lets the test read it even if it is not public.
        java.lang.reflect.Field f = type("main.GameMenu").getDeclaredField("popupImage");
        f.setAccessible(true);
        return f.get(get("main.cMIDlet", "game")) != null;
    }

    @Test
    public void lockedGateShowsNoticeOpenGateStartsStage() throws Exception {
        press(FIRE);
        waitForScreen(30, 2000);
        settleGateMap();
        press(RIGHT_SOFT);
        waitForScreen(29, 3000);
        press(FIRE);
        waitForScreen(30, 2000);
        settleGateMap();
        assertEquals(0, gate());
        // Left from gate 0 wraps to gate 8, the last of the 3x3 grid.
        press(LEFT);
        assertEquals(8, gate());
        // Up moves back one row of 3: 8 - 3 = 5.
        press(UP);
        assertEquals(5, gate());
        press(FIRE);
        assertTrue("locked notice", notice());
        // The locked gate starts nothing: the state stays 30 under the notice.
        assertEquals(30, screen());
        press(FIRE);
        assertFalse(notice());
        // Four presses right from 5 pass 6, 7 and 8, then wrap to 0.
        press(RIGHT);
        press(RIGHT);
        press(RIGHT);
        press(RIGHT);
        assertEquals(0, gate());
        press(FIRE);
        waitForScreen(2, 2000);
        assertEquals(101, getInt("main.GameScreen", "stageId"));
    }
}
