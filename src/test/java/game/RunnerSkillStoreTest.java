package game;

import static game.GameDriver.*;
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Skill store (state 34, right soft key in play): up/down choose the skill, right/left the count
 * to buy (888 and 999 gold a use, only as far as the money goes), fire pays, adds the uses and
 * saves slot 0 (money in HEROLV_Moaney0, uses in SGRZ_Skill0); the right soft key goes back to
 * play. A first run has no gold, so nothing can be chosen; the test then buys the 18888 gold pack
 * in the shop with the billing stand-in answering paid (BackgroundRenderer.answerPaid).
 */
public class RunnerSkillStoreTest {

    @BeforeClass
    public static void startGame() throws Exception {
        toPlay();
    }

    private static int uses(int skill) throws Exception {
        return (Integer) call("unnamed.SkillStore", "getUses", new Class<?>[] {int.class}, skill);
    }

    private static int money() {
        return getInt("unnamed.ItemData", "money");
    }

    private static int[] pending() {
        return (int[]) get("main.GameMenu", "pendingDeltas");
    }

    private static DataInputStream record(String name) throws Exception {
        // With false, a missing store throws, so reading record 1 proves the save happened.
        RecordStore store = RecordStore.openRecordStore(name, false);
        byte[] data = store.getRecord(1);
        store.closeRecordStore();
        return new DataInputStream(new ByteArrayInputStream(data));
    }

    @Test
    public void buysUsesWithGoldAndSaves() throws Exception {
        assertEquals(0, money());
        press(RIGHT_SOFT);
        waitForScreen(34, 2000);
        press(RIGHT);
        // With 0 gold no count can be bought, so right leaves the count at 0.
        assertEquals("no gold, no count", 0, pending()[0]);
        press(RIGHT_SOFT);
        waitForScreen(7, 2000);
        // Gold from the shop (second item), paid.
        set("main.BackgroundRenderer", "answerPaid", true);
        press(LEFT_SOFT);
        waitForScreen(33, 2000);
        // Second shop row: the 18888 gold pack.
        press(DOWN);
        press(FIRE);
        assertEquals(18888, money());
        press(RIGHT_SOFT);
        waitForScreen(7, 2000);
        // Two uses of the dash and one of the shield.
        press(RIGHT_SOFT);
        waitForScreen(34, 2000);
        // Dash: 2 presses right give 2. Down to the shield: right, right, left give 1, so pending
        // is {2, 1}.
        press(RIGHT);
        press(RIGHT);
        press(DOWN);
        press(RIGHT);
        press(RIGHT);
        press(LEFT);
        assertEquals(1, getInt("main.GameMenu", "lastMenuPick"));
        assertArrayEquals(new int[] {2, 1}, pending());
        // The uses change only when fire pays.
        assertEquals(5, uses(0));
        press(FIRE);
        assertEquals(7, uses(0));
        assertEquals(6, uses(1));
        // 18888 - 2 * 888 - 999 = 16113.
        assertEquals(18888 - 2 * 888 - 999, money());
        assertArrayEquals(new int[] {0, 0}, pending());
        // Saved: the money record and the skill record (table rows, then the uses).
        DataInputStream in = record("HEROLV_Moaney0");
        // The first int is skipped; the second is the money.
        in.readInt();
        assertEquals(18888 - 2 * 888 - 999, in.readInt());
        in = record("SGRZ_Skill0");
        // Each table row is an int count followed by that many ints, 4 bytes each.
        for (int rows = in.readInt(); rows > 0; rows--) {
            in.skipBytes(4 * in.readInt());
        }
        // A 2 comes ahead of the two use counts, dash then shield.
        assertEquals(2, in.readInt());
        assertEquals(7, in.readInt());
        assertEquals(6, in.readInt());
        press(RIGHT_SOFT);
        waitForScreen(7, 2000);
    }
}
