/*
 * Runs one snake game session: it counts and loads level resources and HUD sprites, builds a level
 * order, rebuilds levels on a background thread, and on each frame steps the snakes, runs the
 * countdown and mode timers, paints board and HUD and checks the current mode's goal. setMode
 * builds the order and calls restart, and advance raises the difficulty and calls restart too. The
 * restart thread creates the GameMap, resets per-level counters and switches the canvas into play.
 * paint(Graphics, Object, boolean) is the per-frame entry and ends in checkWin, which moves the
 * canvas to its next state. Sprites, levelCount, panelY and mirror are static and shared, and
 * loadLevels is expected to have run before setMode reads levelCount or paint draws sprites.
 */
import javax.microedition.lcdui.Graphics;

public class LevelGame extends ResourceTable
{
  /** The counter icon sprites, one per palette. */
  public static Sprite counterImages[] =
  {
    null, null
  };
  public static Sprite blankImage = null;
  /** The HUD panel sprite, drawn at the top or the bottom of the screen. */
  public static Sprite background = null;
  /** The sprite containing the numbers in the HUD. */
  public static Sprite glyphs = null;
  /**
   * Set to null by restart and only replaced when the restart thread builds the new GameMap.
   */
  public GameMap board;
  public int score = 0;
  /**
   * Counts paint calls; actors step only when it is a multiple of scale, and it also drives the
   * flashing colour of the delay squares.
   */
  public int frames = 0;
  /** The game mode */
  public int mode = 0;
  public static int difficulty = 5;

  public boolean stopped = false;
  public long lastTick = 0;
  /**
   * True from restart until the countdown's fifth 800 ms step; while true the snakes are not
   * updated.
   */
  public boolean roundActive = false;
  public static boolean initialized = false;
  /**
   * First the count of consecutive numbered level resources, then replaced by shuffleSequence with
   * its order length minus one.
   */
  public static int levelCount = 0;
  /** One score table per game mode. */
  public static final int tableCount = 5;
  public boolean player = false;
  public long lastFrameTime = 0;
  /**
   * Level numbers in play order; the shuffled form has one extra trailing slot not counted in
   * levelCount.
   */
  public byte[] order = null;

  /**
   * startTime is the origin of the 800 ms countdown steps and, like lastActionTime, is pushed
   * forward by any wait recorded in canvas.waitStart.
   */
  public long startTime = 0, resumeTime = 0;
  public int scale = 0;
  /** The pixel increment per frame processed. */
  public int stepX, stepY;
  /**
   * When true the HUD shows the canvas arrows instead of score and counters; checkWin sets it once
   * a level is done.
   */
  public boolean blocked = true;
  public int moveCount = 0;

  public int pendingMoves = 0;
  /**
   * Items left for each side in mode 2; restart resets both to 10.
   */
  public int playerItemsLeft = 10;
  public int rivalItemsLeft = 10;
  public int hints = 3;
  /** Reference time for the level's time limit. */
  public long lastActionTime = System.currentTimeMillis();
  public int stage = 10;

  /** The current time limit for the level. */
  public long timeLimit = 120000;

  public boolean repaintPending = false;

  /**
   * Set whenever the HUD must be drawn again; paint calls drawHud only while it is set, and
   * drawHud clears it.
   */
  public boolean needRedraw = true;
  public byte[] buffer = null;
  public MainCanvas canvas;
  public static boolean ready = true;
  private SnakeMidlet midlet;

  /** The current minute counter value. */
  public int minutes = 0;
  /** The current second counter value. */
  public int seconds = 0;

  public boolean hasSelection = false;
  /**
   * Press time that, 1500 ms later, ends the round-active phase; paint then sets it to -1, so only
   * positive values are checked and it fires once.
   */
  public long pressTime = 0;
  public int frames2 = 0;
  public boolean[] selected = new boolean[3];
  public boolean introShown = false;

