/*
 * Adapts one fingerprint module, reached through a USB driver and a command protocol object, to
 * the shared finger API and the handshake client interface. Most methods forward straight to the
 * protocol. The capture methods add frame polling and finger-area, NFIQ, residual and liveness
 * gates run through native libraries. The signing methods wrap the device digest and sign commands
 * into dot-separated, URL-safe base64 tokens. openDevice must run first: it caches the feature
 * type that the feature transfer methods check, and it pushes the image size into the protocol.
 * When a CaptureConfig asks for device AES, the protocol's AES mode is turned on for that one
 * command and turned off afterwards.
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
import com.lanmelix.callback.DownloadProgressCallback;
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
import com.neutral.fingerprint.ISOANSI;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.zz.jni.LFDResidualApi93;

/**
 * SM93M API
 *
 * @see FingerApi
 * @see CaptureConfig
 */
public class SM93MVcApi implements FingerApi, MxAlgHandshakeClient {
    private static final String TAG = "SM93MVcApi";

    /**
     * Largest input length handed to the device digest command in one request. Longer inputs have
     * only their first 2048 bytes digested on the device, and that digest plus the full input then
     * go to HashUtils.digest with type 41.
     */
    public static final int MAX_DATA_LEN = 2048;

    /**
     * Feature type last read from the device or accepted by it. It stays 0 until openDevice,
     * getFeatureType or setFeatureType succeeds, and uploadFeature and downloadFeature refuse any
     * other type with MOD_TEMPLATE_FORMAT_ERROR.
     */
    private int mFeatureType = 0;

    /**
     * MXImageProcess
     */
    private final ImageProcess mMXImageProcess;

    /**
     * Used only by closeDevice; every device command goes through mFingerProtocol instead.
     */
    private final MxUsbDriver mFingerDriver;
    /**
     * Command layer for every device request. openDevice casts it to MxVcProtocolImpl, so it must
     * be that class or a subclass, or opening throws ClassCastException.
     */
    private final MxVcProtocol mFingerProtocol;

    /**
     * Shared by every overload that takes no CaptureConfig, so those calls all run with the
     * defaults of CaptureConfig.newInstance().
     */
    private static final CaptureConfig DEFAULT_CONFIG = CaptureConfig.newInstance();

    /**
     * Constructor of SM93M
     */
    public SM93MVcApi(MxUsbDriver fingerDriver, MxVcProtocol fingerProtocol) {
        // Only stores the collaborators and creates the base64 helper; no device traffic happens
        // until openDevice.
        mFingerDriver = fingerDriver;
        mFingerProtocol = fingerProtocol;
        mMXImageProcess = new ImageProcess();
    }

    @Override
    public int create(Context context) {
        // Needs no setup here; the Context is ignored and 0 is reported as success, as destroy
        // does below.
        return 0;
    }

    @Override
    public int destroy() {
        return 0;
    }

    @Override
    public int openDevice() {
        // Opening runs three device steps in a fixed order and stops at the first failure,
        // returning that step's code: read the feature type, read the image size, then generate
        // keys. The cached feature type is written before the later steps, so it stays set even if
        // they fail.
        MxResult<Integer> featureType = mFingerProtocol.getFeatureType();
        if (featureType.isSuccess()) {
            mFeatureType = featureType.getData();
        } else {
            return featureType.getCode();
        }
        // The returned array holds the width at index 0 and the height at index 1. Both are stored
        // in the protocol implementation before any image is requested.
        MxResult<int[]> imageWH = mFingerProtocol.getImageWidthHeight();
        if (imageWH.isSuccess()) {
            ((MxVcProtocolImpl) mFingerProtocol).setImageWidth(imageWH.getData()[0]);
            ((MxVcProtocolImpl) mFingerProtocol).setImageHeight(imageWH.getData()[1]);
        } else {
            return imageWH.getCode();
        }
        // Key generation with type 3 is part of opening. A device that refuses it leaves
        // openDevice failing, even though the feature type and image size were already read.
        MxResult<Boolean> genRSAKeyAirResult = genRSAKeyAir(3);
        if (genRSAKeyAirResult.isSuccess()) {
            return 0;
        }
        return genRSAKeyAirResult.getCode();
    }

    @Override
    public int closeDevice() {
        // Closes with argument 0 and passes the driver's return code straight back.
        return mFingerDriver.close(0);
    }

    @Override
    public MxResult<Boolean> setDeviceBaudRate(int baudRate) {
        return mFingerProtocol.setDeviceBaudRate(baudRate);
    }

    @Override
    public MxResult<?> algHandshakeFree() {
        // The native result is compared with the handshake success code. Any other value becomes
        // the failure code, with an empty message.
        int free = AlgHandshake.AlgHandshakeFree();
        if (free == AlgHandshake.Error_AlgHandshakeSuccess.Code) {
            return MxResult.CreateSuccess();
        } else {
            return MxResult.CreateFail(free, "");
        }
    }
    @Override
    public MxResult<?>  authLFDResidualAlg(Context context) {
        // Zero from the native authorization means success. Any other value passes through as the
        // failure code, and its meaning is looked up in the algorithm's error table.
        int result = LFDResidualApi93.authAlg(context);
        if (result == 0) {
            return MxResult.CreateSuccess();
        } else {
            return MxResult.CreateFail(result, "Algorithm error, please find the algorithm error table");
        }
    }
    @Override
    public MxResult<?>  freeLFDResidualAlg() {
        // Same mapping as authLFDResidualAlg: 0 is success and any other native value becomes the
        // failure code.
        int result = LFDResidualApi93.free();
        if (result == 0) {
            return MxResult.CreateSuccess();
        } else {
            return MxResult.CreateFail(result, "Algorithm error, please find the algorithm error table");
        }
    }

    @Override
    public MxResult<?> algHandshakeInit() {
        // Passes this object to the native handshake as its MxAlgHandshakeClient, which is how the
        // handshake can reach AlgHandshake below.
        int init = AlgHandshake.AlgHandshakeInit(this);
        if (init == AlgHandshake.Error_AlgHandshakeSuccess.Code) {
            return MxResult.CreateSuccess();
        } else {
            return MxResult.CreateFail(init, "");
        }
    }

    /**
     * Forwards one handshake exchange to the device and copies the reply into output. On success
     * it returns the number of reply bytes; otherwise it returns the protocol's error code.
     * outputLength is only passed on to the protocol, so output must be at least as long as the
     * reply or System.arraycopy throws.
     */
    public int AlgHandshake(byte[] input, int inputLength, byte[] output, int outputLength) {
        MxResult<byte[]> response = mFingerProtocol.algHandshake(input, inputLength, outputLength);
        Log.d(TAG, "AlgHandshake: response:" + response);
        if (response.isSuccess()) {
            System.arraycopy(response.getData(), 0, output, 0, response.getData().length);
            return response.getData().length;
        } else {
            return response.getCode();
        }
    }

    /**
     * The handshake variants for other module types do nothing on this device and return 0 without
     * touching their arrays.
     */
    public int AlgHandshakeForTMF20(byte[] output) {
        return 0;
    }

    public int AlgHandshakeForSM861(byte[] input, byte[] output) {
        return 0;
    }

    public int AlgHandshakeForSM861Ex(byte[] input, byte[] output) {
        return 0;
    }

    public int AlgHandshakeForSM861V3(byte[] AuthDatA, byte[] AuthDatB) {
        return 0;
    }

    @Override
    public String getSDKVersion() {
        return "2.1.5";
    }

    @Override
    public String getLFDAlgVersion() {
        // The native library is initialized lazily on first use. If that initialization fails,
        // null is returned in place of a version string.
        if (!LFDResidualApi93.isInited()) {
            int init = LFDResidualApi93.init();
            if (init != 0) {
                return null;
            }
        }
        return LFDResidualApi93.getLFDAlgVersion();
    }

    @Override
    public String getRFDAlgVersion() {
        // Uses the same lazy initialization as getLFDAlgVersion, so either version call, or a
        // capture, may be the one that starts the library.
        if (!LFDResidualApi93.isInited()) {
            int init = LFDResidualApi93.init();
            if (init != 0) {
                return null;
            }
        }
        return LFDResidualApi93.getRFDAlgVersion();
    }

