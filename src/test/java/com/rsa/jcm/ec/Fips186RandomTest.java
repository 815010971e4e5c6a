package com.rsa.jcm.ec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.fail;

import com.rsa.crypto.NoSuchAlgorithmException;
import com.rsa.crypto.SecureRandom;

import org.junit.Test;

/**
 * The FIPS 186-2 Appendix 3.1 generator as newSecureRandom gives it. Expected values come from a
 * short program written from FIPS 186-2 Appendix 3.1/3.3 (SHA-1 compression of XKEY padded with
 * zeros, XKEY = 1 + XKEY + w mod 2^160), kept out of the repository.
 */
public class Fips186RandomTest {

    static byte[] generate(byte[] seed, int len) {
        SecureRandom sr = new ProviderContext().newSecureRandom("FIPS186Random");
        sr.setSeed(seed);
        byte[] out = new byte[len];
        sr.nextBytes(out);
        return out;
    }

    /** Fips186SelfTest's vector: 40 bytes from a zero seed. */
    @Test
    public void zeroSeedGivesTheSelfTestVector() {
        assertArrayEquals(ByteUtil.hexStringToByteArray(
                "92b404e556588ced6c1acd4ebf053f6809f73a9355acad4d81ef20b346f80f4a2bf74a28de570979"),
                generate(new byte[20], 40));
    }

    /** XKEY all ones: 1 + XKEY + w wraps mod 2^160; 50 bytes end in a partial block. */
    @Test
    public void xkeyUpdateWrapsModulo2To160() {
        byte[] seed = new byte[20];
        java.util.Arrays.fill(seed, (byte) 0xff);
        assertArrayEquals(ByteUtil.hexStringToByteArray(
                "ce8dd97eb53de8b8997d71af15eed31ffc822deb269cb566a0a9645811a3d9c977c5d8fbe8ddf6bb"
                + "250ad5a6f79c5077e60d"),
                generate(seed, 50));
    }

    @Test
    public void unknownGeneratorNameIsRejected() {
        try {
            new ProviderContext().newSecureRandom("SHA1PRNG");
            fail("unknown generator accepted");
        } catch (NoSuchAlgorithmException expected) {
        }
    }
}
