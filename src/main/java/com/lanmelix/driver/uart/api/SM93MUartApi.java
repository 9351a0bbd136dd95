package com.lanmelix.driver.uart.api;

import android.content.Context;
import android.util.Log;

import com.lanmelix.alg.handshake.AlgHandshake;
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
import com.lanmelix.driver.uart.connector.MxUartConnector;
import com.lanmelix.driver.uart.protocol.MxUartProtocolImpl;
import com.lanmelix.encryption.HashUtils;
import com.lanmelix.utils.CertParseUnit;
import com.lanmelix.utils.ImageProcess;
import com.neutral.fingerprint.ISOANSI;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.zz.jni.LFDResidualApi;

public class SM93MUartApi implements FingerApi, MxAlgHandshakeClient {

    private static final String TAG = SM93MUartApi.class.getName();
    private final MxUartProtocolImpl mMxUartProtocol;
    private String mComPath = "/dev/ttyHSL2";
    private int mBaudRate = 57600;
    private long mPort = -1;
    private int mFeatureType = 0;
    public static final int MAX_DATA_LEN = 2048;
    private static final int CIPER_CAPCITY = 5120;
    private final ImageProcess mMXImageProcess;

    public SM93MUartApi(MxUartProtocolImpl impl) {
        mMxUartProtocol = impl;
        mPort = impl.getPort();
        mMXImageProcess = new ImageProcess();
    }

    public String getComPath() {
        return mComPath;
    }

    public void setComPath(String comPath) {
        this.mComPath = comPath;
    }

    public int getBaudRate() {
        return mBaudRate;
    }

    public void setBaudRate(int baudRate) {
        this.mBaudRate = baudRate;
    }

    public void setComPathBaudRate(String comPath, int baudRate) {
        this.mComPath = comPath;
        this.mBaudRate = baudRate;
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
        MxResult<Integer> resultFeatureType = mMxUartProtocol.getFeatureType();
        if (!resultFeatureType.isSuccess()) return resultFeatureType.getCode();
        mFeatureType = resultFeatureType.getData();
        MxResult<int[]> wh = mMxUartProtocol.getImageWidthHeight();
        if (!wh.isSuccess()) return wh.getCode();
        mMxUartProtocol.setImageWidth(wh.getData()[0]);
        mMxUartProtocol.setImageHeight(wh.getData()[1]);
        MxResult<Boolean> genRSAKeyAirResult = genRSAKeyAir(3);
        if (!genRSAKeyAirResult.isSuccess()) return genRSAKeyAirResult.getCode();
        return 0;
    }

    @Override
    public int closeDevice() {
        if (mPort > 0) {
            MxUartConnector.clear(mPort);
            int code = MxUartConnector.close(mPort);
            if (code < 0) return code;
        }
        mPort = -1;
        return 0;
    }

    @Override
    public MxResult<Boolean> setDeviceBaudRate(int baudRate) {
        return mMxUartProtocol.setDeviceBaudRate(baudRate);
    }

    @Override
    public MxResult<?> algHandshakeFree() {
        int code = AlgHandshake.AlgHandshakeFree();
        if (code == AlgHandshake.Error_AlgHandshakeSuccess.Code){
            return MxResult.CreateSuccess();
        } else return MxResult.CreateFail(code, "");
    }

    @Override
    public MxResult<?> authLFDResidualAlg(Context context) {
        int re = LFDResidualApi.authAlg(context);
        if (re == 0) return MxResult.CreateSuccess();
        else return MxResult.CreateFail(re,"Algorithm error, please find the algorithm error table");
    }

    @Override
    public MxResult<?> freeLFDResidualAlg() {
        int re = LFDResidualApi.free();
        if (re == 0) return MxResult.CreateSuccess();
        else return MxResult.CreateFail(re,"Algorithm error, please find the algorithm error table");
    }

    @Override
    public MxResult<?> algHandshakeInit() {
        int code = AlgHandshake.AlgHandshakeInit(this);
        if (code == AlgHandshake.Error_AlgHandshakeSuccess.Code){
            return MxResult.CreateSuccess();
        } else return MxResult.CreateFail(code, "");
    }

    public int AlgHandshake(byte[] DataInput, int DataInputLen, byte[] DataOutput, int DataOutputLen) {
        final MxResult<byte[]> result = mMxUartProtocol.algHandshake(DataInput, DataInputLen, DataOutputLen);
        Log.d(TAG, "AlgHandshake: response:" + result);
        if (result.isSuccess()) {
            System.arraycopy(result.getData(), 0, DataOutput, 0, result.getData().length);
            return result.getData().length;
        }
        return result.getCode();
    }

    public int AlgHandshakeForTMF20(byte[] bInputData) {
        return 0;
    }

    public int AlgHandshakeForSM861(byte[] bOutData, byte[] bOutLength) {
        return 0;
    }

    public int AlgHandshakeForSM861Ex(byte[] DeviceRandData, byte[] RamdomB) {
        return 0;
    }

    public int AlgHandshakeForSM861V3(byte[] DeviceRandData, byte[] RamdomB) {
        return 0;
    }

    @Override
    public String getSDKVersion() {
        return "2.1.5";
    }

    @Override
    public String getLFDAlgVersion() {
        if (!LFDResidualApi.isInited() && LFDResidualApi.init() != 0) return null;
        return LFDResidualApi.getLFDAlgVersion();
    }

