/*
 * Stand-in for the ISOANSI fingerprint image library (a native library that can't be had here).
 * It computes both scores from the image's pixels with plain rules of its own.
 */
package com.neutral.fingerprint;

public class ISOANSI {

    /** A pixel darker than this belongs to the finger. */
    private static final int DARK = 128;

    /**
     * Finger area score: the share of dark pixels, 0..100; -1 for an image that does not hold w*h
     * bytes.
     */
    public static int zzCalcFingerArea(byte[] img, int w, int h) {
        if (!valid(img, w, h)) {
            return -1;
        }
        int dark = 0;
        for (int i = 0; i < w * h; i++) {
            if ((img[i] & 0xFF) < DARK) {
                dark++;
            }
        }
        return (int) (100L * dark / (w * h));
    }

    /**
     * An NFIQ-like quality, 1 best .. 5 worst, from the mean step between neighbouring pixels in a
     * row (clear ridges give large steps); -1 for an image that does not hold w*h bytes.
     */
    public static int zzGetQualityNFIQScore(byte[] img, int w, int h) {
        if (!valid(img, w, h) || w < 2) {
            return -1;
        }
        long steps = 0;
        for (int y = 0; y < h; y++) {
            for (int x = 1; x < w; x++) {
                steps += Math.abs((img[y * w + x] & 0xFF) - (img[y * w + x - 1] & 0xFF));
            }
        }
        long mean = steps / ((long) (w - 1) * h);
        int score = 5;
        for (long bound = 8; bound <= 64 && mean >= bound; bound *= 2) {
            score--;
        }
        return score;
    }

    private static boolean valid(byte[] img, int w, int h) {
        return img != null && w > 0 && h > 0 && img.length >= w * h;
    }
}
