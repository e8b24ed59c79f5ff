package game;

import static game.GameDriver.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Death on stage 101: a jump into a bomb without the shield throws the player off the wall
 * (states 1, 2). The revive offer goes to the billing screen (item 1), which answers unpaid, so
 * the player is not flown back up and falls on (state 9); the fail screen (state 32) with
 * over.mid follows, and fire goes back to the gate map (state 30).
 */
public class RunnerDeathTest {

    @BeforeClass
    public static void startGame() throws Exception {
        toPlay();
    }

    @Test
    public void bombReviveDeclinedFailScreenGateMap() throws Exception {
        // A shield slot of -1 means no shield, so the bomb ends the run instead of taking the
        // shield.
        assertEquals(-1, player("shieldSlot"));
        // The first bomb hangs at y 255 between the walls.
        waitFor("height 370", () -> player("state") == 0 && (player("posY") >> 8) <= 370, 8000);
        press(FIRE);
        waitFor("the fall", () -> player("state") == 1, 3000);
        // offset is still 0 at the fall: no billing answer has come yet.
        assertEquals(0, getInt("main.BackgroundRenderer", "offset"));
        waitFor("state 9", () -> player("state") == 9, 3000);
        // The revive offer was made and answered unpaid: no revive (type 39 flies back up).
        assertEquals(1, getInt("main.StageManager", "stage"));
        // offset 1 shows the stub answered one frame after the request.
        waitFor("the answer", () -> getInt("main.BackgroundRenderer", "offset") == 1, 1000);
        waitForScreen(32, 5000);
        assertEquals(0, player("type"));
        assertEquals(9, player("state"));
        Object music = get("main.GameMenu", "bgmPlayer");
        waitFor("over.mid", () -> "over.mid".equals(music.getClass().getField("soundName").get(music)), 1000);
        // Fire once the panel has landed and its sprite has played.
        waitFor("the panel", () -> getInt("main.GameMenu", "phase") == 2, 5000);
        press(FIRE);
        waitForScreen(30, 5000);
    }
}
