package com.lanmelix.driver.usb;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.lanmelix.bean.CaptureConfig;
import com.lanmelix.bean.CaptureDetail;
import com.lanmelix.bean.CaptureRequest;
import com.lanmelix.bean.MXDeviceInfo;
import com.lanmelix.bean.MXDigitalid;
import com.lanmelix.bean.PidOptions;
import com.lanmelix.bean.RdsInfo;
import com.lanmelix.callback.DownloadProgressCallback;
import com.lanmelix.common.LogUtils;
import com.lanmelix.common.MxErrorCode;
import com.lanmelix.common.MxImage;
import com.lanmelix.common.MxResult;
import com.lanmelix.driver.FingerApi;
import com.lanmelix.driver.FingerApiFactory;
import com.lanmelix.driver.usb.msc.api.SM92MMscApi;
import com.lanmelix.driver.usb.msc.connector.MxUsbScsiDriver;
import com.lanmelix.driver.usb.msc.protocol.MxMscProtocol;
import com.lanmelix.driver.usb.msc.protocol.MxMscProtocolImpl;
import com.lanmelix.driver.usb.vc.api.SM8YMVcApi;
import com.lanmelix.driver.usb.vc.api.SM92MSVcApi;
import com.lanmelix.driver.usb.vc.api.SM93MVcApi;
import com.lanmelix.driver.usb.vc.connector.MxUsbVcDriver;
import com.lanmelix.driver.usb.vc.protocol.MxVcProtocol;
import com.lanmelix.driver.usb.vc.protocol.MxVcProtocolImpl;

import java.util.HashMap;

/**
 * Chooses a concrete FingerApi from the USB devices attached when openDevice runs, then forwards
 * each call to it. Most forwarders return null instead of an MxResult while no api has been
 * chosen, so callers must check for null before reading a result.
 */
public class FingerApiUsbWrapper implements FingerApi {
    private static final String TAG = FingerApiUsbWrapper.class.getName();

    /**
     * These three keys are the only values openDevice ever stores in mHardwareModel besides the
     * empty string.
     */
    public static final String SM_92M_MSC = "SM_92M_MSC";
    public static final String SM_92M_BOOT = "SM_92M_BOOT";
    public static final String SM_VC = "SM_VC";

    /**
     * Empty means the last openDevice found no supported vendor and product id pair. It is cleared
     * at the start of every openDevice and left as is by closeDevice and destroy.
     */
    private String mHardwareModel = "";
    /**
     * Written only on the SM_VC path after a successful version query. openDevice does not reset
     * it, so after a later MSC or boot open it still holds the earlier VC version.
     */
    private String mDeviceInternalVersion = "";

    /**
     * Set by create. openDevice calls getSystemService on it, so create must run before
     * openDevice.
     */
    private Context mContext;
    /**
     * Null until openDevice assigns a model-specific api, and null again after destroy.
     * closeDevice keeps it.
     */
    private FingerApi mFingerApi;

    /**
     * Only stores the context and touches no device. It always returns 0.
     */
    @Override
    public int create(Context context) {
        mContext = context;
        return 0;
    }

    /**
     * A destroy before any successful open, or a second destroy, is a no-op that returns 0.
     * Afterwards every null-checked forwarder returns null until openDevice runs again.
     */
    @Override
    public int destroy() {
        if (mFingerApi != null) {
            mFingerApi.destroy();
        }
        mFingerApi = null;
        return 0;
    }

