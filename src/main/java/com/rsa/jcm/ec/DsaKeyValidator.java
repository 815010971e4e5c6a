package com.rsa.jcm.ec;

import com.rsa.crypto.PQGParams;
import com.rsa.crypto.SecureRandom;

/**
 * Public-key checks for RSA (SP 800-89 5.3.3), DH (SP 800-56A 5.6.2.3.1) and DSA (SP 800-89
 * 5.3.1).
 */
final class DsaKeyValidator {

    /** Miller-Rabin rounds for the composite check on n. */
    private static final int PRIME_ROUNDS = 20;

    /** n must have no prime factor below this bound. */
    private static final int SMALL_FACTOR_BOUND = 752;

    private DsaKeyValidator() {
    }

    /**
     * n odd, composite and free of prime factors below 752; e odd with 2^16 < e < 2^256.
     */
    static boolean validate(RsaPublicKeyImpl key, SecureRandom random) {
        BigNumber n = (BigNumber) key.getN();
        BigNumber e = (BigNumber) key.getE();
        if (!n.testBit(0) || !e.testBit(0) || e.getBitLength() <= 16 || e.getBitLength() > 256) {
            return false;
        }
        BigNumber divisor = new BigNumber();
        BigNumber rem = new BigNumber();
        for (int p = 3; p < SMALL_FACTOR_BOUND; p += 2) {
            divisor.setValue(p);
            n.mod(divisor, rem);
            if (rem.isZero()) {
                return false;
            }
        }
        return !PrimeTest.isProbablePrime(PRIME_ROUNDS, n, random);
    }

    static boolean validate(DhPublicKeyImpl key, SecureRandom random) {
        return validateY((BigNumber) key.getY(), key.getParams());
    }

    static boolean validate(DsaPublicKeyImpl key, SecureRandom random) {
        return validateY((BigNumber) key.getY(), key.getParams());
    }

    /** 2 <= y <= p - 2 and, when q is known, y^q mod p = 1. */
    private static boolean validateY(BigNumber y, PQGParams params) {
        BigNumber p = (BigNumber) params.getP();
        BigNumber pMinusOne = (BigNumber) p.clone();
        pMinusOne.subtractInt(1);
        if (y.compareTo(BigNumber.ONE) <= 0 || y.compareTo(pMinusOne) >= 0) {
            return false;
        }
        if (params.getQ() == null) {
            return true;
        }
        BigNumber r = new BigNumber();
        y.modExp((BigNumber) params.getQ(), p, r);
        return r.equalsInt(1);
    }
}
