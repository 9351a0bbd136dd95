package com.lanmelix.driver.usb.vc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanmelix.driver.usb.vc.api.SM93MVcApi;
import com.lanmelix.driver.usb.vc.connector.MxUsbVcDriver;
import com.lanmelix.driver.usb.vc.protocol.MxVcProtocolImpl;
import com.lanmelix.sim.VcUsbPeer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/** Firmware upgrade through an SM93MVcApi that the app builds itself (the wrapper offers none). */
@RunWith(RobolectricTestRunner.class)
public class VcUpgradeTest extends VcTestBase {

    @Test
    public void enterUpgradeAndUpgrade() {
        VcUsbPeer.attach(mContext, mSensor, true);
        MxUsbVcDriver driver = new MxUsbVcDriver(mContext, VcUsbPeer.VID, VcUsbPeer.PID);
        assertTrue(driver.open(0) >= 0);
        SM93MVcApi api = new SM93MVcApi(driver, new MxVcProtocolImpl(driver));
        byte[] firmware = new byte[256 + 20000];
        new Random(1).nextBytes(firmware);
        byte[] header = Arrays.copyOf(firmware, 256);

        assertTrue(api.enterUpgrade(1, header).isSuccess());
        assertEquals(1, mSensor.upgradeType);
        assertArrayEquals(header, mSensor.upgradeHeader);
        List<String> progress = new ArrayList<>();
        assertTrue(api.upgrade(firmware, (index, total) -> progress.add(index + "/" + total)).isSuccess());
        // 20000 bytes go in blocks of 8192, 8192 and 3616.
        assertEquals(Arrays.asList("0/3", "1/3", "2/3"), progress);
        assertArrayEquals(Arrays.copyOfRange(firmware, 256, firmware.length), mSensor.upgradeData.toByteArray());
        assertEquals(0, api.closeDevice());
    }
}
