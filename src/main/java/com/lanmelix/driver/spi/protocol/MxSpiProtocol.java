/*
 * Declares the command set of a fingerprint module: keys and encryption status, device, factory
 * and serial data, image capture and upload, enrollment, matching, search, deletion and storage of
 * templates, feature transfer, certificates, digests, RSA keys and signing, and firmware upgrade.
 * Every command returns an MxResult wrapping its payload type, so callers check the result before
 * using the data.
 */
package com.lanmelix.driver.spi.protocol;

import androidx.annotation.IntRange;

import com.lanmelix.bean.CaptureDetail;
import com.lanmelix.bean.CaptureRequest;
import com.lanmelix.bean.MXDigitalid;
import com.lanmelix.common.MxImage;
import com.lanmelix.common.MxResult;

/**
 * 协议通用接口
 */
public interface MxSpiProtocol {

    /**
     * Returns an MxResult holding a Boolean for the supplied key bytes, unlike setAESStatus, which
     * returns nothing.
     */
    MxResult<Boolean> setAESKey(byte[] aesKey);
    void setAESStatus(boolean isAESStatus);

    //获取设备信息
    MxResult<String> getDeviceInfo() ;

    //获取设备出厂信息
    MxResult<String[]> getDeviceFactoryInfo();

    //设置设备的出厂信息
    MxResult<Boolean> setDeviceFactoryInfo(String productModel, String ver);

    //芯片内部版本
    MxResult<String> getDeviceInternalVersion();

    //获取芯片图像宽高
    MxResult<int[]> getImageWidthHeight();

    //获取当前连接设备SN码
    MxResult<String> getDeviceSerialNumber();

    //写当前连接设备SN码
    MxResult<Boolean> setDeviceSerialNumber(String sn);

    //波特率
    MxResult<Boolean> setDeviceBaudRate(int baudRate);

    //获取芯片内部模板容量
    MxResult<String> getStoreMaxNumber();

    /**
     * Overload taking a type and returning an int array instead of the single string form.
     */
    MxResult<int[]> getStoreMaxNumber(Integer type);

    //控制灯光开启关闭
    MxResult<Boolean> lamp(int modules, int ctrlType);

    //获取最终图像
    MxResult<MxImage> getFinalImage();

    //采集手指检测
    MxResult<Boolean> detectFinger();

    //采集图像
    MxResult<Integer> captureImages();

    //上传图像
    MxResult<MxImage> uploadImage();

    //获取转换生成算法类型
    MxResult<Integer> getFeatureType();

    //设置转换生成算法类型
    MxResult<Boolean> setFeatureType(int algType);

    //注册指纹
    MxResult<Boolean> fingerEnroll(int featureID, int pageID, boolean check);

    //比对指纹
    MxResult<Boolean> match(int templateType1, int charFileID1,int templateType2, int charFileID2);

    //搜索指纹
    MxResult<Integer> fingerSearch(@IntRange(from = 0, to = 2) int featureID, int startPage, int finPage);

    //删除指纹库中的模板
    MxResult<Boolean> fingerDelete(int startPageID, int modelNum);

    //清空指纹库中的所有模板
    MxResult<Boolean> fingerErase();

    //上传特征数据
    MxResult<byte[]> uploadFeature(int featureId, int featureNum);

    //下载特征数据
    MxResult<Boolean> downloadFeature(int featureId, int featureNum, byte[] featureData) ;

    /**
     * Takes a timeout and yields an image, combining capture and retrieval in one call.
     */
    MxResult<MxImage> getFinalImageAutomatically(int timeOut);


    MxResult<byte[]> algHandshake(byte[] challengeCode, int flag, int algControl);

    /**
     * Size is passed separately from the certificate bytes.
     */
    MxResult<Boolean> importCertificate(int certificateType, int certificateSize, byte[] certificateData);

    MxResult<byte[]> exportCertificate(int certificateType);

    /**
     * Data length is passed explicitly alongside the byte array, as in signData.
     */
    MxResult<byte[]> digest(int type, int size, byte[] data);

    /**
     * Key slots are chosen by index; outRSAKeyAir and signData take the same index.
     */
    MxResult<Boolean> genRSAKeyAir(int keyIndex);

    MxResult<byte[]> outRSAKeyAir(int keyIndex);

    MxResult<byte[]> signData(int keyIndex, int size, byte[] data);

    /**
     * Takes the capture request, detail and digital id together with certificate and signature
     * bytes, each with its own size, and yields one byte array.
     */
    MxResult<byte[]> captureCompressEncryptAndSign(CaptureRequest cr, CaptureDetail cd, MXDigitalid di,byte[] certificateData, int certificateSize,byte[] certificateSign, int signSize);

    //获取芯片唯一设备码
    MxResult<String> getDevUUID();

    //获取模组厂商信息
    MxResult<String[]> getManufacturerInfo();

    //进入升级模式
    MxResult<Boolean> enterUpgrade(int progressBarLength, byte[] progressBar);

    //升级
    MxResult<Boolean> upgrade(int downloadFileLength, byte[] downloadFileData);

}
