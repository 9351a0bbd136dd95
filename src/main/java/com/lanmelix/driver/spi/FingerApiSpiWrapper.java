/*
 * Implements the FingerApi interface over an SPI link. It keeps a port and speed, opens an
 * MxSpiDriver with them and reads the device's internal version string. For the recognised
 * versions it builds an SM8YMSpiApi over that driver and protocol, and most later calls go to that
 * object. create only stores the context, and the forwarding methods need a successful openDevice
 * first, because mFingerApi is null until a device is recognised and again after destroy. Port and
 * speed are read only when openDevice builds the driver, so changing them affects only the next
 * open.
 */
package com.lanmelix.driver.spi;

import android.content.Context;

import com.lanmelix.bean.CaptureConfig;
import com.lanmelix.bean.CaptureDetail;
import com.lanmelix.bean.CaptureRequest;
import com.lanmelix.bean.MXDeviceInfo;
import com.lanmelix.bean.MXDigitalid;
import com.lanmelix.callback.DownloadProgressCallback;
import com.lanmelix.common.LogUtils;
import com.lanmelix.common.MxErrorCode;
import com.lanmelix.common.MxImage;
import com.lanmelix.common.MxResult;
import com.lanmelix.driver.FingerApi;
import com.lanmelix.driver.spi.api.SM8YMSpiApi;
import com.lanmelix.driver.spi.connector.MxSpiDriver;
import com.lanmelix.driver.spi.protocol.MxSpiProtocol;
import com.lanmelix.driver.spi.protocol.MxSpiProtocolImpl;

public class FingerApiSpiWrapper implements FingerApi {
    private static final String TAG = FingerApiSpiWrapper.class.getName();
    private Context mContext;

    /**
     * Default speed of 4,000,000 (4 * 1000 * 1000), handed unchanged to MxSpiDriver.setSpeed each
     * time openDevice runs.
     */
    private int speed = 4 * 1000 * 1000;
    /**
     * Port name given to the driver on each openDevice; starts as the driver's DEFAULT_COM.
     */
    private String comPort = MxSpiDriver.DEFAULT_COM;

    public int getSpeed() {
        return speed;
    }

    /**
     * Only stores the value for the next openDevice; a device already open keeps the speed its
     * driver was given.
     */
    public void setSpeed(int speed) {
        if(mFingerApi!=null){
        }
        this.speed = speed;
    }

    public String getCom() {
        return comPort;
    }

    /**
     * Like setSpeed, this only affects the driver built by the next openDevice.
     */
    public void setCom(String com) {
        if(mFingerApi!=null){
        }
        this.comPort = com;
    }

    /**
     * Sets both values at once, with no check on either, for the next openDevice.
     */
    public void setComAndSpeed(String com, int speed) {
        this.comPort = com;
        this.speed = speed;
    }

    @Override
    public int create(Context context) {
        mContext = context;
        return 0;
    }

    /**
     * Set by openDevice once the version string is recognised; cleared again by destroy.
     */
    private FingerApi mFingerApi;

    @Override
    public int destroy() {
        if (mFingerApi != null) {
            mFingerApi.destroy();
        }
        mFingerApi = null;
        return 0;
    }

    // 记住设备内部版本
    private String mDeviceInternalVersion = "";

