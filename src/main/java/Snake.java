/*
 * Moves, grows, shrinks and draws one snake on a tile grid, changing cell only on every other
 * frame. The body lives in moveBuffer, a 400-slot ring in which each entry, read from head toward
 * tail, is the direction from one segment to the next, so a straight step only moves head and tail
 * back one slot. update runs at most once per frame while acted is false: it applies queued turns,
 * lets PathFinder steer active snakes, steps the head, and then checkTile reacts to pickups, push
 * cells, link cells and hits. render then walks the ring to draw each piece, keeps the shared
 * visited grid in step with what is drawn, advances tick so stepParity alternates, and clears
 * acted for the next update. visited, blockingSnake and the sprite cache are static and so shared
 * by every snake, and a non-null blockingSnake freezes all their updates.
 */
import javax.microedition.lcdui.Graphics;

public class Snake {
   /**
    * Planner used while active is true; the main constructor creates it over the shared
    * GameMap.tiles grid, and update reads targets from it through nextMove.
    */
   public PathFinder path = null;

   /**
    * Row 0 holds the colours found in the snake image; each other row gives, position by position,
    * the colour fillPalette puts in its place, so every row needs as many entries as row 0.
    */
   public static final int[][] palettes = new int[][]{
         {16031388, 14212879, 11783454, 6990396, 1538131, 19538, 10658681},

         {16107264, 16756683, 16749497, 15294097, 11416415, 8507, 29550},

         {16031388, 16579708, 16579708, 12368988, 12368988, 19538, 12368988},

         {16031388, 12171519, 10592255, 6053119, 2171357, 19538, 1208948},

         {16031388, 13027014, 11711154, 9145227, 3552822, 19538, 10658681}
   };
   /**
    * Set by resetPath to the last slot of moveBuffer, which is 399.
    */
   public int lastIndex = 0;
   /**
    * Ring index of the head's entry; popTail moves it back one slot per step, wrapping from 0 to
    * the last slot.
    */
   public int head = 0;

   /**
    * Turn held back while the snake waits at a push cell or jumps a link; update moves it into
    * nextDir once delay is 0 and waitingForTurn is false.
    */
   public byte queuedTurn = -1;
   /**
    * Ring index just past the last segment, where a -1 sentinel is written so the render loop and
    * toString stop there.
    */
   public int tail = 0;

   /**
    * Sheet of 16x16 frames for this snake's palette; render draws nothing while it is null.
    */
   public Sprite sprite = null;
   /**
    * One recoloured sprite per palette row, shared by all snakes so each row is built only once.
    */
   public static Sprite[] spriteCache = new Sprite[Snake.palettes.length];
   public Sprite extraSprite = null;

   /**
    * Cell step per direction code as {dx, dy}: 0 moves down, 1 left, 2 up, 3 right, matching the
    * D, L, U and R letters toString prints.
    */
   public static final byte[][] dirOffsets = new byte[][]{
         {0, 1},
         {-1, 0},
         {0, -1},
         {1, 0}
   };

   /**
    * Reverse of each direction code; moveBuffer entries point back toward the tail, so the head
    * entry is the opposite of the travel direction.
    */
   public static final byte[] oppositeDir = new byte[]{
         2,
         3,
         0,
         1
   };

   /**
    * The steps of dirOffsets scaled by the 16-pixel tile size, used when walking the body in pixel
    * coordinates.
    */
   public static final short[][] dirPixelOffsets = new short[][]{
         {0, 16},
         {-16, 0},
         {0, -16},
         {16, 0}
   };

   /**
    * Travel direction of the head; update re-reads it from the head entry on every even step.
    */
   public int dir = 1;

   /**
    * Direction held just before the latest accepted turn.
    */
   public int prevDir = -1;

   /**
    * Requested new direction, or -1 for none; tryTurn checks it against canTurn before it is used.
    */
   public byte nextDir = -1;

   // ring buffer holding one direction per body segment, -1 marks an empty slot
   public byte[] moveBuffer;

   /**
    * Head cell column, with the row in tileY; pixel positions are these times 16.
    */
   public int tileX = 0;

   public int tileY = 0;

   /**
    * Head cell as it was before the latest update moved it.
    */
   public int prevTileX = 0;
   public int prevTileY = 0;

   /**
    * Pixel position where the tail end piece was drawn last frame, or -1 before the first draw;
    * render repaints that cell and unmarks it in visited.
    */
   private int lastX = -1;
   private int lastY = -1;

   /**
    * Head pixel position: on even steps the head cell itself, on odd steps the cell ahead in dir.
    */
   public int pixelX;

   public int pixelY;

   public GameMap world;

   /**
    * Set by render once a turn piece has been drawn; the next even step of update then commits the
    * turn instead of going straight.
    */
   private boolean turning = false;

   /**
    * When a pending turn is tried: 0 before the head steps, 1 after the step, -1 when nothing is
    * pending.
    */
   public int phase = -1;

   /**
    * Equal to tick % 2; the head changes cell only on even values.
    */
   public int stepParity = 0;

   /**
    * Number of body segments stored in moveBuffer counting from head.
    */
   public int length = 0;

   /**
    * Set after a jump through a link cell; render then draws the head at the destination and
    * clears it later.
    */
   public boolean teleported = false;

   /**
    * Frame counter that render advances after each update; render sets it to -1 when a turn starts
    * so the next step is even.
    */
   private int tick = 0;

   /**
    * True until the first render that follows an update; growth is held back while it is set.
    */
   public boolean waiting = true;

   /**
    * Shared [y][x] grid of cells covered by drawn snake pieces; checkTile treats a set cell under
    * the head as running into a body.
    */
   public static boolean[][] visited = null;

   /**
    * Segments still to add; each even step without a pending shrink adds one through growTail.
    */
   public int pendingGrowth = 0;

   /**
    * Entry to write at the head slot when a turn is committed: the opposite of the new direction,
    * or -1.
    */
   private byte savedDir = -1;

   /**
    * True from update until the end of the next render, which keeps update to one run per frame.
    */
   public boolean acted = false;
   /**
    * Input flags; flag 0 makes update set pendingGrowth to 1 and, in mode 0, add 10 to the score.
    */
   public boolean[] buttonPressed = new boolean[3];
   private LevelGame game = null;

   /**
    * When true the snake steers itself through path instead of taking player input.
    */
   public boolean active = false;

   public static boolean paused = false;

   /**
    * Palette row last chosen by loadSprite.
    */
   public int currentPalette = 0;

   /**
    * Tail segments still to drop; while above 0 the head does not advance and each even step
    * removes one tail entry.
    */
   public int delay = 0;

