/*
 * Turns values into the byte layout that ByteReader reads back: Integer and Long become a long,
 * Boolean one byte, and String a long length prefix followed by its bytes. Byte arrays pass
 * through unchanged. Lists become one prefix followed by encoded strings. encode picks the format
 * from the runtime type and returns null for null input, for a list whose first element is neither
 * String nor NamedValue, and for other types once the assertion is off.
 */
package com.valrezo.FolderSync.WiFi;

import java.util.ArrayList;
import java.util.List;

public class ObjectSerializer
{

    public static byte[] encode(Object o)
    {
        byte[] data = null;
        if (o != null)
        {
            if (o instanceof Integer)
            {
                // An Integer is widened, so it takes the same space as a Long and is read back
                // with readLong.
                data = encodeLong(((Integer) o).longValue());
            }
            else if (o instanceof Long)
            {
                data = encodeLong(((Long) o).longValue());
            }
            else if (o instanceof String)
            {
                data = encodeString((String) o);
            }
            else if (o instanceof byte[])
            {
                // No length prefix is added, so the reader must already know how many bytes to
                // take.
                data = (byte[]) o;
            }
            else if (o instanceof Boolean)
            {
                data = encodeBoolean(((Boolean) o).booleanValue());
            }
            else if (o instanceof List)
            {
                // An empty list is sent as an empty string list: a zero length prefix.
                if (((List) o).isEmpty() || ((List) o).get(0) instanceof String)
                {
                    data = encodeStringList((List<String>) o);
                }
                else if (((List) o).get(0) instanceof NamedValue)
                {
                    // Only each NamedValue's value string is sent; the names are dropped.
                    List<NamedValue> namedValues = (List<NamedValue>) o;
                    List<String> values = new ArrayList<String>();
                    for (NamedValue nv : namedValues)
                    {
                        values.add(nv.value);
                    }
                    data = encodeStringList(values);
                }
            }
            else
            {
                assert (false);
            }
        }
        return data;
    }

    public static byte[] encodeLong(long longValue)
    {
        return ByteDecoder.longToBytes(longValue);
    }

    public static byte[] encodeBoolean(boolean bool)
    {
        // True is written as 1 and false as 0, in one byte.
        int value = 0;
        if (bool)
        {
            value = 1;
        }

        byte[] data = new byte[1];
        data[0] = (byte) value;

        return data;
    }

    public static byte[] encodeString(String string)
    {
        byte[] stringBytes = ByteDecoder.stringToBytes(string);

        // The prefix counts bytes from stringToBytes, not characters, so text with multi-byte
        // characters still reads back whole.
        byte[] data = ByteDecoder.longToBytes(stringBytes.length);

        byte[] toReturn = new byte[data.length + stringBytes.length];

        System.arraycopy(data, 0, toReturn, 0, data.length);

        System.arraycopy(stringBytes, 0, toReturn, data.length, stringBytes.length);

        return toReturn;
    }

    /**
     * The list prefix holds the total byte length of all encoded strings, not their count: with
     * eight-byte prefixes, ["ab","c"] gives 10 + 9 = 19 bytes after it.
     */
    public static byte[] encodeStringList(List<String> stringList)
    {
        int totalLength = 0;
        List<byte[]> dataList = new ArrayList<byte[]>();
        for (String s : stringList)
        {
            byte[] data = encodeString(s);
            dataList.add(data);
            totalLength += data.length;
        }

        byte[] listSize = ByteDecoder.longToBytes(totalLength);

        // Each string is encoded first, so the output can be sized exactly and filled with one
        // copy per string.
        byte[] toReturn = new byte[listSize.length + totalLength];

        System.arraycopy(listSize, 0, toReturn, 0, listSize.length);

        int position = listSize.length;

        for (byte[] data : dataList)
        {
            System.arraycopy(data, 0, toReturn, position, data.length);
            position += data.length;
        }

        return toReturn;
    }

}
