/**
 * Lists the game's images by index and records which of them have been selected for loading. Each
 * index constant takes the next value of nextIndex in declaration order, so constant k names row k
 * of imageTable; the 22 constants run from 0 to 21, and a new image needs its constant and its row
 * added at the same position. selectImage flags a row and remembers its path. countEnabledScaled
 * turns the flagged share into a scaled count. imageLoadEnabled is the switch that GameScreen's
 * drawing code checks before drawing images.
 */
public class ResourceTable
{
    public static int mapWidth = 20;
    public static int mapHeight = 20;
    /**
     * Static initializers run in textual order, so this counter must stay above the constants; it
     * ends at 22.
     */
    public static int nextIndex = 0;
    public static final int SNAKE_SPRITE_INDEX = nextIndex++;
    public static final int BACKGROUND_SPRITE_INDEX = nextIndex++;
    public static final int ITEMS_SPRITE_INDEX = nextIndex++;
    public static final int TILES_SPRITE_INDEX = nextIndex++;
    public static final int SELECTER_SPRITE_INDEX = nextIndex++;
    public static final int MENUTILES_SPRITE_INDEX = nextIndex++;
    public static final int SNAKE_BIG_SPRITE_INDEX = nextIndex++;
    public static final int SNAKELOGO_SPRITE_INDEX = nextIndex++;
    public static final int MACROSPACE_SPRITE_INDEX = nextIndex++;
    public static final int MACROSPACE_ICON_SPRITE_INDEX = nextIndex++;
    public static final int NUMBERS_SPRITE_INDEX = nextIndex++;
    public static final int HEAD_SPRITE_INDEX = nextIndex++;
    public static final int PANEL_SPRITE_INDEX = nextIndex++;
    public static final int PICKUP_SPRITE_INDEX = nextIndex++;
    public static final int MENUARROW_SPRITE_INDEX = nextIndex++;
    public static final int TOOLTIPS_SPRITE_INDEX = nextIndex++;
    public static final int BASE_LOGO_SPRITE_INDEX = nextIndex++;
    public static final int PILL_ICONS_SPRITE_INDEX = nextIndex++;
    public static final int NUMBERS_123_SPRITE_INDEX = nextIndex++;
    public static final int GO_SPRITE_INDEX = nextIndex++;
    public static final int CLOCK_SPRITE_INDEX = nextIndex++;
    public static final int BG02_SPRITE_INDEX = nextIndex++;
    // Image path and whether it has been selected for loading
    public static final Object[][] imageTable = {
            {"/snake01.png", new Boolean(true)},
            {"/bg01.png", new Boolean(false)},
            {"/items01.png", new Boolean(false)},
            {"/tiles01.png", new Boolean(false)},
            {"/selecter.png", new Boolean(false)},
            {"/menutiles.png", new Boolean(false)},
            {"/snake_big.png", new Boolean(false)},
            {"/snakelogo.png", new Boolean(false)},
            {"/macrospace.png", new Boolean(false)},
            {"/macrospaceicon.png", new Boolean(false)},
            {"/numbers.png", new Boolean(false)},
            {"/head.png", new Boolean(false)},
            {"/panel.png", new Boolean(false)},
            {"/pickup.png", new Boolean(false)},
            {"/menuarrow.png", new Boolean(false)},
            {"/tooltips.png", new Boolean(false)},
            {"/base_logo.png", new Boolean(false)},
            {"/pill_icons.png", new Boolean(false)},
            {"/1_2_3.png", new Boolean(false)},
            {"/go.png", new Boolean(false)},
            {"/clock.png", new Boolean(false)},
            {"/bg02.png", new Boolean(true)}
    };
    public static String lastImagePath = "";
    public static boolean imageLoadEnabled = true;

    /**
     * Integer share of flagged rows: with the 2 of 22 rows flagged at start and a scale of 100,
     * the result is 200 / 22 = 9.
     */
    public static int countEnabledScaled(Object[][] table, int scale)
    {
        int n = 0;
        for (int i = 0; i < table.length; i++)
        {
            if(((Boolean)table[i][1]).booleanValue())
            {
                n++;
            }
        }
        return n * scale / table.length;
    }

    /**
     * Flags the row by replacing its Boolean and returns its path, which is also kept in
     * lastImagePath.
     */
    public static final String selectImage(int imageIndex)
    {
        imageTable[imageIndex][1] = new Boolean(true);
        lastImagePath = (String)imageTable[imageIndex][0];
        return lastImagePath;
    }

    public static boolean isImageLoadEnabled()
    {
        return imageLoadEnabled;
    }

    public static void setImageLoadEnabled(boolean flag)
    {
        imageLoadEnabled = flag;
    }
}