    @Override
    public MxResult<String> getDeviceInfo() {
        return mFingerProtocol.getDeviceInfo();
    }

    @Override
    public MxResult<String[]> getDeviceFactoryInfo() {
        return mFingerProtocol.getDeviceFactoryInfo();
    }

    public MxResult<Boolean> setDeviceFactoryInfo(String manufacturer, String model) {
        return mFingerProtocol.setDeviceFactoryInfo(manufacturer, model);
    }

    @Override
    public MxResult<String> getDeviceInternalVersion() {
        return mFingerProtocol.getDeviceInternalVersion();
    }

    @Override
    public MxResult<String> getDeviceSerialNumber() {
        return mFingerProtocol.getDeviceSerialNumber();
    }

    @Override
    public MxResult<Boolean> setDeviceSerialNumber(String serialNumber) {
        return mFingerProtocol.setDeviceSerialNumber(serialNumber);
    }

    @Override
    public MxResult<String> getStoreMaxNumber() {
        return mFingerProtocol.getStoreMaxNumber();
    }

    @Override
    public MxResult<int[]> getStoreMaxNumber(Integer flag) {
        return mFingerProtocol.getStoreMaxNumber(flag);
    }

    @Override
    public MxResult<Boolean> lamp(int no, int control) {
        return mFingerProtocol.lamp(no, control);
    }

    @Override
    public MxResult<MxImage> getFinalImage() {
        return mFingerProtocol.getFinalImage();
    }

    @Override
    public MxResult<MxImage> getVideoImage() {
        // Takes one frame, computes its finger area and stores it in the image's tag. A negative
        // area is an algorithm error and replaces the image result, while a failed frame result is
        // returned unchanged.
        MxResult<MxImage> result = mFingerProtocol.getFinalImage();
        if (result.isSuccess()) {
            int area = ISOANSI.zzCalcFingerArea(result.getData().data, result.getData().width, result.getData().height);
            if (area < 0) {
                return MxResult.CreateFail(area, "Algorithm error, please find the algorithm error table");
            }
            result.getData().tag = (area);
        }
        return result;
    }

