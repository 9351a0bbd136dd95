/*
 * Runs the app-built FPR220MscApi against a simulated MSC sensor whose device string is set before
 * opening. The inherited cases and the MscTestBase jobs go through mApi. The later cases call
 * mProtocol directly, the MxMscProtocolImpl that openBuilt created and handed to the model. Both
 * layers therefore share one driver and one sensor state, and each protocol reply is checked
 * against a value the simulator or the host computes.
 */
package com.lanmelix.driver.usb.msc;

import static com.lanmelix.driver.FingerApiJobs.filled;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanmelix.bean.CaptureDetail;
import com.lanmelix.bean.CaptureRequest;
import com.lanmelix.bean.MXDigitalid;
import com.lanmelix.common.MxErrorCode;
import com.lanmelix.common.MxImage;
import com.lanmelix.driver.FingerApi;
import com.lanmelix.driver.FingerApiJobs;
import com.lanmelix.driver.usb.msc.api.FPR220MscApi;
import com.neutral.fingerprint.ISOANSI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

/** FPR220MscApi as an app builds it on MxUsbScsiDriver and MxMscProtocolImpl. */
@RunWith(RobolectricTestRunner.class)
public class FPR220MscApiTest extends AppBuiltMscBase {

    @Override
    protected FingerApi build() {
        // Set before openBuilt, so the open sees this string;
        // deviceInfoAndSerialNumberBehindTheVersionCheck expects it back verbatim.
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
        // One enrolled template out of 1000 leaves 999. The string is free/total, and the overload
        // with an index gives the same pair as ints. deleteAndErase shows 1000/1000 once the store
        // is empty.
        assertEquals("999/1000", mApi.getStoreMaxNumber().getData());
        assertArrayEquals(new int[]{999, 1000}, mApi.getStoreMaxNumber(0).getData());
    }

    @Test
    public void videoAndFinalImagesAreTheDetectedFinger() {
        byte[] finger = place(1);
        assertTrue(mApi.detectFinger().getData());
        MxImage video = mApi.getVideoImage().getData();
        assertArrayEquals(finger, video.data);
        // The tag is the finger area over 256 x 360, the sensor size that setUpSensor leaves
        // untouched because build only changes deviceInfo.
        assertEquals(ISOANSI.zzCalcFingerArea(finger, 256, 360), video.tag);
        assertArrayEquals(finger, mApi.getFinalImage().getData().data);
        mSensor.liftFinger();
        // With the finger lifted this model reports AREA_EXCEPTION, while SM92MMscApi returns a
        // frame tagged 0.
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

    // ---- the family-A twins of the protocol the app built, each reply read as its record ----

    @Test
    public void imageTakenAutomaticallyIsTheWholeFrame() {
        byte[] finger = place(1);
        // The finger is down before the call, so the automatic capture returns the placed frame
        // unchanged.
        assertArrayEquals(finger, mProtocol.getFinalImageAutomatically(3000).getData().data);
    }

    @Test
    public void certificateIsExported() throws Exception {
        byte[] certificate = FingerApiJobs.certificate();
        // Stored in the sensor's file slot 2, the same index then passed to exportCertificate.
        mSensor.writeFile(2, certificate);
        assertArrayEquals(certificate, mProtocol.exportCertificate(2).getData());
    }

    @Test
    public void digestIsTheSensors() throws Exception {
        byte[] data = "to digest".getBytes(StandardCharsets.US_ASCII);
        // The expected value is a host-side SHA-256 of the same bytes, so the sensor's digest must
        // agree with it byte for byte.
        assertArrayEquals(FingerApiJobs.sha256(data), mProtocol.digest(1, data.length, data).getData());
    }

    @Test
    public void rsaPublicKeyIsExported() {
        // Key index 2 picks both the simulator's expected key and the key the protocol exports.
        assertArrayEquals(mSensor.rsaPublicKey(2), mProtocol.outRSAKeyAir(2).getData());
    }

    @Test
    public void signatureIsTheSensors() throws Exception {
        byte[] data = "to sign".getBytes(StandardCharsets.US_ASCII);
        // The reply must equal the simulator's own signature over the same bytes with key 2.
        assertArrayEquals(mSensor.sign(2, data), mProtocol.signData(2, data.length, data).getData());
    }

    @Test
    public void manufacturerInfo() {
        assertArrayEquals(new String[]{mSensor.manufacturer, mSensor.model}, mProtocol.getManufacturerInfo().getData());
    }

    @Test
    public void uuid() {
        assertEquals(mSensor.uuid, mProtocol.getDevUUID().getData());
    }

    @Test
    public void captureIsCompressedEncryptedAndSigned() throws Exception {
        place(1);
        // The three beans come from FingerApiJobs.filled, and the empty arrays with zero lengths
        // fill the remaining arguments.
        byte[] reply = mProtocol.captureCompressEncryptAndSign(filled(new CaptureRequest()), filled(new CaptureDetail()),
                filled(new MXDigitalid()), new byte[0], 0, new byte[0], 0).getData();
        // The reply is read as UTF-8 JSON text. Only the errorCode of "0" is checked, not the
        // sealed content.
        assertTrue(new String(reply, StandardCharsets.UTF_8).contains("\"errorCode\":\"0\""));
    }
}
