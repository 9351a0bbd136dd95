/*
 * Wraps a USB fingerprint device behind the FingerApi and handshake-client interfaces, passing
 * most calls straight to an MxVcProtocol and adding local logic around them. openDevice must run
 * first: it caches the device feature type and pushes the image width and height into the
 * protocol. Capture, enroll and feature transfer methods switch the protocol's shared AES flag on
 * for one call and reset it afterwards. The device-info, digital-ID and capture-signing paths
 * build JSON text, Base64-URL encode it and sign it via device digest and sign commands. The
 * upgrade path sends a 256-byte header first, then the firmware body in 8192-byte chunks.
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

/**
 * 指纹驱动API层
 */
public class   SM8YMVcApi implements FingerApi , MxAlgHandshakeClient {

    private static final String TAG = SM8YMVcApi.class.getName();
    /**
     * Transport driver; used here only to close the device.
     */
    private final MxUsbDriver mFingerDriver;
    /**
     * Protocol that every device command goes through; openDevice casts it to MxVcProtocolImpl, so
     * it must be that concrete type.
     */
    private final MxVcProtocol mFingerProtocol;
    /**
     * Cached device template type, 0 until openDevice, getFeatureType or setFeatureType succeeds;
     * uploadFeature and downloadFeature refuse any other type.
     */
    private int mFeatureType = 0;
    private final ImageProcess mMXImageProcess;
    /**
     * Size of every scratch buffer used for encoded payloads, signatures and decoded certificates
     * in the signing paths.
     */
    private static final int CIPER_CAPCITY = 5120;
    /**
     * Largest input length sent to the device digest command in one call; longer inputs send only
     * their first MAX_DATA_LEN bytes and also go through the local zzDigest step.
     */
    public static final int MAX_DATA_LEN = 2048;

    /**
     * Shared config used by the overloads that take no CaptureConfig.
     */
    private static final CaptureConfig DEFAULT_CONFIG = CaptureConfig.newInstance();



    /**
     * 指纹驱动提供的API
     * @param fingerDriver usb驱动对象
     * @param fingerProtocol VC协议对象
     */
    public SM8YMVcApi(MxUsbDriver fingerDriver, MxVcProtocol fingerProtocol) {
        // Only stores the collaborators; no device I/O happens until openDevice.
        mFingerDriver = fingerDriver;
        mFingerProtocol = fingerProtocol;
        mMXImageProcess = new ImageProcess();
    }

    @Override
    public int create(Context context) {
        // Nothing to set up here; device setup happens in openDevice.
        return 0;
    }

    @Override
    public int destroy() {
        return 0;
    }

    /**
     * Runs three device steps in order and returns the first failing result code, or 0 once all
     * succeed.
     */
    @Override
    public int openDevice() {
        // 查询设备的特征值的类型
        MxResult<Integer> featureType = mFingerProtocol.getFeatureType();
        // On success the type is cached for the later feature-type checks.
        if (featureType.isSuccess()) {
            mFeatureType = featureType.getData();
        }else{
            return featureType.getCode();
        }

        // 查询设备图像宽-高
        MxResult<int[]> imageWH = mFingerProtocol.getImageWidthHeight();
        // Width goes in index 0 and height in index 1; the protocol needs both set before it can
        // size images it reads.
        if (imageWH.isSuccess()) {
            ((MxVcProtocolImpl)mFingerProtocol).setImageWidth(imageWH.getData()[0]);
            ((MxVcProtocolImpl)mFingerProtocol).setImageHeight(imageWH.getData()[1]);
            // Key slot 3 is generated at each open, and its failure fails the whole open.
            final MxResult<Boolean> genRSAKeyAirResult = genRSAKeyAir(3);
            if (!genRSAKeyAirResult.isSuccess()){
                return genRSAKeyAirResult.getCode();
            }
        }else {
            return imageWH.getCode();
        }
        return 0;
    }

    @Override
    public int closeDevice() {
        // Argument 0 is passed unchanged to the driver.
        return mFingerDriver.close(0);
    }

    @Override
    public MxResult<Boolean> setDeviceBaudRate(int baudRate) {
        return mFingerProtocol.setDeviceBaudRate(baudRate);
    }

    @Override
    public MxResult<?> algHandshakeFree() {
        int free = AlgHandshake.AlgHandshakeFree();
        if (free == AlgHandshake.Error_AlgHandshakeSuccess.Code) {
            return MxResult.CreateSuccess();
        }else {
            return MxResult.CreateFail(free,"");
        }
    }

    @Override
    public MxResult<?> authLFDResidualAlg(Context context) {
        return MxResult.CreateSuccess();
    }

    @Override
    public MxResult<?> freeLFDResidualAlg() {
        return MxResult.CreateSuccess();
    }

    @Override
    public MxResult<?> algHandshakeInit() {
        int init = AlgHandshake.AlgHandshakeInit(this);
        if (init == AlgHandshake.Error_AlgHandshakeSuccess.Code){
            return MxResult.CreateSuccess();
        }else {
            return MxResult.CreateFail(init,"");
        }
    }

    /**
     * Called by the handshake library after algHandshakeInit registers this object; it relays the
     * library's bytes to the device.
     */
    public int AlgHandshake(byte[] inputData, int inputLength, byte[] outputData, int outputLength) {
        // 设备握手
        MxResult<byte[]> response = mFingerProtocol.algHandshake(inputData, inputLength, outputLength);
        Log.d(TAG, "AlgHandshake: response:" + response);
        // On success the whole response is copied into outputData, so that buffer must be at least
        // as long as the response; the return value is then the byte count rather than an error
        // code.
        if (response.isSuccess()) {
            System.arraycopy(response.getData(), 0, outputData, 0, response.getData().length);
            return response.getData().length;
        }else {
            return response.getCode();
        }
    }

