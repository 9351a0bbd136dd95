/*
 * Adapts a serial-port fingerprint module to FingerApi. openDevice checks the port path, opens it,
 * reads the chip's internal version and, from substrings of that string, builds one model-specific
 * FingerApi on the same protocol object, then returns that API's own openDevice result. Every
 * other FingerApi command forwards to that delegate, so openDevice must succeed first; destroy
 * releases the delegate and clears it. The port path and baud rate are read only inside
 * openDevice, so they must be set before it.
 */
package com.lanmelix.driver.uart;

import android.content.Context;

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
import com.lanmelix.driver.uart.api.SM8YMUartApi;
import com.lanmelix.driver.uart.api.SM92MSUartApi;
import com.lanmelix.driver.uart.api.SM93MUartApi;
import com.lanmelix.driver.uart.connector.MxUartConnector;
import com.lanmelix.driver.uart.protocol.MxUartProtocolImpl;

import java.io.File;

public class FingerApiUartWrapper implements FingerApi {
	private Context mContext;
	/**
	 * Serial device node checked and opened by openDevice; change it with setComPath before
	 * opening.
	 */
	private String mComPath = "/dev/ttyHSL2";
	/**
	 * Host-side rate passed to MxUartConnector.open.
	 */
	private int mBaudRate = 115200;
	/**
	 * Model-specific delegate; set only by a successful version match in openDevice and cleared by
	 * destroy.
	 */
	private FingerApi mFingerApi;
	private static final String TAG = FingerApiUartWrapper.class.getName();
	/**
	 * Version string read during openDevice; empty until then.
	 */
	private String mDeviceInternalVersion = "";

	public String getComPath() {
		return mComPath;
	}

	public void setComPath(String comPath) {
		mComPath = comPath;
	}

	public int getBaudRate() {
		return mBaudRate;
	}

	public void setBaudRate(int baudRate) {
		// Only the next openDevice reads this, so an already open port keeps its rate.
		mBaudRate = baudRate;
	}

	@Override
	public int create(Context context) {
		mContext = context;
		return 0;
	}

	@Override
	public int destroy() {
		// A no-op before any successful openDevice. Afterwards mFingerApi is null until the device
		// is opened again.
		if (mFingerApi != null) {
			mFingerApi.destroy();
		}
		mFingerApi = null;
		return 0;
	}

	@Override
	public int openDevice() {
		int port;
		// A new protocol object is made on each open; the chosen API receives it, so both use the
		// same port.
		MxUartProtocolImpl mxUartProtocol = new MxUartProtocolImpl();
		File file = new File(mComPath);
		// The path must exist and be readable and writable; otherwise COM_PATH_ERROR is returned
		// without opening anything.
		if (file.exists() && file.canRead() && file.canWrite()) {
			port = MxUartConnector.open(mComPath, mBaudRate);
			if (port < 0) {
				// A negative value from the connector is returned unchanged as the error.
				return port;
			}
			// 刷新串口
			MxUartConnector.clear(port);
			// After the flush, the port is attached before any command, since the version query
			// below runs through it.
			mxUartProtocol.setPort(port);
			LogUtils.d(TAG, "start get internal version");
			// The first command sent; its answer alone decides which delegate is built.
			MxResult<String> deviceInternalVersion = mxUartProtocol.getDeviceInternalVersion();
			// On failure the port is flushed and closed again and the protocol's error code is
			// returned, so no port stays open.
			if (!deviceInternalVersion.isSuccess()) {
				MxUartConnector.clear(port);
				MxUartConnector.close(port);
				return deviceInternalVersion.getCode();
			}
			mDeviceInternalVersion = deviceInternalVersion.getData();
			// Plain substring tests in order: "93" is checked before "92", so a version containing
			// both, such as "A93B92", selects the 93 API.
			if (deviceInternalVersion.getData().contains("93")) {

				LogUtils.d(TAG, "This is a 93 series device");
				mFingerApi = new SM93MUartApi(mxUartProtocol);
			} else if (deviceInternalVersion.getData().contains("92")) {
				LogUtils.d(TAG, "This is a 92 series device");
				mFingerApi = new SM92MSUartApi(mxUartProtocol);
			} else if (deviceInternalVersion.getData().contains("811")
					|| deviceInternalVersion.getData().contains("812")
					|| deviceInternalVersion.getData().contains("822")

			) {
				// Versions containing 811, 812 or 822 all share SM8YMUartApi.
				LogUtils.d(TAG, "This is a 8YM series device");
				mFingerApi = new SM8YMUartApi(mxUartProtocol);
			} else if (deviceInternalVersion.getData().contains("FPR-220K3-VCOM")) {
				// Reached only when no series substring matched; this model string also uses
				// SM8YMUartApi.
				LogUtils.d(TAG, "This is a FPR-220K3-VCOM device");
				mFingerApi = new SM8YMUartApi(mxUartProtocol);
			} else {
				// No match: the port is flushed and closed and COMPATIBILITY_ERROR is returned
				// without setting a new delegate.
				LogUtils.d(TAG, "Unknown equipment");
				MxUartConnector.clear(port);
				MxUartConnector.close(port);
				return MxErrorCode.COMPATIBILITY_ERROR.getCode();
			}
			// The delegate's own openDevice result becomes the wrapper's result.
			return mFingerApi.openDevice();
		} else {
			return MxErrorCode.COM_PATH_ERROR.getCode();
		}
	}

