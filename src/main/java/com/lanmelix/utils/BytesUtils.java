/*
 * Static conversions between shorts or ints and byte arrays, plus an unsigned byte sum; the
 * readers take an optional offset.
 */
package com.lanmelix.utils;

/**
 * Byte order conversions: the *High members are big-endian, the others little-endian.
 */
public class BytesUtils {

    public static byte[] short2BytesHigh(short v) {
        // 0x1234 gives {0x12, 0x34} here and {0x34, 0x12} from short2Bytes.
        return new byte[]{(byte) (v >> 8), (byte) v};
    }

    public static byte[] short2Bytes(short v) {
        return new byte[]{(byte) v, (byte) (v >> 8)};
    }

    public static byte[] int2BytesHigh(int v) {
        return new byte[]{(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v};
    }

    public static byte[] int2Bytes(int v) {
        return new byte[]{(byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24)};
    }

    public static int bytesToIntHigh(byte[] b) {
        return bytesToIntHigh(b, 0);
    }

    public static int bytesToIntHigh(byte[] b, int off) {
        // Each byte is masked with 0xFF so that a negative byte adds no sign bits: {0, 0, 1, 2}
        // gives 258. off + 3 must lie within b.
        return ((b[off] & 0xFF) << 24) | ((b[off + 1] & 0xFF) << 16) | ((b[off + 2] & 0xFF) << 8) | (b[off + 3] & 0xFF);
    }

    public static short bytes2ShortHigh(byte[] b) {
        return bytes2ShortHigh(b, 0);
    }

    public static short bytes2ShortHigh(byte[] b, int off) {
        // {0xFF, 0xFE} gives 0xFFFE, which the cast turns into -2.
        return (short) (((b[off] & 0xFF) << 8) | (b[off + 1] & 0xFF));
    }

    public static short bytes2Short(byte[] b) {
        return bytes2Short(b, 0);
    }

    public static short bytes2Short(byte[] b, int off) {
        return (short) ((b[off] & 0xFF) | ((b[off + 1] & 0xFF) << 8));
    }

    /**
     * Sum of the unsigned bytes in [from, to).
     */
    public static int sum(byte[] b, int from, int to) {
        int sum = 0;
        for (int i = from; i < to; i++) {
            // With the mask each byte counts from 0 to 255, so even all-0xFF input overflows the
            // int only beyond 8,421,504 bytes.
            sum += b[i] & 0xFF;
        }
        return sum;
    }
}
