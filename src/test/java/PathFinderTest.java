/*
 * Runs PathFinder's search on tiny text maps. finder turns the rows into a byte grid and resets
 * the shared grid; each test then sets or leaves the start, calls findPath and reads pathLength,
 * path and the static visitMap. The game reaches its menu once before all tests, and they share
 * that running state.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The search that steers the other snake in Duel and Race, on small maps. */
public class PathFinderTest
{
    @BeforeClass
    public static void start()
    {
        GameDriver.startToMenu();
    }

    /** '#' is a wall, '.' a free cell; a fresh visit map. */
    private static PathFinder finder(String... rows)
    {
        // Every row must be as long as the first, since the width comes from rows[0]; a shorter
        // row makes charAt run past its end.
        byte[][] map = new byte[rows.length][rows[0].length()];
        for (int y = 0; y < rows.length; y++)
        {
            for (int x = 0; x < map[y].length; x++)
            {
                // Free cells start at -1 and every other character becomes 90, which is the 0x5a
                // the tests later expect to find untouched.
                map[y][x] = (byte) (rows[y].charAt(x) == '.' ? -1 : 90);
            }
        }
        PathFinder.resetGrid();
        return new PathFinder(null, map);
    }

    /**
     * Searches a corridor from the given start at its right end, as a retry does, to the target at
     * its left end. The target faces right, so the cell behind it is the wall on its left.
     */
    private static PathFinder searchTheCorridor()
    {
        PathFinder finder = finder("#######", "#.....#", "#######");
        finder.currentX = 5;
        finder.currentY = 1;
        finder.findPath(1, 1, 0);
        return finder;
    }

    @Test
    public void theWallBehindTheTargetStaysBlocked()
    {
        searchTheCorridor();
        assertEquals(0x5a, PathFinder.visitMap[1][0]);
    }

    @Test
    public void aSearchFromAGivenStartTracesTheWayBackToIt()
    {
        PathFinder finder = searchTheCorridor();
        // From x=5 to x=1 is four steps, and the last entry, path[3], holds the given start.
        assertEquals(4, finder.pathLength);
        assertEquals("5,1", finder.path[3][0] + "," + finder.path[3][1]);
    }

    @Test
    public void anUnreachableTargetLeavesNoLevels()
    {
        PathFinder finder = finder("#######", "#.....#", "#######", "#.#####", "#######");
        finder.currentX = 1;
        finder.currentY = 1;
        finder.findPath(1, 3, 1);
        for (int y = 0; y < 5; y++)
        {
            for (int x = 0; x < 7; x++)
            {
                // Free cells began at -1, so this proves that a failed search puts every level it
                // wrote back to 0.
                assertTrue("no level left at " + x + "," + y, PathFinder.visitMap[y][x] == 0 || PathFinder.visitMap[y][x] == 0x5a);
            }
        }
    }

    @Test
    public void aMapOfCorridorsStillGetsAStart()
    {
        PathFinder finder = finder("#####", "#...#", "#.#.#", "#...#", "#####");
        finder.findPath(1, 1, 4);
        // No start is set here, so findPath picks one itself and leaves that cell at 0.
        assertEquals(0, PathFinder.visitMap[finder.currentY][finder.currentX]);
    }
}
