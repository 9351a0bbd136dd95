/*
 * Opens SM92MMscApi mostly through FingerApiFactory, as an app does, and checks each job against
 * the SimSensor state it should change or report. Most tests open a new instance after setting
 * sensor fields. The upgrade test uses openBuilt instead, so it can run the upgrade framing on a
 * model the app built. Expected values come from the simulator fields or from ISOANSI area
 * calculations over the placed finger.
 */
package com.lanmelix.driver.usb.msc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanmelix.alg.handshake.AlgHandshake;
import com.lanmelix.bean.CaptureConfig;
import com.lanmelix.common.MxImage;
import com.lanmelix.common.MxResult;
import com.lanmelix.driver.FingerApi;
import com.lanmelix.driver.usb.msc.api.SM92MMscApi;
import com.neutral.fingerprint.ISOANSI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.zz.jni.LFDResidualApi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** SM92MMscApi through FingerApiFactory.getInstance(context, USB), as an app runs it. */
@RunWith(RobolectricTestRunner.class)
public class SM92MMscApiTest extends MscTestBase {

    @Test
    public void openReadsImageSizeAndDpiThenCloses() {
        mSensor.width = 280;
        // The first two entries match the 280 x 360 pixel count checked below; the other entries
        // are passed as given.
        mSensor.dpi = new int[]{280, 360, 0, 0, 128};
        FingerApi api = openThroughFactory(false);
        place(1);
        MxImage image = api.getFinalImage().getData();
        // Only the product is checked, so any split of the pixel count passes.
        assertEquals(280 * 360, image.width * image.height);
        for (byte b : image.data) {
            // Every pixel of the final image must be either 0 or 255.
            assertTrue(b == 0 || b == (byte) 255);
        }
        closes(api);
    }

    @Test
    public void opensOnTheBootIds() {
        FingerApi api = openThroughFactory(true);
        // Opening on the boot IDs still gives a working device, and the device info reads back.
        assertEquals(mSensor.deviceInfo, api.getDeviceInfo().getData());
        closes(api);
    }

    @Test
    public void deviceInfoFactoryInfoAndInternalVersion() {
        FingerApi api = openThroughFactory(false);
        assertEquals("SM-92M-V1.0.8", api.getDeviceInfo().getData());
        assertEquals("SM-92M-V1.0.8", api.getDeviceInternalVersion().getData());
        // The factory info is a pair, here an empty first entry and SM-92M.
        assertArrayEquals(new String[]{"", "SM-92M"}, api.getDeviceFactoryInfo().getData());
    }

    @Test
    public void serialNumberSetAndGet() {
        FingerApi api = openThroughFactory(false);
        assertTrue(api.setDeviceSerialNumber("SN-0042").isSuccess());
        // The set reaches the simulator itself, and the get reads it back.
        assertEquals("SN-0042", mSensor.serialNumber);
        assertEquals("SN-0042", api.getDeviceSerialNumber().getData());
    }

    @Test
    public void storeCapacityCountsEnrolledTemplates() {
        FingerApi api = openThroughFactory(false);
        place(1);
        assertTrue(api.enroll(0, 5, false).isSuccess());
        assertEquals("999/1000", api.getStoreMaxNumber().getData());
        assertArrayEquals(new int[]{999, 1000}, api.getStoreMaxNumber(0).getData());
    }

    @Test
    public void featureTypeSetAndGet() {
        FingerApi api = openThroughFactory(false);
        assertTrue(api.setFeatureType(1).isSuccess());
        // The type is written to the simulator, and getFeatureType reads it back.
        assertEquals(1, mSensor.featureType);
        assertEquals(Integer.valueOf(1), api.getFeatureType().getData());
    }

    @Test
    public void lampFollowsTheCommand() {
        FingerApi api = openThroughFactory(false);
        assertTrue(api.lamp(0, 1).isSuccess());
        // Each lamp command lands in the simulator's lamp field.
        assertEquals(1, mSensor.lamp);
        assertTrue(api.lamp(0, 0).isSuccess());
        assertEquals(0, mSensor.lamp);
    }

    @Test
    public void finalAndVideoImagesAreTheConvertedMidImage() {
        FingerApi api = openThroughFactory(false);
        byte[] finger = place(1);
        MxImage image = api.getFinalImage().getData();
        assertEquals(256 * 360, image.data.length);
        // The delta of 1 lets the returned image's area differ slightly from the placed finger's.
        assertEquals(ISOANSI.zzCalcFingerArea(finger, 256, 360), ISOANSI.zzCalcFingerArea(image.data, 256, 360), 1);
        mSensor.liftFinger();
        MxImage empty = api.getVideoImage().getData();
        // With no finger the video image still comes back, tagged with area 0.
        assertEquals(0, empty.tag);
    }

    @Test
    public void videoImageWithConfigRunsEveryCheck() {
        videoImageWithConfig(openThroughFactory(false));
    }

