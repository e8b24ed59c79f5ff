package game;

import static game.GameDriver.*;
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.device.DeviceFactory;
import org.microemu.device.MutableImage;
import org.microemu.device.j2se.J2SEDeviceDisplay;

/**
 * Play on stage 101 (state 7), as the help page says: a tap or fire jumps from one wall to the
 * other, fire in the air jumps back. Fruit that is cut adds to the score (twice while the double
 * pickup runs); the pickups take effect (35 double, 33 shield, 34 slow); the shield takes the
 * first bomb, the second bomb ends the run: the player falls (state 1, 2, 9) and the fail screen
 * (state 32) follows. The HUD (score, HP bar, skill icons) is drawn each frame without error.
 * The jumps are timed by the player's height, as a player times them by the fruit on screen.
 * The frame shows the scene: the wall band at the left edge is drawn.
 */
public class RunnerPlayTest {

    /** What the game prints from the stage start on (a frame prints the errors it catches). */
    private static final ByteArrayOutputStream log = new ByteArrayOutputStream();
    /**
     * The host's streams, kept so that printLog can restore them.
     */
    private static PrintStream out;
    private static PrintStream err;

    @BeforeClass
    public static void startGame() throws Exception {
        toGateMap();
        out = System.out;
        err = System.err;
        // Autoflush puts each print into log before the log is read.
        PrintStream both = new PrintStream(log, true, "UTF-8");
        // Both streams go to log, so the stack traces a frame prints are caught too.
        System.setOut(both);
        System.setErr(both);
        press(FIRE);
        // 10 s covers the tip card and the level-start animation.
        waitForScreen(7, 10000);
    }

    private static int x() throws Exception {
        return player("posX") >> 8;
    }

    private static int y() throws Exception {
        return player("posY") >> 8;
    }

    private static boolean facingLeft() throws Exception {
        // boolFlags[0] is true while the player faces left, as on the right wall.
        return ((boolean[]) actor(0, "boolFlags"))[0];
    }

    private static int score() {
        return getInt("main.GameMenu", "stageScore");
    }

    /** On a wall at height y or above, the player jumps (fire) and lands on a wall again. */
    private static void jumpAt(int y) throws Exception {
        // Waits until the player stands on a wall (state 0) at height y or higher, as y shrinks
        // upward.
        waitFor("height " + y, () -> player("state") == 0 && y() <= y, 5000);
        hit(FIRE);
        waitFor("the jump", () -> player("state") != 0, 1000);
        waitFor("a wall", () -> player("state") == 0, 3000);
    }

    /** The colour at x, y of the last frame the host painted from the canvas. */
    private static int pixel(int x, int y) {
        // The host's last painted frame, read as ARGB ints.
        MutableImage screen = (MutableImage) ((J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay()).getDisplayImage();
        // Rows are stored one after another: index y * width + x. The mask drops alpha, so black
        // reads 0.
        return screen.getData()[y * screen.getWidth() + x] & 0xFFFFFF;
    }

    @Test
    public void jumpsCutFruitTakePickupsUntilABombEndsTheRun() throws Exception {
        // Two frames, so the host has painted a frame of play.
        frames(2);
        assertNotEquals("the wall band is drawn", 0, pixel(10, 100));
        assertEquals(30, x());
        assertFalse(facingLeft());
        // A tap jumps to the right wall through the first row of fruit.
        tap(180, 320);
        // The walls mirror each other: the left wall is at x 30, the right at 330.
        waitFor("the right wall", () -> player("state") == 0 && x() == 330, 3000);
        assertTrue(facingLeft());
        int score = score();
        assertTrue("fruit cut", score > 0);
        // Fire jumps, fire in the air jumps back to the wall just left.
        waitFor("height 750", () -> y() <= 750, 5000);
        // The second fire must land in the air (state 4). State 5 is the jump back, which returns
        // to the right wall, so x stays 330.
        hit(FIRE);
        waitFor("in the air", () -> player("state") == 4, 2000);
        hit(FIRE);
        waitFor("the jump back", () -> player("state") == 5, 1000);
        waitFor("back on a wall", () -> player("state") == 0, 3000);
        assertEquals(330, x());
        assertTrue(facingLeft());
        // Double: fruit now scores 2.
        jumpAt(630);
        assertEquals(30, x());
        assertTrue("double", (Boolean) actor(0, "doubleScore"));
        jumpAt(500);
        assertEquals(330, x());
        assertTrue("fruit cut", score() > score);
        // Only if every fruit cut since score was read counted 2 is the gain even, e.g. 3 fruit
        // give 6.
        assertEquals("2 per fruit", 0, (score() - score) % 2);
        // Shield: it follows the player, and the first bomb only takes it away.
        assertTrue("shield", player("shieldSlot") != -1);
        jumpAt(370);
        assertEquals(30, x());
        // The bomb took only the shield: the player stands on the left wall again.
        assertEquals(-1, player("shieldSlot"));
        // Slow.
        jumpAt(240);
        assertEquals(330, x());
        assertTrue("slow", (Boolean) actor(0, "slowed"));
        // The second bomb ends the run.
        waitFor("height 120", () -> player("state") == 0 && y() <= 120, 5000);
        hit(FIRE);
        waitFor("the fall", () -> player("state") == 1, 3000);
        waitForScreen(32, 8000);
        assertEquals(9, player("state"));
        // No frame of the run failed (a frame prints the stack of what it catches).
        String text = log.toString("UTF-8");
        // ID:101 shows the log captures output from the stage start on.
        assertTrue(text.contains("ID:101"));
        // On failure, the message is the whole log.
        assertFalse(text, text.contains("at main.GameMenu.drawFrame("));
    }

    @AfterClass
    public static void printLog() throws Exception {
        // out is null if startGame failed before the streams were saved; then there is nothing to
        // restore.
        if (out != null) {
            System.setOut(out);
            System.setErr(err);
            out.println(log.toString("UTF-8"));
        }
    }
}
