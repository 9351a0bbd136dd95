package com.lanmelix.driver.usb.vc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.lanmelix.common.MxErrorCode;
import com.lanmelix.common.MxResult;
import com.lanmelix.sim.SimSensor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Opening without permission or with an unknown version, and a sensor that answers an error. */
@RunWith(RobolectricTestRunner.class)
public class VcErrorTest extends VcTestBase {

    @Test
    public void withoutUsbPermissionOpenFails() {
        assertEquals(MxErrorCode.NO_PERMISSION_CODE, open(SM93, false));
    }

    @Test
    public void aVersionOfNoModelIsNotCompatible() {
        assertEquals(MxErrorCode.COMPATIBILITY_ERROR.getCode(), open("SM-70-V1.0", true));
        assertNull(mApi.getDeviceInfo());
    }

    @Test
    public void anErrorStatusFailsTheCall() {
        assertEquals(0, open(SM93, true));
        mSensor.errorStatus = SimSensor.ST_BAD_PARAM;
        MxResult<String> info = mApi.getDeviceInfo();
        assertEquals(MxErrorCode.INSTRUCTION_EXECUTION_EXCEPTION.getCode(), info.getCode());
        assertEquals(SimSensor.ST_BAD_PARAM, info.getSw1());
    }
}
