/*
 * Test stand-in: synthetic finger images for the simulated sensor, so that no image files need to
 * be read. A finger is an ellipse of straight ridges on a white background; each seed gives its
 * own ridge angle and period, so two seeds are two different fingers.
 */
package com.lanmelix.sim;

public final class SimFingers {

    private SimFingers() {
    }

    public static byte[] finger(int width, int height, int seed) {
        double angle = Math.PI * ((seed * 37) % 180) / 180.0;
        double period = 6 + seed % 5;
        double cos = Math.cos(angle);
        double sin = Math.sin(angle);
        double rx = width * 0.45;
        double ry = height * 0.45;
        byte[] image = new byte[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                double dx = (x - width / 2.0) / rx;
                double dy = (y - height / 2.0) / ry;
                int gray = 255;
                if (dx * dx + dy * dy <= 1) {
                    double phase = 2 * Math.PI * (x * cos + y * sin) / period;
                    gray = (int) Math.round(127.5 + 127.5 * Math.sin(phase));
                }
                image[y * width + x] = (byte) gray;
            }
        }
        return image;
    }
}