    /**
     * Open device
     *
     * @return result code of opening the device
     */
    public int openDevice() {
        // 获取到USB管理器
        UsbManager usbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
        // 获取到当前连接的设备
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        // 清空当前选择的设备类
        mHardwareModel = "";

        // The first supported device found wins. HashMap iteration order is unspecified, so if
        // several supported readers are attached, which one gets chosen is not fixed.
        for (UsbDevice device : deviceList.values()) {
            // Each vendor and product id pair checked here is passed again to the driver
            // constructor below. Both places must change together, or the detected device and the
            // opened device will differ.
            if (FingerApiFactory.MSC_VID == device.getVendorId() && FingerApiFactory.MSC_PID == device.getProductId()) {
                mHardwareModel = SM_92M_MSC;
                break;
            }

            // Only this pair leads to the SM_VC path, where the api class depends on the version
            // string read from the device.
            if (FingerApiFactory.VC_VID == device.getVendorId() && FingerApiFactory.VC_PID == device.getProductId()) {
                mHardwareModel = SM_VC;
                break;
            }

            // The boot pair is driven through the same SM92MMscApi as SM_92M_MSC. Only the ids
            // given to the driver differ.
            if (FingerApiFactory.SM92M_BOOT_VID == device.getVendorId() && FingerApiFactory.SM92M_BOOT_PID == device.getProductId()) {
                mHardwareModel = SM_92M_BOOT;
                break;
            }
        }

        // No match means nothing is opened. mFingerApi is not touched, so it keeps whatever an
        // earlier openDevice or destroy left in it.
        if (mHardwareModel.isEmpty()) {
            LogUtils.d(TAG, "No device found");
            return MxErrorCode.NO_DEVICE.getCode();
        }


        // The branches below cover every non-empty value set by the loop. Apart from the
        // unknown-version return, each one assigns mFingerApi, so it is non-null when openDevice
        // is called at the end.
        if (mHardwareModel.equals(SM_VC)) {
            // These ids must match the SM_VC check in the loop above.
            MxUsbVcDriver fingerDriver = new MxUsbVcDriver(mContext, FingerApiFactory.VC_VID, FingerApiFactory.VC_PID);
            MxVcProtocol protocol = new MxVcProtocolImpl(fingerDriver);
            // The VC driver must be opened here, before any api class exists, because the version
            // string that decides the class can only be read over an open connection. A negative
            // result is returned unchanged as the error code.
            int ret = fingerDriver.open(0);
            if (ret < 0) {
                return ret;
            }

            LogUtils.d(TAG, "start get internal version");

            // Only FIRST_COMMUNICATION_ERROR causes one retry, so there are at most two queries.
            // Any other failure goes straight to the close below.
            MxResult<String> result = protocol.getDeviceInternalVersion();
            // Make two attempts to get the version number
            if (!result.isSuccess() && result.getCode() == MxErrorCode.FIRST_COMMUNICATION_ERROR.getCode()) {
                LogUtils.d(TAG, "FIRST COMMUNICATION ERROR try again");

                result = protocol.getDeviceInternalVersion();
            }

            // On failure the driver opened above is closed, and the code from the version query
            // becomes the result of openDevice.
            if (!result.isSuccess()) {
                fingerDriver.close(0);
                return result.getCode();
            } else {
                // The raw version string is kept as read, and the checks below use substring
                // matching on it.
                mDeviceInternalVersion = result.getData();

                // The checks run in order and the first substring hit wins. This order decides a
                // version string that contains more than one key. For example, "SM-92-L1-V3"
                // contains "92", so it reaches the 92 branch and becomes SM92MSVcApi with the L1
                // flag true.
                if (result.getData().contains("93")) {
                    LogUtils.d(TAG, "This is a 93 series device");

                    mFingerApi = new SM93MVcApi(fingerDriver, protocol);
                } else if (result.getData().contains("92")) {
                    LogUtils.d(TAG, "This is a 92 series device");

                    boolean isSM92L1Device = false;
                    // The flag is handed to SM92MSVcApi. The log records that this device does not
                    // support image capture.
                    if (result.getData().contains("SM-92-L1-V3")) {
                        isSM92L1Device = true;
                        LogUtils.d(TAG, "This is a SM-92-L1 device, so not supported capture image!");
                    }

                    mFingerApi = new SM92MSVcApi(fingerDriver, protocol, isSM92L1Device);

                } else if (result.getData().contains("811") || result.getData().contains("812") || result.getData().contains("822")) {
                    // Versions containing "811", "812" or "822" are checked only after "93" and
                    // "92", so a string that also holds one of those goes to the earlier branch.
                    LogUtils.d(TAG, "This is a 8YM series device");

                    mFingerApi = new SM8YMVcApi(fingerDriver, protocol);
                } else if (result.getData().contains("FPR-220K3-VCOM")) {
                    LogUtils.d(TAG, "This is a FPR-220K3-VCOM device");

                    mFingerApi = new SM8YMVcApi(fingerDriver, protocol);
                } else {
                    // An unrecognised version closes the driver and returns COMPATIBILITY_ERROR
                    // without assigning mFingerApi.
                    LogUtils.d(TAG, "Unknown equipment : " + result.getData());

                    fingerDriver.close(0);
                    return MxErrorCode.COMPATIBILITY_ERROR.getCode();
                }
            }
        } else if (mHardwareModel.equals(SM_92M_MSC)) {
            // No open call happens in this branch. The MSC device is opened only through
            // mFingerApi.openDevice() at the end.
            MxUsbScsiDriver fingerDriver = new MxUsbScsiDriver(mContext, FingerApiFactory.MSC_VID, FingerApiFactory.MSC_PID);
            MxMscProtocol protocol = new MxMscProtocolImpl(fingerDriver);

            mFingerApi = new SM92MMscApi(fingerDriver, protocol);
        } else if (mHardwareModel.equals(SM_92M_BOOT)) {
            MxUsbScsiDriver fingerDriver = new MxUsbScsiDriver(mContext, FingerApiFactory.SM92M_BOOT_VID, FingerApiFactory.SM92M_BOOT_PID);
            MxMscProtocol protocol = new MxMscProtocolImpl(fingerDriver);

            mFingerApi = new SM92MMscApi(fingerDriver, protocol);
        }

        // This is the last step for all three models. For SM_VC the driver was already opened and
        // its version read above.
        return mFingerApi.openDevice();
    }

    /**
     * Close device
     *
     * @return 0 if no device is open; otherwise the result of closing the device
     */
    public int closeDevice() {
        // Returns 0 when no api was ever chosen. Closing keeps mFingerApi, so later forwarders
        // reach the closed instance rather than returning null, and only destroy clears it.
        if (mFingerApi == null) {
            return 0;
        }

        return mFingerApi.closeDevice();
    }

    /**
     * Set device baud rate (not supported over USB)
     *
     * @param baudRate baudRate
     * @return always null
     */
    public MxResult<Boolean> setDeviceBaudRate(int baudRate) {
        return null;
    }

