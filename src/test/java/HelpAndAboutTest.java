/*
 * Opens the three help topics and the About text from the main menu, scrolls each one line down
 * and back up, and leaves with the right soft key, checking that each return lands on the right
 * menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class HelpAndAboutTest
{
    private static MainCanvas canvas;

    /** The text of state is open: it scrolls down and up again, and back leaves it. */
    private static void scrollAndLeave(int state, String[] text)
    {
        GameDriver.waitFor("the text", () -> canvas.state == state && canvas.stateTimer >= 2000 && !canvas.blocked && canvas.currentItems == text);
        // The text must be longer than the panel shows, or the down press would have nothing to
        // scroll.
        assertTrue("longer than the panel", text.length > canvas.visibleCount);
        GameDriver.action(Canvas.DOWN);
        GameDriver.waitFor("scrolled down", () -> canvas.itemOffset == 1 && canvas.stateTimer >= 9000);
        GameDriver.action(Canvas.UP);
        GameDriver.waitFor("scrolled up", () -> canvas.itemOffset == 0 && canvas.stateTimer >= 9000);
        GameDriver.press(GameDriver.SOFT_RIGHT);
    }

    @Test
    public void helpTopicsAndAboutScrollAndGoBack()
    {
        GameDriver.startToMenu();
        canvas = GameDriver.canvas();
        GameDriver.choose(GameScreen.mainMenuItems, "Help");
        for (int topic = 0; topic < 3; topic++)
        {
            GameDriver.choose(MainCanvas.helpTopicItems, MainCanvas.helpTopicItems[topic]);
            scrollAndLeave(11, MainCanvas.helpTexts[topic]);
            // helpIndex must follow the chosen topic, 0 to 2 in menu order.
            assertEquals(topic, canvas.helpIndex);
        }
        GameDriver.waitForMenu(MainCanvas.helpTopicItems);
        // Back from the topics menu returns to the main menu, where About is chosen next.
        GameDriver.press(GameDriver.SOFT_RIGHT);

        GameDriver.choose(GameScreen.mainMenuItems, "About");
        scrollAndLeave(12, MainCanvas.aboutTexts);
        GameDriver.waitForMenu(GameScreen.mainMenuItems);
    }
}
