/*
 * Plays Zen mode and checks that its board uses the recoloured tiles, with no spawn points or
 * links and a single snake. It then eats a pickup for 100 points and walls the snake in to end the
 * game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class ZenModeTest
{
    @Test
    public void playsOnRecolouredTilesWithoutTubesOrLinks()
    {
        GameDriver.startToMenu();
        LevelGame game = GameDriver.startMode(4);
        MainCanvas canvas = GameDriver.canvas();
        assertSame(GameMap.recoloredSprite, game.board.tileSkin);
        assertEquals(0, game.board.spawnPoints.length);
        assertEquals(0, game.board.tileLinks.size());
        assertEquals(1, game.board.actors.size());

        GameDriver.placeAhead(GameDriver.player(), 1, 0);
        GameDriver.waitFor("the pickup eaten", () -> game.score == 100);

        GameDriver.wallIn(GameDriver.player());
        GameDriver.confirmPanel(16);
        GameDriver.waitFor("the game's end", () -> canvas.state == 18 || canvas.state == 2);
    }
}