   public int counter = 0;
   /**
    * Target cell {x, y} from path.nextMove; a new one is fetched only once the head stands on it.
    */
   public byte[] lastTarget = null;
   /**
    * Set on a hit; update then skips normal steps and counts toward MainCanvas state 4.
    */
   public boolean blocked = false;
   /**
    * Cell the head is entering: the head cell on even steps, the next cell in dir on odd steps, or
    * 0 on an axis where that cell is off the map.
    */
   public int nextX = 0;
   public int nextY = 0;

   /**
    * Set when a push cell could not turn the snake; turnX and turnY keep that cell, and the hold
    * ends once the head has left it.
    */
   public boolean waitingForTurn = false;
   public byte turnX = 0;
   public byte turnY = 0;

   /**
    * Static, so a hit by any snake sets it for all of them.
    */
   public static boolean stalled = false;

   /**
    * nextDir as it stood at the end of the last even step that was not held at a push cell.
    */
   public byte lastQueued = -1;

   /**
    * stepParity before the latest update; a shrink step forces it to 1 and a link jump resets it
    * to 0.
    */
   public int prevState = 0;

   /**
    * Makes the next pickup vanish without effect, and keeps pendingGrowth at 1 in update while
    * set.
    */
   public boolean dodging = false;

   /**
    * Cell tested against visited in checkTile, taken from the head's pixel position.
    */
   public int visitX = 0;
   public int visitY = 0;

   /**
    * Set on a hit; pursueTimer then counts frames while MainCanvas state is 1 and drives the hit
    * animation that runs from head to tail.
    */
   private boolean pursuing = false;
   private int pursueTimer = 0;
   /**
    * Any non-null value halts update for every snake, since update tests this static first.
    */
   public static Snake blockingSnake = null;
   public boolean redraw = true;
   public int frames = 4;
   /**
    * Practice flag set on a push cell during practice step 4; render uses it to move MainCanvas to
    * state 17.
    */
   public boolean trapped = false;

   /**
    * Rows are indexed by y up to ResourceTable.mapHeight and columns by x up to
    * ResourceTable.mapWidth, the same bounds used for nextX and nextY.
    */
   public static final void resetVisited(GameMap gm) {
      // The old grid is dropped before a new one is sized from ResourceTable; checkTile and render
      // index it, so it has to exist before they run.
      Snake.visited = null;

      Snake.visited = new boolean[ResourceTable.mapHeight][
            ResourceTable.mapWidth];
      if (Snake.visited != null) {
         for (int y = 0; y < ResourceTable.mapHeight; y++) {
            for (int x = 0; x < ResourceTable.mapWidth; x++) {
               Snake.visited[y][x] = false;
            }
         }
      }
   }

   /**
    * Only index 0 is read here: update turns it into growth, and checkTile clears it in mode 1
    * once length reaches the stage.
    */
   public void setFlag(int index, boolean value) {
      this.buttonPressed[index] = value;
   }

   /**
    * Builds a snake at cell (x, y) with two segments trailing behind initialDir and centres the
    * view on it; for example, cell (10, 8) on a 176 by 208 screen scrolls to (72, 24).
    */
   public Snake(GameMap gp, int x, int y, int initialDir) {
      this.world = gp;
      this.game = gp.game;
      // A fresh instance always has a null sprite, so every construction runs loadSprites; that
      // fills only the shared cache through a separate loader, leaving this snake's sprite null
      // until loadSprite is called on it.
      if (this.sprite == null) {
         loadSprites();
      }

      // dir must be set before resetPath, which fills the first two entries with its opposite.
      this.dir = initialDir;
      this.resetPath();
      this.tileX = x;
      this.tileY = y;
      this.pixelX = x * 16;
      this.pixelY = y * 16;
      gp.setScroll(this.tileX * 16 - MainCanvas.screenWidth / 2, this.tileY * 16 - MainCanvas.screenHeight / 2);
      this.path = new PathFinder(this, GameMap.tiles);
   }

   /**
    * Switches between planner control and player control; switching on creates the planner if
    * needed and computes a first step from the current cell, so update has a route when it next
    * calls nextMove.
    */
   public void setActive(boolean newActive) {
      this.active = newActive;
      if (newActive) {
         if (this.path == null) {
            this.path = new PathFinder(this, GameMap.tiles);
         }

         this.path.direction = 1;
         this.path.computeStep(this.tileX, this.tileY);
      }
   }

   /**
    * Used only for sprite loading. It touches neither world nor game, and the tile is the grid
    * centre whatever x and y are.
    */
   public Snake(int x, int y) {
      // dir still holds its default 1 here, so both starting entries become 3.
      this.resetPath();
      this.tileX = ResourceTable.mapWidth
            >> 1;
      this.tileY = ResourceTable.mapHeight
            >> 1;
      this.pixelX = x * 16;
      this.pixelY = y * 16;
   }

   /**
    * Builds every palette variant into spriteCache through a throwaway snake.
    */
   public static void loadSprites() {
      Snake loader = new Snake(0, 0);

      for (int i = 0; i < Snake.palettes.length; i++) {
         loader.loadSprite(i);
      }

      loader = null;
   }

   /**
    * Points this snake at palette index, building the recoloured sprite on first use: the base PNG
    * is loaded, its palette colours are swapped, and the image is cut into 16x16 frames. Garbage
    * collection is requested before and after.
    */
   public void loadSprite(int index) {
      Runtime.getRuntime().gc();
      this.currentPalette = index;
      if (Snake.spriteCache[index] == null) {
         PngImage img = new PngImage(
               ResourceTable.selectImage(
                     ResourceTable.SNAKE_SPRITE_INDEX
               )
         );
         fillPalette(img, index);
         // PNG keeps a CRC over each chunk, so after fillPalette edits the palette the PLTE
         // checksum has to be recomputed before toImage decodes the data.
         img.fixChunkCrc("PLTE");
         Snake.spriteCache[index] = new Sprite(
               img.toImage(),
               16,
               16,
               0
         );
      }

      this.sprite = Snake.spriteCache[index];
      Runtime.getRuntime().gc();
   }

   /**
    * Restores a two-segment body: the first two slots point opposite dir and every other slot is
    * -1; for example, dir 1 gives entries 3, 3 with length and tail both 2. The buffer is
    * allocated only once, with 400 slots.
    */
   public void resetPath() {
      if (this.moveBuffer == null) {
         this.moveBuffer = new byte[400];
      }

      this.lastIndex = this.moveBuffer.length - 1;

      for (int i = 0; i < this.moveBuffer.length; i++) {
         if (i < 2) {
            this.moveBuffer[i] = oppositeDir[this.dir];
         } else {
            this.moveBuffer[i] = -1;
         }
      }

      this.length = 2;
      this.tail = 2;
      this.moveBuffer[this.length] = -1;
   }

