/*
 * Drives the SM8YM SPI model through the factory's SPI wrapper, the way an app does with setCom
 * and setSpeed, over a SimSpi sensor at PATH. open sets the sensor's version, device info and
 * model before attaching it, then opens the wrapper, so every test starts on an opened device.
 * Most tests hand the api and sensor to shared FingerApiJobs routines. The rest cover capture with
 * a device AES key and a preview, automatic capture, a firmware upgrade through a model built
 * directly on the driver, a read after close, a refused version and the no-finger case.
 */
package com.lanmelix.driver.spi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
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
import com.lanmelix.driver.spi.api.SM8YMSpiApi;
import com.lanmelix.driver.spi.connector.MxSpiDriver;
import com.lanmelix.driver.spi.protocol.MxSpiProtocolImpl;
import com.lanmelix.sim.SimFingers;
import com.lanmelix.sim.SimSensor;
import com.lanmelix.sim.SimSpi;
import com.neutral.fingerprint.ISOANSI;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** SM8YMSpiApi as an app reaches it: FingerApiFactory.SPI with setCom / setSpeed, on a simulated SPI sensor. */
public class SM8YMSpiApiTest extends SpiTestBase {
    private Context mContext;

    /** Small images: SPI replies are pumped one byte per transfer. */
    public SM8YMSpiApiTest() {
        super(64, 80);
    }

    @Override
    protected FingerApi open() {
        mContext = RuntimeEnvironment.getApplication();
        // The factory field is static, so it is set again on every open rather than left to an
        // earlier test.
        FingerApiFactory.mHardwareType = 0;
        mSensor.version = "SM-811-V2.0";
        mSensor.deviceInfo = "SM-811";
        mSensor.model = "SM-811";
        SimSpi.attach(PATH, mSensor);
        // The factory returns a FingerApi; the cast exposes the SPI setters setCom and setSpeed.
        FingerApiSpiWrapper spi = (FingerApiSpiWrapper) FingerApiFactory.getInstance(mContext, FingerApiFactory.SPI);
        spi.create(mContext);
        spi.setCom(PATH);
        spi.setSpeed(8_000_000);
        // The wrapper signals a successful open with 0.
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
        FingerApiJobs.storeCapacityCountsTheEnrolledTemplate(mApi, mSensor, mFinger);
    }

    @Test
    public void featureTypeIsSetAndReadBack() {
        FingerApiJobs.featureTypeIsSetAndReadBack(mApi, mSensor);
    }

    @Test
    public void getImageWithADeviceAesKeyPreviewsAndChecksTheFrame() {
        mSensor.placeFinger(mFinger);
        AESConfig aes = new AESConfig();
        aes.setKey("0123456789abcdef");
        List<MxImage> frames = new ArrayList<>();
        // Asks for device-side AES with a key, NFIQ level 3 and a 2000 ms timeout, and collects
        // every preview frame so the test can count them.
        CaptureConfig config = CaptureConfig.newInstance().setAESStatus(CaptureConfig.AES_DEVICE).setAESConfig(aes)
                .setNfiqLevel(3).setTimeout(2000).setPreviewCallBack((sensor, conf, frame) -> frames.add(frame));

        MxResult<MxImage> image = mApi.getImage(config);
        assertArrayEquals(mFinger, image.getData().data);
        assertEquals(ISOANSI.zzCalcFingerArea(mFinger, mWidth, mHeight), image.getData().tag);
        assertEquals(1, frames.size());
        // With AES on the device, the sensor must be holding a session afterwards.
        assertTrue(mSensor.hasSession());

        // A uniform 0x40 image has no ridges. A capture that sets only a zero timeout must fail on
        // quality with NFIQ_EXCEPTION.
        byte[] flat = new byte[mWidth * mHeight];
        Arrays.fill(flat, (byte) 0x40);
        mSensor.placeFinger(flat);
        assertEquals(MxErrorCode.NFIQ_EXCEPTION.getCode(), mApi.getImage(CaptureConfig.newInstance().setTimeout(0)).getCode());
    }