  /**
   * Set when a restart completes; later restarts first wait for the canvas to clear
   * transitionPending.
   */
  public boolean finished = false;
  public long now = 0;
  /** Whether the HUD panel is drawn at the top of the screen. */
  public static boolean mirror = false;
  /**
   * Lets paint hand control to practice state 17 on the first painted frame only.
   */
  public boolean firstFrame = true;
  /**
   * Once set, every later checkWin call reapplies the end-of-level canvas state until restart
   * clears it.
   */
  public boolean levelDone = false;

  public LevelGame(MainCanvas canvas, SnakeMidlet midlet, int mode)
  {
    this.mode = mode;
    this.canvas = canvas;
    this.midlet = midlet;
    // canvas must be assigned first, because the restart reached through setMode writes canvas
    // state.
    setMode(mode);
  }

  public static void loadLevels()
  {
    // Runs once per process; later calls do nothing.
    if (!initialized)
    {
      // check the number of available levels
      int i = 1;
      try
      {
        // Counts 1.lvl, 2.lvl, ... up to the first missing number: files 1 to 30 leave i at 31 and
        // levelCount at 30. An exception ends the count where it stood.
        while (ResourceLoader.exists("/" + i + ".lvl"))
        {
          i++;
        }
      }
      catch (Exception e)
      {
      }
      levelCount = i - 1;

      if (glyphs == null)
      {
        glyphs = new Sprite(selectImage(NUMBERS_SPRITE_INDEX), 11, 2, 1);
      }

      // One counter icon per palette 0 and 1, matching the two slots of counterImages.
      loadImages(new int[] { 0, 1 });
      background = new Sprite(selectImage(PANEL_SPRITE_INDEX));
      initialized = true;
    }
  }

  public static void loadImages(int[] indices)
  {
    for (int i = 0; i < indices.length; i++)
    {
      // A new PngImage per index, so each recolouring starts from the head sprite's data.
      PngImage img = new PngImage(selectImage(HEAD_SPRITE_INDEX));
      Snake.fillPalette(img, indices[i]);
      // Editing the palette invalidates the PLTE chunk's CRC, so it is recomputed before decoding.
      img.fixChunkCrc("PLTE");
      // Stored by loop position, so indices can hold at most two entries.
      counterImages[i] = new Sprite(img.toImage(), 1, 1, 1);
      img = null;
      System.gc();
    }
  }

  public void setMode(int mode)
  {
    // Each new mode starts at stage 5 and a target length of 15, whatever an earlier game reached.
    stage = 5;
    this.mode = mode;

    GameMap.targetLength = 15;

    if (this.mode != 0)
    {
      hints = 0;
    }

    // This sequential order only survives in practice mode; shuffleSequence replaces the whole
    // array.
    order = new byte[levelCount];

    for (int i = 0; i < levelCount; i++)
    {
      order[i] = (byte) (i + 1);
    }

    if (!MainCanvas.instance.practiceMode)
    {
      GameMap.levelIndex = 0;
      shuffleSequence(order.length * order.length * order.length);
    }
    else
    {
      // Practice starts at index 5 of the unshuffled order.
      GameMap.levelIndex = 5;
    }

    restart();
  }

  public static final int[] groupA =
  {
    1, 2, 3, 4, 5, 6, 7, 8, 9, 10
  };
  public static final int[] groupB =
  {
    21, 22, 23, 24, 25, 26, 27, 28, 29, 30
  };
  public static final int[] groupC =
  {
    11, 12, 13, 14, 15, 16, 17, 18, 19, 20
  };
  // levels skipped in every mode but mode 0
  public static final int[] skipList =
  {
    1, 2, 3, 5, 6, 11, 12, 16, 21, 24, 27, 28
  };

