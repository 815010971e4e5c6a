package com.rsa.jcm.ec;

/**
 * Degrees of binary fields for curve generation: prime degrees, and for normal bases those with a
 * type II optimal normal basis.
 */
final class FieldDegrees
{
    private FieldDegrees ()
    {
    }

    /** The least prime at or above degree. */
    static int adjust (int degree)
    {
        while (!isPrime (degree))
            degree ++;
        return degree;
    }

    static int normalizeDegree (int degree)
    {
        return adjust (degree);
    }

    /**
     * True when GF(2^m) has a type II optimal normal basis: p = 2m + 1 is prime and 2 has order 2m
     * modulo p, or p = 3 mod 4 and 2 has order m.
     */
    static boolean isSuitable (int m)
    {
        int p = 2 * m + 1;
        if (!isPrime (p))
            return false;
        int order = 1;
        for (long t = 2; t != 1; t = t * 2 % p)
            order ++;
        return order == 2 * m || (order == m && p % 4 == 3);
    }

    static boolean isPrime (int n)
    {
        if (n < 2)
            return false;
        for (int d = 2; (long) d * d <= n; d ++)
            if (n % d == 0)
                return false;
        return true;
    }
}
