/*
 * Static helper that returns the 32-byte SHA-256 of a whole byte array.
 */
package com.lanmelix.cipher;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Digest {

    /**
     * SHA-256 of the whole array, computed in Java.
     */
    public static byte[] JAVADigest(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must offer SHA-256, so this case is rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }
}
