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

    /**
     * A menu key, once the previous one is no longer seen (the same key twice in a row would
     * be lost), returning when the frame that saw it is over.
     */
    private static void key(int code) throws Exception {
        waitFor("the keys up", () -> getInt("main.GameScreen", "keyState") == 0 && getInt("main.GameScreen", "prevKeyState") == 0, 2000);
        int frame = getInt("main.GameMenu", "frame");
        press(code);
        waitFor("the key's frame", () -> getInt("main.GameMenu", "frame") >= frame + 20, 2000);
    }

    @BeforeClass
    public static void startGame() throws Exception {
        start();
        waitForScreen(8, 8000);
        frames(3);
        key(LEFT_SOFT);
        waitForScreen(5, 15000);
    }

    private static int chapter() {
        return getInt("main.GameMenu", "bossHp");
    }

    @Test
    public void upDownChooseFireOpensBackReturns() throws Exception {
        assertEquals(1, getInt("main.GameScreen", "menuSelection"));
        key(FIRE);
        waitForScreen(29, 2000);
        key(RIGHT_SOFT);
        waitForScreen(5, 2000);
        key(FIRE);
        waitForScreen(29, 2000);
        assertEquals(0, chapter());
        key(DOWN);
        key(DOWN);
        key(DOWN);
        key(DOWN);
        assertEquals(3, chapter());
        key(UP);
        key(UP);
        assertEquals(1, chapter());
        key(FIRE);
        waitForScreen(30, 2000);
        assertEquals(1, chapter());
    }
}
