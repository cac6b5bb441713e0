import javax.microedition.lcdui.Canvas;

import org.microemu.app.Headless;

/**
 * Starts SnakeMidlet in MicroEmulator without a window (records in memory) and works it through
 * MainCanvas's own key handling, as a player would.
 */
public class GameDriver
{
    public static final int SOFT_LEFT = 21;
    public static final int SOFT_RIGHT = 22;

    public interface Condition
    {
        boolean holds();
    }

    public static MainCanvas canvas()
    {
        return MainCanvas.instance;
    }

    /** Starts the MIDlet and skips the intro, up to the main menu. */
    public static void startToMenu()
    {
        Headless.main(new String[] {"--usesystemclassloader", "--quiet", "--device", "motorola/device.xml", "SnakeMidlet"});
        waitFor("the intro", () -> canvas() != null && canvas().state == 7 && canvas().stateTimer > 50);
        canvas().keyPressed(Canvas.KEY_NUM5);
        waitForMenu(GameScreen.levelNames);
    }

    public static void waitFor(String what, Condition condition)
    {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds())
        {
            if (System.currentTimeMillis() > end)
            {
                throw new AssertionError("timed out waiting for " + what + " (state " + canvas().state + ")");
            }
            sleep(10);
        }
    }

    public static void sleep(long ms)
    {
        try
        {
            Thread.sleep(ms);
        }
        catch (InterruptedException e)
        {
            throw new RuntimeException(e);
        }
    }

    /** Waits until the menu is open and takes keys. */
    public static void waitForMenu(String[] menu)
    {
        waitFor("a menu", () -> canvas().state == 2 && canvas().currentMenu == menu && canvas().stateTimer >= 3000
                && !canvas().blocked && !canvas().menuPending);
    }

    public static void press(int keyCode)
    {
        canvas().keyPressed(keyCode);
    }

    public static void action(int gameAction)
    {
        press(canvas().getKeyCode(gameAction));
    }

    /** Moves the menu's selection to the entry and selects it. */
    public static void choose(String[] menu, String entry)
    {
        waitForMenu(menu);
        while (!menu[canvas().menuIndex].equals(entry))
        {
            int before = canvas().menuIndex;
            action(canvas().menuIndex < indexOf(menu, entry) ? Canvas.DOWN : Canvas.UP);
            waitFor("the selection to move", () -> canvas().menuIndex != before && canvas().stateTimer >= 3000);
        }
        action(Canvas.FIRE);
    }

    private static int indexOf(String[] menu, String entry)
    {
        for (int i = 0; i < menu.length; i++)
        {
            if (menu[i].equals(entry))
            {
                return i;
            }
        }
        throw new AssertionError("no entry " + entry);
    }

    /** Picks the mode on Play and, where it asks, the first colour; returns once play runs. */
    public static LevelGame startMode(int mode)
    {
        choose(GameScreen.levelNames, TextResources.getText(45));
        choose(MainCanvas.mainMenuItems, MainCanvas.mainMenuItems[mode]);
        if (mode != 4)
        {
            choose(MainCanvas.colorItems, MainCanvas.colorItems[0]);
        }
        waitFor("play", () -> canvas().state == 1 && canvas().game != null && !canvas().game.roundActive);
        return canvas().game;
    }
}
