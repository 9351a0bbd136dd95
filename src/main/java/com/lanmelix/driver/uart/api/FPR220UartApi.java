/*
 * Drives a fingerprint module over a serial port and exposes it through the FingerApi and
 * handshake-client interfaces. Almost every device call goes through one MxUartProtocolFPR220
 * instance, which gets its port handle only when openDevice or openDeviceForUpgrade succeeds, so
 * one of those must run before any command; closeDevice resets the handle to -1. Capture, enroll
 * and feature-transfer calls can switch the protocol into AES mode with a key from a CaptureConfig
 * and switch it off again, while mFeatureType caches the last feature type read or set and gates
 * feature upload and download. Signed device-info and digital-ID strings of the form
 * header.payload.signature are built by base64url-encoding JSON, hashing it on the module,
 * prefixing the digest and having the module sign it. The capture-encrypt-sign path decodes a
 * certificate, hashes it, hands both to the protocol and then repairs the error part of the
 * returned JSON.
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
import com.lanmelix.driver.uart.protocol.fpr220.MxUartProtocolFPR220;
import com.lanmelix.encryption.HashUtils;
import com.lanmelix.utils.CertParseUnit;
import com.lanmelix.utils.ImageProcess;
import com.neutral.fingerprint.ISOANSI;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.zz.jni.LFDResidualApi;

/**
 * JAVA-API 串口设备实现类，该类提供以串口通信的方式与指纹模块进行交互。
 */
public class FPR220UartApi implements FingerApi, MxAlgHandshakeClient {

    /**
     * Log tag shared by the Log.d and LogUtils.d calls in this class.
     */
    private static final String TAG = FPR220UartApi.class.getName();

    // 单次传输的最大数据长度
    public static final int MAX_DATA_LEN = 2048;

    // 串口路径
    private String mComPath = "/dev/ttyHSL2";
    // 串口波特率
    private int mBaudRate = 115200;
    // 端口号
    private long mPort = -1;

    //默认的采集配置实例
    private static final CaptureConfig DEFAULT_CONFIG = CaptureConfig.newInstance();
    // 串口协议
    private final MxUartProtocolFPR220 mMxUartProtocol;
    // 功能类别，默认为未定义
    private int mFeatureType = 0;

    /**
     * In this class this helper is used only for the base64 and base64url conversions in the
     * signing and certificate paths.
     */
    private final ImageProcess mMXImageProcess ;

    /**
     * The protocol object is created without a port; it only becomes usable after openDevice or
     * openDeviceForUpgrade passes it a handle.
     */
    public FPR220UartApi() {
        this.mMxUartProtocol= new MxUartProtocolFPR220();
        mMXImageProcess = new ImageProcess();
    }

    /**
     * 获取串口路径
     *
     * @return 串口路径
     */
    public String getComPath() {
        return mComPath;
    }

    /**
     * 设置串口路径
     *
     * @param comPath 必须是可读可写权限的文件路径。
     */
    public void setComPath(String comPath) {
        // Only stored; an already open port is not reopened, so the new path takes effect on the
        // next openDevice call.
        mComPath = comPath;
    }

    /**
     * 获取波特率(默认为115200)
     *
     * @return 波特率
     */
    public int getBaudRate() {
        return mBaudRate;
    }

    /**
     * 设置波特率(默认为115200)
     *
     * @param baudRate 波特率
     */
    public void setBaudRate(int baudRate) {
        // Changes only the host side used at the next open; the module's own rate is changed
        // separately through setDeviceBaudRate.
        mBaudRate = baudRate;
    }

    /**
     * 设置串口路径及波特率
     *
     * @param comPath  可读可写权限的文件路径
     * @param baudRate 波特率
     */
    public void setComPathBaudRate(String comPath, int baudRate) {
        mComPath = comPath;
        mBaudRate = baudRate;
    }

    /**
     * 初始化
     *
     * @param context 安卓的上下文
     * @return 返回0 :成功
     */
    @Override
    public int create(Context context) {
        return 0;
    }

    /**
     * 销毁
     *
     * @return 返回0 :成功
     */
    @Override
    public int destroy() {
        return 0;
    }

    /**
     * 打开设备
     *
     * @return 返回0 :成功 ，其他：错误码（串口路径不存在或不可读写时为COM_PATH_ERROR）
     */
    @Override
    public int openDevice() {
        File file = new File(mComPath);
        // The path must exist and be both readable and writable before the native open is tried,
        // otherwise COM_PATH_ERROR is returned without touching the connector.
        if (!file.exists() || !file.canRead() || !file.canWrite()) {
            return MxErrorCode.COM_PATH_ERROR.getCode();
        }
        // The connector returns a negative error code on failure, or a non-negative handle on
        // success.
        int iRetCode = MxUartConnector.open(mComPath, mBaudRate);
        if (iRetCode < 0) {
            // On failure mPort and the protocol's port are left as they were.
            return iRetCode;
        }

        // The handle is kept here so closeDevice can release it later.
        mPort = iRetCode;
        // The connector is cleared on the new handle before any command is sent.
        MxUartConnector.clear(mPort);
        // From here on every protocol call talks over this handle.
        mMxUartProtocol.setPort(mPort);

        return 0;
    }

    /**
     * 打开设备升级
     * @return 返回0 :成功 ，其他：错误码（串口路径不存在或不可读写时为COM_PATH_ERROR）
     */
    public int openDeviceForUpgrade() {
        // Performs exactly the same checks and steps as openDevice; the upgrade calls below then
        // use the same protocol object.
        File file = new File(mComPath);
        if (!file.exists() || !file.canRead() || !file.canWrite()) {
            return MxErrorCode.COM_PATH_ERROR.getCode();
        }
        int iRetCode = MxUartConnector.open(mComPath, mBaudRate);
        if (iRetCode < 0) {
            return iRetCode;
        }

        mPort = iRetCode;
        MxUartConnector.clear(mPort);
        mMxUartProtocol.setPort(mPort);

        return 0;
    }

    /**
     * 手机向指纹模组发送进入升级模式指令
     *
     * @return 错误码0 : 成功; 其他 : 错误码
     */
    public MxResult<Boolean> enterUpgradeMode() {
        // Each upgrade step is a single protocol call; this class keeps no state between them, so
        // the caller has to drive the order of the steps.
        return mMxUartProtocol.enterUpgradeMode();
    }

    /**
     * 获取控制器版本
     *
     * @return 错误码0 : 成功; 其他 : 错误码
     */
    public MxResult<String> getControllerVersion() {
        return mMxUartProtocol.getControllerVersion();
    }

    /**
     * 手机向指纹模组发送升级文件的size
     *
     * @param firmwareSize 升级文件大小
     * @return 错误码0 : 成功; 其他 : 错误码
     */
    public MxResult<Boolean> sendFirmwareSize(int firmwareSize) {
        return mMxUartProtocol.sendFirmwareSize(firmwareSize);
    }

    /**
     * 发送文件
     *
     * @param firmwareData 升级文件数据
     * @return 错误码0 : 成功; 其他 : 错误码
     */
    public MxResult<Boolean> sendFirmware(byte[] firmwareData, DownloadProgressCallback callback) {

        // The callback is handed straight to the protocol, which reports transfer progress through
        // it.
        return mMxUartProtocol.sendFirmware(firmwareData, callback);
    }

    /**
     * 发送文件完成
     *
     * @return 错误码0 : 成功; 其他 : 错误码
     */
    public MxResult<Boolean> downloadFirmwareOver() {
        return mMxUartProtocol.downloadFirmwareOver();
    }

    /**
     * 关闭设备
     *
     * @return 所有的操作完成后执行，0：成功
     */
    @Override
    public int closeDevice() {
        // Only a positive handle is cleared and closed; with mPort at -1 the method just returns
        // 0.
        if (mPort > 0) {
            MxUartConnector.clear(mPort);

            int iRetCode = MxUartConnector.close(mPort);
            if (iRetCode < 0) {
                // When close fails the error is returned before the reset below, so mPort still
                // holds the old handle.
                return iRetCode;
            }
        }

        // Marks the port as closed so a second closeDevice does nothing.
        mPort = -1;

        return 0;
    }

