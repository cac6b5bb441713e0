/*
 * Connects the MIDlet lifecycle to the game's static state. The first startApp loads text and
 * packed resources and shows a new MainCanvas; app doubles as the marker that this first start has
 * happened. pauseApp saves the canvas state and parks the canvas in a holding state. A later
 * startApp restores the saved state and sets restart, resume, hint and redraw flags according to
 * it. destroyApp calls releaseResources, which halts play and saves scores before dropping the
 * static references.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class SnakeMidlet extends MIDlet
{
    public static SnakeMidlet app = null;
    public static int savedState = 0;
    public static boolean paused = false;
    public static boolean resourcesLoaded = false;
    public static boolean stateChanged = false;

    public void destroyApp(boolean unconditional)
        throws MIDletStateChangeException
    {
        releaseResources();
    }

    /**
     * Clears the running flag, stops the music and saves scores first, while the objects they need
     * still exist. It then nulls the statics so the garbage collector can reclaim them. Clearing
     * app makes a later startApp take the first-start path again, and any exception silently ends
     * the remaining releases.
     */
    public static final void releaseResources()
    {
        try
        {
            MainCanvas.running = false;
            GameScreen.stopTrack();
            MainCanvas.saveScores();
            System.out.println("Releasing static resources");
            LevelGame.counterImages = null;
            LevelGame.blankImage = null;
            LevelGame.background = null;
            LevelGame.glyphs = null;
            MainCanvas.backBuffer = null;
            MainCanvas.borderSprite = null;
            MainCanvas.cursorSprite = null;
            MainCanvas.backgroundSprite = null;
            MainCanvas.macroSprite = null;
            MainCanvas.snakeLogo = null;
            MainCanvas.macroIcon = null;
            MainCanvas.numbers123 = null;
            MainCanvas.pillIcons = null;
            MainCanvas.tooltipSprite = null;
            MainCanvas.goSprite = null;
            MainCanvas.menuArrow = null;
            MainCanvas.baseLogo = null;
            MainCanvas.clockSprite = null;
            MainCanvas.instance = null;
            MainCanvas.bufferGraphics = null;
            MainCanvas.scoreForm = null;
            MainCanvas.nameField = null;
            MainCanvas.helpTexts = null;
            MainCanvas.aboutTexts = null;
            MainCanvas.scoreTable = null;
            app = null;
            ResourceLoader.cache = null;
            ResourceLoader.pakData = null;
            ResourceTable.lastImagePath = null;
            TextResources.instance = null;
            TextResources.texts = null;
            GameMap.floorSprite = null;
            GameMap.blockSprite = null;
            GameMap.skinSprite = null;
            GameMap.recoloredSprite = null;
            GameMap.hitSprite = null;
            GameMap.cacheImage = null;
            GameMap.cacheGraphics = null;
            Snake.spriteCache = null;
            Snake.blockingSnake = null;
            System.gc();
        }
        catch (Exception e)
        {
        }
    }

    public void pauseApp()
    {
        // The state is saved so that startApp can restore it; the canvas then holds in state 18.
        savedState = MainCanvas.instance.state;
        MainCanvas.instance.state = 18;
        // A pause in play is recorded as a menu in play records it, so the countdown and the
        // clocks stand still while paused.
        if (savedState == 1 && MainCanvas.instance.waitStart == 0L) MainCanvas.instance.waitStart = System.currentTimeMillis();
    }

    public void startApp()
        throws MIDletStateChangeException
    {
        if (app == null)
        {
            app = this;
            try
            {
                // Loading failures are ignored, so the canvas is shown even without its text or
                // pack data.
                TextResources.load("/lang.dat");
                ResourceLoader.load("/game.pak");
            }
            catch (Exception e)
            {
            }
            Display.getDisplay(this).setCurrent(new MainCanvas(this));
            
        }
        else
        {
            MainCanvas.instance.state = savedState;
            int state = MainCanvas.instance.state;
            MainCanvas.inputEnabled = true;
            // Two cases ask for a pending restart: state 14, and states 13, 15 and 16 while the
            // game still has something remaining. States 1 and 4, and those three states once
            // nothing remains, instead ask the game to restart and resume, but only when a game
            // exists.
            if ((state == 14) || (((state == 15) || (state == 16) || (state == 13)) && (MainCanvas.instance.game != null) && (MainCanvas.instance.game.remaining() > 0)))
            {
                MainCanvas.pendingRestart = true;
                MainCanvas.inputEnabled = true;
            }
            else if (((state == 1) || (state == 4)
                   || (((state == 15) || (state == 16) || (state == 13)) && (MainCanvas.instance.game != null) && (MainCanvas.instance.game.remaining() == 0)))
                   && (MainCanvas.instance.game != null))
            {
                MainCanvas.restartGame = true;
                MainCanvas.instance.resumeRequested = true;
            }
            // Hints are turned on when resuming into state 1 of a running game whose player flag
            // is false.
            if ((MainCanvas.instance != null) && (MainCanvas.instance.game != null) && (MainCanvas.instance.inGame) && (MainCanvas.instance.state == 1) && (!MainCanvas.instance.game.player))
            {
                MainCanvas.showHints = true;
            }
            if ((MainCanvas.instance.state == 1) && (MainCanvas.instance.game.player))
            {
                // Resets the frame clock to now, so the next frame's timing starts from the resume
                // and not from before the pause.
                MainCanvas.instance.game.lastFrameTime = System.currentTimeMillis();
            }
            if (MainCanvas.instance.state == 1)
            {
                // Forces a full redraw of the game after resuming.
                MainCanvas.instance.game.needRedraw = true;
            }
            if (MainCanvas.instance != null)
            {
                // Every resume shows the splash overlay with its timer set to 20.
                MainCanvas.splashTimer = 20;
                MainCanvas.splashVisible = true;
            }
            
        }
    }
}
