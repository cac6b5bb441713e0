/*
 * Plays the countdown mode, index 3. The clock runs down from its first minute and the snake grows
 * while steered. A pickup shortens or delays it, and a forced time-out ends the level and resets
 * the limit to 30000.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CountdownModeTest
{
    @Test
    public void theSnakeGrowsWithTheClockAndTimeOutEndsTheLevel()
    {
        GameDriver.startToMenu();
        LevelGame game = GameDriver.startMode(3);
        MainCanvas canvas = GameDriver.canvas();
        GameDriver.waitWhileSteering("the clock to run", () -> game.minutes == 1 && game.seconds < 58);

        // three more segments every third second; a pickup takes segments off
        GameDriver.waitWhileSteering("growth", () -> GameDriver.player().length >= 5);
        Snake player = GameDriver.player();
        GameDriver.placeAhead(player, 1, 0);
        GameDriver.waitFor("segments taken off", () -> player.delay > 0 || player.length < 5);
        assertTrue(game.score >= 100);

        // Zeroing the limit brings the time-out without waiting for the clock to run down.
        game.timeLimit = 0;
        GameDriver.confirmPanel(13);
        GameDriver.waitFor("the next level", () -> canvas.state == 1 && GameMap.levelIndex == 1 && !game.roundActive);
        assertEquals(30000, game.timeLimit);
    }
}
