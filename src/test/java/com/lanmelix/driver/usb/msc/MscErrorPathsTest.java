/*
 * Drives the SM92MMscApi that FingerApiFactory returns for USB into failure cases of the simulated
 * sensor. Each test checks which MxErrorCode, or which sw1 status, a failure yields. Every test
 * opens a fresh instance after the base class has reset the sensor.
 */
package com.lanmelix.driver.usb.msc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanmelix.bean.CaptureConfig;
import com.lanmelix.common.MxErrorCode;
import com.lanmelix.common.MxResult;
import com.lanmelix.driver.FingerApi;
import com.lanmelix.sim.MscUsbPeer;
import com.lanmelix.sim.SimSensor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The error paths the MSC jobs rest on, through the factory's SM92MMscApi. */
@RunWith(RobolectricTestRunner.class)
public class MscErrorPathsTest extends MscTestBase {

    private FingerApi mApi;

    @Before
    public void open() {
        mApi = openThroughFactory(false);
    }

    @Test
    public void aFrameTooLongForTheSensorFailsItsCswAndTheNextCommandWorks() {
        // A feature of MscUsbPeer.MAX_FRAME bytes is too long for the sensor, so the write fails.
        MxResult<Boolean> result = mApi.downloadFeature(0, 7, 0, new byte[MscUsbPeer.MAX_FRAME]);
        assertEquals(MxErrorCode.FAILED_TO_WRITE_DATA.getCode(), result.getCode());
        // getDeviceInfo succeeding afterwards shows that one failed write leaves the channel
        // usable.
        assertTrue(mApi.getDeviceInfo().isSuccess());
    }

    @Test
    public void aStatusOtherThan3000FailsWithThatStatus() {
        place(1);
        mApi.enroll(0, 5, false);
        // Seed 2 gives a different finger from the one enrolled with seed 1, so verify must fail.
        place(2);
        MxResult<Boolean> verify = mApi.verify(0, 5);
        // The generic code is INSTRUCTION_EXECUTION_EXCEPTION, while sw1 keeps the sensor's own
        // status, here ST_NOT_MATCH.
        assertEquals(MxErrorCode.INSTRUCTION_EXECUTION_EXCEPTION.getCode(), verify.getCode());
        assertEquals(SimSensor.ST_NOT_MATCH, verify.getSw1());
        // search passes its sensor status through sw1 the same way.
        assertEquals(SimSensor.ST_NOT_FOUND, mApi.search(0, 100).getSw1());
    }

    @Test
    public void noFingerPlaced() {
        assertFalse(mApi.detectFinger().getData());
        assertEquals(0x3010, mApi.enroll(0, 5, false).getSw1());
        // With nothing placed, a timeout of 50 ends in ACQUISITION_TIMEOUT instead of waiting on.
        MxResult<?> image = mApi.getImage(CaptureConfig.newInstance().setTimeout(50));
        assertEquals(MxErrorCode.ACQUISITION_TIMEOUT.getCode(), image.getCode());
    }

    @Test
    public void anRsaKeyBlobWithABadCrcRefusesTheAesKey() {
        // Flipping one bit of the key blob held by the peer breaks its CRC. The AES capture then
        // fails with CRC_CHECK_ERROR, and no session opens on the sensor.
        mPeer.keyBlob()[100] ^= 1;
        place(1);
        MxResult<?> image = mApi.getImage(aes(CaptureConfig.newInstance()));
        assertEquals(MxErrorCode.CRC_CHECK_ERROR.getCode(), image.getCode());
        assertFalse(mSensor.hasSession());
    }
}
