package com.rsa.jcm.ec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.fail;

import com.rsa.crypto.EntropySource;
import com.rsa.crypto.InvalidAlgorithmParameterException;
import com.rsa.crypto.SecureRandom;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The EC-DRBG of newSecureRandom("ECDRBG") (P-521, SHA-256, strength 256) against a separate
 * program written from the Dual_EC_DRBG of NIST SP 800-90 (instantiate, generate, reseed, Hash_df;
 * P and Q of its appendix A.1). Entropy comes from a stream whose byte i is i mod 256; the entropy
 * mixer draws one block first to prime its continuous test, so the program drops the first 32
 * bytes, takes entropy input from bytes 32-63, the nonce from 64-79 and reseed entropy from 80-111.
 */
public class EcdrbgTest {

    /** Hands out consecutive bytes of the stream i mod 256. */
    private static final class StreamSource implements EntropySource {
        private int next;

        public byte[] generateSeed(int n) {
            byte[] b = new byte[n];
            for (int i = 0; i < n; i++) b[i] = (byte) next++;
            return b;
        }
    }

    private SecureRandom drbg;

    @Before
    public void setUp() {
        EntropyManager.setEntropySource(new StreamSource());
        drbg = EcdhTest.CTX.newSecureRandom("ECDRBG");
    }

    @After
    public void tearDown() {
        EntropyManager.reset();
    }

    /** Two 63-byte blocks, the second cut to 37 bytes. */
    @Test
    public void generateMatchesSp80090() {
        byte[] out = new byte[100];
        drbg.nextBytes(out);
        assertArrayEquals(new byte[] {
            83, 112, 43, -47, 67, 117, 114, 24, 103, -120, 109, 109, 0, 89, 42, 104, 125, 110, 35, 108, -116, 125, 89, -63, -15, 46, -68, -10, -59, -89, -85, 32, -111, 66, -19, 37, -60, 6, 69, -96, -51, 0, 56, 124, -8, 53, 10, -15, 35, 2, 65, 65, 43, -118, -89, 72, 3, 77, -61, 7, 13, -78, -90, 52, 32, -75, 68, 64, 116, 119, -96, 4, 101, 54, -2, 39, -125, -98, 26, 89, -47, 97, 121, -68, -21, -8, -30, -119, -14, 45, -78, -35, -59, 17, -107, -24, 34, -39, -35, -89 }, out);
    }

    /** setSeed input is additional input: Hash_df of exactly its 20 bytes (100..119) is XORed into s. */
    @Test
    public void additionalInputIsHashedAlone() {
        byte[] seed = new byte[20];
        for (int i = 0; i < seed.length; i++) seed[i] = (byte) (100 + i);
        drbg.setSeed(seed);
        byte[] out = new byte[30];
        drbg.nextBytes(out);
        assertArrayEquals(new byte[] {
            122, 36, -57, 105, -79, -60, -43, -84, 101, -67, 37, -115, -72, -1, 29, 39, 80, -72, 15, -124, 107, -105, 101, -48, -95, -37, -83, -68, -59, -42 }, out);
    }

    /**
     * Prediction resistance reseeds before generating: s = Hash_df(pad8(s) || entropy || "additional"),
     * pad8 shifting the 521-bit s left by 7 bits within 66 bytes.
     */
    @Test
    public void predictionResistanceReseeds() {
        drbg.setOperationalParameters(ParamsFactory.create(256, 1, "additional".getBytes()));
        byte[] out = new byte[63];
        drbg.nextBytes(out);
        assertArrayEquals(new byte[] {
            -33, -44, -5, 127, 118, 20, -42, -112, -97, -87, 96, 107, 29, -95, -107, -40, -62, -37, 59, 43, -53, -69, 113, 124, -6, -22, -27, 1, 33, -123, 68, 33, 121, 63, -4, -6, 93, 40, -125, -86, 100, -36, 99, -37, 53, -102, -125, 127, -19, 99, -20, 51, 72, -49, -128, 108, 23, -21, 2, -10, 111, 106, -47 }, out);
    }

