/*
 * Runs once, not once per model: the plain runner leaves mVersion null, so setUp opens nothing.
 * The test attaches the sensor, opens an MxUsbVcDriver itself and hands an SM93MVcApi built on
 * that driver to the shared upgrade job.
 */
package com.lanmelix.driver.usb.vc;

import static org.junit.Assert.assertTrue;

import com.lanmelix.driver.FingerApiJobs;
import com.lanmelix.driver.usb.vc.api.SM93MVcApi;
import com.lanmelix.driver.usb.vc.connector.MxUsbVcDriver;
import com.lanmelix.driver.usb.vc.protocol.MxVcProtocolImpl;
import com.lanmelix.sim.VcUsbPeer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Firmware upgrade through an SM93MVcApi that the app builds itself (the wrapper offers none). */
@RunWith(RobolectricTestRunner.class)
public class VcUpgradeTest extends VcTestBase {

    @Test
    public void enterUpgradeAndUpgrade() {
        VcUsbPeer.attach(mContext, mSensor, true);
        MxUsbVcDriver driver = new MxUsbVcDriver(mContext, VcUsbPeer.VID, VcUsbPeer.PID);
        // Here any result of 0 or more counts as open, whereas VcErrorTest requires a value above
        // 0.
        assertTrue(driver.open(0) >= 0);
        // 20000 bytes go in blocks of 8192, 8192 and 3616.
        FingerApiJobs.firmwareUpgrade(new SM93MVcApi(driver, new MxVcProtocolImpl(driver)), mSensor, 20000, "0/3", "1/3", "2/3");
    }
}
