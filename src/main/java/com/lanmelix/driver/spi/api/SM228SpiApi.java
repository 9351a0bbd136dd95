/*
 * Drives an SM228 fingerprint sensor over SPI by sitting between a transport driver, which opens
 * and closes the port and holds its name and speed, and a protocol object that issues device
 * commands and returns frames. Capture calls take a frame from the protocol and then run up to
 * three native checks in a fixed order: finger area, then NFIQ quality, then LFD liveness. The
 * result carries the area in the image's tag. openDevice must succeed before capturing, because it
 * gives the protocol the image size. getImage(CaptureConfig) switches the protocol's AES mode on
 * for one capture and always switches it off again on exit.
 */
package com.lanmelix.driver.spi.api;

import android.content.Context;

import com.lanmelix.alg.handshake.MxAlgHandshakeClient;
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
import com.lanmelix.driver.spi.connector.MxSpiDriver;
import com.lanmelix.driver.spi.protocol.MxSpiProtocol;
import com.lanmelix.driver.spi.protocol.sm228.MxSpiProtocolImplSM228;
import com.lanmelix.utils.ImageProcess;
import com.neutral.fingerprint.ISOANSI;

import org.zz.jni.LFDResidualApi;

/**
 * Holds one driver and one protocol for its whole lifetime, so every call on an instance talks to
 * the same port and device.
 */
public class SM228SpiApi implements FingerApi, MxAlgHandshakeClient {
    /**
     * Used as the log tag by the LogUtils calls in the capture paths.
     */
    private static final String TAG = SM228SpiApi.class.getName();
    public static final int MAX_DATA_LEN = 2048;
    private static final int CIPER_CAPCITY = 5120;

    /**
     * Transport layer: port name, speed, open and close all go through this object.
     */
    private final MxSpiDriver mFingerDriver;
    /**
     * Command layer that produces frames and device data; openDevice casts it to
     * MxSpiProtocolImplSM228, so any other implementation fails there with a ClassCastException.
     */
    private final MxSpiProtocol mFingerProtocol;
    private final ImageProcess mMXImageProcess; //图像处理类
    private int mFeatureType = 0;


    /**
     * With no driver, this reports the driver's default speed instead of failing, so callers
     * always get a usable value.
     */
    public int getSpeed() {
        if (mFingerDriver == null) {
            return MxSpiDriver.DEFAULT_SPEED;
        }
        return mFingerDriver.getSpeed();
    }

    /**
     * A null driver makes this a silent no-op; no error is returned.
     */
    public void setSpeed(int hz) {
        if (mFingerDriver == null) {
            return;
        }
        mFingerDriver.setSpeed(hz);
    }

    /**
     * Falls back to the driver's default port name when no driver was given.
     */
    public String getCom() {
        if (mFingerDriver == null) {
            return MxSpiDriver.DEFAULT_COM;
        }
        return mFingerDriver.getCom();
    }

    public void setCom(String com) {
        if (mFingerDriver == null) {
            return;
        }
        mFingerDriver.setCom(com);
    }

    /**
     * Sets the port name before the speed; with no driver both are skipped together.
     */
    public void setComAndSpeed(String com, int hz) {
        if (mFingerDriver == null) {
            return;
        }
        mFingerDriver.setCom(com);
        mFingerDriver.setSpeed(hz);
    }

    /**
     * Neither argument is null-checked here; a null protocol only fails later, on first use.
     */
    public SM228SpiApi(MxSpiDriver fingerDriver, MxSpiProtocol fingerProtocol) {
        this.mFingerDriver = fingerDriver;
        this.mFingerProtocol = fingerProtocol;
        this.mMXImageProcess = new ImageProcess();
    }

    @Override
    public int create(Context context) {
        return 0;
    }

    @Override
    public int destroy() {
        return 0;
    }

    @Override
    public int openDevice() {
        // The driver's open call is given channel 0; any result of zero or above counts as
        // success.
        int result = mFingerDriver.open(0);
        // The image size is set only after a successful open, so a failed open leaves the
        // protocol's frame size untouched.
        if (result >= 0) {
            // SM228图像尺寸 208x288
            ((MxSpiProtocolImplSM228) mFingerProtocol).setImageWidth(208);
            ((MxSpiProtocolImplSM228) mFingerProtocol).setImageHeight(288);
        }
        return result;
    }

