package com.rsa.jcm.ec;

import com.rsa.crypto.AlgorithmParams;
import com.rsa.crypto.SecureRandom;

/**
 * The FIPS 186-2 Appendix 3.1 generator with b = 160: each 20-byte block is w = G(XKEY), the SHA-1
 * compression (Appendix 3.3) of XKEY padded with zeros to one 64-byte block, and then
 * XKEY = (1 + XKEY + w) mod 2^160.
 */
public class FIPS186Random extends CipherBase implements SecureRandom {
    private static final int XKEY_BYTES = 20;

    private byte[] xkey;
    private DigestContext sha1 = new DigestContext(null);

    public FIPS186Random(ProviderContext ctx) {
        super(ctx);
    }

    /**
     * XKEY becomes the seed taken mod 2^160 (its last 20 bytes, a shorter seed zero-extended on
     * the left).
     */
    public synchronized void setSeed(byte[] seed) {
        Zeroizer.wipe(xkey);
        xkey = new byte[XKEY_BYTES];
        int n = Math.min(seed.length, XKEY_BYTES);
        System.arraycopy(seed, seed.length - n, xkey, XKEY_BYTES - n, n);
    }

    /**
     * An unseeded generator takes XKEY from the module's entropy source. Bytes left over from the
     * last block of a request are discarded.
     */
    public synchronized void nextBytes(byte[] bytes) {
        if (xkey == null) {
            xkey = EntropyManager.getSeed(XKEY_BYTES);
        }
        byte[] block = new byte[64];
        byte[] w = new byte[XKEY_BYTES];
        for (int off = 0; off < bytes.length; off += XKEY_BYTES) {
            System.arraycopy(xkey, 0, block, 0, XKEY_BYTES);
            sha1.reset();
            sha1.compress(block, 0);
            int[] h = {sha1.h0, sha1.h1, sha1.h2, sha1.h3, sha1.h4};
            for (int i = 0; i < h.length; i++) {
                w[4 * i] = (byte) (h[i] >>> 24);
                w[4 * i + 1] = (byte) (h[i] >>> 16);
                w[4 * i + 2] = (byte) (h[i] >>> 8);
                w[4 * i + 3] = (byte) h[i];
            }
            System.arraycopy(w, 0, bytes, off, Math.min(XKEY_BYTES, bytes.length - off));
            int carry = 1;
            for (int i = XKEY_BYTES - 1; i >= 0; i--) {
                int sum = (xkey[i] & 0xff) + (w[i] & 0xff) + carry;
                xkey[i] = (byte) sum;
                carry = sum >>> 8;
            }
        }
        Zeroizer.wipe(block);
        Zeroizer.wipe(w);
        sha1.clearSensitiveData();
    }

    /**
     * The generator has no operational parameters.
     */
    public void setOperationalParameters(AlgorithmParams params) {
    }

    public synchronized void clearSensitiveData() {
        Zeroizer.wipe(xkey);
        xkey = null;
        sha1.clearSensitiveData();
    }
}
