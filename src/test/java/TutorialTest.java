/*
 * Plays the tutorial through its six practice steps, each ended by a text screen that FIRE
 * dismisses. It also checks a scroll glide and the ? pickup, and that practice ends at the menu
 * with no score form and no time bonus.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.junit.Test;

public class TutorialTest
{
    /**
     * Static so the wait conditions in text can read it.
     */
    private static MainCanvas canvas;

    /** Waits for practice text step, then goes on to play. */
    private static void text(int step)
    {
        // Waits until this step's text has been shown for at least 2000 ms and the canvas is not
        // blocked, then presses FIRE.
        GameDriver.waitFor("practice text " + step, () -> canvas.state == 17 && canvas.practiceStep == step && canvas.stateTimer >= 2000 && !canvas.blocked);
        GameDriver.action(Canvas.FIRE);
        // Step 5 is the last text, so no play follows it.
        if (step < 5)
        {
            GameDriver.waitFor("play", () -> canvas.state == 1 && canvas.practiceStep == step + 1);
        }
    }

    @Test
    public void playsThroughTheSixPracticeSteps() throws Exception
    {
        GameDriver.startToMenu();
        canvas = GameDriver.canvas();
        GameDriver.choose(GameScreen.mainMenuItems, "Tutorial");
        text(0);
        assertTrue(canvas.practiceMode);

        // step 1: all four arrows
        int[] arrows = {Canvas.UP, Canvas.LEFT, Canvas.DOWN, Canvas.RIGHT};
        for (int i = 0; i < arrows.length; i++)
        {
            GameDriver.waitFor("no turn pending", () -> GameDriver.player().phase == -1);
            GameDriver.action(arrows[i]);
            // Gives each turn time to be taken before the next arrow.
            GameDriver.sleep(250);
        }
        text(1);

        // step 2: a pickup eaten
        GameDriver.placeAhead(GameDriver.player(), 1, 0);
        text(2);

        // step 3: the tail leaves a link; step 4: a redirect tube passed
        GameDriver.steerTo("a link passed", 4, 1, () -> canvas.state == 17);
        // the view's glide to a link's far end stops on its target
        SnakeMidlet.app.pauseApp();
        GameDriver.sleep(200);
        GameMap board = canvas.game.board;
        // While paused, the scroll is set and stepped directly; clamping is off so 160,32 is not
        // limited, and it is turned back on before resuming.
        board.clampScroll = false;
        board.dragging = false;
        board.setScroll(0, 0);
        board.startGlide(160, 32, 4);
        for (int i = 0; i < 4; i++)
        {
            // Four updates for a glide started with 4 must land exactly on the target.
            board.updateGlide();
        }
        assertEquals("160,32", board.scrollX + "," + board.scrollY);
        board.clampScroll = true;
        SnakeMidlet.app.startApp();
        text(3);
        GameDriver.steerTo("a tube passed", 7, 1, () -> canvas.state == 17);
        text(4);

        // step 5: the "?" pickup, then four seconds
        LevelGame game = canvas.game;
        // board is checked for null before its spawn point is read.
        GameDriver.waitFor("the ? pickup eaten and four seconds", () -> game.board != null && GameDriver.steerUntil(game.board.spawnX, game.board.spawnY, () -> canvas.state == 17));
        assertTrue("the ? pickup gave its outcome", game.pressTime != 0);
        text(5);

        GameDriver.waitFor("the finishing screen", () -> canvas.state == 15);
        GameDriver.waitFor("the menu", () -> canvas.state == 2);
        assertNotSame(MainCanvas.scoreForm, Display.getDisplay(SnakeMidlet.app).getCurrent());
        // practice is not raised by the time bonus
        assertEquals(0, game.score);
    }
}
