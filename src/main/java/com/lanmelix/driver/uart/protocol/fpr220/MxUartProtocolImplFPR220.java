/*
 * Drives a framed command protocol over a serial port. Each public operation builds a command body
 * and passes it, with a command byte and a timeout, to request. It then turns the returned body
 * into a typed MxResult through MxResultTransformUtils. request frames the body with pack, spreads
 * every byte between the start and end markers into two bytes with splitBytes, and sends them
 * through write. It then reads a head, works out the full response length, reads the rest and
 * rebuilds the body with mergeBytes. All traffic goes to the handle in mPort, so setPort must run
 * before any command.
 */
package com.lanmelix.driver.uart.protocol.fpr220;

import android.os.SystemClock;
import android.text.TextUtils;

import com.lanmelix.bean.CaptureDetail;
import com.lanmelix.bean.CaptureRequest;
import com.lanmelix.bean.MXDigitalid;
import com.lanmelix.common.LogUtils;
import com.lanmelix.common.MxError;
import com.lanmelix.common.MxErrorCode;
import com.lanmelix.common.MxImage;
import com.lanmelix.common.MxResult;
import com.lanmelix.common.MxResultTransformUtils;
import com.lanmelix.driver.uart.connector.MxUartConnector;
import com.lanmelix.driver.uart.protocol.MxUartProtocol;
import com.lanmelix.utils.ArrayUtils;
import com.lanmelix.utils.BytesUtils;
import com.lanmelix.utils.HexStringUtils;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Communication module
 */
public class MxUartProtocolImplFPR220 implements MxUartProtocol {
    /**
     * no data
     **/
    protected static final byte[] NULL_BYTES = new byte[0];
    private final static String TAG = "MxUartProtocolImplFPR220";

    /**
     * Fixed width that every image-returning method puts into its MxImage; getImageWidthHeight
     * asks the device for a size but does not change this field.
     */
    private final int mImageWidth = 256;

    /**
     * Fixed height paired with mImageWidth, so uploadImage always builds a 256 by 360 MxImage
     * whatever the body length.
     */
    private final int mImageHeight = 360;

    /**
     * Connector handle passed to MxUartConnector.send, waitData and receive; it stays -1 until
     * setPort is called.
     */
    private long mPort = -1;

    public int getImageWidth() {
        return mImageWidth;
    }

    public int getImageHeight() {
        return mImageHeight;
    }

    public void setPort(long fd) {
        mPort = fd;
    }

    @Override
    public MxResult<Boolean> setAESKey(byte[] key) {
        return null;
    }

    @Override
    public void setAESStatus(boolean isEncrypted) {

    }

