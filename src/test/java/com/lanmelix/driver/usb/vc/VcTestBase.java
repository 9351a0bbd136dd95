/*
 * Every test instance gets its own context and SimSensor. open writes the version into that sensor
 * before attaching it, so the same sensor object answers every call that the resulting wrapper
 * makes. Each call to open replaces mPeer and mApi.
 */
package com.lanmelix.driver.usb.vc;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.lanmelix.bean.AESConfig;
import com.lanmelix.bean.CaptureConfig;
import com.lanmelix.driver.FingerApiFactory;
import com.lanmelix.driver.usb.FingerApiUsbWrapper;
import com.lanmelix.sim.SimFingers;
import com.lanmelix.sim.SimSensor;
import com.lanmelix.sim.VcUsbPeer;

import org.junit.Before;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameter;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

/**
 * Plays the app's part for the VC sensors: attaches a simulated sensor and opens it through
 * FingerApiFactory. Run with ParameterizedRobolectricTestRunner, a subclass gets it opened in
 * @Before once for each model's version string (SM93MVcApi, SM92MSVcApi, SM8YMVcApi); another
 * subclass opens it itself or sets mVersion.
 */
public abstract class VcTestBase {

    /**
     * Version strings the simulated sensor reports; setUp and the tests pass them to open.
     */
    static final String SM93 = "SM-93M-V1.0";
    static final String SM92 = "SM-92MS-V2.0";
    static final String SM8Y = "SM-811-V1.0";
    /** The two fingers (SimFingers seeds) the tests place: good area and quality. */
    static final int FINGER_A = 1;
    static final int FINGER_B = 5;

    /**
     * "{0}" labels each run with its version string.
     */
    @Parameters(name = "{0}")
    public static List<Object[]> versions() {
        // Each row holds one parameter, which the runner assigns to mVersion before @Before runs.
        return Arrays.asList(new Object[][]{{SM93}, {SM92}, {SM8Y}});
    }

    @Parameter
    public String mVersion;

    protected final Context mContext = RuntimeEnvironment.getApplication();
    protected final SimSensor mSensor = new SimSensor();
    protected VcUsbPeer mPeer;
    protected FingerApiUsbWrapper mApi;

    @Before
    public void setUp() {
        // A static field of the factory, so it is set back to 0 before every test; what 0 selects
        // is up to FingerApiFactory.
        FingerApiFactory.mHardwareType = 0;
        // Stays null under the plain RobolectricTestRunner, which never sets the @Parameter field;
        // those subclasses open the device themselves.
        if (mVersion != null) {
            assertEquals(0, open(mVersion, true));
        }
    }

    /** Attaches the sensor with this version and runs getInstance, create and openDevice. */
    protected int open(String version, boolean permission) {
        // Must be set before the attach, because the peer answers with the sensor's fields.
        mSensor.version = version;
        mPeer = VcUsbPeer.attach(mContext, mSensor, permission);
        // The cast expects the factory to return the USB wrapper once the VC peer is attached; any
        // other type fails the test with a ClassCastException.
        mApi = (FingerApiUsbWrapper) FingerApiFactory.getInstance(mContext, FingerApiFactory.USB);
        mApi.create(mContext);
        return mApi.openDevice();
    }

    protected byte[] finger(int seed) {
        // Sized to the sensor's current width and height, so the result matches the images the
        // sensor captures.
        return SimFingers.finger(mSensor.width, mSensor.height, seed);
    }

    protected byte[] place(int seed) {
        byte[] finger = finger(seed);
        // The bytes are returned as well, for callers that compare with them.
        mSensor.placeFinger(finger);
        return finger;
    }

    protected boolean is8Y() {
        // Written this way round so that it gives false when mVersion is null.
        return SM8Y.equals(mVersion);
    }

    /** A config that switches the sensor's AES session on (AES status 2). */
    static CaptureConfig aes() {
        AESConfig key = new AESConfig();
        // A fixed 16-character key, so every run sets up the same session.
        key.setKey("0123456789abcdef");
        return CaptureConfig.newInstance().setAESStatus(CaptureConfig.AES_DEVICE).setAESConfig(key);
    }
}