    @Override
    public MxResult<MxImage> getVideoImage(CaptureConfig config) {
        // Single-frame form of the getImage gates: it does not poll and does not touch the lamp or
        // AES. Failures still carry the image plus a detail value (sw1 or a native result), so the
        // caller can show the rejected frame. msg collects per-stage timings that become the
        // success message.
        StringBuilder msg = new StringBuilder();
        int area;

        // Image Process
        long start = System.currentTimeMillis();

        MxResult<MxImage> getVideoImageResult = mFingerProtocol.getFinalImage();
        // A failed read is returned as is; no gate runs and no timing is recorded.
        if (!getVideoImageResult.isSuccess()) { return getVideoImageResult; }
        long getImage = System.currentTimeMillis();
        msg.append("Image Time : ").append(getImage - start).append("ms");

        {
            area = ISOANSI.zzCalcFingerArea(getVideoImageResult.getData().data, getVideoImageResult.getData().width, getVideoImageResult.getData().height);
            if (area < 0) { return MxResult.CreateFail((area), "Algorithm error, please find the algorithm error table"); }
            // An area below the configured score returns AREA_EXCEPTION with the frame's sw1 and
            // image. For example, area 40 against an area score of 45 fails here, while 45 passes
            // and is stored in the tag.
            if (area < config.getAreaScore()) {
                return MxResult.Create((MxErrorCode.AREA_EXCEPTION.getCode()), MxErrorCode.AREA_EXCEPTION.getMessage(), getVideoImageResult.getSw1(), getVideoImageResult.getData());
            }
            getVideoImageResult.getData().tag = (area);
            long calcFingerAreaTime = System.currentTimeMillis();
            msg.append("\nArea Time : ").append(calcFingerAreaTime - getImage).append("ms");

            // Following stage times are measured from the end of the area check
            getImage = calcFingerAreaTime;
        }

        MxImage areaOKImage = getVideoImageResult.getData();
        // NFIQ runs only for a configured level from 1 to 5. A score above the level fails, so the
        // level is the worst score still accepted: level 3 accepts a score of 3 and rejects 4.
        if (config.getNfiqLevel() > 0 && config.getNfiqLevel() <= 5) {
            LogUtils.d(TAG, "Nfiq : width: %d , height: %d , NfiqLeve: %d", areaOKImage.width, areaOKImage.height, config.getNfiqLevel());
            int nfiq = ISOANSI.zzGetQualityNFIQScore(areaOKImage.data, areaOKImage.width, areaOKImage.height);
            if (nfiq < 0) { return MxResult.CreateFail((nfiq), "Algorithm error, please find the algorithm error table"); }
            LogUtils.d(TAG, "nfiq : %d nfiqNeed : %d", nfiq, config.getNfiqLevel());
            // When liveness is also requested, a quality failure is reported as LFD_EXCEPTION
            // rather than NFIQ_EXCEPTION, so a liveness caller sees a single error kind.
            if (nfiq > config.getNfiqLevel()) {
                if (config.getLfdLevel() != 0) {
                    return MxResult.Create((MxErrorCode.LFD_EXCEPTION.getCode()), MxErrorCode.LFD_EXCEPTION.getMessage(), getVideoImageResult.getSw1(), getVideoImageResult.getData());
                } else {
                    return MxResult.Create((MxErrorCode.NFIQ_EXCEPTION.getCode()), MxErrorCode.NFIQ_EXCEPTION.getMessage(), getVideoImageResult.getSw1(), getVideoImageResult.getData());
                }
            }
            // NFIQ Check Time
            long nfiqTime = System.currentTimeMillis();
            msg.append("\nNFIQ Time : ").append(nfiqTime - getImage).append("ms");
            getImage = nfiqTime;
        } else {
            // Without an NFIQ level, a liveness request still forces a quality check, at level 6
            // minus the LFD level. LFD level 1 allows scores up to 5, and level 4 allows scores up
            // to 2.
            if (config.getLfdLevel() != 0) {
                {
                    int nfiqForLFDLevel = 6 - config.getLfdLevel();
                    LogUtils.d(TAG, "Nfiq for LFD : width: %d , height: %d , NfiqLeve: %d", areaOKImage.width, areaOKImage.height, nfiqForLFDLevel);
                    int nfiq = ISOANSI.zzGetQualityNFIQScore(areaOKImage.data, areaOKImage.width, areaOKImage.height);
                    if (nfiq < 0) { return MxResult.CreateFail((nfiq), "Algorithm error, please find the algorithm error table"); }
                    LogUtils.d(TAG, "nfiq for LFD : %d nfiqNeed : %d", nfiq, nfiqForLFDLevel);
                    if (nfiq > nfiqForLFDLevel) {
                        return MxResult.Create((MxErrorCode.LFD_EXCEPTION.getCode()), MxErrorCode.LFD_EXCEPTION.getMessage(), getVideoImageResult.getSw1(), getVideoImageResult.getData());
                    }
                    // NFIQ for LFD Check Time
                    long nfiqTime = System.currentTimeMillis();
                    msg.append("\nNFIQ Time : ").append(nfiqTime - getImage).append("ms");
                    getImage = nfiqTime;
                }
            }
        }
        // The residual check uses the latent level when one is set. Otherwise a nonzero LFD level
        // is reused as the residual level, so every liveness request also includes a residual
        // check.
        if (config.getLatentLevel() != 0) {
            LogUtils.d(TAG, "Latent start LatentLevel : %d", config.getLatentLevel());
            if (!LFDResidualApi93.isInited()) {
                int init = LFDResidualApi93.init();
                if (init != 0) {
                    LogUtils.d(TAG, "Latent error : LatentApi.init() : %d", init);
                    // An initialization failure returns the native init code as the detail value
                    // instead of sw1, which tells it apart from a later call failure.
                    return MxResult.Create((MxErrorCode.LATENT_INITIALIZATION_EXCEPTION.getCode()), MxErrorCode.LATENT_INITIALIZATION_EXCEPTION.getMessage(), init, getVideoImageResult.getData());
                }
            }
            // The native call writes its verdict into result[0]. A nonzero return value means the
            // call itself failed; a nonzero result[0] means the image was rejected.
            int[] result = new int[1];
            LogUtils.d(TAG, "Latent fingerResidualWithLevel : width: %d , height: %d , LatentLeve: %d", areaOKImage.width, areaOKImage.height, config.getLatentLevel());
            int ret = LFDResidualApi93.fingerResidualWithLevel(areaOKImage.data, areaOKImage.width, areaOKImage.height, config.getLatentLevel(), result);
            if (ret != 0) {
                LogUtils.d(TAG, "Latent error : %d", ret);
                return MxResult.Create((MxErrorCode.LATENT_INITIALIZATION_EXCEPTION.getCode()), MxErrorCode.LATENT_INITIALIZATION_EXCEPTION.getMessage(), getVideoImageResult.getSw1(), getVideoImageResult.getData());
            }
            LogUtils.d(TAG, "Latent result : %d", result[0]);
            // A rejected residual is reported as LFD_EXCEPTION when liveness was requested,
            // otherwise as LATENT_EXCEPTION. In both cases the verdict value is the detail.
            if (result[0] != 0) {
                if (config.getLfdLevel() != 0) {
                    return MxResult.Create((MxErrorCode.LFD_EXCEPTION.getCode()), MxErrorCode.LFD_EXCEPTION.getMessage(), result[0], getVideoImageResult.getData());
                } else {
                    return MxResult.Create((MxErrorCode.LATENT_EXCEPTION.getCode()), MxErrorCode.LATENT_EXCEPTION.getMessage(), result[0], getVideoImageResult.getData());
                }
            }
            long latentTime = System.currentTimeMillis();
            msg.append("\nLatent Time : ").append(latentTime - getImage).append("ms");
            getImage = latentTime;
        } else if (config.getLfdLevel() != 0) {
            {
                int latentForLFDLevel = config.getLfdLevel();
                LogUtils.d(TAG, "Latent for LFD start LatentLevel : %d", latentForLFDLevel);
                if (!LFDResidualApi93.isInited()) {
                    int init = LFDResidualApi93.init();
                    if (init != 0) {
                        LogUtils.d(TAG, "Latent for LFD error : LatentApi.init() : %d", init);
                        return MxResult.Create((MxErrorCode.LATENT_INITIALIZATION_EXCEPTION.getCode()), MxErrorCode.LATENT_INITIALIZATION_EXCEPTION.getMessage(), init, getVideoImageResult.getData());
                    }
                }
                int[] result = new int[1];
                LogUtils.d(TAG, "Latent for LFD fingerResidualWithLevel : width: %d , height: %d , LatentLeve: %d", areaOKImage.width, areaOKImage.height, latentForLFDLevel);
                int ret = LFDResidualApi93.fingerResidualWithLevel(areaOKImage.data, areaOKImage.width, areaOKImage.height, latentForLFDLevel, result);
                if (ret != 0) {
                    LogUtils.d(TAG, "Latent for LFD error : %d", ret);
                    return MxResult.Create((MxErrorCode.LATENT_INITIALIZATION_EXCEPTION.getCode()), MxErrorCode.LATENT_INITIALIZATION_EXCEPTION.getMessage(), getVideoImageResult.getSw1(), getVideoImageResult.getData());
                }
                LogUtils.d(TAG, "Latent for LFD result : %d", result[0]);
                if (result[0] != 0) {
                    return MxResult.Create((MxErrorCode.LFD_EXCEPTION.getCode()), MxErrorCode.LFD_EXCEPTION.getMessage(), getVideoImageResult.getSw1(), getVideoImageResult.getData());
                }
                long latentTime = System.currentTimeMillis();
                msg.append("\nLatent Time : ").append(latentTime - getImage).append("ms");
                getImage = latentTime;
            }
        }
        // Liveness runs last, on the same frame, and only after the area, quality and residual
        // gates have all passed.
        if (config.getLfdLevel() != 0) {
            LogUtils.d(TAG, "LFD start LfdLevel : %d", config.getLfdLevel());
            if (!LFDResidualApi93.isInited()) {
                int init = LFDResidualApi93.init();
                if (init != 0) {
                    LogUtils.d(TAG, "LFD error : LFDApi.init() : %d", init);
                    return MxResult.Create((MxErrorCode.LFD_INITIALIZATION_EXCEPTION.getCode()), MxErrorCode.LFD_INITIALIZATION_EXCEPTION.getMessage(), init, getVideoImageResult.getData());
                }
            }
            int[] result = new int[1];
            LogUtils.d(TAG, "LFD fingerLiveWithLevel : width: %d , height: %d , LfdLeve: %d", getVideoImageResult.getData().width, getVideoImageResult.getData().height, config.getLfdLevel());
            int ret = LFDResidualApi93.fingerLiveWithLevel(getVideoImageResult.getData().data, getVideoImageResult.getData().width, getVideoImageResult.getData().height, config.getLfdLevel(), result);
            if (ret != 0) {
                LogUtils.d(TAG, "LFD error : %d", ret);
                return MxResult.Create((MxErrorCode.LFD_INITIALIZATION_EXCEPTION.getCode()), MxErrorCode.LFD_INITIALIZATION_EXCEPTION.getMessage(), getVideoImageResult.getSw1(), getVideoImageResult.getData());
            }
            LogUtils.d(TAG, "LFD result : %d", result[0]);
            if (result[0] != 0) {
                // A nonzero liveness verdict fails with LFD_EXCEPTION and carries the verdict
                // value as the detail.
                return MxResult.Create((MxErrorCode.LFD_EXCEPTION.getCode()), MxErrorCode.LFD_EXCEPTION.getMessage(), result[0], getVideoImageResult.getData());
            }
            long lfdTime = System.currentTimeMillis();
            msg.append("\nLFD Time : ").append(lfdTime - getImage).append("ms");
            getImage = lfdTime;
        }

        // Success wraps the original frame result and uses the timing text as its message. With no
        // gates configured, that text is just the Image Time and Area Time lines, such as 30ms and
        // 2ms.
        return MxResult.CreateSuccess(getVideoImageResult, msg.toString());
    }

    @Override
    public MxResult<MxImage> getImage() {
        return getImage(DEFAULT_CONFIG);
    }