	@Override
	public int closeDevice() {
		// This and every forwarding method below need the delegate set by openDevice; after
		// destroy, or before a successful open, mFingerApi is null.
		return mFingerApi.closeDevice();
	}

	@Override
	public MxResult<Boolean> setDeviceBaudRate(int baudRate) {
		// Goes to the device through the delegate; mBaudRate is not changed, so the next
		// openDevice still uses the host rate from setBaudRate.
		return mFingerApi.setDeviceBaudRate(baudRate);
	}

	@Override
	public MxResult<?> algHandshakeInit() {
		return mFingerApi.algHandshakeInit();
	}

	@Override
	public MxResult<?> algHandshakeFree() {
		return mFingerApi.algHandshakeFree();
	}

	@Override
	public MxResult<?> authLFDResidualAlg(Context context) {
		return mFingerApi.authLFDResidualAlg(context);
	}

	@Override
	public MxResult<?> freeLFDResidualAlg() {
		return mFingerApi.freeLFDResidualAlg();
	}

	@Override
	public String getSDKVersion() {
		return mFingerApi.getSDKVersion();
	}

	@Override
	public String getLFDAlgVersion() {
		return mFingerApi.getLFDAlgVersion();
	}

	@Override
	public String getRFDAlgVersion() {
		return mFingerApi.getRFDAlgVersion();
	}

	@Override
	public MxResult<String> getDeviceInfo() {
		return mFingerApi.getDeviceInfo();
	}

	@Override
	public MxResult<String[]> getDeviceFactoryInfo() {
		return mFingerApi.getDeviceFactoryInfo();
	}

	@Override
	public MxResult<String> getDeviceInternalVersion() {
		// Asks the device again through the delegate instead of returning the string cached in
		// mDeviceInternalVersion.
		return mFingerApi.getDeviceInternalVersion();
	}

	@Override
	public MxResult<String> getDeviceSerialNumber() {
		return mFingerApi.getDeviceSerialNumber();
	}

	@Override
	public MxResult<Boolean> setDeviceSerialNumber(String serialNumber) {
		return mFingerApi.setDeviceSerialNumber(serialNumber);
	}

	@Override
	public MxResult<String> getStoreMaxNumber() {
		return mFingerApi.getStoreMaxNumber();
	}

	@Override
	public MxResult<int[]> getStoreMaxNumber(Integer type) {
		// The typed overload returns an int array, unlike the string form above.
		return mFingerApi.getStoreMaxNumber(type);
	}

	@Override
	public MxResult<Boolean> lamp(int modules, int ctrlType) {
		return mFingerApi.lamp(modules, ctrlType);
	}

	@Override
	public MxResult<MxImage> getFinalImage() {
		return mFingerApi.getFinalImage();
	}

	@Override
	public MxResult<MxImage> getVideoImage() {
		return mFingerApi.getVideoImage();
	}

	@Override
	public MxResult<MxImage> getVideoImage(CaptureConfig captureConfig) {
		return mFingerApi.getVideoImage(captureConfig);
	}

	@Override
	public MxResult<MxImage> getImage() {
		return mFingerApi.getImage();
	}

	@Override
	public MxResult<MxImage> getImage(CaptureConfig captureConfig) {
		return mFingerApi.getImage(captureConfig);
	}

	@Override
	public MxResult<Boolean> enroll(int flag, int bufferId, boolean checkDuplicates) {
		return mFingerApi.enroll(flag, bufferId, checkDuplicates);
	}

	@Override
	public MxResult<Boolean> enroll(int flag, int bufferId, boolean checkDuplicates, CaptureConfig captureConfig) {
		return mFingerApi.enroll(flag, bufferId, checkDuplicates, captureConfig);
	}

	@Override
	public MxResult<Boolean> verify(int flag, int bufferId) {
		return mFingerApi.verify(flag, bufferId);
	}

	@Override
	public MxResult<Integer> search(int startPage, int pageNum) {
		return mFingerApi.search(startPage, pageNum);
	}

	@Override
	public MxResult<Boolean> detectFinger() {
		return mFingerApi.detectFinger();
	}

	@Override
	public MxResult<Integer> captureImages() {
		return mFingerApi.captureImages();
	}

	@Override
	public MxResult<MxImage> uploadImage() {
		return mFingerApi.uploadImage();
	}

	@Override
	public MxResult<Integer> getFeatureType() {
		return mFingerApi.getFeatureType();
	}

	@Override
	public MxResult<Boolean> setFeatureType(int featureType) {
		return mFingerApi.setFeatureType(featureType);
	}

	@Override
	public MxResult<Boolean> fingerEnroll(int flag, int bufferId, boolean checkDuplicates) {
		return mFingerApi.fingerEnroll(flag, bufferId, checkDuplicates);
	}

