/*
 * Stand-in for the algorithm handshake library (a native library that can't be had here). Init
 * sends a random challenge to the sensor through the client and returns the client's error when the
 * exchange fails. Without the maker's key it can't tell a genuine sensor from another, so after a
 * good exchange it still refuses.
 */
package com.lanmelix.alg.handshake;

import java.security.SecureRandom;

public class AlgHandshake {

    public static class Error {
        public final int Code;

        Error(int code) {
            Code = code;
        }
    }

    public static final Error Error_AlgHandshakeSuccess = new Error(0);

    public static final Error Error_AlgHandshakeUnverified = new Error(-2001);

    public static final Error Error_AlgHandshakeNoAnswer = new Error(-2002);

    private static final int CHALLENGE_LEN = 32;

    /** Also the time in ms the protocols give the sensor to answer. */
    private static final int ANSWER_LEN = 4096;

    public static int AlgHandshakeInit(MxAlgHandshakeClient client) {
        byte[] challenge = new byte[CHALLENGE_LEN];
        new SecureRandom().nextBytes(challenge);
        byte[] answer = new byte[ANSWER_LEN];
        int ret = client.AlgHandshake(challenge, challenge.length, answer, answer.length);
        if (ret < 0) {
            return ret;
        }
        if (ret == 0) {
            return Error_AlgHandshakeNoAnswer.Code;
        }
        return Error_AlgHandshakeUnverified.Code;
    }

    public static int AlgHandshakeFree() {
        return Error_AlgHandshakeSuccess.Code;
    }
}
