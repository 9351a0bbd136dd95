/*
 * Drives a fingerprint device over SPI by wrapping each command in a frame, exchanging it through
 * MxSpiDriver.transfer and parsing the reply. Each operation writes a request with pack, checks
 * the transfer length, waits, and then calls readFromSpi. readFromSpi scans incoming bytes for the
 * echoed command code and the expected length field. unPack then splits the reply into state word,
 * payload and checksum, and only state 0x3000 counts as success. getFinalImage adds readiness
 * polling and a 15-chunk image download, and updateFirmware adds a length handshake followed by
 * acknowledged 512-byte code packets. The only mutable fields are the image width and height that
 * getFinalImage reads.
 */
package com.lanmelix.driver.spi.protocol.sm228;

import android.os.SystemClock;

import com.lanmelix.bean.CaptureDetail;
import com.lanmelix.bean.CaptureRequest;
import com.lanmelix.bean.MXDigitalid;
import com.lanmelix.common.LogUtils;
import com.lanmelix.common.MxError;
import com.lanmelix.common.MxErrorCode;
import com.lanmelix.common.MxImage;
import com.lanmelix.common.MxResult;
import com.lanmelix.driver.spi.connector.MxSpiDriver;
import com.lanmelix.driver.spi.protocol.MxSpiProtocol;
import com.lanmelix.utils.BytesUtils;
import com.lanmelix.utils.HexStringUtils;

import java.util.Arrays;

/**
 * No method here is synchronized, and each operation is a write, wait and read sequence on the
 * shared driver, so callers should run one operation at a time per instance.
 */
public class MxSpiProtocolImplSM228 implements MxSpiProtocol {
    private static final String TAG = "MxSpiProtocolImplSM228";

    /**
     * Milliseconds to wait after a finger-detect or start-capture command before reading its
     * reply; getFinalImage also subtracts it from its logged timing.
     */
    private static final int IMAGE_DELAY = 170;
    /**
     * Deadline in milliseconds for one readFromSpi call; when it passes, the bytes gathered so far
     * are returned, and callers treat any count below the requested size as a read failure.
     */
    private static final int IO_TIMEOUT = 500;
    // 设备应答状态：执行成功
    private static final int STATE_SUCCESS = 0x3000;

    /**
     * Every exchange goes through this driver: transfer gets the outgoing bytes, a receive array
     * and a length, and its return value is compared by each caller with the size it expects.
     */
    private final MxSpiDriver fingerDriver;

    public MxSpiProtocolImplSM228(MxSpiDriver spiDriver) {
        this.fingerDriver = spiDriver;
    }

    /**
     * Geometry used by getFinalImage to size its buffer and build the MxImage. The chunk plan
     * there delivers 14 × 4088 + 2672 = 59904 bytes, exactly 208 × 288, so sizes with another
     * product fail its length checks.
     */
    private int mImageWidth = 208;
    private int mImageHeight = 288;

    public int getImageWidth() {
        return mImageWidth;
    }

    public void setImageWidth(int imageWidth) {
        this.mImageWidth = imageWidth;
    }

    public int getImageHeight() {
        return mImageHeight;
    }

    public void setImageHeight(int imageHeight) {
        this.mImageHeight = imageHeight;
    }

    @Override
    public MxResult<Boolean> setAESKey(byte[] keyBytes) {
        return null;
    }

    @Override
    public void setAESStatus(boolean enable) {

    }

    @Override
    public MxResult<String> getDeviceInfo() {
        // No payload, so the request frame is 6 bytes, and transfer must report 6 for the write to
        // count.
        byte[] rxTemp = new byte[6];
        byte[] sendPkg = pack(0xE104, null);
        int writeLen = fingerDriver.transfer(sendPkg, rxTemp, rxTemp.length);
        LogUtils.i(TAG, "transferSpi " + " Result : " + HexStringUtils.toString(writeLen, 4) + "" + HexStringUtils.bytesToHexString(sendPkg) + "]");
        if (writeLen != rxTemp.length) {
            MxError writeError = MxErrorCode.FAILED_TO_WRITE_DATA;
            writeError.bindReason("WRITE RETURNS : " + writeLen);
            return MxResult.<String>CreateFail(writeError);
        }
        // Short pause before the reply is polled.
        SystemClock.sleep(10);

        // A 28-byte reply makes readFromSpi look for length field 22 (28 - 6). unPack turns that
        // into a 20-byte payload after the state word, with the checksum in the last two bytes.
        byte[] rx = new byte[28];
        int readLen = readFromSpi(new byte[]{(byte) 0xE1, 0x04}, rx, rx.length, rx.length);
        LogUtils.i(TAG, "transferSpi " + " Result : " + HexStringUtils.toString(readLen, 4) + "" + HexStringUtils.bytesToHexString(rx) + "]");
        if (readLen != rx.length) {
            return MxResult.<String>CreateFail(MxErrorCode.FAILED_TO_READ_DATA);
        }
        PKG pkg = unPack(rx);
        if (pkg.state == STATE_SUCCESS) {
            // The payload is read as a zero-terminated string: bytes before the first 0x00 are
            // decoded with the platform default charset, and all 20 are used if none is zero.
            int zeroIndex = 0;
            for (; zeroIndex < pkg.data.length; zeroIndex++) {
                if (pkg.data[zeroIndex] == 0x00) {
                    break;
                }
            }
            return MxResult.CreateSuccess(new String(pkg.data, 0, zeroIndex));
        } else {
            // A non-success state becomes both the failure code and part of the reason text.
            MxError sw1Error = MxErrorCode.INSTRUCTION_EXECUTION_EXCEPTION;
            sw1Error.bindReason("SW1 RETURNS : " + pkg.state);
            LogUtils.v(TAG, "response , sw1Error [%d] ", pkg.state);
            return MxResult.<String>CreateFail(pkg.state, sw1Error);
        }
    }