    /**
     * Fixed size, 5120 bytes, of the scratch buffers used for base64 output, signatures, digital
     * IDs and the decoded encryption certificate.
     */
    private static final int CIPER_CAPCITY = 5 * 1024;
    @Override
    public MxResult<MxImage> getImage(CaptureConfig config) {
        // The AES key is sent before the status flag is changed, so a rejected key returns without
        // enabling AES and without lighting the lamp.
        if (config.getAESStatus() == CaptureConfig.AES_DEVICE) {
            MxResult<Boolean> aesKeyResult = mFingerProtocol.setAESKey(config.getAESConfig().getKey().getBytes());
            if (!aesKeyResult.isSuccess()) {
                return MxResult.CreateFail(aesKeyResult);
            }
        }
        mFingerProtocol.setAESStatus(config.getAESStatus() == CaptureConfig.AES_DEVICE);
        // TIMEOUT_FOREVER gives a deadline that is never reached. TIMEOUT_TRY_ONCE gives a
        // deadline of 0, so the do-while body runs exactly once. Any other value sets a deadline
        // that many milliseconds from now.
        long timeout;
        if (config.getTimeout() == CaptureConfig.TIMEOUT_FOREVER) { timeout = Long.MAX_VALUE; }
        else if (config.getTimeout() == CaptureConfig.TIMEOUT_TRY_ONCE) { timeout = 0; }
        else {timeout = System.currentTimeMillis() + config.getTimeout(); }

        // Image Process
        int area;
        long start = System.currentTimeMillis();

        try {
            // Lamp 0 is switched on for polling. The finally block switches it off and clears AES
            // on every exit path, including each early return inside the loop.
            lamp(0,1);
            do {
                MxResult<MxImage> image = mFingerProtocol.getFinalImage();

                // Any failed frame read ends the capture at once instead of being retried.
                if (!image.isSuccess()) {
                    return MxResult.CreateFail(image);
                }

                // Enable Preview
                assert image.getData() != null;
                // Every frame goes to the preview callback before any gate runs, including frames
                // later rejected for area. The callback runs on this polling thread.
                if (config.getPreviewCallBack() != null) {
                    MxImage previewImage = image.getData();
                    LogUtils.v(TAG, "Preview Image");
                    config.getPreviewCallBack().onFrame(this, config, previewImage);
                }
                // Calculate Finger Area
                area = ISOANSI.zzCalcFingerArea(image.getData().data, image.getData().width, image.getData().height);
                if (area < 0) { return MxResult.CreateFail(area, "Algorithm error, please find the algorithm error table"); }
                LogUtils.v(TAG, "imageArea: %d", area);
                // While the area stays below 10, the start time keeps moving. The image's time
                // field therefore counts from the last such frame, not from the start of the call.
                if (area < 10) {
                    start = System.currentTimeMillis();
                }
                // Frames below the area score are skipped and polling continues until the
                // deadline. The first frame that meets the score runs the gates once, and every
                // path inside this block returns, so a gate failure ends the call instead of
                // polling again.
                if (area >= config.getAreaScore()) {
                    MxImage areaOKImage = image.getData();
                    if (config.getNfiqLevel() > 0 && config.getNfiqLevel() <= 5) {
                        LogUtils.d(TAG, "Nfiq : width: %d , height: %d , NfiqLeve: %d", areaOKImage.width, areaOKImage.height, config.getNfiqLevel());
                        int nfiq = ISOANSI.zzGetQualityNFIQScore(areaOKImage.data, areaOKImage.width, areaOKImage.height);
                        if (nfiq < 0) { return MxResult.CreateFail(nfiq, "Algorithm error, please find the algorithm error table"); }
                        LogUtils.d(TAG, "nfiq : %d nfiqNeed : %d", nfiq, config.getNfiqLevel());
                        if (nfiq > config.getNfiqLevel()) {
                            // Unlike getVideoImage, failures here return only the error code, plus
                            // the native value where there is one, and do not carry the image.
                            if (config.getLfdLevel() > 0) {
                                return MxResult.CreateFail(MxErrorCode.LFD_EXCEPTION);
                            } else {
                                return MxResult.CreateFail(MxErrorCode.NFIQ_EXCEPTION);
                            }
                        }
                    } else {
                        if (config.getLfdLevel() > 0) {
                            {
                                int nfiqForLFDLevel = 6 - config.getLfdLevel();
                                LogUtils.d(TAG, "Nfiq for LFD : width: %d , height: %d , NfiqLeve: %d", areaOKImage.width, areaOKImage.height, nfiqForLFDLevel);
                                int nfiq = ISOANSI.zzGetQualityNFIQScore(areaOKImage.data, areaOKImage.width, areaOKImage.height);
                                if (nfiq < 0) { return MxResult.CreateFail(nfiq, "Algorithm error, please find the algorithm error table"); }
                                LogUtils.d(TAG, "nfiq for LFD : %d nfiqNeed : %d", nfiq, nfiqForLFDLevel);
                                if (nfiq > nfiqForLFDLevel) {
                                    return MxResult.CreateFail(MxErrorCode.LFD_EXCEPTION);
                                }
                            }
                        }
                    }
                    // Same residual selection as in getVideoImage: use the latent level if it is
                    // positive, otherwise reuse a nonzero LFD level.
                    if (config.getLatentLevel() > 0) {
                        LogUtils.d(TAG, "Latent start LatentLevel : %d", config.getLatentLevel());
                        if (!LFDResidualApi93.isInited()) {
                            int init = LFDResidualApi93.init();
                            LogUtils.d(TAG, "93 Latent : LatentApi.init() : %d", init);
                            if (init != 0) {
                                LogUtils.d(TAG, "Latent error : LatentApi.init() : %d", init);
                                return MxResult.CreateFail(MxErrorCode.LATENT_INITIALIZATION_EXCEPTION);
                            }
                        }
                        int[] result = new int[1];
                        LogUtils.d(TAG, "Latent fingerResidualWithLevel : width: %d , height: %d , LatentLeve: %d", areaOKImage.width, areaOKImage.height, config.getLatentLevel());
                        int ret = LFDResidualApi93.fingerResidualWithLevel(areaOKImage.data, areaOKImage.width, areaOKImage.height, config.getLatentLevel(), result);
                        if (ret != 0) {
                            LogUtils.d(TAG, "Latent error : %d", ret);
                            return MxResult.CreateFail(ret, MxErrorCode.LATENT_INITIALIZATION_EXCEPTION);
                        }
                        LogUtils.d(TAG, "Latent result : %d", result[0]);
                        if (result[0] != 0) {
                            if (config.getLfdLevel() > 0) {
                                return MxResult.CreateFail(result[0], MxErrorCode.LFD_EXCEPTION);
                            } else {
                                return MxResult.CreateFail(result[0], MxErrorCode.LATENT_EXCEPTION);
                            }
                        }
                    } else {
                        if (config.getLfdLevel() != 0) {
                            int latentForLFDLevel = config.getLfdLevel();
                            LogUtils.d(TAG, "Latent for LFD start LatentLevel : %d", latentForLFDLevel);
                            if (!LFDResidualApi93.isInited()) {
                                int init = LFDResidualApi93.init();
                                if (init != 0) {
                                    LogUtils.d(TAG, "Latent for LFD error : LatentApi.init() : %d", init);
                                    return MxResult.CreateFail(MxErrorCode.LATENT_INITIALIZATION_EXCEPTION);
                                }
                            }
                            int[] result = new int[1];
                            LogUtils.d(TAG, "Latent for LFD fingerResidualWithLevel : width: %d , height: %d , LatentLeve: %d", areaOKImage.width, areaOKImage.height, latentForLFDLevel);
                            int ret = LFDResidualApi93.fingerResidualWithLevel(areaOKImage.data, areaOKImage.width, areaOKImage.height, latentForLFDLevel, result);
                            if (ret != 0) {
                                LogUtils.d(TAG, "Latent for LFD error : %d", ret);
                                return MxResult.CreateFail(ret, MxErrorCode.LATENT_INITIALIZATION_EXCEPTION);
                            }
                            LogUtils.d(TAG, "Latent for LFD result : %d", result[0]);
                            if (result[0] != 0) {
                                return MxResult.CreateFail(result[0], MxErrorCode.LFD_EXCEPTION);
                            }
                        }
                    }
                    // Liveness is the last gate on the polled frame; a nonzero verdict ends the
                    // capture with LFD_EXCEPTION.
                    if (config.getLfdLevel() > 0) {
                        LogUtils.d(TAG, "Lfd start LfdLevel : %d", config.getLfdLevel());
                        if (!LFDResidualApi93.isInited()) {
                            int init = LFDResidualApi93.init();
                            if (init != 0) {
                                LogUtils.d(TAG, "LFD error : LFDApi.init() : %d", init);
                                return MxResult.CreateFail(MxErrorCode.LFD_INITIALIZATION_EXCEPTION);
                            }
                        }
                        int[] result = new int[1];
                        LogUtils.d(TAG, "Lfd fingerLiveWithLevel : width: %d , height: %d , LfdLeve: %d", areaOKImage.width, areaOKImage.height, config.getLfdLevel());
                        int ret = LFDResidualApi93.fingerLiveWithLevel(areaOKImage.data, areaOKImage.width, areaOKImage.height, config.getLfdLevel(), result);
                        if (ret != 0) {
                            LogUtils.d(TAG, "LFD error : %d", ret);
                            return MxResult.CreateFail(ret, MxErrorCode.LFD_INITIALIZATION_EXCEPTION);
                        }
                        LogUtils.d(TAG, "LFD result : %d", result[0]);
                        if (result[0] != 0) {
                            return MxResult.CreateFail(result[0], MxErrorCode.LFD_EXCEPTION);
                        }
                    }


                    // Once the gates pass, a new image is taken through getFinalImageAutomatically
                    // with argument 2000. Only the area is checked again on it, so the quality,
                    // residual and liveness verdicts apply to the earlier polled frame.
                    LogUtils.d(TAG, "start get Final Image Automatically - 2000");
                    MxResult<MxImage> imageAutomatically = mFingerProtocol.getFinalImageAutomatically(2000);
                    if (!imageAutomatically.isSuccess()) { return imageAutomatically; }

                    areaOKImage = imageAutomatically.getData();
                    // Calculate Finger Area
                    area = ISOANSI.zzCalcFingerArea(areaOKImage.data, areaOKImage.width, areaOKImage.height);
                    if (area < 0) { return MxResult.CreateFail(area, "Algorithm error, please find the algorithm error table"); }
                    LogUtils.v(TAG, "final imageArea: %d", area);
                    if (area < config.getAreaScore()) { return MxResult.CreateFail(MxErrorCode.AREA_EXCEPTION); }
                    areaOKImage.tag = (area);
                    // time is milliseconds from the possibly moved start to now. For example, a
                    // start last reset at 1000 and completion at 1850 gives 850.
                    areaOKImage.time = System.currentTimeMillis() - start;
                    return MxResult.CreateSuccess(areaOKImage);
                }
            } while (System.currentTimeMillis() <= timeout);

            // Reached only when no frame met the area score before the deadline, including the
            // single pass of TIMEOUT_TRY_ONCE.
            return MxResult.CreateFail(MxErrorCode.ACQUISITION_TIMEOUT);
        } finally {
            lamp(0,0);
            mFingerProtocol.setAESStatus(false);
        }
    }

