package game;

import static game.GameDriver.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The music prompt: the left soft key turns the music on and goes on to loading. */
public class MusicPromptTest {

    @BeforeClass
    public static void startGame() throws Exception {
        start();
        waitForScreen(8, 8000);
    }

    @Test
    public void leftSoftKeyTurnsMusicOnAndLoads() throws Exception {
        frames(3);
        press(LEFT_SOFT);
        assertTrue((Boolean) get("main.GameScreen", "soundOn"));
        waitFor("the menu music", () -> music() == 400, 3000);
        assertEquals("menu.mid", field(get("main.GameMenu", "bgmPlayer"), "soundName"));
        waitForScreen(5, 10000);
    }
}