    @Override
    public int closeDevice() {
        // Closes the same channel 0 that openDevice opened and returns the driver's code
        // unchanged.
        return mFingerDriver.close(0);
    }


    //---------------------------------------------------------------------
    //--    设置设备波特率
    //---------------------------------------------------------------------
    @Deprecated
    @Override
    public MxResult<Boolean> setDeviceBaudRate(int baudRate) {
        return null;
    }

    @Deprecated
    @Override
    public MxResult<?> algHandshakeFree() {
        return null;
    }

    @Override
    public MxResult<?> authLFDResidualAlg(Context context) {
        // A return of 0 from the native authorisation means success; any other value is passed
        // through as the failure code.
        int result = LFDResidualApi.authAlg(context);
        if (result == 0){
            return MxResult.CreateSuccess();
        }
        return MxResult.CreateFail(result, "Algorithm error, please find the algorithm error table");
    }

    @Override
    public MxResult<?> freeLFDResidualAlg() {
        // Same result mapping as authLFDResidualAlg: 0 succeeds, anything else is returned as the
        // error code.
        int result = LFDResidualApi.free();
        if (result == 0){
            return MxResult.CreateSuccess();
        }
        return MxResult.CreateFail(result, "Algorithm error, please find the algorithm error table");
    }
    @Deprecated
    @Override
    public MxResult<?> algHandshakeInit() { return null;}

    @Deprecated
    public int AlgHandshake(byte[] inputData, int inputDataLen, byte[] outputData, int outputDataLen){ return 0;}
    @Deprecated
    public int AlgHandshakeForTMF20(byte[] inputData){ return 0;}
    public int AlgHandshakeForSM861(byte[] inputData, byte[] outputData){ return 0;}
    public int AlgHandshakeForSM861Ex(byte[] inputData, byte[] outputData){ return 0;}
    public int AlgHandshakeForSM861V3(byte[] inputData, byte[] outputData){ return 0;}



    //---------------------------------------------------------------------
    //--    获取SDK版本信息
    //---------------------------------------------------------------------
    @Override
    public String getSDKVersion() {
        // Fixed string compiled into the class; it does not query the device.
        return "2.1.5";
    }

    @Override
    public String getLFDAlgVersion() {
        // The LFD library is initialised lazily and shared; getVideoImage(CaptureConfig) and
        // getImage(CaptureConfig) use the same check, so whichever runs first pays the init cost.
        if (!LFDResidualApi.isInited()){
            int result = LFDResidualApi.init();
            if (result != 0) {
                // A failed init yields null rather than an error result, so callers must
                // null-check the version.
                return null;
            }
        }
        return LFDResidualApi.getLFDAlgVersion();
    }

    @Deprecated
    @Override
    public String getRFDAlgVersion() {
        return null;
    }

    //---------------------------------------------------------------------
    //--    获取、设置设备信息
    //---------------------------------------------------------------------
    //获取设备信息
    @Override
    public MxResult<String> getDeviceInfo() {
        // Pure delegation; the protocol decides the command and the result format.
        return mFingerProtocol.getDeviceInfo();
    }

    //获取设备出厂信息
    @Override
    public MxResult<String[]> getDeviceFactoryInfo(){
        return null;
    }

    //获取设备内部软件版本号
    @Override
    public MxResult<String> getDeviceInternalVersion() {
        return null;
    }

    //获取设备序列号
    @Override
    public MxResult<String> getDeviceSerialNumber() {
        // Serial number read and write both go straight to the protocol with no local caching.
        return mFingerProtocol.getDeviceSerialNumber();
    }

    //修改设备序列号
    @Override
    public MxResult<Boolean> setDeviceSerialNumber(String serialNumber) {
        return mFingerProtocol.setDeviceSerialNumber(serialNumber);
    }

    //获取设备存储最大数量
    @Deprecated
    @Override
    public MxResult<String> getStoreMaxNumber() {
        return null;
    }
    //获取设备存支持特征的最大数量
    @Deprecated
    @Override
    public MxResult<int[]> getStoreMaxNumber(Integer featureType) {
        return null;
    }

