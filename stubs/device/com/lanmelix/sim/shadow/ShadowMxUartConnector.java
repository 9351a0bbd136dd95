/*
 * Test stand-in for libLibUartConnector (a native library that can't be had here) and the serial
 * sensor behind it: the connector's natives run on the ports of SimUart, where a test attaches a
 * simulated sensor to a path.
 */
package com.lanmelix.sim.shadow;

import com.lanmelix.driver.uart.connector.MxUartConnector;
import com.lanmelix.sim.SimUart;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MxUartConnector.class)
public class ShadowMxUartConnector {

    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected static int open(String devicePath, int baudRate) {
        return SimUart.open(devicePath, baudRate);
    }

    @Implementation
    protected static int nativeSend(long port, byte[] msg) {
        return SimUart.send(port, msg);
    }

    @Implementation
    protected static int receive(long port, byte[] msg) {
        return SimUart.receive(port, msg);
    }

    /** 0 when a reply is ready to be received. */
    @Implementation
    protected static int waitData(long port, int timeout) {
        return SimUart.waitData(port);
    }

    @Implementation
    protected static int close(long port) {
        return SimUart.close(port);
    }

    @Implementation
    protected static String version() {
        return "LibUartConnector stand-in 1.0";
    }

    @Implementation
    protected static int clear(long port) {
        return SimUart.clear(port);
    }

    @Implementation
    protected static String errorInfo(int errorCode) {
        return SimUart.errorInfo(errorCode);
    }
}
