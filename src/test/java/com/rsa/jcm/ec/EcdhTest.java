package com.rsa.jcm.ec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.ECPublicKeySpec;
import java.util.Arrays;

import javax.crypto.KeyAgreement;

import com.rsa.crypto.InvalidKeyException;
import com.rsa.crypto.KeyPair;

import org.junit.Test;

/**
 * EC key generation and ECDH against the JDK's "EC" KeyPairGenerator and "ECDH" KeyAgreement, and
 * cofactor ECDH on the binary curve K-233 (cofactor 4).
 */
public class EcdhTest {

    static final ProviderContext CTX = new ProviderContext();

    static KeyPair generate(EcCurveParams curve, long seed) {
        ECKeyPairGen gen = new ECKeyPairGen(CTX);
        gen.initialize(curve, new TestRandom(seed));
        return gen.generate(false);
    }

    static ECParameterSpec jdkParams(String name) throws Exception {
        AlgorithmParameters p = AlgorithmParameters.getInstance("EC");
        p.init(new ECGenParameterSpec(name));
        return p.getParameterSpec(ECParameterSpec.class);
    }

    /** The module's public point as a JDK key (X9.62 uncompressed encoding 04 || X || Y). */
    static ECPublicKey toJdk(ECPublicKeyImpl pub, ECParameterSpec spec) throws Exception {
        byte[] enc = pub.getPublicPoint().getEncoded();
        int len = (enc.length - 1) / 2;
        ECPoint w = new ECPoint(new BigInteger(1, Arrays.copyOfRange(enc, 1, 1 + len)),
                new BigInteger(1, Arrays.copyOfRange(enc, 1 + len, enc.length)));
        return (ECPublicKey) KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(w, spec));
    }

    static ECPrivateKey toJdk(EcPrivateKeyImpl priv, ECParameterSpec spec) throws Exception {
        BigInteger d = new BigInteger(1, ((BigNumber) priv.getD()).toOctetString());
        return (ECPrivateKey) KeyFactory.getInstance("EC").generatePrivate(new ECPrivateKeySpec(d, spec));
    }

    /** A JDK public key as the module's, decoded from 04 || X || Y. */
    static ECPublicKeyImpl fromJdk(ECPublicKey pub, EcCurveParams curve) {
        int len = (pub.getParams().getCurve().getField().getFieldSize() + 7) / 8;
        byte[] enc = new byte[1 + 2 * len];
        enc[0] = 4;
        put(pub.getW().getAffineX(), enc, 1, len);
        put(pub.getW().getAffineY(), enc, 1 + len, len);
        return new ECPublicKeyImpl(CTX, new ECPoint2(curve.resolveParams(), enc, 0, enc.length), curve);
    }

    private static void put(BigInteger v, byte[] out, int off, int len) {
        byte[] b = v.toByteArray();
        int n = Math.min(b.length, len);
        System.arraycopy(b, b.length - n, out, off + len - n, n);
    }

    static byte[] agree(AgreementBase ka, KeyPair own, com.rsa.crypto.PublicKey other) {
        ka.init(own.getPrivate());
        ka.doPhase(other, true);
        return ka.getSecret();
    }

    /** The module's secret for (its d, JDK's Q) equals the JDK's for (JDK's d, module's Q). */
    @Test
    public void p256AgreesWithJdk() throws Exception {
        ECParameterSpec spec = jdkParams("secp256r1");
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC");
        kpg.initialize(new ECGenParameterSpec("secp256r1"));
        for (int i = 0; i < 3; i++) {
            java.security.KeyPair jdk = kpg.generateKeyPair();
            KeyPair mod = generate(EcCurveParams.P256, 100 + i);

            byte[] moduleSecret = agree(new AgreementBase(CTX), mod,
                    fromJdk((ECPublicKey) jdk.getPublic(), EcCurveParams.P256));

            KeyAgreement ka = KeyAgreement.getInstance("ECDH");
            ka.init(jdk.getPrivate());
            ka.doPhase(toJdk((ECPublicKeyImpl) mod.getPublic(), spec), true);
            assertArrayEquals(ka.generateSecret(), moduleSecret);
        }
    }

    /** The generated key pair: Q = dG as the JDK computes it, d in [1, n-1]. */
    @Test
    public void generatedPublicPointIsDTimesG() throws Exception {
        ECParameterSpec spec = jdkParams("secp256r1");
        KeyPair mod = generate(EcCurveParams.P256, 7);
        // ECDH with the base point as the other public key gives x(dG) in the JDK.
        ECPublicKey g = (ECPublicKey) KeyFactory.getInstance("EC")
                .generatePublic(new ECPublicKeySpec(spec.getGenerator(), spec));
        KeyAgreement ka = KeyAgreement.getInstance("ECDH");
        ka.init(toJdk((EcPrivateKeyImpl) mod.getPrivate(), spec));
        ka.doPhase(g, true);
        byte[] enc = ((ECPublicKeyImpl) mod.getPublic()).getPublicPoint().getEncoded();
        assertArrayEquals(ka.generateSecret(), Arrays.copyOfRange(enc, 1, 33));
        BigInteger d = new BigInteger(1, ((BigNumber) ((EcPrivateKeyImpl) mod.getPrivate()).getD()).toOctetString());
        assertEquals(1, d.signum());
        assertEquals(-1, d.compareTo(spec.getOrder()));
    }

    /** Cofactor ECDH on K-233: both sides reach the same 30-byte secret. */
    @Test
    public void cofactorEcdhOnK233() {
        KeyPair a = generate(EcCurveParams.K233, 1);
        KeyPair b = generate(EcCurveParams.K233, 2);
        byte[] ab = agree(new CofactorECDH(CTX), a, b.getPublic());
        byte[] ba = agree(new CofactorECDH(CTX), b, a.getPublic());
        assertEquals(30, ab.length);
        assertArrayEquals(ab, ba);
    }

    /**
     * (0, 1) lies on K-233 (y^2 + xy = x^3 + 1) and is its own negative, so its order is 2. The
     * cofactor 4 sends every multiple of it to infinity, which is rejected; plain ECDH lands on the
     * point itself (x = 0) with d = 5, and on infinity, rejected, with d = 2.
     */
    @Test
    public void smallOrderPointRejectedWithCofactor() {
        byte[] enc = new byte[61];
        enc[0] = 4;
        enc[60] = 1;
        ECPublicKeyImpl low = new ECPublicKeyImpl(CTX,
                new ECPoint2(EcCurveParams.K233.resolveParams(), enc, 0, enc.length), EcCurveParams.K233);
        AgreementBase plain = new AgreementBase(CTX);
        plain.init(new EcPrivateKeyImpl(CTX, new BigNumber(5), EcCurveParams.K233));
        plain.doPhase(low, true);
        assertArrayEquals(new byte[30], plain.getSecret());

        rejects(new CofactorECDH(CTX), 5, low);
        rejects(new AgreementBase(CTX), 2, low);
    }

    private static void rejects(AgreementBase ka, int d, ECPublicKeyImpl pub) {
        ka.init(new EcPrivateKeyImpl(CTX, new BigNumber(d), EcCurveParams.K233));
        try {
            ka.doPhase(pub, true);
            fail(ka.getAlg() + " accepted the point at infinity");
        } catch (InvalidKeyException e) {
        }
    }
}
