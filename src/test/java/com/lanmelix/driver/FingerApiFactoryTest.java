/*
 * Robolectric tests of FingerApiFactory. USB with no sensor reports NO_DEVICE, and asking for UART
 * after a failed USB open yields a FingerApiUartWrapper. An unknown type returns null without
 * losing the current API, and a missing serial path reports COM_PATH_ERROR.
 */
package com.lanmelix.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.lanmelix.common.MxErrorCode;
import com.lanmelix.driver.uart.FingerApiUartWrapper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FingerApiFactoryTest {

    private Context mContext;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        // mHardwareType is static and survives from one test to the next, so it is reset before
        // each test.
        FingerApiFactory.mHardwareType = 0;
    }

    @Test
    public void usbWithNoSensorAttachedReportsNoDevice() {
        FingerApi api = FingerApiFactory.getInstance(mContext, FingerApiFactory.USB);
        assertEquals(MxErrorCode.NO_DEVICE.getCode(), api.openDevice());
    }

    @Test
    public void switchingTypeAfterAFailedOpenKeepsWorkingAndUnknownTypeKeepsTheSensor() {
        // The open's result is ignored; the call only leaves the factory in the state after a
        // failed USB attempt.
        FingerApiFactory.getInstance(mContext, FingerApiFactory.USB).openDevice();

        FingerApi uart = FingerApiFactory.getInstance(mContext, FingerApiFactory.UART);
        assertTrue(uart instanceof FingerApiUartWrapper);

        assertNull(FingerApiFactory.getInstance(mContext, 0x1234));
        // The rejected type leaves both getFingerApi and a repeated UART request returning the
        // same instance.
        assertSame(uart, FingerApiFactory.getFingerApi());
        assertSame(uart, FingerApiFactory.getInstance(mContext, FingerApiFactory.UART));
    }

    @Test
    public void uartWithAMissingPortPathReportsComPathError() {
        FingerApiUartWrapper uart = (FingerApiUartWrapper) FingerApiFactory.getInstance(mContext, FingerApiFactory.UART);
        // The path must be set before openDevice for it to be tried.
        uart.setComPath("/dev/no-such-serial-port");
        assertEquals(MxErrorCode.COM_PATH_ERROR.getCode(), uart.openDevice());
    }
}
