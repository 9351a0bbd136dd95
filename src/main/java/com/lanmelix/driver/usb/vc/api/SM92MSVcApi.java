/*
 * Adapts a USB fingerprint reader to the FingerApi interface, mostly by forwarding each call to an
 * MxVcProtocol and adding checks, retries and Java-side work around it. openDevice must run first:
 * it caches the template feature type, stores the image size in the protocol and asks the device
 * to generate RSA key 3. Image capture combines device frames with finger-area, NFIQ, latent and
 * liveness scoring from native libraries, steered by a CaptureConfig. Several calls turn the
 * protocol's shared AES status on for one request and off again afterwards. The digest, signing
 * and AES helpers send at most 2048 bytes to the device and finish longer inputs in Java.
 */
package com.lanmelix.driver.usb.vc.api;

import android.content.Context;
import android.util.Log;

import com.lanmelix.alg.handshake.AlgHandshake;
import com.lanmelix.alg.handshake.MxAlgHandshakeClient;
import com.lanmelix.bean.CaptureConfig;
import com.lanmelix.bean.CaptureDetail;
import com.lanmelix.bean.CaptureRequest;
import com.lanmelix.bean.MXDeviceInfo;
import com.lanmelix.bean.MXDigitalid;
import com.lanmelix.bean.PidOptions;
import com.lanmelix.bean.RdsInfo;
import com.lanmelix.callback.DownloadProgressCallback;
import com.lanmelix.cipher.Digest;
import com.lanmelix.cipher.Encrypt;
import com.lanmelix.cipher.RSAEncrypt;
import com.lanmelix.common.LogUtils;
import com.lanmelix.common.MxErrorCode;
import com.lanmelix.common.MxImage;
import com.lanmelix.common.MxResult;
import com.lanmelix.driver.FingerApi;
import com.lanmelix.driver.usb.vc.connector.MxUsbDriver;
import com.lanmelix.driver.usb.vc.protocol.MxVcProtocol;
import com.lanmelix.driver.usb.vc.protocol.MxVcProtocolImpl;
import com.lanmelix.encryption.HashUtils;
import com.lanmelix.utils.CertParseUnit;
import com.lanmelix.utils.ImageProcess;
import com.lanmelix.utils.RandomUtils;
import com.neutral.fingerprint.ISOANSI;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bouncycastle.crypto.InvalidCipherTextException;
import org.json.JSONArray;
import org.json.JSONObject;
import org.zz.jni.LFDResidualApi92;

/**
 * Passes itself to AlgHandshake.AlgHandshakeInit as the handshake client. The AlgHandshake method
 * below is the one that forwards handshake bytes to the device through the protocol.
 */
public class SM92MSVcApi implements FingerApi, MxAlgHandshakeClient {
    private static final String TAG = SM92MSVcApi.class.getName();
    /**
     * One shared CaptureConfig, used by the overloads that take no config: getImage, enroll,
     * uploadFeature and downloadFeature.
     */
    private static final CaptureConfig DEFAULT_CONFIG = CaptureConfig.newInstance();
    /**
     * Size of the scratch buffers for Base64 output, signatures, certificates and digital IDs.
     * These buffers start zero-filled, so strings built from them end in NUL characters, and
     * removeSurplus cuts those off.
     */
    private static final int CIPER_CAPCITY = 5120;
    /**
     * Largest length sent to the device in one digest or AES call. For longer inputs the device
     * gets only the first 2048 bytes, and the full result is computed in Java. The same limit caps
     * base64Encode and writeData.
     */
    public static final int MAX_DATA_LEN = 2048;
    /**
     * Upper bound on inputContentLen in asymmetricEncryptionX509. Longer content is rejected with
     * MAXIMUM_LENGTH_ERROR before the device is contacted.
     */
    public static final int RSA_ENCRYPT_DATA_LEN_MAX = 245;
    private final MxUsbDriver mFingerDriver;
    /**
     * When true, these calls fail at once with NOT_SUPPORTED_THIS_FUNCTION: getFinalImage, both
     * getVideoImage overloads, getImage, captureImages, uploadImage and
     * getFinalImageAutomatically. Enrollment, templates and crypto calls are not affected.
     */
    private final boolean isL1Device;
    private final MxVcProtocol mFingerProtocol;
    /**
     * Cached template format, 0 until openDevice, getFeatureType or setFeatureType succeeds.
     * uploadFeature and downloadFeature refuse any featureType that differs from it.
     */
    private int mFeatureType = 0;
    /**
     * Supplies the Base64 and Base64-URL encoders and the Base64 decoder. Each writes into a
     * caller buffer and returns a positive length on success; a return of 0 or less is treated as
     * failure.
     */
    private final ImageProcess mMXImageProcess;

    /**
     * The driver is used only by closeDevice; the protocol carries every other device command. The
     * protocol must be an MxVcProtocolImpl, because openDevice casts it to set the image size.
     */
    public SM92MSVcApi(MxUsbDriver fingerDriver, MxVcProtocol fingerProtocol, boolean isL1Device) {
        this.mFingerDriver = fingerDriver;
        this.mFingerProtocol = fingerProtocol;
        this.isL1Device = isL1Device;
        this.mMXImageProcess = new ImageProcess();
    }

    /**
     * create and destroy do no work and report 0. Device setup happens in openDevice.
     */
    @Override
    public int create(Context context) {
        return 0;
    }

    @Override
    public int destroy() {
        return 0;
    }

    /**
     * Runs three device steps in a fixed order and returns the code of the first one that fails:
     * read the feature type, read the image size, generate RSA key 3. It returns 0 when all three
     * pass.
     */
    @Override
    public int openDevice() {
        // The feature type is cached first, so that template uploads and downloads can be checked
        // against it even if a later open step fails.
        MxResult<Integer> featureType = this.mFingerProtocol.getFeatureType();
        if (featureType.isSuccess()) {
            this.mFeatureType = featureType.getData();
            // The reply is a two-element array, index 0 width and index 1 height. Both values are
            // written into the protocol implementation through the casts below.
            MxResult<int[]> imageWH = this.mFingerProtocol.getImageWidthHeight();
            if (imageWH.isSuccess()) {
                ((MxVcProtocolImpl) this.mFingerProtocol).setImageWidth(imageWH.getData()[0]);
                ((MxVcProtocolImpl) this.mFingerProtocol).setImageHeight(imageWH.getData()[1]);
                // Key 3 is generated on every open. A failed reply whose sw1 is 2 is accepted like
                // a success and open returns 0. Any other failure returns its own code.
                MxResult<Boolean> genRSAKeyAirResult = genRSAKeyAir(3);
                if (genRSAKeyAirResult.isSuccess() || genRSAKeyAirResult.getSw1() == 2) {
                    return 0;
                }
                return genRSAKeyAirResult.getCode();
            }
            return imageWH.getCode();
        }
        return featureType.getCode();
    }

    @Override
    public int closeDevice() {
        return this.mFingerDriver.close(0);
    }

    @Override
    public MxResult<Boolean> setDeviceBaudRate(int baudRate) {
        return this.mFingerProtocol.setDeviceBaudRate(baudRate);
    }

    /**
     * Turns the handshake library's status into an MxResult. The library's success code maps to
     * CreateSuccess; any other code is returned as a failure with an empty message.
     */
    @Override
    public MxResult<?> algHandshakeFree() {
        int free = AlgHandshake.AlgHandshakeFree();
        if (free == AlgHandshake.Error_AlgHandshakeSuccess.Code) {
            return MxResult.CreateSuccess();
        }
        return MxResult.CreateFail(free, "");
    }

    /**
     * Authorises the LFD/residual library with flag true. A result of 0 is success; any other
     * value is passed back as the failure code.
     */
    @Override
    public MxResult<?> authLFDResidualAlg(Context context) {
        int result = LFDResidualApi92.authAlg(context, true);
        LogUtils.d(TAG, "auth 92 LFD Residual Alg : %d", Integer.valueOf(result));
        if (result == 0) {
            return MxResult.CreateSuccess();
        }
        return MxResult.CreateFail(result, "Algorithm error, please find the algorithm error table");
    }

    @Override
    public MxResult<?> freeLFDResidualAlg() {
        int result = LFDResidualApi92.free();
        if (result == 0) {
            return MxResult.CreateSuccess();
        }
        return MxResult.CreateFail(result, "Algorithm error, please find the algorithm error table");
    }

    /**
     * Registers this object as the handshake client. Success and failure are mapped the same way
     * as in algHandshakeFree.
     */
    @Override
    public MxResult<?> algHandshakeInit() {
        int init = AlgHandshake.AlgHandshakeInit(this);
        if (init == AlgHandshake.Error_AlgHandshakeSuccess.Code) {
            return MxResult.CreateSuccess();
        }
        return MxResult.CreateFail(init, "");
    }

    /**
     * Callback for the handshake library. It forwards inData to the device with outMaxLen as the
     * reply limit, copies the reply into outData, and returns the reply length on success or the
     * protocol error code on failure.
     */
    public int AlgHandshake(byte[] inData, int inLen, byte[] outData, int outMaxLen) {
        MxResult<byte[]> response = this.mFingerProtocol.algHandshake(inData, inLen, outMaxLen);
        Log.d(TAG, "AlgHandshake: response:" + response);
        if (response.isSuccess()) {
            // The copy uses the reply's own length, not outMaxLen, so outData must be at least as
            // long as the device reply.
            System.arraycopy(response.getData(), 0, outData, 0, response.getData().length);
            return response.getData().length;
        }
        return response.getCode();
    }

    /**
     * This variant and the two SM861 variants below return 0 without calling the device and leave
     * their buffers untouched.
     */
    public int AlgHandshakeForTMF20(byte[] inData) {
        return 0;
    }

    public int AlgHandshakeForSM861(byte[] inData, byte[] outData) {
        return 0;
    }

    public int AlgHandshakeForSM861Ex(byte[] inData, byte[] outData) {
        return 0;
    }

    public int AlgHandshakeForSM861V3(byte[] inData, byte[] outData) {
        return 0;
    }

    @Override
    public String getSDKVersion() {
        return "2.1.5";
    }

