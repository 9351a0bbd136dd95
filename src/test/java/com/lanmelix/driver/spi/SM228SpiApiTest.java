/*
 * Runs the SM228 SPI model on a simulated sensor whose traffic passes through Sm228Codec, with the
 * model built the way an app builds it, from a driver and a protocol. SpiTestBase calls open
 * before each test to attach the codec at PATH and open the model, so every test starts on a live
 * device and a fresh sensor. The tests here cover the quality and liveness checks of getImage, the
 * refused LFD licence, a raw protocol read and a corrupted image chunk.
 */
package com.lanmelix.driver.spi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanmelix.bean.CaptureConfig;
import com.lanmelix.common.MxErrorCode;
import com.lanmelix.common.MxImage;
import com.lanmelix.driver.FingerApi;
import com.lanmelix.driver.spi.api.SM228SpiApi;
import com.lanmelix.driver.spi.connector.MxSpiDriver;
import com.lanmelix.driver.spi.protocol.sm228.MxSpiProtocolImplSM228;
import com.lanmelix.sim.SimSpi;
import com.lanmelix.sim.Sm228Codec;
import com.neutral.fingerprint.ISOANSI;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.zz.jni.LFDResidualApi;

/** SM228SpiApi built by the app from MxSpiDriver and MxSpiProtocolImplSM228, on a simulated SM228 sensor. */
public class SM228SpiApiTest extends SpiTestBase {
    /**
     * Kept in a field so a test can change the codec's replies after the device is open.
     */
    private Sm228Codec mCodec;

    public SM228SpiApiTest() {
        super(208, 288);
    }

    @Override
    protected FingerApi open() {
        mSensor.deviceInfo = "SM228-V1.0";
        mCodec = new Sm228Codec(mSensor);
        SimSpi.attach(PATH, mCodec);
        MxSpiDriver driver = new MxSpiDriver();
        SM228SpiApi api = new SM228SpiApi(driver, new MxSpiProtocolImplSM228(driver));
        api.setComAndSpeed(PATH, 8_000_000);
        // Unlike the factory's SPI wrapper, which reports 0, this model's openDevice signals
        // success with a positive value.
        assertTrue(api.openDevice() > 0);
        return api;
    }

    @Test
    public void getImageChecksAreaQualityAndLiveness() {
        mSensor.placeFinger(mFinger);
        MxImage image = mApi.getImage(CaptureConfig.newInstance().setNfiqLevel(3).setLfdLevel(2).setTimeout(2000)).getData();
        assertArrayEquals(mFinger, image.data);
        assertEquals(ISOANSI.zzCalcFingerArea(mFinger, mWidth, mHeight), image.tag);

        byte[] faint = mFinger.clone();
        // Squeezes every pixel from 0..255 into 60..123, so 0 becomes 60 and 255 becomes 123. The
        // result is a low-contrast copy that must fail liveness level 2 while the NFIQ check is
        // off.
        for (int i = 0; i < faint.length; i++) {
            faint[i] = (byte) (60 + (faint[i] & 0xFF) / 4);
        }
        mSensor.placeFinger(faint);
        assertEquals(MxErrorCode.LFD_EXCEPTION.getCode(),
                mApi.getImage(CaptureConfig.newInstance().setNfiqLevel(0).setLfdLevel(2).setTimeout(0)).getCode());
    }

    /** The handshake and the RFD version are not offered by this model (null); the LFD licence is refused. */
    @Test
    public void lfdResidualAuthorisationIsRefusedAndFreed() {
        // Passes the application context; the model answers with the not-authorised code, yet
        // freeing afterwards still succeeds.
        assertEquals(LFDResidualApi.ERROR_NOT_AUTHORISED, mApi.authLFDResidualAlg(RuntimeEnvironment.getApplication()).getCode());
        assertTrue(mApi.freeLFDResidualAlg().isSuccess());
    }

    @Test
    public void protocolBuiltByTheAppReadsTheSensorsImage() {
        mSensor.placeFinger(mFinger);
        MxSpiDriver driver = new MxSpiDriver();
        driver.setCom(PATH);
        assertTrue(driver.open(0) > 0);
        // Reads the image through the protocol alone, with no model class, on a driver opened
        // straight on PATH.
        assertArrayEquals(mFinger, new MxSpiProtocolImplSM228(driver).getFinalImage().getData().data);
    }

    @Test
    public void imageChunkWithAWrongSumFailsTheRead() {
        mSensor.placeFinger(mFinger);
        // Makes the codec spoil the sum of image chunk 3, so the whole final image read fails
        // instead of returning part of the pixels.
        mCodec.garbledChunk = 3;
        assertEquals(MxErrorCode.FAILED_TO_READ_DATA.getCode(), mApi.getFinalImage().getCode());
    }
}