  /**
   * Shuffles each group of ten level numbers on its own and writes groups A, B, C in that order,
   * so levels 1-10 come first, then 21-30, then 11-20. Outside mode 0 the skipList levels are
   * dropped: 5 from A, 4 from B, 3 from C, leaving 18 of 30.
   */
  private byte[] shuffleSequence(int iterations)
  {
    int[][] groups =
    {
      groupA, groupB, groupC
    };
    int k = 0;

    try
    {
      // 30 + 1 slots in mode 0, 30 - 12 + 1 = 19 otherwise; the spare last slot holds a skipped
      // level written after the last kept one, or stays 0.
      order =
          new byte[groupA.length + groupB.length + groupC.length
              - (mode != 0 ? skipList.length : 0) + 1];

      for (int i = 0; i < groups.length; i++)
      {
        // processing a given group of level indices
        int[] subSet = new int[groups[i].length];

        // init the current array
        for (int j = 0; j < subSet.length; j++)
        {
          subSet[j] = groups[i][j];
        }

        // randomization
        for (int j = 0; j < 50; j++)
        {
          // Each pass walks the group once, swapping an adjacent pair whenever randomInt's result
          // mod 3 is below 2; 50 passes let a number travel the whole group.
          for (int p = 1; p < subSet.length; p++)
          {
            if (GameMap.randomInt(0, 50) % 3 < 2)
            {
              int tmp = subSet[p - 1];

              subSet[p - 1] = subSet[p];
              subSet[p] = tmp;
            }
          }
        }

        // dump the inited array into the output array
        for (int j = 0; j < subSet.length; j++)
        {
          // Written before the skip test; a skipped value is overwritten by the next kept one
          // because k advances only for kept entries.
          order[k] = (byte) subSet[j];

          boolean shouldSkip = false;

          // The mode test in the loop condition makes mode 0 keep every level.
          for (int q = 0; q < skipList.length && mode != 0; q++)
          {
            if (subSet[j] == skipList[q])
            {
              shouldSkip = true;
            }
          }

          if (!shouldSkip)
          {
            k++;
          }
        }
      }

      // 30 in mode 0, 18 otherwise; the spare slot is excluded.
      levelCount = order.length - 1;
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }

    for (int i = 0; i < order.length; i++)
    {
      System.out.print(order[i] + " ");
    }

    return order;
  }

  /**
   * Linear from 5000 at 0 degrees down to 0 at 360: 90 gives 270 * 5000 / 360 = 3750. Above 360
   * gives 0, negative angles give more than 5000.
   */
  public int angleScore(int angle)
  {
    if (angle > 360)
    {
      return 0;
    }

    return ((360 - angle) * 5000) / 360;
  }

  public void advance()
  {
    GameMap.levelIndex++;
    // Grows by 2 per level and is capped at 24.
    GameMap.targetLength += 2;

    if (GameMap.targetLength > 24)
    {
      GameMap.targetLength = 24;
    }

    timeLimit += 30000;
    stage++;

    GameMap.backgroundIndex =
        GameMap.randomInt(0, 10) > 4
            ? BACKGROUND_SPRITE_INDEX
            : BG02_SPRITE_INDEX;

    restart();
  }

