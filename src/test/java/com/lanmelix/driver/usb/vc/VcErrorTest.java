/*
 * Uses the plain Robolectric runner, so mVersion stays null and setUp opens nothing; each test
 * calls open itself with its own version and permission flag. The permission tests run the open on
 * a separate thread and poll with waitUntilWaiting until that thread blocks. They then either
 * interrupt it or send broadcasts through deliver, which drains the main looper so the driver's
 * receivers run at once.
 */
package com.lanmelix.driver.usb.vc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.lanmelix.common.MxErrorCode;
import com.lanmelix.common.MxResult;
import com.lanmelix.driver.usb.vc.connector.MxUsbVcDriver;
import com.lanmelix.sim.SimSensor;
import com.lanmelix.sim.SimUsb;
import com.lanmelix.sim.VcUsbPeer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Opening without permission (also waiting for it on another thread) or with an unknown version,
 * and a sensor that answers an error.
 */
@RunWith(RobolectricTestRunner.class)
public class VcErrorTest extends VcTestBase {

    @Test
    public void withoutUsbPermissionOpenFails() {
        // With false passed on as the permission flag of the attach, openDevice is expected to
        // give the no-permission code rather than 0.
        assertEquals(MxErrorCode.NO_PERMISSION_CODE, open(SM93, false));
    }

    @Test
    public void anInterruptEndsTheWaitForPermissionAndStaysSet() throws Exception {
        // One-element arrays let the lambda hand its results back; join makes the thread's writes
        // visible to the asserts.
        boolean[] interrupted = {false};
        int[] code = {0};
        Thread app = new Thread(() -> {
            code[0] = open(SM93, false);
            // Read right after open returns, because the test requires the interrupt flag to still
            // be set after the wait ends.
            interrupted[0] = Thread.currentThread().isInterrupted();
        });
        app.start();
        // An interrupt sent before the thread blocks would not test the wait; waitUntilWaiting
        // allows up to about 5 seconds for it to block.
        waitUntilWaiting(app);
        app.interrupt();
        // The join is bounded, so a wait that never ends fails the asserts instead of hanging the
        // test.
        app.join(5000);
        assertEquals(MxErrorCode.NO_PERMISSION_CODE, code[0]);
        assertTrue(interrupted[0]);
    }

    @Test
    public void aDeviceEventWhileAThreadWaitsForPermissionLetsTheGrantThrough() throws Exception {
        // The driver is built directly and opened once with permission, so it already holds the
        // device when the permission is revoked.
        MxUsbVcDriver driver = new MxUsbVcDriver(mContext, VcUsbPeer.VID, VcUsbPeer.PID);
        UsbDevice device = SimUsb.attach(mContext, VcUsbPeer.VID, VcUsbPeer.PID, new VcUsbPeer(mSensor), true);
        UsbManager usbManager = mContext.getSystemService(UsbManager.class);
        // open gives a value above 0 on success, which is also what the check on fd requires at
        // the end.
        assertTrue(driver.open(0) > 0);
        // Unplugged and plugged in again: the driver keeps the device, the permission is gone.
        driver.close(1);
        shadowOf(usbManager).revokePermission(device, mContext.getPackageName());
        int[] fd = {0};
        // This reopen has to block waiting for permission, because the permission was revoked
        // above.
        Thread app = new Thread(() -> fd[0] = driver.open(0));
        app.start();
        waitUntilWaiting(app);
        // Had the attach event blocked this thread, interrupting the waiting thread frees it.
        new Thread(() -> {
            try {
                // Waits up to 5 seconds for app to finish on its own and interrupts it only after
                // that. A deadlock therefore ends as a failed fd check, and an interrupt sent to a
                // finished thread does nothing.
                app.join(5000);
            } catch (InterruptedException ignored) {
            }
            app.interrupt();
        }).start();
        // The order matters: the attach event arrives while app is waiting, then the device is
        // re-added to the shadow UsbManager with permission, then the grant broadcast goes out.
        // The test relies on the driver listening for this action string.
        deliver(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        shadowOf(usbManager).addOrUpdateUsbDevice(device, true);
        deliver(new Intent("com.android.example.USB_PERMISSION").putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        app.join(5000);
        assertTrue(fd[0] > 0);
    }

    @Test
    public void aVersionOfNoModelIsNotCompatible() {
        // A version string that matches no model makes openDevice return the compatibility code.
        // After that, getDeviceInfo gives null instead of a failed result.
        assertEquals(MxErrorCode.COMPATIBILITY_ERROR.getCode(), open("SM-70-V1.0", true));
        assertNull(mApi.getDeviceInfo());
    }

    @Test
    public void anErrorStatusFailsTheCall() {
        assertEquals(0, open(SM93, true));
        // Set only after a successful open, so the open itself is unaffected and every later
        // command is answered with this status.
        mSensor.errorStatus = SimSensor.ST_BAD_PARAM;
        MxResult<String> info = mApi.getDeviceInfo();
        assertEquals(MxErrorCode.INSTRUCTION_EXECUTION_EXCEPTION.getCode(), info.getCode());
        // The status byte from the sensor is passed through as sw1, while the code is the general
        // execution error.
        assertEquals(SimSensor.ST_BAD_PARAM, info.getSw1());
    }

    /**
     * Polls every 10 ms, at most 500 times (about 5 s), until the thread is WAITING. On timeout it
     * returns without an error and leaves the caller's asserts to fail.
     */
    private static void waitUntilWaiting(Thread thread) throws InterruptedException {
        for (int i = 0; i < 500 && thread.getState() != Thread.State.WAITING; i++) {
            Thread.sleep(10);
        }
    }

    private void deliver(Intent intent) {
        // Under Robolectric, sendBroadcast only queues the intent; idling the main looper runs the
        // receivers before deliver returns.
        mContext.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
