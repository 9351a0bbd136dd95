/*
 * Talks to a fingerprint module over a serial port using a command and response protocol. Each
 * public method builds a command body and passes it to request with a command code and a timeout
 * in milliseconds, then maps the reply body into a typed MxResult. request can AES-encrypt the
 * body, frames it with pack, expands the inner bytes into character pairs with splitBytes and
 * sends it with write. It then reads the reply with read, sizes it from its header, collapses it
 * with mergeBytes and checks the status byte. Shared state is the port handle, the expected image
 * size, the AES ciphers and their on/off flag, so setAESKey must succeed before
 * setAESStatus(true).
 */
package com.lanmelix.driver.uart.protocol;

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
import com.lanmelix.driver.uart.connector.MxUartConnector;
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

/**
 * Keeps per-connection state in plain fields with no locking. Every command goes through the
 * single request method, which first writes and then reads on the same port.
 */
public class MxUartProtocolImpl implements MxUartProtocol {
    private static final String TAG = "MxUartProtocolImpl";

    /**
     * Empty body for commands that carry no parameters; request never encrypts an empty body, so
     * these commands are always sent unencrypted.
     */
    protected static final byte[] NULL_BYTES = new byte[0];

    /**
     * Expected image size in pixels. Besides sizing each MxImage built from image replies, request
     * compares these values with the width and height in an unsplit reply header to decide whether
     * the reply is a raw image. If they differ from the device's size, image replies are sized
     * from the header's 4-byte length field instead.
     */
    private int mImageWidth = 400;
    private int mImageHeight = 500;
    /**
     * Port handle passed to every MxUartConnector call; it is -1 until setPort is called.
     */
    private long mPort = -1;

    /**
     * Built by setAESKey from the session key and set to null by setAESStatus(false) or by a
     * failed key download; request only uses them while aesStatus is true.
     */
    private Cipher encryptAesCipher;
    private Cipher decryptAesCipher;
    /**
     * While true, request encrypts non-empty bodies, pack writes 0x02 into the crypto byte, the
     * unsplit image length is rounded up to the padded cipher size, and non-empty reply bodies are
     * decrypted.
     */
    private boolean aesStatus = false;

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

    public void setPort(long port) {
        this.mPort = port;
    }

    public long getPort() {
        return mPort;
    }

    /**
     * Reads the device public key, converts it with RSAEncrypt, RSA-encrypts keyBytes and sends
     * the result through downloadSession. Only after the device accepts it are both local
     * AES/ECB/PKCS5Padding ciphers built from the same keyBytes. This method does not turn
     * encryption on, so setAESStatus(true) must follow. Its own two requests go through request,
     * so they are encrypted if aesStatus is already true.
     */
    @Override
    public MxResult<Boolean> setAESKey(byte[] keyBytes) {
        MxResult<byte[]> getPublicKeyResult = getPublicKey();
        if (!getPublicKeyResult.isSuccess()) {
            // A failed key read is returned as this call's failure, and the existing ciphers are
            // left untouched.
            return MxResult.CreateFail(getPublicKeyResult);
        }
        LogUtils.v(TAG, "getPublicKeyResult , PublicKeyLength [%d] ", getPublicKeyResult.getData().length);
        RSAPublicKey javaPubKey = RSAEncrypt.DeviceRSAPubKeyToJavaPubKey(getPublicKeyResult.getData());
        byte[] encSessionKey;
        try {
            encSessionKey = RSAEncrypt.encrypt(javaPubKey, keyBytes);
        } catch (Exception e) {
            e.printStackTrace();
            return MxResult.CreateFail(MxErrorCode.RSA_ENCRYPT_FAILED);
        }

        // A null result from the RSA step is reported the same way as a thrown exception.
        if (encSessionKey == null) {
            return MxResult.CreateFail(MxErrorCode.RSA_ENCRYPT_FAILED);
        }

        // Unless cipher setup throws, the device's answer is what this method returns, and a
        // device-side failure leaves no ciphers behind.
        MxResult<Boolean> downloadSessionResult = downloadSession(encSessionKey);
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
            // With the ciphers gone and aesStatus still true, the next request that has a body
            // fails with AES_ENCRYPT_FAILED, because doFinal on a null reference throws a
            // NullPointerException that request catches.
            encryptAesCipher = null;
            decryptAesCipher = null;
        }

