/*
 * Runs SCSI commands over USB mass-storage Bulk-Only Transport on interface 0. execScsiCommand
 * sends a 31-byte command wrapper through sendCbw, moves the data phase in or out, then reads the
 * 13-byte status wrapper through receiveCsw. It returns a byte count or a negative code. sendCbw
 * and receiveCsw recover from transport failures with reset and clearHalt. onlyWrite and onlyRead
 * skip the wrappers and move raw bytes through the parent's write and read under one time budget.
 */
package com.lanmelix.driver.usb.msc.connector;

import android.content.Context;

import com.lanmelix.common.LogUtils;
import com.lanmelix.driver.usb.vc.connector.MxUsbDriver;
import com.lanmelix.utils.HexStringUtils;

public class MxUsbScsiDriver extends MxUsbDriver {
    private static final String TAG = "MxUsbScsiDriver";
    private static final String CBW_HEAD = "USBC";
    private static final String CSW_HEAD = "USBS";
    private static final int MSC_MAX_TRANSFER = 16384;
    public static final int CODE_ERROR_CONNECTION = -1;
    public static final int CODE_ERROR_CSW = -2;
    public static final int CODE_ERROR_SCSI_FAIL = -3;
    public static final int CODE_ERROR_SCSI_ERROR = -4;

    public MxUsbScsiDriver(Context context, VidPid... vidPidIds) {
        super(context, vidPidIds);
    }

    public MxUsbScsiDriver(Context context, int vid, int pid) {
        super(context, vid, pid);
    }

    @Override
    protected int getUsbInterfaceIndex() {
        return 0;
    }

    /**
     * Preconditions: cmdLength is 0 to 16, since the command block fills cbw[15..30], and
     * dataBuffer holds offset plus dataLength bytes. direction 0 sends data; any other value reads
     * it.
     */
    public final synchronized int execScsiCommand(byte[] cmdBuffer, int cmdLength, int direction, byte[] dataBuffer,
                                            int offset, int dataLength, int timeout) {
        if (!isOpen()) {
            return CODE_ERROR_CONNECTION;
        }
        int result = 0;
        //cmd head
        result = sendCbw(cmdBuffer, (byte) cmdLength, (byte) direction, dataLength);
        if (result != 0) return result;
        int transLength = 0;
        if (dataLength != 0) {
            //read
            if (direction != 0) {
                long transferEnd;
                int remainingTime = timeout;
                // remainingTime is a total time budget, but each transfer still gets the full
                // timeout, so the loop can run past the budget by up to one transfer.
                while (transLength < dataLength && remainingTime > 0) {
                    // Example: dataLength 40000 reads 16384, 16384 and 7232 bytes, each placed at
                    // offset plus the bytes read so far.
                    int nowLength = Math.min(dataLength - transLength, MSC_MAX_TRANSFER);
                    long transferStart = System.currentTimeMillis();
                    int transferred = usbConnection.bulkTransfer(inEndPoint, dataBuffer, offset + transLength, nowLength, timeout);
                    if (transferred < 0) {
                        // The CSW is still read after a failed transfer, and transLength keeps the
                        // bytes received before it.
                        break;
                    }
                    transLength += transferred;
                    transferEnd = System.currentTimeMillis();
                    remainingTime -= (int) (transferEnd - transferStart);
                }
                if (transLength < 0) {
                    clearHalt(inEndPoint.getAddress());
                }
                LogUtils.v(TAG, "receivedData , data [%s] ", HexStringUtils.bytesToHexString(dataBuffer));
            } else {//write
                LogUtils.v(TAG, "sendData , data [%s] ", HexStringUtils.bytesToHexString(dataBuffer));
                transLength = usbConnection.bulkTransfer(outEndPoint, dataBuffer, offset, dataLength, timeout);
                if (transLength != dataLength) {
                    clearHalt(outEndPoint.getAddress());
                }
            }
        }
        result = receiveCsw();
        return result == 0 ? transLength : result;
    }

    /**
     * Wrapper layout: signature in bytes 0-3, tag 4-7 and LUN 13 left zero, data length 8-11,
     * flags 12 (0x80, written as -128, for device-to-host), command length 14, command block from
     * 15.
     */
    protected int sendCbw(byte[] cbCmd, byte cbLength, byte direction, int dataLength) {
        byte[] cbw = new byte[31];
        System.arraycopy(CBW_HEAD.getBytes(), 0, cbw, 0, 4);
        // The little-endian 32-bit data length. For example, 512 gives cbw[8]=0x00 and cbw[9]=0x02.
        cbw[8] = (byte) dataLength;
        cbw[9] = (byte) (dataLength / 256);
        cbw[10] = (byte) (dataLength >> 16);
        cbw[11] = (byte) (dataLength >> 24);
        if (direction == 0) {
            cbw[12] = 0;
        } else {
            cbw[12] = -128;
        }
        cbw[14] = cbLength;
        System.arraycopy(cbCmd, 0, cbw, 15, cbLength);
        LogUtils.v(TAG, "sendCbw , cbw [%s] ", HexStringUtils.bytesToHexString(cbw));
        int result = usbConnection.bulkTransfer(outEndPoint, cbw, 31, 300);
        if (result != 31) {
            // Any count other than 31 runs Bulk-Only reset recovery: the class reset, then a halt
            // clear on each endpoint.
            reset();
            clearHalt(outEndPoint.getAddress());
            clearHalt(inEndPoint.getAddress());
            return CODE_ERROR_CONNECTION;
        }
        return 0;
    }

