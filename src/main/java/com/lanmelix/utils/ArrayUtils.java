/*
 * Static byte-array concatenation, sized in one pass and filled in a second.
 */
package com.lanmelix.utils;

public class ArrayUtils {

    /**
     * Concatenates the parts in argument order.
     */
    public static byte[] merge(byte[]... parts) {
        // {1,2} and {3} give {1,2,3}; no parts give an empty array.
        int length = 0;
        for (byte[] part : parts) {
            length += part.length;
        }
        byte[] merged = new byte[length];
        int offset = 0;
        for (byte[] part : parts) {
            System.arraycopy(part, 0, merged, offset, part.length);
            offset += part.length;
        }
        return merged;
    }
}