    /**
     * Handshake, algorithm initialization
     *
     * @return MxResult
     */
    public MxResult<?> algHandshakeInit() {
        // A null return here and in the other forwarders means no api has been chosen: openDevice
        // has not run, found no device, hit an unknown version, or destroy ran. That is separate
        // from a failed MxResult reported by the device.
        if (mFingerApi == null) {
            return null;
        }

        return mFingerApi.algHandshakeInit();
    }

    /**
     * Cancel handshake and release license
     *
     * @return MxResult
     */
    public MxResult<?> algHandshakeFree() {
        if (mFingerApi == null) {
            return null;
        }

        return mFingerApi.algHandshakeFree();
    }

    /**
     * Verify the device authorization certificate file gal.bin and import the authorization file to the application code
     *
     * @param context context
     * @return MxResult
     */
    public MxResult<?> authLFDResidualAlg(Context context) {
        if (mFingerApi == null) {
            return null;
        }

        return mFingerApi.authLFDResidualAlg(context);
    }

    /**
     * Return to authorization
     *
     * @return MxResult
     */
    public MxResult<?> freeLFDResidualAlg() {
        if (mFingerApi == null) {
            return null;
        }

        return mFingerApi.freeLFDResidualAlg();
    }

    /**
     * Get the current wrapper version
     *
     * @return sdk version
     */
    public String getSDKVersion() {
        if (mFingerApi == null) {
            return null;
        }
        
        return mFingerApi.getSDKVersion();
    }

    /**
     * Get LFD algorithm version number
     *
     * @return LFD algorithm version number
     */
    public String getLFDAlgVersion() {
        if (mFingerApi == null) {
            return null;
        }

        return mFingerApi.getLFDAlgVersion();
    }

    /**
     * Get RFD algorithm version number
     *
     * @return RFD algorithm version number
     */
    public String getRFDAlgVersion() {
        if (mFingerApi == null) {
            return null;
        }

        return mFingerApi.getRFDAlgVersion();
    }

    /**
     * Get device basic information
     *
     * @return result
     */
    public MxResult<String> getDeviceInfo() {
        if (mFingerApi == null) {
            return null;
        }

        return mFingerApi.getDeviceInfo();
    }

    /**
     * Get equipment factory information.
     *
     * @return device factory information
     */
    public MxResult<String[]> getDeviceFactoryInfo() {
        if (mFingerApi == null) {
            return null;
        }

        return mFingerApi.getDeviceFactoryInfo();
    }

    /**
     * This call is not forwarded and always returns null for every model.
     */
    public MxResult<Boolean> setDeviceFactoryInfo(String moudleFactory, String moudleModel) {
        return null;
    }

    /**
     * Get device internal version number
     *
     * @return device internal version number
     */
    public MxResult<String> getDeviceInternalVersion() {
        if (mFingerApi == null) {
            return null;
        }

        return mFingerApi.getDeviceInternalVersion();
    }

    /**
     * Get device serial number
     *
     * @return result
     */
    public MxResult<String> getDeviceSerialNumber() {
        if (mFingerApi == null) {
            return null;
        }

        return mFingerApi.getDeviceSerialNumber();
    }

    /**
     * Set device serial number
     *
     * @return result
     */
    public MxResult<Boolean> setDeviceSerialNumber(String deviceSerialNumber) {
        if (mFingerApi == null) {
            return null;
        }

        return mFingerApi.setDeviceSerialNumber(deviceSerialNumber);
    }

    /**
     * Get the maximum number of fingerprint storage
     *
     * @return result
     */
    public MxResult<String> getStoreMaxNumber() {
        if (mFingerApi == null) {
            return null;
        }

        return mFingerApi.getStoreMaxNumber();
    }

    /**
     * Get the device capacity information
     *
     * @param select Bit0 set to 1, the device returns fingerprint template capacity <br>
     *               Bit1 set to 1, the device returns blank fingerprint template capacity <br>
     *               Bit2 set to 1, the device returns available fingerprint template numbers <br>
     * @return the third group is the checksum of all data, the database and name are not returned
     */
    public MxResult<int[]> getStoreMaxNumber(Integer select) {
        // The wrapper passes select through without checks. As an example, following the bit list
        // above, select 5 (bits 0 and 2) asks for the template capacity and the available template
        // numbers.
        if (mFingerApi == null) {
            return null;
        }

        return mFingerApi.getStoreMaxNumber(select);
    }

    /**
     * Control LED
     *
     * @param lampNo       [IN] LED number
     *                     0 : LED1
     *                     1 : LED2
     *                     255 : all lights
     *                     Other values are invalid
     * @param lampCommand, [IN] LED control command
     *                     00H: turn off LED
     *                     01H: flash 3 times
     *                     02H: On
     *                     Other values are invalid
     * @return result
     */
    public MxResult<Boolean> lamp(int lampNo, int lampCommand) {
        if (mFingerApi == null) {
            return null;
        }

        // Values outside the listed LED numbers and commands are forwarded unchecked. Any
        // rejection comes from the device api.
        return mFingerApi.lamp(lampNo, lampCommand);
    }

    /**
     * Get the acquisition image data, and automatically turn off the LED after the acquisition is completed
     *
     * @return result
     */
    public MxResult<MxImage> getFinalImage() {
        if (mFingerApi == null) {
            return null;
        }

        return mFingerApi.getFinalImage();
    }

