package com.lanmelix.driver.uart;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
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
import com.lanmelix.driver.uart.connector.MxUartConnector;
import com.lanmelix.driver.uart.protocol.MxUartProtocolImpl;
import com.lanmelix.sim.SimFingers;
import com.lanmelix.sim.SimSensor;
import com.lanmelix.sim.SimUart;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.zz.jni.LFDResidualApi;

import java.lang.reflect.Method;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.function.Function;

/**
 * The jobs of a UART model class, run as an app runs them: a simulated sensor is attached on a
 * serial path (a temp file, since the path must exist and be read-write), the model is opened on
 * it, then each job is called. Subclasses pick the model; FPR220UartApiTest overrides the jobs
 * that its variant does differently.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class UartModelTest {

    static final int BAUD = 57600;
    /** A self-signed X.509 certificate, standing in for the encryption certificate of a capture request. */
    static final String CERT = "MIIBcjCCARmgAwIBAgIUdAyMbpc+UYq7+Yi1SBbI8YZ64GgwCgYIKoZIzj0EAwIwDjEMMAoGA1UEAwwDc2ltMCAXDTI2MTIx"
            + "NjA1MTU1NFoYDzIxMjYxMTIyMDUxNTU0WjAOMQwwCgYDVQQDDANzaW0wWTATBgcqhkjOPQIBBggqhkjOPQMBBwNCAAQ7QSyC1PhmOzT6"
            + "bS/TwcA+IgVe99KOIav8n82C5zTpM24vfwVD5HnUxgZbZw7sj+atZY+WSqxQxHF++3ozUQYpo1MwUTAdBgNVHQ4EFgQUOmXFt6c6/njr"
            + "/HyJUh55Mm+ZMR0wHwYDVR0jBBgwFoAUOmXFt6c6/njr/HyJUh55Mm+ZMR0wDwYDVR0TAQH/BAUwAwEB/zAKBggqhkjOPQQDAgNHADBE"
            + "AiAsqMrrLfnJETlBumMBszsaMc1F2fa5hZPNyVUOa+wcUQIgHdPD42D8tkn25g05QmW1zlD5+WVSWGqKwpoiO6vWsTk=";

    @Rule
    public TemporaryFolder mTmp = new TemporaryFolder();

    protected final Context mContext = RuntimeEnvironment.getApplication();
    protected final SimSensor mSensor = new SimSensor();
    protected byte[] mFinger;
    protected int mArea;
    protected String mPath;
    protected FingerApi mApi;
    /** The 8YM model offers no lamp and no key pair export (it returns null). */
    protected boolean mOffersLamp = true;
    protected boolean mExportsKeyPair = true;
    protected int mDeviceBaudRate = 9600;

    /** The internal version the sensor reports, which picks the model class. */
    private final String mVersion;
    /** Builds the model class, as an app does for a firmware upgrade (the wrapper doesn't offer one). */
    private final Function<MxUartProtocolImpl, FingerApi> mModel;

    protected UartModelTest(String version, Function<MxUartProtocolImpl, FingerApi> model) {
        mVersion = version;
        mModel = model;
        // A small image keeps the transfers short.
        mSensor.width = 128;
        mSensor.height = 160;
    }

    /** Attaches the sensor on mPath and opens it through the factory's UART wrapper. */
    protected FingerApi open() {
        mSensor.version = mVersion;
        SimUart.attach(mPath, mSensor);
        FingerApiFactory.mHardwareType = 0;
        FingerApiUartWrapper uart = (FingerApiUartWrapper) FingerApiFactory.getInstance(mContext, FingerApiFactory.UART);
        uart.setComPath(mPath);
        uart.setBaudRate(BAUD);
        assertEquals(0, uart.create(mContext));
        assertEquals(0, uart.openDevice());
        return uart;
    }

    @Before
    public void setUp() throws Exception {
        mPath = mTmp.newFile("ttyS1").getPath();
        mFinger = SimFingers.finger(mSensor.width, mSensor.height, 1);
        mArea = SimSensor.area(mFinger);
        mApi = open();
    }

    @Test
    public void openAndCloseThePort() {
        assertEquals(BAUD, SimUart.openBaudRate(mPath));
        assertEquals(0, mApi.closeDevice());
        assertEquals(0, SimUart.openBaudRate(mPath));
    }

    @Test
    public void deviceInformation() {
        assertEquals(mSensor.deviceInfo, mApi.getDeviceInfo().getData());
        assertArrayEquals(new String[]{mSensor.manufacturer, mSensor.model}, mApi.getDeviceFactoryInfo().getData());
        assertEquals(mVersion, mApi.getDeviceInternalVersion().getData());
    }

    @Test
    public void serialNumberAndFeatureType() {
        assertTrue(mApi.setDeviceSerialNumber("SN-0042").isSuccess());
        assertEquals("SN-0042", mApi.getDeviceSerialNumber().getData());
        assertTrue(mApi.setFeatureType(1).isSuccess());
        assertEquals(1, mSensor.featureType);
        assertEquals(1, (int) mApi.getFeatureType().getData());
    }

    @Test
    public void storeCapacity() {
        mSensor.placeFinger(mFinger);
        mApi.enroll(0, 5, false);
        // The code reports (total - used) / total.
        assertEquals("999/1000", mApi.getStoreMaxNumber().getData());
        assertArrayEquals(new int[]{999, 1000}, mApi.getStoreMaxNumber(0).getData());
    }

    @Test
    public void lamp() {
        MxResult<Boolean> lamp = mApi.lamp(1, 1);
        if (!mOffersLamp) {
            assertNull(lamp);
            return;
        }
        assertTrue(lamp.isSuccess());
        assertEquals(2, mSensor.lamp);
    }

    @Test
    public void setDeviceBaudRate() {
        assertTrue(mApi.setDeviceBaudRate(mDeviceBaudRate).isSuccess());
        assertEquals(mDeviceBaudRate, mSensor.baudRate);
    }

    @Test
    public void images() {
        mSensor.placeFinger(mFinger);
        assertArrayEquals(mFinger, mApi.getFinalImage().getData().data);
        assertEquals(mArea, mApi.getVideoImage().getData().tag);
        MxResult<MxImage> checked = mApi.getVideoImage(CaptureConfig.newInstance()
                .setAreaScore(20).setNfiqLevel(3).setLatentLevel(3).setLfdLevel(3));
        assertEquals(mArea, checked.getData().tag);
        assertTrue(mApi.detectFinger().getData());
        assertEquals(mArea, (int) mApi.captureImages().getData());
        assertArrayEquals(mFinger, mApi.uploadImage().getData().data);
        assertArrayEquals(mFinger, mApi.getFinalImageAutomatically(1000).getData().data);
    }

    /** The CaptureConfig of getImage: device AES (status 2) with a key. */
    protected CaptureConfig imageConfig() {
        AESConfig key = new AESConfig();
        key.setKey("0123456789abcdef");
        return CaptureConfig.newInstance().setAESStatus(2).setAESConfig(key);
    }

    @Test
    public void getImageReturnsAreaWithoutPixels() {
        mSensor.placeFinger(mFinger);
        CaptureConfig config = imageConfig();
        MxResult<MxImage> image = mApi.getImage(config);
        assertEquals(mArea, image.getData().tag);
        assertNull(image.getData().data);
        assertEquals(config.getAESStatus() == 2, mSensor.hasSession());
    }

    @Test
    public void noFingerPlaced() {
        assertEquals(MxErrorCode.ACQUISITION_TIMEOUT.getCode(), mApi.getImage(CaptureConfig.newInstance().setTimeout(0)).getCode());
        assertEquals(SimSensor.ST_NO_FINGER, mApi.getFinalImageAutomatically(1000).getSw1());
        assertEquals(SimSensor.ST_NO_FINGER, mApi.enroll(0, 5, false).getSw1());
    }

    @Test
    public void enrollVerifyAndSearch() {
        mSensor.placeFinger(mFinger);
        assertTrue(mApi.enroll(0, 5, true).isSuccess());
        assertTrue(mApi.verify(0, 5).isSuccess());
        assertEquals(5, (int) mApi.search(0, 100).getData());
        assertTrue(mApi.match(0, 5, 0, 1).isSuccess());
        assertEquals(5, (int) mApi.fingerSearch(1, 0, 100).getData());
        mSensor.placeFinger(SimFingers.finger(mSensor.width, mSensor.height, 2));
        assertEquals(SimSensor.ST_NOT_MATCH, mApi.verify(0, 5).getSw1());
        assertEquals(SimSensor.ST_NOT_FOUND, mApi.search(0, 100).getSw1());
        assertTrue(mApi.enroll(0, 6, true).isSuccess());
        assertTrue(mApi.fingerDelete(5, 1).isSuccess());
        assertEquals(SimSensor.ST_EMPTY, mApi.match(0, 5, 0, 6).getSw1());
        assertTrue(mApi.fingerErase().isSuccess());
        assertEquals(SimSensor.ST_EMPTY, mApi.verify(0, 6).getSw1());
    }

    @Test
    public void uploadAndDownloadFeature() {
        mSensor.placeFinger(mFinger);
        mApi.enroll(0, 5, false);
        byte[] feature = mApi.uploadFeature(0, 5, 0).getData();
        assertArrayEquals(mSensor.featureOf(mFinger), feature);
        assertTrue(mApi.downloadFeature(0, 7, 0, feature).isSuccess());
        assertTrue(mApi.match(0, 5, 0, 7).isSuccess());
    }

    @Test
    public void files() throws Exception {
        byte[] file = "certificate".getBytes();
        assertTrue(mApi.writeFileToDevice(2, file.length, file).isSuccess());
        assertArrayEquals(file, mApi.readFileFromDevice(2).getData());
        assertTrue(mApi.deleteFileFromDevice(2).isSuccess());
        assertEquals(SimSensor.ST_EMPTY, mApi.readFileFromDevice(2).getSw1());
        mSensor.writeFile(SimSensor.FTM_SLOT, "ftm".getBytes());
        assertArrayEquals("ftm".getBytes(), mApi.readFTM().getData());
    }

    @Test
    public void digestKeysAndSigning() throws Exception {
        byte[] data = "data to sign".getBytes();
        byte[] sha256 = MessageDigest.getInstance("SHA-256").digest(data);
        assertArrayEquals(sha256, mApi.digest(0, data.length, data).getData());
        byte[] digest = new byte[64];
        int[] digestLength = new int[1];
        assertEquals(0, mApi.tmfGenerateDigestForJni((byte) 0, data, data.length, digest, digestLength));
        assertArrayEquals(sha256, Arrays.copyOf(digest, digestLength[0]));

        assertTrue(mApi.genRSAKeyPair(2).isSuccess());
        byte[] key = mApi.outRSAKeyAir(2).getData();
        assertArrayEquals(mSensor.rsaPublicKey(2), key);
        assertArrayEquals(mExportsKeyPair ? key : null, data(mApi.outRSAKeyPair(2)));
        Signature raw = Signature.getInstance("NONEwithRSA");
        raw.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(key)));
        raw.update(data);
        assertTrue(raw.verify(mApi.signData(2, data.length, data).getData()));
    }

    @Test
    public void mosipDeviceInfoAndCapture() throws Exception {
        mSensor.placeFinger(mFinger);
        MXDeviceInfo info = filled(new MXDeviceInfo());
        MXDigitalid digitalId = filled(new MXDigitalid());
        String[] jws = new String(mApi.mxGetDeviceInfo(info, digitalId).getData()).split("\\.");
        assertEquals(info.getDeviceInfoHeader(), jws[0]);
        assertTrue(new String(Base64.getUrlDecoder().decode(jws[1])).contains(mSensor.serialNumber));
        assertTrue(verifies(mSensor.rsaKey(1).getPublic(), jws[0] + "." + jws[1], Base64.getUrlDecoder().decode(jws[2])));

        CaptureRequest request = filled(new CaptureRequest());
        request.setMosipEncryptCert(CERT);
        byte[] reply = mApi.mxCaptureCompressEncryptAndSign(mContext, request, filled(new CaptureDetail()), digitalId).getData();
        JSONObject biometric = new JSONObject(new String(reply)).getJSONArray("biometrics").getJSONObject(0);
        assertEquals("0", biometric.getJSONObject("error").getString("errorCode"));
        assertEquals(request.getSpecVersion(), biometric.getString("specVersion"));
    }

    @Test
    public void handshakeAndAlgorithms() {
        // The handshake runs through the sensor, then the stand-in library refuses.
        assertEquals(AlgHandshake.Error_AlgHandshakeUnverified.Code, mApi.algHandshakeInit().getCode());
        assertTrue(mApi.algHandshakeFree().isSuccess());
        assertEquals(LFDResidualApi.ERROR_NOT_AUTHORISED, mApi.authLFDResidualAlg(mContext).getCode());
        assertTrue(mApi.freeLFDResidualAlg().isSuccess());
        assertEquals("2.1.5", mApi.getSDKVersion());
        assertEquals(LFDResidualApi.getLFDAlgVersion(), mApi.getLFDAlgVersion());
        assertEquals(LFDResidualApi.getRFDAlgVersion(), mApi.getRFDAlgVersion());
    }

    @Test
    public void firmwareUpgradeThroughAModelTheAppBuilds() {
        MxUartProtocolImpl protocol = new MxUartProtocolImpl();
        protocol.setPort(MxUartConnector.open(mPath, BAUD));
        FingerApi model = mModel.apply(protocol);
        byte[] firmware = new byte[256 + 8192 + 100];
        new java.util.Random(7).nextBytes(firmware);
        List<String> progress = new ArrayList<>();
        assertTrue(model.enterUpgrade(1, Arrays.copyOf(firmware, 256)).isSuccess());
        assertTrue(model.upgrade(firmware, (index, total) -> progress.add(index + "/" + total)).isSuccess());
        assertArrayEquals(Arrays.copyOf(firmware, 256), mSensor.upgradeHeader);
        assertArrayEquals(Arrays.copyOfRange(firmware, 256, firmware.length), mSensor.upgradeData.toByteArray());
        assertEquals(Arrays.asList("0/2", "1/2"), progress);
        assertEquals(0, model.closeDevice());
    }

    static <T> T data(MxResult<T> result) {
        return result == null ? null : result.getData();
    }

    static boolean verifies(PublicKey key, String signed, byte[] signature) throws Exception {
        Signature s = Signature.getInstance("SHA256withRSA");
        s.initVerify(key);
        s.update(signed.getBytes());
        return s.verify(signature);
    }

    /** The bean with each String setter given its own name, e.g. setEnv("Env"). */
    static <T> T filled(T bean) throws Exception {
        for (Method m : bean.getClass().getMethods()) {
            if (m.getName().startsWith("set") && Arrays.equals(m.getParameterTypes(), new Class<?>[]{String.class})) {
                m.invoke(bean, m.getName().substring(3));
            }
        }
        return bean;
    }
}
