/*
 * Test stand-in for libSPIConnector (a native library that can't be had here) and the spidev
 * sensor behind it: the natives of MxSpiDriver on a line to the sensor attached with SimSpi.
 * Transfers are full duplex: the bytes clocked in (MOSI, idle zeros skipped) build a request; once
 * it is whole the sensor answers, and its reply is clocked out (MISO) byte by byte from the next
 * transfer on, zeros while it has nothing to send.
 */
package com.lanmelix.sim.shadow;

import com.lanmelix.driver.spi.connector.MxSpiDriver;
import com.lanmelix.sim.SimSpi;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

@Implements(MxSpiDriver.class)
public class ShadowMxSpiDriver {

    private static int sNextFd = 3;

    private String mPath;
    private SimSpi.Peer mPeer;
    private int mFd = -1;
    private final ByteArrayOutputStream mMosi = new ByteArrayOutputStream();
    private byte[] mMiso = new byte[0];
    private int mMisoPos;

    @Implementation
    protected static void __staticInitializer__() {
    }

    /** The library's default node. */
    @Implementation
    protected int openSpi(int speed) {
        return openSpiCom(MxSpiDriver.DEFAULT_COM, speed);
    }

    /** A new descriptor, or -1 when no sensor is attached at port. */
    @Implementation
    protected int openSpiCom(String port, int speed) {
        SimSpi.Peer peer = SimSpi.open(port);
        if (peer == null) {
            return -1;
        }
        mPath = port;
        mPeer = peer;
        mFd = sNextFd++;
        mMosi.reset();
        mMiso = new byte[0];
        return mFd;
    }

    @Implementation
    protected int closeSpi(int fd) {
        if (mPeer == null || fd != mFd) {
            return -1;
        }
        SimSpi.close(mPath);
        mPeer = null;
        return 0;
    }

    @Implementation
    protected int transferSpi(int fd, byte[] tx, byte[] rx, int len) {
        if (mPeer == null || fd != mFd || len > tx.length || len > rx.length) {
            return -1;
        }
        for (int i = 0; i < len; i++) {
            rx[i] = mMisoPos < mMiso.length ? mMiso[mMisoPos++] : 0;
            if (mMosi.size() > 0 || tx[i] != 0) {
                mMosi.write(tx[i]);
            }
        }
        if (mMosi.size() > 0) {
            byte[] in = mMosi.toByteArray();
            int end = mPeer.frameEnd(in, in.length);
            if (end > 0) {
                mMosi.reset();
                mMiso = mPeer.handle(Arrays.copyOf(in, end));
                mMisoPos = 0;
            }
        }
        return len;
    }
}
