/*
 * Drives a real game through pauseApp and startApp, first in the countdown and then in play. It
 * checks the state saved and restored, that the snake and clock stand still while paused, and that
 * the splash and music come back afterwards.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseResumeTest
{
    @Test
    public void pausingFreezesPlayAndResumingRestoresIt() throws Exception
    {
        GameDriver.startToMenu();
        LevelGame game = GameDriver.startCountdown(3);
        MainCanvas canvas = GameDriver.canvas();
        Snake player = GameDriver.player();

        // a pause in the countdown: it goes on from where it stopped
        SnakeMidlet.app.pauseApp();
        GameDriver.sleep(4500);
        SnakeMidlet.app.startApp();
        // After 4.5 seconds paused the round is still active, so the countdown did not advance
        // during the pause.
        assertTrue(game.roundActive);
        GameDriver.waitFor("the countdown's end", () -> !game.roundActive);

        SnakeMidlet.app.pauseApp();
        assertEquals(18, canvas.state);
        assertEquals(1, SnakeMidlet.savedState);
        // Clock in seconds, e.g. 2 min 5 s gives 125, compared again after the resume.
        int clock = game.minutes * 60 + game.seconds;
        // The short wait lets a step already under way finish before the position is read.
        GameDriver.sleep(150);
        int x = player.tileX;
        int y = player.tileY;
        GameDriver.sleep(3000);
        assertEquals("frozen", x + "," + y, player.tileX + "," + player.tileY);

        SnakeMidlet.app.startApp();
        assertEquals(1, canvas.state);
        assertTrue(MainCanvas.splashVisible);
        GameDriver.waitFor("play to go on", () -> player.tileX != x || player.tileY != y);
        assertTrue("the clock stood still", clock - (game.minutes * 60 + game.seconds) <= 1);
        // the music comes back after the resume delay
        GameDriver.waitFor("the resume delay", () -> !MainCanvas.splashVisible);
        assertTrue(MainCanvas.introDone);
        assertEquals(1, GameScreen.currentTrack);
        assertEquals(game, canvas.game);
    }
}