   /**
    * True only for a quarter turn: a horizontal dir (1 or 3) to a vertical code (0 or 2), or a
    * vertical dir to a horizontal code. Reversing or keeping the direction gives false, for
    * example dir 1 with newDir 3 or 1.
    */
   public boolean canTurn(int newDir) {
      if ((this.dir != 1 || newDir != 2)
         && (this.dir != 1 || newDir != 0)
         && (this.dir != 3 || newDir != 2)
         && (this.dir != 3 || newDir != 0)
         && (this.dir != 2 || newDir != 1)
         && (this.dir != 2 || newDir != 3)
         && (this.dir != 0 || newDir != 1)
         && (this.dir != 0 || newDir != 3)) {
         return false;
      }

      return true;
   }

   /**
    * An accepted turn stores the head entry it will need, the opposite of newDir, and remembers
    * the old dir; a refused turn clears every pending-turn field so update does not try it again.
    */
   public boolean tryTurn(int newDir) {
      if (this.canTurn(newDir)) {
         this.savedDir = this.opposite((byte) newDir);
         this.prevDir = this.dir;
         return true;
      } else {
         this.savedDir = -1;
         this.nextDir = -1;
         this.phase = -1;
         return false;
      }
   }

   /**
    * Recolours img in place from row 0 to row index; index 0 is the image's own colours and needs
    * no change. It returns null in every case, and loadSprite ignores the result.
    */
   public static PngImage fillPalette(PngImage img, int index) {
      if (index != 0) {
         for (int i = 0; i < palettes[0].length; i++) {
            img.replacePaletteColor(palettes[0][i], palettes[index][i]);
         }
      }

      return null;
   }

   /**
    * Same mapping as oppositeDir, except that any other value, including -1, gives 0.
    */
   public byte opposite(byte d) {
      switch (d) {
         case 0:
            return 2;
         case 1:
            return 3;
         case 2:
            return 0;
         case 3:
            return 1;
         default:
            return 0;
      }
   }

   /**
    * Reads length + 1 entries from head, so the -1 sentinel after the body shows as a final E; a
    * fresh snake heading left prints RRE.
    */
   public String toString() {
      int i = this.head;
      String str = "";

      for (int ix = 0; ix <= this.length; ix++) {
         switch (this.moveBuffer[i]) {
            case -1:
               str = str + "E";
               break;
            case 0:
               str = str + "D";
               break;
            case 1:
               str = str + "L";
               break;
            case 2:
               str = str + "U";
               break;
            case 3:
               str = str + "R";
         }

         i++;
         if (i == this.moveBuffer.length) {
            i = 0;
         }
      }

      return str;
   }

   /**
    * Moves the body one cell in the ring: head goes back one slot and takes a copy of the old head
    * entry, and tail goes back one slot and becomes the sentinel, dropping the old last segment.
    * For example, head 0 and tail 2 become head 399 and tail 1. length is unchanged and returned,
    * and update may overwrite the copied head entry with a turn.
    */
   public int popTail() {
      byte data = this.moveBuffer[this.head];
      this.head--;
      if (this.head < 0) {
         this.head = this.moveBuffer.length - 1;
      }

      this.moveBuffer[this.head] = data;
      this.tail--;
      if (this.tail < 0) {
         this.tail = this.moveBuffer.length - 1;
      }

      this.moveBuffer[this.tail] = -1;
      return this.length;
   }

   /**
    * Adds one segment at the tail that repeats the last entry's direction, so the body extends in
    * a straight line. The sentinel is written at the new tail slot, or at slot 0 when tail reaches
    * the buffer length.
    */
   public void growTail() {
      if (this.game.mode == 0) {
         this.game.needRedraw = true;
      }

      byte data = this.tail == 0
            ? this.moveBuffer[this.moveBuffer.length - 1]
            : this.moveBuffer[this.tail - 1];
      this.moveBuffer[this.tail] = data;
      this.tail++;
      this.moveBuffer[this.tail == this.moveBuffer.length ? 0 : this.tail] = -1;
      this.length++;
   }

   /**
    * Queues segments to remove. Each step tick with delay above 0 drops one
    * tail entry instead of moving the snake. The clamp keeps at least 2 segments: with length 10,
    * i=5 gives delay 5, but i=9 gives 1, which is not above 2, so delay becomes 8.
    */
   public void shrinkBy(int i) {
      if (this.length - (this.delay + i) > 2) {
         this.delay += i;
      } else {
         this.delay = this.length - 2;
      }
   }