    @Override
    public String getRFDAlgVersion() {
        if (!LFDResidualApi.isInited() && LFDResidualApi.init() != 0) return null;
        return LFDResidualApi.getRFDAlgVersion();
    }

    @Override
    public MxResult<String> getDeviceInfo() {
        return mMxUartProtocol.getDeviceInfo();
    }

    @Override
    public MxResult<String[]> getDeviceFactoryInfo() {
        return mMxUartProtocol.getDeviceFactoryInfo();
    }

    @Override
    public MxResult<String> getDeviceInternalVersion() {
        return mMxUartProtocol.getDeviceInternalVersion();
    }

    @Override
    public MxResult<String> getDeviceSerialNumber() {
        return mMxUartProtocol.getDeviceSerialNumber();
    }

    @Override
    public MxResult<Boolean> setDeviceSerialNumber(String serialNumber) {
        return mMxUartProtocol.setDeviceSerialNumber(serialNumber);
    }

    @Override
    public MxResult<String> getStoreMaxNumber() {
        return mMxUartProtocol.getStoreMaxNumber();
    }

    @Override
    public MxResult<int[]> getStoreMaxNumber(Integer flag) {
        return mMxUartProtocol.getStoreMaxNumber(flag);
    }

    @Override
    public MxResult<Boolean> lamp(int number, int control) {
        return mMxUartProtocol.lamp(number, control);
    }

    @Override
    public MxResult<MxImage> getFinalImage() {
        return mMxUartProtocol.getFinalImage();
    }

    @Override
    public MxResult<MxImage> getVideoImage() {
        MxResult<MxImage> getFinalImageResult = mMxUartProtocol.getFinalImage();
        if(getFinalImageResult.isSuccess()) {
            int area = ISOANSI.zzCalcFingerArea(getFinalImageResult.getData().data, getFinalImageResult.getData().width, getFinalImageResult.getData().height);
            if (area < 0) return MxResult.CreateFail(area, "Algorithm error, please find the algorithm error table");
            getFinalImageResult.getData().tag = area;
        }
        return getFinalImageResult;
    }

