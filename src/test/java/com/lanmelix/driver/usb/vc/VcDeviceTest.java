/*
 * Runs once for each VC version that VcTestBase supplies, so every test starts on a device that
 * setUp has already opened. Each test compares what the wrapper reads back with the fields of the
 * same SimSensor that answers it. Most of the checking is handed to shared FingerApiJobs routines,
 * which take the wrapper and the sensor.
 */
package com.lanmelix.driver.usb.vc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.lanmelix.driver.FingerApiJobs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

/** Opening, device information, lamp, handshake and algorithm licence of each VC model. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class VcDeviceTest extends VcTestBase {

    @Test
    public void openAndClose() {
        // The internal version read back must be the string that open wrote into the sensor, so
        // the expected value changes with each parameter.
        assertEquals(mVersion, mApi.getDeviceInternalVersion().getData());
        // Once closeDevice has returned 0, the next call must fail instead of reaching the sensor.
        assertEquals(0, mApi.closeDevice());
        assertFalse(mApi.getDeviceInfo().isSuccess());
    }

    @Test
    public void deviceInformation() {
        assertEquals(mSensor.deviceInfo, mApi.getDeviceInfo().getData());
        assertArrayEquals(new String[]{mSensor.manufacturer, mSensor.model}, mApi.getDeviceFactoryInfo().getData());
        FingerApiJobs.serialNumberIsSetAndReadBack(mApi, mSensor);
        FingerApiJobs.storeCapacityCountsTheEnrolledTemplate(mApi, mSensor, finger(FINGER_A));
        FingerApiJobs.featureTypeIsSetAndReadBack(mApi, mSensor);
    }

    @Test
    public void lamp() {
        // The flag is false only in the SM-811 run; what it changes is decided inside
        // FingerApiJobs.
        FingerApiJobs.lampFollowsTheCommand(mApi, mSensor, !is8Y());
    }

    @Test
    public void handshakeLicenceAndVersions() {
        // SM8YMVcApi answers the licence by itself; the others ask the library, which refuses.
        FingerApiJobs.handshakeLicenceAndVersions(mApi, mContext, !is8Y());
    }
}