    /**
     * 设置串口通信波特率
     *
     * @param baudRate 波特率
     * @return 在指纹模组端修改波特率成功，错误码0 : 成功; 其他 : 错误码
     */
    @Override
    public MxResult<Boolean> setDeviceBaudRate(int baudRate) {
        // Changes the rate on the module only; mBaudRate is not updated here, so setBaudRate has
        // to be called with the same value before the port is opened again.
        return mMxUartProtocol.setDeviceBaudRate(baudRate);
    }

    /**
     * 释放自研算法
     *
     * @return 错误码0 : 成功; 其他 : 错误码
     */
    @Override
    public MxResult<?> algHandshakeFree() {
        int ret = AlgHandshake.AlgHandshakeFree();

        // Success is decided against the library's own success code, not against 0.
        if (ret == AlgHandshake.Error_AlgHandshakeSuccess.Code) {
            return MxResult.CreateSuccess();
        } else {
            // Failures carry the library's code with an empty message.
            return MxResult.CreateFail(ret, "");
        }
    }

    /**
     * 授权LFD残留算法
     *
     * @param context 安卓的上下文
     * @return 错误码0 : 成功; 其他 : 错误码
     */
    @Override
    public MxResult<?> authLFDResidualAlg(Context context) {
        // The LFD library reports success as 0; any other value becomes a failure carrying that
        // value.
        int ret = LFDResidualApi.authAlg(context);

        if (ret == 0) {
            return MxResult.CreateSuccess();
        } else {
            return MxResult.CreateFail(ret, "Algorithm error, please find the algorithm error table");
        }
    }

    /**
     * 释放LFD残留算法
     *
     * @return 错误码0 : 成功; 其他 : 错误码
     */
    @Override
    public MxResult<?> freeLFDResidualAlg() {
        int ret = LFDResidualApi.free();

        if (ret == 0) {
            return MxResult.CreateSuccess();
        } else {
            return MxResult.CreateFail(ret, "Algorithm error, please find the algorithm error table");
        }
    }

    /**
     * 初始化自研算法
     *
     * @return 错误码0 : 成功; 其他 : 错误码
     */
    @Override
    public MxResult<?> algHandshakeInit() {
        // Passes this instance as the handshake client, so the library's handshake traffic can
        // reach the module through AlgHandshake below.
        int ret = AlgHandshake.AlgHandshakeInit(this);

        if (ret == AlgHandshake.Error_AlgHandshakeSuccess.Code) {
            return MxResult.CreateSuccess();
        } else {
            return MxResult.CreateFail(ret, "");
        }
    }

    /**
     * Handshake callback: forwards the input to the module and returns the reply length on success
     * or the protocol's error code on failure.
     */
    public int AlgHandshake(byte[] chData, int nInLen, byte[] chOutData, int nOutLen) {
        // nOutLen is passed to the protocol as the expected reply size; chOutData itself is not
        // given to it.
        MxResult<byte[]> result = mMxUartProtocol.algHandshake(chData, nInLen, nOutLen);
        Log.d(TAG, "AlgHandshake: response:" + result);
        if (result.isSuccess()) {
            // chOutData must be at least as long as the reply, otherwise System.arraycopy throws
            // IndexOutOfBoundsException.
            System.arraycopy(result.getData(), 0, chOutData, 0, result.getData().length);
            return  result.getData().length ;
        } else {
            // The error code is returned in place of a length, so the caller tells the two apart
            // by the value.
            return result.getCode();
        }
    }

    public int AlgHandshakeForTMF20(byte[] chOutData) {
        return 0;
    }

    public int AlgHandshakeForSM861(byte[] chData, byte[] chOutData) {
        return 0;
    }


    public int AlgHandshakeForSM861Ex(byte[] chData, byte[] chOutData) {
        return 0;
    }

    public int AlgHandshakeForSM861V3(byte[] chData, byte[] chOutData) {
        return 0;
    }

    /**
     * 获取SDK版本号
     *
     * @return 当前使用SDK版本号
     */
    @Override
    public String getSDKVersion() {
        return "2.1.5";
    }

    /**
     * 获取LFD残留指纹算法库版本
     *
     * @return LFD残留指纹算法版本
     */
    @Override
    public String getLFDAlgVersion() {
        // The LFD library is initialised lazily on first use; if init fails the method returns
        // null instead of a version string.
        if (!LFDResidualApi.isInited()) {
            int ret = LFDResidualApi.init();
            if (ret != 0) {
                return null;
            }
        }
        return LFDResidualApi.getLFDAlgVersion();
    }

    /**
     * 获取RFD残留指纹算法库版本
     *
     * @return RFD残留指纹算法版本
     */
    @Override
    public String getRFDAlgVersion() {
        // Same lazy init as getLFDAlgVersion; both share the LFDResidualApi init state.
        if (!LFDResidualApi.isInited()) {
            int ret = LFDResidualApi.init();
            if (ret != 0) {
                return null;
            }
        }
        return LFDResidualApi.getRFDAlgVersion();
    }

    /**
     * 获取设备厂商标识,返回UUID及型号信息
     *
     * @return 设备信息
     */
    @Override
    public MxResult<String> getDeviceInfo() {
        return mMxUartProtocol.getDeviceInfo();
    }

    @Override
    public MxResult<String[]> getDeviceFactoryInfo() {
        return null;
    }

    @Override
    public MxResult<String> getDeviceInternalVersion() {
        return null;
    }

    /**
     * 获取SN
     *
     * @return 序列号, 成功时成功码为0, 失败时为错误码
     */
    @Override
    public MxResult<String> getDeviceSerialNumber() {
        return mMxUartProtocol.getDeviceSerialNumber();
    }

    /**
     * 设置序列号
     *
     * @param serialNumber 序列号
     * @return 0: 成功，其他失败错误码
     */
    @Override
    public MxResult<Boolean> setDeviceSerialNumber(String serialNumber) {
        return mMxUartProtocol.setDeviceSerialNumber(serialNumber);
    }

    /**
     * 获取指纹库中指纹的最大个数
     *
     * @return 指纹库容量
     */
    @Override
    public MxResult<String> getStoreMaxNumber() {
        return mMxUartProtocol.getStoreMaxNumber();
    }

    /**
     * 获取支持的缓存数和模板库的容量
     *
     * @param flag 传给协议层
     * @return MxResult<int[]> When MxResult.isSuccess is true, MxResult.data[0] is Cache capacity, MxResult.data[1] is Number of templates.
     */
    @Override
    public MxResult<int[]> getStoreMaxNumber(Integer flag) {
        // The flag is not checked here; its meaning and the layout of the returned pair are
        // decided by the protocol.
        return mMxUartProtocol.getStoreMaxNumber(flag);
    }

    /**
     * 控制补光灯的亮灭，闪烁
     *
     * @param led   灯号
     * @param state 控制方式
     * @return 状态码
     */
    @Override
    public MxResult<Boolean> lamp(int led, int state) {
        return mMxUartProtocol.lamp(led, state);
    }

    /**
     * 获取原始指纹图片
     *
     * @return 状态码
     */
    @Override
    public MxResult<MxImage> getFinalImage() {
        return mMxUartProtocol.getFinalImage();
    }

    /**
     * 获取指纹图片，并计算指面积存入tag
     *
     * @return 状态码，指纹数据, 成功时成功码为0，失败时为错误码
     */
    @Override
    public MxResult<MxImage> getVideoImage() {
        // Reads one image and computes the finger area with the ISOANSI algorithm, without any
        // threshold.
        MxResult<MxImage> getVideoImageResult = mMxUartProtocol.getFinalImage();
        if (getVideoImageResult.isSuccess()) {
            int calcFingerAreaResult = ISOANSI.zzCalcFingerArea(getVideoImageResult.getData().data, getVideoImageResult.getData().width, getVideoImageResult.getData().height);
            // A negative area is an algorithm error and replaces the image result with a failure.
            if (calcFingerAreaResult < 0) {
                return MxResult.CreateFail(calcFingerAreaResult, "Algorithm error, please find the algorithm error table");
            }
            // The area is stored in the image's tag field for the caller to check.
            getVideoImageResult.getData().tag = calcFingerAreaResult;
        }
        // A failed read is returned unchanged, without an area computed.
        return getVideoImageResult;
    }

