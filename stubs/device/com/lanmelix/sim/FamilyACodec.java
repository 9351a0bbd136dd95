/*
 * Test stand-in for the fingerprint sensor: the firmware side of the "family A" frame protocol
 * (VC over USB bulk, UART, SPI 8YM, FPR220 UART). Turns one request as it appears on the wire
 * into calls on a SimSensor and returns the reply exactly as the sensor would send it.
 */
package com.lanmelix.sim;

import java.util.Arrays;
import java.util.List;

/**
 * Request on the wire: 02, then LEN BE16 (4+n), CMD, F, 00, 00, BODY[n], BCC each as two bytes
 * 0x30+nibble, then 03. F = 02 means the body is AES-encrypted with the session key.
 * <p>
 * Reply: (a) nibble frame 02 | L BE16 | SW1 | 00 | BODY | BCC | 03 (split like the request), used
 * for every other error and every ordinary reply; (b) raw frame 02 FF FF SW1 00 N(BE32) BODY[N] BCC 03,
 * used on VC, UART and SPI for images (cmds 31, 1F, 97) and for bodies too large for (a) (over
 * 65533 bytes), on UART also for a failed image command (an 11-byte raw frame), and on VC always
 * for cmds 90/91 (L1: a failure is an 11-byte raw frame). FPR220 images are 02 FF FF SW1 00 +
 * 46080 bytes + 2 (the first 46080 bytes of the image, 0xFF-padded). When the request had F = 02
 * (not FPR220), a successful non-empty reply body is AES-encrypted.
 */
public class FamilyACodec {

    public enum Variant { VC, UART, SPI, FPR220 }

    private static final int MAX_NIBBLE_BODY = 0xFFFF - 2;
    private static final int FPR220_IMAGE_BYTES = 46080;
    private static final byte[] EMPTY = new byte[0];

    private final SimSensor mSensor;
    private final Variant mVariant;
    private boolean mImageReply;

    public FamilyACodec(SimSensor sensor, Variant variant) {
        mSensor = sensor;
        mVariant = variant;
    }

    /** Index just past the 03 of the first complete 02..03 request in buf[0, len), or -1. */
    public static int frameEnd(byte[] buf, int len) {
        int stx = -1;
        for (int i = 0; i < len; i++) {
            if (stx < 0 && buf[i] == 0x02) {
                stx = i;
            } else if (stx >= 0 && buf[i] == 0x03) {
                return i + 1;
            }
        }
        return -1;
    }

    /** True when buf[0, len) holds a whole request (bytes before the 02 are ignored). */
    public static boolean isComplete(byte[] buf, int len) {
        return frameEnd(buf, len) > 0;
    }

    /** Handles one request (leading bytes before 02, e.g. SPI zeros, are skipped); returns the reply wire bytes. */
    public byte[] handle(byte[] wireFrame) {
        synchronized (mSensor) {
            int cmd = -1;
            mImageReply = false;
            try {
                byte[] f = decode(wireFrame);
                cmd = f[2] & 0xFF;
                boolean aes = mVariant != Variant.FPR220 && f[3] == 0x02;
                byte[] body = Arrays.copyOfRange(f, 6, f.length - 1);
                mSensor.check();
                if (aes && body.length > 0) {
                    body = mSensor.sessionDecrypt(body);
                }
                byte[] out = dispatch(cmd, body);
                if (aes && out.length > 0) {
                    out = mSensor.sessionEncrypt(out);
                }
                return reply(cmd, 0, out);
            } catch (SimSensor.SensorError e) {
                return reply(cmd, e.status, EMPTY);
            }
        }
    }

