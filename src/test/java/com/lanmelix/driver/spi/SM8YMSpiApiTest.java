package com.lanmelix.driver.spi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.lanmelix.alg.handshake.AlgHandshake;
import com.lanmelix.bean.AESConfig;
import com.lanmelix.bean.CaptureConfig;
import com.lanmelix.bean.CaptureDetail;
import com.lanmelix.bean.CaptureRequest;
import com.lanmelix.bean.MXDeviceInfo;
import com.lanmelix.bean.MXDigitalid;
import com.lanmelix.common.MxErrorCode;
import com.lanmelix.common.MxImage;
import com.lanmelix.common.MxResult;
import com.lanmelix.driver.FingerApi;
import com.lanmelix.driver.FingerApiFactory;
import com.lanmelix.driver.spi.api.SM8YMSpiApi;
import com.lanmelix.driver.spi.connector.MxSpiDriver;
import com.lanmelix.driver.spi.protocol.MxSpiProtocolImpl;
import com.lanmelix.sim.SimFingers;
import com.lanmelix.sim.SimSensor;
import com.lanmelix.sim.SimSpi;
import com.neutral.fingerprint.ISOANSI;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.zz.jni.LFDResidualApi;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

/** SM8YMSpiApi as an app reaches it: FingerApiFactory.SPI with setCom / setSpeed, on a simulated SPI sensor. */
public class SM8YMSpiApiTest extends SpiTestBase {
    private Context mContext;

    /** Small images: SPI replies are nibble frames pumped one byte per transfer. */
    public SM8YMSpiApiTest() {
        super(64, 80);
    }

    @Override
    protected FingerApi open() {
        mContext = RuntimeEnvironment.getApplication();
        FingerApiFactory.mHardwareType = 0;
        mSensor.version = "SM-811-V2.0";
        mSensor.deviceInfo = "SM-811";
        mSensor.model = "SM-811";
        SimSpi.attach(PATH, mSensor);
        FingerApiSpiWrapper spi = (FingerApiSpiWrapper) FingerApiFactory.getInstance(mContext, FingerApiFactory.SPI);
        spi.create(mContext);
        spi.setCom(PATH);
        spi.setSpeed(8_000_000);
        assertEquals(0, spi.openDevice());
        return spi;
    }

    @Test
    public void openTakesFpr220K3VcomAndReadsFactoryInfoAndInternalVersion() {
        assertEquals(0, mApi.closeDevice());
        mSensor.version = "FPR-220K3-VCOM-V1.2";
        assertEquals(0, mApi.openDevice());
        assertEquals("FPR-220K3-VCOM-V1.2", mApi.getDeviceInternalVersion().getData());
        assertArrayEquals(new String[]{"SIM", "SM-811"}, mApi.getDeviceFactoryInfo().getData());
    }

    @Test
    public void storeCapacityCountsTheEnrolledTemplates() {
        mSensor.placeFinger(mFinger);
        assertTrue(mApi.enroll(0, 5, false).isSuccess());
        assertEquals("999/1000", mApi.getStoreMaxNumber().getData());
        assertArrayEquals(new int[]{999, 1000}, mApi.getStoreMaxNumber(0).getData());
    }

    @Test
    public void featureTypeIsSetAndReadBack() {
        assertEquals(0, (int) mApi.getFeatureType().getData());
        assertTrue(mApi.setFeatureType(1).getData());
        assertEquals(1, mSensor.featureType);
        assertEquals(1, (int) mApi.getFeatureType().getData());
    }

    @Test
    public void getImageWithADeviceAesKeyPreviewsAndChecksTheFrame() {
        mSensor.placeFinger(mFinger);
        AESConfig aes = new AESConfig();
        aes.setKey("0123456789abcdef");
        List<MxImage> frames = new ArrayList<>();
        CaptureConfig config = CaptureConfig.newInstance().setAESStatus(CaptureConfig.AES_DEVICE).setAESConfig(aes)
                .setNfiqLevel(3).setTimeout(2000).setPreviewCallBack((sensor, conf, frame) -> frames.add(frame));

        MxResult<MxImage> image = mApi.getImage(config);
        assertArrayEquals(mFinger, image.getData().data);
        assertEquals(ISOANSI.zzCalcFingerArea(mFinger, mWidth, mHeight), image.getData().tag);
        assertEquals(1, frames.size());
        assertTrue(mSensor.hasSession());

        byte[] flat = new byte[mWidth * mHeight];
        Arrays.fill(flat, (byte) 0x40);
        mSensor.placeFinger(flat);
        assertEquals(MxErrorCode.NFIQ_EXCEPTION.getCode(), mApi.getImage(CaptureConfig.newInstance().setTimeout(0)).getCode());
    }

    @Test
    public void automaticCaptureDetectCaptureAndUpload() {
        mSensor.placeFinger(mFinger);
        assertArrayEquals(mFinger, mApi.getFinalImageAutomatically(1000).getData().data);
        assertEquals(ISOANSI.zzCalcFingerArea(mFinger, mWidth, mHeight), (int) mApi.captureImages().getData());
        assertArrayEquals(mFinger, mApi.uploadImage().getData().data);
    }

