/*
 * Adapts a USB fingerprint device to the FingerApi contract. It pairs a protocol object, which
 * sends the device commands, with native libraries for image area, NFIQ quality, residual-print
 * (latent) and liveness checks. openDevice must run first, because it reads the image size, the
 * DPI values and the feature type and caches them in fields that image conversion and template
 * transfer rely on. A captured frame goes from getMidImage through convertImage into an MxImage,
 * then through the area, NFIQ, latent and liveness checks, and finally one more capture with auto
 * exposure switched on. Calls that take a CaptureConfig may load an AES key, switch the protocol's
 * AES state on for the device command, and switch it off again afterwards.
 */
package com.lanmelix.driver.usb.msc.api;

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
import com.lanmelix.driver.usb.msc.protocol.MxMscProtocol;
import com.lanmelix.driver.usb.msc.protocol.MxMscProtocolImpl;
import com.lanmelix.driver.usb.vc.connector.MxUsbDriver;
import com.lanmelix.utils.ImageProcess;
import com.lanmelix.utils.SM92MImageUtils;
import com.neutral.fingerprint.ISOANSI;

import java.util.Arrays;

import org.zz.jni.LFDResidualApi92;

/**
 * Passes itself to AlgHandshake.AlgHandshakeInit as the handshake client, and AlgHandshake(...)
 * below forwards handshake packets to the device through the protocol. Many interface methods here
 * do nothing and return null, 0 or -1.
 */
public class SM92MMscApi implements FingerApi, MxAlgHandshakeClient {
    private static final String TAG = SM92MMscApi.class.getName();
    private static final int CIPER_CAPCITY = 5120;
    public static final int MAX_DATA_LEN = 2048;
    private final MxUsbDriver mFingerDriver;
    private final MxMscProtocol mFingerProtocol;
    private final ImageProcess mMXImageProcess;
    /**
     * Feature type the device last reported or accepted. uploadFeature and downloadFeature reject
     * any other type with MOD_TEMPLATE_FORMAT_ERROR, and the value stays 0 until openDevice,
     * getFeatureType or setFeatureType succeeds.
     */
    private int mFeatureType = 0;
    /**
     * DPI values from the device, passed in order as the last five arguments of convertImage.
     * Before openDevice they are five zeros; openDevice replaces the whole array with what the
     * protocol returns.
     */
    private int[] mDpi = new int[5];

    /**
     * Defaults used until openDevice reads the real size. getFinalImage trims the converted buffer
     * to width * height bytes, which with these defaults is 256 * 360 = 92160 bytes.
     */
    private int mImageWidth = 256;
    private int mImageHeight = 360;

    /**
     * A single static instance backs every overload that takes no config, so all such calls share
     * the settings that CaptureConfig.newInstance() produced.
     */
    private static final CaptureConfig DEFAULT_CONFIG = CaptureConfig.newInstance();

    /**
     * Set to true only when openDevice reads the feature type successfully, and then passed to
     * LFDResidualApi92.authAlg.
     */
    private boolean supportsDevice = false;

    /**
     * The driver is used only to open and close interface 0, and every other command goes through
     * the protocol. openDevice casts the protocol to MxMscProtocolImpl, so any other
     * implementation fails there with a ClassCastException.
     */
    public SM92MMscApi(MxUsbDriver fingerDriver, MxMscProtocol fingerProtocol) {
        mFingerDriver = fingerDriver;
        mFingerProtocol = fingerProtocol;
        mMXImageProcess = new ImageProcess();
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
        // A negative driver result is returned as it is and skips every query below. A failing
        // width/height or DPI query returns the protocol's code in place of the open result.
        int result = mFingerDriver.open(0);
        if (result >= 0) {
            MxResult<int[]> imageWH = mFingerProtocol.getImageWidthHeight();
            if (!imageWH.isSuccess()) {
                LogUtils.d(TAG, "get width height fail, code: %d", imageWH.getCode());
                return imageWH.getCode();
            }
            LogUtils.d(TAG, "get width height success, [w: %d] [h: %d]", imageWH.getData()[0], imageWH.getData()[1]);

            ((MxMscProtocolImpl) mFingerProtocol).setImageWidth(imageWH.getData()[0]);
            ((MxMscProtocolImpl) mFingerProtocol).setImageHeight(imageWH.getData()[1]);

            // Cached here as well, because getFinalImage builds the returned MxImage from these
            // fields rather than from the size carried by each frame.
            mImageWidth = imageWH.getData()[0];
            mImageHeight = imageWH.getData()[1];

            MxResult<int[]> imageDPI = mFingerProtocol.getImageDPI();
            if (!imageDPI.isSuccess()) {
                LogUtils.d(TAG, "get dpi fail, code: %d", imageDPI.getCode());
                return imageDPI.getCode();
            }
            LogUtils.d(TAG, "get dpi success");
            mDpi = imageDPI.getData();

            // A failed feature type query does not fail openDevice. The open result is still
            // returned, supportsDevice stays false and mFeatureType keeps its earlier value.
            MxResult<Integer> featureType = mFingerProtocol.getFeatureType();
            if (featureType.isSuccess()) {
                LogUtils.d(TAG, "get feature type success, type: %d", featureType.getData());
                mFeatureType = featureType.getData();
                supportsDevice = true;
            } else {
                supportsDevice = false;
                LogUtils.d(TAG, "get feature type fail, Only versions above SM-92M-V1.0.6 have the function");
            }
        }
        // On success this is the nonnegative value from open(0), not a code from any of the
        // queries.
        return result;
    }

    @Override
    public int closeDevice() {
        // Only the driver is closed. The cached size, DPI and feature type remain as they are for
        // the next open.
        return mFingerDriver.close(0);
    }

    @Override
    @Deprecated
    public MxResult<Boolean> setDeviceBaudRate(int baudRate) {
        // Returns null rather than an MxResult, so a caller has to check for null before reading
        // it.
        return null;
    }

