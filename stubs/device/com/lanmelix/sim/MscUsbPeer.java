/*
 * Test stand-in for the USB mass-storage fingerprint sensors (SM92M, and the FPR220 / SM228 MSC
 * builds): the device side of the Bulk-Only transport, the vendor SCSI opcodes and the MSC command
 * records, plus the 0x88 boot frames that the boot loader takes straight on the bulk endpoints.
 * The operations themselves are SimSensor's; this class only translates.
 */
package com.lanmelix.sim;

import android.content.Context;

import java.util.ArrayDeque;
import java.util.Arrays;

/**
 * Bulk-Only: CBW (31 bytes, "USBC", CDB at 15), an optional data stage, CSW (13 bytes, "USBS",
 * tag echoed, LE32 residue, status 0 ok / 1 failed). An IN stage the sensor can't serve stalls
 * the IN endpoint until CLEAR_FEATURE(HALT); class request 0xFF resets the transport.
 * <p>
 * Opcodes: 0x71 OUT writes a command frame (CDB[1] = 1: its body is AES-encrypted with the
 * session key), 0x72 IN reads the reply, 0x70 IN reads image page CDB[2] (raw pixels, 64000 a page,
 * page 0 captures). Frame: CMD LE16 | BODYLEN LE16 | BODY (enterUpgrade: F4 | 00 00). Reply:
 * SW LE16 (0x3000 ok; 0x3010 no finger; otherwise SimSensor's status) | 00 00 | the command's
 * fixed-size record, AES-encrypted whole when the frame was; it is cut or zero-padded to the
 * length the host reads. A frame over {@link #MAX_FRAME} bytes fails its CSW. The family-A
 * twins (97, 43, 46, 48, 54, AB, 40, A3) are answered by {@link FamilyACodec}: the image and
 * the 40-byte manufacturer record as they are, the others zero-padded to {@link #TWIN_RECORD}.
 * <p>
 * Boot frames (BootCodec, msc) are answered once enterUpgrade (F4) ran, or from the start on a
 * sensor attached with the boot ids; reboot (76) leaves the boot loader.
 */
public class MscUsbPeer implements SimUsb.Peer {

    public static final int VID = 0x0401;
    public static final int PID = 0x542B;
    public static final int BOOT_VID = 0x203B;
    public static final int BOOT_PID = 0x0101;
    /** The sensor's command buffer. */
    public static final int MAX_FRAME = 4096;
    /** The record of a family-A twin whose reply carries its own length. */
    private static final int TWIN_RECORD = 60000;

    private static final int SW_OK = 0x3000;
    private static final int SW_NO_FINGER = 0x3010;
    private static final int MID_W = 440;
    private static final int MID_H = 348;
    private static final int MID_CHUNK = 60000;
    private static final int HALF_IMAGE = 46080;
    private static final int PAGE = 64000;
    private static final byte[] EMPTY = new byte[0];

    private final SimSensor mSensor;
    private final BootCodec mBootCodec;
    /** Answers the family-A twins with family A's records. */
    private final FamilyACodec mTwins;
    private final ArrayDeque<byte[]> mIn = new ArrayDeque<>();
    private boolean mBootMode;
    private boolean mStalled;
    /** The CBW whose OUT data stage comes next. */
    private byte[] mCbw;
    /** SW, 00 00 and record of the last command frame, until 0x72 reads it. */
    private byte[] mReply;
    private byte[] mMid;
    private byte[] mKeyBlob;

    public MscUsbPeer(SimSensor sensor, boolean bootLoader) {
        mSensor = sensor;
        mTwins = new FamilyACodec(sensor, FamilyACodec.Variant.UART);
        mBootCodec = new BootCodec(sensor, true);
        mBootMode = bootLoader;
    }

    /** Attaches an MSC sensor (with USB permission) under the normal or the boot ids. */
    public static MscUsbPeer attach(Context context, SimSensor sensor, boolean bootIds) {
        MscUsbPeer peer = new MscUsbPeer(sensor, bootIds);
        SimUsb.attach(context, bootIds ? BOOT_VID : VID, bootIds ? BOOT_PID : PID, peer, true);
        return peer;
    }

    /** The device RSA key blob (E062) as the sensor keeps it in flash; a test may damage it. */
    public byte[] keyBlob() {
        synchronized (mSensor) {
            if (mKeyBlob == null) {
                mKeyBlob = mSensor.sessionPublicKeyBlob();
            }
            return mKeyBlob;
        }
    }

