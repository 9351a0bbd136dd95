/*
 * Stand-in for the SM93 build of the LFD and residual native library: the same rules as
 * LFDResidualApi, and the same licence check, which always refuses.
 */
package org.zz.jni;

public class LFDResidualApi93 extends LFDResidualApi {
}