    //---------------------------------------------------------------------
    //--    设置灯颜色和灭
    //---------------------------------------------------------------------
    @Deprecated
    @Override
    public MxResult<Boolean> lamp(int no, int control) {
        return null;
    }

    //---------------------------------------------------------------------
    //--    获取图像，或上传图像
    //---------------------------------------------------------------------
    private static final CaptureConfig DEFAULT_CONFIG = CaptureConfig.newInstance();

    //获取精简图像(仅获取)
    @Override
    public MxResult<MxImage> getFinalImage() {
        // Returns a single raw frame with no area, quality or liveness checks and no tag set.
        return mFingerProtocol.getFinalImage();
    }

    @Override
    public MxResult<MxImage> getVideoImage() {
        // Takes exactly one frame; there is no retry and no timeout here.
        MxResult<MxImage> result = mFingerProtocol.getFinalImage();
        if (result.isSuccess()) {
            int fingerArea = ISOANSI.zzCalcFingerArea(result.getData().data, result.getData().width, result.getData().height);
            // A negative area is the algorithm's error code, not a measurement, so it becomes the
            // failure code.
            if (fingerArea < 0) {
                return MxResult.CreateFail(fingerArea, "Algorithm error, please find the algorithm error table");
            }
            // The tag field is reused to carry the finger area back to the caller.
            result.getData().tag = fingerArea;
        }
        return result;
    }


