/*
 * Checks how opening the factory's UART wrapper fails, using a temp file as the port path. setUp
 * gets the wrapper, sets the path and calls create. Each test then attaches a chosen sensor, or
 * none, through openOn before openDevice. SimUart.openBaudRate reads 0 once the port is closed,
 * which shows whether a failed open released the port.
 */
package com.lanmelix.driver.uart;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.lanmelix.common.MxErrorCode;
import com.lanmelix.driver.FingerApiFactory;
import com.lanmelix.driver.uart.api.FPR220UartApi;
import com.lanmelix.sim.SimSensor;
import com.lanmelix.sim.SimUart;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** The open errors of the UART wrapper: the port path, and a sensor that fails the version probe. */
@RunWith(RobolectricTestRunner.class)
public class FingerApiUartWrapperTest {

    @Rule
    public TemporaryFolder mTmp = new TemporaryFolder();

    private final Context mContext = RuntimeEnvironment.getApplication();
    private final SimSensor mSensor = new SimSensor();
    private File mTty;
    private FingerApiUartWrapper mUart;

    @Before
    public void setUp() throws Exception {
        // The port path must exist, so a real file is made in the temp folder.
        mTty = mTmp.newFile("ttyS1");
        FingerApiFactory.mHardwareType = 0;
        mUart = (FingerApiUartWrapper) FingerApiFactory.getInstance(mContext, FingerApiFactory.UART);
        mUart.setComPath(mTty.getPath());
        mUart.create(mContext);
    }

    /**
     * Attaching null leaves no sensor to answer on the port.
     */
    private int openOn(SimSensor sensor) {
        SimUart.attach(mTty.getPath(), sensor);
        return mUart.openDevice();
    }

    @Test
    public void fpr220RefusesAPortPathThatDoesNotExist() {
        FPR220UartApi fpr220 = new FPR220UartApi();
        // This file is never created, so the path does not exist.
        fpr220.setComPath(new File(mTmp.getRoot(), "ttyMissing").getPath());
        assertEquals(MxErrorCode.COM_PATH_ERROR.getCode(), fpr220.openDevice());
    }

    @Test
    public void aSensorThatDoesNotAnswerTheVersionQueryClosesThePort() {
        assertEquals(MxErrorCode.FAILED_TO_READ_DATA.getCode(), openOn(null));
        // An openBaudRate of 0 shows the failed open also closed the port.
        assertEquals(0, SimUart.openBaudRate(mTty.getPath()));
    }

    @Test
    public void anErrorStatusToTheVersionQueryClosesThePort() {
        mSensor.errorStatus = SimSensor.ST_BAD_PARAM;
        assertEquals(MxErrorCode.INSTRUCTION_EXECUTION_EXCEPTION.getCode(), openOn(mSensor));
        assertEquals(0, SimUart.openBaudRate(mTty.getPath()));
    }

    @Test
    public void anUnknownVersionIsNotCompatible() {
        mSensor.version = "SM-70X-V1.0";
        // A version outside the known families makes the open refuse the device.
        assertEquals(MxErrorCode.COMPATIBILITY_ERROR.getCode(), openOn(mSensor));
    }
}