    public int AlgHandshakeForTMF20(byte[] data) {
        return 0;
    }

    public int AlgHandshakeForSM861(byte[] inputData, byte[] outputData) {
        return 0;
    }

    public int AlgHandshakeForSM861Ex(byte[] inputData, byte[] outputData) {
        return 0;
    }

    public int AlgHandshakeForSM861V3(byte[] inputData, byte[] outputData) {
        return 0;
    }

    @Override
    public String getSDKVersion() {
        return "2.1.5";
    }

    @Override
    public String getLFDAlgVersion() {
        return null;
    }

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
        return mFingerProtocol.getDeviceFactoryInfo();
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
        return null;
    }

    @Override
    public MxResult<MxImage> getFinalImage() {
        return mFingerProtocol.getFinalImage();
    }

    @Override
    public MxResult<MxImage> getVideoImage() {
        // Single frame with no wait or threshold; only the finger area is added.
        MxResult<MxImage> result = mFingerProtocol.getFinalImage();
        if (result.isSuccess()) {
            // A negative area is an algorithm error code and is returned in place of the image.
            int area = ISOANSI.zzCalcFingerArea(result.getData().data, result.getData().width, result.getData().height);
            if (area < 0) {
                return MxResult.CreateFail(area, "Algorithm error, please find the algorithm error table");
            }
            // The area is stored in the image's tag so callers can read it with the frame.
            result.getData().tag = area;
        }
        return result;
    }

    @Override
    public MxResult<MxImage> getVideoImage(CaptureConfig config) {
        StringBuilder msg = new StringBuilder();

        long start = System.currentTimeMillis();

        // Takes one frame with no retry; a failed read is returned as is.
        MxResult<MxImage> getVideoImageResult = mFingerProtocol.getFinalImage();

        // A failed read goes back unchanged, without timing text.
        if (!getVideoImageResult.isSuccess()) return getVideoImageResult;

        long getImage = System.currentTimeMillis();

        msg.append("Image Time : ").append((getImage - start)).append("ms");

        // Negative values are algorithm error codes, not areas.
        int imageArea = ISOANSI.zzCalcFingerArea(getVideoImageResult.getData().data, getVideoImageResult.getData().width, getVideoImageResult.getData().height);
        if(imageArea < 0)
            return MxResult.CreateFail(imageArea,"Algorithm error, please find the algorithm error table");

        // Too little finger area still returns the image, under AREA_EXCEPTION, so callers can
        // show it.
        if (imageArea < config.getAreaScore()) {
            return MxResult.Create(MxErrorCode.AREA_EXCEPTION.getCode(),MxErrorCode.AREA_EXCEPTION.getMessage(),getVideoImageResult.getSw1(),getVideoImageResult.getData());
        }

        // Area is recorded only after the frame passes the area check.
        getVideoImageResult.getData().tag = imageArea;

        long calcFingerAreaTime = System.currentTimeMillis();

        msg.append("\nArea Time : ").append(calcFingerAreaTime - getImage).append("ms");

        // 补充 NFIQ 算法的调用
        MxImage areaOKImage = getVideoImageResult.getData();

        // Stays equal to the area timestamp when NFIQ is skipped.
        long nfiqTime = calcFingerAreaTime;

        // Only levels 1 to 5 turn the quality check on; 0 or anything out of range skips it.
        if(config.getNfiqLevel() > 0 && config.getNfiqLevel() <= 5) {
            LogUtils.d(TAG, "Nfiq : width: %d , height: %d , NfiqLeve: %d", areaOKImage.width, areaOKImage.height, config.getNfiqLevel());
            int nfiq = ISOANSI.zzGetQualityNFIQScore(areaOKImage.data, areaOKImage.width, areaOKImage.height);
            if (nfiq < 0) return MxResult.CreateFail(nfiq,"Algorithm error, please find the algorithm error table");
            LogUtils.d(TAG, "nfiq : %d nfiqNeed : %d", nfiq, config.getNfiqLevel());

            // Lower NFIQ scores pass: with level 3, a score of 4 is rejected with the image
            // attached and a score of 2 passes.
            if (nfiq > config.getNfiqLevel()) {
                return MxResult.Create(MxErrorCode.NFIQ_EXCEPTION.getCode(),MxErrorCode.NFIQ_EXCEPTION.getMessage(),getVideoImageResult.getSw1(),getVideoImageResult.getData());
            }

            nfiqTime = System.currentTimeMillis();

            // The three inserts at position 0 run in reverse, so the text begins "NFIQ : <score>"
            // and a line break, for example "NFIQ : 2\nImage Time : 40ms\nArea Time : 5ms\nNFIQ
            // Time : 12ms".
            msg.insert(0, "\n");
            msg.insert(0, nfiq);
            msg.insert(0, "NFIQ : ");
            msg.append("\nNFIQ Time : ").append(nfiqTime - calcFingerAreaTime).append("ms");
        }

        return MxResult.CreateSuccess(getVideoImageResult,msg.toString());
    }

    @Override
    public MxResult<MxImage> getImage() {
        return getImage(DEFAULT_CONFIG);
    }

    @Override
    public MxResult<MxImage> getImage(CaptureConfig config) {
        // With device AES the key string's bytes (platform default charset) are loaded first; a
        // failure here ends the call before any capture.
        if (config.getAESStatus() == CaptureConfig.AES_DEVICE) {
            MxResult<Boolean> aesKeyResult = mFingerProtocol.setAESKey(config.getAESConfig().getKey().getBytes());
            if (!aesKeyResult.isSuccess()){
                return MxResult.CreateFail(aesKeyResult);
            }
        }
        // The encryption flag applies only to the next device read; the loop clears it right after
        // the first frame.
        mFingerProtocol.setAESStatus(config.getAESStatus() == CaptureConfig.AES_DEVICE);

        // Works out when to stop polling: FOREVER never ends, TRY_ONCE sets 0 so the do-while runs
        // its body exactly once, any other value is milliseconds from now.
        long deadline;
        if (config.getTimeout() == CaptureConfig.TIMEOUT_FOREVER) {
            deadline = Long.MAX_VALUE;
        } else if (config.getTimeout() == CaptureConfig.TIMEOUT_TRY_ONCE) {
            deadline = 0;
        } else {
            deadline = System.currentTimeMillis() + config.getTimeout();
        }

        // Start of the time charged to the image; it is moved forward while the sensor shows
        // almost no finger.
        long startTime = System.currentTimeMillis();
        try {
            // Polls frames until one passes the area (and, if enabled, NFIQ) checks, a read or
            // algorithm call fails, or the deadline passes.
            do {
                MxResult<MxImage> image = mFingerProtocol.getFinalImage();
                // Later frames in the loop are read without encryption.
                mFingerProtocol.setAESStatus(false);
                if (image.isSuccess()) {
                    assert image.getData() != null;
                    if (config.getPreviewCallBack() != null) {
                        MxImage previewImage = image.getData();
                        LogUtils.v(TAG, "Preview Image");
                        config.getPreviewCallBack().onFrame(this, config, previewImage);
                    }
                    // A negative area is an algorithm error and ends the loop at once.
                    int imageArea = ISOANSI.zzCalcFingerArea(image.getData().data, image.getData().width, image.getData().height);
                    if(imageArea < 0)
                        return MxResult.CreateFail(imageArea,"Algorithm error, please find the algorithm error table");
                    LogUtils.v(TAG, "imageArea: %d", imageArea);
                    // An area below 10 counts as no finger, so the reported time counts only from
                    // the last empty frame to the accepted one.
                    if (imageArea < 10) startTime = System.currentTimeMillis();
                    // Frames below the area score are dropped and the loop polls again while time
                    // remains.
                    if (imageArea >= config.getAreaScore()) {
                        MxImage areaOKImage = image.getData();
                        // Same 1 to 5 NFIQ gate as getVideoImage, but a failing score ends the
                        // whole capture instead of polling again.
                        if(config.getNfiqLevel() > 0 && config.getNfiqLevel() <= 5) {
                            LogUtils.d(TAG, "Nfiq : width: %d , height: %d , NfiqLeve: %d", areaOKImage.width, areaOKImage.height, config.getNfiqLevel());
                            int nfiq = ISOANSI.zzGetQualityNFIQScore(areaOKImage.data, areaOKImage.width, areaOKImage.height);
                            if (nfiq < 0) return MxResult.CreateFail(nfiq,"Algorithm error, please find the algorithm error table");
                            LogUtils.d(TAG, "nfiq : %d nfiqNeed : %d", nfiq, config.getNfiqLevel());
                            if (nfiq > config.getNfiqLevel()) return MxResult.CreateFail(MxErrorCode.NFIQ_EXCEPTION);
                        }
                        // tag carries the area and time the milliseconds since startTime; for
                        // example a finger placed at 1000 ms and accepted at 1300 ms gives 300.
                        areaOKImage.tag = imageArea;
                        areaOKImage.time = System.currentTimeMillis() - startTime;
                        return MxResult.CreateSuccess(areaOKImage);
                    }
                } else {
                    return MxResult.CreateFail(image);
                }
            } while (System.currentTimeMillis() <= deadline);

            // Reached only when no frame met the thresholds before the deadline.
            return MxResult.CreateFail(MxErrorCode.ACQUISITION_TIMEOUT);
        }finally {
            // Clears the encryption flag on every exit path, including early returns and
            // exceptions.
            mFingerProtocol.setAESStatus(false);
        }
    }

    @Override
    public MxResult<Boolean> enroll(int flag, int bufferId, boolean checkDuplicates) {
        return enroll(flag,bufferId,checkDuplicates,DEFAULT_CONFIG);
    }

    @Override
    public MxResult<Boolean> enroll(int flag, int bufferId, boolean checkDuplicates, CaptureConfig config) {
        // AES key load, flag on, one device command, flag off; a failed key load returns before
        // the flag is touched.
        if (config.getAESStatus() == CaptureConfig.AES_DEVICE) {
            MxResult<Boolean> aesKeyResult = mFingerProtocol.setAESKey(config.getAESConfig().getKey().getBytes());
            if (!aesKeyResult.isSuccess()){
                return MxResult.CreateFail(aesKeyResult);
            }
        }
        mFingerProtocol.setAESStatus(config.getAESStatus() == CaptureConfig.AES_DEVICE);
        MxResult<Boolean> enroll = mFingerProtocol.fingerEnroll(flag,bufferId,checkDuplicates);
        mFingerProtocol.setAESStatus(false);
        return enroll;
    }

    @Override
    public MxResult<Boolean> verify(int flag, int bufferId) {
        // 制作模板
        MxResult<Boolean> result = mFingerProtocol.fingerEnroll(0, 1, false);
        if (result.isSuccess()) {
            // 比对
            result = mFingerProtocol.match(flag, bufferId, 0, 1);
        }
        return result;
    }

    @Override
    public MxResult<Integer> search(int startPage, int pageNum) {
        // 制作模板
        MxResult<Boolean> fingerEnroll = mFingerProtocol.fingerEnroll(0, 1, false);
        // Searches with the template just built in buffer 1; on failure the enroll error is
        // returned with its sw1 and message.
        if (fingerEnroll.isSuccess()) {
            // 检索
            return mFingerProtocol.fingerSearch(1, startPage, pageNum);
        }
        return MxResult.CreateFail(fingerEnroll.getSw1(),fingerEnroll.getCode(),fingerEnroll.getMsg());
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
        // Refreshes the cache only on success; a failure leaves the earlier value in place.
        MxResult<Integer> featureType = mFingerProtocol.getFeatureType();
        if (featureType.isSuccess()) {
            mFeatureType = featureType.getData();
        }
        return featureType;
    }

    @Override
    public MxResult<Boolean> setFeatureType(int featureType) {
        // 设置设备的模板类型
        MxResult<Boolean> featureTypeTemp = mFingerProtocol.setFeatureType(featureType);
        // The cache is updated only after the device accepts the new type, so it keeps matching
        // the device.
        if (featureTypeTemp.isSuccess()) {
            mFeatureType = featureType;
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
    public MxResult<Integer> fingerSearch(int bufferId, int startPage, int pageNum) {
        return mFingerProtocol.fingerSearch(bufferId, startPage, pageNum);
    }

    @Override
    public MxResult<Boolean> fingerDelete(int flag, int bufferId) {
        return mFingerProtocol.fingerDelete(flag, bufferId);
    }

    @Override
    public MxResult<Boolean> fingerErase() {
        return  mFingerProtocol.fingerErase();
    }

    @Override
    public MxResult<byte[]> uploadFeature(int flag, int bufferId, int featureType) {
        return uploadFeature(flag,bufferId,featureType,DEFAULT_CONFIG);
    }

    @Override
    public MxResult<byte[]> uploadFeature(int flag, int bufferId, int featureType, CaptureConfig config) {
        // Compares against the cached type, so before any successful query or openDevice only type
        // 0 is accepted.
        if (mFeatureType != featureType) {
            return MxResult.Create(MxErrorCode.MOD_TEMPLATE_FORMAT_ERROR);
        }
        // Same AES pattern as enroll: a key load failure returns before the flag is set, and the
        // flag is cleared after the upload.
        if (config.getAESStatus() == CaptureConfig.AES_DEVICE) {
            MxResult<Boolean> aesKeyResult = mFingerProtocol.setAESKey(config.getAESConfig().getKey().getBytes());
            if (!aesKeyResult.isSuccess()){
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
        return downloadFeature(flag,bufferId,featureType,feature,DEFAULT_CONFIG);
    }

    @Override
    public MxResult<Boolean> downloadFeature(int flag, int bufferId, int featureType, byte[] feature, CaptureConfig config) {
        // Same cached-type check and AES handling as uploadFeature, applied to the download.
        if (mFeatureType != featureType) {
            return MxResult.Create(MxErrorCode.MOD_TEMPLATE_FORMAT_ERROR);
        }
        if (config.getAESStatus() == CaptureConfig.AES_DEVICE) {
            MxResult<Boolean> aesKeyResult = mFingerProtocol.setAESKey(config.getAESConfig().getKey().getBytes());
            if (!aesKeyResult.isSuccess()){
                return MxResult.CreateFail(aesKeyResult);
            }
        }
        mFingerProtocol.setAESStatus(config.getAESStatus() == CaptureConfig.AES_DEVICE);
        MxResult<Boolean> downloadFeature = mFingerProtocol.downloadFeature(flag, bufferId, feature);
        mFingerProtocol.setAESStatus(false);
        return downloadFeature;
    }

    @Override
    public MxResult<MxImage> getFinalImageAutomatically(int timeout) {
        return mFingerProtocol.getFinalImageAutomatically(timeout);
    }

    @Override
    public MxResult<Boolean> writeFileToDevice(int certificateNumber, int certificateLength, byte[] certificate) {
        // Only slots 0 to 8 may be written; anything else fails before a device call.
        if (certificateNumber < 0 || certificateNumber > 8) return MxResult.CreateFail(MxErrorCode.PARAMETER_ERROR);

        return mFingerProtocol.importCertificate(certificateNumber, certificateLength, certificate);
    }

    @Override
    public MxResult<Boolean> deleteFileFromDevice(int certificateNumber) {
        if (certificateNumber < 0 || certificateNumber > 8) return MxResult.CreateFail(MxErrorCode.PARAMETER_ERROR);

        // Deletion is an import with length 0 and no data, within the same 0 to 8 slot range.
        return mFingerProtocol.importCertificate(certificateNumber, 0, null);
    }

    @Override
    public MxResult<byte[]> readFileFromDevice(int certificateNumber) {
        return mFingerProtocol.exportCertificate(certificateNumber);
    }

    @Override
    public MxResult<byte[]> readFTM() {
        // Reads slot 9, which is outside the 0 to 8 range the write and delete methods allow;
        // readFileFromDevice does no range check.
        return readFileFromDevice(0x09);
    }

    @Override
    public MxResult<byte[]> digest(int algorithmType, int dataLength, byte[] data) {
        return mFingerProtocol.digest(algorithmType, dataLength, data);
    }

    @Override
    public MxResult<Boolean> genRSAKeyAir(int keyNumber) {
        return mFingerProtocol.genRSAKeyAir(keyNumber);
    }

    @Override
    public MxResult<Boolean> genRSAKeyPair(int keyNumber) {
        // Alias of genRSAKeyAir; the same holds for outRSAKeyPair.
        return genRSAKeyAir(keyNumber);
    }

    @Override
    public MxResult<byte[]> outRSAKeyAir(int keyNumber) {
        return mFingerProtocol.outRSAKeyAir(keyNumber);
    }

    @Override
    public MxResult<byte[]> outRSAKeyPair(int keyNumber) {
        return outRSAKeyAir(keyNumber);
    }

    @Override
    public MxResult<byte[]> outRSAPublicKey(int keyNumber) {
        return mFingerProtocol.outRSAPublicKey(keyNumber);
    }

    @Override
    public MxResult<byte[]> signData(int keyNumber, int dataLength, byte[] data) {
        return mFingerProtocol.signData(keyNumber, dataLength, data);
    }

    @Override
    public MxResult<byte[]> mxGetDeviceInfo(MXDeviceInfo deviceInfoParams, MXDigitalid digitalIDParams) {
        // The UUID result is checked but only its success is used; the payload uses the serial
        // number.
        MxResult<String> deviceUUIDResult = mFingerProtocol.getDevUUID();
        if (!deviceUUIDResult.isSuccess())
            return MxResult.CreateFail(deviceUUIDResult);
        MxResult<String> serialNumberResult = mFingerProtocol.getDeviceSerialNumber();
        if (!serialNumberResult.isSuccess())
            return MxResult.CreateFail(serialNumberResult);

        // Filled by mxGetDigitalID with NUL padding after the text; removeSurplus cuts it at the
        // first NUL.
        byte[] digitalID = new byte[CIPER_CAPCITY];
        int lRV = mxGetDigitalID(digitalIDParams,digitalID);
        if (lRV  != 0 )
            return MxResult.CreateFail(lRV,"get digital id fail");

        // The serial number goes into serialNo, deviceCode and deviceId alike; callbackId takes
        // the request type.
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
                deviceInfoParams.getEnvironment(),
                deviceInfoParams.getPurpose(),
                deviceInfoParams.getMdsVersion(),
                deviceInfoParams.getServiceStatus(),
                deviceInfoParams.getFwVersion(),
                deviceInfoParams.getCertificationLevel(),
                deviceInfoParams.getDeviceSubId(),
                deviceInfoParams.getRequestType());

        byte[] enCodedPayLoad = new byte[CIPER_CAPCITY];
        // A result of 0 or less means encoding failed, and that value is returned as the error
        // code.
        lRV = mMXImageProcess.B64UrlEncode(strDeviceInfoData.getBytes(StandardCharsets.UTF_8), strDeviceInfoData.getBytes(StandardCharsets.UTF_8).length, enCodedPayLoad, CIPER_CAPCITY);
        if (lRV <= 0)
            return MxResult.CreateFail(lRV,"base 64 url encode fail");

        // The text to sign is the header, a dot and the encoded payload; the payload buffer's
        // trailing NULs are removed by removeSurplus before signing.
        String strInSignString = String.format("%s.%s", deviceInfoParams.getDeviceInfoHeader(), new String(enCodedPayLoad));
        byte[] signData = new byte[CIPER_CAPCITY];
        int[] OutputSigneddatalen = new int[1];
        // Algorithm/key byte 0x01 signs device info; mxGetDigitalID uses 0x00.
        lRV = tmfDigitalSignatureRSA2048withSHA256WithOpenSSL((byte) 0x01,  removeSurplus(strInSignString).getBytes(StandardCharsets.UTF_8), removeSurplus(strInSignString).length(), signData, OutputSigneddatalen);
        if (lRV != 0)
            return MxResult.CreateFail(lRV,"digital signature RSA2048 with SHA256 With OpenSSL fail");


        byte[] enCodedSignature = new byte[CIPER_CAPCITY];
        lRV = mMXImageProcess.B64UrlEncode(signData, OutputSigneddatalen[0], enCodedSignature, CIPER_CAPCITY);
        if (lRV <= 0)
            return MxResult.CreateFail(lRV,"base 64 url encode fail");

        // Any '+' or '/' left in the encoded signature is mapped to '-' and '_' so it is URL-safe
        // like the other two parts.
        String strEnCodedSignature = new String(enCodedSignature);
        strEnCodedSignature = strEnCodedSignature.replace("+", "-");
        strEnCodedSignature = strEnCodedSignature.replace("/", "_");

        // Result has the form header.payload.signature, each part cut at its first NUL.
        String finalDeviceInfoData = String.format("%s.%s.%s", removeSurplus(deviceInfoParams.getDeviceInfoHeader()), removeSurplus(new String(enCodedPayLoad)), removeSurplus(strEnCodedSignature));

        return MxResult.CreateSuccess(finalDeviceInfoData.getBytes(StandardCharsets.UTF_8));

    }

    /**
     * Builds a signed digital-ID string into mxDigitalid and returns 0, a device error code, a
     * signing error, -1 if payload encoding fails or -2 if signature encoding fails.
     */
    public int mxGetDigitalID(MXDigitalid digitalIDParams, byte[] mxDigitalid) {
        MxResult<String> serialNumberResult = mFingerProtocol.getDeviceSerialNumber();
        if (!serialNumberResult.isSuccess())
            return serialNumberResult.getCode();
        MxResult<String[]> manufacturerInfoResult = mFingerProtocol.getManufacturerInfo();
        if (!manufacturerInfoResult.isSuccess())
            return manufacturerInfoResult.getCode();

        // Manufacturer info index 0 is used as make and index 1 as model.
        LogUtils.d(TAG,"model: [%s]  make: [%s]",manufacturerInfoResult.getData()[1],manufacturerInfoResult.getData()[0]);

        // Values are joined in without JSON escaping, so a quote in any field would change the
        // structure.
        String payLoad = "{" +
                "\"dateTime\": \"" +
                digitalIDParams.getTimeStamp() +
                "\"," +
                "\"deviceSubType\": \"" +
                digitalIDParams.getDeviceSubType() +
                "\"," +
                "\"model\": \"" +
                manufacturerInfoResult.getData()[1] +
                "\"," +
                "\"type\": \"" +
                digitalIDParams.getType() +
                "\"," +
                "\"make\": \"" +
                manufacturerInfoResult.getData()[0] +
                "\"," +
                "\"serialNo\": \"" +
                serialNumberResult.getData() +
                "\"," +
                "\"deviceProvider\": \"" +
                digitalIDParams.getDeviceProvider() +
                "\"," +
                "\"deviceProviderId\": \"" +
                digitalIDParams.getDeviceProviderID() +
                "\"" +
                "}";
        // Same header.payload.signature scheme as mxGetDeviceInfo, but signed with algorithm/key
        // byte 0x00.
        byte[] enCodedPayLoadBe64 = new byte[CIPER_CAPCITY];
        int lRV = mMXImageProcess.B64UrlEncode(payLoad.getBytes(StandardCharsets.UTF_8),payLoad.getBytes(StandardCharsets.UTF_8).length,enCodedPayLoadBe64,CIPER_CAPCITY);
        if (lRV <= 0)
            return -1;

        String inSignString = String.format("%s.%s", digitalIDParams.getDigitalIDHeader(), new String(enCodedPayLoadBe64));
        byte[] signData = new byte[CIPER_CAPCITY];
        int[] OutputSigneddatalen = new int[1];
        lRV = tmfDigitalSignatureRSA2048withSHA256WithOpenSSL((byte)0x00, removeSurplus(inSignString).getBytes(StandardCharsets.UTF_8), removeSurplus(inSignString).length(), signData, OutputSigneddatalen);
        if (lRV != 0)
            return lRV;


        byte[] enCodedSignature = new byte[CIPER_CAPCITY];
        lRV =  mMXImageProcess.B64UrlEncode(signData, OutputSigneddatalen[0], enCodedSignature, CIPER_CAPCITY);
        // Encoding failure here is reported as -2, apart from the -1 for the payload.
        if (lRV <= 0)
            return -2;


        // Maps '+' and '/' to '-' and '_' the same way as the device-info signature.
        String strEnCodedSignature = new String(enCodedSignature);
        strEnCodedSignature = strEnCodedSignature.replace("+", "-");
        strEnCodedSignature = strEnCodedSignature.replace("/", "_");


        String strDigitalId = String.format("%s.%s.%s", removeSurplus(digitalIDParams.getDigitalIDHeader()), removeSurplus(new String(enCodedPayLoadBe64)), removeSurplus(strEnCodedSignature));
        byte[] digitalIdBytes = strDigitalId.getBytes(StandardCharsets.UTF_8);
        // Copies without a length check, so mxDigitalid must hold the whole string;
        // mxGetDeviceInfo passes a CIPER_CAPCITY buffer.
        System.arraycopy(digitalIdBytes,0,mxDigitalid,0,digitalIdBytes.length);
        return 0;
    }

    /**
     * 移除Strings中字符串结束符
     */
    private String removeSurplus(String text) {
        // Group 1 captures every character before the first NUL, so "ab\0\0" becomes "ab" and text
        // with no NUL comes back whole.
        Pattern pattern = Pattern.compile("([^\0]*)");
        Matcher matcher = pattern.matcher(text);
        // The match is then round-tripped through UTF-8 bytes and the default charset.
        if (matcher.find(0)) {
            return new String(matcher.group(1).getBytes(StandardCharsets.UTF_8));
        } else {
            return text;
        }
    }

    /**
     * Hashes inputData on the device, prefixes the digest with a fixed 19-byte header and has the
     * device sign it; returns 0 with the signature in OutputSignedddata, or the first error code.
     * bAlgType serves both as digest type and signing key number.
     */
    public int tmfDigitalSignatureRSA2048withSHA256WithOpenSSL(byte bAlgType, byte[] inputData, int inputDataLen, byte[] OutputSignedddata, int[] OutputSigneddatalen) {
        int nRet = 0;
        byte[] szDigest = new byte[256];
        int[] iDigestLen = new int[1];

        // Inputs over 2048 bytes are digested on the device from their first 2048 bytes only, then
        // that result and the full input go to zzDigest, which writes its output into szDigest and
        // iDigestLen.
        if (inputDataLen > MAX_DATA_LEN) {
            MxResult<byte[]> digestResult = mFingerProtocol.digest(bAlgType, MAX_DATA_LEN, inputData);
            if (!digestResult.isSuccess())
                return digestResult.getCode();

            // At most 256 digest bytes are kept, the size of szDigest.
            iDigestLen[0] = Math.min(digestResult.getData().length, 256);

            for (int i = 0; i < iDigestLen[0]; i++)
                szDigest[i] = digestResult.getData()[i];

            // Type 0x29 is passed through unchanged to HashUtils.digest; a non-zero result ends
            // signing.
            nRet = zzDigest(szDigest, iDigestLen, inputData, inputDataLen, 0x29);

            if (nRet != 0)
                return nRet;
        } else {
            MxResult<byte[]> digestResult = mFingerProtocol.digest(bAlgType, inputDataLen, inputData);
            if (!digestResult.isSuccess())
                return digestResult.getCode();

            iDigestLen[0] = Math.min(digestResult.getData().length, 256);

            for (int i = 0; i < iDigestLen[0]; i++)
                szDigest[i] = digestResult.getData()[i];
        }

        // Fixed 19-byte prefix placed before the digest bytes.
        byte[] OIDSHA_256 = {0x30, 0x31, 0x30, 0x0d, 0x06, 0x09, 0x60, (byte) 0x86, 0x48, 0x01, 0x65, 0x03, 0x04, 0x02, 0x01, 0x05, 0x00, 0x04, 0x20};
        byte[] PreSignData = new byte[256];
        // Length to sign is 19 plus the digest length; a 32-byte digest gives 51.
        int iPreSignDatalen = 19 + iDigestLen[0];

        for (int i = 0; i < 19; i++)
            PreSignData[i] = OIDSHA_256[i];

        for (int i = 0; i < iDigestLen[0]; i++)
            PreSignData[19 + i] = szDigest[i];

        // The device signs only the first iPreSignDatalen bytes of the 256-byte buffer.
        MxResult<byte[]> signResult = mFingerProtocol.signData(bAlgType, iPreSignDatalen, PreSignData);
        if (signResult.isSuccess()) {
            OutputSigneddatalen[0] = signResult.getData().length;

            // Copies the whole signature, so the caller's buffer must be at least that long;
            // callers pass CIPER_CAPCITY buffers.
            for (int i = 0; i < OutputSigneddatalen[0]; i++)
                OutputSignedddata[i] = signResult.getData()[i];
        } else {
            return signResult.getCode();
        }

        return 0;
    }

    /**
     * Thin wrapper over HashUtils.digest that keeps its in/out buffers and return code.
     */
    private int zzDigest(byte[] out,int[] oLength,byte[] src,int iLength,int type) {
        return HashUtils.digest(out,oLength,src,iLength,type);
    }


    /**
     * Used by mxCaptureCompressEncryptAndSign to find and repair the errorCode and errorInfo keys
     * in the capture JSON text.
     */
    private final String Split_ErrorCode = "\"errorCode\":";
    private final String Replace_ErrorInfo = "\"errorInfo\": \"";
    @Override
    public MxResult<byte[]> mxCaptureCompressEncryptAndSign(Context context, CaptureRequest captureRequest, CaptureDetail captureDetail, MXDigitalid digitalid) {
        // Repairs the JSON returned by the capture path before handing it back; a failed capture
        // is passed on unchanged.
        MxResult<byte[]> result = captureCompressEncryptAndSign(context, captureRequest, captureDetail, digitalid);
        try {
            if (result.isSuccess()) {
                String trim = new String(result.getData()).trim();
                // With exactly two "errorCode": markers, the split gives three parts and the
                // second marker text is dropped; with none or one it gives one or two parts and
                // the text is left alone.
                String[] split = trim.split(Split_ErrorCode);
                if (split.length == 3) {
                    trim = split[0] + Split_ErrorCode + split[1] + split[2];
                }
                // Puts a comma before "errorInfo" when none is there, so the JSONObject parse
                // below can succeed.
                if (trim.contains(Replace_ErrorInfo)) {
                    if (!trim.contains("," + Replace_ErrorInfo)) {
                        trim = trim.replace(Replace_ErrorInfo, "," + Replace_ErrorInfo);
                    }
                }
                // Expects biometrics[0].error to exist; a missing key throws and falls into the
                // catch below.
                JSONObject jsonObject = new JSONObject(trim);
                JSONArray biometrics = jsonObject.getJSONArray("biometrics");
                JSONObject biometricsJSONObject = biometrics.getJSONObject(0);
                JSONObject errorObject = biometricsJSONObject.getJSONObject("error");
                String errorCode = errorObject.getString("errorCode");
                String errorInfo = errorObject.getString("errorInfo");
                boolean update = false;
                // Spaces inside errorCode are removed, for example "50 2" becomes "502".
                if (errorCode.contains(" ")) {
                    errorObject.remove(errorInfo);
                    errorObject.put("errorCode", errorCode.replace(" ", ""));
                    update = true;
                }
                // Tested on the original errorCode, so "50 2" does not match here while "502" or
                // "1502" does; a match sets errorInfo to "Capture Failed".
                if (errorCode.contains("502")) {
                    errorObject.remove(errorInfo);
                    errorObject.put("errorInfo", "Capture Failed");
                    update = true;
                }
                // The text is re-serialised only after a change; otherwise the repaired string is
                // returned as is.
                if (update) {
                    trim = jsonObject.toString();
                }
                return MxResult.CreateSuccess(trim.getBytes(StandardCharsets.UTF_8));
            } else {
                return MxResult.CreateFail(result);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return MxResult.CreateFail(result.getCode(),e.toString());
        }
    }

    /**
     * Prepares the certificate inputs for the device capture command: decodes the Base64
     * certificate, extracts its RSA public key, digests its encoding on the device and
     * Base64-encodes that digest.
     */
    private MxResult<byte[]> captureCompressEncryptAndSign(Context context, CaptureRequest captureRequest, CaptureDetail captureDetails, MXDigitalid digitalIDParams) {
        byte[] mosipX509Data = new byte[CIPER_CAPCITY];
        byte[] mosipX509Pub = new byte[CIPER_CAPCITY];
        // Decoded length 0 or less means the certificate text was not valid Base64.
        int mosipX509DataLen = mMXImageProcess.B64Decode(captureRequest.getMosipEncryptCert().getBytes(StandardCharsets.UTF_8), captureRequest.getMosipEncryptCert().length(), mosipX509Data);
        if (mosipX509DataLen <= 0) {
            return MxResult.CreateFail(MxErrorCode.BASE64_DECODE_FAILED);
        }

        int[] mosipX509PubLen = new int[1];
        // Writes the public key into mosipX509Pub and its length into mosipX509PubLen[0].
        int lRV = CertParseUnit.X509Certificate2RsaPublicKey(mosipX509Data, mosipX509Pub, mosipX509PubLen);
        if (lRV != 0) {
            return MxResult.CreateFail(lRV,"X509 Certificate to Rsa Public Key fail");
        }

        byte[] DigestContent = new byte[100];
        int[] DigestContentLen = new int[1];
        int iRetValue = 0;
        // Re-encodes the decoded certificate; null ends the call with X509_ENCODE_FAILED.
        byte[] encoded = CertParseUnit.getEncoded(mosipX509Data,mosipX509DataLen);
        if (encoded == null)
            return MxResult.CreateFail(MxErrorCode.X509_ENCODE_FAILED);

        // Algorithm byte 0x00 selects the digest; DigestContent holds 100 bytes, so the digest
        // must fit in that.
        iRetValue = tmfGenerateDigestForJni((byte) 0x00, encoded, encoded.length, DigestContent, DigestContentLen);
        if (iRetValue != 0) {
            return MxResult.CreateFail(iRetValue,"X509 generate digest fail");
        }

        byte[] DigestContentB64 = new byte[100];
        int DigestContentB64Len = 0;

        // The encoded digest must also fit in 100 bytes; the returned length is what the device
        // command receives.
        lRV = mMXImageProcess.B64Encode(DigestContent, DigestContentLen[0], DigestContentB64, DigestContentB64.length);
        if (lRV <= 0) {
            return MxResult.CreateFail(lRV,"base 64 encode fail");
        }
        DigestContentB64Len = lRV;

        // The device does the capture itself, using the public key and encoded digest built above.
        return mFingerProtocol.captureCompressEncryptAndSign(captureRequest, captureDetails, digitalIDParams, mosipX509Pub, mosipX509PubLen[0], DigestContentB64, DigestContentB64Len);
    }

    @Override
    public int tmfGenerateDigestForJni(byte bAlgType, byte[] bDataBuf, int iDataLen, byte[] bDigestContent, int[] iDigestLen) {
        int nRet = 0;
        // Same split as the signing path: over 2048 bytes the device digests the first 2048 and
        // zzDigest then processes the full input into the same output buffers, returning its
        // result.
        if (iDataLen > MAX_DATA_LEN) {
            MxResult<byte[]> digestResult = mFingerProtocol.digest(bAlgType, MAX_DATA_LEN, bDataBuf);
            if (!digestResult.isSuccess()) {
                return digestResult.getCode();
            }
            // Unlike the signing path there is no 256-byte cap, so bDigestContent must hold the
            // full device result.
            iDigestLen[0] = digestResult.getData().length;

            for (int i = 0; i < iDigestLen[0]; i++)
                bDigestContent[i] = digestResult.getData()[i];

            nRet = zzDigest(bDigestContent, iDigestLen, bDataBuf, iDataLen, 0x29);
        } else {
            MxResult<byte[]> digestResult = mFingerProtocol.digest(bAlgType, iDataLen, bDataBuf);
            if (!digestResult.isSuccess()) {
                return  digestResult.getCode();
            }

            iDigestLen[0] = digestResult.getData().length;

            for (int i = 0; i < iDigestLen[0]; i++)
                bDigestContent[i] = digestResult.getData()[i];
        }
        return nRet;
    }

    @Override
    public MxResult<Boolean> enterUpgrade(int upgradeType, byte[] firmwareDataHead){
        // The header is cut or zero-padded to exactly 256 bytes before it is sent.
        return mFingerProtocol.enterUpgrade(upgradeType, Arrays.copyOf(firmwareDataHead, 256));
    }

    @Override
    public int upgradeOpen(String deviceInternalVersion){
        return 0;
    }

    @Override
    public MxResult<Boolean> upgrade(byte[] firmwareData, DownloadProgressCallback callback) {
        // Assumes firmwareData starts with the 256-byte header already sent by enterUpgrade; only
        // the bytes after it are sent here.
        final int firmwareLength = firmwareData.length;
        // Example: 256 + 20000 bytes gives lastLength 3616 and number 3, sent as 8192, 8192 and
        // 3616 bytes.
        final int lastLength = (firmwareLength - 256) % 8192;
        final int number;
        if (lastLength == 0){
            number = (firmwareLength - 256) / 8192;
        }else {
            number = (firmwareLength - 256) / 8192 + 1;
        }
        // Chunks go out in order with their index; the first failure is returned and later chunks
        // are not sent.
        for (int i = 0; i < number; i++) {
            int length = 8192;
            // Only the last chunk can be shorter, and only when the body is not a multiple of
            // 8192.
            if (lastLength != 0 && i == number - 1){
                length = lastLength;
            }
            final byte[] data = new byte[length];
            // Chunk i starts at 256 + i*8192, skipping the header.
            System.arraycopy(firmwareData,i*8192+256,data,0,length);
            final MxResult<Boolean> upgrade = mFingerProtocol.upgrade(i, data);
            if (!upgrade.isSuccess()){
                return upgrade;
            }
            // Progress is reported after each accepted chunk as (index, total), so the last call
            // passes number - 1.
            callback.onDownloadProgress(i,number);
        }
        return MxResult.CreateSuccess();
    }
}