    @Override
    public MxResult<Boolean> enroll(int flag, int buffId, boolean exCheck) {
        return enroll(flag, buffId, exCheck, DEFAULT_CONFIG);
    }

    @Override
    public MxResult<Boolean> enroll(int flag, int buffId, boolean exCheck, CaptureConfig config) {
        // AES handling here matches the other config overloads: send the key first if device AES
        // is requested, set the flag for the one command, then clear it.
        if (config.getAESStatus() == CaptureConfig.AES_DEVICE) {
            MxResult<Boolean> aesKeyResult = mFingerProtocol.setAESKey(config.getAESConfig().getKey().getBytes());
            if (!aesKeyResult.isSuccess()) {
                return MxResult.CreateFail(aesKeyResult);
            }
        }
        mFingerProtocol.setAESStatus(config.getAESStatus() == CaptureConfig.AES_DEVICE);
        MxResult<Boolean> enroll = mFingerProtocol.fingerEnroll(flag, buffId, exCheck);
        // The AES flag is cleared right after the command, whatever the command returned.
        mFingerProtocol.setAESStatus(false);
        return enroll;
    }

    @Override
    public MxResult<Boolean> verify(int flag, int buffId) {
        // A new fingerEnroll(0, 1, false) runs first. Only if it succeeds is the caller's flag and
        // buffer matched against flag 0, buffer 1, so a failed enroll is returned in place of a
        // match result.
        MxResult<Boolean> result = mFingerProtocol.fingerEnroll(0, 1, false);
        if (result.isSuccess()) {
            result = mFingerProtocol.match(flag, buffId, 0, 1);
        }
        return result;
    }

    @Override
    public MxResult<Integer> search(int startTeplate, int number) {
        // Like verify, this runs fingerEnroll(0, 1, false) first and then searches with buffer 1
        // over number templates, starting at startTeplate.
        MxResult<Boolean> fingerEnroll = mFingerProtocol.fingerEnroll(0, 1, false);
        if (fingerEnroll.isSuccess()) {
            return mFingerProtocol.fingerSearch(1, startTeplate, number);
        } else {
            // A failed enroll returns a Boolean result, so it is rebuilt as an Integer failure
            // that keeps its sw1, code and message.
            return MxResult.CreateFail(fingerEnroll.getSw1(), fingerEnroll.getCode(), fingerEnroll.getMsg());
        }
    }

    @Override
    public MxResult<Boolean> detectFinger() {
        return mFingerProtocol.detectFinger();
    }

    @Override
    public MxResult<Integer> captureImages() {
        return mFingerProtocol.captureImages();
    }

    @Override
    public MxResult<MxImage> uploadImage() {
        return mFingerProtocol.uploadImage();
    }



    @Override
    public MxResult<Integer> getFeatureType() {
        // Reading the type also refreshes the cached mFeatureType, but only when the read
        // succeeds.
        MxResult<Integer> featureType = mFingerProtocol.getFeatureType();
        if (featureType.isSuccess()) {
            mFeatureType = featureType.getData();
        }
        return featureType;
    }

    @Override
    public MxResult<Boolean> setFeatureType(int type) {
        // The cache is updated only after the device accepts the type, so a refused change leaves
        // the previous type in force for feature transfers.
        MxResult<Boolean> featureTypeTemp = mFingerProtocol.setFeatureType(type);
        if (featureTypeTemp.isSuccess()) {
            mFeatureType = type;
        }
        return featureTypeTemp;
    }

    @Override
    public MxResult<Boolean> fingerEnroll(int flag, int bufferId, boolean checkDuplicates) {
        return mFingerProtocol.fingerEnroll(flag, bufferId, checkDuplicates);
    }

    @Override
    public MxResult<Boolean> match(int flagA, int bufferIdA, int flagB, int bufferIdB) {
        return mFingerProtocol.match(flagA, bufferIdA, flagB, bufferIdB);
    }

    @Override
    public MxResult<Integer> fingerSearch(int buffId, int startTeplate, int number) {
        return mFingerProtocol.fingerSearch(buffId, startTeplate, number);
    }

    @Override
    public MxResult<Boolean> fingerDelete(int flag, int bufferId) {
        return mFingerProtocol.fingerDelete(flag, bufferId);
    }

    @Override
    public MxResult<Boolean> fingerErase() {
        return mFingerProtocol.fingerErase();
    }

    @Override
    public MxResult<byte[]> uploadFeature(int flag, int bufferId, int featureType) {
        return uploadFeature(flag, bufferId, featureType, DEFAULT_CONFIG);
    }

    @Override
    public MxResult<byte[]> uploadFeature(int flag, int bufferId, int featureType, CaptureConfig config) {
        // A type that differs from the cached one fails before any key or command is sent. For
        // example, with type 0 cached, requesting type 1 returns MOD_TEMPLATE_FORMAT_ERROR.
        if (mFeatureType != featureType) {
            return MxResult.Create(MxErrorCode.MOD_TEMPLATE_FORMAT_ERROR);
        }
        if (config.getAESStatus() == CaptureConfig.AES_DEVICE) {
            MxResult<Boolean> aesKeyResult = mFingerProtocol.setAESKey(config.getAESConfig().getKey().getBytes());
            if (!aesKeyResult.isSuccess()) {
                return MxResult.CreateFail(aesKeyResult);
            }
        }
        mFingerProtocol.setAESStatus(config.getAESStatus() == CaptureConfig.AES_DEVICE);
        MxResult<byte[]> uploadFeature = mFingerProtocol.uploadFeature(flag, bufferId);
        mFingerProtocol.setAESStatus(false);
        return uploadFeature;
    }

    @Override
    public MxResult<Boolean> downloadFeature(int flag, int bufferId, int featureType, byte[] feature) {
        return downloadFeature(flag, bufferId, featureType, feature, DEFAULT_CONFIG);
    }

    @Override
    public MxResult<Boolean> downloadFeature(int flag, int bufferId, int featureType, byte[] feature, CaptureConfig config) {
        // Same check against the cached type as uploadFeature, done before the feature bytes go to
        // the device.
        if (mFeatureType != featureType) {
            return MxResult.Create(MxErrorCode.MOD_TEMPLATE_FORMAT_ERROR);
        }
        if (config.getAESStatus() == CaptureConfig.AES_DEVICE) {
            MxResult<Boolean> aesKeyResult = mFingerProtocol.setAESKey(config.getAESConfig().getKey().getBytes());
            if (!aesKeyResult.isSuccess()) {
                return MxResult.CreateFail(aesKeyResult);
            }
        }
        mFingerProtocol.setAESStatus(config.getAESStatus() == CaptureConfig.AES_DEVICE);
        MxResult<Boolean> downloadFeature = mFingerProtocol.downloadFeature(flag, bufferId, feature);
        mFingerProtocol.setAESStatus(false);
        return downloadFeature;
    }

