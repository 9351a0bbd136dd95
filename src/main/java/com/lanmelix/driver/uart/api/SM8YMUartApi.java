/*
 * Wraps a UART fingerprint module behind the FingerApi interface, mostly by delegating to the
 * shared MxUartProtocolImpl and adding host-side logic where the module alone is not enough.
 * openDevice must run first: it caches the feature type, stores the image size on the protocol
 * object and generates RSA key 3. Image capture polls detectFinger and captureImages until the
 * area score passes or a deadline is hit. Device-info and digital-ID tokens are built as
 * header.payload.signature strings, where the module computes the digests and signatures. The AES
 * key and AES flag are set on the protocol just around a single call and cleared again afterwards.
 */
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

public class SM8YMUartApi implements FingerApi, MxAlgHandshakeClient {

    private static final String TAG = SM8YMUartApi.class.getName();
    /**
     * Size in bytes of every scratch buffer used for Base64 output, signatures and the digital ID.
     */
    private static final int CIPER_CAPCITY = 5120;
    /**
     * Largest input the module digests in one command; longer inputs get a host-side follow-up in
     * the digest helpers.
     */
    public static final int MAX_DATA_LEN = 2048;
    private final MxUartProtocolImpl mMxUartProtocol;
    private final ImageProcess mMXImageProcess;
    private String mComPath = "/dev/ttyHSL2";
    private int mBaudRate = 115200;
    /**
     * Port handle taken from the protocol at construction; closeDevice resets it to -1 so that
     * later closes do nothing.
     */
    private long mPort = -1;
    /**
     * Cached feature type; uploadFeature and downloadFeature reject any featureType that differs
     * from it.
     */
    private int mFeatureType = 0;
    /**
     * One shared config instance that the no-config overloads of getImage, enroll, uploadFeature
     * and downloadFeature pass on.
     */
    private static final CaptureConfig DEFAULT_CONFIG = CaptureConfig.newInstance();

    /**
     * Captures the protocol's port at construction, so a port opened on the protocol later is not
     * seen here.
     */
    public SM8YMUartApi(MxUartProtocolImpl mxUartProtocol) {
        mMxUartProtocol = mxUartProtocol;
        mPort = mxUartProtocol.getPort();
        mMXImageProcess = new ImageProcess();
    }

    public String getComPath() {
        return mComPath;
    }

    public void setComPath(String comPath) {
        mComPath = comPath;
    }

    public int getBaudRate() {
        return mBaudRate;
    }

    public void setBaudRate(int baudRate) {
        mBaudRate = baudRate;
    }

    public void setComPathBaudRate(String comPath, int baudRate) {
        mComPath = comPath;
        mBaudRate = baudRate;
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
        MxResult<Integer> featureType = mMxUartProtocol.getFeatureType();
        if (featureType.isSuccess()) {
            mFeatureType = featureType.getData();
            MxResult<int[]> imageWH = mMxUartProtocol.getImageWidthHeight();
            if (imageWH.isSuccess()) {
                mMxUartProtocol.setImageWidth(imageWH.getData()[0]);
                mMxUartProtocol.setImageHeight(imageWH.getData()[1]);
                MxResult<Boolean> genRSAKeyAirResult = genRSAKeyAir(3);
                if (!genRSAKeyAirResult.isSuccess()) {
                    return genRSAKeyAirResult.getCode();
                }
            } else {
                return imageWH.getCode();
            }
        } else {
            return featureType.getCode();
        }
        return 0;
    }

