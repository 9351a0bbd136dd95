/*
 * Sends commands to a USB fingerprint device through MxUsbVcDriver and turns its replies into
 * MxResult values. Each public operation builds a command body and calls request with a command
 * number and a timeout, then converts the returned body into a typed result with
 * MxResultTransformUtils.map. request optionally AES-encrypts the body, frames it with pack,
 * expands it with splitBytes, and writes it in chunks. It then reads a head, works out the full
 * reply length from it, reads the rest, and extracts a status byte and a body. State is shared
 * across calls: the image size used to recognise image replies, the AES flag and ciphers set
 * through setAESKey and setAESStatus, and the cancelCapture flag that cancelCaptureInner raises
 * while captureExtractSignEncrypt waits in read. setAESKey must succeed before setAESStatus(true);
 * otherwise request has no cipher and fails every non-empty body with AES_ENCRYPT_FAILED.
 */
package com.lanmelix.driver.usb.vc.protocol;

import android.text.TextUtils;

import com.lanmelix.bean.CaptureDetail;
import com.lanmelix.bean.CaptureRequest;
import com.lanmelix.bean.MXDigitalid;
import com.lanmelix.cipher.RSAEncrypt;
import com.lanmelix.common.LogUtils;
import com.lanmelix.common.MxError;
import com.lanmelix.common.MxErrorCode;
import com.lanmelix.common.MxImage;
import com.lanmelix.common.MxResult;
import com.lanmelix.common.MxResultTransformUtils;
import com.lanmelix.driver.usb.vc.connector.MxUsbVcDriver;
import com.lanmelix.utils.ArrayUtils;
import com.lanmelix.utils.BytesUtils;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

/**
 * Holds per-connection protocol state. Every command goes through the single request method, so
 * the current AES mode and the configured image size shape every exchange that follows them.
 */
public class MxVcProtocolImpl implements MxVcProtocol {

    private static final String TAG = "MxVcProtocolImpl";
    /**
     * Body for commands without parameters. request skips AES for it because it checks body.length
     * > 0, and pack still produces a 9-byte frame around it.
     */
    private static final byte[] NULL_BYTES = new byte[]{};
    /**
     * Transport for write and read; its getMaxWritePackageSize value sets how write splits
     * outgoing data.
     */
    private final MxUsbVcDriver mFingerDriver;

    /**
     * The default 400 by 500 size is compared in request against the size fields of a binary reply
     * head. When they match, the reply length is computed as width times height, so these must
     * hold the device's real size (for example from getImageWidthHeight) for image replies to be
     * sized that way.
     */
    private int mImageWidth = 400;
    private int mImageHeight = 500;
    /**
     * Created only by setAESKey, after the device has accepted the session key. Both are set to
     * null when the key download fails or when AES is switched off.
     */
    private Cipher encryptAesCipher;
    private Cipher decryptAesCipher;
    /**
     * While true, request encrypts every non-empty outgoing body and decrypts every non-empty
     * reply body, and pack writes 0x02 into the frame's AES flag byte.
     */
    private boolean aesStatus = false;
    /**
     * Volatile because cancelCaptureInner sets it from another thread while read loops inside
     * captureExtractSignEncrypt. captureExtractSignEncrypt clears it at the start of each capture,
     * and read checks it while it waits for a reply head.
     */
    private volatile boolean cancelCapture = false;

    public MxVcProtocolImpl(MxUsbVcDriver usbDriver) {
        mFingerDriver = usbDriver;
    }

    public int getImageWidth() {
        return mImageWidth;
    }

    /**
     * Changing the width or height changes how request sizes raw image replies and how image
     * results are wrapped in MxImage. Keep it in step with the device.
     */
    public void setImageWidth(final int imageWidth) {
        this.mImageWidth = imageWidth;
    }

    public int getImageHeight() {
        return mImageHeight;
    }

    public void setImageHeight(final int imageHeight) {
        this.mImageHeight = imageHeight;
    }