    @Override
    public int openDevice() {
        // A fresh driver and protocol are built on every open; the protocol wraps this driver, so
        // version queries go over the same link that is opened below.
        MxSpiDriver fingerDriver = new MxSpiDriver();
        MxSpiProtocol protocol  = new MxSpiProtocolImpl(fingerDriver);



        // 设备open操作
        fingerDriver.setCom(comPort);
        fingerDriver.setSpeed(speed);
        // A negative value means the port did not open; it is returned as the error, and nothing
        // needs closing.
        int fd = fingerDriver.open(0);
        if (fd < 0)
            return fd;

        // 获取内部版本
        MxResult<String> deviceInternalVersion = protocol.getDeviceInternalVersion();
        // 如果出现首次通信错误，重试一次
        if (!deviceInternalVersion.isSuccess()
                && deviceInternalVersion.getCode()
                == MxErrorCode.FIRST_COMMUNICATION_ERROR.getCode()) {
            // Only this one error code gets a single retry; if the second attempt fails with any
            // code, the check below closes the port and returns that code.
            LogUtils.d(TAG, "FIRST COMMUNICATION ERROR try again");
            deviceInternalVersion = protocol.getDeviceInternalVersion();
        }
        if (!deviceInternalVersion.isSuccess()) {
            // The port is closed before returning so that a failed identification leaves no open
            // driver behind.
            fingerDriver.close(0);
            return deviceInternalVersion.getCode();
        }
        // Kept from the successful read; the forwarding getDeviceInternalVersion asks the device
        // again instead of returning this field.
        this.mDeviceInternalVersion = deviceInternalVersion.getData();

        // Matches by substring anywhere in the version text, so a string such as "X-822-Y" takes
        // this branch just like one that is exactly "822".
        if(deviceInternalVersion.getData().contains("811")
                || deviceInternalVersion.getData().contains("812")
                || deviceInternalVersion.getData().contains("822"))
        {
            LogUtils.d(TAG, "This is a 8YM series device");
            mFingerApi = new SM8YMSpiApi(fingerDriver, protocol);
        }
        else{
            // Reached only when none of the three series numbers appear; this name selects the
            // same SM8YMSpiApi class.
            if(deviceInternalVersion.getData().contains("FPR-220K3-VCOM")){
                LogUtils.d(TAG, "This is a FPR-220K3-VCOM device");
                mFingerApi = new SM8YMSpiApi(fingerDriver, protocol);
            }
            else{
                LogUtils.d(TAG, "Unknown equipment");
                // For an unrecognised version the port is closed and COMPATIBILITY_ERROR's code is
                // returned; mFingerApi is not assigned here.
                fingerDriver.close(0);
                return MxErrorCode.COMPATIBILITY_ERROR.getCode();
            }
        }


        // mFingerApi is assigned before this call, so even if the inner openDevice fails, later
        // calls still reach the same object.
        return mFingerApi.openDevice();
    }

    @Override
    public int closeDevice() {
        // Returns 0 without touching hardware when no device was identified, for example before
        // openDevice or after destroy.
        if(mFingerApi ==null )
            return  0;
        return mFingerApi.closeDevice();
    }

    @Override
    public MxResult<Boolean> setDeviceBaudRate(int baudRate) {
        return null;
    }

    @Override
    public MxResult<?> algHandshakeInit() {
        // From here each FingerApi call is passed unchanged to the object chosen in openDevice,
        // and its result is returned as is; if openDevice has not succeeded, mFingerApi is null
        // and the call throws NullPointerException.
        return mFingerApi.algHandshakeInit();
    }

    @Override
    public MxResult<?> algHandshakeFree() {
        return mFingerApi.algHandshakeFree();
    }

    @Override
    public MxResult<?> authLFDResidualAlg(Context context) {

        return mFingerApi.authLFDResidualAlg(context);
    }

    @Override
    public MxResult<?> freeLFDResidualAlg() {
        return mFingerApi.freeLFDResidualAlg();
    }

    @Override
    public String getSDKVersion() {
        return mFingerApi.getSDKVersion();
    }

    @Override
    public String getLFDAlgVersion() {
        return mFingerApi.getLFDAlgVersion();
    }

    @Override
    public String getRFDAlgVersion() {
        return mFingerApi.getRFDAlgVersion();
    }

    @Override
    public MxResult<String> getDeviceInfo() {
        return mFingerApi.getDeviceInfo();
    }

    @Override
    public MxResult<String[]> getDeviceFactoryInfo() {
        return mFingerApi.getDeviceFactoryInfo();
    }

    @Override
    public MxResult<String> getDeviceInternalVersion() {
        // Queries the inner implementation rather than returning mDeviceInternalVersion, so the
        // answer reflects the device now, not the value cached at open.
        return mFingerApi.getDeviceInternalVersion();
    }