    private byte[] reply(int cmd, int status, byte[] body) {
        if (mVariant == Variant.VC && (cmd == 0x90 || cmd == 0x91)
                || mVariant == Variant.UART && (cmd == 0x31 || cmd == 0x1F || cmd == 0x97)) {
            return raw(status, body);
        }
        if (status == 0 && mImageReply && mVariant == Variant.FPR220) {
            byte[] r = new byte[5 + FPR220_IMAGE_BYTES + 2];
            Arrays.fill(r, 5, 5 + FPR220_IMAGE_BYTES, (byte) 0xFF);
            r[0] = 0x02;
            r[1] = r[2] = (byte) 0xFF;
            System.arraycopy(body, 0, r, 5, Math.min(body.length, FPR220_IMAGE_BYTES));
            r[r.length - 1] = 0x03;
            return r;
        }
        boolean rawOk = mVariant != Variant.FPR220;
        if (status == 0 && rawOk && (mImageReply || body.length > MAX_NIBBLE_BODY)) {
            return raw(status, body);
        }
        if (body.length > MAX_NIBBLE_BODY) {
            return nibble(SimSensor.ST_BAD_PARAM, EMPTY);
        }
        return nibble(status, body);
    }

    private static byte[] nibble(int status, byte[] body) {
        byte[] unsplit = new byte[2 + 2 + body.length + 1];
        int len = 2 + body.length;
        unsplit[0] = (byte) (len >> 8);
        unsplit[1] = (byte) len;
        unsplit[2] = (byte) status;
        System.arraycopy(body, 0, unsplit, 4, body.length);
        byte bcc = 0;
        for (int i = 0; i < unsplit.length - 1; i++) {
            bcc ^= unsplit[i];
        }
        unsplit[unsplit.length - 1] = bcc;
        byte[] wire = new byte[2 * unsplit.length + 2];
        wire[0] = 0x02;
        for (int i = 0; i < unsplit.length; i++) {
            wire[1 + 2 * i] = (byte) (0x30 + ((unsplit[i] >> 4) & 0x0F));
            wire[2 + 2 * i] = (byte) (0x30 + (unsplit[i] & 0x0F));
        }
        wire[wire.length - 1] = 0x03;
        return wire;
    }

    private static byte[] raw(int status, byte[] body) {
        byte[] r = new byte[body.length + 11];
        r[0] = 0x02;
        r[1] = r[2] = (byte) 0xFF;
        r[3] = (byte) status;
        int n = body.length;
        r[5] = (byte) (n >> 24);
        r[6] = (byte) (n >> 16);
        r[7] = (byte) (n >> 8);
        r[8] = (byte) n;
        System.arraycopy(body, 0, r, 9, n);
        byte bcc = 0;
        for (byte b : body) {
            bcc ^= b;
        }
        r[r.length - 2] = bcc;
        r[r.length - 1] = 0x03;
        return r;
    }

    /** The unsplit bytes LEN..BCC; ST_BAD_PARAM when framing, length or BCC is wrong. */
    private static byte[] decode(byte[] wire) throws SimSensor.SensorError {
        int end = frameEnd(wire, wire.length);
        int stx = 0;
        while (end > 0 && wire[stx] != 0x02) {
            stx++;
        }
        int chars = end - stx - 2;
        if (end < 0 || chars < 14 || chars % 2 != 0) {
            throw new SimSensor.SensorError(SimSensor.ST_BAD_PARAM);
        }
        byte[] f = new byte[chars / 2];
        for (int i = 0; i < f.length; i++) {
            f[i] = (byte) (((wire[stx + 1 + 2 * i] & 0x0F) << 4) | (wire[stx + 2 + 2 * i] & 0x0F));
        }
        byte bcc = 0;
        for (int i = 0; i < f.length - 1; i++) {
            bcc ^= f[i];
        }
        if (SimSensor.be16(f, 0) + 3 != f.length || bcc != f[f.length - 1]) {
            throw new SimSensor.SensorError(SimSensor.ST_BAD_PARAM);
        }
        return f;
    }