    @Override
    public MxResult<MxImage> getVideoImage(CaptureConfig config) {
        StringBuilder message = new StringBuilder();
        long start = System.currentTimeMillis();
        MxResult<MxImage> getFinalImageResult = mMxUartProtocol.getFinalImage();
        if (!getFinalImageResult.isSuccess()) return getFinalImageResult;
        long imageTime = System.currentTimeMillis();
        message.append("Image Time : ").append(imageTime - start).append("ms");
        int area = ISOANSI.zzCalcFingerArea(getFinalImageResult.getData().data, getFinalImageResult.getData().width, getFinalImageResult.getData().height);
        if (area < 0) {
            return MxResult.CreateFail(area, "Algorithm error, please find the algorithm error table");
        }
        if (area < config.getAreaScore()) {
            return MxResult.Create(MxErrorCode.AREA_EXCEPTION.getCode(), MxErrorCode.AREA_EXCEPTION.getMessage(), getFinalImageResult.getSw1(), getFinalImageResult.getData());
        }
        getFinalImageResult.getData().tag = area;
        long areaTime = System.currentTimeMillis();
        message.append("\nArea Time : ").append(areaTime - imageTime).append("ms");
        //面积合格的图
        MxImage areaOKImage = getFinalImageResult.getData();
        long nfiqTime = areaTime;
        // 0表示不取质量分
        if (config.getNfiqLevel() > 0 && config.getNfiqLevel() <= 5) {
            LogUtils.d(TAG, "Nfiq : width: %d , height: %d , NfiqLeve: %d", areaOKImage.width, areaOKImage.height, config.getNfiqLevel());
            int score = ISOANSI.zzGetQualityNFIQScore(areaOKImage.data, areaOKImage.width, areaOKImage.height);
            if (score < 0) {
                return MxResult.CreateFail(score, "Algorithm error, please find the algorithm error table");
            }
            LogUtils.d(TAG, "nfiq : %d nfiqNeed : %d", score, config.getNfiqLevel());
            if (score > config.getNfiqLevel()) {
                return MxResult.Create(MxErrorCode.NFIQ_EXCEPTION.getCode(), MxErrorCode.NFIQ_EXCEPTION.getMessage(), getFinalImageResult.getSw1(), getFinalImageResult.getData());
            }
            nfiqTime = System.currentTimeMillis();
            message.append("\nNFIQ Time : ").append(nfiqTime - areaTime).append("ms");
        }
        long latentTime = nfiqTime;
        // 潜指纹
        if (config.getLatentLevel() != 0) {
            LogUtils.d(TAG, "Latent start LatentLevel : %d", config.getLatentLevel());
            if (!LFDResidualApi.isInited()) {
                // 加载潜指纹算法
                int init = LFDResidualApi.init();
                if (init != 0) {
                    LogUtils.d(TAG, "Latent error : LatentApi.init() : %d", init);
                    return MxResult.Create(MxErrorCode.LATENT_INITIALIZATION_EXCEPTION.getCode(), MxErrorCode.LATENT_INITIALIZATION_EXCEPTION.getMessage(), init, getFinalImageResult.getData());
                }
            }
            int[] resultLatent = new int[1];
            LogUtils.d(TAG, "Latent fingerResidualWithLevel : width: %d , height: %d , LatentLeve: %d"
                    , areaOKImage.width, areaOKImage.height, config.getLatentLevel());
            int code = LFDResidualApi.fingerResidualWithLevel(
                    areaOKImage.data, areaOKImage.width, areaOKImage.height, config.getLatentLevel(), resultLatent);
            if (code != 0) {
                LogUtils.d(TAG, "Latent error : %d", code);
                return MxResult.Create(MxErrorCode.LATENT_INITIALIZATION_EXCEPTION.getCode(), MxErrorCode.LATENT_INITIALIZATION_EXCEPTION.getMessage(), getFinalImageResult.getSw1(), getFinalImageResult.getData());
            }
            LogUtils.d(TAG, "Latent result : %d", resultLatent[0]);
            if (resultLatent[0] != 0) {
                return MxResult.Create(MxErrorCode.LATENT_EXCEPTION.getCode(), MxErrorCode.LATENT_EXCEPTION.getMessage(), resultLatent[0], getFinalImageResult.getData());
            }
            latentTime = System.currentTimeMillis();
            message.append("\nLatent Time : ").append(latentTime - nfiqTime).append("ms");
        }
        long lfdTime = latentTime;
        // 活指纹
        if (config.getLfdLevel() != 0) {
            LogUtils.d(TAG, "LFD start LfdLevel : %d", config.getLfdLevel());
            if (!LFDResidualApi.isInited()) {
                int init = LFDResidualApi.init();
                if (init != 0) {
                    LogUtils.d(TAG, "LFD error : LFDApi.init() : %d", init);
                    return MxResult.Create(MxErrorCode.LFD_INITIALIZATION_EXCEPTION.getCode(), MxErrorCode.LFD_INITIALIZATION_EXCEPTION.getMessage(), init, getFinalImageResult.getData());
                }
            }
            int[] resultLfd = new int[1];
            LogUtils.d(TAG, "LFD fingerLiveWithLevel : width: %d , height: %d , LfdLeve: %d"
                    , getFinalImageResult.getData().width, getFinalImageResult.getData().height, config.getLfdLevel());
            int code = LFDResidualApi.fingerLiveWithLevel(
                    getFinalImageResult.getData().data,
                    getFinalImageResult.getData().width,
                    getFinalImageResult.getData().height,
                    config.getLfdLevel(),
                    resultLfd);
            if (code != 0) {
                LogUtils.d(TAG, "LFD error : %d", code);
                return MxResult.Create(MxErrorCode.LFD_INITIALIZATION_EXCEPTION.getCode(), MxErrorCode.LFD_INITIALIZATION_EXCEPTION.getMessage(), getFinalImageResult.getSw1(), getFinalImageResult.getData());
            }
            LogUtils.d(TAG, "LFD result : %d", resultLfd[0]);
            if (resultLfd[0] != 0) {
                return MxResult.Create(MxErrorCode.LFD_EXCEPTION.getCode(), MxErrorCode.LFD_EXCEPTION.getMessage(), resultLfd[0], getFinalImageResult.getData());
            }
            lfdTime = System.currentTimeMillis();
            message.append("\nLFD Time : ").append(lfdTime - latentTime).append("ms");
        }
        return MxResult.CreateSuccess(getFinalImageResult, message.toString());
    }

    @Override
    public MxResult<MxImage> getImage() {
        return getImage(DEFAULT_CONFIG);
    }

    private static final CaptureConfig DEFAULT_CONFIG = CaptureConfig.newInstance();

    @Override
    public MxResult<MxImage> getImage(CaptureConfig config) {
        if (config.getAESStatus() == CaptureConfig.AES_DEVICE) {
            MxResult<Boolean> setAESKeyResult = mMxUartProtocol.setAESKey(config.getAESConfig().getKey().getBytes());
            if (!setAESKeyResult.isSuccess()) return MxResult.CreateFail(setAESKeyResult);
        }
        mMxUartProtocol.setAESStatus(config.getAESStatus() == CaptureConfig.AES_DEVICE);
        long timeoutTimestamp;
        if (config.getTimeout() == CaptureConfig.TIMEOUT_FOREVER) timeoutTimestamp = Long.MAX_VALUE;
        else if (config.getTimeout() == CaptureConfig.TIMEOUT_TRY_ONCE) timeoutTimestamp = 0;
        else timeoutTimestamp = System.currentTimeMillis() + config.getTimeout();
        long start = System.currentTimeMillis();
        try {
            lamp(0, 1);
            MxImage areaOKImage = new MxImage(mMxUartProtocol.getImageWidth(), mMxUartProtocol.getImageHeight(), 0, null);
            for (;;) {
                MxResult<Boolean> detectFingerResult = mMxUartProtocol.detectFinger();
                if (!detectFingerResult.isSuccess() && detectFingerResult.getSw1() == 1
                        ||
                        detectFingerResult.isSuccess() && !detectFingerResult.getData()) {
                    //未检测到手指
                    LogUtils.d(TAG, "getImage no finger");
                    if (System.currentTimeMillis() > timeoutTimestamp) {
                        return MxResult.CreateFail(MxErrorCode.ACQUISITION_TIMEOUT);
                    }
                    start = System.currentTimeMillis();
                } else {
                    //检测到手指
                    if (detectFingerResult.isSuccess()) {
                        //采集图像
                        MxResult<Integer> capturePagesResult = mMxUartProtocol.captureImages();
                        if (capturePagesResult.isSuccess()) {
                            //面积符合要求
                            if (capturePagesResult.getData() >= config.getAreaScore()) {
                                areaOKImage.tag = capturePagesResult.getData();
                                areaOKImage.time = System.currentTimeMillis() - start;
                                return MxResult.CreateSuccess(areaOKImage);
                            }
                            if (System.currentTimeMillis() > timeoutTimestamp) {
                                return MxResult.CreateFail(MxErrorCode.ACQUISITION_TIMEOUT);
                            }
                        } else {
                            //获取图像错误
                            return MxResult.CreateFail(capturePagesResult);
                        }
                    } else {
                        //检测错误
                        return MxResult.CreateFail(detectFingerResult);
                    }
                }
            }
        } finally {
            lamp(0, 0);
            mMxUartProtocol.setAESStatus(false);
        }
    }

