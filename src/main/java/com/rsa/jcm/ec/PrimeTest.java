package com.rsa.jcm.ec;

import com.rsa.crypto.SecureRandom;

import java.math.BigInteger;

/**
 * Primality tests: trial division by the small primes, Miller-Rabin with random bases, a strong
 * test to base 2, and the Lucas test of FIPS 186-4 C.3.3. The BigNumber arguments after the
 * candidate are scratch values that the tests overwrite.
 */
final class PrimeTest {

    private static final BigInteger TWO = BigInteger.valueOf(2);

    private PrimeTest() {
    }

    /**
     * Miller-Rabin with rounds bases drawn from random: t1 receives n - 3, t2 each base, t3 the
     * base raised to the odd part of n - 1.
     */
    static boolean isProbablePrime(BigNumber n, BigNumber t1, BigNumber t2, BigNumber t3,
            SecureRandom random, int rounds) {
        BigInteger v = n.value;
        if (v.bitLength() <= 2 || !v.testBit(0)) {
            return v.bitLength() == 2;
        }
        t1.copyFrom(n);
        t1.subtractInt(3);
        for (int i = 0; i < rounds; i++) {
            // A base in [2, n - 2].
            t2.randomize(random, t1);
            t2.addInt(2);
            if (!isStrongProbablePrime(v, t2.value, t3)) {
                return false;
            }
        }
        return true;
    }

    static boolean millerRabin(BigNumber n, BigNumber t1, BigNumber t2, BigNumber t3,
            SecureRandom random, int rounds) {
        return isProbablePrime(n, t1, t2, t3, random, rounds);
    }

    static boolean isProbablePrime(int rounds, BigNumber n, SecureRandom random) {
        return isProbablePrime(n, new BigNumber(), new BigNumber(), new BigNumber(), random,
                rounds);
    }

    /**
     * False when a small prime other than n divides n; t1 receives the last prime tried and t2 the
     * remainder.
     */
    static boolean sieve(BigNumber n, BigNumber t1, BigNumber t2) {
        for (int i = 0; i < SmallPrimes.PRIMES.length; i++) {
            t1.setValue(SmallPrimes.PRIMES[i]);
            if (n.compare(t1) <= 0) {
                return n.compare(t1) == 0;
            }
            n.mod(t1, t2);
            if (t2.isZero()) {
                return false;
            }
        }
        return true;
    }

    /** The strong probable prime test to base 2; t1 receives the base, t2 the first power. */
    static boolean passesQuickTest(BigNumber n, BigNumber t1, BigNumber t2) {
        BigInteger v = n.value;
        if (v.bitLength() <= 2 || !v.testBit(0)) {
            return v.bitLength() == 2;
        }
        t1.setValue(2);
        return isStrongProbablePrime(v, t1.value, t2);
    }

    /**
     * The Lucas probable prime test (FIPS 186-4 C.3.3) for an odd n; t1 receives D, t2 and t3 the
     * final U and V.
     */
    static boolean finalCheck(BigNumber n, BigNumber t1, BigNumber t2, BigNumber t3) {
        BigInteger v = n.value;
        if (v.bitLength() <= 2 || !v.testBit(0)) {
            return v.bitLength() == 2;
        }
        BigInteger root = v.sqrt();
        if (root.multiply(root).equals(v)) {
            return false;
        }
        // The first D of 5, -7, 9, -11, ... with Jacobi symbol (D/n) = -1.
        int d = 5;
        for (int j; (j = jacobi(BigInteger.valueOf(d), v)) != -1; d = (d > 0) ? -d - 2 : -d + 2) {
            if (j == 0 && v.compareTo(BigInteger.valueOf(Math.abs(d))) != 0) {
                return false;
            }
        }
        BigInteger dd = BigInteger.valueOf(d);
        BigInteger k = v.add(BigInteger.ONE);
        BigInteger u = BigInteger.ONE;
        BigInteger w = BigInteger.ONE;
        for (int i = k.bitLength() - 2; i >= 0; i--) {
            BigInteger ut = u.multiply(w).mod(v);
            BigInteger wt = half(w.multiply(w).add(dd.multiply(u).multiply(u)), v);
            if (k.testBit(i)) {
                u = half(ut.add(wt), v);
                w = half(wt.add(dd.multiply(ut)), v);
            } else {
                u = ut;
                w = wt;
            }
        }
        t1.value = BigInteger.valueOf(Math.abs(d));
        t2.value = u;
        t3.value = w;
        return u.signum() == 0;
    }

    static boolean finalCheckWithScratch(BigNumber n, BigNumber t1, BigNumber t2, BigNumber t3,
            BigNumber t4, BigNumber t5) {
        return finalCheck(n, t1, t2, t3);
    }

    /** x / 2 mod the odd n. */
    private static BigInteger half(BigInteger x, BigInteger n) {
        x = x.mod(n);
        return (x.testBit(0) ? x.add(n) : x).shiftRight(1);
    }

    /** For odd n > 2, 1 < a < n - 1: a^d = 1 or a^(d 2^j) = n - 1 with n - 1 = d 2^s. */
    private static boolean isStrongProbablePrime(BigInteger n, BigInteger a, BigNumber power) {
        BigInteger nm1 = n.subtract(BigInteger.ONE);
        int s = nm1.getLowestSetBit();
        BigInteger x = a.modPow(nm1.shiftRight(s), n);
        power.value = x;
        if (x.equals(BigInteger.ONE) || x.equals(nm1)) {
            return true;
        }
        for (int j = 1; j < s; j++) {
            x = x.modPow(TWO, n);
            if (x.equals(nm1)) {
                return true;
            }
            if (x.equals(BigInteger.ONE)) {
                return false;
            }
        }
        return false;
    }

    /** The Jacobi symbol (a/n) for odd n > 0. */
    private static int jacobi(BigInteger a, BigInteger n) {
        a = a.mod(n);
        int result = 1;
        while (a.signum() != 0) {
            int s = a.getLowestSetBit();
            a = a.shiftRight(s);
            int nMod8 = n.intValue() & 7;
            if ((s & 1) == 1 && (nMod8 == 3 || nMod8 == 5)) {
                result = -result;
            }
            if ((a.intValue() & 3) == 3 && (nMod8 & 3) == 3) {
                result = -result;
            }
            BigInteger t = n.mod(a);
            n = a;
            a = t;
        }
        return n.equals(BigInteger.ONE) ? result : 0;
    }
}