    /**
     * Initialises the LFD/residual library on first use and returns null if that fails. The init
     * state is shared with the capture checks, so a version query can be the call that initialises
     * the library.
     */
    @Override
    public String getLFDAlgVersion() {
        if (!LFDResidualApi92.isInited()) {
            int init = LFDResidualApi92.init();
            if (init != 0) {
                return null;
            }
        }
        return LFDResidualApi92.getLFDAlgVersion();
    }

    /**
     * Follows the same lazy-init rule as getLFDAlgVersion but returns the RFD version string.
     */
    @Override
    public String getRFDAlgVersion() {
        if (!LFDResidualApi92.isInited()) {
            int init = LFDResidualApi92.init();
            if (init != 0) {
                return null;
            }
        }
        return LFDResidualApi92.getRFDAlgVersion();
    }

    @Override
    public MxResult<String> getDeviceInfo() {
        return this.mFingerProtocol.getDeviceInfo();
    }

    @Override
    public MxResult<String[]> getDeviceFactoryInfo() {
        return this.mFingerProtocol.getDeviceFactoryInfo();
    }

    public MxResult<Boolean> setDeviceFactoryInfo(String manufacturer, String model) {
        return this.mFingerProtocol.setDeviceFactoryInfo(manufacturer, model);
    }

    @Override
    public MxResult<String> getDeviceInternalVersion() {
        return this.mFingerProtocol.getDeviceInternalVersion();
    }

    @Override
    public MxResult<String> getDeviceSerialNumber() {
        return this.mFingerProtocol.getDeviceSerialNumber();
    }

    @Override
    public MxResult<Boolean> setDeviceSerialNumber(String serialNumber) {
        return this.mFingerProtocol.setDeviceSerialNumber(serialNumber);
    }

    @Override
    public MxResult<String> getStoreMaxNumber() {
        return this.mFingerProtocol.getStoreMaxNumber();
    }

    @Override
    public MxResult<int[]> getStoreMaxNumber(Integer flag) {
        return this.mFingerProtocol.getStoreMaxNumber(flag);
    }

    @Override
    public MxResult<Boolean> lamp(int no, int control) {
        return this.mFingerProtocol.lamp(no, control);
    }

    /**
     * Returns one raw device frame with no area or quality checks.
     */
    @Override
    public MxResult<MxImage> getFinalImage() {
        if (this.isL1Device) {
            return MxResult.CreateFail(MxErrorCode.NOT_SUPPORTED_THIS_FUNCTION);
        }
        return this.mFingerProtocol.getFinalImage();
    }

    /**
     * Reads one frame and stores its finger area in the image tag. A negative area from ISOANSI is
     * a library error: for example, an area of -3 turns into a failure with code -3, and an area
     * of 45 is stored as tag 45.
     */
    @Override
    public MxResult<MxImage> getVideoImage() {
        if (this.isL1Device) {
            return MxResult.CreateFail(MxErrorCode.NOT_SUPPORTED_THIS_FUNCTION);
        }
        MxResult<MxImage> result = this.mFingerProtocol.getFinalImage();
        if (result.isSuccess()) {
            int area = ISOANSI.zzCalcFingerArea(result.getData().data, result.getData().width, result.getData().height);
            if (area >= 0) {
                result.getData().tag = area;
            } else {
                return MxResult.CreateFail(area, "Algorithm error, please find the algorithm error table");
            }
        }
        return result;
    }

