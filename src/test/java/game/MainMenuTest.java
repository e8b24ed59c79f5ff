package game;

import static game.GameDriver.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The main menu: keys move over the enabled entries only; fire opens; a tap selects, a second tap opens. */
public class MainMenuTest {

    @BeforeClass
    public static void toMenu() throws Exception {
        toMainMenu();
    }

    private static int selection() {
        return getInt("main.GameScreen", "menuSelection");
    }

    @Test
    public void keysSkipDisabledEntriesAndTapsSelectThenOpen() throws Exception {
        // Menu mode 0 enables entries 1, 7, 8 and 10.
        assertEquals(1, selection());
        press(DOWN);
        assertEquals(7, selection());
        // '8' and '2' move down and up like the arrows: 7 to 8 here, later 7 to 1.
        press('8');
        assertEquals(8, selection());
        press(UP);
        assertEquals(7, selection());
        press('2');
        assertEquals(1, selection());
        // UP on the first entry stays there, with no wrap to the last.
        press(UP);
        assertEquals(1, selection());
        press(DOWN);
        press(DOWN);
        press(DOWN);
        assertEquals(10, selection());
        // Entry 8 (about) is drawn third, at y 310: one tap selects it, a second opens it.
        tap(100, 310);
        assertEquals(8, selection());
        assertEquals(5, screen());
        tap(100, 310);
        waitForScreen(11, 2000);
        assertEquals(4, getInt("main.GameMenu", "infoPageId"));
    }

    @Test
    public void fireOpensTheChosenEntry() throws Exception {
        // Tests share one game, and JUnit's order is not fixed. This first leaves the about page
        // in case the other test left it open.
        press(RIGHT_SOFT);
        waitForScreen(5, 2000);
        // From entry 8, where the other test leaves the menu, two UPs reach 1. From 1 they stay.
        press(UP);
        press(UP);
        assertEquals(1, selection());
        press(FIRE);
        waitForScreen(29, 3000);
    }
}
