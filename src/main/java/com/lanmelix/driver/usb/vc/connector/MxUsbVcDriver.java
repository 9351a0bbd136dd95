/*
 * Uses the shared USB driver unchanged, except that it claims interface 1.
 */
package com.lanmelix.driver.usb.vc.connector;

import android.content.Context;

public class MxUsbVcDriver extends MxUsbDriver {

    public MxUsbVcDriver(Context context, int vid, int pid) {
        super(context, vid, pid);
    }

    @Override
    protected int getUsbInterfaceIndex() {
        return 1;
    }
}
