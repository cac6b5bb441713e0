/*
 * Drives the game under test: it starts the MIDlet headless, polls conditions until they hold or
 * 20 seconds pass, and presses keys through the canvas's keyPressed. Menu helpers wait for a menu
 * to settle before each key. Play helpers edit GameMap.tiles directly to stage pickups and walls,
 * and steer the player with a breadth-first search over free cells. Every helper reads
 * MainCanvas.instance, so startToMenu must run first.
 */
import java.util.Vector;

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

    /**
     * A test's check, polled by waitFor until it returns true.
     */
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
        // Waits for state 7 with a little time run on its timer, then presses key 5 to skip it.
        waitFor("the intro", () -> canvas() != null && canvas().state == 7 && canvas().stateTimer > 50);
        canvas().keyPressed(Canvas.KEY_NUM5);
        waitForMenu(GameScreen.mainMenuItems);
    }

    public static void waitFor(String what, Condition condition)
    {
        // Polls every 10 ms; on time-out the error names the wait and the canvas state, to show
        // where play got stuck.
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
            // Wraps the interrupt so callers and lambdas need no throws clause.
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
            // One press per step, toward the entry's position; each press waits until the
            // selection has moved and the timer has reached 3000 before the next.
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
        // A missing entry fails the test here, so choose never loops forever.
        throw new AssertionError("no entry " + entry);
    }

    /** Picks the mode on Play and, where it asks, the first colour; returns once play runs. */
    public static LevelGame startMode(int mode)
    {
        startCountdown(mode);
        waitFor("play", () -> !canvas().game.roundActive);
        return canvas().game;
    }

    /** As startMode, but returns while the countdown runs. */
    public static LevelGame startCountdown(int mode)
    {
        // The Play entry is found by text number 45, so it follows the loaded text table.
        choose(GameScreen.mainMenuItems, TextResources.getText(45));
        choose(MainCanvas.modeMenuItems, MainCanvas.modeMenuItems[mode]);
        if (mode != 4)
        {
            choose(MainCanvas.colorItems, MainCanvas.colorItems[0]);
        }
        waitFor("the countdown", () -> canvas().state == 1 && canvas().game != null && canvas().game.roundActive);
        return canvas().game;
    }

    /** Turns the player to the right of its heading and waits for the turn. */
    public static void turn()
    {
        // Example: heading 0 gives turn 1, which keyFor sends as LEFT.
        int turn = (player().dir + 1) % 4;
        action(keyFor(turn));
        waitFor("the turn", () -> player().dir == turn);
    }

    public static Snake player()
    {
        return canvas().game.board.player;
    }

    /**
     * Puts a tile on the cell that many steps ahead of the snake's head. A cell cleared to -1 is
     * freed in the path search's map too, where a wall it held would still stop the snake.
     */
    public static void placeAhead(Snake snake, int steps, int tile)
    {
        // Example: a head at (5, 5) heading along an offset of (1, 0), with steps 2, reaches (7,
        // 5).
        int x = snake.tileX + Snake.dirOffsets[snake.dir][0] * steps;
        int y = snake.tileY + Snake.dirOffsets[snake.dir][1] * steps;
        GameMap.tiles[y][x] = (byte) tile;
        if (tile == -1)
        {
            PathFinder.visitMap[y][x] = 0;
        }
    }

    /** Walls in the three cells the snake's head can move to next. */
    public static void wallIn(Snake snake)
    {
        for (int d = 0; d < 4; d++)
        {
            // Skipping the reverse direction leaves only the cells the head can enter next.
            if (d != Snake.oppositeDir[snake.dir])
            {
                GameMap.tiles[snake.tileY + Snake.dirOffsets[d][1]][snake.tileX + Snake.dirOffsets[d][0]] = 90;
            }
        }
    }

    public static int keyFor(int direction)
    {
        // Directions 0 to 3 map to DOWN, LEFT, UP and RIGHT.
        return new int[] {Canvas.DOWN, Canvas.LEFT, Canvas.UP, Canvas.RIGHT}[direction];
    }

    private static boolean free(int x, int y)
    {
        byte[][] tiles = GameMap.tiles;
        // A cell off the map, holding tile 90 or 32, or marked in Snake.visited counts as blocked.
        return y >= 0 && x >= 0 && y < tiles.length && x < tiles[0].length && tiles[y][x] != 90 && tiles[y][x] != 32 && !Snake.visited[y][x];
    }

    /**
     * Presses the arrow that starts the shortest free way from the player's head to the cell, as
     * a player steering there would; any free turn when there is no way.
     */
    public static void steerTowards(int x, int y)
    {
        Snake p = player();
        byte[][] tiles = GameMap.tiles;
        // For each cell, first holds the first move out of the head that reached it, or -1 while
        // the cell is unreached; it also serves as the search's seen marks.
        int[][] first = new int[tiles.length][tiles[0].length];
        for (int i = 0; i < first.length; i++)
        {
            java.util.Arrays.fill(first[i], -1);
        }
        Vector queue = new Vector();
        int want = -1;
        for (int d = 0; d < 4; d++)
        {
            int nx = p.tileX + Snake.dirOffsets[d][0];
            int ny = p.tileY + Snake.dirOffsets[d][1];
            if (d != Snake.oppositeDir[p.dir] && free(nx, ny))
            {
                first[ny][nx] = d;
                queue.addElement(new int[] {nx, ny});
                // Until the target is found, want is the current heading when that cell is free,
                // else the lowest free direction, so with no way through the snake turns only if
                // it must.
                if (want == -1 || d == p.dir)
                {
                    want = d;
                }
            }
        }
        // The queue only grows and i walks it in order, which makes this a breadth-first search:
        // the first arrival at the target is the shortest way.
        for (int i = 0; i < queue.size(); i++)
        {
            int[] cell = (int[]) queue.elementAt(i);
            if (cell[0] == x && cell[1] == y)
            {
                want = first[y][x];
                break;
            }
            for (int d = 0; d < 4; d++)
            {
                int nx = cell[0] + Snake.dirOffsets[d][0];
                int ny = cell[1] + Snake.dirOffsets[d][1];
                if (free(nx, ny) && first[ny][nx] == -1)
                {
                    // Each new cell inherits its parent's first move, so the target's entry is the
                    // arrow to press now.
                    first[ny][nx] = first[cell[1]][cell[0]];
                    queue.addElement(new int[] {nx, ny});
                }
            }
        }
        // No key is pressed when the wanted move is the heading, so a straight run sends no
        // presses.
        if (want != -1 && want != p.dir)
        {
            action(keyFor(want));
        }
    }

    /** Waits while steering the player round the map's corners, clear of walls and bodies. */
    public static void waitWhileSteering(String what, Condition condition)
    {
        // The corners lie three cells in from each edge; on a 20-wide map the right-hand ones are
        // at x 16.
        int[][] corners = {{3, 3}, {GameMap.tiles[0].length - 4, 3}, {GameMap.tiles[0].length - 4, GameMap.tiles.length - 4}, {3, GameMap.tiles.length - 4}};
        int[] corner = {0};
        waitFor(what, () -> {
            Snake p = player();
            // Within one cell of the current corner, the next corner in the listed order becomes
            // the target, so the player circles the map.
            if (Math.abs(p.tileX - corners[corner[0]][0]) + Math.abs(p.tileY - corners[corner[0]][1]) < 2)
            {
                corner[0] = (corner[0] + 1) % 4;
            }
            return steerUntil(corners[corner[0]][0], corners[corner[0]][1], condition);
        });
    }

    /** Waits while steering the player to the cell. */
    public static void steerTo(String what, int x, int y, Condition condition)
    {
        waitFor(what, () -> steerUntil(x, y, condition));
    }

    public static boolean steerUntil(int x, int y, Condition condition)
    {
        // A settled panel at state 4 gets select, so play restarts and steering can go on.
        if (canvas().state == 4 && canvas().stateTimer >= 2000 && !canvas().blocked)
        {
            // a crash: select restarts the level
            action(Canvas.FIRE);
        }
        // Steers only in play and only while the condition fails; the 40 ms pause spaces the
        // presses out.
        if (canvas().state == 1 && !condition.holds())
        {
            steerTowards(x, y);
            sleep(40);
        }
        return condition.holds();
    }

    /** Waits for an end or banner panel to open and selects on it. */
    public static void confirmPanel(int state)
    {
        waitFor("panel of state " + state, () -> canvas().state == state && canvas().stateTimer >= 2000 && !canvas().blocked);
        action(Canvas.FIRE);
    }
}