    /**
     * 获取最终采集的指纹图片，
     *
     * @return 状态码，指纹数据(byte[], width, height), 成功时成功码为0，失败时为错误码
     */
    @Override
    public MxResult<MxImage> getVideoImage(CaptureConfig config) {
        // Collects per-step timings, e.g. "Image Time : 120ms\nArea Time : 15ms", and returns them
        // as the result message.
        StringBuilder msg = new StringBuilder();
        long curTime = System.currentTimeMillis();
        long getImageTime;

        /* 读取视频图 */
        MxResult<MxImage> getVideoImageResult = mMxUartProtocol.getFinalImage();
        // A failed read is returned as is, before any timing or quality step.
        if (!getVideoImageResult.isSuccess()) {
            return getVideoImageResult;
        }

        getImageTime = System.currentTimeMillis();
        msg.append("Image Time : ").append(getImageTime - curTime).append("ms");
        curTime = getImageTime;

        // The finger area is computed on the captured pixels; a negative value is an algorithm
        // error.
        int calcFingerAreaResult = ISOANSI.zzCalcFingerArea(getVideoImageResult.getData().data, getVideoImageResult.getData().width, getVideoImageResult.getData().height);
        if (calcFingerAreaResult < 0) {
            return MxResult.CreateFail(calcFingerAreaResult, "Algorithm error, please find the algorithm error table");
        }
        // Too small an area returns AREA_EXCEPTION but still carries the image and sw1, e.g. area
        // 30 against an area score of 45.
        if (calcFingerAreaResult < config.getAreaScore()) {
            return MxResult.Create(MxErrorCode.AREA_EXCEPTION.getCode(),
                    MxErrorCode.AREA_EXCEPTION.getMessage(),
                    getVideoImageResult.getSw1(),
                    getVideoImageResult.getData());
        }

        // Only images that passed the area check get the area stored in tag.
        getVideoImageResult.getData().tag = calcFingerAreaResult;

        /* 取指面积 */
        getImageTime = System.currentTimeMillis();
        msg.append("\nArea Time : ").append(getImageTime - curTime).append("ms");
        curTime = getImageTime;

        MxImage areaOKImage = getVideoImageResult.getData();

        // The NFIQ check runs only for levels 1 to 5; 0 or any other value skips it.
        if (config.getNfiqLevel() > 0 && config.getNfiqLevel() <= 5) {
            LogUtils.d(TAG, "Nfiq : width: %d , height: %d , NfiqLeve: %d", areaOKImage.width, areaOKImage.height, config.getNfiqLevel());
            int nfiq = ISOANSI.zzGetQualityNFIQScore(areaOKImage.data, areaOKImage.width, areaOKImage.height);
            if (nfiq < 0) {
                return MxResult.CreateFail(nfiq, "Algorithm error, please find the algorithm error table");
            }
            LogUtils.d(TAG, "nfiq : %d nfiqNeed : %d", nfiq, config.getNfiqLevel());
            // A lower NFIQ score passes: with level 3, a score of 2 is accepted and a score of 4
            // returns NFIQ_EXCEPTION with the image attached.
            if (nfiq > config.getNfiqLevel()) {
                return MxResult.Create(MxErrorCode.NFIQ_EXCEPTION.getCode(),
                        MxErrorCode.NFIQ_EXCEPTION.getMessage(),
                        getVideoImageResult.getSw1(),
                        getVideoImageResult.getData());
            }

            /* 取NFIQ */
            getImageTime = System.currentTimeMillis();
            msg.append("\nNFIQ Time : ").append(getImageTime - curTime).append("ms");
        }

        // The timing text built above becomes the success message.
        return MxResult.CreateSuccess(getVideoImageResult, msg.toString());
    }

    /**
     * 获取原始指纹图片或者根据是否支持加密采集模式取密文指纹图片，
     * 可采集指面积大的指纹图像
     *
     * @return {@link MxResult}<{@link MxImage}>
     */
    @Override
    public MxResult<MxImage> getImage() {
        // Uses the shared default config, so the default area score and timeout apply.
        return getImage(DEFAULT_CONFIG);
    }

    /**
     * 获取原始指纹图片或者根据是否支持加密采集模式取密文指纹图片，
     * 可采集指面积大的指纹图像
     *
     * @return {@link MxResult}<{@link MxImage}>
     */
    @Override
    public MxResult<MxImage> getImage(CaptureConfig config) {
        // 加密模式下先设置AES密钥
        if (config.getAESStatus() == CaptureConfig.AES_DEVICE) {
            // In device AES mode the key string's bytes are sent to the module first; if that
            // fails, the method returns before AES status is touched.
            MxResult<Boolean> setAESKeyResult = mMxUartProtocol.setAESKey(config.getAESConfig().getKey().getBytes());
            if (!setAESKeyResult.isSuccess()) {
                return MxResult.CreateFail(setAESKeyResult);
            }
        }
        // AES status is set for every call, so a non-AES config also clears any earlier AES mode
        // before capture.
        mMxUartProtocol.setAESStatus(config.getAESStatus() == CaptureConfig.AES_DEVICE);

        // currentTime is read once and used only to compute the deadline.
        long currentTime = System.currentTimeMillis(),targetTime;

        // -1：不限时，0：立即返回
        if (config.getTimeout() == CaptureConfig.TIMEOUT_FOREVER) {
            // Long.MAX_VALUE is never exceeded, so the loop polls until a good image or a hard
            // error.
            targetTime = Long.MAX_VALUE ;
        }else if (config.getTimeout() == CaptureConfig.TIMEOUT_TRY_ONCE) {
            // A deadline of 0 is already passed, so the loop makes exactly one attempt and then
            // returns ACQUISITION_TIMEOUT.
            targetTime = 0 ;
        }else {
            // A positive timeout is in milliseconds from now, e.g. 5000 sets the deadline five
            // seconds ahead.
            targetTime = currentTime + config.getTimeout() ;
        }

        // The finally block turns AES mode off on every exit, including the early returns inside
        // the loop and any thrown exception.
        try {

            //获取指面位图
            MxImage areaOKImage = new MxImage(this.mMxUartProtocol.getImageWidth(), this.mMxUartProtocol.getImageHeight(), 0, null);

            // Polls detect and capture until the area check passes, the deadline passes, or the
            // module reports an error that is not retried.
            do {
                //检测手指
                MxResult<Boolean> detectResult = mMxUartProtocol.detectFinger();
                // Capture is only attempted once a finger is detected.
                if (detectResult.isSuccess()) {
                    // 捕获原始图像至缓冲区
                    MxResult<Integer> captureResult = mMxUartProtocol.captureImages();
                    // A failed capture ends the loop at once, whatever the deadline.
                    if (!captureResult.isSuccess()) {
                        return MxResult.CreateFail(captureResult);
                    }

                    // 检查指面积
                    if (captureResult.getData() >= config.getAreaScore()) {
                        // 返回上传的图像
                        areaOKImage.tag = captureResult.getData();
                        // The image was built with the protocol's width and height and a null data
                        // array; only the capture's area is added here, in tag.
                        return MxResult.CreateSuccess(areaOKImage);
                    }

                    // An image with too small an area is retried until the deadline.
                    if (System.currentTimeMillis() > targetTime) {
                        return MxResult.CreateFail(MxErrorCode.ACQUISITION_TIMEOUT);
                    }

                } else if ((detectResult.getSw1() == 0x01) || (detectResult.getSw1() == 0x3C)) {
                    // Status bytes 0x01 and 0x3C from detectFinger are retried until the deadline;
                    // any other failing status is returned at once.
                    if (System.currentTimeMillis() > targetTime) {
                        return MxResult.CreateFail(MxErrorCode.ACQUISITION_TIMEOUT);
                    }
                } else
                    return MxResult.CreateFail(detectResult);
            }while (true);

        } finally {
            // 退出加密模式
            mMxUartProtocol.setAESStatus(false);
        }

    }