    /**
     * Custom P and Q must be the points that their seeds generate: the base point of P-256 given
     * for both, with seeds that do not produce it, is refused, and so is custom data with no digest.
     */
    @Test
    public void customPointsMustMatchTheirSeeds() {
        ECPoint2 g = EcCurveParams.P256.resolveParams().getBasePoint();
        byte[] x = g.getAffineX().asBigNum().toOctetString(), y = g.getAffineY().asBigNum().toOctetString();
        byte[][] alt = { x, y, x, y, "seed one".getBytes(), "seed two".getBytes() };
        String[] digests = { "SHA256", null };
        for (int i = 0; i < digests.length; i++) {
            AlgParamsMap p = new AlgParamsMap(EcdhTest.CTX);
            p.set("securityStrength", Integer.valueOf(128));
            p.set("altPQInfo", alt);
            if (digests[i] != null) p.set("digest", digests[i]);
            try {
                ((EcdrbgRandom) EcdhTest.CTX.newSecureRandom("ECDRBG")).setAlgorithmParams(p);
                fail("accepted custom points with digest " + digests[i]);
            } catch (InvalidAlgorithmParameterException e) {
            }
        }
    }

    /** After clearSensitiveData the generator instantiates again at its strength, 256 (P-521). */
    @Test
    public void clearedGeneratorKeepsItsStrength() {
        drbg.nextBytes(new byte[10]);
        drbg.clearSensitiveData();
        drbg.nextBytes(new byte[10]);
        drbg.setOperationalParameters(ParamsFactory.create(256, 0, null));
    }

    /**
     * A child of a generator with custom P and Q (P-256 points that "seed one" and "seed two" give
     * with SHA-512) uses them too: the parent instantiates on stream bytes 16-39 and gives 20
     * bytes, the child instantiates on bytes 40-63 and takes them as additional input.
     */
    @Test
    public void newInstanceKeepsCustomPoints() {
        AlgParamsMap p = new AlgParamsMap(EcdhTest.CTX);
        p.set("securityStrength", Integer.valueOf(128));
        p.set("altPQInfo", new byte[][] {
            ByteUtil.hexStringToByteArray("a27f1e5b41466d2bac59689ef92099df2622a2320a2fae5e088e0d55d64ef58e"),
            ByteUtil.hexStringToByteArray("9e7c10aa3da83c183222250c86ebcec9e207288f1b0301df8f7d35b97d42f8d4"),
            ByteUtil.hexStringToByteArray("45a8ed65b63496f167b88fdd20b838592518815920783b9bf85e73b13ea8d690"),
            ByteUtil.hexStringToByteArray("717aea41c89d60789c10e54a42c7d1a8c136fba2895bf0768f4acc5f50446495"),
            "seed one".getBytes(), "seed two".getBytes() });
        p.set("digest", "SHA512");
        EcdrbgRandom parent = (EcdrbgRandom) drbg;
        parent.setAlgorithmParams(p);
        byte[] out = new byte[30];
        parent.newInstance().nextBytes(out);
        assertArrayEquals(ByteUtil.hexStringToByteArray(
            "bec4cae969e64f61d202512aca3fd7fc026ee08151668cedb38278826770"), out);
    }

    /**
     * In FIPS mode a block equal to the one before it stops generation, also within one request:
     * with P = (x(G)^-1 mod n) G on P-256 and state s = x(G), x(sP) = s, so every block repeats.
     */
    @Test
    public void repeatedSecondBlockFailsTheContinuousTest() {
        EcdrbgRandom r = (EcdrbgRandom) drbg;
        r.setAlgorithmParams(ParamsFactory.create(128, 0, null));
        ECPoint2 g = EcCurveParams.P256.resolveParams().getBasePoint();
        byte[] gx = g.getAffineX().asBigNum().toOctetString();
        r.curveParams = StrengthParams.create(128, new byte[][] {
            ByteUtil.hexStringToByteArray("fa29fd629e280c5ea7faaa924f0c664c5489c9557f0c69905c042c2a72093b1f"),
            ByteUtil.hexStringToByteArray("5e7cf4f1c8df0c3de4b4b55007ce88fb2e0725b4d95a0e213673aed73d636c94"),
            gx, g.getAffineY().asBigNum().toOctetString(), null, null }, "SHA256");
        r.keyBytes = gx;
        System.setProperty(FipsState.PROPERTY, "true");
        try {
            r.nextBytes(new byte[60]);
            fail("a repeated block was output");
        } catch (SecurityException expected) {
        } finally {
            System.clearProperty(FipsState.PROPERTY);
        }
    }

    /**
     * The state self-test: the instantiate vectors and the KnownAnswers generate vectors for
     * strengths 128, 192 and 256 (both sets also reproduced by the SP 800-90 program), entropy
     * failure, the reseed limit, the operational strength check and clearing.
     */
    @Test
    public void stateSelfTestPasses() throws Exception {
        SelfTests.runAll();
    }
}