   /**
    * Runs one game step for this snake, only when it has not already run since the last render and
    * no snake is blocked. In order it releases a push-cell hold, cancels turns on a link cell,
    * applies button growth, lets the planner steer, promotes a queued turn, and derives
    * stepParity. On even steps it either drops a tail entry (delay above 0) or advances the ring
    * and the head, and it ends by handling the new cell in checkTile and refreshing the planner's
    * marks.
    */
   public void update() {
         if (!this.acted && !this.blocked && Snake.blockingSnake == null) {
         // A hold set at a push cell ends once the head is on another cell at an even step, and
         // only when the snake is not active; the queued turn then resumes at phase 0, so it is
         // tried before the next step.
         if (this.waitingForTurn && (this.turnX != this.tileX || this.turnY != this.tileY) && this.stepParity == 0 && !this.active) {
            if (this.queuedTurn != -1) {
               this.phase = 0;
            } else {
               this.phase = -1;
            }

            this.waitingForTurn = false;
            this.turnX = -1;
            this.turnY = -1;
         }

            // Standing on a link cell, code 50 to 59, at an even step throws away every pending
            // turn, including the one MainCanvas buffered.
            if (!this.waitingForTurn
                && this.world.tiles[this.tileY][this.tileX] / 10 * 10 == 50
                && this.stepParity == 0) {
            System.out.println("turnPhase: " + this.phase);
            this.nextDir = -1;
            this.queuedTurn = -1;
            MainCanvas.instance.bufferedTurn = -1;
            this.phase = -1;
            this.turning = false;
         }

         // The head cell is unmarked in the planner's map before moving; the new head cell gets 90
         // again at the end of update.
         PathFinder.visitMap[this.tileY][this.tileX] = 0;
         // The button sets growth to 1 instead of adding to it, so holding it adds at most one
         // segment per even step.
         if (this.buttonPressed[0] || this.dodging) {
            this.pendingGrowth = 1;
            if (this.game.mode == 0) {
               this.game.score += 10;
               this.game.needRedraw = true;
            }
         }

         this.path.clearEndMark();
         if (this.active && this.path != null && this.stepParity == 0) {
            // Any exception from planning, such as a target outside visitMap, is dropped and the
            // snake keeps its course.
            try {
               // A new target is fetched only when none exists or the head has reached the last
               // one. If that target is already marked 90, the route is recomputed from the
               // current cell and the first move of the new route is used.
               if (this.lastTarget == null
                  || this.tileX == this.lastTarget[0]
                     && this.tileY == this.lastTarget[1]) {
                  this.lastTarget = this.path.nextMove();
                  byte nx = this.lastTarget[0];
                  byte ny = this.lastTarget[1];
                  if (PathFinder.visitMap[ny][nx] == 90) {
                     this.path.currentX = -1;
                     PathFinder.visitMap[this.tileY][this.tileX] = 0;
                     this.path.computeStep(this.tileX, this.tileY);
                     this.lastTarget = this.path.nextMove();
                     nx = this.lastTarget[0];
                     ny = this.lastTarget[1];
                  }

                  // k is the direction from the target back to the head, and its opposite is the
                  // move requested; head (5, 5) with target (4, 5) gives k = 3 and move 1, which
                  // dirOffsets turns into a step to (4, 5). A target equal to the head leaves k at
                  // -1 and requests no move.
                  int k = -1;
                  if (this.tileX > nx) {
                     k = 3;
                  } else if (this.tileX < nx) {
                     k = 1;
                  } else if (this.tileY > ny) {
                     k = 0;
                  } else if (this.tileY < ny) {
                     k = 2;
                  }

                  if (k != -1) {
                     this.game.tryMove(this, Snake.oppositeDir[k]);
                  }
               }
            } catch (Exception ignored) {
            }
         }

         // A held turn becomes the active request only when no shrink is pending and no push-cell
         // hold is active.
         if (this.delay == 0 && !this.waitingForTurn && this.queuedTurn != -1) {
            this.nextDir = this.queuedTurn;
            this.queuedTurn = -1;
         }

         this.prevState = this.stepParity;
         // tick is advanced in render, so the parity flips from one update to the next; render
         // resets tick to -1 when a turn starts, which makes this the even step that commits it.
         this.stepParity = this.tick % 2;
         this.prevTileX = this.tileX;
         this.prevTileY = this.tileY;
         byte moveByte = -1;
         // On even steps the travel direction is re-read from the head entry, so a turn already
         // written there takes effect. Growth waits until the first render has happened and no
         // shrink or turn is in progress.
         if (this.stepParity == 0) {
            moveByte = this.moveBuffer[this.head];
            this.dir = this.opposite(moveByte);
            if (this.pendingGrowth > 0 && this.delay == 0 && !this.waiting && !this.turning) {
               this.growTail();
               this.pendingGrowth--;
            }
         }

         if (this.stepParity == 0) {
            if (this.delay == 0) {
               // The ring is advanced first, so the head slot used below is already the new head's
               // slot.
               this.popTail();
               // Phase 0 checks the turn before the head moves; an accepted turn leaves savedDir
               // and nextDir both set, and that keeps the straight move below from running.
               if (!this.waitingForTurn && this.nextDir != -1 && this.phase == 0) {
                  this.tryTurn(this.nextDir);
               }

               // Commits a turn that render has already drawn: the head steps in nextDir and the
               // head slot gets savedDir, the entry pointing back the way it came. A turn
               // MainCanvas buffered in the meantime is replayed through tryMove right away.
               if (!this.waitingForTurn && this.turning) {
                  this.dir = this.nextDir;
                  this.tileX = this.tileX + dirOffsets[this.dir][0];
                  this.tileY = this.tileY + dirOffsets[this.dir][1];
                  if (this.savedDir != -1) {
                     this.moveBuffer[this.head] = this.savedDir;
                  }

                  this.savedDir = -1;
                  this.nextDir = -1;
                  this.turning = false;
                  this.phase = -1;
                  if (MainCanvas.instance.bufferedTurn != -1) {
                     MainCanvas.instance.game.tryMove(this, MainCanvas.instance.bufferedTurn);
                     MainCanvas.instance.bufferedTurn = -1;
                  }
               } else if (this.savedDir == -1 || this.nextDir == -1) {
                  this.moveBuffer[this.head] = moveByte;
                  this.tileX = this.tileX + dirOffsets[this.dir][0];
                  this.tileY = this.tileY + dirOffsets[this.dir][1];
               }

               // Phase 1 checks the turn after the step. Landing on a push cell, code 40 to 49,
               // holds the turn in queuedTurn until the head leaves that cell, so the push is
               // handled first.
               if (!this.waitingForTurn && this.nextDir != -1 && this.phase == 1) {
                  if (this.world.tiles[this.tileY][this.tileX] / 10 * 10 == 40) {
                     this.waitingForTurn = true;
                     this.queuedTurn = this.nextDir;
                     this.nextDir = -1;
                  } else {
                     this.tryTurn(this.nextDir);
                  }
               }

               if (!this.waitingForTurn) {
                  this.lastQueued = this.nextDir;
               }
            } else {
               // Shrink step: instead of moving, the slot before tail becomes the sentinel and the
               // last segment is dropped, and prevState is set to 1 as if an odd frame had just
               // passed.
               this.delay--;
               int k = this.tail;
               this.moveBuffer[k = this.tail == 0 ? this.moveBuffer.length - 1 : this.tail - 1] = -1;
               this.length--;
               this.tail = k;
               if (this.delay < 0) {
                  this.delay = 0;
               }

               this.prevState = 1;
            }
         }

         // The frame's step is now used up; render clears acted again, so update cannot run twice
         // between draws.
         this.acted = true;
         // On odd steps the head is drawn one full cell ahead in dir; tile (4, 6) moving right
         // (dir 3) gives pixel (80, 96) instead of (64, 96).
         this.pixelX = this.stepParity == 0 ? this.tileX * 16 : this.tileX * 16 + 16 * dirOffsets[this.dir][0];
         this.pixelY = this.stepParity == 0 ? this.tileY * 16 : this.tileY * 16 + 16 * dirOffsets[this.dir][1];
         // nextX and nextY fall back to 0 on an axis where the cell ahead is off the map.
         this.nextX = this.stepParity == 0 ? this.tileX : (this.tileX + dirOffsets[this.dir][0] >= 0
            && this.tileX + dirOffsets[this.dir][0] < ResourceTable.mapWidth
               ? this.tileX + dirOffsets[this.dir][0]
               : 0);
         this.nextY = this.stepParity == 0 ? this.tileY : (this.tileY + dirOffsets[this.dir][1] >= 0
            && this.tileY + dirOffsets[this.dir][1] < ResourceTable.mapHeight
               ? this.tileY + dirOffsets[this.dir][1]
               : 0);
         // checkTile may move the head through a link or register a hit, so the planner's marks
         // are refreshed only afterwards, from the final head cell and the body in moveBuffer.
         this.checkTile();
         PathFinder.visitMap[this.tileY][this.tileX] = 90;
         this.path.markPath(this.tileX, this.tileY, this.moveBuffer, this.head, this.length);
      } else if (this.blocked) {
         this.acted = true;
         if (this.pursueTimer > this.length + 4 || this.game.mode == 4) {
            MainCanvas.instance.stateTimer = 0;
            MainCanvas.instance.transitionFlag = 0;
            MainCanvas.instance.state = 4;
         }
      }
   }

