/*
 * Runs once for each VC version. Each test uses place to put a simulated finger on the SimSensor,
 * then drives enroll, verify, search or match through the opened wrapper. On the failing cases it
 * checks the sensor's status, reported as sw1.
 */
package com.lanmelix.driver.usb.vc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanmelix.driver.FingerApiJobs;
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
        // With the third argument true, enrolling the same placed finger again under id 6 is
        // answered with ST_DUPLICATE.
        assertEquals(SimSensor.ST_DUPLICATE, mApi.enroll(0, 6, true).getSw1());
        assertTrue(mApi.verify(0, 5).isSuccess());
        // A different seed gives a different finger, so verifying id 5 with it must fail with
        // ST_NOT_MATCH.
        place(FINGER_B);
        assertEquals(SimSensor.ST_NOT_MATCH, mApi.verify(0, 5).getSw1());
    }

    @Test
    public void searchFindsOnlyEnrolledFingers() {
        place(FINGER_A);
        // The result of this enroll is not checked; the search over 0 to 100 must still give back
        // id 7.
        mApi.enroll(0, 7, false);
        assertEquals(7, (int) mApi.search(0, 100).getData());
        place(FINGER_B);
        assertEquals(SimSensor.ST_NOT_FOUND, mApi.search(0, 100).getSw1());
    }

    @Test
    public void fingerEnrollMatchAndFingerSearch() {
        place(FINGER_A);
        assertTrue(mApi.fingerEnroll(0, 3, false).isSuccess());
        // The same finger is enrolled again, under id 1 and with the AES capture config; match
        // then pairs id 3 with id 1, and fingerSearch(1, …) must find 3.
        assertTrue(mApi.enroll(0, 1, false, aes()).isSuccess());
        assertTrue(mApi.match(0, 3, 0, 1).isSuccess());
        assertEquals(3, (int) mApi.fingerSearch(1, 0, 100).getData());
    }

    @Test
    public void deleteAndErase() {
        FingerApiJobs.deleteAndEraseEmptyTheStore(mApi, mSensor, finger(FINGER_A));
        // After the job has emptied the store, getStoreMaxNumber is expected to read "1000/1000"
        // for every model.
        assertEquals("1000/1000", mApi.getStoreMaxNumber().getData());
    }

    @Test
    public void uploadAndDownloadFeatureUnderAes() {
        FingerApiJobs.featureUploadAndDownload(mApi, mSensor, finger(FINGER_A), aes());
    }
}