    @Override
    public MxResult<String[]> getDeviceFactoryInfo() {
        return null;
    }

    @Override
    public MxResult<Boolean> setDeviceFactoryInfo(String manufacturer, String model) {
        return null;
    }

    @Override
    public MxResult<String> getDeviceInternalVersion() {
        return null;
    }

    @Override
    public MxResult<int[]> getImageWidthHeight() {
        return null;
    }

    @Override
    public MxResult<String> getDeviceSerialNumber() {
        byte[] rxTemp = new byte[6];
        byte[] sendPkg = pack(0xE1A2, null);
        int writeLen = fingerDriver.transfer(sendPkg, rxTemp, rxTemp.length);
        LogUtils.i(TAG, "transferSpi " + " Result : " + HexStringUtils.toString(writeLen, 4) + "" + HexStringUtils.bytesToHexString(sendPkg) + "]");
        if (writeLen != rxTemp.length) {
            MxError writeError = MxErrorCode.FAILED_TO_WRITE_DATA;
            writeError.bindReason("WRITE RETURNS : " + writeLen);
            return MxResult.<String>CreateFail(writeError);
        }
        SystemClock.sleep(10);

        // 40 bytes gives length field 34, hence a 32-byte payload holding the zero-terminated
        // serial.
        byte[] rx = new byte[40];
        int readLen = readFromSpi(new byte[]{(byte) 0xE1, (byte) 0xA2}, rx, rx.length, rx.length);
        LogUtils.i(TAG, "transferSpi " + " Result : " + HexStringUtils.toString(readLen, 4) + "" + HexStringUtils.bytesToHexString(rx) + "]");
        if (readLen != rx.length) {
            return MxResult.<String>CreateFail(MxErrorCode.FAILED_TO_READ_DATA);
        }
        PKG pkg = unPack(rx);
        if (pkg.state == STATE_SUCCESS) {
            int zeroIndex = 0;
            for (; zeroIndex < pkg.data.length; zeroIndex++) {
                if (pkg.data[zeroIndex] == 0x00) {
                    break;
                }
            }
            return MxResult.CreateSuccess(new String(pkg.data, 0, zeroIndex));
        } else {
            MxError sw1Error = MxErrorCode.INSTRUCTION_EXECUTION_EXCEPTION;
            sw1Error.bindReason("SW1 RETURNS : " + pkg.state);
            LogUtils.v(TAG, "response , sw1Error [%d] ", pkg.state);
            return MxResult.<String>CreateFail(pkg.state, sw1Error);
        }
    }