    @Test
    public void automaticCaptureDetectCaptureAndUpload() {
        mSensor.placeFinger(mFinger);
        // Takes three forms of capture from one placed finger: automatic capture returns the
        // image, captureImages returns only the finger area, and uploadImage fetches the pixels.
        assertArrayEquals(mFinger, mApi.getFinalImageAutomatically(1000).getData().data);
        assertEquals(ISOANSI.zzCalcFingerArea(mFinger, mWidth, mHeight), (int) mApi.captureImages().getData());
        assertArrayEquals(mFinger, mApi.uploadImage().getData().data);
    }

    @Test
    public void enrolledFingerIsVerifiedMatchedAndFound() {
        // A second print, built with index 2, is passed alongside mFinger, which is built with
        // index 1.
        FingerApiJobs.enrolledFingerIsVerifiedMatchedAndFound(mApi, mSensor, mFinger, SimFingers.finger(mWidth, mHeight, 2));
    }

    @Test
    public void deleteAndEraseEmptyTheStore() {
        FingerApiJobs.deleteAndEraseEmptyTheStore(mApi, mSensor, mFinger);
    }

    @Test
    public void featureUploadedFromOneIdDownloadsToAnother() {
        FingerApiJobs.featureUploadAndDownload(mApi, mSensor, mFinger, CaptureConfig.newInstance());
    }

    @Test
    public void filesAreWrittenReadDeletedAndTheFtmRead() throws Exception {
        FingerApiJobs.filesAreWrittenReadDeletedAndTheFtmRead(mApi, mSensor);
    }

    @Test
    public void digestKeysAndSignatures() throws Exception {
        FingerApiJobs.digests(mApi);
        FingerApiJobs.rsaKeysAndSigning(mApi, mSensor, true);
    }

    @Test
    public void deviceInfoIsSignedByTheSensor() throws Exception {
        FingerApiJobs.deviceInfoIsSignedByTheSensor(mApi, mSensor);
    }

    @Test
    public void captureIsCompressedEncryptedAndSignedOnTheSensor() throws Exception {
        FingerApiJobs.captureIsCompressedEncryptedAndSigned(mApi, mSensor, mFinger, mContext);
    }

    @Test
    public void handshakeLicenceAndVersions() {
        FingerApiJobs.handshakeLicenceAndVersions(mApi, mContext, true);
    }

    @Test
    public void firmwareIsUpgradedThroughAnAppBuiltModel() {
        MxSpiDriver driver = new MxSpiDriver();
        driver.setCom(PATH);
        assertTrue(driver.open(0) > 0);
        // Sends a firmware size 100 bytes past 8192, and the job expects the two progress labels
        // 0/2 and 1/2.
        FingerApiJobs.firmwareUpgrade(new SM8YMSpiApi(driver, new MxSpiProtocolImpl(driver)), mSensor, 8192 + 100, "0/2", "1/2");
    }

    @Test
    public void driverReadIntoAnOffsetAfterCloseReturnsTheFailedTransfer() {
        MxSpiDriver driver = new MxSpiDriver();
        driver.setCom(PATH);
        assertTrue(driver.open(0) > 0);
        // The driver is closed first, so the read into offset 2 with length 4 has to report the
        // failure as a negative count.
        driver.close(0);
        assertTrue(driver.read(new byte[8], 2, 4, 0) < 0);
    }

    @Test
    public void versionOutsideThe8YMFamilyIsRefusedWithTheLineClosed() {
        // Closes the device that setUp opened, so the reopen sees the new version.
        mApi.closeDevice();
        mSensor.version = "SM-93M-V1.0";
        assertEquals(MxErrorCode.COMPATIBILITY_ERROR.getCode(), mApi.openDevice());
        // A refused version must leave no open handle on PATH.
        assertEquals(0, SimSpi.openCount(PATH));
    }

    @Test
    public void withNoFingerAutomaticCaptureAndEnrollFail() {
        // With no finger placed, automatic capture and enroll both carry the sensor's no-finger
        // status in sw1.
        assertEquals(SimSensor.ST_NO_FINGER, mApi.getFinalImageAutomatically(1000).getSw1());
        assertEquals(SimSensor.ST_NO_FINGER, mApi.enroll(0, 5, false).getSw1());
    }
}
