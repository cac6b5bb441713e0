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
        MainCanvas.scoreTable[2][1] = new Integer(700);
        GameDriver.choose(GameScreen.levelNames, "High scores");
        for (int mode = 0; mode < 5; mode++)
        {
            GameDriver.choose(MainCanvas.playMenuItems, MainCanvas.playMenuItems[mode]);
            GameDriver.waitFor("the table", () -> canvas.state == 9 && canvas.stateTimer >= 2000 && !canvas.blocked);
            assertEquals(mode, canvas.selectedLevel);
            assertEquals(20, MainCanvas.scoreTable[mode].length);
            GameDriver.action(Canvas.DOWN);
            GameDriver.waitFor("scrolled", () -> canvas.itemOffset == 1);
            GameDriver.press(GameDriver.SOFT_RIGHT);
        }
        GameDriver.waitForMenu(MainCanvas.playMenuItems);
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.waitForMenu(GameScreen.levelNames);
    }
}