    @Override
    public MxResult<Boolean> setDeviceSerialNumber(String serialNumber) {
        // The serial goes in a fixed 32-byte field. Shorter values are zero-padded because new
        // arrays start zeroed, so "ABC" becomes 3 bytes followed by 29 zeros. More than 32 encoded
        // bytes are refused before any device traffic.
        byte[] data = new byte[32];
        byte[] dataTemp = serialNumber.getBytes();
        if (dataTemp.length > 32) {
            return MxResult.CreateFail(MxErrorCode.NO_PERMISSION);
        }
        System.arraycopy(dataTemp, 0, data, 0, dataTemp.length);
        // With 32 payload bytes the frame is 38 bytes, and the receive array has the same size, so
        // 38 is the expected transfer result.
        byte[] sendPkg = pack(0xE1A1, data);

        byte[] rxTemp = new byte[sendPkg.length];
        int writeLen = fingerDriver.transfer(sendPkg, rxTemp, rxTemp.length);
        LogUtils.i(TAG, "transferSpi " + " Result : " + HexStringUtils.toString(writeLen, 4) + "" + HexStringUtils.bytesToHexString(sendPkg) + "]");
        if (writeLen != sendPkg.length) { //如果返回结果长度不等于写入长度，返回错误
            MxError writeError = MxErrorCode.FAILED_TO_WRITE_DATA;
            writeError.bindReason("WRITE RETURNS : " + writeLen);
            return MxResult.<Boolean>CreateFail(writeError);
        }
        SystemClock.sleep(10);

        // An 8-byte reply has length field 2: the state word and no payload.
        byte[] rx = new byte[8];
        int readLen = readFromSpi(new byte[]{(byte) 0xE1, (byte) 0xA1}, rx, rx.length, rx.length);
        LogUtils.i(TAG, "transferSpi " + " Result : " + HexStringUtils.toString(readLen, 4) + "" + HexStringUtils.bytesToHexString(rx) + "]");
        if (readLen != rx.length) {
            return MxResult.<Boolean>CreateFail(MxErrorCode.FAILED_TO_READ_DATA);
        }
        PKG pkg = unPack(rx);
        if (pkg.state == STATE_SUCCESS) {
            return MxResult.CreateSuccess(true);
        } else {
            MxError sw1Error = MxErrorCode.INSTRUCTION_EXECUTION_EXCEPTION;
            sw1Error.bindReason("SW1 RETURNS : " + pkg.state);
            LogUtils.v(TAG, "response , sw1Error [%d] ", pkg.state);
            return MxResult.<Boolean>CreateFail(pkg.state, sw1Error);
        }
    }

    @Override
    public MxResult<Boolean> setDeviceBaudRate(int baudRate) {
        return null;
    }

    @Override
    public MxResult<String> getStoreMaxNumber() {
        return null;
    }

    @Override
    public MxResult<int[]> getStoreMaxNumber(Integer flag) {
        return null;
    }

    @Override
    public MxResult<Boolean> lamp(int no, int control) {
        return null;
    }

    @Override
    public MxResult<Boolean> detectFinger() {
        byte[] rxTemp = new byte[6];
        byte[] sendPkg = pack(0xE10B, null);
        int writeLen = fingerDriver.transfer(sendPkg, rxTemp, rxTemp.length);
        if (writeLen != rxTemp.length) {
            MxError writeError = MxErrorCode.FAILED_TO_WRITE_DATA;
            writeError.bindReason("WRITE RETURNS : " + writeLen);
            return MxResult.<Boolean>CreateFail(writeError);
        }
        // Waits the capture delay, not the 10 ms used by the info commands, before reading the
        // 8-byte reply.
        SystemClock.sleep(IMAGE_DELAY);
        byte[] rx = new byte[8];
        int result = readFromSpi(new byte[]{(byte) 0xE1, 0x0B}, rx, rx.length, rx.length);
        LogUtils.i(TAG, "transferSpi " + " Result : " + HexStringUtils.toString(result, 4) + "" + HexStringUtils.bytesToHexString(rx) + "]");
        if (result != rx.length) {
            return MxResult.<Boolean>CreateFail(MxErrorCode.FAILED_TO_READ_DATA);
        }
        PKG pkg = unPack(rx);
        if (pkg.state == STATE_SUCCESS) {
            // 表明检测到手指
            return MxResult.CreateSuccess(true);
        } else if (pkg.state == 0x0002) {
            // 表明没有检测到手指
            return MxResult.CreateSuccess(false);
        } else {
            //否则，表明发生了其它预料外的错误，将返回结果直接返回。
            MxError sw1Error = MxErrorCode.INSTRUCTION_EXECUTION_EXCEPTION;
            sw1Error.bindReason("SW1 RETURNS : " + pkg.state);
            LogUtils.v(TAG, "response , sw1Error [%d] ", pkg.state);
            return MxResult.<Boolean>CreateFail(pkg.state, sw1Error);
        }
    }

    @Override
    public MxResult<Integer> captureImages() {
        return null;
    }

    @Override
    public MxResult<MxImage> uploadImage() {
        return null;
    }

    @Override
    public MxResult<Integer> getFeatureType() {
        return null;
    }

    @Override
    public MxResult<Boolean> setFeatureType(int featureType) {
        return null;
    }

    @Override
    public MxResult<Boolean> fingerEnroll(int flag, int bufferId, boolean checkDuplicates) {
        return null;
    }

    @Override
    public MxResult<Boolean> match(int flagA, int bufferIdA, int flagB, int bufferIdB) {
        return null;
    }

    @Override
    public MxResult<Integer> fingerSearch(int bufferId, int startPage, int pageNum) {
        return null;
    }

