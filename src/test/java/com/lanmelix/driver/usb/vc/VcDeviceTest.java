package com.lanmelix.driver.usb.vc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanmelix.alg.handshake.AlgHandshake;
import com.lanmelix.common.MxResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.zz.jni.LFDResidualApi;

/** Opening, device information, lamp, handshake and algorithm licence of each VC model. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class VcDeviceTest extends VcTestBase {

    @Test
    public void openAndClose() {
        assertEquals(mVersion, mApi.getDeviceInternalVersion().getData());
        assertEquals(0, mApi.closeDevice());
        assertFalse(mApi.getDeviceInfo().isSuccess());
    }

    @Test
    public void deviceInformation() {
        assertEquals(mSensor.deviceInfo, mApi.getDeviceInfo().getData());
        assertArrayEquals(new String[]{mSensor.manufacturer, mSensor.model}, mApi.getDeviceFactoryInfo().getData());
        assertTrue(mApi.setDeviceSerialNumber("SN-0042").isSuccess());
        assertEquals("SN-0042", mApi.getDeviceSerialNumber().getData());
        place(FINGER_A);
        mApi.enroll(0, 5, false);
        // The code reports (total - used) / total.
        assertEquals("999/1000", mApi.getStoreMaxNumber().getData());
        assertArrayEquals(new int[]{999, 1000}, mApi.getStoreMaxNumber(0).getData());
        assertTrue(mApi.setFeatureType(1).isSuccess());
        assertEquals(1, mSensor.featureType);
        assertEquals(1, (int) mApi.getFeatureType().getData());
    }

    @Test
    public void lamp() {
        MxResult<Boolean> on = mApi.lamp(1, 1);
        if (is8Y()) {
            assertNull(on);
            return;
        }
        assertTrue(on.isSuccess());
        assertEquals(2, mSensor.lamp);
        assertTrue(mApi.lamp(1, 0).isSuccess());
        assertEquals(0, mSensor.lamp);
    }

    @Test
    public void handshakeLicenceAndVersions() {
        // The exchange reaches the sensor, which answers; the stand-in library still refuses.
        assertEquals(AlgHandshake.Error_AlgHandshakeUnverified.Code, mApi.algHandshakeInit().getCode());
        assertTrue(mApi.algHandshakeFree().isSuccess());
        // SM8YMVcApi answers success by itself; the others ask the library, which refuses.
        assertEquals(is8Y() ? 0 : LFDResidualApi.ERROR_NOT_AUTHORISED, mApi.authLFDResidualAlg(mContext).getCode());
        assertTrue(mApi.freeLFDResidualAlg().isSuccess());
        assertEquals("2.1.5", mApi.getSDKVersion());
        assertEquals(is8Y() ? null : LFDResidualApi.getLFDAlgVersion(), mApi.getLFDAlgVersion());
        assertEquals(is8Y() ? null : LFDResidualApi.getRFDAlgVersion(), mApi.getRFDAlgVersion());
    }
}
