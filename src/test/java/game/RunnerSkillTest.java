package game;

import static game.GameDriver.*;
import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Active skills in play on stage 101 (state 7): '#' (or a tap on the right skill icon) casts the
 * shield, '*' the invincible dash to the other wall. Each skill starts with 5 uses and a cast
 * spends one. A second shield while one is up is refused (已经使用). With no uses left, '*' shows
 * 技能数量不足 and offers more uses through the billing screen, which answers unpaid: nothing is
 * granted and play goes on. The built-in skill table costs no MP and has no cooldown, and both
 * skills are open, so 魔力不足, 技能冷却中 and 技能未开启 do not come up in the runner.
 */
public class RunnerSkillTest {

    /**
     * Key codes of '*' and '#', the same as Canvas.KEY_STAR and KEY_POUND.
     */
    private static final int STAR = 42, POUND = 35;

    @BeforeClass
    public static void startGame() throws Exception {
        toPlay();
    }

    private static int x() throws Exception {
        return player("posX") >> 8;
    }

    private static int uses(int skill) throws Exception {
        return (Integer) call("unnamed.SkillStore", "getUses", new Class<?>[] {int.class}, skill);
    }

    /** The floating messages on screen. */
    private static String messages() throws Exception {
        // Each element's text field is read by reflection and joined with ';'.
        Vector texts = (Vector) get("main.GameMenu", "floatingTexts");
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < texts.size(); i++) {
            b.append(field(texts.elementAt(i), "text")).append(';');
        }
        return b.toString();
    }

    @Test
    public void shieldThenDashesUntilTheUsesRunOut() throws Exception {
        assertEquals(5, uses(0));
        assertEquals(5, uses(1));
        assertEquals(-1, player("shieldSlot"));
        press(POUND);
        waitFor("the shield", () -> player("shieldSlot") != -1, 2000);
        // The shield is skill 1: 5 uses drop to 4.
        assertEquals(4, uses(1));
        // A tap on the right skill icon casts the shield again: refused while it is up.
        tap(200, 620);
        waitFor("已经使用", () -> messages().contains("已经使用"), 2000);
        assertEquals(4, uses(1));
        // Five dashes (no jump key), each from one wall to the other.
        for (int left = 4; left >= 0; left--) {
            waitFor("a wall", () -> player("state") == 0, 3000);
            int from = x();
            press(STAR);
            assertEquals(left, uses(0));
            // The walls mirror around 360: from 30 the dash lands at 330, and the reverse.
            waitFor("the other wall", () -> player("state") == 0 && x() == 360 - from, 3000);
        }
        // offset 0 here and 1 afterwards show that the answer came from this press.
        assertEquals(0, getInt("main.BackgroundRenderer", "offset"));
        press(STAR);
        waitFor("技能数量不足", () -> messages().contains("技能数量不足"), 2000);
        // The offer of more uses went to the billing screen (item 3), answered unpaid.
        assertEquals(3, getInt("main.StageManager", "stage"));
        waitFor("the answer", () -> getInt("main.BackgroundRenderer", "offset") == 1, 1000);
        // active false: the request was answered and no billing screen is up.
        assertFalse((Boolean) get("main.BackgroundRenderer", "active"));
        assertEquals(0, uses(0));
        assertEquals(4, uses(1));
        frames(3);
        assertEquals(7, screen());
        // Play goes on with the player standing on a wall.
        assertEquals(0, player("state"));
    }
}
