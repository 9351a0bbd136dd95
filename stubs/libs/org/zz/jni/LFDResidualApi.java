/*
 * Stand-in for the LFD (live finger detection) and residual (latent print) native library, which
 * can't be had here. Its verdicts are computed from the image's pixels with plain rules of its own.
 * authAlg stands for the library's licence check of the device's authorisation certificate: the
 * stand-in always refuses it.
 */
package org.zz.jni;

import android.content.Context;

public class LFDResidualApi {

    /** Returned by authAlg: the authorisation can't be verified without the maker's library. */
    public static final int ERROR_NOT_AUTHORISED = -1001;

    private static boolean sInited;

    public static boolean isInited() {
        return sInited;
    }

    public static int init() {
        sInited = true;
        return 0;
    }

    public static int free() {
        sInited = false;
        return 0;
    }

    public static int authAlg(Context context) {
        return ERROR_NOT_AUTHORISED;
    }

    public static String getLFDAlgVersion() {
        return "LFD stand-in 1.0";
    }

    public static String getRFDAlgVersion() {
        return "RFD stand-in 1.0";
    }

    /**
     * flag[0] = 1 when the print shows too little contrast for a live finger at this level (the
     * darkest to lightest spread must reach 40 per level step), else 0.
     */
    public static int fingerLiveWithLevel(byte[] img, int w, int h, int level, int[] flag) {
        if (!sInited || img == null || img.length < w * h) {
            return -1;
        }
        flag[0] = spread(img, w * h) < 40 * (level + 1) ? 1 : 0;
        return 0;
    }

    /**
     * res[0] = 1 when the image holds only a faint trace (no pixel darker than 64 but some below
     * 224), the mark a finger leaves behind; else 0. Higher levels also count slightly darker
     * traces.
     */
    public static int fingerResidualWithLevel(byte[] img, int w, int h, int level, int[] res) {
        if (!sInited || img == null || img.length < w * h) {
            return -1;
        }
        int darkest = 255;
        for (int i = 0; i < w * h; i++) {
            darkest = Math.min(darkest, img[i] & 0xFF);
        }
        res[0] = darkest >= 64 - 8 * level && darkest < 224 ? 1 : 0;
        return 0;
    }

    private static int spread(byte[] img, int n) {
        int min = 255;
        int max = 0;
        for (int i = 0; i < n; i++) {
            min = Math.min(min, img[i] & 0xFF);
            max = Math.max(max, img[i] & 0xFF);
        }
        return max - min;
    }
}