    byte[] dispatch(int cmd, byte[] b) throws SimSensor.SensorError {
        SimSensor s = mSensor;
        boolean vc = mVariant == Variant.VC;
        boolean fpr = mVariant == Variant.FPR220;
        switch (cmd) {
            case 0x09:
                return SimSensor.cstr(s.deviceInfo);
            case 0xA6:
                return SimSensor.cstr(s.version);
            case 0xA3: {
                byte[] r = new byte[40];
                byte[] m = s.manufacturer.getBytes();
                byte[] d = s.model.getBytes();
                System.arraycopy(m, 0, r, 0, Math.min(20, m.length));
                System.arraycopy(d, 0, r, 20, Math.min(20, d.length));
                return r;
            }
            case 0xA1:
                SimSensor.need(b, 40);
                s.manufacturer = cut(b, 0, 20);
                s.model = cut(b, 20, 20);
                return EMPTY;
            case 0x99: {
                byte[] r = new byte[12];
                putBe32(r, 4, s.width);
                putBe32(r, 8, s.height);
                return r;
            }
            case 0x0E:
                return SimSensor.cstr(s.serialNumber);
            case 0x0D:
                if (b.length > 32) {
                    throw new SimSensor.SensorError(SimSensor.ST_BAD_PARAM);
                }
                s.serialNumber = cut(b, 0, b.length);
                return EMPTY;
            case 0x3E:
                SimSensor.need(b, 2);
                s.baudRate = SimSensor.le16(b, 0);
                return EMPTY;
            case 0x6E: {
                int[] c = s.storeCount();
                return fpr ? new byte[]{(byte) c[0], (byte) (c[0] >> 8), (byte) c[1], (byte) (c[1] >> 8)}
                        : new byte[]{(byte) (c[0] >> 8), (byte) c[0], (byte) (c[1] >> 8), (byte) c[1]};
            }
            case 0x3C:
                SimSensor.need(b, 1);
                s.lamp = b[0] & 0xFF;
                return EMPTY;
            case 0x31:
                if (fpr && b.length == 1) {
                    s.baudRate = b[0] & 0xFF;
                    return EMPTY;
                }
                return image(s.captureImage());
            case 0x21:
                s.detectFinger();
                return EMPTY;
            case 0x22:
                return new byte[]{(byte) SimSensor.area(s.captureImage())};
            case 0x1F:
                return image(s.lastImage());
            case 0x97:
                return image(s.captureFinger());
            case 0x2D:
                return new byte[]{(byte) s.featureType};
            case 0x3B:
                SimSensor.need(b, 1);
                s.featureType = b[0] & 0xFF;
                return EMPTY;
            case 0x68:
                SimSensor.need(b, 5);
                s.enroll(SimSensor.be16(b, 0), SimSensor.be16(b, 2), b[4] != 0);
                return EMPTY;
            case 0x62:
                SimSensor.need(b, 8);
                s.match(SimSensor.be16(b, 0), SimSensor.be16(b, 2), SimSensor.be16(b, 4), SimSensor.be16(b, 6));
                return EMPTY;
            case 0x69: {
                SimSensor.need(b, 6);
                int id = s.search(SimSensor.be16(b, 0), SimSensor.be16(b, 2), SimSensor.be16(b, 4));
                return new byte[]{(byte) (id >> 8), (byte) id};
            }
            case 0x6A:
                SimSensor.need(b, 4);
                s.delete(SimSensor.be16(b, 0), SimSensor.be16(b, 2));
                return EMPTY;
            case 0x6B:
                s.erase();
                return EMPTY;
            case 0x6C:
                SimSensor.need(b, 4);
                return s.uploadFeature(SimSensor.be16(b, 0), SimSensor.be16(b, 2));
            case 0x6D:
                SimSensor.need(b, 4);
                s.downloadFeature(SimSensor.be16(b, 0), SimSensor.be16(b, 2), Arrays.copyOfRange(b, 4, b.length));
                return EMPTY;
            case 0xA5:
                return s.algHandshake(b);
            case 0x42:
                s.writeFile(slot(b), field(b));
                return EMPTY;
            case 0x43:
                return lengthPrefixed(s.readFile(slot(b)));
            case 0x46:
                return lengthPrefixed(s.digest(slot(b), field(b)));
            case 0x47:
                s.genRsaKey(slot(b));
                return EMPTY;
            case 0x48:
                if (fpr && b.length == 0) {
                    int total = s.storeCount()[0];
                    return new byte[]{(byte) total, (byte) (total >> 8)};
                }
                return lengthPrefixed(s.rsaPublicKey(slot(b)));
            case 0x54:
                return lengthPrefixed(s.sign(slot(b), field(b)));
            case 0xAB:
                return s.captureCompressEncryptAndSign(b);
            case 0x40:
                return SimSensor.cstr(s.uuid);
            case 0x70:
                return s.sessionPublicKeyBlob();
            case 0x72:
                s.downloadSession(b);
                return EMPTY;
            case 0x8F:
                SimSensor.need(b, 257);
                s.enterUpgrade(b[0] & 0xFF, Arrays.copyOfRange(b, 1, 257));
                return EMPTY;
            case 0x89:
                SimSensor.need(b, 2);
                s.upgradeBlock(SimSensor.be16(b, 0), 0, Arrays.copyOfRange(b, 2, b.length));
                return EMPTY;
            default:
                if (vc) {
                    return dispatchVc(cmd, b);
                }
                throw new SimSensor.SensorError(SimSensor.ST_UNKNOWN_CMD);
        }
    }

