package com.lanmelix.driver.spi.api;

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
import com.lanmelix.driver.spi.connector.MxSpiDriver;
import com.lanmelix.driver.spi.protocol.MxSpiProtocol;
import com.lanmelix.driver.spi.protocol.MxSpiProtocolImpl;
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
import org.zz.jni.LFDResidualApi;

/**
 * SM8YM fingerprint device Spi driver api.
 */
public class SM8YMSpiApi implements FingerApi, MxAlgHandshakeClient {

    private static final String TAG = SM8YMSpiApi.class.getName();
    private static final int CIPER_CAPCITY = 5 * 1024;
    public static final int MAX_DATA_LEN = 2048;

    /**
     * {@link MxSpiDriver}
     */
    private final MxSpiDriver mFingerDriver;
    /**
     * {@link MxSpiProtocol}
     */
    private final MxSpiProtocol mFingerProtocol;
    /**
     * {@link ImageProcess}
     */
    private final ImageProcess mMXImageProcess;

    private int mFeatureType = 0;

    private static final CaptureConfig DEFAULT_CONFIG = CaptureConfig.newInstance();

    public SM8YMSpiApi(final MxSpiDriver fingerDriver,
                       final MxSpiProtocol fingerProtocol) {
        this.mFingerDriver = fingerDriver;
        this.mFingerProtocol = fingerProtocol;
        this.mMXImageProcess = new ImageProcess();
    }

    @Override
    public int create(final Context context) {
        return 0;
    }

    @Override
    public int destroy() {
        return 0;
    }

    @Override
    public int openDevice() {
        final MxResult<Integer> ft = this.mFingerProtocol.getFeatureType();
        if (ft.isSuccess()) {
            mFeatureType = ft.getData();
            final MxResult<int[]> rsl = this.mFingerProtocol.getImageWidthHeight();
            if (rsl.isSuccess()) {
                ((MxSpiProtocolImpl)mFingerProtocol).setImageWidth(rsl.getData()[0]);
                ((MxSpiProtocolImpl)mFingerProtocol).setImageHeight(rsl.getData()[1]);
                MxResult<Boolean> gen = this.genRSAKeyAir(3);
                if (!gen.isSuccess()) {
                    return gen.getCode();
                }
                return 0;
            }
            return rsl.getCode();
        }
        return ft.getCode();
    }

    @Override
    public int closeDevice() {
        return this.mFingerDriver.close(0);
    }

    @Override
    public MxResult<Boolean> setDeviceBaudRate(int baudRate) {
        return mFingerProtocol.setDeviceBaudRate(baudRate);
    }

    @Override
    public MxResult<?> algHandshakeFree() {
        final int result = AlgHandshake.AlgHandshakeFree();
        if (result == AlgHandshake.Error_AlgHandshakeSuccess.Code) {
            return MxResult.CreateSuccess();
        }
        return MxResult.CreateFail(result, "");
    }

    @Override
    public MxResult<?> authLFDResidualAlg(final Context context) {
        final int result = LFDResidualApi.authAlg(context);
        if (result == 0) {
            return MxResult.CreateSuccess();
        }
        return MxResult.CreateFail(result, "Algorithm error, please find the algorithm error table");
    }

    @Override
    public MxResult<?> freeLFDResidualAlg() {
        final int result = LFDResidualApi.free();
        if (result == 0) {
            return MxResult.CreateSuccess();
        }
        return MxResult.CreateFail(result, "Algorithm error, please find the algorithm error table");
    }

    @Override
    public MxResult<?> algHandshakeInit() {
        final int result = AlgHandshake.AlgHandshakeInit(this);
        if (result == AlgHandshake.Error_AlgHandshakeSuccess.Code) {
            return MxResult.CreateSuccess();
        }
        return MxResult.CreateFail(result, "");
    }

    public int AlgHandshake(byte[] iData, int iDataLen, byte[] oData, int oDataLen) {
        final MxResult<byte[]> response = this.mFingerProtocol.algHandshake(iData, iDataLen, oDataLen);
        Log.d(TAG, "AlgHandshake: response:" + response);
        if (response.isSuccess()) {
            System.arraycopy(response.getData(), 0, oData, 0, response.getData().length);
            return response.getData().length;
        }
        return response.getCode();
    }

    public int AlgHandshakeForTMF20(byte[] oData) {
        return 0;
    }

    public int AlgHandshakeForSM861(byte[] iData, byte[] oData) {
        return 0;
    }

    public int AlgHandshakeForSM861Ex(byte[] iData, byte[] oData) {
        return 0;
    }

    public int AlgHandshakeForSM861V3(byte[] iData, byte[] oData) {
        return 0;
    }

    @Override
    public String getSDKVersion() {
        return "2.1.5";
    }

    /**
     * Returns the LFD algorithm version.
     *
     * @return String, {@code null} when the algorithm cannot be initialized
     */
    @Override
    public String getLFDAlgVersion() {
        if (!LFDResidualApi.isInited()) {
            final int rc = LFDResidualApi.init();
            if (rc != 0) {
                return null;
            }
        }
        return LFDResidualApi.getLFDAlgVersion();
    }