    /**
     * 对原始图像进行图像特征提取，并将提取到的特征存储到指定的BufId中
     *
     * @param deviceId  亮灯设备ID
     * @param bufId     缓冲区ID
     * @param fakeCheck false:不进行活体检测，耗时小
     *                  true:进行活体检测，耗时大
     * @return 0:获取特征成功，其他：错误码
     */
    @Override
    public MxResult<Boolean> enroll(int deviceId, int bufId, boolean fakeCheck) {
        // Uses the default config, so the AES branch depends on DEFAULT_CONFIG.
        return enroll(deviceId, bufId, fakeCheck,DEFAULT_CONFIG);
    }

    /**
     * 对原始图像进行图像特征提取，并将提取到的特征存储到指定的BufId中
     *
     * @param deviceId  亮灯设备ID
     * @param bufId     缓冲区ID
     * @param fakeCheck false:不进行活体检测，耗时小
     *                  true:进行活体检测，耗时大
     * @return 0:获取特征成功，其他：错误码
     */
    @Override
    public MxResult<Boolean> enroll(int deviceId, int bufId, boolean fakeCheck, CaptureConfig config) {
        // 加密模式下先设置AES密钥
        if (config.getAESStatus() == CaptureConfig.AES_DEVICE) {
            // Same key upload as getImage; on failure AES status is left untouched.
            MxResult<Boolean> setAESKeyResult = mMxUartProtocol.setAESKey(config.getAESConfig().getKey().getBytes());
            if (!setAESKeyResult.isSuccess()) {
                return MxResult.CreateFail(setAESKeyResult);
            }
        }
        mMxUartProtocol.setAESStatus(config.getAESStatus() == CaptureConfig.AES_DEVICE);
        // Extraction runs while the chosen AES mode is set; the mode is cleared right after.
        MxResult<Boolean> result = mMxUartProtocol.fingerEnroll(deviceId, bufId, fakeCheck);
        // Cleared unconditionally, so the next protocol call runs without AES.
        mMxUartProtocol.setAESStatus(false);
        return result;
    }

    /**
     * 获取原始图像并提取特征到缓冲区1，
     * 然后与BufIdA位置的特征进行比较
     *
     * @param bufIdA 参考指纹的位置
     * @return 0:比对成功, 其他：错误码
     */
    @Override
    public MxResult<Boolean> verify(int deviceId, int bufIdA) {
        // Always extracts into buffer 1 of device 0 without a fake check, so whatever buffer 1
        // held before is overwritten.
        MxResult<Boolean> result = mMxUartProtocol.fingerEnroll(0, 1, false);
        if (result.isSuccess()) {
            // The match only runs when extraction succeeded; otherwise the extraction failure is
            // returned.
            result = mMxUartProtocol.match(deviceId, bufIdA, 0, 1);
        }

        return result;
    }

    /**
     * 1:N 的方式重载函数
     *
     * @return 0:找到指纹, 返回index，其他：错误码
     */
    @Override
    public MxResult<Integer> search(int startPage, int pageNum) {
        // Uses buffer 1 of device 0 the same way verify does, then searches the template pages
        // from it.
        MxResult<Boolean> result = mMxUartProtocol.fingerEnroll(0, 1, false);
        if (result.isSuccess()) {
            return mMxUartProtocol.fingerSearch(1, startPage, pageNum);
        } else {
            // The enroll failure is rebuilt as an Integer result carrying the same sw1, code and
            // message.
            return MxResult.CreateFail(result.getSw1(), result.getCode(), result.getMsg());
        }
    }

    /**
     * 判断手指是否按在指纹传感器上
     *
     * @return 0:手指按在传感器上，其他：未检测到手指或错误码
     */
    @Override
    public MxResult<Boolean> detectFinger() {
        return mMxUartProtocol.detectFinger();
    }

    /**
     * 捕获原始图像到缓冲区
     *
     * @return 0 : 采集原始图像成功，数据为指面积，其他：错误码
     */
    @Override
    public MxResult<Integer> captureImages() {
        return mMxUartProtocol.captureImages();
    }

    /**
     * 上传图像
     *
     * @return MxResult<MxImage>
     */
    @Override
    public MxResult<MxImage> uploadImage() {
        return mMxUartProtocol.uploadImage();
    }

    /**
     * 获取指纹特征 类型
     *
     * @return 特征类型
     */
    @Override
    public MxResult<Integer> getFeatureType() {
        MxResult<Integer> res = mMxUartProtocol.getFeatureType();
        if (res.isSuccess()) {
            // The cached type is only refreshed on success, so a failed read keeps the previous
            // value.
            mFeatureType = res.getData();
        }

        return res;
    }

    /**
     * 设置指纹特征类型
     *
     * @param mode 特征类型
     * @return 0:切换特征类型成功 其他：错误码
     */
    @Override
    public MxResult<Boolean> setFeatureType(int mode) {
        MxResult<Boolean> res = mMxUartProtocol.setFeatureType(mode);
        if (res.isSuccess()) {
            // Caches the requested mode only after the module has accepted it.
            mFeatureType = mode;
        }

        return res;
    }

    /**
     * 获取特征值并存储到指定的 BufId
     *
     * @param deviceId  亮灯设备ID
     * @param bufId     缓冲区ID
     * @param fakeCheck 是否检测假指纹
     * @return 0 :获取特征成功，其他：错误码
     */
    @Override
    public MxResult<Boolean> fingerEnroll(int deviceId, int bufId, boolean fakeCheck) {
        // Plain extraction: no AES mode is set here, unlike enroll with a config.
        return mMxUartProtocol.fingerEnroll(deviceId, bufId, fakeCheck);
    }

    /**
     * 比对BufA和BufB位置的特征值
     *
     * @param deviceIdA 亮灯设备ID
     * @param bufIdA    参考指纹的位置
     * @param deviceIdB 亮灯设备ID
     * @param bufIdB    待比较样本指纹的位置
     * @return 0:比对成功，其他：错误码
     */
    @Override
    public MxResult<Boolean> match(int deviceIdA, int bufIdA, int deviceIdB, int bufIdB) {
        return mMxUartProtocol.match(deviceIdA, bufIdA, deviceIdB, bufIdB);
    }

    /**
     * 1:N 搜索指纹
     *
     * @return 0:找到指纹, 返回index，其他：错误码
     */
    @Override
    public MxResult<Integer> fingerSearch(int bufId, int startPage, int pageNum) {
        return mMxUartProtocol.fingerSearch(bufId, startPage, pageNum);
    }

    /**
     * 删除指定 ID 模板
     *
     * @return 0 :删除 ID 模板成功，其他：错误码
     */
    @Override
    public MxResult<Boolean> fingerDelete(int startPage, int pageNum) {
        return mMxUartProtocol.fingerDelete(startPage, pageNum);
    }

    /**
     * 清空指纹库
     *
     * @return 0 :清空模板成功，其他：错误码
     */
    @Override
    public MxResult<Boolean> fingerErase() {
        return mMxUartProtocol.fingerErase();
    }

    /**
     * 上传特征值，有加密则传加密的特征值
     *
     * @param deviceId  设备ID
     * @param bufId     缓冲区ID
     * @param feature   特征类型，须与当前特征类型一致
     * @return MxResult<byte[]>
     */
    @Override
    public MxResult<byte[]> uploadFeature(int deviceId, int bufId, int feature) {
        // Uses the default config, so the feature-type check below still applies.
        return uploadFeature(deviceId, bufId, feature,DEFAULT_CONFIG);
    }

