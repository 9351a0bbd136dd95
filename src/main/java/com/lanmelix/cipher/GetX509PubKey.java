/*
 * Parses the first len bytes of an array as an X.509 certificate. ExtractPubKey returns that
 * certificate's public key, and RSAEncrypt.encryptX509 calls parse to get the whole certificate.
 */
package com.lanmelix.cipher;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;

public class GetX509PubKey {

    /**
     * The certificate's public key (SubjectPublicKeyInfo DER), or null when the first len bytes
     * hold no certificate. Trailing zero bytes after the certificate are ignored.
     */
    public static byte[] ExtractPubKey(byte[] x509, int len) {
        X509Certificate certificate = parse(x509, len);
        return certificate == null ? null : certificate.getPublicKey().getEncoded();
    }

    static X509Certificate parse(byte[] x509, int len) {
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            // Arrays.copyOf cuts the input to len bytes, or pads it with zeros when len exceeds
            // the array; a negative len throws here.
            return (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(Arrays.copyOf(x509, len)));
        } catch (CertificateException e) {
            // A failed parse is printed and turned into null, which both callers check for.
            e.printStackTrace();
            return null;
        }
    }
}
