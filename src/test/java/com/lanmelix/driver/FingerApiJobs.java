/*
 * Static routines that drive an opened FingerApi against a SimSensor and check both sides: the
 * codes, sw1 statuses and data the API returns, and the sensor fields those calls should change.
 * Most routines place a finger before enrolling. Several need a fresh sensor, with an empty store
 * or feature type 0. The helpers at the end compute expected values outside the code under test: a
 * host SHA-256, a JCA signature check, a self-signed certificate over CERT_KEYS, and beans whose
 * strings equal their field names.
 */
package com.lanmelix.driver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.lanmelix.alg.handshake.AlgHandshake;
import com.lanmelix.bean.CaptureConfig;
import com.lanmelix.bean.CaptureDetail;
import com.lanmelix.bean.CaptureRequest;
import com.lanmelix.bean.MXDeviceInfo;
import com.lanmelix.bean.MXDigitalid;
import com.lanmelix.common.MxResult;
import com.lanmelix.sim.SimSensor;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.TBSCertificate;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V1TBSCertificateGenerator;
import org.json.JSONObject;
import org.zz.jni.LFDResidualApi;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Random;

/**
 * The job checks that the VC, UART and SPI tests share: each transport's test opens its sensor and
 * calls one of these from its own short @Test, so the same job runs through each protocol's code.
 */
public final class FingerApiJobs {

    /** The key pair behind the test's self-signed certificate (made once). */
    public static final KeyPair CERT_KEYS = newRsa();
    /** The SHA-256 DigestInfo prefix the hosts put before a digest to sign it. */
    private static final byte[] SHA256_INFO = {48, 49, 48, 13, 6, 9, 96, -122, 72, 1, 101, 3, 4, 2, 1, 5, 0, 4, 32};

    private FingerApiJobs() {
    }

    public static void serialNumberIsSetAndReadBack(FingerApi api, SimSensor sensor) {
        MxResult<Boolean> set = api.setDeviceSerialNumber("SN-0042");
        // getData is unboxed only after isSuccess passes, because && stops at the first false.
        assertTrue(set.isSuccess() && set.getData());
        // The sensor's own field is checked as well as the read-back below, so the serial must
        // have reached the device.
        assertEquals("SN-0042", sensor.serialNumber);
        assertEquals("SN-0042", api.getDeviceSerialNumber().getData());
    }

    public static void featureTypeIsSetAndReadBack(FingerApi api, SimSensor sensor) {
        // Expects a fresh sensor still at type 0 before the set.
        assertEquals(0, (int) api.getFeatureType().getData());
        MxResult<Boolean> set = api.setFeatureType(1);
        assertTrue(set.isSuccess() && set.getData());
        assertEquals(1, sensor.featureType);
        assertEquals(1, (int) api.getFeatureType().getData());
    }

    /** The code reports (total - used) / total. */
    public static void storeCapacityCountsTheEnrolledTemplate(FingerApi api, SimSensor sensor, byte[] finger) {
        sensor.placeFinger(finger);
        assertTrue(api.enroll(0, 5, false).isSuccess());
        // One template out of 1000 gives 999/1000, which holds only if the store was empty before
        // id 5 was enrolled.
        assertEquals("999/1000", api.getStoreMaxNumber().getData());
        assertArrayEquals(new int[]{999, 1000}, api.getStoreMaxNumber(0).getData());
    }

    /** lamp(1, on) lights the sensor's lamp 2 and lamp(1, 0) puts it out; a model without a lamp answers null. */
    public static void lampFollowsTheCommand(FingerApi api, SimSensor sensor, boolean offersLamp) {
        MxResult<Boolean> on = api.lamp(1, 1);
        // The null check must come first, because calling isSuccess on a null return would throw.
        if (!offersLamp) {
            assertNull(on);
            return;
        }
        assertTrue(on.isSuccess());
        assertEquals(2, sensor.lamp);
        assertTrue(api.lamp(1, 0).isSuccess());
        assertEquals(0, sensor.lamp);
    }