    @Override
    public MxResult<Boolean> enroll(int finger, int userID, boolean isCover) {
        return enroll(finger, userID, isCover, DEFAULT_CONFIG);
    }

    @Override
    public MxResult<Boolean> enroll(int finger, int userID, boolean isCover, CaptureConfig config) {
        if (config.getAESStatus() == CaptureConfig.AES_DEVICE) {
            MxResult<Boolean> setAESKeyResult = mMxUartProtocol.setAESKey(config.getAESConfig().getKey().getBytes());
            if (!setAESKeyResult.isSuccess()) return MxResult.CreateFail(setAESKeyResult);
        }
        mMxUartProtocol.setAESStatus(config.getAESStatus() == CaptureConfig.AES_DEVICE);
        MxResult<Boolean> booleanMxResult = mMxUartProtocol.fingerEnroll(finger, userID, isCover);
        mMxUartProtocol.setAESStatus(false);
        return booleanMxResult;
    }

    @Override
    public MxResult<Boolean> verify(int finger, int userID) {
        MxResult<Boolean> fingerEnrollResult = mMxUartProtocol.fingerEnroll(0, 1, false);
        if (fingerEnrollResult.isSuccess()) {
            fingerEnrollResult = mMxUartProtocol.match(finger, userID, 0, 1);
        }
        return fingerEnrollResult;
    }

    @Override
    public MxResult<Integer> search(int startID, int pageNum) {
        MxResult<Boolean> fingerEnrollResult = mMxUartProtocol.fingerEnroll(0, 1, false);
        if (fingerEnrollResult.isSuccess()) {
            return mMxUartProtocol.fingerSearch(1, startID, pageNum);
        } else {
            return MxResult.CreateFail(fingerEnrollResult.getSw1(), fingerEnrollResult.getCode(), fingerEnrollResult.getMsg());
        }
    }

    @Override
    public MxResult<Boolean> detectFinger() {
        return mMxUartProtocol.detectFinger();
    }

    @Override
    public MxResult<Integer> captureImages() {
        return mMxUartProtocol.captureImages();
    }

    @Override
    public MxResult<MxImage> uploadImage() {
        return mMxUartProtocol.uploadImage();
    }

    @Override
    public MxResult<Integer> getFeatureType() {
        MxResult<Integer> result = mMxUartProtocol.getFeatureType();
        if (result.isSuccess()) {
            mFeatureType = result.getData();
        }
        return result;
    }

    @Override
    public MxResult<Boolean> setFeatureType(int type) {
        MxResult<Boolean> result = mMxUartProtocol.setFeatureType(type);
        if (result.isSuccess()) {
            mFeatureType = type;
        }
        return result;
    }

    @Override
    public MxResult<Boolean> fingerEnroll(int fin, int uid, boolean isCover) {
        return mMxUartProtocol.fingerEnroll(fin, uid, isCover);
    }

    @Override
    public MxResult<Boolean> match(int finger1, int userID1, int finger2, int userID2) {
        return mMxUartProtocol.match(finger1, userID1, finger2, userID2);
    }

    @Override
    public MxResult<Integer> fingerSearch(int finger, int startID, int num) {
        return mMxUartProtocol.fingerSearch(finger, startID, num);
    }

    @Override
    public MxResult<Boolean> fingerDelete(int startID, int num) {
        return mMxUartProtocol.fingerDelete(startID, num);
    }

    @Override
    public MxResult<Boolean> fingerErase() {
        return mMxUartProtocol.fingerErase();
    }

    @Override
    public MxResult<byte[]> uploadFeature(int fin, int uid, int payLoadType) {
        return uploadFeature(fin, uid, payLoadType, DEFAULT_CONFIG);
    }

    @Override
    public MxResult<byte[]> uploadFeature(int fin, int uid, int payLoadType, CaptureConfig config) {
        if (mFeatureType != payLoadType) {
            return MxResult.Create(MxErrorCode.MOD_TEMPLATE_FORMAT_ERROR);
        }
        if (config.getAESStatus() == CaptureConfig.AES_DEVICE) {
            MxResult<Boolean> setAESKeyResult = mMxUartProtocol.setAESKey(config.getAESConfig().getKey().getBytes());
            if (!setAESKeyResult.isSuccess()) return MxResult.CreateFail(setAESKeyResult);
        }
        mMxUartProtocol.setAESStatus(config.getAESStatus() == CaptureConfig.AES_DEVICE);
        MxResult<byte[]> uploadResult = mMxUartProtocol.uploadFeature(fin, uid);
        mMxUartProtocol.setAESStatus(false);
        return uploadResult;
    }

