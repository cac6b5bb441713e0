/*
 * Exits from the main menu and checks that the MIDlet stopped and cleared its canvas, and that the
 * scores store was written again on the way out.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class ExitTest
{
    @Test
    public void exitStopsSavesAndClosesTheMidlet() throws Exception
    {
        GameDriver.startToMenu();
        // Deleted first so the records counted below can only come from the save on exit.
        RecordStore.deleteRecordStore("scores");
        GameDriver.choose(GameScreen.mainMenuItems, "Exit");
        GameDriver.waitFor("the MIDlet to close", () -> SnakeMidlet.app == null);
        assertEquals(false, MainCanvas.running);
        assertNull(MainCanvas.instance);
        RecordStore store = RecordStore.openRecordStore("scores", false);
        // the name and settings, then one table per mode
        assertEquals(6, store.getNumRecords());
        store.closeRecordStore();
    }
}