    @Override
    public MxResult<MxImage> getVideoImage(CaptureConfig captureConfig) {
        // Collects per-stage timings and becomes the success message. For example, a 40 ms frame
        // read and a 5 ms area step give "Image Time : 40ms" then "Area Time : 5ms".
        StringBuilder msg = new StringBuilder();
        // t marks the start; ta, tb, tc and td mark the end of the frame, area, NFIQ and LFD
        // stages.
        long t = System.currentTimeMillis(), ta, tb, tc, td;

        MxResult<MxImage> getVideoImageResult = mFingerProtocol.getFinalImage();
        if (!getVideoImageResult.isSuccess()) {
            return getVideoImageResult;
        }
        ta = System.currentTimeMillis();
        msg.append("Image Time : " + (ta - t) + "ms");

        int imageArea = ISOANSI.zzCalcFingerArea(getVideoImageResult.getData().data, getVideoImageResult.getData().width, getVideoImageResult.getData().height);
        if (imageArea < 0) {
            return MxResult.CreateFail(imageArea, "Algorithm error, please find the algorithm error table");
        }

        // A frame whose area is below the configured score is rejected at once; unlike getImage,
        // this method does not wait for a better frame.
        if (imageArea < captureConfig.getAreaScore()) {
            // The rejected image is still attached, so a caller can display it while reporting the
            // area error.
            return MxResult.Create(MxErrorCode.AREA_EXCEPTION.getCode(),
                    MxErrorCode.AREA_EXCEPTION.getMessage(),
                    getVideoImageResult.getSw1(), getVideoImageResult.getData());
        }

        getVideoImageResult.getData().tag = imageArea;

        tb = System.currentTimeMillis();
        msg.append("\nArea Time : " + (tb - ta) + "ms");

        final MxImage areaOKImage = getVideoImageResult.getData();

        // NFIQ runs only for levels 1 to 5; 0 or any out-of-range level skips it entirely.
        if ((captureConfig.getNfiqLevel() > 0) && (captureConfig.getNfiqLevel() <= 5)) {
            LogUtils.d(TAG, "Nfiq : width: %d , height: %d , NfiqLeve: %d", areaOKImage.width, areaOKImage.height, captureConfig.getNfiqLevel());
            int nfiq = ISOANSI.zzGetQualityNFIQScore(areaOKImage.data, areaOKImage.width, areaOKImage.height);
            if (nfiq < 0) {
                return MxResult.CreateFail(nfiq, "Algorithm error, please find the algorithm error table");
            }
            LogUtils.d(TAG, "nfiq : %d nfiqNeed : %d", nfiq, captureConfig.getNfiqLevel());
            // Lower NFIQ scores mean better quality, so a score above the allowed level fails. For
            // example, level 3 accepts scores 1 to 3 and rejects 4.
            if (nfiq > captureConfig.getNfiqLevel()) {
                return MxResult.Create(MxErrorCode.NFIQ_EXCEPTION.getCode(),
                        MxErrorCode.NFIQ_EXCEPTION.getMessage(),
                        getVideoImageResult.getSw1(), getVideoImageResult.getData());
            }
            tc = System.currentTimeMillis();
            msg.append("\nNFIQ Time : " + (tc - tb) + "ms");
        } else {
            // When NFIQ is skipped, the LFD timing is measured from the end of the area stage.
            tc = tb;
        }

        // Any non-zero level runs LFD here, negative values included; getImage(CaptureConfig) runs
        // it only for levels above zero.
        if (captureConfig.getLfdLevel() != 0) {

            LogUtils.d(TAG, "LFD start LfdLevel : %d", captureConfig.getLfdLevel());
            if (!LFDResidualApi.isInited()) {
                int result = LFDResidualApi.init();
                if (result != 0) {
                    LogUtils.d(TAG, "LFD error : LFDApi.init() : %d", result);
                    // In this failure the init return code goes in the status-word slot instead of
                    // the frame's sw1.
                    return MxResult.Create(MxErrorCode.LFD_INITIALIZATION_EXCEPTION.getCode(),
                            MxErrorCode.LFD_INITIALIZATION_EXCEPTION.getMessage(),
                            result, getVideoImageResult.getData());
                }
            }
            int[] nFlag = new int[1];
            LogUtils.d(TAG, "LFD fingerLiveWithLevel : width: %d , height: %d , LfdLeve: %d", getVideoImageResult.getData().width, getVideoImageResult.getData().height, captureConfig.getLfdLevel());
            // The return value reports whether the call itself worked; the liveness verdict comes
            // back separately in nFlag[0].
            int result = LFDResidualApi.fingerLiveWithLevel(getVideoImageResult.getData().data, getVideoImageResult.getData().width, getVideoImageResult.getData().height, captureConfig.getLfdLevel(), nFlag);
            if (result != 0) {
                LogUtils.d(TAG, "LFD error : %d", result);
                // A failed liveness call is reported with the initialisation error code, carrying
                // the frame's sw1.
                return MxResult.Create(MxErrorCode.LFD_INITIALIZATION_EXCEPTION.getCode(),
                        MxErrorCode.LFD_INITIALIZATION_EXCEPTION.getMessage(),
                        getVideoImageResult.getSw1(), getVideoImageResult.getData());
            }
            LogUtils.d(TAG, "LFD result : %d", nFlag[0]);

            // A non-zero flag marks the finger as not live; the flag value is returned in the
            // status-word slot.
            if (nFlag[0] != 0) {
                return MxResult.Create(MxErrorCode.LFD_EXCEPTION.getCode(),
                        MxErrorCode.LFD_EXCEPTION.getMessage(),
                        nFlag[0], getVideoImageResult.getData());
            }

            td = System.currentTimeMillis();
            msg.append("\nLFD Time : " + (td - tc) + "ms");

        }
        // Success wraps the original protocol result together with the timing text gathered above.
        return MxResult.CreateSuccess(getVideoImageResult, msg.toString());
    }

    //获取精简图像(包含AES)
    @Override
    public MxResult<MxImage> getImage() {
        // Uses one shared static CaptureConfig, so whatever defaults CaptureConfig.newInstance()
        // sets apply to every plain getImage call.
        return getImage(DEFAULT_CONFIG);
    }

