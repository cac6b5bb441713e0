/*
 * Holds a PNG resource as raw bytes so that its palette can be recoloured before decoding.
 * findChunk finds a chunk by scanning for its type name and leaves that chunk's length in
 * chunkLength. readPalette, replacePaletteColor and fixChunkCrc each read chunkLength straight
 * after their own findChunk call. Palette edits change only the bytes; fixChunkCrc recomputes a
 * chunk's CRC over them, and toImage decodes whatever the bytes hold at that moment.
 */
import javax.microedition.lcdui.Image;

public class PngImage
{
    public byte[] data = null;
    public int chunkLength = 0;

    public PngImage(String s)
    {
        data = loadBytes(s);
    }

    public int[] readPalette()
    {
        int offset = -1;
        int[] palette = null;
        if ((offset = findChunk("PLTE")) > -1)
        {
            // Skips the 4-byte type name to reach the data. Each colour is 3 bytes of red, green
            // and blue, so a 9-byte PLTE yields 3 colours; the result is null when there is no
            // PLTE chunk.
            offset += 4;
            int nColors = chunkLength / 3;
            palette = new int[nColors];
            for (int i = 0; i < nColors; i++)
            {
                palette[i] = ((data[offset] << 16) & 0xFF0000) + ((data[offset + 1] << 8) & 0xFF00) + (data[offset + 2] & 0xFF);
                palette[i] &= 0xFFFFFF;
                offset += 3;
            }
        }
        return palette;
    }

    /**
     * Rewrites every palette entry equal to the low 24 bits of oldColor with color's RGB bytes. It
     * returns the matched colour, or -1 when nothing matched, and leaves the chunk's stored CRC as
     * it was.
     */
    public int replacePaletteColor(int oldColor, int color)
    {
        int matched = -1;
        oldColor &= 0xFFFFFF;
        int[] palette = readPalette();
        int offset = findChunk("PLTE") + 4;
        for (int i = 0; i < palette.length; i++)
        {
            if (palette[i] == oldColor)
            {
                matched = palette[i];
                data[offset + i * 3] = (byte)(color >> 16 & 0xFF);
                data[offset + i * 3 + 1] = (byte)(color >> 8 & 0xFF);
                data[offset + i * 3 + 2] = (byte)(color & 0xFF);
                palette[i] = color;
            }
        }
        return matched;
    }

    // Recomputes and stores the CRC of the named chunk
    public int fixChunkCrc(String chunkType)
    {
        int offset = -1;
        int crc = -1;
        if ((offset = findChunk(chunkType)) > -1)
        {
            // The CRC covers the 4 type bytes plus chunkLength data bytes, starting from all ones
            // and inverted at the end as PNG chunks use. It is then written big-endian right after
            // the data, and -1 is returned when the chunk is absent.
            for (int i = 0; i < chunkLength + 4; i++)
            {
                crc = crc32Update(data[offset + i], crc);
            }
            crc = ~crc;
            data[offset + 4 + chunkLength] = (byte)(crc >> 24);
            data[offset + 4 + chunkLength + 1] = (byte)(crc >> 16);
            data[offset + 4 + chunkLength + 2] = (byte)(crc >> 8);
            data[offset + 4 + chunkLength + 3] = (byte)crc;
        }
        return crc;
    }

    public Image toImage()
    {
        try
        {
            // Returns null when the platform cannot decode the bytes.
            return Image.createImage(data, 0, data.length);
        }
        catch (Exception e)
        {
            return null;
        }
    }

    private byte[] loadBytes(String filename)
    {
        return ResourceLoader.readResource(filename);
    }
    
    /**
     * Folds one byte into a running CRC-32, least significant bit first, using the reflected
     * polynomial 0xEDB88320.
     */
    public int crc32Update(byte b, int crc)
    {
        crc ^= b & 0xFF;
        for (int i = 0; i < 8; i++)
        {
            if ((crc & 0x1) != 0)
            {
                crc = crc >>> 1 ^ 0xEDB88320;
            }
            else
            {
                crc >>>= 1;
            }
        }
        return crc;
    }

    // Returns the offset of the chunk type name and stores the chunk length
    public int findChunk(String chunkType)
    {
        // Takes the first place where the type name's bytes occur and reads the four bytes just
        // before it as the big-endian chunk length.
        byte[] chunkTypeBytes = chunkType.getBytes();
        for (int i = 0; i < data.length; i++)
        {
            if (data[i] == chunkTypeBytes[0])
            {
                boolean ok = true;
                for (int j = 0; j < chunkTypeBytes.length; j++)
                {
                    if ((i + j < data.length) && (data[i + j] == chunkTypeBytes[j]))
                    {
                        continue;
                    }
                    ok = false;
                    break;
                }
                if (ok)
                {
                    chunkLength = 0;
                    chunkLength += data[i - 1] & 0xFF;
                    chunkLength += data[i - 2] << 8 & 0xFF00;
                    chunkLength += data[i - 3] << 16 & 0xFF0000;
                    chunkLength += data[i - 4] << 24 & 0xFF000000;
                    return i;
                }
            }
        }
        return -1;
    }
}