    public static void enrolledFingerIsVerifiedMatchedAndFound(FingerApi api, SimSensor sensor, byte[] finger, byte[] otherFinger) {
        sensor.placeFinger(finger);
        // Enrolls the placed finger at id 5; verify and search below read the same finger from the
        // sensor.
        assertTrue(api.enroll(0, 5, true).isSuccess());
        assertTrue(api.verify(0, 5).isSuccess());
        assertEquals(5, (int) api.search(0, 100).getData());
        // fingerEnroll(0, 1, false) must succeed before match(0, 5, 0, 1) and fingerSearch(1, 0,
        // 100), and the search must then name id 5.
        assertTrue(api.fingerEnroll(0, 1, false).isSuccess());
        assertTrue(api.match(0, 5, 0, 1).isSuccess());
        assertEquals(5, (int) api.fingerSearch(1, 0, 100).getData());
        sensor.placeFinger(otherFinger);
        // With a different finger the calls still return, and the failure shows in sw1 as the
        // sensor's status.
        assertEquals(SimSensor.ST_NOT_MATCH, api.verify(0, 5).getSw1());
        assertEquals(SimSensor.ST_NOT_FOUND, api.search(0, 100).getSw1());
        // Enrolling id 6 after the failed lookups shows that they left the sensor able to enroll.
        assertTrue(api.enroll(0, 6, true).isSuccess());
    }

    /** fingerDelete's body is (first id, count). */
    public static void deleteAndEraseEmptyTheStore(FingerApi api, SimSensor sensor, byte[] finger) {
        sensor.placeFinger(finger);
        api.enroll(0, 5, false);
        api.enroll(0, 6, false);
        // Starting at 5 with a count of 1 removes id 5 only and leaves 6.
        assertTrue(api.fingerDelete(5, 1).isSuccess());
        // Matching the deleted id 5 against 6 gives ST_EMPTY in sw1, while search still finds 6.
        assertEquals(SimSensor.ST_EMPTY, api.match(0, 5, 0, 6).getSw1());
        assertEquals(6, (int) api.search(0, 100).getData());
        assertTrue(api.fingerErase().isSuccess());
        // After erase even id 6 is empty, and the next line checks that the sensor's store count
        // agrees.
        assertEquals(SimSensor.ST_EMPTY, api.verify(0, 6).getSw1());
        assertEquals(0, sensor.storeCount()[1]);
    }

    /** Uploads the feature of id 5 and downloads it to id 7, both under config, then reads id 7 back plainly. */
    public static void featureUploadAndDownload(FingerApi api, SimSensor sensor, byte[] finger, CaptureConfig config) {
        sensor.placeFinger(finger);
        api.enroll(0, 5, false);
        // Although sent under config, the uploaded bytes must equal the sensor's plain feature for
        // this finger.
        byte[] feature = api.uploadFeature(0, 5, 0, config).getData();
        assertArrayEquals(sensor.featureOf(finger), feature);
        // The same bytes, downloaded to id 7 under config, must match id 5.
        assertTrue(api.downloadFeature(0, 7, 0, feature, config).isSuccess());
        assertTrue(api.match(0, 5, 0, 7).isSuccess());
        // Uploading id 7 without config returns the same bytes, so download stored the plain
        // feature.
        assertArrayEquals(feature, api.uploadFeature(0, 7, 0).getData());
    }

    public static void filesAreWrittenReadDeletedAndTheFtmRead(FingerApi api, SimSensor sensor) throws Exception {
        byte[] file = "certificate".getBytes(StandardCharsets.US_ASCII);
        assertTrue(api.writeFileToDevice(2, file.length, file).isSuccess());
        assertArrayEquals(file, api.readFileFromDevice(2).getData());
        assertTrue(api.deleteFileFromDevice(2).isSuccess());
        // After deletion the read reports ST_EMPTY in sw1 instead of returning data.
        assertEquals(SimSensor.ST_EMPTY, api.readFileFromDevice(2).getSw1());
        // FTM_SLOT is filled on the sensor directly, so readFTM is tested without any write
        // through the API.
        sensor.writeFile(SimSensor.FTM_SLOT, file);
        assertArrayEquals(file, api.readFTM().getData());
    }

