/*
 * Upper-case hex formatting of byte arrays, and of ints padded to a given width.
 */
package com.lanmelix.utils;

public class HexStringUtils {

    private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

    public static String bytesToHexString(byte[] b) {
        return b == null ? "null" : bytesToHexString(b, b.length);
    }

    /**
     * The first n bytes as upper-case hex, two digits each.
     */
    public static String bytesToHexString(byte[] b, int n) {
        if (b == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder(n * 2);
        // Stops at whichever is smaller, n or the array's length; a negative n throws when the
        // builder is created.
        for (int i = 0; i < n && i < b.length; i++) {
            // (byte) 0xF3 gives "F3"; the mask drops the sign bits that the shift carries in.
            sb.append(DIGITS[(b[i] >> 4) & 0xF]).append(DIGITS[b[i] & 0xF]);
        }
        return sb.toString();
    }

    /**
     * The value in upper-case hex, left-padded with zeros to width digits.
     */
    public static String toString(int value, int width) {
        // toString(255, 4) gives "00FF"; a value wider than width is not cut.
        return String.format("%0" + width + "X", value);
    }
}
