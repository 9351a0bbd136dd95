package com.lanmelix.driver;

import android.content.Context;

import androidx.annotation.IntRange;
import androidx.annotation.WorkerThread;

import com.lanmelix.bean.CaptureConfig;
import com.lanmelix.bean.CaptureDetail;
import com.lanmelix.bean.CaptureRequest;
import com.lanmelix.bean.MXDeviceInfo;
import com.lanmelix.bean.MXDigitalid;
import com.lanmelix.callback.DownloadProgressCallback;
import com.lanmelix.common.MxImage;
import com.lanmelix.common.MxResult;

public interface FingerApi {

    /**
     * 创建
     *
     * @return 错误码 正常情况下为0
     */
    int create(Context context);

    /**
     * 销毁
     *
     * @return 错误码 正常情况下为0
     */
    int destroy();

    /**
     * 打开设备
     *
     * @return 错误码 正常情况下为0
     */
    @WorkerThread
    int openDevice();

    /**
     * 关闭设备
     *
     * @return 错误码 正常情况下为0
     */
    int closeDevice();

    /**
     * MxErrorCode defines UNSUPPORTED_BAUD_RATE and COM_PATH_ERROR as the serial port failures.
     */
    MxResult<Boolean> setDeviceBaudRate(int baudRate);

    /**
     * 算法握手初始化
     */
    MxResult<?> algHandshakeInit();

    /**
     * 清理算法握手
     */
    MxResult<?> algHandshakeFree();

    /**
     * 初始化残痕算法
     */
    MxResult<?> authLFDResidualAlg(Context context);


    /**
     * Counterpart of authLFDResidualAlg; releases what that call set up.
     */
    MxResult<?> freeLFDResidualAlg();


    /**
     * 获取sdk版本号
     */
    String getSDKVersion();

    /**
     * 获取LFD算法版本号
     */
    String getLFDAlgVersion();

    /**
     * 获取RFD算法版本号
     */
    String getRFDAlgVersion();

    /**
     * 获取设备基本信息
     */
    MxResult<String> getDeviceInfo();

    /**
     * 获取设备枚举信息
     */
    MxResult<String[]> getDeviceFactoryInfo();

    /**
     * 获取设备内部版本号
     */
    MxResult<String> getDeviceInternalVersion();

    /**
     * 获取SA Number
     */
    MxResult<String> getDeviceSerialNumber();

    /**
     * 设置SA Number
     *
     * @param debug 调试用，指定sa_number
     */
    MxResult<Boolean> setDeviceSerialNumber(String debug);


    /**
     * 获取模版的最大持有量
     */
    MxResult<String> getStoreMaxNumber();

    /**
     * 同getStoreMaxNumber()
     * int[]{indexes}
     */
    MxResult<int[]> getStoreMaxNumber(Integer flag);

    /**
     * 指灯设置
     */
    MxResult<Boolean> lamp(int lampNo, int lampCommand);

    /**
     * Takes no CaptureConfig, unlike the config overloads of getVideoImage and getImage below.
     */
    MxResult<MxImage> getFinalImage();
    /**
     * 预览界面的单次采集
     */
    MxResult<MxImage> getVideoImage();

    /**
     * 识别界面的单次采集
     */
    MxResult<MxImage> getVideoImage(CaptureConfig config);

    /**
     * 预览界面的正常采集
     */
    MxResult<MxImage> getImage();

    /**
     * 识别界面的正常采集
     */
    MxResult<MxImage> getImage(CaptureConfig config);

    /**
     * 注册
     *
     * @param fingerIndex     注册第几根手指模板
     * @param captureCount    采集次数
     * @param disableOverride
     * @return 注册返回值
     */
    MxResult<Boolean> enroll(int fingerIndex, int captureCount, boolean disableOverride);

    /**
     * 注册
     *
     * @param fingerIndex     注册第几根手指模板
     * @param captureCount    采集次数
     * @param disableOverride
     * @param config          识别配置
     * @return 注册返回值
     */
    MxResult<Boolean> enroll(int fingerIndex, int captureCount, boolean disableOverride, CaptureConfig config);

    /**
     * 1:1认证
     *
     * @param fingerIndex 认证手指
     * @param secureLevel 安全等级
     */
    MxResult<Boolean> verify(int fingerIndex, int secureLevel);

    /**
     * 1:n认证
     *
     * @param firstIndex  第一根手指
     * @param secondIndex 第二根手指
     */
    MxResult<Integer> search(int firstIndex, int secondIndex);

    /**
     * 按压手指检测
     */
    MxResult<Boolean> detectFinger();

    /**
     * 采图
     */
    MxResult<Integer> captureImages();

    /**
     * 上传图像
     */
    MxResult<MxImage> uploadImage();

