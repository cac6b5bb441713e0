/*
 * Plays Zen mode to a score and to the end of the game, then enters names in the score form. An
 * empty name is refused. A name is stored with its score in that mode's table and in the record
 * store. A second high score in the same run opens the form again.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Display;

import org.junit.Test;

public class NameEntryTest
{
    private static MainCanvas canvas;

    /** Plays Zen to a pickup and a crash, up to the name form. */
    private static int playToTheForm()
    {
        LevelGame game = GameDriver.startMode(4);
        GameDriver.placeAhead(GameDriver.player(), 1, 0);
        GameDriver.waitFor("the pickup eaten", () -> game.score == 100);
        GameDriver.wallIn(GameDriver.player());
        GameDriver.confirmPanel(16);
        GameDriver.waitFor("the name form", () -> canvas.state == 18 && Display.getDisplay(SnakeMidlet.app).getCurrent() == MainCanvas.scoreForm);
        return game.score;
    }

    private static void enter(String name)
    {
        MainCanvas.nameField.setString(name);
        // Sends the form's select command straight to the canvas's command handler.
        canvas.commandAction(GameScreen.selectCommand, MainCanvas.scoreForm);
    }

    @Test
    public void aHighScoreIsEnteredUnderTheNameSavedAndShown()
    {
        GameDriver.startToMenu();
        canvas = GameDriver.canvas();
        int score = playToTheForm();
        assertEquals("the last name", "Player", MainCanvas.nameField.getString());

        // An empty name keeps the canvas in state 18.
        enter("");
        GameDriver.sleep(300);
        assertEquals(18, canvas.state);

        enter("Ann");
        GameDriver.waitFor("that mode's table", () -> canvas.state == 9 && canvas.scoreMode == 4 && "Ann".equals(MainCanvas.scoreTable[4][0]));
        assertEquals(new Integer(score), MainCanvas.scoreTable[4][1]);
        GameDriver.waitFor("the canvas shown again", () -> Display.getDisplay(SnakeMidlet.app).getCurrent() == canvas);

        // kept in the record store, once the thread that adds the score has saved it
        GameDriver.waitFor("the score saved", () -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getClass().getName().startsWith("GameScreen$")));
        // The in-memory name and table are overwritten first, so matching values afterwards prove
        // loadScores brought them back from the store.
        MainCanvas.scoreTable[4][0] = "x";
        MainCanvas.playerName = "x";
        MainCanvas.loadScores();
        assertEquals("Ann", MainCanvas.scoreTable[4][0]);
        assertEquals("Ann", MainCanvas.playerName);

        // a second high score in the same run is entered too
        GameDriver.waitFor("the table", () -> canvas.stateTimer >= 2000 && !canvas.blocked);
        GameDriver.press(GameDriver.SOFT_LEFT);
        GameDriver.waitForMenu(GameScreen.mainMenuItems);
        playToTheForm();
        enter("Bob");
        // Slot 2 is the second pair's name, so both entries are kept.
        GameDriver.waitFor("the table with both", () -> canvas.state == 9 && "Bob".equals(MainCanvas.scoreTable[4][2]));
    }
}
