package com.lanmelix.driver.usb.vc.protocol;

import androidx.annotation.IntRange;

import com.lanmelix.bean.CaptureDetail;
import com.lanmelix.bean.CaptureRequest;
import com.lanmelix.bean.MXDigitalid;
import com.lanmelix.common.MxImage;
import com.lanmelix.common.MxResult;

/**
 * <p>Description:定义VC协议指令</p>
 */
public interface MxVcProtocol {

    /**
     * 密钥交换
     */
    MxResult<Boolean> setAESKey(byte[] aesKey);

    /**
     * 设置密钥启用还是禁用
     * @param enable 启用或者禁用
     */
    void setAESStatus(boolean enable);

    /**
     * 获取设备信息
     */
    MxResult<String> getDeviceInfo();


    /**
     * 获取设备厂商信息
     */
    MxResult<String[]> getDeviceFactoryInfo();

    /**
     * 写设备厂商信息
     */
    MxResult<Boolean> setDeviceFactoryInfo(String deviceName, String modelNo);

    /**
     * 获取设备内部版本号
     */
    MxResult<String> getDeviceInternalVersion();

    /**
     * 获取指静脉图像长宽
     */
    MxResult<int[]> getImageWidthHeight();

    /**
     * 获取序列号
     */
    MxResult<String> getDeviceSerialNumber();


    /**
     * 写序列号
     */
    MxResult<Boolean> setDeviceSerialNumber(String serialNumber);

    /**
     * 设置波特率
     * <p>1200,2400,4800,9600,19200,38400,57600,115200,230400,460800,921600,1382400,2764800,5529600
     */
    MxResult<Boolean> setDeviceBaudRate(int baudRate);

    /**
     * 获取模板已经录入个数
     */
    MxResult<String> getStoreMaxNumber();

    /**
     *  存指静脉个数
     * @param type  0:自动 1：1：N  2：1：1
     */
    MxResult<int[]> getStoreMaxNumber(Integer type);

    /**
     * 打开或者关闭指定灯
     */
    MxResult<Boolean> lamp(int phalanges, int status);

    /**
     *  获取最终算法图像
     */
    MxResult<MxImage> getFinalImage();

    /**
     *  检测是否存在手指
     */
    MxResult<Boolean> detectFinger();


    /**
     * 将当前图像转入buffer
     */
    MxResult<Integer> captureImages();


    /**
     * VC-上传图像到H2H
     */
    MxResult<MxImage> uploadImage();


    /**
     * VC-获取指静脉特征模板格式
     */
    MxResult<Integer>  getFeatureType();

    /**
     * VC-设置指静脉特征模板格式
     */
    MxResult<Boolean>  setFeatureType(int type);

    /**
     * VC-指静脉入库
     */
    MxResult<Boolean> fingerEnroll(int total,int region, boolean forceOverwrite);

    /**
     * VC-验证注册的模板
     */
    MxResult<Boolean>  match(int region ,int index,int validTime,int threshold);

    /**
     * VC-根据指定条件获取排序后模板索引
     */
    MxResult<Integer>  fingerSearch(@IntRange(from = 0, to = 2) int sortType,int total,int nAB);

    /**
     * VC-根据指定条件删除模板
     */
    MxResult<Boolean> fingerDelete(int total,int nAB);

    /**
     * 清空模板数据
     */
    MxResult<Boolean> fingerErase();

    /**
     * VC-上传FPIndex指向的特征到H2H
     */
    MxResult<byte[]> uploadFeature(int size,int region);

    /**
     * VC-模拟H2H下载模板数据，供framework验证使用H2H入库使用
     */
    MxResult<Boolean> downloadFeature(int region,int size , byte[] feature);

    /**
     * 自动连续采集
     */

    MxResult<MxImage> getFinalImageAutomatically(int timeout);

    /**
     * 算法握手
     */
    MxResult<byte[]> algHandshake(byte[] pszVCRandom, int nVCRandomLen, int nDevSSN);

    /**
     *导入证书
     */
    MxResult<Boolean> importCertificate(int certificateType, int keyIndex, byte[] certificateData);

    /**
     *导出证书
     */
    MxResult<byte[]> exportCertificate(int keyIndex);

    /**
     *摘要
     */
    MxResult<byte[]> digest(int certificateType, int dataLen, byte[] data);

    /**
     * 产生RSA密钥，并保存到MX
     */
    MxResult<Boolean> genRSAKeyAir(int keyIndex);

    /**
     * 导出RSA随机密钥,并使用公钥加密
     */
    MxResult<byte[]> outRSAKeyAir(int keyIndex);

    /**
     * 导出RSA公钥
     */
    MxResult<byte[]> outRSAPublicKey(int keyIndex);

