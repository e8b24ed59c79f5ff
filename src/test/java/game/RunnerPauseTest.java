package game;

import static game.GameDriver.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Shop and pause menu (state 33, left soft key in play), which holds play while it is up. The
 * shop page offers skill uses, gold and double money through the billing screen, which answers
 * unpaid: nothing is granted and the menu stays. Its fourth row opens the pause page: continue
 * (back to play), restart (the gate loads again from its start), sound (toggles), help (state 11,
 * see MenuHelpAboutTest) and back to the gate map (state 30).
 */
public class RunnerPauseTest {

    @BeforeClass
    public static void startGame() throws Exception {
        toPlay();
    }

    private static int y() throws Exception {
        // posY holds 8 fraction bits; >> 8 gives pixels.
        return ((Number) actor(0, "posY")).intValue() >> 8;
    }

    private static int uses(int skill) throws Exception {
        return (Integer) call("unnamed.SkillStore", "getUses", new Class<?>[] {int.class}, skill);
    }

    private static int page() {
        return getInt("main.GameMenu", "pauseMenuPage");
    }

    /** The shop item's billing request was made and answered unpaid: nothing granted. */
    private static void offeredUnpaid(int item) throws Exception {
        // stage holds the billing item, and offset 1 shows it was answered. The unchanged uses and
        // money and actionDone 0 show the unpaid answer granted nothing.
        assertEquals(item, getInt("main.StageManager", "stage"));
        assertEquals(1, getInt("main.BackgroundRenderer", "offset"));
        assertEquals(5, uses(0));
        assertEquals(5, uses(1));
        assertEquals(0, getInt("unnamed.ItemData", "money"));
        assertEquals(0, getInt("main.StageManager", "actionDone"));
        assertEquals(33, screen());
    }

    @Test
    public void shopOffersPauseMenuEntries() throws Exception {
        press(LEFT_SOFT);
        waitForScreen(33, 2000);
        assertEquals(0, page());
        // Five frames without any change of height show that play is held.
        int y = y();
        frames(5);
        assertEquals("play is held", y, y());
        // Shop: skill uses, gold, double money.
        press(FIRE);
        offeredUnpaid(3);
        press(DOWN);
        press(FIRE);
        offeredUnpaid(2);
        // Taps hit the four drawn rows (45 px high, 49 apart from y 222): a first tap selects,
        // a second one on the selected row takes it.
        tap(180, 222 + 2 * 49 + 22);
        tap(180, 222 + 2 * 49 + 22);
        offeredUnpaid(4);
        // More: the pause page.
        tap(180, 222 + 3 * 49 + 22);
        // The first tap only selects row 3; the pause page opens on the second tap.
        assertEquals(3, getInt("main.GameMenu", "lastMenuPick"));
        tap(180, 222 + 3 * 49 + 22);
        assertEquals(1, page());
        // The pause page opens with row 0, continue, selected.
        assertEquals(0, getInt("main.GameMenu", "lastMenuPick"));
        // Sound.
        assertTrue((Boolean) get("main.GameScreen", "soundOn"));
        // Rows run continue, restart, sound, help, back, so two presses down reach sound.
        press(DOWN);
        press(DOWN);
        press(FIRE);
        assertFalse((Boolean) get("main.GameScreen", "soundOn"));
        // Continue.
        press(UP);
        press(UP);
        press(FIRE);
        waitForScreen(7, 2000);
        // The player starts at y 900, so a height under 700 shows the climb has resumed.
        waitFor("play goes on", () -> y() < 700, 5000);
        // Restart: the gate loads again and the player starts over.
        press(LEFT_SOFT);
        waitForScreen(33, 2000);
        // Up from row 0 wraps to row 3, the pause page.
        press(UP);
        press(FIRE);
        assertEquals(1, page());
        // Down from continue selects restart (row 1).
        press(DOWN);
        press(FIRE);
        waitForScreen(2, 2000);
        assertEquals(101, getInt("main.GameScreen", "stageId"));
        waitForScreen(7, 10000);
        // The earlier climb went under 700, so a height above 700 shows the restart.
        assertTrue("back at the start (y 900)", y() > 700);
        // Back to the gate map.
        press(LEFT_SOFT);
        waitForScreen(33, 2000);
        press(UP);
        press(FIRE);
        // Up from continue wraps to row 4, back to the gate map.
        press(UP);
        assertEquals(4, getInt("main.GameMenu", "lastMenuPick"));
        press(FIRE);
        waitForScreen(30, 2000);
    }
}
