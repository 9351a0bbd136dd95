/*
 * Adapts the FingerApi contract to a USB mass-storage fingerprint reader. Device open and close go
 * to an MxUsbDriver, and frame retrieval goes to an MxMscProtocol, both supplied at construction.
 * openDevice must succeed before capturing, since that is where the protocol is told the 208x288
 * frame size. Capture methods fetch a frame with getFinalImage and screen it by finger area and
 * NFIQ score through ISOANSI. When a liveness level is set, they also run the LFDResidualApi
 * detector, initialised lazily on first use. Many interface operations answer with null, 0 or -1
 * without contacting the device.
 */
package com.lanmelix.driver.usb.msc.api;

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
import com.lanmelix.driver.usb.msc.protocol.MxMscProtocol;
import com.lanmelix.driver.usb.msc.protocol.MxMscProtocolImpl;
import com.lanmelix.driver.usb.vc.connector.MxUsbDriver;
import com.lanmelix.utils.ImageProcess;
import com.neutral.fingerprint.ISOANSI;

import org.zz.jni.LFDResidualApi;

/**
 * Finger API for the SM228 USB mass-storage device.
 */
public class SM228MscApi implements FingerApi, MxAlgHandshakeClient {
    private static final String TAG = SM228MscApi.class.getName();

    private static final int CIPER_CAPCITY = 5120;
    public static final int MAX_DATA_LEN = 2048;
    /**
     * Driver and protocol are shared by every call on this instance, so the AES state set on the
     * protocol in getImage is visible to later calls until it is reset.
     */
    private final MxUsbDriver mFingerDriver;
    private final MxMscProtocol mFingerProtocol;
    private final ImageProcess mMXImageProcess;
    /**
     * mFeatureType starts at 0 and no shown method changes or reads it.
     */
    private int mFeatureType = 0;
    /**
     * One static CaptureConfig is shared by all instances and used by the no-argument getImage, so
     * changing it affects every default capture.
     */
    private static final CaptureConfig DEFAULT_CONFIG = CaptureConfig.newInstance();

    /**
     * Only stores the collaborators and creates an ImageProcess; no device access happens until
     * openDevice.
     */
    public SM228MscApi(MxUsbDriver fingerDriver, MxMscProtocol fingerProtocol) {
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
        // A non-negative driver result means the device opened; that value is passed back
        // unchanged to the caller.
        int open = mFingerDriver.open(0);
        // The frame size is pushed only on success. The cast means the supplied protocol must be
        // an MxMscProtocolImpl, or a ClassCastException is thrown here.
        if (open >= 0) {
            ((MxMscProtocolImpl) mFingerProtocol).setImageWidth(208);
            ((MxMscProtocolImpl) mFingerProtocol).setImageHeight(288);
        }
        return open;
    }

