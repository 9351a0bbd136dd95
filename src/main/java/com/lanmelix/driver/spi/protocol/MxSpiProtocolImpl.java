/*
 * Implements the MxSpiProtocol command set over an SPI link. Each public operation builds a byte
 * body and passes it, with a command code and a timeout, to request(), then maps the returned body
 * to a typed MxResult. request() optionally AES-encrypts the body and wraps it with pack(). It
 * then expands every byte between the start and end markers into two ASCII nibble bytes with
 * splitBytes(), sends the result in chunks of up to 1024 bytes, and collects the reply with
 * read(), which recognises either a nibble frame or a raw frame. All calls share the AES state and
 * the image dimensions, so setAESKey must succeed before setAESStatus(true), and the width and
 * height must match the device before images are requested.
 */
package com.lanmelix.driver.spi.protocol;

import android.os.SystemClock;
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
import com.lanmelix.driver.spi.connector.MxSpiDriver;
import com.lanmelix.utils.ArrayUtils;
import com.lanmelix.utils.BytesUtils;
import com.lanmelix.utils.HexStringUtils;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class MxSpiProtocolImpl implements MxSpiProtocol {
    private static final String TAG = "MxSpiProtocolImpl";
    /**
     * Every byte in both directions goes through this driver's transfer(tx, rx, len); this class
     * never opens or closes it.
     */
    protected final MxSpiDriver mFingerDriver;
    /**
     * Defaults to 400 × 500. Used both to wrap image bodies in MxImage and, in read(), to
     * recognise a raw frame whose header repeats the same width and height; on a mismatch the
     * reply is sized from a length field instead.
     */
    private int mImageWidth = 400, mImageHeight = 500;
    /**
     * Built only by a successful setAESKey and reused for every request. doFinal returns a Cipher
     * to its initialised state, so each request is encrypted or decrypted on its own. With ECB and
     * PKCS5 padding a body of n bytes becomes (n / 16 + 1) * 16 bytes, e.g. 20 becomes 32.
     */
    private Cipher encryptAesCipher, decryptAesCipher;
    /**
     * When true, non-empty request bodies are encrypted and non-empty reply bodies decrypted.
     * pack() also sets its encryption flag byte, and read() expects padded image lengths.
     */
    private boolean aesStatus = false;
    /**
     * Shared empty body. request() skips encryption for empty bodies, so commands without payload
     * never touch the encrypt cipher.
     */
    private static final byte[] NULL_BYTES = new byte[0];


    public MxSpiProtocolImpl(MxSpiDriver usbDriver) {
        this.mFingerDriver = usbDriver;
    }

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

    /**
     * Exchanges a session key. It fetches the device RSA public key (command 112), converts it
     * with RSAEncrypt, encrypts aesKeyBytes with it and sends the result via downloadSession
     * (command 114); only then does it build the local ciphers from the same key. It does not
     * switch encryption on, so the caller must follow with setAESStatus(true). Both sub-requests
     * go through request(), so call this while aesStatus is false, or the key exchange itself is
     * encrypted with the current ciphers.
     */
    @Override
    public MxResult<Boolean> setAESKey(byte[] aesKeyBytes) {

        MxResult<byte[]> getPublicKeyResult = getPublicKey();
        if (!getPublicKeyResult.isSuccess()) {
            // A failed key fetch is re-wrapped so its error reaches the caller, and the ciphers
            // are left untouched.
            return MxResult.CreateFail(getPublicKeyResult);
        }
        LogUtils.v(TAG, "getPublicKeyResult , PublicKeyLength [%d] ", getPublicKeyResult.getData().length);
        RSAPublicKey javaPubKey = RSAEncrypt.DeviceRSAPubKeyToJavaPubKey(getPublicKeyResult.getData());

        byte[] encSessionKey;
        try {
            encSessionKey = RSAEncrypt.encrypt(javaPubKey, aesKeyBytes);
        } catch (Exception e) {
            e.printStackTrace();
            return MxResult.CreateFail(MxErrorCode.RSA_ENCRYPT_FAILED);
        }
        // Both a thrown exception and a null result end as RSA_ENCRYPT_FAILED, before anything
        // reaches the device.
        if (encSessionKey == null) {
            return MxResult.CreateFail(MxErrorCode.RSA_ENCRYPT_FAILED);
        }
        MxResult<Boolean> downloadSessionResult = downloadSession(encSessionKey);
        if (downloadSessionResult.isSuccess()) {
            try {
                // The ciphers are built only after the device has accepted the session key, so a
                // refused download never leaves ciphers holding the new key.
                encryptAesCipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
                encryptAesCipher.init(Cipher.ENCRYPT_MODE,
                        new SecretKeySpec(aesKeyBytes, "AES"));

                decryptAesCipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
                decryptAesCipher.init(Cipher.DECRYPT_MODE,
                        new SecretKeySpec(aesKeyBytes, "AES"));
            } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException e) {
                e.printStackTrace();
                return MxResult.CreateFail(MxErrorCode.AES_INIT_FAILED);
            }
        } else {
            // After a refused download both ciphers are null, so a later encrypted request fails
            // with AES_ENCRYPT_FAILED until a key is set again.
            encryptAesCipher = null;
            decryptAesCipher = null;
        }
        return downloadSessionResult;
    }

    /**
     * Disabling drops both ciphers, so turning encryption back on needs another setAESKey;
     * enabling builds no ciphers by itself.
     */
    @Override
    public void setAESStatus(boolean aesStatus) {
        this.aesStatus = aesStatus;
        if (!this.aesStatus) {
            encryptAesCipher = null;
            decryptAesCipher = null;
        }
    }

    /**
     * Command 9 with no body. The reply is read up to its first 0 byte, or whole if it has none,
     * and decoded with the platform default charset. Example: bytes 41 42 00 43 give "AB".
     */
    @Override
    public MxResult<String> getDeviceInfo() {

        MxResult<byte[]> request = request(9, NULL_BYTES, 3000);
        if (request.isSuccess()) {
            LogUtils.v(TAG, "getDeviceInfo , body [%s] ", HexStringUtils.bytesToHexString(request.getData()));
        }

        return MxResultTransformUtils.map(request, bytes -> {
            int zeroIndex = 0;
            while (zeroIndex < bytes.length) {
                if (bytes[zeroIndex] == 0) {
                    break;
                }
                zeroIndex++;
            }
            return new String(bytes, 0, zeroIndex);
        });

    }

    /**
     * Command 163 replies with two fixed 20-byte fields, so the body needs at least 40 bytes or
     * the String constructor throws. String.trim removes leading and trailing characters up to
     * U+0020, which includes the 0 padding written by setDeviceFactoryInfo.
     */
    @Override
    public MxResult<String[]> getDeviceFactoryInfo() {
        MxResult<byte[]> request = request(163, NULL_BYTES, 3000);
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
     * Builds the 40-byte layout that command 163 reads back: the factory name in bytes 0–19 and
     * the module name in bytes 20–39. Each is encoded with the default charset, cut to 20 bytes
     * and zero-padded. Example: "ABC" fills bytes 0–2 and leaves 3–19 at 0.
     */
    @Override
    public MxResult<Boolean> setDeviceFactoryInfo(String factoryName, String moduleName) {
        byte[] bytes = new byte[40];

        byte[] factoryNameBytes = factoryName.getBytes();
        byte[] moduleNameBytes = moduleName.getBytes();

        int length = 20;
        if (factoryNameBytes.length < 20) {
            length = factoryNameBytes.length;
        }
        System.arraycopy(factoryNameBytes, 0, bytes, 0, length);

        length = 20;
        if (moduleNameBytes.length < 20) {
            length = moduleNameBytes.length;
        }
        System.arraycopy(moduleNameBytes, 0, bytes, 20, length);

        MxResult<byte[]> request = request(161, bytes, 3000);
        return MxResultTransformUtils.map(request, bytes1 -> true);
    }

    /**
     * Command 166, decoded with the same stop-at-first-zero rule as getDeviceInfo.
     */
    @Override
    public MxResult<String> getDeviceInternalVersion() {

        MxResult<byte[]> request = request(166, NULL_BYTES, 3000);
        if (request.isSuccess()) {
            LogUtils.d(TAG, "getDeviceInternalVersion , body [%s] ", request.getData());
        }

        return MxResultTransformUtils.map(request, bytes -> {
            int zeroIndex = 0;
            while (zeroIndex < bytes.length) {
                if (bytes[zeroIndex] == 0) {
                    break;
                }
                zeroIndex++;
            }
            return new String(bytes, 0, zeroIndex);
        });
    }

    /**
     * Command 153. The width is the 4-byte value at offset 4 and the height the one at offset 8,
     * so the body needs 12 bytes. The result is not stored; pass it to setImageWidth and
     * setImageHeight so image replies are sized correctly.
     */
    @Override
    public MxResult<int[]> getImageWidthHeight() {
        MxResult<byte[]> request = request(153, NULL_BYTES, 3000);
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
     * Command 14, decoded with the same stop-at-first-zero rule.
     */
    @Override
    public MxResult<String> getDeviceSerialNumber() {

        MxResult<byte[]> request = request(14, NULL_BYTES, 3000);
        if (request.isSuccess()) {
            LogUtils.v(TAG, "getDeviceSerialNumber , body [%s] ", HexStringUtils.bytesToHexString(request.getData()));
        }

        return MxResultTransformUtils.map(request, bytes -> {
            int zeroIndex = 0;
            while (zeroIndex < bytes.length) {
                if (bytes[zeroIndex] == 0) {
                    break;
                }
                zeroIndex++;
            }

            return new String(bytes, 0, zeroIndex);
        });
    }

    /**
     * A serial number longer than 32 encoded bytes is refused locally with NO_PERMISSION and
     * nothing is sent. Shorter ones go out unpadded, e.g. "SN01" as a 4-byte body.
     */
    @Override
    public MxResult<Boolean> setDeviceSerialNumber(String deviceSerialNumber) {
        byte[] body = deviceSerialNumber.getBytes();
        if (body.length > 32) {
            return MxResult.CreateFail(MxErrorCode.NO_PERMISSION);
        }

        MxResult<byte[]> request = request(13, body, 3000);
        return MxResultTransformUtils.map(request, bytes -> true);
    }

    /**
     * Only the low 16 bits of baudRate are sent. They are encoded with short2Bytes rather than the
     * short2BytesHigh used elsewhere, so the byte order is whatever that helper produces.
     */
    @Override
    public MxResult<Boolean> setDeviceBaudRate(int baudRate) {
        byte[] body = BytesUtils.short2Bytes((short) baudRate);

        MxResult<byte[]> request = request(62, body, 3000);
        return MxResultTransformUtils.map(request, bytes -> true);
    }

    /**
     * Command 110 replies with a 16-bit total at offset 0 and a 16-bit remaining count at offset
     * 2. The string is used/total, e.g. total 1000 and remaining 997 give "3/1000".
     */
    @Override
    public MxResult<String> getStoreMaxNumber() {
        MxResult<byte[]> request = request(110, NULL_BYTES, 3000);
        if (request.isSuccess()) {
            LogUtils.v(TAG, "getStoreMaxNumber , body [%s] ", HexStringUtils.bytesToHexString(request.getData()));
        }
        return MxResultTransformUtils.map(request, bytes -> {
            int total = BytesUtils.bytes2ShortHigh(bytes);
            int remaining = BytesUtils.bytes2ShortHigh(bytes, 2);
            return (total - remaining) + "/" + total;
        });
    }

    /**
     * Same command and decoding as the string form. The argument is ignored and only selects this
     * overload, which returns {used, total}, e.g. {3, 1000}.
     */
    @Override
    public MxResult<int[]> getStoreMaxNumber(Integer v) {
        MxResult<byte[]> request = request(110, NULL_BYTES, 3000);
        if (request.isSuccess()) {
            LogUtils.v(TAG, "getStoreMaxNumber , body [%s] ", HexStringUtils.bytesToHexString(request.getData()));
        }
        return MxResultTransformUtils.map(request, bytes -> {
            int total = BytesUtils.bytes2ShortHigh(bytes);
            int remaining = BytesUtils.bytes2ShortHigh(bytes, 2);
            int[] ints = new int[2];
            ints[0] = (total - remaining);
            ints[1] = total;
            return ints;
        });
    }

    /**
     * The one-byte body is 0 unless opt is 1; then colour 0 sends 1 and any other colour sends 2.
     * Example: lamp(3, 1) sends 2, while lamp(3, 0) sends 0.
     */
    @Override
    public MxResult<Boolean> lamp(int color, int opt) {
        byte[] body = new byte[1];
        if (opt == 1) {
            if (color == 0) {
                body[0] = 1;
            } else {
                body[0] = 2;
            }
        }
        MxResult<byte[]> request = request(60, body, 3000);
        if (request.isSuccess()) {
            LogUtils.v(TAG, "lamp , body [%s] ", HexStringUtils.bytesToHexString(request.getData()));
        }
        return MxResultTransformUtils.map(request, bytes -> true);
    }

    /**
     * The reply body becomes pixel data with the current width and height and a third MxImage
     * argument of 1. Its length is not checked against width × height here.
     */
    @Override
    public MxResult<MxImage> getFinalImage() {

        MxResult<byte[]> request = request(49, NULL_BYTES, 3000);
        return MxResultTransformUtils.map(request, bytes -> new MxImage(mImageWidth, mImageHeight, 1, bytes));
    }

    /**
     * A failure whose status is 0x3C is turned into a successful false. Any other failure passes
     * through unchanged, and any success reports true, so callers can poll without treating that
     * status as an error.
     */
    @Override
    public MxResult<Boolean> detectFinger() {

        MxResult<byte[]> request = request(33, NULL_BYTES, 3000);
        if (!request.isSuccess() && request.getSw1() == 0x3C) {
            return MxResult.CreateSuccess(false);
        }
        return MxResultTransformUtils.map(request, bytes -> true);
    }

    /**
     * The result is the first reply byte widened as a signed value, so 0x80–0xFF become −128 to
     * −1.
     */
    @Override
    public MxResult<Integer> captureImages() {

        MxResult<byte[]> request = request(34, NULL_BYTES, 3000);
        return MxResultTransformUtils.map(request, bytes -> (int) bytes[0]);
    }

    /**
     * Same image wrapping as getFinalImage, using command 31.
     */
    @Override
    public MxResult<MxImage> uploadImage() {

        MxResult<byte[]> request = request(31, NULL_BYTES, 3000);
        return MxResultTransformUtils.map(request, bytes -> new MxImage(mImageWidth, mImageHeight, 1, bytes));
    }

    @Override
    public MxResult<Integer> getFeatureType() {

        MxResult<byte[]> request = request(45, NULL_BYTES, 3000);
        return MxResultTransformUtils.map(request, bytes -> (int) bytes[0]);
    }

    /**
     * Only the low 8 bits of featureType are sent.
     */
    @Override
    public MxResult<Boolean> setFeatureType(int featureType) {
        byte[] body = new byte[1];
        body[0] = (byte) featureType;
        MxResult<byte[]> request = request(59, body, 3000);
        return MxResultTransformUtils.map(request, bytes -> true);
    }

    /**
     * The body is 36 bytes: a 16-bit user id, a 16-bit suffix, a 1-byte repeat flag (1 or 0), then
     * 31 zero bytes. Ids above 16 bits lose their high bits in the short cast.
     */
    @Override
    public MxResult<Boolean> fingerEnroll(int userId, int suffix, boolean isEnrollRepeated) {
        byte[] is = new byte[1];
        is[0] = isEnrollRepeated ? (byte) 0x01 : (byte) 0x0;
        byte[] body = ArrayUtils.merge(
                BytesUtils.short2BytesHigh((short) userId),
                BytesUtils.short2BytesHigh((short) suffix),
                is,
                new byte[31]
        );

        MxResult<byte[]> request = request(104, body, 3000);
        return MxResultTransformUtils.map(request, bytes -> true);
    }

    /**
     * An 8-byte body of two (user id, suffix) pairs. Success only means the device returned status
     * 0; the reply body is ignored.
     */
    @Override
    public MxResult<Boolean> match(int userId1, int suffix1, int userId2, int suffix2) {

        byte[] body = ArrayUtils.merge(
                BytesUtils.short2BytesHigh((short) userId1),
                BytesUtils.short2BytesHigh((short) suffix1),
                BytesUtils.short2BytesHigh((short) userId2),
                BytesUtils.short2BytesHigh((short) suffix2)
        );
        MxResult<byte[]> request = request(98, body, 3000);
        return MxResultTransformUtils.map(request, bytes -> true);
    }

    /**
     * A 6-byte body of buffer, user id and suffix, sent with a 10 s timeout instead of the usual 3
     * s.
     */
    @Override
    public MxResult<Integer> fingerSearch(int buffer, int userId, int suffix) {

        byte[] body = ArrayUtils.merge(
                BytesUtils.short2BytesHigh((short) buffer),
                BytesUtils.short2BytesHigh((short) userId),
                BytesUtils.short2BytesHigh((short) suffix)
        );
        MxResult<byte[]> request = request(105, body, 10000);
        // A successful reply shorter than the 2 bytes the result needs is reported as a failure
        // carrying code 0x47, in the same shape as a device status error.
        if (request.isSuccess() && request.getData().length < 2) {
            MxError sw1Error = MxErrorCode.INSTRUCTION_EXECUTION_EXCEPTION;
            sw1Error.bindReason("SW1 RETURNS : " + 0x47);
            return MxResult.CreateFail(0x47, sw1Error);
        }
        // The found value is the first two bytes read as a signed 16-bit number and widened to
        // int.
        return MxResultTransformUtils.map(request, bytes -> (int) BytesUtils.bytes2ShortHigh(bytes));
    }

    /**
     * A 4-byte body: 16-bit type, then 16-bit index.
     */
    @Override
    public MxResult<Boolean> fingerDelete(int type, int index) {
        byte[] body = ArrayUtils.merge(
                BytesUtils.short2BytesHigh((short) type),
                BytesUtils.short2BytesHigh((short) index)
        );
        MxResult<byte[]> request = request(106, body, 3000);
        return MxResultTransformUtils.map(request, bytes -> true);
    }

    @Override
    public MxResult<Boolean> fingerErase() {
        MxResult<byte[]> request = request(107, NULL_BYTES, 3000);
        return MxResultTransformUtils.map(request, bytes -> true);
    }

    /**
     * A 4-byte body of user and index. The reply body is returned unchanged.
     */
    @Override
    public MxResult<byte[]> uploadFeature(int user, int index) {
        byte[] body = ArrayUtils.merge(
                BytesUtils.short2BytesHigh((short) user),
                BytesUtils.short2BytesHigh((short) index)
        );

        MxResult<byte[]> request = request(108, body, 3000);
        return MxResultTransformUtils.map(request, bytes -> bytes);
    }

    /**
     * The feature bytes follow a 4-byte header of 16-bit user and index, so the body is
     * feature.length + 4 bytes before any AES padding.
     */
    @Override
    public MxResult<Boolean> downloadFeature(int user, int index, byte[] feature) {
        byte[] merge = ArrayUtils.merge(
                BytesUtils.short2BytesHigh((short) user),
                BytesUtils.short2BytesHigh((short) index),
                feature
        );

        MxResult<byte[]> request = request(109, merge, 3000);
        return MxResultTransformUtils.map(request, bytes1 -> true);
    }

    /**
     * waveLength goes out as 4 bytes from int2Bytes (not the High variant), with a 6 s timeout.
     * The reply is wrapped as an image like getFinalImage.
     */
    @Override
    public MxResult<MxImage> getFinalImageAutomatically(int waveLength) {
        byte[] body = BytesUtils.int2Bytes(waveLength);
        MxResult<byte[]> request = request(151, body, 6000);
        return MxResultTransformUtils.map(request, bytes -> new MxImage(mImageWidth, mImageHeight, 1, bytes));
    }

    /**
     * Only the first size bytes of body are sent, so size must not exceed body.length or arraycopy
     * throws. The reply body is returned unchanged.
     */
    @Override
    public MxResult<byte[]> algHandshake(byte[] body, int size, int TimeOut) {
        LogUtils.v(TAG, "request , sendLength [%d] , body [%s] ", size, HexStringUtils.bytesToHexString(body));

        byte[] bodyreal = new byte[size];
        System.arraycopy(body, 0, bodyreal, 0, size);
        MxResult<byte[]> request = request(165, bodyreal, TimeOut);
        return MxResultTransformUtils.map(request, bytes -> bytes);
    }

    /**
     * The body is a 1-byte number, a 4-byte size from int2BytesHigh, then size certificate bytes,
     * size + 5 in all. Example: a 300-byte certificate gives a 305-byte body. With body null, the
     * certificate area is sent as zeros.
     */
    @Override
    public MxResult<Boolean> importCertificate(int number, int size, byte[] body) {
        byte[] sendBuff = new byte[size + 1 + 4];
        sendBuff[0] = (byte) number;
        byte[] sizeBytes = BytesUtils.int2BytesHigh(size);
        System.arraycopy(sizeBytes, 0, sendBuff, 1, sizeBytes.length);
        if (body != null) {
            System.arraycopy(body, 0, sendBuff, 5, size);
        }

        MxResult<byte[]> request = request(66, sendBuff, 3000);
        return MxResultTransformUtils.map(request, bytes -> true);
    }

    /**
     * The reply starts with a 4-byte length followed by that many bytes, and only those are
     * returned. Example: a length of 256 followed by 256 bytes yields a 256-byte certificate, and
     * any trailing bytes are dropped.
     */
    @Override
    public MxResult<byte[]> exportCertificate(int number) {
        byte[] body = new byte[1];
        body[0] = (byte) number;
        MxResult<byte[]> request = request(67, body, 3000);
        return MxResultTransformUtils.map(request, bytes -> {
            int length = BytesUtils.bytesToIntHigh(bytes);

            byte[]certificate = new byte[length];
            System.arraycopy(bytes, 4, certificate, 0, length);


            return certificate;
        });
    }

    /**
     * Uses the same 1 + 4 + size request layout as importCertificate, with the algorithm type in
     * the first byte. The reply is length-prefixed like exportCertificate's.
     */
    @Override
    public MxResult<byte[]> digest(int type, int size, byte[] body) {
        LogUtils.v(TAG, "digest , algorithmType [%d] ", type);

        byte[] sendBuff = new byte[size + 1 + 4];
        sendBuff[0] = (byte) type;
        byte[] bytes = BytesUtils.int2BytesHigh(size);
        System.arraycopy(bytes, 0, sendBuff, 1, bytes.length);
        System.arraycopy(body, 0, sendBuff, 5, size);

        MxResult<byte[]> request = request(70, sendBuff, 3000);
        return MxResultTransformUtils.map(request,
                bytes1 -> {

                    int digestLength = BytesUtils.bytesToIntHigh(bytes1);
                    LogUtils.v(TAG, "digest , KeyLength [%d] ", digestLength);

                    byte[] digest = new byte[digestLength];
                    System.arraycopy(bytes1, 4, digest, 0, digestLength);
                    return digest;
                }
        );
    }

    /**
     * Uses a 30 s timeout, ten times the usual 3 s; only the status matters.
     */
    @Override
    public MxResult<Boolean> genRSAKeyAir(int number) {
        byte[] body = new byte[1];
        body[0] = (byte) number;

        MxResult<byte[]> request = request(71, body, 30000);
        if (request.isSuccess()) {
            LogUtils.v(TAG, "genRSAKeyAir , body [%s] ", HexStringUtils.bytesToHexString(request.getData()));
        }
        return MxResultTransformUtils.map(request, bytes -> true);
    }

    /**
     * The reply is a 4-byte length followed by the key, and only those key bytes are returned.
     */
    @Override
    public MxResult<byte[]> outRSAKeyAir(int number) {
        byte[] body = new byte[1];
        body[0] = (byte) number;

        MxResult<byte[]> request = request(72, body, 3000);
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
     * The send buffer is body.length + 5 bytes, but only size bytes are copied after the header.
     * size must not exceed body.length; if it is smaller, the remaining bytes go out as zeros.
     */
    @Override
    public MxResult<byte[]> signData(int keyNumber, int size, byte[] body) {
        LogUtils.v(TAG, "signData , keyNumber [%d] ", keyNumber);

        byte[] sendBuff = new byte[body.length + 1 + 4];
        sendBuff[0] = (byte) keyNumber;
        byte[] bytes = BytesUtils.int2BytesHigh(size);
        System.arraycopy(bytes, 0, sendBuff, 1, bytes.length);

        System.arraycopy(body, 0, sendBuff, 5, size);

        MxResult<byte[]> request = request(84, sendBuff, 3000);
        return MxResultTransformUtils.map(request,
                bytes1 -> {

                    int signatureLength = BytesUtils.bytesToIntHigh(bytes1);
                    LogUtils.v(TAG, "signData , KeyLength [%d] ", signatureLength);

                    byte[] signature = new byte[signatureLength];
                    System.arraycopy(bytes1, 4, signature, 0, signatureLength);
                    return signature;
                }
        );
    }


    /**
     * Appends one length-prefixed string at offset[0]: a 4-byte length from int2BytesHigh, then
     * the UTF-8 bytes. It advances offset[0], and the one-element array lets successive calls
     * share one write position. Example: "ABC" writes 7 bytes and moves the offset by 7. A null
     * value throws.
     */
    public void zzCommonSend(String value, byte[] sendBuff, int[] offset) {
        byte[] bValue = value.getBytes(StandardCharsets.UTF_8);

        byte[] bLenValue = BytesUtils.int2BytesHigh(bValue.length);
        for (int i = 0; i < 4; i++)
            sendBuff[offset[0] + i] = bLenValue[i];
        offset[0] += 4;
        System.arraycopy(bValue, 0, sendBuff, offset[0], bValue.length);
        offset[0] += bValue.length;
    }

    /**
     * Serialises every capture field into one body for command 171, sent with a 30 s timeout, and
     * returns the reply body unchanged. Fields carry only length prefixes and no tags, so their
     * order alone tells them apart and must stay as it is.
     */
    @Override
    public MxResult<byte[]> captureCompressEncryptAndSign(CaptureRequest capRequest, CaptureDetail capDetail, MXDigitalid mxDigID, byte[] pubkeyData, int mosipX509PubLen, byte[] thumbPrint, int thumbPrintLen) {

        // The 102400-byte buffer is a fixed upper bound. Fields that exceed it make an index write
        // or arraycopy throw before anything is sent.
        byte[] sendBuff = new byte[102400];
        final int offset[] = new int[1];
        zzCommonSend(capRequest.getEnv(), sendBuff, offset);

        zzCommonSend(capRequest.getPurpose(), sendBuff, offset);

        zzCommonSend(capRequest.getSpecVersion(), sendBuff, offset);

        // Integers use the same length-prefix scheme as strings: a length of 4, then the 4-byte
        // value, 8 bytes in all.
        int iTmpVal = capRequest.getTimeOut();
        byte[] bTmpVal = BytesUtils.int2BytesHigh(iTmpVal);
        byte[] bLenCaptureTimetOut = BytesUtils.int2BytesHigh(4);
        for (int i = 0; i < 4; i++)
            sendBuff[offset[0] + i] = bLenCaptureTimetOut[i];
        offset[0] += 4;
        System.arraycopy(bTmpVal, 0, sendBuff, offset[0], bTmpVal.length);
        offset[0] += bTmpVal.length;

        zzCommonSend(capRequest.getCaptureTime(), sendBuff, offset);

        zzCommonSend(capRequest.getTransactionId(), sendBuff, offset);

        zzCommonSend(capRequest.getDomainUri(), sendBuff, offset);

        zzCommonSend(capRequest.getTimeStamp(), sendBuff, offset);

        zzCommonSend(capRequest.getFtmCertHeader(), sendBuff, offset);

        zzCommonSend(capRequest.getDeviceCertHeader(), sendBuff, offset);

        zzCommonSend(capRequest.getMosipEncryptCert(), sendBuff, offset);


        zzCommonSend(capDetail.getType(), sendBuff, offset);

        zzCommonSend(capDetail.getBioSubType(), sendBuff, offset);

        iTmpVal = capDetail.getRequestedScore();
        bTmpVal = BytesUtils.int2BytesHigh(iTmpVal);
        byte[] bLenReqQScore = BytesUtils.int2BytesHigh(4);
        for (int i = 0; i < 4; i++)
            sendBuff[offset[0] + i] = bLenReqQScore[i];
        offset[0] += 4;
        System.arraycopy(bTmpVal, 0, sendBuff, offset[0], bTmpVal.length);
        offset[0] += bTmpVal.length;

        zzCommonSend(capDetail.getDeviceId(), sendBuff, offset);

        zzCommonSend(capDetail.getDeviceSubId(), sendBuff, offset);

        zzCommonSend(capDetail.getPreviousHash(), sendBuff, offset);

        zzCommonSend(mxDigID.getTimeStamp(), sendBuff, offset);

        zzCommonSend(mxDigID.getDeviceSubType(), sendBuff, offset);

        zzCommonSend(mxDigID.getType(), sendBuff, offset);

        zzCommonSend(mxDigID.getDeviceProvider(), sendBuff, offset);

        zzCommonSend(mxDigID.getDeviceProviderID(), sendBuff, offset);

        zzCommonSend(mxDigID.getDigitalIDHeader(), sendBuff, offset);


        // The public key and the thumbprint are copied with caller-given lengths, which may be
        // shorter than their arrays but not longer.
        byte[] bLenX509Pubkey = BytesUtils.int2BytesHigh(mosipX509PubLen);
        for (int i = 0; i < 4; i++)
            sendBuff[offset[0] + i] = bLenX509Pubkey[i];
        offset[0] += 4;
        System.arraycopy(pubkeyData, 0, sendBuff, offset[0], mosipX509PubLen);
        offset[0] += mosipX509PubLen;

        byte[] bLenCertThumbPrint = BytesUtils.int2BytesHigh(thumbPrintLen);
        for (int i = 0; i < 4; i++)
            sendBuff[offset[0] + i] = bLenCertThumbPrint[i];
        offset[0] += 4;
        System.arraycopy(thumbPrint, 0, sendBuff, offset[0],
                thumbPrintLen);
        offset[0] += thumbPrintLen;

        // The optional strings are written as an empty field (a zero length and no bytes) when
        // null or empty, so the field count stays fixed. The mandatory fields above have no such
        // guard and must be non-null.
        if (!TextUtils.isEmpty(capRequest.getDeviceServiceVersion())) {
            zzCommonSend(capRequest.getDeviceServiceVersion(), sendBuff, offset);
        } else {
            zzCommonSend("", sendBuff, offset);
        }

        if (!TextUtils.isEmpty(capRequest.getAdditionalParams())) {
            zzCommonSend(capRequest.getAdditionalParams(), sendBuff, offset);
        } else {
            zzCommonSend("", sendBuff, offset);
        }

        if (!TextUtils.isEmpty(capDetail.getAdditionalParams())) {
            zzCommonSend(capDetail.getAdditionalParams(), sendBuff, offset);
        } else {
            zzCommonSend("", sendBuff, offset);

        }

        if (!TextUtils.isEmpty(mxDigID.getAdditionalParams())) {
            zzCommonSend(mxDigID.getAdditionalParams(), sendBuff, offset);
        } else {
            zzCommonSend("", sendBuff, offset);
        }

        LogUtils.v(TAG, "captureCompressEncryptAndSign , length [%d] ", offset[0]);

        // The body is trimmed to the bytes actually written before request() sees it, so any AES
        // padding is computed on the real length.
        byte[] body = new byte[offset[0]];
        System.arraycopy(sendBuff, 0, body, 0, offset[0]);
        MxResult<byte[]> requestResult = request(171, body, 30000);
        if (requestResult.isSuccess()) {
            LogUtils.v(TAG, "captureCompressEncryptAndSign , body [%s] ", HexStringUtils.bytesToHexString(requestResult.getData()));
        }
        return MxResultTransformUtils.map(requestResult, bytes -> bytes);
    }

    /**
     * Command 64, decoded with the same stop-at-first-zero rule.
     */
    @Override
    public MxResult<String> getDevUUID() {
        MxResult<byte[]> request = request(64, NULL_BYTES, 3000);
        return MxResultTransformUtils.map(request, bytes -> {
            int zeroIndex = 0;
            while (zeroIndex < bytes.length) {
                if (bytes[zeroIndex] == 0) {
                    break;
                }
                zeroIndex++;
            }

            return new String(bytes, 0, zeroIndex);
        });
    }

    /**
     * Same command 163 as getDeviceFactoryInfo, but each 20-byte field is cut at its first 0 byte
     * instead of trimmed, so spaces are kept. A field with no 0 yields all 20 bytes.
     */
    @Override
    public MxResult<String[]> getManufacturerInfo() {
        MxResult<byte[]> request = request(163, NULL_BYTES, 3000);
        if (request.isSuccess()) {
            LogUtils.v(TAG, "getManufacturerInfo , body [%s] ", HexStringUtils.bytesToHexString(request.getData()));
        }
        return MxResultTransformUtils.map(request, bytes -> {

            String[] ManufacturerInfo = new String[2];

            int i = 0;
            for (i = 0; i < 20; i++) {
                if (bytes[i] == 0)
                    break;
            }
            ManufacturerInfo[0] = new String(bytes, 0, i);

            for (i = 20; i < 40; i++) {
                if (bytes[i] == 0)
                    break;
            }
            ManufacturerInfo[1] = new String(bytes, 20, i - 20);

            return ManufacturerInfo;
        });
    }

    /**
     * A head shorter than 256 bytes is rejected locally with PARAMETER_ERROR via MxResult.Create.
     * Otherwise only the first 256 bytes are sent after the 1-byte number, 257 bytes in all.
     */
    @Override
    public MxResult<Boolean> enterUpgrade(int number, byte[] head) {
        if (head.length < 256) {
            return MxResult.Create(MxErrorCode.PARAMETER_ERROR);
        }
        byte[] body = new byte[257];
        body[0] = (byte) number;
        System.arraycopy(head, 0, body, 1, 256);
        MxResult<byte[]> request = request(143, body, 3000);
        return MxResultTransformUtils.map(request, bytes -> true);
    }

    /**
     * Prefixes each chunk with its 16-bit index and sends the whole chunk in one request, so the
     * chunk size is the caller's choice.
     */
    @Override
    public MxResult<Boolean> upgrade(int number, byte[] body) {
        LogUtils.d(TAG, "upgrade index : %d", number);
        byte[] body1 = new byte[body.length + 2];
        System.arraycopy(BytesUtils.short2BytesHigh((short) number), 0, body1, 0, 2);
        System.arraycopy(body, 0, body1, 2, body.length);
        MxResult<byte[]> request = request(137, body1, 3000);
        return MxResultTransformUtils.map(request, bytes -> true);

    }

    /**
     * Used by setAESKey. Returns the raw reply body, which RSAEncrypt converts to a Java key.
     */
    public MxResult<byte[]> getPublicKey() {
        MxResult<byte[]> request = request(112, NULL_BYTES, 3000);
        if (request.isSuccess()) {
            LogUtils.v(TAG, "getPublicKey , body [%s] ", HexStringUtils.bytesToHexString(request.getData()));
        }
        return MxResultTransformUtils.map(request, bytes -> bytes);
    }

    /**
     * Sends the RSA-encrypted session key as the body; only the status matters.
     */
    public MxResult<Boolean> downloadSession(byte[] sessionKey) {
        MxResult<byte[]> request = request(114, sessionKey, 3000);
        if (request.isSuccess()) {
            LogUtils.v(TAG, "downloadSession , body [%s] ", HexStringUtils.bytesToHexString(request.getData()));
        }
        return MxResultTransformUtils.map(request, bytes -> true);
    }


    /**
     * Runs one command round trip for every public operation. It fails on an encryption, write,
     * read, status or decryption problem, and otherwise returns the plain reply body.
     */
    protected MxResult<byte[]> request(int cmd, final byte[] body, int timeOut) {
        LogUtils.v(TAG, "request , cmd [%02X] , bodyLength [%d] , body [%s] ", cmd, body.length, HexStringUtils.bytesToHexString(body));

        byte[] sendBody;
        // With encryption on and no cipher set, doFinal throws and the call ends with
        // AES_ENCRYPT_FAILED before anything is written.
        if (aesStatus && (body.length > 0)) {
            LogUtils.v(TAG, "request , body aes");
            try {
                sendBody = encryptAesCipher.doFinal(body);
            } catch (Exception e) {
                e.printStackTrace();
                return MxResult.CreateFail(MxErrorCode.AES_ENCRYPT_FAILED);
            }
            if (sendBody == null) {
                return MxResult.CreateFail(MxErrorCode.AES_ENCRYPT_FAILED);
            }
            LogUtils.v(TAG, "request , AES cmd [%02X] , bodyLength [%d] , body [%s] ", cmd, sendBody.length, HexStringUtils.bytesToHexString(sendBody));
        } else {
            sendBody = body;
        }

        byte[] pack = pack(cmd, sendBody);
        LogUtils.v(TAG, "request , cmd [%02X] , bodyLength [%d] , pack [%s] ", cmd, pack.length, HexStringUtils.bytesToHexString(pack));

        // Offsets 1 and pack.length − 2 keep the leading 0x02 and the trailing 0x03 as single
        // bytes and expand everything between them into nibble pairs. Example: a 9-byte pack
        // becomes 1 + 14 + 1 = 16 bytes.
        byte[] requestPkg = splitBytes(pack, 1, pack.length - 2, true);
        int write = write(requestPkg, 0, requestPkg.length, timeOut);
        if (write < 0) {
            MxError writeError = MxErrorCode.FAILED_TO_WRITE_DATA;
            writeError.bindReason("WRITE RETURNS : " + write);
            return MxResult.CreateFail(writeError);
        }
        // A short write is a failure, so a partial frame is never followed by a read.
        if (write != requestPkg.length) {
            return MxResult.CreateFail(MxErrorCode.FAILED_TO_WRITE_DATA);
        }


        // The timer starts after the write, so the logged response time covers only reading and
        // decoding.
        long startTime = System.currentTimeMillis();
        final boolean[] needTrans = new boolean[1];
        byte[] responseAll = read(needTrans, timeOut);
        if (responseAll == null) {
            LogUtils.d(TAG, "cmd [%02X] is null", cmd);
            return MxResult.CreateFail(MxErrorCode.FAILED_TO_READ_DATA);
        }

        LogUtils.v(TAG, "response needTrans [%s] ", needTrans[0] ? "true" : "false");
        LogUtils.v(TAG, "response responseAll , [%s] ", HexStringUtils.bytesToHexString(responseAll));

        int sw1;
        byte[] responseBody;

        // In a nibble reply, split positions 5–6 hold decoded byte 3, the status. The body starts
        // at position 9 (decoded byte 5) and runs to just before the 0x03, and then the last
        // decoded byte, the checksum, is dropped. Example: a length field of 4 gives a 16-byte
        // reply and a 2-byte body.
        if (needTrans[0]) {
            sw1 = mergeByte(responseAll[5], responseAll[6]);
            byte[] merge = mergeBytes(responseAll, 9, responseAll.length - 9 - 1);

            LogUtils.v(TAG, "response merge , [%s] ", HexStringUtils.bytesToHexString(merge));
            responseBody = Arrays.copyOf(merge, merge.length - 1);
        } else {

            // In a raw reply the status is the byte at index 3, and the body runs from index 9 up
            // to the last two bytes. tailLength only limits the logged tails to at most 1024 bytes
            // of that body.
            int tailLength = Math.min(1024, responseAll.length - 11);
            byte[] responseTail = new byte[tailLength];
            System.arraycopy(responseAll, responseAll.length - tailLength, responseTail, 0, tailLength);
            LogUtils.v(TAG, "response responseAllEnd , [%s] ", HexStringUtils.bytesToHexString(responseTail));

            sw1 = responseAll[3];
            responseBody = Arrays.copyOfRange(responseAll, 9, responseAll.length - 1 - 1);

            byte[] bodyTail = new byte[tailLength];
            System.arraycopy(responseBody, responseBody.length - tailLength, bodyTail, 0, tailLength);
            LogUtils.v(TAG, "response responseAllEnd getImage , [%s] ", HexStringUtils.bytesToHexString(bodyTail));

        }

        // Any non-zero status ends the call as a failure carrying that status, which detectFinger
        // inspects through getSw1.
        if (sw1 != 0) {
            MxError sw1Error = MxErrorCode.INSTRUCTION_EXECUTION_EXCEPTION;
            sw1Error.bindReason("SW1 RETURNS : " + sw1);
            LogUtils.v(TAG, "response , sw1Error [%d] ", sw1);
            return MxResult.CreateFail(sw1, sw1Error);
        }
        LogUtils.v(TAG, "response responseBody , [%s] ", HexStringUtils.bytesToHexString(responseBody));

        byte[] plainBody;
        // Decryption mirrors the request side: an empty body passes through, so a status-only
        // reply needs no cipher.
        if (aesStatus && (responseBody.length > 0)) {

            try {
                plainBody = decryptAesCipher.doFinal(responseBody);
            } catch (Exception e) {
                e.printStackTrace();
                return MxResult.CreateFail(MxErrorCode.AES_DECRYPT_FAILED);
            }
            if (plainBody == null) {
                return MxResult.CreateFail(MxErrorCode.AES_DECRYPT_FAILED);
            }
            LogUtils.v(TAG, "response , AES bodyLength [%d] , body [%s] ", plainBody.length, HexStringUtils.bytesToHexString(plainBody));
        } else {
            plainBody = responseBody;
        }

        LogUtils.v(TAG, "response Time : %d ms", System.currentTimeMillis() - startTime);
        return MxResult.CreateSuccess(plainBody);
    }

    /**
     * Builds a frame of data.length + 9 bytes: 0x02, a 16-bit length, the command, the encryption
     * flag, two reserved bytes, the data, an XOR checksum and 0x03. The length counts the command,
     * flag, reserved bytes and data, so it equals data.length + 4.
     */
    protected byte[] pack(int cmd, byte[] data) {
        byte[] buffer = new byte[9 + data.length];
        int bufferIndex = 0;
        buffer[bufferIndex++] = 2;
        byte[] len = BytesUtils.short2BytesHigh((short) (2 + 2 + data.length));
        System.arraycopy(len, 0, buffer, bufferIndex, len.length);
        bufferIndex += len.length;

        buffer[bufferIndex++] = (byte) cmd;
        // body encryption flag
        buffer[bufferIndex++] = aesStatus ? (byte) 0x02 : 0;
        buffer[bufferIndex++] = 0x00;//reserved
        buffer[bufferIndex++] = 0x00;//reserved

        System.arraycopy(data, 0, buffer, bufferIndex, data.length);
        bufferIndex += data.length;
        // The checksum XORs every byte from the length field through the data and skips the 0x02.
        // Example: command 9 with no data and encryption off gives 00 04 09 00 00 00, whose XOR is
        // 0x0D.
        int chk = 0;
        for (int i = 1; i < bufferIndex; i++) {
            chk ^= buffer[i];
        }

        buffer[bufferIndex++] = (byte) chk;
        buffer[bufferIndex] = 3;
        return buffer;
    }

    /**
     * Reverses the nibble split: masking with 0xCF clears the 0x30 bits of each nibble byte, and
     * the first byte becomes the high nibble. Example: 0x3A and 0x35 give 0xA5. Only inputs in
     * 0x30–0x3F decode this way.
     */
    public final byte mergeByte(byte byte1, byte byte2) {
        return (byte) (((byte1 & 0xcf) << 4) + (byte2 & 0xcf));
    }

    /**
     * Decodes len split bytes starting at off into len / 2 bytes, pair by pair. An odd len or a
     * range past the array end throws IllegalArgumentException. Example: off 9 and len 6 yield 3
     * bytes.
     */
    public final byte[] mergeBytes(byte[] bytes, int off, int len) {
        if (len % 2 != 0) {
            throw new IllegalArgumentException("length must be multiple of 2,current is " + len + ",byte length " + bytes.length + ",offset " + off);
        }
        if (off + len > bytes.length) {
            throw new IllegalArgumentException("bytes's length is blow offset + length !");
        }
        byte[] buffer = new byte[len / 2];
        for (int i = 0; i < len / 2; i++) {
            buffer[i] = mergeByte(bytes[off + i * 2], bytes[off + i * 2 + 1]);
        }
        return buffer;
    }

    // Each byte becomes two bytes: 0x30 plus its high nibble, then 0x30 plus its low nibble.
    public final byte[] splitBytes(byte[] bytes, int off, int len, boolean withSpan) {
        // In span mode the output keeps the bytes before off and after off + len unchanged around
        // the doubled range. The byte at off is copied too, but the loop overwrites it.
        if (off + len > bytes.length) {
            throw new IllegalArgumentException("bytes's length is blow offset + length !");
        }
        byte[] buffer;
        int i;
        if (withSpan) {
            buffer = new byte[bytes.length + len];
            i = off;
            System.arraycopy(bytes, 0, buffer, 0, off + 1);
            int bytesOffset = bytes.length - (off + len);
            System.arraycopy(bytes, off + len, buffer, buffer.length - bytesOffset, bytesOffset);
        } else {
            // Without span only the expanded range is returned, len × 2 bytes long.
            buffer = new byte[len * 2];
            i = 0;
        }
        for (int j = off; j < off + len; j++) {
            // Each output byte lies in 0x30–0x3F, so an expanded frame never holds 0x00 or 0x03
            // between its markers, which the byte reader relies on to skip idle zeros and stop at
            // the end marker.
            byte itemHigh = (byte) ((bytes[j] >> 4 & 0xf) + 0x30/*48*/);
            byte itemLower = (byte) ((bytes[j] & 0x0F) + 0x30/*48*/);
            buffer[i + (j - off) * 2] = itemHigh;
            buffer[i + (j - off) * 2 + 1] = itemLower;
        }
        return buffer;
    }

    /**
     * Sends buf in chunks of up to 1024 bytes and returns how many bytes the driver accepted,
     * which request() compares with len. It stops once timeOut ms have passed, or after any
     * transfer under 64 bytes, which covers both a short final chunk and a failed transfer.
     * Example: 2100 bytes go out as 1024, 1024 and 52, and the 52 ends the loop.
     */
    protected int write(byte[] buf, int off, int len, int timeOut) {

        LogUtils.v(TAG, "write , split [%s] ", HexStringUtils.bytesToHexString(buf));
        long startTime = System.currentTimeMillis();
        int oncePacketSize = 1024;
        int absOff = 0;
        while (absOff < len) {
            int lenToSend = Math.min(len - absOff, oncePacketSize);
            long nowTime = System.currentTimeMillis();
            int timeRemaining = (int) (timeOut - (nowTime - startTime));
            if (timeRemaining <= 0) {
                break;
            }
            LogUtils.v(TAG, "write 1");
            byte[] sendPkg = new byte[lenToSend];
            byte[] rxTemp = new byte[lenToSend];
            System.arraycopy(buf, off + (absOff), sendPkg, 0, lenToSend);
            int transfer = write(sendPkg, rxTemp, sendPkg.length);
            LogUtils.v(TAG, "write 2 %d ", transfer);
            // Zero or negative results add nothing, so the count never drops below what was
            // already sent.
            if (transfer > 0) {
                absOff += transfer;
            }
            if (transfer < 64) {
                break;
            }
        }
        long endTime = System.currentTimeMillis();
        LogUtils.v(TAG, "write Time %d ms", endTime - startTime);
        return absOff;
    }

    /**
     * One full-duplex driver transfer. The bytes clocked into rx are ignored by the chunked
     * writer.
     */
    protected int write(byte[] tx, byte[] rx, int len) {
        return mFingerDriver.transfer(tx, rx, len);
    }

    /**
     * Works in two phases under one deadline. Phase one finds the 0x02 start, gathers at least 5
     * header bytes and works out the full frame length; phase two pulls the rest. needTrans[0]
     * ends true for a nibble frame and false for a raw one. Null means no header arrived or the
     * frame was incomplete by the deadline.
     */
    protected byte[] read(boolean[] needTrans, int timeOut) {
        long startTime = System.currentTimeMillis();
        int oncePacketSize = 1024;
        long deadline = timeOut + System.currentTimeMillis();
        // Holds two 1024-byte phase-one reads, enough for a header split across calls.
        byte[] responseHead = new byte[oncePacketSize * 2];
        int responseHeadLength = 0;
        int realDataLength = 0;
        while (System.currentTimeMillis() < deadline) {
            byte[] tempTx = new byte[oncePacketSize];
            byte[] tempRx = new byte[oncePacketSize];
            int result = read(timeOut,tempTx,tempRx,false);
            LogUtils.i(TAG, "transferSpi receive RX : [%s] , TX : [%s]", HexStringUtils.bytesToHexString(tempRx), HexStringUtils.bytesToHexString(tempTx));
            LogUtils.i(TAG, "transferSpi receive result [%d]", result);

            int headIndex = -1;
            // The search for 0x02 runs only until a header has begun; after that each chunk is
            // appended whole.
            if (responseHeadLength == 0) {

                for (int i = 0; i < result; i++) {
                    if (tempRx[i] == 2) {
                        headIndex = i;
                        LogUtils.v(TAG, "response , headIndex [%d]", headIndex);
                        break;
                    }
                }
            }

            if (headIndex != -1) {
                System.arraycopy(tempRx, headIndex, responseHead, 0, result - headIndex);
                responseHeadLength = result - headIndex;
            } else if (responseHeadLength != 0) {
                System.arraycopy(tempRx, 0, responseHead, responseHeadLength, result);
                responseHeadLength += result;
            }
            // Fewer than 5 bytes cannot show the frame type and length, so it waits 10 ms and
            // reads again.
            if (responseHeadLength < 5) {
                SystemClock.sleep(10);
                continue;
            }

            LogUtils.i(TAG, "transferSpi receive responseHead : [%s]", HexStringUtils.bytesToHexString(responseHead));

            // A raw frame begins 02 FF FF or 02 FF FE; anything else is treated as a nibble frame.
            needTrans[0] = responseHead[1] != -1 || ((responseHead[2] != -1) && (responseHead[2] != -2));

            if (needTrans[0]) {
                byte[] len = new byte[2];
                len[0] = mergeByte(responseHead[1], responseHead[2]);
                len[1] = mergeByte(responseHead[3], responseHead[4]);

                LogUtils.v(TAG, "response , lenHigh [0x%02X]", len[0]);
                LogUtils.v(TAG, "response , lenLow [0x%02X]", len[1]);
                int frameLength = BytesUtils.bytes2ShortHigh(len);
                LogUtils.v(TAG, "response , length [0x%02X] %d", frameLength, frameLength);
                // The decoded length counts the bytes between the length field and the checksum.
                // Doubling it and adding 8 covers the start byte, four length characters, two
                // checksum characters and the end byte. Example: a length of 4 gives 16.
                realDataLength = frameLength * 2 + 8;
            } else if ((mImageHeight == BytesUtils.bytes2ShortHigh(responseHead, 7)) && (mImageWidth == BytesUtils.bytes2ShortHigh(responseHead, 5))) {
                int imageLength = aesStatus ? (((mImageHeight * mImageWidth) / 16 + 1) * 16) : (mImageHeight * mImageWidth);
                realDataLength = 9 + imageLength + 1 + 1;
                LogUtils.v(TAG, "response , realDataLen getImage : %d", realDataLength);
            } else {
                // Any other raw frame carries a 4-byte body length at offset 5, to which the 9
                // header bytes and 2 trailing bytes are added.
                realDataLength = BytesUtils.bytesToIntHigh(responseHead, 5);
                LogUtils.v(TAG, "response , realDataLen wsq\u30010xAB : %d", realDataLength);
                realDataLength += 11;
            }
            LogUtils.v(TAG, "response , realDataLen : %d", realDataLength);
            break;
        }
        // realDataLength stays 0 when the deadline passes before a usable header arrives, so
        // returning null reports a read failure.
        if (realDataLength <= 0) {
            return null;
        }
        byte[] responseAll = new byte[realDataLength];
        // Phase one may already hold the whole frame, as with a short nibble frame that ended at
        // 0x03, or even more than it; only the frame length is kept.
        int tempLength = Math.min(realDataLength, responseHeadLength);

        System.arraycopy(responseHead, 0, responseAll, 0, tempLength);
        LogUtils.i(TAG, "transferSpi receive tempLength start [%d]", tempLength);

        int remainLength = realDataLength - tempLength;
        int copyLength;
        // Raw frames are pulled in chunks of MxSpiDriver.MAX_PKG_LEN with raw set, so zeros and
        // 0x03 bytes inside the data are kept.
        int maxPackgeLength = needTrans[0] ? 1024 : MxSpiDriver.MAX_PKG_LEN;
        while (remainLength > 0 && System.currentTimeMillis() < deadline) {
            byte[] tempTx = new byte[maxPackgeLength];
            byte[] tempRx = new byte[maxPackgeLength];

            LogUtils.i(TAG, "transferSpi receive remainLength [%d]", remainLength);

            int result = read(timeOut,tempTx,tempRx,!needTrans[0]);

            LogUtils.i(TAG, "transferSpi receive RX : [%s] , TX : [%s]", HexStringUtils.bytesToHexString(tempRx), HexStringUtils.bytesToHexString(tempTx));
            LogUtils.i(TAG, "transferSpi receive result [%d]", result);

            copyLength = Math.min(remainLength, result);
            LogUtils.i(TAG, "transferSpi receive copyLength [%d]", copyLength);

            LogUtils.i(TAG, "transferSpi receive copy destPos tempLength [%d]", tempLength);

            System.arraycopy(tempRx, 0, responseAll, tempLength, copyLength);
            tempLength += copyLength;
            remainLength -= copyLength;
        }

        LogUtils.i(TAG, "transferSpi receive remainLength end [%d]", remainLength);
        // A frame still short at the deadline is discarded rather than returned in part.
        if (remainLength > 0) {
            return null;
        }

        long endTime = System.currentTimeMillis();
        LogUtils.v(TAG, "read Time %d ms", endTime - startTime);
        return responseAll;
    }

    // The line idles at 0x00 until a frame starts; from then on every byte counts. Only a nibble frame
    // ends at 0x03: a raw frame (02 FF FF/FE, or raw set by the caller) may carry any byte value.
    private int read(int timeOut, byte[] tempTx, byte[] tempRx, boolean raw) {
        // Each call gets its own deadline of timeOut ms from its start, separate from the one kept
        // by read(needTrans, timeOut).
        long deadline = timeOut + System.currentTimeMillis();
        int readLength = 0;
        while (System.currentTimeMillis() < deadline) {
            byte[] tx = new byte[1];
            byte[] rx = new byte[1];
            int read = mFingerDriver.transfer(tx, rx, 1);
            // Any driver result other than 1 ends the chunk early, and the bytes recorded so far
            // are returned.
            if (read != 1) {
                break;
            }
            LogUtils.i(TAG, "transferSpi receive RX : [%s] , TX : [%s]", HexStringUtils.bytesToHexString(rx), HexStringUtils.bytesToHexString(tx));
            // Zeros are dropped only before the first recorded byte and only when raw is false.
            if (rx[0] != 0 || readLength > 0 || raw) {
                tempRx[readLength] = rx[0];
                readLength++;
            }
            // Checked right after the third recorded byte, and once set it stays set for the rest
            // of the call.
            raw |= readLength == 3 && tempRx[1] == -1 && (tempRx[2] == -1 || tempRx[2] == -2);
            // A full tempRx also ends the call, so the buffer size caps each chunk.
            if ((rx[0] == 3 && !raw) || readLength == tempRx.length) {
                break;
            }
        }
        return readLength;
    }
}