    //获取精简图像(按配置启用AES)
    @Override
    public MxResult<MxImage> getImage(CaptureConfig config) {
        // AES状态 2: 加密
        if (config.getAESStatus() == CaptureConfig.AES_DEVICE) {
            // The key string is turned into bytes with the platform default charset, and a
            // rejected key aborts before any capture.
            MxResult<Boolean> setAesKeyResult = mFingerProtocol.setAESKey(config.getAESConfig().getKey().getBytes());
            if (!setAesKeyResult.isSuccess()) {
                return MxResult.CreateFail(setAesKeyResult);
            }
        }
        // The AES flag is set explicitly in both directions, so a config without AES_DEVICE always
        // captures in plain mode.
        mFingerProtocol.setAESStatus((config.getAESStatus() == CaptureConfig.AES_DEVICE));
        //capture and get image.
        // 超时 -1: 永不超时, 0: 立即超时
        long timeout;
        // TIMEOUT_FOREVER maps to the largest long, so the loop deadline is never reached.
        if (config.getTimeout() == CaptureConfig.TIMEOUT_FOREVER) {
            timeout = Long.MAX_VALUE;
        } else if (config.getTimeout() == CaptureConfig.TIMEOUT_TRY_ONCE) {
            // A deadline of 0 is always earlier than the current time, so the do-while body runs
            // exactly once.
            timeout = 0;
        } else {
            // Otherwise this is an absolute deadline. For example, a 5000 ms timeout started at
            // time T keeps polling frames until T+5000.
            timeout = System.currentTimeMillis() + config.getTimeout();
        }
        // The finally block turns AES off on every exit path, including early returns and
        // exceptions thrown by callbacks or native code.
        try {
            // Only a frame with too little finger area causes another pass; every other failure
            // returns at once.
            do {
                final MxResult<MxImage> image = mFingerProtocol.getFinalImage();
                if (!image.isSuccess()) {
                    return MxResult.CreateFail(image);
                }
                assert image.getData() != null;

                // The preview callback receives every frame, before the area check, including
                // frames that will be discarded.
                if (config.getPreviewCallBack() != null) {
                    MxImage previewImage = image.getData();
                    LogUtils.v(TAG, "Preview Image");
                    config.getPreviewCallBack().onFrame(this, config, previewImage);
                }

                int imageArea = ISOANSI.zzCalcFingerArea(image.getData().data, image.getData().width, image.getData().height);
                if (imageArea < 0) {
                    return MxResult.CreateFail(imageArea, "Algorithm error, please find the algorithm error table");
                }
                LogUtils.v(TAG, "imageArea: %d", imageArea);
                // Once the area is sufficient, this frame is final: the NFIQ or LFD outcome is
                // returned with no further polling.
                if (imageArea >= config.getAreaScore()) {
                    final MxImage areaOKImage = image.getData();
                    if ((config.getNfiqLevel() > 0) && (config.getNfiqLevel() <= 5)) {
                        LogUtils.d(TAG, "Nfiq : width: %d , height: %d , NfiqLeve: %d", areaOKImage.width, areaOKImage.height, config.getNfiqLevel());
                        int nfiq = ISOANSI.zzGetQualityNFIQScore(areaOKImage.data, areaOKImage.width, areaOKImage.height);
                        if (nfiq < 0) {
                            return MxResult.CreateFail(nfiq, "Algorithm error, please find the algorithm error table");
                        }
                        LogUtils.d(TAG, "nfiq : %d nfiqNeed : %d", nfiq, config.getNfiqLevel());


                        // Unlike getVideoImage(CaptureConfig), failures here do not attach the
                        // image.
                        if (nfiq > config.getNfiqLevel()) {
                            return MxResult.CreateFail(MxErrorCode.NFIQ_EXCEPTION);
                        }
                    }
                    // Only positive LFD levels trigger the liveness check in this method.
                    if (config.getLfdLevel() > 0) {
                        LogUtils.d(TAG, "Lfd start LfdLevel : %d", config.getLfdLevel());
                        if (!LFDResidualApi.isInited()) {
                            int result = LFDResidualApi.init();
                            if (result != 0) {
                                LogUtils.d(TAG, "LFD error : LFDApi.init() : %d", result);
                                return MxResult.CreateFail(MxErrorCode.LFD_INITIALIZATION_EXCEPTION);
                            }
                        }
                        int[] nFlag = new int[1];
                        LogUtils.d(TAG, "Lfd fingerLiveWithLevel : width: %d , height: %d , LfdLeve: %d", areaOKImage.width, areaOKImage.height, config.getLfdLevel());
                        int result = LFDResidualApi.fingerLiveWithLevel(areaOKImage.data, areaOKImage.width, areaOKImage.height, config.getLfdLevel(), nFlag);
                        if (result != 0) {
                            LogUtils.d(TAG, "LFD error : %d", result);
                            // The native return code is kept as the result code, paired with the
                            // initialisation error.
                            return MxResult.CreateFail(result, MxErrorCode.LFD_INITIALIZATION_EXCEPTION);
                        }
                        LogUtils.d(TAG, "LFD result : %d", nFlag[0]);
                        if (nFlag[0] != 0) {
                            // A non-zero liveness flag rejects the capture, and the flag itself is
                            // returned as the code.
                            return MxResult.CreateFail(nFlag[0], MxErrorCode.LFD_EXCEPTION);
                        }
                    }
                    // The area is written to the tag only on success, matching getVideoImage.
                    areaOKImage.tag = imageArea;
                    return MxResult.CreateSuccess(areaOKImage);
                }
            } while (System.currentTimeMillis() <= timeout);
            // Reached only when every frame inside the deadline had too little finger area.
            return MxResult.CreateFail(MxErrorCode.ACQUISITION_TIMEOUT);
        } finally {
            mFingerProtocol.setAESStatus(false);
        }
    }

