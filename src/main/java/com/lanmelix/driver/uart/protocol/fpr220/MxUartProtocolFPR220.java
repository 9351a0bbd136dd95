/*
 * Drives an FPR220 fingerprint controller over the serial link inherited from
 * MxUartProtocolImplFPR220, overriding the baud-rate command and adding a firmware-upgrade
 * exchange. The baud-rate command goes through the inherited pack, splitBytes, write and read
 * helpers. Every upgrade command goes through requestForUpgrade, which frames the request with
 * packForUpgrade, writes it, reads the reply and returns its body or an error. An upgrade runs as
 * enterUpgradeMode, sendFirmwareSize, sendFirmware and then downloadFirmwareOver, and all of them
 * share the srn sequence counter.
 */
package com.lanmelix.driver.uart.protocol.fpr220;

import com.lanmelix.callback.DownloadProgressCallback;
import com.lanmelix.common.LogUtils;
import com.lanmelix.common.MxError;
import com.lanmelix.common.MxErrorCode;
import com.lanmelix.common.MxResult;
import com.lanmelix.common.MxResultTransformUtils;
import com.lanmelix.utils.BytesUtils;
import com.lanmelix.utils.HexStringUtils;

import java.util.Arrays;

public class MxUartProtocolFPR220 extends MxUartProtocolImplFPR220 {

    private static final String TAG = MxUartProtocolFPR220.class.getName();


    /**
     * The counter starts at 0 and packForUpgrade increments it before use, so the first upgrade
     * frame carries SRN 1.
     */
    public MxUartProtocolFPR220() {
        this.srn = 0;
    }

    @Override
    public MxResult<Boolean> setDeviceBaudRate(int baudRate) {

        byte[] body = new byte[1];
        // Only the low 8 bits of baudRate are sent; a raw rate such as 115200 (0x1C200) would go
        // out as 0x00, so callers must pass a value that fits in one byte.
        body[0] = (byte) baudRate;

        int timeout = 3000;

        byte[] pack = pack(0x31, body);
        LogUtils.v(TAG, "request , cmd [%02X] , bodyLength [%d] , pack [%s] ", 0x31, pack.length, HexStringUtils.bytesToHexString(pack));

        // The frame from pack is trimmed with offsets 1 and pack.length - 2 before sending; the
        // same 3000 ms timeout covers both the write and the reply read.
        byte[] requestPkg = splitBytes(pack, 1, pack.length - 2, true);
        int write = write(requestPkg, 0, requestPkg.length, timeout);
        if (write < 0) {
            MxError error = MxErrorCode.FAILED_TO_WRITE_DATA;
            error.bindReason("WRITE RETURNS : " + write);
            return MxResult.CreateFail(error);
        }

        // A partial write also counts as failure, since the device would receive a truncated
        // frame.
        if (write != requestPkg.length) {
            return MxResult.CreateFail(MxErrorCode.FAILED_TO_WRITE_DATA);
        }

        byte[] responseHead = new byte[64];
        LogUtils.v(TAG, "start read");
        // A single read of up to 64 bytes must hold the whole reply; at least 7 bytes are needed
        // because the status word sits at offsets 5 and 6.
        int readHead = read(responseHead, 0, responseHead.length, timeout, true);
        LogUtils.v(TAG, "response , Head [%d],[%s] ", readHead, HexStringUtils.bytesToHexString(responseHead));

        if (readHead < 7) {
            return MxResult.CreateFail(MxErrorCode.FAILED_TO_READ_DATA);
        }

        // The two status bytes are merged into one word; 0x0000 means success, and any other value
        // becomes the failure code.
        int sw1 = mergeByte(responseHead[5], responseHead[6]);
        if (sw1 == 0x0000) {
            return MxResult.CreateSuccess(true);
        }

        return MxResult.CreateFail(sw1, "sw1 error");
    }

    // 通知控制器进入升级模式

    public MxResult<Boolean> enterUpgradeMode() {
        int timeout = 3000;
        // Command 0xF6 is sent with the inherited NULL_BYTES body; a successful reply maps to true
        // whatever its body holds.
        MxResult<byte[]> request = requestForUpgrade(0xF6, NULL_BYTES, timeout);
        return MxResultTransformUtils.map(request, data -> true);
    }

    // 获取控制器版本号

    public MxResult<String> getControllerVersion() {
        int timeout = 3000;
        MxResult<byte[]> request = requestForUpgrade(0xBB, NULL_BYTES, timeout);
        if (request.isSuccess()) {
            LogUtils.v(TAG, "getControllerVersion , body [%s] ", HexStringUtils.bytesToHexString(request.getData()));
        }
        // The body is read as a zero-terminated string in the platform default charset: 'V', '1',
        // 0, 0 yields "V1", and a body with no zero byte is used whole.
        return MxResultTransformUtils.map(request, data -> {
            int end = 0;
            while (end < data.length && data[end] != 0) {
                end++;
            }
            return new String(data, 0, end);
        });
    }

