package com.lanmelix.driver.usb.vc;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.lanmelix.bean.AESConfig;
import com.lanmelix.bean.CaptureConfig;
import com.lanmelix.driver.FingerApiFactory;
import com.lanmelix.driver.usb.FingerApiUsbWrapper;
import com.lanmelix.sim.SimFingers;
import com.lanmelix.sim.SimSensor;
import com.lanmelix.sim.VcUsbPeer;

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
import org.junit.Before;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameter;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Plays the app's part for the VC sensors: attaches a simulated sensor and opens it through
 * FingerApiFactory. Run with ParameterizedRobolectricTestRunner, a subclass gets it opened in
 * @Before once for each model's version string (SM93MVcApi, SM92MSVcApi, SM8YMVcApi); another
 * subclass opens it itself or sets mVersion.
 */
public abstract class VcTestBase {

    static final String SM93 = "SM-93M-V1.0";
    static final String SM92 = "SM-92MS-V2.0";
    static final String SM8Y = "SM-811-V1.0";
    /** The two fingers (SimFingers seeds) the tests place: good area and quality. */
    static final int FINGER_A = 1;
    static final int FINGER_B = 5;

    /** The key pair behind the test's self-signed certificate (made once). */
    static final KeyPair CERT_KEYS = newRsa();

    @Parameters(name = "{0}")
    public static List<Object[]> versions() {
        return Arrays.asList(new Object[][]{{SM93}, {SM92}, {SM8Y}});
    }

    @Parameter
    public String mVersion;

    protected final Context mContext = RuntimeEnvironment.getApplication();
    protected final SimSensor mSensor = new SimSensor();
    protected VcUsbPeer mPeer;
    protected FingerApiUsbWrapper mApi;

    @Before
    public void setUp() {
        FingerApiFactory.mHardwareType = 0;
        if (mVersion != null) {
            assertEquals(0, open(mVersion, true));
        }
    }

    /** Attaches the sensor with this version and runs getInstance, create and openDevice. */
    protected int open(String version, boolean permission) {
        mSensor.version = version;
        mPeer = VcUsbPeer.attach(mContext, mSensor, permission);
        mApi = (FingerApiUsbWrapper) FingerApiFactory.getInstance(mContext, FingerApiFactory.USB);
        mApi.create(mContext);
        return mApi.openDevice();
    }

    protected byte[] place(int seed) {
        byte[] finger = SimFingers.finger(mSensor.width, mSensor.height, seed);
        mSensor.placeFinger(finger);
        return finger;
    }

    protected boolean is8Y() {
        return SM8Y.equals(mVersion);
    }

    /** A config that switches the sensor's AES session on (AES status 2). */
    static CaptureConfig aes() {
        AESConfig key = new AESConfig();
        key.setKey("0123456789abcdef");
        return CaptureConfig.newInstance().setAESStatus(CaptureConfig.AES_DEVICE).setAESConfig(key);
    }

    /** The bean with every String field set to its own name. */
    static <T> T filled(T bean) throws IllegalAccessException {
        for (Field f : bean.getClass().getDeclaredFields()) {
            if (f.getType() == String.class) {
                f.setAccessible(true);
                f.set(bean, f.getName());
            }
        }
        return bean;
    }

    static byte[] sha256(byte[] data) throws Exception {
        return MessageDigest.getInstance("SHA-256").digest(data);
    }

    /** True when signature is key's SHA256withRSA signature of data. */
    static boolean verifies(PublicKey key, byte[] data, byte[] signature) throws Exception {
        Signature s = Signature.getInstance("SHA256withRSA");
        s.initVerify(key);
        s.update(data);
        return s.verify(signature);
    }

    /** A self-signed X.509 certificate (DER) of CERT_KEYS. */
    static byte[] certificate() throws Exception {
        AlgorithmIdentifier sha256Rsa = new AlgorithmIdentifier(PKCSObjectIdentifiers.sha256WithRSAEncryption, DERNull.INSTANCE);
        X500Name name = new X500Name("CN=sim");
        V1TBSCertificateGenerator tbs = new V1TBSCertificateGenerator();
        tbs.setSerialNumber(new ASN1Integer(1));
        tbs.setSignature(sha256Rsa);
        tbs.setIssuer(name);
        tbs.setSubject(name);
        tbs.setStartDate(new Time(new Date(0)));
        tbs.setEndDate(new Time(new Date(4102444800000L)));
        tbs.setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(CERT_KEYS.getPublic().getEncoded()));
        TBSCertificate cert = tbs.generateTBSCertificate();
        Signature s = Signature.getInstance("SHA256withRSA");
        s.initSign(CERT_KEYS.getPrivate());
        s.update(cert.getEncoded());
        return new DERSequence(new ASN1Encodable[]{cert, sha256Rsa, new DERBitString(s.sign())}).getEncoded();
    }

    private static KeyPair newRsa() {
        try {
            KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
            g.initialize(2048);
            return g.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
