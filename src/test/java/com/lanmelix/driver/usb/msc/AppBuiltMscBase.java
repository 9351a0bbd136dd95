/*
 * Shared JUnit cases for the two models an app builds on the MSC driver. JUnit runs the superclass
 * setUpSensor before open, so each subclass's build can change the fresh SimSensor before
 * openBuilt attaches it. The one opened instance is kept in mApi and driven through the jobs
 * MscTestBase defines.
 */
package com.lanmelix.driver.usb.msc;

import static org.junit.Assert.assertArrayEquals;

import com.lanmelix.bean.CaptureConfig;
import com.lanmelix.driver.FingerApi;

import org.junit.Before;
import org.junit.Test;

/** The jobs that FPR220MscApi and SM228MscApi, both built by the app, run alike. */
abstract class AppBuiltMscBase extends MscTestBase {

    /**
     * Set anew before every test by open. It is never shared between tests.
     */
    protected FingerApi mApi;

    /** Sets up the sensor for the model and opens the model with openBuilt. */
    protected abstract FingerApi build();

    @Before
    public void open() {
        mApi = build();
    }

    @Test
    public void closes() {
        closes(mApi);
    }

    @Test
    public void videoImageWithConfigRunsEveryCheck() {
        videoImageWithConfig(mApi);
    }

    @Test
    public void imageWithLivenessAesAndPreviewIsTheCapturedImage() {
        byte[] image = imageWithLivenessAesAndPreview(mApi, CaptureConfig.newInstance()).data;
        // The returned pixels must equal the sensor's last frame, so liveness, AES and the preview
        // may not change the image.
        assertArrayEquals(mSensor.lastImage(), image);
    }

    @Test
    public void lfdAuthorisationIsRefusedAndVersionsAreReported() {
        lfdAuthorisationRefusedAndVersions(mApi);
    }
}