    //---------------------------------------------------------------------
    //--    向特征缓冲区解析图像指纹特征、合成模板
    //---------------------------------------------------------------------
    @Deprecated
    @Override
    public MxResult<Boolean> enroll(int featureBufferNo, int step, boolean match) {
        return null;
    }

    @Deprecated
    @Override
    public MxResult<Boolean> enroll(int featureBufferNo, int step, boolean match, CaptureConfig config) {
        return null;
    }

    //---------------------------------------------------------------------
    //--    特征比对，1：1认证
    //---------------------------------------------------------------------
    @Deprecated
    @Override
    public MxResult<Boolean> verify(int featureBufferNo0, int featureBufferNo1) {
        return null;
    }

    //---------------------------------------------------------------------
    //--    特征比对，1：N识别
    //---------------------------------------------------------------------
    @Deprecated
    @Override
    public MxResult<Integer> search(int featureBufferNo, int searchTemplateNum) {
        return null;
    }

    @Override
    public MxResult<Boolean> detectFinger() {
        // Finger presence is decided entirely by the protocol; no image checks happen here.
        return mFingerProtocol.detectFinger();
    }

    @Deprecated
    @Override
    public MxResult<Integer> captureImages() {
        return null;
    }

    //---------------------------------------------------------------------
    //--    获取、设置特征类型
    //---------------------------------------------------------------------
    //获取特征类型
    @Deprecated
    @Override
    public MxResult<Integer> getFeatureType() {
        return null;
    }


    //设置特征类型
    @Deprecated
    @Override
    public MxResult<Boolean> setFeatureType(int featureType) {
        return null;
    }

    //---------------------------------------------------------------------
    //--    设备内的扩展命令
    //---------------------------------------------------------------------
    //上传图像
    @Deprecated
    @Override
    public MxResult<MxImage> uploadImage() {
        return null;
    }

    //特征模板登记，将特征缓冲区内的特征模板存入指定存储模板库位置
    @Deprecated
    @Override
    public MxResult<Boolean> fingerEnroll(int page, int featureBufferNo, boolean match) {
        return null;
    }

    //两个特征缓冲区的内容进行比对
    @Deprecated
    @Override
    public MxResult<Boolean> match(int flagA, int bufferIdA, int flagB, int bufferIdB) {
        return null;
    }

    //模板库搜索
    @Deprecated
    @Override
    public MxResult<Integer> fingerSearch(int featureBufferNumber, int startingPage, int pageCnt) {
        return null;
    }

    //删除模板---------------------------------------------------------------------
    @Deprecated
    @Override
    public MxResult<Boolean> fingerDelete(int templateStart, int templateNum) {
        return null;
    }

    //清空所有模板----------------------------------------------------------------------------------
    @Deprecated
    @Override
    public MxResult<Boolean> fingerErase() {
        return null;
    }

    @Deprecated
    @Override
    public MxResult<byte[]> uploadFeature(int featureBufferNo, int step, int featureType) {
        return null;
    }

