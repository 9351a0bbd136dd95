/*
 * Runs the shared UART jobs on the 8YM model with an SM-811 version, turning off the lamp and
 * key-pair export checks this model lacks. It also checks that the FPR-220K3-VCOM version opens
 * this model.
 */
package com.lanmelix.driver.uart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.lanmelix.driver.uart.api.SM8YMUartApi;

import org.junit.Test;

public class SM8YMUartApiTest extends UartModelTest {

    public SM8YMUartApiTest() {
        super("SM-811-V1.0", SM8YMUartApi::new);
        mOffersLamp = false;
        mExportsKeyPair = false;
    }

    @Test
    public void theFpr220VcomVersionAlsoOpensThe8ymModel() {
        assertEquals(0, mApi.closeDevice());
        mSensor.version = "FPR-220K3-VCOM";
        assertEquals(0, mApi.openDevice());
        assertEquals("FPR-220K3-VCOM", mApi.getDeviceInternalVersion().getData());
        assertNull(mApi.lamp(0, 1));
    }
}
