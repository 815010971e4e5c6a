package com.rsa.jcm.ec;

import com.rsa.crypto.InvalidKeyException;
import com.rsa.crypto.MessageDigest;
import com.rsa.crypto.PQGParams;
import com.rsa.crypto.PrivateKey;
import com.rsa.crypto.PublicKey;
import com.rsa.crypto.SecureRandom;
import com.rsa.crypto.Signature;

/**
 * DSA (FIPS 186-4 section 4) over the given digest. The signature is r || s, each as long as q
 * in bytes.
 */
public class DsaSignature extends CipherBase implements Signature {

    private final MessageDigest digest;
    private PQGParams params;
    private BigNumber x;
    private BigNumber y;
    private SecureRandom random;

    public DsaSignature(ProviderContext ctx, MessageDigest digest) {
        super(ctx);
        this.digest = digest;
    }

    public void initSign(PrivateKey key, SecureRandom random) {
        if (!(key instanceof DsaPrivateKeyImpl)) {
            throw new InvalidKeyException("Expected private key of type DSA.");
        }
        clearSensitiveData();
        this.x = (BigNumber) ((DsaPrivateKeyImpl) key).getX();
        this.params = ((DsaPrivateKeyImpl) key).getParams();
        this.random = random;
    }

    public void initVerify(PublicKey key) {
        if (!(key instanceof DsaPublicKeyImpl)) {
            throw new InvalidKeyException("Expected public key of type DSA.");
        }
        clearSensitiveData();
        this.y = (BigNumber) ((DsaPublicKeyImpl) key).getY();
        this.params = ((DsaPublicKeyImpl) key).getParams();
    }

    public void update(byte[] data, int offset, int length) {
        digest.update(data, offset, length);
    }

    public byte[] sign() {
        if (x == null) {
            throw new IllegalStateException("Not initialized for signing.");
        }
        BigNumber p = (BigNumber) params.getP();
        BigNumber q = (BigNumber) params.getQ();
        BigNumber z = new BigNumber();
        BigNumber k = new BigNumber();
        BigNumber r = new BigNumber();
        BigNumber s = new BigNumber();
        BigNumber t = new BigNumber();
        try {
            hashToInteger(digest, q.getBitLength(), z);
            do {
                randomScalar(q, random, k);
                // r = (g^k mod p) mod q
                ((BigNumber) params.getG()).modExp(k, p, t);
                t.mod(q, r);
                computeS(k, z, x, r, q, t, s);
            } while (r.isZero() || s.isZero());
            return encode(r, s, q);
        } finally {
            Zeroizer.clear(k);
            Zeroizer.clear(z);
            Zeroizer.clear(t);
        }
    }

    public boolean verify(byte[] signature, int offset, int length) {
        if (y == null) {
            throw new IllegalStateException("Not initialized for verification.");
        }
        BigNumber p = (BigNumber) params.getP();
        BigNumber q = (BigNumber) params.getQ();
        BigNumber z = new BigNumber();
        hashToInteger(digest, q.getBitLength(), z);
        BigNumber r = new BigNumber();
        BigNumber w = new BigNumber();
        BigNumber u1 = new BigNumber();
        BigNumber u2 = new BigNumber();
        BigNumber v = new BigNumber();
        if (!prepareVerify(signature, offset, length, q, z, r, w, u1, u2)) {
            return false;
        }
        // v = (g^u1 y^u2 mod p) mod q
        ((BigNumber) params.getG()).modExp(u1, p, z);
        y.modExp(u2, p, w);
        z.modMultiply(w, p, u1);
        u1.mod(q, v);
        return v.equals(r);
    }

    /** s := k^-1 (z + x r) mod q, with t as scratch. */
    static void computeS(BigNumber k, BigNumber z, BigNumber x, BigNumber r, BigNumber q,
            BigNumber t, BigNumber s) {
        x.modMultiply(r, q, t);
        t.modAdd(z, q, s);
        k.invert(q, t);
        t.modMultiply(s, q, s);
    }

    /** r || s, each as long as q in bytes. */
    static byte[] encode(BigNumber r, BigNumber s, BigNumber q) {
        int len = (q.getBitLength() + 7) / 8;
        byte[] sig = new byte[2 * len];
        r.toBytes(sig, 0, len);
        s.toBytes(sig, len, len);
        return sig;
    }

    /**
     * Reads r and s from r || s and checks 0 < r, s < q; then w := s^-1, u1 := z w and
     * u2 := r w mod q. False for a signature of the wrong length or out of range.
     */
    static boolean prepareVerify(byte[] signature, int offset, int length, BigNumber q,
            BigNumber z, BigNumber r, BigNumber w, BigNumber u1, BigNumber u2) {
        int len = (q.getBitLength() + 7) / 8;
        if (length != 2 * len) {
            return false;
        }
        r.setFromBytes(signature, offset, len);
        BigNumber s = new BigNumber(signature, offset + len, len);
        if (r.isZero() || s.isZero() || r.compare(q) >= 0 || s.compare(q) >= 0) {
            return false;
        }
        s.invert(q, w);
        z.modMultiply(w, q, u1);
        r.modMultiply(w, q, u2);
        return true;
    }

    /**
     * z := the leftmost min(bits, outlen) bits of the digest output (FIPS 186-4 4.6, SEC 1
     * 4.1.3 step 5); the digest is reset.
     */
    static void hashToInteger(MessageDigest digest, int bits, BigNumber z) {
        byte[] h = new byte[digest.getDigestSize()];
        digest.digest(h, 0);
        int n = Math.min(h.length, (bits + 7) / 8);
        z.setFromBytes(h, 0, n);
        if (8 * n > bits) {
            // The first n bytes hold 8n - bits more than the leftmost bits: drop them.
            BigNumber scale = new BigNumber();
            scale.setPowerOfTwo(8 * n - bits);
            z.divide(scale, z, scale);
        }
        Zeroizer.clear(h);
    }

    /**
     * k := c mod (n - 1) + 1 for c of bitlen(n) + 64 random bits (FIPS 186-4 B.2.1).
     */
    static void randomScalar(BigNumber n, SecureRandom random, BigNumber k) {
        byte[] c = new byte[(n.getBitLength() + 64 + 7) / 8];
        random.nextBytes(c);
        BigNumber nm1 = new BigNumber();
        nm1.copyFrom(n);
        nm1.subtractInt(1);
        new BigNumber(c).mod(nm1, k);
        k.addInt(1);
        Zeroizer.clear(c);
    }

    public void clearSensitiveData() {
        // The key values belong to the keys; only the references are dropped.
        x = null;
        y = null;
        params = null;
        random = null;
        digest.reset();
    }
}
