package game;

import static game.GameDriver.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Help and About from the main menu (menu mode 0, the only one the code leaves): the text page
 * shows, up/down scroll it, the right soft key goes back to the menu; Help opened from the
 * pause menu in play goes back to the pause menu.
 */
public class MenuHelpAboutTest {

    @BeforeClass
    public static void startGame() throws Exception {
        toMainMenu();
    }

    private static int page() {
        return getInt("main.GameMenu", "infoPageId");
    }

    @Test
    public void helpAndAboutPagesOpenAndGoBack() throws Exception {
        // Entries shown in mode 0: start, help, about, exit.
        press(DOWN);
        assertEquals(7, getInt("main.GameScreen", "menuSelection"));
        press(FIRE);
        waitForScreen(11, 2000);
        assertEquals(3, page());
        press(DOWN);
        press(UP);
        assertEquals(11, screen());
        // DOWN then UP brings the scroll back to 0, and the page stays open.
        assertEquals(0, getInt("unnamed.DialogUtil", "pageScroll"));
        press(RIGHT_SOFT);
        waitForScreen(5, 2000);

        press(DOWN);
        assertEquals(8, getInt("main.GameScreen", "menuSelection"));
        press(FIRE);
        waitForScreen(11, 2000);
        assertEquals(4, page());
        press(RIGHT_SOFT);
        waitForScreen(5, 2000);

        // Into play: start, chapter, gate; then the pause menu's second page, entry help.
        press(UP);
        press(UP);
        assertEquals(1, getInt("main.GameScreen", "menuSelection"));
        press(FIRE);
        waitForScreen(29, 5000);
        // A fixed wait rather than settleGateMap, so the map has time to take keys before FIRE.
        frames(10);
        press(FIRE);
        waitForScreen(30, 5000);
        frames(10);
        press(FIRE);
        waitForScreen(7, 20000);
        press(LEFT_SOFT);
        waitForScreen(33, 2000);
        press(UP);
        // UP then FIRE turns the pause menu to its second page instead of leaving it.
        press(FIRE);
        assertEquals(1, getInt("main.GameMenu", "pauseMenuPage"));
        press(UP);
        press(UP);
        press(FIRE);
        waitForScreen(11, 2000);
        assertEquals(3, page());
        // Back from help returns to the pause menu on the same page, not to play.
        press(RIGHT_SOFT);
        waitForScreen(33, 2000);
        assertEquals(1, getInt("main.GameMenu", "pauseMenuPage"));
    }
}
