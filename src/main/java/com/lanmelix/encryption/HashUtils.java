/*
 * SHA-256 digest using a C-style calling convention: an output buffer, a one-element length array
 * and an int status.
 */
package com.lanmelix.encryption;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashUtils {

    /**
     * Digest type of SHA-256 (TMF_ALG_SHA256 + 39).
     */
    public static final int ALG_SHA256 = 41;

    /**
     * Digests src[0, srcLen) into out and its length into outLen[0]. Returns 0, or -1 for a type
     * other than SHA-256.
     */
    public static int digest(byte[] out, int[] outLen, byte[] src, int srcLen, int type) {
        // Any other type returns -1 and leaves out and outLen untouched.
        if (type != ALG_SHA256) {
            return -1;
        }
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(src, 0, srcLen);
            byte[] digest = md.digest();
            // out must hold at least 32 bytes and srcLen must lie within src; neither case is
            // caught here.
            System.arraycopy(digest, 0, out, 0, digest.length);
            outLen[0] = digest.length;
            return 0;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return -1;
        }
    }
}