    /**
     * Scores one frame in a fixed order: area, then optional NFIQ, latent and liveness. The first
     * rejection ends the call, and each rejection result still carries the frame. On success the
     * message lists how long each stage took.
     */
    @Override
    public MxResult<MxImage> getVideoImage(CaptureConfig config) {
        if (this.isL1Device) {
            return MxResult.CreateFail(MxErrorCode.NOT_SUPPORTED_THIS_FUNCTION);
        }
        StringBuilder msg = new StringBuilder();
        long start = System.currentTimeMillis();
        MxResult<MxImage> getVideoImageResult = this.mFingerProtocol.getFinalImage();
        if (!getVideoImageResult.isSuccess()) {
            return getVideoImageResult;
        }
        long getImage = System.currentTimeMillis();
        msg.append("Image Time : ").append(getImage - start).append("ms");
        int imageArea = ISOANSI.zzCalcFingerArea(getVideoImageResult.getData().data, getVideoImageResult.getData().width, getVideoImageResult.getData().height);
        if (imageArea < 0) {
            return MxResult.CreateFail(imageArea, "Algorithm error, please find the algorithm error table");
        }
        // With areaScore 40, an area of 35 returns AREA_EXCEPTION together with the frame and the
        // device sw1, so a caller can still show the image.
        if (imageArea < config.getAreaScore()) {
            return MxResult.Create(MxErrorCode.AREA_EXCEPTION.getCode(), MxErrorCode.AREA_EXCEPTION.getMessage(), getVideoImageResult.getSw1(), getVideoImageResult.getData());
        }
        getVideoImageResult.getData().tag = imageArea;
        long calcFingerAreaTime = System.currentTimeMillis();
        msg.append("\nArea Time : ").append(calcFingerAreaTime - getImage).append("ms");
        MxImage areaOKImage = getVideoImageResult.getData();
        long nfiqTime = calcFingerAreaTime;
        // NFIQ runs only for levels 1 to 5, and lower scores are better. With level 3, a score of
        // 4 is rejected with NFIQ_EXCEPTION and a score of 2 passes.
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
            msg.append("\nNFIQ Time : ").append(nfiqTime - calcFingerAreaTime).append("ms");
        }
        long latentTime = nfiqTime;
        // Any nonzero latent level triggers the check here, negative ones included, whereas
        // getImage requires 1 to 5. An init failure puts the init code into the slot the other
        // returns use for sw1.
        if (config.getLatentLevel() != 0) {
            LogUtils.d(TAG, "Latent start LatentLevel : %d", config.getLatentLevel());
            if (!LFDResidualApi92.isInited()) {
                int init = LFDResidualApi92.init();
                LogUtils.d(TAG, "92 Latent : LatentApi.init() : %d", init);
                if (init != 0) {
                    LogUtils.d(TAG, "Latent error : LatentApi.init() : %d", init);
                    return MxResult.Create(MxErrorCode.LATENT_INITIALIZATION_EXCEPTION.getCode(), MxErrorCode.LATENT_INITIALIZATION_EXCEPTION.getMessage(), init, getVideoImageResult.getData());
                }
            }
            int[] result = new int[1];
            LogUtils.d(TAG, "Latent fingerResidualWithLevel : width: %d , height: %d , LatentLeve: %d", areaOKImage.width, areaOKImage.height, config.getLatentLevel());
            int ret = LFDResidualApi92.fingerResidualWithLevel(areaOKImage.data, areaOKImage.width, areaOKImage.height, config.getLatentLevel(), result);
            if (ret != 0) {
                LogUtils.d(TAG, "Latent error : %d", ret);
                return MxResult.Create(MxErrorCode.LATENT_INITIALIZATION_EXCEPTION.getCode(), MxErrorCode.LATENT_INITIALIZATION_EXCEPTION.getMessage(), getVideoImageResult.getSw1(), getVideoImageResult.getData());
            }
            LogUtils.d(TAG, "Latent result : %d", result[0]);
            // A nonzero verdict is reported as LATENT_EXCEPTION, with the verdict value in the sw1
            // slot and the frame attached.
            if (result[0] != 0) {
                return MxResult.Create(MxErrorCode.LATENT_EXCEPTION.getCode(), MxErrorCode.LATENT_EXCEPTION.getMessage(), result[0], getVideoImageResult.getData());
            }
            latentTime = System.currentTimeMillis();
            msg.append("\nLatent Time : ").append(latentTime - nfiqTime).append("ms");
        }
        long lfdTime = latentTime;
        // Liveness follows the same pattern as the latent block: lazy init, then a library call
        // error reported as LFD_INITIALIZATION_EXCEPTION, then a nonzero verdict reported as
        // LFD_EXCEPTION.
        if (config.getLfdLevel() != 0) {
            LogUtils.d(TAG, "LFD start LfdLevel : %d", config.getLfdLevel());
            if (!LFDResidualApi92.isInited()) {
                int init = LFDResidualApi92.init();
                if (init != 0) {
                    LogUtils.d(TAG, "LFD error : LFDApi.init() : %d", init);
                    return MxResult.Create(MxErrorCode.LFD_INITIALIZATION_EXCEPTION.getCode(), MxErrorCode.LFD_INITIALIZATION_EXCEPTION.getMessage(), init, getVideoImageResult.getData());
                }
            }
            int[] result = new int[1];
            LogUtils.d(TAG, "LFD fingerLiveWithLevel : width: %d , height: %d , LfdLeve: %d", getVideoImageResult.getData().width, getVideoImageResult.getData().height, config.getLfdLevel());
            int ret = LFDResidualApi92.fingerLiveWithLevel(getVideoImageResult.getData().data, getVideoImageResult.getData().width, getVideoImageResult.getData().height, config.getLfdLevel(), result);
            if (ret != 0) {
                LogUtils.d(TAG, "LFD error : %d", ret);
                return MxResult.Create(MxErrorCode.LFD_INITIALIZATION_EXCEPTION.getCode(), MxErrorCode.LFD_INITIALIZATION_EXCEPTION.getMessage(), getVideoImageResult.getSw1(), getVideoImageResult.getData());
            }
            LogUtils.d(TAG, "LFD result : %d", result[0]);
            if (result[0] != 0) {
                return MxResult.Create(MxErrorCode.LFD_EXCEPTION.getCode(), MxErrorCode.LFD_EXCEPTION.getMessage(), result[0], getVideoImageResult.getData());
            }
            lfdTime = System.currentTimeMillis();
            msg.append("\nLFD Time : ").append(lfdTime - latentTime).append("ms");
        }
        // Success wraps the frame with the timing text, for example "Image Time : 120ms\nArea Time
        // : 8ms". The NFIQ, latent and LFD lines appear only when those stages ran.
        return MxResult.CreateSuccess(getVideoImageResult, msg.toString());
    }

    @Override
    public MxResult<MxImage> getImage() {
        return getImage(DEFAULT_CONFIG);
    }

    /**
     * Polls frames until one passes the area check, and the quality and liveness checks when they
     * are configured, or until the deadline. It then takes a fresh automatic capture and returns
     * that capture. The lamp and the protocol's AES status are restored in the finally block on
     * every exit after the key step.
     */
    @Override
    public MxResult<MxImage> getImage(CaptureConfig config) {
        if (this.isL1Device) {
            return MxResult.CreateFail(MxErrorCode.NOT_SUPPORTED_THIS_FUNCTION);
        }
        // The key is the config's key string turned into bytes with the platform charset. If the
        // device refuses it, the call ends here, before the lamp is turned on.
        if (config.getAESStatus() == CaptureConfig.AES_DEVICE) {
            MxResult<Boolean> aesKeyResult = this.mFingerProtocol.setAESKey(config.getAESConfig().getKey().getBytes());
            if (!aesKeyResult.isSuccess()) {
                return MxResult.CreateFail(aesKeyResult);
            }
        }
        // The status is set in both cases, so a config without device AES explicitly clears any
        // state left by an earlier call.
        this.mFingerProtocol.setAESStatus(config.getAESStatus() == CaptureConfig.AES_DEVICE);
        // -1 waits without limit, 0 does not wait at all
        long deadline = config.getTimeout() == CaptureConfig.TIMEOUT_FOREVER ? Long.MAX_VALUE : config.getTimeout() == CaptureConfig.TIMEOUT_TRY_ONCE ? 0L : System.currentTimeMillis() + config.getTimeout();
        // Starting point for the time reported in the returned image; it is moved forward by
        // near-empty frames inside the loop.
        long startTime = System.currentTimeMillis();
        try {
            // Turns lamp 0 on (control 1) for the whole capture; the finally block turns it off
            // with control 0.
            lamp(0, 1);
            MxImage areaOKImage = null;
            int failNumber = 0;
            int passNumber = 0;
            // A timeout of 0 sets deadline to 0, so this loop never runs and the deadline check
            // below reports ACQUISITION_TIMEOUT. A timeout of -1 leaves the loop to run until a
            // frame is accepted or a step fails.
            while (System.currentTimeMillis() < deadline) {
                // Any frame read failure ends the capture at once; there is no retry.
                MxResult<MxImage> image = this.mFingerProtocol.getFinalImage();
                if (!image.isSuccess()) {
                    return MxResult.CreateFail(image);
                }
                assert image.getData() != null;
                // The preview callback sees every frame before scoring, including frames that are
                // rejected later.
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
                // Frames with an area below 10 restart the clock, so the reported time counts from
                // the last near-empty frame. If the sensor is empty until 3000 ms and the finger
                // lands then, the time counts from about 3000 ms.
                if (imageArea < 10) {
                    startTime = System.currentTimeMillis();
                }
                // A frame below areaScore is only logged and skipped; the loop keeps polling until
                // the deadline.
                if (imageArea < config.getAreaScore()) {
                    LogUtils.d(TAG, "finger are : reject");
                } else {
                    areaOKImage = image.getData();
                    // Without liveness, the first frame that passes the area check ends the loop.
                    // NFIQ and latent are then checked once, after the loop.
                    if (config.getLfdLevel() <= 0) {
                        break;
                    }
                    // Liveness is scored only on frames with NFIQ 3 or better, whatever the
                    // config's NFIQ level is. A worse frame is skipped and counted as neither a
                    // pass nor a fail.
                    int nfiqForLFDLevel = 3;
                    LogUtils.d(TAG, "Nfiq for LFD : width: %d , height: %d , NfiqLeve: %d", areaOKImage.width, areaOKImage.height, nfiqForLFDLevel);
                    int nfiq = ISOANSI.zzGetQualityNFIQScore(areaOKImage.data, areaOKImage.width, areaOKImage.height);
                    if (nfiq < 0) {
                        return MxResult.CreateFail(nfiq, "Algorithm error, please find the algorithm error table");
                    }
                    LogUtils.d(TAG, "nfiq for LFD : %d nfiqNeed : %d", nfiq, nfiqForLFDLevel);
                    if (nfiq > nfiqForLFDLevel) {
                        LogUtils.d(TAG, "nfiq for LFD : reject");
                    } else {
                        // On the liveness path, latent is checked on every frame that reaches this
                        // point, and a latent rejection ends the whole capture instead of moving
                        // on to another frame.
                        if (config.getLatentLevel() > 0 && config.getLatentLevel() <= 5) {
                            MxResult<Boolean> latentRe = checkLatent(areaOKImage, config.getLatentLevel());
                            if (!latentRe.isSuccess()) {
                                return MxResult.CreateFail(latentRe);
                            }
                        }
                        int lfdLevel = config.getLfdLevel();
                        LogUtils.d(TAG, "%d - Lfd start LfdLevel : %d", passNumber + failNumber, lfdLevel);
                        // An init error or a library call error ends the capture with
                        // LFD_INITIALIZATION_EXCEPTION; the native code is logged but not
                        // returned.
                        if (!LFDResidualApi92.isInited()) {
                            long initStart = System.currentTimeMillis();
                            int init = LFDResidualApi92.init();
                            LogUtils.d(TAG, "LFD LFDApi.init() time : %d", System.currentTimeMillis() - initStart);
                            if (init != 0) {
                                LogUtils.d(TAG, "LFD error : LFDApi.init() : %d", init);
                                return MxResult.CreateFail(MxErrorCode.LFD_INITIALIZATION_EXCEPTION);
                            }
                        }
                        int[] result = new int[1];
                        LogUtils.d(TAG, "Lfd fingerLiveWithLevel : width: %d , height: %d , LfdLeve: %d", areaOKImage.width, areaOKImage.height, lfdLevel);
                        int ret = LFDResidualApi92.fingerLiveWithLevel(areaOKImage.data, areaOKImage.width, areaOKImage.height, lfdLevel, result);
                        if (ret != 0) {
                            LogUtils.d(TAG, "LFD error : %d", ret);
                            return MxResult.CreateFail(MxErrorCode.LFD_INITIALIZATION_EXCEPTION);
                        }
                        LogUtils.d(TAG, "LFD result : %d", result[0]);
                        // A live result ends the search only if no frame has failed yet. After the
                        // first failure the loop can no longer break, so it runs to the deadline
                        // and the counts are settled there. With no deadline (timeout -1) they are
                        // settled as soon as the passes catch up with the fails.
                        if (result[0] == 0) {
                            if (failNumber == 0) {
                                break;
                            }
                            passNumber++;
                            if (config.getTimeout() == CaptureConfig.TIMEOUT_FOREVER && passNumber >= failNumber) {
                                break;
                            }
                        } else {
                            LogUtils.d(TAG, "LFD : reject");
                            // Each rejected frame adds one fail. With a finite timeout, the
                            // sequence fail, pass, fail followed by the deadline leaves failNumber
                            // 2 and passNumber 1.
                            failNumber++;
                        }
                    }
                }
            }
            // A timeout of -1 never reaches this branch, because Long.MAX_VALUE is never passed.
            // Without liveness, reaching the deadline means no frame passed the area check, so the
            // result is a timeout. With liveness, no scored frames gives a timeout and more fails
            // than passes gives LFD_EXCEPTION; for example 2 to 1 fails. A tie or more passes,
            // such as 1 to 1, falls through to the final capture.
            if (System.currentTimeMillis() >= deadline) {
                if (config.getLfdLevel() <= 0) {
                    return MxResult.CreateFail(MxErrorCode.ACQUISITION_TIMEOUT);
                }
                LogUtils.d(TAG, "passNumber: %d , failNumber: %d", passNumber, failNumber);
                if (failNumber == 0 && passNumber == 0) {
                    return MxResult.CreateFail(MxErrorCode.ACQUISITION_TIMEOUT);
                }
                if (failNumber > passNumber) {
                    return MxResult.CreateFail(MxErrorCode.LFD_EXCEPTION);
                }
            }
            // The post-loop NFIQ and latent checks apply only to the path without liveness. On the
            // liveness path those gates already ran per frame, with NFIQ fixed at 3.
            if (config.getLfdLevel() <= 0) {
                if (config.getNfiqLevel() > 0 && config.getNfiqLevel() <= 5) {
                    int nfiqLevel = config.getNfiqLevel();
                    LogUtils.d(TAG, "Nfiq : width: %d , height: %d , NfiqLeve: %d", areaOKImage.width, areaOKImage.height, nfiqLevel);
                    int nfiq = ISOANSI.zzGetQualityNFIQScore(areaOKImage.data, areaOKImage.width, areaOKImage.height);
                    if (nfiq < 0) {
                        return MxResult.CreateFail(nfiq, "Algorithm error, please find the algorithm error table");
                    }
                    LogUtils.d(TAG, "nfiq : %d nfiqNeed : %d", nfiq, nfiqLevel);
                    if (nfiq > nfiqLevel) {
                        LogUtils.d(TAG, "nfiq : reject");
                        return MxResult.CreateFail(MxErrorCode.NFIQ_EXCEPTION);
                    }
                }
                if (config.getLatentLevel() > 0 && config.getLatentLevel() <= 5) {
                    MxResult<Boolean> latentRe = checkLatent(areaOKImage, config.getLatentLevel());
                    if (!latentRe.isSuccess()) {
                        return MxResult.CreateFail(latentRe);
                    }
                }
            }
            LogUtils.d(TAG, "start get Final Image Automatically - 2000");
            // The image returned is this new automatic capture with a 2000 ms limit, not the frame
            // accepted in the loop; loop frames only decide whether to get this far.
            MxResult<MxImage> imageAutomatically = this.mFingerProtocol.getFinalImageAutomatically(2000);
            if (!imageAutomatically.isSuccess()) {
                return imageAutomatically;
            }
            areaOKImage = imageAutomatically.getData();
            int imageArea = ISOANSI.zzCalcFingerArea(areaOKImage.data, areaOKImage.width, areaOKImage.height);
            if (imageArea < 0) {
                return MxResult.CreateFail(imageArea, "Algorithm error, please find the algorithm error table");
            }
            LogUtils.v(TAG, "final imageArea: %d", imageArea);
            // The final capture must pass the area threshold again; it fails with AREA_EXCEPTION
            // even though a loop frame was accepted.
            if (imageArea < config.getAreaScore()) {
                return MxResult.CreateFail(MxErrorCode.AREA_EXCEPTION);
            }
            areaOKImage.tag = imageArea;
            // The tag holds the final image's area, and time holds the milliseconds since
            // startTime.
            areaOKImage.time = System.currentTimeMillis() - startTime;
            return MxResult.CreateSuccess(areaOKImage);
        } finally {
            // This runs on every return from inside the try, failures included. The lamp is turned
            // off and the AES status is cleared so later commands go unencrypted.
            lamp(0, 0);
            this.mFingerProtocol.setAESStatus(false);
        }
    }

    /**
     * Shared latent check for getImage. It initialises the library if needed and maps an init or
     * call error to LATENT_INITIALIZATION_EXCEPTION and a nonzero verdict to LATENT_EXCEPTION,
     * discarding the native codes.
     */
    private MxResult<Boolean> checkLatent(MxImage image, int latentLevel) {
        LogUtils.d(TAG, "Latent start LatentLevel : %d", latentLevel);
        if (!LFDResidualApi92.isInited()) {
            int init = LFDResidualApi92.init();
            if (init != 0) {
                LogUtils.d(TAG, "Latent error : LatentApi.init() : %d", init);
                return MxResult.CreateFail(MxErrorCode.LATENT_INITIALIZATION_EXCEPTION);
            }
        }
        int[] result = new int[1];
        LogUtils.d(TAG, "Latent fingerResidualWithLevel : width: %d , height: %d , LatentLeve: %d", image.width, image.height, latentLevel);
        int ret = LFDResidualApi92.fingerResidualWithLevel(image.data, image.width, image.height, latentLevel, result);
        if (ret != 0) {
            LogUtils.d(TAG, "Latent error : %d", ret);
            return MxResult.CreateFail(MxErrorCode.LATENT_INITIALIZATION_EXCEPTION);
        }
        LogUtils.d(TAG, "Latent result : %d", result[0]);
        if (result[0] != 0) {
            return MxResult.CreateFail(MxErrorCode.LATENT_EXCEPTION);
        }
        return MxResult.CreateSuccess(true);
    }

    @Override
    public MxResult<Boolean> enroll(int flag, int bufferId, boolean checkDuplicates) {
        return enroll(flag, bufferId, checkDuplicates, DEFAULT_CONFIG);
    }

    /**
     * Installs the config's AES key if device AES is requested, then enrols with the status set to
     * match the config. The status is turned off again once the protocol call returns.
     */
    @Override
    public MxResult<Boolean> enroll(int flag, int bufferId, boolean checkDuplicates, CaptureConfig config) {
        if (config.getAESStatus() == CaptureConfig.AES_DEVICE) {
            MxResult<Boolean> aesKeyResult = this.mFingerProtocol.setAESKey(config.getAESConfig().getKey().getBytes());
            if (!aesKeyResult.isSuccess()) {
                return MxResult.CreateFail(aesKeyResult);
            }
        }
        this.mFingerProtocol.setAESStatus(config.getAESStatus() == CaptureConfig.AES_DEVICE);
        MxResult<Boolean> enroll = this.mFingerProtocol.fingerEnroll(flag, bufferId, checkDuplicates);
        this.mFingerProtocol.setAESStatus(false);
        return enroll;
    }

    /**
     * Captures the live finger into buffer 1 with flag 0, then matches (flag, bufferId) against
     * it. Buffer 1 is overwritten on every call, and an enrollment failure is returned unchanged.
     */
    @Override
    public MxResult<Boolean> verify(int flag, int bufferId) {
        MxResult<Boolean> result = this.mFingerProtocol.fingerEnroll(0, 1, false);
        if (result.isSuccess()) {
            result = this.mFingerProtocol.match(flag, bufferId, 0, 1);
        }
        return result;
    }

    /**
     * Uses the same buffer-1 capture as verify, then searches pageNum entries from startPage. A
     * failed capture is rebuilt as an Integer result from its sw1, code and message.
     */
    @Override
    public MxResult<Integer> search(int startPage, int pageNum) {
        MxResult<Boolean> fingerEnroll = this.mFingerProtocol.fingerEnroll(0, 1, false);
        if (fingerEnroll.isSuccess()) {
            return this.mFingerProtocol.fingerSearch(1, startPage, pageNum);
        }
        return MxResult.CreateFail(fingerEnroll.getSw1(), fingerEnroll.getCode(), fingerEnroll.getMsg());
    }

    @Override
    public MxResult<Boolean> detectFinger() {
        return this.mFingerProtocol.detectFinger();
    }

    @Override
    public MxResult<Integer> captureImages() {
        if (this.isL1Device) {
            return MxResult.CreateFail(MxErrorCode.NOT_SUPPORTED_THIS_FUNCTION);
        }
        return this.mFingerProtocol.captureImages();
    }

    @Override
    public MxResult<MxImage> uploadImage() {
        if (this.isL1Device) {
            return MxResult.CreateFail(MxErrorCode.NOT_SUPPORTED_THIS_FUNCTION);
        }
        return this.mFingerProtocol.uploadImage();
    }

    /**
     * Refreshes the cached feature type only when the device answers successfully; on failure the
     * old cached value is kept.
     */
    @Override
    public MxResult<Integer> getFeatureType() {
        MxResult<Integer> featureType = this.mFingerProtocol.getFeatureType();
        if (featureType.isSuccess()) {
            this.mFeatureType = featureType.getData();
        }
        return featureType;
    }

    /**
     * The cache changes only after the device accepts the new type, so it keeps matching the
     * device.
     */
    @Override
    public MxResult<Boolean> setFeatureType(int featureType) {
        MxResult<Boolean> featureTypeTemp = this.mFingerProtocol.setFeatureType(featureType);
        if (featureTypeTemp.isSuccess()) {
            this.mFeatureType = featureType;
        }
        return featureTypeTemp;
    }

    @Override
    public MxResult<Boolean> fingerEnroll(int flag, int bufferId, boolean checkDuplicates) {
        return this.mFingerProtocol.fingerEnroll(flag, bufferId, checkDuplicates);
    }

    @Override
    public MxResult<Boolean> match(int flagA, int bufferIdA, int flagB, int bufferIdB) {
        return this.mFingerProtocol.match(flagA, bufferIdA, flagB, bufferIdB);
    }

    @Override
    public MxResult<Integer> fingerSearch(int bufferId, int startPage, int pageNum) {
        return this.mFingerProtocol.fingerSearch(bufferId, startPage, pageNum);
    }

    @Override
    public MxResult<Boolean> fingerDelete(int flag, int bufferId) {
        return this.mFingerProtocol.fingerDelete(flag, bufferId);
    }

    @Override
    public MxResult<Boolean> fingerErase() {
        return this.mFingerProtocol.fingerErase();
    }

    @Override
    public MxResult<byte[]> uploadFeature(int flag, int bufferId, int featureType) {
        return uploadFeature(flag, bufferId, featureType, DEFAULT_CONFIG);
    }

    /**
     * The requested type must match the cached one. For example, with a cached type of 1, a
     * request for type 2 returns MOD_TEMPLATE_FORMAT_ERROR without contacting the device. The AES
     * handling is the same as in enroll.
     */
    @Override
    public MxResult<byte[]> uploadFeature(int flag, int bufferId, int featureType, CaptureConfig config) {
        if (this.mFeatureType != featureType) {
            return MxResult.Create(MxErrorCode.MOD_TEMPLATE_FORMAT_ERROR);
        }
        if (config.getAESStatus() == CaptureConfig.AES_DEVICE) {
            MxResult<Boolean> aesKeyResult = this.mFingerProtocol.setAESKey(config.getAESConfig().getKey().getBytes());
            if (!aesKeyResult.isSuccess()) {
                return MxResult.CreateFail(aesKeyResult);
            }
        }
        this.mFingerProtocol.setAESStatus(config.getAESStatus() == CaptureConfig.AES_DEVICE);
        MxResult<byte[]> uploadFeature = this.mFingerProtocol.uploadFeature(flag, bufferId);
        this.mFingerProtocol.setAESStatus(false);
        return uploadFeature;
    }

    @Override
    public MxResult<Boolean> downloadFeature(int flag, int bufferId, int featureType, byte[] feature) {
        return downloadFeature(flag, bufferId, featureType, feature, DEFAULT_CONFIG);
    }

    /**
     * Applies the same feature-type check and AES bracketing as uploadFeature before the template
     * is sent to the device.
     */
    @Override
    public MxResult<Boolean> downloadFeature(int flag, int bufferId, int featureType, byte[] feature, CaptureConfig config) {
        if (this.mFeatureType != featureType) {
            return MxResult.Create(MxErrorCode.MOD_TEMPLATE_FORMAT_ERROR);
        }
        if (config.getAESStatus() == CaptureConfig.AES_DEVICE) {
            MxResult<Boolean> aesKeyResult = this.mFingerProtocol.setAESKey(config.getAESConfig().getKey().getBytes());
            if (!aesKeyResult.isSuccess()) {
                return MxResult.CreateFail(aesKeyResult);
            }
        }
        this.mFingerProtocol.setAESStatus(config.getAESStatus() == CaptureConfig.AES_DEVICE);
        MxResult<Boolean> downloadFeature = this.mFingerProtocol.downloadFeature(flag, bufferId, feature);
        this.mFingerProtocol.setAESStatus(false);
        return downloadFeature;
    }

    @Override
    public MxResult<MxImage> getFinalImageAutomatically(int timeout) {
        if (this.isL1Device) {
            return MxResult.CreateFail(MxErrorCode.NOT_SUPPORTED_THIS_FUNCTION);
        }
        return this.mFingerProtocol.getFinalImageAutomatically(timeout);
    }

    /**
     * Numbers above 10 are shifted down by 7, then only 0 to 8 are accepted. For example, 11
     * becomes 4, 15 becomes 8, and 16 becomes 9, which is rejected; 9 and 10 are rejected
     * unchanged.
     */
    @Override
    public MxResult<Boolean> writeFileToDevice(int certificateNumber, int certificateLength, byte[] certificate) {
        if (certificateNumber > 10) {
            certificateNumber = (byte) (certificateNumber - 7);
        }
        if (certificateNumber < 0 || certificateNumber > 8) {
            return MxResult.CreateFail(MxErrorCode.PARAMETER_ERROR);
        }
        LogUtils.d(TAG, "CertificateNumber : %d", certificateNumber);
        return this.mFingerProtocol.importCertificate(certificateNumber, certificateLength, certificate);
    }

    @Override
    public MxResult<Boolean> deleteFileFromDevice(int certificateNumber) {
        if (certificateNumber > 10) {
            certificateNumber = (byte) (certificateNumber - 7);
        }
        if (certificateNumber < 0 || certificateNumber > 8) {
            return MxResult.CreateFail(MxErrorCode.PARAMETER_ERROR);
        }
        LogUtils.d(TAG, "CertificateNumber : %d", certificateNumber);
        // Deleting uses the import command with length 0 and no data, after the same slot mapping
        // and range check as writeFileToDevice.
        return this.mFingerProtocol.importCertificate(certificateNumber, 0, null);
    }

    @Override
    public MxResult<byte[]> readFileFromDevice(int certificateNumber) {
        if (certificateNumber > 10) {
            certificateNumber = (byte) (certificateNumber - 7);
        }
        if (certificateNumber < 0 || certificateNumber > 8) {
            return MxResult.CreateFail(MxErrorCode.PARAMETER_ERROR);
        }
        LogUtils.d(TAG, "CertificateNumber : %d", certificateNumber);
        return this.mFingerProtocol.exportCertificate(certificateNumber);
    }

    /**
     * Reads slot 9 directly. That slot lies outside the 0 to 8 range the other certificate calls
     * accept, and this call applies no mapping.
     */
    @Override
    public MxResult<byte[]> readFTM() {
        return this.mFingerProtocol.exportCertificate(9);
    }

    @Override
    public MxResult<byte[]> digest(int algorithmType, int dataLength, byte[] data) {
        return this.mFingerProtocol.digest(algorithmType, dataLength, data);
    }

    @Override
    public MxResult<Boolean> genRSAKeyAir(int keyNumber) {
        return this.mFingerProtocol.genRSAKeyAir(keyNumber);
    }

    /**
     * Alias of genRSAKeyAir; outRSAKeyPair below is likewise an alias of outRSAKeyAir.
     */
    @Override
    public MxResult<Boolean> genRSAKeyPair(int keyNumber) {
        return genRSAKeyAir(keyNumber);
    }

    @Override
    public MxResult<byte[]> outRSAKeyAir(int keyNumber) {
        return this.mFingerProtocol.outRSAKeyAir(keyNumber);
    }

    @Override
    public MxResult<byte[]> outRSAKeyPair(int keyNumber) {
        return outRSAKeyAir(keyNumber);
    }

    @Override
    public MxResult<byte[]> outRSAPublicKey(int keyNumber) {
        return this.mFingerProtocol.outRSAPublicKey(keyNumber);
    }

    @Override
    public MxResult<byte[]> signData(int keyNumber, int dataLength, byte[] data) {
        return this.mFingerProtocol.signData(keyNumber, dataLength, data);
    }

    /**
     * Builds a signed device-info token: read the UUID and serial number, build the digital ID,
     * write the JSON payload and Base64-URL encode it, then sign "header.payload" with device key
     * 1. It returns header, payload and signature joined by dots as UTF-8 bytes. Each step's
     * failure stops the chain.
     */
    @Override
    public MxResult<byte[]> mxGetDeviceInfo(MXDeviceInfo deviceInfoParams, MXDigitalid digitalIDParams) {
        MxResult<String> deviceUUIDResult = this.mFingerProtocol.getDevUUID();
        if (!deviceUUIDResult.isSuccess()) {
            return MxResult.CreateFail(deviceUUIDResult);
        }
        MxResult<String> serialNumberResult = this.mFingerProtocol.getDeviceSerialNumber();
        if (!serialNumberResult.isSuccess()) {
            return MxResult.CreateFail(serialNumberResult);
        }
        // mxGetDigitalID writes its token into this zero-filled buffer. Converting the buffer to a
        // string leaves trailing NULs, which removeSurplus cuts off.
        byte[] digitalID = new byte[CIPER_CAPCITY];
        int lRV = mxGetDigitalID(digitalIDParams, digitalID);
        if (lRV != 0) {
            return MxResult.CreateFail(lRV, "get digital id fail");
        }
        // The serial number fills serialNo, deviceCode and deviceId alike. The digital ID and
        // serial are trimmed at their first NUL; the other values are inserted as they are.
        String strDeviceInfoData = String.format("{\"specVersion\": [\"%s\"],\"digitalId\": \"%s\",\"serialNo\": \"%s\",\"deviceCode\": \"%s\",\"deviceId\": \"%s\",\"env\": \"%s\",\"purpose\": \"%s\",\"serviceVersion\": \"%s\",\"deviceStatus\": \"%s\",\"firmware\": \"%s\",\"certification\": \"%s\",\"deviceSubId\": [\"%s\"],\"callbackId\": \"%s\"}", deviceInfoParams.getSpecVersion(), removeSurplus(new String(digitalID)), removeSurplus(serialNumberResult.getData()), removeSurplus(serialNumberResult.getData()), removeSurplus(serialNumberResult.getData()), deviceInfoParams.getEnvironment(), deviceInfoParams.getPurpose(), deviceInfoParams.getMdsVersion(), deviceInfoParams.getServiceStatus(), deviceInfoParams.getFwVersion(), deviceInfoParams.getCertificationLevel(), deviceInfoParams.getDeviceSubId(), deviceInfoParams.getRequestType());
        byte[] enCodedPayLoad = new byte[CIPER_CAPCITY];
        // The length passed is the UTF-8 byte count of the string.
        lRV = this.mMXImageProcess.B64UrlEncode(strDeviceInfoData.getBytes(StandardCharsets.UTF_8), strDeviceInfoData.getBytes(StandardCharsets.UTF_8).length, enCodedPayLoad, CIPER_CAPCITY);
        if (lRV <= 0) {
            return MxResult.CreateFail(lRV, "base 64 url encode fail");
        }
        // The payload text comes from the 5120-byte buffer and still ends in NULs here;
        // removeSurplus trims them when the string is signed.
        String strInSignString = String.format("%s.%s", deviceInfoParams.getDeviceInfoHeader(), new String(enCodedPayLoad));
        byte[] signData = new byte[CIPER_CAPCITY];
        int[] OutputSigneddatalen = new int[1];
        // Device info is signed with key number 1; the digital ID uses key 0. The length passed is
        // the character count of the trimmed string.
        lRV = tmfDigitalSignatureRSA2048withSHA256WithOpenSSL((byte) 1, removeSurplus(strInSignString).getBytes(StandardCharsets.UTF_8), removeSurplus(strInSignString).length(), signData, OutputSigneddatalen);
        if (lRV != 0) {
            return MxResult.CreateFail(lRV, "digital signature RSA2048 with SHA256 With OpenSSL fail");
        }
        byte[] enCodedSignature = new byte[CIPER_CAPCITY];
        lRV = this.mMXImageProcess.B64UrlEncode(signData, OutputSigneddatalen[0], enCodedSignature, CIPER_CAPCITY);
        if (lRV <= 0) {
            return MxResult.CreateFail(lRV, "base 64 url encode fail");
        }
        // Converts any '+' and '/' in the encoder output to the URL-safe '-' and '_' before the
        // token is assembled.
        String strEnCodedSignature = new String(enCodedSignature).replace("+", "-").replace("/", "_");
        String finalDeviceInfoData = String.format("%s.%s.%s", removeSurplus(deviceInfoParams.getDeviceInfoHeader()), removeSurplus(new String(enCodedPayLoad)), removeSurplus(strEnCodedSignature));
        return MxResult.CreateSuccess(finalDeviceInfoData.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Builds the digital ID token into mxDigitalid and returns 0. On failure it returns the
     * protocol code, -1 if payload encoding fails, -2 if signature encoding fails, or the signing
     * code.
     */
    public int mxGetDigitalID(MXDigitalid digitalIDParams, byte[] mxDigitalid) {
        MxResult<String> serialNumberResult = this.mFingerProtocol.getDeviceSerialNumber();
        if (!serialNumberResult.isSuccess()) {
            return serialNumberResult.getCode();
        }
        MxResult<String[]> manufacturerInfoResult = this.mFingerProtocol.getManufacturerInfo();
        if (!manufacturerInfoResult.isSuccess()) {
            return manufacturerInfoResult.getCode();
        }
        // Index 0 of the manufacturer info is used as the make and index 1 as the model, both here
        // and in the payload below.
        LogUtils.d(TAG, "model: [%s]  make: [%s]", manufacturerInfoResult.getData()[1], manufacturerInfoResult.getData()[0]);
        String payLoad = "{\"dateTime\": \"" + digitalIDParams.getTimeStamp() + "\",\"deviceSubType\": \"" + digitalIDParams.getDeviceSubType() + "\",\"model\": \"" + manufacturerInfoResult.getData()[1] + "\",\"type\": \"" + digitalIDParams.getType() + "\",\"make\": \"" + manufacturerInfoResult.getData()[0] + "\",\"serialNo\": \"" + serialNumberResult.getData() + "\",\"deviceProvider\": \"" + digitalIDParams.getDeviceProvider() + "\",\"deviceProviderId\": \"" + digitalIDParams.getDeviceProviderID() + "\"}";
        byte[] enCodedPayLoadBe64 = new byte[CIPER_CAPCITY];
        int lRV = this.mMXImageProcess.B64UrlEncode(payLoad.getBytes(StandardCharsets.UTF_8), payLoad.getBytes(StandardCharsets.UTF_8).length, enCodedPayLoadBe64, CIPER_CAPCITY);
        if (lRV <= 0) {
            return -1;
        }
        String inSignString = String.format("%s.%s", digitalIDParams.getDigitalIDHeader(), new String(enCodedPayLoadBe64));
        byte[] signData = new byte[CIPER_CAPCITY];
        int[] OutputSigneddatalen = new int[1];
        // Uses key number 0. As in mxGetDeviceInfo, the encoded payload is trimmed at its first
        // NUL before signing.
        lRV = tmfDigitalSignatureRSA2048withSHA256WithOpenSSL((byte) 0, removeSurplus(inSignString).getBytes(StandardCharsets.UTF_8), removeSurplus(inSignString).length(), signData, OutputSigneddatalen);
        if (lRV != 0) {
            return lRV;
        }
        byte[] enCodedSignature = new byte[CIPER_CAPCITY];
        lRV = this.mMXImageProcess.B64UrlEncode(signData, OutputSigneddatalen[0], enCodedSignature, CIPER_CAPCITY);
        if (lRV <= 0) {
            return -2;
        }
        String strEnCodedSignature = new String(enCodedSignature).replace("+", "-").replace("/", "_");
        String strDigitalId = String.format("%s.%s.%s", removeSurplus(digitalIDParams.getDigitalIDHeader()), removeSurplus(new String(enCodedPayLoadBe64)), removeSurplus(strEnCodedSignature));
        byte[] digitalIdBytes = strDigitalId.getBytes(StandardCharsets.UTF_8);
        // Copies the token with no terminator, so mxDigitalid must be larger than the token. Bytes
        // after the token keep their old values, which are zeros in the buffer mxGetDeviceInfo
        // passes.
        System.arraycopy(digitalIdBytes, 0, mxDigitalid, 0, digitalIdBytes.length);
        return 0;
    }

    /**
     * Returns the text up to its first NUL character: "AB\0\0" gives "AB", and text without a NUL
     * comes back whole. Because the pattern can match an empty string, find(0) succeeds on any
     * input.
     */
    private String removeSurplus(String text) {
        Pattern pattern = Pattern.compile("([^\0]*)");
        Matcher matcher = pattern.matcher(text);
        if (matcher.find(0)) {
            return new String(matcher.group(1).getBytes(StandardCharsets.UTF_8));
        }
        return text;
    }

    /**
     * Produces an RSA signature in three steps: get the digest from the device, prepend the
     * 19-byte prefix, then sign on the device. The same bAlgType byte is used as the digest
     * algorithm and as the signing key number. The method returns 0 or the first failing code.
     */
    public int tmfDigitalSignatureRSA2048withSHA256WithOpenSSL(byte bAlgType, byte[] inputData, int inputDataLen, byte[] OutputSignedddata, int[] OutputSigneddatalen) {
        int nRet;
        byte[] szDigest = new byte[256];
        int[] iDigestLen = new int[1];
        if (inputDataLen > MAX_DATA_LEN) {
            MxResult<byte[]> digestResult = this.mFingerProtocol.digest(bAlgType, MAX_DATA_LEN, inputData);
            if (digestResult.isSuccess()) {
                // At most 256 digest bytes are copied, to fit szDigest.
                iDigestLen[0] = Math.min(digestResult.getData().length, 256);
                for (int i = 0; i < iDigestLen[0]; i++) {
                    szDigest[i] = digestResult.getData()[i];
                }
                // For inputs over 2048 bytes, the device digest of the first 2048 bytes only has
                // to succeed. The buffer and length holder are then handed to HashUtils.digest
                // with type 41 and the full input length.
                int digestRet = zzDigest(szDigest, iDigestLen, inputData, inputDataLen, 41);
                if (digestRet != 0) {
                    return digestRet;
                }
            } else {
                return digestResult.getCode();
            }
        } else {
            MxResult<byte[]> digestResult = this.mFingerProtocol.digest(bAlgType, inputDataLen, inputData);
            if (digestResult.isSuccess()) {
                iDigestLen[0] = Math.min(digestResult.getData().length, 256);
                for (int i = 0; i < iDigestLen[0]; i++) {
                    szDigest[i] = digestResult.getData()[i];
                }
            } else {
                return digestResult.getCode();
            }
        }
        // DER DigestInfo prefix for SHA-256
        byte[] OIDSHA_256 = {48, 49, 48, 13, 6, 9, 96, -122, 72, 1, 101, 3, 4, 2, 1, 5, 0, 4, 32};
        byte[] PreSignData = new byte[256];
        // A 32-byte digest gives 19 + 32 = 51 bytes to sign.
        int iPreSignDatalen = OIDSHA_256.length + iDigestLen[0];
        for (int i = 0; i < OIDSHA_256.length; i++) {
            PreSignData[i] = OIDSHA_256[i];
        }
        for (int i = 0; i < iDigestLen[0]; i++) {
            PreSignData[OIDSHA_256.length + i] = szDigest[i];
        }
        MxResult<byte[]> signResult = this.mFingerProtocol.signData(bAlgType, iPreSignDatalen, PreSignData);
        if (signResult.isSuccess()) {
            OutputSigneddatalen[0] = signResult.getData().length;
            // The caller's output buffer must hold the whole signature; both callers in this class
            // pass 5120 bytes.
            for (int i = 0; i < OutputSigneddatalen[0]; i++) {
                OutputSignedddata[i] = signResult.getData()[i];
            }
            nRet = 0;
        } else {
            nRet = signResult.getCode();
        }
        return nRet;
    }

    private int zzDigest(byte[] out, int[] oLength, byte[] src, int iLength, int type) {
        return HashUtils.digest(out, oLength, src, iLength, type);
    }

    /**
     * Markers used by mxCaptureCompressEncryptAndSign to patch the device's JSON text before it is
     * parsed.
     */
    private final String Split_ErrorCode = "\"errorCode\":";
    private final String Replace_ErrorInfo = "\"errorInfo\": \"";

    /**
     * Runs the capture, then repairs and normalises the JSON text it returns: a duplicated
     * errorCode marker, a missing comma before errorInfo, spaces inside errorCode, and codes
     * containing 502. The text is re-serialised only if something in the parsed object changed.
     */
    @Override
    public MxResult<byte[]> mxCaptureCompressEncryptAndSign(Context context, CaptureRequest captureRequest, CaptureDetail captureDetail, MXDigitalid digitalid) {
        MxResult<byte[]> result = captureCompressEncryptAndSign(context, captureRequest, captureDetail, digitalid);
        try {
            if (result.isSuccess()) {
                String trim = new String(result.getData()).trim();
                // If the marker appears twice, the string splits into three parts and the second
                // marker is dropped. For example, a"errorCode":b"errorCode":c becomes
                // a"errorCode":bc.
                String[] split = trim.split(Split_ErrorCode);
                if (split.length == 3) {
                    trim = split[0] + Split_ErrorCode + split[1] + split[2];
                }
                // Adds a comma before errorInfo when none is there. For example, "errorCode":"0"
                // "errorInfo": "x" becomes "errorCode":"0" ,"errorInfo": "x".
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
                // Strips spaces from the code, for example "5 02" becomes "502", and marks the
                // object for re-serialisation.
                if (errorCode.contains(" ")) {
                    errorObject.remove(errorInfo);
                    errorObject.put("errorCode", errorCode.replace(" ", ""));
                    update = true;
                }
                // This is a substring test, so any code containing 502 gets the errorInfo "Capture
                // Failed".
                if (errorCode.contains("502")) {
                    errorObject.remove(errorInfo);
                    errorObject.put("errorInfo", "Capture Failed");
                    update = true;
                }
                if (update) {
                    trim = jsonObject.toString();
                }
                return MxResult.CreateSuccess(trim.getBytes(StandardCharsets.UTF_8));
            }
            return MxResult.CreateFail(result);
        } catch (Exception e) {
            e.printStackTrace();
            return MxResult.CreateFail(result.getCode(), e.toString());
        }
    }

    /**
     * Prepares the encryption inputs for the device's capture command. It decodes the Base64
     * certificate, extracts its RSA public key, digests the certificate's encoding on the device
     * with algorithm 0, Base64-encodes that digest, and passes the key and the encoded digest to
     * the protocol.
     */
    private MxResult<byte[]> captureCompressEncryptAndSign(Context context, CaptureRequest captureRequest, CaptureDetail captureDetails, MXDigitalid digitalIDParams) {
        byte[] mosipX509Data = new byte[CIPER_CAPCITY];
        byte[] mosipX509Pub = new byte[CIPER_CAPCITY];
        // The length passed is the string length; Base64 text is ASCII, so it equals the byte
        // count.
        int mosipX509DataLen = this.mMXImageProcess.B64Decode(captureRequest.getMosipEncryptCert().getBytes(StandardCharsets.UTF_8), captureRequest.getMosipEncryptCert().length(), mosipX509Data);
        if (mosipX509DataLen <= 0) {
            return MxResult.CreateFail(MxErrorCode.BASE64_DECODE_FAILED);
        }
        int[] mosipX509PubLen = new int[1];
        // Writes the public key into mosipX509Pub and its length into mosipX509PubLen[0]; a
        // nonzero return stops the capture.
        int lRV = CertParseUnit.X509Certificate2RsaPublicKey(mosipX509Data, mosipX509Pub, mosipX509PubLen);
        if (lRV != 0) {
            return MxResult.CreateFail(lRV, "X509 Certificate to Rsa Public Key fail");
        }
        byte[] DigestContent = new byte[100];
        int[] DigestContentLen = new int[1];
        LogUtils.d("MOSIP", "mosipX509Pub: %s", mosipX509Pub);
        LogUtils.d("MOSIP", "mosipX509Pub.length: %d", mosipX509Pub.length);
        LogUtils.d("MOSIP", "mosipX509PubLen: %d", mosipX509PubLen[0]);
        LogUtils.d("MOSIP", "start mosipX509Data: %s", mosipX509Data);
        LogUtils.d("MOSIP", "start mosipX509Data.length: %d", mosipX509Data.length);
        LogUtils.d("MOSIP", "start mosipX509DataLen: %d", mosipX509DataLen);
        LogUtils.d("MOSIP", "start DigestContent: %s", DigestContent);
        LogUtils.d("MOSIP", "start DigestContent.length: %d", DigestContent.length);
        LogUtils.d("MOSIP", "start DigestContentLen: %d", DigestContentLen[0]);
        LogUtils.d("MOSIP", "start DigestContentLen.length: %d", DigestContentLen.length);
        // The digest is taken over getEncoded's output, not over the raw decoded bytes, and a null
        // encoding is reported as X509_ENCODE_FAILED.
        byte[] encoded = CertParseUnit.getEncoded(mosipX509Data, mosipX509DataLen);
        if (encoded == null) {
            return MxResult.CreateFail(MxErrorCode.X509_ENCODE_FAILED);
        }
        int generateDigestForJniResult = tmfGenerateDigestForJni((byte) 0, encoded, encoded.length, DigestContent, DigestContentLen);
        if (generateDigestForJniResult != 0) {
            return MxResult.CreateFail(generateDigestForJniResult, "X509 generate digest fail");
        }
        LogUtils.d("MOSIP", "end mosipX509Data: %s", mosipX509Data);
        LogUtils.d("MOSIP", "end mosipX509Data.length: %d", mosipX509Data.length);
        LogUtils.d("MOSIP", "start mosipX509DataLen: %d", mosipX509DataLen);
        LogUtils.d("MOSIP", "end DigestContent: %s", DigestContent);
        LogUtils.d("MOSIP", "end DigestContent.length: %d", DigestContent.length);
        LogUtils.d("MOSIP", "end DigestContentLen: %d", DigestContentLen[0]);
        LogUtils.d("MOSIP", "end DigestContentLen.length: %d", DigestContentLen.length);
        byte[] DigestContentB64 = new byte[100];
        int DigestContentB64Len = 0;
        // Base64-encodes the digest into a 100-byte buffer. A positive return is the encoded
        // length and is passed along as DigestContentB64Len.
        lRV = this.mMXImageProcess.B64Encode(DigestContent, DigestContentLen[0], DigestContentB64, DigestContentB64.length);
        if (lRV <= 0) {
            return MxResult.CreateFail(lRV, "base 64 encode fail");
        }
        DigestContentB64Len = lRV;
        return this.mFingerProtocol.captureCompressEncryptAndSign(captureRequest, captureDetails, digitalIDParams, mosipX509Pub, mosipX509PubLen[0], DigestContentB64, DigestContentB64Len);
    }

    /**
     * Writes a digest into bDigestContent, with no 256-byte cap, and its length into
     * iDigestLen[0]. It returns 0, the device failure code, or the HashUtils.digest result for
     * inputs over 2048 bytes. bDigestContent must be large enough; captureCompressEncryptAndSign
     * passes 100 bytes.
     */
    @Override
    public int tmfGenerateDigestForJni(byte bAlgType, byte[] bDataBuf, int iDataLen, byte[] bDigestContent, int[] iDigestLen) {
        int nRet;
        LogUtils.d("MOSIP", "tmfGenerateDigestForJni start bAlgType: %s", bAlgType);
        LogUtils.d("MOSIP", "tmfGenerateDigestForJni start bDataBuf: %s", bDataBuf);
        LogUtils.d("MOSIP", "tmfGenerateDigestForJni start iDataLen: %d", iDataLen);
        LogUtils.d("MOSIP", "tmfGenerateDigestForJni start bDigestContent: %s", bDigestContent);
        LogUtils.d("MOSIP", "tmfGenerateDigestForJni start iDigestLen: %d", iDigestLen[0]);
        if (iDataLen > MAX_DATA_LEN) {
            MxResult<byte[]> digestResult = this.mFingerProtocol.digest(bAlgType, MAX_DATA_LEN, bDataBuf);
            if (digestResult.isSuccess()) {
                iDigestLen[0] = digestResult.getData().length;
                for (int i = 0; i < iDigestLen[0]; i++) {
                    bDigestContent[i] = digestResult.getData()[i];
                }
                // As in the signing helper, the device digest of the first 2048 bytes must succeed
                // before HashUtils.digest with type 41 runs over the full length.
                nRet = zzDigest(bDigestContent, iDigestLen, bDataBuf, iDataLen, 41);
            } else {
                return digestResult.getCode();
            }
        } else {
            MxResult<byte[]> digestResult = this.mFingerProtocol.digest(bAlgType, iDataLen, bDataBuf);
            if (digestResult.isSuccess()) {
                nRet = 0;
                iDigestLen[0] = digestResult.getData().length;
                for (int i = 0; i < iDigestLen[0]; i++) {
                    bDigestContent[i] = digestResult.getData()[i];
                }
            } else {
                return digestResult.getCode();
            }
        }
        LogUtils.d("MOSIP", "tmfGenerateDigestForJni end bAlgType: %s", bAlgType);
        LogUtils.d("MOSIP", "tmfGenerateDigestForJni end bDataBuf: %s", bDataBuf);
        LogUtils.d("MOSIP", "tmfGenerateDigestForJni end iDataLen: %d", iDataLen);
        LogUtils.d("MOSIP", "tmfGenerateDigestForJni end bDigestContent: %s", bDigestContent);
        LogUtils.d("MOSIP", "tmfGenerateDigestForJni end iDigestLen: %d", iDigestLen[0]);
        return nRet;
    }

    /**
     * Rejects lengths over 2048 first, then lengths larger than the array, before asking the
     * device to encode.
     */
    public MxResult<byte[]> base64Encode(byte[] inputData, int inputDataLen) {
        if (inputDataLen > MAX_DATA_LEN) {
            return MxResult.CreateFail(MxErrorCode.MAXIMUM_LENGTH_ERROR);
        }
        if (inputData.length < inputDataLen) {
            return MxResult.CreateFail(MxErrorCode.PARAMETER_ERROR);
        }
        return this.mFingerProtocol.base64Encode(inputData, inputDataLen);
    }

    public MxResult<byte[]> generateDigest(byte algType, byte[] inputData, int inputDataLen) {
        if (inputDataLen > inputData.length) {
            return MxResult.CreateFail(MxErrorCode.PARAMETER_ERROR);
        }
        // For input over 2048 bytes, the device digest of the first 2048 bytes only has to
        // succeed. The value returned is computed in Java over the first inputDataLen bytes.
        if (inputDataLen > MAX_DATA_LEN) {
            MxResult<byte[]> digestResult = digest(algType, MAX_DATA_LEN, inputData);
            if (digestResult.isSuccess()) {
                byte[] bDigest = Digest.JAVADigest(Arrays.copyOf(inputData, inputDataLen));
                return MxResult.CreateSuccess(bDigest);
            }
            return digestResult;
        }
        return digest(algType, inputDataLen, inputData);
    }

    /**
     * Same three steps as the OpenSSL-named helper, but arrays are sized exactly. A 32-byte digest
     * gives a 51-byte buffer. algType again serves both as the digest algorithm and as the signing
     * key number.
     */
    public MxResult<byte[]> digitalSignatureRSA2048withSHA256(byte algType, byte[] inputData, int inputDataLen) {
        MxResult<byte[]> generateDigestResult = generateDigest(algType, inputData, inputDataLen);
        if (!generateDigestResult.isSuccess()) {
            return generateDigestResult;
        }
        byte[] OID_SHA_256 = {48, 49, 48, 13, 6, 9, 96, -122, 72, 1, 101, 3, 4, 2, 1, 5, 0, 4, 32};
        int iPreSignDataLen = OID_SHA_256.length + generateDigestResult.getData().length;
        byte[] preSignData = new byte[iPreSignDataLen];
        System.arraycopy(OID_SHA_256, 0, preSignData, 0, OID_SHA_256.length);
        System.arraycopy(generateDigestResult.getData(), 0, preSignData, OID_SHA_256.length, generateDigestResult.getData().length);
        return signData(algType, iPreSignDataLen, preSignData);
    }

    /**
     * Checks every length against its array. Up to 2048 bytes, the device encrypts. For longer
     * input, the device is called with the first 2048 bytes and must succeed; the full input is
     * then encrypted in Java with exact-size copies of key, IV, AAD and data.
     */
    public MxResult<byte[]> aesGcmNoPaddingEncryption(byte[] key, int keyLen, byte[] inputData, int inputDataLen, byte[] iv, int ivDataLen, byte[] aad, int aadDataLen) {
        if (keyLen > key.length || inputDataLen > inputData.length || ivDataLen > iv.length || aadDataLen > aad.length) {
            return MxResult.CreateFail(MxErrorCode.PARAMETER_ERROR);
        }
        if (inputDataLen > MAX_DATA_LEN) {
            MxResult<byte[]> resultModel = this.mFingerProtocol.aesGcmNoPaddingEncryption(key, keyLen, inputData, MAX_DATA_LEN, iv, ivDataLen, aad, aadDataLen);
            if (resultModel.isSuccess()) {
                try {
                    byte[] keyTemp = new byte[keyLen];
                    byte[] inputDataTemp = new byte[inputDataLen];
                    byte[] ivTemp = new byte[ivDataLen];
                    byte[] aadTemp = new byte[aadDataLen];
                    System.arraycopy(key, 0, keyTemp, 0, keyLen);
                    System.arraycopy(inputData, 0, inputDataTemp, 0, inputDataLen);
                    System.arraycopy(iv, 0, ivTemp, 0, ivDataLen);
                    System.arraycopy(aad, 0, aadTemp, 0, aadDataLen);
                    // The first argument true selects encryption; the decryption method below
                    // passes false to the same routine.
                    byte[] result = Encrypt.encryptAES_GCM_NOPADDINGSessionKey(true, keyTemp, ivTemp, aadTemp, inputDataTemp);
                    return MxResult.CreateSuccess(result);
                } catch (IllegalStateException | InvalidCipherTextException e) {
                    e.printStackTrace();
                    return MxResult.CreateFail(MxErrorCode.AES_ENCRYPT_FAILED);
                }
            }
            return resultModel;
        }
        return this.mFingerProtocol.aesGcmNoPaddingEncryption(key, keyLen, inputData, inputDataLen, iv, ivDataLen, aad, aadDataLen);
    }

    public MxResult<byte[]> aesGcmNoPaddingDecryption(byte[] key, int keyLen, byte[] inputData, int inputDataLen, byte[] iv, int ivDataLen, byte[] aad, int aadDataLen) {
        if (keyLen > key.length || inputDataLen > inputData.length || ivDataLen > iv.length || aadDataLen > aad.length) {
            return MxResult.CreateFail(MxErrorCode.PARAMETER_ERROR);
        }
        if (inputDataLen > MAX_DATA_LEN) {
            MxResult<byte[]> resultModel = this.mFingerProtocol.aesGcmNoPaddingDecryption(key, keyLen, inputData, MAX_DATA_LEN, iv, ivDataLen, aad, aadDataLen);
            // Moves on to Java decryption both when the device succeeds and when it fails but
            // still reports an sw1. Only a failure without sw1 is returned as is.
            if (resultModel.isSuccess() || resultModel.getSw1() != MxResult.NO_SW1) {
                try {
                    byte[] keyTemp = new byte[keyLen];
                    byte[] inputDataTemp = new byte[inputDataLen];
                    byte[] ivTemp = new byte[ivDataLen];
                    byte[] aadTemp = new byte[aadDataLen];
                    System.arraycopy(key, 0, keyTemp, 0, keyLen);
                    System.arraycopy(inputData, 0, inputDataTemp, 0, inputDataLen);
                    System.arraycopy(iv, 0, ivTemp, 0, ivDataLen);
                    System.arraycopy(aad, 0, aadTemp, 0, aadDataLen);
                    byte[] result = Encrypt.encryptAES_GCM_NOPADDINGSessionKey(false, keyTemp, ivTemp, aadTemp, inputDataTemp);
                    return MxResult.CreateSuccess(result);
                } catch (IllegalStateException | InvalidCipherTextException e) {
                    e.printStackTrace();
                    // A Java-side failure, including an InvalidCipherTextException, is reported
                    // with the same AES_ENCRYPT_FAILED code as encryption.
                    return MxResult.CreateFail(MxErrorCode.AES_ENCRYPT_FAILED);
                }
            }
            return resultModel;
        }
        return this.mFingerProtocol.aesGcmNoPaddingDecryption(key, keyLen, inputData, inputDataLen, iv, ivDataLen, aad, aadDataLen);
    }

    /**
     * With aesDevice true, installs a fresh random 16-byte key and turns the AES status on for
     * this one request. The status is cleared afterwards in both cases.
     */
    public MxResult<byte[]> getRandomData(int inputRandomDataLen, boolean aesDevice) {
        if (aesDevice) {
            MxResult<Boolean> aesKeyResult = this.mFingerProtocol.setAESKey(RandomUtils.GenRandNum(16));
            if (!aesKeyResult.isSuccess()) {
                return MxResult.CreateFail(aesKeyResult);
            }
        }
        this.mFingerProtocol.setAESStatus(aesDevice);
        MxResult<byte[]> getRandomDataResult = this.mFingerProtocol.getRandomData(inputRandomDataLen);
        this.mFingerProtocol.setAESStatus(false);
        return getRandomDataResult;
    }

    /**
     * Content over 245 bytes is rejected first. A device info read must then succeed, though its
     * value is not used. The encryption itself runs in Java, and the output is trimmed from a
     * 4096-byte buffer to the reported length.
     */
    public MxResult<byte[]> asymmetricEncryptionX509(byte[] x509CertificateData, int x509Len, byte[] inputContent, int inputContentLen) {
        if (inputContentLen > RSA_ENCRYPT_DATA_LEN_MAX) {
            return MxResult.CreateFail(MxErrorCode.MAXIMUM_LENGTH_ERROR);
        }
        MxResult<String> getDeviceInfo = getDeviceInfo();
        if (!getDeviceInfo.isSuccess()) {
            return MxResult.CreateFail(getDeviceInfo);
        }
        byte[] outputContent = new byte[4096];
        int[] outputContentLen = new int[1];
        RSAEncrypt.encryptX509(x509CertificateData, x509Len, inputContent, inputContentLen, outputContent, outputContentLen);
        byte[] out = new byte[outputContentLen[0]];
        System.arraycopy(outputContent, 0, out, 0, outputContentLen[0]);
        return MxResult.CreateSuccess(out);
    }

    /**
     * Requires a finger count of at least 1. It concatenates the option and RDS struct bytes,
     * options first; for example, 40 and 60 bytes give 100 bytes with the RDS data starting at
     * index 40.
     */
    public MxResult<byte[]> captureExtractSignEncrypt(PidOptions pidOptions, RdsInfo rdsInfo) {
        if (pidOptions.getFCount() < 1) {
            return MxResult.CreateFail(MxErrorCode.PARAMETER_ERROR);
        }
        int timeOut = pidOptions.getTimeout();
        int pidOptionsLen = pidOptions.getStructPoint().length;
        int rdsInfoLen = rdsInfo.getStructPoint().length;
        int iSendLen = pidOptionsLen + rdsInfoLen;
        byte[] bSendData = new byte[iSendLen];
        for (int i = 0; i < pidOptionsLen; i++) {
            bSendData[i] = pidOptions.getStructPoint()[i];
        }
        for (int i = 0; i < rdsInfoLen; i++) {
            bSendData[i + pidOptionsLen] = rdsInfo.getStructPoint()[i];
        }
        // The device call gets 1000 ms more than the requested timeout.
        MxResult<byte[]> captureExtractSignEncryptRe = this.mFingerProtocol.captureExtractSignEncrypt(bSendData, timeOut + 1000);
        // After a timeout or a cancel error, a cancel is sent to the device. If that cancel fails,
        // its failure replaces the capture result; otherwise the original capture failure is
        // returned.
        if (!captureExtractSignEncryptRe.isSuccess() && (captureExtractSignEncryptRe.getCode() == MxErrorCode.ACQUISITION_TIMEOUT.getCode() || captureExtractSignEncryptRe.getCode() == MxErrorCode.CANCEL_CAPTURE_ERROR.getCode())) {
            LogUtils.d(TAG, "start L1 CANCEL");
            MxResult<Boolean> cancelCaptureInner = cancelCaptureInner();
            if (!cancelCaptureInner.isSuccess()) {
                return MxResult.CreateFail(cancelCaptureInner);
            }
        }
        return captureExtractSignEncryptRe;
    }

    public MxResult<Boolean> cancelCapture() {
        return this.mFingerProtocol.cancelCaptureInner();
    }

    private MxResult<Boolean> cancelCaptureInner() {
        return this.mFingerProtocol.cancelCapture();
    }

    /**
     * Returns the UUID string as UTF-8 bytes, or the protocol failure unchanged apart from its
     * type.
     */
    public MxResult<byte[]> getDeviceUUID() {
        MxResult<String> re = this.mFingerProtocol.getDevUUID();
        if (!re.isSuccess()) {
            return MxResult.CreateFail(re);
        }
        return MxResult.CreateSuccess(re.getData().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Accepts location ids 1 to 128 and at most 2048 bytes; the length is checked first.
     */
    public MxResult<Boolean> writeData(int locationId, byte[] locationData, int locationDataLength) {
        if (locationDataLength > MAX_DATA_LEN) {
            return MxResult.CreateFail(MxErrorCode.MAXIMUM_LENGTH_ERROR);
        }
        if (locationId <= 0 || locationId > 128) {
            return MxResult.CreateFail(MxErrorCode.PARAMETER_ERROR);
        }
        LogUtils.d(TAG, "locationId : %d", locationId);
        return this.mFingerProtocol.writeLocationData(locationId, locationDataLength, locationData);
    }

    /**
     * Deleting writes no data with length 0 to the same location, after the same id check that
     * writeData repeats.
     */
    public MxResult<Boolean> deleteData(int locationId) {
        if (locationId <= 0 || locationId > 128) {
            return MxResult.CreateFail(MxErrorCode.PARAMETER_ERROR);
        }
        LogUtils.d(TAG, "locationId : %d", locationId);
        return writeData(locationId, null, 0);
    }

    /**
     * Reads a location after the same 1 to 128 id check.
     */
    public MxResult<byte[]> readData(int locationId) {
        if (locationId <= 0 || locationId > 128) {
            return MxResult.CreateFail(MxErrorCode.PARAMETER_ERROR);
        }
        LogUtils.d(TAG, "readData : %d", locationId);
        return this.mFingerProtocol.readLocationData(locationId);
    }

    /**
     * The header is cut or zero-padded to exactly 256 bytes before it is sent.
     */
    @Override
    public MxResult<Boolean> enterUpgrade(int upgradeType, byte[] firmwareDataHead) {
        return this.mFingerProtocol.enterUpgrade(upgradeType, Arrays.copyOf(firmwareDataHead, 256));
    }

    /**
     * Reports 0 without contacting the device.
     */
    @Override
    public int upgradeOpen(String deviceInternalVersion) {
        return 0;
    }

    /**
     * Sends the firmware after its header block by block, stopping at the first failed block and
     * returning that result.
     */
    @Override
    public MxResult<Boolean> upgrade(byte[] firmwareData, DownloadProgressCallback callback) {
        // the first 256 bytes are the header, the rest is sent in 8192-byte blocks
        int lastLength = (firmwareData.length - 256) % 8192;
        // Example: 256 + 20000 bytes gives a remainder of 3616 and 2 full blocks, so 3 blocks are
        // sent: 8192, 8192 and 3616 bytes. Firmware of exactly 256 bytes sends nothing and
        // succeeds.
        int number = lastLength == 0 ? (firmwareData.length - 256) / 8192 : ((firmwareData.length - 256) / 8192) + 1;
        for (int i = 0; i < number; i++) {
            int length = 8192;
            if (lastLength != 0 && i == number - 1) {
                length = lastLength;
            }
            byte[] data = new byte[length];
            System.arraycopy(firmwareData, (8192 * i) + 256, data, 0, data.length);
            // Blocks are numbered from 0, and the callback receives (i, number), so the last call
            // reports number - 1 of number.
            MxResult<Boolean> upgrade = this.mFingerProtocol.upgrade(i, data);
            if (upgrade.isSuccess()) {
                callback.onDownloadProgress(i, number);
            } else {
                return upgrade;
            }
        }
        return MxResult.CreateSuccess();
    }
}