    @Override
    public MxResult<Boolean> downloadFeature(int fin, int uid, int payLoadType, byte[] data) {
        return downloadFeature(fin, uid, payLoadType, data, DEFAULT_CONFIG);
    }

    @Override
    public MxResult<Boolean> downloadFeature(int fin, int uid, int payLoadType, byte[] data, CaptureConfig config) {
        if (mFeatureType != payLoadType) {
            return MxResult.Create(MxErrorCode.MOD_TEMPLATE_FORMAT_ERROR);
        }
        if (config.getAESStatus() == CaptureConfig.AES_DEVICE) {
            MxResult<Boolean> setAESKeyResult = mMxUartProtocol.setAESKey(config.getAESConfig().getKey().getBytes());
            if (!setAESKeyResult.isSuccess()) return MxResult.CreateFail(setAESKeyResult);
        }
        mMxUartProtocol.setAESStatus(config.getAESStatus() == CaptureConfig.AES_DEVICE);
        MxResult<Boolean> booleanMxResult = mMxUartProtocol.downloadFeature(fin, uid, data);
        mMxUartProtocol.setAESStatus(false);
        return booleanMxResult;
    }

    @Override
    public MxResult<MxImage> getFinalImageAutomatically(int timeout) {
        return mMxUartProtocol.getFinalImageAutomatically(timeout);
    }

    @Override
    public MxResult<Boolean> writeFileToDevice(int position, int length, byte[] file) {
        if (position < 0 || position > 8) {
            return MxResult.CreateFail(MxErrorCode.PARAMETER_ERROR);
        }
        return mMxUartProtocol.importCertificate(position, length, file);
    }

    @Override
    public MxResult<Boolean> deleteFileFromDevice(int position) {
        if (position < 0 || position > 8) {
            return MxResult.CreateFail(MxErrorCode.PARAMETER_ERROR);
        }
        return mMxUartProtocol.importCertificate(position, 0, null);
    }

    @Override
    public MxResult<byte[]> readFileFromDevice(int position) {
        return mMxUartProtocol.exportCertificate(position);
    }

    @Override
    public MxResult<byte[]> readFTM() {
        return readFileFromDevice(9);
    }

    @Override
    public MxResult<byte[]> digest(int algorithmType, int dataLength, byte[] data) {
        return mMxUartProtocol.digest(algorithmType, dataLength, data);
    }

    @Override
    public MxResult<Boolean> genRSAKeyAir(int keyNum) {
        return mMxUartProtocol.genRSAKeyAir(keyNum);
    }

    @Override
    public MxResult<Boolean> genRSAKeyPair(int keyNum) {
        return genRSAKeyAir(keyNum);
    }

    @Override
    public MxResult<byte[]> outRSAKeyAir(int keyNum) {
        return mMxUartProtocol.outRSAKeyAir(keyNum);
    }

    @Override
    public MxResult<byte[]> outRSAKeyPair(int keyNum) {
        return outRSAKeyAir(keyNum);
    }

    @Override
    public MxResult<byte[]> outRSAPublicKey(int keyNum) {
        return null;
    }

    @Override
    public MxResult<byte[]> signData(int keyNum, int dataLength, byte[] data) {
        return mMxUartProtocol.signData(keyNum, dataLength, data);
    }