   /**
    * Reacts to the cell the head has reached, in this priority: pickups (codes 0 to 31), push
    * cells (tens digit 4), link cells (tens digit 5), and hits on a cell marked 90 or coded 90 or
    * 32; when none apply it checks for running into the body through visited. Push and link cells
    * are handled only on even steps.
    */
   public void checkTile() {
      byte action = this.world.tiles[(this.pixelY
            / 16)][(this.pixelX / 16)];
      // In mode 1, once length reaches the stage value, button growth and dodging are switched
      // off.
      if (this.game.mode == 1 && this.game.stage <= this.length) {
         this.dodging = false;
         if (this.world.player.equals(this)) {
            this.game.selected[1] = false;
         }

         this.setFlag(0, false);
      }

      // codes 0..31 are pickups, tens digit 4 redirects, tens digit 5 links to another cell
      if (this.world.tiles[this.tileY][this.tileX] > -1
         && this.world.tiles[this.tileY][this.tileX] < 32) {
         // A pickup reached while dodging is removed without effect and ends the dodge.
         if (!this.dodging) {
            if (this.game.mode == 3) {
               // In mode 3 a pickup's value removes segments through shrinkBy instead of adding
               // growth.
               this.shrinkBy(this.world.applyAction(this, this.world.tiles[this.tileY][this.tileX]));
            } else {
               this.pendingGrowth = this.pendingGrowth
                  + this.world.applyAction(this, this.world.tiles[this.tileY][this.tileX]);
            }
         } else {
            this.dodging = false;
         }

         // Every pickup cell is emptied, and the map gets its position in hitX and hitY with
         // hitFrame reset to 0.
         this.world.tiles[this.tileY][this.tileX] = -1;
         this.game.needRedraw = true;
         this.world.hitX = this.tileX;
         this.world.hitY = this.tileY;
         this.world.hitFrame = 0;
      } else if (this.world.tiles[this.tileY][this.tileX] / 10 * 10 == 40
         && this.stepParity == 0) {
         // The units digit gives the push direction, so code 42 sends the head up (2). If that
         // would reverse the snake, up to 8 random codes are tried for one that differs from it
         // and leads to an empty (-1) cell, and the last code drawn is used even if none
         // qualifies.
         byte blockDir = (byte) (this.world.tiles[this.tileY][this.tileX] % 10);
         if (opposite(blockDir) == this.dir) {
            int attempt = 0;

            for (int atts = 0; atts < 8; atts++) {
               if ((attempt = this.world.randomInt(0, 4)) != blockDir
                  && this.world.tiles[this.tileY + dirOffsets[attempt][1]][this.tileX + dirOffsets[attempt][0]] == -1) {
                  break;
               }
            }

            blockDir = (byte) attempt;
         }

         if (MainCanvas.instance.practiceMode && MainCanvas.instance.practiceStep == 4) {
            this.trapped = true;
         }

         // If the push is refused, the snake holds at this cell and update releases the hold once
         // the head has left it.
         if (!MainCanvas.instance.game.tryMove(this, blockDir)) {
            this.waitingForTurn = true;
            this.turnX = (byte) this.tileX;
            this.turnY = (byte) this.tileY;
         }
      } else if (this.world.tiles[this.tileY][this.tileX] / 10 * 10 == 50
         && this.stepParity == 0) {
         // The head jumps to the linked partner cell, and any pending turn moves to queuedTurn to
         // be tried after the jump; the camera then glides to centre on the destination.
         int[] link = this.world.findLink(this.tileX, this.tileY);
         this.queuedTurn = this.nextDir;
         this.turning = false;
         this.nextDir = -1;
         this.tileX = link[0];
         this.tileY = link[1];
         Snake.visited[this.tileY][this.tileX] = false;
         this.world.startGlide(this.tileX * 16 - (MainCanvas.screenWidth >> 1),
               this.tileY * 16 - (MainCanvas.screenHeight >> 1), MainCanvas.frameDelay / 8);
         this.prevState = 0;
         this.teleported = true;
      } else if (this.stepParity == 0
            && PathFinder.visitMap[this.tileY][this.tileX] == 90
         || this.world.tiles[this.tileY][this.tileX] == 90
         || this.world.tiles[this.tileY][this.tileX] == 32) {
         // Java's precedence makes this test (even step and visitMap 90) or tile 90 or tile 32, so
         // those two tile codes stop the snake on any step. A hit makes this snake blockingSnake,
         // which freezes every snake, starts the hit animation through pursuing, drops pending
         // turns, and raises length by one.
         this.stalled = true;
         this.redraw = true;
         this.pursuing = true;
         this.game.canvas.restartFlag = 0;
         Snake.blockingSnake = this;
         this.blocked = true;
         this.redraw = true;
         this.turning = false;
         this.nextDir = -1;
         this.queuedTurn = -1;
         this.length++;
      } else if (!this.turning && this.nextDir == -1) {
         // Only when no turn is in progress: the cell under pixelX and pixelY, which on odd steps
         // is the cell ahead, is tested against visited.
         this.visitY = this.pixelY / 16;
         this.visitX = this.pixelX / 16;
         // running into a cell already covered by the body
         if (Snake.visited[this.visitY][this.visitX]
            || this.world.tiles[this.tileY][this.tileX] == 90
            || this.world.tiles[this.tileY][this.tileX] == 32) {
            this.stalled = true;
            this.redraw = true;
            this.pursuing = true;
            Snake.blockingSnake = this;
            this.blocked = true;
            this.length++;
         }
      }
   }

