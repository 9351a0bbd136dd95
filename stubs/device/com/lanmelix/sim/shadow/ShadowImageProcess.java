/*
 * Test stand-in for libImageProcess (a native library that can't be had here): the Base64 members
 * that the model classes call, on java.util.Base64.
 */
package com.lanmelix.sim.shadow;

import com.lanmelix.utils.ImageProcess;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Arrays;
import java.util.Base64;

@Implements(ImageProcess.class)
public class ShadowImageProcess {

    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected int B64Encode(byte[] input, int inLen, byte[] output, int nOutLen) {
        return copy(Base64.getEncoder().encode(Arrays.copyOf(input, inLen)), output, nOutLen);
    }

    @Implementation
    protected int B64UrlEncode(byte[] input, int inLen, byte[] output, int nOutLen) {
        return copy(Base64.getUrlEncoder().withoutPadding().encode(Arrays.copyOf(input, inLen)), output, nOutLen);
    }

    @Implementation
    protected int B64Decode(byte[] input, int inLen, byte[] output) {
        try {
            return copy(Base64.getMimeDecoder().decode(Arrays.copyOf(input, inLen)), output, output.length);
        } catch (IllegalArgumentException e) {
            return 0;
        }
    }

    /** Returns 0 (failed) when the result does not fit. */
    private static int copy(byte[] result, byte[] output, int capacity) {
        if (result.length > capacity || result.length > output.length) {
            return 0;
        }
        System.arraycopy(result, 0, output, 0, result.length);
        return result.length;
    }
}