    @Override
    public MxResult<byte[]> mxGetDeviceInfo(MXDeviceInfo deviceInfoParams, MXDigitalid digitalIDParams) {
        MxResult<String> deviceIDResult = mMxUartProtocol.getDevUUID();
        if (!deviceIDResult.isSuccess()) {
            return MxResult.CreateFail(deviceIDResult);
        }
        MxResult<String> serialNumberResult = mMxUartProtocol.getDeviceSerialNumber();
        if (!serialNumberResult.isSuccess()) {
            return MxResult.CreateFail(serialNumberResult);
        }
        byte[] mxDigitalid = new byte[CIPER_CAPCITY];
        int lRV = mxGetDigitalID(digitalIDParams, mxDigitalid);
        if (lRV != 0) {
            return MxResult.CreateFail(lRV, "get digital id fail");
        }
        String strDeviceInfoData = String.format("{" +
                        "\"specVersion\": [\"%s\"]," +
                        "\"digitalId\": \"%s\"," +
                        "\"serialNo\": \"%s\"," +
                        "\"deviceCode\": \"%s\"," +
                        "\"deviceId\": \"%s\"," +
                        "\"env\": \"%s\"," +
                        "\"purpose\": \"%s\"," +
                        "\"serviceVersion\": \"%s\"," +
                        "\"deviceStatus\": \"%s\"," +
                        "\"firmware\": \"%s\"," +
                        "\"certification\": \"%s\"," +
                        "\"deviceSubId\": [\"%s\"]," +
                        "\"callbackId\": \"%s\"" +
                        "}",
                deviceInfoParams.getSpecVersion(), removeSurplus(new String(mxDigitalid)),
                removeSurplus(serialNumberResult.getData()), removeSurplus(serialNumberResult.getData()), removeSurplus(serialNumberResult.getData()),
                deviceInfoParams.getEnvironment(), deviceInfoParams.getPurpose(), deviceInfoParams.getMdsVersion(),
                deviceInfoParams.getServiceStatus(), deviceInfoParams.getFwVersion(),
                deviceInfoParams.getCertificationLevel(), deviceInfoParams.getDeviceSubId(), deviceInfoParams.getRequestType());
        byte[] enCodedPayLoad = new byte[CIPER_CAPCITY];
        lRV = mMXImageProcess.B64UrlEncode(strDeviceInfoData.getBytes(StandardCharsets.UTF_8), strDeviceInfoData.getBytes(StandardCharsets.UTF_8).length, enCodedPayLoad, CIPER_CAPCITY);
        if (lRV <= 0) {
            return MxResult.CreateFail(lRV, "base 64 url encode fail");
        }
        String strInSignString = String.format("%s.%s", deviceInfoParams.getDeviceInfoHeader(), new String(enCodedPayLoad));
        byte[] signData = new byte[CIPER_CAPCITY];
        int[] OutputSigneddatalen = new int[1];
        lRV = tmfDigitalSignatureRSA2048withSHA256WithOpenSSL((byte) 1, removeSurplus(strInSignString).getBytes(StandardCharsets.UTF_8), removeSurplus(strInSignString).length(), signData, OutputSigneddatalen);
        if (lRV != 0) {
            return MxResult.CreateFail(lRV, "digital signature RSA2048 with SHA256 With OpenSSL fail");
        }
        byte[] enCodedSignature = new byte[CIPER_CAPCITY];
        lRV = mMXImageProcess.B64UrlEncode(signData, OutputSigneddatalen[0], enCodedSignature, CIPER_CAPCITY);
        if (lRV <= 0) {
            return MxResult.CreateFail(lRV, "base 64 url encode fail");
        }
        String strEnCodedSignature = new String(enCodedSignature).replace("+", "-").replace("/", "_");
        String finalDeviceInfoData = String.format("%s.%s.%s", removeSurplus(deviceInfoParams.getDeviceInfoHeader()), removeSurplus(new String(enCodedPayLoad)), removeSurplus(strEnCodedSignature));
        byte[] deviceInfoBytes = finalDeviceInfoData.getBytes(StandardCharsets.UTF_8);
        return MxResult.CreateSuccess(deviceInfoBytes);
    }


    public int mxGetDigitalID(MXDigitalid digitalIDParams, byte[] mxDigitalid) {
        MxResult<String> serialNumberResult = mMxUartProtocol.getDeviceSerialNumber();
        if (!serialNumberResult.isSuccess()) {
            return serialNumberResult.getCode();
        }
        MxResult<String[]> manufacturerInfoResult = mMxUartProtocol.getManufacturerInfo();
        if (!manufacturerInfoResult.isSuccess()) {
            return manufacturerInfoResult.getCode();
        }
        LogUtils.d(TAG, "model: [%s]  make: [%s]", manufacturerInfoResult.getData()[1], manufacturerInfoResult.getData()[0]);
        String payLoad = "{\"dateTime\": " + "\"" + digitalIDParams.getTimeStamp() + "\"" +
                "," + "\"deviceSubType\": " + "\"" + digitalIDParams.getDeviceSubType() + "\"" +
                "," + "\"model\": " + "\"" + manufacturerInfoResult.getData()[1] + "\"" +
                "," + "\"type\": " + "\"" + digitalIDParams.getType() + "\"" +
                "," + "\"make\": " + "\"" + manufacturerInfoResult.getData()[0] + "\"" +
                "," + "\"serialNo\": " + "\"" + serialNumberResult.getData() + "\"" +
                "," + "\"deviceProvider\": " + "\"" + digitalIDParams.getDeviceProvider() + "\"" +
                "," + "\"deviceProviderId\": " + "\"" + digitalIDParams.getDeviceProviderID() + "\"" +
                "}";
        byte[] enCodedPayLoadBe64 = new byte[CIPER_CAPCITY];
        int lRV = mMXImageProcess.B64UrlEncode(payLoad.getBytes(StandardCharsets.UTF_8),
                payLoad.getBytes(StandardCharsets.UTF_8).length, enCodedPayLoadBe64, CIPER_CAPCITY);
        if (lRV <= 0) {
            return -1;
        }
        String inSignString = String.format("%s.%s", digitalIDParams.getDigitalIDHeader(), new String(enCodedPayLoadBe64));
        byte[] signData = new byte[CIPER_CAPCITY];
        int[] OutputSigneddatalen = new int[1];
        lRV = tmfDigitalSignatureRSA2048withSHA256WithOpenSSL((byte) 0, removeSurplus(inSignString).getBytes(StandardCharsets.UTF_8), removeSurplus(inSignString).length(), signData, OutputSigneddatalen);
        if (lRV != 0) {
            return lRV;
        }
        byte[] enCodedSignature = new byte[CIPER_CAPCITY];
        lRV = mMXImageProcess.B64UrlEncode(signData, OutputSigneddatalen[0], enCodedSignature, CIPER_CAPCITY);
        if (lRV <= 0) {
            return -2;
        }
        String strEnCodedSignature = new String(enCodedSignature).replace("+", "-").replace("/", "_");
        String strDigitalId = String.format("%s.%s.%s", removeSurplus(digitalIDParams.getDigitalIDHeader()), removeSurplus(new String(enCodedPayLoadBe64)), removeSurplus(strEnCodedSignature));
        byte[] digitalIdBytes = strDigitalId.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(digitalIdBytes, 0, mxDigitalid, 0, digitalIdBytes.length);
        return 0;
    }