    @Test
    public void imageWithLivenessLatentAesAndPreview() {
        FingerApi api = openThroughFactory(false);
        MxImage image = imageWithLivenessAesAndPreview(api, CaptureConfig.newInstance().setLatentLevel(1));
        assertEquals(256 * 360, image.data.length);
        // mSensor.lamp is 0 once the capture with latent and liveness checks has finished.
        assertEquals(0, mSensor.lamp);
    }

    @Test
    public void originalImageTimeoutTakesAFrame() {
        FingerApi api = openThroughFactory(false);
        place(1);
        // TIMEOUT_ORIGINAL_IMAGE still returns a frame when a finger is down.
        assertTrue(api.getImage(CaptureConfig.newInstance().setTimeout(CaptureConfig.TIMEOUT_ORIGINAL_IMAGE)).isSuccess());
    }

    @Test
    public void foreverTimeoutEndsOnALivePassAfterALivenessFail() {
        FingerApi api = openThroughFactory(false);
        byte[] flat = new byte[mSensor.width * mSensor.height];
        for (int i = 0; i < flat.length; i++) {
            // Pixels alternate in pairs. Indices 0 and 1 get 30, 2 and 3 get 105, and 4 and 5 get
            // 30 again.
            flat[i] = (byte) (i / 2 % 2 == 0 ? 30 : 105);
        }
        mSensor.placeFinger(flat);
        List<MxImage> frames = new ArrayList<>();
        MxResult<MxImage> result = api.getImage(CaptureConfig.newInstance().setTimeout(CaptureConfig.TIMEOUT_FOREVER)
                .setLfdLevel(1).setPreviewCallBack((sensor, conf, frame) -> {
                    frames.add(frame);
                    place(1);
                    // A cap of 5 frames turns a capture that never ends into a failure instead of
                    // a hang.
                    assertTrue("the capture never ends", frames.size() < 5);
                }));
        assertTrue(result.getMsg(), result.isSuccess());
        // Two frames: the flat one that fails liveness and the finger that ends the loop.
        assertEquals(2, frames.size());
    }

    @Test
    public void detectFingerAndUploadImage() {
        FingerApi api = openThroughFactory(false);
        assertFalse(api.detectFinger().getData());
        place(2);
        assertTrue(api.detectFinger().getData());
        api.getFinalImage();
        // uploadImage returns the image getFinalImage last captured, which is the simulator's last
        // frame.
        assertArrayEquals(mSensor.lastImage(), api.uploadImage().getData().data);
    }

    @Test
    public void enrollVerifySearchAndMatch() {
        enrollVerifySearchAndMatch(openThroughFactory(false));
    }

    @Test
    public void deleteAndErase() {
        deleteAndErase(openThroughFactory(false));
    }

    @Test
    public void uploadAndDownloadFeatureOfTheTypeReadAtOpen() {
        // Set before opening, so the type is read at open and used by uploadAndDownloadFeature.
        mSensor.featureType = 1;
        uploadAndDownloadFeature(openThroughFactory(false));
    }

    @Test
    public void handshakeReachesTheSensorThenIsRefused() {
        FingerApi api = openThroughFactory(false);
        // The init reaches the sensor but ends in Error_AlgHandshakeUnverified; freeing still
        // succeeds.
        assertEquals(AlgHandshake.Error_AlgHandshakeUnverified.Code, api.algHandshakeInit().getCode());
        assertTrue(api.algHandshakeFree().isSuccess());
    }

    @Test
    public void lfdAuthorisationIsRefusedAndVersionsAreReported() {
        FingerApi api = openThroughFactory(false);
        lfdAuthorisationRefusedAndVersions(api);
        // The RFD version is likewise LFDResidualApi's, passed through.
        assertEquals(LFDResidualApi.getRFDAlgVersion(), api.getRFDAlgVersion());
    }

    @Test
    public void upgradeRunsOnTheBootFramingOfAnAppBuiltApi() {
        // Opened through openBuilt, not the factory, so it runs on the driver and protocol built
        // in MscTestBase.
        SM92MMscApi api = openBuilt(SM92MMscApi::new);
        assertTrue(api.enterUpgrade(0, null).isSuccess());
        byte[] firmware = new byte[8 + 100];
        for (int i = 0; i < firmware.length; i++) {
            firmware[i] = (byte) i;
        }
        List<Integer> progress = new ArrayList<>();
        assertTrue(api.upgrade(firmware, (index, total) -> progress.add(index * 10 + total)).isSuccess());
        // The first 8 bytes are not sent, so the expected payload starts at index 8. copyOfRange
        // runs past the 108-byte array and zero-pads it to 144.
        byte[] sent = Arrays.copyOfRange(firmware, 8, 8 + 144);
        // The 100 payload bytes are padded with 0xFF to 144, which is three blocks of 48.
        Arrays.fill(sent, 100, 144, (byte) 0xFF);
        assertArrayEquals(sent, mSensor.upgradeData.toByteArray());
        // index * 10 + total packs each report, so (0,3), (1,3) and (2,3) give 3, 13 and 23.
        assertEquals(Arrays.asList(3, 13, 23), progress);
        // The sensor rebooted exactly once after the upgrade.
        assertEquals(1, mSensor.reboots);
    }
}