    // 发送固件大小（高位在前）

    public MxResult<Boolean> sendFirmwareSize(int firmwareSize) {
        LogUtils.v(TAG, "firmwareSize : %d", firmwareSize);
        byte[] firmwareSizeBytes = BytesUtils.int2BytesHigh(firmwareSize);

        int timeout = 3000;
        // The 4-byte size is the entire body of command 0xF7; the reply body is ignored.
        MxResult<byte[]> request = requestForUpgrade(0xF7, firmwareSizeBytes, timeout);
        return MxResultTransformUtils.map(request, data -> true);
    }

    // 将固件分包发送，每包前2字节为包序号，发完一包等待响应才能继续发下一包
    public MxResult<Boolean> sendFirmware(byte[] firmwareBytes, DownloadProgressCallback downloadProgressCallback) {
        int packetSize = 256; // 分包约定长度
        int count;
        // 想知道该固件被分了多少包给控制器
        if (firmwareBytes.length % packetSize == 0) {
            count = firmwareBytes.length / packetSize;
        } else {
            count = firmwareBytes.length / packetSize + 1;  // 如果余数存在不为0，证明被分包的数目应该多一个。
        }

        int packetCount = 0;  // 记录数据的分包顺序
        for (int i = 0; i < firmwareBytes.length; i += packetSize) {    // 遍历发送分包数据数组一次过去，其中 packetSize 为分包单位

            byte[] outByte = new byte[packetSize + 2]; // 每次拷贝数据分包的临时数组，长度为分包长度加两个字节的包序号。

            // The strict test sends an exact-multiple firmware's last full chunk through the else
            // branch, which still copies all 256 bytes. Example: 600 bytes gives count 3, chunks
            // at 0 and 256 copied whole, and the one at 512 carrying 88 bytes then 168 bytes of
            // 0xFF.
            if (i + packetSize < firmwareBytes.length) {    // 可以保证分包的长度固定
                System.arraycopy(firmwareBytes, i, outByte, 2, packetSize);
            } else { // 超过 packetSize 的均视为最后一个包，不足部分用 0xFF 填充。
                int surplusLength = firmwareBytes.length - i;
                Arrays.fill(outByte, (byte) 0xff);
                System.arraycopy(firmwareBytes, i, outByte, 2, surplusLength);
            }

            // Packet numbers start at 0 in the first two bytes, so every 0xF8 body is 258 bytes;
            // the short cast wraps numbering after 65536 packets.
            byte[] packetCountBytes = BytesUtils.short2Bytes((short) packetCount);
            System.arraycopy(packetCountBytes, 0, outByte, 0, packetCountBytes.length);
            packetCount++;
            int timeout = 3000;
            MxResult<byte[]> request = requestForUpgrade(0xF8, outByte, timeout);
            // The first rejected packet aborts the transfer, passing on that reply's status, code
            // and message; no later packets are sent.
            if (!request.isSuccess()) {
                return MxResult.CreateFail(request.getSw1(), request.getCode(), request.getMsg());
            }

            // packetCount was already incremented, so progress runs from 1 to count after each
            // acknowledged packet. An empty firmware array sends nothing and returns success
            // without a callback.
            if (downloadProgressCallback != null) {
                downloadProgressCallback.onDownloadProgress(packetCount, count);
            }

        }
        return MxResult.CreateSuccess(true);
    }


    // 下发完固件后，下发固件下载完成，等待控制器升级固件

    public MxResult<Boolean> downloadFirmwareOver() {
        int timeout = 3000;
        // Uses the same framing and timeout as the other upgrade commands, so its SRN follows the
        // last firmware packet.
        MxResult<byte[]> request = requestForUpgrade(0XF9, NULL_BYTES, timeout);
        return MxResultTransformUtils.map(request, data -> true);
    }

    /**
     * Incremented by packForUpgrade for every upgrade request and truncated to 16 bits when
     * written into the frame.
     */
    private int srn;

    private byte[] packForUpgrade(int cmd, byte[] body) {
        // Frame layout is STX (1), SRN (2), LEN (2), CMD (1), body, SUM (2), hence 8 plus the body
        // length.
        byte[] buffer = new byte[8 + body.length];

        int index = 0;

        // STX
        byte STX = (byte) 0x88;
        buffer[index] = STX;
        index++;

        this.srn++;

        // SRN
        byte[] srn = BytesUtils.short2Bytes((short) this.srn);
        System.arraycopy(srn, 0, buffer, index, srn.length);
        index += srn.length;


        // LEN
        byte[] len = BytesUtils.short2Bytes((short) (1 + body.length));
        // LEN counts the command byte plus the body, not the header or checksum; an empty body
        // gives LEN 1.
        System.arraycopy(len, 0, buffer, index, len.length);
        index += len.length;


        // CMD
        byte CMD = (byte) cmd;
        buffer[index++] = CMD;

        // BODY
        System.arraycopy(body, 0, buffer, index, body.length);
        index += body.length;

        // SUM
        int SUM = BytesUtils.sum(buffer, 3, 6 + body.length);
        // BytesUtils.sum starts at offset 3, the LEN field, so STX and SRN are excluded; the
        // result is stored as two bytes right after the body.
        LogUtils.d(TAG, "sum = %d", SUM);
        byte[] sum = BytesUtils.short2Bytes((short) SUM);
        System.arraycopy(sum, 0, buffer, index, sum.length);

        return buffer;
    }

