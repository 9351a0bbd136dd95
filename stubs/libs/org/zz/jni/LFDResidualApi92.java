/*
 * Stand-in for the SM92 build of the LFD and residual native library: the same rules as
 * LFDResidualApi, and the same licence check, which always refuses.
 */
package org.zz.jni;

import android.content.Context;

public class LFDResidualApi92 extends LFDResidualApi {

    public static int authAlg(Context context, boolean supportsDevice) {
        return ERROR_NOT_AUTHORISED;
    }
}