    /**
     * Maps status byte 12: 1 gives CODE_ERROR_SCSI_FAIL, 2 gives CODE_ERROR_SCSI_ERROR, and any
     * other value gives 0. A wrong signature gives CODE_ERROR_CSW and a missing wrapper gives
     * CODE_ERROR_CONNECTION. The tag and residue bytes are not read.
     */
    protected int receiveCsw() {
        byte[] csw = new byte[13];
        int result = usbConnection.bulkTransfer(inEndPoint, csw, 13, 1000);

        LogUtils.v(TAG, "receiveCsw , csw [%s] ", HexStringUtils.bytesToHexString(csw));

        if (result != 13) {
            // One retry, each attempt allowed 1000 ms, after clearing a stall on the IN endpoint.
            clearHalt(inEndPoint.getAddress());
            result = usbConnection.bulkTransfer(inEndPoint, csw, 13, 1000);
            LogUtils.v(TAG, "receiveCsw , csw1 [%s] ", HexStringUtils.bytesToHexString(csw));
            if (result != 13) {
                reset();
                clearHalt(inEndPoint.getAddress());
                clearHalt(outEndPoint.getAddress());
                return CODE_ERROR_CONNECTION;
            }
        }
        if (!new String(csw, 0, 4).equals(CSW_HEAD)) {
            reset();
            clearHalt(inEndPoint.getAddress());
            clearHalt(outEndPoint.getAddress());
            return CODE_ERROR_CSW;
        }
        if (csw[12] == 1) {
            // Status 1 returns without recovery; status 2 runs it.
            return CODE_ERROR_SCSI_FAIL;
        } else if (csw[12] == 2) {
            reset();
            clearHalt(inEndPoint.getAddress());
            clearHalt(outEndPoint.getAddress());
            return CODE_ERROR_SCSI_ERROR;
        }
        return 0;
    }

    /**
     * Class request 0xFF to interface 0 (type 0x21), the Bulk-Only Mass Storage Reset; its result
     * is not checked.
     */
    protected final void reset() {
        usbConnection.controlTransfer(0x21, 0xff, 0, 0, null, 0, 1000);
    }

    /**
     * Standard CLEAR_FEATURE (request 1) of ENDPOINT_HALT (value 0) sent to an endpoint (type 2),
     * addressed by endPoint.
     */
    protected final void clearHalt(int endPoint) {
        usbConnection.controlTransfer(2, 1, 0, endPoint, null, 0, 1000);
    }

    /**
     * Writes in pieces of the OUT max packet size and returns the bytes written. Example: len 200
     * with 64-byte packets sends 64, 64, 64, 8, and the 8-byte piece ends the loop, as does any
     * transfer under 64, errors included.
     */
    public int onlyWrite(byte[] data, int offset, int len, int timeout) {
        LogUtils.d(TAG, "write , split [%s] ", data);
        int maxLength = getMaxWritePackageSize();
        int writeL = 0;
        long startTime = System.currentTimeMillis();
        while (writeL < len) {
            int currentL = Math.min(len - writeL, maxLength);
            long nowTime = System.currentTimeMillis();
            // Each piece gets only what is left of the overall timeout, measured from the start.
            int remainingTime = (int) (timeout - (nowTime - startTime));
            if (remainingTime <= 0) {
                break;
            }
            LogUtils.v(TAG, "write 1");
            int transferred = write(data, offset + writeL, currentL, remainingTime);
            LogUtils.v(TAG, "write 3 %d ", transferred);
            if (transferred > 0) {
                writeL += transferred;
            }
            if (transferred < 64)
                break;
        }
        return writeL;
    }

    /**
     * Each step asks read for 64 bytes at offset plus readL regardless of currentL, so buffer
     * needs 64 free bytes past the last position. With toRead64 true, a transfer under 64 bytes
     * ends the read. Otherwise only reaching expectReadL, an error or the time budget does.
     */
    public int onlyRead(byte[] buffer, int offset, int expectReadL, int timeout, boolean toRead64) {
        long startTime = System.currentTimeMillis();
        int readL = 0;
        while (readL < expectReadL) {
            int currentL = Math.min(expectReadL - readL, MSC_MAX_TRANSFER);
            long nowTime = System.currentTimeMillis();
            int remainingTime = (int) (timeout - (nowTime - startTime));
            if (remainingTime <= 0)
                break;
            LogUtils.v(TAG, "read 1, offset: " + (offset + readL) + " lenToReceive: " + currentL + " timeRemaining: " + remainingTime);
            int transferred = read(buffer, offset + readL, 64, remainingTime);
            LogUtils.v(TAG, "read 3 transfer : %d ", transferred);
            if (transferred > 0) {
                readL += transferred;
            } else if (transferred < 0) {
                LogUtils.v(TAG, "read -4 read error transfer < 0 : %d ", transferred);
                break;
            }
            LogUtils.v(TAG, "read 4 readL : %d ", readL);
            if (toRead64 ? transferred < 64 : readL >= expectReadL) {
                break;
            }
        }
        return readL;
    }
}
