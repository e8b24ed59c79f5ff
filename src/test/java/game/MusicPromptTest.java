package game;

import static game.GameDriver.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The music prompt: the left soft key turns the music on and goes on to loading; frames keep their 80 ms. */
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

    /** The loop holds each frame to 80 ms: a screen that waits for keys draws no faster (frame adds 10 a draw). */
    @Test
    public void framesKeepTheirEightyMilliseconds() throws Exception {
        int screen = screen();
        int frame = getInt("main.GameMenu", "frame");
        long start = System.currentTimeMillis();
        Thread.sleep(2000);
        // frame grows by 10 per drawn frame, so dividing the rise by 10 counts frames.
        int frames = (getInt("main.GameMenu", "frame") - frame) / 10;
        long elapsed = System.currentTimeMillis() - start;
        // The screen must not change, or the count would mix two screens.
        assertEquals(screen, screen());
        // At 80 ms a frame, 2000 ms allows 25 frames. Two more cover frames cut at the start and
        // end.
        assertTrue(frames + " frames in " + elapsed + " ms", frames <= elapsed / 80 + 2);
    }
}