    private MxResult<byte[]> requestForUpgrade(int cmd, byte[] body, int timeout) {

        LogUtils.v(TAG, "request , cmd [%02X] , bodyLength [%d] , body [%s] ", cmd, body.length, HexStringUtils.bytesToHexString(body));
        byte[] pack = packForUpgrade(cmd, body);
        LogUtils.v(TAG, "request , cmd [%02X] , bodyLength [%d] , pack [%s] ", cmd, pack.length, HexStringUtils.bytesToHexString(pack));

        int write = write(pack, 0, pack.length, timeout);
        if (write < 0) {
            MxError error = MxErrorCode.FAILED_TO_WRITE_DATA;
            error.bindReason("WRITE RETURNS : " + write);
            return MxResult.CreateFail(error);
        }

        if (write != pack.length) {
            return MxResult.CreateFail(MxErrorCode.FAILED_TO_WRITE_DATA);
        }

        byte[] responseHead = new byte[64];
        LogUtils.v(TAG, "start read");
        int readHead = read(responseHead, 0, responseHead.length, timeout, true);

        LogUtils.v(TAG, "response , Head [%d],[%s] ", readHead, HexStringUtils.bytesToHexString(responseHead));

        // 头长度5
        if (readHead < 5) {
            return MxResult.CreateFail(MxErrorCode.FAILED_TO_READ_DATA);
        }

        byte[] len = new byte[2];
        // 1 封包起始符
        // 2 封包序号
        // 3 封包序号
        len[0] = responseHead[4];
        // The reply stores LEN low byte first at offset 3, so the two bytes are swapped before the
        // high-first decode.
        len[1] = responseHead[3];

        int responseLen = BytesUtils.bytes2ShortHigh(len);
        LogUtils.v(TAG, "response , length [0x%02X] %d", responseLen, responseLen);

        // 头长度5 + 校验和长度2
        int realDataLen = responseLen + 7;
        LogUtils.v(TAG, "response , realDataLen : %d", realDataLen);
        byte[] responseAll = new byte[realDataLen];

        // Example: LEN 3 gives a 10-byte reply; if the first read returned 6 bytes, 4 more are
        // read into offsets 6 to 9. If the first read overshot, bytes beyond realDataLen are
        // dropped.
        System.arraycopy(responseHead, 0, responseAll, 0, Math.min(readHead, realDataLen));

        int remainLength = realDataLen - readHead;
        LogUtils.v(TAG, "response , remainLength : %d", remainLength);
        if (remainLength > 0) {
            int readTail = read(responseAll, readHead, remainLength, timeout, false);

            LogUtils.v(TAG, "read 6 readTail : %d ", readTail);

            if (readTail != remainLength) {
                MxError error = MxErrorCode.FAILED_TO_READ_DATA;
                error.bindReason("READ LENGTH ERROR");
                return MxResult.CreateFail(error);
            }
        }

        LogUtils.v(TAG, "response responseAll , [%s] ", HexStringUtils.bytesToHexString(responseAll));


        // The status byte follows the header at offset 5; being a signed byte, codes of 0x80 and
        // above arrive here as negative numbers.
        int sw1 = responseAll[5];

        if (sw1 == 0x00) {
            byte[] responseBody;
            if ((responseAll.length - 8) > 0) {
                // The body spans offset 6 up to the 2-byte checksum, so a 10-byte reply gives
                // bytes 6 and 7. An 8-byte reply yields an empty array rather than null.
                responseBody = Arrays.copyOfRange(responseAll, 6, 6 + (responseAll.length - 8));
            } else {
                responseBody = new byte[0];
            }
            if (responseBody.length > 0) {
                LogUtils.v(TAG, "response responseBody , [%s] ", HexStringUtils.bytesToHexString(responseBody));
            }
            return MxResult.CreateSuccess(responseBody);
        }

        MxError error = MxErrorCode.INSTRUCTION_EXECUTION_EXCEPTION;
        error.bindReason("SW1 RETURNS : " + sw1);

        LogUtils.v(TAG, "response , sw1Error [%d] ", sw1);
        // The raw status byte travels with the error as sw1, which sendFirmware passes on to its
        // caller.
        return MxResult.CreateFail(sw1, error);
    }

}
