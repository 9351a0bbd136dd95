/*
 * Base for the SPI model tests. The constructor fixes the image size and builds the synthetic
 * finger. setUp makes a fresh SimSensor of that size and asks the subclass's open to attach a
 * model to it and open it, and the tests declared here run against whichever model comes back.
 * Because setUp builds a new sensor each time, a finger placed or an error status set in one test
 * never reaches another.
 */
package com.lanmelix.driver.spi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanmelix.bean.CaptureConfig;
import com.lanmelix.common.MxErrorCode;
import com.lanmelix.common.MxImage;
import com.lanmelix.common.MxResult;
import com.lanmelix.driver.FingerApi;
import com.lanmelix.driver.FingerApiJobs;
import com.lanmelix.sim.SimFingers;
import com.lanmelix.sim.SimSensor;
import com.lanmelix.sim.SimSpi;
import com.neutral.fingerprint.ISOANSI;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The jobs both SPI models share, on a simulated sensor at PATH that the subclass attaches and opens. */
@RunWith(RobolectricTestRunner.class)
public abstract class SpiTestBase {
    /**
     * A single device path shared by every SPI test; SimSpi keys the simulated sensor and its open
     * count by it.
     */
    protected static final String PATH = "/dev/spidev1.0";

    protected final int mWidth;
    protected final int mHeight;
    protected final byte[] mFinger;
    protected SimSensor mSensor;
    protected FingerApi mApi;

    protected SpiTestBase(int width, int height) {
        mWidth = width;
        mHeight = height;
        // Built from the constructor's width and height, so the finger matches the sensor size
        // that setUp sets.
        mFinger = SimFingers.finger(width, height, 1);
    }

    /** Attaches mSensor at PATH and returns the model opened on it, as the app builds it. */
    protected abstract FingerApi open();

    @Before
    public void setUp() {
        mSensor = new SimSensor();
        // The size must be set before open, because open attaches the sensor and opens the device.
        mSensor.width = mWidth;
        mSensor.height = mHeight;
        mApi = open();
    }

    @Test
    public void closeReleasesTheLine() {
        // setUp leaves exactly one open handle, and closing must release it.
        assertEquals(1, SimSpi.openCount(PATH));
        assertEquals(0, mApi.closeDevice());
        assertEquals(0, SimSpi.openCount(PATH));
    }

    @Test
    public void deviceInfoAndSerialNumber() {
        assertEquals(mSensor.deviceInfo, mApi.getDeviceInfo().getData());
        FingerApiJobs.serialNumberIsSetAndReadBack(mApi, mSensor);
    }

    @Test
    public void detectFingerFollowsThePlacedFinger() {
        // A fresh sensor reports no finger until one is placed.
        assertFalse(mApi.detectFinger().getData());
        mSensor.placeFinger(mFinger);
        assertTrue(mApi.detectFinger().getData());
    }

    @Test
    public void finalAndVideoImagesCarryThePlacedFinger() {
        mSensor.placeFinger(mFinger);
        int area = ISOANSI.zzCalcFingerArea(mFinger, mWidth, mHeight);
        assertArrayEquals(mFinger, mApi.getFinalImage().getData().data);
        assertEquals(area, mApi.getVideoImage().getData().tag);
        assertEquals(area, mApi.getVideoImage(CaptureConfig.newInstance().setNfiqLevel(3).setLfdLevel(2)).getData().tag);

        // Asking for one more than the real area fails with AREA_EXCEPTION, yet the result still
        // carries the captured pixels.
        MxResult<MxImage> small = mApi.getVideoImage(CaptureConfig.newInstance().setAreaScore(area + 1));
        assertEquals(MxErrorCode.AREA_EXCEPTION.getCode(), small.getCode());
        assertArrayEquals(mFinger, small.getData().data);
    }

    @Test
    public void errorStatusFailsTheCommandWithThatStatus() {
        // Every command then answers with this status. The api maps it to
        // INSTRUCTION_EXECUTION_EXCEPTION and keeps the raw status in sw1.
        mSensor.errorStatus = SimSensor.ST_BAD_PARAM;
        MxResult<String> info = mApi.getDeviceInfo();
        assertEquals(MxErrorCode.INSTRUCTION_EXECUTION_EXCEPTION.getCode(), info.getCode());
        assertEquals(SimSensor.ST_BAD_PARAM, info.getSw1());
    }

    @Test
    public void withNoFingerGetImageTimesOut() {
        // With no finger placed, the 200 ms timeout runs out.
        assertEquals(MxErrorCode.ACQUISITION_TIMEOUT.getCode(), mApi.getImage(CaptureConfig.newInstance().setTimeout(200)).getCode());
    }
}