    @Override
    public MxResult<Boolean> fingerDelete(int flag, int bufferId) {
        return null;
    }

    @Override
    public MxResult<Boolean> fingerErase() {
        return null;
    }

    @Override
    public MxResult<byte[]> uploadFeature(int flag, int bufferId) {
        return null;
    }

    @Override
    public MxResult<Boolean> downloadFeature(int flag, int bufferId, byte[] feature) {
        return null;
    }

    @Override
    public MxResult<MxImage> getFinalImageAutomatically(int timeout) {
        return null;
    }

    @Override
    public MxResult<byte[]> algHandshake(byte[] sendBuffer, int sendLength, int timeOut) {
        return null;
    }

    @Override
    public MxResult<Boolean> importCertificate(int certificateNumber, int certificateLength, byte[] certificate) {
        return null;
    }

    @Override
    public MxResult<byte[]> exportCertificate(int certificateNumber) {
        return null;
    }

    @Override
    public MxResult<byte[]> digest(int algorithmType, int dataLength, byte[] data) {
        return null;
    }

    @Override
    public MxResult<Boolean> genRSAKeyAir(int keyNumber) {
        return null;
    }

    @Override
    public MxResult<byte[]> outRSAKeyAir(int keyNumber) {
        return null;
    }

    @Override
    public MxResult<byte[]> signData(int keyNumber, int dataLength, byte[] data) {
        return null;
    }

    @Override
    public MxResult<byte[]> captureCompressEncryptAndSign(CaptureRequest captureRequest,
                                                          CaptureDetail captureDetail,
                                                          MXDigitalid digitalId,
                                                          byte[] pubkeyData,
                                                          int mosipX509PubLen,
                                                          byte[] thumbPrint,
                                                          int thumbPrintLen) {

        return null;
    }

    @Override
    public MxResult<String> getDevUUID() {
        return null;
    }

    @Override
    public MxResult<String[]> getManufacturerInfo() {
        return null;
    }

    @Override
    public MxResult<Boolean> enterUpgrade(int upgradeType,
                                          byte[] headData) {
        return null;
    }

    @Override
    public MxResult<Boolean> upgrade(int index,
                                     byte[] data) {
        return null;
    }

