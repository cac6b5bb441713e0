/*
 * Turns sound off and on through the Settings menu, and checks the menu label, the flag, the
 * music, and that the choice is saved with the scores.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SettingsTest
{
    private static void setSound(String value)
    {
        // Settings item 0 is the sound entry; choosing it opens the sound choices, and choosing
        // one returns to Settings.
        GameDriver.choose(MainCanvas.settingsMenu, MainCanvas.settingsMenu[0]);
        GameDriver.choose(MainCanvas.soundMenuItems, value);
        GameDriver.waitForMenu(MainCanvas.settingsMenu);
    }

    @Test
    public void soundTurnsOffAndOnAndIsKept()
    {
        GameDriver.startToMenu();
        GameDriver.choose(GameScreen.mainMenuItems, "Settings");
        GameDriver.waitForMenu(MainCanvas.settingsMenu);
        assertEquals("Sound: On", MainCanvas.settingsMenu[0]);

        setSound("Off");
        assertEquals("Sound: Off", MainCanvas.settingsMenu[0]);
        assertFalse(MainCanvas.soundOn);
        assertNull("the music stopped", GameScreen.currentPlayer);
        // kept with the scores for the next start
        MainCanvas.saveScores();
        MainCanvas.soundOn = true;
        // The saved false comes back over the true set in memory.
        MainCanvas.loadScores();
        assertFalse(MainCanvas.soundOn);

        // Set to -1 first, so track 0 afterwards shows that turning sound on started the theme.
        GameScreen.currentTrack = -1;
        setSound("On");
        assertEquals("Sound: On", MainCanvas.settingsMenu[0]);
        assertTrue(MainCanvas.soundOn);
        assertEquals("the theme started again", 0, GameScreen.currentTrack);

        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.waitForMenu(GameScreen.mainMenuItems);
    }
}