    @Override
    public MxResult<String> getDeviceSerialNumber() {
        return mFingerApi.getDeviceSerialNumber();
    }

    @Override
    public MxResult<Boolean> setDeviceSerialNumber(String serialNumber) {
        return mFingerApi.setDeviceSerialNumber(serialNumber);
    }

    @Override
    public MxResult<String> getStoreMaxNumber() {
        return mFingerApi.getStoreMaxNumber();
    }

    /**
     * The boxed flag is forwarded as is, null included; its meaning is left to the inner
     * implementation.
     */
    @Override
    public MxResult<int[]> getStoreMaxNumber(Integer flag) {
        return mFingerApi.getStoreMaxNumber(flag);
    }

    @Override
    public MxResult<Boolean> lamp(int no, int control) {
        return mFingerApi.lamp(no, control);
    }

    @Override
    public MxResult<MxImage> getFinalImage() {
        return mFingerApi.getFinalImage();
    }

    @Override
    public MxResult<MxImage> getVideoImage() {
        return mFingerApi.getVideoImage();
    }

    @Override
    public MxResult<MxImage> getVideoImage(CaptureConfig config) {
        return mFingerApi.getVideoImage(config);
    }

    @Override
    public MxResult<MxImage> getImage() {
        return mFingerApi.getImage();
    }

    @Override
    public MxResult<MxImage> getImage(CaptureConfig config) {
        return mFingerApi.getImage(config);
    }

    @Override
    public MxResult<Boolean> enroll(int flag, int bufferId, boolean checkDuplicates) {
        return mFingerApi.enroll(flag, bufferId, checkDuplicates);
    }

    /**
     * Same as the three-argument enroll, but the capture settings are passed along for the inner
     * implementation to use.
     */
    @Override
    public MxResult<Boolean> enroll(int flag, int bufferId, boolean checkDuplicates, CaptureConfig config) {
        return mFingerApi.enroll(flag, bufferId, checkDuplicates, config);
    }

    @Override
    public MxResult<Boolean> verify(int flag, int bufferId) {
        return mFingerApi.verify(flag, bufferId);
    }

    @Override
    public MxResult<Integer> search(int startPage, int pageNum) {
        return mFingerApi.search(startPage, pageNum);
    }

    @Override
    public MxResult<Boolean> detectFinger() {
        return mFingerApi.detectFinger();
    }

    @Override
    public MxResult<Integer> captureImages() {
        return mFingerApi.captureImages();
    }

    @Override
    public MxResult<MxImage> uploadImage() {
        return mFingerApi.uploadImage();
    }

    @Override
    public MxResult<Integer> getFeatureType() {
        return mFingerApi.getFeatureType();
    }

    @Override
    public MxResult<Boolean> setFeatureType(int featureType) {
        return mFingerApi.setFeatureType(featureType);
    }

    @Override
    public MxResult<Boolean> fingerEnroll(int flag, int bufferId, boolean checkDuplicates) {
        return mFingerApi.fingerEnroll(flag, bufferId, checkDuplicates);
    }

    @Override
    public MxResult<Boolean> match(int flagA, int bufferIdA, int flagB, int bufferIdB) {
        return mFingerApi.match(flagA, bufferIdA, flagB, bufferIdB);
    }

    @Override
    public MxResult<Integer> fingerSearch(int bufferId, int startPage, int pageNum) {
        return mFingerApi.fingerSearch(bufferId, startPage, pageNum);
    }

    @Override
    public MxResult<Boolean> fingerDelete(int flag, int bufferId) {
        return mFingerApi.fingerDelete(flag, bufferId);
    }

    @Override
    public MxResult<Boolean> fingerErase() {
        return mFingerApi.fingerErase();
    }

    @Override
    public MxResult<byte[]> uploadFeature(int flag, int bufferId, int featureType) {
        return mFingerApi.uploadFeature(flag, bufferId, featureType);
    }

