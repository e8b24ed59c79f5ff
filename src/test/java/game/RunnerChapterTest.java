package game;

import static game.GameDriver.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Chapter select (state 29), the main menu's first entry: the right soft key goes back to the
 * menu, up and down choose one of the four chapters, fire opens the chosen chapter's gate map.
 */
public class RunnerChapterTest {

    @BeforeClass
    public static void startGame() throws Exception {
        toMainMenu();
    }

    private static int chapter() {
        return getInt("main.GameMenu", "selectedChapter");
    }

    @Test
    public void upDownChooseFireOpensBackReturns() throws Exception {
        // The main menu's cursor must be on entry 1, so that fire opens the chapter select.
        assertEquals(1, getInt("main.GameScreen", "menuSelection"));
        press(FIRE);
        waitForScreen(29, 2000);
        press(RIGHT_SOFT);
        waitForScreen(5, 2000);
        press(FIRE);
        waitForScreen(29, 2000);
        assertEquals(0, chapter());
        // Four presses down from chapter 0 stop at 3: the list does not wrap at the bottom.
        press(DOWN);
        press(DOWN);
        press(DOWN);
        press(DOWN);
        assertEquals(3, chapter());
        press(UP);
        press(UP);
        assertEquals(1, chapter());
        // The chapter chosen here stays chosen on the gate map.
        press(FIRE);
        waitForScreen(30, 2000);
        assertEquals(1, chapter());
    }
}
