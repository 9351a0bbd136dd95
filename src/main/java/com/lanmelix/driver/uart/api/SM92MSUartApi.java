/*
 * Exposes a fingerprint module on a serial link through the FingerApi and MxAlgHandshakeClient
 * interfaces, mostly by forwarding each call to one MxUartProtocolImpl and returning its MxResult.
 * On top of that forwarding it adds a capture loop and quality gates (finger area, NFIQ, latent
 * residue and liveness checks in native libraries), and it switches the protocol's AES mode on and
 * off around encrypted transfers. It also builds signed, dot-separated device-info and digital-id
 * strings whose digest and RSA signature are computed by the device. openDevice should run first,
 * because it caches the feature type and image size that feature transfers and captures rely on.
 * Firmware upgrade sends a 256-byte header through enterUpgrade, then the rest of the image in
 * 8192-byte frames through upgrade.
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

/**
 * Besides configuration values, the only mutable state is the cached port handle and the cached
 * feature type; everything else lives in the protocol object passed to the constructor.
 */
public class SM92MSUartApi implements FingerApi, MxAlgHandshakeClient {

    private static final String TAG = SM92MSUartApi.class.getName();

    /**
     * Single channel to the device for every method; it also stores the image width, image height
     * and AES flag that this class sets before other calls read them.
     */
    private final MxUartProtocolImpl mMxUartProtocol;
    private final ImageProcess mMXImageProcess;

    private String mComPath = "/dev/ttyHSL2";
    private int mBaudRate = 57600;
    /**
     * Copied from the protocol when constructed; closeDevice closes it only when positive and then
     * sets it to -1, so a second close does no device work and returns 0.
     */
    private long mPort = -1;
    /**
     * Cached template format, 0 until openDevice, getFeatureType or setFeatureType succeeds; the
     * uploadFeature and downloadFeature overloads with a config reject any featureType that
     * differs from this value.
     */
    private int mFeatureType = 0;
    /**
     * 5 * 1024 = 5120 bytes, the fixed size of every work buffer used for decoded certificates,
     * Base64 output, signatures and the digital id.
     */
    private static final int CIPER_CAPCITY = 1024 * 5;
    /**
     * Inputs longer than 2048 bytes are not sent whole to the device digest command: only the
     * first 2048 bytes go to the device, and HashUtils.digest is then called with the full input.
     */
    public static final int MAX_DATA_LEN = 2048;
    /**
     * One static instance shared by all objects of this class; every overload without a
     * CaptureConfig passes it on, so changing it changes their behaviour.
     */
    private static final CaptureConfig DEFAULT_CONFIG = CaptureConfig.newInstance();

    public SM92MSUartApi(MxUartProtocolImpl mxUartProtocol) {
        this.mMxUartProtocol = mxUartProtocol;
        this.mPort = mxUartProtocol.getPort();
        this.mMXImageProcess = new ImageProcess();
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

    ///////////////////////////////////////////////////////////////////////////
    // common
    ///////////////////////////////////////////////////////////////////////////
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
        // Order matters: the feature type is read before the image size, and the first failure
        // returns its code without running later steps, leaving mFeatureType or the image size
        // unchanged.
        MxResult<Integer> result = mMxUartProtocol.getFeatureType();
        if (result.isSuccess()) {
            mFeatureType = result.getData();
        } else {
            return result.getCode();
        }
        // Element 0 is stored as the width and element 1 as the height; getImage later sizes its
        // MxImage from these protocol values.
        MxResult<int[]> whResult = mMxUartProtocol.getImageWidthHeight();
        if (whResult.isSuccess()) {
            mMxUartProtocol.setImageWidth(whResult.getData()[0]);
            mMxUartProtocol.setImageHeight(whResult.getData()[1]);
        } else {
            return whResult.getCode();
        }

        MxResult<Boolean> genRSAKeyAirResult = genRSAKeyAir(3);
        // A failed key generation is still treated as success when its sw1 is 2; any other failure
        // returns its code, and both success paths return 0.
        if (!genRSAKeyAirResult.isSuccess() && genRSAKeyAirResult.getSw1() != 2) {
            return genRSAKeyAirResult.getCode();
        } else {
            return 0;
        }
    }

    @Override
    public int closeDevice() {
        // A non-positive port means nothing is open, so only the handle reset runs; the port is
        // cleared on the device before it is closed.
        if (mPort > 0) {
            MxUartConnector.clear(mPort);
            int code = MxUartConnector.close(mPort);
            if (code < 0) {
                return code;
            }
        }
        // Reached only when close did not return a negative code, so after a failed close mPort
        // keeps its value and a later call can retry.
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
        // Maps the library's success code to an empty success result; any other code is returned
        // as the failure code with an empty message.
        if (code == AlgHandshake.Error_AlgHandshakeSuccess.Code) {
            return MxResult.CreateSuccess();
        } else {
            return MxResult.CreateFail(code, "");
        }
    }

    @Override
    public MxResult<?> authLFDResidualAlg(Context context) {
        int code = LFDResidualApi.authAlg(context);
        if (code == 0) {
            return MxResult.CreateSuccess();
        } else {
            return MxResult.CreateFail(code, "Algorithm error, please find the algorithm error table");
        }
    }

    @Override
    public MxResult<?> freeLFDResidualAlg() {
        int code = LFDResidualApi.free();
        if (code == 0) {
            return MxResult.CreateSuccess();
        } else {
            return MxResult.CreateFail(code, "Algorithm error, please find the algorithm error table");
        }
    }

    @Override
    public MxResult<?> algHandshakeInit() {
        // Registers this object as the client, so the handshake library can call back into
        // AlgHandshake below, which forwards its data to the device.
        int code = AlgHandshake.AlgHandshakeInit(this);
        if (code == AlgHandshake.Error_AlgHandshakeSuccess.Code) {
            return MxResult.CreateSuccess();
        } else {
            return MxResult.CreateFail(code, "");
        }
    }

    /**
     * Callback for the handshake library: sends randIn to the device and returns the number of
     * response bytes copied into randOut on success, otherwise the protocol's error code.
     */
    public int AlgHandshake(byte[] randIn, int inDataLen, byte[] randOut, int outDataLen) {
        MxResult<byte[]> mxResult = mMxUartProtocol.algHandshake(randIn, inDataLen, outDataLen);
        Log.d(TAG, "AlgHandshake: response:" + mxResult);
        if (mxResult.isSuccess()) {
            // All response bytes are copied from index 0, so randOut must be at least as long as
            // the response or arraycopy throws.
            System.arraycopy(mxResult.getData(), 0, randOut, 0, mxResult.getData().length);
            return mxResult.getData().length;
        } else {
            return mxResult.getCode();
        }
    }

    public int AlgHandshakeForTMF20(byte[] randIn) {
        return 0;
    }

    public int AlgHandshakeForSM861(byte[] randIn, byte[] randOut) {
        return 0;
    }

    public int AlgHandshakeForSM861Ex(byte[] randIn, byte[] randOut) {
        return 0;
    }

