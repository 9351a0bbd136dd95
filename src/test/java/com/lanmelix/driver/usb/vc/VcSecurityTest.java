package com.lanmelix.driver.usb.vc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanmelix.bean.CaptureDetail;
import com.lanmelix.bean.CaptureRequest;
import com.lanmelix.bean.MXDeviceInfo;
import com.lanmelix.bean.MXDigitalid;
import com.lanmelix.sim.SimSensor;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;

/** Files, digests, RSA keys, signing and the MOSIP-style jobs of each VC model. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class VcSecurityTest extends VcTestBase {

    /** The SHA-256 DigestInfo prefix the hosts put before a digest to sign it. */
    private static final byte[] SHA256_INFO = {48, 49, 48, 13, 6, 9, 96, -122, 72, 1, 101, 3, 4, 2, 1, 5, 0, 4, 32};

    @Test
    public void files() throws Exception {
        byte[] data = "certificate".getBytes(StandardCharsets.US_ASCII);
        assertTrue(mApi.writeFileToDevice(2, data.length, data).isSuccess());
        assertArrayEquals(data, mApi.readFileFromDevice(2).getData());
        assertTrue(mApi.deleteFileFromDevice(2).isSuccess());
        assertEquals(SimSensor.ST_EMPTY, mApi.readFileFromDevice(2).getSw1());
        mSensor.writeFile(SimSensor.FTM_SLOT, data);
        assertArrayEquals(data, mApi.readFTM().getData());
    }

    @Test
    public void digests() throws Exception {
        byte[] data = new byte[3000];
        Arrays.fill(data, (byte) 7);
        assertArrayEquals(sha256(Arrays.copyOf(data, 100)), mApi.digest(1, 100, data).getData());
        // Past 2048 bytes the device digests the head and the host the whole input.
        byte[] digest = new byte[100];
        int[] length = new int[1];
        assertEquals(0, mApi.tmfGenerateDigestForJni((byte) 1, data, data.length, digest, length));
        assertArrayEquals(sha256(data), Arrays.copyOf(digest, length[0]));
    }

    @Test
    public void rsaKeysAndSigning() throws Exception {
        assertTrue(mApi.genRSAKeyAir(2).isSuccess());
        byte[] first = mApi.outRSAKeyAir(2).getData();
        assertTrue(mApi.genRSAKeyPair(2).isSuccess());
        byte[] key = mApi.outRSAKeyPair(2).getData();
        assertFalse(Arrays.equals(first, key));
        assertArrayEquals(key, mApi.outRSAPublicKey(2).getData());
        byte[] message = "to sign".getBytes(StandardCharsets.US_ASCII);
        byte[] toSign = Arrays.copyOf(SHA256_INFO, SHA256_INFO.length + 32);
        System.arraycopy(sha256(message), 0, toSign, SHA256_INFO.length, 32);
        byte[] signature = mApi.signData(2, toSign.length, toSign).getData();
        PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(key));
        assertTrue(verifies(publicKey, message, signature));
    }

    @Test
    public void mxGetDeviceInfoSignsTheToken() throws Exception {
        MXDeviceInfo info = filled(new MXDeviceInfo());
        String[] token = new String(mApi.mxGetDeviceInfo(info, filled(new MXDigitalid())).getData(),
                StandardCharsets.UTF_8).split("\\.");
        assertEquals(info.getDeviceInfoHeader(), token[0]);
        JSONObject payload = new JSONObject(new String(Base64.getUrlDecoder().decode(token[1]), StandardCharsets.UTF_8));
        assertEquals(mSensor.serialNumber, payload.getString("serialNo"));
        // The payload is signed with the device's key 1.
        byte[] signed = (token[0] + "." + token[1]).getBytes(StandardCharsets.UTF_8);
        assertTrue(verifies(mSensor.rsaKey(1).getPublic(), signed, Base64.getUrlDecoder().decode(token[2])));
    }

    @Test
    public void mxCaptureCompressEncryptAndSign() throws Exception {
        place(FINGER_A);
        CaptureRequest request = filled(new CaptureRequest());
        request.setMosipEncryptCert(Base64.getEncoder().encodeToString(certificate()));
        byte[] reply = mApi.mxCaptureCompressEncryptAndSign(mContext, request, filled(new CaptureDetail()),
                filled(new MXDigitalid())).getData();
        JSONObject biometric = new JSONObject(new String(reply, StandardCharsets.UTF_8))
                .getJSONArray("biometrics").getJSONObject(0);
        assertEquals("0", biometric.getJSONObject("error").getString("errorCode"));
        assertFalse(biometric.getString("data").isEmpty());
    }
}