    /**
     * 获取全局特征类型
     */
    MxResult<Integer> getFeatureType();

    /**
     * 全局设置特征类型
     */
    MxResult<Boolean> setFeatureType(int type);

    /**
     * 注册手指（实时由设备采图）到设备
     */
    MxResult<Boolean> fingerEnroll(int flag, int bufferId, boolean checkDuplicates);

    /**
     * 自定义的模板或特征比对
     */
    MxResult<Boolean> match(int flagA, int bufferIdA, int flagB, int bufferIdB);

    /**
     * 调用设备指定算法比对
     */
    MxResult<Integer> fingerSearch(@IntRange(from = 0, to = 2) int mode, int sourceId, int type);

    /**
     * 删除设备中指定ID的手指
     */
    MxResult<Boolean> fingerDelete(int targetId, int type);

    /**
     * 删除设备所有手指
     */
    MxResult<Boolean> fingerErase();

    /**
     * 导出输出模版或特征到自定义变量
     */
    MxResult<byte[]> uploadFeature(int mode, int targetId, int type);

    /**
     * 导出输出模版或特征到自定义变量
     */
    MxResult<byte[]> uploadFeature(int mode, int targetId, int type, CaptureConfig config);

    /**
     * 通过自定义数据导入到设备
     *
     * @param mode      模式
     * @param type      指定类型
     * @param fingerId  指定手指ID
     * @param fpData    指纹数据
     */
    MxResult<Boolean> downloadFeature(int mode, int type, int fingerId, byte[] fpData);

    /**
     * 通过自定义数据导入到设备
     *
     * @param mode      模式
     * @param type      指定类型
     * @param fingerId  指定手指ID
     * @param fpData    指纹数据
     */
    MxResult<Boolean> downloadFeature(int mode, int type, int fingerId, byte[] fpData, CaptureConfig config);

    /**
     * @param retryTime 重试时间
     *                  返回一个自动采集得图片
     */
    MxResult<MxImage> getFinalImageAutomatically(int retryTime);

    /**
     * @param fileID     文件ID
     * @param fileSize   文件大小
     * @param fileBuffer 文件内容
     *                   向设备写文件
     */
    MxResult<Boolean> writeFileToDevice(int fileID, int fileSize, byte[] fileBuffer);

    /**
     * @param fileID 文件ID
     *               删除文件
     */
    MxResult<Boolean> deleteFileFromDevice(int fileID);

    /**
     * @param fileID 文件ID
     *               读取一个文件
     */
    MxResult<byte[]> readFileFromDevice(int fileID);

    MxResult<byte[]> readFTM();

    /**
     * 设备对数据计算摘要
     */
    MxResult<byte[]> digest(int algorithmType, int dataLength, byte[] data);

    /**
     * 设备生成RSA密钥
     */
    MxResult<Boolean> genRSAKeyAir(int index);

    /**
     * 设备生成RSA密钥对
     */
    MxResult<Boolean> genRSAKeyPair(int index);

    /**
     * @param index RSA的密钥标识
     * @return 指定密钥对
     * 导出密钥对
     */
    MxResult<byte[]> outRSAKeyAir(int index);

    /**
     * @param index RSA的密钥标识
     * 导出密钥对
     */
    MxResult<byte[]> outRSAKeyPair(int index);

    /**
     * @param index RSA的密钥标识
     * @return 公钥
     * 导出公钥
     */
    MxResult<byte[]> outRSAPublicKey(int index);

    /**
     * 数据签名
     */
    MxResult<byte[]> signData(int keyNumber, int dataLength, byte[] data);

    /**
     * Failures come back inside the result, in the same way as the other MxResult calls.
     */
    MxResult<byte[]> mxGetDeviceInfo(MXDeviceInfo deviceInfo, MXDigitalid digital);

    /**
     * captureRequest 、captureDetail 、MXDigitalid 注意：若目前场景就一个参数，请传递 null 。
     */
    MxResult<byte[]> mxCaptureCompressEncryptAndSign(Context context, CaptureRequest captureRequest, CaptureDetail captureDetail, MXDigitalid digital);

    /**
     * Returns a bare int status instead of an MxResult, so callers must check the code themselves.
     */
    int tmfGenerateDigestForJni(byte bAlgType, byte[] bDataBuf,
                                int iDataLen, byte[] bDigestContent, int[] iDigestLen);

    /**
     * 进入升级
     */
    MxResult<Boolean> enterUpgrade(int upgradeType, byte[] firmwareDataHead);

    /**
     * 输入文件路径，得到升级文件信息
     */
    int upgradeOpen(String path);

    /**
     * 升级，通过回调返回进度
     */
    MxResult<Boolean> upgrade(byte[] data, DownloadProgressCallback callback);
}
