/*
 * RSA encryption with PKCS#1 v1.5 padding for two key sources. A raw device key blob or a
 * certificate's key is turned into a JCA public key, and both paths go through one private helper.
 */
package com.lanmelix.cipher;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;

public class RSAEncrypt {

    private static final String RSA_PKCS1 = "RSA/ECB/PKCS1Padding";

    /**
     * The device key blob: 2 header bytes, a 128-byte modulus and a 128-byte public exponent, both
     * unsigned big-endian (a CRC may follow). Returns null when the blob is too short or no key.
     */
    public static RSAPublicKey DeviceRSAPubKeyToJavaPubKey(byte[] devKey) {
        // 258 is 2 header bytes plus 128 plus 128; a null or shorter blob gives null before any
        // copying.
        if (devKey == null || devKey.length < 258) {
            return null;
        }
        try {
            // Signum 1 reads the bytes as unsigned, so a modulus whose first byte is 0xC0 stays
            // positive instead of turning negative.
            BigInteger modulus = new BigInteger(1, Arrays.copyOfRange(devKey, 2, 130));
            BigInteger exponent = new BigInteger(1, Arrays.copyOfRange(devKey, 130, 258));
            return (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(modulus, exponent));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * RSA with PKCS#1 v1.5 padding.
     */
    public static byte[] encrypt(RSAPublicKey key, byte[] plain) throws Exception {
        // The cast selects the PublicKey overload; without it this call would resolve to this same
        // method and recurse.
        return encrypt((PublicKey) key, plain);
    }

    private static byte[] encrypt(PublicKey key, byte[] plain) throws Exception {
        Cipher cipher = Cipher.getInstance(RSA_PKCS1);
        cipher.init(Cipher.ENCRYPT_MODE, key);
        // For a 1024-bit key the output is 128 bytes, and plain may hold at most 117 bytes; longer
        // input throws.
        return cipher.doFinal(plain);
    }

    /**
     * Encrypts in[0, inLen) with the public key of the certificate cert[0, certLen) into out and
     * its length into outLen[0]. Returns 0, or -1 when the certificate or the encryption fails.
     */
    public static int encryptX509(byte[] cert, int certLen, byte[] in, int inLen, byte[] out, int[] outLen) {
        java.security.cert.X509Certificate certificate = GetX509PubKey.parse(cert, certLen);
        if (certificate == null) {
            return -1;
        }
        try {
            byte[] encrypted = encrypt(certificate.getPublicKey(), Arrays.copyOf(in, inLen));
            // out must hold the key's modulus length; a shorter out makes arraycopy throw, and the
            // catch turns that into -1.
            System.arraycopy(encrypted, 0, out, 0, encrypted.length);
            outLen[0] = encrypted.length;
            return 0;
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }
}
