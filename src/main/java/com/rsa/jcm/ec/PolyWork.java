package com.rsa.jcm.ec;

import java.math.BigInteger;

/**
 * Working data for the reduced class polynomial of a CM discriminant S: the reduced forms
 * [a, 2b, c] of discriminant -4S (stored as a, b, c triples), the working precision in 32-bit
 * words, and pi, sqrt(S) and 1/sqrt(2) at that precision.
 */
final class PolyWork
{
    int[] forms;
    int words;
    BigValue pi;
    BigValue rootS;
    BigValue halfRoot2;

    /** Replaces the forms; null clears the work. */
    void reset (int[] forms)
    {
        this.forms = forms;
        this.words = 0;
        Zeroizer.wipe (pi);
        Zeroizer.wipe (rootS);
        Zeroizer.wipe (halfRoot2);
        pi = rootS = halfRoot2 = null;
    }

    int getCount ()
    {
        return forms == null ? 0 : forms.length / 3;
    }

    /** Sets the precision and computes the constants at it. */
    void setWords (int S, int words)
    {
        this.words = words;
        int bits = 32 * words;
        pi = new BigValue (piBits (bits + 32).shiftRight (32), words);
        rootS = new BigValue (BigInteger.valueOf (S).shiftLeft (2 * bits).sqrt (), words);
        halfRoot2 = new BigValue (BigInteger.TWO.shiftLeft (2 * bits).sqrt ().shiftRight (1), words);
    }

    /** pi * 2^bits by Machin's formula, pi = 16 atan(1/5) - 4 atan(1/239). */
    private static BigInteger piBits (int bits)
    {
        BigInteger one = BigInteger.ONE.shiftLeft (bits + 16);
        BigInteger pi = atanInverse (one, 5).shiftLeft (4).subtract (atanInverse (one, 239).shiftLeft (2));
        return pi.shiftRight (16);
    }

    /** atan(1/x) * one by its alternating series. */
    private static BigInteger atanInverse (BigInteger one, int x)
    {
        BigInteger x2 = BigInteger.valueOf ((long) x * x);
        BigInteger power = one.divide (BigInteger.valueOf (x));
        BigInteger sum = power;
        for (int n = 3; power.signum () != 0; n += 2)
        {
            power = power.divide (x2);
            BigInteger term = power.divide (BigInteger.valueOf (n));
            sum = ((n & 3) == 3) ? sum.subtract (term) : sum.add (term);
        }
        return sum;
    }
}
