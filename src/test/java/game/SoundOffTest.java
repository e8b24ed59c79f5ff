package game;

import static game.GameDriver.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** The right soft key at the music prompt turns sound off: neither music nor sound effects play. */
public class SoundOffTest {

    @Test
    public void rightSoftKeyKeepsEverySoundSilent() throws Exception {
        start();
        waitForScreen(8, 8000);
        frames(3);
        press(RIGHT_SOFT);
        waitForScreen(5, 10000);
        assertFalse((Boolean) get("main.GameScreen", "soundOn"));
        press(DOWN);
        frames(5);
        // 400 is Player.STARTED in the Mobile Media API: neither the music nor effect 10 may be
        // playing.
        assertNotEquals(400, music());
        Object[] effects = (Object[]) get("main.GameMenu", "soundEffects");
        assertNotEquals(400, (int) (Integer) effects[10].getClass().getMethod("getState").invoke(effects[10]));
    }
}