	@Override
	public MxResult<Boolean> match(int flagA, int bufferIdA, int flagB, int bufferIdB) {
		return mFingerApi.match(flagA, bufferIdA, flagB, bufferIdB);
	}

	@Override
	public MxResult<Integer> fingerSearch(int bufferId, int startPage, int pageNum) {
		return mFingerApi.fingerSearch(bufferId, startPage, pageNum);
	}

	@Override
	public MxResult<Boolean> fingerDelete(int startPage, int pageNum) {
		return mFingerApi.fingerDelete(startPage, pageNum);
	}

	@Override
	public MxResult<Boolean> fingerErase() {
		return mFingerApi.fingerErase();
	}

	@Override
	public MxResult<byte[]> uploadFeature(int flag, int bufferId, int featureType) {
		return mFingerApi.uploadFeature(flag, bufferId, featureType);
	}

	@Override
	public MxResult<byte[]> uploadFeature(int flag, int bufferId, int featureType, CaptureConfig captureConfig) {
		return mFingerApi.uploadFeature(flag, bufferId, featureType, captureConfig);
	}

	@Override
	public MxResult<Boolean> downloadFeature(int flag, int bufferId, int featureType, byte[] feature) {
		return mFingerApi.downloadFeature(flag, bufferId, featureType, feature);
	}

	@Override
	public MxResult<Boolean> downloadFeature(int flag, int bufferId, int featureType, byte[] feature,CaptureConfig captureConfig) {
		return mFingerApi.downloadFeature(flag, bufferId, featureType, feature,captureConfig);
	}

	@Override
	public MxResult<MxImage> getFinalImageAutomatically(int waitTime) {
		return mFingerApi.getFinalImageAutomatically(waitTime);
	}


	@Override
	public MxResult<Boolean> writeFileToDevice(int filePathID, int dataSize, byte[] dataSrc) {
		return mFingerApi.writeFileToDevice(filePathID, dataSize, dataSrc);
	}

	@Override
	public MxResult<Boolean> deleteFileFromDevice(int filePathID) {
		return mFingerApi.deleteFileFromDevice(filePathID);
	}

	@Override
	public MxResult<byte[]> readFileFromDevice(int filePathID) {
		return mFingerApi.readFileFromDevice(filePathID);
	}

	@Override
	public MxResult<byte[]> readFTM() {
		return mFingerApi.readFTM();
	}

	@Override
	public MxResult<byte[]> digest(int algorithmType, int dataLength, byte[] data) {
		return mFingerApi.digest(algorithmType, dataLength, data);
	}

	@Override
	public MxResult<Boolean> genRSAKeyAir(int keyNumber) {
		return mFingerApi.genRSAKeyAir(keyNumber);
	}

	@Override
	public MxResult<Boolean> genRSAKeyPair(int keyNumber) {
		// The Air and Pair key methods are forwarded separately, each to its own delegate method.
		return mFingerApi.genRSAKeyPair(keyNumber);
	}

	@Override
	public MxResult<byte[]> outRSAKeyAir(int keyNumber) {
		return mFingerApi.outRSAKeyAir(keyNumber);
	}

	@Override
	public MxResult<byte[]> outRSAKeyPair(int keyNumber) {
		return mFingerApi.outRSAKeyPair(keyNumber);
	}

	@Override
	public MxResult<byte[]> outRSAPublicKey(int keyNumber) {
		return mFingerApi.outRSAPublicKey(keyNumber);
	}

	@Override
	public MxResult<byte[]> signData(int keyNumber, int dataLength, byte[] data) {
		return mFingerApi.signData(keyNumber, dataLength, data);
	}

	@Override
	public MxResult<byte[]> mxGetDeviceInfo(MXDeviceInfo mxDeviceInfo, MXDigitalid mxDigitalid) {
		return mFingerApi.mxGetDeviceInfo(mxDeviceInfo, mxDigitalid);
	}

	@Override
	public MxResult<byte[]> mxCaptureCompressEncryptAndSign(Context context, CaptureRequest deviceReq, CaptureDetail deviceResp, MXDigitalid mxDigitalid) {
		return mFingerApi.mxCaptureCompressEncryptAndSign(context,deviceReq, deviceResp, mxDigitalid);
	}

	@Override
	public int tmfGenerateDigestForJni(byte bAlgType, byte[] bDataBuf, int iDataLen, byte[] bDigestContent, int[] iDigestLen) {
		// Returns the delegate's int directly instead of an MxResult.
		return mFingerApi.tmfGenerateDigestForJni(bAlgType,bDataBuf,iDataLen,bDigestContent,iDigestLen);
	}

	@Override
	public MxResult<Boolean> enterUpgrade(int flag, byte[] upgradeFlag) {
		// The three upgrade methods do not reach the delegate: enterUpgrade and upgrade return
		// null and upgradeOpen returns -1.
		return null;
	}

	@Override
	public int upgradeOpen(String upgradeFileName) {
		return -1;
	}

	@Override
	public MxResult<Boolean> upgrade(byte[] upgradeFileData, DownloadProgressCallback callback) {
		return null;
	}
}
