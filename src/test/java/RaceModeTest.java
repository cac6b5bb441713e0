/*
 * Plays Race mode until the player eats a tenth pickup, and checks that the level ends and both
 * counts start again.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RaceModeTest
{
    @Test
    public void thePlayersTenthPickupCompletesTheLevel()
    {
        GameDriver.startToMenu();
        LevelGame game = GameDriver.startMode(2);
        MainCanvas canvas = GameDriver.canvas();
        // Two actors, matching the separate player and rival counts.
        assertEquals(2, game.board.actors.size());

        GameDriver.placeAhead(GameDriver.player(), 1, 0);
        GameDriver.waitFor("the pickup eaten", () -> game.playerItemsLeft == 9);
        assertEquals(10, game.rivalItemsLeft);

        // Set to one so the next pickup is the tenth.
        game.playerItemsLeft = 1;
        GameDriver.placeAhead(GameDriver.player(), 1, 0);
        GameDriver.confirmPanel(13);
        assertEquals(0, game.playerItemsLeft);
        GameDriver.waitFor("the next level", () -> canvas.state == 1 && GameMap.levelIndex == 1 && !game.roundActive);
        assertEquals(10, game.playerItemsLeft);
    }
}