    @Test
    public void enrolledFingerIsVerifiedMatchedAndFound() {
        mSensor.placeFinger(mFinger);
        assertTrue(mApi.enroll(0, 5, true).isSuccess());
        assertTrue(mApi.verify(0, 5).isSuccess());
        assertEquals(5, (int) mApi.search(0, 100).getData());
        assertTrue(mApi.fingerEnroll(0, 1, false).isSuccess());
        assertTrue(mApi.match(0, 5, 0, 1).isSuccess());
        assertEquals(5, (int) mApi.fingerSearch(1, 0, 100).getData());

        mSensor.placeFinger(SimFingers.finger(mWidth, mHeight, 2));
        assertEquals(SimSensor.ST_NOT_MATCH, mApi.verify(0, 5).getSw1());
        assertEquals(SimSensor.ST_NOT_FOUND, mApi.search(0, 100).getSw1());
    }

    @Test
    public void deleteAndEraseEmptyTheStore() {
        mSensor.placeFinger(mFinger);
        mApi.enroll(0, 5, false);
        mApi.enroll(0, 6, false);
        assertTrue(mApi.fingerDelete(5, 1).isSuccess());
        assertEquals(6, (int) mApi.search(0, 100).getData());
        assertTrue(mApi.fingerErase().isSuccess());
        assertEquals(0, mSensor.storeCount()[1]);
    }

    @Test
    public void featureUploadedFromOneIdDownloadsToAnother() {
        mSensor.placeFinger(mFinger);
        mApi.enroll(0, 5, false);
        byte[] feature = mApi.uploadFeature(0, 5, 0).getData();
        assertArrayEquals(mSensor.featureOf(mFinger), feature);
        assertTrue(mApi.downloadFeature(0, 7, 0, feature).isSuccess());
        assertTrue(mApi.match(0, 5, 0, 7).isSuccess());
    }

    @Test
    public void filesAreWrittenReadDeletedAndTheFtmRead() throws Exception {
        byte[] file = "certificate".getBytes(StandardCharsets.US_ASCII);
        assertTrue(mApi.writeFileToDevice(2, file.length, file).isSuccess());
        assertArrayEquals(file, mApi.readFileFromDevice(2).getData());
        assertTrue(mApi.deleteFileFromDevice(2).isSuccess());
        assertEquals(SimSensor.ST_EMPTY, mApi.readFileFromDevice(2).getSw1());

        mSensor.writeFile(SimSensor.FTM_SLOT, file);
        assertArrayEquals(file, mApi.readFTM().getData());
    }

