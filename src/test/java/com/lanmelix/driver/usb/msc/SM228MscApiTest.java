/*
 * Opens SM228MscApi through openBuilt on a sensor set to 208 x 288 with its own device string. On
 * top of the shared AppBuiltMscBase cases, it checks device info, the serial number, finger
 * detection and both images.
 */
package com.lanmelix.driver.usb.msc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanmelix.driver.FingerApi;
import com.lanmelix.driver.usb.msc.api.SM228MscApi;
import com.neutral.fingerprint.ISOANSI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** SM228MscApi (208 x 288 images over SCSI 70h pages) as an app builds it. */
@RunWith(RobolectricTestRunner.class)
public class SM228MscApiTest extends AppBuiltMscBase {

    @Override
    protected FingerApi build() {
        mSensor.deviceInfo = "SM-228-MSC-V1.2";
        // The size must change before openBuilt and place, since fingers and area checks use it.
        mSensor.width = 208;
        mSensor.height = 288;
        return openBuilt(SM228MscApi::new);
    }

    @Test
    public void deviceInfoAndSerialNumber() {
        assertEquals("SM-228-MSC-V1.2", mApi.getDeviceInfo().getData());
        // No serial is set first, so the reply is the simulator's current serial.
        assertEquals(mSensor.serialNumber, mApi.getDeviceSerialNumber().getData());
    }

    @Test
    public void detectFingerAndFinalAndVideoImages() {
        assertFalse(mApi.detectFinger().getData());
        byte[] finger = place(1);
        assertTrue(mApi.detectFinger().getData());
        assertArrayEquals(finger, mApi.getFinalImage().getData().data);
        // The area is computed at 208 x 288, the size set in build.
        assertEquals(ISOANSI.zzCalcFingerArea(finger, 208, 288), mApi.getVideoImage().getData().tag);
    }
}
