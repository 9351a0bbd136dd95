/*
 * Single-shot AES-GCM through Bouncy Castle; every call builds a fresh cipher, so no state carries
 * over from one call to the next.
 */
package com.lanmelix.cipher;

import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.modes.GCMBlockCipher;
import org.bouncycastle.crypto.modes.GCMModeCipher;
import org.bouncycastle.crypto.params.AEADParameters;
import org.bouncycastle.crypto.params.KeyParameter;

public class Encrypt {

    /**
     * A 128-bit tag, so encryption adds 16 bytes and decryption expects those 16 at the end.
     */
    private static final int GCM_TAG_BITS = 128;

    /**
     * AES/GCM/NoPadding with a 128-bit tag: encrypts (the tag appended) or decrypts and verifies.
     */
    public static byte[] encryptAES_GCM_NOPADDINGSessionKey(boolean encrypt, byte[] key, byte[] iv, byte[] aad, byte[] data) throws InvalidCipherTextException {
        GCMModeCipher cipher = GCMBlockCipher.newInstance(AESEngine.newInstance());
        cipher.init(encrypt, new AEADParameters(new KeyParameter(key), GCM_TAG_BITS, iv, aad));
        // getOutputSize is an upper bound: encrypting 100 bytes gives 116, and decrypting those
        // 116 gives 100.
        byte[] out = new byte[cipher.getOutputSize(data.length)];
        int len = cipher.processBytes(data, 0, data.length, out, 0);
        // On encryption doFinal writes the tag; on decryption it checks the tag and throws
        // InvalidCipherTextException on a mismatch, so nothing is returned in that case.
        len += cipher.doFinal(out, len);
        if (len == out.length) {
            return out;
        }
        byte[] trimmed = new byte[len];
        System.arraycopy(out, 0, trimmed, 0, len);
        return trimmed;
    }
}
