/*
 * Writes a saved-gate record while the game waits at its music prompt, before the right soft key
 * starts the startup load, so that load reads it; it then checks the unlock flag and star count
 * the load put into GameMenu.levelStars.
 */
package game;

import static game.GameDriver.*;
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Startup loading reads the saved gate records (SGRZ_LittleGate) and ends on the main menu. */
public class LoadingTest {

    @Test
    public void loadingReadsTheSavedGatesAndEndsOnTheMainMenu() throws Exception {
        start();
        waitForScreen(8, 8000);
        // A record as the game writes it: gate 2 of chapter 1 unlocked with 2 stars.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Layout: a chapter count, then per chapter a gate count, then per gate a value count of 2
        // followed by the unlock flag and the stars, so 4 × 9 gates.
        out.writeShort(4);
        for (int chapter = 0; chapter < 4; chapter++) {
            out.writeShort(9);
            for (int gate = 0; gate < 9; gate++) {
                out.writeShort(2);
                out.writeShort(chapter == 0 && gate < 2 ? 1 : 0);
                out.writeShort(chapter == 0 && gate == 1 ? 2 : 0);
            }
        }
        RecordStore store = RecordStore.openRecordStore("SGRZ_LittleGate", true);
        store.addRecord(bytes.toByteArray(), 0, bytes.size());
        store.closeRecordStore();

        frames(3);
        press(RIGHT_SOFT);
        waitForScreen(6, 3000);
        waitForScreen(5, 10000);
        short[][][] stars = (short[][][]) get("main.GameMenu", "levelStars");
        assertEquals(1, stars[0][1][0]);
        assertEquals(2, stars[0][1][1]);
        assertEquals(0, stars[0][2][0]);
    }
}
