/*
 * Base for the UART model tests. The constructor records the version the sensor will report and a
 * builder for the model class, and sets a small image size; subclass constructors run after it and
 * may change the size or the flags. setUp then creates the temp port file, builds mFinger and its
 * expected area from the sensor's size at that moment, and calls open, which attaches the sensor
 * and opens it through the factory's wrapper. Each test thus starts on an open port with a fresh
 * instance. mOffersLamp and mExportsKeyPair tell the shared FingerApiJobs what the model should
 * offer.
 */
package com.lanmelix.driver.uart;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.lanmelix.bean.AESConfig;
import com.lanmelix.bean.CaptureConfig;
import com.lanmelix.common.MxErrorCode;
import com.lanmelix.common.MxImage;
import com.lanmelix.common.MxResult;
import com.lanmelix.driver.FingerApi;
import com.lanmelix.driver.FingerApiFactory;
import com.lanmelix.driver.FingerApiJobs;
import com.lanmelix.driver.uart.connector.MxUartConnector;
import com.lanmelix.driver.uart.protocol.MxUartProtocolImpl;
import com.lanmelix.sim.SimFingers;
import com.lanmelix.sim.SimSensor;
import com.lanmelix.sim.SimUart;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.Function;

/**
 * The jobs of a UART model class, run as an app runs them: a simulated sensor is attached on a
 * serial path (a temp file, since the path must exist and be read-write), the model is opened on
 * it, then each job is called. Subclasses pick the model; FPR220UartApiTest overrides the jobs
 * that its variant does differently.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class UartModelTest {

    /**
     * The host-side baud rate used to open the port; SimUart.openBaudRate reports it while the
     * port is open.
     */
    static final int BAUD = 57600;

    @Rule
    public TemporaryFolder mTmp = new TemporaryFolder();

    protected final Context mContext = RuntimeEnvironment.getApplication();
    protected final SimSensor mSensor = new SimSensor();
    /**
     * Built in setUp rather than in the constructor, so it follows any size a subclass constructor
     * sets after super.
     */
    protected byte[] mFinger;
    /**
     * The expected finger area, compared with the tag of captures and with captureImages.
     */
    protected int mArea;
    protected String mPath;
    protected FingerApi mApi;
    /** The 8YM model offers no lamp and no key pair export (it returns null). */
    protected boolean mOffersLamp = true;
    protected boolean mExportsKeyPair = true;
    /**
     * Passed to setDeviceBaudRate and expected back in mSensor.baudRate.
     */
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
        // The sensor answers the version query during open with this value, and the wrapper checks
        // it.
        mSensor.version = mVersion;
        SimUart.attach(mPath, mSensor);
        // The factory field is static, so it is set again on every open.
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
        // A fresh temp file for each test, since the path must exist before the port opens.
        mPath = mTmp.newFile("ttyS1").getPath();
        mFinger = SimFingers.finger(mSensor.width, mSensor.height, 1);
        mArea = SimSensor.area(mFinger);
        mApi = open();
    }

    @Test
    public void openAndCloseThePort() {
        // While the port is open SimUart reports the baud rate; after close it reads 0.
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
        FingerApiJobs.serialNumberIsSetAndReadBack(mApi, mSensor);
        FingerApiJobs.featureTypeIsSetAndReadBack(mApi, mSensor);
    }

    @Test
    public void storeCapacity() {
        FingerApiJobs.storeCapacityCountsTheEnrolledTemplate(mApi, mSensor, mFinger);
    }

    @Test
    public void lamp() {
        FingerApiJobs.lampFollowsTheCommand(mApi, mSensor, mOffersLamp);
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
        // Sets area score 20 and level 3 for NFIQ, latent and liveness. The synthetic finger must
        // pass all four, so the tag is still the area.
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
        // getImage on these models returns only the area in tag, with no pixel data.
        assertNull(image.getData().data);
        // The sensor must hold a session exactly when the config asked for device AES (status 2).
        assertEquals(config.getAESStatus() == 2, mSensor.hasSession());
    }

    @Test
    public void noFingerPlaced() {
        // With no finger and a zero timeout, getImage fails at once with ACQUISITION_TIMEOUT; the
        // other two carry the no-finger status in sw1.
        assertEquals(MxErrorCode.ACQUISITION_TIMEOUT.getCode(), mApi.getImage(CaptureConfig.newInstance().setTimeout(0)).getCode());
        assertEquals(SimSensor.ST_NO_FINGER, mApi.getFinalImageAutomatically(1000).getSw1());
        assertEquals(SimSensor.ST_NO_FINGER, mApi.enroll(0, 5, false).getSw1());
    }

    @Test
    public void enrollVerifyAndSearch() {
        FingerApiJobs.enrolledFingerIsVerifiedMatchedAndFound(mApi, mSensor, mFinger, SimFingers.finger(mSensor.width, mSensor.height, 2));
    }

    @Test
    public void deleteAndErase() {
        FingerApiJobs.deleteAndEraseEmptyTheStore(mApi, mSensor, mFinger);
    }

    @Test
    public void uploadAndDownloadFeature() {
        FingerApiJobs.featureUploadAndDownload(mApi, mSensor, mFinger, CaptureConfig.newInstance());
    }

    @Test
    public void files() throws Exception {
        FingerApiJobs.filesAreWrittenReadDeletedAndTheFtmRead(mApi, mSensor);
    }

    @Test
    public void digestKeysAndSigning() throws Exception {
        FingerApiJobs.digests(mApi);
        // Models that return null for key-pair export pass false here.
        FingerApiJobs.rsaKeysAndSigning(mApi, mSensor, mExportsKeyPair);
    }

    @Test
    public void mosipDeviceInfoAndCapture() throws Exception {
        FingerApiJobs.deviceInfoIsSignedByTheSensor(mApi, mSensor);
        FingerApiJobs.captureIsCompressedEncryptedAndSigned(mApi, mSensor, mFinger, mContext);
    }

    @Test
    public void handshakeAndAlgorithms() {
        FingerApiJobs.handshakeLicenceAndVersions(mApi, mContext, true);
    }

    @Test
    public void firmwareUpgradeThroughAModelTheAppBuilds() {
        // The protocol gets a connector opened directly on mPath at BAUD, and mModel wraps it in
        // the model class under test.
        MxUartProtocolImpl protocol = new MxUartProtocolImpl();
        protocol.setPort(MxUartConnector.open(mPath, BAUD));
        // Sends a firmware size 100 bytes past 8192, and the job expects the progress labels 0/2
        // and 1/2.
        FingerApiJobs.firmwareUpgrade(mModel.apply(protocol), mSensor, 8192 + 100, "0/2", "1/2");
    }
}
