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

    MxResult<Boolean> setDeviceFactoryInfo(String manufacturer, String model);

    MxResult<String> getDeviceInternalVersion();

    MxResult<int[]> getImageWidthHeight();

    MxResult<String> getDeviceSerialNumber();

    MxResult<Boolean> setDeviceSerialNumber(String serialNumber);

    MxResult<Boolean> setDeviceBaudRate(int baudRate);

    MxResult<String> getStoreMaxNumber();

    /**
     * This overload takes a flag and returns an int array, while the no-argument form returns a
     * String.
     */
    MxResult<int[]> getStoreMaxNumber(Integer flag);

    MxResult<Boolean> lamp(int no, int control);

    MxResult<MxImage> getFinalImage();

    MxResult<Boolean> detectFinger();

    MxResult<Integer> captureImages();

    MxResult<MxImage> uploadImage();

    MxResult<Integer> getFeatureType();

    MxResult<Boolean> setFeatureType(int featureType);

    MxResult<Boolean> fingerEnroll(int flag, int bufferId, boolean checkDuplicates);

    MxResult<Boolean> match(int flagA, int bufferIdA, int flagB, int bufferIdB);

    /**
     * The 0 to 2 range on bufferId is a lint hint only. It is not checked at run time, so
     * out-of-range values still reach the implementation.
     */
    MxResult<Integer> fingerSearch(@IntRange(from = 0, to = 2) int bufferId, int startPage, int pageNum);

    MxResult<Boolean> fingerDelete(int startPage, int pageNum);

    MxResult<Boolean> fingerErase();

    MxResult<byte[]> uploadFeature(int flag, int bufferId);

    MxResult<Boolean> downloadFeature(int flag, int bufferId, byte[] feature);

    MxResult<MxImage> getFinalImageAutomatically(int timeout);

    MxResult<byte[]> algHandshake(byte[] handshakeData, int featureKey, int index);

    MxResult<Boolean> importCertificate(int certificateNumber, int certificateLength, byte[] certificate);

    MxResult<byte[]> exportCertificate(int certificateNumber);

    MxResult<byte[]> digest(int algorithmType, int dataLength, byte[] data);

    MxResult<Boolean> genRSAKeyAir(int keyNumber);

    MxResult<byte[]> outRSAKeyAir(int keyNumber);

    MxResult<byte[]> signData(int keyNumber, int dataLength, byte[] data);

    /**
     * mosipX509PubLen and thumbPrintLen are both ints, and pubkeyData and thumbPrint are both byte
     * arrays. Swapping either pair still compiles, so keep the argument order exactly as declared.
     */
    MxResult<byte[]> captureCompressEncryptAndSign(CaptureRequest captureRequest, CaptureDetail detail, MXDigitalid digitalId, byte[] pubkeyData, int mosipX509PubLen, byte[] thumbPrint, int thumbPrintLen);

    MxResult<String> getDevUUID();

    MxResult<String[]> getManufacturerInfo();

    MxResult<Boolean> enterUpgrade(int upgradeType, byte[] headData);

    MxResult<Boolean> upgrade(int index, byte[] data);
}