    @Override
    public MxResult<MxImage> getFinalImageAutomatically(int time) {
        return mFingerProtocol.getFinalImageAutomatically(time);
    }

    @Override
    public MxResult<Boolean> writeFileToDevice(int fileID, int fileData_length, byte[] fileData) {
        // Only file IDs 0 to 8 may be written. Any other ID returns PARAMETER_ERROR before a
        // device command is sent.
        if (fileID < 0 || fileID > 8) {
            return MxResult.CreateFail(MxErrorCode.PARAMETER_ERROR);
        }
        return mFingerProtocol.importCertificate(fileID, fileData_length, fileData);
    }

    @Override
    public MxResult<Boolean> deleteFileFromDevice(int fileID) {
        if (fileID < 0 || fileID > 8) {
            return MxResult.CreateFail(MxErrorCode.PARAMETER_ERROR);
        }
        // Deletion is the same import command, sent with length 0 and no data.
        return mFingerProtocol.importCertificate(fileID, 0, null);
    }

    @Override
    public MxResult<byte[]> readFileFromDevice(int fileID) {
        // Reads have no range check, so readFTM can read file 9, which the write and delete paths
        // reject.
        return mFingerProtocol.exportCertificate(fileID);
    }

    @Override
    public MxResult<byte[]> readFTM() {
        return readFileFromDevice(9);
    }

    @Override
    public MxResult<byte[]> digest(int algorithm, int dataLen, byte[] data) {
        return mFingerProtocol.digest(algorithm, dataLen, data);
    }

    @Override
    public MxResult<Boolean> genRSAKeyAir(int type) {
        return mFingerProtocol.genRSAKeyAir(type);
    }

    @Override
    public MxResult<Boolean> genRSAKeyPair(int type) {
        // Alias of genRSAKeyAir under the interface's other name; both send the same command.
        return genRSAKeyAir(type);
    }

    @Override
    public MxResult<byte[]> outRSAKeyAir(int key) {
        return mFingerProtocol.outRSAKeyAir(key);
    }

    @Override
    public MxResult<byte[]> outRSAKeyPair(int key) {
        // Alias of outRSAKeyAir under the interface's other name.
        return outRSAKeyAir(key);
    }

    @Override
    public MxResult<byte[]> outRSAPublicKey(int key) {
        return mFingerProtocol.outRSAPublicKey(key);
    }

    @Override
    public MxResult<byte[]> signData(int algorithm, int dataLen, byte[] data) {
        return mFingerProtocol.signData(algorithm, dataLen, data);
    }