    @Test
    public void digestKeysAndSignatures() throws Exception {
        byte[] data = new byte[3000];
        Arrays.fill(data, (byte) 7);
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        assertArrayEquals(sha.digest(Arrays.copyOf(data, 100)), mApi.digest(0, 100, data).getData());
        byte[] out = new byte[64];
        int[] outLen = new int[1];
        assertEquals(0, mApi.tmfGenerateDigestForJni((byte) 0, data, data.length, out, outLen));
        assertArrayEquals(sha.digest(data), Arrays.copyOf(out, outLen[0]));

        assertTrue(mApi.genRSAKeyPair(2).isSuccess());
        byte[] key = mApi.outRSAKeyPair(2).getData();
        assertArrayEquals(mSensor.rsaPublicKey(2), key);
        byte[] signature = mApi.signData(2, 32, Arrays.copyOf(data, 32)).getData();
        Signature verifier = Signature.getInstance("NONEwithRSA");
        verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(key)));
        verifier.update(data, 0, 32);
        assertTrue(verifier.verify(signature));
    }

    @Test
    public void deviceInfoIsSignedByTheSensor() throws Exception {
        MXDeviceInfo info = new MXDeviceInfo();
        info.setDeviceInfoHeader("hdr");
        MXDigitalid id = digitalId();
        String[] parts = new String(mApi.mxGetDeviceInfo(info, id).getData(), StandardCharsets.UTF_8).split("\\.");

        assertEquals("hdr", parts[0]);
        JSONObject payload = new JSONObject(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
        assertEquals(mSensor.serialNumber, payload.getString("serialNo"));
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(mSensor.rsaKey(1).getPublic());
        verifier.update((parts[0] + "." + parts[1]).getBytes(StandardCharsets.UTF_8));
        assertTrue(verifier.verify(Base64.getUrlDecoder().decode(parts[2])));
    }

    @Test
    public void captureIsCompressedEncryptedAndSignedOnTheSensor() throws Exception {
        mSensor.placeFinger(mFinger);
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        CaptureRequest request = new CaptureRequest();
        request.setEnv("Staging");
        request.setPurpose("Auth");
        request.setSpecVersion("0.9.5");
        request.setCaptureTime("2025-01-01T00:00:00Z");
        request.setTransactionId("t1");
        request.setDomainUri("https://example.org");
        request.setTimeStamp("2025-01-01T00:00:00Z");
        request.setFtmCertHeader("ftm");
        request.setDeviceCertHeader("dev");
        request.setMosipEncryptCert(Base64.getEncoder().encodeToString(certificate(generator.generateKeyPair())));
        CaptureDetail detail = new CaptureDetail();
        detail.setType("Finger");
        detail.setBioSubType("Left IndexFinger");
        detail.setDeviceId("1");
        detail.setDeviceSubId("0");
        detail.setPreviousHash("");

        byte[] reply = mApi.mxCaptureCompressEncryptAndSign(mContext, request, detail, digitalId()).getData();
        JSONObject bio = new JSONObject(new String(reply, StandardCharsets.UTF_8)).getJSONArray("biometrics").getJSONObject(0);
        assertEquals("0", bio.getJSONObject("error").getString("errorCode"));
        JSONObject data = new JSONObject(new String(Base64.getUrlDecoder().decode(bio.getString("data")), StandardCharsets.UTF_8));
        assertEquals("Left IndexFinger", data.getString("bioSubType"));
    }

    @Test
    public void handshakeIsExchangedThenRefusedAndFreed() {
        assertEquals(AlgHandshake.Error_AlgHandshakeUnverified.Code, mApi.algHandshakeInit().getCode());
        assertTrue(mApi.algHandshakeFree().isSuccess());
    }

    @Test
    public void sdkAndAlgorithmVersions() {
        assertEquals("2.1.5", mApi.getSDKVersion());
        assertEquals(LFDResidualApi.getLFDAlgVersion(), mApi.getLFDAlgVersion());
        assertEquals(LFDResidualApi.getRFDAlgVersion(), mApi.getRFDAlgVersion());
    }

    @Test
    public void firmwareIsUpgradedThroughAnAppBuiltModel() {
        MxSpiDriver driver = new MxSpiDriver();
        driver.setCom(PATH);
        assertTrue(driver.open(0) > 0);
        SM8YMSpiApi api = new SM8YMSpiApi(driver, new MxSpiProtocolImpl(driver));
        byte[] firmware = new byte[256 + 8192 + 100];
        for (int i = 0; i < firmware.length; i++) {
            firmware[i] = (byte) i;
        }
        List<String> progress = new ArrayList<>();

        assertTrue(api.enterUpgrade(1, firmware).isSuccess());
        assertTrue(api.upgrade(firmware, (p, n) -> progress.add(p + "/" + n)).isSuccess());
        assertArrayEquals(Arrays.copyOf(firmware, 256), mSensor.upgradeHeader);
        assertArrayEquals(Arrays.copyOfRange(firmware, 256, firmware.length), mSensor.upgradeData.toByteArray());
        assertEquals(Arrays.asList("0/2", "1/2"), progress);
    }

    @Test
    public void versionOutsideThe8YMFamilyIsRefusedWithTheLineClosed() {
        mApi.closeDevice();
        mSensor.version = "SM-93M-V1.0";
        assertEquals(MxErrorCode.COMPATIBILITY_ERROR.getCode(), mApi.openDevice());
        assertEquals(0, SimSpi.openCount(PATH));
    }

    @Test
    public void withNoFingerAutomaticCaptureAndEnrollFail() {
        assertEquals(SimSensor.ST_NO_FINGER, mApi.getFinalImageAutomatically(1000).getSw1());
        assertEquals(SimSensor.ST_NO_FINGER, mApi.enroll(0, 5, false).getSw1());
    }

    private static MXDigitalid digitalId() {
        MXDigitalid id = new MXDigitalid();
        id.setTimeStamp("2025-01-01T00:00:00Z");
        id.setDeviceSubType("Single");
        id.setType("Finger");
        id.setDeviceProvider("SIM");
        id.setDeviceProviderID("sim.provider");
        id.setDigitalIDHeader("dhdr");
        return id;
    }

    /** A self-signed X.509 v1 certificate of key, DER. */
    private static byte[] certificate(KeyPair key) throws Exception {
        byte[] alg = der(0x30, der(0x06, bytes(0x2A, 0x86, 0x48, 0x86, 0xF7, 0x0D, 0x01, 0x01, 0x0B)), der(0x05));
        byte[] name = der(0x30, der(0x31, der(0x30, der(0x06, bytes(0x55, 0x04, 0x03)), der(0x0C, "SIM".getBytes()))));
        byte[] validity = der(0x30, der(0x17, "250101000000Z".getBytes()), der(0x17, "450101000000Z".getBytes()));
        byte[] tbs = der(0x30, der(0x02, bytes(1)), alg, name, validity, name, key.getPublic().getEncoded());
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(key.getPrivate());
        signer.update(tbs);
        return der(0x30, tbs, alg, der(0x03, new byte[1], signer.sign()));
    }

    private static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) values[i];
        }
        return b;
    }

    private static byte[] der(int tag, byte[]... parts) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (byte[] p : parts) {
            body.writeBytes(p);
        }
        int n = body.size();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag);
        if (n >= 256) {
            out.writeBytes(bytes(0x82, n >> 8));
        } else if (n >= 128) {
            out.write(0x81);
        }
        out.write(n);
        out.writeBytes(body.toByteArray());
        return out.toByteArray();
    }
}