    @Override
    public MxResult<byte[]> uploadFeature(int flag, int bufferId, int featureType, CaptureConfig config) {
        return mFingerApi.uploadFeature(flag, bufferId, featureType, config);
    }

    @Override
    public MxResult<Boolean> downloadFeature(int flag, int bufferId, int featureType, byte[] feature) {
        return mFingerApi.downloadFeature(flag, bufferId, featureType, feature);
    }

    @Override
    public MxResult<Boolean> downloadFeature(int flag, int bufferId, int featureType, byte[] feature, CaptureConfig config) {
        return mFingerApi.downloadFeature(flag, bufferId, featureType, feature, config);
    }

    @Override
    public MxResult<MxImage> getFinalImageAutomatically(int timeout) {
        return mFingerApi.getFinalImageAutomatically(timeout);
    }

    @Override
    public MxResult<Boolean> writeFileToDevice(int certificateNumber, int certificateLength, byte[] certificate) {
        return mFingerApi.writeFileToDevice(certificateNumber, certificateLength, certificate);
    }

    @Override
    public MxResult<Boolean> deleteFileFromDevice(int certificateNumber) {
        return mFingerApi.deleteFileFromDevice(certificateNumber);
    }

    @Override
    public MxResult<byte[]> readFileFromDevice(int certificateNumber) {
        return mFingerApi.readFileFromDevice(certificateNumber);
    }

    @Override
    public MxResult<byte[]> readFTM() {
        return mFingerApi.readFTM();
    }

    @Override
    public MxResult<byte[]> digest(int algorithmType, int dataLength, byte[] data) {
        return mFingerApi.digest(algorithmType, dataLength, data);
    }

    @Override
    public MxResult<Boolean> genRSAKeyAir(int keyNumber) {
        return mFingerApi.genRSAKeyAir(keyNumber);
    }

    @Override
    public MxResult<Boolean> genRSAKeyPair(int keyNumber) {
        return mFingerApi.genRSAKeyPair(keyNumber);
    }

    @Override
    public MxResult<byte[]> outRSAKeyAir(int keyNumber) {
        return mFingerApi.outRSAKeyAir(keyNumber);
    }

    @Override
    public MxResult<byte[]> outRSAKeyPair(int keyNumber) {
        return mFingerApi.outRSAKeyPair(keyNumber);
    }

    @Override
    public MxResult<byte[]> outRSAPublicKey(int keyNumber) {
        return mFingerApi.outRSAPublicKey(keyNumber);
    }

    @Override
    public MxResult<byte[]> signData(int keyNumber, int dataLength, byte[] data) {
        return mFingerApi.signData(keyNumber, dataLength, data);
    }

    @Override
    public MxResult<byte[]> mxGetDeviceInfo(MXDeviceInfo deviceInfoParams, MXDigitalid digitalIDParams) {
        return mFingerApi.mxGetDeviceInfo(deviceInfoParams, digitalIDParams);
    }
    @Override
    public MxResult<byte[]> mxCaptureCompressEncryptAndSign(Context context, CaptureRequest captureRequest, CaptureDetail captureDetail, MXDigitalid digitalid) {
        return mFingerApi.mxCaptureCompressEncryptAndSign(context, captureRequest, captureDetail, digitalid);
    }

    @Override
    public int tmfGenerateDigestForJni(byte bAlgType, byte[] bDataBuf, int iDataLen, byte[] bDigestContent, int[] iDigestLen) {
        return mFingerApi.tmfGenerateDigestForJni(bAlgType, bDataBuf, iDataLen, bDigestContent, iDigestLen);
    }

    @Override
    public MxResult<Boolean> enterUpgrade(int upgradeType, byte[] firmwareDataHead) {
        return null;
    }

    @Override
    public int upgradeOpen(String deviceInternalVersion) {
        return -1;
    }

    @Override
    public MxResult<Boolean> upgrade(byte[] firmwareData, DownloadProgressCallback callback) {
        return null;
    }
}
