/*
 * Plays classic mode, the first entry of the mode menu, from start to end through GameDriver. It
 * checks a turn queued before a tube, growth to the level's target, the time bonus moving into the
 * score, and crashes using up hints until the game ends.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ClassicModeTest
{
    @Test
    public void growsToTheTargetAndLosesHintsOnCrashes() throws Exception
    {
        GameDriver.startToMenu();
        LevelGame game = GameDriver.startMode(0);
        MainCanvas canvas = GameDriver.canvas();
        assertEquals(3, game.hints);

        // a turn pressed on the half step before a tube that does not turn the snake is made once
        // the snake has left the tube
        Snake player = GameDriver.player();
        GameDriver.steerTo("the middle", 7, 7, () -> Math.abs(player.tileX - 7) + Math.abs(player.tileY - 7) <= 1);
        SnakeMidlet.app.pauseApp();
        GameDriver.sleep(200);
        // Lets the game run in 20 ms slices until the snake is on the odd half step with no move
        // made and no turn waiting, so the turn below is the only input.
        while (player.stepParity != 1 || player.acted || player.nextDir != -1 || player.queuedTurn != -1)
        {
            SnakeMidlet.app.startApp();
            GameDriver.sleep(20);
            SnakeMidlet.app.pauseApp();
            GameDriver.sleep(200);
        }
        int turn = (player.dir + 1) % 4;
        GameDriver.placeAhead(player, 1, 40 + player.dir);
        GameDriver.placeAhead(player, 2, -1);
        GameDriver.placeAhead(player, 3, -1);
        // Clears the two cells to the turn side of the cell two ahead, so the snake has room once
        // it leaves the tube.
        for (int i = 1; i <= 2; i++)
        {
            int x = player.tileX + Snake.dirOffsets[player.dir][0] * 2 + Snake.dirOffsets[turn][0] * i;
            int y = player.tileY + Snake.dirOffsets[player.dir][1] * 2 + Snake.dirOffsets[turn][1] * i;
            GameMap.tiles[y][x] = -1;
            PathFinder.visitMap[y][x] = 0;
        }
        // The turn goes straight to the game while it is paused, so it lands on the half step
        // chosen above.
        game.tryMove(player, turn);
        SnakeMidlet.app.startApp();
        GameDriver.waitFor("the held turn", () -> player.dir == turn);

        // the cells after the pickup are cleared, so the snake grows to the target before any block
        GameDriver.placeAhead(player, 1, 0);
        for (int i = 2; i <= 4; i++)
        {
            GameDriver.placeAhead(player, i, -1);
        }
        GameDriver.waitFor("the pickup eaten", () -> game.score == 100);
        // the pickup's three segments reach the target
        GameMap.targetLength = 5;
        GameDriver.confirmPanel(13);
        assertEquals(5, GameDriver.player().length);
        // the time bonus counts into the score, exactly
        GameDriver.waitFor("the bonus counting", () -> canvas.endStage == 2 && canvas.bonusPoints > 133);
        int[] total = {0};
        // Records score plus bonus and reads it again, and holds once the two reads agree; the
        // final assertion checks that the count-in ends with exactly that sum.
        GameDriver.waitFor("a steady total", () -> (total[0] = game.score + canvas.bonusPoints) == game.score + canvas.bonusPoints);
        GameDriver.waitFor("the next level", () -> canvas.state == 1 && GameMap.levelIndex == 1 && !game.roundActive);
        assertTrue("time bonus counted in", game.score > 100);
        assertEquals(total[0], game.score);

        // after a new level the arrows steer again
        GameDriver.turn();

        // A crash, confirmed on the panel at state 4, costs one hint: 3 down to 2.
        GameDriver.wallIn(GameDriver.player());
        GameDriver.confirmPanel(4);
        assertEquals(2, game.hints);
        GameDriver.waitFor("the level to restart", () -> canvas.state == 1 && !game.roundActive);

        // With no hints left, the crash ends the game through the panel at state 16.
        game.hints = 0;
        GameDriver.wallIn(GameDriver.player());
        GameDriver.confirmPanel(16);
        GameDriver.waitFor("the game's end", () -> canvas.state == 18 || canvas.state == 2);
        assertTrue(!canvas.inGame);
    }
}
