/*
 * Public mutable fields describing one captured image; the constructor sets size, type and data,
 * while tag and time stay 0 until assigned.
 */
package com.lanmelix.common;

/**
 * A gray image of width*height bytes. tag carries the finger area and time the capture time in ms.
 */
public class MxImage {

    public int width;
    public int height;
    /**
     * 1 for an image that carries pixels, 0 for a placeholder without data.
     */
    public int type;
    public byte[] data;
    public int tag;
    public long time;

    public MxImage(int width, int height, int type, byte[] data) {
        this.width = width;
        this.height = height;
        this.type = type;
        this.data = data;
    }
}
