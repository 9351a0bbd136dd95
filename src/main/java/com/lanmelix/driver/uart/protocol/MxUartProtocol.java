package com.lanmelix.driver.uart.protocol;

import androidx.annotation.IntRange;

import com.lanmelix.bean.CaptureDetail;
import com.lanmelix.bean.CaptureRequest;
import com.lanmelix.bean.MXDigitalid;
import com.lanmelix.common.MxImage;
import com.lanmelix.common.MxResult;

/**
 * These are the command operations of a UART fingerprint device. Each one reports its outcome
 * through an MxResult, so callers should check success before reading the data.
 */
public interface MxUartProtocol {

    // 相关密钥功能接口------------------------------------------------------------------------------

    MxResult<Boolean> setAESKey(byte[] keys);

    void setAESStatus(boolean open);

    // 设备相关接口---------------------------------------------------------------------------------

    MxResult<String> getDeviceInfo();

    MxResult<String[]> getDeviceFactoryInfo();

    MxResult<Boolean> setDeviceFactoryInfo(String factoryInfo_0, String factoryInfo_1);

    MxResult<String> getDeviceInternalVersion();

    MxResult<int[]> getImageWidthHeight();

    MxResult<String> getDeviceSerialNumber();

    MxResult<Boolean> setDeviceSerialNumber(String serialNumber);

    MxResult<Boolean> setDeviceBaudRate(int baudRate);

    MxResult<String> getStoreMaxNumber();

    /**
     * This overload takes an index and returns an int array, while the no-argument form returns a
     * String.
     */
    MxResult<int[]> getStoreMaxNumber(Integer index);

    MxResult<Boolean> lamp(int color, int mode);

    MxResult<MxImage> getFinalImage();

    MxResult<Boolean> detectFinger();

    MxResult<Integer> captureImages();

    MxResult<MxImage> uploadImage();

    MxResult<Integer> getFeatureType();

    MxResult<Boolean> setFeatureType(int imageFormat);

    MxResult<Boolean> fingerEnroll(int index, int enrollCount, boolean overwrite);

    MxResult<Boolean> match(int storeIndex, int tempIndex, int targetIndex, int mode);

    /**
     * The 0 to 2 range on bufferIndex is a lint hint only. It is not checked at run time, so
     * out-of-range values still reach the implementation.
     */
    MxResult<Integer> fingerSearch(@IntRange(from = 0, to = 2) int bufferIndex, int startIndex, int endIndex);

    MxResult<Boolean> fingerDelete(int startIndex, int endIndex);

    MxResult<Boolean> fingerErase();

    MxResult<byte[]> uploadFeature(int bufferIndex, int imageFormat);

    MxResult<Boolean> downloadFeature(int bufferIndex, int featureKey, byte[] feature);

    MxResult<MxImage> getFinalImageAutomatically(int imageFormat);

    MxResult<byte[]> algHandshake(byte[] handshakeData, int featureKey, int index);

    MxResult<Boolean> importCertificate(int type, int algType, byte[] certificate);

    MxResult<byte[]> exportCertificate(int selector);

    MxResult<byte[]> digest(int algType, int mod, byte[] data);

    MxResult<Boolean> genRSAKeyAir(int selector);

    MxResult<byte[]> outRSAKeyAir(int selector);

    MxResult<byte[]> signData(int selector, int algType, byte[] signData);

    /**
     * key and encryptKey are both ints, and randomKey and sessionKey are both byte arrays.
     * Swapping either pair still compiles, so keep the argument order exactly as declared.
     */
    MxResult<byte[]> captureCompressEncryptAndSign(CaptureRequest captureRequest, CaptureDetail detail, MXDigitalid digitalId, byte[] randomKey, int key, byte[] sessionKey, int encryptKey);

    MxResult<String> getDevUUID();

    MxResult<String[]> getManufacturerInfo();

    MxResult<Boolean> enterUpgrade(int upgradeRestoreTime, byte[] randomNumberBytes);

    MxResult<Boolean> upgrade(int upgradeRestoreTime, byte[] cipherBytes);
}