    @Override
    public int closeDevice() {
        // Returns the driver's close code directly; the protocol keeps its frame size for a later
        // reopen.
        return mFingerDriver.close(0);
    }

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
        int result = LFDResidualApi.authAlg(context);
        return result == 0 ? MxResult.CreateSuccess() : MxResult.CreateFail(result, "Algorithm error, please find the algorithm error table");
    }

    @Override
    public MxResult<?> freeLFDResidualAlg() {
        int result = LFDResidualApi.free();
        return result == 0 ? MxResult.CreateSuccess() : MxResult.CreateFail(result, "Algorithm error, please find the algorithm error table");
    }

    @Deprecated
    @Override
    public MxResult<?> algHandshakeInit() {
        return null;
    }

    @Deprecated
    public int AlgHandshake(byte[] rxData, int rxDataLen, byte[] txData, int txDataLen) {
        return 0;
    }

    @Deprecated
    public int AlgHandshakeForTMF20(byte[] serialNumber) {
        return 0;
    }

    public int AlgHandshakeForSM861(byte[] serialNumber, byte[] clientPassword) {
        return 0;
    }

    public int AlgHandshakeForSM861Ex(byte[] password, byte[] ver) {
        return 0;
    }

    public int AlgHandshakeForSM861V3(byte[] dked, byte[] pwdKey) {
        return 0;
    }

    @Override
    public String getSDKVersion() {
        return "2.1.5";
    }

    @Override
    public String getLFDAlgVersion() {
        // Initialises the liveness library on demand so the version can be read before any
        // capture; a non-zero init result yields null instead of a version.
        if (!LFDResidualApi.isInited()) {
            int result = LFDResidualApi.init();
            if (result != 0) {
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

    @Override
    public MxResult<String> getDeviceInfo() {
        return mFingerProtocol.getDeviceInfo();
    }

    @Override
    public MxResult<String[]> getDeviceFactoryInfo() {
        return null;
    }

    @Override
    public MxResult<String> getDeviceInternalVersion() {
        return null;
    }

    @Override
    public MxResult<String> getDeviceSerialNumber() {
        return mFingerProtocol.getDeviceSerialNumber();
    }

    @Deprecated
    @Override
    public MxResult<Boolean> setDeviceSerialNumber(String serialNumber) {
        return null;
    }

    @Deprecated
    @Override
    public MxResult<String> getStoreMaxNumber() {
        return null;
    }

    @Deprecated
    @Override
    public MxResult<int[]> getStoreMaxNumber(Integer length) {
        return null;
    }

    @Deprecated
    @Override
    public MxResult<Boolean> lamp(int flag, int msec) {
        return null;
    }

    @Override
    public MxResult<MxImage> getFinalImage() {
        return mFingerProtocol.getFinalImage();
    }

    @Override
    public MxResult<MxImage> getVideoImage() {
        MxResult<MxImage> out = mFingerProtocol.getFinalImage();
        if (out.isSuccess()) {
            int area = ISOANSI.zzCalcFingerArea(out.getData().data, out.getData().width, out.getData().height);
            if (area < 0)
                return MxResult.CreateFail(area, "Algorithm error, please find the algorithm error table");
            out.getData().tag = area;
        }
        return out;
    }

    @Override
    public MxResult<MxImage> getVideoImage(CaptureConfig captureConfig) {
        // Collects per-stage timings in milliseconds; they are attached only to the success
        // result.
        StringBuilder debug = new StringBuilder();
        long startTime = System.currentTimeMillis();
        MxResult<MxImage> getVideoImageResult = mFingerProtocol.getFinalImage();
        if (!getVideoImageResult.isSuccess()) {
            return getVideoImageResult;
        }
        long getImageTime = System.currentTimeMillis();
        debug.append("Image Time : ").append(getImageTime - startTime).append("ms");

        int area = ISOANSI.zzCalcFingerArea(getVideoImageResult.getData().data, getVideoImageResult.getData().width, getVideoImageResult.getData().height);
        if (area < 0)
            return MxResult.CreateFail(area, "Algorithm error, please find the algorithm error table");
        // A frame whose area is below the configured minimum returns AREA_EXCEPTION at once, still
        // carrying the frame and the protocol's sw1 value.
        if (area < captureConfig.getAreaScore())
            return MxResult.Create(MxErrorCode.AREA_EXCEPTION.getCode(), MxErrorCode.AREA_EXCEPTION.getMessage(), getVideoImageResult.getSw1(), getVideoImageResult.getData());
        getVideoImageResult.getData().tag = area;

        long calcFingerAreaTime = System.currentTimeMillis();
        debug.append("\nArea Time : ").append(calcFingerAreaTime - getImageTime).append("ms");

        MxImage areaOKImage = getVideoImageResult.getData();

        // Starts equal to the area timestamp so that, when NFIQ is skipped, the liveness timing is
        // still measured from the last completed stage.
        long nfiqTime = calcFingerAreaTime;
        // NFIQ runs only for levels 1 to 5; other levels skip it.
        if (captureConfig.getNfiqLevel() > 0 && captureConfig.getNfiqLevel() <= 5) {
            LogUtils.d(TAG, "Nfiq : width: %d , height: %d , NfiqLeve: %d", areaOKImage.width, areaOKImage.height, captureConfig.getNfiqLevel());
            int nfiq = ISOANSI.zzGetQualityNFIQScore(areaOKImage.data, areaOKImage.width, areaOKImage.height);
            if (nfiq < 0)
                return MxResult.CreateFail(nfiq, "Algorithm error, please find the algorithm error table");
            LogUtils.d(TAG, "nfiq : %d nfiqNeed : %d", nfiq, captureConfig.getNfiqLevel());
            // A higher NFIQ score is rejected. For example, with level 3, a score of 4 fails and a
            // score of 2 passes.
            if (nfiq > captureConfig.getNfiqLevel()) {
                return MxResult.Create(MxErrorCode.NFIQ_EXCEPTION.getCode(), MxErrorCode.NFIQ_EXCEPTION.getMessage(), getVideoImageResult.getSw1(), getVideoImageResult.getData());
            }
            nfiqTime = System.currentTimeMillis();
            debug.append("\nNFIQ Time : ").append(nfiqTime - calcFingerAreaTime).append("ms");
        }
        long lfdTime = nfiqTime;
        // Liveness runs for a positive level, as in getImage.
        if (captureConfig.getLfdLevel() > 0) {
            LogUtils.d(TAG, "LFD start LfdLevel : %d", captureConfig.getLfdLevel());
            if (!LFDResidualApi.isInited()) {
                int result = LFDResidualApi.init();
                if (result != 0) {
                    LogUtils.d(TAG, "LFD error : LFDApi.init() : %d", result);
                    // This failure puts the native init code in the sw1 position, whereas the
                    // later liveness failures put sw1 or the score there.
                    return MxResult.Create(MxErrorCode.LFD_INITIALIZATION_EXCEPTION.getCode(), MxErrorCode.LFD_INITIALIZATION_EXCEPTION.getMessage(), result, getVideoImageResult.getData());
                }
            }
            int[] scores = new int[1];
            LogUtils.d(TAG, "LFD fingerLiveWithLevel : width: %d , height: %d , LfdLeve: %d", getVideoImageResult.getData().width, getVideoImageResult.getData().height, captureConfig.getLfdLevel());
            int result = LFDResidualApi.fingerLiveWithLevel(getVideoImageResult.getData().data, getVideoImageResult.getData().width, getVideoImageResult.getData().height, captureConfig.getLfdLevel(), scores);
            if (result != 0) {
                LogUtils.d(TAG, "LFD error : %d", result);
                return MxResult.Create(MxErrorCode.LFD_INITIALIZATION_EXCEPTION.getCode(), MxErrorCode.LFD_INITIALIZATION_EXCEPTION.getMessage(), getVideoImageResult.getSw1(), getVideoImageResult.getData());
            }
            LogUtils.d(TAG, "LFD result : %d", scores[0]);
            // Any non-zero liveness score rejects the frame, and the score is reported in the
            // result alongside the image.
            if (scores[0] != 0) {
                return MxResult.Create(MxErrorCode.LFD_EXCEPTION.getCode(), MxErrorCode.LFD_EXCEPTION.getMessage(), scores[0], getVideoImageResult.getData());
            }
            lfdTime = System.currentTimeMillis();
            debug.append("\nLFD Time : ").append(lfdTime - nfiqTime).append("ms");
        }

        // The success wraps the original protocol result together with the timing text.
        return MxResult.CreateSuccess(getVideoImageResult,debug.toString());
    }

    @Override
    public MxResult<MxImage> getImage() {
        // Uses the shared DEFAULT_CONFIG, so it behaves exactly like getImage with that config.
        return getImage(DEFAULT_CONFIG);
    }

    @Override
    public MxResult<MxImage> getImage(CaptureConfig captureConfig) {
        // The key is sent only in device AES mode; a failure to set it aborts before any frame is
        // requested.
        if (captureConfig.getAESStatus() == CaptureConfig.AES_DEVICE) {
            MxResult<Boolean> aesKeyResult = mFingerProtocol.setAESKey(captureConfig.getAESConfig().getKey().getBytes());
            if (!aesKeyResult.isSuccess()) {
                return MxResult.CreateFail(aesKeyResult);
            }
        }
        mFingerProtocol.setAESStatus(captureConfig.getAESStatus() == CaptureConfig.AES_DEVICE);
        // A timeout of -1 waits forever, 0 tries a single capture
        long timeout;
        // The deadline is an absolute wall-clock time. For example, a timeout of 3000 ms started
        // at time 10000 stops retrying once the clock passes 13000.
        if (captureConfig.getTimeout() == CaptureConfig.TIMEOUT_FOREVER)
            timeout = Long.MAX_VALUE;
        else if (captureConfig.getTimeout() == CaptureConfig.TIMEOUT_TRY_ONCE)
            timeout = 0;
        else
            timeout = System.currentTimeMillis() + captureConfig.getTimeout();

        try {
            // The do-while guarantees at least one frame. With a deadline of 0 for the single-try
            // case, the condition is false after the first pass.
            do {
                MxResult<MxImage> image = mFingerProtocol.getFinalImage();

                // A protocol error ends the loop at once instead of retrying until the deadline.
                if (!image.isSuccess()) {
                    return MxResult.CreateFail(image);
                }
                assert image.getData() != null;
                // The preview callback sees every frame, including ones later rejected for a small
                // area.
                if (captureConfig.getPreviewCallBack() != null) {
                    MxImage previewImage = image.getData();
                    LogUtils.v(TAG, "Preview Image");
                    captureConfig.getPreviewCallBack().onFrame(SM228MscApi.this, captureConfig, previewImage);
                }
                // The area value is checked against the minimum; frames below it fall through and
                // the loop fetches another one.
                int area = ISOANSI.zzCalcFingerArea(image.getData().data, image.getData().width, image.getData().height);
                if (area < 0)
                    return MxResult.CreateFail(area, "Algorithm error, please find the algorithm error table");
                LogUtils.v(TAG, "imageArea: %d", area);
                // Only this branch returns a success. NFIQ and liveness failures return
                // immediately, not after a retry.
                if (area >= captureConfig.getAreaScore()) {
                    MxImage areaOKImage = image.getData();
                    if (captureConfig.getNfiqLevel() > 0 && captureConfig.getNfiqLevel() <= 5) {
                        LogUtils.d(TAG, "Nfiq : width: %d , height: %d , NfiqLeve: %d", areaOKImage.width, areaOKImage.height, captureConfig.getNfiqLevel());
                        int nfiq = ISOANSI.zzGetQualityNFIQScore(areaOKImage.data, areaOKImage.width, areaOKImage.height);
                        if (nfiq < 0)
                            return MxResult.CreateFail(nfiq, "Algorithm error, please find the algorithm error table");
                        LogUtils.d(TAG, "nfiq : %d nfiqNeed : %d", nfiq, captureConfig.getNfiqLevel());
                        // A higher score than the level is rejected here, but unlike getVideoImage
                        // the error carries no image.
                        if (nfiq > captureConfig.getNfiqLevel()) {
                            return MxResult.CreateFail(MxErrorCode.NFIQ_EXCEPTION);
                        }
                    }

                    if (captureConfig.getLfdLevel() > 0) {
                        LogUtils.d(TAG, "Lfd start LfdLevel : %d", captureConfig.getLfdLevel());
                        // The liveness library is initialised on first use and stays initialised
                        // for later captures until freeLFDResidualAlg.
                        if (!LFDResidualApi.isInited()) {
                            int result = LFDResidualApi.init();
                            if (result != 0) {
                                LogUtils.d(TAG, "LFD error : LFDApi.init() : %d", result);
                                return MxResult.CreateFail(MxErrorCode.LFD_INITIALIZATION_EXCEPTION);
                            }
                        }

                        int[] scores = new int[1];
                        LogUtils.d(TAG, "Lfd fingerLiveWithLevel : width: %d , height: %d , LfdLeve: %d", areaOKImage.width, areaOKImage.height, captureConfig.getLfdLevel());
                        int result = LFDResidualApi.fingerLiveWithLevel(areaOKImage.data, areaOKImage.width, areaOKImage.height, captureConfig.getLfdLevel(), scores);
                        if (result != 0) {
                            LogUtils.d(TAG, "LFD error : %d", result);
                            return MxResult.CreateFail(result, MxErrorCode.LFD_INITIALIZATION_EXCEPTION);
                        }
                        LogUtils.d(TAG, "LFD result : %d", scores[0]);
                        if (scores[0] != 0) {
                            return MxResult.CreateFail(scores[0], MxErrorCode.LFD_EXCEPTION);
                        }
                    }
                    // The tag carries the measured finger area for the caller.
                    areaOKImage.tag = area;
                    return MxResult.CreateSuccess(areaOKImage);
                }
            } while (System.currentTimeMillis() <= timeout);
            // Reached only when every frame before the deadline had too little area.
            return MxResult.CreateFail(MxErrorCode.ACQUISITION_TIMEOUT);
        } finally {
            // Runs on every exit path, including exceptions from callbacks, so the shared protocol
            // never stays in AES mode after this call.
            mFingerProtocol.setAESStatus(false);
        }
    }

    @Deprecated
    @Override
    public MxResult<Boolean> enroll(int bufferId, int userId, boolean checkDuplicates) {
        return null;
    }

    @Deprecated
    @Override
    public MxResult<Boolean> enroll(int bufferId, int userId, boolean checkDuplicates, CaptureConfig captureConfig) {
        return null;
    }

    @Deprecated
    @Override
    public MxResult<Boolean> verify(int bufferId, int userId) {
        return null;
    }

    @Deprecated
    @Override
    public MxResult<Integer> search(int position, int count) {
        return null;
    }

    @Override
    public MxResult<Boolean> detectFinger() {
        return mFingerProtocol.detectFinger();
    }
    @Deprecated
    @Override
    public MxResult<Integer> captureImages() {
        return null;
    }

    @Deprecated
    @Override
    public MxResult<MxImage> uploadImage() {
        return null;
    }

    @Deprecated
    @Override
    public MxResult<Integer> getFeatureType() {
        return null;
    }

    @Deprecated
    @Override
    public MxResult<Boolean> setFeatureType(int type) {
        return null;
    }

    @Deprecated
    @Override
    public MxResult<Boolean> fingerEnroll(int bufferID, int positionID, boolean duplicateChecking) {
        return null;
    }

    @Deprecated
    @Override
    public MxResult<Boolean> match(int bufferID1, int type1, int bufferID2, int type2) {
        return null;
    }

    @Deprecated
    @Override
    public MxResult<Integer> fingerSearch(int bufferID, int type, int breakPos) {
        return null;
    }

    @Deprecated
    @Override
    public MxResult<Boolean> fingerDelete(int positionId, int num) {
        return null;
    }

    @Deprecated
    @Override
    public MxResult<Boolean> fingerErase() {
        return null;
    }

    @Deprecated
    @Override
    public MxResult<byte[]> uploadFeature(int type, int mode, int id) {
        return null;
    }

    @Deprecated
    @Override
    public MxResult<byte[]> uploadFeature(int type, int bufferID, int featureType, CaptureConfig captureConfig) {
        return null;
    }

    @Deprecated
    @Override
    public MxResult<Boolean> downloadFeature(int type, int bufferID, int featureType, byte[] feature) {
        return null;
    }

    @Deprecated
    @Override
    public MxResult<Boolean> downloadFeature(int type, int bufferID, int featureType, byte[] bytes, CaptureConfig captureConfig) {
        return null;
    }

    @Deprecated
    @Override
    public MxResult<MxImage> getFinalImageAutomatically(int timeout) {
        return null;
    }

    @Deprecated
    @Override
    public MxResult<Boolean> writeFileToDevice(int type, int size, byte[] data) {
        return null;
    }

    @Deprecated
    @Override
    public MxResult<Boolean> deleteFileFromDevice(int type) {
        return null;
    }

    @Deprecated
    @Override
    public MxResult<byte[]> readFileFromDevice(int type) {
        return null;
    }

    @Deprecated
    @Override
    public MxResult<byte[]> readFTM() {
        return null;
    }

    @Deprecated
    @Override
    public MxResult<byte[]> digest(int algorithmType, int dataLength, byte[] data) {
        return null;
    }

    @Deprecated
    @Override
    public MxResult<Boolean> genRSAKeyAir(int keyNumber) {
        return null;
    }

    @Override
    public MxResult<Boolean> genRSAKeyPair(int keyNumber) {
        return null;
    }

    @Deprecated
    @Override
    public MxResult<byte[]> outRSAKeyAir(int keyNumber) {
        return null;
    }

    @Override
    public MxResult<byte[]> outRSAKeyPair(int keyNumber) {
        return null;
    }

    @Override
    public MxResult<byte[]> outRSAPublicKey(int keyNumber) {
        return null;
    }

    @Deprecated
    @Override
    public MxResult<byte[]> signData(int keyNumber, int dataLength, byte[] data) {
        return null;
    }

    @Deprecated
    @Override
    public MxResult<byte[]> mxGetDeviceInfo(MXDeviceInfo mxDeviceInfo, MXDigitalid digitalId) {
        return null;
    }

    @Deprecated
    public int mxGetDigitalID(MXDigitalid digitalidCode, byte[] digitalId) {
        return -1;
    }

    @Deprecated
    private String removeSurplus(String oldStr) {
        return null;
    }

    @Deprecated
    public int tmfDigitalSignatureRSA2048withSHA256WithOpenSSL(byte digetsType, byte[] inDataHexStr, int intput_data_len, byte[] outData, int[] outDataLen) {
        return -1;
    }

    @Deprecated
    private int zzDigest(final byte[] digestBuffer, int digestBufferLen, final byte[] dataBuffer, int dataLen, int digestMode) {
        return -1;
    }

    @Deprecated
    @Override
    public MxResult<byte[]> mxCaptureCompressEncryptAndSign(Context context, CaptureRequest captureRequest, CaptureDetail captureDetail, MXDigitalid mxdDigitalIDParam) {
        return null;
    }

    @Deprecated
    private MxResult<byte[]> captureCompressEncryptAndSign(final Context mainContext, final CaptureRequest captureRequest, final CaptureDetail captureDetails, final MXDigitalid digitalIDParams) {
        return null;
    }

    @Deprecated
    @Override
    public int tmfGenerateDigestForJni(byte digetsType, byte[] inDataHexStr, int intput_data_len, byte[] outData, int[] outDataLen) {
        return -1;
    }

    @Override
    public MxResult<Boolean> enterUpgrade(int upgradeMode, byte[] pwd) {
        return null;
    }

    @Override
    public int upgradeOpen(String serial) {
        return 0;
    }

    @Override
    public MxResult<Boolean> upgrade(byte[] data, DownloadProgressCallback progress) {
        return null;
    }
}