    @Override
    public MxResult<?> algHandshakeFree() {
        // A success code maps to CreateSuccess, and any other code is carried in a failure with an
        // empty message.
        int ret = AlgHandshake.AlgHandshakeFree();
        if (ret == AlgHandshake.Error_AlgHandshakeSuccess.Code) {
            return MxResult.CreateSuccess();
        } else {
            return MxResult.CreateFail(ret, "");
        }
    }

    @Override
    public MxResult<?> authLFDResidualAlg(Context context) {
        // supportsDevice is set by openDevice, so calling this before openDevice always passes
        // false.
        int ret = LFDResidualApi92.authAlg(context, supportsDevice);
        if (ret == 0) {
            return MxResult.CreateSuccess();
        } else {
            return MxResult.CreateFail(ret, "Algorithm error, please find the algorithm error table");
        }
    }

    @Override
    public MxResult<?> freeLFDResidualAlg() {
        int ret = LFDResidualApi92.free();
        if (ret == 0) {
            return MxResult.CreateSuccess();
        } else {
            return MxResult.CreateFail(ret, "Algorithm error, please find the algorithm error table");
        }
    }

    @Override
    public MxResult<?> algHandshakeInit() {
        // Registers this object as the handshake client. The packets themselves are exchanged
        // through AlgHandshake(...).
        int ret = AlgHandshake.AlgHandshakeInit(this);
        if (ret == AlgHandshake.Error_AlgHandshakeSuccess.Code) {
            return MxResult.CreateSuccess();
        } else {
            return MxResult.CreateFail(ret, "");
        }
    }

    /**
     * Sends bSize bytes of bCom along with the packet number and copies the device reply into
     * bData, returning the reply length; a zero-length reply returns 0. bData must be at least as
     * long as the reply, or arraycopy throws IndexOutOfBoundsException. On failure the protocol's
     * code is returned instead of a length.
     */
    public int AlgHandshake(byte[] bCom, int bSize, byte[] bData, int handshakePac) {
        MxResult<byte[]> response = mFingerProtocol.algHandshake(bCom, bSize, handshakePac);
        Log.d(TAG, "AlgHandshake: response:" + response);
        if (response.isSuccess()) {
            System.arraycopy(response.getData(), 0, bData, 0, response.getData().length);
            return response.getData().length;
        } else
            return response.getCode();
    }

    @Deprecated
    public int AlgHandshakeForTMF20(byte[] bHandshakeData) {
        return 0;
    }

    /**
     * This and the variants around it do nothing with their arrays and report 0.
     */
    public int AlgHandshakeForSM861(byte[] bCom, byte[] bData) {
        return 0;
    }

    public int AlgHandshakeForSM861Ex(byte[] bData, byte[] bCom) {
        return 0;
    }

    public int AlgHandshakeForSM861V3(byte[] bCom, byte[] bData) {
        return 0;
    }

    @Override
    public String getSDKVersion() {
        return "2.1.5";
    }

    @Override
    public String getLFDAlgVersion() {
        // Initialises the native library on first use. If that init fails, the result is null
        // instead of a version string.
        if (!LFDResidualApi92.isInited()) {
            int ret = LFDResidualApi92.init();
            if (ret != 0) {
                return null;
            }
        }
        return LFDResidualApi92.getLFDAlgVersion();
    }

    @Override
    public String getRFDAlgVersion() {
        // Uses the same lazy init as getLFDAlgVersion, so either call may come first.
        if (!LFDResidualApi92.isInited()) {
            int ret = LFDResidualApi92.init();
            if (ret != 0) {
                return null;
            }
        }
        return LFDResidualApi92.getRFDAlgVersion();
    }

    @Override
    public MxResult<String> getDeviceInfo() {
        return mFingerProtocol.getDeviceInfo();
    }

    @Override
    public MxResult<String[]> getDeviceFactoryInfo() {
        // No Factory Information
        return MxResult.CreateSuccess(new String[]{"", "SM-92M"});
    }

    /**
     * Sends the same query as getDeviceInfo, so both return the same string.
     */
    @Override
    public MxResult<String> getDeviceInternalVersion() {
        return mFingerProtocol.getDeviceInfo();
    }

    @Override
    public MxResult<String> getDeviceSerialNumber() {
        return mFingerProtocol.getDeviceSerialNumber();
    }

    @Override
    public MxResult<Boolean> setDeviceSerialNumber(String deviceSn) {
        return mFingerProtocol.setDeviceSerialNumber(deviceSn);
    }

    @Override
    public MxResult<String> getStoreMaxNumber() {
        return mFingerProtocol.getStoreMaxNumber();
    }

    @Override
    public MxResult<int[]> getStoreMaxNumber(Integer sensor) {
        return mFingerProtocol.getStoreMaxNumber(sensor);
    }


    @Override
    public MxResult<Boolean> lamp(int lampNum, int control) {
        // getImage switches lamp 0 on with control 1 and off with control 0, and ignores the
        // result.
        return mFingerProtocol.lamp(lampNum, control);
    }

    @Override
    public MxResult<MxImage> getFinalImage() {
        // Fetches a raw frame with getMidImage and converts it in place using the cached DPI
        // values. The copy gives convertImage a buffer twice the frame length, with the second
        // half filled with zeros; for example, a 10000-byte frame gets a 20000-byte buffer.
        MxResult<MxImage> image = mFingerProtocol.getMidImage();
        if (!image.isSuccess()) {
            return image;
        }
        // Java assertions are off unless enabled, so null data would usually surface as a
        // NullPointerException on the next line instead.
        assert image.getData() != null;
        byte[] bytes = Arrays.copyOf(image.getData().data, image.getData().data.length * 2);
        int ret = SM92MImageUtils.convertImage(bytes, image.getData().width, image.getData().height,
                mDpi[0], mDpi[1], mDpi[2], mDpi[3], mDpi[4]);
        // Any nonzero conversion code becomes IMAGE_CHECK_ERROR, and the native code itself is not
        // passed on.
        if (ret != 0) {
            return MxResult.CreateFail(MxErrorCode.IMAGE_CHECK_ERROR);
        }
        // Arrays.copyOf cuts or zero-pads the buffer to exactly width * height bytes of the cached
        // size, so the image is tagged with the size openDevice read, not the size of the frame.
        return MxResult.CreateSuccess(new MxImage(mImageWidth, mImageHeight, 1, Arrays.copyOf(bytes, mImageWidth * mImageHeight)));
    }

