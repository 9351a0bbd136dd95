package com.lanmelix.driver.usb.msc.protocol;

import android.text.TextUtils;
import android.util.Log;

import com.lanmelix.bean.CaptureDetail;
import com.lanmelix.bean.CaptureRequest;
import com.lanmelix.bean.MXDigitalid;
import com.lanmelix.common.LogUtils;
import com.lanmelix.common.MxError;
import com.lanmelix.common.MxErrorCode;
import com.lanmelix.common.MxImage;
import com.lanmelix.common.MxResult;
import com.lanmelix.common.MxResultTransformUtils;
import com.lanmelix.driver.usb.msc.connector.MxUsbScsiDriver;
import com.lanmelix.utils.ArrayUtils;
import com.lanmelix.utils.BytesUtils;
import com.lanmelix.utils.CRC16;
import com.lanmelix.utils.HexStringUtils;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class MxMscProtocolImpl implements MxMscProtocol {

    private static final String TAG = MxMscProtocolImpl.class.getName();

    /**
     * Carries every exchange: execScsiCommand for the framed commands and image pages,
     * onlyWrite/onlyRead for upgrade-mode frames.
     */
    private final MxUsbScsiDriver mFingerDriver;

    /**
     * Shared empty body. An empty body makes pack send only the header with a zero length field
     * and keeps request from encrypting it, so parameterless commands go out in clear even when
     * AES is on.
     */
    private static final byte[] NULL_BYTES = new byte[]{};

    /**
     * Record length read for a reply whose length the sensor gives inside it (or ends with 00): the
     * largest reply one read takes, as for an E043 image chunk. The sensor pads the record.
     */
    private static final int MAX_REPLY_LENGTH = 60000;

    /**
     * Image geometry used by getFinalImage, uploadImage and getFinalImageAutomatically, which size
     * their buffers as width × height (256 × 360 = 92160 bytes by default). getImageWidthHeight
     * does not write these fields, so a caller copies the sensor's reported size in through the
     * setters.
     */
    private int mImageWidth = 256;
    private int mImageHeight = 360;

    /**
     * Session ciphers built by setAESKey only after the sensor accepts the key. They are set to
     * null when the download fails or AES is switched off, and request uses them only while
     * aesStatus is true.
     */
    private Cipher encryptAesCipher;
    private Cipher decryptAesCipher;

    /**
     * Selects whether request encrypts bodies, decrypts replies and rounds the expected reply
     * length up to whole AES blocks, and sets byte 1 of the 0x71/0x72 SCSI commands. setAESKey
     * never sets it, so turning AES on is a separate setAESStatus(true) call after a successful
     * key exchange.
     */
    private boolean aesStatus = false;

    public MxMscProtocolImpl(MxUsbScsiDriver usbDriver) {
        mFingerDriver = usbDriver;
    }

    public int getImageWidth() {
        return mImageWidth;
    }

    public void setImageWidth(int mImageWidth) {
        this.mImageWidth = mImageWidth;
    }

    public int getImageHeight() {
        return mImageHeight;
    }

    public void setImageHeight(int mImageHeight) {
        this.mImageHeight = mImageHeight;
    }

    /**
     * Runs the session-key exchange: fetch the sensor's RSA public key, check its CRC, RSA-encrypt
     * the AES key with its own CRC appended, send it with downloadSession, and only then build the
     * local AES ciphers, so host and sensor switch keys together. The exchange goes through
     * request itself, so it is run while aesStatus is false; otherwise the public-key reply would
     * be passed through decryptAesCipher.
     */
    @Override
    public MxResult<Boolean> setAESKey(byte[] key) {
        MxResult<byte[]> getPublicKeyResult = getPublicKey();
        if (!getPublicKeyResult.isSuccess()) {
            // Propagates the transport or status failure of the public-key read unchanged, before
            // any crypto work.
            return MxResult.CreateFail(getPublicKeyResult);
        }
        LogUtils.v(TAG, "getPublicKeyResult , PublicKeyLength [%d] ", getPublicKeyResult.getData().length);
        //CRC check
        assert getPublicKeyResult.getData() != null;
        // The 260-byte reply from getPublicKey ends in a CRC-16 CCITT with initial value 0 over
        // everything before it. That covers bytes 0–257, and the stored value is the short at
        // offset 258 = 2 + 128 + 128.
        int publicKeyCrc = CRC16.calcCCITT(getPublicKeyResult.getData(), 0, getPublicKeyResult.getData().length - 2, 0);
        // The cast keeps only the low 16 bits of the int CRC, so it compares like with like
        // against the signed short read from the reply.
        if ((short) publicKeyCrc != BytesUtils.bytes2Short(getPublicKeyResult.getData(), 2 + 128 + 128)) {
            return MxResult.CreateFail(MxErrorCode.CRC_CHECK_ERROR);
        }

        // The same CRC, here over the whole key, is appended after it so the sensor can check the
        // key it decrypts; keyWithCrc is key.length + 2 bytes.
        int crc = CRC16.calcCCITT(key, 0, key.length, 0);
        byte[] keyWithCrc = Arrays.copyOf(key, key.length + 2);
        byte[] crcBytes = BytesUtils.short2Bytes((short) crc);
        System.arraycopy(crcBytes, 0, keyWithCrc, key.length, crcBytes.length);
        byte[] encryptKey;
        try {

            // Bytes 2–129 are the 128-byte modulus and bytes 130–257 the exponent. BigInteger(1,
            // …) reads both as unsigned, so a leading byte of 0x80 or more does not make them
            // negative.
            byte[] modulusBytes = Arrays.copyOfRange(getPublicKeyResult.getData(), 2, 2 + 128);
            byte[] exponentBytes = Arrays.copyOfRange(getPublicKeyResult.getData(), 2 + 128, 258);
            BigInteger modulus = new BigInteger(1, modulusBytes);
            BigInteger publicExponent = new BigInteger(1, exponentBytes);
            RSAPublicKeySpec rsaPublicKeySpec = new RSAPublicKeySpec(modulus, publicExponent);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            PublicKey pubKey = keyFactory.generatePublic(rsaPublicKeySpec);
            // A 128-byte modulus with PKCS#1 v1.5 padding accepts at most 117 input bytes. An AES
            // key of 16, 24 or 32 bytes plus its 2 CRC bytes fits, and the output is 128 bytes.
            Cipher cipher = Cipher.getInstance("RSA/None/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, pubKey);
            encryptKey = cipher.doFinal(keyWithCrc);


        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.d(TAG, "Cipher error : %s", e.toString());
            // Any failure in key building or encryption, including a malformed modulus, ends here
            // before anything is sent to the sensor.
            return MxResult.CreateFail(MxErrorCode.RSA_ENCRYPT_FAILED);
        }


        MxResult<Boolean> downloadResult = downloadSession(encryptKey);

        // ECB with PKCS5 padding on both sides; request depends on this padding rule when it
        // rounds expected reply lengths up to the next 16-byte block.
        if (downloadResult.isSuccess()) {
            try {
                encryptAesCipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
                encryptAesCipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));

                decryptAesCipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
                decryptAesCipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
            } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException e) {

                e.printStackTrace();
                return MxResult.CreateFail(MxErrorCode.AES_INIT_FAILED);
            }

        } else {
            // A rejected download drops any earlier ciphers, so a stale key is not reused by later
            // requests.
            encryptAesCipher = null;
            decryptAesCipher = null;
        }

        return downloadResult;
    }

    @Override
    public void setAESStatus(boolean enable) {
        this.aesStatus = enable;
        if (!this.aesStatus) {
            encryptAesCipher = null;
            decryptAesCipher = null;
        }
    }


    /**
     * get device info
     *
     * @return String
     */
    @Override
    public MxResult<String> getDeviceInfo() {
        // Asks for a 96-byte record; the result is text, decoded below.
        MxResult<byte[]> request = request(0xE003, NULL_BYTES, 96, 3000);
        if (request.isSuccess()) {
            LogUtils.v(TAG, "getDeviceInfo , body [%s] ", HexStringUtils.bytesToHexString(request.getData()));
        }
        return MxResultTransformUtils.map(request, bytes -> {
            int length = bytes.length;
            // If byte 0 is zero, the first two bytes are skipped, and the text ends at the next
            // zero byte or at the record end. For example 00 01 41 42 00 … gives offset 2 and
            // length 4, so the string is "AB".
            int offset = bytes[0] == 0 ? 2 : 0;
            for (int i = offset; i < bytes.length; i++) {
                if (bytes[i] == 0) {
                    length = i;
                    break;
                }
            }
            return new String(bytes, offset, length - offset);
        });
    }

    /**
     * get device name
     *
     * @return String[]
     */
    @Override
    public MxResult<String[]> getDeviceFactoryInfo() {
        // Same command and 96-byte record as getDeviceInfo, but split into two fixed 20-byte
        // fields at offsets 0 and 20. trim also strips the zero padding, because String.trim
        // removes every char up to U+0020.
        MxResult<byte[]> request = request(0xE003, NULL_BYTES, 96, 3000);
        if (request.isSuccess()) {
            LogUtils.v(TAG, "getDeviceInfo , body [%s] ", HexStringUtils.bytesToHexString(request.getData()));
        }
        return MxResultTransformUtils.map(request, bytes -> {
            String model = new String(bytes, 0, 20).trim();
            String deviceModel = new String(bytes, 20, 20).trim();
            return new String[]{model, deviceModel};
        });
    }

    /**
     * get image width and height
     */
    @Override
    public MxResult<int[]> getImageWidthHeight() {
        // 16-byte reply; only the shorts at offsets 12 and 14 are used, as width and height.
        // mImageWidth and mImageHeight are left as they are.
        MxResult<byte[]> exec = request(0xE040, NULL_BYTES, 16, 3000);
        if (exec.isSuccess()) {
            LogUtils.v(TAG, "getImageWidthHeight , body [%s]", HexStringUtils.bytesToHexString(exec.getData()));
        }
        return MxResultTransformUtils.map(exec, bytes -> {
            int[] ints = new int[2];
            int width = BytesUtils.bytes2Short(bytes, 12);
            int height = BytesUtils.bytes2Short(bytes, 14);
            LogUtils.v(TAG, "getImageWidthHeight , width [%d] , height [%d]", width, height);
            ints[0] = width;
            ints[1] = height;
            return ints;
        });
    }

    @Override
    public MxResult<int[]> getImageDPI() {
        MxResult<byte[]> exec = request(0xE058, NULL_BYTES, 10, 3000);
        return MxResultTransformUtils.map(exec, bytes -> {
            LogUtils.v(TAG, "getImageDPI , body [%s]", HexStringUtils.bytesToHexString(bytes));
            // Ten bytes become five shorts in reply order. With a shorter payload the remaining
            // entries stay 0.
            int[] ints = new int[5];
            for (int i = 0; i < bytes.length / 2; i++) {
                ints[i] = BytesUtils.bytes2Short(bytes, i * 2);
            }
            LogUtils.v(TAG, "getImageDPI %s", Arrays.toString(ints));
            return ints;
        });
    }

    /**
     * get device serial number
     *
     * @return String
     */
    @Override
    public MxResult<String> getDeviceSerialNumber() {
        // Up to 128 bytes of serial text, cut at the first zero byte; a record with no zero byte
        // is decoded whole.
        MxResult<byte[]> request = request(0xE0A2, NULL_BYTES, 128, 3000);
        if (request.isSuccess()) {
            LogUtils.v(TAG, "getDeviceSerialNumber , body [%s] ", HexStringUtils.bytesToHexString(request.getData()));
        }
        return MxResultTransformUtils.map(request, bytes -> {
            int length = bytes.length;
            for (int i = 0; i < bytes.length; i++) {
                if (bytes[i] == 0) {
                    length = i;
                    break;
                }
            }
            return new String(bytes, 0, length);
        });
    }

    /**
     * set device SN
     *
     * @param sn String
     * @return boolean
     */
    @Override
    public MxResult<Boolean> setDeviceSerialNumber(String sn) {

        // Uses the platform default charset, so the limit of 254 applies to the encoded byte
        // length, not the character count.
        byte[] body = sn.getBytes();
        if (body.length > 254) {
            return MxResult.CreateFail(MxErrorCode.PARAMETER_ERROR);
        }
        // The body is always exactly 254 bytes, zero-padded after the serial, so the sensor always
        // gets a fixed-size field.
        byte[] bodyFix = new byte[254];
        System.arraycopy(body, 0, bodyFix, 0, body.length);

        MxResult<byte[]> request = request(0xE0A1, bodyFix, 0, 3000);
        return MxResultTransformUtils.map(request, bytes -> true);
    }

    /**
     * check device version
     */
    @Override
    public MxResult<Boolean> checkVersion(String version) {
        // Default-charset bytes of the version string are sent as they are, with no padding; only
        // success or failure is reported.
        byte[] body = version.getBytes();

        MxResult<byte[]> request = request(0xE0A0, body, 0, 3000);
        return MxResultTransformUtils.map(request, bytes -> true);
    }


    @Override
    public MxResult<Boolean> setDeviceBaudRate(int baudRate) {
        // The rate is cut to 16 bits: 9600 fits, but 115200 (0x1C200) goes out as 0xC200.
        byte[] body = BytesUtils.short2Bytes((short) baudRate);
        MxResult<byte[]> request = request(0x3E, body, 0, 3000);
        return MxResultTransformUtils.map(request, bytes -> true);
    }


    /**
     * Get maximum usable storage
     *
     * @return String
     */
    @Override
    public MxResult<String> getStoreMaxNumber() {
        // The reply holds max at offset 0 and valid at offset 2, and the text is (max −
        // valid)/max; for max 1000 and valid 980 this is "20/1000".
        MxResult<byte[]> request = request(0xE01D, NULL_BYTES, 4, 3000);
        if (request.isSuccess()) {
            LogUtils.v(TAG, "getStoreMaxNumber , body [%s] ", HexStringUtils.bytesToHexString(request.getData()));
        }
        return MxResultTransformUtils.map(request, bytes -> {
            int max = BytesUtils.bytes2Short(bytes);
            int valid = BytesUtils.bytes2Short(bytes, 2);
            return (max - valid) + "/" + max;
        });
    }

    @Override
    public MxResult<int[]> getStoreMaxNumber(Integer flag) {
        MxResult<byte[]> request = request(0xE01D, NULL_BYTES, 4, 3000);
        if (request.isSuccess()) {
            LogUtils.v(TAG, "getStoreMaxNumber , body [%s] ", HexStringUtils.bytesToHexString(request.getData()));
        }
        return MxResultTransformUtils.map(request, bytes -> {
            int max = BytesUtils.bytes2Short(bytes);
            int valid = BytesUtils.bytes2Short(bytes, 2);
            return new int[]{max - valid, max};
        });
    }

    /**
     * lamp
     *
     * @param color   lamp number
     * @param command lamp control
     */
    @Override
    public MxResult<Boolean> lamp(int color, int command) {
        // Body is two shorts, lamp number then control value, 4 bytes in all; no reply payload is
        // expected.
        byte[] body = ArrayUtils.merge(
                BytesUtils.short2Bytes((short) color),
                BytesUtils.short2Bytes((short) command)
        );

        MxResult<byte[]> request = request(0xF008, body, 0, 3000);
        if (request.isSuccess()) {
            LogUtils.v(TAG, "lamp , body [%s] ", HexStringUtils.bytesToHexString(request.getData()));
        }
        return MxResultTransformUtils.map(request, bytes -> true);
    }

    /**
     * auto expo
     */
    @Override
    public MxResult<Boolean> autoExposure(int mode) {
        // The mode is sent as a single short; any status other than success comes back as a failed
        // result from request.
        byte[] body = BytesUtils.short2Bytes((short) mode);
        MxResult<byte[]> request = request(0xE04A, body, 0, 3000);
        if (request.isSuccess()) {
            LogUtils.v(TAG, "autoExposure , body [%s] ", HexStringUtils.bytesToHexString(request.getData()));
        }
        return MxResultTransformUtils.map(request, bytes -> true);
    }

    @Override
    public MxResult<MxImage> getFinalImage() {
        // Reads the image straight from SCSI pages with opcode 0x70 rather than through request,
        // so there is no status word, no AES and no header to strip.
        byte[] bytes = new byte[mImageWidth * mImageHeight];

        int hasReadLength = 0;
        int index = 0;

        while (hasReadLength < bytes.length) {
            // Pages hold at most 64000 bytes and are numbered from 0. The default 92160-byte image
            // takes page 0 (64000 bytes) and page 1 (28160 bytes).
            int readLength = Math.min(bytes.length - hasReadLength, 64000);
            int readLengthResult = readScsi70H(0, index, bytes, hasReadLength, readLength);
            // A short or negative read aborts the capture instead of returning a partly filled
            // image.
            if (readLengthResult != readLength) {
                MxError readLengthError = MxErrorCode.FAILED_TO_READ_DATA;
                readLengthError.bindReason("READ LENGTH ERROR");
                return MxResult.CreateFail(readLengthError);
            }
            hasReadLength += readLengthResult;
            index++;
        }


        return MxResult.CreateSuccess(new MxImage(mImageWidth, mImageHeight, 1, bytes));
    }


    /**
     * get image mid quality
     */
    @Override
    public MxResult<MxImage> getMidImage() {
        // Fixed 440 × 348 geometry, independent of mImageWidth and mImageHeight.
        return getFingerImage(0xE043, 440, 348);
    }


    /**
     * @param command    command code
     * @param imageSizeW image
     * @param imageSizeH image
     */
    private MxResult<MxImage> getFingerImage(int command, int imageSizeW, int imageSizeH) {
        LogUtils.i(TAG, "getFingerImage, Command [ %s] imageSize[%d/%d] ", command, imageSizeW, imageSizeH);
        // For 440 × 348 = 153120 bytes the loop asks for 60000 bytes at index 0 and 60000 at index
        // 1, then 33120 with the index forced to 0xFF.
        byte[] bodyAll = new byte[imageSizeW * imageSizeH];

        int index = 0;
        int getOffset = 0;
        while (getOffset < bodyAll.length) {
            int total = Math.min(bodyAll.length - getOffset, MAX_REPLY_LENGTH);
            LogUtils.v(TAG, "CaptureFingerWithCommand index %d , total %d", index, total);
            // the last chunk is requested with index 0xFF
            if (total < MAX_REPLY_LENGTH) {
                index = 0xFF;
            }
            // The one-byte body carries the chunk index; with AES on it is encrypted like any
            // other body.
            MxResult<byte[]> result = request(command, new byte[]{(byte) index}, total, 3000);
            if (!result.isSuccess()) {
                return MxResult.CreateFail(result);
            }
            assert result.getData() != null;
            // Copies what the reply actually held, and the offset advances by that length. Without
            // AES, request makes that length equal to total.
            System.arraycopy(result.getData(), 0, bodyAll, getOffset, result.getData().length);
            getOffset += result.getData().length;
            index++;
            LogUtils.v(TAG, "getFingerImage read %d,all %d/%d", result.getData().length, getOffset, bodyAll.length);
        }

        return MxResult.CreateSuccess(new MxImage(imageSizeW, imageSizeH, 1, bodyAll));
    }


    /**
     * detect finger
     *
     * @return true if a finger is present, false if not
     */
    @Override
    public MxResult<Boolean> detectFinger() {
        // Success means a finger is present. Status 0x3010 or 0x1000 becomes a successful false,
        // and any other failure, including transport errors, is passed on with its status, code
        // and message.
        MxResult<byte[]> request = request(0xE010, NULL_BYTES, 0, 3000);
        if (request.isSuccess()) {
            return MxResult.CreateSuccess(true);
        }
        if (request.getSw1() == 0x3010 || request.getSw1() == 0x1000) {
            return MxResult.CreateSuccess(false);
        }
        return MxResult.CreateFail(request.getSw1(), request.getCode(), request.getMsg());
    }


    /**
     * read Image Step.0<p/>method {@link #readImage()} and {@link #uploadImage()} are separate methods
     *
     * @return any data, just need to know success or fail
     */
    @Override
    public MxResult<Boolean> readImage() {
        // Only starts the capture; the pixels are fetched afterwards with uploadImage.
        MxResult<byte[]> request = request(0xE011, NULL_BYTES, 0, 3000);
        return MxResultTransformUtils.map(request, bytes -> true);
    }


    /**
     * Get image step.1<p/>to upload data.<p/>
     * method {@link #readImage()} and {@link #uploadImage()} are separate methods<p/>
     * {@link #getImageWidth()} and {@link #getImageHeight()} is needed
     */
    @Override
    public MxResult<MxImage> uploadImage() {
        // Two fixed halves of 64 × 720 = 46080 bytes each, index 0x00 then 0xFF, placed end to
        // end. Together they are 92160 bytes, exactly the default 256 × 360 image; arraycopy
        // throws if width × height is set smaller than that.
        MxResult<byte[]> result0 = request(0xE013, new byte[]{(byte) 0x00}, 64 * 720, 3000);
        if (!result0.isSuccess()) {
            return MxResult.CreateFail(result0);
        }

        MxResult<byte[]> result1 = request(0xE013, new byte[]{(byte) 0xFF}, 64 * 720, 3000);
        if (!result1.isSuccess()) {
            return MxResult.CreateFail(result1);
        }

        byte[] bodyAll = new byte[mImageWidth * mImageHeight];
        System.arraycopy(result0.getData(), 0, bodyAll, 0, result0.getData().length);
        System.arraycopy(result1.getData(), 0, bodyAll, result0.getData().length, result1.getData().length);

        return MxResult.CreateSuccess(new MxImage(mImageWidth, mImageHeight, 1, bodyAll));
    }

    /**
     * Get Eigenvalue type
     *
     * @return int
     */
    @Override
    public MxResult<Integer> getFeatureType() {
        // One-byte reply; the byte is sign-extended, so values of 0x80 and above come back
        // negative.
        MxResult<byte[]> request = request(0xE034, NULL_BYTES, 1, 3000);
        return MxResultTransformUtils.map(request, bytes -> (int) bytes[0]);
    }

    /**
     * set Eigenvalue type
     */
    @Override
    public MxResult<Boolean> setFeatureType(int featureType) {
        // Only the low 8 bits of featureType are sent.
        byte[] body = new byte[1];
        body[0] = (byte) featureType;
        MxResult<byte[]> request = request(0xE033, body, 0, 3000);

        return MxResultTransformUtils.map(request, bytes -> true);
    }

    /**
     * Store a fingerprint feature to a specified location
     *
     * @param cacheId    The ID of cache. where image stored
     * @param storeIndex The ID of finger where feature stored
     * @return true or false
     */
    @Override
    public MxResult<Boolean> fingerEnroll(int cacheId, int storeIndex, boolean checkDuplicates) {
        // Body is cacheId then storeIndex, two shorts, 4 bytes in all.
        byte[] body = ArrayUtils.merge(
                BytesUtils.short2Bytes((short) cacheId),
                BytesUtils.short2Bytes((short) storeIndex)
        );
        MxResult<byte[]> request = request(0xE018, body, 0, 3000);
        return MxResultTransformUtils.map(request, bytes -> true);
    }

    /**
     * 将2个缓冲区的指纹特征进行比对
     *
     * @param cacheId1 bufferID
     * @param cacheId2 bufferID
     * @return true or false
     */
    @Override
    public MxResult<Boolean> match(int cacheId1, int pageIndex1, int cacheId2, int pageIndex2) {

        // Four shorts in order: first buffer, its page, second buffer, its page. Only a 0x3000
        // status maps to true; any other status is a failed result.
        byte[] body = ArrayUtils.merge(
                BytesUtils.short2Bytes((short) cacheId1),
                BytesUtils.short2Bytes((short) pageIndex1),

                BytesUtils.short2Bytes((short) cacheId2),
                BytesUtils.short2Bytes((short) pageIndex2)
        );
        MxResult<byte[]> request = request(0xE01B, body, 0, 3000);
        return MxResultTransformUtils.map(request, bytes -> true);
    }


    /**
     * 用一个缓冲区指纹特征在本地库中进行比对匹配
     *
     * @param featureCacheId bufferID
     * @param beginPageIndex start
     * @param endPageIndex   end
     * @return int
     */
    @Override
    public MxResult<Integer> fingerSearch(int featureCacheId, int beginPageIndex, int endPageIndex) {
        byte[] body = ArrayUtils.merge(
                BytesUtils.short2Bytes((short) featureCacheId),
                BytesUtils.short2Bytes((short) beginPageIndex),
                BytesUtils.short2Bytes((short) endPageIndex)
        );
        // Waits up to 20 s. The 2-byte reply is decoded as one short.
        MxResult<byte[]> request = request(0xE01C, body, 2, 20000);

        // Without AES the payload is always exactly 2 bytes, so this guard only catches a
        // decrypted reply shorter than a short. It reports status 71 rather than letting
        // bytes2Short read past the end.
        if(request.isSuccess() && request.getData().length<2){
            MxError sw1Error = MxErrorCode.INSTRUCTION_EXECUTION_EXCEPTION;
            sw1Error.bindReason("SW1 RETURNS : 71");
            return MxResult.CreateFail(71,sw1Error);
        }

        return MxResultTransformUtils.map(request, bytes ->(int) BytesUtils.bytes2Short(bytes));
    }


    /**
     * Delete finger LibID - ID
     *
     * @param startIndex index
     * @param endIndex   index
     * @return true or false
     */
    @Override
    public MxResult<Boolean> fingerDelete(int startIndex, int endIndex) {
        // Start and end indexes as two shorts.
        byte[] body = ArrayUtils.merge(
                BytesUtils.short2Bytes((short) startIndex),
                BytesUtils.short2Bytes((short) endIndex)
        );

        MxResult<byte[]> request = request(0xE01E, body, 0, 3000);
        return MxResultTransformUtils.map(request, bytes -> true);
    }


    /**
     * Delete all fingerprint features in the device library
     *
     * @return true or false
     */
    @Override
    public MxResult<Boolean> fingerErase() {

        MxResult<byte[]> request = request(0xE01F, NULL_BYTES, 0, 3000);
        return MxResultTransformUtils.map(request, bytes -> true);
    }


    /**
     * Reading fingerprint characteristics data
     *
     * @param bufferId    The buffer ID where the eigenvalues
     * @param pageIndex   The ID where the eigenvalues  store index
     * @param featureType The type of eigenvalues
     * @return byte[]
     */
    @Override
    public MxResult<byte[]> uploadFeature(int bufferId, int pageIndex, int featureType) {
        byte[] body = ArrayUtils.merge(
                BytesUtils.short2Bytes((short) bufferId),
                BytesUtils.short2Bytes((short) pageIndex)
        );
        // The expected feature size depends on the type: 64 × 8 = 512 bytes for type 0 and 128 × 8
        // = 1024 for any other value.
        MxResult<byte[]> request = request(0xE019, body, featureType == 0 ? 64 * 8 : 128 * 8, 3000);

        return MxResultTransformUtils.map(request, bytes -> bytes);
    }

    /**
     * write fingerprint characteristics data to a specified ID location
     *
     * @param bufferId  The buffer ID where the eigenvalues
     * @param pageIndex The ID where the eigenvalues  store index
     * @param data      byte[]
     * @return boolean
     */
    @Override
    public MxResult<Boolean> downloadFeature(int bufferId, int pageIndex, byte[] data) {
        // The 4-byte header is followed by the raw feature bytes. The whole body must fit pack's
        // 16-bit length field.
        byte[] body = ArrayUtils.merge(
                BytesUtils.short2Bytes((short) bufferId),
                BytesUtils.short2Bytes((short) pageIndex),
                data);

        MxResult<byte[]> request = request(0xE01A, body, 0, 3000);
        return MxResultTransformUtils.map(request, bytes -> true);
    }

    /**
     * Capture a fingerprint image automatically.
     *
     * @param timeout int.TimeOut
     * @return MxImage
     */
    @Override
    public MxResult<MxImage> getFinalImageAutomatically(int timeout) {
        // The 4-byte timeout goes to the sensor, while the USB exchange itself waits a fixed 6000
        // ms. The reply is read as one width × height record.
        byte[] body = BytesUtils.int2Bytes(timeout);

        MxResult<byte[]> request = request(0x97, body, mImageWidth * mImageHeight, 6000);

        return MxResultTransformUtils.map(request, bytes -> new MxImage(mImageWidth, mImageHeight, 1, bytes));
    }

    /**
     * alg Handshake
     */
    @Override
    public MxResult<byte[]> algHandshake(byte[] crypt, int cryptLength, int timeOut) {

        // Only the first cryptLength bytes of crypt are sent, so crypt must hold at least that
        // many. The reply is a fixed 80-byte record returned unchanged.
        LogUtils.v(TAG, "request , sendLength [%d] , body [%s] ", cryptLength, HexStringUtils.bytesToHexString(crypt));
        byte[] body = new byte[cryptLength];
        System.arraycopy(crypt, 0, body, 0, cryptLength);

        MxResult<byte[]> request = request(0xE0A6, body, 80, timeOut);
        return MxResultTransformUtils.map(request, bytes -> {

            return (bytes);
        });
    }

    /**
     * Import the pki certificate
     *
     * @param number     Certificate number.
     * @param lengthBody Certificate content length.
     * @param body       Certificate content.
     * @return data
     */
    @Override
    public MxResult<Boolean> importCertificate(int number, int lengthBody, byte[] body) {
        // Body layout is [number][4-byte length][content]. With a null body, the content area goes
        // out as lengthBody zero bytes.
        byte[] bodyAll = new byte[lengthBody + 1 + 4];
        bodyAll[0] = (byte) number;
        byte[] lengthBodyBytes = BytesUtils.int2BytesHigh(lengthBody);
        System.arraycopy(lengthBodyBytes, 0, bodyAll, 1, lengthBodyBytes.length);
        if (body != null) {
            System.arraycopy(body, 0, bodyAll, 1 + 4, lengthBody);
        }

        MxResult<byte[]> request = request(0x42, bodyAll, 0, 3000);
        return MxResultTransformUtils.map(request, bytes -> true);
    }


    /**
     * export the pki certificate
     *
     * @param number Certificate number
     * @return data
     */
    @Override
    public MxResult<byte[]> exportCertificate(int number) {
        byte[] body = new byte[1];
        body[0] = (byte) number;
        // The reply record is MAX_REPLY_LENGTH bytes: a 4-byte length, then that many content
        // bytes, with the padding after them ignored. A stated length above 59996 would run past
        // the record and make arraycopy throw.
        MxResult<byte[]> request = request(0x43, body, MAX_REPLY_LENGTH, 3000);
        return MxResultTransformUtils.map(request, bytes -> {
            int lengthBody = BytesUtils.bytesToIntHigh(bytes);
            byte[] data = new byte[lengthBody];
            System.arraycopy(bytes, 4, data, 0, lengthBody);
            return data;
        });
    }


    /**
     * digest
     *
     * @param algorithm 算法
     * @param length    数据长度
     * @param body      数据
     * @return -
     */
    @Override
    public MxResult<byte[]> digest(int algorithm, int length, byte[] body) {

        LogUtils.v(TAG, "digest , algorithmType [%d] ", algorithm);

        // Same [type][4-byte length][data] layout as importCertificate; length must not exceed
        // body.length.
        byte[] bodyAll = new byte[length + 1 + 4];
        bodyAll[0] = (byte) algorithm;
        byte[] lengthBodyBytes = BytesUtils.int2BytesHigh(length);
        System.arraycopy(lengthBodyBytes, 0, bodyAll, 1, lengthBodyBytes.length);
        System.arraycopy(body, 0, bodyAll, 1 + 4, length);

        // The reply is a length-prefixed result inside a MAX_REPLY_LENGTH record, and only the
        // stated length is returned.
        MxResult<byte[]> request = request(0x46, bodyAll, MAX_REPLY_LENGTH, 3000);
        return MxResultTransformUtils.map(request, bytes -> {
            int keyLength = BytesUtils.bytesToIntHigh(bytes);
            LogUtils.v(TAG, "digest , KeyLength [%d] ", keyLength);
            byte[] key = new byte[keyLength];
            System.arraycopy(bytes, 4, key, 0, keyLength);
            return key;
        });
    }


    /**
     * 生成RSA 密钥对
     *
     * @param number 密钥位置
     */
    @Override
    public MxResult<Boolean> genRSAKeyAir(int number) {
        byte[] body = new byte[1];
        body[0] = (byte) number;
        // Key generation gets a 30 s timeout; no reply payload is expected.
        MxResult<byte[]> request = request(0x47, body, 0, 30000);
        if (request.isSuccess()) {
            LogUtils.v(TAG, "genRSAKeyAir , body [%s] ", HexStringUtils.bytesToHexString(request.getData()));
        }
        return MxResultTransformUtils.map(request, bytes -> true);
    }

    /**
     * 导出RSA公钥
     *
     * @param number 密钥位置
     */
    @Override
    public MxResult<byte[]> outRSAKeyAir(int number) {
        byte[] body = new byte[1];
        body[0] = (byte) number;
        // The reply carries a 4-byte length, then the key bytes, read the same way as in
        // exportCertificate.
        MxResult<byte[]> request = request(0x48, body, MAX_REPLY_LENGTH, 3000);
        if (request.isSuccess()) {
            LogUtils.v(TAG, "genRSAKeyAir , body [%s] ", HexStringUtils.bytesToHexString(request.getData()));
        }
        return MxResultTransformUtils.map(request, bytes -> {

            int length = BytesUtils.bytesToIntHigh(bytes);
            byte[] publicKey = new byte[length];

            System.arraycopy(bytes, 4, publicKey, 0, length);

            return publicKey;
        });
    }

    /**
     * 数字签名
     */
    @Override
    public MxResult<byte[]> signData(int index, int lengthBody, byte[] body) {

        LogUtils.v(TAG, "signData , keyNumber [%d] ", index);
        // bodyAll is sized from body.length, but the length field and the copy use lengthBody, so
        // lengthBody must be at most body.length. Any extra room stays zero at the end of the
        // body.
        byte[] bodyAll = new byte[body.length + 1 + 4];
        bodyAll[0] = (byte) index;
        byte[] lengthBodyBytes = BytesUtils.int2BytesHigh(lengthBody);
        System.arraycopy(lengthBodyBytes, 0, bodyAll, 1, lengthBodyBytes.length);
        System.arraycopy(body, 0, bodyAll, 1 + 4, lengthBody);
        // The result is length-prefixed and unpacked like digest.
        MxResult<byte[]> request = request(0x54, bodyAll, MAX_REPLY_LENGTH, 3000);
        return MxResultTransformUtils.map(request, bytes -> {
            int keyLength = BytesUtils.bytesToIntHigh(bytes);
            LogUtils.v(TAG, "signData , KeyLength [%d] ", keyLength);
            byte[] key = new byte[keyLength];
            System.arraycopy(bytes, 4, key, 0, keyLength);
            return key;
        });
    }


    /**
     * Appends a field as a 4-byte big-endian length followed by its UTF-8 bytes.
     */
    public void zzCommonSend(String value, byte[] sendBuff, int[] nRealLength) {

        // nRealLength is a one-element array used as a write cursor shared across calls. "AB"
        // writes 4 + 2 bytes and moves the cursor by 6, while an empty string writes only a zero
        // 4-byte length. A null value or a full sendBuff throws.
        byte[] ptr = value.getBytes(StandardCharsets.UTF_8);
        byte[] bLenptr = BytesUtils.int2BytesHigh(ptr.length);
        for (int i = 0; i < 4; i++) {
            sendBuff[nRealLength[0] + i] = bLenptr[i];
        }
        nRealLength[0] += 4;
        System.arraycopy(ptr, 0, sendBuff, nRealLength[0], ptr.length);
        nRealLength[0] += ptr.length;
    }

    /**
     * 采集数据的压缩加密和签名
     */
    @Override
    public MxResult<byte[]> captureCompressEncryptAndSign(CaptureRequest captureRequest,
                                                          CaptureDetail captureDetail,
                                                          MXDigitalid digitalid,
                                                          byte[] pubkey,
                                                          int pubkeyLen,
                                                          byte[] thumbprint,
                                                          int thumbprintLen
    ) {

        // Working buffer of 102400 bytes: all fields together must fit, or the copies throw. The
        // trimmed body must also fit pack's 16-bit length field.
        byte[] sendBuff = new byte[102400];
        int[] currentLength = new int[1];
        // The order of these calls is the layout the sensor parses. Every field is a 4-byte length
        // plus its bytes, so adding, removing or reordering one shifts every later field.
        zzCommonSend(captureRequest.getEnv(), sendBuff, currentLength);
        zzCommonSend(captureRequest.getPurpose(), sendBuff, currentLength);
        zzCommonSend(captureRequest.getSpecVersion(), sendBuff, currentLength);


        // Integers go out as a field of length 4 holding the 4-byte value, keeping the same
        // length-plus-bytes shape as the strings.
        byte[] ptr = BytesUtils.int2BytesHigh(captureRequest.getTimeOut());
        byte[] bLenptr = BytesUtils.int2BytesHigh(4);
        for (int i = 0; i < 4; i++) {
            sendBuff[currentLength[0] + i] = bLenptr[i];
        }
        currentLength[0] += 4;
        System.arraycopy(ptr, 0, sendBuff, currentLength[0], ptr.length);
        currentLength[0] += ptr.length;

        zzCommonSend(captureRequest.getCaptureTime(), sendBuff, currentLength);
        zzCommonSend(captureRequest.getTransactionId(), sendBuff, currentLength);
        zzCommonSend(captureRequest.getDomainUri(), sendBuff, currentLength);
        zzCommonSend(captureRequest.getTimeStamp(), sendBuff, currentLength);
        zzCommonSend(captureRequest.getFtmCertHeader(), sendBuff, currentLength);
        zzCommonSend(captureRequest.getDeviceCertHeader(), sendBuff, currentLength);
        zzCommonSend(captureRequest.getMosipEncryptCert(), sendBuff, currentLength);


        zzCommonSend(captureDetail.getType(), sendBuff, currentLength);
        zzCommonSend(captureDetail.getBioSubType(), sendBuff, currentLength);


        ptr = BytesUtils.int2BytesHigh(captureDetail.getRequestedScore());
        bLenptr = BytesUtils.int2BytesHigh(4);
        for (int i = 0; i < 4; i++) {
            sendBuff[currentLength[0] + i] = bLenptr[i];
        }
        currentLength[0] += 4;
        System.arraycopy(ptr, 0, sendBuff, currentLength[0], ptr.length);
        currentLength[0] += ptr.length;

        zzCommonSend(captureDetail.getDeviceId(), sendBuff, currentLength);
        zzCommonSend(captureDetail.getDeviceSubId(), sendBuff, currentLength);
        zzCommonSend(captureDetail.getPreviousHash(), sendBuff, currentLength);

        zzCommonSend(digitalid.getTimeStamp(), sendBuff, currentLength);
        zzCommonSend(digitalid.getDeviceSubType(), sendBuff, currentLength);
        zzCommonSend(digitalid.getType(), sendBuff, currentLength);
        zzCommonSend(digitalid.getDeviceProvider(), sendBuff, currentLength);
        zzCommonSend(digitalid.getDeviceProviderID(), sendBuff, currentLength);
        zzCommonSend(digitalid.getDigitalIDHeader(), sendBuff, currentLength);

        // The key and the thumbprint are raw bytes with the caller's lengths, not UTF-8 strings;
        // the arrays must hold at least pubkeyLen and thumbprintLen bytes.
        ptr = BytesUtils.int2BytesHigh(pubkeyLen);
        for (int i = 0; i < 4; i++) {
            sendBuff[currentLength[0] + i] = ptr[i];
        }
        currentLength[0] += 4;
        System.arraycopy(pubkey, 0, sendBuff, currentLength[0], pubkeyLen);
        currentLength[0] += pubkeyLen;


        ptr = BytesUtils.int2BytesHigh(thumbprintLen);
        for (int i = 0; i < 4; i++) {
            sendBuff[currentLength[0] + i] = ptr[i];
        }
        currentLength[0] += 4;
        System.arraycopy(thumbprint, 0, sendBuff, currentLength[0], thumbprintLen);
        currentLength[0] += thumbprintLen;


        // The four trailing optional strings are always present: null or empty becomes a
        // zero-length field, so the sensor still sees the same number of fields.
        if (!TextUtils.isEmpty(captureRequest.getDeviceServiceVersion())) {
            zzCommonSend(captureRequest.getDeviceServiceVersion(), sendBuff, currentLength);
        } else {
            zzCommonSend("", sendBuff, currentLength);
        }
        if (!TextUtils.isEmpty(captureRequest.getAdditionalParams())) {
            zzCommonSend(captureRequest.getAdditionalParams(), sendBuff, currentLength);
        } else {
            zzCommonSend("", sendBuff, currentLength);
        }

        if (!TextUtils.isEmpty(captureDetail.getAdditionalParams())) {
            zzCommonSend(captureDetail.getAdditionalParams(), sendBuff, currentLength);
        } else {
            zzCommonSend("", sendBuff, currentLength);
        }

        if (!TextUtils.isEmpty(digitalid.getAdditionalParams())) {
            zzCommonSend(digitalid.getAdditionalParams(), sendBuff, currentLength);
        } else {
            zzCommonSend("", sendBuff, currentLength);
        }

        LogUtils.v(TAG, "captureCompressEncryptAndSign , length [%d] ", currentLength[0]);

        // Only the filled prefix of the working buffer is sent.
        byte[] body = new byte[currentLength[0]];

        System.arraycopy(sendBuff, 0, body, 0, currentLength[0]);

        // 30 s timeout. The whole reply record is returned, including any padding after the signed
        // data.
        MxResult<byte[]> requestResult = request(0xAB, body, MAX_REPLY_LENGTH, 30000);
        if (requestResult.isSuccess()) {
            LogUtils.v(TAG, "captureCompressEncryptAndSign , body [%s] ", HexStringUtils.bytesToHexString(requestResult.getData()));
        }
        return MxResultTransformUtils.map(requestResult, bytes -> bytes);
    }

    @Override
    public MxResult<String> getDevUUID() {
        MxResult<byte[]> request = request(0x40, NULL_BYTES, MAX_REPLY_LENGTH, 3000);
        return MxResultTransformUtils.map(request, bytes -> {
            // Counts bytes up to the first zero; bytes after it are ignored, and a record with no
            // zero is decoded whole.
            int length = 0;
            for (int i = 0; i < bytes.length; i++) {
                if (bytes[i] != 0) {
                    length++;
                } else {
                    break;
                }
            }
            return new String(bytes, 0, length);
        });
    }

    /**
     * Get manufacturer information
     *
     * @return String[2], decoded from bytes 0-19 and 20-39
     */
    @Override
    public MxResult<String[]> getManufacturerInfo() {
        MxResult<byte[]> request = request(0xA3, NULL_BYTES, 40, 3000);
        if (request.isSuccess()) {
            LogUtils.v(TAG, "getManufacturerInfo , body [%s] ", HexStringUtils.bytesToHexString(request.getData()));
        }
        return MxResultTransformUtils.map(request, bytes -> {
            String[] value = new String[2];

            // Two NUL-terminated 20-byte fields. Each count stops at its own first zero, so the
            // second field is still read when the first is empty.
            int dataLength = 0;
            for (int i = 0; i < 20; i++) {
                if (bytes[i] != 0) {
                    dataLength++;
                } else {
                    break;
                }
            }
            value[0] = new String(bytes, 0, dataLength);

            dataLength = 0;
            for (int i = 20; i < 40; i++) {
                if (bytes[i] != 0) {
                    dataLength++;
                } else {
                    break;
                }
            }
            value[1] = new String(bytes, 20, dataLength);
            return value;
        });
    }


    /**
     * Get Boot Version
     *
     * @return String
     */
    @Override
    public MxResult<String> getBootVersion() {
        // Goes through the upgrade frame, not the SCSI record exchange; the text ends at the first
        // zero byte.
        byte[] cmd = new byte[]{0x0D};
        MxResult<byte[]> request = requestForUpgrade(cmd, NULL_BYTES, 3000);
        if (request.isSuccess()) {
            LogUtils.v(TAG, "getDeviceInfo , body [%s] ", HexStringUtils.bytesToHexString(request.getData()));
        }
        return MxResultTransformUtils.map(request, bytes -> {
            int length = bytes.length;
            for (int i = 0; i < bytes.length; i++) {
                if (bytes[i] == 0) {
                    length = i;
                    break;
                }
            }
            return new String(bytes, 0, length);
        });
    }

    /**
     * Enter Upgrade Mode
     *
     * @return boolean
     */
    @Override
    public MxResult<Boolean> enterUpgrade() {
        byte[] cmd = new byte[]{(byte) 0xF4};
        // Uses the byte-array request overload. With an empty body, pack builds a 3-byte packet:
        // the command byte and two zero bytes.
        MxResult<byte[]> request = request(cmd, NULL_BYTES, 0, 3000);
        if (request.isSuccess()) {
            LogUtils.v(TAG, "enterUpgrade , body [%s] ", HexStringUtils.bytesToHexString(request.getData()));
        }
        return MxResultTransformUtils.map(request, bytes -> true);
    }

    /**
     * Upgrade
     *
     * @return boolean
     */
    @Override
    public MxResult<Boolean> upgrade(int index, byte[] data) {
        LogUtils.d(TAG, "upgrade index : %d", index);
        // Body is [2-byte index][the 6 bytes of "M.I.X."][data], so the chunk data starts at
        // offset 8.
        final byte[] body = new byte[data.length + 8];
        System.arraycopy(BytesUtils.short2Bytes((short) index), 0, body, 0, 2);
        byte[] strByte = "M.I.X.".getBytes();
        System.arraycopy(strByte, 0, body, 2, 6);
        System.arraycopy(data, 0, body, 8, data.length);
        byte[] cmd = new byte[]{0x05};
        MxResult<byte[]> request = requestForUpgrade(cmd, body, 3000);
        return MxResultTransformUtils.map(request, bytes -> true);
    }

    /**
     * Reboot
     *
     * @return boolean
     */
    @Override
    public MxResult<Boolean> reboot() {
        // A single upgrade-frame command with no body; success means the reply's status byte was
        // 0.
        byte[] cmd = new byte[]{0x76};
        MxResult<byte[]> request = requestForUpgrade(cmd, NULL_BYTES, 3000);
        return MxResultTransformUtils.map(request, bytes -> true);
    }


    /**
     * get Public Key(RSA1024)
     *
     * @return byte[]
     */
    public MxResult<byte[]> getPublicKey() {
        // The 260-byte reply (256 + 2 + 2) is split by setAESKey into 2 leading bytes, a 128-byte
        // modulus, a 128-byte exponent and a 2-byte CRC.
        MxResult<byte[]> request = request(0xE062, NULL_BYTES, 256 + 2 + 2, 3000);
        if (request.isSuccess()) {
            LogUtils.v(TAG, "getPublicKey , body [%s] ", HexStringUtils.bytesToHexString(request.getData()));
        }
        return MxResultTransformUtils.map(request, bytes -> bytes);
    }

    /**
     * download Session
     *
     * @return boolean
     */
    public MxResult<Boolean> downloadSession(byte[] key) {
        // key is the 128-byte RSA ciphertext from setAESKey; only success or failure is reported.
        MxResult<byte[]> request = request(0xE063, key, 0, 3000);
        if (request.isSuccess()) {
            LogUtils.v(TAG, "downloadSession , body [%s] ", HexStringUtils.bytesToHexString(request.getData()));
        }
        return MxResultTransformUtils.map(request, bytes -> true);
    }


    /**
     * Core exchange: optionally encrypt the body, pack it, send it with SCSI 0x71, then read
     * exactly maxLength + 4 bytes with SCSI 0x72. It checks the status short at offset 0 and
     * returns bytes from offset 4 on, decrypted when AES is on. maxLength is the payload size the
     * caller expects, and 0 means only the 4 header bytes are read.
     */
    protected MxResult<byte[]> request(int cmd, byte[] body, int maxLength, int timeout) {

        LogUtils.v(TAG, "request , cmd [%02X] , bodyLength [%d] , body [%s] ", cmd, body.length, HexStringUtils.bytesToHexString(body));

        // Empty bodies are never encrypted, so parameterless commands are sent in clear even in
        // AES mode.
        if (aesStatus && body.length > 0) {
            LogUtils.v(TAG, "request , body aes");
            try {
                body = encryptAesCipher.doFinal(body);
            } catch (Exception e) {
                e.printStackTrace();
                return MxResult.CreateFail(MxErrorCode.AES_ENCRYPT_FAILED);
            }
            if (body == null) {
                return MxResult.CreateFail(MxErrorCode.AES_ENCRYPT_FAILED);
            }
            LogUtils.v(TAG, "request , AES cmd [%02X] , bodyLength [%d] , body [%s] ", cmd, body.length, HexStringUtils.bytesToHexString(body));

            if (maxLength > 0) {
                // Under PKCS5 an n-byte payload encrypts to the next multiple of 16 strictly above
                // n: 96 → 112, 16 → 32, 2 → 16. The read length must match the encrypted size
                // exactly.
                maxLength = ((maxLength / 16) + 1) * 16;
            }
        }

        byte[] pack = pack(cmd, body);

        LogUtils.v(TAG, "request , cmd [%02X] , bodyLength [%d] , pack [%s] ", cmd, pack.length, HexStringUtils.bytesToHexString(pack));
        // A negative return is reported with its value; a short positive write fails without one.
        int write = write(pack, 0, pack.length, timeout);
        if (write < 0) {
            MxError writeError = MxErrorCode.FAILED_TO_WRITE_DATA;
            writeError.bindReason("WRITE RETURNS : " + write);
            return MxResult.CreateFail(writeError);
        }
        if (write != pack.length) {
            return MxResult.CreateFail(MxErrorCode.FAILED_TO_WRITE_DATA);
        }

        //SW1 SW2
        maxLength += 4;

        //real data
        byte[] responseAll = new byte[maxLength];
        // The driver must return the whole record: a shorter count fails just like a negative one,
        // so maxLength has to match what the sensor sends.
        int read = read(responseAll, 0, maxLength, timeout);
        if (read < 0) {
            return MxResult.CreateFail(MxErrorCode.FAILED_TO_READ_DATA);
        }
        if (read != responseAll.length) {
            MxError readLengthError = MxErrorCode.FAILED_TO_READ_DATA;
            readLengthError.bindReason("READ LENGTH ERROR");
            return MxResult.CreateFail(readLengthError);
        }
        LogUtils.v(TAG, "response responseAll , [%s] ", HexStringUtils.bytesToHexString(responseAll));

        short sw1 = BytesUtils.bytes2Short(responseAll, 0);
        // Only 0x3000 is success. The failing status is kept in the result, so callers such as
        // detectFinger can tell known statuses apart.
        if (sw1 != 0x3000) {
            MxError sw1Error = MxErrorCode.INSTRUCTION_EXECUTION_EXCEPTION;
            sw1Error.bindReason("SW1 RETURNS : " + sw1);
            LogUtils.v(TAG, "response , sw1Error [%d] ", sw1);
            return MxResult.CreateFail(sw1, sw1Error);
        }
        if (aesStatus) {

            try {
                //从偏移量4开始解密
                return MxResult.CreateSuccess(decryptAesCipher.doFinal(responseAll, 4, responseAll.length - 4));

            } catch (Exception e) {

                e.printStackTrace();
                Log.e("error：", e.getMessage());
                return MxResult.CreateFail(MxErrorCode.AES_DECRYPT_FAILED);
            }
        }

        // Without AES the payload is the record after the 4 header bytes, exactly the requested
        // maxLength.
        return MxResult.CreateSuccess(Arrays.copyOfRange(responseAll, 4, responseAll.length));
    }


    /**
     * Same exchange as the int overload, but the command is a caller-supplied byte array packed by
     * pack(byte[], byte[]). enterUpgrade uses it for a single-byte command.
     */
    protected MxResult<byte[]> request(byte[] cmd, byte[] body, int maxLength, int timeout) {

        LogUtils.d(TAG, "request , cmd [%s] ", cmd);
        LogUtils.d(TAG, "request , body [%s] ", body);

        if (aesStatus && body.length > 0) {
            LogUtils.v(TAG, "request , body aes");

            try {
                body = encryptAesCipher.doFinal(body);
            } catch (Exception e) {
                e.printStackTrace();
                return MxResult.CreateFail(MxErrorCode.AES_ENCRYPT_FAILED);
            }
            if (body == null) {
                return MxResult.CreateFail(MxErrorCode.AES_ENCRYPT_FAILED);
            }
            LogUtils.v(TAG, "request , AES, bodyLength [%d] , body [%s] ", body.length, HexStringUtils.bytesToHexString(body));

            if (maxLength > 0) {
                maxLength = ((maxLength / 16) + 1) * 16;
            }
        }

        byte[] pack = pack(cmd, body);
        LogUtils.v(TAG, "request , bodyLength [%d] , pack [%s] ", pack.length, HexStringUtils.bytesToHexString(pack));

        int write = write(pack, 0, pack.length, timeout);

        if (write < 0) {
            MxError writeError = MxErrorCode.FAILED_TO_WRITE_DATA;
            writeError.bindReason("WRITE RETURNS : " + write);
            return MxResult.CreateFail(writeError);
        }
        if (write != pack.length) {
            return MxResult.CreateFail(MxErrorCode.FAILED_TO_WRITE_DATA);
        }

        //SW1 SW2
        maxLength += 4;

        //real data
        byte[] responseAll = new byte[maxLength];
        int read = read(responseAll, 0, maxLength, timeout);
        if (read < 0) {
            return MxResult.CreateFail(MxErrorCode.FAILED_TO_READ_DATA);
        }
        if (read != responseAll.length) {
            MxError readLengthError = MxErrorCode.FAILED_TO_READ_DATA;
            readLengthError.bindReason("READ LENGTH ERROR");
            return MxResult.CreateFail(readLengthError);
        }
        LogUtils.v(TAG, "response responseAll , [%s] ", HexStringUtils.bytesToHexString(responseAll));

        short sw1 = BytesUtils.bytes2Short(responseAll, 0);
        if (sw1 != 0x3000) {
            MxError sw1Error = MxErrorCode.INSTRUCTION_EXECUTION_EXCEPTION;
            sw1Error.bindReason("SW1 RETURNS : " + sw1);
            LogUtils.v(TAG, "response , sw1Error [%d] ", sw1);
            return MxResult.CreateFail(sw1, sw1Error);
        }
        if (aesStatus) {

            try {
                //从偏移量4开始解密
                return MxResult.CreateSuccess(decryptAesCipher.doFinal(responseAll, 4, responseAll.length - 4));

            } catch (Exception e) {

                e.printStackTrace();
                Log.e("error：", e.getMessage());
                return MxResult.CreateFail(MxErrorCode.AES_DECRYPT_FAILED);
            }
        }

        return MxResult.CreateSuccess(Arrays.copyOfRange(responseAll, 4, responseAll.length));
    }


    /**
     * Upgrade-mode exchange over onlyWrite/onlyRead with packForUpgrade framing, no AES and no
     * status short; the reply length is read from the reply's own header.
     */
    protected MxResult<byte[]> requestForUpgrade(byte[] cmd, byte[] body, int timeout) {

        LogUtils.d(TAG, "request , cmd [%s] ", cmd);
        LogUtils.d(TAG, "request , body [%s] ", body);


        byte[] pack = packForUpgrade(cmd, body);
        LogUtils.v(TAG, "request , bodyLength [%d] , pack [%s] ", pack.length, HexStringUtils.bytesToHexString(pack));


        int write = mFingerDriver.onlyWrite(pack, 0, pack.length, timeout);

        if (write < 0) {
            MxError writeError = MxErrorCode.FAILED_TO_WRITE_DATA;
            writeError.bindReason("WRITE RETURNS : " + write);
            return MxResult.CreateFail(writeError);
        }
        if (write != pack.length) {
            return MxResult.CreateFail(MxErrorCode.FAILED_TO_WRITE_DATA);
        }

        //real data
        byte[] responseHead = new byte[64];

        LogUtils.v(TAG, "start read");

        // The first read takes up to one 64-byte block; at least 5 bytes are needed to reach the
        // 2-byte length at offset 3.
        int read = mFingerDriver.onlyRead(responseHead, 0, responseHead.length, timeout, true);
        if (read < 5) {
            return MxResult.CreateFail(MxErrorCode.FAILED_TO_READ_DATA);
        }
        // The length field counts the command byte plus the body, and a frame is 8 + body bytes,
        // so the whole frame is the field + 7. For example a field of 3 means a 10-byte frame.
        int realDataLen = BytesUtils.bytes2Short(responseHead, 3);
        realDataLen += 7;
        byte[] responseAll = new byte[realDataLen];

        int needReadLen = read;

        // Short frames come entirely from the first block. For longer ones, every byte already
        // read is kept and only the rest is requested.
        if (realDataLen < 64) {
            needReadLen = realDataLen;
        }
        System.arraycopy(responseHead, 0, responseAll, 0, needReadLen);

        int lastLen = realDataLen - needReadLen;
        // When the frame fit in the first block, lastLen is 0 and the driver must report 0 here
        // for the check below to pass.
        read = mFingerDriver.onlyRead(responseAll, needReadLen, lastLen, timeout, false);


        if (read != responseAll.length - needReadLen) {
            MxError readLengthError = MxErrorCode.FAILED_TO_READ_DATA;
            readLengthError.bindReason("READ LENGTH ERROR");
            return MxResult.CreateFail(readLengthError);
        }

        return returnByteForUpgrade(responseAll);
    }

    private MxResult<byte[]> returnByteForUpgrade(byte[] responseAll) {
        LogUtils.v(TAG, "response responseAll , [%s] ", HexStringUtils.bytesToHexString(responseAll));
        // Byte 5, where the request frame put its command, holds the reply status; 0 is success.
        int sw1 = responseAll[5];
        if (sw1 != 0) {
            MxError sw1Error = MxErrorCode.INSTRUCTION_EXECUTION_EXCEPTION;
            sw1Error.bindReason("SW1 RETURNS : " + sw1);
            LogUtils.v(TAG, "response , sw1Error [%d] ", sw1);
            return MxResult.CreateFail(sw1, sw1Error);
        }
        // The payload is bytes 6 up to the last two, which hold the checksum: a 10-byte frame
        // yields bytes 6 and 7. Frames of 8 bytes or fewer are returned whole.
        if (responseAll.length > 8) {
            return MxResult.CreateSuccess(Arrays.copyOfRange(responseAll, 6, responseAll.length - 2));
        }
        return MxResult.CreateSuccess(responseAll);
    }

    /**
     * request: [0-1] command; [2-3] body length; then body
     *
     * @param command command code
     */
    protected byte[] pack(int command, byte[] body) {
        // The command code is cut to 16 bits, as is the body length, so body lengths above 65535
        // would wrap.
        byte[] cmd = BytesUtils.short2Bytes((short) command);

        byte[] data;
        if (body != null && body.length != 0) {
            data = new byte[4 + body.length];
            byte[] bodyLen = BytesUtils.short2Bytes((short) body.length);

            System.arraycopy(cmd, 0, data, 0, cmd.length);
            System.arraycopy(bodyLen, 0, data, 2, bodyLen.length);
            System.arraycopy(body, 0, data, 4, body.length);
        } else {
            // Empty or null body: 4 bytes, the command then a zero length.
            data = new byte[4];
            System.arraycopy(cmd, 0, data, 0, cmd.length);
        }
        return data;
    }

    protected byte[] pack(byte[] cmd, byte[] body) {
        byte[] data;
        if (body != null && body.length != 0) {
            data = new byte[4 + body.length];
            byte[] bodyLen = BytesUtils.short2Bytes((short) body.length);

            System.arraycopy(cmd, 0, data, 0, cmd.length);
            // The length goes right after the command bytes, while the body always starts at
            // offset 4. With a 2-byte command the fields are contiguous.
            System.arraycopy(bodyLen, 0, data, cmd.length, bodyLen.length);
            System.arraycopy(body, 0, data, 4, body.length);
        } else {
            // Empty body: the command bytes followed by two zero bytes for the length.
            data = new byte[cmd.length + 2];
            System.arraycopy(cmd, 0, data, 0, cmd.length);
        }
        return data;
    }

    protected byte[] packForUpgrade(byte[] command, byte[] body) {
        // Frame: [0] 0x88, [1–2] zero, [3–4] 1 + body length, [5] command, [6…] body, and the last
        // 2 bytes a checksum; 8 + body bytes before padding.
        byte[] data = new byte[8 + body.length];

        data[0] = (byte) 0x88;
        data[1] = 0x00;
        data[2] = 0x00;
        byte[] lens = BytesUtils.short2Bytes((short) (1 + body.length));
        System.arraycopy(lens, 0, data, 3, lens.length);
        data[5] = command[0];

        if (body.length > 0) {
            System.arraycopy(body, 0, data, 6, body.length);
        }
        short sum = 0;
        // The checksum is the unsigned sum of byte 3 to the end, taken while the checksum slot is
        // still zero, and kept to 16 bits by the short. For command 0x0D with no body the sum is 1
        // + 0x0D = 14.
        for (int i = 3; i < data.length; i++) {
            sum += data[i] & 0xff;

        }
        LogUtils.d(TAG, "SUM : " + sum);

        byte[] sumByte = BytesUtils.short2Bytes(sum);
        System.arraycopy(sumByte, 0, data, data.length - 2, sumByte.length);

        // Frames under 64 bytes are zero-filled to 64; the checksum stays where it was written,
        // not at the end of the padded block.
        if (data.length < 64) {
            //帧长不足64补到64
            byte[] newData = new byte[64];
            System.arraycopy(data, 0, newData, 0, data.length);
            return newData;
        }
        return data;
    }

    /**
     * Combines two bytes into one: first masked with 0xCF and shifted left 4, plus second masked
     * with 0xCF, truncated to a byte. For example 0x01 and 0x02 give 0x12.
     */
    public final byte mergeByte(byte first, byte second) {
        return (byte) (((first & 0xCF) << 4) + (second & 0xCF));
    }

    /**
     * Merges consecutive pairs from offset, halving the length. length must be even and lie within
     * the array, otherwise IllegalArgumentException is thrown; {0x01,0x02,0x03,0x04} gives
     * {0x12,0x34}.
     */
    public final byte[] mergeBytes(byte[] bytes, int offset, int length) {
        if (length % 2 != 0) {
            throw new IllegalArgumentException("length must be multiple of 2,current is " + length + ",byte length " + bytes.length + ",offset " + offset);
        }
        if (offset + length > bytes.length) {
            throw new IllegalArgumentException("bytes's length is blow offset + length !");
        }
        byte[] merged = new byte[length / 2];
        byte merge;
        for (int i = 0; i < length / 2; i++) {
            merge = mergeByte(bytes[offset + i * 2], bytes[offset + i * 2 + 1]);
            merged[i] = merge;
        }
        return merged;
    }


    /**
     * 10-byte SCSI command: opcode 0x71, byte 1 the AES flag, bytes 7 and 8 the transfer length
     * low byte first, with direction argument 0 here versus 1 in read. A length of 60004 (0xEA64)
     * is written as 0x64, 0xEA; only 16 bits fit.
     */
    protected int write(byte[] buf, int off, int len, int timeout) {

        LogUtils.v(TAG, "write , split [%s] ", HexStringUtils.bytesToHexString(buf));


        byte[] command = new byte[10];
        command[0] = 0x71;
        command[1] = (byte) (aesStatus ? 1 : 0);
        command[7] = (byte) len;
        command[8] = (byte) (len >> 8);
        return mFingerDriver.execScsiCommand(command, 10, 0, buf, off, len, timeout);
    }

    /**
     * Mirror of write, with opcode 0x72, direction 1 and the same AES flag and length bytes.
     */
    protected int read(byte[] buf, int off, int len, int timeout) {

        byte[] command = new byte[10];
        command[0] = 0x72;
        command[1] = (byte) (aesStatus ? 1 : 0);
        command[7] = (byte) len;
        command[8] = (byte) (len >> 8);
        return mFingerDriver.execScsiCommand(command, 10, 1, buf, off, len, timeout);
    }

    /**
     * 分包读取图像数据的 ScsiCommand
     */
    protected int readScsi70H(int clearCache, int pageIndex, byte[] buf, int off, int len) {

        byte[] command = new byte[10];
        command[0] = 0x70;
        command[1] = (byte) clearCache;
        command[2] = (byte) pageIndex;
        command[7] = (byte) len;
        command[8] = (byte) (len >> 8);
        return mFingerDriver.execScsiCommand(command, 10, 1, buf, off, len, 3000);
    }


}