    /**
     * 对数据进行签名
     */
     MxResult<byte[]> signData(int keyIndex, int dataLen, byte[] data);


    /**
     * 将装订的模板,WSQ图片 ,公私钥数据都压入到加密压缩数据并输出
      * @param pszMosipCertSignSet 证书和签名数据拼接成。（证书+证书+签名）
     * @param nFpPosition  最终下发跟的数据类型。 0 FMR 1 ISO
     * @param enKey AES密钥，由接口生成然后手动传入,也可以是常量
     * @param nEnKeyLen 传入的AES密钥长度。目前采用AES-128-GCM,长度为：16
      * @return 结构体加密+钥签名信息；byte[] ：加密后的数据
      * 说明：装订的模板都按照目前提交的方式写入内部。
      */
    MxResult<byte[]> captureCompressEncryptAndSign(CaptureRequest captureRequest, CaptureDetail captureDetail,
                                                   MXDigitalid mxDigitalid, byte[] pszMosipCertSignSet, int nFpPosition, byte[] enKey, int nEnKeyLen);

    /**
     * 获取DevUUID
     */

    MxResult<String> getDevUUID();

    /**
     * 设备信息
     */
    MxResult<String[]> getManufacturerInfo();


    /**
     * 做base64加密
     * @param data  需要加密的数据
     * @param len   需要加密数据的长度
      */
    MxResult<byte[]> base64Encode(byte[] data, int len);


    /**
     *  aes 加密
     *  @param byAESKey 需要加密的密钥
     *  @param nAESKeyLen 需要加密的密钥长度
     *  @param byIV 需要加密向量
     *  @param nIVLen 需要加密向量长度
     *  @param byAAD 附加认证数据
     *  @param nAADLen 附加认证数据长度
     *  @param byText 需要加密的文本
     *  @param nTextLen 需要加密的文本长度
     */
    MxResult<byte[]> aesGcmNoPaddingEncryption(byte[] byAESKey,int nAESKeyLen,
                                               byte[] byIV,int nIVLen,
                                               byte[] byAAD,int nAADLen,
                                               byte[] byText,int nTextLen
                                               );

    /**
     *  aes 解密
     *  @param byAESKey 需要解密的密钥
     *  @param nAESKeyLen 需要解密的密钥长度
     *  @param byIV 需要解密向量
     *  @param nIVLen 需要解密向量长度
     *  @param byAAD 附加认证数据
     *  @param nAADLen 附加认证数据长度
     *  @param byText 需要解密的文本
     *  @param nTextLen 需要解密的文本长度
     */
    MxResult<byte[]> aesGcmNoPaddingDecryption(byte[] byAESKey, int nAESKeyLen,
                                               byte[] byIV,int nIVLen,
                                               byte[] byAAD,int nAADLen,
                                               byte[] byText,int nTextLen
    );
    /**
     * 获取随机数据
     *  @param nLength 随机数据长度
     */
    MxResult<byte[]> getRandomData(int nLength );

    /**
     * L0L1模式
     * <p>
     * 0表示当前L0模式，1表示当前L1模式， 0xff表示未知模式
     */
    MxResult<Integer> getL0L1Mode();

    /**
     * 设置L1模式
     */
    MxResult<Boolean> setL0L1Mode(int bl);

    /**
     * 取消采集
     */
    MxResult<Boolean> cancelCapture();

    /**
     * 取消AL图像刷新，退出提取流程
     */
    MxResult<Boolean> cancelCaptureInner();

    /**
     * 说明：A+L混合协商流程，可以处理A，也可以处理L提取流程中的签名加密
     *
     * @param pszAlg 来自FS传入的算法信息判定；
     * @param nAlgL  算法长度
     * @return 返回新的variable收集信息（例：当前模组支持，算法信息x,FW版本号y,签名信息对象质检信息）
     */
    MxResult<byte[]> captureExtractSignEncrypt(byte[] pszAlg, int nAlgL);

    /**
     * @param nGroupNO      第几分组
     * @param nDataLen      写入数据的长度
     * @param pszLocationId 写入的数据
     * @return true\false
     */
    MxResult<Boolean> writeLocationData(int nGroupNO, int nDataLen, byte[] pszLocationId);

    /**
     * @return 第几组数据
     */
    MxResult<byte[]> readLocationData(int nGroupNO);

    /**
     *
     * @param nSize 总大小
     * @param nInfo 版本信息
     */
    MxResult<Boolean> enterUpgrade(int nSize, byte[] nInfo);

    /**
     *
     * @param pkghead 包头
     * @param nDataLen 长度
     * @return true false
     */
    MxResult<Boolean> upgrade(int pkghead, byte[] nDataLen);

}
