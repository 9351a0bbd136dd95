/*
 * Adapts a USB fingerprint reader to the FingerApi interface: device commands go to an
 * MxMscProtocol, and this class adds host-side image checks. A successful openDevice through
 * MxUsbDriver sets the protocol's image size to 256 by 360, and the single-frame capture paths
 * read that size back to build blank frames. Each capture runs detectFinger, then readImage, then
 * uploadImage, then scores the frame with ISOANSI for finger area and, if configured, NFIQ
 * quality, and with LFDResidualApi when an LFD level is set. Image and feature transfers can
 * switch the protocol into AES mode using a key from the CaptureConfig, and turn it off again when
 * they finish, so that flag is state shared between calls.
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

import java.util.Arrays;

import org.zz.jni.LFDResidualApi;

public class FPR220MscApi implements FingerApi, MxAlgHandshakeClient {

    private final static String TAG = FPR220MscApi.class.getName();

    /**
     * Shared settings used by every overload that takes no CaptureConfig, so its AES status,
     * timeout and thresholds decide how those calls behave.
     */
    private static final CaptureConfig DEFAULT_CONFIG = CaptureConfig.newInstance();

    public static final int MAX_DATA_LEN = 2048;

    private static final int CIPER_CAPCITY = 1024 * 5;

    private final MxUsbDriver mFingerDriver;

    /**
     * All device commands and the AES on/off flag live here; openDevice and both getVideoImage
     * methods cast it to MxMscProtocolImpl, so a different MxMscProtocol implementation fails
     * there with ClassCastException.
     */
    private final MxMscProtocol mFingerProtocol;

    private final ImageProcess mMXImageProcess;

    /**
     * Keeps both collaborators as given; nothing talks to the device until openDevice is called.
     */
    public FPR220MscApi(MxUsbDriver fingerDriver, MxMscProtocol fingerProtocol) {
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
        // Opens the driver at index 0; a negative result is an error code and is returned
        // unchanged.
        int result = mFingerDriver.open(0);
        // The image size is set only after a successful open, so a blank-frame capture before that
        // depends on whatever size the protocol already had.
        if (result>=0) {
            ((MxMscProtocolImpl) mFingerProtocol).setImageWidth(256);
            ((MxMscProtocolImpl) mFingerProtocol).setImageHeight(360);
        }
        return result;
    }

    @Override
    public int closeDevice() {
        return mFingerDriver.close(0);
    }

    @Override
    @Deprecated
    public MxResult<Boolean> setDeviceBaudRate(int baudRate) {
        return null;
    }

    @Override
    @Deprecated
    public MxResult<?> algHandshakeFree() {
        return null;
    }

    @Override
    public MxResult<?> authLFDResidualAlg(Context context) {
        // The result code from the algorithm library is used as is: 0 means success, and any other
        // value is returned as the failure code.
        int iRet =LFDResidualApi.authAlg(context);
        if (iRet == 0) return MxResult.CreateSuccess();
        return MxResult.CreateFail(iRet,"Algorithm error, please find the algorithm error table");
    }

    @Override
    public MxResult<?> freeLFDResidualAlg() {
        // Same convention as authLFDResidualAlg: 0 is success, and any other value becomes the
        // failure code.
        int iRet =LFDResidualApi.free();
        if (iRet == 0) return MxResult.CreateSuccess();
        return MxResult.CreateFail(iRet,"Algorithm error, please find the algorithm error table");
    }

    @Override
    @Deprecated
    public MxResult<?> algHandshakeInit() {
        return null;
    }

    @Deprecated
    public int AlgHandshake(byte[] extradata, int headerLength, byte[] inData, int inDataLen) {
        return 0;
    }

    @Deprecated
    public int AlgHandshakeForTMF20(byte[] ph) {
        return 0;
    }

    public int AlgHandshakeForSM861(byte[] headerData, byte[] inData) {
        return 0;
    }

    public int AlgHandshakeForSM861Ex(byte[] headerData, byte[] inData) {
        return 0;
    }

    public int AlgHandshakeForSM861V3(byte[] headerData, byte[] inData) {
        return 0;
    }

    @Override
    public String getSDKVersion() {
        return "2.1.5";
    }

    @Override
    public String getLFDAlgVersion() {
        int iRet=0;
        // Initialises the library on first use so the version can be read without a capture; if
        // init returns non-zero, the method returns null instead of a version string.
        if (!LFDResidualApi.isInited()) {
            iRet= LFDResidualApi.init();
            if (iRet != 0) return null;
        }
        return LFDResidualApi.getLFDAlgVersion();
    }

    @Override
    @Deprecated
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

    @Override
    public MxResult<Boolean> setDeviceSerialNumber(String serialNumber) {
        // The serial number is written only after the device reports its info and the protocol
        // accepts that info in checkVersion; a failure at either step is returned and nothing is
        // written.
        MxResult<String> getDeviceInfo = getDeviceInfo();
        if (!getDeviceInfo.isSuccess())
            return MxResult.CreateFail(getDeviceInfo);
        MxResult<Boolean> checkDeviceInfo = mFingerProtocol.checkVersion(getDeviceInfo.getData());
        if (!checkDeviceInfo.isSuccess())
            return MxResult.CreateFail(checkDeviceInfo);
        return mFingerProtocol.setDeviceSerialNumber(serialNumber);
    }

    @Override
    public MxResult<String> getStoreMaxNumber() {
        return mFingerProtocol.getStoreMaxNumber();
    }

    @Override
    @Deprecated
    public MxResult<int[]> getStoreMaxNumber(Integer flag) {
        return mFingerProtocol.getStoreMaxNumber(flag);
    }

    @Override
    @Deprecated
    public MxResult<Boolean> lamp(int no, int control) {
        return null;
    }

    /**
     * Takes one frame with no waiting or retry, the same as getVideoImage().
     */
    @Override
    @Deprecated
    public MxResult<MxImage> getFinalImage() {
       return getVideoImage();
    }

    /**
     * Takes one frame immediately. It fails only on protocol or algorithm errors and applies no
     * area threshold.
     */
    @Override
    public MxResult<MxImage> getVideoImage() {
        MxResult<Boolean> detectFingerResult = detectFinger();
        if (!detectFingerResult.isSuccess())
            return MxResult.CreateFail(detectFingerResult);

        // With no finger on the sensor, returns an all-white frame of width*height bytes, for
        // example 256*360 = 92160 bytes of 0xFF, under AREA_EXCEPTION with 0 as the third value,
        // so callers still get an image to show.
        if (!detectFingerResult.getData()) {
            byte bt[]=new byte[((MxMscProtocolImpl) mFingerProtocol).getImageWidth()*((MxMscProtocolImpl) mFingerProtocol).getImageHeight()];
            Arrays.fill(bt, (byte) 0xFF);
            MxImage empty= new MxImage(((MxMscProtocolImpl) mFingerProtocol).getImageWidth(),((MxMscProtocolImpl) mFingerProtocol).getImageHeight(),1,bt);
            return MxResult.Create(MxErrorCode.AREA_EXCEPTION.getCode(),MxErrorCode.AREA_EXCEPTION.getMessage(),0,empty);
        }

        // readImage has the device capture a frame, and uploadImage then transfers it; both must
        // succeed in that order before any analysis.
        MxResult<Boolean> readImageResult = mFingerProtocol.readImage();
        if (!readImageResult.isSuccess())
            return MxResult.CreateFail(readImageResult);

        MxResult<MxImage> uploadImageResult = mFingerProtocol.uploadImage();
        if (!uploadImageResult.isSuccess()) {
            return MxResult.CreateFail(uploadImageResult);
        }
        // Records that a successful upload carries an image; the check runs only when Java
        // assertions are enabled.
        assert uploadImageResult.getData() != null;
        // A negative area is an error code from the algorithm and becomes the failure code. A zero
        // or positive area is stored in the image's tag for callers.
        int imageArea = ISOANSI.zzCalcFingerArea(uploadImageResult.getData().data,
                uploadImageResult.getData().width, uploadImageResult.getData().height);
        if (imageArea < 0) return MxResult.CreateFail(imageArea,"Algorithm error, please find the algorithm error table");
        uploadImageResult.getData().tag = imageArea;
        return uploadImageResult;
    }

    /**
     * Single-shot capture like getVideoImage(), but it applies the config's area, NFIQ and LFD
     * thresholds and returns a text report of how long each stage took. Apart from an error, each
     * rejection returns the frame under its own error code, so callers can still display it.
     */
    @Override
    public MxResult<MxImage> getVideoImage(CaptureConfig config) {
        // Collects the timing report returned with a successful result; each stage appends a line,
        // and the NFIQ score is placed at the top.
        StringBuilder msg=new StringBuilder();
        long startTime = System.currentTimeMillis();

        // 发送采样命令
        MxResult<Boolean> detectFingerResult = detectFinger();
        if (!detectFingerResult.isSuccess())
            return MxResult.CreateFail(detectFingerResult);
        if (!detectFingerResult.getData()) {
            byte bt[]=new byte[((MxMscProtocolImpl) mFingerProtocol).getImageWidth()*((MxMscProtocolImpl) mFingerProtocol).getImageHeight()];
            Arrays.fill(bt, (byte) 0xFF);
            MxImage empty= new MxImage(((MxMscProtocolImpl) mFingerProtocol).getImageWidth(),((MxMscProtocolImpl) mFingerProtocol).getImageHeight(),1,bt);
            return MxResult.Create(MxErrorCode.AREA_EXCEPTION.getCode(),MxErrorCode.AREA_EXCEPTION.getMessage(),0,empty);
        }
        MxResult<Boolean> readImageResult = mFingerProtocol.readImage();
        if (!readImageResult.isSuccess())
            return MxResult.CreateFail(readImageResult);

        MxResult<MxImage> getVideoImageResult = mFingerProtocol.uploadImage();
        // An upload failure is returned as the protocol produced it.
        if (!getVideoImageResult.isSuccess())
            return getVideoImageResult;

        long getImageTime = System.currentTimeMillis();
        // Measures detection, capture and upload together, from the start of the method.
        msg.append("Image Time : ").append(getImageTime-startTime).append("ms");

        // 计算指纹面积
        int imageArea = ISOANSI.zzCalcFingerArea(getVideoImageResult.getData().data,
                getVideoImageResult.getData().width, getVideoImageResult.getData().height);
        if (imageArea < 0) return MxResult.CreateFail(imageArea,"Algorithm error, please find the algorithm error table");
        // A frame whose area is below getAreaScore is returned with AREA_EXCEPTION and the
        // upload's sw1, and its tag is not set; for example an area of 30 against a score of 45 is
        // rejected here.
        if (imageArea<config.getAreaScore()) return MxResult.Create(MxErrorCode.AREA_EXCEPTION.getCode(),MxErrorCode.AREA_EXCEPTION.getMessage(),getVideoImageResult.getSw1(),getVideoImageResult.getData());
        //补充指纹面积
        getVideoImageResult.getData().tag = imageArea;
        long calcFingerAreaTime = System.currentTimeMillis();
        msg.append("\nArea Time : ").append(calcFingerAreaTime-getImageTime).append("ms");

        // From here on, each check works on the same image object that the final result carries.
        MxImage areaOKImage=getVideoImageResult.getData();

        // 验证指纹质量
        if (config.getNfiqLevel()>0&&config.getNfiqLevel()<=5) {
            LogUtils.d(TAG, "Nfiq : width: %d , height: %d , NfiqLeve: %d", areaOKImage.width, areaOKImage.height, config.getNfiqLevel());
            // The NFIQ check runs only for levels 1 to 5. A lower score passes: a score of 2
            // passes level 3, and a score of 4 fails it with NFIQ_EXCEPTION.
            final int nfiq = ISOANSI.zzGetQualityNFIQScore(areaOKImage.data, areaOKImage.width, areaOKImage.height);
            if (nfiq < 0) return MxResult.CreateFail(nfiq,"Algorithm error, please find the algorithm error table");
            LogUtils.d(TAG, "nfiq : %d nfiqNeed : %d", nfiq ,config.getNfiqLevel());
            if (nfiq > config.getNfiqLevel()) return MxResult.Create(MxErrorCode.NFIQ_EXCEPTION.getCode(),MxErrorCode.NFIQ_EXCEPTION.getMessage(),getVideoImageResult.getSw1(),getVideoImageResult.getData());
            //补充指纹质量
            long nfiqTime = System.currentTimeMillis();
            // The three inserts at index 0 run in reverse, so the report starts with "NFIQ :
            // <score>" followed by a newline, ahead of the timing lines.
            msg.insert(0,"\n");
            msg.insert(0,nfiq);
            msg.insert(0,"NFIQ : ");
            msg.append("\nNFIQ Time : ").append(nfiqTime-calcFingerAreaTime).append("ms");
            // Moves the reference time forward so the LFD timing below covers only the LFD step
            // and not the NFIQ step.
            calcFingerAreaTime=nfiqTime;
        }

        // 活体监测
        if (config.getLfdLevel()>0) {
             LogUtils.d(TAG, "LFD start LfdLevel : %d", config.getLfdLevel());
             // The library is initialised on first use; if init fails, its return code goes in the
             // third value of the result along with the frame.
             if (!LFDResidualApi.isInited()) {
                 int iRet = LFDResidualApi.init();
                 if (iRet != 0) {
                     LogUtils.d(TAG, "LFD error : LFDApi.init() : %d", iRet);
                     return MxResult.Create(MxErrorCode.LFD_INITIALIZATION_EXCEPTION.getCode(),MxErrorCode.LFD_INITIALIZATION_EXCEPTION.getMessage(), iRet ,getVideoImageResult.getData());
                 }
             }
             final int[] result = new int[1];
             LogUtils.d(TAG, "LFD fingerLiveWithLevel : width: %d , height: %d , LfdLeve: %d", getVideoImageResult.getData().width, getVideoImageResult.getData().height, config.getLfdLevel());
             // The call's own return code reports whether the check could run, while result[0]
             // holds the verdict, where 0 passes; these two cases map to
             // LFD_INITIALIZATION_EXCEPTION and LFD_EXCEPTION.
             int iRet = LFDResidualApi.fingerLiveWithLevel(getVideoImageResult.getData().data, getVideoImageResult.getData().width, getVideoImageResult.getData().height, config.getLfdLevel(), result);

             if (iRet != 0) {
                 LogUtils.d(TAG, "LFD error : %d",iRet);
                 // Here the third value is the upload's sw1, not iRet; only the log line records
                 // iRet.
                 return MxResult.Create(MxErrorCode.LFD_INITIALIZATION_EXCEPTION.getCode(),MxErrorCode.LFD_INITIALIZATION_EXCEPTION.getMessage(),getVideoImageResult.getSw1(),getVideoImageResult.getData());
             }
             LogUtils.d(TAG, "LFD result : %d",result[0]);
             // A non-zero verdict is returned with the verdict value in the third slot, together
             // with the frame.
             if(result[0]!=0) return MxResult.Create(MxErrorCode.LFD_EXCEPTION.getCode(),MxErrorCode.LFD_EXCEPTION.getMessage(),result[0],getVideoImageResult.getData());
            //补充活体监测
            long lfdTime = System.currentTimeMillis();
            msg.append("\nLFD Time : ").append(lfdTime-calcFingerAreaTime).append("ms");
        }

        // Success carries the uploaded image, whose tag holds the area, and the timing report as
        // its message.
        return MxResult.CreateSuccess(getVideoImageResult,msg.toString());
    }

    @Override
    public MxResult<MxImage> getImage() {
        // Uses the shared default config, so its timeout decides how long this call waits for a
        // finger.
        return getImage(DEFAULT_CONFIG);
    }

    /**
     * Waits for a usable finger by looping until a frame passes the area check or the deadline
     * passes. NFIQ and LFD failures end the call at once and are not retried. When AES_DEVICE is
     * configured, the key is sent before the loop and the protocol runs encrypted for the whole
     * capture.
     */
    @Override
    public MxResult<MxImage> getImage(CaptureConfig config) {

        if (config.getAESStatus()==CaptureConfig.AES_DEVICE) {
            // The key string is turned into bytes with the platform default charset before it is
            // sent to the device.
            MxResult<Boolean> setAESKey = mFingerProtocol.setAESKey(config.getAESConfig().getKey().getBytes());
            if (!setAESKey.isSuccess())
                return MxResult.CreateFail(setAESKey);
        }
        // Written on every call, so a config without AES_DEVICE turns encryption off even if it
        // was left on.
        mFingerProtocol.setAESStatus(config.getAESStatus()==CaptureConfig.AES_DEVICE);

        // -1 waits without limit, 0 gives up after the first unusable capture
        final long timeOut;
        if (config.getTimeout()==CaptureConfig.TIMEOUT_FOREVER) {
            // Long.MAX_VALUE can never be exceeded by the current time, so both deadline checks
            // always continue the loop.
            timeOut = Long.MAX_VALUE;
        } else if (config.getTimeout()==CaptureConfig.TIMEOUT_TRY_ONCE) {
            // Any real clock reading is greater than 0, so the first blank or too-small frame
            // returns ACQUISITION_TIMEOUT.
            timeOut = 0;
        } else {
            // An absolute deadline: a 5000 ms timeout started at time T ends at T+5000, and a
            // rejected frame seen at T+5001 returns ACQUISITION_TIMEOUT.
            timeOut = System.currentTimeMillis() + config.getTimeout();
        }
        // The finally block resets the AES flag on every return and on any exception out of the
        // loop.
        try {
            while (true)
            {
                MxResult<Boolean> detectFingerResult = detectFinger();
                if (!detectFingerResult.isSuccess())
                    return MxResult.CreateFail(detectFingerResult);

                // The deadline is checked only when a frame is rejected, so a good frame found
                // after the deadline still succeeds.
                if (!detectFingerResult.getData()) {
                    if(System.currentTimeMillis() > timeOut)
                        return MxResult.CreateFail(MxErrorCode.ACQUISITION_TIMEOUT);
                    // Polls detectFinger again straight away, with no delay between tries.
                    continue;
                }
                // 发送上传指令
                MxResult<Boolean> readImageResult = mFingerProtocol.readImage();
                if (!readImageResult.isSuccess())
                    return MxResult.CreateFail(readImageResult);

                MxResult<MxImage> uploadImageResult = mFingerProtocol.uploadImage();
                if (!uploadImageResult.isSuccess()) {
                    return MxResult.CreateFail(uploadImageResult);
                }
                assert uploadImageResult.getData() != null;

                // The preview callback sees every uploaded frame, including frames the area, NFIQ
                // or LFD checks reject afterwards.
                if (config.getPreviewCallBack() != null) {
                    MxImage image = uploadImageResult.getData();
                    LogUtils.v(TAG, "Preview Image");
                    config.getPreviewCallBack().onFrame(this, config, image);
                }
                LogUtils.v(TAG, "start imageArea Calc");
                int imageArea = ISOANSI.zzCalcFingerArea(uploadImageResult.getData().data,
                        uploadImageResult.getData().width, uploadImageResult.getData().height);
                if (imageArea < 0) return MxResult.CreateFail(imageArea,"Algorithm error, please find the algorithm error table");
                LogUtils.v(TAG, "imageArea: %d", imageArea);
                // A small finger area counts like an empty sensor: the loop tries again until the
                // deadline.
                if (imageArea < config.getAreaScore()) {
                    if(System.currentTimeMillis() > timeOut)
                        return MxResult.CreateFail(MxErrorCode.ACQUISITION_TIMEOUT);
                    continue;
                }
                MxImage image = uploadImageResult.getData();
                if (config.getNfiqLevel()>0&&config.getNfiqLevel()<=5) {
                    LogUtils.d(TAG, "Nfiq : width: %d , height: %d , NfiqLeve: %d", image.width, image.height, config.getNfiqLevel());
                    final int nfiq = ISOANSI.zzGetQualityNFIQScore(image.data, image.width, image.height);
                    if (nfiq < 0) return MxResult.CreateFail(nfiq,"Algorithm error, please find the algorithm error table");
                    LogUtils.d(TAG, "nfiq : %d nfiqNeed : %d", nfiq ,config.getNfiqLevel());
                    // Unlike the single-shot capture, an NFIQ failure here returns no image, only
                    // NFIQ_EXCEPTION.
                    if (nfiq > config.getNfiqLevel()) return MxResult.CreateFail(MxErrorCode.NFIQ_EXCEPTION);
                }
                if (config.getLfdLevel()>0) {

                    LogUtils.d(TAG, "Lfd start LfdLevel : %d", config.getLfdLevel());
                    // Lazy init as in getVideoImage(config); an init failure returns
                    // LFD_INITIALIZATION_EXCEPTION without the library's code.
                    if (!LFDResidualApi.isInited()) {
                        int iRet = LFDResidualApi.init();
                        if (iRet != 0) {
                            LogUtils.d(TAG, "LFD error : LFDApi.init() : %d", iRet);
                            return MxResult.CreateFail(MxErrorCode.LFD_INITIALIZATION_EXCEPTION);
                        }
                    }
                    final int[] result = new int[1];
                    LogUtils.d(TAG, "Lfd fingerLiveWithLevel : width: %d , height: %d , LfdLeve: %d", image.width, image.height, config.getLfdLevel());
                    int iRet = LFDResidualApi.fingerLiveWithLevel(image.data, image.width, image.height, config.getLfdLevel(), result);

                    if (iRet != 0) {
                        LogUtils.d(TAG, "LFD error : %d", iRet);
                        // A failed check call passes the library's code, iRet, along with
                        // LFD_INITIALIZATION_EXCEPTION.
                        return MxResult.CreateFail(iRet, MxErrorCode.LFD_INITIALIZATION_EXCEPTION);
                    }
                    LogUtils.d(TAG, "LFD result : %d", result[0]);
                    // A non-zero verdict is reported with LFD_EXCEPTION and carries the verdict
                    // value.
                    if (result[0] != 0) return MxResult.CreateFail(result[0], MxErrorCode.LFD_EXCEPTION);
                }
                // The area is stored in the tag only for the frame that passed every check.
                image.tag=imageArea;
                return MxResult.CreateSuccess(image);
            }
        } finally {
            // Encryption is left off after each capture, so later calls run unencrypted unless
            // they enable it again.
            mFingerProtocol.setAESStatus(false);
        }
    }

    @Override
    public MxResult<Boolean> enroll(int flag, int bufferId, boolean checkDuplicates) {
        // Uses the shared default config, so its AES setting decides whether enrollment runs
        // encrypted.
        return enroll(flag, bufferId, checkDuplicates, DEFAULT_CONFIG);
    }

    @Override
    public MxResult<Boolean> enroll(int flag, int bufferId, boolean checkDuplicates, CaptureConfig config) {
        // Same AES setup as getImage: a key-send failure returns before anything is enrolled.
        if (config.getAESStatus()==CaptureConfig.AES_DEVICE) {
            MxResult<Boolean> setAESKey = mFingerProtocol.setAESKey(config.getAESConfig().getKey().getBytes());
            if (!setAESKey.isSuccess())
                return MxResult.CreateFail(setAESKey);
        }
        mFingerProtocol.setAESStatus(config.getAESStatus()==CaptureConfig.AES_DEVICE);
        // The device captures and enrolls here; checkDuplicates is passed through to the protocol.
        MxResult<Boolean> fingerEnroll = mFingerProtocol.fingerEnroll(flag,bufferId,checkDuplicates);
        // Reset as soon as fingerEnroll returns, so later calls that skip AES setup run
        // unencrypted.
        mFingerProtocol.setAESStatus(false);
        return fingerEnroll;
    }

    @Override
    public MxResult<Boolean> verify(int flag, int bufferId) {

        // Captures a new finger into flag 0, buffer 1, without a duplicate check, which replaces
        // whatever that buffer held.
        MxResult<Boolean> readImageResult = mFingerProtocol.fingerEnroll(0,1,false);
        // On failure, the enrollment result is returned as is, because it already has the Boolean
        // type this method returns.
        if (!readImageResult.isSuccess())
            return readImageResult;

        // 比对指纹
        return mFingerProtocol.match(flag,bufferId,0,1);
    }

    /**
     * Captures a new finger into flag 0, buffer 1, then searches the stored templates from
     * startPage across pageNum entries; the Integer result comes from fingerSearch.
     */
    @Override
    public MxResult<Integer> search(int startPage, int pageNum) {
        MxResult<Boolean> readImageResult = mFingerProtocol.fingerEnroll(0,1,false);
        // The Boolean failure is rebuilt as an Integer result from its sw1, code and message,
        // because the two result types differ.
        if (!readImageResult.isSuccess())
            return MxResult.CreateFail(readImageResult.getSw1(), readImageResult.getCode(), readImageResult.getMsg());
        // Searches with buffer 1, the buffer the capture above just filled.
        return mFingerProtocol.fingerSearch(1,startPage,pageNum);
    }

    @Override
    public MxResult<Boolean> detectFinger() {
        // Every capture path starts here; a successful result with data false means no finger is
        // on the sensor.
        return mFingerProtocol.detectFinger();
    }

    @Override
    public MxResult<Integer> captureImages() {
        return null;
    }

    @Override
    public MxResult<MxImage> uploadImage() {
        return null;
    }

    @Override
    @Deprecated
    public MxResult<Integer> getFeatureType() {
        return null;
    }

    @Override
    public MxResult<Boolean> setFeatureType(int featureType) {
        return null;
    }

    @Override
    public MxResult<Boolean> fingerEnroll(int flag, int bufferId, boolean checkDuplicates) {
        // Passes straight to the protocol with no AES setup, so it runs with whatever AES flag the
        // protocol currently has.
        return mFingerProtocol.fingerEnroll(flag, bufferId, checkDuplicates);
    }

    /**
     * Direct pass-through; it captures nothing, so both buffers must already hold templates.
     */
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
        return mFingerProtocol.fingerErase();
    }

    @Override
    public MxResult<byte[]> uploadFeature(int flag, int bufferId, int featureType) {
        // Uses the shared default config, whose AES setting decides whether the feature is read
        // encrypted.
        return uploadFeature(flag,bufferId,featureType,DEFAULT_CONFIG);
    }

    @Override
    public MxResult<byte[]> uploadFeature(int flag, int bufferId, int featureType, CaptureConfig config) {
        // Same key-then-flag order as getImage: the key is sent before the flag is turned on, and
        // a key failure returns with the flag unchanged.
        if (config.getAESStatus()==CaptureConfig.AES_DEVICE) {
            MxResult<Boolean> setAESKey = mFingerProtocol.setAESKey(config.getAESConfig().getKey().getBytes());
            if (!setAESKey.isSuccess())
                return MxResult.CreateFail(setAESKey);
        }
        mFingerProtocol.setAESStatus(config.getAESStatus()==CaptureConfig.AES_DEVICE);

        // The featureType argument goes to the protocol, and the bytes come back as the protocol
        // returns them.
        MxResult<byte[]> readFeatureResult = mFingerProtocol.uploadFeature(flag, bufferId, featureType);
        // Reset right after the transfer, as in enroll.
        mFingerProtocol.setAESStatus(false);
        return readFeatureResult;
    }

    @Override
    public MxResult<Boolean> downloadFeature(int flag, int bufferId, int featureType, byte[] feature) {
        // Uses the shared default config, whose AES setting decides whether the feature is sent
        // encrypted.
        return downloadFeature(flag,bufferId,featureType,feature,DEFAULT_CONFIG);
    }

    @Override
    public MxResult<Boolean> downloadFeature(int flag, int bufferId, int featureType, byte[] feature, CaptureConfig config) {
        // A failed key send returns before the feature is sent to the device.
        if (config.getAESStatus()==CaptureConfig.AES_DEVICE) {
            MxResult<Boolean> setAESKey = mFingerProtocol.setAESKey(config.getAESConfig().getKey().getBytes());
            if (!setAESKey.isSuccess())
                return MxResult.CreateFail(setAESKey);
        }
        mFingerProtocol.setAESStatus(config.getAESStatus()==CaptureConfig.AES_DEVICE);
        // featureType is accepted here but not passed on; the protocol receives only the flag, the
        // buffer and the feature bytes.
        MxResult<Boolean> readFeatureResult = mFingerProtocol.downloadFeature(flag, bufferId, feature);
        // Reset right after the transfer, so later calls start with encryption off.
        mFingerProtocol.setAESStatus(false);
        return readFeatureResult;
    }

    // ----------------------------------------------------
    // other
    // ----------------------------------------------------

    @Override
    @Deprecated
    public MxResult<MxImage> getFinalImageAutomatically(int timeout) {
        return null;
    }

    // ----------------------------------------------------
    // not support operation
    // ----------------------------------------------------

    @Override
    @Deprecated
    public MxResult<Boolean> writeFileToDevice(int certificateNumber, int certificateLength, byte[] certificate) {
        return null;
    }

    @Override
    @Deprecated
    public MxResult<Boolean> deleteFileFromDevice(int certificateNumber) {
        return null;
    }

    @Override
    @Deprecated
    public MxResult<byte[]> readFileFromDevice(int certificateNumber) {
        return null;
    }

    @Override
    @Deprecated
    public MxResult<byte[]> readFTM() {
        return null;
    }

    @Override
    @Deprecated
    public MxResult<byte[]> digest(int algorithmType, int dataLength, byte[] data) {
        return null;
    }

    @Override
    @Deprecated
    public MxResult<Boolean> genRSAKeyAir(int keyNumber) {
        return null;
    }

    @Override
    public MxResult<Boolean> genRSAKeyPair(int keyNumber) {
        return null;
    }

    @Override
    @Deprecated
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

    @Override
    @Deprecated
    public MxResult<byte[]> signData(int keyNumber, int dataLength, byte[] data) {
        return null;
    }

    // ----------------------------------------------------
    // not support method
    // ----------------------------------------------------

    @Override
    @Deprecated
    public MxResult<byte[]> mxGetDeviceInfo(MXDeviceInfo deviceInfoParams, MXDigitalid digitalIDParams) {
        return null;
    }

    @Deprecated
    public int mxGetDigitalID(MXDigitalid digitalIDParams, byte[] mxDigitalid) {
        return -1;
    }

    @Deprecated
    private String removeSurplus(String obj) {
        return null;
    }

    @Deprecated
    public int tmfDigitalSignatureRSA2048withSHA256WithOpenSSL(byte alg_type,
                                                               byte[] inputData, int inputDataLen, byte[] OutputSignedddata,
                                                               int[] OutputSigneddatalen) {
        return -1;
    }

    @Deprecated
    private int zzDigest(byte[] out, int oLength, byte[] src, int iLength, int type) {
        return -1;
    }

    @Override
    @Deprecated
    public MxResult<byte[]> mxCaptureCompressEncryptAndSign(final Context context,
                                                            CaptureRequest captureRequest, final CaptureDetail captureDetail,
                                                            MXDigitalid digitalid) {
        return null;
    }

    @Deprecated
    private MxResult<byte[]> captureCompressEncryptAndSign(Context context, CaptureRequest captureRequest,
                                                           CaptureDetail captureDetails, MXDigitalid digitalIDParams) {
        return null;
    }

    @Override
    @Deprecated
    public int tmfGenerateDigestForJni(byte alg_type, byte[] bDataBuf, int iDataLen,
                                       byte[] bDigestContent, int[] iDigestLen) {
        return -1;
    }

    // ----------------------------------------------------
    // upgrade method
    // ----------------------------------------------------

    @Override
    public MxResult<Boolean> enterUpgrade(int upgradeType, byte[] firmwareDataHead) {
        return null;
    }

    @Override
    public int upgradeOpen(String deviceInternalVersion) {
        return 0;
    }

    @Override
    public MxResult<Boolean> upgrade(byte[] firmwareData, DownloadProgressCallback callback) {
        return null;
    }
}
