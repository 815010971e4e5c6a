package com.rsa.jcm.ec;

import com.rsa.crypto.CryptoException;

/**
 * The multiplication table of an optimal normal basis of GF(2^m), after IEEE 1363 A.3.7: with
 * p = Tm + 1 and F(2^i u^j mod p) = i, c_0 = J + sum over k = 1..p-2 of a_F(k+1) b_F(p-k), where J
 * is the sum of a_i b_(i+m/2) for type I (there 2^i + 2^(i+m/2) = 0 mod p, and the product is 1,
 * the sum of all basis elements) and 0 for type II. Row i lists the indexes j of the b_j
 * that meet a_i: entry 0 holds row 0's single index, entries 2i-1 and 2i row i's pair, with a
 * second index 0 standing for none.
 */
final class PrecomputeUtil
{
    private PrecomputeUtil()
    {
    }

    static int[] precompute(BinaryCurve curve)
    {
        int m = curve.getFieldSize();
        int t = onbType(m);
        int p = t * m + 1;
        int[] f = new int[p];
        int w = 1;
        for (int j = 0; j < t; j++)
        {
            int n = w;
            for (int i = 0; i < m; i++)
            {
                f[n] = i;
                n = (2 * n) % p;
            }
            // u = p - 1 has order 2 modulo p
            w = (w * (p - 1)) % p;
        }
        int[][] rows = new int[m][2];
        int[] count = new int[m];
        for (int k = 1; k <= p - 2; k++)
            addEntry(rows, count, f[k + 1], f[p - k]);
        if (t == 1)
        {
            for (int i = 0; i < m; i++)
                addEntry(rows, count, i, (i + m / 2) % m);
        }
        int[] table = new int[2 * m - 1];
        table[0] = rows[0][0];
        for (int i = 1; i < m; i++)
        {
            // an index 0 goes first, since a second index 0 means absent
            if (count[i] == 2 && rows[i][1] == 0)
            {
                table[2 * i - 1] = 0;
                table[2 * i] = rows[i][0];
            }
            else
            {
                table[2 * i - 1] = rows[i][0];
                table[2 * i] = (count[i] == 2) ? rows[i][1] : 0;
            }
        }
        return table;
    }

    private static void addEntry(int[] rows[], int[] count, int i, int j)
    {
        rows[i][count[i]++] = j;
    }

    /**
     * 1 when m + 1 is prime and 2 is primitive modulo it; 2 when 2m + 1 is prime and 2 is
     * primitive, or 2m + 1 is 3 mod 4 and 2 has order m. No optimal normal basis otherwise.
     */
    static int onbType(int m)
    {
        if (isPrime(m + 1) && order2(m + 1) == m)
            return 1;
        int p = 2 * m + 1;
        if (isPrime(p))
        {
            int k = order2(p);
            if (k == 2 * m || (p % 4 == 3 && k == m))
                return 2;
        }
        throw new CryptoException("No optimal normal basis for this field size.");
    }

    private static boolean isPrime(int n)
    {
        if (n < 2)
            return false;
        for (int d = 2; d * d <= n; d++)
        {
            if (n % d == 0)
                return false;
        }
        return true;
    }

    /** The order of 2 modulo the odd prime p. */
    private static int order2(int p)
    {
        int k = 1;
        for (int n = 2 % p; n != 1; n = (2 * n) % p)
            k++;
        return k;
    }
}
