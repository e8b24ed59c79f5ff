package game;

import static game.GameDriver.*;
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Fire on the first gate loads stage 101 (state 2) behind the tip card, plays the level-start
 * animation (state 35) and starts play (state 7): the stage's map, its actor records and the
 * chapter's music are loaded, and the player stands at the stage's start on the left wall.
 */
public class RunnerLoadTest {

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
        key(FIRE);
        waitForScreen(29, 2000);
        key(FIRE);
        waitForScreen(30, 2000);
        waitFor("the gate map to take keys", () -> !(Boolean) call("unnamed.Transitions", "isRunning", new Class<?>[0])
                && !(Boolean) get("main.GameMenu", "hasBackground") && !(Boolean) get("main.GameMenu", "hasBattleReady"), 3000);
        frames(2);
    }

    private static Object game(String field) throws Exception {
        Field f = type("main.GameMenu").getDeclaredField(field);
        f.setAccessible(true);
        return f.get(get("main.cMIDlet", "game"));
    }

    @Test
    public void tipCardThenStartAnimationThenPlay() throws Exception {
        assertEquals(0, ((Integer) game("loadFrame")).intValue());
        key(FIRE);
        waitForScreen(2, 2000);
        assertEquals(101, getInt("main.GameScreen", "stageId"));
        waitFor("the level-start animation", () -> screen() == 35 && game("dialogButton") != null, 8000);
        // The tip card was drawn once (the next load shows the next tip).
        assertEquals(1, ((Integer) game("loadFrame")).intValue());
        assertEquals(22, getInt("unnamed.TileMap", "mapWidth"));
        assertEquals(60, getInt("unnamed.TileMap", "mapHeight"));
        // The runner grid's 30 rows of 30 px put the player at y 900 on the left wall (x 30).
        assertEquals(30, ((Integer) actor(0, "posX")).intValue() >> 8);
        assertEquals(900, ((Integer) actor(0, "posY")).intValue() >> 8);
        assertEquals(0, ((Integer) actor(0, "state")).intValue());
        // The gate started with full HP (the HUD's bar), so the run does not end at once.
        assertTrue(((int[]) get("unnamed.SkillStore", "hp"))[0] > 0);
        waitForScreen(7, 3000);
        frames(3);
        Object music = get("main.GameMenu", "bgmPlayer");
        assertEquals("gate1.mid", music.getClass().getField("soundName").get(music));
        assertEquals(7, screen());
    }
}