    @Override
    public int bulkOut(byte[] data, int off, int len, int timeout) {
        synchronized (mSensor) {
            byte[] b = Arrays.copyOfRange(data, off, off + len);
            if (mCbw != null) {
                byte[] cbw = mCbw;
                mCbw = null;
                mReply = len <= MAX_FRAME ? frame(b, cbw[16] != 0) : null;
                csw(cbw, 0, len <= MAX_FRAME ? 0 : 1);
            } else if (len == 31 && b[0] == 'U' && b[1] == 'S' && b[2] == 'B' && b[3] == 'C') {
                cbw(b);
            } else if (mBootMode && len > 5 && (b[0] & 0xFF) == 0x88) {
                byte[] r = mBootCodec.handle(b);
                mIn.add(r);
                mBootMode = b[5] != 0x76 || r[5] != 0;
            }
            return len;
        }
    }

    @Override
    public int bulkIn(byte[] buf, int off, int len, int timeout) {
        synchronized (mSensor) {
            byte[] head = mIn.peek();
            if (mStalled || head == null) {
                return -1;
            }
            int n = Math.min(len, head.length);
            System.arraycopy(head, 0, buf, off, n);
            mIn.poll();
            if (n < head.length) {
                mIn.push(Arrays.copyOfRange(head, n, head.length));
            }
            return n;
        }
    }

    @Override
    public int controlTransfer(int requestType, int request, int value, int index, byte[] buf, int len, int timeout) {
        synchronized (mSensor) {
            if (requestType == 0x21 && request == 0xFF) {
                mIn.clear();
                mCbw = null;
                mStalled = false;
            } else if (requestType == 0x02 && request == 0x01) {
                mStalled = false;
            }
            return 0;
        }
    }

    private void cbw(byte[] c) {
        int op = c[15] & 0xFF;
        int n = SimSensor.le16(c, 8) | SimSensor.le16(c, 10) << 16;
        if (op == 0x71 && c[12] == 0 && n > 0) {
            mCbw = c;
            return;
        }
        byte[] data = null;
        if (op == 0x72 && mReply != null) {
            data = Arrays.copyOf(mReply, n);
            mReply = null;
        } else if (op == 0x70) {
            data = page(c[17] & 0xFF, n);
        }
        mStalled = data == null && n > 0;
        if (data != null && n > 0) {
            mIn.add(data);
        }
        csw(c, data == null ? n : 0, data == null ? 1 : 0);
    }

    private void csw(byte[] cbw, int residue, int status) {
        byte[] w = {'U', 'S', 'B', 'S', cbw[4], cbw[5], cbw[6], cbw[7],
                (byte) residue, (byte) (residue >> 8), (byte) (residue >> 16), (byte) (residue >> 24), (byte) status};
        mIn.add(w);
    }

    /** Page p of the image, page 0 capturing it; null (a failed command) past its end. */
    private byte[] page(int p, int n) {
        try {
            mSensor.check();
        } catch (SimSensor.SensorError e) {
            return null;
        }
        byte[] image = p == 0 ? mSensor.captureImage() : mSensor.lastImage();
        int from = p * PAGE;
        return from + n > image.length ? null : Arrays.copyOfRange(image, from, from + n);
    }

    /** Runs one command frame; returns SW, 00 00 and the record. */
    private byte[] frame(byte[] f, boolean aes) {
        int sw = SW_OK;
        byte[] record;
        try {
            int head = f.length == 3 ? 3 : 4;
            if (f.length < 3 || SimSensor.le16(f, head - 2) != f.length - head) {
                throw new SimSensor.SensorError(SimSensor.ST_BAD_PARAM);
            }
            byte[] body = Arrays.copyOfRange(f, head, f.length);
            mSensor.check();
            if (aes && body.length > 0) {
                body = mSensor.sessionDecrypt(body);
            }
            record = dispatch(head == 3 ? f[0] & 0xFF : SimSensor.le16(f, 0), body);
            if (aes && record.length > 0) {
                record = mSensor.sessionEncrypt(record);
            }
        } catch (SimSensor.SensorError e) {
            sw = e.status == SimSensor.ST_NO_FINGER ? SW_NO_FINGER : e.status;
            record = EMPTY;
        }
        byte[] r = new byte[4 + record.length];
        putLe16(r, 0, sw);
        System.arraycopy(record, 0, r, 4, record.length);
        return r;
    }

