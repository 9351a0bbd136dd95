/*
 * Test stand-in for the fingerprint sensor's boot loader: the firmware side of the 0x88 boot
 * frames (the MSC boot device's getBootVersion / upgrade / reboot, and the FPR220 UART firmware
 * download). Turns one request frame into calls on a SimSensor and returns the reply.
 */
package com.lanmelix.sim;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Request: 88 | SRN[2] | LEN LE16 (1+n) | CMD | BODY[n] | SUM LE16 (16-bit sum of LEN..BODY);
 * the MSC host zero-pads it to 64 bytes. Reply: 88 | SRN (echoed) | LEN LE16 (1+m) | STATUS |
 * DATA[m] | SUM LE16, zero-padded to exactly 64 bytes for MSC, unpadded for FPR220.
 * MSC ops: 0D boot version, 05 upgrade packet (LE16 index from 1, "M.I.X.", 48 bytes), 76 reboot.
 * FPR220 ops: F6 enter upgrade mode, BB controller version, F7 firmware size (BE32), F8 firmware
 * packet (LE16 sequence from 0, 256 bytes), F9 download over. What arrives is recorded in the
 * SimSensor (upgradeData, upgradeBlocks, upgradeSize, upgradeDone, reboots).
 */
public class BootCodec {

    private static final byte[] MAGIC = "M.I.X.".getBytes(StandardCharsets.US_ASCII);

    private final SimSensor mSensor;
    private final boolean mMsc;

    public BootCodec(SimSensor sensor, boolean msc) {
        mSensor = sensor;
        mMsc = msc;
    }

    /** Length of the frame starting with 88 in buf[0, len) (LEN+7), or -1 while the head is incomplete. */
    public static int frameLength(byte[] buf, int len) {
        return len < 5 ? -1 : SimSensor.le16(buf, 3) + 7;
    }

    public byte[] handle(byte[] frame) {
        synchronized (mSensor) {
            byte[] data = new byte[0];
            int status = 0;
            try {
                int n = frame.length >= 5 ? SimSensor.le16(frame, 3) : 0;
                if ((frame[0] & 0xFF) != 0x88 || n < 1 || n + 7 > frame.length
                        || sum(frame, 3, 5 + n) != SimSensor.le16(frame, 5 + n)) {
                    throw new SimSensor.SensorError(SimSensor.ST_BAD_PARAM);
                }
                mSensor.check();
                data = dispatch(frame[5] & 0xFF, Arrays.copyOfRange(frame, 6, 5 + n));
            } catch (SimSensor.SensorError e) {
                status = e.status;
            } catch (ArrayIndexOutOfBoundsException e) {
                status = SimSensor.ST_BAD_PARAM;
            }
            int len = 1 + data.length;
            byte[] r = new byte[Math.max(mMsc ? 64 : 0, len + 7)];
            r[0] = (byte) 0x88;
            if (frame.length >= 3) {
                r[1] = frame[1];
                r[2] = frame[2];
            }
            r[3] = (byte) len;
            r[4] = (byte) (len >> 8);
            r[5] = (byte) status;
            System.arraycopy(data, 0, r, 6, data.length);
            int s = sum(r, 3, 6 + data.length);
            r[6 + data.length] = (byte) s;
            r[7 + data.length] = (byte) (s >> 8);
            return r;
        }
    }

    private byte[] dispatch(int cmd, byte[] b) throws SimSensor.SensorError {
        SimSensor s = mSensor;
        switch (mMsc ? cmd : cmd | 0x100) {
            case 0x0D:
                return SimSensor.cstr(s.bootVersion);
            case 0x05:
                if (b.length < 8 || !Arrays.equals(Arrays.copyOfRange(b, 2, 8), MAGIC)) {
                    throw new SimSensor.SensorError(SimSensor.ST_BAD_PARAM);
                }
                s.upgradeBlock(SimSensor.le16(b, 0), 1, Arrays.copyOfRange(b, 8, b.length));
                return new byte[0];
            case 0x76:
                s.reboot();
                return new byte[0];
            case 0x1F6:
                s.enterUpgrade(0, null);
                return new byte[0];
            case 0x1BB:
                return SimSensor.cstr(s.controllerVersion);
            case 0x1F7:
                if (b.length < 4) {
                    throw new SimSensor.SensorError(SimSensor.ST_BAD_PARAM);
                }
                s.upgradeSize(SimSensor.be32(b, 0));
                return new byte[0];
            case 0x1F8:
                if (b.length < 2) {
                    throw new SimSensor.SensorError(SimSensor.ST_BAD_PARAM);
                }
                s.upgradeBlock(SimSensor.le16(b, 0), 0, Arrays.copyOfRange(b, 2, b.length));
                return new byte[0];
            case 0x1F9:
                s.finishUpgrade();
                return new byte[0];
            default:
                throw new SimSensor.SensorError(SimSensor.ST_UNKNOWN_CMD);
        }
    }

    /** 16-bit sum of the unsigned bytes b[from, to). */
    private static int sum(byte[] b, int from, int to) {
        int s = 0;
        for (int i = from; i < to; i++) {
            s += b[i] & 0xFF;
        }
        return s & 0xFFFF;
    }
}