    @Override
    public MxResult<MxImage> getVideoImage() {
        // Returns the same frame as getFinalImage with its fingerprint area stored in tag. A
        // negative area is treated as an algorithm error and replaces the image with a failure. No
        // area threshold is applied here.
        MxResult<MxImage> result = getFinalImage();
        if (result.isSuccess()) {
            int area = SM92MImageUtils.imageArea(result.getData().data, result.getData().width, result.getData().height);
            if (area < 0) {
                return MxResult.CreateFail(area, "Algorithm error, please find the algorithm error table");
            }
            result.getData().tag = area;
        }
        return result;
    }

    @Override
    public MxResult<MxImage> getVideoImage(CaptureConfig config) {
        // Collects the timing text for each stage. On success it becomes the message of the
        // result; the timings are not stored on the image.
        StringBuilder msg = new StringBuilder();

        long start = System.currentTimeMillis();
        // Auto exposure is switched off whenever a latent or liveness level is set, so those
        // checks see a frame taken without it. For example, latent 0 and LFD 0 give 1 and no later
        // re-capture, while latent 2 or LFD 1 gives 0.
        int autoExpose = config.getLatentLevel() == 0 && config.getLfdLevel() == 0 ? 1 : 0;
        MxResult<Boolean> booleanResult = mFingerProtocol.autoExposure(autoExpose);
        if (!booleanResult.isSuccess()) {
            return MxResult.CreateFail(booleanResult);
        }

        MxResult<MxImage> getVideoImageResult = getFinalImage();
        if (!getVideoImageResult.isSuccess()) {
            return getVideoImageResult;
        }
        long getImage = System.currentTimeMillis();
        msg.append("Image Time : ").append(getImage - start).append("ms");

        int imageArea = SM92MImageUtils.imageArea(getVideoImageResult.getData().data, getVideoImageResult.getData().width, getVideoImageResult.getData().height);

        if (imageArea < 0) {
            return MxResult.CreateFail(imageArea, "Algorithm error, please find the algorithm error table");
        }

        // A frame below the area score is still returned. The result carries AREA_EXCEPTION's code
        // together with sw1 and the image, so a caller can show the rejected frame.
        if (imageArea < config.getAreaScore()) {
            return MxResult.Create(MxErrorCode.AREA_EXCEPTION.getCode(), MxErrorCode.AREA_EXCEPTION.getMessage(), getVideoImageResult.getSw1(), getVideoImageResult.getData());
        }

        getVideoImageResult.getData().tag = imageArea;

        long areaTime = System.currentTimeMillis();
        msg.append("\nArea Time : ").append(areaTime - getImage).append("ms");

        MxImage imagefinalL = getVideoImageResult.getData();

        // area ok
        // nfiq:
        long nfiqTime = areaTime;
        // NFIQ is checked only for levels 1 to 5, and a higher score is worse. The latent step
        // below runs for any nonzero level, unlike getImage, which requires latent levels 1 to 5;
        // liveness, as in getImage, for a positive level.
        if (config.getNfiqLevel() > 0 && config.getNfiqLevel() <= 5) {
            LogUtils.d(TAG, "Nfiq : width: %d , height: %d , NfiqLeve: %d",
                    imagefinalL.width, imagefinalL.height, config.getNfiqLevel());
            int zzGetQualityNFIQScore = ISOANSI.zzGetQualityNFIQScore(imagefinalL.data,
                    imagefinalL.width, imagefinalL.height);
            if (zzGetQualityNFIQScore < 0) {
                return MxResult.CreateFail(zzGetQualityNFIQScore, "Algorithm error, please find the algorithm error table");
            }
            LogUtils.d(TAG, "nfiq : %d nfiqNeed : %d", zzGetQualityNFIQScore, config.getNfiqLevel());
            // For example, NFIQ level 3 accepts scores up to 3, and a score of 4 returns
            // NFIQ_EXCEPTION with the image attached.
            if (zzGetQualityNFIQScore > config.getNfiqLevel()) {
                return MxResult.Create(MxErrorCode.NFIQ_EXCEPTION.getCode(), MxErrorCode.NFIQ_EXCEPTION.getMessage(), getVideoImageResult.getSw1(), getVideoImageResult.getData());
            }

            nfiqTime = System.currentTimeMillis();
            msg.append("\nNFIQ Time : ").append(nfiqTime - areaTime).append("ms");
        }

        // latent
        long latent = nfiqTime;
        if (config.getLatentLevel() != 0) {
            LogUtils.d(TAG, "Latent start LatentLevel : %d", config.getLatentLevel());
            if (!LFDResidualApi92.isInited()) {
                int ret = LFDResidualApi92.init();
                if (ret != 0) {
                    LogUtils.d(TAG, "Latent error : LatentApi.init() : %d", ret);
                    // In this result the third argument holds the native init code where sw1 would
                    // otherwise go.
                    return MxResult.Create(MxErrorCode.LATENT_INITIALIZATION_EXCEPTION.getCode(),
                            MxErrorCode.LATENT_INITIALIZATION_EXCEPTION.getMessage(),
                            ret, getVideoImageResult.getData());
                }
            }
            int[] result = new int[1];
            LogUtils.d(TAG, "Latent fingerResidualWithLevel : width: %d , height: %d , LatentLeve: %d",
                    imagefinalL.width, imagefinalL.height, config.getLatentLevel());
            // The native call returns a status and writes its verdict into result[0]. A nonzero
            // status is reported as LATENT_INITIALIZATION_EXCEPTION, not as a latent rejection.
            int fingerResidualWithLevel = LFDResidualApi92.fingerResidualWithLevel(imagefinalL.data,
                    imagefinalL.width, imagefinalL.height, config.getLatentLevel(), result);
            if (fingerResidualWithLevel != 0) {
                LogUtils.d(TAG, "Latent error : %d", fingerResidualWithLevel);
                return MxResult.Create(MxErrorCode.LATENT_INITIALIZATION_EXCEPTION.getCode(),
                        MxErrorCode.LATENT_INITIALIZATION_EXCEPTION.getMessage(),
                        getVideoImageResult.getSw1(), getVideoImageResult.getData());
            }
            LogUtils.d(TAG, "Latent result : %d", result[0]);

            // A nonzero verdict rejects the frame, and the verdict takes the place of sw1 in the
            // result.
            if (result[0] != 0) {
                return MxResult.Create(MxErrorCode.LATENT_EXCEPTION.getCode(),
                        MxErrorCode.LATENT_EXCEPTION.getMessage(),
                        result[0], getVideoImageResult.getData());
            }

            latent = System.currentTimeMillis();
            msg.append("\nLatent Time : ").append(latent - nfiqTime).append("ms");
        }

        // LFD
        long lfd = latent;
        if (config.getLfdLevel() > 0) {
            LogUtils.d(TAG, "LFD start LfdLevel : %d", config.getLfdLevel());
            if (!LFDResidualApi92.isInited()) {
                int ret = LFDResidualApi92.init();
                if (ret != 0) {
                    LogUtils.d(TAG, "LFD error : LFDApi.init() : %d", ret);
                    return MxResult.Create(MxErrorCode.LFD_INITIALIZATION_EXCEPTION.getCode(),
                            MxErrorCode.LFD_INITIALIZATION_EXCEPTION.getMessage(),
                            ret, imagefinalL);
                }
            }

            int[] result = new int[1];
            LogUtils.d(TAG, "LFD fingerLiveWithLevel : width: %d , height: %d , LfdLeve: %d",
                    imagefinalL.width, imagefinalL.height, config.getLfdLevel());
            // Works the same way as the latent step. A failing status becomes
            // LFD_INITIALIZATION_EXCEPTION with sw1, and a nonzero verdict becomes LFD_EXCEPTION
            // carrying that verdict.
            int fingerLiveWithLevel = LFDResidualApi92.fingerLiveWithLevel(imagefinalL.data,
                    imagefinalL.width, imagefinalL.height, config.getLfdLevel(), result);
            if (fingerLiveWithLevel != 0) {
                LogUtils.d(TAG, "LFD error : %d", fingerLiveWithLevel);
                return MxResult.Create(MxErrorCode.LFD_INITIALIZATION_EXCEPTION.getCode(),
                        MxErrorCode.LFD_INITIALIZATION_EXCEPTION.getMessage(),
                        getVideoImageResult.getSw1(), getVideoImageResult.getData());
            }
            LogUtils.d(TAG, "LFD result : %d", result[0]);
            if (result[0] != 0) {
                return MxResult.Create(MxErrorCode.LFD_EXCEPTION.getCode(),
                        MxErrorCode.LFD_EXCEPTION.getMessage(),
                        result[0], getVideoImageResult.getData());
            }
            lfd = System.currentTimeMillis();
            msg.append("\nLFD Time : ").append(lfd - latent).append("ms");
        }

        // Runs only when the checks above used a frame taken without auto exposure; the new frame,
        // not the checked one, is then returned. An area failure here returns AREA_REJECTION with
        // no image. A negative native area also fails this test whenever the area score is zero or
        // more, since it is compared directly.
        if (autoExpose == 0) {
            LogUtils.d(TAG, "Set auto exposure and re-capture the image");
            MxResult<Boolean> autoExposure = mFingerProtocol.autoExposure(1);
            if (!autoExposure.isSuccess()) {
                return MxResult.CreateFail(autoExposure);
            }

            getVideoImageResult = getFinalImage();
            if (!getVideoImageResult.isSuccess()) {
                return getVideoImageResult;
            }
            assert getVideoImageResult.getData() != null;
            imagefinalL = getVideoImageResult.getData();
            imageArea = SM92MImageUtils.imageArea(imagefinalL.data, imagefinalL.width, imagefinalL.height);
            if (imageArea < config.getAreaScore()) {
                return MxResult.CreateFail(MxErrorCode.AREA_REJECTION);
            }
            imagefinalL.tag = imageArea;
        }

        // Code 0 with the timing text as the message, and imagefinalL as the data.
        return MxResult.Create(0, msg.toString(), imagefinalL);
    }