    private String removeSurplus(String obj) {
        String regEx = "([^\u0000]*)";
        Pattern p = Pattern.compile(regEx);
        Matcher m = p.matcher(obj);
        if(m.find(0)){
            return new String(m.group(1).getBytes(StandardCharsets.UTF_8));
        }
        return obj;
    }

    public int tmfDigitalSignatureRSA2048withSHA256WithOpenSSL(byte bAlgType, byte[] inputData, int inputDataLen, byte[] OutputSignedddata, int[] OutputSigneddatalen) {
        byte[] szDigest = new byte[256];
        int[] iDigestLen = new int[1];

        // 要签名的数据比2048大，先本地digest，再用设备加签 RSA2048 SHA256 PKCS#7
        if (inputDataLen > MAX_DATA_LEN) {
            MxResult<byte[]> digestResult = mMxUartProtocol.digest(bAlgType, MAX_DATA_LEN, inputData);
            if (!digestResult.isSuccess()) {
                return digestResult.getCode();
            }
            iDigestLen[0] = Math.min(digestResult.getData().length, 256);
            for (int i = 0; i < iDigestLen[0]; i++) {
                szDigest[i] = digestResult.getData()[i];
            }

            // 本地digest
            /** 摘要算法，SHA256*/
            final int ALG_SHA256 = 41;

            int nRet = zzDigest(szDigest, iDigestLen, inputData, inputDataLen, ALG_SHA256);
            if (nRet != 0) {
                return nRet;
            }
        }
        else {
            MxResult<byte[]> digestResult = mMxUartProtocol.digest(bAlgType, inputDataLen, inputData);
            if (!digestResult.isSuccess()) {
                return digestResult.getCode();
            }
            iDigestLen[0] = Math.min(digestResult.getData().length, 256);
            for (int i = 0; i < iDigestLen[0]; i++) {
                szDigest[i] = digestResult.getData()[i];
            }
        }

        byte[] OIDSHA_256 = new byte[]{
                0x30, 0x31, 0x30, 0x0D,
                0x06, 0x09, 0x60, (byte) 0x86,
                0x48, 0x01, 0x65, 0x03,
                0x04, 0x02, 0x01, 0x05,
                0x00, 0x04, 0x20};
        byte[] PreSignData = new byte[256];
        int iPreSignDatalen = 0;

        for (int i = 0; i < 19; i++) {
            PreSignData[i] = OIDSHA_256[i];
        }
        iPreSignDatalen += 19;

        for (int i = 0; i < iDigestLen[0]; i++) {
            PreSignData[19 + i] = szDigest[i];
        }
        iPreSignDatalen += iDigestLen[0];

        MxResult<byte[]> signResult = mMxUartProtocol.signData(bAlgType, iPreSignDatalen, PreSignData);
        if (signResult.isSuccess()) {
            OutputSigneddatalen[0] = signResult.getData().length;
            for (int i = 0; i < OutputSigneddatalen[0]; i++) {
                OutputSignedddata[i] = signResult.getData()[i];
            }
            return 0;
        }
        return signResult.getCode();
    }

    private int zzDigest(byte[] out, int[] oLength, byte[] src, int iLength, int type) {
        return HashUtils.digest(out, oLength, src, iLength, type);
    }

    private final String Split_ErrorCode = "\"errorCode\":";
    private final String Replace_ErrorInfo = "\"errorInfo\": \"";

