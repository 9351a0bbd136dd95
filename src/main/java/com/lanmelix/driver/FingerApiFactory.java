/*
 * Keeps one process-wide FingerApi selected by hardware type: getInstance, under the class lock,
 * swaps in a new USB, UART or SPI wrapper when the type changes, destroying the old sensor before
 * creating the new one, and getFingerApi returns the last one built.
 */
package com.lanmelix.driver;

import android.content.Context;
import android.util.Log;

import com.lanmelix.driver.spi.FingerApiSpiWrapper;
import com.lanmelix.driver.uart.FingerApiUartWrapper;
import com.lanmelix.driver.usb.FingerApiUsbWrapper;

public class FingerApiFactory {
    public static final int VC_VID = 0x0416;
    public static final int VC_PID = 0x5011;
    public static final int MSC_VID = 0x0401;
    public static final int MSC_PID = 0x542B;
    public static final int SM92M_BOOT_VID = 0x203b;
    public static final int SM92M_BOOT_PID = 0x0101;
    public static final int USB = 0xFF01;
    public static final int UART = 0xFF02;
    public static final int SPI = 0xFF03;
    /**
     * Starts at 0, matching none of USB, UART or SPI, so the first such request builds a sensor.
     */
    public static int mHardwareType = 0x0000;
    private static volatile FingerApi sensor;

    private FingerApiFactory() {

    }

    public static FingerApi getInstance(Context context, int hardType) {
        synchronized (FingerApiFactory.class) {
            // A repeated type returns the existing sensor and ignores context; e.g. USB then USB
            // reuses it, while USB then UART destroys and rebuilds.
            if (hardType != mHardwareType) {
                 if (hardType == USB) {
                    if (sensor != null) {
                        sensor.destroy();
                    }
                    sensor = new FingerApiUsbWrapper();
                    sensor.create(context);
                } else if (hardType == UART) {
                     if (sensor != null) {
                         sensor.destroy();
                     }
                     sensor = new FingerApiUartWrapper();
                     sensor.create(context);
                 }  else if (hardType == SPI) {
                     if (sensor != null) {
                         sensor.destroy();
                     }
                     sensor = new FingerApiSpiWrapper();
                     sensor.create(context);
                 }else {
                    // Unknown types return null, leaving the current sensor and type unchanged.
                    return null;
                }
                mHardwareType = hardType;
            }
            return sensor;
        }
    }

    /**
     * Null until getInstance first builds a sensor.
     */
    public static FingerApi getFingerApi() {
        Log.d("FingerApiFactory", "AlgHandshake getFingerApi");
        return sensor;
    }
}