    @Override
    public MxResult<MxImage> getImage() {
        // Uses the shared default config, so its timeout and levels decide how the capture
        // behaves.
        return getImage(DEFAULT_CONFIG);
    }

    @Override
    public MxResult<MxImage> getImage(CaptureConfig config) {
        // set aes key
        if (config.getAESStatus() == CaptureConfig.AES_DEVICE) {
            // The key string is turned into bytes with String.getBytes(), which uses the platform
            // default charset. A failure here returns before AES is enabled or the lamp is
            // switched on.
            MxResult<Boolean> aesKeyResult = mFingerProtocol.setAESKey(config.getAESConfig().getKey().getBytes());
            if (!aesKeyResult.isSuccess()) {
                return MxResult.CreateFail(aesKeyResult);
            }
        }
        // set aes status
        mFingerProtocol.setAESStatus(config.getAESStatus() == CaptureConfig.AES_DEVICE);

        long endTime;
        if (config.getTimeout() == CaptureConfig.TIMEOUT_FOREVER || config.getTimeout() == CaptureConfig.TIMEOUT_ORIGINAL_IMAGE) {
            endTime = Long.MAX_VALUE;
        } else if (config.getTimeout() == CaptureConfig.TIMEOUT_TRY_ONCE) {
            endTime = 0;
        } else {
            // For example, a timeout of 3000 sets the deadline 3000 ms after this line.
            endTime = System.currentTimeMillis() + config.getTimeout();
        }

        // The starting point for imagefinalL.time. The loop moves it forward whenever a frame
        // shows almost no finger.
        long startTime = System.currentTimeMillis();

        // The finally block switches the lamp and AES off on every exit, including early returns
        // and exceptions thrown by the preview callback.
        try {
            lamp(0, 1);

            // auto exposure
            MxImage imagefinalL = null;
            // Frames in the loop are taken with auto exposure off. It is switched on only for the
            // final capture after the checks.
            int autoexpose = 0;

            MxResult<Boolean> booleanResult = mFingerProtocol.autoExposure(autoexpose);
            if (!booleanResult.isSuccess()) {
                return MxResult.CreateFail(booleanResult);
            }

            int passNumber = 0;
            int failNumber = 0;
            MxResult<MxImage> getVideoImageResult;

            // Timeout -1 means no deadline; -2 too, and its first frame ends the loop. A timeout of
            // 0 puts the deadline in the past, so no frame is captured and the call ends with
            // ACQUISITION_TIMEOUT. Any other value is measured from before the lamp is switched on.
            while (System.currentTimeMillis() < endTime) {
                getVideoImageResult = getFinalImage();
                if (!getVideoImageResult.isSuccess()) {
                    return getVideoImageResult;
                }

                // The callback receives every frame that was read successfully, before any check,
                // so it also sees frames that are rejected later.
                if (config.getPreviewCallBack() != null) {
                    MxImage previewImage = getVideoImageResult.getData();
                    LogUtils.d(TAG, "Preview Image");
                    config.getPreviewCallBack().onFrame(this, config, previewImage);
                }

                // A timeout of -2 or an area score of 0 takes the first frame as it is and skips
                // every check inside the loop. With timeout -1 and score 0, no liveness check runs
                // even when a liveness level is set.
                if (config.getTimeout() == CaptureConfig.TIMEOUT_ORIGINAL_IMAGE || config.getAreaScore() == 0) {
                    imagefinalL = getVideoImageResult.getData();
                    break;
                }

                // A negative native code is not handled separately. It counts as an area below 10
                // and below any nonnegative score, so it resets startTime and the frame is
                // skipped.
                int imageArea = SM92MImageUtils.imageArea(getVideoImageResult.getData().data,
                        getVideoImageResult.getData().width, getVideoImageResult.getData().height);
                // the capture time is counted from when a finger is placed
                if (imageArea < 10) {
                    startTime = System.currentTimeMillis();
                }
                // continue goes back to the deadline test, so a timed capture keeps polling until
                // a frame covers enough area.
                if (imageArea < config.getAreaScore()) {
                    LogUtils.d(TAG, "finger are : reject");
                    continue;
                } else {
                    imagefinalL = getVideoImageResult.getData();
                }

                // Without liveness, the first frame with enough area ends the loop, and NFIQ and
                // latent are then checked once below.
                if (config.getLfdLevel() <= 0) {
                    break;
                }
                // A fixed bar for the liveness path; the NFIQ level in the config is not used
                // here. For example, a score of 4 is above 3, so the frame is skipped without
                // counting a vote.
                int nfiqNeed = 3;
                LogUtils.d(TAG, "Nfiq for LFD : width: %d , height: %d , NfiqLeve: %d",
                        imagefinalL.width, imagefinalL.height, nfiqNeed);
                int zzGetQualityNFIQScore = ISOANSI.zzGetQualityNFIQScore(imagefinalL.data, imagefinalL.width, imagefinalL.height);
                if (zzGetQualityNFIQScore < 0) {
                    return MxResult.CreateFail(zzGetQualityNFIQScore, "Algorithm error, please find the algorithm error table");
                }
                LogUtils.d(TAG, "nfiq for LFD : %d nfiqNeed : %d", zzGetQualityNFIQScore, nfiqNeed);
                if (zzGetQualityNFIQScore > nfiqNeed) {
                    LogUtils.d(TAG, "nfiq for LFD : reject");
                    continue;
                }

                // latent check
                if (config.getLatentLevel() > 0 && config.getLatentLevel() <= 5) {
                    // A latent failure returns at once and ends the whole capture instead of
                    // trying the next frame.
                    MxResult<Boolean> latentRe = checkLatent(imagefinalL, config.getLatentLevel());
                    if (!latentRe.isSuccess()) {
                        return MxResult.CreateFail(latentRe);
                    }
                }

                int lfdLevel = config.getLfdLevel();
                LogUtils.d(TAG, "%d - Lfd start LfdLevel : %d", passNumber + failNumber, lfdLevel);
                if (!LFDResidualApi92.isInited()) {
                    long initStartTime = System.currentTimeMillis();
                    // Initialised lazily on the first liveness check, and the time the init takes
                    // is logged.
                    int ret = LFDResidualApi92.init();
                    long initEndTime = System.currentTimeMillis();
                    LogUtils.d(TAG, "LFD LFDApi.init() time : %d", initEndTime - initStartTime);
                    if (ret != 0) {
                        LogUtils.d(TAG, "LFD error : LFDApi.init() : %d", ret);
                        return MxResult.CreateFail(MxErrorCode.LFD_INITIALIZATION_EXCEPTION);
                    }
                }

                int[] result = new int[1];
                LogUtils.d(TAG, "Lfd fingerLiveWithLevel : width: %d , height: %d , LfdLeve: %d",
                        imagefinalL.width, imagefinalL.height, lfdLevel);
                // A nonzero status ends the capture with LFD_INITIALIZATION_EXCEPTION, and only
                // result[0] counts as a vote.
                int fingerLiveWithLevel = LFDResidualApi92.fingerLiveWithLevel(imagefinalL.data,
                        imagefinalL.width, imagefinalL.height, lfdLevel, result);
                if (fingerLiveWithLevel != 0) {
                    LogUtils.d(TAG, "LFD error : %d", fingerLiveWithLevel);
                    return MxResult.CreateFail(MxErrorCode.LFD_INITIALIZATION_EXCEPTION);
                }

                LogUtils.d(TAG, "LFD result : %d", result[0]);
                // Liveness votes: a pass with no earlier fail ends the loop at once. After any
                // fail, the loop keeps capturing and counting passes and fails until the deadline;
                // with no deadline (timeout -1) they are settled as soon as the passes catch up
                // with the fails.
                if (result[0] != 0) {
                    LogUtils.d(TAG, "LFD : reject");
                    failNumber++;
                    continue;
                } else {
                    if (failNumber == 0) {
                        break;
                    }
                    passNumber++;
                    // For example, with timeout -1, a fail, then another fail, then two passes
                    // gives failNumber 2, and the loop breaks when passNumber reaches 2.
                    if (config.getTimeout() == CaptureConfig.TIMEOUT_FOREVER && passNumber >= failNumber) {
                        break;
                    }
                }
            }

            // Reached either by a break or when the deadline runs out; a break leaves this false
            // unless the deadline has already passed. With liveness, the votes decide: 3 fails and
            // 2 passes give LFD_EXCEPTION, while 2 fails and 3 passes, or a tie, go on with the
            // last frame that passed the area test. No votes at all give ACQUISITION_TIMEOUT.
            if (System.currentTimeMillis() >= endTime) {
                if (config.getLfdLevel() <= 0) {
                    return MxResult.CreateFail(MxErrorCode.ACQUISITION_TIMEOUT);
                }
                LogUtils.d(TAG, "passNumber: %d , failNumber: %d", passNumber, failNumber);
                if (failNumber != 0 || passNumber != 0) {
                    if (failNumber > passNumber) {
                        return MxResult.CreateFail(MxErrorCode.LFD_EXCEPTION);
                    }
                } else {
                    return MxResult.CreateFail(MxErrorCode.ACQUISITION_TIMEOUT);
                }
            }

            // Runs only on the path without liveness, on the frame that ended the loop. The NFIQ
            // level (1 to 5) and the latent level (1 to 5) each fail the call outright, with no
            // retry on a new frame.
            if (config.getLfdLevel() <= 0) {
                // nfiq check
                if (config.getNfiqLevel() > 0 && config.getNfiqLevel() <= 5) {
                    int nfiqNeed = config.getNfiqLevel();
                    LogUtils.d(TAG, "Nfiq : width: %d , height: %d , NfiqLeve: %d",
                            imagefinalL.width, imagefinalL.height, nfiqNeed);
                    int zzGetQualityNFIQScore = ISOANSI.zzGetQualityNFIQScore(imagefinalL.data, imagefinalL.width, imagefinalL.height);
                    if (zzGetQualityNFIQScore < 0) {
                        return MxResult.CreateFail(zzGetQualityNFIQScore, "Algorithm error, please find the algorithm error table");
                    }
                    LogUtils.d(TAG, "nfiq : %d nfiqNeed : %d", zzGetQualityNFIQScore, nfiqNeed);
                    // For example, with level 2 a score of 3 gives NFIQ_EXCEPTION, and this result
                    // carries no image.
                    if (zzGetQualityNFIQScore > nfiqNeed) {
                        LogUtils.d(TAG, "nfiq : reject");
                        return MxResult.CreateFail(MxErrorCode.NFIQ_EXCEPTION);
                    }
                }
                // latent check
                if (config.getLatentLevel() > 0 && config.getLatentLevel() <= 5) {
                    MxResult<Boolean> latentRe = checkLatent(imagefinalL, config.getLatentLevel());
                    if (!latentRe.isSuccess()) {
                        return MxResult.CreateFail(latentRe);
                    }
                }
            }

            LogUtils.d(TAG, "Set auto exposure and re-capture the image");
            // Every check above ran on frames taken without auto exposure. The image returned is
            // this new frame, not the one that was checked.
            MxResult<Boolean> autoExposure = mFingerProtocol.autoExposure(1);
            if (!autoExposure.isSuccess()) {
                return MxResult.CreateFail(autoExposure);
            }

            MxResult<MxImage> image = getFinalImage();
            if (!image.isSuccess()) {
                return image;
            }

            assert image.getData() != null;
            int area = SM92MImageUtils.imageArea(image.getData().data, image.getData().width, image.getData().height);
            // The new frame has to pass the area score again, and the earlier frame's pass does
            // not carry over. This AREA_EXCEPTION result carries no image.
            if (area < config.getAreaScore()) {
                return MxResult.CreateFail(MxErrorCode.AREA_EXCEPTION);
            }
            imagefinalL = image.getData();
            imagefinalL.tag = area;
            // Measured from the later of the start of capture and the last frame whose area was
            // below 10.
            imagefinalL.time = System.currentTimeMillis() - startTime;
            return MxResult.CreateSuccess(imagefinalL);

        } finally {
            lamp(0, 0);
            // AES is switched off whether or not this call enabled it.
            mFingerProtocol.setAESStatus(false);
        }
    }

