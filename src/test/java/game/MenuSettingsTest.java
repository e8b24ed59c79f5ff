package game;

import static game.GameDriver.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Settings from the main menu: the page shows the sound setting, fire or the left soft key
 * toggles it, the right soft key goes back. The entry shows only in menu modes 2 and 4, and
 * nothing in the code sets menuMode, so the test sets the channel's mode 4.
 */
public class MenuSettingsTest {

    @BeforeClass
    public static void startGame() throws Exception {
        toMainMenu();
    }

    private static boolean sound() {
        return (Boolean) get("main.GameScreen", "soundOn");
    }

    @Test
    public void settingsTogglesSoundAndGoesBack() throws Exception {
        set("main.GameScreen", "menuMode", 4);
        frames(2);
        press(DOWN);
        // In mode 4, two DOWNs from entry 1 reach settings, entry 6.
        press(DOWN);
        assertEquals(6, getInt("main.GameScreen", "menuSelection"));
        press(FIRE);
        waitForScreen(11, 2000);
        assertEquals(2, getInt("main.GameMenu", "infoPageId"));
        frames(2);
        assertTrue(sound());
        press(FIRE);
        assertFalse(sound());
        // The left soft key toggles just as fire does, turning sound back on.
        press(LEFT_SOFT);
        assertTrue(sound());
        assertEquals(11, screen());
        press(RIGHT_SOFT);
        waitForScreen(5, 2000);
        // Going back to the menu keeps the setting.
        assertTrue(sound());
    }
}
