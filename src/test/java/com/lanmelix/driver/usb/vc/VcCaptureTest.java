/*
 * Runs the image jobs of the VC models under ParameterizedRobolectricTestRunner, so each test
 * repeats for every parameter set the runner supplies. The expected pixels are the finger the test
 * placed. The expected tag is SimSensor.area of that finger. Each test starts from the sensor and
 * API prepared by VcTestBase.
 */
package com.lanmelix.driver.usb.vc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanmelix.bean.CaptureConfig;
import com.lanmelix.common.MxErrorCode;
import com.lanmelix.common.MxImage;
import com.lanmelix.sim.SimSensor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The image jobs of each VC model. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class VcCaptureTest extends VcTestBase {

    @Test
    public void singleFrames() {
        assertFalse(mApi.detectFinger().getData());
        byte[] finger = place(FINGER_A);
        // SimSensor.area gives the same measure the API reports in tag.
        int area = SimSensor.area(finger);
        assertTrue(mApi.detectFinger().getData());
        assertArrayEquals(finger, mApi.getFinalImage().getData().data);
        assertEquals(area, mApi.getVideoImage().getData().tag);
        MxImage checked = mApi.getVideoImage(CaptureConfig.newInstance().setLatentLevel(3).setLfdLevel(3)).getData();
        // Latent and liveness checks at level 3 leave the tag unchanged for a real finger.
        assertEquals(area, checked.tag);
        // captureImages returns the area itself rather than an image.
        assertEquals(area, (int) mApi.captureImages().getData());
        assertArrayEquals(finger, mApi.uploadImage().getData().data);
    }

    @Test
    public void getImageWithConfig() {
        byte[] finger = place(FINGER_B);
        List<MxImage> frames = new ArrayList<>();
        // Every check is on, with a timeout of 3000, and the preview collects each frame.
        CaptureConfig config = aes().setAreaScore(30).setNfiqLevel(2).setLatentLevel(2).setLfdLevel(1)
                .setTimeout(3000).setPreviewCallBack((sensor, conf, frame) -> frames.add(frame));
        MxImage image = mApi.getImage(config).getData();
        assertArrayEquals(finger, image.data);
        assertEquals(SimSensor.area(finger), image.tag);
        // The first preview frame is already the placed finger.
        assertArrayEquals(finger, frames.get(0).data);
        // The first frame went under the AES session the key opened.
        assertTrue(mSensor.hasSession());
    }

    @Test
    public void getImageWithoutAFingerTimesOut() {
        CaptureConfig config = CaptureConfig.newInstance().setTimeout(200);
        // With no finger, a timeout of 200 ends in ACQUISITION_TIMEOUT.
        assertEquals(MxErrorCode.ACQUISITION_TIMEOUT.getCode(), mApi.getImage(config).getCode());
    }

    @Test
    public void getFinalImageAutomatically() {
        // Without a finger the sensor status ST_NO_FINGER comes back through sw1.
        assertEquals(SimSensor.ST_NO_FINGER, mApi.getFinalImageAutomatically(500).getSw1());
        byte[] finger = place(FINGER_A);
        assertArrayEquals(finger, mApi.getFinalImageAutomatically(500).getData().data);
    }
}
