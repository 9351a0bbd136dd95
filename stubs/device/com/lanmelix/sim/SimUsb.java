/*
 * Test stand-in: attaches simulated USB sensors to Robolectric's UsbManager. Each attached device
 * has interfaces 0 and 1, each with endpoint 0 bulk IN and endpoint 1 bulk OUT, and its bulk and
 * control transfers go to the given peer (see shadow.ShadowMxUsbDeviceConnection).
 */
package com.lanmelix.sim;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

public final class SimUsb {

    /** The sensor side of the bulk endpoints. */
    public interface Peer {
        /** The host wrote data[off, off+len); returns the bytes taken. */
        int bulkOut(byte[] data, int off, int len, int timeout);

        /** The host reads up to len bytes into buf at off; returns the count, -1 on timeout. */
        int bulkIn(byte[] buf, int off, int len, int timeout);

        default int controlTransfer(int requestType, int request, int value, int index, byte[] buf, int len, int timeout) {
            return 0;
        }
    }

    public static final int MAX_PACKET_SIZE = 512;

    private static final Map<String, Peer> PEERS = new HashMap<>();
    private static int sNextAddress = 1;

    private SimUsb() {
    }

    public static UsbDevice attach(Context context, int vid, int pid, Peer peer, boolean permission) {
        String name = "/dev/bus/usb/001/" + String.format("%03d", sNextAddress++);
        Parcelable[] interfaces = new Parcelable[2];
        for (int i = 0; i < interfaces.length; i++) {
            UsbInterface usbInterface = new UsbInterface(i, 0, "sim" + i, UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
            usbInterface.setEndpoints(new Parcelable[]{
                    new UsbEndpoint(0x81 + 2 * i, UsbConstants.USB_ENDPOINT_XFER_BULK, MAX_PACKET_SIZE, 0),
                    new UsbEndpoint(0x01 + 2 * i, UsbConstants.USB_ENDPOINT_XFER_BULK, MAX_PACKET_SIZE, 0)});
            interfaces[i] = usbInterface;
        }
        UsbConfiguration configuration = new UsbConfiguration(1, "sim", 0x80, 50);
        configuration.setInterfaces(interfaces);
        UsbDevice device = new UsbDevice.Builder(name, vid, pid, 0, 0, 0, "sim", "sim sensor", "1.0",
                new UsbConfiguration[]{configuration}, "SIM0001", false, false, false, false, false)
                .build(new IUsbSerialReader.Default());
        PEERS.put(name, peer);
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        shadowOf(usbManager).addOrUpdateUsbDevice(device, permission);
        return device;
    }

    public static Peer peerOf(UsbDevice device) {
        return PEERS.get(device.getDeviceName());
    }
}
