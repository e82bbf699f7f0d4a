/*
 * Reads values back in order from one byte array, each read moving a shared cursor past the bytes
 * it consumed, so calls must follow the order in which ObjectSerializer wrote the values.
 */
package com.valrezo.FolderSync.WiFi;

import java.nio.charset.CharacterCodingException;

public class ByteReader
{
    private byte[] data;
    int position;

    public ByteReader(byte[] data)
    {
        this.data = data;
        this.position = 0;
    }

    public Long readLong()
    {
        Long toReturn = ByteDecoder.bytesToLong(data, position);
        position += 8;
        return toReturn;
    }

    public boolean readBoolean()
    {
        boolean toReturn = ByteDecoder.bytesToBoolean(data, position);
        position++;

        return toReturn;
    }

    public byte readByte()
    {
        byte toReturn = data[position];
        position++;
        return toReturn;
    }

    /**
     * Consumes the eight-byte length prefix written by encodeString, then exactly that many bytes,
     * leaving the cursor just past the string.
     */
    public String readString() throws CharacterCodingException
    {
        Long stringLength = readLong();

        String toReturn;

        toReturn = ByteDecoder.bytesToString(data, position, stringLength.intValue());
        position += stringLength;

        return toReturn;
    }
}
