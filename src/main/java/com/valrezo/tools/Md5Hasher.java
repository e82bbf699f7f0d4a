package com.valrezo.tools;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

/**
 * Md5Hasher
 *
 * Utility methods for Md5 hashing
 *
 * Usage:
 *
 * Md5Hasher.salt = "abc";
 * String hash = Md5Hasher.hashWithSalt(data);
 */
public class Md5Hasher {
    public static String salt = "";

    /**
     * The static salt is prepended, so changing it changes every later hash; the empty default
     * hashes the data alone.
     */
    public static String hashWithSalt(String data) throws NoSuchAlgorithmException {
        return md5Hex(salt+data);
    }

    public static String md5Hex(String message) throws NoSuchAlgorithmException {
        byte[] digest = md5Bytes(message);
        String hex;
        try {
            hex = toHex(digest).toUpperCase(Locale.US);
        } catch (Exception e) {
            Logger.logException(e);
            hex = null;
        }
        return hex;
    }

    public static byte[] md5Bytes(String message) throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("MD5");
        // Uses the platform default charset, so non-ASCII input may hash differently where the
        // default differs.
        byte[] defaultBytes = message.getBytes();
        md.update(defaultBytes, 0, defaultBytes.length);
        return md.digest();
    }

    /**
     * Take a byte array and format it as a string of hex characters,
     * 2 hex characters per byte in the array.
     *
     * @param array An array of bytes
     * @return A string of hex characters
     * @throws Exception Standard exception
     */

    public static String toHex(byte[] array) throws Exception {
        String result = "";
        for (int i = 0; i < array.length; ++i) {
            // Adding 0x100 forces three hex digits, and dropping the first keeps a zero-padded
            // pair, e.g. 0x0a becomes "10a" then "0a".
            result += Integer.toString((array[i] & 0xff) + 0x100, 16).substring(1);
        }

        return result;
    }
}
