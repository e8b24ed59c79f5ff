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

    @BeforeClass
    public static void startGame() throws Exception {
        toGateMap();
    }

    /**
     * Reads a field of the game object in cMIDlet.game, private fields included.
     */
    private static Object game(String field) throws Exception {
        Field f = type("main.GameMenu").getDeclaredField(field);
        f.setAccessible(true);
        return f.get(get("main.cMIDlet", "game"));
    }

    @Test
    public void tipCardThenStartAnimationThenPlay() throws Exception {
        // loadFrame counts the tip cards shown, so 0 before the first load.
        assertEquals(0, ((Integer) game("loadFrame")).intValue());
        press(FIRE);
        waitForScreen(2, 2000);
        assertEquals(101, getInt("main.GameScreen", "stageId"));
        waitFor("the level-start animation", () -> screen() == 35 && game("levelStartSprite") != null, 8000);
        // The tip card was drawn once (the next load shows the next tip).
        assertEquals(1, ((Integer) game("loadFrame")).intValue());
        assertEquals(22, getInt("unnamed.TileMap", "mapWidth"));
        assertEquals(60, getInt("unnamed.TileMap", "mapHeight"));
        // The runner grid's 30 rows of 30 px put the player at y 900 on the left wall (x 30).
        assertEquals(30, ((Integer) actor(0, "posX")).intValue() >> 8);
        assertEquals(900, ((Integer) actor(0, "posY")).intValue() >> 8);
        // State 0 is standing on a wall, as the jump tests wait for it.
        assertEquals(0, ((Integer) actor(0, "state")).intValue());
        // The gate started with full HP (the HUD's bar), so the run does not end at once.
        assertTrue(((int[]) get("unnamed.SkillStore", "hp"))[0] > 0);
        waitForScreen(7, 3000);
        // A few frames pass, so the chapter's music is set before its name is read.
        frames(3);
        Object music = get("main.GameMenu", "bgmPlayer");
        assertEquals("gate1.mid", music.getClass().getField("soundName").get(music));
        // Still in state 7 after those frames: the run does not end at once.
        assertEquals(7, screen());
    }
}
