/*
 * Runs once for each VC version, like VcDeviceTest. Each test hands the opened wrapper and the
 * SimSensor to a shared FingerApiJobs routine, so the checks themselves live there.
 */
package com.lanmelix.driver.usb.vc;

import static org.junit.Assert.assertArrayEquals;

import com.lanmelix.driver.FingerApiJobs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

/** Files, digests, RSA keys, signing and the MOSIP-style jobs of each VC model. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class VcSecurityTest extends VcTestBase {

    @Test
    public void files() throws Exception {
        FingerApiJobs.filesAreWrittenReadDeletedAndTheFtmRead(mApi, mSensor);
    }

    @Test
    public void digests() throws Exception {
        FingerApiJobs.digests(mApi);
    }

    @Test
    public void rsaKeysAndSigning() throws Exception {
        // The key the job returns must equal what outRSAPublicKey gives for argument 2, so the job
        // has to leave its key where that call reads it.
        byte[] key = FingerApiJobs.rsaKeysAndSigning(mApi, mSensor, true);
        assertArrayEquals(key, mApi.outRSAPublicKey(2).getData());
    }

    @Test
    public void mxGetDeviceInfoSignsTheToken() throws Exception {
        FingerApiJobs.deviceInfoIsSignedByTheSensor(mApi, mSensor);
    }

    @Test
    public void mxCaptureCompressEncryptAndSign() throws Exception {
        FingerApiJobs.captureIsCompressedEncryptedAndSigned(mApi, mSensor, finger(FINGER_A), mContext);
    }
}