   /**
    * Draws the snake by walking moveBuffer from head toward tail one 16-pixel step per entry,
    * choosing head, turn, straight, corner or link pieces or hit frames, then draws the tail end
    * piece one step past the last segment. It keeps visited in step with what is drawn, repaints
    * the background where the tail left, and finishes the frame: tick advances after an update,
    * pursueTimer advances during a hit, and acted is cleared so update can run again.
    */
   public void render(Graphics g, Object o, int viewPortX, int viewPortY) {
      int seg = 0;

      this.redraw = true;
      if (--this.frames >= 0) {
         this.redraw = true;
      }

      try {
         // When drawing into the cached map image the viewport offset is zeroed, so pieces land at
         // their map pixel positions.
         if (GameMap.renderToCache) {
            viewPortX = viewPortY = 0;
         }

         if (this.sprite != null) {
            try {
               int px = this.tileX * 16;
               int py = this.tileY * 16;
               int frame = 0;
               int i = 0;
               byte dir = -1;
               int headIdx = this.head;

               try {
                  // The cell of last frame's tail end is unmarked first; the end of this method
                  // marks the new tail end cell.
                  Snake.visited[this.lastY / 16][this.lastX / 16] = false;

                  // The walk stops after length segments or at the first -1 entry, whichever comes
                  // first.
                  for (seg = 0; seg < this.length && this.moveBuffer[headIdx] > -1 && this.moveBuffer[headIdx] != -1; seg++) {
                     // During a hit, segments 0 to 5 behind pursueTimer form the wave, which moves
                     // one segment toward the tail per frame, and hit frame pursueTimer - seg is
                     // drawn only while it is below 4. At pursueTimer 7, segments 2 to 7 are in
                     // the wave and segments 4 to 7 show hit frames 3 down to 0.
                     boolean blockVisible = this.pursuing
                        && this.pursueTimer - seg < 6
                        && this.pursueTimer - seg > -1
                        && this.game.mode != 4;
                     dir = this.moveBuffer[headIdx];
                     int cellX = px / 16;
                     int cellY = py / 16;
                     byte tile = this.world.tiles[cellY][cellX];
                     if (seg >= 2
                        && !this.waiting
                        && !this.teleported
                        && !this.pursuing
                        && !this.redraw) {
                        // body segments that need no repaint only mark their cells
                        if (tile / 10 * 10 == 50) {
                           int[] link = this.world.findLink(cellX, cellY);
                           Snake.visited[cellY][cellX] = true;
                           px = link[0] * 16;
                           py = link[1] * 16;
                           cellX = px / 16;
                           cellY = py / 16;
                           Snake.visited[cellY][cellX] = true;
                        }
                     } else {
                        // Picks the body piece from this entry and the one toward the head: a
                        // change of axis gives corner frame 5 with rotation i, otherwise straight
                        // frame 3 with i set to 1 for vertical and 0 for horizontal.
                        if (seg > 0 && seg < this.moveBuffer.length && dir != -1) {
                           byte before = this.moveBuffer[headIdx - 1 < 0 ? this.moveBuffer.length - 1 : headIdx - 1];
                           frame = 5;
                           if (before == 3 && dir == 2 || before == 0 && dir == 1) {
                              i = 1;
                           } else if (before == 0 && dir == 3 || before == 1 && dir == 2) {
                              i = 2;
                           } else if (before == 2 && dir == 3 || before == 1 && dir == 0) {
                              i = 3;
                           } else if (before == 3 && dir == 0 || before == 2 && dir == 1) {
                              i = 0;
                           } else if (dir == 2 || dir == 0) {
                              i = 1;
                              frame = 3;
                           } else if (dir == 3 || dir == 1) {
                              frame = 3;
                              i = 0;
                           }
                        }

                        // The two front segments get their background repainted first, except for
                        // a blocked snake in mode 4.
                        if (seg <= 1 && (!this.blocked || this.game.mode != 4)) {
                           this.world.paintTile(g, o, cellX, cellY, 1);
                        }

                        // A segment on a link cell is drawn as frame 9 at both ends of the link,
                        // rotated by its direction, and the walk continues from the partner cell,
                        // which is marked in visited.
                        if (tile / 10 * 10 == 50) {
                           int[] link = this.world.findLink(cellX, cellY);
                           this.world.paintTile(g, null, cellX, cellY, 1);
                           // linkRot maps direction codes 3, 0, 1, 2 to rotations 0, 1, 2, 3; the
                           // exit piece uses the rotation two steps further on.
                           int linkRot = dir == 3
                              ? 0
                              : (
                                 dir == 0
                                    ? 1
                                    : (dir == 1 ? 2 : (dir == 2 ? 3 : -1))
                              );
                           if (this.pursuing && (blockVisible || seg <= this.pursueTimer)) {
                              if (blockVisible && this.pursueTimer - seg < 4) {
                                 GameMap.hitSprite
                                    .draw(
                                       g,
                                       px - viewPortX,
                                       py - viewPortY,
                                       this.pursueTimer - seg,
                                       0,
                                       0,
                                       false,
                                       !GameMap.renderToCache
                                    );
                                 this.teleported = false;
                              }
                           } else {
                              this.sprite
                                 .draw(
                                    g,
                                    cellX * 16
                                       - viewPortX,
                                    cellY * 16
                                       - viewPortY,
                                    9,
                                    linkRot,
                                    0,
                                    false,
                                    false
                                 );
                           }

                           // Right after a jump the head is drawn at the entry point and pixelX
                           // and pixelY follow it, unless the hit wave covers it.
                           if (this.teleported) {
                              if (!this.pursuing
                                 || this.pursuing && (!blockVisible || this.pursueTimer < seg - 4)) {
                                 this.pixelX = px;
                                 this.pixelY = py;
                                 this.sprite
                                    .draw(
                                       g,
                                       px - viewPortX,
                                       py - viewPortY,
                                       2,
                                       this.dir == 1 ? 0 : (this.dir == 0 ? 3 : (this.dir == 3 ? 2 : 1)),
                                       0,
                                       false,
                                       !GameMap.renderToCache
                                    );
                              }
                           } else if (blockVisible && this.pursueTimer - seg < 4) {
                              GameMap.hitSprite
                                 .draw(
                                    g,
                                    cellX * 16
                                       - viewPortX,
                                    cellY * 16
                                       - viewPortY,
                                    this.pursueTimer - seg,
                                    0,
                                    0,
                                    false,
                                    !GameMap.renderToCache
                                 );
                              System.out.println("drawing explo");
                           }

                           px = link[0] * 16;
                           py = link[1] * 16;
                           cellX = px / 16;
                           cellY = py / 16;
                           this.world.paintTile(g, null, cellX, cellY, 1);
                           if (linkRot != -1) {
                              if (this.pursuing && (blockVisible || seg <= this.pursueTimer)) {
                                 if (this.pursueTimer - seg < 4) {
                                    GameMap.hitSprite
                                       .draw(
                                          g,
                                          cellX * 16
                                             - viewPortX,
                                          cellY * 16
                                             - viewPortY,
                                          this.pursueTimer - seg,
                                          0,
                                          0,
                                          false,
                                          !GameMap.renderToCache
                                       );
                                 }
                              } else {
                                 this.sprite
                                    .draw(
                                       g,
                                       cellX * 16
                                          - viewPortX,
                                       cellY * 16
                                          - viewPortY,
                                       9,
                                       linkRot == 0
                                          ? 2
                                          : (linkRot == 1 ? 3 : (linkRot == 2 ? 0 : (linkRot == 3 ? 1 : -1))),
                                       0,
                                       false,
                                       false
                                    );
                              }
                           }

                           Snake.visited[cellY][cellX] = true;
                        }

                        // Head segment: with no turn requested it shows head frame 2, or 1 on odd
                        // steps while no shrink is pending; with a turn requested it shows a turn
                        // piece instead.
                        if (seg == 0) {
                           byte nextEntry = this.nextDir;
                           if (!this.teleported) {
                              if (nextEntry == -1) {
                                 try {
                                    if (!blockVisible && !this.pursuing || this.game.mode == 4) {
                                       this.pixelX = px;
                                       this.pixelY = py;
                                       int headFrame = 2 - (this.delay == 0 ? this.stepParity : 0);
                                       this.sprite
                                          .draw(
                                             g,
                                             px - viewPortX,
                                             py - viewPortY,
                                             headFrame,
                                             dir == 3 ? 0 : (dir == 2 ? 3 : (dir == 1 ? 2 : 1)),
                                             0,
                                             false,
                                             !GameMap.renderToCache
                                          );
                                    } else {
                                       if (!this.blocked || this.game.mode != 4) {
                                          this.world.paintTile(g, null, px, py, 0);
                                       }

                                       if (this.pursueTimer - seg < 4 && this.game.mode != 4) {
                                          GameMap.hitSprite
                                             .draw(
                                                g,
                                                px - viewPortX,
                                                py - viewPortY,
                                                this.pursueTimer - seg,
                                                0,
                                                0,
                                                false,
                                                !GameMap.renderToCache
                                             );
                                       }
                                    }

                                    // On odd steps the head also draws frame 0 one cell ahead in
                                    // dir, unless that cell is a link.
                                    if (this.stepParity == 1 && this.delay == 0) {
                                       int aheadX = px + dirPixelOffsets[this.dir][0];
                                       int aheadY = py + dirPixelOffsets[this.dir][1];
                                       if (this.world.tiles[aheadY / 16][aheadX / 16] / 10 * 10
                                          != 50) {
                                          if (blockVisible) {
                                             this.world.paintTile(g, null, aheadX, aheadY, 0);
                                             if (this.pursueTimer - seg < 4) {
                                                GameMap.hitSprite
                                                   .draw(
                                                      g,
                                                      aheadX - viewPortX,
                                                      aheadY - viewPortY,
                                                      this.pursueTimer - seg,
                                                      0,
                                                      0,
                                                      false,
                                                      !GameMap.renderToCache
                                                   );
                                             }
                                          } else if (!this.pursuing && !this.blocked) {
                                             this.sprite
                                                .draw(
                                                   g,
                                                   aheadX - viewPortX,
                                                   aheadY - viewPortY,
                                                   0,
                                                   dir == 3
                                                      ? 0
                                                      : (
                                                         dir == 2
                                                            ? 3
                                                            : (dir == 1 ? 2 : 1)
                                                         ),
                                                   0,
                                                   false,
                                                   !GameMap.renderToCache
                                                );
                                          }
                                       }
                                    }
                                 } catch (Exception ignored) {
                                 }
                              }
                           } else if (this.stepParity == 0 && this.prevState == 1 && this.acted) {
                              // After a jump the head is drawn here, at the partner cell, once an
                              // even step follows an odd one in this frame's update; teleported is
                              // cleared at that point.
                              this.teleported = false;
                              this.pixelX = px;
                              this.pixelY = py;
                              int headFrame = 2 - (this.delay == 0 ? this.stepParity : 0);
                              int headRot = this.dir == 1 ? 0 : (this.dir == 0 ? 3 : (this.dir == 3 ? 2 : 1));
                              this.sprite
                                 .draw(
                                    g,
                                    px - viewPortX,
                                    py - viewPortY,
                                    headFrame,
                                    headRot,
                                    0,
                                    false,
                                    !GameMap.renderToCache
                                 );
                           }

                           // A requested turn picks a turn piece from dir and nextEntry: frame 8
                           // or 12 with rotation i is drawn at the head, and that frame minus one
                           // in the cell toward the new direction.
                           if (nextEntry != -1) {
                              try {
                                 if (this.dir == 2 && nextEntry == 1) {
                                    frame = 12;
                                    i = 1;
                                 } else if (this.dir == 0 && nextEntry == 1) {
                                    frame = 8;
                                    i = 3;
                                 } else if (this.dir == 2 && nextEntry == 3) {
                                    frame = 8;
                                    i = 1;
                                 } else if (this.dir == 0 && nextEntry == 3) {
                                    i = 3;
                                    frame = 12;
                                 } else if (this.dir == 1 && nextEntry == 2) {
                                    i = 0;
                                    frame = 8;
                                 } else if (this.dir == 3 && nextEntry == 2) {
                                    i = 0;
                                    frame = 12;
                                 } else if (this.dir == 3 && nextEntry == 0) {
                                    i = 2;
                                    frame = 8;
                                 } else if (this.dir == 1 && nextEntry == 0) {
                                    i = 2;
                                    frame = 12;
                                 }

                                 if (this.world.tiles[this.tileY][this.tileX] / 10
                                       * 10
                                    != 50) {
                                    if (!blockVisible) {
                                       this.sprite
                                          .draw(
                                             g,
                                             px - viewPortX,
                                             py - viewPortY,
                                             frame,
                                             i,
                                             0,
                                             false,
                                             !GameMap.renderToCache
                                          );
                                    } else {
                                       this.world.paintTile(
                                          g,
                                          null,
                                          px / 16,
                                          py / 16,
                                          1
                                       );
                                       if (this.pursueTimer - seg < 4 && this.game.mode != 4) {
                                          GameMap.hitSprite
                                             .draw(
                                                g,
                                                px - viewPortX,
                                                py - viewPortY,
                                                this.pursueTimer - seg,
                                                0,
                                                0,
                                                false,
                                                !GameMap.renderToCache
                                             );
                                       }
                                    }

                                    int axx = px + dirPixelOffsets[nextEntry][0];
                                    int ayy = py + dirPixelOffsets[nextEntry][1];
                                    if (!this.pursuing && !this.blocked) {
                                       this.sprite
                                          .draw(
                                             g,
                                             axx - viewPortX,
                                             ayy - viewPortY,
                                             frame - 1,
                                             i,
                                             0,
                                             false,
                                             !GameMap.renderToCache
                                          );
                                    }
                                 }

                                 // Drawing a turn in a frame that had an update primes the commit:
                                 // tick becomes -1, the increment at the end of this method brings
                                 // it to 0, and the next update sees an even step with turning
                                 // set.
                                 if (this.acted) {
                                    this.tick = -1;
                                    this.turning = true;
                                 }
                              } catch (Exception ignored) {
                              }
                           }
                        } else {
                           // For other segments, while blocked, a link cell the wave has already
                           // reached has both of its ends repainted.
                           if (this.world.tiles[py / 16][px / 16] / 10
                                 * 10
                                 == 50
                              && this.blocked
                              && this.pursueTimer >= seg) {
                              this.world
                                 .paintTile(g, null, px / 16, py / 16, 1);
                              int[] atlink = this.world.findLink(px / 16, py / 16);
                              this.world.paintTile(g, null, atlink[0], atlink[1], 1);
                           }

                           if (this.world.tiles[py / 16][px / 16] / 10
                              * 10
                              != 50) {
                              if (blockVisible) {
                                 this.world
                                    .paintTile(g, null, px / 16, py / 16, 1);
                                 if (this.pursueTimer - seg < 4) {
                                    GameMap.hitSprite
                                       .draw(
                                          g,
                                          px - viewPortX,
                                          py - viewPortY,
                                          this.pursueTimer - seg,
                                          0,
                                          0,
                                          false,
                                          !GameMap.renderToCache
                                       );
                                 }
                              } else if (!this.pursuing || this.pursuing && !blockVisible) {
                                 if (!this.blocked) {
                                    this.world
                                       .paintTile(g, null, px / 16, py / 16, 1);
                                 }

                                 // Body pieces show frame + stepParity, so each piece alternates
                                 // between two frames with the step; segments the wave has reached
                                 // are no longer drawn.
                                 if (this.pursuing && this.pursueTimer < seg || !this.pursuing) {
                                    this.sprite
                                       .draw(
                                          g,
                                          px - viewPortX,
                                          py - viewPortY,
                                          frame + this.stepParity,
                                          i,
                                          0,
                                          false,
                                          !GameMap.renderToCache
                                       );
                                 }
                              }
                           }
                        }

                        ResourceTable.setImageLoadEnabled(true);
                     }

                     // The segment right behind the head marks its cell, which checkTile reads as
                     // body.
                     if (seg == 1) {
                        Snake.visited[cellY][cellX] = true;
                     }

                     // Each entry points to the next segment toward the tail, so adding its pixel
                     // offset walks back along the body.
                     px += dirPixelOffsets[this.moveBuffer[headIdx]][0];
                     py += dirPixelOffsets[this.moveBuffer[headIdx]][1];
                     if (++headIdx == this.moveBuffer.length) {
                        headIdx = 0;
                     }

                     // When the wave reaches a segment, the camera glides toward the position
                     // reached after it, offset by the background height.
                     if (this.pursueTimer - seg == 0 && this.pursuing) {
                        this.world
                           .startGlideFromCenter(
                              px - (MainCanvas.screenWidth >> 1),
                              py - (MainCanvas.screenHeight >> 1)
                                 + this.game.background.height,
                              2
                           );
                     }
                  }
               } catch (Exception e) {
                  e.printStackTrace();
               }

               // px and py now sit one step past the last drawn segment, where the tail end piece
               // goes; its rotation comes from the last entry, so entry 3 gives frame 9 with
               // rotation 0.
               int tailIdx = this.tail - 1 < 0 ? this.moveBuffer.length - 1 : this.tail - 1;
               if (this.moveBuffer[tailIdx] == 2) {
                  frame = 9;
                  i = 3;
               } else if (this.moveBuffer[tailIdx] == 0) {
                  frame = 9;
                  i = 1;
               } else if (this.moveBuffer[tailIdx] == 3) {
                  frame = 9;
                  i = 0;
               } else if (this.moveBuffer[tailIdx] == 1) {
                  frame = 9;
                  i = 2;
               }

               // If last frame's tail end was on a link cell, the partner cell is repainted unless
               // blocked and is unmarked in visited; during practice step 3 this also moves
               // MainCanvas to state 17.
               if (this.lastY != -1
                  && this.world.tiles[this.lastY / 16][this.lastX
                     / 16] / 10
                     * 10
                     == 50) {
                  int[] link = this.world.findLink(this.lastX / 16, this.lastY / 16);
                  if (MainCanvas.instance.practiceMode && MainCanvas.instance.practiceStep == 3) {
                     MainCanvas.instance.stateTimer = 0;
                     MainCanvas.instance.state = 17;
                  }

                  if (!this.blocked) {
                     this.world.paintTile(g, null, link[0], link[1], 1);
                  }

                  Snake.visited[link[1]][link[0]] = false;
               }

               // Before the first draw lastY is -1, and -1 / 16 is 0 in Java, so row 0 is read. A
               // trapped snake whose previous tail end is on a push cell during practice step 4
               // also moves MainCanvas to state 17.
               if (this.world.tiles[this.lastY / 16][this.lastX
                        / 16] / 10
                        * 10
                     == 40
                  && MainCanvas.instance.practiceMode
                  && MainCanvas.instance.practiceStep == 4
                  && this.trapped) {
                  MainCanvas.instance.stateTimer = 0;
                  MainCanvas.instance.state = 17;
               }

               // Old and new tail end cells are repainted from the background; calls in this
               // method pass pixel coordinates when the last argument is 0 and cell coordinates
               // when it is 1.
               if (this.lastX != -1 && this.lastY != -1) {
                  this.world.paintTile(g, o, this.lastX, this.lastY, 0);
                  this.world.paintTile(g, o, px, py, 0);
                  Snake.visited[py / 16][px
                     / 16] = false;
                  Snake.visited[this.lastY / 16][this.lastX
                     / 16] = false;
               }

               this.lastX = px;
               this.lastY = py;
               int parity = this.stepParity;
               // The tail end uses a wave window of 0 to 4, one shorter than the body's. Otherwise
               // it shows frame 9 plus parity, with no parity added while growth is pending, and
               // only while pursueTimer is below length, or always in mode 4.
               boolean tailExploding = this.pursuing
                  && this.pursueTimer - seg < 5
                  && this.pursueTimer - seg > -1;
               if (tailExploding && this.game.mode != 4) {
                  if (this.game.mode != 4) {
                     this.world.paintTile(g, null, px / 16, py / 16, 1);
                  }

                  if (this.pursueTimer - seg < 4 && this.game.mode != 4) {
                     GameMap.hitSprite
                        .draw(
                           g,
                           px - viewPortX,
                           py - viewPortY,
                           this.pursueTimer - seg,
                           0,
                           0,
                           false,
                           !GameMap.renderToCache
                        );
                  }
               } else if (this.pursueTimer < this.length && this.game.mode != 4 || this.game.mode == 4) {
                  this.sprite
                     .draw(
                        g,
                        px - viewPortX,
                        py - viewPortY,
                        frame + (this.pendingGrowth == 0 ? parity : 0),
                        i,
                        0,
                        false,
                        !GameMap.renderToCache
                     );
               }

               // The new tail end cell is marked in visited after the repaint above cleared it.
               Snake.visited[py / 16][px
                  / 16] = true;
            } catch (Exception e) {
               e.printStackTrace();
            }
         }

         // Only a frame that followed an update advances tick, so stepParity flips once per
         // update.
         if (this.acted) {
            this.waiting = false;
            if (this.waiting) {
               this.render(g, o, viewPortX, viewPortY);
               return;
            }

            this.tick++;
         }

         this.redraw = false;
         // The hit animation clock advances only while MainCanvas is in state 1.
         if (this.pursuing && MainCanvas.instance.state == 1) {
            this.pursueTimer++;
         }

         // Clearing acted lets update run again on the next frame.
         this.acted = false;
      } catch (Exception ignored) {
      }
   }
}