  /**
   * Puts the canvas into state 14 at once and leaves the slow work to a thread, which ends by
   * switching the canvas to state 1 with timers restarted.
   */
  public void restart()
  {
    levelDone = false;
    canvas.state = 14;
    canvas.stateTimer = 1;
    canvas.bufferedTurn = -1;

    // Releasing the old board before the thread starts lets it be collected before the new GameMap
    // is built.
    board = null;
    System.gc();

    new Thread()
    {
      // Set by launch before start, so run always sees the LevelGame that called restart.
      public LevelGame source = null;

      public void run()
      {
        // A level was already running: wait for the pause request to be handled.
        if (finished)
        {
          try
          {
            blocked = false;
            // Asks the canvas to pause, then polls every 20 ms until transitionPending is cleared
            // elsewhere.
            MainCanvas.instance.transitionPending = true;

            while (MainCanvas.instance.transitionPending)
            {
              synchronized (this)
              {
                // Waits on the thread object as a 20 ms sleep; nothing in this class notifies it.
                this.wait(20);
              }
            }
          }
          catch (Exception e)
          {
          }
        }

        // Records the last step reached so the log entry shows where an exception struck.
        int state = 0;

        try
        {
          needRedraw = true;

          // Starting with roundActive true makes paint run the countdown and hold the snakes
          // still.
          roundActive = true;
          blocked = false;
          needRedraw = true;

          playerItemsLeft = 10;
          rivalItemsLeft = 10;
          state = 1;
          PathFinder.resetGrid();
          state = 2;

          board = new GameMap(source);

          state = 3;
          Snake.resetVisited(board);
          state = 4;
          Snake.blockingSnake = null;
          frames = 0;

          hasSelection = false;

          for (int i = 0; i < selected.length; i++)
          {
            selected[i] = false;
          }

          state = 5;
          // Passing frameDelay * MainCanvas.scale makes scale equal to MainCanvas.scale.
          setScale(MainCanvas.frameDelay * MainCanvas.scale);
          state = 6;

          // Holds the level start while the canvas is in state 18.
          while (canvas.state == 18)
          {
            try
            {
              synchronized (this)
              {
                this.wait(5);
              }
            }
            catch (Exception e)
            {
            }
          }

          // The first level gets an extra 1500 ms before its countdown, once per LevelGame.
          if (GameMap.levelIndex == 0 && !introShown)
          {
            try
            {
              synchronized (this)
              {
                this.wait(1500);
              }
            }
            catch (Exception e)
            {
            }
          }

          introShown = true;

          state = 7;

          // Countdown and mode 3 timer count from here, after all waits, so loading time is not
          // charged.
          resumeTime = startTime = System.currentTimeMillis();
          lastActionTime = System.currentTimeMillis();

          canvas.state = 1;
          canvas.stateTimer = 0;
          blocked = false;
          needRedraw = true;
          finished = true;

          MainCanvas.instance.inGame = true;

          state = 8;
        }
        catch (Exception e)
        {
          // The text carries the marker, e.g. StartAgain(2) when building the GameMap failed.
          Logger.of(MainCanvas.instance.sm).log(
              "StartAgain(" + state + ")",
              e);
          e.printStackTrace();
        }
      }

      public void launch(LevelGame source)
      {
        this.source = source;
        start();
      }
    }.launch(this);
  }

  public void resetFrames()
  {
    frames = 0;
  }

  /**
   * Input counts once more than five 800 ms steps (4800 ms) have passed or roundActive is cleared,
   * and only while the player snake is not active.
   */
  public void handleInput(int action)
  {
    if (((now - startTime) / 800) > 5 ||
        !roundActive)
    {
      if (board.player != null && !board.player.active)
      {
        tryMove(board.player, action);
      }
    }
  }

  /**
   * Queues a turn for the next step; returns true only when canTurn accepts the key and the snake
   * has not teleported, and any refusal sets phase to -1.
   */
  public boolean tryMove(Snake s, int keyAction)
  {
    // Tiles of kind 50..59 ignore any turn request.
    if ((GameMap.tiles[s.nextY][s.nextX] / 10) * 10 == 50)
    {
      // A tile value of 57 gives 5 * 10 = 50 and refuses; 49 gives 40 and goes on.
      return false;
    }

    if (s.canTurn(keyAction))
    {
      if (!s.teleported)
      {
        // Keeps the previously planned direction, stores the new one, and notes the step parity at
        // which it was queued.
        s.lastQueued = s.nextDir;
        s.queuedTurn = (byte) keyAction;
        s.phase = s.stepParity;
        return true;
      }
    }

    s.phase = -1;
    return false;
  }

  /**
   * Computes the frame scale and the per-frame pixel steps.
   * 
   * @param tickWaitTime the amount of time used for a single step
   */
  public void setScale(int tickWaitTime)
  {
    // Integer division: tickWaitTime 120 with frameDelay 40 gives scale 3 and steps of 16 / 6 = 2
    // px. A value below frameDelay gives scale 0, and 16 / 0 throws ArithmeticException.
    scale = tickWaitTime / MainCanvas.frameDelay;

    stepX = 16 / (scale * 2);
    stepY = 16 / (scale * 2);
  }

