/*
 * Runs a VC sensor whose version string marks it as L1. Every image job must be refused, while
 * captureExtractSignEncrypt works and can be cancelled. The cancel test runs a second thread that
 * waits until the peer reports a capture waiting for a finger. It then calls cancelCapture while
 * the test thread is blocked in the capture.
 */
package com.lanmelix.driver.usb.vc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanmelix.bean.CaptureConfig;
import com.lanmelix.bean.PidOptions;
import com.lanmelix.bean.RdsInfo;
import com.lanmelix.common.MxErrorCode;
import com.lanmelix.driver.usb.vc.connector.MxUsbVcDriver;
import com.lanmelix.driver.usb.vc.protocol.MxVcProtocolImpl;
import com.lanmelix.sim.VcUsbPeer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

/** An SM-92 L1 sensor: no image jobs, and the L1 capture with its cancel. */
@RunWith(RobolectricTestRunner.class)
public class Vc92L1Test extends VcTestBase {

    {
        // Set in the initializer so the version is in place before setup opens the sensor.
        mVersion = "SM-92-L1-V3";
    }

    private static PidOptions pidOptions() {
        PidOptions options = new PidOptions();
        options.setfCount(1);
        // One finger and a timeout of 10000, shared by both capture tests.
        options.setTimeout(10000);
        return options;
    }

    @Test
    public void refusesImages() {
        place(FINGER_A);
        int notSupported = MxErrorCode.NOT_SUPPORTED_THIS_FUNCTION.getCode();
        assertEquals(notSupported, mApi.getFinalImage().getCode());
        assertEquals(notSupported, mApi.getVideoImage().getCode());
        assertEquals(notSupported, mApi.getImage(CaptureConfig.newInstance()).getCode());
        assertEquals(notSupported, mApi.getFinalImageAutomatically(500).getCode());
        assertEquals(notSupported, mApi.captureImages().getCode());
        // Each image entry point returns NOT_SUPPORTED_THIS_FUNCTION even with a finger placed.
        assertEquals(notSupported, mApi.uploadImage().getCode());
    }

    @Test
    public void captureExtractSignEncrypt() {
        place(FINGER_A);
        byte[] pidData = mApi.captureExtractSignEncrypt(pidOptions(), new RdsInfo()).getData();
        // The reply is text that starts with the PidData element.
        assertTrue(new String(pidData, StandardCharsets.UTF_8).startsWith("<PidData>"));
    }

    @Test
    public void cancelWithNoCaptureWaitingSucceeds() {
        place(FINGER_A);
        MxUsbVcDriver driver = new MxUsbVcDriver(mContext, VcUsbPeer.VID, VcUsbPeer.PID);
        // A separate driver and protocol on the same peer send the cancel when no capture is
        // running.
        driver.open(0);
        assertTrue(new MxVcProtocolImpl(driver).cancelCapture().isSuccess());
    }

    @Test
    public void cancelCaptureStopsACaptureWaitingForAFinger() throws Exception {
        Thread app = new Thread(() -> {
            // Polls up to 500 times, 10 ms apart, until the peer shows a capture waiting, and then
            // cancels either way.
            for (int i = 0; i < 500 && !mPeer.isWaitingForFinger(); i++) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    // An interrupt ends the thread without sending a cancel.
                    return;
                }
            }
            mApi.cancelCapture();
        });
        app.start();
        // The test thread blocks in the capture until the other thread's cancel ends it with
        // CANCEL_CAPTURE_ERROR.
        assertEquals(MxErrorCode.CANCEL_CAPTURE_ERROR.getCode(),
                mApi.captureExtractSignEncrypt(pidOptions(), new RdsInfo()).getCode());
        app.join();
        // Once cancelled, the peer no longer waits for a finger.
        assertFalse(mPeer.isWaitingForFinger());
    }
}