        return downloadSessionResult;
    }

    /**
     * Turning encryption off also discards the ciphers, so turning it back on needs another
     * successful setAESKey first.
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
     * The reply is text ended by its first zero byte, or the whole body if there is none, decoded
     * with the platform default charset; "ABC" followed by zero padding yields "ABC".
     */
    @Override
    public MxResult<String> getDeviceInfo() {
        MxResult<byte[]> request = request(0x09, NULL_BYTES, 3000);
        if (request.isSuccess()) {
            LogUtils.v(TAG, "getDeviceInfo , body [%s] ", HexStringUtils.bytesToHexString(request.getData()));
        }
        return MxResultTransformUtils.map(request, new MxResultTransformUtils.MxResultTransform<byte[], String>() {
            @Override
            public String transform(byte[] bytes) {
                int zeroIndex;
                for (zeroIndex = 0; zeroIndex < bytes.length; zeroIndex++) {
                    if (bytes[zeroIndex] == 0) {
                        break;
                    }
                }
                return new String(bytes, 0, zeroIndex);
            }
        });
    }

    /**
     * The reply holds two fixed 20-byte fields, manufacturer then model. trim removes the zero
     * padding because String.trim strips every char up to U+0020. A reply shorter than 40 bytes
     * makes the String constructor throw inside the transform.
     */
    @Override
    public MxResult<String[]> getDeviceFactoryInfo() {
        MxResult<byte[]> request = request(0xA3, NULL_BYTES, 3000);
        if (request.isSuccess()) {
            LogUtils.d(TAG, "getDeviceFactoryInfo , body [%s] ", request.getData());
        }
        return MxResultTransformUtils.map(request, new MxResultTransformUtils.MxResultTransform<byte[], String[]>() {
            @Override
            public String[] transform(byte[] bytes) {
                String factoryName = new String(bytes, 0, 20).trim();
                String moduleName = new String(bytes, 20, 20).trim();
                return new String[]{factoryName, moduleName};
            }
        });
    }

    /**
     * Builds the 40-byte layout that getDeviceFactoryInfo reads. Each string is encoded with the
     * platform default charset, cut to 20 bytes and zero-padded. A 25-byte manufacturer keeps its
     * first 20 bytes; a 5-byte model fills bytes 20 to 24 and leaves 25 to 39 zero. A null
     * argument throws before any request.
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

        MxResult<byte[]> request = request(0xA1, body, 3000);
        return MxResultTransformUtils.map(request, new MxResultTransformUtils.MxResultTransform<byte[], Boolean>() {
            @Override
            public Boolean transform(byte[] bytes) {
                return true;
            }
        });
    }

    @Override
    public MxResult<String> getDeviceInternalVersion() {
        MxResult<byte[]> request = request(0xA6, NULL_BYTES, 3000);
        if (request.isSuccess()) {
            LogUtils.d(TAG, "getDeviceInternalVersion , body [%s] ", request.getData());
        }
        return MxResultTransformUtils.map(request, new MxResultTransformUtils.MxResultTransform<byte[], String>() {
            @Override
            public String transform(byte[] bytes) {
                int zeroIndex;
                for (zeroIndex = 0; zeroIndex < bytes.length; zeroIndex++) {
                    if (bytes[zeroIndex] == 0) {
                        break;
                    }
                }
                return new String(bytes, 0, zeroIndex);
            }
        });
    }

    /**
     * Width and height are read as 4-byte values at offsets 4 and 8 of the reply, and bytes 0 to 3
     * are not read. The values are only returned; mImageWidth and mImageHeight are not changed
     * here.
     */
    @Override
    public MxResult<int[]> getImageWidthHeight() {
        MxResult<byte[]> request = request(0x99, NULL_BYTES, 3000);
        if (request.isSuccess()) {
            LogUtils.v(TAG, "getImageWidthHeight , body [%s] ", HexStringUtils.bytesToHexString(request.getData()));
        }
        return MxResultTransformUtils.map(request, new MxResultTransformUtils.MxResultTransform<byte[], int[]>() {
            @Override
            public int[] transform(byte[] bytes) {
                int[] imageWH = new int[2];
                int width = BytesUtils.bytesToIntHigh(bytes, 4);
                int height = BytesUtils.bytesToIntHigh(bytes, 8);
                LogUtils.v(TAG, "getImageWidthHeight , width [%d] , height [%d]", width, height);
                imageWH[0] = width;
                imageWH[1] = height;
                return imageWH;
            }
        });
    }

    /**
     * The serial number is cut at the first zero byte, in the same way as getDeviceInfo.
     */
    @Override
    public MxResult<String> getDeviceSerialNumber() {
        MxResult<byte[]> request = request(0x0E, NULL_BYTES, 3000);
        if (request.isSuccess()) {
            LogUtils.v(TAG, "getDeviceSerialNumber , body [%s] ", HexStringUtils.bytesToHexString(request.getData()));
        }
        return MxResultTransformUtils.map(request, new MxResultTransformUtils.MxResultTransform<byte[], String>() {
            @Override
            public String transform(byte[] bytes) {
                int zeroIndex;
                for (zeroIndex = 0; zeroIndex < bytes.length; zeroIndex++) {
                    if (bytes[zeroIndex] == 0) {
                        break;
                    }
                }
                return new String(bytes, 0, zeroIndex);
            }
        });
    }

    /**
     * Serial numbers longer than 32 bytes in the default charset are rejected locally with
     * NO_PERMISSION and never reach the device. Exactly 32 bytes is still sent.
     */
    @Override
    public MxResult<Boolean> setDeviceSerialNumber(String serialNumber) {
        byte[] body = serialNumber.getBytes();
        if (body.length > 32) {
            return MxResult.CreateFail(MxErrorCode.NO_PERMISSION);
        }
        MxResult<byte[]> request = request(0x0D, body, 3000);
        return MxResultTransformUtils.map(request, new MxResultTransformUtils.MxResultTransform<byte[], Boolean>() {
            @Override
            public Boolean transform(byte[] bytes) {
                return true;
            }
        });
    }

    /**
     * The cast keeps only the low 16 bits of baudRate, so the body is always the 2 bytes from
     * BytesUtils.short2Bytes.
     */
    @Override
    public MxResult<Boolean> setDeviceBaudRate(int baudRate) {
        byte[] body = BytesUtils.short2Bytes((short) baudRate);
        MxResult<byte[]> request = request(0x3E, body, 3000);
        return MxResultTransformUtils.map(request, new MxResultTransformUtils.MxResultTransform<byte[], Boolean>() {
            @Override
            public Boolean transform(byte[] bytes) {
                return true;
            }
        });
    }

    /**
     * Reads two 2-byte values, total at offset 0 and remaining at offset 2, and formats them as
     * (total - remaining) + "/" + total. For example, 1000 and 990 give "10/1000".
     */
    @Override
    public MxResult<String> getStoreMaxNumber() {
        MxResult<byte[]> request = request(0x6E, NULL_BYTES, 3000);
        if (request.isSuccess()) {
            LogUtils.v(TAG, "getStoreMaxNumber , body [%s] ", HexStringUtils.bytesToHexString(request.getData()));
        }
        return MxResultTransformUtils.map(request, new MxResultTransformUtils.MxResultTransform<byte[], String>() {
            @Override
            public String transform(byte[] bytes) {
                int total = BytesUtils.bytes2ShortHigh(bytes);
                int remaining = BytesUtils.bytes2ShortHigh(bytes, 2);
                return (total - remaining) + "/" + total;
            }
        });
    }

    /**
     * Same command and decoding as the string overload, but the two numbers are returned as an
     * array, so 1000 and 990 give {10, 1000}.
     */
    @Override
    public MxResult<int[]> getStoreMaxNumber(Integer flag) {
        MxResult<byte[]> request = request(0x6E, NULL_BYTES, 3000);
        if (request.isSuccess()) {
            LogUtils.v(TAG, "getStoreMaxNumber , body [%s] ", HexStringUtils.bytesToHexString(request.getData()));
        }
        return MxResultTransformUtils.map(request, new MxResultTransformUtils.MxResultTransform<byte[], int[]>() {
            @Override
            public int[] transform(byte[] bytes) {
                int total = BytesUtils.bytes2ShortHigh(bytes);
                int remaining = BytesUtils.bytes2ShortHigh(bytes, 2);
                return new int[]{total - remaining, total};
            }
        });
    }

    /**
     * The body is one byte. It is 0 whenever control is not 1; with control 1 it is 1 for no == 0
     * and 2 for any other no. So lamp(0,1) sends 1, lamp(3,1) sends 2 and lamp(0,0) sends 0.
     */
    @Override
    public MxResult<Boolean> lamp(int no, int control) {
        byte[] body = new byte[1];
        if (control == 1) {
            if (no == 0) {
                body[0] = 1;
            } else {
                body[0] = 2;
            }
        }
        MxResult<byte[]> request = request(0x3C, body, 3000);
        if (request.isSuccess()) {
            LogUtils.v(TAG, "lamp , body [%s] ", HexStringUtils.bytesToHexString(request.getData()));
        }
        return MxResultTransformUtils.map(request, new MxResultTransformUtils.MxResultTransform<byte[], Boolean>() {
            @Override
            public Boolean transform(byte[] bytes) {
                return true;
            }
        });
    }

    /**
     * The 240-second timeout covers a whole image reply. request only sizes the reply as an image
     * when its header matches mImageWidth by mImageHeight, and the MxImage is built from those
     * same fields.
     */
    @Override
    public MxResult<MxImage> getFinalImage() {
        MxResult<byte[]> request = request(0x31, NULL_BYTES, 240000);
        return MxResultTransformUtils.map(request, new MxResultTransformUtils.MxResultTransform<byte[], MxImage>() {
            @Override
            public MxImage transform(byte[] bytes) {
                return new MxImage(mImageWidth, mImageHeight, 1, bytes);
            }
        });
    }

    /**
     * A failure whose status value is 0x3C becomes success(false). Any other failure is passed on,
     * and every success maps to true.
     */
    @Override
    public MxResult<Boolean> detectFinger() {
        MxResult<byte[]> request = request(0x21, NULL_BYTES, 3000);
        if (!request.isSuccess()) {
            if (request.getSw1() == 0x3C) {
                return MxResult.CreateSuccess(false);
            }
        }

        return MxResultTransformUtils.map(request, new MxResultTransformUtils.MxResultTransform<byte[], Boolean>() {
            @Override
            public Boolean transform(byte[] bytes) {
                return true;
            }
        });
    }

    /**
     * Returns the first reply byte as a signed int, so 0xFF becomes -1; an empty reply body makes
     * the transform throw.
     */
    @Override
    public MxResult<Integer> captureImages() {
        MxResult<byte[]> request = request(0x22, NULL_BYTES, 3000);
        return MxResultTransformUtils.map(request, new MxResultTransformUtils.MxResultTransform<byte[], Integer>() {
            @Override
            public Integer transform(byte[] bytes) {
                return (int) bytes[0];
            }
        });
    }

    /**
     * Same image handling and timeout as getFinalImage, but with a different command code.
     */
    @Override
    public MxResult<MxImage> uploadImage() {
        MxResult<byte[]> request = request(0x1F, NULL_BYTES, 240000);
        return MxResultTransformUtils.map(request, new MxResultTransformUtils.MxResultTransform<byte[], MxImage>() {
            @Override
            public MxImage transform(byte[] bytes) {
                return new MxImage(mImageWidth, mImageHeight, 1, bytes);
            }
        });
    }

    /**
     * Like captureImages, the first reply byte is widened with its sign.
     */
    @Override
    public MxResult<Integer> getFeatureType() {
        MxResult<byte[]> request = request(0x2D, NULL_BYTES, 3000);
        return MxResultTransformUtils.map(request, new MxResultTransformUtils.MxResultTransform<byte[], Integer>() {
            @Override
            public Integer transform(byte[] bytes) {
                return (int) bytes[0];
            }
        });
    }

    /**
     * Only the low 8 bits of featureType reach the device.
     */
    @Override
    public MxResult<Boolean> setFeatureType(int featureType) {
        byte[] body = new byte[1];
        body[0] = (byte) featureType;
        MxResult<byte[]> request = request(0x3B, body, 3000);
        return MxResultTransformUtils.map(request, new MxResultTransformUtils.MxResultTransform<byte[], Boolean>() {
            @Override
            public Boolean transform(byte[] bytes) {
                return true;
            }
        });
    }

    /**
     * The body is 36 bytes: flag and bufferId as 2-byte values from short2BytesHigh, one byte of 1
     * or 0 for checkDuplicates, then 31 zero bytes.
     */
    @Override
    public MxResult<Boolean> fingerEnroll(int flag, int bufferId, boolean checkDuplicates) {
        byte[] checkDuplicatesTemp = new byte[1];
        checkDuplicatesTemp[0] = checkDuplicates ? (byte) 1 : (byte) 0;
        byte[] body = ArrayUtils.merge(
                BytesUtils.short2BytesHigh((short) flag),
                BytesUtils.short2BytesHigh((short) bufferId),
                checkDuplicatesTemp,
                new byte[31]
        );
        MxResult<byte[]> request = request(0x68, body, 3000);
        return MxResultTransformUtils.map(request, new MxResultTransformUtils.MxResultTransform<byte[], Boolean>() {
            @Override
            public Boolean transform(byte[] bytes) {
                return true;
            }
        });
    }

    /**
     * The body is 8 bytes holding two (flag, bufferId) pairs. A nonzero device status comes back
     * as a failed result, never as false.
     */
    @Override
    public MxResult<Boolean> match(int flagA, int bufferIdA, int flagB, int bufferIdB) {
        byte[] body = ArrayUtils.merge(
                BytesUtils.short2BytesHigh((short) flagA),
                BytesUtils.short2BytesHigh((short) bufferIdA),
                BytesUtils.short2BytesHigh((short) flagB),
                BytesUtils.short2BytesHigh((short) bufferIdB)
        );
        MxResult<byte[]> request = request(0x62, body, 3000);
        return MxResultTransformUtils.map(request, new MxResultTransformUtils.MxResultTransform<byte[], Boolean>() {
            @Override
            public Boolean transform(byte[] bytes) {
                return true;
            }
        });
    }

    /**
     * The body is bufferId, startPage and pageNum as 2-byte values, 6 bytes in all, with a
     * 10-second timeout. A successful reply shorter than 2 bytes is turned into a failure carrying
     * status 0x47. Otherwise the first two reply bytes are read with bytes2ShortHigh and returned.
     */
    @Override
    public MxResult<Integer> fingerSearch(int bufferId, int startPage, int pageNum) {
        byte[] body = ArrayUtils.merge(
                BytesUtils.short2BytesHigh((short) bufferId),
                BytesUtils.short2BytesHigh((short) startPage),
                BytesUtils.short2BytesHigh((short) pageNum)
        );
        MxResult<byte[]> request = request(0x69, body, 10000);
        if (request.isSuccess()) {
            if (request.getData().length < 2) {
                MxError sw1Error = MxErrorCode.INSTRUCTION_EXECUTION_EXCEPTION;
                sw1Error.bindReason("SW1 RETURNS : " + 0x47);
                return MxResult.CreateFail(0x47, sw1Error);
            }
        }
        return MxResultTransformUtils.map(request, new MxResultTransformUtils.MxResultTransform<byte[], Integer>() {
            @Override
            public Integer transform(byte[] bytes) {
                return (int) BytesUtils.bytes2ShortHigh(bytes);
            }
        });
    }

    /**
     * The body is startPage then pageNum, 4 bytes in all.
     */
    @Override
    public MxResult<Boolean> fingerDelete(int startPage, int pageNum) {
        byte[] body = ArrayUtils.merge(
                BytesUtils.short2BytesHigh((short) startPage),
                BytesUtils.short2BytesHigh((short) pageNum)
        );
        MxResult<byte[]> request = request(0x6A, body, 3000);
        return MxResultTransformUtils.map(request, new MxResultTransformUtils.MxResultTransform<byte[], Boolean>() {
            @Override
            public Boolean transform(byte[] bytes) {
                return true;
            }
        });
    }

    @Override
    public MxResult<Boolean> fingerErase() {
        MxResult<byte[]> request = request(0x6B, NULL_BYTES, 3000);
        return MxResultTransformUtils.map(request, new MxResultTransformUtils.MxResultTransform<byte[], Boolean>() {
            @Override
            public Boolean transform(byte[] bytes) {
                return true;
            }
        });
    }

    /**
     * The body is flag then bufferId, and the reply body is returned unchanged.
     */
    @Override
    public MxResult<byte[]> uploadFeature(int flag, int bufferId) {
        byte[] body = ArrayUtils.merge(
                BytesUtils.short2BytesHigh((short) flag),
                BytesUtils.short2BytesHigh((short) bufferId)
        );
        MxResult<byte[]> request = request(0x6C, body, 3000);
        return MxResultTransformUtils.map(request, new MxResultTransformUtils.MxResultTransform<byte[], byte[]>() {
            @Override
            public byte[] transform(byte[] bytes) {
                return bytes;
            }
        });
    }

    /**
     * The feature bytes follow the 4-byte header unchanged, with no separate length field of their
     * own.
     */
    @Override
    public MxResult<Boolean> downloadFeature(int flag, int bufferId, byte[] feature) {
        byte[] body = ArrayUtils.merge(
                BytesUtils.short2BytesHigh((short) flag),
                BytesUtils.short2BytesHigh((short) bufferId),
                feature
        );
        MxResult<byte[]> request = request(0x6D, body, 3000);
        return MxResultTransformUtils.map(request, new MxResultTransformUtils.MxResultTransform<byte[], Boolean>() {
            @Override
            public Boolean transform(byte[] bytes) {
                return true;
            }
        });
    }

    /**
     * The timeout argument only goes into the body as 4 bytes from int2Bytes; the local write and
     * read timeout stays fixed at 240000 ms.
     */
    @Override
    public MxResult<MxImage> getFinalImageAutomatically(int timeout) {
        byte[] body = BytesUtils.int2Bytes(timeout);
        MxResult<byte[]> request = request(0x97, body, 240000);
        return MxResultTransformUtils.map(request, new MxResultTransformUtils.MxResultTransform<byte[], MxImage>() {
            @Override
            public MxImage transform(byte[] bytes) {
                return new MxImage(mImageWidth, mImageHeight, 1, bytes);
            }
        });
    }

    /**
     * Only the first sendLength bytes of sendBuffer are sent, and timeOut goes straight to
     * request. A sendLength larger than sendBuffer makes arraycopy throw, while the log prints the
     * whole of sendBuffer.
     */
    @Override
    public MxResult<byte[]> algHandshake(byte[] sendBuffer, int sendLength, int timeOut) {
        LogUtils.v(TAG, "request , sendLength [%d] , body [%s] ", sendLength, HexStringUtils.bytesToHexString(sendBuffer));
        byte[] body = new byte[sendLength];
        System.arraycopy(sendBuffer, 0, body, 0, sendLength);
        MxResult<byte[]> request = request(0xA5, body, timeOut);
        return MxResultTransformUtils.map(request, new MxResultTransformUtils.MxResultTransform<byte[], byte[]>() {
            @Override
            public byte[] transform(byte[] bytes) {
                return bytes;
            }
        });
    }

    /**
     * The body is certificateNumber (1 byte), a 4-byte length from int2BytesHigh, then
     * certificateLength bytes, so 5 + certificateLength in all. With a null certificate the data
     * area stays zero, but the length field still holds certificateLength.
     */
    @Override
    public MxResult<Boolean> importCertificate(int certificateNumber, int certificateLength, byte[] certificate) {
        byte[] body = new byte[certificateLength + 1 + 4];
        body[0] = (byte) certificateNumber;

        byte[] length = BytesUtils.int2BytesHigh(certificateLength);
        System.arraycopy(length, 0, body, 1, length.length);

        if (certificate != null)
            System.arraycopy(certificate, 0, body, 5, certificateLength);

        MxResult<byte[]> request = request(0x42, body, 3000);
        return MxResultTransformUtils.map(request, new MxResultTransformUtils.MxResultTransform<byte[], Boolean>() {
            @Override
            public Boolean transform(byte[] bytes) {
                return true;
            }
        });
    }

    /**
     * The reply is a 4-byte length read with bytesToIntHigh, followed by data. Only that many
     * bytes after offset 4 are returned, so a length of 3 yields a 3-byte array. A length larger
     * than the rest of the reply makes arraycopy throw.
     */
    @Override
    public MxResult<byte[]> exportCertificate(int certificateNumber) {
        byte[] body = new byte[1];
        body[0] = (byte) certificateNumber;
        MxResult<byte[]> request = request(0x43, body, 3000);
        return MxResultTransformUtils.map(request, new MxResultTransformUtils.MxResultTransform<byte[], byte[]>() {
            @Override
            public byte[] transform(byte[] bytes) {
                int length = BytesUtils.bytesToIntHigh(bytes);
                byte[] result = new byte[length];
                System.arraycopy(bytes, 4, result, 0, length);
                return result;
            }
        });
    }

    /**
     * Uses the same 1 + 4 + data layout as importCertificate, with algorithmType first, and
     * decodes the reply with the same length prefix as exportCertificate. data must hold at least
     * dataLength bytes.
     */
    @Override
    public MxResult<byte[]> digest(int algorithmType, int dataLength, byte[] data) {
        LogUtils.v(TAG, "digest , algorithmType [%d] ", algorithmType);
        byte[] body = new byte[dataLength + 1 + 4];
        body[0] = (byte) algorithmType;

        byte[] length = BytesUtils.int2BytesHigh(dataLength);
        System.arraycopy(length, 0, body, 1, length.length);

        System.arraycopy(data, 0, body, 5, dataLength);

        MxResult<byte[]> request = request(0x46, body, 3000);
        return MxResultTransformUtils.map(request, new MxResultTransformUtils.MxResultTransform<byte[], byte[]>() {
            @Override
            public byte[] transform(byte[] bytes) {
                int KeyLength = BytesUtils.bytesToIntHigh(bytes);
                LogUtils.v(TAG, "digest , KeyLength [%d] ", KeyLength);
                byte[] key = new byte[KeyLength];
                System.arraycopy(bytes, 4, key, 0, KeyLength);
                return key;
            }
        });
    }

    /**
     * Uses a 30-second timeout instead of the usual 3 seconds; the reply body matters only for
     * logging.
     */
    @Override
    public MxResult<Boolean> genRSAKeyAir(int keyNumber) {
        byte[] body = new byte[1];
        body[0] = (byte) keyNumber;
        MxResult<byte[]> request = request(0x47, body, 30000);
        if (request.isSuccess()) {
            LogUtils.v(TAG, "genRSAKeyAir , body [%s] ", HexStringUtils.bytesToHexString(request.getData()));
        }
        return MxResultTransformUtils.map(request, new MxResultTransformUtils.MxResultTransform<byte[], Boolean>() {
            @Override
            public Boolean transform(byte[] bytes) {
                return true;
            }
        });
    }

    /**
     * The reply uses the same 4-byte length prefix as exportCertificate, and only the bytes it
     * counts are returned.
     */
    @Override
    public MxResult<byte[]> outRSAKeyAir(int keyNumber) {
        byte[] body = new byte[1];
        body[0] = (byte) keyNumber;
        MxResult<byte[]> request = request(0x48, body, 3000);
        if (request.isSuccess()) {
            LogUtils.v(TAG, "genRSAKeyAir , body [%s] ", HexStringUtils.bytesToHexString(request.getData()));
        }
        return MxResultTransformUtils.map(request, new MxResultTransformUtils.MxResultTransform<byte[], byte[]>() {
            @Override
            public byte[] transform(byte[] bytes) {
                int length = BytesUtils.bytesToIntHigh(bytes);
                byte[] key = new byte[length];
                System.arraycopy(bytes, 4, key, 0, length);
                return key;
            }
        });
    }

    /**
     * The body size follows data.length, while the length field and the copy follow dataLength, so
     * when dataLength is smaller the rest of the body stays zero. The reply is decoded with the
     * same length prefix as digest.
     */
    @Override
    public MxResult<byte[]> signData(int keyNumber, int dataLength, byte[] data) {
        LogUtils.v(TAG, "signData , keyNumber [%d] ", keyNumber);
        byte[] body = new byte[data.length + 1 + 4];
        body[0] = (byte) keyNumber;

        byte[] length = BytesUtils.int2BytesHigh(dataLength);
        System.arraycopy(length, 0, body, 1, length.length);

        System.arraycopy(data, 0, body, 5, dataLength);

        MxResult<byte[]> request = request(0x54, body, 3000);
        return MxResultTransformUtils.map(request, new MxResultTransformUtils.MxResultTransform<byte[], byte[]>() {
            @Override
            public byte[] transform(byte[] bytes) {
                int KeyLength = BytesUtils.bytesToIntHigh(bytes);
                LogUtils.v(TAG, "signData , KeyLength [%d] ", KeyLength);
                byte[] key = new byte[KeyLength];
                System.arraycopy(bytes, 4, key, 0, KeyLength);
                return key;
            }
        });
    }

    /**
     * 写入4字节长度(大端)加UTF-8字符串, 并推进偏移量
     */
    public void zzCommonSend(String str, byte[] sendBuff, final int[] offset) {
        // The one-element offset array lets this method move the caller's write position. For
        // "abc" it writes the length 3 and then three bytes, so offset[0] grows by 7; for "" it
        // writes only the 4 length bytes. A null str throws, and nothing checks the remaining
        // space in sendBuff.
        byte[] bytes = str.getBytes(StandardCharsets.UTF_8);
        byte[] lengthBytes = BytesUtils.int2BytesHigh(bytes.length);
        for (int i = 0; i < 4; ++i) {
            sendBuff[offset[0] + i] = lengthBytes[i];
        }
        offset[0] += 4;
        System.arraycopy(bytes, 0, sendBuff, offset[0], bytes.length);
        offset[0] += bytes.length;
    }

    /**
     * Serializes the capture request, capture detail, digital ID, public key bytes, thumbprint and
     * four optional strings into one flat body. It sends them as a single command with a 30-second
     * timeout and returns the reply body unchanged. Call order is the wire format: every field is
     * a 4-byte length followed by its bytes, so moving or skipping one call shifts every later
     * field.
     */
    @Override
    public MxResult<byte[]> captureCompressEncryptAndSign(CaptureRequest captureRequest,
                                                          CaptureDetail captureDetail,
                                                          MXDigitalid digitalId,
                                                          byte[] pubkeyData,
                                                          int mosipX509PubLen, byte[] thumbPrint, int thumbPrintLen) {

        // Fixed 102400-byte work area. Only the first offset[0] bytes are sent, and writing past
        // the end throws ArrayIndexOutOfBoundsException.
        final byte[] sendBuff = new byte[10240 * 10];
        final int[] offset = new int[1]; // 保存偏移量

        // 序列化 CaptureRequest
        zzCommonSend(captureRequest.getEnv(), sendBuff, offset);
        zzCommonSend(captureRequest.getPurpose(), sendBuff, offset);
        zzCommonSend(captureRequest.getSpecVersion(), sendBuff, offset);

        // Integers use the same shape as strings, a length of 4 followed by the 4-byte value, so
        // the timeout takes 8 bytes.
        int timeOut = captureRequest.getTimeOut();
        byte[] bTimeOut = BytesUtils.int2BytesHigh(timeOut);
        byte[] bLenTimeOut = BytesUtils.int2BytesHigh(4);
        for (int i = 0; i < 4; ++i)
            sendBuff[offset[0] + i] = bLenTimeOut[i];
        offset[0] += 4;
        System.arraycopy(bTimeOut, 0, sendBuff, offset[0], bTimeOut.length);
        offset[0] += bTimeOut.length;
        zzCommonSend(captureRequest.getCaptureTime(), sendBuff, offset);
        zzCommonSend(captureRequest.getTransactionId(), sendBuff, offset);
        zzCommonSend(captureRequest.getDomainUri(), sendBuff, offset);
        zzCommonSend(captureRequest.getTimeStamp(), sendBuff, offset);
        zzCommonSend(captureRequest.getFtmCertHeader(), sendBuff, offset);
        zzCommonSend(captureRequest.getDeviceCertHeader(), sendBuff, offset);
        zzCommonSend(captureRequest.getMosipEncryptCert(), sendBuff, offset);
        zzCommonSend(captureDetail.getType(), sendBuff, offset);
        zzCommonSend(captureDetail.getBioSubType(), sendBuff, offset);
        // requestedScore is written as an 8-byte field, just like the timeout above.
        int requestedScore = captureDetail.getRequestedScore();
        byte[] bRequestedScore = BytesUtils.int2BytesHigh(requestedScore);
        byte[] bLenRequest = BytesUtils.int2BytesHigh(4);
        for (int i = 0; i < 4; ++i)
            sendBuff[offset[0] + i] = bLenRequest[i];
        offset[0] += 4;
        System.arraycopy(bRequestedScore, 0, sendBuff, offset[0], bRequestedScore.length);
        offset[0] += bRequestedScore.length;
        zzCommonSend(captureDetail.getDeviceId(), sendBuff, offset);
        zzCommonSend(captureDetail.getDeviceSubId(), sendBuff, offset);
        zzCommonSend(captureDetail.getPreviousHash(), sendBuff, offset);

        // 序列化 digitalId
        zzCommonSend(digitalId.getTimeStamp(), sendBuff, offset);
        zzCommonSend(digitalId.getDeviceSubType(), sendBuff, offset);
        zzCommonSend(digitalId.getType(), sendBuff, offset);
        zzCommonSend(digitalId.getDeviceProvider(), sendBuff, offset);
        zzCommonSend(digitalId.getDeviceProviderID(), sendBuff, offset);
        zzCommonSend(digitalId.getDigitalIDHeader(), sendBuff, offset);

        // The public key and the thumbprint are raw byte fields with caller-given lengths. Only
        // that many leading bytes are copied, so each array must be at least as long as its length
        // argument.
        byte[] bMosipx509pubkeyLen = BytesUtils.int2BytesHigh(mosipX509PubLen);
        for (int i = 0; i < 4; ++i)
            sendBuff[offset[0] + i] = bMosipx509pubkeyLen[i];
        offset[0] += 4;
        System.arraycopy(pubkeyData, 0, sendBuff, offset[0], mosipX509PubLen);
        offset[0] += mosipX509PubLen;

        byte[] bThumbPrintLen = BytesUtils.int2BytesHigh(thumbPrintLen);
        for (int i = 0; i < 4; ++i)
            sendBuff[offset[0] + i] = bThumbPrintLen[i];
        offset[0] += 4;
        System.arraycopy(thumbPrint, 0, sendBuff, offset[0], thumbPrintLen);
        offset[0] += thumbPrintLen;

        // A null or empty optional string is still written as a zero-length field, so all four
        // trailing slots are always present and in the same order.
        if (!TextUtils.isEmpty(captureRequest.getDeviceServiceVersion())) {
            zzCommonSend(captureRequest.getDeviceServiceVersion(), sendBuff, offset);
        } else {
            zzCommonSend("", sendBuff, offset);
        }

        if (!TextUtils.isEmpty(captureRequest.getAdditionalParams())) {
            zzCommonSend(captureRequest.getAdditionalParams(), sendBuff, offset);
        } else {
            zzCommonSend("", sendBuff, offset);
        }

        if (!TextUtils.isEmpty(captureDetail.getAdditionalParams())) {
            zzCommonSend(captureDetail.getAdditionalParams(), sendBuff, offset);
        } else {
            zzCommonSend("", sendBuff, offset);
        }

        if (!TextUtils.isEmpty(digitalId.getAdditionalParams())) {
            zzCommonSend(digitalId.getAdditionalParams(), sendBuff, offset);
        } else {
            zzCommonSend("", sendBuff, offset);
        }

        LogUtils.v(TAG, "captureCompressEncryptAndSign , length [%d] ", offset[0]);

        // 发送请求
        byte[] body = new byte[offset[0]];
        // Only the filled part of the work area is sent, so the body length equals the final
        // offset.
        System.arraycopy(sendBuff, 0, body, 0, offset[0]);

        MxResult<byte[]> requestResult = request(0xAB, body, 30000);
        if (requestResult.isSuccess()) {
            LogUtils.v(TAG, "captureCompressEncryptAndSign , body [%s] ",
                    HexStringUtils.bytesToHexString(requestResult.getData()));
        }
        return MxResultTransformUtils.map(requestResult, new MxResultTransformUtils.MxResultTransform<byte[], byte[]>() {
            @Override
            public byte[] transform(byte[] bytes) {
                return bytes;
            }
        });
    }


    /**
     * The UUID is cut at its first zero byte, in the same way as getDeviceInfo.
     */
    @Override
    public MxResult<String> getDevUUID() {
        MxResult<byte[]> request = request(0x40, NULL_BYTES, 3000);
        return MxResultTransformUtils.map(request, new MxResultTransformUtils.MxResultTransform<byte[], String>() {
            @Override
            public String transform(byte[] bytes) {
                int zeroIndex;
                for (zeroIndex = 0; zeroIndex < bytes.length; zeroIndex++) {
                    if (bytes[zeroIndex] == 0) {
                        break;
                    }
                }
                return new String(bytes, 0, zeroIndex);
            }
        });
    }

    /**
     * Same command as getDeviceFactoryInfo, but each 20-byte field is cut at its first zero byte
     * instead of trimmed, so leading and trailing spaces are kept. The reply must reach far enough
     * for both loops, or an index exception is thrown.
     */
    @Override
    public MxResult<String[]> getManufacturerInfo() {
        MxResult<byte[]> request = request(0xA3, NULL_BYTES, 3000);
        if (request.isSuccess()) {
            LogUtils.v(TAG, "getManufacturerInfo , body [%s] ", HexStringUtils.bytesToHexString(request.getData()));
        }
        return MxResultTransformUtils.map(request, new MxResultTransformUtils.MxResultTransform<byte[], String[]>() {
            @Override
            public String[] transform(byte[] bytes) {
                String[] result = new String[2];

                int zeroIndex;
                for (zeroIndex = 0; zeroIndex < 20; zeroIndex++) {
                    if (bytes[zeroIndex] == 0) {
                        break;
                    }
                }
                result[0] = new String(bytes, 0, zeroIndex);
                for (zeroIndex = 20; zeroIndex < 40; zeroIndex++) {
                    if (bytes[zeroIndex] == 0) {
                        break;
                    }
                }
                result[1] = new String(bytes, 20, zeroIndex - 20);
                return result;
            }
        });
    }

    /**
     * headData shorter than 256 bytes is rejected locally with PARAMETER_ERROR, and longer
     * headData is cut to its first 256 bytes. The body is 257 bytes: upgradeType followed by the
     * header.
     */
    @Override
    public MxResult<Boolean> enterUpgrade(int upgradeType, byte[] headData) {
        if (headData.length < 256)
            return MxResult.Create(MxErrorCode.PARAMETER_ERROR);

        byte[] body = new byte[257];
        body[0] = (byte) upgradeType;
        System.arraycopy(headData, 0, body, 1, 256);
        MxResult<byte[]> request = request(0x8F, body, 3000);
        return MxResultTransformUtils.map(request, new MxResultTransformUtils.MxResultTransform<byte[], Boolean>() {
            @Override
            public Boolean transform(byte[] bytes) {
                return true;
            }
        });
    }

    /**
     * Each chunk is sent as a 2-byte index from short2BytesHigh followed by data. Nothing here
     * limits the data size; write sends the framed result in pieces of at most 1024 bytes.
     */
    @Override
    public MxResult<Boolean> upgrade(int index, byte[] data) {
        LogUtils.d(TAG, "upgrade index : %d", index);
        byte[] body = new byte[data.length + 2];
        System.arraycopy(BytesUtils.short2BytesHigh((short) index), 0, body, 0, 2);
        System.arraycopy(data, 0, body, 2, data.length);

        MxResult<byte[]> request = request(0x89, body, 3000);
        return MxResultTransformUtils.map(request, new MxResultTransformUtils.MxResultTransform<byte[], Boolean>() {
            @Override
            public Boolean transform(byte[] bytes) {
                return true;
            }
        });
    }

    /**
     * The reply body is returned raw; setAESKey passes it to
     * RSAEncrypt.DeviceRSAPubKeyToJavaPubKey.
     */
    public MxResult<byte[]> getPublicKey() {
        MxResult<byte[]> request = request(0x70, NULL_BYTES, 3000);
        if (request.isSuccess()) {
            LogUtils.v(TAG, "getPublicKey , body [%s] ", HexStringUtils.bytesToHexString(request.getData()));
        }
        return MxResultTransformUtils.map(request, new MxResultTransformUtils.MxResultTransform<byte[], byte[]>() {
            @Override
            public byte[] transform(byte[] bytes) {
                return bytes;
            }
        });
    }

    /**
     * The body is the already RSA-encrypted session key; setAESKey builds the local ciphers only
     * after this succeeds.
     */
    public MxResult<Boolean> downloadSession(byte[] keyBytes) {
        MxResult<byte[]> request = request(0x72, keyBytes, 3000);
        if (request.isSuccess()) {
            LogUtils.v(TAG, "downloadSession , body [%s] ", HexStringUtils.bytesToHexString(request.getData()));
        }
        return MxResultTransformUtils.map(request, new MxResultTransformUtils.MxResultTransform<byte[], Boolean>() {
            @Override
            public Boolean transform(byte[] bytes) {
                return true;
            }
        });
    }

    /**
     * Every command's round trip goes through here. The steps are optional AES encryption,
     * framing, character-pair expansion, chunked write, header read, length calculation from one
     * of two header layouts, tail read, status check and optional decryption. Each failing step
     * returns a failed MxResult instead of throwing. A nonzero status also carries sw1, which
     * callers such as detectFinger read with getSw1.
     */
    protected MxResult<byte[]> request(int cmd, byte[] body, final int timeout) {
        LogUtils.v(TAG, "request , cmd [%02X] , bodyLength [%d] , body [%s] ", cmd, body.length, HexStringUtils.bytesToHexString(body));

        // Only non-empty bodies are encrypted. PKCS5 padding rounds up to the next multiple of 16
        // above the plain length, so a 36-byte body becomes 48 bytes.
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
        }

        byte[] pack = pack(cmd, body);
        LogUtils.v(TAG, "request , cmd [%02X] , bodyLength [%d] , pack [%s] ", cmd, pack.length, HexStringUtils.bytesToHexString(pack));

        // The STX at index 0 and the end byte stay as they are; everything between them (length,
        // command, flags, body, LRC) becomes two bytes each. So the 9-byte frame of an empty body
        // goes out as 16 bytes.
        byte[] requestPkg = splitBytes(pack, 1, pack.length - 2, true);
        // A negative return and a short count both fail the request before anything is read.
        int write = write(requestPkg, 0, requestPkg.length, timeout);
        if (write < 0) {
            MxError writeError = MxErrorCode.FAILED_TO_WRITE_DATA;
            writeError.bindReason("WRITE RETURNS : " + write);
            return MxResult.CreateFail(writeError);
        }

        if (write != requestPkg.length) {
            return MxResult.CreateFail(MxErrorCode.FAILED_TO_WRITE_DATA);
        }

        // In head mode, read stops after the first piece shorter than 64 bytes, so this buffer
        // usually holds only the first chunk of the reply.
        byte[] responseHead = new byte[64];
        LogUtils.v(TAG, "start read");
        int readHead = read(responseHead, 0, responseHead.length, timeout, true); //尝试读取响应头

        LogUtils.v(TAG, "response , Head [%d],[%s] ", readHead, HexStringUtils.bytesToHexString(responseHead));
        if (readHead <= 0) {
            return MxResult.CreateFail(MxErrorCode.FAILED_TO_READ_DATA);
        }
        // A header under 5 bytes cannot supply the length fields. If it at least starts with STX
        // 0x02, one more read fills the rest of the buffer after the bytes already received.
        if (readHead < 5) {
            if (responseHead[0] != 0x02) {
                return MxResult.CreateFail(MxErrorCode.FAILED_TO_READ_DATA);
            }
            LogUtils.v(TAG, "one head and start read again");
            int oldHead = readHead;
            readHead = read(responseHead, oldHead, responseHead.length - oldHead, timeout, true);
            readHead += oldHead;
            LogUtils.v(TAG, "response , Head Again [%d],[%s] ", readHead, HexStringUtils.bytesToHexString(responseHead));
            if (readHead < 5) {
                return MxResult.CreateFail(MxErrorCode.FAILED_TO_READ_DATA);
            }
        }

        // 0xFF at index 1 together with 0xFF or 0xFE at index 2 marks an unsplit frame whose
        // length comes from raw header fields; any other header is the character-pair layout.
        boolean needTrans = responseHead[1] != -1 || (responseHead[2] != -1 && responseHead[2] != -2);

        int realDataLen;
        if (needTrans) {
            byte[] len = new byte[2];
            // Bytes 1 to 4 are two character pairs, and merging them gives the 2-byte payload
            // length R. The whole frame is STX, then 4 length characters, 2R payload characters
            // and 2 LRC characters, then the end byte, which is 2R + 8. For R = 10 that is 28
            // bytes.
            len[0] = mergeByte(responseHead[1], responseHead[2]);
            len[1] = mergeByte(responseHead[3], responseHead[4]);
            LogUtils.v(TAG, "response , lenHigh [0x%02X]", len[0]);
            LogUtils.v(TAG, "response , lenLow [0x%02X]", len[1]);

            int responseLen = BytesUtils.bytes2ShortHigh(len);
            LogUtils.v(TAG, "response , length [0x%02X] %d", responseLen, responseLen);

            realDataLen = (responseLen * 2 + 8);
        } else {
            // Width at offset 5 and height at offset 7 are compared with the expected image size;
            // on a match the length is computed instead of read. Plain, the image is w*h bytes;
            // with AES it is the padded size (w*h/16+1)*16. For 400x500 that is 200000 or 200016,
            // and the frame adds 9 header bytes and 2 trailing bytes, giving 200011 when plain.
            if (mImageHeight == BytesUtils.bytes2ShortHigh(responseHead, 7) && mImageWidth == BytesUtils.bytes2ShortHigh(responseHead, 5)) {
                int imageLength = aesStatus ? (mImageHeight * mImageWidth / 16 + 1) * 16 : (mImageHeight * mImageWidth);
                realDataLen = (9 + imageLength + 1 + 1);
                LogUtils.v(TAG, "response , realDataLen getImage : %d", realDataLen);
            } else {
                // Otherwise bytes 5 to 8 hold the payload length, and 11 more bytes cover the
                // 9-byte header and the 2 trailing bytes that the body extraction below skips.
                realDataLen = BytesUtils.bytesToIntHigh(responseHead, 5);
                LogUtils.v(TAG, "response , realDataLen wsq\u30010xAB : %d", realDataLen);
                realDataLen += 11;
            }
        }

        LogUtils.v(TAG, "response , realDataLen : %d", realDataLen);
        byte[] responseAll = new byte[realDataLen];
        // If the first read got more than the computed frame, the extra bytes are dropped;
        // remainLength is then negative and no tail read happens.
        System.arraycopy(responseHead, 0, responseAll, 0, Math.min(readHead, realDataLen));
        int remainLength = (realDataLen - readHead);
        LogUtils.v(TAG, "response , remainLength : %d", remainLength);
        if (remainLength > 0) {
            // The tail is read in non-head mode, which keeps reading until remainLength bytes
            // arrive or the timeout passes; any shortfall fails the request.
            int readTail = read(responseAll, readHead, remainLength, timeout, false);
            LogUtils.v(TAG, "read 6 readTail : %d ", readTail);
            if (readTail != remainLength) {
                MxError readLengthError = MxErrorCode.FAILED_TO_READ_DATA;
                readLengthError.bindReason("READ LENGTH ERROR");
                return MxResult.CreateFail(readLengthError);
            }
        }
        LogUtils.v(TAG, "response responseAll , [%s] ", HexStringUtils.bytesToHexString(responseAll));

        int sw1;
        byte[] responseBody;
        if (needTrans) {
            // The status is the merged byte at positions 5 and 6. The body starts at position 9,
            // so the merged byte at 7 and 8 is skipped, and runs to just before the end byte. The
            // last merged byte is the LRC, which copyOf drops, so R = 10 gives 8 body bytes.
            sw1 = mergeByte(responseAll[5], responseAll[6]);
            byte[] merge = mergeBytes(responseAll, 9, responseAll.length - 9 - 1);
            LogUtils.v(TAG, "response merge , [%s] ", HexStringUtils.bytesToHexString(merge));
            responseBody = Arrays.copyOf(merge, merge.length - 1);
        } else {
            byte[] responseTail = new byte[Math.min(20, responseAll.length)];
            System.arraycopy(responseAll, responseAll.length - responseTail.length, responseTail, 0, responseTail.length);
            LogUtils.v(TAG, "response responseAllEnd , [%s] ", HexStringUtils.bytesToHexString(responseTail));

            // In the unsplit layout the status is the raw byte at index 3, and the body runs from
            // index 9 up to the last two bytes.
            sw1 = responseAll[3];
            responseBody = Arrays.copyOfRange(responseAll, 9, responseAll.length - 1 - 1);

            byte[] bodyTail = new byte[Math.min(20, responseBody.length)];
            System.arraycopy(responseBody, responseBody.length - bodyTail.length, bodyTail, 0, bodyTail.length);
            LogUtils.v(TAG, "response responseAllEnd getImage , [%s] ", HexStringUtils.bytesToHexString(bodyTail));
        }

        // A nonzero status fails the request before any decryption, and the result carries sw1 so
        // callers can tell cases apart.
        if (sw1 != 0) {
            MxError sw1Error = MxErrorCode.INSTRUCTION_EXECUTION_EXCEPTION;
            sw1Error.bindReason("SW1 RETURNS : " + sw1);
            LogUtils.v(TAG, "response , sw1Error [%d] ", sw1);
            return MxResult.CreateFail(sw1, sw1Error);
        }

        LogUtils.v(TAG, "response responseBody , [%s] ", HexStringUtils.bytesToHexString(responseBody));
        // Decryption uses the cipher made by setAESKey; a padding mismatch or a null cipher ends
        // in AES_DECRYPT_FAILED.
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
            LogUtils.v(TAG, "response , AES bodyLength [%d] , body [%s] ", responseBody.length, HexStringUtils.bytesToHexString(responseBody));
        }

        return MxResult.CreateSuccess(responseBody);
    }

    /**
     * 以二进制包的形式进行打包
     */
    protected byte[] pack(int command, byte[] body) {
        // The length field counts the command, crypto byte, P1, P2 and the body, so it is 4 + body
        // length. The whole frame is 9 + body length, so an empty body gives 9 bytes with a length
        // field of 4.
        byte[] buffer = new byte[9 + body.length];

        int bufferIndex = 0;

        buffer[bufferIndex++] = 0x02; // STX 帧头1个字节
        byte[] lengths = BytesUtils.short2BytesHigh((short) (4 + body.length));
        System.arraycopy(lengths, 0, buffer, bufferIndex, lengths.length); // LengthHigh LengthLow

        bufferIndex += lengths.length;

        buffer[bufferIndex++] = (byte) command; // 指令1个字节
        buffer[bufferIndex++] = aesStatus ? (byte) 0x02 : (byte) 0x00; // cryptoChoice 加密或者不加密1个字节
        buffer[bufferIndex++] = (byte) 0x00; // P1 0x00 保留字节
        buffer[bufferIndex++] = (byte) 0x00; // P2 0x00 保留字节

        System.arraycopy(body, 0, buffer, bufferIndex, body.length);
        bufferIndex += body.length;

        // The LRC is the XOR of every byte after STX up to the end of the body; STX is excluded,
        // and the end byte is written after it.
        int chk = 0;
        for (int i = 1; i < bufferIndex; i++) {
            chk ^= buffer[i];
        }

        buffer[bufferIndex++] = (byte) chk; // LRC 校验码1个字节
        buffer[bufferIndex] = 0x03; // EndSign 帧尾1个字节

        return buffer;
    }

    /**
     * Reverses the nibble-to-character step in splitBytes: masking with 0xCF clears the 0x30 bits,
     * so characters 0x30 to 0x3F become nibbles 0 to 15. For example, 0x3A and 0x35 give 0xA0 +
     * 0x05 = 0xA5.
     */
    public final byte mergeByte(byte high, byte low) {
        return (byte) (((high & 0xCF) << 4) + (low & 0xCF));
    }

    /**
     * Collapses length characters starting at offset into length/2 bytes, pair by pair. An odd
     * length or a range past the end of the array throws IllegalArgumentException.
     */
    public final byte[] mergeBytes(byte[] bytes, int offset, int length) {
        if ((length % 2) != 0) {
            throw new IllegalArgumentException("length must be multiple of 2,current is " + length + ",byte length " + bytes.length + ",offset " + offset);
        }
        if (offset + length > bytes.length) {
            throw new IllegalArgumentException("bytes's length is blow offset + length !");
        }

        byte[] result = new byte[length / 2];
        for (int i = 0; i < (length / 2); i++) {
            byte merge = mergeByte(bytes[offset + i * 2], bytes[offset + i * 2 + 1]);
            result[i] = merge;
        }

        return result;
    }

    /**
     * Turns each byte in the range into two characters, 0x30 plus the high nibble and 0x30 plus
     * the low nibble, so 0xA5 becomes 0x3A 0x35. With keepUnSplit the bytes before and after the
     * range are kept around the expanded part, giving a result of bytes.length + length bytes.
     * Otherwise only the 2*length expanded bytes are returned.
     */
    public final byte[] splitBytes(byte[] bytes, int offset, int length, boolean keepUnSplit) {
        if (offset + length > bytes.length) {
            throw new IllegalArgumentException("bytes's length is blow offset + length !");
        }
        byte[] result;
        int resultOff;
        if (keepUnSplit) {
            result = new byte[bytes.length + length];
            resultOff = offset;
            // The byte at index offset is also copied here, but the loop below overwrites it
            // whenever length is above zero.
            System.arraycopy(bytes, 0, result, 0, offset + 1);
            int tailLen = bytes.length - (offset + length);
            // The unsplit tail is placed at the very end, right after the expanded range.
            System.arraycopy(bytes, (offset + length), result, result.length - tailLen, tailLen);
        } else {
            result = new byte[length * 2];
            resultOff = 0;
        }

        for (int i = offset; i < offset + length; i++) {
            byte high = (byte) ((byte) ((bytes[i] >> 4) & 0xf) + (byte) 0x30);
            byte low = (byte) ((byte) (bytes[i] & 0x0F) + (byte) 0x30);
            result[resultOff + (i - offset) * 2] = high;
            result[resultOff + (i - offset) * 2 + 1] = low;
        }

        return result;
    }


    /**
     * Write the data of the specified length to the device.
     */
    protected int write(byte[] buf, int offset, int length, int timeout) {
        // Sends buf in pieces of at most 1024 bytes, sleeps 30 ms after each accepted piece and
        // returns the total sent. It stops when the timeout has passed before a piece, or after
        // any piece where send reports fewer than 64 bytes, which includes a normal short last
        // piece. The timeout is checked only between pieces, and request treats a total that
        // differs from the frame length as a write failure.
        LogUtils.v(TAG, "write , split [%s] ", HexStringUtils.bytesToHexString(buf));
        int maxWritePackageSize = 1024;
        long startTime = System.currentTimeMillis();
        int write = 0;
        while (write < length) {
            int lenToSend = Math.min(length - write, maxWritePackageSize);
            LogUtils.v(TAG, "write 0 lenToSend: %d ", lenToSend);
            long nowTime = System.currentTimeMillis();
            int timeRemaining = (int) (timeout - (nowTime - startTime));
            if (timeRemaining <= 0) { // 已经超时时间
                break;
            }
            LogUtils.v(TAG, "write 1");
            byte[] sendData = new byte[lenToSend];

            System.arraycopy(buf, offset + write, sendData, 0, lenToSend);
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
     * Fills buffer from offset in pieces of at most 1024 bytes. Before each piece it calls
     * MxUartConnector.waitData with the full timeout, and any nonzero value from that call is
     * returned at once instead of a byte count. Head mode stops after the first piece shorter than
     * 64 bytes; otherwise reading continues until length bytes arrive or the overall timeout
     * passes.
     */
    protected int read(byte[] buffer, int offset, int length, int timeout, boolean readHead) {
        LogUtils.v(TAG, "read 1 length : %d , timeout : %d", length, timeout);
        int maxPackageSize = 1024;
        long startTime = System.currentTimeMillis();
        int read = 0;
        while (read < length) {
            int lenToReceive = Math.min(length - read, maxPackageSize);
            long nowTime = System.currentTimeMillis();
            int timeRemaining = (int) (timeout - (nowTime - startTime));
            if (timeRemaining <= 0) {// 已经超时时间
                LogUtils.v(TAG, "read 0 timeRemaining is over ");
                break;
            }
            LogUtils.v(TAG, "read 1 lenToReceive : %d ", lenToReceive);

            int waitData = MxUartConnector.waitData(mPort, timeout);
            if (waitData != 0) {
                return waitData;
            }
            byte[] receiveData = new byte[lenToReceive];
            int transfer = MxUartConnector.receive(mPort, receiveData);
            LogUtils.v(TAG, "read 3 transfer : %d ", transfer);
            if (transfer > 0) {
                System.arraycopy(receiveData, 0, buffer, offset + read, lenToReceive);
                read += transfer;
                LogUtils.v(TAG, "read 4 readL : %d ", read);
            }
            if (readHead) {
                if (transfer < 64) {
                    LogUtils.v(TAG, "read 5 transfer : %d ", transfer);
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
