package game;

import static game.GameDriver.*;
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Winning gate 1-1: a jump through the first row of fruit, then the climb to the top of the map
 * ends the run with the result screen (state 31). The score is paid as money (times
 * actionDone + 1), the gate gets its stars against its thresholds (and the star total), gate 1-2
 * opens and the LittleGate store holds it. Fire goes back to the gate map, which moves the cursor
 * to gate 1-2; fire there starts stage 102, and play runs on its records.
 */
public class RunnerWinTest {

    @BeforeClass
    public static void startGame() throws Exception {
        toGateMap();
    }

    private static int money() throws Exception {
        // Money is read through getMoney, before and after the run.
        return (Integer) call("unnamed.ItemData", "getMoney", new Class<?>[0]);
    }

    @Test
    public void climbToTheTopWinsTheGateAndOpensTheNext() throws Exception {
        int money = money();
        press(FIRE);
        waitForScreen(7, 10000);
        waitFor("the wall", () -> player("state") == 0, 3000);
        // A single jump; the 20 s wait lets the climb reach the top with no more input.
        hit(FIRE);
        waitForScreen(31, 20000);
        frames(2);
        int score = getInt("main.GameMenu", "stageScore");
        assertTrue("fruit cut", score > 0);
        // E.g. a score of 40 adds 40 with actionDone 0 and 80 with actionDone 1.
        assertEquals(money + score * (getInt("main.StageManager", "actionDone") + 1), money());
        short[] bars = ((short[][][]) get("main.GameMenu", "starThresholds"))[0][0];
        short[][][] gates = (short[][][]) get("main.GameMenu", "levelStars");
        // Index [0][0] is gate 1-1. Above bars[2] gives 3 stars, above bars[1] gives 2, otherwise
        // 1. Equal to a bar counts as below it.
        assertEquals(score > bars[2] ? 3 : score > bars[1] ? 2 : 1, gates[0][0][1]);
        assertEquals("the star total the chapter menu shows", gates[0][0][1], getInt("main.GameMenu", "bestStarTotal"));
        // gates[0][1][0] is gate 1-2's unlocked flag.
        assertEquals(1, gates[0][1][0]);
        // The store: short 4 chapters, short 9 gates, then per gate short 2, unlocked, stars.
        RecordStore store = RecordStore.openRecordStore("SGRZ_LittleGate", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        // getRecord returns a copy, so the store can be closed before its bytes are read.
        store.closeRecordStore();
        // 10 bytes = the two count shorts (4) + gate 1-1's three shorts (6). The next shorts are
        // gate 1-2's 2 and its unlocked flag.
        in.skipBytes(10);
        assertEquals(2, in.readShort());
        assertEquals(1, in.readShort());
        // Fire once the panel has counted the score up.
        waitFor("the panel", () -> getInt("main.GameMenu", "phase") == 5, 8000);
        press(FIRE);
        waitForScreen(30, 5000);
        waitFor("the cursor on gate 1-2", () -> getInt("main.GameMenu", "selectedGate") == 1, 8000);
        settleGateMap();
        press(FIRE);
        waitForScreen(2, 2000);
        assertEquals(102, getInt("main.GameScreen", "stageId"));
        waitForScreen(7, 10000);
        // Stage 102's bomb hangs at x 172, y 450 (stage 101 has none there).
        short[] records = (short[]) get("main.GameScreen", "loadedData");
        boolean bomb = false;
        // Records are 11 shorts: type at 0, x at 7, y at 8. i + 10 < length keeps a whole record
        // in bounds, e.g. 22 shorts give records at 0 and 11.
        for (int i = 0; i + 10 < records.length; i += 11) {
            bomb |= records[i] == 3 && records[i + 7] == 172 && records[i + 8] == 450;
        }
        assertTrue("stage 102's records", bomb);
        int y = player("posY");
        frames(3);
        // posY drops within 3 frames, so play runs on the new stage.
        assertTrue("the climb", player("posY") < y);
    }
}