    @Override
    public MxResult<MxImage> getFinalImage() {
        // Chunks are appended at imageBufferLen, which advances by each chunk's payload length.
        byte[] imageBuffer = new byte[mImageWidth * mImageHeight];
        int imageBufferLen = 0;//传输长度，初始为0，发送一个包加上其长度
        long stTm = System.currentTimeMillis(); //采集开始时间
        LogUtils.d(TAG, "transferSpi : " + imageBufferLen + "/" + imageBuffer.length);
        byte[] rxAck = new byte[8];
        // Start-capture carries a two-byte zero parameter, making an 8-byte frame, which is why 8
        // is the expected transfer length.
        byte[] sendPkg = pack(0xE10C, BytesUtils.short2BytesHigh((short) 0));
        int writeLen = fingerDriver.transfer(sendPkg, rxAck, rxAck.length);
        if (writeLen != rxAck.length) { //如果返回结果长度不等于写入长度，返回错误
            MxError writeError = MxErrorCode.FAILED_TO_WRITE_DATA;
            writeError.bindReason("WRITE RETURNS : " + writeLen);
            return MxResult.<MxImage>CreateFail(writeError);
        }
        LogUtils.i(TAG, "transferSpi " + " Result : [" + HexStringUtils.toString(writeLen, 4) + "" + HexStringUtils.bytesToHexString(sendPkg, 8) + "" + HexStringUtils.bytesToHexString(rxAck, 8) + "]");
        SystemClock.sleep(IMAGE_DELAY);

        byte[] bytes = new byte[8];
        int i = 0;
        // Polls the start-capture reply up to 25 times, 10 ms apart after the initial delay. A
        // short read aborts at once, while any state other than 0x3000 just retries.
        for (; i < 25; i++) {//采图状态req
            int result = readFromSpi(new byte[]{(byte) 0xE1, 0x0C}, bytes, bytes.length, bytes.length);
            if (result != bytes.length) {
                return MxResult.<MxImage>CreateFail(MxErrorCode.FAILED_TO_READ_DATA);
            }
            LogUtils.i(TAG, "transferSpi " + " Result : [" + HexStringUtils.toString(result, 4) + "" + HexStringUtils.bytesToHexString(bytes, 8) + "]");
            PKG pkg = unPack(bytes);
            if (pkg.state == STATE_SUCCESS) {
                break;
            }
            SystemClock.sleep(10);
        }
        if (i == 25) {//采图未就绪
            return MxResult.<MxImage>CreateFail(MxErrorCode.ACQUISITION_TIMEOUT);
        }

        // One receive array is reused for every chunk, and each read fills all 4096 bytes, because
        // readFromSpi is given rx.length as its maximum even for the last chunk.
        byte[] rx = new byte[4096];
        for (int index = 1; index < 16; index++) {//图像获取
            LogUtils.d(TAG, "transferSpi : " + imageBufferLen + "/" + imageBuffer.length + " , index " + index);
            byte[] indexAckRx = new byte[8];
            // Chunk request: command 0xE011 with the 1-based chunk index as a two-byte parameter.
            // Its immediate 8-byte acknowledgement is only length-checked, not parsed.
            byte[] indexSendPkg = pack(0xE011, BytesUtils.short2BytesHigh((short) index));
            int indexWriteLen = fingerDriver.transfer(indexSendPkg, indexAckRx, indexAckRx.length);
            if (indexWriteLen != indexAckRx.length) { //如果返回结果长度不等于写入长度，返回错误
                MxError writeError = MxErrorCode.FAILED_TO_WRITE_DATA;
                writeError.bindReason("WRITE RETURNS : " + indexWriteLen);
                return MxResult.<MxImage>CreateFail(writeError);
            }
            LogUtils.i(TAG, "transferSpi " + " Result : [" + HexStringUtils.toString(indexWriteLen, 4) + "" + HexStringUtils.bytesToHexString(indexSendPkg, 8) + "" + HexStringUtils.bytesToHexString(indexAckRx, 8) + "]");
            // Chunks 1 to 14 expect length field 4090 (4096 - 6), which is 4088 pixel bytes after
            // the state word. Chunk 15 expects 2674, which is 2672 bytes, giving a total of 14 ×
            // 4088 + 2672 = 59904.
            int totalRead = index != 15 ? 4096 : 2680;
            int readLen = readFromSpi(new byte[]{(byte) 0xE0, 0x11}, rx, totalRead, rx.length);
            if (readLen != rx.length) {
                return MxResult.<MxImage>CreateFail(MxErrorCode.FAILED_TO_READ_DATA);
            }
            LogUtils.v(TAG, "transferSpi " + " Result : [" + HexStringUtils.toString(readLen, 4) + "" + HexStringUtils.bytesToHexString(rx, 32) + "| 32+16 | " + HexStringUtils.bytesToHexString(Arrays.copyOfRange(rx, 4080, 4096)) + "]");
            PKG pkg = unPack(rx);
            // The checksum covers command, length, state and payload, that is payload length + 6
            // bytes, and is narrowed to a short to match the stored 16-bit value. An empty payload
            // means unPack rejected the length field, so that fails here too.
            short sum = (short) BytesUtils.sum(rx, 0, pkg.data.length + 6);
            if (pkg.sum != sum || pkg.data.length == 0) {
                MxError readError = MxErrorCode.FAILED_TO_READ_DATA;
                readError.bindReason("SUM ERROR : pkg.sum : " + pkg.sum + " != sum : " + sum);
                return MxResult.<MxImage>CreateFail(readError);
            }
            // This check keeps a chunk from writing past the image buffer when width × height is
            // below 59904.
            if ((imageBufferLen + pkg.data.length) <= imageBuffer.length) {//追加本段图像数据
                System.arraycopy(pkg.data, 0, imageBuffer, imageBufferLen, pkg.data.length);
            } else {//超出最大缓存
                MxError readError = MxErrorCode.FAILED_TO_READ_DATA;
                readError.bindReason("Image BufferLen ERROR : " + (imageBufferLen + pkg.data.length));
                return MxResult.<MxImage>CreateFail(readError);
            }
            imageBufferLen = imageBufferLen + pkg.data.length;
        }
        long endTm = System.currentTimeMillis();//采集结束时间

        LogUtils.d(TAG, "testImage: Time   : " + ((endTm - stTm) - IMAGE_DELAY) + "/" + (endTm - stTm));
        // A shorter total means width × height exceeds what the 15 chunks deliver.
        if (imageBufferLen != imageBuffer.length) {
            MxError readError = MxErrorCode.FAILED_TO_READ_DATA;
            readError.bindReason("Image BufferLen ERROR : " + imageBufferLen);
            return MxResult.<MxImage>CreateFail(readError);
        }
        return MxResult.CreateSuccess(new MxImage(mImageWidth, mImageHeight, 1, imageBuffer));
    }

