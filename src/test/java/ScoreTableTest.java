/*
 * Tests the score tables in MainCanvas.scoreTable, ten name and score pairs per mode, and the
 * record store behind them. It covers where addScore inserts, what isHighScore accepts, and how
 * loadScores keeps the table in memory when the store is damaged or cannot be written. fill writes
 * straight into the shared table, so each test uses its own mode.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;

import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;

public class ScoreTableTest
{
    @BeforeClass
    public static void start()
    {
        GameDriver.startToMenu();
    }

    private static void fill(int mode, int[] scores)
    {
        for (int i = 0; i < 10; i++)
        {
            // Slot 2i holds a name and slot 2i+1 its score, best first.
            MainCanvas.scoreTable[mode][i * 2] = "n" + i;
            MainCanvas.scoreTable[mode][i * 2 + 1] = new Integer(scores[i]);
        }
    }

    @Test
    public void aScoreGoesBeforeTheFirstLowerAndTheLastDropsOut()
    {
        fill(1, new int[] {90, 80, 70, 60, 50, 40, 30, 20, 10, 5});
        MainCanvas.addScore(1, "new", 45);
        // 45 lands in pair 5, before 40, so 40 moves to slot 13 and 5 falls off the end, leaving
        // 10 in the last score slot.
        assertEquals("new", MainCanvas.scoreTable[1][10]);
        assertEquals(new Integer(45), MainCanvas.scoreTable[1][11]);
        assertEquals(new Integer(40), MainCanvas.scoreTable[1][13]);
        assertEquals(new Integer(10), MainCanvas.scoreTable[1][19]);
        // an equal score goes after the one already there
        MainCanvas.addScore(1, "tie", 90);
        assertEquals("n0", MainCanvas.scoreTable[1][0]);
        assertEquals("tie", MainCanvas.scoreTable[1][2]);
    }

    @Test
    public void onlyAScoreAboveOneInTheTableCounts()
    {
        fill(3, new int[] {90, 80, 70, 60, 50, 40, 30, 20, 10, 0});
        // 0 only equals the lowest score, so it does not count, and addScore leaves n9 in place.
        assertFalse(MainCanvas.isHighScore(3, 0));
        MainCanvas.addScore(3, "zero", 0);
        assertEquals("n9", MainCanvas.scoreTable[3][18]);
        fill(3, new int[] {90, 80, 70, 60, 50, 40, 30, 20, 10, 10});
        assertFalse("equal does not qualify", MainCanvas.isHighScore(3, 10));
        assertTrue(MainCanvas.isHighScore(3, 11));
    }

    @Test
    public void aDamagedRecordStoreIsRebuiltFromMemory() throws Exception
    {
        fill(0, new int[] {9, 8, 7, 6, 5, 4, 3, 2, 1, 0});
        MainCanvas.saveScores();
        javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore("scores", false);
        // Record 3 is overwritten with a single byte, so the saved data no longer reads back.
        store.setRecord(3, new byte[] {1}, 0, 1);
        store.closeRecordStore();
        MainCanvas.loadScores();
        // The table in memory keeps its values and the sound flag is on.
        assertEquals(new Integer(9), MainCanvas.scoreTable[0][1]);
        assertTrue(MainCanvas.soundOn);
    }

    @Test
    public void aStoreThatCannotBeWrittenLeavesTheTableInMemory() throws Exception
    {
        fill(2, new int[] {9, 8, 7, 6, 5, 4, 3, 2, 1, 0});
        MicroEmulator emulator = MIDletBridge.getMicroEmulator();
        // a record store manager that can create no store
        RecordStoreManager full = (RecordStoreManager) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {RecordStoreManager.class}, (proxy, method, args) -> {
            throw method.getName().equals("openRecordStore") && !((Boolean) args[1]).booleanValue() ? new RecordStoreNotFoundException() : new RecordStoreException("full");
        });
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {MicroEmulator.class}, (proxy, method, args) -> {
            // Only the record store manager is swapped; every other call goes to the real
            // emulator.
            return method.getName().equals("getRecordStoreManager") ? full : method.invoke(emulator, args);
        }));
        try
        {
            MainCanvas.loadScores();
        }
        finally
        {
            // The real emulator is put back even if loadScores throws, so later tests use a
            // working store.
            MIDletBridge.setMicroEmulator(emulator);
        }
        assertEquals(new Integer(9), MainCanvas.scoreTable[2][1]);
    }
}
