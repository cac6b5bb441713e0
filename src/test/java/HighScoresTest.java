/*
 * Opens each of the five modes' score tables from the High scores menu, checks the chosen mode and
 * the table's size, scrolls one line and goes back.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class HighScoresTest
{
    @Test
    public void eachModeOpensItsTableOfTen()
    {
        GameDriver.startToMenu();
        MainCanvas canvas = GameDriver.canvas();
        // Puts a score into mode 2's first entry before the tables are opened.
        MainCanvas.scoreTable[2][1] = new Integer(700);
        GameDriver.choose(GameScreen.mainMenuItems, "High scores");
        for (int mode = 0; mode < 5; mode++)
        {
            GameDriver.choose(MainCanvas.scoreModeItems, MainCanvas.scoreModeItems[mode]);
            GameDriver.waitFor("the table", () -> canvas.state == 9 && canvas.stateTimer >= 2000 && !canvas.blocked);
            assertEquals(mode, canvas.scoreMode);
            // Twenty slots: ten name and score pairs, name first, the layout NameEntryTest reads
            // them by.
            assertEquals(20, MainCanvas.scoreTable[mode].length);
            GameDriver.action(Canvas.DOWN);
            GameDriver.waitFor("scrolled", () -> canvas.itemOffset == 1);
            GameDriver.press(GameDriver.SOFT_RIGHT);
        }
        GameDriver.waitForMenu(MainCanvas.scoreModeItems);
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.waitForMenu(GameScreen.mainMenuItems);
    }
}
