package com.lanmelix.driver.usb.vc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanmelix.sim.SimSensor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

/** Enroll, verify, search and the template jobs of each VC model. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class VcTemplateTest extends VcTestBase {

    @Test
    public void enrollAndVerify() {
        place(FINGER_A);
        assertTrue(mApi.enroll(0, 5, true).isSuccess());
        assertEquals(SimSensor.ST_DUPLICATE, mApi.enroll(0, 6, true).getSw1());
        assertTrue(mApi.verify(0, 5).isSuccess());
        place(FINGER_B);
        assertEquals(SimSensor.ST_NOT_MATCH, mApi.verify(0, 5).getSw1());
    }

    @Test
    public void searchFindsOnlyEnrolledFingers() {
        place(FINGER_A);
        mApi.enroll(0, 7, false);
        assertEquals(7, (int) mApi.search(0, 100).getData());
        place(FINGER_B);
        assertEquals(SimSensor.ST_NOT_FOUND, mApi.search(0, 100).getSw1());
    }

    @Test
    public void fingerEnrollMatchAndFingerSearch() {
        place(FINGER_A);
        assertTrue(mApi.fingerEnroll(0, 3, false).isSuccess());
        assertTrue(mApi.enroll(0, 1, false, aes()).isSuccess());
        assertTrue(mApi.match(0, 3, 0, 1).isSuccess());
        assertEquals(3, (int) mApi.fingerSearch(1, 0, 100).getData());
    }

    @Test
    public void deleteAndErase() {
        place(FINGER_A);
        mApi.enroll(0, 5, false);
        mApi.enroll(0, 6, false);
        // The body is (first id, count).
        assertTrue(mApi.fingerDelete(5, 1).isSuccess());
        assertEquals(6, (int) mApi.search(0, 100).getData());
        assertTrue(mApi.fingerErase().isSuccess());
        assertEquals("1000/1000", mApi.getStoreMaxNumber().getData());
    }

    @Test
    public void uploadAndDownloadFeatureUnderAes() {
        byte[] finger = place(FINGER_A);
        mApi.enroll(0, 5, false);
        byte[] feature = mApi.uploadFeature(0, 5, 0, aes()).getData();
        assertArrayEquals(mSensor.featureOf(finger), feature);
        assertTrue(mApi.downloadFeature(0, 8, 0, feature, aes()).isSuccess());
        assertTrue(mApi.match(0, 5, 0, 8).isSuccess());
        assertArrayEquals(feature, mApi.uploadFeature(0, 8, 0).getData());
    }
}