    /**
     * Announces the firmware's byte length with command 0xE108, waits 3 s, repeats the
     * announcement and reads its reply, then sends the code in 0xE109 packets that are each
     * acknowledged before the next. A failed transfer, short read or non-success state ends the
     * update at that point, after any earlier packets have already gone out. An empty array
     * completes the handshake and sends no packets.
     */
    public final MxResult<Boolean> updateFirmware(byte[] data) {
        LogUtils.i(TAG, "updateFirmware , into update , dataLen %s ", data.length);
        // The length is a four-byte payload, so this frame is 10 bytes, and the receive array
        // matches it.
        byte[] sendPkg = pack(0xE108, BytesUtils.int2BytesHigh(data.length));
        byte[] rxTemp = new byte[sendPkg.length];
        int transferLen = fingerDriver.transfer(sendPkg, rxTemp, sendPkg.length);
        if (transferLen != rxTemp.length) { //如果返回结果长度不等于写入长度，返回错误
            LogUtils.w(TAG, "updateFirmware fail ! ERR_IO , transferLen : %s", transferLen);
            MxError writeError = MxErrorCode.FAILED_TO_WRITE_DATA;
            writeError.bindReason("WRITE RETURNS : " + transferLen);
            return MxResult.<Boolean>CreateFail(writeError);
        }
        LogUtils.d(TAG, "transferSpi : [" + HexStringUtils.toString(transferLen, 4) + "" + HexStringUtils.bytesToHexString(sendPkg) + "" + HexStringUtils.bytesToHexString(rxTemp) + "]");

        // Three-second pause before the announcement is repeated; only the second announcement's
        // reply is read.
        SystemClock.sleep(3000);

        LogUtils.i(TAG, "updateFirmware , wait ready");
        sendPkg = pack(0xE108, BytesUtils.int2BytesHigh(data.length));
        rxTemp = new byte[sendPkg.length];
        transferLen = fingerDriver.transfer(sendPkg, rxTemp, sendPkg.length);
        if (transferLen != sendPkg.length) { //如果返回结果长度不等于写入长度，返回错误
            LogUtils.w(TAG, "updateFirmware fail ! ERR_IO , transferLen : %s", transferLen);
            MxError writeError = MxErrorCode.FAILED_TO_WRITE_DATA;
            writeError.bindReason("WRITE RETURNS : " + transferLen);
            return MxResult.<Boolean>CreateFail(writeError);
        }
        LogUtils.d(TAG, "transferSpi : [" + HexStringUtils.toString(transferLen, 4) + "" + HexStringUtils.bytesToHexString(sendPkg) + "" + HexStringUtils.bytesToHexString(rxTemp) + "]");

        rxTemp = new byte[8];
        // readFromSpi uses only the first two bytes of its inst argument, so passing the whole
        // frame matches on the encoded 0xE108 command; 8 bytes means a state-only reply.
        int readLen = readFromSpi(sendPkg, rxTemp, rxTemp.length, rxTemp.length);
        if (readLen != rxTemp.length) {
            LogUtils.w(TAG, "updateFirmware fail ! ERR_IO , readLen : %s", readLen);
            return MxResult.<Boolean>CreateFail(MxErrorCode.FAILED_TO_READ_DATA);
        }
        LogUtils.d(TAG, "transferSpi : [" + HexStringUtils.toString(readLen, 4) + "" + HexStringUtils.bytesToHexString(rxTemp) + "]");
        PKG pkg = unPack(rxTemp);
        if (pkg.state != STATE_SUCCESS) {
            LogUtils.w(TAG, "updateFirmware fail ! ERR_CHECK , PKG : %s", pkg);
            MxError sw1Error = MxErrorCode.INSTRUCTION_EXECUTION_EXCEPTION;
            sw1Error.bindReason("SW1 RETURNS : " + pkg.state);
            LogUtils.v(TAG, "response , sw1Error [%d] ", pkg.state);
            return MxResult.<Boolean>CreateFail(pkg.state, sw1Error);
        }

        LogUtils.i(TAG, "updateFirmware , download code ");
        // Download CODE
        int codePkgMaxLen = 512;
        int totalCodeLen;
        // Walks the image in 512-byte steps from its start. For example, 1300 bytes gives packets
        // of 512, 512 and 276, and the last is zero-padded to 512. Every frame is therefore 518
        // bytes, while the announced length stays 1300.
        for (int remainingCodeLen = data.length; remainingCodeLen > 0; remainingCodeLen -= totalCodeLen) {

            totalCodeLen = Math.min(remainingCodeLen, codePkgMaxLen);
            LogUtils.d(TAG, "updateFirmware , download code , remaining:[%d],total:[%d],all:[%d]", remainingCodeLen, totalCodeLen, data.length);

            // The packet starts at data.length - remainingCodeLen, which is offset 512 on the
            // second pass of a 1300-byte image.
            byte[] code = Arrays.copyOfRange(data, data.length - remainingCodeLen, data.length - remainingCodeLen + totalCodeLen);
            // CODE 长度512
            if (code.length < codePkgMaxLen) {
                code = Arrays.copyOf(code, codePkgMaxLen);
            }
            LogUtils.v(TAG, "transferSpi " + "Code : [" + HexStringUtils.bytesToHexString(code) + "]");
            sendPkg = pack(0xE109, code);
            rxTemp = new byte[sendPkg.length];

            transferLen = fingerDriver.transfer(sendPkg, rxTemp, sendPkg.length);
            LogUtils.d(TAG, "transferSpi : [" + HexStringUtils.toString(transferLen, 4) + "" + HexStringUtils.bytesToHexString(sendPkg, 64) + "" + HexStringUtils.bytesToHexString(rxTemp, 64) + "]");

            if (transferLen != sendPkg.length) { //如果返回结果长度不等于写入长度，返回错误
                LogUtils.w(TAG, "updateFirmware fail ! ERR_IO , transferLen : %s", transferLen);
                MxError writeError = MxErrorCode.FAILED_TO_WRITE_DATA;
                writeError.bindReason("WRITE RETURNS : " + transferLen);
                return MxResult.<Boolean>CreateFail(writeError);
            }

            // Gives the device time to process the packet before its acknowledgement is polled.
            SystemClock.sleep(100);
            rxTemp = new byte[8];
            // 读取本包代码的应答
            byte[] answerInst = new byte[]{(byte) 0xE1, 0x09};
            readLen = readFromSpi(answerInst, rxTemp, rxTemp.length, rxTemp.length);
            LogUtils.d(TAG, "transferSpi : [" + HexStringUtils.toString(readLen, 4) + "" + HexStringUtils.bytesToHexString(answerInst) + "" + HexStringUtils.bytesToHexString(rxTemp) + "]");
            if (readLen != rxTemp.length) {
                LogUtils.w(TAG, "updateFirmware fail ! ERR_IO , readLen : %s", readLen);
                return MxResult.<Boolean>CreateFail(MxErrorCode.FAILED_TO_READ_DATA);
            }
            pkg = unPack(rxTemp);
            if (pkg.state != STATE_SUCCESS) {
                LogUtils.w(TAG, "updateFirmware fail ! ERR_CHECK , PKG : %s", pkg);
                MxError sw1Error = MxErrorCode.INSTRUCTION_EXECUTION_EXCEPTION;
                sw1Error.bindReason("SW1 RETURNS : " + pkg.state);
                LogUtils.v(TAG, "response , sw1Error [%d] ", pkg.state);
                return MxResult.<Boolean>CreateFail(pkg.state, sw1Error);
            }
        }

        LogUtils.i(TAG, "updateFirmware success ");
        return MxResult.CreateSuccess(true);
    }

