/*
 * Receives an MxImage frame along with the FingerApi sensor and CaptureConfig.
 */
package com.lanmelix.callback;

import com.lanmelix.bean.CaptureConfig;
import com.lanmelix.common.MxImage;
import com.lanmelix.driver.FingerApi;

public interface FpPreviewCallBack {
    void onFrame(FingerApi sensor, CaptureConfig conf, MxImage frame);

}