    /**
     * Get continuous multi-frame video images
     *
     * @return result
     */
    public MxResult<MxImage> getVideoImage() {
        if (mFingerApi == null) {
            return null;
        }

        return mFingerApi.getVideoImage();
    }

    /**
     * Get continuous multi-frame video images (can be configured)
     *
     * @param captureConfig CaptureConfig
     * @return result
     */
    public MxResult<MxImage> getVideoImage(CaptureConfig captureConfig) {
        if (mFingerApi == null) {
            return null;
        }

        return mFingerApi.getVideoImage(captureConfig);
    }

    /**
     * Effect display when collecting images
     *
     * @return result
     */
    public MxResult<MxImage> getImage() {
        if (mFingerApi == null) {
            return null;
        }

        return mFingerApi.getImage();
    }

    /**
     * Effect display when collecting images (can be configured)
     *
     * @param captureConfig CaptureConfig
     * @return result
     */
    public MxResult<MxImage> getImage(CaptureConfig captureConfig) {
        if (mFingerApi == null) {
            return null;
        }

        return mFingerApi.getImage(captureConfig);
    }

    /**
     * Calibrate the fingerprint template and store the template in the database specified by the fingerprint template library DataBaseNo, number PageID
     *
     * @param dataBaseNo       fingerprint template library
     * @param pageID           template number
     * @param isOverwriteTemplate Allow overwriting the same fingerprint
     * @return result
     */
    public MxResult<Boolean> enroll(int dataBaseNo, int pageID, boolean isOverwriteTemplate) {
        if (mFingerApi == null) {
            return null;
        }

        return mFingerApi.enroll(dataBaseNo, pageID, isOverwriteTemplate);
    }

    /**
     * Calibrate the fingerprint template and store the template in the database specified by the fingerprint template library DataBaseNo, number PageID (configurable)
     *
     * @param dataBaseNo       fingerprint template library
     * @param pageID           template number
     * @param isOverwriteTemplate Allow overwriting the same fingerprint
     * @param captureConfig CaptureConfig
     * @return result
     */
    public MxResult<Boolean> enroll(int dataBaseNo, int pageID, boolean isOverwriteTemplate, CaptureConfig captureConfig) {
        if (mFingerApi == null) {
            return null;
        }

        return mFingerApi.enroll(dataBaseNo, pageID, isOverwriteTemplate, captureConfig);
    }

    /**
     * Verify the fingerprint template specified by templateDataBaseNo and templatePageID
     *
     * @param templateDataBaseNo fingerprint template library
     * @param templatePageID     template number
     * @return result
     */
    public MxResult<Boolean> verify(int templateDataBaseNo, int templatePageID) {
        if (mFingerApi == null) {
            return null;
        }

        return mFingerApi.verify(templateDataBaseNo, templatePageID);
    }

    /**
     * Search for fingerprints. After collecting the fingerprints, match them with the fingerprint library, and return T and S two parameters.
     *
     * @param startTemplatePageID Template library start number
     * @param templateNum         Template number (if 0 is specified, only the start page number will be matched)
     * @return result
     */
    public MxResult<Integer> search(int startTemplatePageID, int templateNum) {
        if (mFingerApi == null) {
            return null;
        }

        return mFingerApi.search(startTemplatePageID, templateNum);
    }

    /**
     * Detect if there is a finger.
     *
     * @return result
     */
    public MxResult<Boolean> detectFinger() {
        if (mFingerApi == null) {
            return null;
        }

        return mFingerApi.detectFinger();
    }

    /**
     * Capture 2 fingerprint images and save them in the FPRaw buffer <br/>
     * 重复调用任意次,拿到的是不同的
     *
     * @return result
     */
    public MxResult<Integer> captureImages() {
        if (mFingerApi == null) {
            return null;
        }

        return mFingerApi.captureImages();
    }

    /**
     * Upload images
     *
     * @return result
     */
    public MxResult<MxImage> uploadImage() {
        if (mFingerApi == null) {
            return null;
        }

        return mFingerApi.uploadImage();
    }

    /**
     * Get the type of feature extraction algorithm
     *
     * @return result
     */
    public MxResult<Integer> getFeatureType() {
        if (mFingerApi == null) {
            return null;
        }

        return mFingerApi.getFeatureType();
    }

    /**
     * Set the type of feature extraction algorithm
     *
     * @param algorithmType Algorithm type
     *                      1 : ST algorithm
     *                      3 : LFD algorithm
     * @return result
     */
    public MxResult<Boolean> setFeatureType(int algorithmType) {
        if (mFingerApi == null) {
            return null;
        }

        return mFingerApi.setFeatureType(algorithmType);
    }

    /**
     * Extract the eigenvalue from the fingerprint image in the finger buffer of the specified fingerprint eigenvalue buffer number,
     * based on the corresponding eigenvalue extraction type, and store the eigen in the specified eigenvalue buffer.
     *
     * @param bufferSpace Finger buffer number
     *                    0 : Original image buffer
     *                    1 : Contrast processing image buffer
     *                    2 : Fingerprint highlight image buffer
     *                    3 : Cleared fingerprint image buffer
     * @param bufferID     Eigenvalue buffer number
     *                    0 : Specifies the 01 feature buffer number
     *                    1 : Specifies the 02 feature buffer number
     * @param isLatent     Whether the given picture is a cleared picture
     * @return result
     */
    public MxResult<Boolean> fingerEnroll(int bufferSpace, int bufferID, boolean isLatent) {
        if (mFingerApi == null) {
            return null;
        }

        return mFingerApi.fingerEnroll(bufferSpace, bufferID, isLatent);
    }

