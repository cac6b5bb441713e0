import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class OptionsMenuTest
{
    @Test
    public void theLeftSoftKeyFreezesPlayAndContinueResumesIt()
    {
        GameDriver.startToMenu();
        LevelGame game = GameDriver.startMode(4);
        MainCanvas canvas = GameDriver.canvas();
        GameDriver.press(GameDriver.SOFT_LEFT);
        GameDriver.waitForMenu(GameScreen.optionNames);
        assertEquals("Continue", canvas.currentMenu[0]);
        Snake player = GameDriver.player();
        int x = player.tileX;
        int y = player.tileY;
        GameDriver.sleep(600);
        assertEquals("frozen under the menu", x + "," + y, player.tileX + "," + player.tileY);

        // an entry works from here as from the main menu, and back returns to the options menu
        GameDriver.choose(GameScreen.optionNames, "Help");
        GameDriver.choose(MainCanvas.difficultyItems, "Controls");
        GameDriver.waitFor("the help text", () -> canvas.state == 11 && canvas.stateTimer >= 2000 && !canvas.blocked);
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.waitForMenu(MainCanvas.difficultyItems);
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.waitForMenu(GameScreen.optionNames);

        GameDriver.choose(GameScreen.optionNames, "Continue");
        GameDriver.waitFor("play to go on", () -> canvas.state == 1 && (player.tileX != x || player.tileY != y));
        assertEquals(game, canvas.game);
    }
}
