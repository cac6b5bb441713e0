/*
 * Checks the in-game options menu. The left soft key, and select in play or in the countdown, open
 * it with play frozen. Help opened from it returns to it. Continue resumes the same game, after
 * which the arrows steer again.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class OptionsMenuTest
{
    @Test
    public void theLeftSoftKeyAndSelectFreezePlayAndContinueResumesIt()
    {
        GameDriver.startToMenu();
        LevelGame game = GameDriver.startMode(0);
        MainCanvas canvas = GameDriver.canvas();
        GameDriver.press(GameDriver.SOFT_LEFT);
        GameDriver.waitForMenu(GameScreen.inGameMenuItems);
        assertEquals("Continue", canvas.currentMenu[0]);
        Snake player = GameDriver.player();
        int x = player.tileX;
        int y = player.tileY;
        // A head position unchanged after 600 ms counts as frozen.
        GameDriver.sleep(600);
        assertEquals("frozen under the menu", x + "," + y, player.tileX + "," + player.tileY);

        // an entry works from here as from the main menu, and back returns to the options menu
        GameDriver.choose(GameScreen.inGameMenuItems, "Help");
        GameDriver.choose(MainCanvas.helpTopicItems, "Controls");
        GameDriver.waitFor("the help text", () -> canvas.state == 11 && canvas.stateTimer >= 2000 && !canvas.blocked);
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.waitForMenu(MainCanvas.helpTopicItems);
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.waitForMenu(GameScreen.inGameMenuItems);

        GameDriver.choose(GameScreen.inGameMenuItems, "Continue");
        // Moving again shows play resumed, and the same game object shows it was not restarted.
        GameDriver.waitFor("play to go on", () -> canvas.state == 1 && (player.tileX != x || player.tileY != y));
        assertEquals(game, canvas.game);

        // select in play opens the same menu, and after Continue the arrows steer
        GameDriver.action(Canvas.FIRE);
        GameDriver.choose(GameScreen.inGameMenuItems, "Continue");
        GameDriver.waitFor("play", () -> canvas.state == 1);
        // turn waits for the heading to change, so it fails if the arrows no longer steer.
        GameDriver.turn();

        // so does select in the countdown, which then goes on
        GameDriver.wallIn(GameDriver.player());
        // Select on the crash panel restarts the level with a countdown, where select is tried
        // next.
        GameDriver.confirmPanel(4);
        GameDriver.waitFor("the countdown", () -> canvas.state == 1 && game.roundActive && !canvas.blocked);
        GameDriver.action(Canvas.FIRE);
        GameDriver.choose(GameScreen.inGameMenuItems, "Continue");
        // The countdown must still finish after the menu closes.
        GameDriver.waitFor("the countdown's end", () -> canvas.state == 1 && !game.roundActive);
        GameDriver.turn();
    }
}