  /**
   * Draws one frame and returns true if actors were stepped in it; the order is pause
   * compensation, mode 3 timer, press timeout, actor step, camera glide, board, overlays, HUD,
   * countdown, practice hand-off, then the win check.
   */
  public boolean paint(Graphics g, Object view, boolean input)
  {
    if (!MainCanvas.gameVisible)
    {
      return false;
    }

    // Net shift is the panel height only for the delay squares and pill icons; paintGame, HUD and
    // countdown draw with it removed.
    g.translate(0, mirror ? background.height : 0);

    // Returned to tell whether this frame was an update frame.
    boolean drawCycle = false;

    now = System.currentTimeMillis();

    if (canvas.waitStart > 0)
    {
      // Wait time is added to both references so neither countdown nor time limit advances during
      // it; clearing waitStart counts it once.
      lastActionTime += now - canvas.waitStart;
      startTime += now - canvas.waitStart;
      canvas.waitStart = 0;
    }

    if (mode == 3)
    {
      // timeLimit 120000 with 25000 ms gone leaves 95000: minutes 1, seconds 35.
      long remaining = timeLimit - (now - lastActionTime);

      minutes = (int) (remaining / (60 * 1000));
      seconds = (int) ((remaining / 1000) % 60);

      // Once per new second value; every third second pendingGrowth rises by 3.
      if (lastSecond != seconds)
      {
        if (seconds % 3 == 0)
        {
          board.player.pendingGrowth += 3;
        }

        needRedraw = true;
        lastSecond = seconds;
      }

      // Time out uses subState 0, while a finished level in checkWin uses 3.
      if (remaining < 0)
      {
        canvas.stateTimer = 0;
        canvas.subState = 0;
        canvas.state = 13;
      }
    }

    if (pressTime > 0)
    {
      if ((now - pressTime) > 1500)
      {
        roundActive = false;
        blocked = false;
        pressTime = -1;

        if (hasSelection)
        {
          hasSelection = false;

          for (int i = 0; i < selected.length; i++)
          {
            selected[i] = false;
          }
        }
      }
    }

    // Player tile before the actor step, to detect a move onto a new tile.
    int bx = board.player.tileX;
    int by = board.player.tileY;

    g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);

    // Actors are only updated once every 'scale' frames.
    if (frames % scale == 0)
    {
      // Set just before its test, so each update frame reaches the actor loop.
      repaintPending = true;
      frames2 = 0;
      drawCycle = true;

      if (repaintPending)
      {
        // Updates all the snakes.
        int size = board.actors.size();

        if (!roundActive)
        {
          for (int i = 0; i < size; i++)
          {
            Snake s = (Snake) board.actors.elementAt(i);

            s.update();

            if (board.player == null)
            {
              board.player = s;
            }
          }
        }
      }
    }

    if (board.player.delay == 0)
    {
      if ((board.player.tileX != bx || board.player.tileY != by))
      {
        // Glides the camera to centre the player's tile: tile times 16 pixels minus half the
        // screen, with the panel height added on y.
        board.startGlideFromCenter(
            board.player.tileX * 16 - (MainCanvas.screenWidth / 2),
            board.player.tileY * 16
                - (MainCanvas.screenHeight / 2)
                + background.height,
            MainCanvas.scale << 1);
      }
    }

    // Runs every frame, not only on update frames.
    board.updateGlide();

    // We offset the board vertically depending on the HUD's height
    g.translate(0, mirror ? -background.height : 0);

    board.paintGame(g, view, input);

    g.translate(0, mirror ? background.height : 0);

    if (board.player.delay > 0)
    {
      g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);

      // One square per delay unit, right to left 8 px apart; the outer green level cycles with
      // frames, the inner square uses colour 3 of the player's palette.
      for (int j = 0; j < board.player.delay; j++)
      {
        GameScreen.setColor(g, (frames * 32) % 255 << 8);
        g.fillRect(MainCanvas.screenWidth - 10 - j * 8, 5, 8, 8);
        GameScreen.setColor(g,
            board.player.palettes[board.player.currentPalette][3]);
        g.fillRect(MainCanvas.screenWidth - 10 - j * 8 + 1, 6, 6, 6);
      }