    private byte[] dispatch(int cmd, byte[] b) throws SimSensor.SensorError {
        SimSensor s = mSensor;
        switch (cmd) {
            case 0xE003:
                return Arrays.copyOf(SimSensor.cstr(s.deviceInfo), 96);
            case 0xE040: {
                byte[] r = new byte[16];
                putLe16(r, 12, s.width);
                putLe16(r, 14, s.height);
                return r;
            }
            case 0xE058: {
                byte[] r = new byte[10];
                for (int i = 0; i < 5; i++) {
                    putLe16(r, 2 * i, s.dpi[i]);
                }
                return r;
            }
            case 0xE0A2:
                return Arrays.copyOf(SimSensor.cstr(s.serialNumber), 128);
            case 0xE0A1:
                s.serialNumber = cut(b);
                return EMPTY;
            case 0xE0A0:
                s.checkVersion(cut(b));
                return EMPTY;
            case 0xE01D: {
                int[] c = s.storeCount();
                byte[] r = new byte[4];
                putLe16(r, 0, c[0]);
                putLe16(r, 2, c[1]);
                return r;
            }
            case 0xF008:
                SimSensor.need(b, 4);
                s.lamp = SimSensor.le16(b, 2) == 0 ? 0 : SimSensor.le16(b, 0) + 1;
                return EMPTY;
            case 0xE04A:
                SimSensor.need(b, 2);
                return EMPTY;
            case 0xE043:
                SimSensor.need(b, 1);
                return midChunk(b[0] & 0xFF);
            case 0xE010:
                s.detectFinger();
                return EMPTY;
            case 0xE011:
                s.captureImage();
                return EMPTY;
            case 0xE013: {
                SimSensor.need(b, 1);
                int from = b[0] == 0 ? 0 : HALF_IMAGE;
                return Arrays.copyOfRange(s.lastImage(), from, from + HALF_IMAGE);
            }
            case 0xE034:
                return new byte[]{(byte) s.featureType};
            case 0xE033:
                SimSensor.need(b, 1);
                s.featureType = b[0] & 0xFF;
                return EMPTY;
            case 0xE018:
                SimSensor.need(b, 4);
                s.enroll(SimSensor.le16(b, 0), SimSensor.le16(b, 2), false);
                return EMPTY;
            case 0xE01B:
                SimSensor.need(b, 8);
                s.match(SimSensor.le16(b, 0), SimSensor.le16(b, 2), SimSensor.le16(b, 4), SimSensor.le16(b, 6));
                return EMPTY;
            case 0xE01C: {
                SimSensor.need(b, 6);
                int begin = SimSensor.le16(b, 2);
                int id = s.search(SimSensor.le16(b, 0), begin, SimSensor.le16(b, 4) - begin + 1);
                return new byte[]{(byte) id, (byte) (id >> 8)};
            }
            case 0xE01E:
                SimSensor.need(b, 4);
                s.delete(SimSensor.le16(b, 0), SimSensor.le16(b, 2) - SimSensor.le16(b, 0) + 1);
                return EMPTY;
            case 0xE01F:
                s.erase();
                return EMPTY;
            case 0xE019:
                SimSensor.need(b, 4);
                return Arrays.copyOf(s.uploadFeature(SimSensor.le16(b, 0), SimSensor.le16(b, 2)), s.featureSize());
            case 0xE01A:
                SimSensor.need(b, 4);
                s.downloadFeature(SimSensor.le16(b, 0), SimSensor.le16(b, 2), Arrays.copyOfRange(b, 4, b.length));
                return EMPTY;
            case 0xE0A6:
                return Arrays.copyOf(s.algHandshake(b), 80);
            case 0xE062:
                return keyBlob().clone();
            case 0xE063:
                if (!s.downloadSessionMsc(b)) {
                    throw new SimSensor.SensorError(SimSensor.ST_CRYPTO);
                }
                return EMPTY;
            case 0x97:
            case 0xA3:
                return mTwins.dispatch(cmd, b);
            case 0x43:
            case 0x46:
            case 0x48:
            case 0x54:
            case 0xAB:
            case 0x40:
                return Arrays.copyOf(mTwins.dispatch(cmd, b), TWIN_RECORD);
            case 0xF4:
                s.enterUpgrade(0, null);
                mBootMode = true;
                return EMPTY;
            default:
                throw new SimSensor.SensorError(SimSensor.ST_UNKNOWN_CMD);
        }
    }

    /** E043: chunk i of the 440x348 mid image (chunk 0 captures it; 0xFF is the last chunk). */
    private byte[] midChunk(int i) throws SimSensor.SensorError {
        if (i == 0) {
            mSensor.captureImage();
        }
        if (i == 0 || mMid == null) {
            mMid = mSensor.scaledImage(MID_W, MID_H);
        }
        int from = i == 0xFF ? (mMid.length - 1) / MID_CHUNK * MID_CHUNK : i * MID_CHUNK;
        if (from >= mMid.length) {
            throw new SimSensor.SensorError(SimSensor.ST_BAD_PARAM);
        }
        return Arrays.copyOfRange(mMid, from, Math.min(from + MID_CHUNK, mMid.length));
    }

    /** ASCII cut at its first 00. */
    private static String cut(byte[] b) {
        int n = 0;
        while (n < b.length && b[n] != 0) {
            n++;
        }
        return new String(b, 0, n);
    }

    private static void putLe16(byte[] b, int off, int v) {
        b[off] = (byte) v;
        b[off + 1] = (byte) (v >> 8);
    }
}