    /**
     * Gathers a reply of maxLen bytes over repeated transfers. Bytes are dropped until a four-byte
     * header appears: the two inst bytes, then the value needLen - 6 encoded by short2BytesHigh.
     * The header is written to data[0..3], followed by the bytes after it. Returns the count
     * gathered: below maxLen if IO_TIMEOUT passes first, and 0 if the header was never seen.
     */
    private int readFromSpi(byte[] inst, byte[] data, int needLen, int maxLen) {
        long timeOut = System.currentTimeMillis() + IO_TIMEOUT;
        byte[] read = new byte[maxLen];//最大字节数组，多余部分的缓存
        // The outgoing buffer is only zero filler sent while receiving; nothing writes to it.
        byte[] write = new byte[maxLen];
        int dataLen = 0;
        // needLen only shapes the expected length field: 8 gives 2, 28 gives 22, 4096 gives 4090
        // and 2680 gives 2674.
        byte[] lengthBytes = BytesUtils.short2BytesHigh((short) (needLen - 6));//长度数组，存放指令的长度
        byte[] heads = new byte[]{inst[0], inst[1], lengthBytes[0], lengthBytes[1]};//需要比较的指令码
        // startIndex counts header bytes matched so far and persists across transfers, so a header
        // split between two reads still matches; a mismatching byte resets it to 0.
        int startIndex = 0;
        int remaining;
        while ((remaining = (maxLen - dataLen)) > 0 && System.currentTimeMillis() < timeOut) {//判断超时情况&&剩余的数据
            int readLen = fingerDriver.transfer(write, read, remaining);//需要读的是剩下的部分，
            int headIndex = -1;
            // Once all four header bytes have matched, the search is skipped and whole transfers
            // are appended.
            if (startIndex < heads.length) {//小于就继续比较
                for (int headLen = 0; headLen < readLen; headLen++) {//需要读取的结果
                    if (read[headLen] == heads[startIndex]) {//如果相对应
                        startIndex++;//偏移+1，继续和下一个指令比较
                    } else {//不对应，继续
                        startIndex = 0;//重置
                    }
                    if (startIndex == heads.length) {//吻合指令头部
                        // headIndex is the first byte after the header within this read.
                        headIndex = headLen + 1;
                        break;
                    }
                }
                // Nothing matched yet, so the whole read is dropped and another transfer of the
                // same size follows.
                if (headIndex == -1) {//不吻合指令头部，继续接收
                    continue;
                }
            }
            if (headIndex != -1) {//找到指令头部
                System.arraycopy(heads, 0, data, 0, heads.length);//复制四个字节的指令
                dataLen = dataLen + heads.length;
                // Example with maxLen 8, header at offsets 2 to 5 of the first read: headIndex is
                // 6, dataLen becomes 4, and cpyLen = min(8 - 6, 8 - 4) = 2. That holds 6 bytes, so
                // the next transfer asks for the missing 2.
                int cpyLen = Math.min(remaining - headIndex, remaining - dataLen);
                System.arraycopy(read, headIndex, data, dataLen, cpyLen);//复制头部之后的数据
                dataLen = dataLen + cpyLen;//增加整个长度
            } else {
                // After the header is found, each transfer asks for exactly the remaining count
                // and appends that many bytes.
                System.arraycopy(read, 0, data, dataLen, remaining);
                dataLen = dataLen + remaining;
            }
        }
        return dataLen;
    }