    /**
     * According to the fingerprint template specified by OneCharBufferID and the fingerprint template specified by the pointBufferID, determine whether it is the same finger
     *
     * @param oneCharBufferID Fingerprint template buffer number 1
     * @param onePageOrderID  Page order number of the fingerprint to be matched in the first fingerprint template buffer
     * @param pointBufferID   Fingerprint template buffer number 2
     * @param PageID          pageID
     * @return result
     */
    public MxResult<Boolean> match(int oneCharBufferID, int onePageOrderID, int pointBufferID, int PageID) {
        if (mFingerApi == null) {
            return null;
        }

        return mFingerApi.match(oneCharBufferID, onePageOrderID, pointBufferID, PageID);
    }

    /**
     * Match the template specified by TemplateDataBaseNo, TemplatePageID and searchBuffer
     *
     * @param searchBufferId      Eigenvalue buffer number
     * @param templateDataBaseNo fingerprint template library
     * @param templatePageID     template number
     * @return result
     */
    public MxResult<Integer> fingerSearch(int searchBufferId, int templateDataBaseNo, int templatePageID) {
        if (mFingerApi == null) {
            return null;
        }

        return mFingerApi.fingerSearch(searchBufferId, templateDataBaseNo, templatePageID);
    }

    /**
     * Delect fingerprint template
     *
     * @param FPDeleteNumer The starting number of the deleted fingerprint template name
     * @param NTemplateSum  The number of fingerprint templates to be deleted
     * @return result
     */
    public MxResult<Boolean> fingerDelete(int FPDeleteNumer, int NTemplateSum) {
        if (mFingerApi == null) {
            return null;
        }

        return mFingerApi.fingerDelete(FPDeleteNumer, NTemplateSum);
    }

    /**
     * Remove fingerprint template（FPErase）
     *
     * @return result
     */
    public MxResult<Boolean> fingerErase() {
        if (mFingerApi == null) {
            return null;
        }

        return mFingerApi.fingerErase();
    }

    /**
     * Upload feature values
     *
     * @param templateDataBaseNo Fingerprint template library
     * @param templatePageID     Template number
     * @param templateBufferID   Template buffer number
     * @return byte array
     */
    public MxResult<byte[]> uploadFeature(int templateDataBaseNo, int templatePageID, int templateBufferID) {
        if (mFingerApi == null) {
            return null;
        }

        return mFingerApi.uploadFeature(templateDataBaseNo, templatePageID, templateBufferID);
    }

    /**
     * Upload feature values (configurable)
     *
     * @param templateDataBaseNo Fingerprint template library
     * @param templatePageID     Template number
     * @param templateBufferID   Template buffer number
     * @param captureConfig CaptureConfig
     * @return byte array
     */
    public MxResult<byte[]> uploadFeature(int templateDataBaseNo, int templatePageID, int templateBufferID, CaptureConfig captureConfig) {
        if (mFingerApi == null) {
            return null;
        }

        return mFingerApi.uploadFeature(templateDataBaseNo, templatePageID, templateBufferID, captureConfig);
    }

    /**
     * Load the feature value
     *
     * @param templateDataBaseNo Fingerprint template library
     * @param templatePageID     Template number
     * @param templateBufferID   Template buffer number
     * @param featureData        Feature value
     * @return result
     */
    public MxResult<Boolean> downloadFeature(int templateDataBaseNo, int templatePageID, int templateBufferID, byte[] featureData) {
        if (mFingerApi == null) {
            return null;
        }

        return mFingerApi.downloadFeature(templateDataBaseNo, templatePageID, templateBufferID, featureData);
    }

    /**
     * Load the feature value (configurable)
     *
     * @param templateDataBaseNo Fingerprint template library
     * @param templatePageID     Template number
     * @param templateBufferID   Template buffer number
     * @param featureData        Feature value
     * @param captureConfig CaptureConfig
     * @return result
     */
    public MxResult<Boolean> downloadFeature(int templateDataBaseNo, int templatePageID, int templateBufferID, byte[] featureData, CaptureConfig captureConfig) {
        if (mFingerApi == null) {
            return null;
        }

        return mFingerApi.downloadFeature(templateDataBaseNo, templatePageID, templateBufferID, featureData, captureConfig);
    }

    /**
     * Capture a fingerprint and return the collected images
     *
     * @param timeoutSec Time period (unit: second)
     * @return result
     */
    public MxResult<MxImage> getFinalImageAutomatically(int timeoutSec) {
        if (mFingerApi == null) {
            return null;
        }

        return mFingerApi.getFinalImageAutomatically(timeoutSec);
    }