    /** Up to 2048 bytes the device digests the whole input; past that the device the head and the host the whole. */
    public static void digests(FingerApi api) throws Exception {
        byte[] data = new byte[3000];
        Arrays.fill(data, (byte) 7);
        // digest(1, 100, data) must hash only the first 100 of the 3000 bytes.
        assertArrayEquals(sha256(Arrays.copyOf(data, 100)), api.digest(1, 100, data).getData());
        // 100 stays within 2048 and 3000 goes past it, so both paths through
        // tmfGenerateDigestForJni run; each must equal the host digest of the first length bytes.
        for (int length : new int[]{100, data.length}) {
            // The buffer is larger than the 32 bytes SHA-256 fills; digestLength[0] says how many
            // of them are valid.
            byte[] digest = new byte[100];
            int[] digestLength = new int[1];
            assertEquals(0, api.tmfGenerateDigestForJni((byte) 1, data, length, digest, digestLength));
            assertArrayEquals(sha256(Arrays.copyOf(data, length)), Arrays.copyOf(digest, digestLength[0]));
        }
    }

    /**
     * Makes key 2 anew twice, checks the exported public key and a SHA256withRSA signature made from
     * the DigestInfo the hosts send; returns the key (X.509 DER). A model without outRSAKeyPair answers null.
     */
    public static byte[] rsaKeysAndSigning(FingerApi api, SimSensor sensor, boolean exportsKeyPair) throws Exception {
        assertTrue(api.genRSAKeyAir(2).isSuccess());
        byte[] first = api.outRSAKeyAir(2).getData();
        assertTrue(api.genRSAKeyPair(2).isSuccess());
        byte[] key = api.outRSAKeyAir(2).getData();
        // The two exports must differ, which shows that the second generation replaced the key
        // rather than keeping it.
        assertFalse(Arrays.equals(first, key));
        // The export must equal the sensor's slot 2 public key byte for byte, in the encoding that
        // X509EncodedKeySpec reads below.
        assertArrayEquals(sensor.rsaPublicKey(2), key);
        MxResult<byte[]> pair = api.outRSAKeyPair(2);
        // A missing call maps both sides to null, so one assertion covers both kinds of model.
        assertArrayEquals(exportsKeyPair ? key : null, pair == null ? null : pair.getData());
        byte[] message = "to sign".getBytes(StandardCharsets.US_ASCII);
        // toSign is SHA256_INFO followed by the 32-byte hash of message; signing these bytes as
        // given must yield a signature that checks as SHA256withRSA over message itself.
        byte[] toSign = Arrays.copyOf(SHA256_INFO, SHA256_INFO.length + 32);
        System.arraycopy(sha256(message), 0, toSign, SHA256_INFO.length, 32);
        byte[] signature = api.signData(2, toSign.length, toSign).getData();
        // The key is rebuilt from the exported bytes, so a wrong export also fails verification.
        PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(key));
        assertTrue(verifies(publicKey, message, signature));
        return key;
    }

    /** mxGetDeviceInfo answers header.payload.signature, the payload signed with the device's key 1. */
    public static void deviceInfoIsSignedByTheSensor(FingerApi api, SimSensor sensor) throws Exception {
        // filled makes every header and payload string predictable without setting each field.
        MXDeviceInfo info = filled(new MXDeviceInfo());
        // split takes a regex, so the dot is escaped; a bare dot would match every character.
        String[] token = new String(api.mxGetDeviceInfo(info, filled(new MXDigitalid())).getData(),
                StandardCharsets.UTF_8).split("\\.");
        assertEquals(info.getDeviceInfoHeader(), token[0]);
        // The middle part is URL-safe Base64 JSON whose serialNo must be the serial held by the
        // sensor.
        JSONObject payload = new JSONObject(new String(Base64.getUrlDecoder().decode(token[1]), StandardCharsets.UTF_8));
        assertEquals(sensor.serialNumber, payload.getString("serialNo"));
        // The signed input is the first two parts joined by a dot, checked against the public half
        // of the sensor's key 1.
        byte[] signed = (token[0] + "." + token[1]).getBytes(StandardCharsets.UTF_8);
        assertTrue(verifies(sensor.rsaKey(1).getPublic(), signed, Base64.getUrlDecoder().decode(token[2])));
    }

    /** mxCaptureCompressEncryptAndSign for a request carrying the test's certificate, with a finger placed. */
    public static void captureIsCompressedEncryptedAndSigned(FingerApi api, SimSensor sensor, byte[] finger, Context context)
            throws Exception {
        sensor.placeFinger(finger);
        CaptureRequest request = filled(new CaptureRequest());
        // The certificate's key is the public half of CERT_KEYS; the job never decrypts anything
        // and checks only the form of the reply.
        request.setMosipEncryptCert(Base64.getEncoder().encodeToString(certificate()));
        CaptureDetail detail = filled(new CaptureDetail());
        // The reply is JSON whose first biometrics entry must show error code "0", the request's
        // specVersion, and data that decodes to JSON carrying the detail's bioSubType.
        byte[] reply = api.mxCaptureCompressEncryptAndSign(context, request, detail, filled(new MXDigitalid())).getData();
        JSONObject biometric = new JSONObject(new String(reply, StandardCharsets.UTF_8))
                .getJSONArray("biometrics").getJSONObject(0);
        assertEquals("0", biometric.getJSONObject("error").getString("errorCode"));
        assertEquals(request.getSpecVersion(), biometric.getString("specVersion"));
        JSONObject data = new JSONObject(new String(Base64.getUrlDecoder().decode(biometric.getString("data")),
                StandardCharsets.UTF_8));
        assertEquals(detail.getBioSubType(), data.getString("bioSubType"));
    }

    /**
     * The handshake reaches the sensor, which answers; the stand-in library still refuses. A model that
     * asks the LFD library is refused its licence and reports the library's versions; one that doesn't
     * (SM8YMVcApi) answers success by itself and reports no versions.
     */
    public static void handshakeLicenceAndVersions(FingerApi api, Context context, boolean asksTheLfdLibrary) {
        // Init returns AlgHandshake's unverified code, yet free must still succeed after it.
        assertEquals(AlgHandshake.Error_AlgHandshakeUnverified.Code, api.algHandshakeInit().getCode());
        assertTrue(api.algHandshakeFree().isSuccess());
        assertEquals(asksTheLfdLibrary ? LFDResidualApi.ERROR_NOT_AUTHORISED : 0, api.authLFDResidualAlg(context).getCode());
        assertTrue(api.freeLFDResidualAlg().isSuccess());
        assertEquals("2.1.5", api.getSDKVersion());
        assertEquals(asksTheLfdLibrary ? LFDResidualApi.getLFDAlgVersion() : null, api.getLFDAlgVersion());
        assertEquals(asksTheLfdLibrary ? LFDResidualApi.getRFDAlgVersion() : null, api.getRFDAlgVersion());
    }

    /**
     * enterUpgrade with a 256-byte header, then upgrade of header + bodyBytes random bytes, through a
     * model the app builds; progress is the (index/total) list the callback gets.
     */
    public static void firmwareUpgrade(FingerApi model, SimSensor sensor, int bodyBytes, String... progress) {
        // 256 header bytes plus bodyBytes, drawn from a fixed seed so the image is the same on
        // every run.
        byte[] firmware = new byte[256 + bodyBytes];
        new Random(7).nextBytes(firmware);
        byte[] header = Arrays.copyOf(firmware, 256);
        // Only the header goes to enterUpgrade, and the sensor must record it together with type
        // 1.
        assertTrue(model.enterUpgrade(1, header).isSuccess());
        assertEquals(1, sensor.upgradeType);
        assertArrayEquals(header, sensor.upgradeHeader);
        List<String> reported = new ArrayList<>();
        // upgrade gets the whole image, header included, yet the sensor must receive only the
        // bytes after the first 256, as checked below.
        assertTrue(model.upgrade(firmware, (index, total) -> reported.add(index + "/" + total)).isSuccess());
        // Each (index, total) pair is compared in order with the caller's strings, so every
        // transport states its own count of calls.
        assertEquals(Arrays.asList(progress), reported);
        assertArrayEquals(Arrays.copyOfRange(firmware, 256, firmware.length), sensor.upgradeData.toByteArray());
        assertEquals(0, model.closeDevice());
    }

    public static byte[] sha256(byte[] data) throws Exception {
        return MessageDigest.getInstance("SHA-256").digest(data);
    }

    /** True when signature is key's SHA256withRSA signature of data. */
    public static boolean verifies(PublicKey key, byte[] data, byte[] signature) throws Exception {
        Signature s = Signature.getInstance("SHA256withRSA");
        s.initVerify(key);
        s.update(data);
        return s.verify(signature);
    }

    /** A self-signed X.509 certificate (DER) of CERT_KEYS. */
    public static byte[] certificate() throws Exception {
        AlgorithmIdentifier sha256Rsa = new AlgorithmIdentifier(PKCSObjectIdentifiers.sha256WithRSAEncryption, DERNull.INSTANCE);
        X500Name name = new X500Name("CN=sim");
        // A version 1 TBS has no extensions field, so only these fields and the outer signature
        // are needed.
        V1TBSCertificateGenerator tbs = new V1TBSCertificateGenerator();
        tbs.setSerialNumber(new ASN1Integer(1));
        tbs.setSignature(sha256Rsa);
        tbs.setIssuer(name);
        tbs.setSubject(name);
        tbs.setStartDate(new Time(new Date(0)));
        tbs.setEndDate(new Time(new Date(4102444800000L)));
        // The subject key is the public key of CERT_KEYS, so data encrypted under this certificate
        // can be opened with the private key of CERT_KEYS.
        tbs.setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(CERT_KEYS.getPublic().getEncoded()));
        TBSCertificate cert = tbs.generateTBSCertificate();
        Signature s = Signature.getInstance("SHA256withRSA");
        s.initSign(CERT_KEYS.getPrivate());
        // Issuer and subject share one name, and the same key pair signs, so the certificate is
        // self-signed.
        s.update(cert.getEncoded());
        // The outer sequence holds the TBS, an algorithm identifier equal to the one inside the
        // TBS, and the signature as a bit string.
        return new DERSequence(new ASN1Encodable[]{cert, sha256Rsa, new DERBitString(s.sign())}).getEncoded();
    }

    /** The bean with every String field set to its own name. */
    public static <T> T filled(T bean) throws IllegalAccessException {
        // getDeclaredFields covers only the bean's own class, not its superclasses, and fields
        // that are not strings keep their defaults.
        for (Field f : bean.getClass().getDeclaredFields()) {
            if (f.getType() == String.class) {
                f.setAccessible(true);
                f.set(bean, f.getName());
            }
        }
        return bean;
    }

    private static KeyPair newRsa() {
        try {
            KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
            // 2048 bits; CERT_KEYS calls this once, when the class loads.
            g.initialize(2048);
            return g.generateKeyPair();
        } catch (Exception e) {
            // Rethrown unchecked so that the static field initialiser can call this.
            throw new IllegalStateException(e);
        }
    }
}
