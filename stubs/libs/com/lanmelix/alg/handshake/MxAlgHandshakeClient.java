/*
 * Part of the stand-in for the algorithm handshake library (a native library that can't be had
 * here): the callbacks through which the library talks to the sensor. The model classes implement
 * them.
 */
package com.lanmelix.alg.handshake;

public interface MxAlgHandshakeClient {

    /**
     * Sends in[0, inLen) to the sensor and copies its answer into out; returns the answer's length,
     * or a negative error code.
     */
    int AlgHandshake(byte[] in, int inLen, byte[] out, int outLen);

    int AlgHandshakeForTMF20(byte[] data);

    int AlgHandshakeForSM861(byte[] a, byte[] b);

    int AlgHandshakeForSM861Ex(byte[] a, byte[] b);

    int AlgHandshakeForSM861V3(byte[] a, byte[] b);
}
