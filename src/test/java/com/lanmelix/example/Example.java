/*
 * Reads the PGM files first, so the sensor's width and height are set before any transport is
 * attached. The probe is loaded up front but placed only after the enroll. The single FingerApi
 * that attach returns then runs create, open, info, image, enroll, verify, search and close in
 * that fixed order. print shows each result, failed or not, so a failure appears in the output
 * instead of stopping the run.
 */
package com.lanmelix.example;

import android.content.Context;

import com.lanmelix.common.MxImage;
import com.lanmelix.common.MxResult;
import com.lanmelix.driver.FingerApi;
import com.lanmelix.driver.FingerApiFactory;
import com.lanmelix.driver.uart.FingerApiUartWrapper;
import com.lanmelix.sim.MscUsbPeer;
import com.lanmelix.sim.SimSensor;
import com.lanmelix.sim.SimSpi;
import com.lanmelix.sim.SimUart;
import com.lanmelix.sim.VcUsbPeer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

/**
 * The start: plays an app's part against a simulated sensor and prints each result. Its name keeps
 * it out of the default test run; the README gives the command. System properties:
 * example.transport (default usb), example.version (the version string the sensor reports),
 * example.finger (a binary PGM file, placed for the image and the enroll) and example.probe (placed
 * for verify and search; default the same file).
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    private final Context mContext = RuntimeEnvironment.getApplication();

    @Test
    public void run() throws IOException {
        String fingerFile = System.getProperty("example.finger", "src/test/resources/fingers/finger1.pgm");
        SimSensor sensor = new SimSensor();
        // If the property is unset, the sensor keeps its own default version.
        sensor.version = System.getProperty("example.version", sensor.version);
        byte[] finger = readPgm(fingerFile, sensor);
        // readPgm also sets the sensor's size, and this call comes last, so the sensor ends up
        // with the probe file's width and height.
        byte[] probe = readPgm(System.getProperty("example.probe", fingerFile), sensor);
        sensor.placeFinger(finger);

        // Reset because the factory keeps this field static.
        FingerApiFactory.mHardwareType = 0;
        FingerApi api = attach(System.getProperty("example.transport", "usb"), sensor);
        print("getInstance", api.getClass().getSimpleName());
        print("create", api.create(mContext));
        print("openDevice", api.openDevice());
        print("getDeviceInfo", api.getDeviceInfo());
        print("getImage", api.getImage());
        // The first image is enrolled under id 2; the probe is placed only after that, so verify
        // and search compare it with this template.
        print("enroll", api.enroll(0, 2, false));
        sensor.placeFinger(probe);
        print("verify", api.verify(0, 2));
        print("search", api.search(0, 100));
        print("closeDevice", api.closeDevice());
    }

    /** Attaches the sensor on the transport and returns the app's FingerApi for it (one case a transport). */
    private FingerApi attach(String transport, SimSensor sensor) throws IOException {
        switch (transport) {
            case "usb":
                // true grants USB permission at attach time, so openDevice does not have to wait
                // for it.
                VcUsbPeer.attach(mContext, sensor, true);
                return FingerApiFactory.getInstance(mContext, FingerApiFactory.USB);
            case "msc": // a mass-storage sensor (USB 0x0401/0x542B); its DPI record keeps the file's image size
                sensor.dpi = new int[]{sensor.width, sensor.height, 0, 0, 0};
                MscUsbPeer.attach(mContext, sensor, false);
                return FingerApiFactory.getInstance(mContext, FingerApiFactory.USB);
            case "spi": // at the SPI wrapper's default port; SPI has only the 8YM line
                // When example.version is unset, this overrides the sensor's default with the
                // SM-811 string.
                sensor.version = System.getProperty("example.version", "SM-811-V1.0");
                SimSpi.attach("/dev/spidev0.0", sensor);
                return FingerApiFactory.getInstance(mContext, FingerApiFactory.SPI);
            case "uart": { // on a serial path the example creates: it must exist and be read-write
                // A temporary file serves as the serial path. SimUart is attached to the same path
                // that setComPath gives the wrapper, and deleteOnExit removes the file when the
                // JVM ends.
                File tty = File.createTempFile("ttyS", null);
                tty.deleteOnExit();
                SimUart.attach(tty.getPath(), sensor);
                FingerApiUartWrapper uart = (FingerApiUartWrapper) FingerApiFactory.getInstance(mContext, FingerApiFactory.UART);
                uart.setComPath(tty.getPath());
                return uart;
            }
            default:
                // An unknown transport name fails before any api call is made.
                throw new IllegalArgumentException("unknown example.transport: " + transport);
        }
    }

    /** The pixels of a binary PGM ("P5", 8-bit) file; sets the sensor's image size to the file's. */
    private static byte[] readPgm(String file, SimSensor sensor) throws IOException {
        byte[] b = Files.readAllBytes(Paths.get(file));
        // Splits at most the first 64 bytes on whitespace into five pieces: magic, width, height,
        // maxval and the rest. The header must therefore fit in those bytes as four plain fields.
        String[] header = new String(b, 0, Math.min(b.length, 64), StandardCharsets.US_ASCII).split("\\s+", 5);
        if (!header[0].equals("P5") || !header[3].equals("255")) {
            throw new IOException(file + " is not an 8-bit binary PGM file");
        }
        sensor.width = Integer.parseInt(header[1]);
        sensor.height = Integer.parseInt(header[2]);
        // The pixels start after the four fields joined by single spaces, plus one separator. For
        // example, "P5 256 360 255" is 14 characters, so the pixels start at 15; this assumes one
        // whitespace byte between fields.
        int start = String.join(" ", Arrays.copyOf(header, 4)).length() + 1;
        // If the file is shorter than width times height, copyOfRange pads the end with zeros.
        return Arrays.copyOfRange(b, start, start + sensor.width * sensor.height);
    }

    private static void print(String step, Object result) {
        // Only MxResult values are reformatted; any other result prints through its toString.
        if (result instanceof MxResult) {
            MxResult<?> r = (MxResult<?>) result;
            Object data = r.getData();
            if (data instanceof MxImage) {
                MxImage image = (MxImage) data;
                // An image is summed up by its size and tag instead of its pixels.
                data = image.width + "x" + image.height + " image, finger area " + image.tag;
            }
            // Success prints "ok" and the data; failure prints the code and message in front of
            // any data.
            result = (r.isSuccess() ? "ok " : "failed " + r.getCode() + " " + r.getMsg() + " ") + (data == null ? "" : data);
        }
        System.out.println(step + ": " + result);
    }
}
