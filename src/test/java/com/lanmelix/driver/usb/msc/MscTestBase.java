/*
 * Builds a fresh SimSensor before each test and offers two ways to open a FingerApi over it.
 * openThroughFactory goes through FingerApiFactory as an app would, and openBuilt hands a model
 * constructor the MxUsbScsiDriver and MxMscProtocolImpl built here. Subclasses must change sensor
 * fields before either open call, and must open before using mPeer or mProtocol. The protected job
 * methods then run the same enroll, feature, image and liveness checks on whatever model is passed
 * in, taking expected values from mSensor.
 */
package com.lanmelix.driver.usb.msc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.lanmelix.bean.AESConfig;
import com.lanmelix.bean.CaptureConfig;
import com.lanmelix.common.MxImage;
import com.lanmelix.common.MxResult;
import com.lanmelix.driver.FingerApi;
import com.lanmelix.driver.FingerApiFactory;
import com.lanmelix.driver.usb.msc.connector.MxUsbScsiDriver;
import com.lanmelix.driver.usb.msc.protocol.MxMscProtocol;
import com.lanmelix.driver.usb.msc.protocol.MxMscProtocolImpl;
import com.lanmelix.driver.usb.vc.connector.MxUsbDriver;
import com.lanmelix.sim.MscUsbPeer;
import com.lanmelix.sim.SimFingers;
import com.lanmelix.sim.SimSensor;
import com.neutral.fingerprint.ISOANSI;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.zz.jni.LFDResidualApi;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;

/** Shared setup of the MSC tests: a simulated mass-storage sensor and the app's part. */
abstract class MscTestBase {

    protected Context mContext;
    protected SimSensor mSensor;
    /**
     * Null until openThroughFactory or openBuilt attaches the sensor.
     */
    protected MscUsbPeer mPeer;
    /** The protocol openBuilt gave the model. */
    protected MxMscProtocolImpl mProtocol;

    @Before
    public void setUpSensor() {
        mContext = RuntimeEnvironment.getApplication();
        // Written before every test because the factory field is static and would otherwise keep a
        // value from an earlier test.
        FingerApiFactory.mHardwareType = 0;
        mSensor = new SimSensor();
        // Default device string; subclasses overwrite it before opening.
        mSensor.deviceInfo = "SM-92M-V1.0.8";
    }

    /** Attaches the sensor and opens it through the factory, as an app does. */
    protected FingerApi openThroughFactory(boolean bootIds) {
        mPeer = MscUsbPeer.attach(mContext, mSensor, bootIds);
        FingerApi api = FingerApiFactory.getInstance(mContext, FingerApiFactory.USB);
        api.create(mContext);
        // Only a positive openDevice result counts as opened, so a failed open stops the test
        // here.
        assertTrue(api.openDevice() > 0);
        return api;
    }

    /** Attaches the sensor and opens a model that the app builds on the MSC driver and protocol. */
    protected <T extends FingerApi> T openBuilt(BiFunction<MxUsbDriver, MxMscProtocol, T> model) {
        mPeer = MscUsbPeer.attach(mContext, mSensor, false);
        // One driver for the peer's VID and PID goes to both the protocol and the model, so
        // mProtocol and the model talk over the same connection.
        MxUsbScsiDriver driver = new MxUsbScsiDriver(mContext, MscUsbPeer.VID, MscUsbPeer.PID);
        mProtocol = new MxMscProtocolImpl(driver);
        T api = model.apply(driver, mProtocol);
        assertTrue(api.openDevice() > 0);
        return api;
    }

    protected byte[] place(int seed) {
        // Sized to the sensor's current width and height, so size changes must come before place.
        // Different seeds give different fingers, which the mismatch test relies on.
        byte[] finger = SimFingers.finger(mSensor.width, mSensor.height, seed);
        mSensor.placeFinger(finger);
        return finger;
    }

    /** Device AES (status 2) with a 16-byte key. */
    protected static CaptureConfig aes(CaptureConfig config) {
        AESConfig key = new AESConfig();
        key.setKey("0123456789abcdef");
        // Mutates and returns the given config, so calls chain.
        return config.setAESConfig(key).setAESStatus(CaptureConfig.AES_DEVICE);
    }

    // ---- jobs that several MSC models run the same way ----

