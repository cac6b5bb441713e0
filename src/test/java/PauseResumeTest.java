import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseResumeTest
{
    @Test
    public void pausingFreezesPlayAndResumingRestoresIt() throws Exception
    {
        GameDriver.startToMenu();
        LevelGame game = GameDriver.startMode(4);
        MainCanvas canvas = GameDriver.canvas();
        Snake player = GameDriver.player();

        SnakeMidlet.app.pauseApp();
        assertEquals(18, canvas.state);
        assertEquals(1, SnakeMidlet.savedState);
        GameDriver.sleep(150);
        int x = player.tileX;
        int y = player.tileY;
        GameDriver.sleep(600);
        assertEquals("frozen", x + "," + y, player.tileX + "," + player.tileY);

        SnakeMidlet.app.startApp();
        assertEquals(1, canvas.state);
        assertTrue(MainCanvas.splashVisible);
        GameDriver.waitFor("play to go on", () -> player.tileX != x || player.tileY != y);
        // the music comes back after the resume delay
        GameDriver.waitFor("the resume delay", () -> !MainCanvas.splashVisible);
        assertTrue(MainCanvas.introDone);
        assertEquals(1, GameScreen.currentTrack);
        assertEquals(game, canvas.game);
    }
}
