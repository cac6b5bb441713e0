/*
 * Starts the game to its main menu, and checks loading, the menu items, the soft-key marks and
 * that DOWN moves the selection.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class StartupTest
{
    @Test
    public void startsThroughLogoAndIntroToTheMainMenu()
    {
        GameDriver.startToMenu();
        MainCanvas canvas = GameDriver.canvas();
        assertTrue(MainCanvas.resourcesLoaded);
        assertArrayEquals(new String[] {"Play", "Tutorial", "Settings", "High scores", "Help", "About", "Exit"}, canvas.currentMenu);
        // the soft-key marks: select on the left; no back from the main menu
        assertTrue(canvas.leftArrowVisible && !canvas.rightArrowVisible);
        // One DOWN takes the selection to index 1.
        GameDriver.action(Canvas.DOWN);
        GameDriver.waitFor("the selection to move", () -> canvas.menuIndex == 1);
    }
}