    @Override
    public MxResult<byte[]> mxCaptureCompressEncryptAndSign(Context context, CaptureRequest captureRequest, CaptureDetail captureDetails, MXDigitalid digitalIDParams) {
        MxResult<byte[]> result = captureCompressEncryptAndSign(context, captureRequest, captureDetails, digitalIDParams);
        try {
            if (result.isSuccess()) {
                String trim = new String(result.getData()).trim();
                String[] split = trim.split(Split_ErrorCode);
                if (split.length == 3) {
                    trim = split[0] + Split_ErrorCode + split[1] + split[2];
                }
                //,\"errorInfo\": "
                if (trim.contains(Replace_ErrorInfo) && !trim.contains("," + Replace_ErrorInfo)) {
                    trim = trim.replace(Replace_ErrorInfo, "," + Replace_ErrorInfo);
                }
                JSONObject jsonObject = new JSONObject(trim);
                JSONArray biometrics = jsonObject.getJSONArray("biometrics");
                JSONObject biometricsJSONObject = biometrics.getJSONObject(0);
                JSONObject errorObject = biometricsJSONObject.getJSONObject("error");
                String errorCode = errorObject.getString("errorCode");
                String errorInfo = errorObject.getString("errorInfo");
                boolean update = false;
                //针对头带空格的情况
                if (errorCode.contains(" ")) {
                    errorObject.remove(errorInfo);
                    errorObject.put("errorCode", errorCode.replace(" ", ""));
                    update = true;
                }
                //针对抓取错误的情况
                if (errorCode.contains("502")) {
                    errorObject.remove(errorInfo);
                    errorObject.put("errorInfo", "Capture Failed");
                    update = true;
                }
                if (update) {
                    trim = jsonObject.toString();
                }
                byte[] fix = trim.getBytes(StandardCharsets.UTF_8);
                return MxResult.CreateSuccess(fix);
            } else {
                return MxResult.CreateFail(result);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return MxResult.CreateFail(result.getCode(), e.toString());
        }
    }

    private MxResult<byte[]> captureCompressEncryptAndSign(Context context, CaptureRequest captureRequest, CaptureDetail captureDetails, MXDigitalid digitalIDParams) {
        //x509  cert---  der -- base64 -- bytes
        byte[] mosipX509Data = new byte[CIPER_CAPCITY];
        //pubKey
        byte[] mosipX509Pub = new byte[CIPER_CAPCITY];
        int mosipX509DataLen = mMXImageProcess.B64Decode(captureRequest.getMosipEncryptCert().getBytes(StandardCharsets.UTF_8)
                , captureRequest.getMosipEncryptCert().length(), mosipX509Data);
        if (mosipX509DataLen <= 0) {
            return MxResult.CreateFail(MxErrorCode.BASE64_DECODE_FAILED);
        }
        int[] mosipX509PubLen = new int[1];
        int lRV = CertParseUnit.X509Certificate2RsaPublicKey(mosipX509Data, mosipX509Pub, mosipX509PubLen);
        if (lRV != 0) {
            return MxResult.CreateFail(lRV, "X509 Certificate to Rsa Public Key fail");
        }
        byte[] DigestContent = new byte[100];
        int[] DigestContentLen = new int[1];
        byte[] encoded = CertParseUnit.getEncoded(mosipX509Data, mosipX509DataLen);
        if (null == encoded) {
            return MxResult.CreateFail(MxErrorCode.X509_ENCODE_FAILED);
        }
        int generateDigestForJniResult = tmfGenerateDigestForJni((byte) 0, encoded, encoded.length, DigestContent, DigestContentLen);
        if (generateDigestForJniResult != 0) {
            return MxResult.CreateFail(generateDigestForJniResult, "X509 generate digest fail");
        }
        byte[] DigestContentB64 = new byte[100];
        int DigestContentB64Len = 0;
        lRV = mMXImageProcess.B64Encode(DigestContent, DigestContentLen[0], DigestContentB64, DigestContentB64.length);
        if (lRV <= 0) {
            return MxResult.CreateFail(lRV, "base 64 encode fail");
        }
        DigestContentB64Len = lRV;
        return mMxUartProtocol.captureCompressEncryptAndSign(captureRequest, captureDetails, digitalIDParams, mosipX509Pub, mosipX509PubLen[0], DigestContentB64, DigestContentB64Len);
    }

    @Override
    public int tmfGenerateDigestForJni(byte bAlgType, byte[] bDataBuf, int iDataLen, byte[] bDigestContent, int[] iDigestLen) {
        int nRet = 0;
        if (iDataLen > MAX_DATA_LEN) {
            MxResult<byte[]> digestResult = mMxUartProtocol.digest(bAlgType, MAX_DATA_LEN, bDataBuf);
            if (!digestResult.isSuccess()) {
                return digestResult.getCode();
            }
            iDigestLen[0] = digestResult.getData().length;
            for (int i = 0; i < iDigestLen[0]; i++) {
                bDigestContent[i] = digestResult.getData()[i];
            }
            nRet = zzDigest(bDigestContent, iDigestLen, bDataBuf, iDataLen, 41);
        } else {
            MxResult<byte[]> digestResult = mMxUartProtocol.digest(bAlgType, iDataLen, bDataBuf);
            if (!digestResult.isSuccess()) {
                return digestResult.getCode();
            }
            iDigestLen[0] = digestResult.getData().length;
            for (int i = 0; i < iDigestLen[0]; i++) {
                bDigestContent[i] = digestResult.getData()[i];
            }
        }
        return nRet;
    }

    @Override
    public MxResult<Boolean> enterUpgrade(int upgradeType, byte[] imageFileInfo) {
        return mMxUartProtocol.enterUpgrade(upgradeType, Arrays.copyOf(imageFileInfo, 256));
    }

    @Override
    public int upgradeOpen(String mode) {
        return 0;
    }

    @Override
    public MxResult<Boolean> upgrade(byte[] bin, DownloadProgressCallback cb) {
        int advanceInfoLen = 256;
        int blockLen = 8 * 1024;
        int realBinLen = bin.length - advanceInfoLen;
        int lastLen = realBinLen % blockLen;
        int packCnt;
        if (lastLen == 0) {
            packCnt = realBinLen / blockLen;
        } else packCnt = realBinLen / blockLen + 1;
        for (int packIndex = 0; packIndex < packCnt; packIndex++) {
            int len = 8 * 1024;
            if (lastLen != 0 && packIndex == packCnt - 1) {
                len = lastLen;
            }
            byte[] partFile = new byte[len];
            System.arraycopy(bin, packIndex * blockLen + advanceInfoLen, partFile, 0, len);
            MxResult<Boolean> result = mMxUartProtocol.upgrade(packIndex, partFile);
            if (!result.isSuccess()) return result;
            cb.onDownloadProgress(packIndex, packCnt);
        }
        return MxResult.CreateSuccess();
    }
}