    /**
     * A parsed reply: the command code, the 16-bit state word (0x3000 means success), the payload
     * without the state, and the trailing checksum. When the length field is out of range, the
     * payload is empty and the checksum is -1.
     */
    static class PKG {
        int command;
        int state;
        byte[] data;
        short sum;

        public PKG(int command, int state, byte[] data, short sum) {
            this.command = command;
            this.state = state;
            this.data = data;
            this.sum = sum;
        }

        @Override
        public String toString() {
            return "PKG{" +
                    "command=" + Integer.toHexString(command) +
                    ", MxResult=" + Integer.toHexString(state) +
                    ", data=" + data.length +
                    ", sum=" + Integer.toHexString(sum) +
                    '}';
        }
    }

    /**
     * Builds a request frame. Its length field counts only the payload, unlike replies, whose
     * length field also counts the two state bytes. Command 0xE10C with a two-byte parameter gives
     * an 8-byte frame with length field 2.
     */
    private byte[] pack(int command, byte[] data) {
        int length = data == null ? 0 : data.length;
        //buf的长度=命令(2)+长度(2)+数据长度+校验和(2)
        byte[] buf = new byte[6 + length];
        byte[] cmdTmp = BytesUtils.short2BytesHigh((short) command);

        System.arraycopy(cmdTmp, 0, buf, 0, 2);
        byte[] lenTmp = BytesUtils.short2BytesHigh((short) length);
        System.arraycopy(lenTmp, 0, buf, 2, 2);
        if (length != 0) {
            System.arraycopy(data, 0, buf, 4, length);
        }
        // The checksum is BytesUtils.sum over every byte before it, narrowed to a short so only
        // the low 16 bits are stored.
        int sum = BytesUtils.sum(buf, 0, 4 + length);
        byte[] sumTmp = BytesUtils.short2BytesHigh((short) sum);
        System.arraycopy(sumTmp, 0, buf, 4 + length, 2);
        return buf;
    }

    private PKG unPack(byte[] data) {
        // Masking with 0xFFFF keeps the command unsigned, so 0xE104 stays 0xE104 instead of a
        // negative short. Callers always pass at least 8 bytes, enough for the fixed fields.
        int command = BytesUtils.bytes2ShortHigh(data) & 0x0000FFFF;
        int dataLen = ((data[2] & 0x000000FF) << 8) | (data[3] & 0x000000FF);
        // The length field includes the two state bytes, so they are subtracted to get the payload
        // size.
        dataLen = dataLen - 2;
        int state = ((data[4] & 0x000000FF) << 8) | (data[5] & 0x000000FF);
        byte[] cache;
        short sum;
        // Rejects a length field below 2 or a payload with no room left for the checksum. A
        // 28-byte reply with field 22 gives 20, and 20 ≤ 28 - 8 passes; the last image chunk gives
        // 2672 within a 4096-byte array.
        if (dataLen > data.length - 8 || dataLen < 0) {
            cache = new byte[]{};
            sum = -1;
        } else {
            cache = Arrays.copyOfRange(data, 6, 6 + dataLen);
            sum = BytesUtils.bytes2ShortHigh(data, 6 + dataLen);
        }
        return new PKG(command, state, cache, sum);
    }
}
