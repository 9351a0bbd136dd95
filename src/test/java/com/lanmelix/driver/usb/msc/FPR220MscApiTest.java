package com.lanmelix.driver.usb.msc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanmelix.common.MxErrorCode;
import com.lanmelix.common.MxImage;
import com.lanmelix.driver.FingerApi;
import com.lanmelix.driver.usb.msc.api.FPR220MscApi;
import com.neutral.fingerprint.ISOANSI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** FPR220MscApi as an app builds it on MxUsbScsiDriver and MxMscProtocolImpl. */
@RunWith(RobolectricTestRunner.class)
public class FPR220MscApiTest extends AppBuiltMscBase {

    @Override
    protected FingerApi build() {
        mSensor.deviceInfo = "FPR-220-MSC-V2.1";
        return openBuilt(FPR220MscApi::new);
    }

    @Test
    public void deviceInfoAndSerialNumberBehindTheVersionCheck() {
        assertEquals("FPR-220-MSC-V2.1", mApi.getDeviceInfo().getData());
        assertTrue(mApi.setDeviceSerialNumber("SN-0042").isSuccess());
        assertEquals("SN-0042", mApi.getDeviceSerialNumber().getData());
    }

    @Test
    public void storeCapacityCountsEnrolledTemplates() {
        place(1);
        mApi.enroll(0, 5, false);
        assertEquals("999/1000", mApi.getStoreMaxNumber().getData());
        assertArrayEquals(new int[]{999, 1000}, mApi.getStoreMaxNumber(0).getData());
    }

    @Test
    public void videoAndFinalImagesAreTheDetectedFinger() {
        byte[] finger = place(1);
        assertTrue(mApi.detectFinger().getData());
        MxImage video = mApi.getVideoImage().getData();
        assertArrayEquals(finger, video.data);
        assertEquals(ISOANSI.zzCalcFingerArea(finger, 256, 360), video.tag);
        assertArrayEquals(finger, mApi.getFinalImage().getData().data);
        mSensor.liftFinger();
        assertEquals(MxErrorCode.AREA_EXCEPTION.getCode(), mApi.getVideoImage().getCode());
    }

    @Test
    public void enrollVerifySearchAndMatch() {
        enrollVerifySearchAndMatch(mApi);
    }

    @Test
    public void deleteAndErase() {
        deleteAndErase(mApi);
    }

    @Test
    public void uploadAndDownloadFeature() {
        uploadAndDownloadFeature(mApi);
    }
}