    /**
     * 上传特征值，有加密则传加密的特征值
     *
     * @param deviceId  设备ID
     * @param bufId     缓冲区ID
     * @param feature   特征类型，须与当前特征类型一致
     * @return MxResult<byte[]>
     */
    @Override
    public MxResult<byte[]> uploadFeature(int deviceId, int bufId, int feature, CaptureConfig config) {

        // The requested feature type must equal the cached one; mFeatureType starts at 0, so until
        // getFeatureType or setFeatureType succeeds only feature 0 passes.
        if (mFeatureType != feature) {
            // The mismatch is reported without any device traffic.
            return MxResult.Create(MxErrorCode.MOD_TEMPLATE_FORMAT_ERROR);
        }

        // 加密模式下先设置AES密钥
        if (config.getAESStatus() == CaptureConfig.AES_DEVICE) {
            // The key is uploaded only after the feature-type check passes.
            MxResult<Boolean> setAESKeyResult = mMxUartProtocol.setAESKey(config.getAESConfig().getKey().getBytes());
            if (!setAESKeyResult.isSuccess()) {
                return MxResult.CreateFail(setAESKeyResult);
            }
        }
        mMxUartProtocol.setAESStatus(config.getAESStatus() == CaptureConfig.AES_DEVICE);

        // The feature is read while AES mode is set, and the mode is cleared right after.
        MxResult<byte[]> result = mMxUartProtocol.uploadFeature(deviceId, bufId);
        mMxUartProtocol.setAESStatus(false);

        return result;
    }

    /**
     * 下载特征值，有加密则传加密的特征值
     *
     * @param deviceId  设备ID
     * @param bufId     缓冲区ID
     * @param feature   特征类型，须与当前特征类型一致
     * @param chData    特征数据
     * @return 0 :下载特征成功，其他：错误码
     */
    @Override
    public MxResult<Boolean> downloadFeature(int deviceId, int bufId, int feature, byte[] chData) {
        // Uses the default config for the AES choice.
        return downloadFeature(deviceId, bufId, feature, chData,DEFAULT_CONFIG);
    }

    /**
     * 下载特征值，有加密则传加密的特征值
     *
     * @param deviceId  设备ID
     * @param bufId     缓冲区ID
     * @param feature   特征类型，须与当前特征类型一致
     * @param chData    特征数据
     * @return 0 :下载特征成功，其他：错误码
     */
    @Override
    public MxResult<Boolean> downloadFeature(int deviceId, int bufId, int feature, byte[] chData, CaptureConfig config) {

        // Same gate as uploadFeature: chData is not sent if the type differs from the cached one.
        if (mFeatureType != feature) {
            return MxResult.Create(MxErrorCode.MOD_TEMPLATE_FORMAT_ERROR);
        }

        // 加密模式下先设置AES密钥
        if (config.getAESStatus() == CaptureConfig.AES_DEVICE) {
            MxResult<Boolean> setAESKeyResult = mMxUartProtocol.setAESKey(config.getAESConfig().getKey().getBytes());
            if (!setAESKeyResult.isSuccess()) {
                return MxResult.CreateFail(setAESKeyResult);
            }
        }
        mMxUartProtocol.setAESStatus(config.getAESStatus() == CaptureConfig.AES_DEVICE);

        // The data is written while AES mode is set, and the mode is cleared right after.
        MxResult<Boolean> result = mMxUartProtocol.downloadFeature(deviceId, bufId, chData);
        mMxUartProtocol.setAESStatus(false);

        return result;
    }

    /**
     * 自动采集指纹图像
     *
     * @param timeout 超时时间
     * @return MxResult<MxImage>
     */
    @Override
    public MxResult<MxImage> getFinalImageAutomatically(int timeout) {
        // The timeout is passed straight to the protocol; this class adds no area or quality check
        // here.
        return mMxUartProtocol.getFinalImageAutomatically(timeout);
    }

    /**
     * 写文件到设备(导入证书)
     *
     * @param fid    文件编号 0~8
     * @param chData 文件的内容
     * @return 0 :成功，其他：错误码
     */
    @Override
    public MxResult<Boolean> writeFileToDevice(int fid, int nDataLen, byte[] chData) {
        // Only file numbers 0 to 8 are accepted, e.g. 9 returns PARAMETER_ERROR without device
        // traffic.
        if (fid < 0 || fid > 8){
            return MxResult.CreateFail(MxErrorCode.PARAMETER_ERROR);
        }

        // nDataLen is passed through and not compared with chData's length.
        return mMxUartProtocol.importCertificate(fid, nDataLen, chData);
    }

    /**
     * 删除设备上的文件
     *
     * @param fid 文件编号 0~8
     * @return 0 :删除证书成功，其他：错误码
     */
    @Override
    public MxResult<Boolean> deleteFileFromDevice(int fid) {
        if (fid < 0 || fid > 8){
            return MxResult.CreateFail(MxErrorCode.PARAMETER_ERROR);
        }

        // Deletion reuses the import command with a length of 0 and no data.
        return mMxUartProtocol.importCertificate(fid, 0, null);
    }

    /**
     * 读设备上的文件
     *
     * @param fid 文件编号，9为ftm
     * @return MxResult <byte [ ] > 数据, anCode = 0, 成功  = 其他 失败带错误码
     */
    @Override
    public MxResult<byte[]> readFileFromDevice(int fid) {
        // No range check here, unlike write and delete, so 9 can be read as well.
        return mMxUartProtocol.exportCertificate(fid);
    }

    /**
     * 读设备上的ftm 文件
     *
     * @return MxResult <byte [ ] > 数据, anCode = 0, 成功  = 其他 失败带错误码
     */
    @Override
    public MxResult<byte[]> readFTM() {
        // Reads file 9, which lies outside the range writeFileToDevice accepts.
        return readFileFromDevice(9);
    }

    /**
     * 对数据进行哈希运算
     *
     * @param algorithm 算法类型
     * @param nDataLen  数据的长度
     * @param chData    数据
     * @return MxResult <byte [ ] > 数据, anCode = 0, 成功  = 其他 失败带错误码
     */
    @Override
    public MxResult<byte[]> digest(int algorithm, int nDataLen, byte[] chData) {
        // The device does the hashing; nDataLen is passed through as given.
        return mMxUartProtocol.digest(algorithm, nDataLen, chData);
    }

    /**
     * 产生指定slot的RSA密钥对
     *
     * @param nSlotIndex 密钥编号
     */
    @Override
    public MxResult<Boolean> genRSAKeyAir(int nSlotIndex) {
        return mMxUartProtocol.genRSAKeyAir(nSlotIndex);
    }

    /**
     * 产生指定slot的RSA密钥对
     *
     * @param nSlotIndex 密钥编号
     */
    @Override
    public MxResult<Boolean> genRSAKeyPair(int nSlotIndex) {
        // Alias that goes through genRSAKeyAir.
        return genRSAKeyAir(nSlotIndex);
    }

    /**
     * 输出指定slot的RSA密钥对
     *
     * @param nSlotIndex 密钥编号
     */
    @Override
    public MxResult<byte[]> outRSAKeyAir(int nSlotIndex) {
        return mMxUartProtocol.outRSAKeyAir(nSlotIndex);
    }

    /**
     * 输出指定slot的RSA密钥对
     *
     * @param nSlotIndex 密钥编号
     */
    @Override
    public MxResult<byte[]> outRSAKeyPair(int nSlotIndex) {
        // Alias that goes through outRSAKeyAir.
        return outRSAKeyAir(nSlotIndex);
    }

    @Override
    public MxResult<byte[]> outRSAPublicKey(int nSlotIndex) {
        return null;
    }

    /**
     * 使用指定slot的密钥对进行数据签名
     *
     * @param nSlotIndex 密钥编号
     * @param nDataLen   数据长度
     * @param chData     数据
     */
    @Override
    public MxResult<byte[]> signData(int nSlotIndex, int nDataLen, byte[] chData) {
        // Signs the bytes exactly as given; the padded-digest path used for the signed strings is
        // in tmfDigitalSignatureRSA2048withSHA256WithOpenSSL.
        return mMxUartProtocol.signData(nSlotIndex, nDataLen, chData);
    }