    /**
     * Fetches the device's RSA public key with getPublicKey and converts it to a Java key. It
     * wraps keyBytes with that key, sends the wrapped key with downloadSession, and only after the
     * device accepts builds matching AES/ECB/PKCS5Padding encrypt and decrypt ciphers from the
     * same raw key. It does not turn aesStatus on; the caller does that with setAESStatus. Both
     * requests go out under the current aesStatus. On success the downloadSession result is
     * returned.
     */
    @Override
    public MxResult<Boolean> setAESKey(final byte[] keyBytes) {
        MxResult<byte[]> getPublicKeyResult = getPublicKey();
        if (!getPublicKeyResult.isSuccess()) {
            return MxResult.CreateFail(getPublicKeyResult);
        }
        LogUtils.v(TAG, "getPublicKeyResult , PublicKeyLength [%d] ", getPublicKeyResult.getData().length);

        // The device returns its key in its own byte format; RSAEncrypt converts it to an
        // RSAPublicKey before encryption.
        RSAPublicKey javaPubKey = RSAEncrypt.DeviceRSAPubKeyToJavaPubKey(getPublicKeyResult.getData());
        byte[] encSessionKey;
        try {
            encSessionKey = RSAEncrypt.encrypt(javaPubKey, keyBytes);
        } catch (Exception e) {
            e.printStackTrace();
            return MxResult.CreateFail(MxErrorCode.RSA_ENCRYPT_FAILED);
        }

        // A null result from the RSA helper is treated the same as a thrown exception.
        if (encSessionKey == null) {
            return MxResult.CreateFail(MxErrorCode.RSA_ENCRYPT_FAILED);
        }

        MxResult<Boolean> downloadSessionResult = downloadSession(encSessionKey);

        // The ciphers are built only after the device has accepted the session, so both sides hold
        // the same key. A keyBytes length that AES rejects still yields AES_INIT_FAILED here, even
        // though the device has already received the session key.
        if (downloadSessionResult.isSuccess()) {
            try {
                encryptAesCipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
                encryptAesCipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyBytes, "AES"));
                decryptAesCipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
                decryptAesCipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyBytes, "AES"));
            } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException e) {
                e.printStackTrace();
                return MxResult.CreateFail(MxErrorCode.AES_INIT_FAILED);
            }
        } else {
            // After a failed download no cipher remains. Enabling AES before a later successful
            // setAESKey makes every non-empty request fail.
            encryptAesCipher = null;
            decryptAesCipher = null;
        }
        return downloadSessionResult;
    }

    /**
     * Only flips the flag. Turning it off also drops both ciphers, so turning it back on needs a
     * fresh setAESKey first.
     */
    @Override
    public void setAESStatus(boolean enable) {
        aesStatus = enable;
        if (!aesStatus) {
            encryptAesCipher = null;
            decryptAesCipher = null;
        }
    }

    /**
     * Command 9 with an empty body and a 3-second timeout. The reply is read as a C-style string
     * that ends at the first zero byte, or at the end of the body if there is none. For example,
     * the bytes 'A','B',0,'x' give "AB". The platform default charset decodes it.
     */
    @Override
    public MxResult<String> getDeviceInfo() {
        MxResult<byte[]> request = request(9, NULL_BYTES, 3000, false, false);

        if (request.isSuccess()) {
            LogUtils.d(TAG, "getDeviceInfo , body [%s] ", request.getData());
        }

        return MxResultTransformUtils.map(request, bytes -> {
            int i = 0;
            while (i < bytes.length) {
                if (bytes[i] == 0) {
                    break;
                }
                i++;
            }
            return new String(bytes, 0, i);
        });
    }

    /**
     * The reply holds two fixed 20-byte fields at offsets 0 and 20. String.trim removes leading
     * and trailing characters up to U+0020, which includes zero padding. A reply shorter than 40
     * bytes makes the String constructor throw inside the mapping.
     */
    @Override
    public MxResult<String[]> getDeviceFactoryInfo() {
        MxResult<byte[]> request = request(163, NULL_BYTES, 3000, false, false);

        if (request.isSuccess()) {
            LogUtils.d(TAG, "getDeviceFactoryInfo , body [%s] ", request.getData());
        }

        return MxResultTransformUtils.map(request, bytes -> {
            String factoryName = new String(bytes, 0, 20).trim();
            String moduleName = new String(bytes, 20, 20).trim();
            return new String[]{factoryName, moduleName};
        });
    }

    /**
     * Lays out a zero-filled 40-byte body. Manufacturer bytes go at offset 0 and model bytes at
     * offset 20, each cut to 20 bytes. For example, a 3-byte manufacturer fills positions 0–2, and
     * positions 3–19 stay zero. Null arguments throw before anything is sent.
     */
    @Override
    public MxResult<Boolean> setDeviceFactoryInfo(String manufacturer, String model) {
        byte[] body = new byte[40];
        byte[] manufacturerTemp = manufacturer.getBytes();
        byte[] modelTemp = model.getBytes();
        int length = 20;
        if (manufacturerTemp.length < 20) {
            length = manufacturerTemp.length;
        }
        System.arraycopy(manufacturerTemp, 0, body, 0, length);
        length = 20;
        if (modelTemp.length < 20) {
            length = modelTemp.length;
        }
        System.arraycopy(modelTemp, 0, body, 20, length);

        MxResult<byte[]> request = request(161, body, 3000, false, false);
        // The reply body is ignored; the result is true when the request succeeds.
        return MxResultTransformUtils.map(request, bytes -> true);
    }

    /**
     * Command 166 gets special handling in request: when its first head read is shorter than 5
     * bytes, request retries the read up to 30 times.
     */
    @Override
    public MxResult<String> getDeviceInternalVersion() {
        MxResult<byte[]> request = request(166, NULL_BYTES, 3000, false, false);

        if (request.isSuccess()) {
            LogUtils.d(TAG, "getDeviceInternalVersion , body [%s] ", request.getData());
        }

        return MxResultTransformUtils.map(request, bytes -> {
            int i = 0;
            while (i < bytes.length) {
                if (bytes[i] == 0) {
                    break;
                }
                i++;
            }
            return new String(bytes, 0, i);
        });
    }

    /**
     * Reads two 4-byte values with bytesToIntHigh, width at offset 4 and height at offset 8. The
     * reply must be at least 12 bytes. The values are only returned; mImageWidth and mImageHeight
     * stay as they are until the setters are called.
     */
    @Override
    public MxResult<int[]> getImageWidthHeight() {
        MxResult<byte[]> request = request(153, NULL_BYTES, 3000, false, false);

        if (request.isSuccess()) {
            LogUtils.d(TAG, "getImageWidthHeight , body [%s] ", request.getData());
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
     * Same zero-terminated decoding as getDeviceInfo, using command 14.
     */
    @Override
    public MxResult<String> getDeviceSerialNumber() {
        MxResult<byte[]> request = request(14, NULL_BYTES, 3000, false, false);

        if (request.isSuccess()) {
            LogUtils.d(TAG, "getDeviceSerialNumber , body [%s] ", request.getData());
        }

        return MxResultTransformUtils.map(request, bytes -> {
            int i = 0;
            while (i < bytes.length) {
                if (bytes[i] == 0) {
                    break;
                }
                i++;
            }
            return new String(bytes, 0, i);
        });
    }

    /**
     * A serial number longer than 32 default-charset bytes is refused with NO_PERMISSION before
     * anything is sent. Shorter values go out at their own length, without padding.
     */
    @Override
    public MxResult<Boolean> setDeviceSerialNumber(String serialNumber) {
        byte[] body = serialNumber.getBytes();
        if (body.length > 32) {
            return MxResult.CreateFail(MxErrorCode.NO_PERMISSION);
        }
        MxResult<byte[]> request = request(13, body, 3000, false, false);

        return MxResultTransformUtils.map(request, bytes -> true);
    }

    /**
     * The cast to short keeps only the low 16 bits of baudRate before short2Bytes encodes them.
     */
    @Override
    public MxResult<Boolean> setDeviceBaudRate(int baudRate) {
        byte[] body = BytesUtils.short2Bytes((short) baudRate);
        MxResult<byte[]> request = request(62, body, 3000, false, false);

        return MxResultTransformUtils.map(request, bytes -> true);
    }

    /**
     * The reply starts with two 2-byte values, total then used. The result is "free/total"; for
     * example, total 1000 and used 3 give "997/1000".
     */
    @Override
    public MxResult<String> getStoreMaxNumber() {
        MxResult<byte[]> request = request(110, NULL_BYTES, 3000, false, false);

        if (request.isSuccess()) {
            LogUtils.d(TAG, "getStoreMaxNumber , body [%s] ", request.getData());
        }

        return MxResultTransformUtils.map(request, bytes -> {
            int total = BytesUtils.bytes2ShortHigh(bytes);
            int used = BytesUtils.bytes2ShortHigh(bytes, 2);
            return (total - used) + "/" + total;
        });
    }

    /**
     * Same command and parsing as the String overload, but returns {free, total} as numbers. Total
     * 1000 and used 3 give {997, 1000}.
     */
    @Override
    public MxResult<int[]> getStoreMaxNumber(Integer flag) {
        MxResult<byte[]> request = request(110, NULL_BYTES, 3000, false, false);

        if (request.isSuccess()) {
            LogUtils.d(TAG, "getStoreMaxNumber , body [%s] ", request.getData());
        }

        return MxResultTransformUtils.map(request, bytes -> {
            int total = BytesUtils.bytes2ShortHigh(bytes);
            int used = BytesUtils.bytes2ShortHigh(bytes, 2);
            return new int[]{total - used, total};
        });
    }

    /**
     * The single body byte is 0x00 unless control is 1. Then it is 0x01 for lamp number 0 and 0x02
     * for any other number. For example, lamp(3, 1) sends 0x02 and lamp(0, 5) sends 0x00.
     */
    @Override
    public MxResult<Boolean> lamp(int no, int control) {
        byte[] body = new byte[1];
        if (control == 1) {
            if (no == 0) {
                body[0] = 0x01;
            } else {
                body[0] = 0x02;
            }
        }

        MxResult<byte[]> request = request(60, body, 3000, false, false);

        if (request.isSuccess()) {
            LogUtils.d(TAG, "lamp , body [%s] ", request.getData());
        }

        return MxResultTransformUtils.map(request, bytes -> true);
    }

    /**
     * When the reply head's size fields match the configured size, request returns exactly width
     * times height body bytes (after decryption when AES is on). These are wrapped in an MxImage
     * together with the current width and height.
     */
    @Override
    public MxResult<MxImage> getFinalImage() {
        MxResult<byte[]> request = request(49, NULL_BYTES, 3000, false, false);
        return MxResultTransformUtils.map(request, bytes -> new MxImage(mImageWidth, mImageHeight, 1, bytes));
    }

    @Override
    public MxResult<Boolean> detectFinger() {
        MxResult<byte[]> request = request(33, NULL_BYTES, 3000, false, false);

        // Every other failure is passed on unchanged, and a successful reply means true. request
        // carries the failing status byte in getSw1.
        if (!request.isSuccess()) {
            // SW1 60: no finger on the sensor
            if (request.getSw1() == 60) {
                return MxResult.CreateSuccess(false);
            }
        }

        return MxResultTransformUtils.map(request, bytes -> true);
    }

    /**
     * Returns the first reply byte cast to int, so byte values above 127 become negative. An empty
     * reply body throws inside the mapping.
     */
    @Override
    public MxResult<Integer> captureImages() {
        MxResult<byte[]> request = request(34, NULL_BYTES, 3000, false, false);
        return MxResultTransformUtils.map(request, bytes -> (int) bytes[0]);
    }

    /**
     * Same wrapping as getFinalImage, with command 31.
     */
    @Override
    public MxResult<MxImage> uploadImage() {
        MxResult<byte[]> request = request(31, NULL_BYTES, 3000, false, false);
        return MxResultTransformUtils.map(request, bytes -> new MxImage(mImageWidth, mImageHeight, 1, bytes));
    }

    @Override
    public MxResult<Integer> getFeatureType() {
        MxResult<byte[]> request = request(45, NULL_BYTES, 3000, false, false);
        return MxResultTransformUtils.map(request, bytes -> (int) bytes[0]);
    }

    /**
     * Only the low 8 bits of featureType are sent.
     */
    @Override
    public MxResult<Boolean> setFeatureType(int featureType) {
        byte[] body = new byte[1];
        body[0] = (byte) featureType;
        MxResult<byte[]> request = request(59, body, 3000, false, false);
        return MxResultTransformUtils.map(request, bytes -> true);
    }

    /**
     * The body is 36 bytes: 2 bytes flag, 2 bytes bufferId, 1 byte duplicate-check switch (1 or
     * 0), then 31 zero bytes.
     */
    @Override
    public MxResult<Boolean> fingerEnroll(int flag, int bufferId, boolean checkDuplicates) {
        byte[] checkDuplicatesTemp = new byte[1];
        checkDuplicatesTemp[0] = checkDuplicates ? (byte) 0x01 : (byte) 0x00;
        byte[] body = ArrayUtils.merge(BytesUtils.short2BytesHigh((short) flag),
                BytesUtils.short2BytesHigh((short) bufferId), checkDuplicatesTemp, new byte[31]);

        MxResult<byte[]> request = request(104, body, 3000, false, false);

        return MxResultTransformUtils.map(request, bytes -> true);
    }

    /**
     * The body is four 2-byte values in this order: flagA, bufferIdA, flagB, bufferIdB, 8 bytes in
     * all. A mismatch shows up only as a failed result carrying the device's status byte.
     */
    @Override
    public MxResult<Boolean> match(int flagA, int bufferIdA, int flagB, int bufferIdB) {
        byte[] body = ArrayUtils.merge(BytesUtils.short2BytesHigh((short) flagA),
                BytesUtils.short2BytesHigh((short) bufferIdA), BytesUtils.short2BytesHigh((short) flagB),
                BytesUtils.short2BytesHigh((short) bufferIdB));

        MxResult<byte[]> request = request(98, body, 3000, false, false);

        return MxResultTransformUtils.map(request, bytes -> true);
    }

    /**
     * The body is three 2-byte values: bufferId, startPage, pageNum. The search gets a 20-second
     * timeout instead of the usual 3 seconds.
     */
    @Override
    public MxResult<Integer> fingerSearch(int bufferId, int startPage, int pageNum) {
        byte[] body = ArrayUtils.merge(BytesUtils.short2BytesHigh((short) bufferId),
                BytesUtils.short2BytesHigh((short) startPage), BytesUtils.short2BytesHigh((short) pageNum));

        MxResult<byte[]> request = request(105, body, 20 * 1000, false, false);

        // A successful reply needs at least 2 bytes for the result. A shorter one becomes a
        // failure with status 0x47, which is 71 and matches the bound reason text.
        if (request.isSuccess() && request.getData().length < 2) {
            MxError sw1Error = MxErrorCode.INSTRUCTION_EXECUTION_EXCEPTION;
            sw1Error.bindReason("SW1 RETURNS : 71");
            return MxResult.CreateFail(0x47, sw1Error);
        }

        // The first two reply bytes are read as a short and widened to int.
        return MxResultTransformUtils.map(request, bytes -> (int) BytesUtils.bytes2ShortHigh(bytes));
    }

    @Override
    public MxResult<Boolean> fingerDelete(int flag, int bufferId) {
        // The body is 4 bytes: 2-byte flag, then 2-byte bufferId.
        byte[] body = ArrayUtils.merge(BytesUtils.short2BytesHigh((short) flag),
                BytesUtils.short2BytesHigh((short) bufferId));

        MxResult<byte[]> request = request(106, body, 3000, false, false);

        return MxResultTransformUtils.map(request, bytes -> true);
    }

    @Override
    public MxResult<Boolean> fingerErase() {
        MxResult<byte[]> request = request(107, NULL_BYTES, 3000, false, false);

        return MxResultTransformUtils.map(request, bytes -> true);
    }

    /**
     * Same 4-byte flag and bufferId body as fingerDelete. The reply body is returned unchanged.
     */
    @Override
    public MxResult<byte[]> uploadFeature(int flag, int bufferId) {
        byte[] body = ArrayUtils.merge(BytesUtils.short2BytesHigh((short) flag),
                BytesUtils.short2BytesHigh((short) bufferId));

        MxResult<byte[]> request = request(108, body, 3000, false, false);

        return MxResultTransformUtils.map(request, bytes -> bytes);
    }

    /**
     * The body is the 2-byte flag, the 2-byte bufferId, then the whole feature array.
     */
    @Override
    public MxResult<Boolean> downloadFeature(int flag, int bufferId, byte[] feature) {
        byte[] body = ArrayUtils.merge(BytesUtils.short2BytesHigh((short) flag),
                BytesUtils.short2BytesHigh((short) bufferId), feature);

        MxResult<byte[]> request = request(109, body, 3000, false, false);

        return MxResultTransformUtils.map(request, bytes -> true);
    }

    /**
     * The timeout value is sent to the device through int2Bytes, not int2BytesHigh. The host's own
     * limit for writing and reading stays fixed at 6000 ms, whatever value is sent.
     */
    @Override
    public MxResult<MxImage> getFinalImageAutomatically(int timeout) {
        byte[] body = BytesUtils.int2Bytes(timeout);
        MxResult<byte[]> request = request(151, body, 6 * 1000, false, false);

        return MxResultTransformUtils.map(request, bytes -> new MxImage(mImageWidth, mImageHeight, 1, bytes));
    }

    /**
     * Copies only the first sendLength bytes of sendBuffer into the body. A sendLength larger than
     * the buffer throws before sending. The caller's timeOut is used for both write and read.
     */
    @Override
    public MxResult<byte[]> algHandshake(byte[] sendBuffer, int sendLength, int timeOut) {
        LogUtils.d(TAG, "request , sendLength [%d]", sendLength);
        LogUtils.d(TAG, "request , body [%s] ", sendBuffer);
        final byte[] body = new byte[sendLength];
        System.arraycopy(sendBuffer, 0, body, 0, sendLength);

        MxResult<byte[]> request = request(165, body, timeOut, false, false);

        return MxResultTransformUtils.map(request, bytes -> bytes);
    }

    /**
     * The body is [certificate number][4-byte length][certificate bytes], 5 + certificateLength
     * bytes in all. For example, a 3-byte certificate makes an 8-byte body. With a null
     * certificate the data area stays zero-filled at the stated length.
     */
    @Override
    public MxResult<Boolean> importCertificate(int certificateNumber, int certificateLength, byte[] certificate) {
        byte[] body = new byte[5 + certificateLength];
        body[0] = (byte) certificateNumber;
        byte[] length = BytesUtils.int2BytesHigh(certificateLength);
        System.arraycopy(length, 0, body, 1, length.length);
        if (null != certificate) {
            System.arraycopy(certificate, 0, body, 5, certificateLength);
        }
        MxResult<byte[]> request = request(66, body, 3 * 1000, false, false);
        return MxResultTransformUtils.map(request, bytes -> true);
    }

    /**
     * The reply starts with a 4-byte length followed by that many certificate bytes. Bytes beyond
     * that length are dropped, and a length larger than what arrived throws inside the mapping.
     */
    @Override
    public MxResult<byte[]> exportCertificate(int certificateNumber) {
        byte[] body = new byte[1];
        body[0] = (byte) certificateNumber;
        MxResult<byte[]> request = request(67, body, 3 * 1000, false, false);

        return MxResultTransformUtils.map(request, bytes -> {
            int length = BytesUtils.bytesToIntHigh(bytes);
            byte[] result = new byte[length];
            System.arraycopy(bytes, 4, result, 0, length);
            return result;
        });
    }

    /**
     * Uses the same type-length-data body layout as importCertificate. data must hold at least
     * dataLength bytes. The reply is parsed as a 4-byte length and then that many result bytes.
     */
    @Override
    public MxResult<byte[]> digest(int algorithmType, int dataLength, byte[] data) {
        LogUtils.v(TAG, "digest , algorithmType [%d] ", algorithmType);
        byte[] body = new byte[5 + dataLength];
        body[0] = (byte) algorithmType;
        byte[] length = BytesUtils.int2BytesHigh(dataLength);
        System.arraycopy(length, 0, body, 1, length.length);
        System.arraycopy(data, 0, body, 5, dataLength);

        MxResult<byte[]> request = request(70, body, 3 * 1000, false, false);

        return MxResultTransformUtils.map(request, bytes -> {
            int keyLength = BytesUtils.bytesToIntHigh(bytes);
            LogUtils.v(TAG, "digest , KeyLength [%d] ", keyLength);
            byte[] key = new byte[keyLength];
            System.arraycopy(bytes, 4, key, 0, keyLength);
            return key;
        });
    }

    /**
     * Allows 30 seconds for this command, against 3 seconds for most others.
     */
    @Override
    public MxResult<Boolean> genRSAKeyAir(int keyNumber) {
        byte[] body = new byte[1];
        body[0] = (byte) keyNumber;
        MxResult<byte[]> request = request(71, body, 30 * 1000, false, false);

        if (request.isSuccess()) {
            LogUtils.d(TAG, "genRSAKeyAir , body [%s] ", request.getData());
        }

        return MxResultTransformUtils.map(request, bytes -> true);
    }

    /**
     * The reply is parsed as a 4-byte length followed by that many key bytes.
     */
    @Override
    public MxResult<byte[]> outRSAKeyAir(int keyNumber) {
        byte[] body = new byte[1];
        body[0] = (byte) keyNumber;
        MxResult<byte[]> request = request(72, body, 3 * 1000, false, false);

        if (request.isSuccess()) {
            LogUtils.d(TAG, "genRSAKeyAir , body [%s] ", request.getData());
        }

        return MxResultTransformUtils.map(request, bytes -> {
            int length = BytesUtils.bytesToIntHigh(bytes);
            byte[] key = new byte[length];
            System.arraycopy(bytes, 4, key, 0, length);
            return key;
        });
    }

    /**
     * Same single-byte body and length-prefixed reply parsing as outRSAKeyAir, using command 83.
     */
    @Override
    public MxResult<byte[]> outRSAPublicKey(int keyNumber) {
        byte[] body = new byte[1];
        body[0] = (byte) keyNumber;
        MxResult<byte[]> request = request(83, body, 3 * 1000, false, false);

        if (request.isSuccess()) {
            LogUtils.d(TAG, "genRSAKeyAir , body [%s] ", request.getData());
        }

        return MxResultTransformUtils.map(request, bytes -> {
            int length = BytesUtils.bytesToIntHigh(bytes);
            byte[] key = new byte[length];
            System.arraycopy(bytes, 4, key, 0, length);
            return key;
        });
    }

    /**
     * The body is sized from data.length, but the length field and the copy use dataLength. When
     * dataLength is smaller, zero bytes follow the copied data in the body. The reply is parsed as
     * a 4-byte length followed by that many signature bytes.
     */
    @Override
    public MxResult<byte[]> signData(int keyNumber, int dataLength, byte[] data) {
        LogUtils.v(TAG, "signData , keyNumber [%d] ", keyNumber);
        byte[] body = new byte[5 + data.length];
        body[0] = (byte) keyNumber;
        byte[] length = BytesUtils.int2BytesHigh(dataLength);
        System.arraycopy(length, 0, body, 1, length.length);
        System.arraycopy(data, 0, body, 5, dataLength);

        MxResult<byte[]> request = request(84, body, 3 * 1000, false, false);

        return MxResultTransformUtils.map(request, bytes -> {
            int keyLength = BytesUtils.bytesToIntHigh(bytes);
            LogUtils.v(TAG, "signData , KeyLength [%d] ", keyLength);
            byte[] key = new byte[keyLength];
            System.arraycopy(bytes, 4, key, 0, keyLength);
            return key;
        });
    }

    /**
     * Appends a 4-byte big-endian length followed by the UTF-8 bytes of the string.
     */
    public void zzCommonSend(String specVersion, byte[] sendBuff, int[] index) {
        // index is a one-element array, so the write position advances across calls and the next
        // field lands right after this one. For example, "1.0" writes a 4-byte length of 3 and
        // then 3 bytes, moving index[0] forward by 7. A null string throws, and writing past the
        // end of sendBuff throws ArrayIndexOutOfBoundsException.
        byte[] bSpecVersion = specVersion.getBytes(StandardCharsets.UTF_8);
        byte[] bLenSpecVersion = BytesUtils.int2BytesHigh(bSpecVersion.length);
        // Exactly four length bytes are copied, so int2BytesHigh must return at least four bytes.
        for (int i = 0; i < 4; i++) {
            sendBuff[index[0] + i] = bLenSpecVersion[i];
        }
        index[0] += 4;
        System.arraycopy(bSpecVersion, 0, sendBuff, index[0], bSpecVersion.length);
        index[0] += bSpecVersion.length;
    }

    /**
     * Serialises the request, capture detail and digital id fields into one body for command 171.
     * Each field is written as a 4-byte length followed by its bytes, in a fixed order with no
     * tags, so field order and field count make up the whole format. Integers use the same shape
     * with a length of 4. A 30-second timeout is used and the raw reply body is returned.
     */
    @Override
    public MxResult<byte[]> captureCompressEncryptAndSign(CaptureRequest captureRequest, CaptureDetail captureDetail, MXDigitalid digitalId, byte[] pubkeyData, int mosipX509PubLen, byte[] thumbPrint, int thumbPrintLen) {
        // A scratch buffer of 102400 bytes. Everything written, key and thumbprint included, must
        // fit in it; only the used prefix is sent.
        byte[] sendBuff = new byte[100 * 1024];
        int[] index = new int[1];

        zzCommonSend(captureRequest.getEnv(), sendBuff, index);
        zzCommonSend(captureRequest.getPurpose(), sendBuff, index);
        zzCommonSend(captureRequest.getSpecVersion(), sendBuff, index);

        // The timeout is encoded like a string field, a length of 4 followed by the 4-byte value,
        // 8 bytes in total.
        int timeOut = captureRequest.getTimeOut();
        byte[] bTimeOut = BytesUtils.int2BytesHigh(timeOut);
        byte[] bLenTimeOut = BytesUtils.int2BytesHigh(4);
        for (int i = 0; i < 4; i++) {
            sendBuff[index[0] + i] = bLenTimeOut[i];
        }
        index[0] += 4;
        System.arraycopy(bTimeOut, 0, sendBuff, index[0], bTimeOut.length);
        index[0] += bTimeOut.length;

        zzCommonSend(captureRequest.getCaptureTime(), sendBuff, index);
        zzCommonSend(captureRequest.getTransactionId(), sendBuff, index);
        zzCommonSend(captureRequest.getDomainUri(), sendBuff, index);
        zzCommonSend(captureRequest.getTimeStamp(), sendBuff, index);
        zzCommonSend(captureRequest.getFtmCertHeader(), sendBuff, index);
        zzCommonSend(captureRequest.getDeviceCertHeader(), sendBuff, index);
        zzCommonSend(captureRequest.getMosipEncryptCert(), sendBuff, index);

        zzCommonSend(captureDetail.getType(), sendBuff, index);
        zzCommonSend(captureDetail.getBioSubType(), sendBuff, index);
        // requestedScore uses the same 8-byte length-plus-value encoding as the timeout.
        int requestedScore = captureDetail.getRequestedScore();
        byte[] bRequestedScore = BytesUtils.int2BytesHigh(requestedScore);
        byte[] bLenRequestedScore = BytesUtils.int2BytesHigh(4);
        for (int i = 0; i < 4; i++) {
            sendBuff[index[0] + i] = bLenRequestedScore[i];
        }
        index[0] += 4;
        System.arraycopy(bRequestedScore, 0, sendBuff, index[0], bRequestedScore.length);
        index[0] += bRequestedScore.length;

        zzCommonSend(captureDetail.getDeviceId(), sendBuff, index);
        zzCommonSend(captureDetail.getDeviceSubId(), sendBuff, index);
        zzCommonSend(captureDetail.getPreviousHash(), sendBuff, index);

        zzCommonSend(digitalId.getTimeStamp(), sendBuff, index);
        zzCommonSend(digitalId.getDeviceSubType(), sendBuff, index);
        zzCommonSend(digitalId.getType(), sendBuff, index);
        zzCommonSend(digitalId.getDeviceProvider(), sendBuff, index);
        zzCommonSend(digitalId.getDeviceProviderID(), sendBuff, index);
        zzCommonSend(digitalId.getDigitalIDHeader(), sendBuff, index);

        // The length field comes from mosipX509PubLen, and exactly that many bytes are copied from
        // pubkeyData, which must be at least that long.
        byte[] bLenPubkeyData = BytesUtils.int2BytesHigh(mosipX509PubLen);
        for (int i = 0; i < 4; i++) {
            sendBuff[index[0] + i] = bLenPubkeyData[i];
        }
        index[0] += 4;
        System.arraycopy(pubkeyData, 0, sendBuff, index[0], mosipX509PubLen);
        index[0] += mosipX509PubLen;

        // The thumbprint is written the same way, with thumbPrintLen bytes copied from thumbPrint.
        byte[] bLenPrintData = BytesUtils.int2BytesHigh(thumbPrintLen);
        for (int i = 0; i < 4; i++) {
            sendBuff[index[0] + i] = bLenPrintData[i];
        }
        index[0] += 4;
        System.arraycopy(thumbPrint, 0, sendBuff, index[0], thumbPrintLen);
        index[0] += thumbPrintLen;

        // TextUtils.isEmpty is true for both null and "". Either case writes a zero-length entry,
        // so optional fields always occupy a slot and null never reaches zzCommonSend.
        if (!TextUtils.isEmpty(captureRequest.getDeviceServiceVersion())) {
            zzCommonSend(captureRequest.getDeviceServiceVersion(), sendBuff, index);
        } else {
            zzCommonSend("", sendBuff, index);
        }

        if (!TextUtils.isEmpty(captureRequest.getAdditionalParams())) {
            zzCommonSend(captureRequest.getAdditionalParams(), sendBuff, index);
        } else {
            zzCommonSend("", sendBuff, index);
        }

        if (!TextUtils.isEmpty(captureDetail.getAdditionalParams())) {
            zzCommonSend(captureDetail.getAdditionalParams(), sendBuff, index);
        } else {
            zzCommonSend("", sendBuff, index);
        }

        if (!TextUtils.isEmpty(digitalId.getAdditionalParams())) {
            zzCommonSend(digitalId.getAdditionalParams(), sendBuff, index);
        } else {
            zzCommonSend("", sendBuff, index);
        }

        LogUtils.v(TAG, "captureCompressEncryptAndSign , length [%d] ", index[0]);
        // index[0] is now the total encoded size; only that many bytes are copied out of the
        // scratch buffer.
        final byte[] body = new byte[index[0]];
        System.arraycopy(sendBuff, 0, body, 0, index[0]);

        MxResult<byte[]> requestResult = request(171, body, 30 * 1000, false, false);

        if (requestResult.isSuccess()) {
            LogUtils.d(TAG, "captureCompressEncryptAndSign , body [%s] ", requestResult.getData());
        }

        return MxResultTransformUtils.map(requestResult, bytes -> bytes);
    }

    /**
     * Zero-terminated string decoding, with a 10-second timeout.
     */
    @Override
    public MxResult<String> getDevUUID() {
        MxResult<byte[]> request = request(64, NULL_BYTES, 10 * 1000, false, false);
        return MxResultTransformUtils.map(request, bytes -> {
            int i = 0;
            while (i < bytes.length) {
                if (bytes[i] == 0) {
                    break;
                }
                i++;
            }
            return new String(bytes, 0, i);
        });
    }

    /**
     * Uses the same command 163 as getDeviceFactoryInfo but decodes it differently. Each 20-byte
     * field is cut at its first zero byte instead of being trimmed, so a field holding "AB"
     * followed by zeros gives "AB", and spaces are kept.
     */
    @Override
    public MxResult<String[]> getManufacturerInfo() {
        MxResult<byte[]> request = request(163, NULL_BYTES, 3000, false, false);

        if (request.isSuccess()) {
            LogUtils.d(TAG, "getManufacturerInfo , body [%s] ", request.getData());
        }

        return MxResultTransformUtils.map(request, bytes -> {
            String[] result = new String[2];
            int i = 0;
            while (i < 20) {
                if (bytes[i] == 0) {
                    break;
                }
                i++;
            }
            result[0] = new String(bytes, 0, i);
            i = 20;
            while (i < 20 + 20) {
                if (bytes[i] == 0) {
                    break;
                }
                i++;
            }
            result[1] = new String(bytes, 20, i - 20);
            return result;
        });
    }

    /**
     * Sends the first inputDataLen bytes as the body and returns the raw reply.
     */
    @Override
    public MxResult<byte[]> base64Encode(byte[] inputData, int inputDataLen) {
        byte[] body = new byte[inputDataLen];
        System.arraycopy(inputData, 0, body, 0, inputDataLen);
        MxResult<byte[]> request = request(87, body, 3 * 1000, false, false);
        if (request.isSuccess()) {
            LogUtils.d(TAG, "base64Encode , body [%s] ", request.getData());
        }

        return MxResultTransformUtils.map(request, bytes -> bytes);
    }

    /**
     * The body is four length-prefixed fields: key, input, IV and AAD. For a 16-byte key, 10 input
     * bytes, a 12-byte IV and no AAD, the size is 4+16+4+10+4+12+4+0 = 54 bytes.
     */
    @Override
    public MxResult<byte[]> aesGcmNoPaddingEncryption(byte[] key, int keyLen, byte[] inputData, int inputDataLen, byte[] iv, int ivDataLen, byte[] aad, int aadDataLen) {
        int iSendLen = 4 + keyLen + 4 + inputDataLen + 4 + ivDataLen + 4 + aadDataLen;
        byte[] bSendData = new byte[iSendLen];
        int iOffSize = 0;

        byte[] bKeyLen = BytesUtils.int2BytesHigh(keyLen);
        System.arraycopy(bKeyLen, 0, bSendData, iOffSize, 4);
        iOffSize += 4;

        System.arraycopy(key, 0, bSendData, iOffSize, keyLen);
        iOffSize += keyLen;

        byte[] bInputDataLen = BytesUtils.int2BytesHigh(inputDataLen);
        System.arraycopy(bInputDataLen, 0, bSendData, iOffSize, 4);
        iOffSize += 4;
        System.arraycopy(inputData, 0, bSendData, iOffSize, inputDataLen);
        iOffSize += inputDataLen;

        byte[] bivDataLen = BytesUtils.int2BytesHigh(ivDataLen);
        System.arraycopy(bivDataLen, 0, bSendData, iOffSize, 4);
        iOffSize += 4;
        System.arraycopy(iv, 0, bSendData, iOffSize, ivDataLen);
        iOffSize += ivDataLen;

        byte[] bAadDataLen = BytesUtils.int2BytesHigh(aadDataLen);
        System.arraycopy(bAadDataLen, 0, bSendData, iOffSize, 4);
        iOffSize += 4;
        if (aadDataLen >= 0) {
            System.arraycopy(aad, 0, bSendData, iOffSize, aadDataLen);
        }
        MxResult<byte[]> request = request(88, bSendData, 6 * 1000, false, false);
        if (request.isSuccess()) {
            LogUtils.d(TAG, "AesGcmNoPaddingEncryption , body [%s] ", request.getData());
        }
        // The reply is a 4-byte length followed by that many output bytes; anything after that is
        // dropped.
        return MxResultTransformUtils.map(request, bytes -> {
            int outEncryptedDataLen = BytesUtils.bytesToIntHigh(bytes, 0);
            LogUtils.d(TAG, "AesGcmNoPaddingEncryption , outEncryptedDataLen [%s] ", outEncryptedDataLen);
            byte[] outEncryptedData = new byte[outEncryptedDataLen];
            System.arraycopy(bytes, 4, outEncryptedData, 0, outEncryptedDataLen);
            return outEncryptedData;
        });
    }

    /**
     * Same four-field body layout and length-prefixed reply parsing as the encryption call, using
     * command 89.
     */
    @Override
    public MxResult<byte[]> aesGcmNoPaddingDecryption(byte[] key, int keyLen, byte[] inputData, int inputDataLen, byte[] iv, int ivDataLen, byte[] aad, int aadDataLen) {
        int iSendLen = 4 + keyLen + 4 + inputDataLen + 4 + ivDataLen + 4 + aadDataLen;
        byte[] bSendData = new byte[iSendLen];
        int iOffSize = 0;

        byte[] bKeyLen = BytesUtils.int2BytesHigh(keyLen);
        System.arraycopy(bKeyLen, 0, bSendData, iOffSize, 4);
        iOffSize += 4;

        System.arraycopy(key, 0, bSendData, iOffSize, keyLen);
        iOffSize += keyLen;

        byte[] bInputDataLen = BytesUtils.int2BytesHigh(inputDataLen);
        System.arraycopy(bInputDataLen, 0, bSendData, iOffSize, 4);
        iOffSize += 4;
        System.arraycopy(inputData, 0, bSendData, iOffSize, inputDataLen);
        iOffSize += inputDataLen;

        byte[] bivDataLen = BytesUtils.int2BytesHigh(ivDataLen);
        System.arraycopy(bivDataLen, 0, bSendData, iOffSize, 4);
        iOffSize += 4;
        if (ivDataLen >= 0) {
            System.arraycopy(iv, 0, bSendData, iOffSize, ivDataLen);
        }
        iOffSize += ivDataLen;

        byte[] bAadDataLen = BytesUtils.int2BytesHigh(aadDataLen);
        System.arraycopy(bAadDataLen, 0, bSendData, iOffSize, 4);
        iOffSize += 4;
        if (aadDataLen >= 0) {
            System.arraycopy(aad, 0, bSendData, iOffSize, aadDataLen);
        }
        MxResult<byte[]> request = request(89, bSendData, 6 * 1000, false, false);
        if (request.isSuccess()) {
            LogUtils.d(TAG, "AesGcmNoPaddingEncryption , body [%s] ", request.getData());
        }
        return MxResultTransformUtils.map(request, bytes -> {
            int outEncryptedDataLen = BytesUtils.bytesToIntHigh(bytes, 0);
            byte[] outEncryptedData = new byte[outEncryptedDataLen];
            System.arraycopy(bytes, 4, outEncryptedData, 0, outEncryptedDataLen);
            return outEncryptedData;
        });
    }

    @Override
    public MxResult<byte[]> getRandomData(int inputRandomDataLen) {
        // The requested length is sent low byte first. For example, 300 becomes {44, 1}, because
        // 300 % 256 = 44 and 300 / 256 = 1.
        byte[] inputRandomData = new byte[2];
        inputRandomData[0] = (byte) (inputRandomDataLen % 256);
        inputRandomData[1] = (byte) (inputRandomDataLen / 256);
        MxResult<byte[]> request = request(65, inputRandomData, 6 * 1000, false, false);
        if (request.isSuccess()) {
            LogUtils.d(TAG, "AesGcmNoPaddingEncryption , body [%s] ", request.getData());
        }
        return MxResultTransformUtils.map(request, bytes -> bytes);
    }

    @Override
    public MxResult<Integer> getL0L1Mode() {
        MxResult<byte[]> request = request(147, NULL_BYTES, 3000, false, false);
        if (request.isSuccess()) {
            LogUtils.d(TAG, "getL0L1Mode , body [%s] ", request.getData());
        }

        return MxResultTransformUtils.map(request, bytes -> (int) bytes[0]);
    }

    /**
     * The mode goes in the first byte of a 2-byte body; the second byte stays zero.
     */
    @Override
    public MxResult<Boolean> setL0L1Mode(int mode) {
        byte[] data = new byte[2];
        data[0] = (byte) mode;
        MxResult<byte[]> request = request(146, data, 3000, false, false);

        return MxResultTransformUtils.map(request, bytes -> true);
    }

    /**
     * Sent with the isL1Capture flag set, so request parses the reply head the same way as for
     * captureExtractSignEncrypt. Cancellation waiting is not enabled for this command.
     */
    @Override
    public MxResult<Boolean> cancelCapture() {
        MxResult<byte[]> request = request(145, NULL_BYTES, 3000, true, false);

        if (!request.isSuccess()) {
            // SW1 38: the running command was aborted, which counts as a successful cancel
            if (request.getSw1() == 38) {
                return MxResult.CreateSuccess(true);
            }
        }

        // This log line runs only on success; status 38 has already returned above.
        if (request.isSuccess()) {
            LogUtils.d(TAG, "cancelCapture , body [%s] ", request.getData());
        }

        return MxResultTransformUtils.map(request, bytes -> true);
    }

    /**
     * Sends nothing to the device; it only raises the flag. An ongoing captureExtractSignEncrypt
     * sees the flag while read is still waiting for the reply head and returns
     * CANCEL_CAPTURE_ERROR. After the head arrives, request checks the flag again and reads one
     * more head from the device.
     */
    @Override
    public MxResult<Boolean> cancelCaptureInner() {
        cancelCapture = true;
        LogUtils.d(TAG, "cancelCaptureInner: %s", cancelCapture);

        return MxResult.CreateSuccess(true);
    }

    @Override
    public MxResult<byte[]> captureExtractSignEncrypt(byte[] data, int timeout) {
        // Clears any cancel request left from an earlier capture, so only a cancel raised during
        // this call takes effect.
        cancelCapture = false;

        // Uses the caller's timeout and enables both the L1 reply parsing and cancellation. read
        // then waits for the head in slices of at most 1000 ms, so the flag is rechecked
        // regularly.
        MxResult<byte[]> request = request(144, data, timeout, true, true);
        if (request.isSuccess()) {
            LogUtils.d(TAG, "captureExtractSignEncrypt , body [%s] ", request.getData());
            byte[] bodyTail = new byte[20];
            // Math.max and Math.min keep the copy in bounds for replies shorter than 20 bytes; the
            // unused part of bodyTail stays zero.
            System.arraycopy(request.getData(), Math.max(0, request.getData().length - 20), bodyTail, 0, Math.min(20, request.getData().length));
            LogUtils.d(TAG, "captureExtractSignEncrypt responseAllEnd , [%s] ", bodyTail);
        }

        return MxResultTransformUtils.map(request, bytes -> bytes);
    }

    /**
     * The body is [locationId][4-byte length][data], as with importCertificate. With null
     * locationData the data area is zero-filled.
     */
    @Override
    public MxResult<Boolean> writeLocationData(int locationId, int locationDataLength, byte[] locationData) {
        byte[] body = new byte[5 + locationDataLength];
        body[0] = (byte) locationId;
        byte[] length = BytesUtils.int2BytesHigh(locationDataLength);
        System.arraycopy(length, 0, body, 1, length.length);
        if (null != locationData) {
            System.arraycopy(locationData, 0, body, 5, locationDataLength);
        }
        MxResult<byte[]> request = request(156, body, 3 * 1000, false, false);
        return MxResultTransformUtils.map(request, bytes -> true);
    }

    @Override
    public MxResult<byte[]> readLocationData(int locationId) {
        byte[] body = new byte[1];
        body[0] = (byte) locationId;
        MxResult<byte[]> request = request(155, body, 3 * 1000, false, false);

        // The reply is parsed as a 4-byte length followed by that many bytes.
        return MxResultTransformUtils.map(request, bytes -> {
            int length = BytesUtils.bytesToIntHigh(bytes);
            byte[] result = new byte[length];
            System.arraycopy(bytes, 4, result, 0, length);
            return result;
        });
    }

    /**
     * A header shorter than 256 bytes is refused with PARAMETER_ERROR before anything is sent.
     * Longer headers are cut to their first 256 bytes, after one type byte, for a 257-byte body.
     */
    @Override
    public MxResult<Boolean> enterUpgrade(int upgradeType, byte[] headData) {
        if (headData.length < 256) {
            return MxResult.Create(MxErrorCode.PARAMETER_ERROR);
        }
        byte[] body = new byte[257];
        body[0] = (byte) upgradeType;
        System.arraycopy(headData, 0, body, 1, 256);
        MxResult<byte[]> request = request(143, body, 3 * 1000, false, false);

        return MxResultTransformUtils.map(request, bytes -> true);
    }

    /**
     * The body is a 2-byte block index followed by the block data.
     */
    @Override
    public MxResult<Boolean> upgrade(int index, byte[] data) {
        LogUtils.d(TAG, "upgrade index : %d", index);
        final byte[] body = new byte[2 + data.length];

        System.arraycopy(BytesUtils.short2BytesHigh((short) index), 0, body, 0, 2);
        System.arraycopy(data, 0, body, 2, data.length);

        final MxResult<byte[]> request = request(137, body, 3 * 1000, false, false);
        return MxResultTransformUtils.map(request, bytes -> true);
    }

    /**
     * Used by setAESKey as its first step. Like every command, it is encrypted if aesStatus is
     * already on.
     */
    public MxResult<byte[]> getPublicKey() {
        MxResult<byte[]> request = request(112, NULL_BYTES, 3000, false, false);

        if (request.isSuccess()) {
            LogUtils.d(TAG, "getPublicKey , body [%s] ", request.getData());
        }

        return MxResultTransformUtils.map(request, bytes -> bytes);
    }

    /**
     * Sends the RSA-wrapped session key as the body. If AES is already on, that body is also
     * AES-encrypted with the current session cipher.
     */
    public MxResult<Boolean> downloadSession(byte[] keyBytes) {
        MxResult<byte[]> request = request(114, keyBytes, 3000, false, false);
        if (request.isSuccess()) {
            LogUtils.d(TAG, "downloadSession , body [%s] ", request.getData());
        }
        return MxResultTransformUtils.map(request, bytes -> true);
    }

    /**
     * Runs one full command exchange: optional encryption, framing, expansion, write, head read,
     * length calculation, tail read, status check and optional decryption. Three reply shapes are
     * handled: expanded frames, where every byte was split into two digit bytes; binary replies
     * marked by 0xFF bytes in the head; and, when isL1Capture is set, binary replies sized from a
     * 4-byte length. canCancel changes only the head wait and how a zero-byte head is reported.
     */
    protected MxResult<byte[]> request(int cmd, byte[] body, int timeout, boolean isL1Capture, boolean canCancel) {
        LogUtils.d(TAG, "request , cmd [%02X] , bodyLength [%d]", cmd, body.length);
        LogUtils.d(TAG, "request , body [%s] ", body);
        // Only non-empty bodies are encrypted; empty ones still carry the AES flag in the frame.
        if (aesStatus && body.length > 0) {
            LogUtils.v(TAG, "request , body AES");
            try {
                body = encryptAesCipher.doFinal(body);
            } catch (Exception e) {
                e.printStackTrace();
                return MxResult.CreateFail(MxErrorCode.AES_ENCRYPT_FAILED);
            }
            if (body == null) {
                return MxResult.CreateFail(MxErrorCode.AES_ENCRYPT_FAILED);
            }
            LogUtils.d(TAG, "request , AES cmd [%02X] , bodyLength [%d]", cmd, body.length);
            LogUtils.d(TAG, "request , AES body [%s] ", body);
        }
        // The whole packed frame, including the checksum, is built before the body is expanded.
        byte[] pack = pack(cmd, body);
        LogUtils.d(TAG, "request , pack cmd [%02X] , bodyLength [%d]", cmd, pack.length);
        LogUtils.d(TAG, "request , pack body [%s] ", pack);
        // STX and ETX stay as single bytes and everything between them is expanded to two bytes
        // each. An empty-body frame of 9 bytes becomes 1 + 7×2 + 1 = 16 bytes.
        final byte[] reqPack = splitBytes(pack, 1, pack.length - 2, true);
        int writeL = write(reqPack, 0, reqPack.length, timeout);
        if (writeL < 0) {
            MxError writeError = MxErrorCode.FAILED_TO_WRITE_DATA;
            writeError.bindReason("WRITE RETURNS : " + writeL);
            return MxResult.CreateFail(writeError);
        } else {
            // A write that accepted fewer bytes than the request holds also counts as failure,
            // because write stops early on a short transfer or when the time runs out.
            if (writeL != reqPack.length) {
                return MxResult.CreateFail(MxErrorCode.FAILED_TO_WRITE_DATA);
            }
        }

        int realDataLen = 0;
        byte[] responseHead = new byte[64];
        LogUtils.v(TAG, "start read");
        // In head mode, read stops after the first transfer shorter than 64 bytes, so readHead can
        // be anywhere from 0 to 64.
        int readHead = read(responseHead, 0, responseHead.length, timeout, true, canCancel);
        if (readHead == MxErrorCode.CANCEL_CAPTURE_ERROR.getCode()) {
            return MxResult.CreateFail(MxErrorCode.CANCEL_CAPTURE_ERROR);
        }
        // With cancellation enabled, an empty head means the device sent nothing before the
        // deadline, and it is reported as ACQUISITION_TIMEOUT.
        if (canCancel && readHead == 0) {
            return MxResult.CreateFail(MxErrorCode.ACQUISITION_TIMEOUT);
        }
        LogUtils.d(TAG, "response , Head length [%d]", readHead);
        LogUtils.d(TAG, "response , Head body [%s] ", responseHead);
        // Fewer than 5 bytes cannot hold the length fields that are read from offsets 1 to 4 and
        // beyond.
        if (readHead < 5) {
            // the internal version query may need several reads before the device answers
            if (cmd == 166) {
                // 30 attempts with 10 ms pauses are made until a head longer than 10 bytes
                // arrives. A zero-length read ends at once with FIRST_COMMUNICATION_ERROR, and
                // using up all attempts gives FAILED_TO_READ_DATA.
                int i = 30;
                while (true) {
                    readHead = read(responseHead, 0, responseHead.length, timeout, true, canCancel);
                    LogUtils.d(TAG, "response , Head length [%d]", readHead);
                    LogUtils.d(TAG, "response , Head body [%s] ", responseHead);
                    if (readHead <= 10) {
                        if (readHead == 0) {
                            return MxResult.CreateFail(MxErrorCode.FIRST_COMMUNICATION_ERROR);
                        }
                        i--;
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException e) {
                            throw new RuntimeException(e);
                        }
                        if (i <= 0) {
                            break;
                        }
                    } else {
                        break;
                    }
                }
                if (i == 0) {
                    return MxResult.CreateFail(MxErrorCode.FAILED_TO_READ_DATA);
                }
            } else {
                return MxResult.CreateFail(MxErrorCode.FAILED_TO_READ_DATA);
            }
        }

        boolean needTrans = false;
        if (!isL1Capture) {
            // The reply is treated as binary only when byte 1 is 0xFF and byte 2 is 0xFF or 0xFE.
            // Any other head is an expanded frame whose length must be rebuilt from digit pairs.
            needTrans = responseHead[1] != (byte) 0xFF || (responseHead[2] != (byte) 0xFF && responseHead[2] != (byte) 0xFE);

            if (needTrans) {
                byte[] len = new byte[2];
                // Bytes 1–2 and 3–4 are digit pairs that mergeByte folds back into the two length
                // bytes.
                len[0] = mergeByte(responseHead[1], responseHead[2]);
                len[1] = mergeByte(responseHead[3], responseHead[4]);
                LogUtils.v(TAG, "response , lenHigh [0x%02X]", len[0]);
                LogUtils.v(TAG, "response , lenLow [0x%02X]", len[1]);
                int responseLen = BytesUtils.bytes2ShortHigh(len);
                LogUtils.v(TAG, "response , length [0x%02X] %d", responseLen, responseLen);
                // This equals the expanded size of a frame laid out like pack's, 1 + 2×(2 + LEN +
                // 1) + 1 = 2×LEN + 8. A LEN of 4 gives 16 bytes.
                realDataLen = responseLen * 2 + 4 + 4;

            } else {

                // The binary head carries width at offset 5 and height at offset 7 as 2-byte
                // values. Only an exact match with the configured size makes this an image reply.
                if (mImageHeight == BytesUtils.bytes2ShortHigh(responseHead, 7) && mImageWidth == BytesUtils.bytes2ShortHigh(responseHead, 5)) {
                    int realImageLength = mImageHeight * mImageWidth;
                    if (aesStatus) {
                        // encrypted image is padded to a whole number of AES blocks
                        realImageLength = (realImageLength / 16 + 1) * 16;
                    }
                    // For 400×500 without AES, the image is 200000 bytes and the total is 200011.
                    // With AES it is padded to (12500 + 1) × 16 = 200016, for a total of 200027.
                    // The image always gains a whole extra block, even when its size is already a
                    // multiple of 16.
                    realDataLen = 4 + 4 + 1 + realImageLength + 1 + 1;
                    LogUtils.v(TAG, "response , realDataLen getImage : %d", realDataLen);
                } else {
                    // For other binary replies, a 4-byte length at offset 5 plus 11 framing bytes
                    // gives the total.
                    realDataLen = BytesUtils.bytesToIntHigh(responseHead, 5);
                    LogUtils.v(TAG, "response , realDataLen wsq\u30010xAB\u3001MOSIP : %d", realDataLen);
                    realDataLen = realDataLen + 4 + 4 + 1 + 1 + 1;
                }
            }
        } else {
            // A short L1 head with a non-zero byte 3 is reported at once as a failure carrying
            // that status, without reading further.
            if (readHead < 64) {
                if (responseHead[3] != 0) {
                    MxError sw1Error = MxErrorCode.INSTRUCTION_EXECUTION_EXCEPTION;
                    sw1Error.bindReason("SW1 RETURNS : " + responseHead[3]);
                    LogUtils.v(TAG, "response , sw1Error [%d] ", responseHead[3]);
                    return MxResult.CreateFail(responseHead[3], sw1Error);
                }
            }
            int dataLen = BytesUtils.bytesToIntHigh(responseHead, 5);
            LogUtils.v(TAG, "response , length [0x%02X] %d", dataLen, dataLen);
            realDataLen = dataLen + 4 + 4 + 1 + 1 + 1;
        }


        LogUtils.v(TAG, "response , realDataLen : %d", realDataLen);
        // A negative total, for example from a 4-byte length with its top bit set, is refused
        // before the array allocation.
        if (realDataLen < 0) {
            return MxResult.CreateFail(MxErrorCode.FAILED_TO_READ_DATA);
        }
        byte[] responseAll = new byte[realDataLen];
        // The head already read fills the start of the buffer. The rest is read in body mode,
        // which keeps looping until it has all the bytes or the time runs out.
        System.arraycopy(responseHead, 0, responseAll, 0, readHead);

        int remainLength = realDataLen - readHead;
        int readTail = read(responseAll, readHead, remainLength, timeout, false, false);
        // Anything other than the exact remaining length is a read failure; partial replies are
        // never parsed.
        if (readTail != remainLength) {
            MxError readLengthError = MxErrorCode.FAILED_TO_READ_DATA;
            readLengthError.bindReason("READ LENGTH ERROR");
            return MxResult.CreateFail(readLengthError);
        }

        LogUtils.d(TAG, "response responseAll , [%s] ", responseAll);
        int sw1;
        byte[] responseBody;
        if (!isL1Capture) {
            if (needTrans) {
                // In expanded replies the status is the digit pair at 5–6. The body is merged from
                // offset 9 up to the byte before ETX, and its last merged byte, the checksum, is
                // dropped. (2×LEN + 8) − 10 is always even, as mergeBytes requires.
                sw1 = mergeByte(responseAll[5], responseAll[6]);
                byte[] merge = mergeBytes(responseAll, 9, responseAll.length - 9 - 1);
                LogUtils.d(TAG, "response merge , [%s] ", merge);
                responseBody = Arrays.copyOf(merge, merge.length - 1);
            } else {
                // Binary replies keep the status in byte 3 and drop the first 9 and the last 2
                // bytes. For the 200011-byte image case, exactly 200000 body bytes remain.
                sw1 = responseAll[3];
                responseBody = Arrays.copyOfRange(responseAll, 9, responseAll.length - 1 - 1);
            }
        } else {
            byte[] responseTail = new byte[20];
            System.arraycopy(responseAll, Math.max(0, responseAll.length - 20), responseTail, 0, Math.min(20, responseAll.length));
            LogUtils.d(TAG, "response responseAllEnd L1 , [%s] ", responseTail);

            sw1 = responseAll[3];
            responseBody = Arrays.copyOfRange(responseAll, 9, responseAll.length - 1 - 1);
            byte[] bodyTail = new byte[20];
            System.arraycopy(responseBody, Math.max(0, responseBody.length - 20), bodyTail, 0, Math.min(20, responseBody.length));
            LogUtils.d(TAG, "response responseAllEnd L1 , [%s] ", bodyTail);
            // When a cancel was raised during this capture, one more head is read with a 3-second
            // limit. If it holds more than 5 bytes, it is decoded as an expanded frame, and its
            // status and body replace those of the capture reply.
            if (cancelCapture) {
                responseHead = new byte[64];
                readHead = read(responseHead, 0, responseHead.length, 3000, true, false);
                LogUtils.d(TAG, "response responseAllEnd L1 Cancel , [%s] ", responseHead);
                if (readHead > 5) {
                    byte[] len = new byte[2];
                    len[0] = mergeByte(responseHead[1], responseHead[2]);
                    len[1] = mergeByte(responseHead[3], responseHead[4]);
                    LogUtils.v(TAG, "response , lenHigh [0x%02X]", len[0]);
                    LogUtils.v(TAG, "response , lenLow [0x%02X]", len[1]);
                    int responseLen = BytesUtils.bytes2ShortHigh(len);
                    LogUtils.v(TAG, "response , length [0x%02X] %d", responseLen, responseLen);
                    realDataLen = responseLen * 2 + 4 + 4;

                    responseAll = new byte[realDataLen];
                    System.arraycopy(responseHead, 0, responseAll, 0, realDataLen);
                    sw1 = mergeByte(responseAll[5], responseAll[6]);
                    byte[] merge = mergeBytes(responseAll, 9, responseAll.length - 9 - 1);
                    LogUtils.d(TAG, "response merge , [%s] ", merge);
                    responseBody = Arrays.copyOf(merge, merge.length - 1);

                }
            }

        }
        // Any non-zero status turns into a failure that carries the status value. detectFinger and
        // cancelCapture read that value back with getSw1.
        if (sw1 != 0) {
            MxError sw1Error = MxErrorCode.INSTRUCTION_EXECUTION_EXCEPTION;
            sw1Error.bindReason("SW1 RETURNS : " + sw1);
            LogUtils.v(TAG, "response , sw1Error [%d] ", sw1);
            return MxResult.CreateFail(sw1, sw1Error);
        }
        LogUtils.d(TAG, "response responseBody , [%s] ", responseBody);
        // Only non-empty bodies are decrypted, matching the encrypt side. A padding or key
        // mismatch shows up as AES_DECRYPT_FAILED.
        if (aesStatus && responseBody.length > 0) {
            try {
                responseBody = decryptAesCipher.doFinal(responseBody);
            } catch (Exception e) {
                e.printStackTrace();
                return MxResult.CreateFail(MxErrorCode.AES_DECRYPT_FAILED);
            }
            if (responseBody == null) {
                return MxResult.CreateFail(MxErrorCode.AES_DECRYPT_FAILED);
            }
            LogUtils.d(TAG, "response , AES bodyLength [%d]", responseBody.length);
            LogUtils.d(TAG, "response , AES body [%s] ", responseBody);
        }

        return MxResult.CreateSuccess(responseBody);

    }

    /**
     * The LEN field is 4 + body.length; it counts CMD, the AES flag and the two reserved bytes.
     * With an empty body and command 9 without AES, LEN is 4, and the XOR checksum is 0x04 ^ 0x09
     * = 0x0D.
     */
    protected byte[] pack(int command, byte[] body) {
        // 1 STX + 2 LEN + 1 CMD + 1 AES FLAG + 2 RESERVED + BODY + 1 BCC + 1 ETX
        final byte[] result = new byte[1 + 2 + 1 + 1 + 2 + body.length + 1 + 1];
        int resultPosition = 0;
        result[resultPosition++] = 0x02;
        final byte[] lengths = BytesUtils.short2BytesHigh((short) (4 + body.length));
        System.arraycopy(lengths, 0, result, resultPosition, lengths.length);
        resultPosition += lengths.length;
        result[resultPosition++] = (byte) command;
        result[resultPosition++] = aesStatus ? (byte) 0x02 : (byte) 0x00;
        result[resultPosition++] = (byte) 0x00;
        result[resultPosition++] = (byte) 0x00;
        System.arraycopy(body, 0, result, resultPosition, body.length);
        resultPosition += body.length;
        int chk = 0;
        // The XOR starts at index 1, so STX is excluded and every byte from LEN through the body
        // is included.
        for (int i = 1; i < resultPosition; i++) {
            chk ^= result[i];
        }
        result[resultPosition++] = (byte) chk;
        result[resultPosition] = 0x03;
        return result;
    }

    /**
     * Turns two digit bytes back into one byte. The 0xCF mask clears bits 4–5, so 0x30–0x3F become
     * 0–15. For example, 0x31,0x32 gives 0x12, and 0x3A,0x3B gives 0xAB, which reverses
     * splitBytes.
     */
    public final byte mergeByte(byte high, byte low) {
        return (byte) (((high & 0xCF) << 4) + ((low & 0xCF)));
    }

    /**
     * Combines each consecutive pair starting at offSet into one byte, so the output is length / 2
     * bytes long. An odd length or a range past the end of the array throws
     * IllegalArgumentException.
     */
    public final byte[] mergeBytes(byte[] bytes, int offSet, int length) {
        if (length % 2 != 0) {
            throw new IllegalArgumentException("length must be multiple of 2,current is " + length + ",byte length " + bytes.length + ",offset " + offSet);
        }
        if (offSet + length > bytes.length) {
            throw new IllegalArgumentException("bytes's length is blow offset + length !");
        }

        byte[] result = new byte[length / 2];
        for (int i = 0; i < length / 2; i++) {
            result[i] = this.mergeByte(bytes[offSet + i * 2], bytes[offSet + i * 2 + 1]);
        }

        return result;
    }

    /**
     * With keepUnSplit, the bytes before and after the range are kept as they are and the range is
     * expanded in place, so the result length is bytes.length + length. Without it, only the
     * expanded range of length × 2 bytes is returned.
     */
    public final byte[] splitBytes(byte[] bytes, int offSet, int length, boolean keepUnSplit) {
        if (offSet + length > bytes.length) {
            throw new IllegalArgumentException("bytes's length is blow offset + length !");
        }

        byte[] result;
        int leftOffset;

        if (keepUnSplit) {
            result = new byte[bytes.length + length];
            leftOffset = offSet;

            // offSet + 1 bytes are copied, one more than the prefix; the loop below then
            // overwrites the extra byte at position offSet.
            System.arraycopy(bytes, 0, result, 0, offSet + 1);


            int rightLength = bytes.length - (offSet + length);
            // The untouched suffix is placed at the very end; for pack frames that suffix is the
            // ETX byte.
            System.arraycopy(bytes, offSet + length, result, result.length - rightLength, rightLength);
        } else {
            result = new byte[length * 2];
            leftOffset = 0;
        }


        for (int i = offSet; i < offSet + length; i++) {
            // Each nibble becomes 0x30 plus its value, so 0–9 map to 0x30–0x39 and 10–15 map to
            // 0x3A–0x3F. For example, 0x4C becomes 0x34, 0x3C.
            byte high = (byte) ((byte) ((bytes[i] >> 4) & 0x0f) + 0x30);
            byte low = (byte) ((byte) (bytes[i] & 0x0f) + 0x30);

            result[leftOffset + (i - offSet) * 2] = high;
            result[leftOffset + (i - offSet) * 2 + 1] = low;
        }

        return result;
    }

    /**
     * Sends buf in chunks no larger than the driver's maximum write size, under one deadline
     * measured from the first call. Returns the number of bytes the driver accepted; failed
     * transfers are not counted.
     */
    protected int write(byte[] buf, int offset, int length, int timeout) {
        LogUtils.d(TAG, "write , split [%s] ", buf);
        int maxWritePackageSize = mFingerDriver.getMaxWritePackageSize();
        long startTime = System.currentTimeMillis();
        int write = 0;
        while (write < length) {
            int lenToSend = Math.min(length - write, maxWritePackageSize);
            long nowTime = System.currentTimeMillis();
            // The remaining time is recomputed on every pass, so later chunks get only what is
            // left of the overall timeout.
            int timeRemaining = (int) (timeout - (nowTime - startTime));
            if (timeRemaining <= 0) {
                break;
            }
            LogUtils.v(TAG, "write 1");
            int transfer = mFingerDriver.write(buf, offset + write, lenToSend, timeRemaining);
            LogUtils.v(TAG, "write 3 %d ", transfer);
            if (transfer > 0) {
                write += transfer;
            }
            // A transfer under 64 bytes ends writing, including a normal last chunk such as 40
            // bytes, a zero-byte transfer and a failed one.
            if (transfer < 64) {
                break;
            }
        }
        return write;
    }

    /**
     * Fills buffer in slices of up to 16 KiB under one deadline. In head mode, the first transfer
     * shorter than 64 bytes ends the read. In body mode, reading continues until length bytes
     * arrive or time runs out. When the cancel flag is set and nothing has arrived yet, it returns
     * CANCEL_CAPTURE_ERROR's code instead of a byte count.
     */
    protected int read(byte[] buffer, int offset, int length, int timeout, boolean readHead, boolean canCancel) {
        int maxPackageSize = 16 * 1024;
        long startTime = System.currentTimeMillis();
        int read = 0;
        while (read < length) {
            int lenToReceive = Math.min(length - read, maxPackageSize);
            long nowTime = System.currentTimeMillis();
            int timeRemaining = (int) (timeout - (nowTime - startTime));
            if (timeRemaining <= 0) {
                break;
            }
            // With cancellation enabled, each driver wait is limited to 1000 ms, so the cancel
            // flag is looked at again between waits.
            if (canCancel && timeRemaining > 1000) {
                timeRemaining = 1000;
            }
            LogUtils.v(TAG, "read 1");
            int transfer = mFingerDriver.read(buffer, offset + read, lenToReceive, timeRemaining);
            LogUtils.v(TAG, "read 3 transfer : %d ", transfer);
            if (transfer > 0) {
                read += transfer;
            } else if (transfer < 0) {
                LogUtils.v(TAG, "read -4 read error transfer < 0 : %d ", transfer);
                LogUtils.v(TAG, "read -4 canCancel : %s ; readHead : %s ; read : %d ;  cancelCapture: %s", canCancel, readHead, read, cancelCapture);
                // A driver error while waiting for the head with cancellation enabled returns the
                // cancel code if the flag is set. Otherwise it sleeps 100 ms and retries, and the
                // overall deadline still ends the loop.
                if (canCancel && readHead && read == 0 && cancelCapture) {
                    return MxErrorCode.CANCEL_CAPTURE_ERROR.getCode();
                } else if (canCancel && readHead && read == 0) {
                    // keep waiting for the head until it arrives or the capture is cancelled
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    continue;
                } else {
                    return read;
                }
            } else if (readHead && read == 0 && cancelCapture) {
                return MxErrorCode.CANCEL_CAPTURE_ERROR.getCode();
            }
            LogUtils.v(TAG, "read 4 readL : %d ", read);
            if (readHead) {
                // In head mode a zero-byte transfer also breaks here. The resulting 0 is what
                // request reports as ACQUISITION_TIMEOUT when canCancel is set.
                if (transfer < 64) {
                    break;
                }
            } else {
                if (read >= length) {
                    break;
                }
            }
        }
        return read;
    }
}
