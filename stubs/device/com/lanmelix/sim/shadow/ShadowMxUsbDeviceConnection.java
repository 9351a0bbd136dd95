/*
 * Test stand-in: replaces Robolectric's own UsbDeviceConnection shadow so that bulk and control
 * transfers reach the simulated sensor attached with SimUsb.
 */
package com.lanmelix.sim.shadow;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import com.lanmelix.sim.SimUsb;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(UsbDeviceConnection.class)
public class ShadowMxUsbDeviceConnection {

    private static final int FILE_DESCRIPTOR = 42;

    private SimUsb.Peer mPeer;

    @Implementation
    protected void __constructor__(UsbDevice device) {
        mPeer = SimUsb.peerOf(device);
    }

    /**
     * Always true in this stub, whereas Android's claimInterface can return false when the
     * interface can't be claimed.
     */
    @Implementation
    protected boolean claimInterface(UsbInterface intf, boolean force) {
        return true;
    }

    @Implementation
    protected boolean releaseInterface(UsbInterface intf) {
        return true;
    }

    /**
     * Always a fixed 42 here, whereas Android returns the descriptor of the open connection, or -1
     * once it is closed.
     */
    @Implementation
    protected int getFileDescriptor() {
        return FILE_DESCRIPTOR;
    }

    /**
     * Does nothing here, whereas Android's close releases the connection.
     */
    @Implementation
    protected void close() {
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        if (mPeer == null) {
            return -1;
        }
        if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
            return mPeer.bulkIn(buffer, offset, length, timeout);
        }
        return mPeer.bulkOut(buffer, offset, length, timeout);
    }

    @Implementation
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
        return mPeer == null ? -1 : mPeer.controlTransfer(requestType, request, value, index, buffer, length, timeout);
    }
}
