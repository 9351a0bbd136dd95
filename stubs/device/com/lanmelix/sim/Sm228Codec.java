/*
 * Stand-in for the SM228 fingerprint sensor, for tests: the firmware side of its SPI frames.
 * Turns one request into calls on a SimSensor (whose image must be 208x288) and returns the reply
 * as the sensor clocks it out.
 */
package com.lanmelix.sim;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Request: CMD BE16 | LEN BE16 (n) | DATA[n] | SUM BE16. Reply: CMD BE16 | LEN BE16 | STATE BE16 |
 * DATA[LEN-2] | SUM BE16, SUM being the 16-bit sum of CMD..DATA and STATE 0x3000 on success. Each
 * reply keeps its command's record size, on failure too (data zeroed): E104 device info 20 bytes,
 * E1A2 serial number 32, E1A1 set serial number / E10B detect finger (STATE 0x0002: no finger) /
 * E10C capture none, E011 image chunk 1..15: 4088 pixels of the captured image (2672 in the last).
 * The line pads with zeros after the reply.
 */
public class Sm228Codec implements SimSpi.Peer {

    public static final int STATE_OK = 0x3000;
    public static final int STATE_NO_FINGER = 0x0002;
    public static final int CHUNKS = 15;
    public static final int CHUNK_PIXELS = 4088;

    private final SimSensor mSensor;

    /** A transfer fault: when 1..15, that image chunk goes out with a wrong sum. */
    public int garbledChunk;

    public Sm228Codec(SimSensor sensor) {
        mSensor = sensor;
    }

    @Override
    public int frameEnd(byte[] buf, int len) {
        int end = len < 4 ? -1 : 6 + SimSensor.be16(buf, 2);
        return end <= len ? end : -1;
    }

    @Override
    public byte[] handle(byte[] frame) {
        synchronized (mSensor) {
            int cmd = SimSensor.be16(frame, 0);
            int n = frame.length - 6;
            int chunk = cmd == 0xE011 && n == 2 ? SimSensor.be16(frame, 4) : 0;
            byte[] data = new byte[cmd == 0xE104 ? 20 : cmd == 0xE1A2 ? 32 : chunkPixels(chunk)];
            int state = STATE_OK;
            try {
                if ((sum(frame, 0, 4 + n) & 0xFFFF) != SimSensor.be16(frame, 4 + n)) {
                    throw new SimSensor.SensorError(SimSensor.ST_BAD_PARAM);
                }
                mSensor.check();
                dispatch(cmd, Arrays.copyOfRange(frame, 4, 4 + n), chunk, data);
            } catch (SimSensor.SensorError e) {
                state = e.status == SimSensor.ST_NO_FINGER ? STATE_NO_FINGER : e.status;
                Arrays.fill(data, (byte) 0);
            }
            byte[] reply = new byte[8 + data.length];
            put16(reply, 0, cmd);
            put16(reply, 2, 2 + data.length);
            put16(reply, 4, state);
            System.arraycopy(data, 0, reply, 6, data.length);
            put16(reply, 6 + data.length, sum(reply, 0, 6 + data.length) + (chunk != 0 && chunk == garbledChunk ? 1 : 0));
            return reply;
        }
    }

    private void dispatch(int cmd, byte[] b, int chunk, byte[] data) throws SimSensor.SensorError {
        switch (cmd) {
            case 0xE104:
                copy(SimSensor.cstr(mSensor.deviceInfo), data);
                return;
            case 0xE1A2:
                copy(SimSensor.cstr(mSensor.serialNumber), data);
                return;
            case 0xE1A1:
                if (b.length != 32) {
                    throw new SimSensor.SensorError(SimSensor.ST_BAD_PARAM);
                }
                mSensor.serialNumber = new String(b, StandardCharsets.US_ASCII).split("\0", 2)[0];
                return;
            case 0xE10B:
                mSensor.detectFinger();
                return;
            case 0xE10C:
                mSensor.captureImage();
                return;
            case 0xE011: {
                byte[] image = mSensor.lastImage();
                if (data.length == 0 || image.length != (CHUNKS - 1) * CHUNK_PIXELS + chunkPixels(CHUNKS)) {
                    throw new SimSensor.SensorError(SimSensor.ST_BAD_PARAM);
                }
                System.arraycopy(image, (chunk - 1) * CHUNK_PIXELS, data, 0, data.length);
                return;
            }
            default:
                throw new SimSensor.SensorError(SimSensor.ST_UNKNOWN_CMD);
        }
    }

    /** Pixels in image chunk index (1..15), 0 for any other index. */
    private static int chunkPixels(int index) {
        return index < 1 || index > CHUNKS ? 0 : index < CHUNKS ? CHUNK_PIXELS : 2672;
    }

    private static void copy(byte[] src, byte[] dst) {
        System.arraycopy(src, 0, dst, 0, Math.min(src.length, dst.length));
    }

    private static void put16(byte[] b, int off, int v) {
        b[off] = (byte) (v >> 8);
        b[off + 1] = (byte) v;
    }

    private static int sum(byte[] b, int from, int to) {
        int s = 0;
        for (int i = from; i < to; i++) {
            s += b[i] & 0xFF;
        }
        return s;
    }
}
