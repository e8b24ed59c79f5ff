package game;

import static game.GameDriver.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The logo pages show and move on by themselves to the music prompt. */
public class StartTest {

    @BeforeClass
    public static void startGame() throws Exception {
        start();
    }

    @Test
    public void splashMovesOnToTheMusicPrompt() throws Exception {
        assertEquals(1, screen());
        // 8 s covers the logo pages before the music prompt (state 8).
        waitForScreen(8, 8000);
    }
}