    @Override
    public MxResult<byte[]> mxGetDeviceInfo(MXDeviceInfo deviceInfo, MXDigitalid digitalID) {
        // Builds the signed device-info token. The UUID request must succeed first, otherwise its
        // failure is returned. Then the serial number is read and the digital ID is built before
        // the payload is formatted.
        MxResult<String> deviceUUIDResult = mFingerProtocol.getDevUUID();
        if (!deviceUUIDResult.isSuccess()) {
            return MxResult.CreateFail(deviceUUIDResult);
        }
        MxResult<String> serialNumberResult = mFingerProtocol.getDeviceSerialNumber();
        if (!serialNumberResult.isSuccess()) {
            return MxResult.CreateFail(serialNumberResult);
        }

        // The digital ID is written into a zero-filled 5120-byte buffer. removeSurplus later cuts
        // the decoded string at the first NUL, which drops the unused zero tail.
        int lRV = 0;
        byte[] digitalID_user = new byte[CIPER_CAPCITY];
        lRV = mxGetDigitalID(digitalID, digitalID_user);
        if (lRV != 0) {
            return MxResult.CreateFail(lRV, "get digital id fail");
        }

        // The serial number fills serialNo, deviceCode and deviceId alike; every other field comes
        // from deviceInfo as given.
        String strDeviceInfoData = String.format(
                "{\"specVersion\": [\"%s\"],\"digitalId\": \"%s\",\"serialNo\": \"%s\",\"deviceCode\": \"%s\",\"deviceId\": \"%s\",\"env\": \"%s\",\"purpose\": \"%s\",\"serviceVersion\": \"%s\",\"deviceStatus\": \"%s\",\"firmware\": \"%s\",\"certification\": \"%s\",\"deviceSubId\": [\"%s\"],\"callbackId\": \"%s\"}",
                deviceInfo.getSpecVersion(),
                removeSurplus(new String(digitalID_user)),
                removeSurplus(serialNumberResult.getData()),
                removeSurplus(serialNumberResult.getData()),
                removeSurplus(serialNumberResult.getData()),
                deviceInfo.getEnvironment(),
                deviceInfo.getPurpose(),
                deviceInfo.getMdsVersion(),
                deviceInfo.getServiceStatus(),
                deviceInfo.getFwVersion(),
                deviceInfo.getCertificationLevel(),
                deviceInfo.getDeviceSubId(),
                deviceInfo.getRequestType()
        );

        byte[] enCodedPayLoad = new byte[CIPER_CAPCITY];

        // URL-safe base64 of the UTF-8 payload. A count of 0 or less from the encoder is treated
        // as failure.
        lRV = mMXImageProcess.B64UrlEncode(strDeviceInfoData.getBytes(StandardCharsets.UTF_8), strDeviceInfoData.getBytes(StandardCharsets.UTF_8).length, enCodedPayLoad, CIPER_CAPCITY);
        if (lRV <= 0) {
            return MxResult.CreateFail(lRV, "base 64 url encode fail");
        }

        // The signing input is the header and the encoded payload joined by a dot.
        String strInSignString = String.format("%s.%s",
                deviceInfo.getDeviceInfoHeader(),
                new String(enCodedPayLoad));

        //签名数据
        byte[] signData = new byte[CIPER_CAPCITY];
        int[] OutputSigneddatalen = new int[1];

        // Signs with algorithm byte 0x01, whereas mxGetDigitalID signs with 0x00. The signature
        // length comes back in OutputSigneddatalen[0].
        lRV = tmfDigitalSignatureRSA2048withSHA256WithOpenSSL((byte) 0x01, removeSurplus(strInSignString).getBytes(StandardCharsets.UTF_8), removeSurplus(strInSignString).length(), signData, OutputSigneddatalen);
        if (lRV != 0) {
            return MxResult.CreateFail(lRV, "digital signature RSA2048 with SHA256 With OpenSSL fail");
        }

        byte[] enCodedSignature = new byte[CIPER_CAPCITY];
        lRV = mMXImageProcess.B64UrlEncode(signData, OutputSigneddatalen[0], enCodedSignature, CIPER_CAPCITY);
        if (lRV <= 0) {
            return MxResult.CreateFail(lRV, "base 64 url encode fail");
        }
        // Any + or / in the encoded signature is mapped to - and _.
        String strEnCodedSignature = new String(enCodedSignature).replace("+", "-").replace("/", "_");

        // The token is header.payload.signature, with each part cut at its first NUL character
        // before joining.
        String finalDeviceInfoData = String.format("%s.%s.%s", removeSurplus(deviceInfo.getDeviceInfoHeader()), removeSurplus(new String(enCodedPayLoad)), removeSurplus(strEnCodedSignature));
        return MxResult.CreateSuccess(finalDeviceInfoData.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Builds the digital ID from the serial number, the manufacturer info and the caller's
     * parameters, in the same header.payload.signature form, and copies it into mxDigitalid.
     * Returns 0 on success, a device code, a signing code, or -1 or -2 for the two encoding
     * failures.
     */
    public int mxGetDigitalID(MXDigitalid mxDigitalid_para, byte[] mxDigitalid) {


        MxResult<String> serialNumberResult = mFingerProtocol.getDeviceSerialNumber();
        if (!serialNumberResult.isSuccess()) {
            return (serialNumberResult.getCode());
        }

        MxResult<String[]> manufacturerInfoResult = mFingerProtocol.getManufacturerInfo();
        if (!manufacturerInfoResult.isSuccess()) {
            return (manufacturerInfoResult.getCode());
        }
        // Element 1 of the manufacturer info is used as the model and element 0 as the make, both
        // here and in the payload.
        LogUtils.d(TAG, "model: [%s]  make: [%s]", manufacturerInfoResult.getData()[1], manufacturerInfoResult.getData()[0]);


        String payLoad = "{\"dateTime\": \"" + mxDigitalid_para.getTimeStamp() + "\",\"deviceSubType\": \"" + mxDigitalid_para.getDeviceSubType()
                + "\",\"model\": \"" + manufacturerInfoResult.getData()[1] + "\",\"type\": \"" + mxDigitalid_para.getType() + "\",\"make\": \"" + manufacturerInfoResult.getData()[0]
                + "\",\"serialNo\": \"" + serialNumberResult.getData() + "\",\"deviceProvider\": \"" + mxDigitalid_para.getDeviceProvider()
                + "\",\"deviceProviderId\": \"" + mxDigitalid_para.getDeviceProviderID() + "\"}";


        byte[] enCodedPayLoadBe64 = new byte[CIPER_CAPCITY];
        int lRV = 0;
        lRV = mMXImageProcess.B64UrlEncode(payLoad.getBytes(StandardCharsets.UTF_8), payLoad.getBytes(StandardCharsets.UTF_8).length, enCodedPayLoadBe64, CIPER_CAPCITY);
        if (lRV <= 0) {
            // -1 marks a failed payload encoding and -2 a failed signature encoding, so the caller
            // can tell them apart from device codes.
            return (-1); // base 64 url encode fail;
        }

        String inSignString = String.format("%s.%s",
                mxDigitalid_para.getDigitalIDHeader(),
                new String(enCodedPayLoadBe64));

        byte[] signData = new byte[CIPER_CAPCITY];
        int[] OutputSigneddatalen = new int[1];
        lRV = tmfDigitalSignatureRSA2048withSHA256WithOpenSSL((byte) 0x00, removeSurplus(inSignString).getBytes(StandardCharsets.UTF_8), removeSurplus(inSignString).length(), signData, OutputSigneddatalen);
        if (lRV != 0) {
            return (lRV);
        }
        byte[] enCodedSignature = new byte[CIPER_CAPCITY];
        lRV = mMXImageProcess.B64UrlEncode(signData, OutputSigneddatalen[0], enCodedSignature, CIPER_CAPCITY);
        if (lRV <= 0) {
            return (-2);
        }
        String strEnCodedSignature = new String(enCodedSignature).replace("+", "-").replace("/", "_");
        String strDigitalId = String.format("%s.%s.%s",
                removeSurplus(mxDigitalid_para.getDigitalIDHeader()),
                removeSurplus(new String(enCodedPayLoadBe64)),
                removeSurplus(strEnCodedSignature)
        );

        byte[] digitalIdBytes = strDigitalId.getBytes(StandardCharsets.UTF_8);
        // The bytes are copied without a terminator, so the caller relies on zeros already in its
        // buffer. mxGetDeviceInfo passes a freshly zeroed 5120-byte array that must hold the whole
        // token.
        System.arraycopy(digitalIdBytes,0,mxDigitalid,0,digitalIdBytes.length);
        return 0;
    }

    /**
     * Returns the text up to its first NUL character. Because the pattern can match an empty run,
     * find(0) succeeds even on text that starts with NUL. For example, ab followed by two NULs
     * gives ab.
     */
    private String removeSurplus(String text) {
        Pattern pattern = Pattern.compile("([^\000]*)");
        Matcher matcher = pattern.matcher(text);
        if (matcher.find(0)) {
            return new String(matcher.group(1).getBytes(StandardCharsets.UTF_8));
        }
        return text;
    }

    /**
     * Gets a digest of the input from the device, prefixes it with a 19-byte block, and has the
     * device sign the result. It returns 0 with the signature in OutputSignedddata and its length
     * in OutputSigneddatalen[0], or the first failing code.
     */
    public int tmfDigitalSignatureRSA2048withSHA256WithOpenSSL(byte bAlgType,byte[] inputData, int inputDataLen, byte[] OutputSignedddata, int[] OutputSigneddatalen){
        int nRet = 0;

        byte[] tmpData;
        byte[] szDigest = new byte[256];
        int[] iDigestLen = new int[1];

        // Above MAX_DATA_LEN, only the first 2048 bytes go to the device digest. Its output then
        // seeds szDigest for HashUtils.digest with type 41 over the full input.
        if (inputDataLen > MAX_DATA_LEN){
            MxResult<byte[]> digestResult = mFingerProtocol.digest(bAlgType, MAX_DATA_LEN, inputData);
            if (!digestResult.isSuccess()) {
                return digestResult.getCode();
            }
            tmpData = digestResult.getData();

            // At most 256 bytes of the device digest are copied into szDigest.
            iDigestLen[0] = Math.min(tmpData.length, 256);
            for (int i = 0; i < iDigestLen[0]; i++) {
                szDigest[i] = tmpData[i];
            }
            nRet =zzDigest(szDigest,iDigestLen,inputData,inputDataLen,41);
            if(nRet != 0)
                return nRet;
        }
        else{
            MxResult<byte[]> digestResult = mFingerProtocol.digest(bAlgType, inputDataLen, inputData);
            if (!digestResult.isSuccess()) {
                return digestResult.getCode();
            }
            tmpData = digestResult.getData();
            iDigestLen[0] = Math.min(tmpData.length, 256);
            for (int i = 0; i < iDigestLen[0]; i++) {
                szDigest[i] = tmpData[i];
            }

        }

        // DER DigestInfo prefix for SHA-256
        byte[] OIDSHA_256 =  new byte[]{0x30, 0x31, 0x30, 0x0D,0x06, 0x09, 0x60, (byte) 0x86, 0x48, 0x01, 0x65, 0x03, 0x04, 0x02, 0x01, 0x05, 0x00, 0x04, 0x20};
        byte[] PreSignData = new byte[256];
        // The signing input is the 19 prefix bytes followed by the digest; a 32-byte digest gives
        // 51 bytes.
        int iPreSignDatalen = 19 + iDigestLen[0];
        for (int i = 0; i < 19; i++){
            PreSignData[i] = OIDSHA_256[i];
        }
        for (int i = 0; i < iDigestLen[0]; i++){
            PreSignData[19+i] = szDigest[i];
        }
        // The device signs the prepared block with the same algorithm byte. The signature is
        // copied into the caller's buffer, which must be at least as long as the signature.
        MxResult<byte[]> signResult = mFingerProtocol.signData(bAlgType, iPreSignDatalen, PreSignData);
        if (signResult.isSuccess()){
            tmpData = signResult.getData();

            OutputSigneddatalen[0] = tmpData.length;
            for (int i = 0; i < OutputSigneddatalen[0]; i++){
                OutputSignedddata[i] = tmpData[i];
            }
        }
        else
            return signResult.getCode();

        return 0;
    }

    private int zzDigest(byte[] out, int[] oLength, byte[] src, int iLength, int type)
    {
        // The callers pass out and oLength already holding the device digest and read them back
        // afterwards; the return value is 0 on success for those callers.
        return HashUtils.digest(out, oLength, src, iLength, type);
    }

    // Markers used to repair malformed JSON returned by the module
    private final String Split_ErrorCode = "\"errorCode\":";
    /**
     * Marker that gets a comma inserted in front of it when the text has no comma-led occurrence,
     * before the JSON is parsed.
     */
    private final String Replace_ErrorInfo = "\"errorInfo\": \"";

    @Override
    public MxResult<byte[]> mxCaptureCompressEncryptAndSign(Context context, CaptureRequest captureRequest, CaptureDetail captureDetail, MXDigitalid digitalid) {
        // Runs the device capture, then repairs and normalizes the returned JSON text. Any
        // exception while parsing or editing it returns a failure with the capture's code and the
        // exception text.
        MxResult<byte[]> result = this.captureCompressEncryptAndSign(context, captureRequest, captureDetail, digitalid);
        try {
            if (result.isSuccess()) {
                String trim = new String(result.getData()).trim();
                // Exactly three pieces means the errorCode key appears twice. The pieces are
                // rejoined keeping only the first key, so a"errorCode":b"errorCode":c becomes
                // a"errorCode":bc.
                String[] split = trim.split(Split_ErrorCode);
                if (split.length == 3) {
                    trim = split[0] + Split_ErrorCode + split[1] + split[2];
                }

                if (trim.contains(Replace_ErrorInfo) && !trim.contains("," + Replace_ErrorInfo)) {
                    trim = trim.replace(Replace_ErrorInfo, "," + Replace_ErrorInfo);
                }
                // Parsing needs a biometrics array whose first element has an error object with
                // errorCode and errorInfo strings; a missing one throws into the catch below.
                JSONObject jsonObject = new JSONObject(trim);

                JSONArray biometrics = jsonObject.getJSONArray("biometrics");
                JSONObject biometricsJSONObject = biometrics.getJSONObject(0);
                JSONObject error = biometricsJSONObject.getJSONObject("error");
                String errorCode = error.getString("errorCode");
                String errorInfo = error.getString("errorInfo");
                boolean update = false;
                // Spaces are stripped from errorCode. The 502 check below tests the value read
                // before stripping, so a value of space then 502 is both cleaned and given the
                // Capture Failed info.
                if (errorCode.contains(" ")){
                    error.remove(errorInfo);
                    error.put("errorCode", errorCode.replace(" ", ""));
                    update = true;
                }

                if (errorCode.contains("502")){
                    error.remove(errorInfo);
                    error.put("errorInfo", "Capture Failed");
                    update = true;
                }

                // The text is rebuilt from the object only when something changed, so untouched
                // output keeps its original formatting.
                if (update){
                    trim=jsonObject.toString();
                }

                return MxResult.CreateSuccess(trim.getBytes(StandardCharsets.UTF_8));
            } else {
                return MxResult.CreateFail(result);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return MxResult.CreateFail(result.getCode(), e.toString());
        }
    }

    private MxResult<byte[]> captureCompressEncryptAndSign(Context context, CaptureRequest captureRequest, CaptureDetail captureDetails, MXDigitalid digitalIDParams) {
        // Prepares the encryption certificate for the device capture command. It base64-decodes
        // the certificate, extracts its RSA public key, digests its encoded form, and passes the
        // key and the base64 digest to the protocol.
        byte[] mosipX509Data = new byte[CIPER_CAPCITY];
        byte[] mosipX509Pub = new byte[CIPER_CAPCITY];

        int lRV;
        // The decoded certificate must fit the 5120-byte buffer. A length of 0 or less returns
        // BASE64_DECODE_FAILED.
        int mosipX509DataLen = mMXImageProcess.B64Decode(captureRequest.getMosipEncryptCert().getBytes(StandardCharsets.UTF_8), captureRequest.getMosipEncryptCert().length(), mosipX509Data);
        if (mosipX509DataLen <= 0) {
            return MxResult.CreateFail(MxErrorCode.BASE64_DECODE_FAILED);
        }

        int[] mosipX509PubLen = new int[1];
        lRV = CertParseUnit.X509Certificate2RsaPublicKey(mosipX509Data, mosipX509Pub, mosipX509PubLen);
        if (lRV != 0) {
            return MxResult.CreateFail(lRV,"X509 Certificate to Rsa Public Key fail");
        }

        // The digest and its base64 form each use 100-byte buffers. The base64 form uses the
        // standard alphabet from B64Encode, not the URL-safe one.
        byte[] DigestContent = new byte[100];
        int[] DigestContentLen = new int[1];
        byte[] encoded = CertParseUnit.getEncoded(mosipX509Data, mosipX509DataLen);
        if (encoded == null){
            return MxResult.CreateFail(MxErrorCode.X509_ENCODE_FAILED);
        }
        lRV = tmfGenerateDigestForJni((byte) 0x00, encoded, encoded.length, DigestContent, DigestContentLen);
        if (lRV != 0) {
            return MxResult.CreateFail(lRV, "X509 generate digest fail");
        }


        byte[] DigestContentB64 = new byte[100];
        int DigestContentB64Len = 0;
        lRV = mMXImageProcess.B64Encode(DigestContent, DigestContentLen[0], DigestContentB64, DigestContentB64.length);
        if (lRV <= 0) {
            return MxResult.CreateFail(lRV, "base 64 encode fail");
        }
        // The encoder's positive return value is the encoded length handed to the device command.
        DigestContentB64Len = lRV;

        return mFingerProtocol.captureCompressEncryptAndSign(captureRequest, captureDetails, digitalIDParams, mosipX509Pub, mosipX509PubLen[0], DigestContentB64, DigestContentB64Len);
    }

    @Override
    public int tmfGenerateDigestForJni(byte bAlgType,byte[] bDataBuf,int iDataLen,byte[] bDigestContent,int[] iDigestLen){
        int nRet = 0;

        if(iDataLen > MAX_DATA_LEN){
            MxResult<byte[]> digestResult = mFingerProtocol.digest(bAlgType, MAX_DATA_LEN, bDataBuf);
            if (!digestResult.isSuccess()) {
                return digestResult.getCode();
            }
            iDigestLen[0] = digestResult.getData().length;
            for (int i = 0; i < iDigestLen[0]; i++) {
                bDigestContent[i] = digestResult.getData()[i];
            }
            nRet =zzDigest(bDigestContent,iDigestLen,bDataBuf,iDataLen,41);

        }else{
            MxResult<byte[]> digestResult = mFingerProtocol.digest(bAlgType, iDataLen, bDataBuf);
            if (!digestResult.isSuccess()) {
                return digestResult.getCode();
            }
            iDigestLen[0] = digestResult.getData().length;
            for (int i = 0; i < iDigestLen[0]; i++){
                bDigestContent[i] = digestResult.getData()[i];
            }
        }
        return nRet;
    }

    @Override
    public MxResult<Boolean> enterUpgrade(int enterUpgradeCmd, byte[] Description) {
        // Arrays.copyOf pads the description with zeros, or truncates it, to exactly 256 bytes.
        return mFingerProtocol.enterUpgrade(enterUpgradeCmd, Arrays.copyOf(Description, 256));
    }

    @Override
    public int upgradeOpen(String moduleSN) {
        // Nothing to open here; the serial number is ignored and 0 is returned.
        return 0;
    }

    @Override
    public MxResult<Boolean> upgrade(byte[] upgradeRes, DownloadProgressCallback callBack) {
        // The first 256 bytes of the image are not sent. The rest goes out in 8 KiB chunks, and
        // the last chunk may be shorter.
        int firmwareSplitLen = 8 * 1024;
        // For 256 plus 20000 bytes: 20000 mod 8192 is 3616, so number is 2 plus 1, which is 3, and
        // the chunks are 8192, 8192 and 3616 bytes.
        int lastLength = (upgradeRes.length - 256) % firmwareSplitLen;
        int number;
        if (lastLength == 0) {
            number = (upgradeRes.length - 256) / firmwareSplitLen;
        } else {
            number = (upgradeRes.length - 256) / firmwareSplitLen + 1;
        }

        for (int i = 0; i < number; i++) {
            int length = firmwareSplitLen;
            if (lastLength != 0 && i == (number - 1)) {
                length = lastLength;
            }
            byte[] data = new byte[length];
            // Chunk i starts at offset i times 8192 plus 256 in the image.
            System.arraycopy(upgradeRes, i * firmwareSplitLen + 256, data, 0, length);
            MxResult<Boolean> upgrade = mFingerProtocol.upgrade(i, data);
            if (!upgrade.isSuccess()) {
                // The first chunk the device refuses ends the upgrade, and no progress is reported
                // for it.
                return upgrade;
            }
            // Progress is reported after each accepted chunk with a zero-based index, so the last
            // report for 3 chunks is 2 of 3.
            callBack.onDownloadProgress(i, number);
        }
        return MxResult.CreateSuccess();
    }

}
