/*
 * Checks the SM92 extras reached through the USB wrapper: encoding, digest, signing, AES-GCM,
 * random data, X.509 encryption and stored data. Each result is verified with host-side Java
 * crypto or against the simulator. The instance initializer sets mVersion when the test object is
 * built, before any @Before setup in VcTestBase runs. One test drives the liveness vote of
 * getImage by swapping fingers from the preview callback.
 */
package com.lanmelix.driver.usb.vc;

import static com.lanmelix.driver.FingerApiJobs.CERT_KEYS;
import static com.lanmelix.driver.FingerApiJobs.certificate;
import static com.lanmelix.driver.FingerApiJobs.sha256;
import static com.lanmelix.driver.FingerApiJobs.verifies;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanmelix.bean.CaptureConfig;
import com.lanmelix.common.MxImage;
import com.lanmelix.common.MxResult;
import com.lanmelix.sim.SimSensor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;

/** The SM92MS extras and its liveness vote in getImage, reached through the USB wrapper. */
@RunWith(RobolectricTestRunner.class)
public class Vc92ExtrasTest extends VcTestBase {

    private final byte[] mData = "fingerprint".getBytes(StandardCharsets.US_ASCII);

    {
        mVersion = SM92;
    }

    @Test
    public void base64DigestAndSignature() throws Exception {
        // The device's Base64 must equal Java's standard encoder output for the same bytes.
        assertArrayEquals(Base64.getEncoder().encode(mData), mApi.base64Encode(mData, mData.length).getData());
        // Past 2048 bytes the device digests the head and the host the whole input (2500 bytes).
        byte[] big = new byte[3000];
        // copyOf keeps exactly 2500 bytes, so the 500 bytes past the stated length must not affect
        // the digest.
        assertArrayEquals(sha256(Arrays.copyOf(big, 2500)), mApi.generateDigest((byte) 5, big, 2500).getData());
        byte[] signature = mApi.digitalSignatureRSA2048withSHA256((byte) 2, mData, mData.length).getData();
        // The signature is verified with the public half of the simulator's RSA key 2.
        assertTrue(verifies(mSensor.rsaKey(2).getPublic(), mData, signature));
    }

    @Test
    public void getImageWithoutTimeoutEndsWhenLiveFramesCatchUp() {
        byte[] finger = finger(FINGER_B);
        byte[] faint = new byte[finger.length];
        for (int i = 0; i < finger.length; i++) {
            // Each pixel is scaled by 150/255, so 255 becomes 150 and 100 becomes 58.
            faint[i] = (byte) ((finger[i] & 0xFF) * 150 / 255);
        }
        // The faint print is judged not live at level 3, the finger placed after it is live.
        mSensor.placeFinger(faint);
        // A one-element array lets the lambda keep a count.
        int[] frames = {0};
        CaptureConfig config = CaptureConfig.newInstance().setLfdLevel(3).setTimeout(-1).setPreviewCallBack((sensor, conf, frame) -> {
            // Every preview puts the live finger back, so the next frame sees it.
            mSensor.placeFinger(finger);
            if (++frames[0] > 20) {
                // Ends a loop that no longer stops.
                mSensor.errorStatus = SimSensor.ST_BAD_PARAM;
            }
        });
        MxResult<MxImage> image = mApi.getImage(config);
        assertTrue(image.isSuccess());
        // The image returned is the live finger, not the faint one placed first.
        assertArrayEquals(finger, image.getData().data);
    }

    @Test
    public void aesGcmRoundTrip() {
        byte[] key = new byte[16];
        byte[] iv = new byte[12];
        byte[] aad = "aad".getBytes(StandardCharsets.US_ASCII);
        byte[] sealed = mApi.aesGcmNoPaddingEncryption(key, 16, mData, mData.length, iv, 12, aad, aad.length).getData();
        // GCM appends a 16-byte tag, so the 11-byte input seals to 27 bytes.
        assertEquals(mData.length + 16, sealed.length);
        assertArrayEquals(mData, mApi.aesGcmNoPaddingDecryption(key, 16, sealed, sealed.length, iv, 12, aad, aad.length).getData());
    }

    @Test
    public void getRandomDataPlainAndUnderAes() {
        assertEquals(32, mApi.getRandomData(32, false).getData().length);
        assertEquals(32, mApi.getRandomData(32, true).getData().length);
        // Asking for random data under AES opens a session on the sensor.
        assertTrue(mSensor.hasSession());
    }

    @Test
    public void asymmetricEncryptionX509() throws Exception {
        byte[] cert = certificate();
        byte[] sealed = mApi.asymmetricEncryptionX509(cert, cert.length, mData, mData.length).getData();
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, CERT_KEYS.getPrivate());
        // Only CERT_KEYS' private key with PKCS#1 v1.5 padding recovers the data, which shows the
        // device used the certificate's public key.
        assertArrayEquals(mData, rsa.doFinal(sealed));
    }

    @Test
    public void uuidAndLocationData() {
        assertArrayEquals(mSensor.uuid.getBytes(StandardCharsets.UTF_8), mApi.getDeviceUUID().getData());
        assertTrue(mApi.writeData(3, mData, mData.length).isSuccess());
        assertArrayEquals(mData, mApi.readData(3).getData());
        assertTrue(mApi.deleteData(3).isSuccess());
        // After deleteData, slot 3 reads back with sw1 ST_EMPTY.
        assertEquals(SimSensor.ST_EMPTY, mApi.readData(3).getSw1());
    }
}