    /**
     * Write the data to be saved into the device's Flash
     *
     * @param fileID       File ID
     * @param fileLength   File length
     * @param fileContents File contents
     * @return result
     */
    public MxResult<Boolean> writeFileToDevice(int fileID, int fileLength, byte[] fileContents) {
        if (mFingerApi == null) {
            return null;
        }

        return mFingerApi.writeFileToDevice(fileID, fileLength, fileContents);
    }

    /**
     * Delete the file identified by iFileID in Flash
     *
     * @param fileID File ID
     * @return result
     */
    public MxResult<Boolean> deleteFileFromDevice(int fileID) {
        if (mFingerApi == null) {
            return null;
        }

        return mFingerApi.deleteFileFromDevice(fileID);
    }

    /**
     * Read data from the device's Flash
     *
     * @param fileID File ID
     * @return result
     */
    public MxResult<byte[]> readFileFromDevice(int fileID) {
        if (mFingerApi == null) {
            return null;
        }

        return mFingerApi.readFileFromDevice(fileID);
    }

    /**
     * Read out the contents of the FTM file
     *
     * @return result
     */
    public MxResult<byte[]> readFTM() {
        if (mFingerApi == null) {
            return null;
        }

        return mFingerApi.readFTM();
    }

    /**
     * Generate digest data for a piece of data
     *
     * @param digestAlgorithmIdentifier hash algorithm identification 0x10: sha256
     * @param msgContentLen             length of original data to be hashed : Input data length <= 1010
     * @param msgContent                data to be hashed
     * @return result
     */
    public MxResult<byte[]> digest(int digestAlgorithmIdentifier, int msgContentLen, byte[] msgContent) {
        if (mFingerApi == null) {
            return null;
        }

        // The wrapper does not compare msgContentLen with msgContent.length or with the 1010
        // limit. Both values are forwarded as given.
        return mFingerApi.digest(digestAlgorithmIdentifier, msgContentLen, msgContent);
    }

    /**
     * 对接受的内容进行国密计算生成RSA密钥对，密钥对使用国密SM4的密钥进行加密，加密后输出给主机保存（GenRSAKeyAir）
     *
     * @param rsaPublicKeyExponent 生成密钥的公钥指数
     * @return result
     */
    public MxResult<Boolean> genRSAKeyAir(int rsaPublicKeyExponent) {
        if (mFingerApi == null) {
            return null;
        }

        return mFingerApi.genRSAKeyAir(rsaPublicKeyExponent);
    }

    /**
     * Generate an RSA key pair within the device （GenRSAKeyPair）
     *
     * @param rsaPublicKeyExponent 生成密钥的公钥指数
     * @return result
     */
    public MxResult<Boolean> genRSAKeyPair(int rsaPublicKeyExponent) {
        if (mFingerApi == null) {
            return null;
        }

        return mFingerApi.genRSAKeyPair(rsaPublicKeyExponent);
    }

    /**
     * Export genRSAKeyAir, which is used to restore the RSA key pair previously generated by Air
     * Due to there is a length limit for commands during communication, the Host needs to make additional cuts to obtain the encrypted RSA key pair
     *
     * @param rsaPublicKeyExponent 生成密钥的公钥指数
     * @return byte[] rsaKeyPairCiphertextByte -> RSA key pair encrypted using the SM4 key (SM4 key initially derived from F7)
     */
    public MxResult<byte[]> outRSAKeyAir(int rsaPublicKeyExponent) {
        if (mFingerApi == null) {
            return null;
        }

        return mFingerApi.outRSAKeyAir(rsaPublicKeyExponent);
    }

    /**
     * Export the RSA key pair out
     *
     * @param rsaPublicKeyExponent 生成密钥的公钥指数
     * @return byte[] rsaKeyPairStorageByte -> RSA key pair generated inside the device
     */
    public MxResult<byte[]> outRSAKeyPair(int rsaPublicKeyExponent) {
        if (mFingerApi == null) {
            return null;
        }

        return mFingerApi.outRSAKeyPair(rsaPublicKeyExponent);
    }

    /**
     * Export RSA public key
     *
     * @param rsaPublicKeyExponent 生成密钥的公钥指数
     * @return byte[] rsaKeyPublic -> Public key for RSA key pair
     */
    public MxResult<byte[]> outRSAPublicKey(int rsaPublicKeyExponent) {
        if (mFingerApi == null) {
            return null;
        }

        return mFingerApi.outRSAPublicKey(rsaPublicKeyExponent);
    }

    /**
     * Use the previously generated RSA key to sign the data
     *
     * @param keyNumber  number of the key used for signing
     * @param dataLength The length of the data to be signed <= 512
     * @param data       data to be calculated for signing
     * @return byte[] result
     */
    public MxResult<byte[]> signData(int keyNumber, int dataLength, byte[] data) {
        if (mFingerApi == null) {
            return null;
        }

        return mFingerApi.signData(keyNumber, dataLength, data);
    }

    /**
     * Read and record data information
     * @param mxDeviceInfo MXDeviceInfo
     * @param MXDigitalid MXDigitalid
     * @return  byte[] mxDeviceInfo MXDeviceInfo byte array
     */
    public MxResult<byte[]> mxGetDeviceInfo(MXDeviceInfo mxDeviceInfo, MXDigitalid MXDigitalid) {
        if (mFingerApi == null) {
            return null;
        }

        return mFingerApi.mxGetDeviceInfo(mxDeviceInfo, MXDigitalid);
    }

