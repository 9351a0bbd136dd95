/*
 * Test stand-in for the USB bulk pipe of a VC fingerprint sensor (VID 0x0416, PID 0x5011): the
 * host's bulk OUT bytes are gathered into one family-A request (02 .. 03), a SimSensor answers it
 * through FamilyACodec (variant VC), and bulk IN hands the reply out as the host reads it.
 */
package com.lanmelix.sim;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * Bulk IN returns min(asked, pending) bytes of the one reply in flight, or -1 (timeout) when none
 * is pending. A new request drops any unread reply, so two replies never queue. An L1 capture
 * (cmd 90) waits while no finger is placed: IN answers -1 until a finger appears, and a cancel
 * (cmd 91) drops the waiting capture.
 */
public class VcUsbPeer implements SimUsb.Peer {

    public static final int VID = 0x0416;
    public static final int PID = 0x5011;
    private static final int CMD_L1_CAPTURE = 0x90;

    private final SimSensor mSensor;
    private final FamilyACodec mCodec;
    private final ByteArrayOutputStream mRequest = new ByteArrayOutputStream();
    private byte[] mWaitingCapture;
    private byte[] mReply = new byte[0];
    private int mReplyPos;

    public VcUsbPeer(SimSensor sensor) {
        mSensor = sensor;
        mCodec = new FamilyACodec(sensor, FamilyACodec.Variant.VC);
    }

    /** Attaches a VC sensor answered by sensor; returns its peer. */
    public static VcUsbPeer attach(Context context, SimSensor sensor, boolean permission) {
        VcUsbPeer peer = new VcUsbPeer(sensor);
        SimUsb.attach(context, VID, PID, peer, permission);
        return peer;
    }

    /** True while an L1 capture waits for a finger. */
    public synchronized boolean isWaitingForFinger() {
        return mWaitingCapture != null;
    }

    @Override
    public synchronized int bulkOut(byte[] data, int off, int len, int timeout) {
        mRequest.write(data, off, len);
        byte[] buf = mRequest.toByteArray();
        int end = FamilyACodec.frameEnd(buf, buf.length);
        if (end > 0) {
            mRequest.reset();
            byte[] frame = Arrays.copyOf(buf, end);
            int cmd = buf.length > 6 ? ((buf[5] & 0x0F) << 4) | (buf[6] & 0x0F) : -1;
            mWaitingCapture = null;
            mReply = new byte[0];
            mReplyPos = 0;
            if (cmd == CMD_L1_CAPTURE && !mSensor.fingerPresent()) {
                mWaitingCapture = frame;
            } else {
                answer(frame);
            }
        }
        return len;
    }

    @Override
    public synchronized int bulkIn(byte[] buf, int off, int len, int timeout) {
        if (mWaitingCapture != null && mSensor.fingerPresent()) {
            answer(mWaitingCapture);
            mWaitingCapture = null;
        }
        int n = Math.min(len, mReply.length - mReplyPos);
        if (n <= 0) {
            return -1;
        }
        System.arraycopy(mReply, mReplyPos, buf, off, n);
        mReplyPos += n;
        return n;
    }

    private void answer(byte[] frame) {
        mReply = mCodec.handle(frame);
        mReplyPos = 0;
    }
}
