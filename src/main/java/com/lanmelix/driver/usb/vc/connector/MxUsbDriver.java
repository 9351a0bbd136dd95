/*
 * Finds and opens a USB device matching one of several vendor/product pairs, asks for user
 * permission when needed, and claims one interface whose first two endpoints carry bulk reads and
 * writes. open tries the pairs in order and returns the connection's file descriptor or an error
 * code. A broadcast receiver, registered before any permission request, wakes the thread waiting
 * on that request. It also drops the connection when the device is detached and reopens it when a
 * matching device is attached. open, close, read and write synchronize on the driver, so they
 * never overlap; subclasses choose the interface through getUsbInterfaceIndex.
 */
package com.lanmelix.driver.usb.vc.connector;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Looper;

import com.lanmelix.common.LogUtils;
import com.lanmelix.common.MxErrorCode;

import java.util.HashMap;

public class MxUsbDriver implements MxFingerDriver {

    private static final String TAG = "MxUsbDriver";
    private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
    /** Set by the receiver when a permission result arrives; guarded by the driver lock. */
    private boolean permissionAnswered;
    protected UsbDevice usbDevice;
    protected UsbInterface usbInterface;
    protected UsbDeviceConnection usbConnection;
    protected Context context;
    protected UsbEndpoint inEndPoint;
    protected UsbEndpoint outEndPoint;
    /**
     * True while mUsbReceiver is registered, so it is registered at most once.
     */
    private volatile boolean reged = false;
    private VidPid[] vidPids;
    public MxUsbDriver(Context context, int vid, int pid) {
        this(context, new VidPid(vid, pid));
    }

    public MxUsbDriver(Context context, VidPid... vidPidIds) {
        this.context = context;
        this.vidPids = vidPidIds;
        // The check runs after the assignment, but a null array still makes construction throw, so
        // vidPids is never null afterwards.
        if (vidPidIds == null) {
            throw new NullPointerException("please provide pid and vid !");
        }
    }

    @Override
    public synchronized int open(int retry) {
        if (context == null) {
            throw new NullPointerException("context is null !");
        }
        if (isOpen()) {
            return usbConnection.getFileDescriptor();
        }
        // The receiver must be registered before requestPermission, or the answer that ends the
        // wait could be missed.
        regUsbMonitor();
        for (VidPid vidPid : vidPids) {
            int result = open(vidPid.vid, vidPid.pid);
            // Only NO_DEVICE_CODE moves on to the next pair; a missing permission or a failed
            // openDevice ends the search. Example: with pairs A and B, A present but refused, the
            // result is NO_PERMISSION_CODE and B is never tried.
            if (result != MxErrorCode.NO_DEVICE_CODE){
                return result;
            }
        }
        return MxErrorCode.NO_DEVICE_CODE;
    }

    @Override
    public synchronized int close(int flag) {
        LogUtils.v(TAG, "close flag[%s]", flag);
        // Flag 0 forgets the device and unregisters the receiver, so nothing reopens it. Any other
        // flag, such as 1 from the detach path, keeps usbDevice for a reopen on attach.
        if (flag == 0) {
            usbDevice = null;
            unRegUsbMonitor();
        }
        if (usbConnection != null) {
            usbConnection.releaseInterface(usbInterface);
            usbConnection.close();
            usbConnection = null;
        }
        return 0;
    }

    @Override
    public boolean isOpen() {
        return usbConnection != null;
    }

    @Override
    public synchronized int write(byte[] bytes, int off, int length, long timeout) {
        if (!isOpen()) return -1;
        LogUtils.v(TAG, "write 2");
        return usbConnection.bulkTransfer(outEndPoint, bytes, off, length, (int) timeout);
    }

    @Override
    public synchronized int read(byte[] bytes, int offset, int length, long timeout) {
        if (!isOpen()) return -1;
        LogUtils.v(TAG, "read 2");
        return usbConnection.bulkTransfer(inEndPoint, bytes, offset, length, (int) timeout);
    }

