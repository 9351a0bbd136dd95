/*
 * Runs the FPR220 UART model, opened directly rather than through the factory wrapper, on the
 * shared UartModelTest jobs. It overrides the jobs its variant answers differently: device
 * information without factory info or internal version, a single store capacity, images cut to
 * 46,080 bytes, and the firmware download through boot frames. The constructor passes no version
 * and no model builder, because this class's own open and firmware test replace the ones that
 * would use them.
 */
package com.lanmelix.driver.uart;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanmelix.bean.CaptureConfig;
import com.lanmelix.driver.FingerApi;
import com.lanmelix.driver.uart.api.FPR220UartApi;
import com.lanmelix.sim.SimUart;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * FPR220UartApi, built by the app with its port path and baud rate. Its sensor answers the FPR220
 * variant: one LE16 capacity, a 46,080-byte image, cmd 0x31 with one byte for the baud rate, and
 * 0x88 boot frames for the firmware download.
 */
public class FPR220UartApiTest extends UartModelTest {

    /**
     * The number of image bytes this sensor variant sends.
     */
    private static final int IMAGE_BYTES = 46080;

    public FPR220UartApiTest() {
        super(null, null);
        // Sent as the single byte of the baud-rate command, then read back from the sensor.
        mDeviceBaudRate = 6;
        // Set after super, so they replace the base's 128 x 160; setUp builds mFinger later from
        // these values.
        mSensor.width = 256;
        mSensor.height = 360;
    }

    @Override
    protected FingerApi open() {
        // attachFpr220 gives the sensor the FPR220 reply variant.
        SimUart.attachFpr220(mPath, mSensor);
        FPR220UartApi api = new FPR220UartApi();
        api.setComPath(mPath);
        api.setBaudRate(BAUD);
        assertEquals(0, api.create(mContext));
        assertEquals(0, api.openDevice());
        return api;
    }

    /** The device AES status 2 is left out: this model's protocol has no AES (setAESKey returns null). */
    @Override
    protected CaptureConfig imageConfig() {
        return CaptureConfig.newInstance();
    }

    @Override
    @Test
    public void deviceInformation() {
        assertEquals(mSensor.deviceInfo, mApi.getDeviceInfo().getData());
        // This model returns null for both factory info and internal version.
        assertNull(mApi.getDeviceFactoryInfo());
        assertNull(mApi.getDeviceInternalVersion());
    }

    @Override
    @Test
    public void storeCapacity() {
        // The single capacity comes back both as a string and as a one-element array.
        assertEquals("1000", mApi.getStoreMaxNumber().getData());
        assertArrayEquals(new int[]{1000}, mApi.getStoreMaxNumber(0).getData());
    }

    @Override
    @Test
    public void images() {
        mSensor.placeFinger(mFinger);
        // mFinger has 256 x 360 = 92,160 pixels; copyOf keeps the first 46,080, which is all the
        // sensor sends.
        byte[] sent = Arrays.copyOf(mFinger, IMAGE_BYTES);
        assertArrayEquals(sent, mApi.getFinalImage().getData().data);
        // The code labels the 46,080 bytes 256 x 360 (92,160 pixels), so the area algorithm refuses them.
        assertEquals(-1, mApi.getVideoImage().getCode());
        assertTrue(mApi.detectFinger().getData());
        assertEquals(mArea, (int) mApi.captureImages().getData());
        assertArrayEquals(sent, mApi.uploadImage().getData().data);
        assertArrayEquals(sent, mApi.getFinalImageAutomatically(1000).getData().data);
    }

    @Override
    @Test
    public void firmwareUpgradeThroughAModelTheAppBuilds() {
        FPR220UartApi fpr220 = (FPR220UartApi) mApi;
        assertEquals(0, fpr220.closeDevice());
        // The normal session is closed first so the port can be reopened in upgrade mode.
        assertEquals(0, fpr220.openDeviceForUpgrade());
        // A 600-byte image from a fixed seed, so the bytes are the same on every run.
        byte[] firmware = new byte[600];
        new Random(7).nextBytes(firmware);
        List<String> progress = new ArrayList<>();
        assertTrue(fpr220.enterUpgradeMode().isSuccess());
        assertEquals(mSensor.controllerVersion, fpr220.getControllerVersion().getData());
        assertTrue(fpr220.sendFirmwareSize(firmware.length).isSuccess());
        assertTrue(fpr220.sendFirmware(firmware, (count, total) -> progress.add(count + "/" + total)).isSuccess());
        assertTrue(fpr220.downloadFirmwareOver().isSuccess());
        // 600 bytes take three 256-byte frames (600 / 256, rounded up), so the sensor receives 768
        // bytes, the last 168 set to 0xFF, and progress counts from 1/3 to 3/3.
        byte[] padded = Arrays.copyOf(firmware, 3 * 256);
        Arrays.fill(padded, firmware.length, padded.length, (byte) 0xFF);
        // The sensor records the declared size, not the padded one.
        assertEquals(firmware.length, mSensor.upgradeSize);
        assertArrayEquals(padded, mSensor.upgradeData.toByteArray());
        assertEquals(Arrays.asList("1/3", "2/3", "3/3"), progress);
        assertTrue(mSensor.upgradeDone);
    }
}