    /**
     * Sends command 0x09 with an empty body and decodes the reply up to its first zero byte using
     * the platform default charset; with no zero byte the whole body is used, and an empty body
     * gives an empty string.
     */
    @Override
    public MxResult<String> getDeviceInfo() {
        MxResult<byte[]> request = request(0x09, NULL_BYTES, 3000);
        if (request.isSuccess()) {
            LogUtils.v(TAG, "getDeviceInfo , body [%s] ", HexStringUtils.bytesToHexString(request.getData()));
        }
        return MxResultTransformUtils.map(request, bytes -> {
            // The loop leaves i at the first zero, so a body 41 42 00 43 yields "AB".
            int i = 0;
            for (; i < bytes.length; i++) {
                if (bytes[i] == 0)
                    break;
            }
            return new String(bytes, 0, i);
        });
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

    /**
     * Returns the pair reported by the device as [width, height]; mImageWidth and mImageHeight
     * keep their fixed values, so images are still built with the fixed size.
     */
    @Override
    public MxResult<int[]> getImageWidthHeight() {
        MxResult<byte[]> request = request(0x99, NULL_BYTES, 3000);
        if (request.isSuccess()) {
            LogUtils.v(TAG, "getImageWidthHeight , body [%s] ", HexStringUtils.bytesToHexString(request.getData()));
        }
        return MxResultTransformUtils.map(request, bytes -> {
            int[] imageWH = new int[2];
            int width = BytesUtils.bytesToIntHigh(bytes, 4);
            int height = BytesUtils.bytesToIntHigh(bytes, 8);
            LogUtils.v(TAG, "getImageWidthHeight , width [%d] , height [%d]", width, height);
            imageWH[0] = width;
            imageWH[1] = height;
            return imageWH;
        });
    }

    /**
     * Same zero-terminated decoding as getDeviceInfo, for command 0x0E.
     */
    @Override
    public MxResult<String> getDeviceSerialNumber() {
        MxResult<byte[]> request = request(0x0E, NULL_BYTES, 3000);
        if (request.isSuccess()) {
            LogUtils.v(TAG, "getDeviceSerialNumber , body [%s] ", HexStringUtils.bytesToHexString(request.getData()));
        }

        return MxResultTransformUtils.map(request, bytes -> {
            int i = 0;
            for (; i < bytes.length; i++) {
                if (bytes[i] == 0)
                    break;
            }
            return new String(bytes, 0, i);
        });
    }

    /**
     * The serial is encoded with the platform default charset. More than 32 encoded bytes, such as
     * a 33-character ASCII string, fails with NO_PERMISSION before anything is sent. A null
     * serialNumber throws at getBytes.
     */
    @Override
    public MxResult<Boolean> setDeviceSerialNumber(String serialNumber) {
        byte[] body = serialNumber.getBytes();
        if (body.length > 32) {
            return MxResult.CreateFail(MxErrorCode.NO_PERMISSION);
        }
        MxResult<byte[]> request = request(0x0D, body, 3000);
        return MxResultTransformUtils.map(request, bytes -> true);
    }

    /**
     * The rate is cast to short, so only its low 16 bits reach the device: 9600 stays 0x2580,
     * while 115200 (0x1C200) becomes 0xC200. The byte order is whatever short2Bytes gives, not the
     * short2BytesHigh used by the other commands.
     */
    @Override
    public MxResult<Boolean> setDeviceBaudRate(int baudRate) {
        byte[] body = BytesUtils.short2Bytes((short) baudRate);
        MxResult<byte[]> request = request(0x3E, body, 3000);
        return MxResultTransformUtils.map(request, bytes -> true);
    }

    /**
     * Reads a short from the reply with bytes2Short and returns it as a decimal string, so a value
     * of 500 becomes "500".
     */
    @Override
    public MxResult<String> getStoreMaxNumber() {
        MxResult<byte[]> request = request(0x48, NULL_BYTES, 3000);
        if (request.isSuccess()) {
            LogUtils.v(TAG, "getStoreMaxNumber , body [%s] ", HexStringUtils.bytesToHexString(request.getData()));
        }
        return MxResultTransformUtils.map(request, bytes -> {
            int total = BytesUtils.bytes2Short(bytes);
            return String.valueOf(total);
        });
    }

    /**
     * Uses command 0x6E with an empty body and wraps the decoded short in a one-element array.
     */
    @Override
    public MxResult<int[]> getStoreMaxNumber(Integer flag) {
        MxResult<byte[]> request = request(0x6E, NULL_BYTES, 3000);
        if (request.isSuccess()) {
            LogUtils.v(TAG, "getStoreMaxNumber , body [%s] ", HexStringUtils.bytesToHexString(request.getData()));
        }
        return MxResultTransformUtils.map(request, bytes -> {
            int total = BytesUtils.bytes2Short(bytes);
            return new int[]{total};
        });
    }

    /**
     * Only state 1 lights a lamp: led 0 sends 0x01 and any other led sends 0x02. Every other state
     * leaves the byte at its default 0x00, so lamp(1, 0) and lamp(0, 0) send the same body.
     */
    @Override
    public MxResult<Boolean> lamp(int led, int state) {
        byte[] body = new byte[1];
        if (state == 1) {
            if (led == 0) {
                body[0] = 0x01;
            } else {
                body[0] = 0x02;
            }
        }
        MxResult<byte[]> request = request(0x3C, body, 3000);
        if (request.isSuccess()) {
            LogUtils.v(TAG, "lamp , body [%s] ", HexStringUtils.bytesToHexString(request.getData()));
        }
        return MxResultTransformUtils.map(request, bytes -> true);
    }

    /**
     * Allows 240 seconds for the transfer and passes the raw body unchanged into an MxImage of the
     * fixed size.
     */
    @Override
    public MxResult<MxImage> getFinalImage() {
        MxResult<byte[]> request = request(0x31, NULL_BYTES, 240000);
        return MxResultTransformUtils.map(request, bytes -> new MxImage(mImageWidth, mImageHeight, 1, bytes));
    }

    /**
     * Gives true whenever the device status is zero; any non-zero status comes back from request
     * as a failure.
     */
    @Override
    public MxResult<Boolean> detectFinger() {
        MxResult<byte[]> request = request(0x21, NULL_BYTES, 3000);
        return MxResultTransformUtils.map(request, bytes -> true);
    }

    /**
     * Returns the first body byte sign-extended, so 0x05 gives 5 and 0xFF gives -1; the body must
     * hold at least one byte.
     */
    @Override
    public MxResult<Integer> captureImages() {
        MxResult<byte[]> request = request(0x22, NULL_BYTES, 3000);
        return MxResultTransformUtils.map(request, bytes -> (int) bytes[0]);
    }

    /**
     * Same 240-second image read as getFinalImage, but with command 0x1F.
     */
    @Override
    public MxResult<MxImage> uploadImage() {
        MxResult<byte[]> request = request(0x1F, NULL_BYTES, 240000);
        return MxResultTransformUtils.map(request, bytes -> new MxImage(mImageWidth, mImageHeight, 1, bytes));
    }

    /**
     * Returns the first reply byte as a signed int, as captureImages does.
     */
    @Override
    public MxResult<Integer> getFeatureType() {
        MxResult<byte[]> request = request(0x2D, NULL_BYTES, 3000);
        return MxResultTransformUtils.map(request, bytes -> (int) bytes[0]);
    }

    /**
     * Sends only the low 8 bits of preference as a one-byte body, so 256 goes out as 0x00.
     */
    @Override
    public MxResult<Boolean> setFeatureType(int preference) {
        byte[] body = new byte[]{(byte) preference};
        MxResult<byte[]> request = request(0x3B, body, 3000);
        return MxResultTransformUtils.map(request, bytes -> true);
    }

    /**
     * The 36-byte body is attribute and bufferIndex as big-endian shorts, then a 1 or 0 byte for
     * checkDuplicates, then 31 zero bytes. For example, attribute 1, bufferIndex 2 and
     * checkDuplicates true give 00 01 00 02 01 followed by the zeros.
     */
    @Override
    public MxResult<Boolean> fingerEnroll(int attribute, int bufferIndex, boolean checkDuplicates) {
        byte[] checkDuplicateTemp = new byte[1];
        checkDuplicateTemp[0] = checkDuplicates ? (byte) 0x01 : (byte) 0x00;
        byte[] body = ArrayUtils.merge(BytesUtils.short2BytesHigh((short) attribute), BytesUtils.short2BytesHigh((short) bufferIndex),
                checkDuplicateTemp, new byte[31]);
        MxResult<byte[]> request = request(0x68, body, 3000);
        return MxResultTransformUtils.map(request, bytes -> true);
    }

    /**
     * Sends four big-endian shorts, 8 bytes in all, each index cut to 16 bits; true only means the
     * device returned a zero status.
     */
    @Override
    public MxResult<Boolean> match(int feature1Index, int feature1BufferIndex, int feature2Index, int feature2BufferIndex) {
        byte[] body = ArrayUtils.merge(BytesUtils.short2BytesHigh((short) feature1Index), BytesUtils.short2BytesHigh((short) feature1BufferIndex),
                BytesUtils.short2BytesHigh((short) feature2Index), BytesUtils.short2BytesHigh((short) feature2BufferIndex));
        MxResult<byte[]> request = request(0x62, body, 3000);
        return MxResultTransformUtils.map(request, (byte[] bytes) -> true);
    }

    /**
     * Sends bufferId, startPage and pageNum as three big-endian shorts with a 10-second timeout.
     * It returns the first two reply bytes as a signed big-endian short, so 00 05 gives 5.
     */
    @Override
    public MxResult<Integer> fingerSearch(int bufferId, int startPage, int pageNum) {
        byte[] body = ArrayUtils.merge(BytesUtils.short2BytesHigh((short) bufferId), BytesUtils.short2BytesHigh((short) startPage),
                BytesUtils.short2BytesHigh((short) pageNum));
        MxResult<byte[]> request = request(0x69, body, 10000);
        // A successful reply shorter than two bytes cannot be decoded, so it becomes a failure
        // carrying 0x47 as both code and reason.
        if (request.isSuccess() && request.getData().length < 2) {
            MxError error = MxErrorCode.INSTRUCTION_EXECUTION_EXCEPTION;
            error.bindReason("SW1 RETURNS : " + 0x47);
            return MxResult.CreateFail(0x47, error);
        }
        return MxResultTransformUtils.map(request, bytes -> (int) BytesUtils.bytes2ShortHigh(bytes));
    }

    /**
     * startPage and pageNum go out as two big-endian shorts, 4 bytes.
     */
    @Override
    public MxResult<Boolean> fingerDelete(int startPage, int pageNum) {
        byte[] body = ArrayUtils.merge(BytesUtils.short2BytesHigh((short) startPage), BytesUtils.short2BytesHigh((short) pageNum));
        MxResult<byte[]> request = request(0x6A, body, 3000);
        return MxResultTransformUtils.map(request, bytes -> true);
    }

    @Override
    public MxResult<Boolean> fingerErase() {
        MxResult<byte[]> request = request(0x6B, NULL_BYTES, 3000);
        return MxResultTransformUtils.map(request, bytes -> true);
    }

    /**
     * Sends pos and bufferIndex as big-endian shorts and returns the reply body unchanged.
     */
    @Override
    public MxResult<byte[]> uploadFeature(int pos, int bufferIndex) {
        byte[] body = ArrayUtils.merge(BytesUtils.short2BytesHigh((short) pos), BytesUtils.short2BytesHigh((short) bufferIndex));
        MxResult<byte[]> request = request(0x6C, body, 3000);
        return MxResultTransformUtils.map(request, bytes -> bytes);
    }

    /**
     * The body is pos and bufferIndex as big-endian shorts followed by the feature bytes as given,
     * so a 512-byte feature makes a 516-byte body.
     */
    @Override
    public MxResult<Boolean> downloadFeature(int pos, int bufferIndex, byte[] feature) {
        byte[] body = ArrayUtils.merge(BytesUtils.short2BytesHigh((short) pos), BytesUtils.short2BytesHigh((short) bufferIndex), feature);
        MxResult<byte[]> request = request(0x6D, body, 3000);
        return MxResultTransformUtils.map(request, bytes -> true);
    }

    /**
     * period is encoded with int2Bytes, and the reply is wrapped like getFinalImage with the same
     * 240-second timeout.
     */
    @Override
    public MxResult<MxImage> getFinalImageAutomatically(int period) {
        byte[] body = BytesUtils.int2Bytes(period);
        MxResult<byte[]> request = request(0x97, body, 240000);
        return MxResultTransformUtils.map(request, bytes -> new MxImage(mImageWidth, mImageHeight, 1, bytes));
    }

    /**
     * Copies the first sendLength bytes of sendBuffer into a new body, so a sendLength above
     * sendBuffer.length throws; the caller's timeout is used and the reply body is returned as is.
     */
    @Override
    public MxResult<byte[]> algHandshake(byte[] sendBuffer, int sendLength, int timeout) {
        LogUtils.v(TAG, "request , sendLength [%d] , body [%s] ", sendLength, HexStringUtils.bytesToHexString(sendBuffer));
        byte[] body = new byte[sendLength];
        System.arraycopy(sendBuffer, 0, body, 0, sendLength);
        MxResult<byte[]> request = request(0xA5, body, timeout);
        return MxResultTransformUtils.map(request, bytes -> bytes);
    }

    @Override
    public MxResult<Boolean> importCertificate(int certificateNumber, int certificateLength, byte[] certificate) {
        // The body is the certificateNumber byte, a 4-byte big-endian length, then the data; for
        // certificateLength 3 it is 8 bytes.
        byte[] body = new byte[1 + 4 + certificateLength];
        body[0] = (byte) certificateNumber;
        //certificate length
        byte[] certLen = BytesUtils.int2BytesHigh(certificateLength);
        System.arraycopy(certLen, 0, body, 1, certLen.length);
        //certificate
        if (certificate != null) {
            // When certificate is null the data area stays zero-filled; otherwise certificate must
            // hold at least certificateLength bytes or the copy throws.
            System.arraycopy(certificate, 0, body, 1 + 4, certificateLength);
        }
        MxResult<byte[]> request = request(0x42, body, 3000);
        return MxResultTransformUtils.map(request, bytes -> true);
    }

    /**
     * Sends the certificate number as one byte and returns only the data after the 4-byte
     * big-endian length prefix. A reply of 00 00 00 02 AA BB yields AA BB, and any bytes past the
     * stated length are dropped.
     */
    @Override
    public MxResult<byte[]> exportCertificate(int certificateNumber) {
        byte[] body = new byte[1];
        body[0] = (byte) certificateNumber;
        MxResult<byte[]> request = request(0x43, body, 3000);
        // A short reply or an out-of-range length would make the copy below throw, so such replies
        // become FAILED_TO_READ_DATA here instead.
        if (request.isSuccess() && !hasLengthPrefixedData(request.getData())) {
            return MxResult.CreateFail(MxErrorCode.FAILED_TO_READ_DATA);
        }
        return MxResultTransformUtils.map(request, bytes -> {
            int length = BytesUtils.bytesToIntHigh(bytes);
            byte[] cert = new byte[length];
            System.arraycopy(bytes, 4, cert, 0, length);
            return cert;
        });
    }

    /**
     * Body layout matches importCertificate: the algorithmType byte, the big-endian dataLength,
     * then dataLength bytes of originalData, which must be non-null and at least that long. The
     * reply is read as length-prefixed data, as in exportCertificate.
     */
    @Override
    public MxResult<byte[]> digest(int algorithmType, int dataLength, byte[] originalData) {
        LogUtils.v(TAG, "digest , algorithmType [%d] ", algorithmType);
        byte[] body = new byte[1 + 4 + dataLength];
        body[0] = (byte) algorithmType;
        //data length
        byte[] dataLen = BytesUtils.int2BytesHigh(dataLength);
        System.arraycopy(dataLen, 0, body, 1, dataLen.length);
        //data
        System.arraycopy(originalData, 0, body, 1 + 4, dataLength);
        MxResult<byte[]> request = request(0x46, body, 3000);
        if (request.isSuccess() && !hasLengthPrefixedData(request.getData())) {
            return MxResult.CreateFail(MxErrorCode.FAILED_TO_READ_DATA);
        }
        return MxResultTransformUtils.map(request, bytes -> {
            int keyLength = BytesUtils.bytesToIntHigh(bytes);
            LogUtils.v(TAG, "digest , KeyLength [%d] ", keyLength);
            byte[] key = new byte[keyLength];
            System.arraycopy(bytes, 4, key, 0, keyLength);
            return key;
        });
    }

    /**
     * Allows 30 seconds and reports true on zero status; the reply is only logged.
     */
    @Override
    public MxResult<Boolean> genRSAKeyAir(int keyNumber) {
        byte[] body = new byte[1];
        body[0] = (byte) keyNumber;
        MxResult<byte[]> request = request(0x47, body, 30000);
        if (request.isSuccess()) {
            LogUtils.v(TAG, "genRSAKeyAir , body [%s] ", HexStringUtils.bytesToHexString(request.getData()));
        }
        return MxResultTransformUtils.map(request, bytes -> true);
    }

    /**
     * Same length-prefixed reply handling as exportCertificate, for a one-byte key number.
     */
    @Override
    public MxResult<byte[]> outRSAKeyAir(int keyNumber) {
        byte[] body = new byte[1];
        body[0] = (byte) keyNumber;
        MxResult<byte[]> request = request(0x48, body, 3000);
        if (request.isSuccess() && !hasLengthPrefixedData(request.getData())) {
            return MxResult.CreateFail(MxErrorCode.FAILED_TO_READ_DATA);
        }
        if (request.isSuccess()) {
            LogUtils.v(TAG, "genRSAKeyAir , body [%s] ", HexStringUtils.bytesToHexString(request.getData()));
        }
        return MxResultTransformUtils.map(request, bytes -> {
            int keyLength = BytesUtils.bytesToIntHigh(bytes);
            byte[] key = new byte[keyLength];
            System.arraycopy(bytes, 4, key, 0, keyLength);
            return key;
        });
    }

    /**
     * The length field carries dataLength, but the body is sized from originalData.length. When
     * dataLength is smaller, the bytes after the copied data go out as zeros, and when it is
     * larger the copy throws. The reply comes back length-prefixed, as in exportCertificate.
     */
    @Override
    public MxResult<byte[]> signData(int keyNumber, int dataLength, byte[] originalData) {
        LogUtils.v(TAG, "signData , keyNumber [%d] ", keyNumber);
        byte[] body = new byte[1 + 4 + originalData.length];
        body[0] = (byte) keyNumber;
        //data length
        byte[] dataLen = BytesUtils.int2BytesHigh(dataLength);
        System.arraycopy(dataLen, 0, body, 1, dataLen.length);
        //data
        System.arraycopy(originalData, 0, body, 1 + 4, dataLength);
        MxResult<byte[]> request = request(0x54, body, 3000);
        if (request.isSuccess() && !hasLengthPrefixedData(request.getData())) {
            return MxResult.CreateFail(MxErrorCode.FAILED_TO_READ_DATA);
        }
        return MxResultTransformUtils.map(request, bytes -> {
            int keyLength = BytesUtils.bytesToIntHigh(bytes);
            LogUtils.v(TAG, "signData , KeyLength [%d] ", keyLength);
            byte[] key = new byte[keyLength];
            System.arraycopy(bytes, 4, key, 0, keyLength);
            return key;
        });
    }

    /**
     * Checks that a reply can be read as a 4-byte big-endian length followed by that many bytes.
     * Null, fewer than 4 bytes, a negative length or a length beyond the remaining bytes all fail.
     * For example, 00 00 00 03 plus 3 bytes passes, while the same prefix with 2 bytes does not.
     */
    private static boolean hasLengthPrefixedData(byte[] bytes) {
        if (bytes == null || bytes.length < 4) {
            return false;
        }
        int length = BytesUtils.bytesToIntHigh(bytes);
        return length >= 0 && length <= bytes.length - 4;
    }

    /**
     * Appends one string field at the cursor sendlen[0] as a 4-byte big-endian UTF-8 byte count
     * followed by the bytes, then advances the cursor. The one-element array lets successive calls
     * share the cursor, and "ab" writes 00 00 00 02 61 62 and moves it by 6. A null data throws,
     * as does a field that runs past the end of sendBuff.
     */
    public void zzCommonSend(String data, byte[] sendBuff, int[] sendlen) {
        byte[] dataBytes = data.getBytes(StandardCharsets.UTF_8);
        byte[] dataLength = BytesUtils.int2BytesHigh(dataBytes.length);
        System.arraycopy(dataLength, 0, sendBuff, sendlen[0], 4);
        sendlen[0] += 4;
        System.arraycopy(dataBytes, 0, sendBuff, sendlen[0], dataBytes.length);
        sendlen[0] += dataBytes.length;
    }

    /**
     * Serialises the request, the capture detail and the device identity into one body, sends it
     * as command 0xAB with a 30-second timeout and returns the reply body unchanged. The body
     * holds only length-prefixed values in sequence, with no field names, so reordering or
     * dropping a call below shifts every later field.
     */
    @Override
    public MxResult<byte[]> captureCompressEncryptAndSign(CaptureRequest captureRequest, CaptureDetail captureDetail,
                                                          MXDigitalid digitalid, byte[] FTM_DeviceSubCertEnc, int FTM_DeviceSubCertEncLen,
                                                          byte[] FTM_ThumbPrint, int FTM_ThumbPrintLen) {
        // Working buffer of 102400 bytes; all encoded fields must fit in it or an arraycopy
        // throws, and only the used part is sent.
        byte[] body = new byte[1024 * 100];
        int[] sendlen = new int[1];
        zzCommonSend(captureRequest.getEnv(), body, sendlen);
        zzCommonSend(captureRequest.getPurpose(), body, sendlen);
        zzCommonSend(captureRequest.getSpecVersion(), body, sendlen);
        // The timeout is written like a string field, as a length of 4 and then the big-endian
        // int, so 10000 gives 00 00 00 04 00 00 27 10.
        int timeOut = captureRequest.getTimeOut();
        byte[] timeOutBt = BytesUtils.int2BytesHigh(timeOut);
        byte[] length = BytesUtils.int2BytesHigh(4);
        System.arraycopy(length, 0, body, sendlen[0], 4);
        sendlen[0] += 4;
        System.arraycopy(timeOutBt, 0, body, sendlen[0], timeOutBt.length);
        sendlen[0] += timeOutBt.length;
        zzCommonSend(captureRequest.getCaptureTime(), body, sendlen);
        zzCommonSend(captureRequest.getTransactionId(), body, sendlen);
        zzCommonSend(captureRequest.getDomainUri(), body, sendlen);
        zzCommonSend(captureRequest.getTimeStamp(), body, sendlen);
        zzCommonSend(captureRequest.getFtmCertHeader(), body, sendlen);
        zzCommonSend(captureRequest.getDeviceCertHeader(), body, sendlen);
        zzCommonSend(captureRequest.getMosipEncryptCert(), body, sendlen);
        zzCommonSend(captureDetail.getType(), body, sendlen);
        zzCommonSend(captureDetail.getBioSubType(), body, sendlen);
        // 質量
        int requestedScore = captureDetail.getRequestedScore();
        // Same length-4 int encoding as the timeout field.
        byte[] requestedScoreBt = BytesUtils.int2BytesHigh(requestedScore);
        length = BytesUtils.int2BytesHigh(4);
        System.arraycopy(length, 0, body, sendlen[0], 4);
        sendlen[0] += 4;
        System.arraycopy(requestedScoreBt, 0, body, sendlen[0], requestedScoreBt.length);
        sendlen[0] += requestedScoreBt.length;

        zzCommonSend(captureDetail.getDeviceId(), body, sendlen);
        zzCommonSend(captureDetail.getDeviceSubId(), body, sendlen);
        zzCommonSend(captureDetail.getPreviousHash(), body, sendlen);

        zzCommonSend(digitalid.getTimeStamp(), body, sendlen);
        zzCommonSend(digitalid.getDeviceSubType(), body, sendlen);
        zzCommonSend(digitalid.getType(), body, sendlen);
        zzCommonSend(digitalid.getDeviceProvider(), body, sendlen);
        zzCommonSend(digitalid.getDeviceProviderID(), body, sendlen);
        zzCommonSend(digitalid.getDigitalIDHeader(), body, sendlen);
        //公钥
        length = BytesUtils.int2BytesHigh(FTM_DeviceSubCertEncLen);
        // The two binary fields use the caller's lengths rather than the array lengths, so each
        // array must hold at least that many bytes.
        System.arraycopy(length, 0, body, sendlen[0], 4);
        sendlen[0] += 4;
        System.arraycopy(FTM_DeviceSubCertEnc, 0, body, sendlen[0], FTM_DeviceSubCertEncLen);
        sendlen[0] += FTM_DeviceSubCertEncLen;
        //摘要
        length = BytesUtils.int2BytesHigh(FTM_ThumbPrintLen);
        System.arraycopy(length, 0, body, sendlen[0], 4);
        sendlen[0] += 4;
        System.arraycopy(FTM_ThumbPrint, 0, body, sendlen[0], FTM_ThumbPrintLen);
        sendlen[0] += FTM_ThumbPrintLen;


        // TextUtils.isEmpty treats null and "" alike, so a missing optional field is still sent as
        // four zero bytes and the later fields stay in place.
        if (!TextUtils.isEmpty(captureRequest.getDeviceServiceVersion())) {
            zzCommonSend(captureRequest.getDeviceServiceVersion(), body, sendlen);
        } else {
            zzCommonSend("", body, sendlen);
        }

        if (!TextUtils.isEmpty(captureRequest.getAdditionalParams())) {
            zzCommonSend(captureRequest.getAdditionalParams(), body, sendlen);
        } else {
            zzCommonSend("", body, sendlen);
        }

        if (!TextUtils.isEmpty(captureDetail.getAdditionalParams())) {
            zzCommonSend(captureDetail.getAdditionalParams(), body, sendlen);
        } else {
            zzCommonSend("", body, sendlen);
        }

        if (!TextUtils.isEmpty(digitalid.getAdditionalParams())) {
            zzCommonSend(digitalid.getAdditionalParams(), body, sendlen);
        } else {
            zzCommonSend("", body, sendlen);
        }

        LogUtils.v(TAG, "captureCompressEncryptAndSign , length [%d] ", sendlen[0]);
        // Trims the buffer to the bytes written, so the device receives exactly sendlen[0] bytes.
        byte[] data = new byte[sendlen[0]];
        System.arraycopy(body, 0, data, 0, sendlen[0]);
        MxResult<byte[]> request = request(0xAB, data, 30000);
        if (request.isSuccess()) {
            LogUtils.v(TAG, "captureCompressEncryptAndSign , body [%s] ", HexStringUtils.bytesToHexString(request.getData()));
        }
        return MxResultTransformUtils.map(request, bytes -> bytes);
    }

    /**
     * Zero-terminated string decoding as in getDeviceInfo, for command 0x40.
     */
    @Override
    public MxResult<String> getDevUUID() {
        MxResult<byte[]> request = request(0x40, NULL_BYTES, 3000);
        return MxResultTransformUtils.map(request, bytes -> {
            int i = 0;
            for (; i < bytes.length; i++) {
                if (bytes[i] == 0)
                    break;
            }
            return new String(bytes, 0, i);
        });
    }

    /**
     * The reply holds two 20-byte fields, at 0-19 and 20-39, each read up to its first zero byte.
     * Index 20 is always read, so the body needs at least 21 bytes, and up to 40 when the second
     * field has no zero.
     */
    @Override
    public MxResult<String[]> getManufacturerInfo() {
        MxResult<byte[]> request = request(0xA3, NULL_BYTES, 3000);
        if (request.isSuccess()) {
            LogUtils.v(TAG, "getManufacturerInfo , body [%s] ", HexStringUtils.bytesToHexString(request.getData()));
        }
        return MxResultTransformUtils.map(request, bytes -> {
            String[] info = new String[2];
            int i = 0;
            for (; i < 20; i++) {
                if (bytes[i] == 0)
                    break;
            }
            info[0] = new String(bytes, 0, i);
            for (i = 20; i < 40; i++) {
                if (bytes[i] == 0)
                    break;
            }
            // For example, "AB" then zeros in the first field and "CD" then zeros in the second
            // give {"AB", "CD"}; a field with no zero takes all 20 bytes.
            info[1] = new String(bytes, 20, i - 20);
            return info;
        });
    }

    @Override
    public MxResult<Boolean> enterUpgrade(int upgradeType, byte[] headData) {
        return null;
    }

    @Override
    public MxResult<Boolean> upgrade(int index, byte[] trunk) {
        return null;
    }

    public MxResult<byte[]> getPublicKey() {
        MxResult<byte[]> request = request(0x70, NULL_BYTES, 3000);
        if (request.isSuccess()) {
            LogUtils.v(TAG, "getPublicKey , body [%s] ", HexStringUtils.bytesToHexString(request.getData()));
        }
        return MxResultTransformUtils.map(request, bytes -> bytes);
    }

    /**
     * Sends the caller's body unchanged as command 0x72 and reports true on zero status; body must
     * not be null, since request logs its length.
     */
    public MxResult<Boolean> downloadSession(byte[] body) {
        MxResult<byte[]> request = request(0x72, body, 3000);
        if (request.isSuccess()) {
            LogUtils.v(TAG, "downloadSession , body [%s] ", HexStringUtils.bytesToHexString(request.getData()));
        }
        return MxResultTransformUtils.map(request, bytes -> true);
    }

    /**
     * Runs one command exchange: frame, encode, write, read the head, size and read the rest,
     * decode, then check the status. The write must report exactly the encoded length, or the call
     * fails with FAILED_TO_WRITE_DATA, carrying the returned value as reason when it is negative.
     */
    protected MxResult<byte[]> request(int command, byte[] body, int timeout) {
        LogUtils.v(TAG, "request , cmd [%02X] , bodyLength [%d] , body [%s] ", command, body.length, HexStringUtils.bytesToHexString(body));
        byte[] sendBytes = pack(command, body);
        LogUtils.v(TAG, "request , cmd [%02X] , bodyLength [%d] , pack [%s] ", command, sendBytes.length, HexStringUtils.bytesToHexString(sendBytes));
        // Encodes every byte except the leading 0x02 and trailing 0x03 as two bytes, so a 9-byte
        // empty-body frame becomes 16 bytes.
        byte[] bytes = splitBytes(sendBytes, 1, (sendBytes.length - 2), true);
        //send instructions
        int write = write(bytes, 0, bytes.length, timeout);
        if (write < 0) {
            MxError failCause = MxErrorCode.FAILED_TO_WRITE_DATA;
            failCause.bindReason("WRITE RETURNS : " + write);
            return MxResult.CreateFail(failCause);
        } else if (write != bytes.length) {
            return MxResult.CreateFail(MxErrorCode.FAILED_TO_WRITE_DATA);
        }
        // The head goes into 64 bytes. read stops there or at the first receive under 64 bytes,
        // and at least 5 bytes are needed to reach the length field.
        byte[] head = new byte[64];
        //start receiving data
        LogUtils.v(TAG, "start read");
        int read = read(head, 0, head.length, timeout, true);
        LogUtils.v(TAG, "response , Head [%d],[%s] ", read, HexStringUtils.bytesToHexString(head));
        if (read < 5) {
            return MxResult.CreateFail(MxErrorCode.FAILED_TO_READ_DATA);
        }
        //parse instruction length; 0xFF 0xFF / 0xFF 0xFE marks an untranslated image response
        boolean needTrans = !((head[1] == (byte) 0xFF) && (head[2] == (byte) 0xFF || head[2] == (byte) 0xFE));
        int realDataLen;
        if (needTrans) {
            // In an encoded reply, bytes 1-4 carry the big-endian length as two nibble pairs. The
            // total is that length doubled plus 8 framing bytes: the start byte, four length
            // bytes, the encoded check byte and the end byte. A length of 3 gives 14 bytes.
            byte[] length = new byte[]{mergeByte(head[1], head[2]), mergeByte(head[3], head[4])};
            LogUtils.v(TAG, "response , lenHigh [0x%02X]", length[0]);
            LogUtils.v(TAG, "response , lenLow [0x%02X]", length[1]);
            int responseLen = BytesUtils.bytes2ShortHigh(length);
            LogUtils.v(TAG, "response , length [0x%02X] %d", responseLen, responseLen);
            realDataLen = responseLen * 2 + 4 + 4;
        } else {
            // Unencoded replies have no usable length field, so a fixed size is expected: 5 head
            // bytes, 46080 data bytes and 2 trailing bytes, 46087 in all.
            int imageLength = 96 * 96 * 5;
            realDataLen = 5 + imageLength + 1 + 1;
            LogUtils.v(TAG, "response , realDataLen getImage : %d", realDataLen);
        }
        LogUtils.v(TAG, "response , realDataLen : %d", realDataLen);
        // Fails if the head already holds more than the whole frame, or if an encoded frame is
        // under 12 bytes, the smallest that still has the check pair and end byte after index 9.
        if (realDataLen < read || (needTrans && realDataLen < 12)) {
            MxError error = MxErrorCode.FAILED_TO_READ_DATA;
            error.bindReason("READ LENGTH ERROR");
            return MxResult.CreateFail(error);
        }
        byte[] responseAll = new byte[realDataLen];
        System.arraycopy(head, 0, responseAll, 0, read);
        // Only the part after the head is read, and it must arrive in full within the timeout or
        // the call fails.
        int remainLength = realDataLen - read;
        LogUtils.v(TAG, "response , remainLength : %d", remainLength);
        if (remainLength > 0) {
            int readTail = read(responseAll, read, remainLength, timeout, false);
            LogUtils.v(TAG, "read 6 readTail : %d ", readTail);
            if (remainLength != readTail) {
                MxError error = MxErrorCode.FAILED_TO_READ_DATA;
                error.bindReason("READ LENGTH ERROR");
                return MxResult.CreateFail(error);
            }
        }
        LogUtils.d(TAG, "response responseAll , [%s] ", responseAll);
        int sw1;
        byte[] responseBody;
        if (needTrans) {
            // In the encoded layout the pair at 5-6 is the status and the pair at 7-8 is skipped.
            // The pairs from 9 up to the end byte merge into the body followed by the check byte,
            // which copyOf drops. Length 3 gives a 14-byte frame, two merged bytes and a one-byte
            // body.
            sw1 = mergeByte(responseAll[5], responseAll[6]);
            byte[] merge = mergeBytes(responseAll, 9, responseAll.length - 9 - 1);
            LogUtils.v(TAG, "response merge , [%s] ", HexStringUtils.bytesToHexString(merge));
            responseBody = Arrays.copyOf(merge, merge.length - 1);

        } else {
            // In the unencoded layout the status is the raw byte 3, and the body runs from byte 5
            // up to the last two bytes, 46080 bytes; only the last 20 bytes of frame and body are
            // logged.
            byte[] responseTail = new byte[20];
            System.arraycopy(responseAll, responseAll.length - 20, responseTail, 0, 20);
            LogUtils.d(TAG, "response responseAllEnd , [%s] ", responseTail);
            sw1 = responseAll[3];
            responseBody = Arrays.copyOfRange(responseAll, 5, responseAll.length - 1 - 1);
            byte[] bodyTail = new byte[20];
            System.arraycopy(responseBody, responseBody.length - 20, bodyTail, 0, 20);
            LogUtils.d(TAG, "response responseAllEnd getImage , [%s] ", bodyTail);
        }
        // Any non-zero status fails the call with the status as code, so methods that map to true
        // only succeed on status 0.
        if (sw1 != 0) {
            MxError error = MxErrorCode.INSTRUCTION_EXECUTION_EXCEPTION;
            error.bindReason("SW1 RETURNS : " + sw1);
            LogUtils.v(TAG, "response , sw1Error [%d] ", sw1);
            return MxResult.CreateFail(sw1, error);
        }
        LogUtils.d(TAG, "response responseBody , [%s] ", responseBody);
        return MxResult.CreateSuccess(responseBody);
    }

    /**
     * Builds the plain frame: 0x02, the big-endian length of 4 plus the body, the command byte,
     * three zero bytes, the body, an XOR check and 0x03. For example, command 0x09 with an empty
     * body gives 02 00 04 09 00 00 00 0D 03.
     */
    protected byte[] pack(int command, byte[] body) {
        byte[] buffer = new byte[1 + 2 + 1 + 3 + body.length + 1 + 1];
        int index = 0;
        buffer[index++] = 0x02;
        byte[] dataLength = BytesUtils.short2BytesHigh((short) (4 + body.length));
        System.arraycopy(dataLength, 0, buffer, index, dataLength.length);
        index += dataLength.length;
        buffer[index++] = (byte) command;
        buffer[index++] = 0x00;
        buffer[index++] = 0x00;
        buffer[index++] = 0x00;
        System.arraycopy(body, 0, buffer, index, body.length);
        index += body.length;
        int check = 0;
        // The check starts at index 1, so it covers the length, command, zero bytes and body but
        // not the start byte.
        for (int i = 1; i < index; i++) {
            check = check ^ buffer[i];
        }
        buffer[index++] = (byte) check;
        buffer[index] = 0x03;
        return buffer;
    }

    /**
     * Merges two split bytes back into one byte
     *
     * @param data1 byte carrying the high nibble
     * @param data2 byte carrying the low nibble
     * @return merged byte
     */
    public final byte mergeByte(byte data1, byte data2) {
        // Masking with 0xCF clears bits 4 and 5, which removes the 0x30 that splitBytes adds, so
        // 0x3A and 0x35 merge to 0xA5. Bits 6 and 7 of data2 survive the mask, so only inputs in
        // 0x30..0x3F round-trip exactly.
        byte result = (byte) ((data1 & 0xCF) << 4);
        result += (data2 & 0xCF);
        return result;
    }

    /**
     * Merges every two bytes of the range into one byte
     *
     * @param data
     * @param start
     * @param length Multiple of two
     * @return
     */
    public final byte[] mergeBytes(byte[] data, int start, int length) {
        // An odd length or a range past the array end throws before anything is merged. Four bytes
        // 30 31 3F 3F from start give 01 FF.
        if (length % 2 != 0) {
            throw new IllegalArgumentException(
                    "length must be multiple of 2,current is " + length + ",byte length " + data.length + ",offset " + start);
        }
        if (start + length > data.length) {
            throw new IllegalArgumentException("byte's length is blow offset + length !");
        }
        byte[] result = new byte[length / 2];
        for (int i = 0; i < length / 2; i++) {
            byte merge = mergeByte(data[start + i * 2], data[start + (i * 2 + 1)]);
            result[i] = merge;
        }
        return result;
    }

    /**
     * Encodes datas[start..start+dataLen) as two bytes per byte, high nibble first, each plus
     * 0x30, so 0xA5 becomes 3A 35. With autoAddFlag the bytes before and after the range are
     * copied around the encoded part, giving datas.length + dataLen bytes; without it only the 2 *
     * dataLen encoded bytes are returned.
     */
    public final byte[] splitBytes(byte[] datas, int start, int dataLen, boolean autoAddFlag) {
        if (start + dataLen > datas.length) {
            throw new IllegalArgumentException("bytes's length is blow offset + length !");
        }
        byte[] result;
        int off = 0;
        if (autoAddFlag) {
            result = new byte[datas.length + dataLen];
            off = start;
            // Copies start + 1 bytes; the last of them lands in the first encoded slot and is
            // overwritten by the loop.
            System.arraycopy(datas, 0, result, 0, start + 1);
            // extra counts the bytes after the range, and they go to the end of the result. When
            // request calls with start 1 and dataLen length - 2, this is the trailing 0x03.
            int extra = datas.length - (start + dataLen);
            System.arraycopy(datas, start + dataLen, result, result.length - extra, extra);
        } else {
            result = new byte[dataLen * 2];
        }
        for (int i = start; i < start + dataLen; i++) {
            byte highNibble = (byte) (datas[i] >> 4 & 0xf);
            highNibble += 0x30;
            byte lowNibble = (byte) (datas[i] & 0xf);
            lowNibble += 0x30;
            result[off + (i - start) * 2] = highNibble;
            result[off + (i - start) * 2 + 1] = lowNibble;
        }
        return result;
    }

    /**
     * write in serial
     *
     * @param data   data body
     * @param offset
     * @param length
     * @param timeout
     * @return number of bytes written
     */
    protected int write(byte[] data, int offset, int length, int timeout) {
        // Sends in pieces of at most 1024 bytes and pauses 30 ms after each piece that sent
        // something. The loop ends when everything is sent, the timeout passes, or a send reports
        // under 64 bytes, including zero or a negative value. A 16-byte command therefore goes out
        // in one send, and the total is compared with the length by request.
        LogUtils.v(TAG, "write , split [%s] ", HexStringUtils.bytesToHexString(data));
        int LENGTH_PER_PACKAGE = 1024;
        int write = 0;
        long startTime = System.currentTimeMillis();
        while (write < length) {
            int lenToSend = Math.min(length - write, LENGTH_PER_PACKAGE);
            LogUtils.v(TAG, "write 0 lenToSend: %d ", lenToSend);
            long nowTime = System.currentTimeMillis();
            // The remaining time is checked only before each piece, so a piece already handed to
            // send is not cut short by the timeout.
            int timeRemaining = (int) (timeout - (nowTime - startTime));
            if (timeRemaining <= 0) {
                // timeout
                break;
            }
            LogUtils.v(TAG, "write 1");
            byte[] sendData = new byte[lenToSend];
            System.arraycopy(data, offset + write, sendData, 0, lenToSend);
            int transfer = MxUartConnector.send(mPort, sendData);
            LogUtils.v(TAG, "write 3 %d ", transfer);
            if (transfer > 0) {
                write += transfer;
                SystemClock.sleep(30);
                LogUtils.v(TAG, "write 4 write: %d ", write);
            }
            if (transfer < 64) {
                break;
            }
        }
        return write;
    }

    /**
     * read serially
     *
     * @param buffer         Receiving data cache
     * @param offset
     * @param expectedLength Expect to receive data length
     * @param timeout
     * @param readHead       whether the response head is being read
     * @return number of bytes read, or the non-zero result of waiting for data
     */
    protected int read(byte[] buffer, int offset, int expectedLength, int timeout, boolean readHead) {
        // Receives up to expectedLength bytes at offset in pieces of at most 1024, waiting for
        // data before each receive. In head mode it stops after the first receive under 64 bytes;
        // otherwise it runs until expectedLength is reached or the timeout passes. It returns the
        // count received, or the non-zero value from waitData as soon as one occurs.
        LogUtils.v(TAG, "read 1 length : %d , timeout : %d", expectedLength, timeout);
        final int LENGTH_PER_PACKAGE = 1024;
        int length = 0;
        long startTime = System.currentTimeMillis();
        while (length < expectedLength) {
            int lenToReceive = Math.min(expectedLength - length, LENGTH_PER_PACKAGE);
            long nowTime = System.currentTimeMillis();
            int timeRemaining = (int) (timeout - (nowTime - startTime));
            if (timeRemaining <= 0) {
                LogUtils.v(TAG, "read 0 timeRemaining is over ");
                break;
            }
            LogUtils.v(TAG, "read 1 lenToReceive : %d ", lenToReceive);

            // Each wait is given the whole timeout, not the time left, and a non-zero return ends
            // the read at once, dropping the count gathered so far.
            int result = MxUartConnector.waitData(mPort, timeout);
            //success when 0
            if(result != 0) {
                return result;
            }

            byte[] receiveData = new byte[lenToReceive];
            int transfer = MxUartConnector.receive(mPort, receiveData);
            LogUtils.v(TAG, "read 3 transfer : %d ", transfer);

            if (transfer > 0) {
                System.arraycopy(receiveData, 0, buffer, offset + length, lenToReceive);
                length += transfer;
                LogUtils.v(TAG, "read 4 readL : %d ", length);
            }
            if (readHead) {
                if (transfer < 64) {
                    LogUtils.v(TAG, "read 5 transfer : %d ", transfer);
                    break;
                }
            } else {
                // Outside head mode short receives do not end the loop, so a long reply can arrive
                // in many small pieces.
                if (length >= expectedLength) {
                    break;
                }
            }
        }
        return length;
    }

}
