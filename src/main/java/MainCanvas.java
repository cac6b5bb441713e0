/*
 * Runs the game screen as a state machine on the integer state: the loop in run requests a frame
 * every frameDelay milliseconds, and renderFrame draws the screen for the current state, either
 * into the back buffer or when paint calls it. Key handlers only change fields and queue menu
 * choices with setPendingMenu; handleMenuSelect applies them at the start of the next rendered
 * frame. stateTimer is shared by the screens as animation counter and phase marker, where values
 * like 2000, 3000, 9000 and 10000 tell drawing methods whether a panel is still opening or already
 * drawn. loadScores and saveScores keep the name, settings and score tables in the record store
 * "scores".
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * State values used here: 1 play, 2 the menu in currentMenu, 4 drawGameFrame with a restart on
 * select, 5 loading bar, 7 drawIntro, 8 drawScroll, which ignores keys, 9 score table, 10 logo
 * splash, 11 help text, 12 about text, 13, 15 and 16 round-end screens, 14 level loading or the
 * banner before play, 17 practice text, and 18 while the name entry form is shown instead of the
 * canvas.
 */
public class MainCanvas extends GameScreen implements Runnable {
    /**
     * Divisor of lineHeight for the row spacing in drawList; at 1 each row is one full text line.
     */
    static public int scale = 1;
    static public int tick = 0;
    static public boolean musicOn = true;
    /**
     * modeMenuItems and scoreModeItems hold the same texts but must stay separate arrays:
     * handleMenuSelect tells menus apart with equals, which for arrays compares identity, so one
     * shared array would send both kinds of choice through whichever branch comes first.
     */
    static public final String[] modeMenuItems = {TextResources.getText(35), TextResources.getText(36), TextResources.getText(37), TextResources.getText(38), TextResources.getText(39)};
    static public final String[] scoreModeItems = {TextResources.getText(35), TextResources.getText(36), TextResources.getText(37), TextResources.getText(38), TextResources.getText(39)};
    static public final String[] helpTopicItems = {TextResources.getText(53), TextResources.getText(54), TextResources.getText(55)};
    /**
     * Not final because updateSoundLabel rewrites its only entry with the current state, for
     * example text 71, then ": ", then text 32 while soundOn is true.
     */
    static public String[] settingsMenu = {TextResources.getText(71)};
    static public final String[] soundMenuItems = {TextResources.getText(32), TextResources.getText(33)};
    /**
     * scoreMenuItems and helpMenuItems are one-entry markers put into currentMenu while a score
     * table or text list is shown, so that a back press (index 1000) reaches the matching branch
     * of handleMenuSelect.
     */
    static public final String[] scoreMenuItems = {"score"};
    static public final String[] helpMenuItems = {"help"};
    static public final String[] aboutMenuItems = {"about"};
    static public boolean soundOn = true;
    static public boolean vibrationOn = true;
    /**
     * Each entry is a colour written as #RRGGBB#; drawScrollableMenu turns characters 1 to 6 into
     * a swatch through parseHex, and the chosen row index is stored in selectedColor.
     */
    static public final String[] colorItems = {"#6AAA3C#", "#E95E91#", "#FFD91C#", "#188FD9#"};
    /**
     * The menu drawn in state 2, and the array that a queued selection or back press is matched
     * against.
     */
    public String[] currentMenu = GameScreen.mainMenuItems;
    public int state = 0;
    /**
     * Reset to 0 on every state change by onStateChange; each state's drawing code then advances
     * it and parks it on marker values, and key handlers set it back below a marker (2999 or 3000)
     * to make the screen redraw.
     */
    public int stateTimer = 0;
    public static int maxDelay = 500;
    public boolean paused2 = false;
    public int tickCount = 0;
    public long lastTime = 0L;
    public boolean needsRedraw = false;
    public Vector pendingEntries = new Vector();
    /**
     * Milliseconds per frame in run; renderFrame sets it on every frame, to 100 in play and 40 in
     * every other state.
     */
    public static int frameDelay = 40;
    public static int screenWidth = 0;
    public static int screenHeight = 0;
    /**
     * Created only with renderOffscreen; bufferGraphics draws into it and paint copies it to the
     * screen.
     */
    public static Image backBuffer = null;
    public static Sprite borderSprite = null;
    public static Sprite cursorSprite = null;
    public static volatile Sprite backgroundSprite = null;
    public static Sprite macroSprite = null;
    public static Sprite snakeLogo = null;
    public static Sprite macroIcon = null;
    public static Sprite unusedSprite = null;
    public static Sprite menuArrow = null;
    public static Sprite tooltipSprite = null;
    public static Sprite baseLogo = null;
    public static Sprite pillIcons = null;
    public static Sprite numbers123 = null;
    public static Sprite goSprite = null;
    public static Sprite clockSprite = null;
    public static MainCanvas instance = null;
    public static Graphics bufferGraphics = null;
    public SnakeMidlet sm = null;
    public LevelGame game = null;
    /**
     * Set only after every resource in initResources has loaded, so after a failure a later call
     * starts the whole load again.
     */
    public static boolean resourcesLoaded = false;
    public static int unusedIndex = 0;
    /**
     * One wrapped text per entry of helpTopicItems, picked by helpIndex in state 11.
     */
    public static String[][] helpTexts = new String[3][];
    public static String[] aboutTexts = null;
    /**
     * Wrapped level descriptions indexed by selectedMode and shown in state 14 while the level is
     * built.
     */
    public static String[][] modeTexts = new String[6][];
    /**
     * Direction 0 to 3 pressed while the player is in the middle of a move (phase not -1), kept
     * for later; -1 means none.
     */
    public int bufferedTurn = -1;
    public long waitStart = 0L;
    /**
     * Practice record of the directions pressed, indexed by the value sent to handleInput when the
     * game is not stopped: 0 down, 1 left, 2 up, 3 right.
     */
    public boolean[] arrowPressed = {false, false, false, false};
    public int selectedMode = 0;
    public static int selectedColor = 0;
    public int scoreMode = 0;
    public boolean introPending = false;
    public long startMillis = System.currentTimeMillis();
    /**
     * Highlighted row of currentMenu; 1000 is the back value that backPressed queues, and
     * handleMenuSelect then takes no entry from the array.
     */
    public short menuIndex = 0;
    public int lastSelected = -1;
    public static Image menuBuffer = null;
    private String[] lastDrawnItems = null;
    public int leftEdge = 0;
    public int topEdge = 0;
    public int rightEdge = 0;
    public int bottomEdge = 0;
    public int pendingSel = -1;
    /**
     * True while a game runs behind the menus; menus then fall back to the in-game menu, and the
     * board is painted under opening panels.
     */
    public boolean inGame = false;
    /**
     * Input gate: set while a panel opens and by several states on entry; keyPressed turns every
     * key into the soft key value and most branches, and backPressed, do nothing while it is set.
     */
    public boolean blocked = false;
    /**
     * First visible row of the text list or score table; the UP/DOWN handling and the drawing
     * methods clamp it.
     */
    public int itemOffset = 0;
    public String[] currentItems = null;
    public int visibleCount = 0;
    public boolean needsInit = true;
    private int pendingIndex = 0;
    public static int frameCount = 0;
    public boolean practiceMode = false;
    public static boolean returnToOptions = false;
    /**
     * Wrapped during class loading, while screenWidth is still 0; initResources rebuilds these
     * with the real width minus menuMargin.
     */
    public static String[][] practiceTexts = {wrapText(TextResources.getText(60), screenWidth, GameScreen.boldFont),
            wrapText(TextResources.getText(61), screenWidth, GameScreen.boldFont),
            wrapText(TextResources.getText(62), screenWidth, GameScreen.boldFont),
            wrapText(TextResources.getText(63), screenWidth, GameScreen.boldFont),
            wrapText(TextResources.getText(64), screenWidth, GameScreen.boldFont),
            wrapText(TextResources.getText(65), screenWidth, GameScreen.boldFont)};
    /**
     * Index into practiceTexts for state 17; the practice menu entry sets it to -1, and each
     * dismissal of a practice text adds one while it is below 5.
     */
    public short practiceStep = -1;
    public static final Font menuFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    public static final int fontHeight = menuFont.getHeight();
    public static final int menuLineHeight = fontHeight;
    public int selectedUnused = 0;
    public long splashStart = 0L;
    public int helpIndex = 0;
    public int drawStart = 0;
    public int drawPhase = 0;
    public int bonusPoints = 0;
    public static final String emptyName = TextResources.getText(69);
    /**
     * One row per table (LevelGame.tableCount) of ten name/score pairs: each even index holds the
     * name String, the following odd index its Integer score.
     */
    public static Object[][] scoreTable = new Object[LevelGame.tableCount][20];
    public static Form scoreForm = null;
    public static TextField nameField = null;
    public static int unusedLimit = 2;
    public int settingIndex = 0;
    public boolean spareFlag = false;
    public static Graphics menuBufferGraphics = null;
    public static int menuMargin = 30;
    public boolean keyConsumed = false;
    public int endStage = 0;
    public int lastKeyCode = 0;
    /**
     * When set, keyPressed compares the absolute key code with 21, so a device reporting -21 for
     * that key is treated the same.
     */
    public static boolean absKeyCodes = false;
    public static boolean splashVisible = false;
    public static boolean introDone = false;
    public static boolean visible = false;
    public String emptyString = "";
    public static int lastMenuState = -1;
    public boolean menuPending = false;
    public String[] pendingMenu = null;
    public int pendingMenuArg = -1;
    public long animStart = 0L;
    public static int textOffset = 0;
    /**
     * Asks for one board repaint before an end screen is drawn; renderFrame clears it at the end
     * of every frame.
     */
    public static boolean hudDirty = false;
    public int lastHeight = 0;
    /**
     * renderFrame compares state with prevState on each frame; on a difference onStateChange runs
     * while prevState still holds the state being left, and then prevPrevState and prevState move
     * on.
     */
    public int prevState = -1;
    public int prevPrevState = -1;
    public boolean inPaint = false;
    public long selectTime = 0L;
    public static int menuYBase = 0;
    public static boolean transitionPending = false;
    /**
     * Frames counted down while splashVisible is set; at zero the splash ends and currentTrack
     * starts, except in state 14, which sets it back to 15.
     */
    public static int splashTimer = 50;
    /**
     * Frames that renderFrame skips without drawing, one per call.
     */
    public static int skipFrames = 0;
    public static boolean transitionDone = false;
    public static String playerName = TextResources.getText(69);
    public static boolean running = true;
    /** True while play is on the shown canvas (state 1); LevelGame.paint draws only then. */
    public static boolean gameVisible = false;
    public boolean loading = false;
    public static boolean showHints = false;
    public int subState = 0;
    public int transitionFlag = 0;
    public int restartFlag = 0;
    public static boolean fullScreen = false;
    public static int screenKind = 0;
    public static boolean inputEnabled = false;
    public static boolean pendingRestart = false;
    public static boolean restartGame = false;
    public boolean resumeRequested = false;
    public int prevTimer = 0;

    /**
     * Sets instance first, because initResources and the loader thread reach this canvas through
     * it.
     */
    public MainCanvas(SnakeMidlet sm) {
        instance = this;
        this.sm = sm;
        GameScreen screen = new GameScreen();
        // A separate GameScreen loads the sounds and supplies the screen size used by every layout
        // here.
        screen.loadSounds();
        screenWidth = screen.getWidth();
        screenHeight = screen.getHeight();
        System.gc();
        // State 5 draws the loading bar only when the progress differs from stateTimer, so
        // starting at -1 makes the first frame draw it for any progress of zero or more.
        state = 5;
        stateTimer = -1;
        // With renderOffscreen, frames are rendered into backBuffer by the render thread and paint
        // only copies them. Without it, paint renders directly.
        if (renderOffscreen) {
            bufferGraphics = (backBuffer = Image.createImage(screenWidth, screenHeight)).getGraphics();
        }
        // Scores and settings must be loaded before updateSoundLabel, because the label reads
        // soundOn.
        loadScores();
        updateSoundLabel();
        // The render thread starts while resources are still loading; state 5 draws only text and
        // rectangles, none of the sprites.
        new Thread(this).start();
        new Thread() {
            public void run() {
                // initResources catches its own exceptions, so the logo splash of state 10 follows
                // even when loading stopped partway.
                initResources();
                instance.stateTimer = 0;
                instance.state = 10;
            }
        }.start();
    }

