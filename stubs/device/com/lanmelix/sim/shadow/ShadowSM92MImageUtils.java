/*
 * Test stand-in for libSM92M (a native library that can't be had here), behind
 * com.lanmelix.utils.SM92MImageUtils: convertImage and imageArea, computed from the image.
 */
package com.lanmelix.sim.shadow;

import com.lanmelix.utils.SM92MImageUtils;
import com.neutral.fingerprint.ISOANSI;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Arrays;

@Implements(SM92MImageUtils.class)
public class ShadowSM92MImageUtils {

    @Implementation
    protected static void __staticInitializer__() {
    }

    /**
     * Turns the w x h source into a desW x desH image written over the start of src: the source is
     * resampled (nearest neighbour) to (desW - x) x (desH - y), then x white columns and y white
     * rows are added at the end; a threshold above 0 binarises it (darker: 0, else 255). Returns 0,
     * or -1 when the sizes don't fit.
     */
    @Implementation
    protected static int convertImage(byte[] src, int w, int h, int desW, int desH, int x, int y, int threshold) {
        int sw = desW - x;
        int sh = desH - y;
        if (src == null || w <= 0 || h <= 0 || sw <= 0 || sh <= 0 || x < 0 || y < 0
                || src.length < Math.max(w * h, desW * desH)) {
            return -1;
        }
        byte[] out = new byte[desW * desH];
        Arrays.fill(out, (byte) 0xFF);
        for (int row = 0; row < sh; row++) {
            for (int col = 0; col < sw; col++) {
                out[row * desW + col] = src[(row * h / sh) * w + col * w / sw];
            }
        }
        for (int i = 0; threshold > 0 && i < out.length; i++) {
            out[i] = (byte) ((out[i] & 0xFF) < threshold ? 0 : 255);
        }
        System.arraycopy(out, 0, src, 0, out.length);
        return 0;
    }

    /** Finger area 0..100, by the same rule as ISOANSI.zzCalcFingerArea. */
    @Implementation
    protected static int imageArea(byte[] src, int w, int h) {
        return ISOANSI.zzCalcFingerArea(src, w, h);
    }
}