    /**
     * 生成签名后的设备信息（header.payload.signature）
     *
     * @param mxDeviceInfo 设备信息参数
     * @param mxDigitalid  数字ID参数
     * @return 设备信息
     */
    @Override
    public MxResult<byte[]> mxGetDeviceInfo(MXDeviceInfo mxDeviceInfo, MXDigitalid mxDigitalid) {
        int lRV;
        // The UUID read only gates the call: its result is overwritten by the serial number below
        // and its data is not used.
        MxResult<String> sn = mMxUartProtocol.getDevUUID();
        if (!sn.isSuccess()) {
            return MxResult.CreateFail(sn);
        }

        // The serial number fills serialNo, deviceCode and deviceId in the payload.
        sn = mMxUartProtocol.getDeviceSerialNumber();
        if (!sn.isSuccess()) {
            return MxResult.CreateFail(sn);
        }

        // Room for the signed digital ID; the unused tail stays zero and is stripped with
        // removeSurplus.
        byte[] digitalID = new byte[5*1024];
        // The digital ID is built and signed first, with its own device reads, so one call here
        // issues several commands.
        lRV = mxGetDigitalID(mxDigitalid, digitalID);
        if (lRV != 0) {
            return MxResult.CreateFail(lRV, "get digital id fail");
        }

        // Values from the caller's info object are inserted without escaping, so they must not
        // contain quotes or backslashes.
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
                mxDeviceInfo.getSpecVersion(),
                removeSurplus(new String(digitalID)),
                removeSurplus(sn.getData()),
                removeSurplus(sn.getData()),
                removeSurplus(sn.getData()),
                mxDeviceInfo.getEnvironment(),
                mxDeviceInfo.getPurpose(),
                mxDeviceInfo.getMdsVersion(),
                mxDeviceInfo.getServiceStatus(),
                mxDeviceInfo.getFwVersion(),
                mxDeviceInfo.getCertificationLevel(),
                mxDeviceInfo.getDeviceSubId(),
                mxDeviceInfo.getRequestType());

        byte[] enCodedPayLoad = new byte[5*1024];
        // A return of zero or less means the encode failed; the encoded text sits in a zero-filled
        // 5 KiB buffer.
        lRV = mMXImageProcess.B64UrlEncode(strDeviceInfoData.getBytes(StandardCharsets.UTF_8), strDeviceInfoData.getBytes(StandardCharsets.UTF_8).length, enCodedPayLoad, 5*1024);
        if (lRV <= 0) {
            return MxResult.CreateFail(lRV, "base 64 url encode fail");
        }

        String strInSignString;
        // The signing input is the header, a dot, and the encoded payload; the buffer's zero tail
        // is removed below before hashing.
        strInSignString = String.format("%s.%s",
                mxDeviceInfo.getDeviceInfoHeader(),
                new String(enCodedPayLoad));

        byte[] signData = new byte[5*1024];
        int[] OutputSigneddatalen = new int[1];

        // Algorithm type 1 is used here, while the digital ID is signed with 0; the same byte
        // selects the device digest and the signing slot.
        lRV = tmfDigitalSignatureRSA2048withSHA256WithOpenSSL((byte) 1, removeSurplus(strInSignString).getBytes(StandardCharsets.UTF_8),
                removeSurplus(strInSignString).length(), signData, OutputSigneddatalen);
        if (lRV != 0) {
            return MxResult.CreateFail(lRV, "digital signature RSA2048 with SHA256 With OpenSSL fail");
        }

        byte[] enCodedSignature = new byte[5*1024];
        // Only the signature length reported by the signing step is encoded, not the whole 5 KiB
        // buffer.
        lRV = mMXImageProcess.B64UrlEncode(signData, OutputSigneddatalen[0], enCodedSignature, 5*1024);
        if (lRV <= 0) {
            return MxResult.CreateFail(lRV, "base 64 url encode fail");
        }
        // Maps any '+' or '/' to the URL-safe '-' and '_' forms.
        String strEnCodedSignature = (new String(enCodedSignature)).replace("+", "-").replace("/", "_");
        // Each of the three parts has its trailing zero bytes removed before they are joined with
        // dots.
        String finalDeviceInfoData = String.format("%s.%s.%s",
                removeSurplus(mxDeviceInfo.getDeviceInfoHeader()),
                removeSurplus(new String(enCodedPayLoad)),
                removeSurplus(strEnCodedSignature));