    @Deprecated
    @Override
    public MxResult<byte[]> uploadFeature(int featureBufferNo, int step, int featureType, CaptureConfig config) {
        return null;
    }

    @Deprecated
    @Override
    public MxResult<Boolean> downloadFeature(int flag, int bufferId, int featureType, byte[] feature) {
        return null;
    }

    @Deprecated
    @Override
    public MxResult<Boolean> downloadFeature(int flag, int bufferId, int featureType, byte[] feature, CaptureConfig config) {
        return null;
    }

    @Deprecated
    @Override
    public MxResult<MxImage> getFinalImageAutomatically(int timeout) {
        return null;
    }

    @Deprecated
    @Override
    public MxResult<Boolean> writeFileToDevice(int dataType, int dataLen, byte[] data) {
        return null;
    }

    @Deprecated
    @Override
    public MxResult<Boolean> deleteFileFromDevice(int dataType) {
        return null;
    }

    @Deprecated
    @Override
    public MxResult<byte[]> readFileFromDevice(int dataType) {
        return null;
    }

    @Deprecated
    @Override
    public MxResult<byte[]> readFTM() {
        return null;
    }

    @Deprecated
    @Override
    public MxResult<byte[]> digest(int algorithm, int dataLength, byte[] dataBuffer) {
        return null;
    }

    @Deprecated
    @Override
    public MxResult<Boolean> genRSAKeyAir(int rsaKeyType) {
        return null;
    }

    @Override
    public MxResult<Boolean> genRSAKeyPair(int rsaKeyType) {
        return null;
    }

    @Deprecated
    @Override
    public MxResult<byte[]> outRSAKeyAir(int rsaKeyType) {
        return null;
    }

    @Override
    public MxResult<byte[]> outRSAKeyPair(int rsaKeyType) {
        return null;
    }

    @Override
    public MxResult<byte[]> outRSAPublicKey(int rsaKeyType) {
        return null;
    }

    @Deprecated
    @Override
    public MxResult<byte[]> signData(int privateIndex, int hashSize, byte[] digest) {
        return null;
    }

    @Deprecated
    @Override
    public MxResult<byte[]> mxGetDeviceInfo(MXDeviceInfo deviceInfoParams, MXDigitalid digitalIDParams) {
        return null;
    }

    @Deprecated
    public int mxGetDigitalID(MXDigitalid digitalIDParams, byte[] mxDigitalid) {
        return -1;
    }

    @Deprecated
    private String removeSurplus(String str) {
        return null;
    }

    @Deprecated
    public int tmfDigitalSignatureRSA2048withSHA256WithOpenSSL(byte bAlgType,
                                                               byte[] inputData,
                                                               int inputDataLen,
                                                               byte[] OutputSignedddata,
                                                               int[] OutputSigneddatalen) {

        return -1;
    }

    @Deprecated
    private int zzDigest(byte[] iOutHash, int nHashLength, byte[] pbyInputData, int iInputDataLength, int type) {
        return -1;
    }

    @Deprecated
    @Override
    public MxResult<byte[]> mxCaptureCompressEncryptAndSign(Context context, CaptureRequest captureRequest, CaptureDetail captureDetails, MXDigitalid mxDigitalid) {
        return null;
    }

    @Deprecated
    private MxResult<byte[]> captureCompressEncryptAndSign(Context context, CaptureRequest captureRequest,
                                                           CaptureDetail captureDetails, MXDigitalid digitalIDParams) {
        return null;
    }

    //---------------------------------------------------------------------
    //--    特征拓展，提取指纹特征同时生成摘要值
    //---------------------------------------------------------------------
    @Override
    @Deprecated
    public int tmfGenerateDigestForJni(byte algorithmType, byte[] data, int dataLen, byte[] digest, int[] digestLen) {
        return -1;
    }

    @Override
    public MxResult<Boolean> enterUpgrade(int upgradeType, byte[] firmwareDataHead) {
        return null;
    }

    @Override
    public int upgradeOpen(String path) {
        return 0;
    }

    @Override
    public MxResult<Boolean> upgrade(byte[] data, DownloadProgressCallback progressCallback) {
        return null;
    }
}
