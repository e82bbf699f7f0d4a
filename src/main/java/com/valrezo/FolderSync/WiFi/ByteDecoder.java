/*
 * Stateless conversions between raw protocol bytes and Java values. Callers pass the buffer and
 * the offset of the field they want, and the only shared state is the charset constant.
 */
package com.valrezo.FolderSync.WiFi;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;

/**
 * Primitive codec of the host protocol: longs are 8 bytes little-endian (the order
 * WifiSocketClient.readLong reads), booleans one byte (non-zero is true), strings UTF-8.
 */
public class ByteDecoder {
    private static final Charset UTF8 = Charset.forName("UTF-8");

    /**
     * Reads exactly the 8 bytes from offset to offset+7, with the lowest byte first. For example,
     * 01 00 00 00 00 00 00 00 gives 1. If fewer than 8 bytes remain after offset, wrap throws
     * IndexOutOfBoundsException.
     */
    public static long bytesToLong(byte[] data, int offset) {
        return ByteBuffer.wrap(data, offset, 8).order(ByteOrder.LITTLE_ENDIAN).getLong();
    }

    /**
     * Inverse of bytesToLong: 1 becomes the byte 01 followed by seven zero bytes.
     */
    public static byte[] longToBytes(long value) {
        return ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(value).array();
    }

    /**
     * Reads only the single byte at offset, and any non-zero value counts as true, including a
     * negative signed byte.
     */
    public static boolean bytesToBoolean(byte[] data, int offset) {
        return data[offset] != 0;
    }

    /** Decodes length bytes from offset; malformed UTF-8 throws. */
    public static String bytesToString(byte[] data, int offset, int length) throws CharacterCodingException {
        // Builds a fresh decoder on every call because a CharsetDecoder keeps state between uses.
        // REPORT makes a bad sequence throw instead of becoming the replacement character.
        return UTF8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(data, offset, length)).toString();
    }

    /**
     * Decodes the whole array, from index 0 to its length.
     */
    public static String decodeString(byte[] data) throws CharacterCodingException {
        return bytesToString(data, 0, data.length);
    }

    /**
     * Same result as bytesToString with the same arguments.
     */
    public static String decode(byte[] data, int offset, int length) throws CharacterCodingException {
        return bytesToString(data, offset, length);
    }

    /**
     * Unlike decoding, this never throws: getBytes(Charset) puts a replacement byte in place of
     * any character it cannot encode.
     */
    public static byte[] stringToBytes(String string) {
        return string.getBytes(UTF8);
    }
}