        byte[] deviceInfoBytes = finalDeviceInfoData.getBytes(StandardCharsets.UTF_8);
        // The result is the UTF-8 bytes of the joined string, with no trailing zeros.
        return MxResult.CreateSuccess(deviceInfoBytes);
    }

    /**
     * 生成签名后的数字ID（header.payload.signature）
     *
     * @param mxDigitalid 数字ID参数
     * @param mxDigitalId 输出的数字ID
     * @return 0：成功，其他：错误码
     */
    public int mxGetDigitalID(MXDigitalid mxDigitalid, byte[] mxDigitalId) {
        // The serial number goes into the payload; a failure returns its code to mxGetDeviceInfo.
        MxResult<String> sn = mMxUartProtocol.getDeviceSerialNumber();
        if (!sn.isSuccess()) {
            return sn.getCode();
        }

        // Index 0 of the manufacturer info is used as make and index 1 as model, so the protocol
        // must return at least two entries.
        MxResult<String[]> manufacturerInfoResult = mMxUartProtocol.getManufacturerInfo();
        if (!manufacturerInfoResult.isSuccess()) {
            return manufacturerInfoResult.getCode();
        }

        LogUtils.d(TAG, "model: [%s]  make: [%s]", manufacturerInfoResult.getData()[1], manufacturerInfoResult.getData()[0]);

        /* 待enCode的数据 */
        String payLoad = "{" +
                "\"dateTime\": \"" + mxDigitalid.getTimeStamp() + "\"," +
                "\"deviceSubType\": \"" + mxDigitalid.getDeviceSubType() + "\"," +
                "\"model\": \"" + manufacturerInfoResult.getData()[1] + "\"," +
                "\"type\": \"" + mxDigitalid.getType() + "\"," +
                "\"make\": \"" + manufacturerInfoResult.getData()[0] + "\"," +
                "\"serialNo\": \"" + sn.getData() + "\"," +
                "\"deviceProvider\": \"" + mxDigitalid.getDeviceProvider() + "\"," +
                "\"deviceProviderId\": \"" + mxDigitalid.getDeviceProviderID() + "\"" +
                "}";

        byte[] enCodedPayLoadBe64 = new byte[5*1024];
        // Encodes the payload's UTF-8 bytes into a 5 KiB buffer; a return of zero or less is
        // mapped to -1.
        int lRV = mMXImageProcess.B64UrlEncode(payLoad.getBytes(StandardCharsets.UTF_8), payLoad.getBytes(StandardCharsets.UTF_8).length, enCodedPayLoadBe64, 5*1024);

        if (lRV <= 0) {
            return -1;
        }
        // The header and encoded payload are joined with a dot as the signing input.
        String inSignString = String.format("%s.%s",
                mxDigitalid.getDigitalIDHeader(),
                new String(enCodedPayLoadBe64));

        byte[] signData = new byte[5*1024];
        int[] OutputSigneddatalen = new int[1];
        // Signs with algorithm type 0, which also selects the device's signing slot.
        lRV = tmfDigitalSignatureRSA2048withSHA256WithOpenSSL((byte) 0, removeSurplus(inSignString).getBytes(StandardCharsets.UTF_8),
                removeSurplus(inSignString).length(), signData, OutputSigneddatalen);

        if (lRV != 0) {
            // Signing errors are returned as they are, while encode errors use the fixed codes -1
            // and -2.
            return lRV;
        }

        byte[] enCodedSignature = new byte[5*1024];
        lRV = mMXImageProcess.B64UrlEncode(signData, OutputSigneddatalen[0], enCodedSignature, 5*1024);

        if (lRV <= 0) {
            return -2;
        }
        // Same URL-safe character mapping as in mxGetDeviceInfo.
        String strEnCodedSignature = (new String(enCodedSignature)).replace("+", "-").replace("/", "_");
        String strDigitalId = String.format("%s.%s.%s",
                removeSurplus(mxDigitalid.getDigitalIDHeader()),
                removeSurplus(new String(enCodedPayLoadBe64)),
                removeSurplus(strEnCodedSignature));

        byte[] digitalIdBytes = strDigitalId.getBytes(StandardCharsets.UTF_8);
        // The caller's buffer must be at least as long as the result; mxGetDeviceInfo passes 5
        // KiB. Bytes past the copy keep their old values.
        System.arraycopy(digitalIdBytes, 0, mxDigitalId, 0, digitalIdBytes.length);
        return 0;
    }

    /**
     * C返回的char数组后面不需要的数据以0填充，需要去掉
     *
     * @param obj 原字符串
     * @return 去掉多余字符后的字符串
     */
    private String removeSurplus(String obj) {
        // Matches the longest run of characters before the first NUL, e.g. "abc\0\0" gives "abc"
        // and "\0xyz" gives an empty string.
        String pattern = "([^\0]*)";
        Pattern compiledPattern = Pattern.compile(pattern);
        Matcher matcher = compiledPattern.matcher(obj);
        // The pattern can match an empty run, so find always succeeds and the else branch returns
        // obj unchanged only in theory.
        if (matcher.find(0)) {
            // Round-trips the matched text through UTF-8 bytes into a new String.
            return new String(matcher.group(1).getBytes(StandardCharsets.UTF_8));
        } else {
            return obj;
        }
    }

    /**
     * DigitalSignatureRSA2048withSHA256WithOpenSSL
     *
     * @param bAlgType            算法/密钥类型
     * @param inputData           待签名数据
     * @param inputDataLen        待签名数据长度
     * @param OutputSignedddata   签名结果
     * @param OutputSigneddatalen 签名结果长度
     * @return 0：签名成功，其他：错误码
     */
    public int tmfDigitalSignatureRSA2048withSHA256WithOpenSSL(byte bAlgType, byte[] inputData,
                                                               int inputDataLen, byte[] OutputSignedddata, int[] OutputSigneddatalen) {


        //计算hash，使用 ShaX 把原数据先执行 hash 运算，hash(data)，得到 Hash 值
        byte[] szDigest = new byte[256];
        //hash长度
        int[] iDigestLen = new int[1];

        // Inputs longer than this are not hashed by the device alone.
        final int MOD_DIGEST_SIZE = 2048;
        /* 输入的数据长度可能大于传输的数据长度，故此部分如下处理 */
        if (inputDataLen > MOD_DIGEST_SIZE) {

            // For long inputs the device is given only the first 2048 bytes.
            MxResult<byte[]> mxResult = mMxUartProtocol.digest(bAlgType, MOD_DIGEST_SIZE, inputData);
            if (!mxResult.isSuccess()) {
                return mxResult.getCode();
            }

            // At most 256 bytes of the device digest are kept, the size of szDigest.
            iDigestLen[0] = Math.min(mxResult.getData().length, 256);
            for (int i = 0; i < iDigestLen[0]; i++) {
                szDigest[i] = mxResult.getData()[i];
            }

            final int TMF_ALG_SHA256 = 2;

            // The full input, e.g. all 3000 bytes, is then hashed by HashUtils with type value 41
            // (2 + 39), writing into the same szDigest and iDigestLen.
            int nRet = zzDigest(szDigest, iDigestLen, inputData, inputDataLen, TMF_ALG_SHA256 + 39);
            if (nRet != 0) {
                return nRet;
            }
        } else {

            // Inputs of 2048 bytes or fewer are hashed entirely by the device.
            MxResult<byte[]> mxResult = mMxUartProtocol.digest(bAlgType, inputDataLen, inputData);
            if (!mxResult.isSuccess()) {
                return mxResult.getCode();
            }

            iDigestLen[0] = Math.min(mxResult.getData().length, 256);
            for (int i = 0; i < iDigestLen[0]; i++) {
                szDigest[i] = mxResult.getData()[i];
            }
        }

        //以256字节的格式填充
        final int RASN_SSL_OID_LENGTH = 19;
        // The padded block is 256 bytes, but only prefix plus digest is sent to the module.
        final int RSSL_SIGN_DATA_LENGTH = 0x100;

        // SHA256 的 DigestInfo 前缀
        byte[] OIDSHA_256 = {48, 49, 48, 13, 6, 9, 96, -122, 72, 1, 101, 3, 4, 2, 1, 5, 0, 4, 32};

        // The block starts zeroed, and bytes past the digest stay zero.
        byte[] PreSignData = new byte[RSSL_SIGN_DATA_LENGTH];

        //目前只支持sha256
        int iPreSignDatalen = RASN_SSL_OID_LENGTH + iDigestLen[0];
        //  fill OID
        for (int i = 0; i < RASN_SSL_OID_LENGTH; i++) {
            // The 19-byte prefix goes first, then the digest, so a 32-byte digest gives a 51-byte
            // block.
            PreSignData[i] = OIDSHA_256[i];
        }

        // fill digest
        for (int i = 0; i < iDigestLen[0]; i++) {
            PreSignData[RASN_SSL_OID_LENGTH + i] = szDigest[i];
        }

        // 发给指纹模组签名
        MxResult<byte[]> mxResult = mMxUartProtocol.signData(bAlgType, iPreSignDatalen, PreSignData);
        // The same algorithm-type byte now selects the signing key slot.
        if (mxResult.isSuccess()) {

            OutputSigneddatalen[0] = mxResult.getData().length;
            // OutputSignedddata must hold the whole signature; callers in this class pass 5 KiB.
            for (int i = 0; i < OutputSigneddatalen[0]; i++) {
                OutputSignedddata[i] = mxResult.getData()[i];
            }
            return 0;
        }

        // The module's error code is returned without touching the output arrays.
        return mxResult.getCode();
    }

    /**
     * 本地计算摘要
     *
     * @param out     摘要结果
     * @param oLength 摘要长度
     * @param src     原数据
     * @param iLength 原数据长度
     * @param type    摘要类型
     * @return 错误码
     */
    private int zzDigest(byte[] out, int[] oLength, byte[] src, int iLength, int type) {
        // Delegates to HashUtils; the result code is returned unchanged.
        return HashUtils.digest(out, oLength, src, iLength, type);
    }

    /**
     * Split key used to find a duplicated errorCode key in the returned JSON text.
     */
    private final String Split_ErrorCode = "\"errorCode\":";
    /**
     * Text that is given a leading comma when the JSON lacks the separator before errorInfo.
     */
    private final String Replace_ErrorInfo = "\"errorInfo\": \"";

    /**
     * 获取采集图像压缩加密签名结果，并修正返回JSON中error部分的格式
     *
     * @param context          安卓上下文
     * @param mxCaptureRequest 采集动作请求信息
     * @param mxCaptureDetail  采集参数信息
     * @param mxDigitalid      数字证书
     * @return 生物辨识
     */
    @Override
    public MxResult<byte[]> mxCaptureCompressEncryptAndSign(Context context, CaptureRequest mxCaptureRequest,
                                                            CaptureDetail mxCaptureDetail, MXDigitalid mxDigitalid) {

        // The device's raw JSON is repaired only on success; a failure is passed on.
        MxResult<byte[]> result = captureCompressEncryptAndSign(context, mxCaptureRequest, mxCaptureDetail,
                mxDigitalid);

        try {
            if (result.isSuccess()) {

                // Trimmed to drop surrounding whitespace before the text repairs and parsing.
                String biometricInfoStr = new String(result.getData()).trim();

                String[] errChange = biometricInfoStr.split(Split_ErrorCode);
                // Exactly three parts means the key occurs twice; the second key is dropped, e.g.
                // a"errorCode":b"errorCode":c becomes a"errorCode":bc.
                if (errChange.length == 3) {
                    biometricInfoStr = errChange[0] + Split_ErrorCode + errChange[1] + errChange[2];
                }

                // A comma is added only when errorInfo appears without one, so a correct payload
                // is not changed.
                if (biometricInfoStr.contains(Replace_ErrorInfo) && !biometricInfoStr.contains(",\"errorInfo\": \"")) {
                    biometricInfoStr = biometricInfoStr.replace(Replace_ErrorInfo, ",\"errorInfo\": \"");
                }

                // Parsing throws on malformed JSON or missing keys, which the catch turns into a
                // failure.
                JSONObject biometricInfoJSON = new JSONObject(biometricInfoStr);
                JSONArray biometrics = biometricInfoJSON.getJSONArray("biometrics");
                // Only the first entry of the biometrics array is checked and repaired.
                JSONObject biometric = biometrics.getJSONObject(0);

                boolean isChange = false;
                JSONObject errorJSONObj = biometric.getJSONObject("error");

                String errorCode = errorJSONObj.getString("errorCode");
                String errorInfo = errorJSONObj.getString("errorInfo");

                // Spaces are stripped from errorCode, e.g. "1 0" becomes "10".
                if (errorCode.contains(" ")) {
                    errorJSONObj.remove(errorInfo);
                    errorJSONObj.put("errorCode", errorCode.replace(" ", ""));
                    isChange = true;
                }

                // Any code containing 502 gets the fixed errorInfo text "Capture Failed".
                if (errorCode.contains("502")) {
                    errorJSONObj.remove(errorInfo);
                    errorJSONObj.put("errorInfo", "Capture Failed");
                    isChange = true;
                }

                // The JSON is re-serialised only when a field changed; otherwise the repaired text
                // is kept as it is.
                if (isChange) {
                    biometricInfoStr = biometricInfoJSON.toString();
                }

                byte[] fix = biometricInfoStr.getBytes(StandardCharsets.UTF_8);
                return MxResult.CreateSuccess(fix);
            } else {
                return MxResult.CreateFail(result);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception in the repair becomes a failure with the original result code and the
            // exception text.
            return MxResult.CreateFail(result.getCode(), e.toString());
        }
    }

    /**
     * 获取采集图像压缩加密签名结果
     *
     * @param ct                 安卓上下文
     * @param mxCaptureRequest   采集动作请求信息
     * @param mxCaptureDetails   采集参数信息
     * @param mxDigitalIDParams  数字证书
     * @return 生物辨识
     */
    private MxResult<byte[]> captureCompressEncryptAndSign(Context ct, CaptureRequest mxCaptureRequest,
                                                           CaptureDetail mxCaptureDetails, MXDigitalid mxDigitalIDParams) {

        // Both buffers are 5 KiB; the certificate and public key must fit in them.
        byte[] mosipX509Data = new byte[5 * 1024];
        byte[] mosipX509Pub = new byte[5 * 1024];
        int lRV, mosipX509DataLen;
        // The request's certificate is base64-decoded; the length passed is the string's char
        // count, which fits base64's ASCII text.
        mosipX509DataLen = mMXImageProcess.B64Decode(mxCaptureRequest.getMosipEncryptCert().getBytes(StandardCharsets.UTF_8),
                mxCaptureRequest.getMosipEncryptCert().length(), mosipX509Data);
        if (mosipX509DataLen <= 0) {
            return MxResult.CreateFail(MxErrorCode.BASE64_DECODE_FAILED);
        }

        int[] mosipX509PubLen = new int[1];
        /* 解析证书 */
        lRV = CertParseUnit.X509Certificate2RsaPublicKey(mosipX509Data, mosipX509Pub, mosipX509PubLen);
        if (lRV != 0) {
            return MxResult.CreateFail(lRV, "X509 Certificate to Rsa Public Key fail");
        }

        byte[] DigestContent = new byte[100];
        //hash 长度
        int[] DigestContentLen = new int[1];
        // The certificate's encoded form is what gets hashed, not the raw decoded buffer.
        byte[] encoded = CertParseUnit.getEncoded(mosipX509Data, mosipX509DataLen);
        if (encoded == null) {
            return MxResult.CreateFail(MxErrorCode.X509_ENCODE_FAILED);
        }

        final int MXFPE_TMF_ALG_SHA256 = 0;

        // Algorithm type 0 selects the digest; the result goes into a 100-byte buffer.
        lRV = tmfGenerateDigestForJni((byte) MXFPE_TMF_ALG_SHA256, encoded, encoded.length, DigestContent,
                DigestContentLen);
        if (lRV != 0) {
            return MxResult.CreateFail(lRV, "X509 generate digest fail");
        }
        byte[] DigestContentB64 = new byte[100];
        int DigestContentB64Len = 0;
        // Standard base64, not base64url, is used here, and its output must fit in 100 bytes.
        lRV = mMXImageProcess.B64Encode(DigestContent, DigestContentLen[0], DigestContentB64, DigestContentB64.length);
        if (lRV <= 0) {
            return MxResult.CreateFail(lRV, "base 64 encode fail");
        }
        // The encoder's return value is the encoded length that is passed to the protocol.
        DigestContentB64Len = lRV;
        // The protocol gets the public key and the encoded certificate digest along with the
        // request, detail and digital-ID parameters.
        return mMxUartProtocol.captureCompressEncryptAndSign(mxCaptureRequest, mxCaptureDetails, mxDigitalIDParams, mosipX509Pub, mosipX509PubLen[0],
                DigestContentB64, DigestContentB64Len);
    }

    /**
     * 计算摘要
     *
     * @param bAlgType         算法类型
     * @param inputData        原数据
     * @param inputDataLen     原数据长度
     * @param bDigestContent   摘要结果
     * @param iDigestLen       摘要长度
     * @return 0是成功，其他为错误码
     */
    @Override
    public int tmfGenerateDigestForJni(byte bAlgType, byte[] inputData,
                                       int inputDataLen, byte[] bDigestContent, int[] iDigestLen) {
        // Stays 0 for short inputs; for long inputs it takes the local hash result.
        int nRet = 0;

        final int MOD_DIGEST_SIZE = 2048;
        /* 输入的数据长度可能大于传输的数据长度，故此部分如下处理 */
        if (inputDataLen > MOD_DIGEST_SIZE) {

            // As in the signing helper, the device hashes only the first 2048 bytes of a longer
            // input.
            MxResult<byte[]> mxResult = mMxUartProtocol.digest(bAlgType, MOD_DIGEST_SIZE, inputData);
            if (!mxResult.isSuccess()) {
                return mxResult.getCode();
            }

            // There is no length cap here; the whole device result is copied. bDigestContent must
            // be at least that long, and the caller in this class passes 100 bytes.
            iDigestLen[0] = mxResult.getData().length;
            for (int i = 0; i < iDigestLen[0]; i++) {
                bDigestContent[i] = mxResult.getData()[i];
            }

            final int TMF_ALG_SHA256 = 2;
            // The full input is hashed locally with type value 41 (2 + 39) into the same buffer
            // and length.
            nRet = zzDigest(bDigestContent, iDigestLen, inputData, inputDataLen, TMF_ALG_SHA256 + 39);
        } else {

            // Short inputs are hashed entirely by the device with the given algorithm type.
            MxResult<byte[]> mxResult = mMxUartProtocol.digest(bAlgType, inputDataLen, inputData);
            if (!mxResult.isSuccess()) {
                return mxResult.getCode();
            }

            iDigestLen[0] = mxResult.getData().length;
            for (int i = 0; i < iDigestLen[0]; i++) {
                bDigestContent[i] = mxResult.getData()[i];
            }
        }

        // For short inputs this is always 0, since device errors return earlier.
        return nRet;
    }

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
