/*
 * Draws the title sequence and the shared overlay pieces for a fixed 176x204 full-screen canvas,
 * and handles score-name submission and MIDI playback. MainCanvas passes itself in each frame:
 * drawIntro, drawScroll and drawTransition each redraw the drifting backdrop, move the shared
 * scrollX/scrollY offsets and read or advance mc.stateTimer. They hand data along through fields:
 * drawIntro sets subtitleY, which drawScroll uses as the logo's starting baseline. drawScroll in
 * turn leaves subtitleScrollY for drawTransition, and moves the canvas to state 2 when its scroll
 * ends. Sound players are built once by loadSounds into static arrays that the static playTrack
 * and stopTrack then use.
 */
import com.hellomoto.fullscreen.FullCn;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class GameScreen extends FullCn implements CommandListener
{
    /**
     * Labels are resolved once, when the class loads; the in-game list is the main list with one
     * extra entry placed in front.
     */
    public static String[] mainMenuItems = {TextResources.getText(45), TextResources.getText(46), TextResources.getText(47), TextResources.getText(48), TextResources.getText(49), TextResources.getText(50), TextResources.getText(51)};
    public static String[] inGameMenuItems = {TextResources.getText(52), TextResources.getText(45), TextResources.getText(46), TextResources.getText(47), TextResources.getText(48), TextResources.getText(49), TextResources.getText(50), TextResources.getText(51)};
    private Command menuCommand = new Command(TextResources.getText(6), Command.EXIT, 0);
    public static Command selectCommand = new Command(TextResources.getText(5), Command.EXIT, 0);
    private Command cancelCommand = new Command("", Command.BACK, 1);
    private Command exitCommand = new Command("", Command.EXIT, 0);
    private Command helpCommand = new Command("", Command.BACK, 1);
    public static Command pendingCommand = null;
    public static Command homeCommand = new Command(TextResources.getText(4), Command.BACK, 1);
    public static boolean renderOffscreen = false;
    public static boolean paused = false;
    /**
     * Shared by every GameScreen; the constructor loads it only while it is still null.
     */
    public static Sprite sprite = null;
    public boolean leftArrowVisible = false;
    public boolean rightArrowVisible = false;
    public boolean submitting = false;
    public int scrollX = 0;
    public int scrollY = 0;
    /**
     * Tick boundaries of the intro steps: step 0 runs while stateTimer is 0..29 and step 1 while
     * it is 30..44; drawIntro also divides by the first bound to get how fast its strips narrow.
     */
    public int[][] stepBounds = {{30, 45}};
    public static int subtitleY = 0;
    public static final Font smallFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public int subtitleScrollY = 0;
    public static final Font boldFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
    /**
     * Line spacing for bold text: glyph height plus 4 pixels.
     */
    public static final int lineHeight = boldFont.getHeight() + 4;
    public boolean pendingFlag = false;
    public int layoutStep = 2;
    public boolean stopped = false;
    /**
     * Audio state is static, so the static playTrack and stopTrack see the same players whichever
     * instance loaded them.
     */
    public static boolean soundInitialized = false;
    public static byte[][] midiData;
    public static Object[] players;
    public static Object currentPlayer = null;
    public static byte[] currentMidi = null;
    /**
     * Holds the track that was current before the last playTrack call; it stays -1 until a second
     * track has been played.
     */
    public static int previousTrack = -1;
    public static int currentTrack = -1;
    /**
     * A track number given to playTrack indexes this array and the players array built from it by
     * loadSounds.
     */
    public static final String[] trackPaths = {"/theme.mid", "/bg.mid"};
    

    public GameScreen()
    {
        MainCanvas.screenKind = 5;
        MainCanvas.fullScreen = true;
        setFullScreenMode(true);
        if (sprite == null)
        {
            sprite = new Sprite("/snake.png");
        }
        // A new screen starts with only the left arrow shown.
        setFlags(true, false);
        
    }

    public void setFlags(boolean left, boolean right)
    {
        leftArrowVisible = left;
        rightArrowVisible = right;
    }

    /**
     * Reports a fixed 176x204 canvas whatever the device display measures.
     */
    public int getWidth()
    {
        return 176;
    }

    public int getHeight()
    {
        return 204;
    }

    public void paint(Graphics g)
    {
    }

    /**
     * Codes are compared by absolute value, so 22 and -22 act alike. The right-arrow key works
     * only while that arrow is shown, and code 21 opens the in-game menu only while the canvas is
     * in state 1. Each handled key sets keyConsumed on the canvas before acting.
     */
    public void keyPressed(int code)
    {
        if (rightArrowVisible && Math.abs(code) == 22)
        {
            MainCanvas.instance.keyConsumed = true;
            onRightKey();
        }
        if (Math.abs(code) == 21)
        {
            if (MainCanvas.instance.state == 1)
            {
                MainCanvas.instance.keyConsumed = true;
                MainCanvas.instance.showInGameMenu();
            }
        }
    }

    /**
     * Handled the same as a back action on the main canvas.
     */
    public void onRightKey()
    {
        MainCanvas.instance.backPressed();
    }

    /**
     * Frame 0 of the tooltip sprite goes in the bottom-left corner and frame 1 in the
     * bottom-right, each 10 pixels in from the side and 2 pixels above the bottom.
     */
    public void drawArrows(Graphics g)
    {
        if (leftArrowVisible)
        {
            MainCanvas.tooltipSprite.drawFrame(g, 10, MainCanvas.screenHeight - 2 - MainCanvas.tooltipSprite.height, 0, 0, 0, false, false);
        }
        if (rightArrowVisible)
        {
            MainCanvas.tooltipSprite.drawFrame(g, MainCanvas.screenWidth - 10 - MainCanvas.tooltipSprite.width, MainCanvas.screenHeight - 2 - MainCanvas.tooltipSprite.height, 1, 0, 0, false, false);
        }
    }

    public static void setColor(Graphics g, int color)
    {
        g.setColor(color);
    }

    // Advances the state timer within the given step; returns progress in 1/512 units or -1 outside the step
    public int stepProgress(MainCanvas mc, int item, int step)
    {
        // Step 0 starts at tick 0 and step n at bound n-1; the subtraction binds before the shift.
        // Worked for step 1 with bounds 30 and 45: timer 30 becomes 31 and returns (1<<9)/15 = 34,
        // timer 44 becomes 45 and returns 512, and timer 45 returns -1 without advancing. Because
        // the timer is advanced before dividing, a result inside the step is always positive.
        int start = step - 1 < 0 ? 0 : stepBounds[item][step - 1];
        int end = stepBounds[item][step];
        if ((mc.stateTimer >= start) && (mc.stateTimer < end))
        {
            mc.stateTimer++;
            return (mc.stateTimer - start << 9) / (end - start);
        }
        return -1;
    }

    /**
     * Maps progress 0..512 onto 0..maxPixels; for example progress 256 over 100 pixels gives 50.
     */
    public int scaleProgress(int progress, int maxPixels)
    {
        return maxPixels * progress >> 9;
    }

    /**
     * Title animation: during step 0 white strips close over the backdrop, during step 1 the
     * background and logo slide in to the centre, and afterwards both are held at the centre. Once
     * the timer passes 50, a blinking caption is added.
     */
    public void drawIntro(MainCanvas mc, Graphics g)
    {
        // Stored statically so that drawScroll starts the logo from this same baseline.
        subtitleY = MainCanvas.screenHeight - 10;
        int offsetY = -10;
        if (ResourceTable.imageLoadEnabled)
        {
            g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
            // The modulo wraps the offset every 16 pixels, so the steady decrement of scrollX and
            // increment of scrollY below make the backdrop drift left and down frame after frame.
            g.drawImage(GameMap.cacheImage, scrollX % 16 - 16, scrollY % 16 - 16, Graphics.LEFT | Graphics.TOP);
        }
        scrollX--;
        scrollY++;
        int progress = 0;
        int col = MainCanvas.screenWidth / 4;
        int row = MainCanvas.screenHeight / 4;
        // Pixels each strip narrows per tick, derived from the step 0 length; on a 176x204 screen
        // col is 44, row is 51 and the rate is 95 / 30 = 3.
        int rowsPerStep = (row + col) / stepBounds[0][0];
        
        if (ResourceTable.imageLoadEnabled)
        {
             g.drawImage(MainCanvas.macroSprite.image, (MainCanvas.screenWidth >> 1) - 5, MainCanvas.screenHeight - 1, Graphics.HCENTER | Graphics.BOTTOM);
             g.drawImage(MainCanvas.macroIcon.image, MainCanvas.screenWidth - 1, MainCanvas.screenHeight - 1, Graphics.RIGHT | Graphics.BOTTOM);
        }

        // Only one branch runs per frame: stepProgress advances the timer solely inside its own
        // step, so the last branch takes over once the timer reaches 45.
        if ((progress = stepProgress(mc, 0, 0)) > 0)
        {
            if (ResourceTable.imageLoadEnabled)
            {
                g.setColor(0xFFFFFF);
                for (int i = 0; i < 6; i++)
                {
                    // Six vertical and six horizontal white strips sit col pixels apart, each
                    // centred on its slot and narrowing by rowsPerStep per tick.
                    g.fillRect(col / 2 + i * col - (col - mc.stateTimer * rowsPerStep) / 2, 0, row - mc.stateTimer * rowsPerStep, MainCanvas.screenHeight);
                    g.fillRect(0, col / 2 + i * col - (col - mc.stateTimer * rowsPerStep) / 2, MainCanvas.screenWidth, row - mc.stateTimer * rowsPerStep);
                }
            }
        }
        else if ((progress = stepProgress(mc, 0, 1)) > 0)
        {
            if (ResourceTable.imageLoadEnabled)
            {
                // Slide distances are chosen so that at progress 512 the background, which starts
                // just past the right edge, and the logo, which starts just past the left edge,
                // both land on the centre used by the final branch.
                int backgroundWidth = (MainCanvas.screenWidth >> 1) + (MainCanvas.backgroundSprite.width >> 1);
                int scale = (MainCanvas.screenWidth >> 1) + (MainCanvas.snakeLogo.width >> 1);
                g.drawImage(MainCanvas.backgroundSprite.image, MainCanvas.screenWidth + (MainCanvas.backgroundSprite.width >> 1) - scaleProgress(progress, backgroundWidth), (MainCanvas.screenHeight >> 1) + offsetY, Graphics.VCENTER | Graphics.HCENTER);
                g.drawImage(MainCanvas.snakeLogo.image, -(MainCanvas.snakeLogo.width >> 1) + scaleProgress(progress, scale), subtitleY + offsetY, Graphics.BOTTOM | Graphics.HCENTER);
            }
        }
        else
        {
            if (ResourceTable.imageLoadEnabled)
            {
                g.drawImage(MainCanvas.backgroundSprite.image, MainCanvas.screenWidth >> 1, (MainCanvas.screenHeight >> 1) + offsetY, Graphics.HCENTER | Graphics.VCENTER);
                g.drawImage(MainCanvas.snakeLogo.image, MainCanvas.screenWidth >> 1, subtitleY + offsetY, Graphics.BOTTOM | Graphics.HCENTER);
            }
            // Past the last step nothing else advances the timer, so this keeps the blink test
            // below counting.
            mc.stateTimer++;
        }

        // The caption shows on ticks 11..19 of every 20 once the timer passes 50, which makes it
        // blink. It is drawn twice in black, offset by one pixel, and then in white on top to give
        // a shadowed outline.
        if (ResourceTable.imageLoadEnabled && (mc.stateTimer > 50) && (mc.stateTimer % 20 > 10))
        {
            g.setFont(smallFont);
            g.setColor(0);
            g.drawString(TextResources.getText(27), MainCanvas.screenWidth >> 1, 2, Graphics.HCENTER | Graphics.TOP);
            g.drawString(TextResources.getText(27), 1 + (MainCanvas.screenWidth >> 1), 1, Graphics.HCENTER | Graphics.TOP);
            g.setColor(0xFFFFFF);
            g.drawString(TextResources.getText(27), MainCanvas.screenWidth >> 1, 1, Graphics.HCENTER | Graphics.TOP);
        }
    }

    /**
     * Each frame adds 10 to stateTimer, which pushes the background down and the logo up by that
     * amount. When the logo reaches the top and the background has left the screen, the timer
     * resets and the canvas moves to state 2.
     */
    public void drawScroll(MainCanvas mc, Graphics g)
    {
        if (ResourceTable.imageLoadEnabled)
        {
            g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
            g.drawImage(GameMap.cacheImage, scrollX % 16 - 16, scrollY % 16 - 16, Graphics.LEFT | Graphics.TOP);
        }
        scrollX--;
        scrollY++;
        int y = -10;
        g.drawImage(MainCanvas.backgroundSprite.image, MainCanvas.screenWidth >> 1, (MainCanvas.screenHeight >> 1) + y + mc.stateTimer, Graphics.HCENTER | Graphics.VCENTER);
        // The logo's bottom edge starts at subtitleY + 10 and rises as the timer grows; the clamp
        // stops it at logo height + 1, so the whole logo stays visible at the top.
        subtitleScrollY = subtitleY - y - mc.stateTimer;
        if (subtitleScrollY < MainCanvas.snakeLogo.height + 1)
        {
            subtitleScrollY = MainCanvas.snakeLogo.height + 1;
        }
        // Both conditions are needed: the scroll goes on until the background's centre is half its
        // height below the bottom, that is, fully off screen, even after the logo has stopped.
        if ((subtitleScrollY <= MainCanvas.snakeLogo.height + 1) && ((MainCanvas.screenHeight >> 1) + y + mc.stateTimer > MainCanvas.screenHeight + (MainCanvas.backgroundSprite.height >> 1)))
        {
            mc.stateTimer = 0;
            mc.state = 2;
        }
        else
        {
            mc.stateTimer += 10;
        }
        g.drawImage(MainCanvas.snakeLogo.image, MainCanvas.screenWidth >> 1, subtitleScrollY, Graphics.BOTTOM | Graphics.HCENTER);
    }

    /**
     * For the first 8 ticks the whole screen is redrawn. After that only the four bands around the
     * leftEdge..rightEdge, topEdge..bottomEdge area are redrawn.
     */
    public void drawTransition(MainCanvas mc, Graphics g)
    {
        if (mc.stateTimer <= 8)
        {
            g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
            g.drawImage(GameMap.cacheImage, scrollX % 16 - 16, scrollY % 16 - 16, Graphics.LEFT | Graphics.TOP);
            g.drawImage(MainCanvas.snakeLogo.image, MainCanvas.screenWidth >> 1, subtitleScrollY, Graphics.BOTTOM | Graphics.HCENTER);
        }
        else
        {
            // Each band gets its own clip before the backdrop is redrawn, so the area inside the
            // edges is left untouched; the logo is redrawn only in the top band.
            g.setClip(0, 0, MainCanvas.screenWidth, mc.topEdge);
            g.drawImage(GameMap.cacheImage, scrollX % 16 - 16, scrollY % 16 - 16, Graphics.LEFT | Graphics.TOP);
            g.drawImage(MainCanvas.snakeLogo.image, MainCanvas.screenWidth >> 1, subtitleScrollY, Graphics.BOTTOM | Graphics.HCENTER);
            g.setClip(0, mc.bottomEdge, MainCanvas.screenWidth, MainCanvas.screenHeight - mc.bottomEdge);
            g.drawImage(GameMap.cacheImage, scrollX % 16 - 16, scrollY % 16 - 16, Graphics.LEFT | Graphics.TOP);
            g.setClip(0, mc.topEdge, mc.leftEdge, mc.bottomEdge - mc.topEdge);
            g.drawImage(GameMap.cacheImage, scrollX % 16 - 16, scrollY % 16 - 16, Graphics.LEFT | Graphics.TOP);
            g.setClip(mc.rightEdge, mc.topEdge, MainCanvas.screenWidth - mc.rightEdge, mc.bottomEdge - mc.topEdge);
            g.drawImage(GameMap.cacheImage, scrollX % 16 - 16, scrollY % 16 - 16, Graphics.LEFT | Graphics.TOP);
        }
        // Restores the full-screen clip so that later drawing is not confined to the last band.
        g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        scrollX--;
        scrollY++;
    }

    public Sprite getSprite()
    {
        return sprite;
    }

    /**
     * Home shows this screen again. Select submits the typed name once, and ignores an empty name
     * or a submission already under way.
     */
    public void commandAction(Command c, Displayable d)
    {
        if (c == homeCommand)
        {
            Display.getDisplay(SnakeMidlet.app).setCurrent(this);
            return;
        }
        if (c == selectCommand)
        {
            String playerName = MainCanvas.nameField.getString();
            if ((playerName == null) || (playerName.equals("")) || (submitting))
            {
                return;
            }
            // Score saving runs on its own thread so that the handler returns at once; submit
            // stores the name in the thread's field before start, and run swallows any failure
            // from addScore.
            new Thread()
            {
                public String text = "";

                public void run()
                {
                    try
                    {
                        // MainCanvas.playerName is set to the submitted name as part of this call.
                        MainCanvas.addScore(MainCanvas.instance.game.mode, MainCanvas.playerName = text, MainCanvas.instance.game.score);
                    }
                    catch (Exception e)
                    {
                    }
                }

                public void submit(String text)
                {
                    this.text = text;
                    start();
                }
            }
            .submit(playerName);
            // The canvas moves to the main menu state without waiting for the score thread to
            // finish.
            MainCanvas.instance.setPendingMenu(mainMenuItems, 1000);
            MainCanvas.instance.inGame = false;
            MainCanvas.instance.stateTimer = 0;
            MainCanvas.instance.scoreMode = MainCanvas.instance.game.mode;
            MainCanvas.instance.state = 9;
            Display.getDisplay(MainCanvas.instance.sm).setCurrent(this);
            // Set after the thread starts, so any later select on this screen returns early.
            submitting = true;
        }
    }

    public void hideNotify()
    {
    }

    public void showNotify()
    {
    }

    /**
     * Builds one MMAPI player per trackPaths entry from its resource stream. A track that fails is
     * logged and leaves a null slot, while the remaining tracks still load. soundInitialized is
     * set even after failures, so loading is attempted only once.
     */
    public void loadSounds()
    {
        if (!soundInitialized)
        {
            try
            {
                int i = 0;
                try
                {
                    int nTracks = trackPaths.length;
                    midiData = new byte[nTracks][];
                    players = new Player[nTracks];
                    for (i = 0; i < nTracks; i++)
                    {
                        try
                        {
                            Player pl = Manager.createPlayer(getClass().getResourceAsStream(trackPaths[i]), "audio/midi");
                            players[i] = pl;
                        }
                        catch (Exception e)
                        {
                            System.out.println("SND : " + trackPaths[i] + " " + e.toString());
                            e.printStackTrace();
                        }
                    }
                }
                catch (Exception e)
                {
                    System.out.println("Can't load sound! : " + trackPaths[i] + " " + e.toString());
                }
            }
            catch (Exception e)
            {
                System.out.println("snd init failed");
            }
            soundInitialized = true;
        }
    }

    /**
     * Does nothing while MainCanvas.soundOn is false. Otherwise it stops the current player, makes
     * the requested track current and starts it. A loopCount of zero or less becomes -1, which
     * MMAPI treats as looping until stopped. Exceptions from a null or failing player are
     * swallowed, leaving nothing playing.
     */
    public static void playTrack(int track, int loopCount)
    {
        if (MainCanvas.soundOn)
        {
            try
            {
                try
                    {
                        // The previous player is stopped before a new one starts.
                        if ((currentPlayer != null) || (((Player)currentPlayer).getState() == Player.STARTED))
                        {
                            stopTrack();
                        }
                    }
                catch (Exception e)
                {
                }
                try
                {
                    // The outgoing track number is kept before currentTrack is replaced.
                    previousTrack = currentTrack;
                    currentTrack = track;
                    currentPlayer = players[track];
                    currentMidi = midiData[track];
                    ((Player)currentPlayer).realize();
                    ((Player)currentPlayer).prefetch();
                    ((Player)currentPlayer).setLoopCount(loopCount <= 0 ? -1 : loopCount);
                    ((Player)currentPlayer).start();
                }
                catch (Exception e)
                {
                }
            }
            catch (Exception e)
            {
            }
        }
    }

    /**
     * Stops the current player and deallocates it to release its resources; currentPlayer is
     * cleared even when either call throws.
     */
    public static void stopTrack()
    {
        try
        {
            if (currentPlayer != null)
            {
                ((Player)currentPlayer).stop();
                ((Player)currentPlayer).deallocate();
            }
        }
        catch (Exception e)
        {
        }
        currentPlayer = null;
    }
}