    private void updateSoundLabel() {
        settingsMenu[0] = TextResources.getText(71) + ": " + TextResources.getText(soundOn ? 32 : 33);
    }

    /**
     * Shows state 14 and builds the level on a background thread; renderFrame keeps showing the
     * level description until game is set and reports finished.
     */
    public void startLevel(int index) {
        state = 14;
        stateTimer = 1;
        // Clearing game first lets System.gc reclaim the old level and makes state 14 take its
        // loading branch until the new LevelGame is assigned.
        game = null;
        System.gc();
        // the level is built in the background while the loading screen is shown
        new Thread() {
            // An anonymous class cannot take constructor arguments, so begin stores the level
            // before calling start.
            public int level = 0;

            public void begin(int level) {
                this.level = level;
                start();
            }

            public void run() {
                frameDelay = 100;
                game = new LevelGame(instance, sm, level);
                MainCanvas.this.loading = false;
            }
        }.begin(index);
    }

    public static void initResources() {
        if (!resourcesLoaded) {
            // Records how far loading got; it is logged with any failure as "init:" followed by
            // the value.
            int stage = 0;
            try {
                Snake.loadSprites();
                GameMap.loadSprites();
                LevelGame.loadLevels();
                backgroundSprite = new Sprite(ResourceTable.selectImage(ResourceTable.SNAKE_BIG_SPRITE_INDEX));
                (cursorSprite = new Sprite(ResourceTable.selectImage(ResourceTable.SELECTER_SPRITE_INDEX))).wrapFrames = true;
                stage = 4;
                borderSprite = new Sprite(ResourceTable.selectImage(ResourceTable.MENUTILES_SPRITE_INDEX), 4, 2, 1);
                stage = 6;
                snakeLogo = new Sprite(ResourceTable.selectImage(ResourceTable.SNAKELOGO_SPRITE_INDEX));
                macroSprite = new Sprite(ResourceTable.selectImage(ResourceTable.MACROSPACE_SPRITE_INDEX));
                macroIcon = new Sprite(ResourceTable.selectImage(ResourceTable.MACROSPACE_ICON_SPRITE_INDEX));
                (menuArrow = new Sprite(ResourceTable.selectImage(ResourceTable.MENUARROW_SPRITE_INDEX), 2, 1, 1)).wrapFrames = true;
                tooltipSprite = new Sprite(ResourceTable.selectImage(ResourceTable.TOOLTIPS_SPRITE_INDEX), 2, 1, 1);
                baseLogo = new Sprite(ResourceTable.selectImage(ResourceTable.BASE_LOGO_SPRITE_INDEX), 2, 1, 1);
                pillIcons = new Sprite(ResourceTable.selectImage(ResourceTable.PILL_ICONS_SPRITE_INDEX), 3, 1, 1);
                numbers123 = new Sprite(ResourceTable.selectImage(ResourceTable.NUMBERS_123_SPRITE_INDEX), 3, 1, 1);
                goSprite = new Sprite(ResourceTable.selectImage(ResourceTable.GO_SPRITE_INDEX));
                clockSprite = new Sprite(ResourceTable.selectImage(ResourceTable.CLOCK_SPRITE_INDEX));
                scoreForm = new Form(TextResources.getText(58));
                // The name field accepts at most 10 characters, which keeps a saved name well
                // inside the single length byte that saveScores writes.
                scoreForm.append(nameField = new TextField(TextResources.getText(59), "", 10, TextField.ANY));
                nameField.setString(playerName);
                // pendingCommand is added only when set, selectCommand always, and the form
                // reports both to this canvas.
                if (pendingCommand != null) {
                    scoreForm.addCommand(pendingCommand);
                }
                scoreForm.addCommand(selectCommand);
                scoreForm.setCommandListener(instance);
                // Help and about texts are wrapped 20 pixels narrower than the screen, mode texts
                // 5 pixels, practice texts by menuMargin, to fit inside their panels.
                helpTexts[0] = wrapText(TextResources.getText(8), screenWidth - 20, GameScreen.boldFont);
                // The second help topic has two versions, chosen by musicOn.
                helpTexts[1] = wrapText(TextResources.getText(musicOn ? 9 : 10), screenWidth - 20, GameScreen.boldFont);
                helpTexts[2] = wrapText(TextResources.getText(11), screenWidth - 20, GameScreen.boldFont);
                aboutTexts = wrapText(TextResources.getText(7), screenWidth - 20, GameScreen.boldFont);
                modeTexts[0] = wrapText(TextResources.getText(12), screenWidth - 5, GameScreen.boldFont);
                modeTexts[1] = wrapText(TextResources.getText(13), screenWidth - 5, GameScreen.boldFont);
                modeTexts[2] = wrapText(TextResources.getText(14), screenWidth - 5, GameScreen.boldFont);
                modeTexts[3] = wrapText(TextResources.getText(15), screenWidth - 5, GameScreen.boldFont);
                modeTexts[4] = wrapText(TextResources.getText(16), screenWidth - 5, GameScreen.boldFont);
                stage = 9;
                practiceTexts = new String[][] {wrapText(TextResources.getText(60), screenWidth - menuMargin, GameScreen.boldFont),
                        wrapText(TextResources.getText(61), screenWidth - menuMargin, GameScreen.boldFont),
                        wrapText(TextResources.getText(62), screenWidth - menuMargin, GameScreen.boldFont),
                        wrapText(TextResources.getText(63), screenWidth - menuMargin, GameScreen.boldFont),
                        wrapText(TextResources.getText(64), screenWidth - menuMargin, GameScreen.boldFont),
                        wrapText(TextResources.getText(65), screenWidth - menuMargin, GameScreen.boldFont)};
                resourcesLoaded = true;
            } catch (Exception e) {
                Logger.of(SnakeMidlet.app).log("init:" + stage, e);
            }
        }
    }

