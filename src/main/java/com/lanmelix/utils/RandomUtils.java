/*
 * Returns len random bytes from one SecureRandom shared by all callers.
 */
package com.lanmelix.utils;

import java.security.SecureRandom;

public class RandomUtils {

    private static final SecureRandom RANDOM = new SecureRandom();

    public static byte[] GenRandNum(int len) {
        byte[] bytes = new byte[len];
        RANDOM.nextBytes(bytes);
        return bytes;
    }
}
