import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ClassicModeTest
{
    @Test
    public void growsToTheTargetAndLosesHintsOnCrashes()
    {
        GameDriver.startToMenu();
        LevelGame game = GameDriver.startMode(0);
        MainCanvas canvas = GameDriver.canvas();
        assertEquals(3, game.hints);

        GameDriver.placeAhead(GameDriver.player(), 1, 0);
        GameDriver.waitFor("the pickup eaten", () -> game.score == 100);
        // the pickup's three segments reach the target
        GameMap.levelCount = 5;
        GameDriver.confirmPanel(13);
        assertEquals(5, GameDriver.player().length);
        // the time bonus counts into the score, exactly
        GameDriver.waitFor("the bonus counting", () -> canvas.endStage == 2 && canvas.bonusPoints > 133);
        int[] total = {0};
        GameDriver.waitFor("a steady total", () -> (total[0] = game.score + canvas.bonusPoints) == game.score + canvas.bonusPoints);
        GameDriver.waitFor("the next level", () -> canvas.state == 1 && GameMap.levelIndex == 1 && !game.roundActive);
        assertTrue("time bonus counted in", game.score > 100);
        assertEquals(total[0], game.score);

        // after a new level the arrows steer again
        GameDriver.turn();

        GameDriver.wallIn(GameDriver.player());
        GameDriver.confirmPanel(4);
        assertEquals(2, game.hints);
        GameDriver.waitFor("the level to restart", () -> canvas.state == 1 && !game.roundActive);

        game.hints = 0;
        GameDriver.wallIn(GameDriver.player());
        GameDriver.confirmPanel(16);
        GameDriver.waitFor("the game's end", () -> canvas.state == 18 || canvas.state == 2);
        assertTrue(!canvas.inGame);
    }
}
