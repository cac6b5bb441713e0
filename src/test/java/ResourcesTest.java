/*
 * Checks the packed resources and the helpers built on them: every listed image and all 30 levels
 * exist, reads hand out fresh arrays, sprites are cut into frames, palettes are recoloured with
 * their chunk CRC, and texts are looked up with arguments and wrapped.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.zip.CRC32;

import org.junit.BeforeClass;
import org.junit.Test;

public class ResourcesTest
{
    @BeforeClass
    public static void start()
    {
        GameDriver.startToMenu();
    }

    @Test
    public void thePackHoldsEveryImageAndLevelAndHandsOutCopies()
    {
        for (int i = 0; i < ResourceTable.imageTable.length; i++)
        {
            // Column 0 of each imageTable row is the resource path, and it doubles as the failure
            // message.
            assertTrue((String) ResourceTable.imageTable[i][0], ResourceLoader.exists((String) ResourceTable.imageTable[i][0]));
        }
        assertTrue(ResourceLoader.exists("/snake.png") && ResourceLoader.exists("/bg03.png") && ResourceLoader.exists("/tutorial.lvl"));
        assertEquals(30, LevelGame.levelCount);
        assertTrue(ResourceLoader.exists("/30.lvl") && !ResourceLoader.exists("/31.lvl"));

        byte[] first = ResourceLoader.readResource("/1.lvl");
        byte[] kept = (byte[]) first.clone();
        first[0]++;
        // Changing the first array leaves the next read intact, so each read returns its own
        // bytes.
        assertArrayEquals(kept, ResourceLoader.readResource("/1.lvl"));

        // /dir.png reads as null; a Sprite made from it has a null image, and GameMap.dirSprite is
        // null.
        assertNull(ResourceLoader.readResource("/dir.png"));
        assertNull(new Sprite("/dir.png", 4, 4, 1).image);
        assertNull(GameMap.dirSprite);
    }

    @Test
    public void framesAreCutByCountOrBySize()
    {
        assertEquals(8, MainCanvas.borderSprite.tileWidth);
        assertEquals(8, MainCanvas.borderSprite.tileHeight);
        // An 8-pixel tile in a 32-pixel-wide image gives four frames across.
        assertEquals(32, MainCanvas.borderSprite.imageWidth);
        assertEquals(16, GameMap.blockSprite.frameWidth);
        assertEquals(9, GameMap.blockFrames);
        assertEquals(176, LevelGame.background.width);
    }

    @Test
    public void aRecolouredPaletteGetsItsCrcAgain()
    {
        PngImage png = new PngImage("/tiles01.png");
        // A colour found in the palette comes back as the result; one not found gives -1.
        assertEquals(0x904914, png.replacePaletteColor(0x904914, 0x3C3C1C));
        assertEquals(-1, png.replacePaletteColor(0x123456, 0));
        png.fixChunkCrc("PLTE");
        int offset = png.findChunk("PLTE");
        CRC32 crc = new CRC32();
        // The offset points at the chunk type, so type plus data is chunkLength + 4 bytes, the
        // span a PNG chunk CRC covers.
        crc.update(png.data, offset, png.chunkLength + 4);
        int at = offset + 4 + png.chunkLength;
        // The stored CRC follows the data as four big-endian bytes.
        int stored = (png.data[at] & 0xFF) << 24 | (png.data[at + 1] & 0xFF) << 16 | (png.data[at + 2] & 0xFF) << 8 | (png.data[at + 3] & 0xFF);
        assertEquals((int) crc.getValue(), stored);
        assertNotNull(png.toImage());
        assertNotNull(GameMap.recoloredSprite.image);
    }

    @Test
    public void textsTakeArgumentsInTurnAndMissingOnesSaySo()
    {
        assertEquals("Crash! Hints left: 2", TextResources.getTextWithArgs(43, new String[] {"2"}));
        // Each replaceToken call fills only the first %U, so two calls fill the arguments in turn.
        assertEquals("1 of 5", TextResources.replaceToken(TextResources.replaceToken("%U of %U", "%U", "1"), "%U", "5"));
        assertEquals("No text: 500", TextResources.getText(500));
    }

    @Test
    public void textIsWrappedAtSpacesLineFeedsAndTooWideWords()
    {
        javax.microedition.lcdui.Font font = GameScreen.boldFont;
        int width = font.stringWidth("abc def");
        assertArrayEquals(new String[] {"abc def", "ghi"}, MainCanvas.wrapText("abc def ghi", width, font));
        // Each line feed ends a line, so two in a row yield an empty line.
        assertArrayEquals(new String[] {"ab", "", "cd"}, MainCanvas.wrapText("ab\n\ncd", width, font));
        String[] cut = MainCanvas.wrapText("abcdefghijklmnop", font.stringWidth("abcd"), font);
        // A word wider than the width is cut at it, here after four letters.
        assertEquals("abcd", cut[0]);
    }
}