    @Override
    public int closeDevice() {
        if (mPort > 0) {
            MxUartConnector.clear(mPort);
            int close = MxUartConnector.close(mPort);
            if (close < 0) return close;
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
        int free = AlgHandshake.AlgHandshakeFree();
        if (free == AlgHandshake.Error_AlgHandshakeSuccess.Code) {
            return MxResult.CreateSuccess();
        }
        return MxResult.CreateFail(free, "");
    }

    @Override
    public MxResult<?> authLFDResidualAlg(Context context) {
        int result = LFDResidualApi.authAlg(context);
        if (result == 0) {
            return MxResult.CreateSuccess();
        }
        return MxResult.CreateFail(result, "Algorithm error, please find the algorithm error table");
    }

    @Override
    public MxResult<?> freeLFDResidualAlg() {
        int result = LFDResidualApi.free();
        if (result == 0) {
            return MxResult.CreateSuccess();
        }
        return MxResult.CreateFail(result, "Algorithm error, please find the algorithm error table");
    }

    @Override
    public MxResult<?> algHandshakeInit() {
        // Registers this object as the handshake client, so the native side calls AlgHandshake
        // below to talk to the module.
        int init = AlgHandshake.AlgHandshakeInit(this);
        if (init == AlgHandshake.Error_AlgHandshakeSuccess.Code) {
            return MxResult.CreateSuccess();
        }
        return MxResult.CreateFail(init, "");
    }

    /**
     * Forwards one handshake exchange to the module and copies the reply into the start of
     * outData. Returns the reply length on success, or the protocol's error code on failure.
     * outLen is only passed on to the protocol as the expected length.
     */
    public int AlgHandshake(byte[] inData, int inLen, byte[] outData, int outLen) {

        MxResult<byte[]> response = mMxUartProtocol.algHandshake(inData, inLen, outLen);
        Log.d(TAG, "AlgHandshake: response:" + response);
        if (response.isSuccess()) {
            System.arraycopy(response.getData(), 0, outData, 0, response.getData().length);
            return response.getData().length;
        } else {
            return response.getCode();
        }
    }

    public int AlgHandshakeForTMF20(byte[] data) {
        return 0;
    }

    public int AlgHandshakeForSM861(byte[] data, byte[] result) {
        return 0;
    }

    public int AlgHandshakeForSM861Ex(byte[] data, byte[] result) {
        return 0;
    }

    public int AlgHandshakeForSM861V3(byte[] data, byte[] result) {
        return 0;
    }

    @Override
    public String getSDKVersion() {
        return "2.1.5";
    }

    @Override
    public String getLFDAlgVersion() {
        // Initialises the residual algorithm on first use and returns null if that init returns
        // non-zero. Otherwise it returns the library's version string.
        if (!LFDResidualApi.isInited()) {
            int init = LFDResidualApi.init();
            if (init != 0) return null;
        }
        return LFDResidualApi.getLFDAlgVersion();
    }

    @Override
    public String getRFDAlgVersion() {
        // Uses the same lazy initialisation as getLFDAlgVersion.
        if (!LFDResidualApi.isInited()) {
            int init = LFDResidualApi.init();
            if (init != 0) return null;
        }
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
    public MxResult<Boolean> lamp(int no, int control) {
        return null;
    }

    @Override
    public MxResult<MxImage> getFinalImage() {
        return mMxUartProtocol.getFinalImage();
    }

    @Override
    public MxResult<MxImage> getVideoImage() {
        MxResult<MxImage> result = mMxUartProtocol.getFinalImage();
        if (result.isSuccess()) {
            int area = ISOANSI.zzCalcFingerArea(result.getData().data, result.getData().width, result.getData().height);
            if (area < 0) {
                return MxResult.CreateFail(area, "Algorithm error, please find the algorithm error table");
            } else {
                result.getData().tag = area;
            }
        }
        return result;
    }

    @Override
    public MxResult<MxImage> getVideoImage(CaptureConfig config) {
        StringBuilder msg = new StringBuilder();
        long start = System.currentTimeMillis();
        MxResult<MxImage> getVideoImageResult = mMxUartProtocol.getFinalImage();
        if (!getVideoImageResult.isSuccess()) {
            return getVideoImageResult;
        }
        long imageTime = System.currentTimeMillis();
        msg.append("Image Time : ").append(imageTime - start).append("ms");
        int imageArea = ISOANSI.zzCalcFingerArea(getVideoImageResult.getData().data, getVideoImageResult.getData().width, getVideoImageResult.getData().height);
        if (imageArea < 0) {
            return MxResult.CreateFail(imageArea, "Algorithm error, please find the algorithm error table");
        } else if (imageArea < config.getAreaScore()) {
            return MxResult.Create(MxErrorCode.AREA_EXCEPTION.getCode(), MxErrorCode.AREA_EXCEPTION.getMessage(), getVideoImageResult.getSw1(), getVideoImageResult.getData());
        } else {
            getVideoImageResult.getData().tag = imageArea;
        }
        long calcFingerAreaTime = System.currentTimeMillis();
        msg.append("\nArea Time : ").append(calcFingerAreaTime - imageTime).append("ms");
        MxImage areaOKImage = getVideoImageResult.getData();
        long nfiqTime = calcFingerAreaTime;
        // NFIQ is checked only for levels 1 to 5, and a lower score is better. For example, a
        // level of 3 with a measured score of 4 returns NFIQ_EXCEPTION, while a score of 2 passes.
        if (config.getNfiqLevel() > 0 && config.getNfiqLevel() <= 5) {
            LogUtils.d(TAG, "Nfiq : width: %d , height: %d , NfiqLeve: %d", areaOKImage.width, areaOKImage.height, config.getNfiqLevel());
            int nfiq = ISOANSI.zzGetQualityNFIQScore(areaOKImage.data, areaOKImage.width, areaOKImage.height);
            if (nfiq < 0) {
                return MxResult.CreateFail(nfiq, "Algorithm error, please find the algorithm error table");
            }
            LogUtils.d(TAG, "nfiq : %d nfiqNeed : %d", nfiq, config.getNfiqLevel());
            if (nfiq > config.getNfiqLevel()) {
                return MxResult.Create(MxErrorCode.NFIQ_EXCEPTION.getCode(), MxErrorCode.NFIQ_EXCEPTION.getMessage(), getVideoImageResult.getSw1(), getVideoImageResult.getData());
            }
            nfiqTime = System.currentTimeMillis();
            // The three inserts at index 0 run in reverse, so the message begins with "NFIQ :
            // <score>" followed by a newline. An example is "NFIQ : 2\nImage Time : 120ms\nArea
            // Time : 5ms\nNFIQ Time : 30ms".
            msg.insert(0, "\n");
            msg.insert(0, nfiq);
            msg.insert(0, "NFIQ : ");
            msg.append("\nNFIQ Time : ").append(nfiqTime - calcFingerAreaTime).append("ms");
        }
        return MxResult.CreateSuccess(getVideoImageResult, msg.toString());
    }

    @Override
    public MxResult<MxImage> getImage() {
        return getImage(DEFAULT_CONFIG);
    }

    @Override
    public MxResult<MxImage> getImage(CaptureConfig config) {
        // In device AES mode the key is sent before anything else, and a failure there ends the
        // call before any capture begins.
        if (config.getAESStatus() == CaptureConfig.AES_DEVICE) {
            MxResult<Boolean> aesKeyResult = mMxUartProtocol.setAESKey(config.getAESConfig().getKey().getBytes());
            if (!aesKeyResult.isSuccess()) {
                return MxResult.CreateFail(aesKeyResult);
            }
        }
        mMxUartProtocol.setAESStatus(config.getAESStatus() == CaptureConfig.AES_DEVICE);
        long deadline;
        // TIMEOUT_TRY_ONCE sets the deadline to 0, so the first miss (no finger, or an area below
        // the score) returns ACQUISITION_TIMEOUT. TIMEOUT_FOREVER never expires. Any other value
        // is a relative timeout in milliseconds.
        if (config.getTimeout() == CaptureConfig.TIMEOUT_FOREVER) {
            deadline = Long.MAX_VALUE;
        } else if (config.getTimeout() == CaptureConfig.TIMEOUT_TRY_ONCE) {
            deadline = 0;
        } else {
            deadline = System.currentTimeMillis() + config.getTimeout();
        }

        long startTime = System.currentTimeMillis();

        try {
            // The returned image carries only width, height, tag and time; its data array is left
            // null. The width and height come from the values openDevice stored.
            MxImage areaOKImage = new MxImage(mMxUartProtocol.getImageWidth(), mMxUartProtocol.getImageHeight(), 0, null);
            while (true) {
                MxResult<Boolean> detectFinger = mMxUartProtocol.detectFinger();
                // Two results count as "no finger": a failed detect with sw1 0x01, or a successful
                // detect that reports false. Any other failed detect is returned right away with
                // its sw1, code and message.
                if ((!detectFinger.isSuccess() && detectFinger.getSw1() == 0x01) || (detectFinger.isSuccess() && !detectFinger.getData())) {
                    LogUtils.d(TAG, "getImage no finger");
                    if (System.currentTimeMillis() > deadline) {
                        return MxResult.CreateFail(MxErrorCode.ACQUISITION_TIMEOUT);
                    }
                    // The start time is reset on every empty poll, so the reported time runs from
                    // the last no-finger poll to the accepted capture.
                    startTime = System.currentTimeMillis();
                    continue;
                } else if (!detectFinger.isSuccess()) {
                    return MxResult.CreateFail(detectFinger.getSw1(), detectFinger.getCode(), detectFinger.getMsg());
                }
                MxResult<Integer> captureImages = mMxUartProtocol.captureImages();
                if (!captureImages.isSuccess()) {
                    return MxResult.CreateFail(captureImages.getSw1(), captureImages.getCode(), captureImages.getMsg());
                }
                // captureImages returns a number that is compared with the area score and then
                // stored in tag. Results below the score loop back to detection until the deadline
                // passes.
                if (captureImages.getData() >= config.getAreaScore()) {
                    areaOKImage.tag = captureImages.getData();
                    areaOKImage.time = System.currentTimeMillis() - startTime;
                    return MxResult.CreateSuccess(areaOKImage);
                } else if (System.currentTimeMillis() > deadline) {
                    return MxResult.CreateFail(MxErrorCode.ACQUISITION_TIMEOUT);
                }
            }
        } finally {
            // Runs on every return path, so the protocol never stays in AES mode after getImage.
            mMxUartProtocol.setAESStatus(false);
        }
    }

    @Override
    public MxResult<Boolean> enroll(int flag, int bufferId, boolean checkDuplicates) {
        return this.enroll(flag, bufferId, checkDuplicates, DEFAULT_CONFIG);
    }

    @Override
    public MxResult<Boolean> enroll(int flag, int bufferId, boolean checkDuplicates, CaptureConfig config) {
        if (config.getAESStatus() == CaptureConfig.AES_DEVICE) {
            MxResult<Boolean> aesKeyResult = mMxUartProtocol.setAESKey(config.getAESConfig().getKey().getBytes());
            if (!aesKeyResult.isSuccess()) {
                return MxResult.CreateFail(aesKeyResult);
            }
        }
        mMxUartProtocol.setAESStatus(config.getAESStatus() == CaptureConfig.AES_DEVICE);
        MxResult<Boolean> enroll = mMxUartProtocol.fingerEnroll(flag, bufferId, checkDuplicates);
        mMxUartProtocol.setAESStatus(false);
        return enroll;
    }

    @Override
    public MxResult<Boolean> verify(int flag, int bufferId) {
        // Enrolls the live finger into buffer 1 with flag 0 and duplicate checking off. It then
        // matches the caller's flag and bufferId against that buffer. Whatever was in buffer 1 is
        // replaced.
        MxResult<Boolean> result = mMxUartProtocol.fingerEnroll(0, 1, false);
        if (result.isSuccess()) {
            result = mMxUartProtocol.match(flag, bufferId, 0, 1);
        }
        return result;
    }

    @Override
    public MxResult<Integer> search(int startPage, int pageNum) {
        // Uses the same live enroll into buffer 1, then searches the stored pages for that buffer.
        // An enroll failure is passed on with its sw1, code and message.
        MxResult<Boolean> fingerEnroll = mMxUartProtocol.fingerEnroll(0, 1, false);
        if (fingerEnroll.isSuccess()) {
            return mMxUartProtocol.fingerSearch(1, startPage, pageNum);
        }
        return MxResult.CreateFail(fingerEnroll.getSw1(), fingerEnroll.getCode(), fingerEnroll.getMsg());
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
        // Updates the cached mFeatureType only when the read succeeds.
        MxResult<Integer> featureType = mMxUartProtocol.getFeatureType();
        if (featureType.isSuccess()) mFeatureType = featureType.getData();
        return featureType;
    }

    @Override
    public MxResult<Boolean> setFeatureType(int featureType) {
        // Caches the new type only after the module accepts it, so the cached value keeps matching
        // the device.
        MxResult<Boolean> featureTypeTemp = mMxUartProtocol.setFeatureType(featureType);
        if (featureTypeTemp.isSuccess()) mFeatureType = featureType;
        return featureTypeTemp;
    }

    @Override
    public MxResult<Boolean> fingerEnroll(int flag, int bufferId, boolean checkDuplicates) {
        return mMxUartProtocol.fingerEnroll(flag, bufferId, checkDuplicates);
    }

    @Override
    public MxResult<Boolean> match(int flagA, int bufferIdA, int flagB, int bufferIdB) {
        return mMxUartProtocol.match(flagA, bufferIdA, flagB, bufferIdB);
    }

    @Override
    public MxResult<Integer> fingerSearch(int bufferId, int startPage, int pageNum) {
        return mMxUartProtocol.fingerSearch(bufferId, startPage, pageNum);
    }

    @Override
    public MxResult<Boolean> fingerDelete(int flag, int bufferId) {
        return mMxUartProtocol.fingerDelete(flag, bufferId);
    }

    @Override
    public MxResult<Boolean> fingerErase() {
        return mMxUartProtocol.fingerErase();
    }

    @Override
    public MxResult<byte[]> uploadFeature(int flag, int bufferId, int featureType) {
        return uploadFeature(flag, bufferId, featureType, DEFAULT_CONFIG);
    }

    @Override
    public MxResult<byte[]> uploadFeature(int flag, int bufferId, int featureType, CaptureConfig config) {
        if (mFeatureType != featureType)
            return MxResult.Create(MxErrorCode.MOD_TEMPLATE_FORMAT_ERROR);
        if (config.getAESStatus() == CaptureConfig.AES_DEVICE) {
            MxResult<Boolean> aesKeyResult = mMxUartProtocol.setAESKey(config.getAESConfig().getKey().getBytes());
            if (!aesKeyResult.isSuccess()) {
                return MxResult.CreateFail(aesKeyResult);
            }
        }
        mMxUartProtocol.setAESStatus(config.getAESStatus() == CaptureConfig.AES_DEVICE);
        MxResult<byte[]> uploadFeature = mMxUartProtocol.uploadFeature(flag, bufferId);
        mMxUartProtocol.setAESStatus(false);
        return uploadFeature;
    }

    @Override
    public MxResult<Boolean> downloadFeature(int flag, int bufferId, int featureType, byte[] feature) {
        return downloadFeature(flag, bufferId, featureType, feature, DEFAULT_CONFIG);
    }

    @Override
    public MxResult<Boolean> downloadFeature(int flag, int bufferId, int featureType, byte[] feature, CaptureConfig config) {
        if (mFeatureType != featureType)
            return MxResult.Create(MxErrorCode.MOD_TEMPLATE_FORMAT_ERROR);
        if (config.getAESStatus() == CaptureConfig.AES_DEVICE) {
            MxResult<Boolean> aesKeyResult = mMxUartProtocol.setAESKey(config.getAESConfig().getKey().getBytes());
            if (!aesKeyResult.isSuccess()) {
                return MxResult.CreateFail(aesKeyResult);
            }
        }
        mMxUartProtocol.setAESStatus(config.getAESStatus() == CaptureConfig.AES_DEVICE);
        MxResult<Boolean> downloadFeature = mMxUartProtocol.downloadFeature(flag, bufferId, feature);
        mMxUartProtocol.setAESStatus(false);
        return downloadFeature;
    }

    @Override
    public MxResult<MxImage> getFinalImageAutomatically(int timeout) {
        return mMxUartProtocol.getFinalImageAutomatically(timeout);
    }

    @Override
    public MxResult<Boolean> writeFileToDevice(int certificateNumber, int certificateLength, byte[] certificate) {
        // Only slots 0 to 8 can be written; any other number returns PARAMETER_ERROR without
        // sending a command.
        if (certificateNumber >= 0 && certificateNumber <= 8) {
            return mMxUartProtocol.importCertificate(certificateNumber, certificateLength, certificate);
        }
        return MxResult.CreateFail(MxErrorCode.PARAMETER_ERROR);
    }

    @Override
    public MxResult<Boolean> deleteFileFromDevice(int certificateNumber) {
        if (certificateNumber >= 0 && certificateNumber <= 8) {
            // Deleting a slot is an import with length 0 and no data.
            return mMxUartProtocol.importCertificate(certificateNumber, 0, null);
        }
        return MxResult.CreateFail(MxErrorCode.PARAMETER_ERROR);
    }

    @Override
    public MxResult<byte[]> readFileFromDevice(int certificateNumber) {
        // Passes any slot number straight to the module, with no range check.
        return mMxUartProtocol.exportCertificate(certificateNumber);
    }

    @Override
    public MxResult<byte[]> readFTM() {
        // Reads slot 9, which is outside the range that writeFileToDevice and deleteFileFromDevice
        // accept.
        return readFileFromDevice(9);
    }

    @Override
    public MxResult<byte[]> digest(int algorithmType, int dataLength, byte[] data) {
        return mMxUartProtocol.digest(algorithmType, dataLength, data);
    }

    @Override
    public MxResult<Boolean> genRSAKeyAir(int keyNumber) {
        return mMxUartProtocol.genRSAKeyAir(keyNumber);
    }

    @Override
    public MxResult<Boolean> genRSAKeyPair(int keyNumber) {
        // Same as genRSAKeyAir with the same key number.
        return genRSAKeyAir(keyNumber);
    }

    @Override
    public MxResult<byte[]> outRSAKeyAir(int keyNumber) {
        return mMxUartProtocol.outRSAKeyAir(keyNumber);
    }

    @Override
    public MxResult<byte[]> outRSAKeyPair(int keyNumber) {
        return null;
    }

    @Override
    public MxResult<byte[]> outRSAPublicKey(int keyNumber) {
        return null;
    }

    @Override
    public MxResult<byte[]> signData(int keyNumber, int dataLength, byte[] data) {
        return mMxUartProtocol.signData(keyNumber, dataLength, data);
    }

    @Override
    public MxResult<byte[]> mxGetDeviceInfo(MXDeviceInfo deviceInfoParams, MXDigitalid digitalIDParams) {
        MxResult<String> deviceUUIDResult = mMxUartProtocol.getDevUUID();
        if (!deviceUUIDResult.isSuccess()) {
            return MxResult.CreateFail(deviceUUIDResult);
        }

        MxResult<String> serialNumberResult = mMxUartProtocol.getDeviceSerialNumber();
        if (!serialNumberResult.isSuccess()) {
            return MxResult.CreateFail(serialNumberResult);
        }

        // The buffer starts zero-filled, and mxGetDigitalID writes the token to the front of it.
        // removeSurplus later cuts off the unused trailing NUL characters.
        byte[] digitalID = new byte[CIPER_CAPCITY];
        int lRV = mxGetDigitalID(digitalIDParams, digitalID);
        if (lRV != 0) {
            return MxResult.CreateFail(lRV, "get digital id fail");
        }

        String strDeviceInfoData = String.format("{\"specVersion\": [\"%s\"]," +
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
                        "\"callbackId\": \"%s\"}",
                deviceInfoParams.getSpecVersion(),
                removeSurplus(new String(digitalID)),
                removeSurplus(serialNumberResult.getData()),
                removeSurplus(serialNumberResult.getData()),
                removeSurplus(serialNumberResult.getData()),
                deviceInfoParams.getEnvironment(), //   environment
                deviceInfoParams.getPurpose(), //   purpose
                deviceInfoParams.getMdsVersion(), //   mdsVersion
                deviceInfoParams.getServiceStatus(), //   serviceStatus
                deviceInfoParams.getFwVersion(), //   fwVersion
                deviceInfoParams.getCertificationLevel(), //   certificationLevel
                deviceInfoParams.getDeviceSubId(), //   deviceSubId
                deviceInfoParams.getRequestType() //  requestType
        );
        byte[] enCodedPayLoad = new byte[CIPER_CAPCITY];
        // The payload length passed here is its UTF-8 byte count.
        lRV = mMXImageProcess.B64UrlEncode(strDeviceInfoData.getBytes(StandardCharsets.UTF_8),
                strDeviceInfoData.getBytes(StandardCharsets.UTF_8).length, enCodedPayLoad, CIPER_CAPCITY);
        // B64UrlEncode returns the encoded length, so zero or a negative value is treated as
        // failure.
        if (lRV <= 0) return MxResult.CreateFail(lRV, "base 64 url encode fail");

        // The encoded buffer is turned into a String with its trailing NULs still in place.
        // removeSurplus drops them before signing.
        String strInSignString = String.format("%s.%s",
                deviceInfoParams.getDeviceInfoHeader(),
                new String(enCodedPayLoad));

        byte[] signData = new byte[CIPER_CAPCITY];
        int[] OutputSigneddatalen = new int[1];
        // The first argument, 1, is used both as the digest algorithm type and as the key number
        // for signing. mxGetDigitalID passes 0 for both.
        lRV = tmfDigitalSignatureRSA2048withSHA256WithOpenSSL(
                (byte) 1,
                removeSurplus(strInSignString).getBytes(StandardCharsets.UTF_8),
                removeSurplus(strInSignString).length(),
                signData,
                OutputSigneddatalen);
        if (lRV != 0)
            return MxResult.CreateFail(lRV, "digital signature RSA2048 with SHA256 With OpenSSL fail");

        byte[] enCodedSignature = new byte[CIPER_CAPCITY];
        lRV = mMXImageProcess.B64UrlEncode(signData, OutputSigneddatalen[0], enCodedSignature, CIPER_CAPCITY);

        if (lRV <= 0) return MxResult.CreateFail(lRV, "base 64 url encode fail");
        // Any '+' or '/' left in the encoded signature is mapped to '-' and '_' so the token uses
        // the URL-safe alphabet.
        String strEnCodedSignature = new String(enCodedSignature).replace("+", "-").replace("/", "_");

        // Each part is cut at its first NUL, so the token has no buffer padding.
        String finalDeviceInfoData = String.format("%s.%s.%s",
                removeSurplus(deviceInfoParams.getDeviceInfoHeader()),
                removeSurplus(new String(enCodedPayLoad)),
                removeSurplus(strEnCodedSignature));
        byte[] deviceInfoBytes = finalDeviceInfoData.getBytes(StandardCharsets.UTF_8);
        return MxResult.CreateSuccess(deviceInfoBytes);
    }

    /**
     * Writes a header.payload.signature digital ID into mxDigitalid and returns 0 on success. It
     * returns a protocol code if reading the serial number or manufacturer fails. It returns -1 or
     * -2 if the payload or the signature cannot be Base64URL-encoded, and the signing code if
     * signing fails. mxDigitalid must be large enough for the whole token, and mxGetDeviceInfo
     * passes a buffer of CIPER_CAPCITY bytes.
     */
    public int mxGetDigitalID(MXDigitalid digitalIDParams, byte[] mxDigitalid) {
        MxResult<String> serialNumberResult = mMxUartProtocol.getDeviceSerialNumber();
        if (!serialNumberResult.isSuccess()) {
            return serialNumberResult.getCode();
        }

        MxResult<String[]> manufacturerInfoResult = mMxUartProtocol.getManufacturerInfo();
        if (!manufacturerInfoResult.isSuccess()) {
            return manufacturerInfoResult.getCode();
        }
        // Element 1 of the manufacturer info is used as the model and element 0 as the make, both
        // here and in the payload.
        LogUtils.d(TAG, "model: [%s]  make: [%s]",
                manufacturerInfoResult.getData()[1], manufacturerInfoResult.getData()[0]);
        // The JSON is built by string concatenation, so the values are inserted without any
        // escaping.
        String payLoad = "{\"dateTime\": \"" + digitalIDParams.getTimeStamp() + "\"," +
                "\"deviceSubType\": \"" + digitalIDParams.getDeviceSubType() + "\"," +
                "\"model\": \"" + manufacturerInfoResult.getData()[1] + "\"," +
                "\"type\": \"" + digitalIDParams.getType() + "\"," +
                "\"make\": \"" + manufacturerInfoResult.getData()[0] + "\"," +
                "\"serialNo\": \"" + serialNumberResult.getData() + "\"," +
                "\"deviceProvider\": \"" + digitalIDParams.getDeviceProvider() + "\"," +
                "\"deviceProviderId\": \"" + digitalIDParams.getDeviceProviderID() + "\"}";

        byte[] enCodedPayLoadBe64 = new byte[CIPER_CAPCITY];
        int lRV = mMXImageProcess.B64UrlEncode(payLoad.getBytes(StandardCharsets.UTF_8)
                , payLoad.getBytes(StandardCharsets.UTF_8).length, enCodedPayLoadBe64, CIPER_CAPCITY);
        if (lRV <= 0) return -1;

        String inSignString = String.format("%s.%s", digitalIDParams.getDigitalIDHeader(), new String(enCodedPayLoadBe64));

        byte[] signData = new byte[CIPER_CAPCITY];
        int[] OutputSigneddatalen = new int[1];
        // Signs with algorithm type and key number 0.
        lRV = tmfDigitalSignatureRSA2048withSHA256WithOpenSSL(
                (byte) 0,
                removeSurplus(inSignString).getBytes(StandardCharsets.UTF_8),
                removeSurplus(inSignString).length(),
                signData,
                OutputSigneddatalen);
        if (lRV != 0) return lRV;

        byte[] enCodedSignature = new byte[CIPER_CAPCITY];

        lRV = mMXImageProcess.B64UrlEncode(signData, OutputSigneddatalen[0], enCodedSignature, CIPER_CAPCITY);
        if (lRV <= 0) return -2;

        String strEnCodedSignature = new String(enCodedSignature).replace("+", "-").replace("/", "_");

        String strDigitalId = String.format("%s.%s.%s",
                removeSurplus(digitalIDParams.getDigitalIDHeader()),
                removeSurplus(new String(enCodedPayLoadBe64)),
                removeSurplus(strEnCodedSignature));
        byte[] digitalIdBytes = strDigitalId.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(digitalIdBytes, 0, mxDigitalid, 0, digitalIdBytes.length);
        return 0;
    }

    /**
     * Returns the text up to its first NUL character. The pattern matches from the start and stops
     * at the first \0, so "abc\0\0" becomes "abc". A string with no NUL comes back unchanged.
     */
    private String removeSurplus(String obj) {
        Pattern pattern = Pattern.compile("([^\\x00]*)");
        Matcher matcher = pattern.matcher(obj);
        if (matcher.find(0)) {
            return new String(matcher.group(1).getBytes(StandardCharsets.UTF_8));
        }
        return obj;
    }

    /**
     * Produces a PKCS#1-style signature in two stages. First it gets a digest from the module, or
     * from the module plus the host-side zzDigest step when the input is over MAX_DATA_LEN. It
     * then puts the 19-byte SHA-256 DigestInfo prefix in front and has the module sign the result
     * with key bAlgType. Returns 0 and fills both output parameters on success, or the first
     * failing code. OutputSignedddata must hold the full signature.
     */
    public int tmfDigitalSignatureRSA2048withSHA256WithOpenSSL(byte bAlgType,
                                                               byte[] inputData,
                                                               int inputDataLen,
                                                               byte[] OutputSignedddata,
                                                               int[] OutputSigneddatalen) {
        MxResult<byte[]> digestResult;
        byte[] szDigest = new byte[256];
        int[] iDigestLen = new int[1];
        // For long inputs the module digests only the first MAX_DATA_LEN bytes. zzDigest is then
        // called on the full input with the same buffers, and whatever it leaves in szDigest and
        // iDigestLen is what gets signed.
        if (inputDataLen > MAX_DATA_LEN) {
            digestResult = mMxUartProtocol.digest(bAlgType, MAX_DATA_LEN, inputData);
            if (!digestResult.isSuccess()) {
                return digestResult.getCode();
            }
            // The copied length is capped at the 256-byte size of szDigest.
            iDigestLen[0] = Math.min(digestResult.getData().length, 256);
            for (int i = 0; i < iDigestLen[0]; i++) {
                szDigest[i] = digestResult.getData()[i];
            }
            int nRet = zzDigest(szDigest, iDigestLen, inputData, inputDataLen, 41);
            if (nRet != 0) {
                return nRet;
            }

        } else {
            digestResult = mMxUartProtocol.digest(bAlgType, inputDataLen, inputData);
            if (!digestResult.isSuccess()) {
                return digestResult.getCode();
            }
            iDigestLen[0] = Math.min(digestResult.getData().length, 256);
            for (int i = 0; i < iDigestLen[0]; i++) {
                szDigest[i] = digestResult.getData()[i];
            }
        }

        // DER DigestInfo prefix for SHA-256
        byte[] OIDSHA_256 = {0x30, 0x31, 0x30, 0x0d, 0x06, 0x09, 0x60, (byte) 0x86, 0x48,
                0x01, 0x65, 0x03, 0x04, 0x02, 0x01, 0x05, 0x00, 0x04, 0x20};
        byte[] PreSignData = new byte[256];
        // A 32-byte SHA-256 digest gives 19 + 32 = 51 bytes of DigestInfo to be signed.
        int iPreSignDatalen = 19 + iDigestLen[0];

        for (int i = 0; i < 19; i++) {
            PreSignData[i] = OIDSHA_256[i];
        }
        for (int i = 0; i < iDigestLen[0]; i++) {
            PreSignData[19 + i] = szDigest[i];
        }

        digestResult = mMxUartProtocol.signData(bAlgType, iPreSignDatalen, PreSignData);
        if (digestResult.isSuccess()) {
            OutputSigneddatalen[0] = digestResult.getData().length;
            for (int i = 0; i < OutputSigneddatalen[0]; i++) {
                OutputSignedddata[i] = digestResult.getData()[i];
            }
        } else {
            return digestResult.getCode();
        }

        return 0;
    }

    /**
     * Passes the call straight to HashUtils.digest. The type argument is passed on exactly as the
     * caller gives it.
     */
    private int zzDigest(byte[] out, int[] oLength, byte[] src, int iLength, int type) {
        return HashUtils.digest(out, oLength, src, iLength, type);
    }

    /**
     * Used to clean up the module's capture JSON text: the first is the key used for splitting,
     * the second is the key that may need a comma in front of it.
     */
    private final String Split_ErrorCode = "\"errorCode\":";
    private final String Replace_ErrorInfo = "\"errorInfo\": \"";

    @Override
    public MxResult<byte[]> mxCaptureCompressEncryptAndSign(
            Context context,
            CaptureRequest captureRequest,
            CaptureDetail captureDetail,
            MXDigitalid digitalid) {
        MxResult<byte[]> result = captureCompressEncryptAndSign(context, captureRequest, captureDetail, digitalid);
        try {
            if (result.isSuccess()) {
                String trim = new String(result.getData()).trim();
                // A split that yields exactly three parts means the errorCode key appears twice.
                // The parts are rejoined keeping only the first key, so
                // a"errorCode":b"errorCode":c becomes a"errorCode":bc.
                String[] split = trim.split(Split_ErrorCode);
                if (split.length == 3) {
                    trim = split[0] + Split_ErrorCode + split[1] + split[2];
                }
                // Adds the missing comma before the errorInfo key, but only when no occurrence
                // already has one.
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
                // Removes every space from errorCode; for example "50 2" becomes "502".
                if (errorCode.contains(" ")) {
                    errorObject.remove(errorInfo);
                    errorObject.put("errorCode", errorCode.replace(" ", ""));
                    update = true;
                }
                // Any errorCode that contains 502 gets its errorInfo set to "Capture Failed".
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

    private MxResult<byte[]> captureCompressEncryptAndSign(
            Context context,
            CaptureRequest captureRequest,
            CaptureDetail captureDetails,
            MXDigitalid digitalIDParams) {

        byte[] mosipX509Data = new byte[CIPER_CAPCITY];
        byte[] mosipX509Pub = new byte[CIPER_CAPCITY];
        // The length passed to the decoder is the string's character count, which equals its byte
        // count only for ASCII input such as Base64.
        int mosipX509DataLen = mMXImageProcess.B64Decode(captureRequest.getMosipEncryptCert().getBytes(StandardCharsets.UTF_8),
                captureRequest.getMosipEncryptCert().length(), mosipX509Data);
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
        if (encoded == null) {
            return MxResult.CreateFail(MxErrorCode.X509_ENCODE_FAILED);
        }
        int generateDigestForJniResult = tmfGenerateDigestForJni((byte) 0, encoded, encoded.length, DigestContent, DigestContentLen);
        if (generateDigestForJniResult != 0) {
            return MxResult.CreateFail(generateDigestForJniResult, "X509 generate digest fail");
        }
        byte[] DigestContentB64 = new byte[100];
        int DigestContentB64Len = 0;
        // Both buffers are 100 bytes, so the encoded digest must fit in 100 characters.
        lRV = mMXImageProcess.B64Encode(DigestContent, DigestContentLen[0], DigestContentB64, DigestContentB64.length);
        if (lRV <= 0) {
            return MxResult.CreateFail(lRV, "base 64 encode fail");
        } else {
            DigestContentB64Len = lRV;
        }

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
    public MxResult<Boolean> enterUpgrade(int upgradeType, byte[] firmwareDataHead) {
        // The header is always sent as exactly 256 bytes; Arrays.copyOf pads a short header with
        // zeros and cuts a long one.
        return mMxUartProtocol.enterUpgrade(upgradeType, Arrays.copyOf(firmwareDataHead, 256));
    }

    @Override
    public int upgradeOpen(String deviceInternalVersion) {
        return 0;
    }


    @Override
    public MxResult<Boolean> upgrade(byte[] firmwareData, DownloadProgressCallback callback) {
        // Firmware body after the 256-byte header is sent in 8 KiB packets
        int lastLength = (firmwareData.length - 256) % (8 * 1024);
        // For example, a 20,256-byte file has a 20,000-byte body. That gives 20000 / 8192 = 2 full
        // packets plus a remainder of 3,616, so number is 3.
        int number;
        if (lastLength == 0) {
            number = (firmwareData.length - 256) / (8 * 1024);
        } else {
            number = (firmwareData.length - 256) / (8 * 1024) + 1;
        }
        for (int i = 0; i < number; i++) {
            int length = (8 * 1024);
            // Only the last packet can be shorter; in the example it is 3,616 bytes read from
            // offset 256 + 2 × 8192 = 16,640.
            if (lastLength != 0 && i == number - 1) {
                length = lastLength;
            }
            byte[] data = new byte[length];
            System.arraycopy(firmwareData, i * (8 * 1024) + 256, data, 0, length);
            MxResult<Boolean> upgrade = mMxUartProtocol.upgrade(i, data);
            if (!upgrade.isSuccess()) {
                return upgrade;
            }
            // The callback gets the zero-based packet index and the total, so the last call is
            // (number - 1, number). A body of length 0 sends no packets and returns success.
            callback.onDownloadProgress(i, number);
        }
        return MxResult.CreateSuccess();
    }


}