    /**
     * Fingerprint collection compression, encryption and signature
     * @param mxContext
     * @param captureRequest
     * @param captureDetail
     * @param mxDigitalid
     * @return
     */
    public MxResult<byte[]> mxCaptureCompressEncryptAndSign(Context mxContext, CaptureRequest captureRequest, CaptureDetail captureDetail, MXDigitalid mxDigitalid) {
        if (mFingerApi == null) {
            return null;
        }

        return mFingerApi.mxCaptureCompressEncryptAndSign(mxContext, captureRequest, captureDetail, mxDigitalid);
    }

    /**
     * Using the hash algorithm specified by TMFGenerateDigest to generate a digest value for the obtained data
     *
     * @param bAlgType     1 byte hash algorithm identifier, i.e. ALGORITHM_SHA256
     * @param bDataBuf     data used to generate a digest value bDataBuf
     * @param iDataLen     bDataBuf length iDataLen
     * @param bDigestBuffer hash = DIGEST_20
     * @param digestLen pDigestLen = 20
     * @return 0 if executed successfully; otherwise return ERROR code
     */
    public int tmfGenerateDigestForJni(byte bAlgType, byte[] bDataBuf, int iDataLen, byte[] bDigestBuffer, int[] digestLen) {
        // Call only after openDevice has set mFingerApi. Unlike the other forwarders this one
        // returns an int, so there is no null result available to signal a missing device.
        return mFingerApi.tmfGenerateDigestForJni(bAlgType, bDataBuf, iDataLen, bDigestBuffer, digestLen);
    }

    /**
     * Upgrade is not routed through this wrapper, and this method always returns null.
     */
    @Override
    public MxResult<Boolean> enterUpgrade(int downloadType, final byte[] totalData) {
        return null;
    }

    /**
     * This always returns -1 without touching any device.
     */
    @Override
    public int upgradeOpen(String pass_msg) {
        return -1;
    }

    /**
     * This always returns null, and the callback is never invoked.
     */
    @Override
    public MxResult<Boolean> upgrade(byte[] fpb, DownloadProgressCallback callback) {
        return null;
    }

    // ------------------------------------------------SM_VC方法Wrapper---------------------------------------------- //
    /**
     * Base64编码
     * @param inputDataLen 传入数据的长度↓
     * @param inputData 完整的待编码数据↓
     * @return
     */
    public MxResult<byte[]> base64Encode(byte[] inputData, int inputDataLen) {
        // The methods in this section work only when openDevice chose SM92MSVcApi, which means an
        // SM_VC device whose version contains "92" but not "93". SM93M, 8YM, MSC and boot devices
        // get null here. instanceof is also false for null, so no separate null check is needed.
        if (!(mFingerApi instanceof SM92MSVcApi)) {
            return null;
        }
        return ((SM92MSVcApi) mFingerApi).base64Encode(inputData, inputDataLen);
    }

    /**
     * 生成数据摘要
     * @param algorithmType 算法类型 1 SHA1 5 SHA256↓
     * @param inputDataLen 传入数据的长度↓
     * @param inputData 待生成摘要的完整数据内容↓
     * @return
     */
    public MxResult<byte[]> generateDigest(byte algorithmType, byte[] inputData, int inputDataLen) {
        // The algorithm byte is forwarded as given. The types listed above are the ones
        // documented, and the wrapper does not check for them.
        if (!(mFingerApi instanceof SM92MSVcApi)) {
            return null;
        }
        return ((SM92MSVcApi) mFingerApi).generateDigest(algorithmType, inputData, inputDataLen);
    }

    /**
     * RSA2048withSHA256数字签名
     * @param digestAlgorithm 摘要算法类型↓
     * @param inputData 输入的待签名数据↓
     * @param inputDataLen 输入的待签名数据的长度↓
     * @return
     */
    public MxResult<byte[]> digitalSignatureRSA2048withSHA256(byte digestAlgorithm, byte[] inputData, int inputDataLen) {
        if (!(mFingerApi instanceof SM92MSVcApi)) {
            return null;
        }
        return ((SM92MSVcApi) mFingerApi).digitalSignatureRSA2048withSHA256(digestAlgorithm, inputData, inputDataLen);
    }

    /**
     * AES/GCM/NoPadding加密认证
     * @param encryptSymmetricKey 输入的加密用的对称秘钥↓
     * @param encryptSymmetricKeyLen 输入的加密用的对称秘钥长度↓
     * @param inputData 输入的待加密数据↓
     * @param inputDataLen 输入的待加密数据的长度↓
     * @param ivData 输入的初始化向量数据↓
     * @param ivDataLen 输入的初始化向量数据的长度↓
     * @param aadData 输入校验性Aad数据↓
     * @param aadDataLen 输入校验性Aad数据的长度↓
     * @return
     */
    public MxResult<byte[]> aesGcmNoPaddingEncryption(byte[] encryptSymmetricKey, int encryptSymmetricKeyLen, byte[] inputData, int inputDataLen, byte[] ivData, int ivDataLen, byte[] aadData, int aadDataLen){
        if (!(mFingerApi instanceof SM92MSVcApi)) {
            return null;
        }
        // Every length is passed separately from its array and forwarded unchecked. Keeping each
        // length consistent with its array is the caller's job.
        return ((SM92MSVcApi) mFingerApi).aesGcmNoPaddingEncryption(encryptSymmetricKey, encryptSymmetricKeyLen, inputData, inputDataLen, ivData, ivDataLen, aadData, aadDataLen);
    }