    public void paint(Graphics g) {
        try {
            // Without renderOffscreen the frame is rendered here with the canvas Graphics; with
            // it, the render thread has already drawn backBuffer and only the copy below runs.
            if (!renderOffscreen) renderFrame(System.currentTimeMillis(), g);
            if (renderOffscreen) g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
            super.paint(g);
            // The clip is reset before and after Sprite.drawAll, because the state drawing code
            // leaves narrowed clips behind.
            g.setClip(0, 0, screenWidth, screenHeight);
            Sprite.drawAll(g, null);
            g.setClip(0, 0, screenWidth, screenHeight);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void keyPressed(int keyCode) {
        // The drawScroll screen of state 8 ignores every key.
        if (state == 8) return;
        keyConsumed = false;
        // If keyConsumed is true after the call to GameScreen, the key is dropped.
        super.keyPressed(keyCode);
        if (keyConsumed) return;
        int key;
        // Key code 21 (or -21 with absKeyCodes), and any key while blocked, become the soft key
        // value 21; otherwise getGameAction maps the key, and a key it rejects counts as FIRE.
        if ((absKeyCodes ? Math.abs(keyCode) : keyCode) != 21 && !blocked) {
            try {
                key = getGameAction(keyCode);
            } catch (Exception e) {
                key = Canvas.FIRE;
            }
        } else {
            System.out.println("Softkey1 pressed");
            key = 21;
        }
        lastKeyCode = keyCode;
        // Digit keys 2, 4, 6 and 8 always steer, replacing whatever game action the device gave
        // them.
        switch (keyCode) {
            case '2':
                key = Canvas.UP;
                break;
            case '4':
                key = Canvas.LEFT;
                break;
            case '6':
                key = Canvas.RIGHT;
                break;
            case '8':
                key = Canvas.DOWN;
                break;
        }
        // Direction values sent to the game: UP 2, LEFT 1, RIGHT 3, DOWN 0; while game.stopped
        // each is swapped for its opposite, so UP then sends 0 and LEFT sends 3.
        if (state == 1) {
            // Steering is ignored entirely while the player is blocked.
            if (!game.board.player.blocked) {
                if (game.board.player.phase != -1) {
                    // remember the direction until the current move phase has ended
                    switch (key) {
                        case Canvas.UP:
                            if (game.stopped) bufferedTurn = 0; else bufferedTurn = 2;
                            break;
                        case Canvas.LEFT:
                            if (game.stopped) bufferedTurn = 3; else bufferedTurn = 1;
                            break;
                        case Canvas.RIGHT:
                            if (game.stopped) bufferedTurn = 1; else bufferedTurn = 3;
                            break;
                        case Canvas.DOWN:
                            if (game.stopped) bufferedTurn = 2; else bufferedTurn = 0;
                            break;
                    }
                } else {
                    switch (key) {
                        case Canvas.UP:
                            if (practiceMode && practiceStep == 1 && !game.board.player.blocked) {
                                arrowPressed[2] = true;
                            }
                            if (game.stopped) game.handleInput(0); else game.handleInput(2);
                            break;
                        case Canvas.LEFT:
                            if (practiceMode && practiceStep == 1 && !game.board.player.blocked) {
                                arrowPressed[1] = true;
                            }
                            if (game.stopped) game.handleInput(3); else game.handleInput(1);
                            break;
                        case Canvas.RIGHT:
                            if (practiceMode && practiceStep == 1 && !game.board.player.blocked) {
                                arrowPressed[3] = true;
                            }
                            if (game.stopped) game.handleInput(1); else game.handleInput(3);
                            break;
                        case Canvas.DOWN:
                            if (practiceMode && practiceStep == 1 && !game.board.player.blocked) {
                                arrowPressed[0] = true;
                            }
                            if (game.stopped) game.handleInput(2); else game.handleInput(0);
                            break;
                    }
                    // Once all four arrows have been pressed on the practice step (practiceStep 1),
                    // the practice text screen (state 17) opens and the record is cleared.
                    if (arrowPressed[0] && arrowPressed[1] && arrowPressed[2] && arrowPressed[3] && practiceMode && practiceStep == 1) {
                        stateTimer = 0;
                        state = 17;
                        arrowPressed = new boolean[] {false, false, false, false};
                    }
                }
            }
        } else if (state == 2 && !blocked && !menuPending) {
            // Menu moves take effect only once the menu is drawn (stateTimer 3000 or more), and
            // writing 3000 again makes drawMenuItems redraw the highlight; the index is clamped,
            // so DOWN on the last of five entries stays at 4.
            switch (key) {
                case Canvas.UP:
                    if (stateTimer >= 3000) {
                        menuIndex--;
                        if (menuIndex < 0) menuIndex = 0;
                        stateTimer = 3000;
                    }
                    break;
                case Canvas.DOWN:
                    if (stateTimer >= 3000) {
                        stateTimer = 3000;
                        menuIndex++;
                        if (menuIndex == currentMenu.length) menuIndex = (short) (currentMenu.length - 1);
                    }
                    break;
            }
        } else if (!blocked && (state == 12 || state == 9 || state == 11 || state == 17) && keyCode != 22) {
            // Scrolling in the about, score, help and practice screens waits for the panel to open
            // (2000 or more); 2999 is below the draw markers of drawList and drawScoreTable, so
            // the new offset is drawn on the next frame. Key code 22 never scrolls.
            try {
                switch (key) {
                    case Canvas.UP:
                        if (stateTimer >= 2000) {
                            itemOffset--;
                            if (itemOffset < 0) itemOffset = 0;
                            stateTimer = 2999;
                        }
                        break;
                    case Canvas.DOWN:
                        if (stateTimer >= 2000) {
                            stateTimer = 2999;
                            itemOffset++;
                            // Without a text list (the score table) the length is 10 rows; state 9
                            // shows 6 at a time, so an offset of 5 is cut back to 10 - 6 = 4.
                            int length = 10;
                            if (currentItems != null) length = currentItems.length;
                            if (state == 9) visibleCount = 6;
                            if (itemOffset > length - visibleCount) {
                                itemOffset = length - visibleCount;
                            }
                            // A list shorter than its panel always stays at offset 0.
                            if (visibleCount > length) itemOffset = 0;
                        }
                        break;
                }
            } catch (Exception e) {
                Logger.of(sm).log("keypressed", e);
                System.out.println("TRAAAP");
            }
        }
        // In state 7, key 5 or select after stateTimer passes 50 moves on to state 8 and ends the
        // handling.
        if (state == 7 && stateTimer > 50 && (keyCode == Canvas.KEY_NUM5 || key == Canvas.FIRE) && !blocked) {
            stateTimer = 0;
            state = 8;
            return;
        }
        // The soft key (21) and select share this branch; what it does depends on state.
        if ((key == 21 || key == Canvas.FIRE || key == (state == 2 ? 8 : 21)) && !blocked) {
            if (state == 1 && !blocked) {
                // select in play is the pause, as the left soft key is
                showInGameMenu();
                // For a running round that the game holds blocked, waitStart notes when the menu
                // opened; with no active round, introPending is set and, in game, keys stay
                // blocked.
                if (game.roundActive) {
                    if (game.blocked) waitStart = System.currentTimeMillis();
                } else {
                    introPending = true;
                    if (inGame) blocked = true;
                }
            } else if (stateTimer >= 2000 && state == 9 && leftArrowVisible && !blocked) {
                // In the score table, once the panel is open and leftArrowVisible is set, the key
                // returns to the main menu.
                showMenu(GameScreen.mainMenuItems);
            } else if (state != 16 && state != 13 && state != 15 || !game.blocked || blocked) {
                // Closing a practice text restarts the round clock and drops any buffered turn
                // before play, or the finishing screen, continues.
                if (state == 17 && !blocked) {
                    game.startTime = System.currentTimeMillis();
                    game.roundActive = true;
                    game.blocked = false;
                    bufferedTurn = -1;
                    game.needRedraw = true;
                    // practiceStep counts through the practice texts. After the last (5), practice
                    // ends on the finishing screen (state 15) with its score zeroed.
                    if (practiceStep < 5) {
                        practiceStep++;
                        state = 1;
                        stateTimer = 0;
                    } else {
                        stateTimer = 0;
                        game.score = 0;
                        drawPhase = 0;
                        System.out.println("FINISHING");
                        state = 15;
                        endStage = 1;
                    }
                } else if (state == 2 && !blocked && !menuPending) {
                    // The selection is only queued; handleMenuSelect applies it on the next frame,
                    // and setPendingMenu ignores further presses until then.
                    animStart = System.currentTimeMillis() % 100L;
                    setPendingMenu(currentMenu, menuIndex);
                    lastSelected = -1;
                } else if (state == 4 && stateTimer >= 2000 && !blocked) {
                    // State 4 restarts the same game once its panel has opened.
                    stateTimer = 0;
                    needsInit = true;
                    state = 1;
                    game.restart();
                }
            } else if (game.blocked && endStage == 0) {
                // On a round-end screen (13, 15 or 16) with the game blocked, the key moves
                // endStage from 0 to 1; renderFrame then resets the counters and runs drawResults.
                endStage = 1;
                game.blocked = false;
                stateTimer = 0;
                drawPhase = 0;
            }
        }
    }

    public void showNotify() {
        visible = true;
        super.showNotify();
    }

    public void hideNotify() {
        visible = false;
        super.hideNotify();
    }

    // the selection is handled by the render thread on its next frame
    public void setPendingMenu(String[] menu, int selection) {
        // Only the first choice is kept; handleMenuSelect clears menuPending when it has applied
        // it.
        if (!menuPending) {
            menuPending = true;
            pendingMenu = menu;
            pendingMenuArg = selection;
        }
    }

    /**
     * Applies one queued choice: index is a row of menu or 1000 for back, and menu is compared by
     * identity with the menu arrays to decide which checks below act.
     */
    public void handleMenuSelect(String[] menu, int index) {
        // For back, selected is empty and only the index tests below decide.
        String selected = index < 1000 ? menu[index] : "";
        if (menu.equals(GameScreen.inGameMenuItems) || menu.equals(GameScreen.mainMenuItems)) {
            // Main and in-game menu entries are matched by their text. Text 51 releases resources
            // and ends the MIDlet; text 52, or back on the in-game menu, resumes play in the last
            // branch; other texts open a submenu or start a mode.
            if (selected.equals(TextResources.getText(51))) {
                SnakeMidlet.releaseResources();
                sm.notifyDestroyed();
            } else if (!selected.equals(TextResources.getText(52)) && (!menu.equals(GameScreen.inGameMenuItems) || index != 1000)) {
                if (selected.equals(TextResources.getText(45))) {
                    practiceMode = false;
                    showMenu(modeMenuItems);
                } else if (selected.equals(TextResources.getText(48))) {
                    showMenu(scoreModeItems);
                } else if (selected.equals(TextResources.getText(50))) {
                    stateTimer = 0;
                    state = 12;
                    currentMenu = helpMenuItems;
                    lastSelected = -1;
                } else if (selected.equals(TextResources.getText(49))) {
                    showMenu(helpTopicItems);
                } else if (selected.equals(TextResources.getText(47))) {
                    showMenu(settingsMenu);
                } else if (selected.equals(TextResources.getText(46))) {
                    // Practice always starts mode 0 with practiceStep at -1.
                    practiceStep = -1;
                    selectedMode = 0;
                    practiceMode = true;
                    startLevel(selectedMode);
                    stateTimer = 0;
                    needsInit = true;
                }
            } else {
                // continue the paused game
                needsInit = true;
                stateTimer = 0;
                state = 1;
                game.needRedraw = true;
                leftArrowVisible = true;
                game.board.player.path.clearVisited();
                // 100 ms is the play rate that renderFrame also uses in state 1.
                frameDelay = 100;
            }
        }
        if (menu.equals(soundMenuItems)) {
            if (index == 1000) {
                showMenu(settingsMenu);
            } else {
                // Row 0 of soundMenuItems means on; settingIndex, set when the settings row was
                // chosen, says whether sound (0) or vibration (1) changes.
                boolean on = index == 0;
                switch (settingIndex) {
                    case 0:
                        // Music changes only when the value actually flips: turning it off stops
                        // the track, turning it on starts track 0 again.
                        if (on != soundOn) {
                            soundOn = on;
                            if (!on) {
                                stopTrack();
                            }
                            if (on) {
                                playTrack(0, 0);
                            }
                        }
                        break;
                    case 1:
                        if (on != vibrationOn) {
                            vibrationOn = on;
                        }
                        break;
                }
                showMenu(settingsMenu);
                // The label is rebuilt in place in settingsMenu, which is already the current menu
                // and is drawn on the next frame.
                updateSoundLabel();
            }
        }
        if (menu.equals(settingsMenu)) {
            if (index == 1000) {
                showMenu(inGame ? GameScreen.inGameMenuItems : GameScreen.mainMenuItems);
            } else {
                // The on/off list opens on the current value, on as row 0 and off as row 1.
                settingIndex = index;
                switch (index) {
                    case 0:
                        menuIndex = (short) (soundOn ? 0 : 1);
                        break;
                    case 1:
                        menuIndex = (short) (vibrationOn ? 0 : 1);
                        break;
                }
                setCurrentMenu(soundMenuItems, menuIndex);
            }
        }
        // Each help topic opens the text list of state 11 with its own helpIndex; helpMenuItems
        // becomes currentMenu so a later back press is routed to its branch.
        if (menu.equals(helpTopicItems) && index != 1000) {
            if (selected.equals(TextResources.getText(53))) {
                stateTimer = 0;
                state = 11;
                currentMenu = helpMenuItems;
                lastSelected = -1;
                helpIndex = 0;
            } else if (selected.equals(TextResources.getText(54))) {
                stateTimer = 0;
                state = 11;
                currentMenu = helpMenuItems;
                lastSelected = -1;
                helpIndex = 1;
            } else if (selected.equals(TextResources.getText(55))) {
                stateTimer = 0;
                state = 11;
                currentMenu = helpMenuItems;
                lastSelected = -1;
                helpIndex = 2;
            }
        }
        if (menu.equals(scoreModeItems)) {
            stateTimer = 0;
            if (index == 1000) {
                showMenu(inGame ? GameScreen.inGameMenuItems : GameScreen.mainMenuItems);
            } else {
                // Any entry of this mode list opens the score table for that entry. scoreMode
                // picks the row of scoreTable.
                setFlags(false, true);
                state = 9;
                currentMenu = scoreMenuItems;
                menuIndex = 0;
                lastSelected = -1;
                scoreMode = index;
            }
        } else if (menu.equals(colorItems)) {
            // Back returns to the mode list; any colour row stores selectedColor and starts the
            // mode chosen before it.
            switch (index) {
                case 1000:
                    showMenu(modeMenuItems);
                    break;
                default:
                    selectedColor = index;
                    startLevel(selectedMode);
                    stateTimer = 0;
                    needsInit = true;
                    break;
            }
        } else if (menu.equals(modeMenuItems)) {
            // The last mode row starts mode 4 at once, without the colour list; other rows set
            // selectedMode and show the colours. With five rows, row 4 starts mode 4 and row 2
            // opens the colours for mode 2.
            if (1000 == index) {
                menuIndex = 0;
                showMenu(inGame ? GameScreen.inGameMenuItems : GameScreen.mainMenuItems);
            } else if (modeMenuItems.length - 1 == index) {
                selectedMode = 4;
                startLevel(selectedMode);
                stateTimer = 0;
                needsInit = true;
            } else {
                selectedMode = index;
                showMenu(colorItems);
            }
        } else if (menu.equals(scoreMenuItems)) {
            if (index == 1000) {
                // When the score table was reached from an end screen (15 or 16), back goes to the
                // main menu instead of the mode list of the scores.
                if (prevState != 16 && prevState != 15) {
                    showMenu(scoreModeItems);
                } else {
                    showMenu(GameScreen.mainMenuItems);
                }
                setFlags(true, true);
            }
        } else if (menu.equals(helpMenuItems)) {
            // Back from state 12 (about) goes to the main or in-game menu, back from state 11 (a
            // help text) to the help topics.
            if (index == 1000) {
                if (state == 12) {
                    if (!inGame) setFlags(true, false);
                    showMenu(inGame ? GameScreen.inGameMenuItems : GameScreen.mainMenuItems);
                } else {
                    showMenu(helpTopicItems);
                    setFlags(true, true);
                }
            }
        } else if (menu.equals(helpTopicItems) && index == 1000) {
            // Back from the help topics returns to the main or in-game menu.
            showMenu(inGame ? GameScreen.inGameMenuItems : GameScreen.mainMenuItems);
            showMenu(inGame ? GameScreen.inGameMenuItems : GameScreen.mainMenuItems);
            if (inGame) {
                setFlags(true, true);
            } else {
                setFlags(true, false);
            }
        }
        // Cleared last, after every branch, so a new choice can only be queued once this one is
        // fully applied.
        menuPending = false;
    }

    /**
     * Leaves play for the in-game menu, at the menu frame rate of 40 ms.
     */
    public void showInGameMenu() {
        frameDelay = 40;
        leftArrowVisible = false;
        setFlags(true, true);
        // introPending marks a menu entered from play; drawMenuItems clears it once the menu has
        // been drawn.
        introPending = true;
        if (inGame) game.needRedraw = true;
        showMenu(GameScreen.inGameMenuItems);
    }

    public void showMenu(String[] menuItems) {
        setCurrentMenu(menuItems, 0);
    }

    /**
     * Every menu change goes through here: state 2 with stateTimer 0 makes drawPanel run its
     * opening animation again before the entries appear, with index as the highlighted row.
     */
    public void setCurrentMenu(String[] menuItems, int index) {
        if (menuItems == GameScreen.mainMenuItems) setFlags(true, false); else setFlags(true, true);
        menuIndex = (short) index;
        stateTimer = 0;
        currentMenu = menuItems;
        state = 2;
        System.out.println("sk1: " + leftArrowVisible + " sk2: " + rightArrowVisible);
    }

    /**
     * Draws every entry one lineHeight apart from yOffset downwards, into menuBuffer or straight
     * onto the screen; of the parameters, only paddingLeft, panelWidth, icon and yOffset change
     * the result.
     */
    public void drawScrollableMenu(Graphics g, String[] menuItems, int paddingLeft, int paddingTop, int panelWidth, int panelHeight, int selectionColor, Sprite icon, int yOffset) {
        int centerX = paddingLeft + (panelWidth >> 1);
        // The icon sits at the right of the panel, centred between topEdge and bottomEdge; when
        // paused it is measured from 0 instead of topEdge, as when it is drawn into menuBuffer.
        if (icon != null) icon.draw(g, rightEdge - 5 - icon.width, (GameScreen.paused ? 0 : topEdge) + (bottomEdge - topEdge) / 2 - icon.height / 2 - 5, 0, 0, 0, false, false);
        g.setFont(GameScreen.boldFont);
        GameScreen.setColor(g, 0);
        for (int i = 0; i < menuItems.length; i++) {
            // entries like "#RRGGBB#" are drawn as colour swatches
            if (menuItems[i].startsWith("#")) {
                GameScreen.setColor(g, 0);
                g.fillRect(paddingLeft + 9, i * GameScreen.lineHeight + yOffset, (GameScreen.lineHeight << 1) + 2, GameScreen.lineHeight - 1);
                // parseHex reads the six hex digits between the two # marks.
                GameScreen.setColor(g, parseHex(menuItems[i].substring(1, 7)));
                g.fillRect(paddingLeft + 11, i * GameScreen.lineHeight + 2 + yOffset, (GameScreen.lineHeight << 1) - 2, GameScreen.lineHeight - 5);
            } else {
                g.drawString(menuItems[i], centerX + (GameScreen.paused ? 3 : 0), i * GameScreen.lineHeight + layoutStep + yOffset, Graphics.TOP | Graphics.HCENTER);
            }
        }
    }

    /**
     * Draws a menu in stages keyed on stateTimer: below 2000 drawPanel animates the border and
     * nothing else shows; from 2000 one frame prepares the list (when paused, rendering it once
     * into menuBuffer) and sets 3000; at 3000 the entries and highlight are drawn, and the cursor
     * and arrows on every later frame.
     */
    public void drawMenuItems(Graphics g, String[] menuItems, int paddingLeft, int paddingTop, int panelWidth, int panelHeight, int selectionColor, Sprite icon) {
        try {
            int halfPanelWidth = panelWidth >> 1;
            int halfPanelHeight = panelHeight >> 1;
            int centerX = paddingLeft + (panelWidth >> 1);
            int top = paddingTop + 4;
            g.setFont(GameScreen.boldFont);
            // maxRows is how many entries fit; with the panel renderFrame passes (rows lines plus
            // half a line) it equals rows, at most 5.
            int maxRows = panelHeight / GameScreen.lineHeight;
            int halfMaxRows = maxRows / 2;
            if (!drawPanel(g, paddingLeft, paddingTop, panelWidth, panelHeight)) {
                if (!inGame) {
                    drawTransition(this, g);
                }
                return;
            }
            // For the colour list (icon set), any value below 3000 becomes 30000, which takes the
            // preparing branch below once input is no longer blocked.
            if (icon != null && stateTimer < 3000) stateTimer = 30000;
            if (stateTimer >= 2000 && stateTimer < 3000 || stateTimer == 30000 && !blocked) {
                try {
                    // When paused, the entries are rendered once per menu array into menuBuffer,
                    // one spare line taller than the list, and later frames only copy that image.
                    if (GameScreen.paused) {
                        GameScreen.setColor(g, 11109199);
                        g.setClip(paddingLeft + 6, paddingTop + 4, halfPanelWidth * 2 - 13, halfPanelHeight * 2 - 8);
                        if (lastDrawnItems != menuItems) {
                            menuBuffer = Image.createImage(panelWidth + 6, GameScreen.lineHeight * menuItems.length + GameScreen.lineHeight);
                            menuBufferGraphics = menuBuffer.getGraphics();
                            GameScreen.setColor(menuBufferGraphics, 11109199);
                            menuBufferGraphics.fillRect(0, 0, panelWidth + 6, menuBuffer.getHeight());
                            drawScrollableMenu(menuBufferGraphics, menuItems, paddingLeft, paddingTop, panelWidth, panelHeight, selectionColor, icon, 0);
                            lastDrawnItems = menuItems;
                        }
                        GameScreen.setColor(g, 0xFFFFFF);
                    }
                    stateTimer = 3000;
                    if (menuBuffer != null) g.drawImage(menuBuffer, centerX - 10, top, Graphics.TOP | Graphics.HCENTER);
                    return;
                } catch (Exception e) {
                    Logger.of(sm).log("stage1", e);
                    return;
                }
            }
            if (stateTimer < 3000) return;
            try {
                g.setClip(paddingLeft + 6, paddingTop + 4, halfPanelWidth * 2 - 13, halfPanelHeight * 2 - 8);
                int shift = 0;
                // long menus scroll so that the selection stays in the middle
                if (menuIndex >= halfMaxRows && maxRows < menuItems.length) {
                    // shift moves the highlight below the middle row near the end. With 5 rows
                    // (middle row 2) and 8 entries, index 5 gives shift 0, index 6 shift 1 and
                    // index 7 shift 2, so the highlight sits on the last row and entries 3 to 7
                    // show.
                    if (menuItems.length - menuIndex <= maxRows - halfMaxRows) shift = maxRows - halfMaxRows - (menuItems.length - menuIndex);
                    if (stateTimer == 3000) {
                        if (menuBuffer != null) {
                            // The list is moved up by the entries above the highlight row,
                            // menuIndex - (halfMaxRows + shift) lines; index 7 in that example
                            // moves it up 3 lines.
                            g.drawImage(menuBuffer, centerX - 10, top - (menuIndex - (halfMaxRows + shift)) * GameScreen.lineHeight, Graphics.TOP | Graphics.HCENTER);
                        } else {
                            GameScreen.setColor(g, 11109199);
                            g.fillRect(leftEdge + 4, topEdge + 4, rightEdge - leftEdge - 8, bottomEdge - topEdge - 8);
                            drawScrollableMenu(g, menuItems, paddingLeft, paddingTop, panelWidth, panelHeight, selectionColor, icon, top - (menuIndex - (halfMaxRows + shift)) * GameScreen.lineHeight);
                        }
                        // The highlight bar and its text are drawn only for plain menus; the
                        // colour list shows only the cursor sprite.
                        if (icon == null) {
                            GameScreen.setColor(g, 16107264);
                            g.fillRect(centerX - (panelWidth >> 1), top + GameScreen.lineHeight * (halfMaxRows + shift) + 1, panelWidth, GameScreen.lineHeight - 3);
                            GameScreen.setColor(g, 14745682);
                            g.drawString(menuItems[menuIndex], centerX, top + GameScreen.lineHeight * (halfMaxRows + shift) + layoutStep, Graphics.TOP | Graphics.HCENTER);
                            g.setClip(0, 0, screenWidth, screenHeight);
                        }
                        // Paused menus park at 3001, so the list and highlight are not drawn again
                        // until a key sets 3000; the cursor and arrows below are drawn on every
                        // frame.
                        stateTimer = GameScreen.paused ? 3001 : 3000;
                        lastSelected = menuIndex;
                        if (inGame && introPending) {
                            introPending = false;
                        }
                    }
                    if (!inGame) {
                        drawTransition(this, g);
                    }
                    if (introPending) {
                        introPending = false;
                    }
                    cursorSprite.draw(g, paddingLeft - cursorSprite.width / 2, top + GameScreen.lineHeight * (halfMaxRows + shift), 0, 0, 0, false, false);
                    // Arrows show that entries exist above or below the selection.
                    if (menuIndex > 0) menuArrow.draw(g, leftEdge + (rightEdge - leftEdge - menuArrow.tileWidth >> 1), topEdge - 2, 0, 0, 0, false, false);
                    if (menuIndex < menuItems.length - 1) menuArrow.draw(g, leftEdge + (rightEdge - leftEdge - menuArrow.tileWidth >> 1), bottomEdge + 2 - menuArrow.tileHeight, 1, 0, 0, false, false);
                    return;
                }
                // Short menus, or a selection in the upper half, draw from the top without
                // scrolling.
                if (stateTimer == 3000) {
                    if (menuBuffer != null) {
                        g.drawImage(menuBuffer, centerX - 10, top, Graphics.TOP | Graphics.HCENTER);
                    } else {
                        GameScreen.setColor(g, 11109199);
                        g.fillRect(leftEdge + 4, topEdge + 4, rightEdge - leftEdge - 8, bottomEdge - topEdge - 8);
                        drawScrollableMenu(g, menuItems, paddingLeft, paddingTop, panelWidth, panelHeight, selectionColor, icon, top);
                    }
                    if (icon == null) {
                        try {
                            GameScreen.setColor(g, 16107264);
                            g.fillRect(centerX - (panelWidth >> 1), top + GameScreen.lineHeight * menuIndex + 1, panelWidth, GameScreen.lineHeight - 3);
                            GameScreen.setColor(g, 14745682);
                            g.drawString(menuItems[menuIndex], centerX, top + GameScreen.lineHeight * menuIndex + layoutStep, Graphics.TOP | Graphics.HCENTER);
                        } catch (Exception e) {
                        }
                    }
                    stateTimer = GameScreen.paused ? 3001 : 3000;
                    lastSelected = menuIndex;
                }
                g.setClip(0, 0, screenWidth, screenHeight);
                if (!inGame) {
                    drawTransition(this, g);
                } else if (introPending) {
                    introPending = false;
                }
                cursorSprite.draw(g, paddingLeft - (cursorSprite.width >> 1), top + GameScreen.lineHeight * menuIndex, 0, 0, 0, false, false);
                if (menuIndex > 0) menuArrow.draw(g, leftEdge + (rightEdge - leftEdge - menuArrow.tileWidth >> 1), topEdge - 2, 0, 0, 0, false, false);
                if (menuIndex < menuItems.length - 1) menuArrow.draw(g, leftEdge + (rightEdge - leftEdge - menuArrow.tileWidth >> 1), bottomEdge + 2 - menuArrow.tileHeight, 1, 0, 0, false, false);
            } catch (Exception e) {
                // If drawing fails in game, the board is painted in place of the menu.
                if (!inGame || game == null) return;
                game.board.paint(g, null);
            }
        } catch (Exception e) {
            Logger.of(sm).log("bla", e);
        }
    }

    /**
     * Adds each digit weighted by 16 to the power of its place from the right, so "1A" gives 1 *
     * 16 + 10 = 26. It expects uppercase digits, as colorItems has.
     */
    public static final int parseHex(String hex) {
        String digits = "0123456789ABCDEF";
        StringBuffer reversed = new StringBuffer(hex).reverse();
        int value = 0;
        for (int i = 0; i < hex.length(); i++) {
            value += digits.indexOf(reversed.charAt(i)) << i * 4;
        }
        return value;
    }

    /**
     * Used in state 4 and, while endStage is 0, in states 13, 15 and 16. In the end states it only
     * draws that state's banner; otherwise game.mode decides which end state the round leads to,
     * or a blocked player is shown the remaining hints.
     */
    public void drawGameFrame(Graphics g, int bx, int by) {
        drawPhase = 3;
        if (hudDirty && game != null) {
            game.board.paint(g, null);
            hudDirty = false;
        }
        frame: {
            if (state == 13) {
                drawPhase = 0;
                drawBanner(g, TextResources.getText(56), -1, 10);
            } else if (state == 15) {
                drawPhase = 0;
                drawBanner(g, TextResources.getText(57), -1, 10);
            } else if (state == 16) {
                drawPhase = 0;
                drawBanner(g, TextResources.getText(44), -1, 10);
            } else {
                game.blocked = true;
                // Outcome by mode: 1 goes to 13 while the player is free and remaining() is not 0,
                // else 16; 2 goes to 16 if the player is blocked, else 13, resetting
                // GameMap.levelIndex; 3 goes to 16; 0 and 4 go on to the hint check; any other
                // mode ends this block.
                switch (game.mode) {
                    case 0:
                        game.firstFrame = true;
                        break;
                    case 1:
                        drawPhase = 0;
                        if (!game.board.player.blocked && game.remaining() != 0) {
                            state = 13;
                            stateTimer = 0;
                            drawPhase = 0;
                            break frame;
                        }
                        stateTimer = 0;
                        state = 16;
                        break frame;
                    case 2:
                        if (game.board.player.blocked) {
                            drawPhase = 0;
                            stateTimer = 0;
                            state = 16;
                            GameMap.levelIndex = 0;
                            break frame;
                        }
                        drawPhase = 0;
                        stateTimer = 0;
                        state = 13;
                        GameMap.levelIndex = 0;
                        break frame;
                    case 3:
                        stateTimer = 0;
                        drawPhase = 0;
                        state = 16;
                        break frame;
                    case 4:
                        break;
                    default:
                        break frame;
                }
                if (game.board.player.blocked) {
                    // A hint is spent on a frame with stateTimer 0, never in practice. With hints
                    // at 1 the first such frame leaves 0 and shows it; the next takes it to -1 and
                    // ends the round in state 16.
                    if (stateTimer == 0 && !practiceMode) {
                        game.hints--;
                    }
                    if (game.hints >= 0) {
                        if (!practiceMode) {
                            drawBanner(g, TextResources.getTextWithArgs(43, new String[] {"" + game.hints}), -1, 10);
                        } else {
                            drawBanner(g, TextResources.getText(66), -1, 10);
                        }
                    } else {
                        stateTimer = 0;
                        state = 16;
                        GameMap.levelIndex = 0;
                    }
                }
            }
        }
        // While no panel is opening, the game is repainted over the frame with game.blocked set.
        if (!blocked) {
            game.blocked = true;
            game.needRedraw = true;
            game.paint(g, null);
        }
    }

    // draws the panel border; while stateTimer is below 2000 the border is still opening
    public boolean drawPanel(Graphics g, int pl, int pt, int pw, int ph) {
        // lastHeight keeps the requested height, before the minimum of one and a half lines and
        // the rounding to even sizes.
        lastHeight = ph;
        if (ph < GameScreen.lineHeight + GameScreen.lineHeight / 2) ph = GameScreen.lineHeight + GameScreen.lineHeight / 2;
        int xc = pl + (pw >> 1);
        int yc = pt + (ph >> 1);
        int tis = borderSprite.tileWidth;
        // Even sizes make the halves exact, so both sides of the panel meet at xc and yc.
        if (pw % 2 != 0) pw++;
        if (ph % 2 != 0) ph++;
        int pwHalf = pw >> 1;
        int phHalf = ph >> 1;
        // For example, pw = 100 with 8-pixel tiles gives widthPhaseEnd = 50 - 8 = 42.
        int widthPhaseEnd = pwHalf - tis;
        int heightPhaseEnd = phHalf - tis;
        // On a panel's first frame in game, the board is painted underneath, unless the offscreen
        // map cache already holds it.
        if (stateTimer == 0 && inGame && game != null && (!renderOffscreen || renderOffscreen && !GameMap.renderToCache)
                && (state == 2 || state == 9 || state == 12 || state == 11 || state == 17)) {
            game.board.paint(g, null);
        }
        try {
            // First phase: the top and bottom border pieces move apart horizontally by half a tile
            // per frame, up to widthPhaseEnd.
            if (stateTimer < widthPhaseEnd && stateTimer < 2000) {
                // blocked stays true while the panel opens, which holds off menu moves, scrolling
                // and selection.
                blocked = true;
                frameDelay = 40;
                // ts is the half-width reached so far; with 8-pixel tiles it equals stateTimer.
                // For pw 100 the steps run 0, 4, ..., 40, and the next step of 4 is clamped to 42.
                int ts = stateTimer - 8 + tis;
                int y = yc + (tis >> 2) - borderSprite.tileHeight;
                topEdge = y;
                borderSprite.drawTile(g, leftEdge = xc - ts, y, 0, 0, 0, false);
                borderSprite.drawTile(g, (rightEdge = xc + ts) - borderSprite.tileWidth, y, 3, 0, 0, false);
                int y2 = yc - (tis >> 2);
                borderSprite.drawTile(g, xc - ts, y2, 0, 1, 0, false);
                bottomEdge = y2;
                borderSprite.drawTile(g, xc + ts - borderSprite.tileWidth, y2, 3, 1, 0, false);
                bottomEdge += borderSprite.tileHeight;
                stateTimer += borderSprite.tileWidth >> 1;
                if (stateTimer > widthPhaseEnd) {
                    stateTimer = widthPhaseEnd;
                }
            } else if (stateTimer >= widthPhaseEnd && stateTimer < 2000) {
                // Second phase: the top and bottom rows, now tiled across the full width, move
                // apart vertically by spread = stateTimer - widthPhaseEnd.
                blocked = true;
                int spread = stateTimer - widthPhaseEnd;
                int halfWidth = widthPhaseEnd + tis;
                for (int l = tis; l < widthPhaseEnd + borderSprite.tileWidth; l += borderSprite.tileWidth / 2) {
                    borderSprite.drawTile(g, xc - l, yc + (tis >> 2) - borderSprite.tileHeight - spread, 0, 0, 0, false);
                    borderSprite.drawTile(g, xc + l - borderSprite.tileWidth, yc + (tis >> 2) - borderSprite.tileHeight - spread, 3, 0, 0, false);
                    borderSprite.drawTile(g, xc - l, yc - (tis >> 2) + spread, 0, 1, 0, false);
                    borderSprite.drawTile(g, xc + l - borderSprite.tileWidth, yc - (tis >> 2) + spread, 3, 1, 0, false);
                }
                borderSprite.drawTile(g, leftEdge = xc - halfWidth, yc + (tis >> 2) - borderSprite.tileHeight - spread, 0, 0, 0, false);
                borderSprite.drawTile(g, (rightEdge = xc + halfWidth) - borderSprite.tileWidth, yc + (tis >> 2) - borderSprite.tileHeight - spread, 3, 0, 0, false);
                borderSprite.drawTile(g, xc - halfWidth, yc - (tis >> 2) + spread, 0, 1, 0, false);
                borderSprite.drawTile(g, xc + halfWidth - borderSprite.tileWidth, yc - (tis >> 2) + spread, 3, 1, 0, false);
                topEdge = yc + (tis >> 2) - borderSprite.tileHeight - spread;
                bottomEdge = yc - (tis >> 2) + spread + borderSprite.tileHeight;
                // The panel is open when stateTimer reaches widthPhaseEnd + heightPhaseEnd + half
                // a tile height; it is then parked at 2000 and input is unblocked. With 8-pixel
                // tiles, pw 100 and ph 60, that is 42 + 22 + 4 = 68.
                if (stateTimer == heightPhaseEnd + widthPhaseEnd + borderSprite.tileHeight / 2) {
                    blocked = false;
                    stateTimer = 2000;
                    frameDelay = 100;
                    return true;
                }
                stateTimer += tis >> 1;
                // The step is clamped so that the final value is reached exactly and the test
                // above fires.
                if (stateTimer - widthPhaseEnd > heightPhaseEnd + borderSprite.tileHeight / 2) {
                    stateTimer = heightPhaseEnd + widthPhaseEnd + borderSprite.tileHeight / 2;
                }
                blocked = true;
                return false;
            }
            // Open panel: the border is drawn from both ends towards the middle along the top and
            // bottom, and down both sides. With renderOffscreen and the map cached, this is skipped,
            // because the previous frame is still in the back buffer.
            if (stateTimer >= 2000) {
                blocked = false;
                if (!renderOffscreen || renderOffscreen && !GameMap.renderToCache) {
                    if (game != null && inGame && state != 1 && (state == 2 || state == 9 || state == 12 || state == 11 || state == 17)) {
                        game.board.paint(g, null);
                    }
                    g.setClip(0, 0, screenWidth, screenHeight);
                    int rightBorder = rightEdge - borderSprite.tileWidth;
                    // Top and bottom rows are tiled from both ends at once, corner tiles first,
                    // until the two runs meet in the middle.
                    for (int i = leftEdge; i <= leftEdge + (rightEdge - leftEdge >> 1); i += borderSprite.tileWidth) {
                        if (i == leftEdge) {
                            borderSprite.drawTile(g, i, topEdge, 0, 0, 0, false);
                            borderSprite.drawTile(g, i, bottomEdge - borderSprite.tileHeight, 0, 1, 0, false);
                            borderSprite.drawTile(g, rightBorder, topEdge, 3, 0, 0, false);
                            borderSprite.drawTile(g, rightBorder, bottomEdge - borderSprite.tileHeight, 3, 1, 0, false);
                        } else {
                            borderSprite.drawTile(g, i, topEdge, 1, 0, 0, false);
                            borderSprite.drawTile(g, i, bottomEdge - borderSprite.tileHeight, 1, 1, 0, false);
                            borderSprite.drawTile(g, rightBorder, topEdge, 1, 0, 0, false);
                            borderSprite.drawTile(g, rightBorder, bottomEdge - borderSprite.tileHeight, 1, 1, 0, false);
                        }
                        rightBorder -= borderSprite.tileWidth;
                    }
                    int lowerY = bottomEdge - borderSprite.tileHeight - 6;
                    // Side pieces are drawn half a tile apart from the top down and from the
                    // bottom up, each through a clip one tile in size, so that only one tile of
                    // the sheet shows.
                    for (int j = topEdge + 6; j <= topEdge + (bottomEdge - topEdge >> 1) - 6; j += borderSprite.tileHeight >> 1) {
                        if (j > topEdge) {
                            g.setClip(leftEdge, j, borderSprite.tileWidth, borderSprite.tileHeight);
                            g.drawImage(borderSprite.image, leftEdge, j - (borderSprite.tileHeight >> 1), Graphics.TOP | Graphics.LEFT);
                            g.setClip(rightEdge - borderSprite.tileWidth, j, borderSprite.tileWidth, borderSprite.tileHeight);
                            g.drawImage(borderSprite.image, rightEdge, j - (borderSprite.tileHeight >> 1), Graphics.TOP | Graphics.RIGHT);
                            g.setClip(leftEdge, lowerY, borderSprite.tileWidth, borderSprite.tileHeight);
                            g.drawImage(borderSprite.image, leftEdge, lowerY - (borderSprite.tileHeight >> 1), Graphics.TOP | Graphics.LEFT);
                            g.setClip(rightEdge - borderSprite.tileWidth, lowerY, borderSprite.tileWidth, borderSprite.tileHeight);
                            g.drawImage(borderSprite.image, rightEdge, lowerY - (borderSprite.tileHeight >> 1), Graphics.TOP | Graphics.RIGHT);
                        }
                        lowerY -= borderSprite.tileHeight >> 1;
                    }
                }
                return true;
            }
        } catch (Exception e) {
            Logger.of(sm).log("op", e);
        }
        // Reached after a first-phase frame or an error: the panel is not ready and input stays
        // blocked.
        blocked = true;
        return false;
    }

    /**
     * Opens a panel as wide as the text plus 20 pixels and two lines high, centred 20 pixels above
     * the middle; once it is open, fills it and draws the text over two dark copies offset by one
     * pixel. Returns whether the panel was open.
     */
    public boolean drawBanner(Graphics g, String s, int fallBackXPad, int fallBackYPad) {
        g.setFont(GameScreen.boldFont);
        int sw = GameScreen.boldFont.stringWidth(s);
        if (drawPanel(g, screenWidth / 2 - sw / 2 - 10, screenHeight / 2 - GameScreen.lineHeight / 2 - 5 - 20, sw + 20, GameScreen.lineHeight * 2)) {
            int xPad = leftEdge + (rightEdge - leftEdge - sw >> 1);
            // yPad is the baseline for BOTTOM anchoring: half a line below the panel centre, less
            // layoutStep, shifted by textOffset when drawn.
            int yPad = topEdge + (bottomEdge - topEdge >> 1) + (GameScreen.lineHeight >> 1) - layoutStep;
            g.setClip(leftEdge + 5, topEdge + 8, rightEdge - leftEdge - 10, bottomEdge - topEdge - 16);
            GameScreen.setColor(g, 11109199);
            g.fillRect(leftEdge + 4, topEdge + 8, rightEdge - leftEdge - 8, bottomEdge - topEdge - 16);
            g.setClip(0, 0, screenWidth, screenHeight);
            GameScreen.setColor(g, 0);
            g.drawString(s, xPad + 1, yPad + textOffset, Graphics.BOTTOM | Graphics.LEFT);
            g.drawString(s, xPad, yPad + 1 + textOffset, Graphics.BOTTOM | Graphics.LEFT);
            GameScreen.setColor(g, 0xFFFFFF);
            g.drawString(s, xPad, yPad + textOffset, Graphics.BOTTOM | Graphics.LEFT);
            return true;
        }
        return false;
    }

    /**
     * The panel takes the height the screen allows; with LevelGame.mirror set it is pushed down by
     * the background height.
     */
    public void drawList(Graphics g, String[] items) {
        int panelHeight = screenHeight - 30 - (LevelGame.mirror ? LevelGame.background.height : LevelGame.background.height / 2);
        int topPad = 8 + (LevelGame.mirror ? LevelGame.background.height : 0);
        int maxItemsVisible = panelHeight / (GameScreen.lineHeight / scale);
        int adjust = LevelGame.mirror ? 2 : 0;
        // Short lists get a panel just tall enough for them, centred; with mirror set a list of up
        // to maxItemsVisible + 1 rows still counts as short.
        if (items.length < maxItemsVisible + adjust) {
            panelHeight = items.length * (GameScreen.lineHeight / scale) + GameScreen.lineHeight / scale;
            topPad = screenHeight / 2 - panelHeight / 2 + (LevelGame.mirror ? LevelGame.background.height * 2 : 0);
        }
        // The text is drawn once the panel is open. stateTimer then becomes 10000 with
        // renderOffscreen, which stops redrawing since the back buffer keeps the text, or 9000
        // without it, which redraws every frame; UP or DOWN set 2999 to force a redraw.
        if (drawPanel(g, 0, topPad, screenWidth, panelHeight) && stateTimer < 10000) {
            g.setFont(GameScreen.boldFont);
            currentItems = items;
            g.setClip(leftEdge + 5, topEdge + 8, rightEdge - leftEdge - 10, bottomEdge - topEdge - 16);
            GameScreen.setColor(g, 11109199);
            int textTop = topEdge + 8;
            g.fillRect(leftEdge + 4, textTop, rightEdge - leftEdge - 8, bottomEdge - topEdge - 16);
            GameScreen.setColor(g, 0);
            visibleCount = (bottomEdge - topEdge - 16) / (GameScreen.lineHeight / scale);
            for (int i = 0; i < visibleCount && i + itemOffset < items.length; i++) {
                g.drawString(items[i + itemOffset].trim(), leftEdge + (rightEdge - leftEdge >> 1), textTop + i * (GameScreen.lineHeight / scale), Graphics.TOP | Graphics.HCENTER);
            }
            stateTimer = renderOffscreen ? 10000 : 9000;
        } else if (stateTimer < 9000) {
            itemOffset = 0;
        }
        if (!inGame) {
            drawTransition(this, g);
        }
        if (!blocked) {
            if (itemOffset > 0) {
                menuArrow.draw(g, leftEdge + (rightEdge - leftEdge - menuArrow.tileWidth >> 1), topEdge - 2, 0, 0, 0, false, false);
            }
            // The down arrow shows while rows remain below the last visible one.
            if (visibleCount + itemOffset < items.length) {
                menuArrow.draw(g, leftEdge + (rightEdge - leftEdge - menuArrow.tileWidth >> 1), bottomEdge + 2 - menuArrow.tileHeight, 1, 0, 0, false, false);
            }
        }
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Splits text into lines no wider than width in font. Each line grows by one segment from
     * nextBreak until it would overflow, then falls back to the last fit; a newline ends a line
     * and is skipped. Lines are trimmed. With room for "ab cd" but not "ab cd ef", the text "ab cd
     * ef" becomes "ab cd" and "ef".
     */
    public static String[] wrapText(String text, int width, Font font) {
        Vector lines = new Vector();
        int lineStart = 0;
        int length = text.length();
        String line = null;
        do {
            int end = lineStart;
            int lineFeed = text.indexOf('\n', end);
            do {
                int previousEnd = end;
                String previousLine = line;
                end = nextBreak(text, end);
                // A newline before the next break ends the segment there.
                if (lineFeed > -1 && lineFeed < end) end = lineFeed;
                line = text.substring(lineStart, end).trim();
                if (font.stringWidth(line) > width) {
                    // An overflow on the first segment of a line means one word is wider than the
                    // line.
                    if (previousEnd == lineStart) {
                        // a single word is too wide: cut it where it still fits
                        for (int cut = line.length() - 1; cut > 0; cut--) {
                            String part = line.substring(0, cut);
                            if (font.stringWidth(part) <= width) {
                                end = previousEnd + cut;
                                line = part;
                                break;
                            }
                        }
                        // If no prefix fits, the whole word stays as a line of its own.
                        break;
                    }
                    // Otherwise the line ends at the previous break, and the segment that
                    // overflowed begins the next line.
                    end = previousEnd;
                    line = previousLine;
                    break;
                }
                // A line ended by a newline skips that character.
                if (end == lineFeed) {
                    end++;
                    break;
                }
            } while (end < length);
            lines.addElement(line);
            lineStart = end;
        } while (lineStart < length);
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /**
     * Returns where the segment from startIndex ends: just after the next space, or at the text
     * end, but before any wide character; a wide character at startIndex is a segment of its own.
     * For "ab cd" from 0 it returns 3.
     */
    private static int nextBreak(String s, int startIndex) {
        if (isWideChar(s.charAt(startIndex))) return startIndex + 1;
        int space;
        while (true) {
            space = s.indexOf(' ', startIndex);
            // Only a space at index 0 is skipped here, moving the search start one character on.
            if (space != 0) break;
            startIndex++;
        }
        int end = space;
        if (end == -1) {
            end = s.length();
        } else {
            end++;
        }
        // wide characters may be broken after any character
        for (int i = startIndex + 1; i < end; i++) {
            if (isWideChar(s.charAt(i))) return i;
        }
        return end;
    }

    /**
     * True for characters in three fixed code point ranges; nextBreak lets text in them break
     * between any two characters.
     */
    private static boolean isWideChar(int ch) {
        if (ch >= 0x2E80 && ch < 0xAC00 || ch >= 0xF900 && ch < 0xFB00 || ch >= 0xFF00 && ch < 0xFFE0) {
            return true;
        }
        return false;
    }

    /**
     * Draws the table in a panel six and a half lines high, one rank, name and score per row. Rows
     * are drawn once the panel is open; stateTimer then becomes 3000 when the offscreen map cache
     * keeps the frame, so nothing is redrawn, or 2999 otherwise, which draws them again each
     * frame.
     */
    public void drawScoreTable(Graphics g, String s, Object[] table) {
        currentItems = null;
        try {
            int yPad = screenHeight / 2 - (GameScreen.lineHeight * 5 + GameScreen.lineHeight / 2) / 2;
            int imgY;
            if (inGame) {
                imgY = LevelGame.background.height;
            } else {
                imgY = 0;
            }
            if (drawPanel(g, 5, yPad - imgY, screenWidth - 10, GameScreen.lineHeight * 6 + GameScreen.lineHeight / 2) && stateTimer < 3000) {
                if (stateTimer < 3000) {
                    g.setFont(GameScreen.boldFont);
                    GameScreen.setColor(g, 0);
                    g.setClip(leftEdge + 5, topEdge + 5, rightEdge - leftEdge - 10, bottomEdge - topEdge - 10);
                    GameScreen.setColor(g, 11109199);
                    g.fillRect(leftEdge + 5, topEdge + 5, rightEdge - leftEdge - 10, bottomEdge - topEdge - 10);
                    int maxItems = (bottomEdge - topEdge - 10) / GameScreen.lineHeight;
                    int row = 0;
                    // itemOffset is pulled back so the last page is full: with 10 rows, 5 visible
                    // and offset 7, it becomes 5.
                    if (table.length / 2 - itemOffset < maxItems) {
                        itemOffset = table.length / 2 - maxItems;
                    }
                    // the table holds name/score pairs
                    for (int i = itemOffset * 2; i < table.length && (i >> 1) - itemOffset < maxItems; i += 2) {
                        GameScreen.setColor(g, 0);
                        g.drawString(((i >> 1) + 1) + ".", 12, topEdge + GameScreen.lineHeight / 2 + row * GameScreen.lineHeight, Graphics.TOP | Graphics.LEFT);
                        g.drawString((String) table[i], 30, topEdge + GameScreen.lineHeight / 2 + row * GameScreen.lineHeight, Graphics.TOP | Graphics.LEFT);
                        // Scores are right-aligned 20 pixels from the screen edge; names start at
                        // x 30, after the rank.
                        g.drawString((Integer) table[i + 1] + "", screenWidth - 20, topEdge + GameScreen.lineHeight / 2 + row * GameScreen.lineHeight, Graphics.TOP | Graphics.RIGHT);
                        row++;
                    }
                    stateTimer = renderOffscreen && GameMap.renderToCache ? 3000 : 2999;
                }
                if (!inGame) {
                    drawTransition(this, g);
                }
                int maxItems = (bottomEdge - topEdge - 10) / GameScreen.lineHeight;
                if (itemOffset > 0) {
                    menuArrow.draw(g, leftEdge + (rightEdge - leftEdge - menuArrow.tileWidth >> 1), topEdge - 2, 0, 0, 0, false, false);
                }
                // Every table has 10 rows, so the down arrow shows while rows remain past the
                // visible ones.
                if (itemOffset + maxItems < 10) {
                    menuArrow.draw(g, leftEdge + (rightEdge - leftEdge - menuArrow.tileWidth >> 1), bottomEdge + 2 - menuArrow.tileHeight, 1, 0, 0, false, false);
                }
            } else {
                itemOffset = 0;
                if (!inGame) {
                    drawTransition(this, g);
                }
            }
            // The game under the panel is repainted on the first frame, and on every unblocked
            // frame when the offscreen map cache is not in use.
            if (stateTimer == 0 && inGame || renderOffscreen && !GameMap.renderToCache && !blocked && inGame) {
                game.needRedraw = true;
                game.paint(g, null);
            }
        } catch (Exception e) {
            Logger.of(sm).log("bla", e);
        }
    }

    public void onPaintOverlay(Graphics g) {
    }

    /**
     * Runs once per state change from renderFrame, before prevState is updated, so prevState here
     * is the state being left; it resets stateTimer and does the entry work of the new state.
     */
    public void onStateChange(Graphics g) {
        stateTimer = 0;
        switch (state) {
            case 1:
                // The "get ready" panel of state 14 may still hold blocked when play begins.
                blocked = false;
                playTrack(1, 0);
                break;
            case 2:
                returnToOptions = false;
                stateTimer = 0;
                // Music track 0 restarts when a menu opens, except on return from the scroll,
                // about, help or score screens (8, 12, 11, 9).
                if (prevState != 8 && prevState != 12 && prevState != 11 && prevState != 9) {
                    playTrack(0, 0);
                }
                if (inGame) {
                    blocked = true;
                    game.needRedraw = true;
                    game.paint(g, null);
                }
                break;
            case 7:
                playTrack(0, 0);
                break;
            case 9:
                itemOffset = 0;
                // Arriving from an end screen or the name form (15, 16, 18) calls setFlags(true,
                // false); from elsewhere only a running game calls setFlags(false, true).
                if (prevState != 16 && prevState != 15 && prevState != 18) {
                    if (inGame) {
                        setFlags(false, true);
                    }
                } else {
                    setFlags(true, false);
                }
                blocked = true;
                if (inGame) {
                    game.needRedraw = true;
                    game.paint(g, null);
                }
                break;
            case 11:
            case 12:
                itemOffset = 0;
                setFlags(false, true);
                blocked = true;
                if (inGame) {
                    game.needRedraw = true;
                    game.paint(g, null);
                }
                break;
            case 13:
            case 15:
            case 16:
                // After a practice text (17) the end screens go straight to the results (endStage
                // 1); otherwise they start with drawGameFrame (endStage 0).
                if (prevState == 17) {
                    endStage = 1;
                } else {
                    endStage = 0;
                }
                leftArrowVisible = false;
                drawPhase = 0;
                stateTimer = 0;
                break;
            case 14:
                // Coming from state 4 the game picture is drawn once and the practice arrow record
                // cleared; coming from 13 the screen is filled with the mode's colour, one for
                // mode 4 and another for the rest.
                if (prevState == 4) {
                    leftArrowVisible = false;
                    setFlags(false, false);
                    game.needRedraw = true;
                    game.paint(g, null);
                }
                if (prevState == 13) {
                    System.out.println("was transition");
                    GameScreen.setColor(g, game.mode != 4 ? 12436686 : 16579708);
                    g.setClip(0, 0, screenWidth, screenHeight);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    leftArrowVisible = false;
                    setFlags(false, false);
                }
                if (prevState == 4) {
                    arrowPressed[3] = arrowPressed[2] = arrowPressed[1] = arrowPressed[0] = false;
                }
                break;
            case 17:
                itemOffset = 0;
                setFlags(false, false);
                game.needRedraw = true;
                game.paint(g, null);
                blocked = true;
                break;
            default:
                break;
        }
    }

    /**
     * Draws one frame and returns whether the screen should be repainted. With g null (the call
     * from run) it draws into bufferGraphics when renderOffscreen is set; otherwise it only
     * returns true, and paint calls it again with the canvas Graphics. Queued menu choices and
     * state entry work run first, so they happen between frames.
     */
    public boolean renderFrame(long now, Graphics g) {
        // In state 18 the name form is shown, and a hidden canvas is not drawn.
        if (state == 18) return false;
        if (!visible) return false;
        if (skipFrames > 0) {
            skipFrames--;
            return false;
        }
        // Once the splash counter runs out the splash ends and its track starts; in state 14 the
        // counter is set back to 15 frames.
        if (splashVisible && splashTimer <= 0) {
            if (state != 14) {
                splashVisible = false;
                playTrack(currentTrack, 0);
                introDone = true;
            } else {
                splashTimer = 15;
            }
        } else if (splashVisible && splashTimer > 0) {
            splashTimer--;
        }
        try {
            if (g == null && renderOffscreen && bufferGraphics != null) {
                g = bufferGraphics;
            } else if (g == null && !renderOffscreen) {
                return true;
            }
            boolean repaint = false;
            if (menuPending) {
                selectTime = System.currentTimeMillis() % 100L;
                handleMenuSelect(pendingMenu, pendingMenuArg);
            }
            if (prevState != state) {
                onStateChange(g);
                prevPrevState = prevState;
                prevState = state;
            }
            gameVisible = visible && state == 1;
            if (state != 1) {
                frameDelay = 40;
            } else {
                frameDelay = 100;
            }
            switch (state) {
                case 1:
                    // game.stopped lapses 5 seconds after game.lastTick, which also switches the
                    // player back to its extraSprite.
                    if (game.stopped && now - game.lastTick > 5000L) {
                        game.stopped = false;
                        game.selected[0] = false;
                        game.board.player.sprite = game.board.player.extraSprite;
                        game.board.player.redraw = true;
                    }
                    // needsInit asks for one full paint of the game; later frames paint only
                    // updates.
                    if (needsInit) {
                        if (game != null) {
                            game.paint(g, null, true);
                            needsInit = false;
                        }
                    } else {
                        try {
                            if (game != null) game.paint(g, null, false);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    onPaintOverlay(g);
                    repaint = true;
                    waitStart = 0L;
                    break;
                case 2: {
                    if (waitStart == 0L) {
                        waitStart = System.currentTimeMillis();
                    }
                    // Menus show at most five rows and are centred vertically, raised by the
                    // background height in game; the colour list gets getSprite() as its icon.
                    int rows = currentMenu.length < 5 ? currentMenu.length : 5;
                    int menuTop = menuYBase + screenHeight / 2 - rows * GameScreen.lineHeight / 2;
                    int imgY;
                    if (inGame) {
                        imgY = LevelGame.background.height;
                    } else {
                        imgY = 0;
                    }
                    drawMenuItems(g, currentMenu, 10, menuTop - imgY, screenWidth - 20,
                            GameScreen.lineHeight * rows + GameScreen.lineHeight / 2, 0,
                            currentMenu.equals(colorItems) ? getSprite() : null);
                    repaint = true;
                    if (game != null && game.needRedraw && inGame) {
                        game.paint(g, null);
                    }
                    if (!blocked) drawArrows(g);
                    break;
                }
                case 4:
                    drawGameFrame(g, 2, 2);
                    repaint = true;
                    waitStart = 0L;
                    break;
                case 5: {
                    // loading screen with a progress bar
                    int progress = ResourceTable.countEnabledScaled(ResourceTable.imageTable, screenWidth);
                    if (progress != stateTimer) {
                        stateTimer = progress;
                        GameScreen.setColor(g, 0);
                        g.fillRect(0, 0, screenWidth, screenHeight);
                        GameScreen.setColor(g, 0xFFFFFF);
                        g.drawString(TextResources.getText(20), screenWidth >> 1, screenHeight >> 1, Graphics.TOP | Graphics.HCENTER);
                        GameScreen.setColor(g, 8912896);
                        g.drawRect(2, screenHeight - 10, screenWidth - 4, 7);
                        GameScreen.setColor(g, 16716032);
                        g.fillRect(2, screenHeight - 9, progress - 4 < 0 ? 0 : progress - 4, 6);
                    }
                    repaint = true;
                    waitStart = 0L;
                    break;
                }
                case 7:
                    drawIntro(this, g);
                    repaint = true;
                    waitStart = 0L;
                    break;
                case 8:
                    drawScroll(this, g);
                    repaint = true;
                    waitStart = 0L;
                    break;
                case 9:
                    drawScoreTable(g, "bla", scoreTable[scoreMode]);
                    repaint = true;
                    if (!blocked) drawArrows(g);
                    break;
                case 10:
                    // The logo is drawn once on a white screen; after 1500 ms the intro of state 7
                    // follows.
                    if (stateTimer == 0) {
                        GameScreen.setColor(g, 0xFFFFFF);
                        g.fillRect(0, 0, screenWidth, screenHeight);
                        g.drawImage(baseLogo.image, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                        splashStart = System.currentTimeMillis();
                        stateTimer = 1;
                    } else if (stateTimer > 0 && System.currentTimeMillis() - splashStart > 1500L) {
                        stateTimer = 0;
                        state = 7;
                    }
                    repaint = true;
                    waitStart = 0L;
                    break;
                case 11:
                    drawList(g, helpTexts[helpIndex]);
                    if (!blocked) drawArrows(g);
                    repaint = true;
                    break;
                case 12:
                    drawList(g, aboutTexts);
                    if (!blocked) drawArrows(g);
                    repaint = true;
                    break;
                case 13:
                case 15:
                case 16:
                    // endStage 0 shows the round outcome through drawGameFrame, 1 resets
                    // stateTimer and drawPhase for one frame, and 2 runs drawResults.
                    if (endStage == 0) {
                        if (hudDirty) {
                            game.board.paint(g, null);
                            hudDirty = false;
                        }
                        drawGameFrame(g, 2, 2);
                        if (!blocked) drawArrows(g);
                    } else if (endStage == 1) {
                        stateTimer = 0;
                        drawPhase = 0;
                        endStage = 2;
                    } else if (endStage == 2) {
                        drawResults(g);
                    }
                    repaint = true;
                    waitStart = 0L;
                    break;
                case 14:
                    // The test holds exactly when the new game exists and is finished; until then
                    // the level description is shown.
                    if (game != null && (game == null || game.finished)) {
                        if (transitionPending) {
                            GameScreen.setColor(g, game.mode != 4 ? 12436686 : 16579708);
                            transitionPending = false;
                            g.setClip(0, 0, screenWidth, screenHeight);
                            g.fillRect(0, 0, screenWidth, screenHeight);
                        }
                        if (stateTimer == 0) {
                            setFlags(false, false);
                        }
                        drawBanner(g, TextResources.getText(67), screenWidth - 10, 10);
                        g.setClip(0, 0, screenWidth, screenHeight);
                        if (transitionPending) {
                            game.needRedraw = false;
                        }
                        if (game.needRedraw && prevPrevState == 4 && !blocked) {
                            game.blocked = false;
                            game.paint(g, null);
                        } else if (game.needRedraw && prevPrevState == 4 && blocked) {
                            setFlags(false, false);
                            game.paint(g, null);
                        }
                    } else {
                        // level still loading: show the level description
                        GameScreen.setColor(g, 0);
                        // The screen is cleared on entry and whenever transitionPending is set;
                        // stateTimer 1 afterwards marks the description as drawn.
                        if (stateTimer == 0 || transitionPending) {
                            g.setClip(0, 0, screenWidth, screenHeight);
                            g.fillRect(0, 0, screenWidth, screenHeight);
                            setFlags(false, false);
                        }
                        g.setClip(0, 0, screenWidth, screenHeight);
                        // With the offscreen map cache the description stays in the back buffer,
                        // so it is drawn only on the first frame or a transition.
                        if (!GameMap.renderToCache || !renderOffscreen || stateTimer == 0 || transitionPending) {
                            g.setClip(0, 0, screenWidth, screenHeight);
                            g.fillRect(0, 0, screenWidth, screenHeight);
                            // The heading is text 27 when leftArrowVisible is set, else text 20;
                            // practice shows no mode description.
                            int title = leftArrowVisible ? 27 : 20;
                            GameScreen.setColor(g, 0xFFFFFF);
                            g.drawString(TextResources.getText(title), screenWidth >> 1, 3, Graphics.TOP | Graphics.HCENTER);
                            int textY = screenHeight / 2 - modeTexts[selectedMode].length * GameScreen.lineHeight / 2;
                            g.setFont(GameScreen.boldFont);
                            if (!practiceMode) {
                                for (int i = 0; i < modeTexts[selectedMode].length; i++) {
                                    g.drawString(modeTexts[selectedMode][i], screenWidth / 2, textY, Graphics.TOP | Graphics.HCENTER);
                                    textY += GameScreen.lineHeight;
                                }
                            }
                        }
                        waitStart = 0L;
                        stateTimer = 1;
                    }
                    repaint = true;
                    break;
                case 17:
                    drawPracticeText(g);
                    repaint = true;
                    break;
                default:
                    break;
            }
            // returnToOptions set during play opens the in-game menu at the end of the frame.
            if (returnToOptions && state == 1) {
                showMenu(GameScreen.inGameMenuItems);
                returnToOptions = false;
            }
            // Without renderOffscreen nothing keeps the game picture, so in the menu, help, score
            // and about states the game is drawn again every frame.
            if (!renderOffscreen && (state == 2 || state == 11 || state == 9 || state == 12) && game != null && inGame) {
                game.needRedraw = true;
                game.paint(g, null);
            }
            inPaint = false;
            hudDirty = false;
            return repaint;
        } catch (Exception e) {
            // An error ends the frame as drawn and still asks for a repaint.
            inPaint = false;
            hudDirty = false;
            return true;
        }
    }

    /**
     * Shows practice text practiceStep, which must already be 0 or more. The game is drawn over it
     * once the panel is open and input is no longer blocked.
     */
    public void drawPracticeText(Graphics g) {
        drawList(g, practiceTexts[practiceStep]);
        if (stateTimer >= 2000) {
            g.setClip(0, 0, screenWidth, screenHeight);
            game.needRedraw = true;
            game.blocked = true;
            if (!blocked) {
                game.paint(g, null);
            }
        }
    }

    // counts the time bonus into the score, then shows the name entry or the main menu
    public void drawResults(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        if (stateTimer == 0) {
            // On the first frame the bonus comes from angleScore of the seconds since
            // game.resumeTime, and 30 points move from the score into the bonus, with the score
            // not going below 0.
            int seconds = (int) ((System.currentTimeMillis() - game.resumeTime) / 1000L);
            bonusPoints = game.angleScore(seconds);
            bonusPoints += 30;
            game.score -= 30;
            if (game.score < 0) game.score = 0;
            stateTimer = 1;
        }
        if (drawPhase <= 3) {
            // The background, top bar and state title are repainted in the first frames of the
            // slide or while transitionDone is set.
            if (stateTimer - drawStart < 5 || transitionDone) {
                g.setClip(0, 0, screenWidth, screenHeight);
                GameScreen.setColor(g, game.mode != 4 ? 12436686 : 16579708);
                if (stateTimer - drawStart < 5) {
                    transitionDone = true;
                }
                g.fillRect(0, 0, screenWidth, screenHeight);
                game.board.paintTopBar(g);
                g.setClip(0, 0, screenWidth, screenHeight);
                GameScreen.setColor(g, 0);
                int title = 0;
                switch (state) {
                    case 13:
                        title = 56;
                        break;
                    case 15:
                        title = 57;
                        break;
                    case 16:
                        title = 44;
                        break;
                    default:
                        break;
                }
                g.drawString(TextResources.getText(title), (screenWidth >> 1) + 1, 6, Graphics.TOP | Graphics.HCENTER);
            }
            GameScreen.setColor(g, game.mode != 4 ? 12436686 : 16579708);
            // The clock and bonus are not shown in state 16 or in practice.
            if (state != 16 && !practiceMode) {
                g.fillRect(screenWidth / 2 - LevelGame.glyphs.tileWidth * 3, screenHeight / 3 - (LevelGame.glyphs.height >> 1), 8 * LevelGame.glyphs.tileWidth, LevelGame.glyphs.tileHeight);
                clockSprite.draw(g, screenWidth / 2 - LevelGame.glyphs.tileWidth * 3 - clockSprite.width - 3, screenHeight / 3 - clockSprite.height, 0, 0, 0, false, false);
                game.drawNumber(g, screenWidth / 2 - LevelGame.glyphs.tileWidth * 3, screenHeight / 3 - (LevelGame.glyphs.height >> 1), bonusPoints, 6);
            }
            g.setClip(0, 0, screenWidth, screenHeight);
            g.fillRect(screenWidth / 2 - LevelGame.glyphs.tileWidth * 3, screenHeight / 3 + LevelGame.glyphs.height, 8 * LevelGame.glyphs.tileWidth, LevelGame.glyphs.tileHeight);
            if (!practiceMode) {
                game.drawNumber(g, screenWidth / 2 - LevelGame.glyphs.tileWidth * 3, screenHeight / 3 + LevelGame.glyphs.height, game.score, 6);
            }
            g.setClip(0, 0, screenWidth, screenHeight);
            stateTimer += 4;
            int oldScore = game.score;
            // The bonus drains by 133 points per frame and is added to the score while the slide
            // runs; the last step takes back the overshoot. In practice mode the score is not raised.
            if (bonusPoints > 0) {
                // With score 470 and bonus 430 the frames give 297/603, 164/736 and 31/869; the
                // next step overshoots by 102, which is taken back, ending at score 900 and bonus
                // 0.
                bonusPoints -= 133;
                if (bonusPoints < 0) {
                    if (!practiceMode) game.score += bonusPoints;
                    bonusPoints = 0;
                }
                if (!practiceMode) {
                    game.score += 133;
                }
            }
            // In state 16 the score stays as it was before this frame's step.
            if (state == 16) {
                game.score = oldScore;
            }
            // The slide is held one tile width short of the screen edge until the bonus is used
            // up.
            if (stateTimer - drawStart > screenWidth && bonusPoints > 0) {
                stateTimer = drawStart + screenWidth - Snake.spriteCache[0].tileWidth;
            }
            // When paintSlide reports the slide done: state 13 continues with game.advance, a high
            // score outside practice opens the name form in state 18, and anything else returns to
            // the main menu.
            if (game.board.paintSlide(g, stateTimer - drawStart, 4, bonusPoints == 0)) {
                GameScreen.setColor(g, game.mode != 4 ? 12436686 : 16579708);
                g.setClip(0, 0, screenWidth, screenHeight);
                g.fillRect(0, 0, screenWidth, screenHeight);
                if (state == 13) {
                    game.advance();
                } else if (isHighScore(game.mode, game.score) && !practiceMode) {
                    inGame = false;
                    GameMap.fillBackground();
                    state = 18;
                    // a new form takes a new submission
                    submitting = false;
                    Display.getDisplay(sm).setCurrent(scoreForm);
                } else {
                    inGame = false;
                    stateTimer = 0;
                    GameMap.fillBackground();
                    drawTransition(this, g);
                    showMenu(GameScreen.mainMenuItems);
                }
            }
            transitionDone = false;
        }
    }

    public void backPressed() {
        // Queues back (index 1000) for currentMenu under the same conditions that a menu select
        // needs.
        if (!blocked && !menuPending) {
            System.out.println("back option");
            menuIndex = 1000;
            setPendingMenu(currentMenu, menuIndex);
            lastSelected = -1;
        }
    }

    // record 1 holds the player name and the settings, the following records one score table each
    public static void loadScores() {
        try {
            RecordStore record;
            try {
                record = RecordStore.openRecordStore("scores", false);
            } catch (RecordStoreNotFoundException e) {
                // If the store does not exist yet, the defaults are written and then read back.
                // When they cannot be written, the values in memory stay.
                saveScores();
                record = RecordStore.openRecordStore("scores", false);
            }
            try {
                // Record 1 holds an int name length, that many chars, then one byte each for sound
                // and vibration, where 1 means on.
                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(record.getRecord(1)));
                int length = dis.readInt();
                playerName = "";
                for (int i = 0; i < length; i++) {
                    playerName = playerName + dis.readChar();
                }
                soundOn = dis.readByte() == 1;
                vibrationOn = dis.readByte() == 1;
                dis.close();
                for (int i = 0; i < scoreTable.length; i++) {
                    System.out.println("reading table: " + i);
                    // Table i is record i + 2: ten entries, each a length byte, that many chars
                    // and an int score.
                    DataInputStream tableIn = new DataInputStream(new ByteArrayInputStream(record.getRecord(i + 2)));
                    for (int j = 0; j < 10; j++) {
                        byte size = tableIn.readByte();
                        String name = "";
                        for (int k = 0; k < size; k++) {
                            name = name + tableIn.readChar();
                        }
                        int score = tableIn.readInt();
                        scoreTable[i][j * 2] = new String(name);
                        scoreTable[i][j * 2 + 1] = new Integer(score);
                    }
                    tableIn.close();
                }
                record.closeRecordStore();
            } catch (Exception e) {
                // Any read error resets both settings to on, removes the store, writes the values
                // in memory and loads again.
                System.out.println("Invalid recordstore. Recreating... " + e.toString());
                soundOn = true;
                vibrationOn = true;
                try {
                    record.closeRecordStore();
                } catch (Exception ex) {
                }
                try {
                    RecordStore.deleteRecordStore("scores");
                } catch (Exception ex) {
                }
                saveScores();
                loadScores();
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True when score is above any of the ten stored scores of the mode; a score that only ties
     * them does not count.
     */
    public static boolean isHighScore(int mode, int score) {
        boolean high = false;
        for (int i = 0; i < 20; i += 2) {
            if (score > ((Integer) scoreTable[mode][i + 1]).intValue()) {
                high = true;
                break;
            }
        }
        return high;
    }

    /**
     * Rebuilds the table with the new entry placed before the first stored score it exceeds; from
     * then on the copying runs one entry behind, so the last old entry drops out. From 90, 70, 50
     * and a new 80 it becomes 90, 80, 70, 50. Scores of 0 or less, or equal to the last entry,
     * leave the table as it was. The result is saved at once.
     */
    public static void addScore(int mode, String name, int score) {
        int source = 0;
        Object[] newScores = new Object[20];
        for (int i = 0; i < 20; i += 2) {
            String currentName = (String) scoreTable[mode][source];
            int currentScore = ((Integer) scoreTable[mode][source + 1]).intValue();
            if (score > currentScore && score > 0) {
                newScores[i] = name;
                newScores[i + 1] = new Integer(score);
                score = -1;
            } else {
                newScores[i] = currentName;
                newScores[i + 1] = new Integer(currentScore);
                source += 2;
            }
        }
        scoreTable[mode] = newScores;
        saveScores();
    }

    /**
     * Rewrites the store from scratch: deleting it first makes the new records get ids from 1, the
     * ids loadScores reads. A missing name is written as emptyName and a missing score as 0, so an
     * empty table saves as ten placeholder entries.
     */
    public static synchronized void saveScores() {
        RecordStore record = null;
        try {
            try {
                RecordStore.deleteRecordStore("scores");
            } catch (Exception e) {
            }
            record = RecordStore.openRecordStore("scores", true);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            // Layout of record 1, read back in the same order by loadScores.
            dos.writeInt(playerName.length());
            System.out.println("writing: " + playerName);
            dos.writeChars(playerName);
            dos.writeByte(soundOn ? 1 : 0);
            dos.writeByte(vibrationOn ? 1 : 0);
            byte[] data = bos.toByteArray();
            record.addRecord(data, 0, data.length);
            bos.close();
            dos.close();
            for (int i = 0; i < scoreTable.length; i++) {
                ByteArrayOutputStream tableBytes = new ByteArrayOutputStream();
                DataOutputStream tableOut = new DataOutputStream(tableBytes);
                for (int j = 0; j < 20; j += 2) {
                    // Each name length is written as a single byte.
                    tableOut.writeByte(scoreTable[i][j] == null ? (byte) emptyName.length() : (byte) ((String) scoreTable[i][j]).length());
                    tableOut.writeChars(scoreTable[i][j] == null ? emptyName : (String) scoreTable[i][j]);
                    tableOut.writeInt(scoreTable[i][j + 1] == null ? 0 : ((Integer) scoreTable[i][j + 1]).intValue());
                }
                byte[] tableData = tableBytes.toByteArray();
                record.addRecord(tableData, 0, tableData.length);
                tableBytes.close();
                tableOut.close();
            }
            record.closeRecordStore();
            System.out.println("rms saved");
        } catch (Exception e) {
            System.out.println("RMS couldn't be saved!");
            // A store that could not be written whole is closed and removed, so that loadScores
            // does not read it back.
            try {
                record.closeRecordStore();
                RecordStore.deleteRecordStore("scores");
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Each pass asks renderFrame for a frame, repaints and waits for paint when it asks, then
     * waits out the rest of frameDelay on this object's monitor. With a 40 ms delay a 15 ms frame
     * waits 25 ms; a frame longer than the delay starts the next at once.
     */
    public void run() {
        currentMenu = GameScreen.mainMenuItems;
        while (running) {
            try {
                long start = System.currentTimeMillis();
                if (renderFrame(start, null)) {
                    repaint();
                    serviceRepaints();
                }
                long elapsed;
                if ((elapsed = System.currentTimeMillis() - start) < frameDelay && frameDelay - elapsed > 0L) {
                    try {
                        synchronized (this) {
                            wait(frameDelay - elapsed);
                        }
                    } catch (Exception e) {
                    }
                }
                frameCount++;
            } catch (Exception e) {
                // An error in one frame is logged and the loop goes on while running is set.
                e.printStackTrace();
                Logger.of(sm).log("run", e);
            }
        }
    }
}
