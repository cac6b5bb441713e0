/*
 * Reads a packed resource file fully into memory, records each entry's offset and length under its
 * name, and hands out copies of entries on request. load must run before exists or readResource
 * can find anything. Both read the static pakData and cache that load fills, and a later load
 * replaces both.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * Reads the resource pack into memory and hands out its entries. The pack is a DataOutputStream
 * file: an int count, then for each entry its name (writeUTF), an int length and that many bytes.
 */
public class ResourceLoader
{
    /** The whole pack as read. */
    public static byte[] pakData = null;
    /** Entry name to {offset, length} in pakData. */
    public static Hashtable cache = null;

    public static void load(String path) throws Exception
    {
        InputStream in = ResourceLoader.class.getResourceAsStream(path);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        // read returns -1 at the end of the stream, so the loop stops there and never writes a
        // negative count.
        while ((n = in.read(buffer)) > 0)
        {
            bytes.write(buffer, 0, n);
        }
        in.close();
        pakData = bytes.toByteArray();
        cache = new Hashtable();
        DataInputStream din = new DataInputStream(new ByteArrayInputStream(pakData));
        int count = din.readInt();
        for (int i = 0; i < count; i++)
        {
            String name = din.readUTF();
            int length = din.readInt();
            // available gives the bytes still unread, so the total minus it is the current
            // position, which is where the entry's data starts. With one entry named "a", the
            // 4-byte count, the 3-byte name and the 4-byte length put its data at offset 11.
            cache.put(name, new int[] {pakData.length - din.available(), length});
            din.skipBytes(length);
        }
        din.close();
    }

    public static boolean exists(String name)
    {
        return cache != null && cache.containsKey(name);
    }

    /** A fresh copy of the entry, so callers may edit it; null when the pack lacks it. */
    public static byte[] readResource(String name)
    {
        if (!exists(name))
        {
            return null;
        }
        int[] entry = (int[]) cache.get(name);
        byte[] data = new byte[entry[1]];
        System.arraycopy(pakData, entry[0], data, 0, entry[1]);
        return data;
    }
}