    /**
     * The latent step used by getImage: lazy init, then the status and the verdict are checked
     * separately. Its failures carry no image, unlike the inline latent step in
     * getVideoImage(config).
     */
    private MxResult<Boolean> checkLatent(MxImage image, int level) {
        LogUtils.d(TAG, "Latent start LatentLevel : %d", level);
        if (!LFDResidualApi92.isInited()) {
            int ret = LFDResidualApi92.init();
            if (ret != 0) {
                LogUtils.d(TAG, "Latent error : LatentApi.init() : %d", ret);
                return MxResult.CreateFail(MxErrorCode.LATENT_INITIALIZATION_EXCEPTION);
            }
        }
        int[] result = new int[1];
        LogUtils.d(TAG, "Latent fingerResidualWithLevel : width: %d , height: %d , LatentLeve: %d",
                image.width, image.height, level);
        int fingerResidualWithLevel = LFDResidualApi92.fingerResidualWithLevel(image.data,
                image.width, image.height, level, result);
        if (fingerResidualWithLevel != 0) {
            LogUtils.d(TAG, "Latent error : %d", fingerResidualWithLevel);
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

    @Override
    public MxResult<Boolean> enroll(int flag, int bufferId, boolean checkDuplicates, CaptureConfig config) {
        // AES is on only for the single fingerEnroll command and is switched off afterwards
        // whatever that command returns. If setting the key fails, the call returns before the AES
        // state is changed.
        if (config.getAESStatus() == CaptureConfig.AES_DEVICE) {
            MxResult<Boolean> aesKeyResult = mFingerProtocol.setAESKey(config.getAESConfig().getKey().getBytes());
            if (!aesKeyResult.isSuccess()) {
                return MxResult.CreateFail(aesKeyResult);
            }
        }
        // set aes status
        mFingerProtocol.setAESStatus(config.getAESStatus() == CaptureConfig.AES_DEVICE);

        MxResult<Boolean> enroll = mFingerProtocol.fingerEnroll(flag, bufferId, checkDuplicates);
        mFingerProtocol.setAESStatus(false);
        return enroll;
    }

    @Override
    public MxResult<Boolean> verify(int featureType, int bufferId) {
        // Builds a template with fingerEnroll(0, 1, false), then matches the caller's pair against
        // the fixed pair (0, 1). An enroll failure is returned unchanged.
        MxResult<Boolean> result = mFingerProtocol.fingerEnroll(0, 1, false);
        if (result.isSuccess()) {
            result = mFingerProtocol.match(featureType, bufferId, 0, 1);
        }
        return result;
    }

    @Override
    public MxResult<Integer> search(int startPage, int pageNum) {
        // The same enroll step as verify, then a search in mode 1 over pageNum entries from
        // startPage. An enroll failure is rebuilt as an Integer result with the same sw1, code and
        // message.
        MxResult<Boolean> fingerEnroll = mFingerProtocol.fingerEnroll(0, 1, false);
        if (fingerEnroll.isSuccess()) {
            return mFingerProtocol.fingerSearch(1, startPage, pageNum);
        }
        return MxResult.CreateFail(fingerEnroll.getSw1(), fingerEnroll.getCode(), fingerEnroll.getMsg());
    }

    @Override
    public MxResult<Boolean> detectFinger() {
        return mFingerProtocol.detectFinger();
    }

    @Override
    public MxResult<Integer> captureImages() {
        // Returns null rather than an MxResult.
        return null;
    }

    @Override
    public MxResult<MxImage> uploadImage() {
        return mFingerProtocol.uploadImage();
    }

    @Override
    public MxResult<Integer> getFeatureType() {
        // On success the cached type is refreshed, and the template transfer methods compare
        // against it.
        MxResult<Integer> featureType = mFingerProtocol.getFeatureType();
        if (featureType.isSuccess()) {
            mFeatureType = featureType.getData();
        }
        return featureType;
    }

    @Override
    public MxResult<Boolean> setFeatureType(int featureType) {
        // The cache changes only after the device accepts the new type, so a failed set keeps the
        // old value.
        MxResult<Boolean> setFeatureTypeResult = mFingerProtocol.setFeatureType(featureType);
        if (setFeatureTypeResult.isSuccess()) {
            mFeatureType = featureType;
        }
        return setFeatureTypeResult;
    }

    @Override
    public MxResult<Boolean> fingerEnroll(int slot, int page, boolean cover) {
        return mFingerProtocol.fingerEnroll(slot, page, cover);
    }

    @Override
    public MxResult<Boolean> match(int inputFlag, int inputFid, int matchFlag, int matchFid) {
        return mFingerProtocol.match(inputFlag, inputFid, matchFlag, matchFid);
    }

    @Override
    public MxResult<Integer> fingerSearch(int mode, int startPage, int pageNum) {
        return mFingerProtocol.fingerSearch(mode, startPage, pageNum);
    }

    @Override
    public MxResult<Boolean> fingerDelete(int startPage, int pageNum) {
        return mFingerProtocol.fingerDelete(startPage, pageNum);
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
        // The check uses the cached type, so before openDevice, getFeatureType or setFeatureType
        // has succeeded, only type 0 passes. A mismatch returns before any device command or AES
        // change.
        if (mFeatureType != featureType) {
            return MxResult.Create(MxErrorCode.MOD_TEMPLATE_FORMAT_ERROR);
        }
        // set aes key
        if (config.getAESStatus() == CaptureConfig.AES_DEVICE) {
            MxResult<Boolean> aesKeyResult = mFingerProtocol.setAESKey(config.getAESConfig().getKey().getBytes());
            if (!aesKeyResult.isSuccess()) {
                return MxResult.CreateFail(aesKeyResult);
            }
        }
        // set aes status
        mFingerProtocol.setAESStatus(config.getAESStatus() == CaptureConfig.AES_DEVICE);

        MxResult<byte[]> uploadFeature = mFingerProtocol.uploadFeature(flag, bufferId, featureType);
        mFingerProtocol.setAESStatus(false);
        return uploadFeature;
    }

    @Override
    public MxResult<Boolean> downloadFeature(int inputFlag, int inputFid, int featureType, byte[] data) {
        return downloadFeature(inputFlag, inputFid, featureType, data, DEFAULT_CONFIG);
    }

    @Override
    public MxResult<Boolean> downloadFeature(int inputFlag, int inputFid, int featureType, byte[] data, CaptureConfig config) {
        // featureType is only compared with the cache and is not sent; the protocol receives
        // inputFlag, inputFid and data.
        if (mFeatureType != featureType) {
            return MxResult.Create(MxErrorCode.MOD_TEMPLATE_FORMAT_ERROR);
        }
        // set aes key
        if (config.getAESStatus() == CaptureConfig.AES_DEVICE) {
            MxResult<Boolean> aesKeyResult = mFingerProtocol.setAESKey(config.getAESConfig().getKey().getBytes());
            if (!aesKeyResult.isSuccess()) {
                return MxResult.CreateFail(aesKeyResult);
            }
        }
        // set aes status
        mFingerProtocol.setAESStatus(config.getAESStatus() == CaptureConfig.AES_DEVICE);

        MxResult<Boolean> downloadFeature = mFingerProtocol.downloadFeature(inputFlag, inputFid, data);
        mFingerProtocol.setAESStatus(false);
        return downloadFeature;
    }

    @Override
    @Deprecated
    public MxResult<MxImage> getFinalImageAutomatically(int timeout) {
        // This method and the deprecated ones after it send no device command and return null or
        // -1, so callers have to handle null.
        return null;
    }

    @Override
    @Deprecated
    public MxResult<Boolean> writeFileToDevice(int slot, int length, byte[] file) {
        return null;
    }

    @Override
    @Deprecated
    public MxResult<Boolean> deleteFileFromDevice(int fileId) {
        return null;
    }

    @Override
    @Deprecated
    public MxResult<byte[]> readFileFromDevice(int fileId) {
        return null;
    }

    @Override
    @Deprecated
    public MxResult<byte[]> readFTM() {
        return null;
    }

    @Override
    @Deprecated
    public MxResult<byte[]> digest(int bInAlgType, int iInDataLen, byte[] bInData) {
        return null;
    }

    @Override
    @Deprecated
    public MxResult<Boolean> genRSAKeyAir(int keySlot) {
        return null;
    }

    @Override
    public MxResult<Boolean> genRSAKeyPair(int keyId) {
        // Not deprecated, but returns null like the stubs around it, and so do outRSAKeyPair and
        // outRSAPublicKey.
        return null;
    }

    @Override
    @Deprecated
    public MxResult<byte[]> outRSAKeyAir(int keySlot) {
        return null;
    }

    @Override
    public MxResult<byte[]> outRSAKeyPair(int keyId) {
        return null;
    }

    @Override
    public MxResult<byte[]> outRSAPublicKey(int keyId) {
        return null;
    }

    @Override
    @Deprecated
    public MxResult<byte[]> signData(int keySlot, int length, byte[] pbInData) {
        return null;
    }

    @Override
    @Deprecated
    public MxResult<byte[]> mxGetDeviceInfo(MXDeviceInfo DeviceInfoParams, MXDigitalid digitalId) {
        return null;
    }

    @Deprecated
    public int mxGetDigitalID(MXDigitalid digitalId, byte[] pbOutDigitalID) {
        return -1;
    }

    @Deprecated
    private String removeSurplus(String CheckInBase64Str) {
        return null;
    }

    @Deprecated
    public int tmfDigitalSignatureRSA2048withSHA256WithOpenSSL(byte bPrivKeyID, byte[] CheckData, int CheckDatalen,
                                                               byte[] OutputSignedddata, int[] OutputSigneddatalen) {
        return -1;
    }

    @Deprecated
    private int zzDigest(byte[] bOut, int wOutLen, byte[] bIn, int wInLen, int type) {
        return -1;
    }

    @Override
    @Deprecated
    public MxResult<byte[]> mxCaptureCompressEncryptAndSign(Context context,
                                                            CaptureRequest captureRequest,
                                                            CaptureDetail captureDetails,
                                                            MXDigitalid digitalIDParams) {
        return null;
    }

    @Deprecated
    private MxResult<byte[]> captureCompressEncryptAndSign(Context context,
                                                           CaptureRequest captureRequest,
                                                           CaptureDetail captureDetails,
                                                           MXDigitalid digitalIDParams) {
        return null;
    }

    @Override
    @Deprecated
    public int tmfGenerateDigestForJni(byte bPrivKeyID, byte[] bCheckData, int CheckDatalen, byte[] bOutputSignedddata,
                                       int[] OutputSigneddatalen) {
        return -1;
    }

    @Override
    public MxResult<Boolean> enterUpgrade(int packageLength, byte[] crc) {
        // packageLength and crc are not used, because the protocol's enterUpgrade takes no
        // arguments.
        return mFingerProtocol.enterUpgrade();
    }

    @Override
    public int upgradeOpen(String version) {
        // Returns 0 without contacting the device.
        return 0;
    }

    @Override
    public MxResult<Boolean> upgrade(byte[] data, DownloadProgressCallback callback) {
        // Sends the firmware in numbered 48-byte packets, then waits 500 ms and reboots. The boot
        // version is only logged, and failing to read it does not stop the upgrade. data shorter
        // than 8 bytes makes the payload length negative and throws NegativeArraySizeException.
        MxResult<String> version = mFingerProtocol.getBootVersion();
        if (version.isSuccess()) {
            LogUtils.d(TAG, "boot version : "+version.getData());
        }
        // the first 8 bytes of the firmware file are a header and are not sent
        byte[] payload = new byte[data.length - 8];
        System.arraycopy(data, 8, payload, 0, payload.length);

        int packetLength = 48;
        // For example, a 100-byte payload gives a remainder of 4 and 3 packets: bytes 0-47, bytes
        // 48-95, then bytes 96-99 padded to 48 bytes.
        int remainder = payload.length % packetLength;
        int packetCount;
        if (remainder == 0){
            packetCount = payload.length / packetLength;
        }else {
            packetCount = payload.length / packetLength + 1;
        }

        for(int i = 0; i < packetCount; i++){
            int len = packetLength;
            // Every packet is 48 bytes. Only a partial last packet is filled with 0xff before its
            // bytes are copied in, so its tail is padding.
            byte[] packet = new byte[packetLength];
            if (remainder != 0 && i == packetCount-1){
                len = remainder;
                Arrays.fill(packet, (byte) 0xff);
            }
            System.arraycopy(payload, i*packetLength, packet,0, len);

            // Packet numbers start at 1. A failed packet ends the upgrade with that packet's
            // result, and no reboot follows.
            MxResult<Boolean> upgrade = mFingerProtocol.upgrade(i + 1, packet);
            if (!upgrade.isSuccess()){
                return upgrade;
            }
            // Progress uses the zero-based index, so the last call is (packetCount - 1,
            // packetCount). A null callback throws after the first packet has been sent.
            callback.onDownloadProgress(i, packetCount);
        }

        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            // An interrupt during the wait is rethrown unchecked, and the reboot is skipped.
            throw new RuntimeException(e);
        }
        // The reboot's result is ignored, and success is reported once every packet has been
        // accepted.
        mFingerProtocol.reboot();

        return MxResult.CreateSuccess();
    }
}