    /**
     * AES/GCM/NoPadding解密认证
     * @param decryptSymmetricKey 输入的解密用的对称秘钥↓
     * @param decryptSymmetricKeyLen 输入的解密用的对称秘钥长度↓
     * @param inputData 输入的待解密的数据↓
     * @param inputDataLen 输入的待解密的数据长度↓
     * @param ivData 输入的初始化向量数据↓
     * @param ivDataLen 输入的初始化向量数据的长度↓
     * @param aadData 输入校验性Aad数据↓
     * @param aadDataLen 输入校验性Aad数据的长度↓
     * @return
     */
    public MxResult<byte[]> aesGcmNoPaddingDecryption(byte[] decryptSymmetricKey, int decryptSymmetricKeyLen, byte[] inputData, int inputDataLen, byte[] ivData, int ivDataLen, byte[] aadData, int aadDataLen){
        if (!(mFingerApi instanceof SM92MSVcApi)) {
            return null;
        }
        return ((SM92MSVcApi) mFingerApi).aesGcmNoPaddingDecryption(decryptSymmetricKey, decryptSymmetricKeyLen, inputData, inputDataLen, ivData, ivDataLen, aadData, aadDataLen);
    }

    /**
     * 生成随机数
     * @param inputRandomDataLen 输入生成的随机数据的长度↓
     * @param aesDevice 是否为AES设备↓
     * @return
     */
    public MxResult<byte[]> getRandomData(int inputRandomDataLen, boolean aesDevice){
        // aesDevice is passed straight through, and the wrapper does not derive it from the
        // detected model.
        if (!(mFingerApi instanceof SM92MSVcApi)) {
            return null;
        }
        return ((SM92MSVcApi) mFingerApi).getRandomData(inputRandomDataLen, aesDevice);
    }

    /**
     * RSA2048非对称加密
     * @param x509CertificateData 输入安全POS的RSA2048的公钥数据↓
     * @param x509Len 输入安全POS的RSA2048的公钥数据长度↓
     * @param inputContent 输入待加密的数据↓
     * @param inputContentLen 输入待加密的数据长度↓
     * @return
     */
    public MxResult<byte[]> asymmetricEncryptionX509(byte[] x509CertificateData, int x509Len, byte[] inputContent, int inputContentLen){
        if (!(mFingerApi instanceof SM92MSVcApi)) {
            return null;
        }
        return ((SM92MSVcApi) mFingerApi).asymmetricEncryptionX509(x509CertificateData, x509Len, inputContent, inputContentLen);
    }

    /**
     * UVC单指捕获(头帧效验、Bio 解析、指静脉效验、Base64 编码、签名、AES-GCM加密) 所有的参数均由UVC专属参数接口提供的结构体数据来填充。
     * @param pidOptions pid options for UVC fingerprint capture parameters↓
     * @param rdsInfo rds info from pos↓
     * @return MxResult byte[] bioEncrypt
     */
    public MxResult<byte[]> captureExtractSignEncrypt(PidOptions pidOptions, RdsInfo rdsInfo){
        // Both structures are forwarded as given. This call returns null for any device not served
        // by SM92MSVcApi.
        if (!(mFingerApi instanceof SM92MSVcApi)) {
            return null;
        }
        return ((SM92MSVcApi) mFingerApi).captureExtractSignEncrypt(pidOptions, rdsInfo);
    }

    /**
     * 终止UVC采集
     */
    public MxResult<Boolean> cancelCapture(){
        // This call stops an SM92MSVcApi capture only. With any other chosen api it returns null.
        if (!(mFingerApi instanceof SM92MSVcApi)) {
            return null;
        }
        return ((SM92MSVcApi) mFingerApi).cancelCapture();
    }

    /**
     * 获取设备唯一标识UUID
     * @return device UUID
     */
    public MxResult<byte[]> getDeviceUUID() {
        if (!(mFingerApi instanceof SM92MSVcApi)) {
            return null;
        }

        return ((SM92MSVcApi) mFingerApi).getDeviceUUID();
    }

    /**
     * 写入数据
     * @return MxResult
     */
    public MxResult<Boolean> writeData(int locationId, byte[] locationData, int locationDataLength) {
        if (!(mFingerApi instanceof SM92MSVcApi)) {
            return null;
        }

        return ((SM92MSVcApi) mFingerApi).writeData(locationId, locationData, locationDataLength);
    }

    /**
     * 删除数据
     * @return MxResult
     */
    public MxResult<Boolean> deleteData(int locationId) {
        if (!(mFingerApi instanceof SM92MSVcApi)) {
            return null;
        }

        return ((SM92MSVcApi) mFingerApi).deleteData(locationId);
    }

    /**
     * 读取数据
     * @return byte[] result
     */
    public MxResult<byte[]> readData(int locationId) {
        if (!(mFingerApi instanceof SM92MSVcApi)) {
            return null;
        }

        return ((SM92MSVcApi) mFingerApi).readData(locationId);
    }
}
