/*
 * Cuts one image from the resource pack into equal frames and draws a chosen frame by clipping the
 * whole image to that frame's rectangle. Draws flagged for the screen are not drawn at once. They
 * are queued in a static list with their absolute position and the clip region current when they
 * were queued. drawAll draws that list and empties it, so it must run after the rest of the frame
 * is finished. setClipRegion and isOnScreen share the same static region.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite sheet: one image cut into a grid of equal frames. A frame is picked by column and row.
 * Draws meant straight for the screen are limited to the region set by setClipRegion and are
 * drawn over the finished frame by drawAll.
 */
public class Sprite
{
    /** Null when the image is not in the pack. */
    public Image image = null;
    public int imageWidth = 0;
    public int imageHeight = 0;
    public int width = 0;
    public int height = 0;
    public int frameWidth = 0;
    public int frameHeight = 0;
    public int tileWidth = 0;
    public int tileHeight = 0;
    public boolean wrapFrames = false;

    /** The screen region, x, y, width and height; an empty region means no limit. */
    private static int[] clipRegion = {0, 0, 0, 0};
    /** Screen draws waiting for drawAll: the sprite, then frame, position and region. */
    private static Vector screenDraws = new Vector();

    /** One frame: the whole image. */
    public Sprite(String path)
    {
        this(path, 1, 1, 1);
    }

    /**
     * With byCount 1, a and b are the columns and rows of frames; with 0, they are the frame
     * width and height in pixels.
     */
    public Sprite(String path, int a, int b, int byCount)
    {
        this(loadImage(path), a, b, byCount);
    }

    public Sprite(Image image, int a, int b, int byCount)
    {
        this.image = image;
        if (image != null)
        {
            imageWidth = image.getWidth();
            imageHeight = image.getHeight();
        }
        // Example: a 64 by 32 image with byCount 1, a 4 and b 2 gives 16 by 16 frames; with
        // byCount 1 and no image, every size stays 0.
        width = frameWidth = tileWidth = byCount == 1 ? imageWidth / a : a;
        height = frameHeight = tileHeight = byCount == 1 ? imageHeight / b : b;
    }

    private static Image loadImage(String path)
    {
        byte[] data = ResourceLoader.readResource(path);
        if (data == null)
        {
            return null;
        }
        return Image.createImage(data, 0, data.length);
    }

    public static void setClipRegion(int x, int y, int w, int h)
    {
        clipRegion = new int[] {x, y, w, h};
    }

    /** True when the rectangle touches the clip region, or when no region is set. */
    public static boolean isOnScreen(int x, int y, int w, int h)
    {
        int[] r = clipRegion;
        if (r[2] <= 0 || r[3] <= 0)
        {
            return true;
        }
        // Edges that only touch do not count: with region 0, 0, 176, 220, a rectangle 16 wide at x
        // -16 ends at 0, which is not past 0, so it is off screen.
        return x < r[0] + r[2] && x + w > r[0] && y < r[1] + r[3] && y + h > r[1];
    }

    public void draw(Graphics g, int x, int y, int column, int row, int transform, boolean flag)
    {
        draw(g, x, y, column, row, transform, flag, false);
    }

    /**
     * Draws frame (column, row) with its top left corner at x, y. A screen draw is kept, with the
     * current translation and clip region, until drawAll draws it over the frame.
     */
    public void draw(Graphics g, int x, int y, int column, int row, int transform, boolean flag, boolean toScreen)
    {
        if (toScreen)
        {
            int[] r = clipRegion;
            // The translation is added so the stored position is absolute; drawAll removes any
            // translation before drawing, so the draw lands where it would have landed when
            // queued. The region's four values are copied in, so a later setClipRegion does not
            // change this entry.
            screenDraws.addElement(new Object[] {this, new int[] {column, row, x + g.getTranslateX(), y + g.getTranslateY(), r[0], r[1], r[2], r[3]}});
            return;
        }
        if (image == null)
        {
            return;
        }
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        // clipRect intersects with the caller's clip, so the frame never draws outside either
        // rectangle.
        g.clipRect(x, y, frameWidth, frameHeight);
        // Shifting the image left and up by whole frames puts frame (column, row) at x, y; column
        // 2 of 16-pixel frames draws the image at x - 32.
        g.drawImage(image, x - column * frameWidth, y - row * frameHeight, Graphics.TOP | Graphics.LEFT);
        // The caller's clip is restored so later draws are not cut to this frame.
        g.setClip(cx, cy, cw, ch);
    }

    public void drawFrame(Graphics g, int x, int y, int column, int row, int transform, boolean flag, boolean toScreen)
    {
        draw(g, x, y, column, row, transform, flag, toScreen);
    }

    public void drawTile(Graphics g, int x, int y, int column, int row, int transform, boolean flag)
    {
        draw(g, x, y, column, row, transform, flag, false);
    }

    /** Draws the waiting screen draws, each inside its region, and forgets them. */
    public static void drawAll(Graphics g, Object group)
    {
        int tx = g.getTranslateX();
        int ty = g.getTranslateY();
        // Translation is removed because the queued positions already include it; it is put back
        // after the list is drawn.
        g.translate(-tx, -ty);
        for (int i = 0; i < screenDraws.size(); i++)
        {
            Object[] entry = (Object[]) screenDraws.elementAt(i);
            int[] d = (int[]) entry[1];
            if (d[6] > 0 && d[7] > 0)
            {
                // An entry with an empty region keeps whatever clip g holds at that point.
                g.setClip(d[4], d[5], d[6], d[7]);
            }
            ((Sprite) entry[0]).draw(g, d[2], d[3], d[0], d[1], 0, false, false);
        }
        screenDraws.removeAllElements();
        g.translate(tx, ty);
    }
}