    private synchronized int open(int vid, int pid) {
        LogUtils.v(TAG, "open vid 1 [0x%s],pid[0x%s]", Integer.toHexString(vid), Integer.toHexString(pid));
        LogUtils.v(TAG, "open vid 2 [%d],pid[%d]", vid, pid);
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        for (UsbDevice device : deviceList.values()) {
            if (vid == device.getVendorId() && pid == device.getProductId()) {
                if (!usbManager.hasPermission(device)) {
                    PendingIntent pendingIntent;
                    // From API 31 a PendingIntent must state its mutability, so the flag follows
                    // the SDK level.
                    if (Build.VERSION.SDK_INT>=31){
                        pendingIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION),PendingIntent.FLAG_IMMUTABLE);
                    }else {
                        pendingIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION),PendingIntent.FLAG_MUTABLE);
                    }
                    permissionAnswered = false;
                    usbManager.requestPermission(device, pendingIntent);
                    LogUtils.v(TAG, "wait permission");
                    // The main thread does not wait, since blocking it would also block the
                    // receiver that ends the wait. hasPermission below is checked at once, so
                    // without an earlier grant the call returns NO_PERMISSION_CODE.
                    if (!isMainThread()) {
                        synchronized (this) {
                            try {
                                // The wait has no timeout. Any permission broadcast, granted or
                                // denied, ends it. Waiting releases the driver lock, so the
                                // receiver can run meanwhile.
                                while (!permissionAnswered) {
                                    wait();
                                }
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                                Thread.currentThread().interrupt();
                            }
                        }
                    }
                    if (!usbManager.hasPermission(device)) {
                        return MxErrorCode.NO_PERMISSION_CODE;
                    }
                }

                usbDevice = device;
                // Endpoint 0 is taken as IN and 1 as OUT by their order alone, so the claimed
                // interface must list them that way.
                usbInterface = usbDevice.getInterface(getUsbInterfaceIndex());
                inEndPoint = usbInterface.getEndpoint(0);
                outEndPoint = usbInterface.getEndpoint(1);
                usbConnection = usbManager.openDevice(usbDevice);
                // On this failure usbDevice, usbInterface and the endpoints stay set to the found
                // device.
                if (usbConnection == null) {
                    return -1;
                }
                // force true detaches any kernel driver bound to the interface; the claim's result
                // is not checked.
                usbConnection.claimInterface(usbInterface, true);
                int fd = usbConnection.getFileDescriptor();
                LogUtils.v(TAG, "open vid 3 [0x%x],pid[0x%x] success , fd = %d", device.getVendorId(), device.getProductId(), fd);
                return fd;
            }
        }
        return MxErrorCode.NO_DEVICE_CODE;
    }

    /**
     * Interface to claim; this class and MxUsbScsiDriver use 0, MxUsbVcDriver uses 1.
     */
    protected int getUsbInterfaceIndex() {
        return 0;
    }

    /**
     * -1 until an open sets the endpoints; close leaves them set.
     */
    public final int getMaxReadPackageSize() {
        return inEndPoint == null ? -1 : inEndPoint.getMaxPacketSize();
    }

    public final int getMaxWritePackageSize() {
        return outEndPoint == null ? -1 : outEndPoint.getMaxPacketSize();
    }
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        unRegUsbMonitor();
    }

    public static class VidPid {
        int pid;
        int vid;

        public VidPid(int vid, int pid) {
            this.pid = pid;
            this.vid = vid;
        }
    }



    /**
     * 动态注册广播，监听指纹设备的连接情况，在权限到来的时候唤醒线程
     */
    private void regUsbMonitor() {
        if (null == context) {
            return;
        }
        if (reged) {
            return;
        }
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        context.registerReceiver(mUsbReceiver, filter);
        reged = true;
    }

    /**
     * 反注册广播
     */
    private void unRegUsbMonitor() {
        if (null == context) {
            return;
        }
        if (!reged) {
            return;
        }
        context.unregisterReceiver(mUsbReceiver);
        reged = false;
    }


    /**
     * 判断是否为主线程
     */
    private boolean isMainThread() {
        Looper mainLooper = Looper.getMainLooper();
        Looper myLooper = Looper.myLooper();
        return mainLooper == myLooper;
    }

    /**
     * Permission results wake a thread waiting in open. Detaching the open device drops the
     * connection but keeps usbDevice. Attaching a device with the same VID/PID reopens it while no
     * connection is open.
     */
    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            LogUtils.v(TAG, "mUsbReceiver action : %s", action);
            if (ACTION_USB_PERMISSION.equals(action)) {
                synchronized (this) {
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    int vid = 0xff;
                    int pid = 0xff;
                    if (device != null) {
                        vid = device.getVendorId();
                        pid = device.getProductId();
                    }
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        LogUtils.v(TAG, "Permission granted : vid[0x%x], pid[0x%x] ", vid, pid);
                    } else {
                        LogUtils.v(TAG, "Permission denied : vid[0x%x], pid[0x%x]", vid, pid);
                    }
                    // Any permission answer, granted or denied and for any device, wakes the
                    // waiters; open then decides by hasPermission.
                    synchronized (MxUsbDriver.this) {
                        permissionAnswered = true;
                        MxUsbDriver.this.notifyAll();
                    }
                }
            }
            if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                // Only the device this driver found is matched, by UsbDevice.equals.
                if (device != null && device.equals(usbDevice)) {
                    LogUtils.v(TAG, "Device detached: vid[0x%x],pid[0x%x] \r\n Connection close .", device.getVendorId(), device.getProductId());
                    close(1);
                }
            } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                // Reopens only when a device was found before, no connection is open, and the new
                // one has the same ids.
                if (device != null&&usbDevice!=null&&!isOpen()) {
                    if (device.getVendorId() ==usbDevice.getVendorId() &&
                            device.getProductId() == usbDevice.getProductId()) {
                        LogUtils.v(TAG, "Device attached: vid[0x%x],pid[0x%x] \r\n Connection open .", device.getVendorId(), device.getProductId());
                        // Registered without a handler, the receiver runs on the main thread, so
                        // this open never waits for permission; its result is dropped.
                        MxUsbDriver.this.open(device.getVendorId(), device.getProductId());
                    }
                }
            }
        }
    };

}
