package game;

import static game.GameDriver.*;
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Platform entries of the main menu. In menu mode 2 the fourth entry opens the recommended-games
 * page (state 86), which the stand-in answers as not there, so the menu is back; in modes 1, 3
 * and 4 "更多游戏" opens the platform link (state 21), which hands the URL to the phone and quits.
 * Nothing in the code sets menuMode, so the test sets the channel's mode.
 */
public class MenuPlatformTest {

    @BeforeClass
    public static void startGame() throws Exception {
        toMainMenu();
    }

    private static void mode(int mode) throws Exception {
        set("main.GameScreen", "menuMode", mode);
        frames(2);
    }

    @Test
    public void moreGamesReturnsToTheMenuAndTheLinkQuits() throws Exception {
        mode(2);
        press(DOWN);
        assertEquals(4, getInt("main.GameScreen", "menuSelection"));
        // The page is up for one frame only: a check that runs between every two frames on the
        // display's thread, which paints them, sees it.
        boolean[] seen = new boolean[1];
        long until = System.currentTimeMillis() + 2000;
        // A one-slot array lets the lambda requeue itself and lets the lambdas change seen.
        Runnable[] watch = new Runnable[1];
        watch[0] = () -> {
            seen[0] |= screen() == 86;
            if (!seen[0] && System.currentTimeMillis() < until) {
                // Requeues itself on the event thread until it sees state 86 or 2 s pass, so it
                // runs between every two frames.
                javax.microedition.lcdui.Display.getDisplay(midlet()).callSerially(watch[0]);
            }
        };
        // Queued before the key, so the watch is already running when the page appears.
        javax.microedition.lcdui.Display.getDisplay(midlet()).callSerially(watch[0]);
        // hit returns at once; the watch, not a wait on frames, catches the page that lasts one
        // frame.
        hit(FIRE);
        waitFor("the recommended-games page", () -> seen[0], 2500);
        waitForScreen(5, 2000);

        mode(4);
        press(DOWN);
        assertEquals(5, getInt("main.GameScreen", "menuSelection"));
        press(FIRE);
        // State 0 means the game loop has ended. The MIDlet is then destroyed for the rest of the
        // JVM.
        waitForScreen(0, 2000);
        Object midlet = get("main.cMIDlet", "instance");
        Field destroyed = midlet.getClass().getSuperclass().getDeclaredField("destroyed");
        destroyed.setAccessible(true);
        waitFor("the MIDlet destroyed", () -> destroyed.getBoolean(midlet), 3000);
    }
}
