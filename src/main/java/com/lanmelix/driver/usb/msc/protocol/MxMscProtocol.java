/*
 * Declares the commands a device protocol offers, with no state of its own: key and encryption
 * settings, device and image information, finger capture, template enrollment, matching, search
 * and storage, certificates, digests and signing, and firmware upgrade. Every method except
 * setAESStatus reports its outcome in an MxResult typed by the value the command yields.
 */
package com.lanmelix.driver.usb.msc.protocol;

import androidx.annotation.IntRange;

import com.lanmelix.bean.CaptureDetail;
import com.lanmelix.bean.CaptureRequest;
import com.lanmelix.bean.MXDigitalid;
import com.lanmelix.common.MxImage;
import com.lanmelix.common.MxResult;

public interface MxMscProtocol {
    MxResult<Boolean> setAESKey(byte[] keyBuffer);

    void setAESStatus(boolean enable);

    MxResult<String> getDeviceInfo();

    MxResult<String[]> getDeviceFactoryInfo();

    MxResult<int[]> getImageWidthHeight();

    MxResult<int[]> getImageDPI();

    MxResult<String> getDeviceSerialNumber();

    MxResult<Boolean> setDeviceSerialNumber(String serialNumber);

    MxResult<Boolean> checkVersion(String verInfo);

    /**
     * Deprecated but still abstract, so every implementer must still provide it.
     */
    @Deprecated
    MxResult<Boolean> setDeviceBaudRate(int baudRate);

    MxResult<String> getStoreMaxNumber();

    /**
     * Overload of getStoreMaxNumber that takes a boxed Integer and yields an int array instead of
     * a String.
     */
    MxResult<int[]> getStoreMaxNumber(Integer operator);

    MxResult<Boolean> lamp(int colorType, int status);

    MxResult<Boolean> autoExposure(int status);

    MxResult<MxImage> getFinalImage();

    MxResult<MxImage> getMidImage();

    MxResult<Boolean> detectFinger();

    MxResult<Boolean> readImage();

    MxResult<MxImage> uploadImage();

    MxResult<Integer> getFeatureType();

    MxResult<Boolean> setFeatureType(int type);

    MxResult<Boolean> fingerEnroll(int cacheId, int storeIndex, boolean checkDuplicates);

    MxResult<Boolean> match(int cacheId1, int pageIndex1, int cacheId2, int pageIndex2);

    /**
     * featureCacheId is limited to 0..2. The annotation is checked by lint only, not at run time.
     */
    MxResult<Integer> fingerSearch(@IntRange(from = 0, to = 2) int featureCacheId, int beginPageIndex, int endPageIndex);

    MxResult<Boolean> fingerDelete(int startIndex, int endIndex);

    MxResult<Boolean> fingerErase();

    MxResult<byte[]> uploadFeature(int bufferId, int pageIndex, int featureType);

    MxResult<Boolean> downloadFeature(int bufferId, int pageIndex, byte[] data);

    /**
     * One of two methods, with algHandshake, that take a timeout argument.
     */
    MxResult<MxImage> getFinalImageAutomatically(int timeout);

    MxResult<byte[]> algHandshake(byte[] data, int algType, int timeout);

    MxResult<Boolean> importCertificate(int index, int size, byte[] data);

    MxResult<byte[]> exportCertificate(int index);

    MxResult<byte[]> digest(int type, int length, byte[] data);

    MxResult<Boolean> genRSAKeyAir(int keyNumber);

    MxResult<byte[]> outRSAKeyAir(int keyNumber);

    MxResult<byte[]> signData(int index, int length, byte[] data);

    MxResult<byte[]> captureCompressEncryptAndSign(CaptureRequest captureRequest, CaptureDetail captureDetail,
                                                   MXDigitalid digitalid, byte[] pubkey, int pubkeyLen,
                                                   byte[] thumbprint, int thumbprintLen);

    MxResult<String> getDevUUID();

    MxResult<String[]> getManufacturerInfo();

    MxResult<String> getBootVersion();

    MxResult<Boolean> enterUpgrade();

    MxResult<Boolean> upgrade(int index, byte[] data);

    MxResult<Boolean> reboot();
}