    public int AlgHandshakeForSM861V3(byte[] randIn, byte[] randOut) {
        return 0;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Information
    ///////////////////////////////////////////////////////////////////////////
    @Override
    public String getSDKVersion() {
        return "2.1.5";
    }

    @Override
    public String getLFDAlgVersion() {
        // The native library is initialised lazily on first use; when that init fails, null is
        // returned instead of a version string.
        if (!LFDResidualApi.isInited()) {
            int code = LFDResidualApi.init();
            if (code != 0) {
                return null;
            }
        }
        return LFDResidualApi.getLFDAlgVersion();
    }

    @Override
    public String getRFDAlgVersion() {
        if (!LFDResidualApi.isInited()) {
            int code = LFDResidualApi.init();
            if (code != 0) {
                return null;
            }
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
    public MxResult<Boolean> setDeviceSerialNumber(String deviceSerialNumber) {
        return mMxUartProtocol.setDeviceSerialNumber(deviceSerialNumber);
    }

    @Override
    public MxResult<String> getStoreMaxNumber() {
        return mMxUartProtocol.getStoreMaxNumber();
    }

    @Override
    public MxResult<int[]> getStoreMaxNumber(Integer flag) {
        return mMxUartProtocol.getStoreMaxNumber(flag);
    }


    ///////////////////////////////////////////////////////////////////////////
    // Fingerprint
    ///////////////////////////////////////////////////////////////////////////
    @Override
    public MxResult<Boolean> lamp(int lamp, int control) {
        return mMxUartProtocol.lamp(lamp, control);
    }

    @Override
    public MxResult<MxImage> getFinalImage() {
        return mMxUartProtocol.getFinalImage();
    }

    @Override
    public MxResult<MxImage> getVideoImage() {
        MxResult<MxImage> imageResult = mMxUartProtocol.getFinalImage();
        if (imageResult.isSuccess()) {
            // A negative area is a native error code and turns into a failure; otherwise the area
            // is stored in the image tag and the image is returned without any threshold check.
            int code = ISOANSI.zzCalcFingerArea(imageResult.getData().data, imageResult.getData().width, imageResult.getData().height);
            if (code < 0) {
                return MxResult.CreateFail(code, "Algorithm error, please find the algorithm error table");
            }
            imageResult.getData().tag = code;
        }
        return imageResult;
    }

    /**
     * Runs one capture through a chain of gates (area, then NFIQ, then latent residue, then
     * liveness) and stops at the first failing gate. Gate failures return the image with the error
     * so callers can still display it. On success the message holds one timing line per stage that
     * actually ran.
     */
    @Override
    public MxResult<MxImage> getVideoImage(CaptureConfig captureConfig) {
        StringBuilder times = new StringBuilder();
        long currentTime = System.currentTimeMillis();
        MxResult<MxImage> imageResult = mMxUartProtocol.getFinalImage();
        if (!imageResult.isSuccess()) {
            return imageResult;
        }

        long imageTime = System.currentTimeMillis();
        // imageTime is reused as the start mark of the next stage, so each later timing line
        // measures only its own stage and not the time since capture.
        times.append("Image Time : ").append(imageTime - currentTime).append("ms");


        int area = ISOANSI.zzCalcFingerArea(imageResult.getData().data, imageResult.getData().width, imageResult.getData().height);
        if (area < 0) {
            return MxResult.CreateFail(area, "Algorithm error, please find the algorithm error table");
        }
        // Area below the configured score is a soft failure: the result carries AREA_EXCEPTION,
        // the device sw1 and the image. For example, area 40 with score 50 fails here, while 50
        // passes and is stored in the tag.
        if (area < captureConfig.getAreaScore()) {
            return MxResult.Create(MxErrorCode.AREA_EXCEPTION.getCode(), MxErrorCode.AREA_EXCEPTION.getMessage(), imageResult.getSw1(), imageResult.getData());
        }
        imageResult.getData().tag = area;

        long areaTime = System.currentTimeMillis();
        times.append("\nArea Time : ").append(areaTime - imageTime).append("ms");
        imageTime = areaTime;

        MxImage areaOKImage = imageResult.getData();
        // The NFIQ gate runs only for levels 1 to 5, and a score above the level fails. For
        // example, level 3 accepts scores 1 to 3 and rejects 4 with NFIQ_EXCEPTION; level 0 or 6
        // skips this gate entirely.
        if (captureConfig.getNfiqLevel() > 0 && captureConfig.getNfiqLevel() <= 5) {
            LogUtils.d(TAG, "Nfiq : width: %d , height: %d , NfiqLeve: %d", areaOKImage.width, areaOKImage.height, captureConfig.getNfiqLevel());
            int code = ISOANSI.zzGetQualityNFIQScore(areaOKImage.data, areaOKImage.width, areaOKImage.height);
            if (code < 0) {
                return MxResult.CreateFail(code, "Algorithm error, please find the algorithm error table");
            }
            LogUtils.d(TAG, "nfiq : %d nfiqNeed : %d", code, captureConfig.getNfiqLevel());
            if (code > captureConfig.getNfiqLevel()) {
                return MxResult.Create(MxErrorCode.NFIQ_EXCEPTION.getCode(), MxErrorCode.NFIQ_EXCEPTION.getMessage(), imageResult.getSw1(), imageResult.getData());
            }
            currentTime = System.currentTimeMillis();
            times.append("\nNFIQ Time : ").append(currentTime - imageTime).append("ms");
            imageTime = currentTime;
        }

        // Any nonzero latent level turns on the residue check. Both an init failure and a failing
        // native call report LATENT_INITIALIZATION_EXCEPTION; only the init case puts the native
        // code where the other calls put sw1.
        if (captureConfig.getLatentLevel() != 0) {
            LogUtils.d(TAG, "Latent start LatentLevel : %d", captureConfig.getLatentLevel());
            if (!LFDResidualApi.isInited()) {
                int code = LFDResidualApi.init();
                if (code != 0) {
                    LogUtils.d(TAG, "Latent error : LatentApi.init() : %d", code);
                    return MxResult.Create(MxErrorCode.LATENT_INITIALIZATION_EXCEPTION.getCode(), MxErrorCode.LATENT_INITIALIZATION_EXCEPTION.getMessage(), code, imageResult.getData());
                }
            }
            int[] result = new int[1];
            LogUtils.d(TAG, "Latent fingerResidualWithLevel : width: %d , height: %d , LatentLeve: %d", areaOKImage.width, areaOKImage.height, captureConfig.getLatentLevel());
            int code = LFDResidualApi.fingerResidualWithLevel(areaOKImage.data, areaOKImage.width, areaOKImage.height, captureConfig.getLatentLevel(), result);
            if (code != 0) {
                LogUtils.d(TAG, "Latent error : %d", code);
                return MxResult.Create(MxErrorCode.LATENT_INITIALIZATION_EXCEPTION.getCode(), MxErrorCode.LATENT_INITIALIZATION_EXCEPTION.getMessage(), imageResult.getSw1(), imageResult.getData());
            } else {
                LogUtils.d(TAG, "Latent result : %d", result[0]);
            }
            // The call itself succeeded but flagged the image; the flag value from result[0] is
            // passed in the slot that other calls fill with sw1.
            if (result[0] != 0) {
                return MxResult.Create(MxErrorCode.LATENT_EXCEPTION.getCode(), MxErrorCode.LATENT_EXCEPTION.getMessage(), result[0], imageResult.getData());
            }
            currentTime = System.currentTimeMillis();
            times.append("\nLatent Time : ").append(currentTime - imageTime).append("ms");
            imageTime = currentTime;
        }

        // Same pattern as the latent gate, but for the liveness check: it reuses the shared native
        // init and reports the native verdict in result[0] as LFD_EXCEPTION.
        if (captureConfig.getLfdLevel() != 0) {
            LogUtils.d(TAG, "LFD start LfdLevel : %d", captureConfig.getLfdLevel());
            if (!LFDResidualApi.isInited()) {
                int code = LFDResidualApi.init();
                if (code != 0) {
                    LogUtils.d(TAG, "LFD error : LFDApi.init() : %d", code);
                    return MxResult.Create(MxErrorCode.LFD_INITIALIZATION_EXCEPTION.getCode(), MxErrorCode.LFD_INITIALIZATION_EXCEPTION.getMessage(), code, imageResult.getData());
                }
            }
            int[] result = new int[1];
            LogUtils.d(TAG, "LFD fingerLiveWithLevel : width: %d , height: %d , LfdLeve: %d", imageResult.getData().width, imageResult.getData().height, captureConfig.getLfdLevel());
            int code = LFDResidualApi.fingerLiveWithLevel(
                    imageResult.getData().data, imageResult.getData().width, imageResult.getData().height,
                    captureConfig.getLfdLevel(), result);
            if (code != 0) {
                LogUtils.d(TAG, "LFD error : %d", code);
                return MxResult.Create(MxErrorCode.LFD_INITIALIZATION_EXCEPTION.getCode(), MxErrorCode.LFD_INITIALIZATION_EXCEPTION.getMessage(), imageResult.getSw1(), imageResult.getData());
            } else {
                LogUtils.d(TAG, "LFD result : %d", result[0]);
            }
            if (result[0] != 0) {
                return MxResult.Create(MxErrorCode.LFD_EXCEPTION.getCode(), MxErrorCode.LFD_EXCEPTION.getMessage(), result[0], imageResult.getData());
            }
            currentTime = System.currentTimeMillis();
            times.append("\nLFD Time : ").append(currentTime - imageTime).append("ms");
            imageTime = currentTime;
        }

        // Only reached when every enabled gate passed; the accumulated timing text travels as the
        // success message.
        return MxResult.CreateSuccess(imageResult, times.toString());
    }

    /**
     * getImage
     *
     * @return MxResult<MxImage>
     */
    @Override
    public MxResult<MxImage> getImage() {
        return getImage(DEFAULT_CONFIG);
    }

    @Override
    public MxResult<MxImage> getImage(CaptureConfig captureConfig) {
        // With device-side AES, the key string's bytes are sent first, and a rejected key aborts
        // before the lamp is switched on; the AES flag is then set to match the config in either
        // case.
        if (captureConfig.getAESStatus() == CaptureConfig.AES_DEVICE) {
            MxResult<Boolean> keyResult = mMxUartProtocol.setAESKey(captureConfig.getAESConfig().getKey().getBytes());
            if (!keyResult.isSuccess()) {
                return MxResult.CreateFail(keyResult);
            }
        }
        mMxUartProtocol.setAESStatus(captureConfig.getAESStatus() == CaptureConfig.AES_DEVICE);

        // The deadline is absolute. TIMEOUT_FOREVER uses Long.MAX_VALUE, which the clock never
        // exceeds. TIMEOUT_TRY_ONCE uses 0, so the first poll that misses returns
        // ACQUISITION_TIMEOUT. A timeout of 5000 started at clock t gives a deadline of t + 5000.
        long timeout;
        if (captureConfig.getTimeout() == CaptureConfig.TIMEOUT_FOREVER) {
            timeout = Long.MAX_VALUE;
        } else if (captureConfig.getTimeout() == CaptureConfig.TIMEOUT_TRY_ONCE) {
            timeout = 0;
        } else {
            timeout = System.currentTimeMillis() + captureConfig.getTimeout();
        }
        long startTime = System.currentTimeMillis();
        try {
            // 亮灯
            lamp(0, 1);
            // The returned image is built here from the protocol's stored size with null pixel
            // data; this method fills in only its tag (area) and time.
            MxImage areaOKImage = new MxImage(
                    mMxUartProtocol.getImageWidth(),
                    mMxUartProtocol.getImageHeight(),
                    1,
                    null);
            do {
                MxResult<Boolean> result = mMxUartProtocol.detectFinger();
                // No finger is either a failed poll with sw1 1 or a successful poll reporting
                // false; any other failure ends the loop with that error.
                if ((!result.isSuccess() && result.getSw1() == 1)
                        || (result.isSuccess() && !result.getData())) {
                    // 无手指
                    LogUtils.d(TAG, "getImage no finger");
                    if (System.currentTimeMillis() > timeout) {
                        return MxResult.CreateFail(MxErrorCode.ACQUISITION_TIMEOUT);
                    }
                    // While no finger is present, the start mark keeps moving, so the reported
                    // time measures from the last empty poll to the accepted capture rather than
                    // from the call.
                    startTime = System.currentTimeMillis();
                    continue;
                } else if (result.isSuccess()) {
                    // 有手指
                    MxResult<Integer> areaResult = mMxUartProtocol.captureImages();
                    if (!areaResult.isSuccess()) {
                        return MxResult.CreateFail(areaResult);
                    }

                    // An area at or above the configured score ends the loop with success. A lower
                    // area keeps polling until the deadline, so a finger that is too small is
                    // retried rather than rejected at once.
                    if (areaResult.getData() >= captureConfig.getAreaScore()) {
                        areaOKImage.tag = areaResult.getData();
                        areaOKImage.time = System.currentTimeMillis() - startTime;
                        return MxResult.CreateSuccess(areaOKImage);
                    }

                    if (System.currentTimeMillis() > timeout) {
                        return MxResult.CreateFail(MxErrorCode.ACQUISITION_TIMEOUT);
                    }

                } else {
                    return MxResult.CreateFail(result);
                }
            } while (true);

        } finally {
            // Runs on every exit, including returns and exceptions inside the loop, so the lamp is
            // switched off and the protocol leaves AES mode for later calls.
            lamp(0, 0);
            mMxUartProtocol.setAESStatus(false);
        }
    }

    /**
     * enroll
     *
     * @param slotId         槽号
     * @param bufferId       Buffer
     * @param duplicateCheck 防重检查
     * @return 录入结果
     */
    @Override
    public MxResult<Boolean> enroll(int slotId, int bufferId, boolean duplicateCheck) {
        return enroll(slotId, bufferId, duplicateCheck, DEFAULT_CONFIG);
    }

    @Override
    public MxResult<Boolean> enroll(int slotId, int bufferId, boolean duplicateCheck, CaptureConfig captureConfig) {
        if (captureConfig.getAESStatus() == CaptureConfig.AES_DEVICE) {
            MxResult<Boolean> keyResult = mMxUartProtocol.setAESKey(captureConfig.getAESConfig().getKey().getBytes());
            if (!keyResult.isSuccess()) {
                return MxResult.CreateFail(keyResult);
            }
        }

        // The AES flag is set only for the enroll call and cleared right after, so later commands
        // run unencrypted; this is not in a finally block, so an exception from fingerEnroll skips
        // the reset.
        mMxUartProtocol.setAESStatus(captureConfig.getAESStatus() == CaptureConfig.AES_DEVICE);
        MxResult<Boolean> enroll = mMxUartProtocol.fingerEnroll(slotId, bufferId, duplicateCheck);
        mMxUartProtocol.setAESStatus(false);
        return enroll;
    }

    /**
     * verify
     *
     * @param slotId 槽号
     * @return 比对结果
     */
    @Override
    public MxResult<Boolean> verify(int slotId, int bufferId) {
        // Captures a fresh template into slot 0, buffer 1, then passes the caller's two values as
        // the first pair to match and flag 0 with buffer 1 as the second pair; a failed capture is
        // returned unchanged.
        MxResult<Boolean> enrollResult = mMxUartProtocol.fingerEnroll(
                0, 1, false);
        if (enrollResult.isSuccess()) {
            enrollResult = mMxUartProtocol.match(slotId, bufferId, 0, 1);
        }
        return enrollResult;
    }

    /**
     * search
     *
     * @param slotIdStart 槽号起始位
     * @param count       槽号个数
     * @return 比对结果
     */
    @Override
    public MxResult<Integer> search(int slotIdStart, int count) {
        // The live template also goes into buffer 1, and that buffer is searched over count slots
        // starting at slotIdStart; a capture failure is rebuilt from its sw1, code and message.
        MxResult<Boolean> featureResult = mMxUartProtocol.fingerEnroll(
                0, 1, false);
        if (featureResult.isSuccess()) {
            return mMxUartProtocol.fingerSearch(1, slotIdStart, count);
        } else {
            return MxResult.CreateFail(
                    featureResult.getSw1(),
                    featureResult.getCode(),
                    featureResult.getMsg());
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Fingerprint Action bind Alg
    ///////////////////////////////////////////////////////////////////////////

    /**
     * 检测手指
     *
     * @return Is On
     */
    @Override
    public MxResult<Boolean> detectFinger() {
        return mMxUartProtocol.detectFinger();
    }

    @Override
    public MxResult<Integer> captureImages() {
        return mMxUartProtocol.captureImages();
    }

    /**
     * 上传指纹图像
     *
     * @return 指纹图像
     */
    @Override
    public MxResult<MxImage> uploadImage() {
        return mMxUartProtocol.uploadImage();
    }

    /**
     * getFeatureType
     *
     * @return featureType
     */
    @Override
    public MxResult<Integer> getFeatureType() {
        // Refreshes the cached type only on success, so a failed read keeps the previous value
        // used by the feature transfers.
        MxResult<Integer> result = mMxUartProtocol.getFeatureType();
        if (result.isSuccess()) {
            mFeatureType = result.getData();
        }
        return result;
    }

    /**
     * setFeatureType
     *
     * @param featureType 特征类型
     * @return Result
     */
    @Override
    public MxResult<Boolean> setFeatureType(int featureType) {
        // The cache is updated only after the device accepts the change, so it never holds a type
        // the device rejected.
        MxResult<Boolean> setResult = mMxUartProtocol.setFeatureType(featureType);
        if (setResult.isSuccess()) {
            mFeatureType = featureType;
        }
        return setResult;
    }

    /**
     * 录入
     *
     * @param slotId         槽号
     * @param bufferId       Buffer
     * @param duplicateCheck 防重检测
     * @return 结果
     */
    @Override
    public MxResult<Boolean> fingerEnroll(int slotId, int bufferId, boolean duplicateCheck) {
        return mMxUartProtocol.fingerEnroll(slotId, bufferId, duplicateCheck);
    }

    /**
     * 比对
     *
     * @param flagA     模式 A
     * @param bufferIdA Buffer A
     * @param flagB     模式 B
     * @param bufferIdB Buffer B
     * @return 结果
     */
    @Override
    public MxResult<Boolean> match(int flagA, int bufferIdA, int flagB, int bufferIdB) {
        return mMxUartProtocol.match(flagA, bufferIdA, flagB, bufferIdB);
    }

    /**
     * 搜索
     *
     * @param bufferId   Buffer
     * @param slotIdStart 槽号起始位
     * @param count      槽号个数
     * @return 结果
     */
    @Override
    public MxResult<Integer> fingerSearch(int bufferId, int slotIdStart, int count) {
        return mMxUartProtocol.fingerSearch(bufferId, slotIdStart, count);
    }

    /**
     * 删除
     *
     * @param slotStart 槽号起始位
     * @param slotCount 槽号个数
     * @return 结果
     */
    @Override
    public MxResult<Boolean> fingerDelete(int slotStart, int slotCount) {
        return mMxUartProtocol.fingerDelete(slotStart, slotCount);
    }

    /**
     * 清空
     *
     * @return 结果
     */
    @Override
    public MxResult<Boolean> fingerErase() {
        return mMxUartProtocol.fingerErase();
    }


    @Override
    public MxResult<byte[]> uploadFeature(int bufferId, int slotId, int featureType) {
        return uploadFeature(bufferId, slotId, featureType, DEFAULT_CONFIG);
    }

    @Override
    public MxResult<byte[]> uploadFeature(int bufferId, int slotId, int featureType, CaptureConfig captureConfig) {
        // Rejected before any device I/O when the requested format differs from the cached type.
        // For example, with a cached type of 0 a request for type 1 returns
        // MOD_TEMPLATE_FORMAT_ERROR.
        if (mFeatureType != featureType) {
            return MxResult.Create(MxErrorCode.MOD_TEMPLATE_FORMAT_ERROR);
        }

        if (captureConfig.getAESStatus() == CaptureConfig.AES_DEVICE) {
            MxResult<Boolean> keyResult = mMxUartProtocol.setAESKey(captureConfig.getAESConfig().getKey().getBytes());
            if (!keyResult.isSuccess()) {
                return MxResult.CreateFail(keyResult);
            }
        }
        // Same AES bracket as enroll: the key is sent first when needed, encryption is on only for
        // the transfer, and then it is switched off.
        mMxUartProtocol.setAESStatus(captureConfig.getAESStatus() == CaptureConfig.AES_DEVICE);
        MxResult<byte[]> upload = mMxUartProtocol.uploadFeature(bufferId, slotId);
        mMxUartProtocol.setAESStatus(false);
        return upload;
    }

    @Override
    public MxResult<Boolean> downloadFeature(int bufferId, int slotId, int featureType, byte[] feature) {
        return downloadFeature(bufferId, slotId, featureType, feature, DEFAULT_CONFIG);
    }

    @Override
    public MxResult<Boolean> downloadFeature(int bufferId, int slotId, int featureType, byte[] feature, CaptureConfig captureConfig) {
        if (mFeatureType != featureType) {
            return MxResult.Create(MxErrorCode.MOD_TEMPLATE_FORMAT_ERROR);
        }

        if (captureConfig.getAESStatus() == CaptureConfig.AES_DEVICE) {
            MxResult<Boolean> keyResult = mMxUartProtocol.setAESKey(captureConfig.getAESConfig().getKey().getBytes());
            if (!keyResult.isSuccess()) {
                return MxResult.CreateFail(keyResult);
            }
        }

        mMxUartProtocol.setAESStatus(captureConfig.getAESStatus() == CaptureConfig.AES_DEVICE);
        MxResult<Boolean> download = mMxUartProtocol.downloadFeature(bufferId, slotId, feature);
        mMxUartProtocol.setAESStatus(false);
        return download;
    }

    @Override
    public MxResult<MxImage> getFinalImageAutomatically(int timeForGet) {
        return mMxUartProtocol.getFinalImageAutomatically(timeForGet);
    }


    @Override
    public MxResult<Boolean> writeFileToDevice(int index, int length, byte[] bytes) {
        // Only indexes 0 to 8 are accepted for writes and deletes; readFileFromDevice forwards any
        // index without this check.
        if (index < 0 || index > 8) {
            return MxResult.CreateFail(MxErrorCode.PARAMETER_ERROR);
        }
        return mMxUartProtocol.importCertificate(index, length, bytes);
    }

    @Override
    public MxResult<Boolean> deleteFileFromDevice(int index) {
        if (index < 0 || index > 8) {
            return MxResult.CreateFail(MxErrorCode.PARAMETER_ERROR);
        }
        // Deleting is an import with length 0 and no data, so the slot bounds are the same as for
        // writeFileToDevice.
        return mMxUartProtocol.importCertificate(index, 0, null);
    }

    @Override
    public MxResult<byte[]> readFileFromDevice(int index) {
        return mMxUartProtocol.exportCertificate(index);
    }

    @Override
    public MxResult<byte[]> readFTM() {
        // Reads slot 9, which lies outside the 0 to 8 range that writeFileToDevice and
        // deleteFileFromDevice accept.
        return readFileFromDevice(9);
    }

    @Override
    public MxResult<byte[]> digest(int dataType, int dataLen, byte[] data) {

        return mMxUartProtocol.digest(dataType, dataLen, data);
    }

    @Override
    public MxResult<Boolean> genRSAKeyAir(int keyIndex) {
        return mMxUartProtocol.genRSAKeyAir(keyIndex);
    }

    @Override
    public MxResult<Boolean> genRSAKeyPair(int keyIndex) {
        // Same as genRSAKeyAir; the pair variants of generate and export are only aliases in this
        // class.
        return genRSAKeyAir(keyIndex);
    }

    @Override
    public MxResult<byte[]> outRSAKeyAir(int keyIndex) {
        return mMxUartProtocol.outRSAKeyAir(keyIndex);
    }

    @Override
    public MxResult<byte[]> outRSAKeyPair(int keyIndex) {
        return outRSAKeyAir(keyIndex);
    }

    @Override
    public MxResult<byte[]> outRSAPublicKey(int keyIndex) {
        return null;
    }

    @Override
    public MxResult<byte[]> signData(int keyIndex, int dataLen, byte[] data) {
        return mMxUartProtocol.signData(keyIndex, dataLen, data);
    }

    @Override
    public MxResult<byte[]> mxGetDeviceInfo(MXDeviceInfo deviceInfo, MXDigitalid digitalID) {

        // Both the UUID and the serial number must read successfully before anything is built; the
        // serial number then fills serialNo, deviceCode and deviceId alike.
        MxResult<String> devUUIDResult = mMxUartProtocol.getDevUUID();
        if (!devUUIDResult.isSuccess()) {
            return MxResult.CreateFail(devUUIDResult);
        }
        MxResult<String> snResult = mMxUartProtocol.getDeviceSerialNumber();
        if (!snResult.isSuccess()) {
            return MxResult.CreateFail(snResult);
        }

        int lRV = 0;
        // The signed digital id is written into this 5120-byte buffer from index 0. The rest stays
        // zero, which becomes NUL characters in new String, so removeSurplus trims it before
        // embedding.
        byte[] mxDigitalid = new byte[CIPER_CAPCITY];
        lRV = mxGetDigitalID(digitalID, mxDigitalid);
        if (lRV != 0) {
            return MxResult.CreateFail(lRV, "get digital id fail");
        }
        //1.try to concat the devinfo json data
        String strDeviceInfoData = String.format("{\"specVersion\": [\"%s\"],"
                        + "\"digitalId\": "                   + "\"%s\","
                        + "\"serialNo\": "                    + "\"%s\","
                        + "\"deviceCode\": "                  + "\"%s\","
                        + "\"deviceId\": "                    + "\"%s\","
                        + "\"env\": "                         + "\"%s\","
                        +"\"purpose\": "                      + "\"%s\","
                        + "\"serviceVersion\": "              + "\"%s\","
                        + "\"deviceStatus\": "                + "\"%s\","
                        + "\"firmware\": "                    + "\"%s\","
                        + "\"certification\": "               + "\"%s\","
                        + "\"deviceSubId\": "                 + "[\"%s\"],"
                        + "\"callbackId\": "                  + "\"%s\""
                        + "}",
                deviceInfo.getSpecVersion(),
                removeSurplus(new String(mxDigitalid)),
                removeSurplus(snResult.getData()),
                removeSurplus(snResult.getData()),
                removeSurplus(snResult.getData()),
                deviceInfo.getEnvironment(),
                deviceInfo.getPurpose(),
                deviceInfo.getMdsVersion(),
                deviceInfo.getServiceStatus(),
                deviceInfo.getFwVersion(),
                deviceInfo.getCertificationLevel(),
                deviceInfo.getDeviceSubId(),
                deviceInfo.getRequestType()
        );
        //2.base 64 Url encode to string
        byte[] enCodedPayLoad = new byte[CIPER_CAPCITY];
        // The length passed is the UTF-8 byte count of the JSON text.
        lRV = mMXImageProcess.B64UrlEncode(strDeviceInfoData.getBytes(StandardCharsets.UTF_8) ,strDeviceInfoData.getBytes(StandardCharsets.UTF_8).length,enCodedPayLoad, enCodedPayLoad.length);
        // B64UrlEncode returns the encoded length; zero or negative means failure. The untouched
        // tail of the buffer stays zero, so the signing input below carries NUL characters that
        // removeSurplus strips.
        if(lRV <= 0)
        {
            return MxResult.CreateFail(lRV, "base 64 url encode fail") ;
        }
        //3.composite format: {headJson}.{payLoadJsonInBase64Url}
        String strInSignString = String.format("%s.%s",deviceInfo.getDeviceInfoHeader(), new String(enCodedPayLoad));

        //4.RSA2048 with SHA256 signature
            byte[] signData = new byte[CIPER_CAPCITY];
            int[] OutputSigneddatalen = new int[1];
            // Signs header.payload with algorithm byte 0x01, while mxGetDigitalID uses 0x00 for
            // the same step. The length argument is the String length in characters, which equals
            // the UTF-8 byte count only for ASCII text.
            lRV = tmfDigitalSignatureRSA2048withSHA256WithOpenSSL(
                    (byte) 0x01,
                    removeSurplus(strInSignString).getBytes(StandardCharsets.UTF_8),
                    removeSurplus(strInSignString).length(),
                    signData,
                    OutputSigneddatalen);
            if (lRV != 0)
            {
                return MxResult.CreateFail(lRV, "digital signature RSA2048 with SHA256 With OpenSSL fail") ;
            }
            //5. signature Base 64 Url encode
            byte[] enCodedSignature = new byte[CIPER_CAPCITY];
            lRV = mMXImageProcess.B64UrlEncode(signData, OutputSigneddatalen[0],enCodedSignature, enCodedSignature.length);
            if(lRV <= 0)
            {
                return MxResult.CreateFail(lRV, "base 64 url encode fail") ;
            }
            // 6. final string format:   {headJson}.{payLoadJson}.{signature}
            String strEnCodedSignature = new String(enCodedSignature).replace("+","-").replace("/","_");
            // The + to - and / to _ replacements turn any standard Base64 characters left in the
            // signature text into their URL-safe forms; each part is trimmed at its first NUL
            // before the three are joined with dots.
            String finalDeviceInfoData = String.format("%s.%s.%s",removeSurplus(deviceInfo.getDeviceInfoHeader()),removeSurplus(new String(enCodedPayLoad)),removeSurplus(strEnCodedSignature));
            byte[] deviceInfoBytes = finalDeviceInfoData.getBytes(StandardCharsets.UTF_8);
        return MxResult.CreateSuccess(deviceInfoBytes);
    }
    // *******************************************************************************
// Function Name : mxGetDigitalID()
// Input Arguments:
//      [1]MXDigitalid digitalIDParams [in]: digital id header and payload fields
// Output Arguments:
//      [1]byte[] mxDigitalid [out]: signed digital id {header}.{payload}.{signature}
// Function : get the signed digital id of the device
// Return Value: 0------success; non-0 ---fail;
// *******************************************************************************
    public int mxGetDigitalID(MXDigitalid digitalIDParams, byte[] mxDigitalid) {
        // Returns 0 on success, a protocol code when a device read or signature fails, -1 when the
        // payload encoding fails and -2 when the signature encoding fails.
        int lRV = -255;
        //0.get device serialNo
        MxResult<String> snResult = mMxUartProtocol.getDeviceSerialNumber();
        if (!snResult.isSuccess()) {
            return snResult.getCode();
        }
        // Element 0 of the manufacturer info fills make and element 1 fills model; the array must
        // have at least two entries or the lookups throw.
        MxResult<String[]> deviceFactoryInfoResult = mMxUartProtocol.getManufacturerInfo();
        if (!deviceFactoryInfoResult.isSuccess()){
            return deviceFactoryInfoResult.getCode();
        }else{
            LogUtils.d(TAG, "model: [%s]  make: [%s]",deviceFactoryInfoResult.getData()[1], deviceFactoryInfoResult.getData()[0]);
        }

        //1.concat the digitalid payload json
        String payLoad =
                "{\"dateTime\": " + "\"" + digitalIDParams.getTimeStamp() + "\"," +
                        "\"deviceSubType\": " + "\"" + digitalIDParams.getDeviceSubType() + "\"," +
                        "\"model\": " + "\"" + deviceFactoryInfoResult.getData()[1] + "\"," +
                        "\"type\": " + "\"" + digitalIDParams.getType() + "\"," +
                        "\"make\": " + "\"" + deviceFactoryInfoResult.getData()[0] + "\"," +
                        "\"serialNo\": " + "\"" + snResult.getData() + "\"," +
                        "\"deviceProvider\": " + "\"" + digitalIDParams.getDeviceProvider() + "\"," +
                        "\"deviceProviderId\": " + "\"" + digitalIDParams.getDeviceProviderID() + "\"" +
                        "}";

        //2.base 64 url encode
        byte[] enCodedPayLoadBe64 = new byte[CIPER_CAPCITY];
        // The payload is encoded from its UTF-8 bytes, so non-ASCII field values count by bytes
        // here; a non-positive result maps to -1 rather than passing on the encoder's value.
        lRV = mMXImageProcess.B64UrlEncode(payLoad.getBytes(StandardCharsets.UTF_8) ,payLoad.getBytes(StandardCharsets.UTF_8).length,enCodedPayLoadBe64, enCodedPayLoadBe64.length);
        if(lRV <= 0)
        {
            return -1;
        }

        //3.composite format: {headJson}.{payLoadJsonInBase64Url}
        String inSignString =  String.format("%s.%s",digitalIDParams.getDigitalIDHeader(),new String(enCodedPayLoadBe64));

        //4.RSA2048 with SHA256 signature
        byte[] signData = new byte[CIPER_CAPCITY];
        int[] OutputSigneddatalen = new int[1];
        // Uses algorithm byte 0x00, and the signing input is trimmed at the first NUL so that the
        // zero-filled tail of the encode buffer is not signed.
        lRV = tmfDigitalSignatureRSA2048withSHA256WithOpenSSL(
                (byte) 0x00,
                removeSurplus(inSignString).getBytes(StandardCharsets.UTF_8),
                removeSurplus(inSignString).length(),
                signData,
                OutputSigneddatalen);
        if (lRV != 0)
        {
            return lRV;
        }
        //5.signature Base 64 Url encode to string
        byte[] enCodedSignature = new byte[CIPER_CAPCITY];
        lRV = mMXImageProcess.B64UrlEncode(signData, OutputSigneddatalen[0],enCodedSignature, enCodedSignature.length);
        if(lRV <= 0)
        {
            return -2;
        }

        //6.final string format:   {headJson}.{payLoadJson}.{signature}
        String strEnCodedSignature;
        // The Base64 output is turned URL-safe here as well, so the header, payload and signature
        // parts are all in URL-safe form when joined.
        strEnCodedSignature = new String(enCodedSignature).replace("+","-").replace("/","_");
        String strDigitalId = String.format("%s.%s.%s",removeSurplus(digitalIDParams.getDigitalIDHeader()),removeSurplus(new String(enCodedPayLoadBe64)),removeSurplus(strEnCodedSignature));
        byte[] digitalIdBytes = strDigitalId.getBytes(StandardCharsets.UTF_8);
        //return digitalID

        System.arraycopy(digitalIdBytes,0,mxDigitalid,0,digitalIdBytes.length);
        // The id bytes are copied to the start of the caller's buffer with no terminator added;
        // callers depend on that buffer having been zero-filled, as mxGetDeviceInfo's new array
        // is.
        return 0;
    }

    //截取第一个 \0 之前的内容
    private String removeSurplus(String obj) {
        // Keeps the text from index 0 up to the first NUL character. For example, "AB\0\0" gives
        // "AB", text with no NUL is returned whole, and a leading NUL gives an empty string.
        String pattern = "([^\0]*)";
        Pattern p = Pattern.compile(pattern);
        Matcher m = p.matcher(obj);
        if(m.find(0))
            return new String(m.group(1).getBytes(StandardCharsets.UTF_8));
        else
            return obj;
    }
    // *******************************************************************************
// Function Name : tmfDigitalSignatureRSA2048withSHA256WithOpenSSL()
// Input Arguments:
//      [1]byte bAlgType [in]: Cryptographic Hash algorithm
//      [2]byte* inputData [in]: the input data need to sign
//      [3]int inputDataLen [in]: in data length
// Output Arguments:
//      [1]OutputSignedddata [in&out]: signed data;
//      [2]OutputSigneddatalen [out]; the length of signature data
// Function : It is digital signature RSA2048 with SHA256 With OpenSSL
// Return Value: 0------success; non-0 ---fail;
// *******************************************************************************
    public int tmfDigitalSignatureRSA2048withSHA256WithOpenSSL(byte bAlgType,byte[] inputData,int inputDataLen,byte[] OutputSignedddata,int[] OutputSigneddatalen ) {
        int  lRV = 0;
        byte [] szDigest = new byte[256];
        int [] iDigestLen = new int[1];	    //摘要的长度

        // Long input splits the work. For a 3000-byte input, the device digests bytes 0 to 2047,
        // and HashUtils.digest then receives that result together with the full 3000 bytes;
        // whatever it leaves in szDigest and iDigestLen is what gets signed.
        if(inputDataLen > MAX_DATA_LEN)
        {
            MxResult<byte[]> mxResult = mMxUartProtocol.digest(bAlgType, MAX_DATA_LEN,inputData);
            if (mxResult.isSuccess()) {
                // The copy is capped at 256 bytes, the size of szDigest, so a longer device reply
                // cannot overrun it.
                iDigestLen[0] = Math.min(mxResult.getData().length,256);
                for(int i=0;i< iDigestLen[0];i++)
                    szDigest[i] = mxResult.getData()[i];
            } else {
                return mxResult.getCode();
            }

            // Type 41 is passed through unchanged to HashUtils.digest; a nonzero return aborts
            // signing with that value.
            lRV = zzDigest(szDigest, iDigestLen, inputData, inputDataLen, 41);
            if(lRV != 0){
                return lRV;
            }

        }else{
            MxResult<byte[]> mxResult = mMxUartProtocol.digest(bAlgType, inputDataLen,inputData);

            if (mxResult.isSuccess()) {
                iDigestLen[0] = Math.min(mxResult.getData().length,256);
                for(int i=0;i<iDigestLen[0];i++)
                    szDigest[i] = mxResult.getData()[i];
            } else {
                return mxResult.getCode();
            }
        }

        //按照PKCS#1
        byte [ ] OIDSHA_256={(byte)0x30, 0x31, 0x30, 0x0D, 0x06, 0x09, 0x60, (byte)0x86, 0x48, 0x01, 0x65, 0x03, 0x04, 0x02, 0x01, 0x05, 0x00, 0x04, 0x20};

        // The buffer to be signed is the 19-byte prefix table followed directly by the digest
        // bytes.
        byte [] PreSignData = new byte[256];
        //prepare signeddata
        int iPreSignDatalen= 19;
        int k = 0;
        // The signed length is the prefix plus the digest; a 32-byte digest gives 19 + 32 = 51
        // bytes.
        iPreSignDatalen += iDigestLen[0];
        for(k=0; k<19;k++)
        {
            PreSignData[k] = OIDSHA_256[k];
        }

        for(k=0; k<iDigestLen[0]; k++)
        {
            PreSignData[k+19] = szDigest[k];
        }

        //使用设备的签名服务进行RSA签名
        MxResult<byte[]> mxResult = mMxUartProtocol.signData(bAlgType,iPreSignDatalen,PreSignData);
        // The signing call above passes bAlgType where signData takes a key index, so one byte
        // selects both the digest algorithm and the signing key; on success every response byte is
        // copied into the caller's buffer and its count reported.
        if (mxResult.isSuccess()) {
            OutputSigneddatalen[0] = mxResult.getData().length;
            for(int i=0;i< OutputSigneddatalen[0];i++)
                OutputSignedddata[i] = mxResult.getData()[i];
        } else {
            return mxResult.getCode();
        }


        // By this point lRV is 0, because every nonzero result from the digest or sign steps has
        // already been returned.
        return  lRV;
    }
    // *******************************************************************************
// Function Name : tmfGenerateDigestForJni()
// Input Arguments:
//      [1]byte* bDataBuf[in]: the input original data content buffer address
//      [2]int iDataLen[in]: the original data length
//      [3]byte bAlgType[in]: the cryptographic algorithm type
//      [4]byte* bDigestContent[in&out]:  calc result for the input data with a cryptographic algorithm
//      [5]int * iDigestLen [in&out]: to save the length the bDigestContent
// Output Arguments:
//      [1]null
// Function :  calculate cryptographic hash value
// Return Value: 0------success; non-0 ---fail;
// *******************************************************************************
    @Override
    public int tmfGenerateDigestForJni(byte bAlgType, byte[] bDataBuf, int iDataLen, byte[] bDigestContent, int[] iDigestLen) {
        // Same split rule as the signing helper: input over 2048 bytes is digested on the device
        // for its first 2048 bytes, then passed to HashUtils.digest. Unlike the signing helper,
        // the device reply is copied uncapped, so bDigestContent must hold the whole digest.
        int nRet = -1;
        if(iDataLen > MAX_DATA_LEN)
        {
            MxResult<byte[]> mxResult = mMxUartProtocol.digest(bAlgType, MAX_DATA_LEN, bDataBuf);

            if (mxResult.isSuccess()) {
                iDigestLen[0] = mxResult.getData().length;
                for(int i=0;i<iDigestLen[0];i++)
                    bDigestContent[i] = mxResult.getData()[i];
            } else {
                return mxResult.getCode();
            }
            // For long input, the final status is whatever HashUtils.digest returns rather than a
            // fixed 0.
            nRet = zzDigest(bDigestContent, iDigestLen, bDataBuf, iDataLen, 41);
        }
        else
        {
            MxResult<byte[]> mxResult = mMxUartProtocol.digest(bAlgType, iDataLen, bDataBuf);

            if (mxResult.isSuccess())
            {
                iDigestLen[0] = mxResult.getData().length;
                for(int i=0;i<iDigestLen[0];i++)
                    bDigestContent[i] = mxResult.getData()[i];
                // For short input the device result is final, so success is reported as 0
                // directly.
                nRet = 0;
            }
            else
            {
                return mxResult.getCode();
            }
        }
        return nRet;
    }

    /**
     * Thin wrapper whose argument order (output, output length, source, source length, type)
     * matches HashUtils.digest.
     */
    private int zzDigest(byte[] out, int[] oLength, byte[] src, int iLength, int type) {
        return HashUtils.digest(out, oLength, src, iLength, type);
    }

    /**
     * Exact key texts used by the JSON repair below; a device reply with different spacing around
     * these keys is not matched and passes through unchanged.
     */
    private final String Split_ErrorCode = "\"errorCode\":";
    private final String Replace_ErrorInfo = "\"errorInfo\": \"";

    @Override
    public MxResult<byte[]> mxCaptureCompressEncryptAndSign(Context context, CaptureRequest captureRequest,
                                                            CaptureDetail captureDetail, MXDigitalid digitalid) {
        // Repairs the device's capture JSON as text, parses it, and normalises the first
        // biometric's error block. A failed capture is returned as a failure, and any parse error
        // or missing key becomes a failure carrying the inner code and the exception text.
        MxResult<byte[]> result = captureCompressEncryptAndSign(context, captureRequest, captureDetail, digitalid);
        try {
            if (result.isSuccess()) {
                String trim = new String(result.getData()).trim();
                // 修正设备返回的 JSON: 重复的 errorCode 键和 errorInfo 前缺少的逗号
                String[] split = trim.split(Split_ErrorCode);
                // With exactly two occurrences the text splits into P0, P1 and P2, and the result
                // is P0 + key + P1 + P2, so only the first key text remains. One occurrence, or
                // three or more, leaves the text unchanged.
                if (split.length == 3) {
                    trim = split[0] + Split_ErrorCode + split[1] + split[2];
                }
                // The comma is added only when no occurrence already has one, and replace then
                // affects every occurrence of the key text.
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
                // Strips spaces from the error code, for example "5 02" becomes "502", and marks
                // the document for re-serialisation.
                if (errorCode.contains(" ")) {
                    errorObject.remove(errorInfo);
                    errorObject.put("errorCode", errorCode.replace(" ", ""));
                    update = true;
                }
                if (errorCode.contains("502")) {
                    errorObject.remove(errorInfo);
                    errorObject.put("errorInfo", "Capture Failed");
                    update = true;
                }
                // Re-serialising happens only after a change, so an unmodified reply keeps its
                // repaired text exactly as it was instead of org.json's reformatted output.
                if (update) {
                    trim = jsonObject.toString();
                }
                byte[] fix = trim.getBytes(StandardCharsets.UTF_8);
                return MxResult.CreateSuccess(fix);
            } else {
                return MxResult.CreateFail(result);
            }
        } catch (Exception e) {
            // Covers JSONException from parsing or missing keys as well as runtime errors; the
            // stack trace goes to standard error before the failure is built.
            e.printStackTrace();
            return MxResult.CreateFail(result.getCode(), e.toString());
        }
    }

    private MxResult<byte[]> captureCompressEncryptAndSign(Context context, CaptureRequest captureRequest,
                                                           CaptureDetail captureDetails, MXDigitalid digitalIDParams) {
        //1.解析加密证书, 取出 RSA 公钥
        byte[] mosipX509Data = new byte[CIPER_CAPCITY];
        byte[] mosipX509Pub = new byte[CIPER_CAPCITY];
        // The length passed is the certificate string's character count, which matches its UTF-8
        // byte count for Base64 text; decoding writes into a fixed 5120-byte buffer, and a
        // non-positive length means failure.
        int mosipX509DataLen = mMXImageProcess.B64Decode(
                captureRequest.getMosipEncryptCert().getBytes(StandardCharsets.UTF_8),
                captureRequest.getMosipEncryptCert().length(),
                mosipX509Data);
        if (mosipX509DataLen <= 0) {
            return MxResult.CreateFail(MxErrorCode.BASE64_DECODE_FAILED);
        }
        int[] mosipX509PubLen = new int[1];
        // The RSA public key is extracted from the decoded certificate into mosipX509Pub, and its
        // length goes into the one-element array that is passed to the device later.
        int lRV = CertParseUnit.X509Certificate2RsaPublicKey(mosipX509Data, mosipX509Pub, mosipX509PubLen);
        if (lRV != 0) {
            return MxResult.CreateFail(lRV, "X509 Certificate to Rsa Public Key fail");
        }

        //2.计算证书摘要
        byte[] DigestContent = new byte[100];
        int[] DigestContentLen = new int[1];
        // The certificate is re-encoded from the decoded bytes, and the digest is computed over
        // that encoding rather than over the raw decoded buffer.
        byte[] encoded = CertParseUnit.getEncoded(mosipX509Data, mosipX509DataLen);
        if (encoded == null) {
            return MxResult.CreateFail(MxErrorCode.X509_ENCODE_FAILED);
        }
        // The digest uses algorithm byte 0x00 and the same device-plus-HashUtils split as other
        // hashing here when the encoding is over 2048 bytes.
        int generateDigestForJniResult = tmfGenerateDigestForJni((byte) 0x00, encoded, encoded.length, DigestContent, DigestContentLen);
        if (generateDigestForJniResult != 0) {
            return MxResult.CreateFail(generateDigestForJniResult, "X509 generate digest fail");
        }

        //3.摘要 Base 64 encode
        byte[] DigestContentB64 = new byte[100];
        int DigestContentB64Len = 0;
        // Standard Base64 is used here, not the URL-safe variant used for signed ids; the returned
        // length is passed to the device together with the text.
        lRV = mMXImageProcess.B64Encode(DigestContent, DigestContentLen[0], DigestContentB64, DigestContentB64.length);
        if (lRV <= 0) {
            return MxResult.CreateFail(lRV, "base 64 encode fail");
        }
        DigestContentB64Len = lRV;
        // The capture, compression, encryption and signing all happen in this single protocol
        // call; this class only supplies the public key and the certificate digest.
        return mMxUartProtocol.captureCompressEncryptAndSign(captureRequest, captureDetails, digitalIDParams,
                mosipX509Pub, mosipX509PubLen[0], DigestContentB64, DigestContentB64Len);
    }

    ///////////////////////////////////////////////////////////////////////////
    // upgrade
    ///////////////////////////////////////////////////////////////////////////
    /**
     * 进入升级
     *
     * @param upgradeType      升级类型
     * @param firmwareDataHead 固件数据
     * @return 进入升级结果
     */
    @Override
    public MxResult<Boolean> enterUpgrade(int upgradeType, byte[] firmwareDataHead) {
        // The header block is always sent as exactly 256 bytes. Shorter input is zero-padded, so
        // 10 bytes get 246 zeros, and longer input is truncated.
        return mMxUartProtocol.enterUpgrade(upgradeType, Arrays.copyOf(firmwareDataHead, 256));
    }

    /**
     * 打开升级总流程
     *
     * @param version 固件数据
     * @return Result
     */
    @Override
    public int upgradeOpen(String version) {
        return 0;
    }


    @Override
    public MxResult<Boolean> upgrade(byte[] hex,
                                     DownloadProgressCallback callback) {

        // 升级数据: 跳过 256 字节头部, 按 8192 字节分帧发送
        int remainder = (hex.length - 256) % 8192;
        int count;
        // Example: a 256 + 20000 byte image gives remainder 3616 and count 3, sent as frames of
        // 8192, 8192 and 3616 bytes. At 256 + 16384 there are two full frames, and a 256-byte
        // image sends nothing and returns success.
        if (remainder == 0) {
            count = (hex.length - 256) / 8192;
        } else {
            count = (hex.length - 256) / 8192 + 1;
        }
        int frameLen;
        byte[] theHex;
        for (int i = 0; i < count; i++) {
            if (remainder == 0) {
                frameLen = 8192;
            } else {
                if(i == count-1){
                    frameLen = remainder;
                }else{
                    frameLen = 8192;
                }
            }
            theHex = new byte[frameLen];

            // Frame i starts at byte 256 + i * 8192, so the frames above start at 256, 8448 and
            // 16640; the header bytes are never resent here.
            System.arraycopy(hex, i * 8192 + 256, theHex, 0, frameLen);
            MxResult<Boolean> mxResult = mMxUartProtocol.upgrade(
                    i,
                    theHex);
            if (!mxResult.isSuccess()) {
                return mxResult;
            }
            // Progress is reported after each accepted frame with a zero-based index, so the last
            // call is (count - 1, count); a rejected frame stops the loop before its callback
            // runs.
            callback.onDownloadProgress(i, count);
        }

        return MxResult.CreateSuccess();
    }
}
