/*
 * Plays the duel mode, index 1, where a second snake is the board's second actor. A frame painted
 * while that snake blocks must still draw it, its crash moves play to the next level, and the
 * player's crash ends the game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class DuelModeTest
{
    @Test
    public void theOtherSnakesCrashWinsTheLevelAndTheOwnEndsTheGame() throws Exception
    {
        GameDriver.startToMenu();
        LevelGame game = GameDriver.startMode(1);
        MainCanvas canvas = GameDriver.canvas();
        assertEquals(2, game.board.actors.size());
        Snake other = (Snake) game.board.actors.elementAt(1);
        assertTrue("steered by PathFinder", other.active && other != game.board.player);

        // in the frame the other snake blocks, both snakes are drawn
        SnakeMidlet.app.pauseApp();
        GameDriver.sleep(200);
        Snake.stalled = true;
        Snake.blockingSnake = other;
        other.acted = true;
        game.board.paintGame(Image.createImage(176, 220).getGraphics(), null, false);
        Snake.blockingSnake = null;
        // acted is set before painting and found false after, which shows the paint reached the
        // other snake.
        assertFalse("the other snake drawn", other.acted);
        SnakeMidlet.app.startApp();

        int x = other.tileX;
        int y = other.tileY;
        GameDriver.waitWhileSteering("the other snake to move", () -> other.tileX != x || other.tileY != y);

        GameDriver.wallIn(other);
        GameDriver.waitWhileSteering("the other snake's crash", () -> other.blocked);
        GameDriver.confirmPanel(13);
        GameDriver.waitFor("the next level", () -> canvas.state == 1 && GameMap.levelIndex == 1 && !game.roundActive);

        GameDriver.wallIn(GameDriver.player());
        GameDriver.confirmPanel(16);
        GameDriver.waitFor("the game's end", () -> canvas.state == 18 || canvas.state == 2);
    }
}
