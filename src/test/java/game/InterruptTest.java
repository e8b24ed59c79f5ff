package game;

import static game.GameDriver.*;
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * An interrupt stops the music, pauses the game and drops a key held down; the next key resumes
 * it; no second game thread starts. Pausing the MIDlet pauses the game too.
 */
public class InterruptTest {

    private static int gameThreads() {
        int n = 0;
        // Counts threads with GameCanvas.run anywhere on their stack, so a second game loop
        // started on resume would show as 2.
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement e : stack) {
                if (e.getClassName().equals("main.GameCanvas") && e.getMethodName().equals("run")) {
                    n++;
                }
            }
        }
        return n;
    }

    @Test
    public void hiddenCanvasPausesAndTheNextKeyResumes() throws Exception {
        toMainMenu();
        waitFor("the menu music", () -> music() == 400, 3000);
        assertEquals(1, gameThreads());

        // Down is held when the canvas is hidden, so its release never comes.
        onDisplay(() -> {
            // Press and hide run in one event-thread turn, so no frame sees the press before the
            // hide.
            invoke("keyPressed", new Class<?>[] {int.class}, DOWN);
            hide();
        });
        frames(3);
        assertTrue((Boolean) get("main.GameScreen", "paused"));
        assertEquals(0, getInt("main.GameScreen", "keyState"));
        assertNotEquals(400, music());
        // The game waits: no game frame runs while it is paused.
        int frame = getInt("main.GameMenu", "frame");
        frames(5);
        assertEquals(frame, getInt("main.GameMenu", "frame"));

        // Pausing and restarting the MIDlet must resume the game without starting a second game
        // thread.
        MIDletBridge.getMIDletAccess().pauseApp();
        MIDletBridge.getMIDletAccess().startApp();
        frames(3);
        assertFalse((Boolean) get("main.GameScreen", "paused"));
        assertEquals(1, gameThreads());

        // The first key after the interrupt is taken to restart the music; the next ones play.
        press(DOWN);
        // Still entry 1: the first key after the interrupt only restarted the music and did not
        // move the selection.
        assertEquals(1, getInt("main.GameScreen", "menuSelection"));
        waitFor("the music again", () -> music() == 400, 3000);
        press(DOWN);
        assertEquals(7, getInt("main.GameScreen", "menuSelection"));

        MIDletBridge.getMIDletAccess().pauseApp();
        // pauseApp and startApp take effect at once, with no frame in between, so the flags are
        // checked straight away.
        assertTrue((Boolean) get("main.GameScreen", "paused"));
        assertNotEquals(400, music());
        MIDletBridge.getMIDletAccess().startApp();
        assertFalse((Boolean) get("main.GameScreen", "paused"));
    }
}
