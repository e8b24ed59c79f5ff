package game;

import static game.GameDriver.*;
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Exit from the main menu. Menu mode 1 asks "确认退出？" (state 22), mode 4 shows the confirm on
 * the exit background and then the "更多精彩游戏" page (state 28); "no" returns to the menu, and
 * leaving ends the game loop, stops the music and destroys the MIDlet. Nothing in the code sets
 * menuMode, so the test sets the channel's mode.
 */
public class MenuExitTest {

    @BeforeClass
    public static void startGame() throws Exception {
        toMainMenu();
    }

    private static void mode(int mode) throws Exception {
        set("main.GameScreen", "menuMode", mode);
        // Two frames let the menu redraw with the new mode's entries before the next key.
        frames(2);
    }

    private static boolean destroyed() throws Exception {
        Object midlet = get("main.cMIDlet", "instance");
        // destroyed is declared on the superclass of the game's MIDlet class, so it is looked up
        // there.
        Field f = midlet.getClass().getSuperclass().getDeclaredField("destroyed");
        f.setAccessible(true);
        return f.getBoolean(midlet);
    }

    @Test
    public void exitConfirmNoReturnsYesEndsTheGame() throws Exception {
        mode(1);
        // In mode 1, four DOWNs from entry 1 reach entry 10, exit.
        for (int i = 0; i < 4; i++) {
            press(DOWN);
        }
        assertEquals(10, getInt("main.GameScreen", "menuSelection"));
        press(FIRE);
        waitForScreen(22, 2000);
        press(RIGHT_SOFT);
        waitForScreen(5, 2000);

        mode(4);
        press(FIRE);
        waitForScreen(28, 2000);
        frames(2);
        press(RIGHT_SOFT);
        waitForScreen(5, 2000);

        press(FIRE);
        waitForScreen(28, 2000);
        frames(2);
        press(LEFT_SOFT);
        // The first confirm only moves to the promotion page (exitStep 1). The MIDlet lives on and
        // the music keeps playing.
        waitFor("the promotion page", () -> (Integer) field(get("main.cMIDlet", "game"), "exitStep") == 1, 2000);
        assertEquals(28, screen());
        assertFalse(destroyed());
        assertEquals(400, music());
        press(LEFT_SOFT);
        // This ends the MIDlet for the whole JVM, and start() will not bring it back for later
        // tests.
        waitFor("the MIDlet destroyed", MenuExitTest::destroyed, 3000);
        assertEquals(0, screen());
        assertNotEquals(400, music());
    }
}
