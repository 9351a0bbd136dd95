/*
 * Converts X.509 certificate bytes into other forms. One method extracts the public key through
 * GetX509PubKey into caller-supplied output arrays and reports the outcome as an int code. The
 * other reparses the certificate with the platform X.509 CertificateFactory and returns its
 * encoded form.
 */
package com.lanmelix.utils;

import android.util.Log;

import com.lanmelix.cipher.GetX509PubKey;
import com.lanmelix.common.LogUtils;
import com.lanmelix.common.MxErrorCode;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Arrays;

public class CertParseUnit {

    /**
     * Results come back through output parameters. mosipPubkey must be at least as long as the
     * extracted key, or System.arraycopy throws, and mosipX509PubLen[0] receives the key length.
     * It returns 0 on success, -1 when no key is extracted, and the X509_EXCEPTION code for null
     * input.
     */
    public static int X509Certificate2RsaPublicKey(byte[] mosipX509Data, byte[] mosipPubkey, int[] mosipX509PubLen) {
        if (mosipX509Data == null) {
            return MxErrorCode.X509_EXCEPTION.getCode();
        }
        byte[] pubKey = GetX509PubKey.ExtractPubKey(mosipX509Data,
                mosipX509Data.length);
        Log.e("X509Tempbuffer", "X509Tempbuffer" + (pubKey == null ? 0 : pubKey.length));

        if (pubKey != null && pubKey.length > 0) {
            mosipX509PubLen[0] = pubKey.length;
            System.arraycopy(pubKey, 0, mosipPubkey, 0, pubKey.length);
            return 0;
        } else {
            return -1;
        }
    }

    public static byte[] getEncoded(byte[] mosipX509Data, int mosipX509DataLen) {
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            // Arrays.copyOf truncates the input to mosipX509DataLen bytes, or pads it with zeros
            // when that length exceeds the array. A negative length throws, and that exception is
            // not caught below.
            InputStream fis = new ByteArrayInputStream(Arrays.copyOf(mosipX509Data, mosipX509DataLen));
            Certificate c = cf.generateCertificate(fis);
            fis.close();
            byte[] encoded = c.getEncoded();
            LogUtils.d("MOSIP","X509 encoded:  %s",encoded);
            LogUtils.d("MOSIP","X509 encoded.length:  %s",encoded.length);
            return encoded;
        } catch (CertificateException | IOException e) {
            e.printStackTrace();
        }
        // A null return means parsing or encoding failed, so callers must check for it.
        return null;
    }

}