    /** The codes only the VC host sends. */
    private byte[] dispatchVc(int cmd, byte[] b) throws SimSensor.SensorError {
        SimSensor s = mSensor;
        switch (cmd) {
            case 0x53:
                return lengthPrefixed(s.rsaPublicKey(slot(b)));
            case 0x41:
                SimSensor.need(b, 2);
                return s.randomData(SimSensor.le16(b, 0));
            case 0x57:
                return s.base64(b);
            case 0x58:
            case 0x59: {
                List<byte[]> fields = SimSensor.lengthPrefixedFields(b, 0);
                if (fields.size() != 4) {
                    throw new SimSensor.SensorError(SimSensor.ST_BAD_PARAM);
                }
                return lengthPrefixed(s.aesGcm(cmd == 0x58, fields.get(0), fields.get(2), fields.get(3), fields.get(1)));
            }
            case 0x92:
                SimSensor.need(b, 1);
                s.l0l1Mode = b[0] & 0xFF;
                return EMPTY;
            case 0x93:
                return new byte[]{(byte) s.l0l1Mode};
            case 0x90:
                return s.captureL1(b);
            case 0x91:
                // An L1 capture waits only while no finger is placed (VcUsbPeer); with a finger
                // there is none to abort, and the cancel succeeds with an empty body.
                if (s.fingerPresent()) {
                    return EMPTY;
                }
                throw new SimSensor.SensorError(SimSensor.ST_CANCELLED);
            case 0x9C:
                s.writeLocation(slot(b), field(b));
                return EMPTY;
            case 0x9B:
                return lengthPrefixed(s.readLocation(slot(b)));
            default:
                throw new SimSensor.SensorError(SimSensor.ST_UNKNOWN_CMD);
        }
    }

    private byte[] image(byte[] img) {
        mImageReply = true;
        return img;
    }

    /** The u8 at [0] (slot / key / location / algorithm). */
    private static int slot(byte[] b) throws SimSensor.SensorError {
        SimSensor.need(b, 1);
        return b[0] & 0xFF;
    }

    /** The "u8, BE32 len, data" body's data; the length field is what counts (SPI signData pads). */
    private static byte[] field(byte[] b) throws SimSensor.SensorError {
        SimSensor.need(b, 5);
        int n = SimSensor.be32(b, 1);
        if (n < 0 || n > b.length - 5) {
            throw new SimSensor.SensorError(SimSensor.ST_BAD_PARAM);
        }
        return Arrays.copyOfRange(b, 5, 5 + n);
    }

    private static byte[] lengthPrefixed(byte[] data) {
        byte[] r = new byte[4 + data.length];
        putBe32(r, 0, data.length);
        System.arraycopy(data, 0, r, 4, data.length);
        return r;
    }

    private static void putBe32(byte[] b, int off, int v) {
        b[off] = (byte) (v >> 24);
        b[off + 1] = (byte) (v >> 16);
        b[off + 2] = (byte) (v >> 8);
        b[off + 3] = (byte) v;
    }

    /** ASCII field cut at its first 00. */
    private static String cut(byte[] b, int off, int len) {
        int n = 0;
        while (n < len && b[off + n] != 0) {
            n++;
        }
        return new String(b, off, n);
    }
}