    /**
     * Returns the RFD algorithm version.
     *
     * @return String, {@code null} when the algorithm cannot be initialized
     */
    @Override
    public String getRFDAlgVersion() {
        if (!LFDResidualApi.isInited()) {
            final int rc = LFDResidualApi.init();
            if (rc != 0) {
                return null;
            }
        }
        return LFDResidualApi.getRFDAlgVersion();
    }

    @Override
    public MxResult<String> getDeviceInfo() {
        return this.mFingerProtocol.getDeviceInfo();
    }

    @Override
    public MxResult<String[]> getDeviceFactoryInfo() {
        return this.mFingerProtocol.getDeviceFactoryInfo();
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
    public MxResult<Boolean> setDeviceSerialNumber(final String deviceSerialNumber) {
        return this.mFingerProtocol.setDeviceSerialNumber(deviceSerialNumber);
    }

    @Override
    public MxResult<String> getStoreMaxNumber() {
        return this.mFingerProtocol.getStoreMaxNumber();
    }

    @Override
    public MxResult<int[]> getStoreMaxNumber(final Integer storeMode) {
        return this.mFingerProtocol.getStoreMaxNumber(storeMode);
    }

    @Override
    public MxResult<Boolean> lamp(final int ledLampNumber, final int ledLampCtl) {
        return null;
    }

    @Override
    public MxResult<MxImage> getFinalImage() {
        return this.mFingerProtocol.getFinalImage();
    }

    @Override
    public MxResult<MxImage> getVideoImage() {
        final MxResult<MxImage> image = this.mFingerProtocol.getFinalImage();
        if (image.isSuccess()) {
            int area = ISOANSI.zzCalcFingerArea(image.getData().data, image.getData().width, image.getData().height);
            if (area < 0) {
                return MxResult.CreateFail(area, "Algorithm error, please find the algorithm error table");
            }
            image.getData().tag = area;
        }
        return image;
    }

    @Override
    public MxResult<MxImage> getVideoImage(final CaptureConfig config) {
        final StringBuilder sb = new StringBuilder();
        final long timeStart = System.currentTimeMillis();
        final MxResult<MxImage> image = this.mFingerProtocol.getFinalImage();
        if (!image.isSuccess()) {
            return image;
        }
        final long timeGetImage = System.currentTimeMillis();
        sb.append("Image Time : ").append(timeGetImage - timeStart).append("ms");
        int areaOrigin = ISOANSI.zzCalcFingerArea(image.getData().data, image.getData().width, image.getData().height);
        if (areaOrigin < 0) {
            return MxResult.CreateFail(areaOrigin, "Algorithm error, please find the algorithm error table");
        }
        if (areaOrigin < config.getAreaScore()) {
            return MxResult.Create(MxErrorCode.AREA_EXCEPTION.getCode(), MxErrorCode.AREA_EXCEPTION.getMessage(), image.getSw1(), image.getData());
        }
        image.getData().tag = areaOrigin;
        final long timeCalcFingerArea = System.currentTimeMillis();
        sb.append("\nArea Time : ").append(timeCalcFingerArea - timeGetImage).append("ms");

        final MxImage areaOKImage = image.getData();
        long timeNFIQ = timeCalcFingerArea;
        if (config.getNfiqLevel() > 0 && config.getNfiqLevel() <= 5) {
            LogUtils.d(TAG, "Nfiq : width: %d , height: %d , NfiqLeve: %d", areaOKImage.width, areaOKImage.height, config.getNfiqLevel());
            final int nfiq = ISOANSI.zzGetQualityNFIQScore(areaOKImage.data, areaOKImage.width, areaOKImage.height);
            if (nfiq < 0) {
                return MxResult.CreateFail(nfiq, "Algorithm error, please find the algorithm error table");
            }
            LogUtils.d(TAG, "nfiq : %d nfiqNeed : %d", nfiq, config.getNfiqLevel());
            if (nfiq > config.getNfiqLevel()) {
                return MxResult.Create(MxErrorCode.NFIQ_EXCEPTION.getCode(), MxErrorCode.NFIQ_EXCEPTION.getMessage(), image.getSw1(), image.getData());
            }
            timeNFIQ = System.currentTimeMillis();
            sb.insert(0, "\n");
            sb.insert(0, nfiq);
            sb.insert(0, "NFIQ : ");
            sb.append("\nNFIQ Time : ").append(timeNFIQ - timeCalcFingerArea).append("ms");
        }
        return MxResult.CreateSuccess(image, sb.toString());
    }

    @Override
    public MxResult<MxImage> getImage() {
        return getImage(DEFAULT_CONFIG);
    }

    @Override
    public MxResult<MxImage> getImage(final CaptureConfig config) {
        if (config.getAESStatus() == CaptureConfig.AES_DEVICE) {
            final MxResult<Boolean> setKeyResult = mFingerProtocol.setAESKey(config.getAESConfig().getKey().getBytes());
            if (!setKeyResult.isSuccess()) {
                return MxResult.CreateFail(setKeyResult);
            }
        }
        this.mFingerProtocol.setAESStatus(config.getAESStatus() == CaptureConfig.AES_DEVICE);

        final long timeOut;
        if (config.getTimeout() == CaptureConfig.TIMEOUT_FOREVER) {
            timeOut = Long.MAX_VALUE;
        } else if (config.getTimeout() == CaptureConfig.TIMEOUT_TRY_ONCE) {
            timeOut = 0L;
        } else {
            timeOut = System.currentTimeMillis() + config.getTimeout();
        }

        long time = System.currentTimeMillis();
        try {
            do {
                final MxResult<MxImage> image = this.mFingerProtocol.getFinalImage();
                this.mFingerProtocol.setAESStatus(false);
                if (!image.isSuccess()) {
                    return MxResult.CreateFail(image);
                }
                assert image.getData() != null;
                if (config.getPreviewCallBack() != null) {
                    final MxImage previewImage = image.getData();
                    LogUtils.v(TAG, "Preview Image");
                    config.getPreviewCallBack().onFrame(this, config, previewImage);
                }
                int areaOrigin = ISOANSI.zzCalcFingerArea(image.getData().data, image.getData().width, image.getData().height);
                if (areaOrigin < 0) {
                    return MxResult.CreateFail(areaOrigin, "Algorithm error, please find the algorithm error table");
                }
                LogUtils.v(TAG, "imageArea: %d", areaOrigin);
                if (areaOrigin < 10) {
                    time = System.currentTimeMillis();
                }
                if (areaOrigin >= config.getAreaScore()) {
                    MxImage areaOKImage = image.getData();
                    if (config.getNfiqLevel() > 0 && config.getNfiqLevel() <= 5) {
                        LogUtils.d(TAG, "Nfiq : width: %d , height: %d , NfiqLeve: %d", areaOKImage.width, areaOKImage.height, config.getNfiqLevel());
                        int nfiq = ISOANSI.zzGetQualityNFIQScore(areaOKImage.data, areaOKImage.width, areaOKImage.height);
                        if (nfiq < 0) {
                            return MxResult.CreateFail(nfiq, "Algorithm error, please find the algorithm error table");
                        }
                        LogUtils.d(TAG, "nfiq : %d nfiqNeed : %d", nfiq, config.getNfiqLevel());
                        if (nfiq > config.getNfiqLevel()) {
                            return MxResult.CreateFail(MxErrorCode.NFIQ_EXCEPTION);
                        }
                    }
                    areaOKImage.tag = areaOrigin;
                    areaOKImage.time = System.currentTimeMillis() - time;
                    return MxResult.CreateSuccess(areaOKImage);
                }
            } while (System.currentTimeMillis() <= timeOut);
            return MxResult.CreateFail(MxErrorCode.ACQUISITION_TIMEOUT);
        } finally {
            this.mFingerProtocol.setAESStatus(false);
        }
    }

    @Override
    public MxResult<Boolean> enroll(int page, final int number, final boolean overlay) {
        return enroll(page, number, overlay, DEFAULT_CONFIG);
    }

    @Override
    public MxResult<Boolean> enroll(int page, final int number, final boolean overlay, final CaptureConfig config) {
        if (config.getAESStatus() == CaptureConfig.AES_DEVICE) {
            final MxResult<Boolean> setKeyResult = mFingerProtocol.setAESKey(config.getAESConfig().getKey().getBytes());
            if (!setKeyResult.isSuccess()) {
                return MxResult.CreateFail(setKeyResult);
            }
        }
        this.mFingerProtocol.setAESStatus(config.getAESStatus() == CaptureConfig.AES_DEVICE);
        final MxResult<Boolean> result = this.mFingerProtocol.fingerEnroll(page, number, overlay);
        this.mFingerProtocol.setAESStatus(false);
        return result;
    }

    @Override
    public MxResult<Boolean> verify(final int page, final int number) {
        MxResult<Boolean> feature = this.mFingerProtocol.fingerEnroll(0, 1, false);
        if (feature.isSuccess()) {
            return this.mFingerProtocol.match(page, number, 0, 1);
        }
        return feature;
    }

    @Override
    public MxResult<Integer> search(final int page, final int number) {
        final MxResult<Boolean> feature = this.mFingerProtocol.fingerEnroll(0, 1, false);
        if (feature.isSuccess()) {
            return this.mFingerProtocol.fingerSearch(1, page, number);
        }
        return MxResult.CreateFail(feature.getSw1(), feature.getCode(), feature.getMsg());
    }

    @Override
    public MxResult<Boolean> detectFinger() {
        return this.mFingerProtocol.detectFinger();
    }

    @Override
    public MxResult<Integer> captureImages() {
        return this.mFingerProtocol.captureImages();
    }

    @Override
    public MxResult<MxImage> uploadImage() {
        return this.mFingerProtocol.uploadImage();
    }

    @Override
    public MxResult<Integer> getFeatureType() {
        final MxResult<Integer> ft = this.mFingerProtocol.getFeatureType();
        if (ft.isSuccess()) {
            mFeatureType = ft.getData();
        }
        return ft;
    }

    @Override
    public MxResult<Boolean> setFeatureType(final int featureType) {
        final MxResult<Boolean> ft = this.mFingerProtocol.setFeatureType(featureType);
        if (ft.isSuccess()) {
            mFeatureType = featureType;
        }
        return ft;
    }

    @Override
    public MxResult<Boolean> fingerEnroll(final int page, final int number, final boolean overlay) {
        return this.mFingerProtocol.fingerEnroll(page, number, overlay);
    }

    @Override
    public MxResult<Boolean> match(final int page1, final int number1, final int page2, final int number2) {
        return this.mFingerProtocol.match(page1, number1, page2, number2);
    }

    @Override
    public MxResult<Integer> fingerSearch(final int page, final int start, final int number) {
        return this.mFingerProtocol.fingerSearch(page, start, number);
    }

    @Override
    public MxResult<Boolean> fingerDelete(final int start, final int number) {
        return this.mFingerProtocol.fingerDelete(start, number);
    }

    @Override
    public MxResult<Boolean> fingerErase() {
        return this.mFingerProtocol.fingerErase();
    }

    @Override
    public MxResult<byte[]> uploadFeature(final int page, final int number, final int featureType) {
        return uploadFeature(page, number, featureType, DEFAULT_CONFIG);
    }

    @Override
    public MxResult<byte[]> uploadFeature(final int page, final int number, final int featureType, final CaptureConfig config) {
        if (this.mFeatureType != featureType) {
            return MxResult.Create(MxErrorCode.MOD_TEMPLATE_FORMAT_ERROR);
        }
        if (config.getAESStatus() == CaptureConfig.AES_DEVICE) {
            final MxResult<Boolean> setKeyResult = mFingerProtocol.setAESKey(config.getAESConfig().getKey().getBytes());
            if (!setKeyResult.isSuccess()) {
                return MxResult.CreateFail(setKeyResult);
            }
        }
        this.mFingerProtocol.setAESStatus(config.getAESStatus() == CaptureConfig.AES_DEVICE);
        final MxResult<byte[]> result = this.mFingerProtocol.uploadFeature(page, number);
        this.mFingerProtocol.setAESStatus(false);
        return result;
    }

    @Override
    public MxResult<Boolean> downloadFeature(final int page, final int start, final int featureType, final byte[] feature) {
        return downloadFeature(page, start, featureType, feature, DEFAULT_CONFIG);
    }

    @Override
    public MxResult<Boolean> downloadFeature(final int page, final int start, final int featureType, final byte[] feature, final CaptureConfig config) {
        if (this.mFeatureType != featureType) {
            return MxResult.Create(MxErrorCode.MOD_TEMPLATE_FORMAT_ERROR);
        }
        if (config.getAESStatus() == CaptureConfig.AES_DEVICE) {
            final MxResult<Boolean> setKeyResult = mFingerProtocol.setAESKey(config.getAESConfig().getKey().getBytes());
            if (!setKeyResult.isSuccess()) {
                return MxResult.CreateFail(setKeyResult);
            }
        }
        this.mFingerProtocol.setAESStatus(config.getAESStatus() == CaptureConfig.AES_DEVICE);
        final MxResult<Boolean> result = this.mFingerProtocol.downloadFeature(page, start, feature);
        this.mFingerProtocol.setAESStatus(false);
        return result;
    }

    @Override
    public MxResult<MxImage> getFinalImageAutomatically(int timeout) {
        return this.mFingerProtocol.getFinalImageAutomatically(timeout);
    }

    @Override
    public MxResult<Boolean> writeFileToDevice(int fileIndex, int idCertSize, byte[] byIDCert) {
        if (fileIndex < 0 || fileIndex > 8) {
            return MxResult.CreateFail(MxErrorCode.PARAMETER_ERROR);
        }
        return this.mFingerProtocol.importCertificate(fileIndex, idCertSize, byIDCert);
    }

    @Override
    public MxResult<Boolean> deleteFileFromDevice(int fileIndex) {
        if (fileIndex < 0 || fileIndex > 8) {
            return MxResult.CreateFail(MxErrorCode.PARAMETER_ERROR);
        }
        return this.mFingerProtocol.importCertificate(fileIndex, 0, null);
    }

    @Override
    public MxResult<byte[]> readFileFromDevice(int fileIndex) {
        return this.mFingerProtocol.exportCertificate(fileIndex);
    }

    @Override
    public MxResult<byte[]> readFTM() {
        return this.readFileFromDevice(9);
    }

    @Override
    public MxResult<byte[]> digest(int bAlgType, int iDataLen, byte[] bData) {
        return this.mFingerProtocol.digest(bAlgType, iDataLen, bData);
    }

    @Override
    public MxResult<Boolean> genRSAKeyAir(int keyNumber) {
        return this.mFingerProtocol.genRSAKeyAir(keyNumber);
    }

    @Override
    public MxResult<Boolean> genRSAKeyPair(int keyNumber) {
        return this.genRSAKeyAir(keyNumber);
    }

    @Override
    public MxResult<byte[]> outRSAKeyAir(int keyNumber) {
        return this.mFingerProtocol.outRSAKeyAir(keyNumber);
    }

    @Override
    public MxResult<byte[]> outRSAKeyPair(int keyNumber) {
        return this.outRSAKeyAir(keyNumber);
    }

    @Override
    public MxResult<byte[]> outRSAPublicKey(int keyNumber) {
        return null;
    }

    @Override
    public MxResult<byte[]> signData(int keyNumber, int iDataLength, byte[] byData) {
        return this.mFingerProtocol.signData(keyNumber, iDataLength, byData);
    }

    @Override
    public MxResult<byte[]> mxGetDeviceInfo(MXDeviceInfo mxDeviceInfoParams, MXDigitalid mxDigitalidParams) {
        MxResult<String> devUUIDRe = this.mFingerProtocol.getDevUUID();
        if (!devUUIDRe.isSuccess()) {
            return MxResult.CreateFail(devUUIDRe);
        }
        MxResult<String> sNRe = this.mFingerProtocol.getDeviceSerialNumber();
        if (!sNRe.isSuccess()) {
            return MxResult.CreateFail(sNRe);
        }

        //Get the signed digital id
        byte[] szDigitalID = new byte[CIPER_CAPCITY];
        int lRV = this.mxGetDigitalID(mxDigitalidParams, szDigitalID);
        if (lRV != 0) {
            return MxResult.CreateFail(lRV, "get digital id fail");
        }

        //get Device Info
        String strDeviceInfoData = String.format("{\"specVersion\": [\"%s\"],"
                        + "\"digitalId\": \"%s\","
                        + "\"serialNo\": \"%s\","
                        + "\"deviceCode\": \"%s\","
                        + "\"deviceId\": \"%s\","
                        + "\"env\": \"%s\","
                        + "\"purpose\": \"%s\","
                        + "\"serviceVersion\": \"%s\","
                        + "\"deviceStatus\": \"%s\","
                        + "\"firmware\": \"%s\","
                        + "\"certification\": \"%s\","
                        + "\"deviceSubId\": [\"%s\"],"
                        + "\"callbackId\": \"%s\"}",
                mxDeviceInfoParams.getSpecVersion(),
                removeSurplus(new String(szDigitalID)),
                removeSurplus(sNRe.getData()),
                removeSurplus(sNRe.getData()),
                removeSurplus(sNRe.getData()),
                mxDeviceInfoParams.getEnvironment(),
                mxDeviceInfoParams.getPurpose(),
                mxDeviceInfoParams.getMdsVersion(),
                mxDeviceInfoParams.getServiceStatus(),
                mxDeviceInfoParams.getFwVersion(),
                mxDeviceInfoParams.getCertificationLevel(),
                mxDeviceInfoParams.getDeviceSubId(),
                mxDeviceInfoParams.getRequestType());

        // base64 URL encode
        byte[] enCodedPayLoad = new byte[CIPER_CAPCITY];
        lRV = mMXImageProcess.B64UrlEncode(strDeviceInfoData.getBytes(StandardCharsets.UTF_8), strDeviceInfoData.getBytes(StandardCharsets.UTF_8).length, enCodedPayLoad, CIPER_CAPCITY);
        if (lRV <= 0) {
            return MxResult.CreateFail(lRV, "base 64 url encode fail");
        }

        // sign header.payload
        String strInSignString = String.format("%s.%s", mxDeviceInfoParams.getDeviceInfoHeader(), new String(enCodedPayLoad));
        byte[] signData = new byte[CIPER_CAPCITY];
        int[] OutputSigneddatalen = new int[1];
        lRV = tmfDigitalSignatureRSA2048withSHA256WithOpenSSL((byte) 1, removeSurplus(strInSignString).getBytes(StandardCharsets.UTF_8), removeSurplus(strInSignString).getBytes(StandardCharsets.UTF_8).length, signData, OutputSigneddatalen);
        if (lRV != 0) {
            return MxResult.CreateFail(lRV, "digital signature RSA2048 with SHA256 With OpenSSL fail");
        }

        // base64 URL encode sign
        byte[] enCodedSignature = new byte[CIPER_CAPCITY];
        lRV = mMXImageProcess.B64UrlEncode(signData, OutputSigneddatalen[0], enCodedSignature, CIPER_CAPCITY);
        if (lRV <= 0) {
            return MxResult.CreateFail(lRV, "base 64 url encode fail");
        }
        String strEnCodedSignature = new String(enCodedSignature).replace("+", "-").replace("/", "_");

        // join header, payload and signature
        String finalDeviceInfoData = String.format("%s.%s.%s", removeSurplus(mxDeviceInfoParams.getDeviceInfoHeader()), removeSurplus(new String(enCodedPayLoad)), removeSurplus(strEnCodedSignature));

        return MxResult.CreateSuccess(finalDeviceInfoData.getBytes(StandardCharsets.UTF_8));
    }

    public int mxGetDigitalID(MXDigitalid mxDigitalidParams, byte[] mxDigitalid) {
        //get sn
        MxResult<String> sNResult = this.mFingerProtocol.getDeviceSerialNumber();
        if (!sNResult.isSuccess()) {
            return sNResult.getCode();
        }
        //get model and make
        MxResult<String[]> manufacturerInfoResult = this.mFingerProtocol.getManufacturerInfo();
        if (!manufacturerInfoResult.isSuccess()) {
            return manufacturerInfoResult.getCode();
        }
        LogUtils.d(TAG, "model: [%s]  make: [%s]", manufacturerInfoResult.getData()[1], manufacturerInfoResult.getData()[0]);
        //Build the digital id payload from mxDigitalidParams and the device data
        String payLoad = "{\"dateTime\": \"" + mxDigitalidParams.getTimeStamp() + "\","
                + "\"deviceSubType\": \"" + mxDigitalidParams.getDeviceSubType() + "\","
                + "\"model\": \"" + manufacturerInfoResult.getData()[1] + "\","
                + "\"type\": \"" + mxDigitalidParams.getType() + "\","
                + "\"make\": \"" + manufacturerInfoResult.getData()[0] + "\","
                + "\"serialNo\": \"" + sNResult.getData() + "\","
                + "\"deviceProvider\": \"" + mxDigitalidParams.getDeviceProvider() + "\","
                + "\"deviceProviderId\": \"" + mxDigitalidParams.getDeviceProviderID() + "\"}";
        byte[] enCodedPayLoadBe64 = new byte[CIPER_CAPCITY];

        // base64 URL encode
        int lRV = mMXImageProcess.B64UrlEncode(payLoad.getBytes(StandardCharsets.UTF_8), payLoad.getBytes(StandardCharsets.UTF_8).length, enCodedPayLoadBe64, CIPER_CAPCITY);
        if (lRV <= 0) {
            return -1;
        }

        // sign header.payload
        String inSignString = String.format("%s.%s", mxDigitalidParams.getDigitalIDHeader(), new String(enCodedPayLoadBe64));
        byte[] signData = new byte[CIPER_CAPCITY];
        int[] OutputSigneddatalen = new int[1];
        lRV = tmfDigitalSignatureRSA2048withSHA256WithOpenSSL((byte) 0, removeSurplus(inSignString).getBytes(StandardCharsets.UTF_8), removeSurplus(inSignString).getBytes(StandardCharsets.UTF_8).length, signData, OutputSigneddatalen);
        if (lRV != 0) {
            return lRV;
        }

        // base64URL encode sign
        byte[] enCodedSignature = new byte[CIPER_CAPCITY];
        lRV = mMXImageProcess.B64UrlEncode(signData, OutputSigneddatalen[0], enCodedSignature, CIPER_CAPCITY);
        if (lRV <= 0) {
            return -2;
        }
        String strEnCodedSignature = new String(enCodedSignature).replace("+", "-").replace("/", "_");

        // join header, payload and signature
        String strDigitalId = String.format("%s.%s.%s", removeSurplus(mxDigitalidParams.getDigitalIDHeader()), removeSurplus(new String(enCodedPayLoadBe64)), removeSurplus(strEnCodedSignature));

        //Copy the result into mxDigitalid.
        byte[] digitalIdBytes = strDigitalId.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(digitalIdBytes, 0, mxDigitalid, 0, digitalIdBytes.length);
        return 0;
    }

    private String removeSurplus(String obj) {
        Pattern p = Pattern.compile("([^\u0000]*)");
        Matcher m = p.matcher(obj);
        if (m.find(0)) {
            return new String(m.group(1).getBytes(StandardCharsets.UTF_8));
        }
        return obj;
    }

    public int tmfDigitalSignatureRSA2048withSHA256WithOpenSSL(
            byte bAlgType,
            byte[] inputData,
            int inputDataLen,
            byte[] OutputSignedddata,
            int[] OutputSigneddatalen) {
        //1. Digest the input data to get the message digest value, then pad the digest value in DER coding
        //sequence, then sign the padded DER encoding of the digest.
        byte[] szDigest = new byte[256];
        int[] iDigestLen = new int[1];
        int nRet = 0;

        if (inputDataLen > MAX_DATA_LEN) {
            //If input message length is greater than max digest length, then update/final digest the input data
            final MxResult<byte[]> digestResult = this.mFingerProtocol.digest(bAlgType, MAX_DATA_LEN, inputData);
            if (!digestResult.isSuccess()) {
                return digestResult.getCode();
            }
            iDigestLen[0] = Math.min(digestResult.getData().length, szDigest.length);
            for (int i = 0; i < iDigestLen[0]; i++) {
                szDigest[i] = digestResult.getData()[i];
            }
            nRet = zzDigest(szDigest, iDigestLen, inputData, inputDataLen, HashUtils.ALG_SHA256);
            if (nRet != 0) return nRet;
        } else {
            //Short input: get the digest value directly from the device.
            final MxResult<byte[]> digestResult = this.mFingerProtocol.digest(bAlgType, inputDataLen, inputData);
            if (!digestResult.isSuccess()) {
                return digestResult.getCode();
            }
            iDigestLen[0] = Math.min(digestResult.getData().length, szDigest.length);
            for (int i = 0; i < iDigestLen[0]; i++) {
                szDigest[i] = digestResult.getData()[i];
            }
        }

        //DER-encoded DigestInfo prefix for SHA-256, placed before the digest value.
        byte[] OIDSHA_256 = {0x30, 0x31, 0x30, 0x0d,
                0x06, 0x09,
                0x60, (byte) 0x86, 0x48, 0x01, 0x65, 0x03, 0x04, 0x02, 0x01,
                0x05, 0x00,
                0x04, 0x20};

        byte[] PreSignData = new byte[256];
        int iPreSignDatalen = 0;

        iPreSignDatalen = OIDSHA_256.length + iDigestLen[0];
        for (int i = 0; i < OIDSHA_256.length; i++) {
            PreSignData[i] = OIDSHA_256[i];
        }
        for (int i = 0; i < iDigestLen[0]; i++) {
            PreSignData[OIDSHA_256.length + i] = szDigest[i];
        }

        //Sign the padded digest on the device.
        final MxResult<byte[]> signResult = this.mFingerProtocol.signData(bAlgType, iPreSignDatalen, PreSignData);
        if (signResult.isSuccess()) {
            OutputSigneddatalen[0] = signResult.getData().length;
            for (int i = 0; i < OutputSigneddatalen[0]; i++) {
                OutputSignedddata[i] = signResult.getData()[i];
            }
            return 0;
        }
        return signResult.getCode();
    }

    private int zzDigest(byte[] out, int[] oLength, byte[] src, int iLength, int type) {
        return HashUtils.digest(out, oLength, src, iLength, type);
    }

    private final String Split_ErrorCode = "\"errorCode\":";
    private final String Replace_ErrorInfo = "\"errorInfo\": \"";

    @Override
    public MxResult<byte[]> mxCaptureCompressEncryptAndSign(Context context, CaptureRequest captureRequest,
                                                            CaptureDetail captureDetail,
                                                            MXDigitalid mxDigitalidParams) {
        MxResult<byte[]> result = this.captureCompressEncryptAndSign(context, captureRequest, captureDetail, mxDigitalidParams);
        try {
            if (result.isSuccess()) {
                //删除返回值中的空格
                String trim = new String(result.getData()).trim();

                //fix error :"errorCode": XX
                String[] split = trim.split(Split_ErrorCode);
                if (split.length == 3) {
                    trim = split[0] + Split_ErrorCode + split[1] + split[2];
                }

                //fix error :"errorInfo": "XXXXXXXXXXXXXXXXXXXX"
                if (trim.contains(Replace_ErrorInfo) && !trim.contains(",".concat(Replace_ErrorInfo))) {
                    trim = trim.replace(Replace_ErrorInfo, ",".concat(Replace_ErrorInfo));
                }

                JSONObject jsonObject = new JSONObject(trim);
                JSONArray biometrics = jsonObject.getJSONArray("biometrics");
                JSONObject biometricsJSONObject = biometrics.getJSONObject(0);
                JSONObject errorObject = biometricsJSONObject.getJSONObject("error");
                String errorCode = errorObject.getString("errorCode");
                String errorInfo = errorObject.getString("errorInfo");

                boolean needConstruction = false;

                //fix errorCode
                if (errorCode.contains(" ")) {
                    errorObject.remove(errorInfo);
                    errorObject.put("errorCode", errorCode.replace(" ", ""));

                    needConstruction = true;
                }

                //fix errorCode 502
                if (errorCode.contains("502")) {
                    errorObject.remove(errorInfo);
                    errorObject.put("errorInfo", "Capture Failed");

                    needConstruction = true;
                }

                if (needConstruction) {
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

    private MxResult<byte[]> captureCompressEncryptAndSign(Context context, final CaptureRequest captureRequest,
                                                           final CaptureDetail captureDetails,
                                                           final MXDigitalid digitalIDParams) {
        byte[] mosipX509Data = new byte[CIPER_CAPCITY];
        byte[] mosipX509Pub = new byte[CIPER_CAPCITY];
        int mosipX509DataLen;

        //base64 decode CertMosip;
        mosipX509DataLen = mMXImageProcess.B64Decode(captureRequest.getMosipEncryptCert().getBytes(StandardCharsets.UTF_8), captureRequest.getMosipEncryptCert().length(), mosipX509Data);
        if (mosipX509DataLen <= 0) {
            return MxResult.CreateFail(MxErrorCode.BASE64_DECODE_FAILED);
        }

        //X509 Certificate to Rsa Public Key
        int[] mosipX509PubLen = new int[1];
        int lRV = CertParseUnit.X509Certificate2RsaPublicKey(mosipX509Data, mosipX509Pub, mosipX509PubLen);
        if (lRV != 0) {
            return MxResult.CreateFail(lRV, "X509 Certificate to Rsa Public Key fail");
        }

        //digest the encoded certificate
        byte[] DigestContent = new byte[100];
        int[] DigestContentLen = new int[1];

        byte[] encoded = CertParseUnit.getEncoded(mosipX509Data, mosipX509DataLen);
        if (encoded == null) {
            return MxResult.CreateFail(MxErrorCode.X509_ENCODE_FAILED);
        }

        int generateDigestForJniResult = this.tmfGenerateDigestForJni((byte) 0, encoded, encoded.length, DigestContent, DigestContentLen);
        if (generateDigestForJniResult != 0) {
            return MxResult.CreateFail(generateDigestForJniResult, "X509 generate digest fail");
        }

        //base64 encode the digest
        byte[] DigestContentB64 = new byte[100];
        int DigestContentB64Len = 0;

        lRV = mMXImageProcess.B64Encode(DigestContent, DigestContentLen[0], DigestContentB64, DigestContentB64.length);
        if (lRV <= 0) {
            return MxResult.CreateFail(lRV, "base 64 encode fail");
        }
        DigestContentB64Len = lRV;

        return this.mFingerProtocol.captureCompressEncryptAndSign(captureRequest, captureDetails, digitalIDParams, mosipX509Pub, mosipX509PubLen[0], DigestContentB64, DigestContentB64Len);
    }

    /**
     * Calculate the digest of the message on the device.
     *
     * @param iDigestType   Digest type.
     * @param szMessage     The message to be calculated for digest
     * @param iMessageLen   Length of message to be calculated for digest.
     * @param szDigest      The result of digest  of message
     * @param iDigestLen    The length of the result digest message.
     * @return 0 on success, otherwise an error code
     */
    @Override
    public int tmfGenerateDigestForJni(
            byte iDigestType,
            byte[] szMessage,
            int iMessageLen,
            byte[] szDigest,
            int[] iDigestLen) {
        int nRet = 0;
        if (iMessageLen > MAX_DATA_LEN) {
            //If input message length is greater than max digest length, then update/final digest the input data
            final MxResult<byte[]> digestResult = this.mFingerProtocol.digest(iDigestType, MAX_DATA_LEN, szMessage);
            if (digestResult.isSuccess()) {
                iDigestLen[0] = digestResult.getData().length;
                for (int i = 0; i < iDigestLen[0]; i++) {
                    szDigest[i] = digestResult.getData()[i];
                }
                nRet = this.zzDigest(szDigest, iDigestLen, szMessage, iMessageLen, HashUtils.ALG_SHA256);
            } else {
                return digestResult.getCode();
            }
        } else {
            final MxResult<byte[]> digestResult = this.mFingerProtocol.digest(iDigestType, iMessageLen, szMessage);
            if (digestResult.isSuccess()) {
                iDigestLen[0] = digestResult.getData().length;
                for (int i = 0; i < iDigestLen[0]; i++) {
                    szDigest[i] = digestResult.getData()[i];
                }
            } else {
                return digestResult.getCode();
            }
        }
        return nRet;
    }

    @Override
    public MxResult<Boolean> enterUpgrade(int upgradeType, byte[] pHead) {
        return this.mFingerProtocol.enterUpgrade(upgradeType, Arrays.copyOf(pHead, 256));
    }

    @Override
    public int upgradeOpen(String deviceModel) {
        return 0;
    }

    @Override
    public MxResult<Boolean> upgrade(byte[] firmwareData, DownloadProgressCallback downloadProgressCallback) {
        int remainder = (firmwareData.length - 256) % 8192;
        int number;
        if (remainder == 0) {
            number = (firmwareData.length - 256) / 8192;
        } else {
            number = ((firmwareData.length - 256) / 8192) + 1;
        }
        for (int i = 0; i < number; i++) {
            int length = 8192;
            if (remainder != 0 && i == number - 1) {
                length = remainder;
            }
            byte[] data = new byte[length];
            System.arraycopy(firmwareData, (i * 8192) + 256, data, 0, length);
            final MxResult<Boolean> upgrade = this.mFingerProtocol.upgrade(i, data);
            if (!upgrade.isSuccess()) {
                return upgrade;
            }
            downloadProgressCallback.onDownloadProgress(i, number);
        }
        return MxResult.CreateSuccess();
    }
}