    protected void enrollVerifySearchAndMatch(FingerApi api) {
        place(1);
        // Only this enroll runs under device AES. The later calls reuse the same placed finger
        // with plain settings.
        assertTrue(api.enroll(0, 5, false, aes(CaptureConfig.newInstance())).isSuccess());
        assertTrue(api.verify(0, 5).isSuccess());
        // search returns the ID it found, which must be the 5 just enrolled.
        assertEquals(Integer.valueOf(5), api.search(0, 100).getData());
        assertTrue(api.fingerEnroll(0, 1, false).isSuccess());
        assertTrue(api.match(0, 5, 0, 1).isSuccess());
        // fingerSearch over 0 to 100 must find ID 5 from the fingerEnroll made with argument 1.
        assertEquals(Integer.valueOf(5), api.fingerSearch(1, 0, 100).getData());
    }

    protected void deleteAndErase(FingerApi api) {
        place(1);
        api.enroll(0, 5, false);
        api.enroll(0, 6, false);
        assertTrue(api.fingerDelete(5, 1).isSuccess());
        // fingerDelete(5, 1) must remove 5 and leave 6, which search then finds.
        assertEquals(Integer.valueOf(6), api.search(0, 100).getData());
        assertTrue(api.fingerErase().isSuccess());
        // After the erase all 1000 slots are free again.
        assertEquals("1000/1000", api.getStoreMaxNumber().getData());
    }

    protected void uploadAndDownloadFeature(FingerApi api) {
        place(1);
        api.enroll(0, 5, false);
        byte[] feature = api.uploadFeature(0, 5, mSensor.featureType, aes(CaptureConfig.newInstance())).getData();
        // The uploaded feature must equal the simulator's feature of the last captured image, for
        // the sensor's configured featureType.
        assertArrayEquals(mSensor.featureOf(mSensor.lastImage()), feature);
        assertTrue(api.downloadFeature(0, 7, mSensor.featureType, feature, aes(CaptureConfig.newInstance())).isSuccess());
        // Matching 5 against the copy downloaded to 7 shows the feature survived the AES round
        // trip.
        assertTrue(api.match(0, 5, 0, 7).isSuccess());
    }

    /** getImage with liveness, device AES and a preview callback; returns the image. */
    protected MxImage imageWithLivenessAesAndPreview(FingerApi api, CaptureConfig config) {
        place(1);
        List<MxImage> frames = new ArrayList<>();
        // setLfdLevel and aes mutate the caller's config before getImage sees it.
        MxResult<MxImage> result = api.getImage(aes(config.setLfdLevel(1))
                .setPreviewCallBack((sensor, conf, frame) -> frames.add(frame)));
        assertTrue(result.getMsg(), result.isSuccess());
        assertTrue(mSensor.hasSession());
        // The preview ran exactly once, for the single captured frame.
        assertEquals(1, frames.size());
        // The tag must be the finger area of the returned data at its own width and height.
        assertEquals(ISOANSI.zzCalcFingerArea(result.getData().data, result.getData().width, result.getData().height),
                result.getData().tag);
        return result.getData();
    }

    protected void videoImageWithConfig(FingerApi api) {
        place(1);
        MxResult<MxImage> result = api.getVideoImage(CaptureConfig.newInstance().setLfdLevel(1));
        assertTrue(result.getMsg(), result.isSuccess());
        // The message carries the liveness timing, which shows that the LFD step ran.
        assertTrue(result.getMsg().contains("LFD Time"));
        // The area score in tag reaches at least the default threshold.
        assertTrue(result.getData().tag >= CaptureConfig.DEFAULT_AREA_SCORE);
    }

    protected void lfdAuthorisationRefusedAndVersions(FingerApi api) {
        // The authorisation is refused with ERROR_NOT_AUTHORISED, yet freeing the algorithm still
        // succeeds.
        assertEquals(LFDResidualApi.ERROR_NOT_AUTHORISED, api.authLFDResidualAlg(mContext).getCode());
        assertTrue(api.freeLFDResidualAlg().isSuccess());
        assertEquals("2.1.5", api.getSDKVersion());
        // The version is what LFDResidualApi reports, passed through unchanged.
        assertEquals(LFDResidualApi.getLFDAlgVersion(), api.getLFDAlgVersion());
    }

    /** After closeDevice the driver is closed, so a command no longer reaches the sensor. */
    protected void closes(FingerApi api) {
        assertEquals(0, api.closeDevice());
        // Any non-zero code counts as the command failing once the device is closed.
        assertNotEquals(0, api.getDeviceInfo().getCode());
    }
}