      if (board.player.delay == 1 && board.player.queuedTurn != -1)
      {
        // With one delay unit left and a turn queued, phase becomes the parity opposite
        // stepParity.
        board.player.phase = (board.player.stepParity + 1) % 2;
      }
    }

    repaintPending = false;

    if (hasSelection)
    {
      // Recomputed below: stays true only if any selected flag is set; every selected icon shares
      // the same centred position.
      hasSelection = false;

      int x = (MainCanvas.screenWidth - MainCanvas.pillIcons.width) >> 1;

      for (int i = 0; i < selected.length; i++)
      {
        if (selected[i])
        {
          hasSelection = true;
          MainCanvas.pillIcons.draw(g, x, (MainCanvas.screenHeight >> 1) -
              LevelGame.background.height, i, 0, 0, false, false);
        }
      }
    }

    g.translate(0, mirror ? -background.height : 0);

    if (needRedraw)
    {
      drawHud(g, view);
    }

    if (roundActive)
    {
      // 2500 ms gives step 3, "go"; steps 0, 1, 2 show frames 2, 1, 0 of numbers123, or the text
      // 3, 2, 1 in mode 4.
      int countdownStep = (int) ((now - startTime) / 800);

      if (countdownStep < 5)
      {
        if (canvas.leftArrowVisible ||
            canvas.rightArrowVisible)
        {
          canvas.setFlags(false, false);

          blocked = false;
          needRedraw = true;
        }

        if (countdownStep < 3)
        {
          // Holding lastActionTime at now starts the mode 3 clock only after the countdown.
          lastActionTime = System.currentTimeMillis();

          if (mode != 4)
          {
            MainCanvas.numbers123.draw(g, (MainCanvas.screenWidth -
                MainCanvas.numbers123.width) >>
                    1, ((MainCanvas.screenHeight - MainCanvas.numbers123.frameHeight) >>
                    1)
                    - LevelGame.background.height,
                2 - countdownStep, 0, 0, false, false);
          }
          else
          {
            // Black copies at small offsets and a light copy on top give outlined text.
            GameScreen.setColor(g, 0);
            g.drawString("" + (2 - countdownStep + 1), MainCanvas.screenWidth >> 1,
                (-1 + MainCanvas.screenHeight) >> 1, Graphics.BOTTOM
                    | Graphics.HCENTER);
            g.drawString("" + (2 - countdownStep + 1), MainCanvas.screenWidth >> 1,
                (1 + MainCanvas.screenHeight) >> 1, Graphics.BOTTOM
                    | Graphics.HCENTER);
            g.drawString("" + (2 - countdownStep + 1), (1 + MainCanvas.screenWidth) >> 1,
                MainCanvas.screenHeight >> 1, Graphics.BOTTOM | Graphics.HCENTER);
            g.drawString("" + (2 - countdownStep + 1), (-1 + MainCanvas.screenWidth) >> 1,
                MainCanvas.screenHeight >> 1, Graphics.BOTTOM | Graphics.HCENTER);

            GameScreen.setColor(g, 0x00fcfc7c);
            g.drawString("" + (2 - countdownStep + 1), MainCanvas.screenWidth >> 1,
                (-1 + MainCanvas.screenHeight) >> 1, Graphics.BOTTOM
                    | Graphics.HCENTER);
          }
        }
        else if (countdownStep == 3)
        {
          lastActionTime = System.currentTimeMillis();

          if (mode != 4)
          {
            g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
            MainCanvas.goSprite.draw(g, (MainCanvas.screenWidth - MainCanvas.goSprite.width) >> 1,
                ((MainCanvas.screenHeight - MainCanvas.numbers123.frameHeight) >> 1)
                    - background.height, 0, 0, 0,
                false, false);
          }
          else
          {
            GameScreen.setColor(g, 0);
            g.drawString(TextResources.getText(68),
                MainCanvas.screenWidth >> 1, (-1 + MainCanvas.screenHeight) >> 1,
                Graphics.BOTTOM | Graphics.HCENTER);
            g.drawString(TextResources.getText(68),
                MainCanvas.screenWidth >> 1, (1 + MainCanvas.screenHeight) >> 1,
                Graphics.BOTTOM | Graphics.HCENTER);
            g.drawString(TextResources.getText(68),
                (1 + MainCanvas.screenWidth) >> 1, MainCanvas.screenHeight >> 1, Graphics.BOTTOM
                    | Graphics.HCENTER);
            g.drawString(TextResources.getText(68),
                (-1 + MainCanvas.screenWidth) >> 1, MainCanvas.screenHeight >> 1,
                Graphics.BOTTOM | Graphics.HCENTER);

            GameScreen.setColor(g, 0x00fcfc7c);
            g.drawString(TextResources.getText(68),
                MainCanvas.screenWidth >> 1, (-1 + MainCanvas.screenHeight) >> 1,
                Graphics.BOTTOM | Graphics.HCENTER);
          }
        }
        else
        {
          // Step 4 (3200 to 3999 ms) ends the countdown and enables the canvas arrows; later steps
          // are never seen here since roundActive is then false.
          canvas.leftArrowVisible = true;
          roundActive = false;
          blocked = false;
          needRedraw = true;
        }
      }
    }

    frames++;
    frames2++;

    if (MainCanvas.instance.practiceMode && firstFrame)
    {
      MainCanvas.instance.practiceStep = 0;
      MainCanvas.instance.stateTimer = 0;
      MainCanvas.instance.state = 17;
      firstFrame = false;
    }

    g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
    checkWin(g);

    return drawCycle;
  }

  /**
   * -1 makes the first mode 3 frame count as a new second.
   */
  public int lastSecond = -1;

  public void paint(Graphics g, Object view)
  {
    paint(g, view, false);
  }

  /** The levels left after this one. */
  public int remaining()
  {
    // levelCount 18 and levelIndex 17 give 0: the current level is the last.
    return levelCount - 1 - GameMap.levelIndex;
  }

  /**
   * Icon i sits in a column offset by icon width plus four glyph widths per index, bottom-aligned
   * in the panel, followed by a two-digit value. A negative value draws the icon alone and returns
   * -1; otherwise returns the right edge of the number.
   */
  public int drawCounter(Graphics g, Object view, int i, int value)
  {
    g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);

    int x = i * (counterImages[i].frameWidth + (glyphs.width * 4));

    counterImages[i].draw(g, x, panelY + background.height - counterImages[i].height, 0, 0, 0,
        false, false);

    int y = panelY + ((background.height - glyphs.frameHeight) / 2) + 1;

    return value < 0
        ? -1
        : drawNumber(g, x + counterImages[i].frameWidth, y, value, 2);
  }

  /**
   * Right-aligns value in exactly length digits: the reversed string puts the units digit first,
   * drawn rightmost, each next one a glyph width left; gaps pad with 0 and extra high digits drop.
   * Value 1234, length 2 shows 34; returns the right edge of the units glyph.
   */
  public int drawNumber(Graphics g, int x, int y, int value, int length)
  {
    char[] src = new StringBuffer(new Integer(value).toString()).reverse()
        .toString().toCharArray();

    x += glyphs.width * length - (glyphs.width / 2);

    int finalX = x + glyphs.width;

    for (int i = 0; i < length; i++)
    {
      if (i < src.length)
      {
        glyphs
            .draw(g, x, y, src[i] - '0', mode == 4 ? 1 : 0, 0,
                false);
      }
      else
      {
        glyphs.draw(g, x, y, 0, mode == 4 ? 1 : 0, 0, false);
      }

      x -= glyphs.width;
    }

    return finalX;
  }

  public boolean checkWin(Graphics g)
  {
    // Only checked while the player snake is not blocked; modes 3 and 4 never finish here.
    if (!board.player.blocked)
    {
      switch (mode)
      {
        case 0:
          if (board.player.length >= GameMap.targetLength && !MainCanvas.instance.practiceMode)
          {
            // Raises the goal by 3 for the next level.
            GameMap.targetLength += 3;
            levelDone = true;
          }

          break;

        case 1:
          // Mode 1 is done as soon as the last level of the order is being played.
          if (GameMap.levelIndex == (levelCount - 1))
          {
            levelDone = true;
          }
          break;

        case 2:

          // Mode 2 ends when the player runs out of items; the rival's count is only clamped at
          // zero.
          if (playerItemsLeft <= 0)
          {
            playerItemsLeft = 0;
            levelDone = true;
          }

          if (rivalItemsLeft <= 0)
          {
            rivalItemsLeft = 0;
          }

          break;

        default:
          break;
      }

      if (levelDone)
      {
        blocked = true;

        // After the last level the index wraps to 0 and the canvas goes to state 15 with the
        // arrows hidden; other levels go to state 13.
        if (GameMap.levelIndex == (levelCount - 1))
        {
          canvas.stateTimer = 0;
          canvas.subState = 3;
          GameMap.levelIndex = 0;
          canvas.state = 15;
          canvas.leftArrowVisible = false;
          canvas.setFlags(true, false);
        }
        else
        {
          canvas.stateTimer = 0;
          canvas.subState = 3;
          canvas.state = 13;
        }
      }

      return levelDone;
    }

    return false;
  }

  public static int panelY = 0;

  public void drawHud(final Graphics g, final Object view)
  {

    if (needRedraw)
    {
      // panelY is static and read by drawCounter; the panel sits at the bottom unless mirror is
      // set.
      panelY = mirror ? 0 : MainCanvas.screenHeight
          - background.height;
    }

    try
    {
      needRedraw = false;

      // The caller's clip is restored once the full-screen panel is drawn.
      int clipX = g.getClipX(), clipY = g.getClipY();
      int clipWidth = g.getClipWidth(), clipHeight = g.getClipHeight();

      g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);

      background.draw(g, 0, panelY, 0, 0, 0, false);

      if (mode == 4)
      {
        GameScreen.setColor(g, 0x00bcbc5c);
        g.fillRect(0, panelY + (mirror ? 0 : 1), MainCanvas.screenWidth,
            background.height - 1);
      }

      g.setClip(clipX, clipY, clipWidth, clipHeight);

      if (canvas.state == 2 ||
          canvas.state == 11 || canvas.state == 12)
      {
        // While a transition is pending in states 2, 11 or 12, only the panel is drawn.
        if (MainCanvas.instance.transitionPending)
        {
          return;
        }
      }

      if (blocked || MainCanvas.instance.state == 2
          || MainCanvas.instance.state == 12
          || MainCanvas.instance.state == 9
          || MainCanvas.instance.state == 11)
      {
        if (blocked)
        {
          canvas.setFlags(true, false);
        }

        if (!MainCanvas.instance.transitionPending)
        {
          canvas.drawArrows(g);
        }
      }
      else
      {
        // Score is six digits starting seven glyph widths from the right edge.
        int start = MainCanvas.screenWidth - (7 * glyphs.width);

        g.setColor(0x00FFFFFF);

        int y = panelY +
            ((background.height - glyphs.frameHeight) / 2) + 1;

        drawNumber(g, start, y, score, 6);

        switch (mode)
        {
          case 0:
            int x = drawCounter(g, view, 0, hints);

            if (!MainCanvas.instance.practiceMode)
            {
              x += glyphs.width << 1;
              // targetLength 15 and length 6 give (15 - 4) / 3 = 3.
              drawNumber(g, x, y, (GameMap.targetLength - (board.player.length
                  - 2)) / 3, 3);
            }

            break;

          case 1:
            drawCounter(g, view, 0, -1);
            drawCounter(g, view, 1, -1);
            break;

          case 2:
            drawCounter(g, view, 0, playerItemsLeft);
            drawCounter(g, view, 1, rivalItemsLeft);
            break;

          case 3:
            // Minutes beside icon 0, glyph frame 10 as separator, then seconds padded to two
            // digits.
            int x2 = drawCounter(g, view, 0, minutes);

            glyphs.draw(g, x2, y, 10, 0, 0, false);
            drawNumber(g, x2 + glyphs.width, y, seconds, 2);
            break;

          default:
            break;
        }
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
}
