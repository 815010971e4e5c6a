package com.rsa.jcm.ec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

/**
 * Each known-answer test of the registry passes. Their values come from FIPS 180-2 (SHA-512),
 * FIPS-197 (AES), RFC 2246 / RFC 5246 computed by a short program kept out of the repository
 * (TLS PRFs), SP 800-90A (the DRBGs' data), FIPS 186-2 (FIPS186Random).
 */
public class KnownAnswerTestsTest {

    private static void passes(SelfTest3 test) {
        assertTrue(test.getName(), test.runSelfTest());
        assertSame(test.getName(), KATState.PASSED, test.getState());
    }

    @Test
    public void digestCipherAndKdfTests() {
        passes(new Sha512SelfTest());
        passes(new AesSelfTest());
        passes(new TripleDesCipher());
        passes(new KdfTls10SelfTest());
        passes(new KdfTls12SelfTest());
    }

    @Test
    public void randomTests() {
        passes(new HmacDrbgSelfTest());
        passes(new EcDrbgSelfTest());
        passes(new Fips186SelfTest());
    }

    @Test
    public void signatureTests() {
        passes(new RsaSelfTest());
        passes(new DsaSelfTest());
        passes(new EcSelfTest());
    }

    /** The Triple DES vector (with K1 = K3) is the JDK's DESede result. */
    @Test
    public void tripleDesVectorIsTheJdks() throws Exception {
        Cipher jdk = Cipher.getInstance("DESede/ECB/NoPadding");
        jdk.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(
                ByteUtil.hexStringToByteArray("46a138e91cabb9e080d63425a7da076246a138e91cabb9e0"), "DESede"));
        assertArrayEquals(ByteUtil.hexStringToByteArray("271010a16061b94ce7457dc8d52dde88"),
                jdk.doFinal(ByteUtil.hexStringToByteArray("959c24e21cbddbb5f86666b741de4971")));
    }

    /** In FIPS mode the factories run the algorithm's known-answer test on first use, once. */
    @Test
    public void factoriesRunTheTestOnFirstUse() {
        System.setProperty(FipsState.PROPERTY, "true");
        try {
            PowerUpSelfTestTest.Recorder listener = new PowerUpSelfTestTest.Recorder();
            SelfTestListeners.addListener(listener);
            ProviderContext module = new ProviderContext();
            module.newSymmetricCipher("AES/CBC/PKCS5Pad");
            DigestFactory.createDigest("SHA512", module);
            module.newSecureRandom("HMACDRBG");
            for (String name : new String[] {"AES", "SHA512", "HMACDRBG"}) {
                assertTrue(name, listener.events.contains("passed " + name));
            }
            int seen = listener.events.size();
            module.newSymmetricCipher("AES/ECB/NoPad");
            DigestFactory.createDigest("SHA512", module);
            assertEquals(seen, listener.events.size());
        } finally {
            System.clearProperty(FipsState.PROPERTY);
        }
    }
}
