/*
 * Sieves a table of 256 candidates against small primes. The constructor runs sieveSearch, which
 * takes primes from 3 up to PRIME_LIMIT through nextCandidate and, for each prime, marks every
 * entry whose candidate it divides. Without an end value, entry i stands for start + 2*i; with
 * one, entry i stands for start + i*end, and countSteps finds the first such entry. Callers then
 * read the byte table through isSet, where an unmarked entry has no divisor among the sieving
 * primes.
 */
package com.rsa.jcm.ec;

import com.rsa.crypto.CryptoException;

public class PrimeSieve
{

    public static final int MODE_FIRST = 0;

    public static final int MODE_SECOND = 1;

    private static final int BLOCK_SIZE = 8 * 1024;

    /**
     * These are the odd primes from 3 to 251. They are handed out first, and they are also the
     * trial divisors for larger sieving primes. Since 257 squared exceeds PRIME_LIMIT, that trial
     * division makes every later value from nextCandidate prime.
     */
    private static final int[] SMALL_PRIMES = new int[]
    { 3, 5, 7, 11, 13, 17, 19, 23, 29, 31, 37, 41, 43, 47, 53, 59, 61, 67, 71,
            73, 79, 83, 89, 97, 101, 103, 107, 109, 113, 127, 131, 137, 139,
            149, 151, 157, 163, 167, 173, 179, 181, 191, 193, 197, 199, 211,
            223, 227, 229, 233, 239, 241, 251 };

    private static final int LAST_INDEX = SMALL_PRIMES.length - 1;

    private static final int PRIME_LIMIT = 65521;

    /**
     * The table holds BLOCK_SIZE / 32 = 8192 / 32 = 256 entries.
     */
    private static final int TABLE_SIZE = BLOCK_SIZE / 32;

    /**
     * One entry per candidate; a non-zero entry marks a candidate hit by a
     * sieving prime.
     */
    private byte[] bits;




    /**
     * Creates the three scratch numbers and passes no end value, so entry i stands for start +
     * 2*i.
     */
    public static PrimeSieve createDefault ( BigNumber start, BigNumber end )
            throws CryptoException
    {
        BigNumber word = new BigNumber();
        BigNumber remainder = new BigNumber();
        BigNumber t = new BigNumber();
        return create(start, word, remainder, t, end);
    }




    public static PrimeSieve create ( BigNumber start, BigNumber word,
            BigNumber remainder, BigNumber t, BigNumber end )
            throws CryptoException
    {
        return new PrimeSieve(start, word, remainder, t, end);
    }




    /**
     * Marks every table entry hit by one of the sieving primes up to
     * PRIME_LIMIT.
     */
    void sieveSearch ( BigNumber start, BigNumber word, BigNumber remainder,
            BigNumber t, BigNumber end ) throws CryptoException
    {
        allocate(TABLE_SIZE);
        // primes starts as {0, 0}, so the first call yields 3 from index 0.
        int[] primes = new int[2];
        int current, pos, step;
        do
        {
            nextCandidate(primes);
            current = primes[0];
            pos = 0;
            word.setValue(current);
            start.mod(word, remainder);
            // step is start mod p; zero means start itself is divisible, so marking begins at
            // entry 0.
            step = remainder.intValue();
            if (step != 0)
            {
                if (end != null)
                {
                    // With end, the first entry is the number of end additions that make the
                    // candidate divisible. modCount is length() - 1, so having no solution in the
                    // table gives length() and marks nothing.
                    pos = countSteps(end, word, t, current, step, length() - 1);
                }
                else if ((step & 1) == 1)
                {
                    // Solves start + 2*i ≡ 0 mod p. For an odd step, p - step is even and i = (p -
                    // step)/2. Example: start 100 and p 3 give step 1 and i 1, and 102 is
                    // divisible by 3.
                    pos = (current - step) / 2;
                }
                else
                {
                    // For an even step, i = p - step/2 gives 2*i ≡ -step. Example: start 100 and p
                    // 7 give step 2 and i 6, and 100 + 12 = 112 = 16*7.
                    pos = current - (step / 2);
                }
            }
            while (pos < length())
            {
                set(pos);
                // Moving p entries changes the candidate by a multiple of p, so every later hit of
                // this prime is marked.
                pos += current;
            }
        } while ((current < PRIME_LIMIT) && (current > 0));
    }




    public void allocate ( int size )
    {
        bits = new byte[size];
    }




    public int length ()
    {
        return bits.length;
    }




    public boolean isSet ( int item )
    {
        return bits[item] != 0;
    }




    public void set ( int item )
    {
        bits[item] = 1;
    }




    /**
     * Advances to the next sieving prime.
     * 
     * @param primes
     *            [0] = current prime, [1] = index into the small prime table;
     *            both are set to 0 once PRIME_LIMIT has been passed
     */
    static void nextCandidate ( int[] primes )
    {
        int current;
        if (primes[1] <= LAST_INDEX)
        {
            primes[0] = SMALL_PRIMES[primes[1]];
            primes[1]++;
            return;
        }
        // Past the table, odd values after the previous prime are tried in turn, and the first
        // with no table divisor is returned.
        if (primes[0] < PRIME_LIMIT)
        {
            current = primes[0] + 2;
            do
            {
                int i;
                for (i = 0; i <= LAST_INDEX; i++)
                {
                    if (((current) % SMALL_PRIMES[i]) == 0)
                    {
                        break;
                    }
                }
                if (i > LAST_INDEX)
                {
                    primes[0] = current;
                    return;
                }
                current = current + 2;
            } while (current <= PRIME_LIMIT);
        }
        // No value up to PRIME_LIMIT passed, or the limit was already reached, so both entries are
        // zeroed.
        primes[0] = 0;
        primes[1] = 0;
        return;
    }




    /**
     * Counts the steps of adding (end mod current) to step until the sum is
     * zero modulo current; returns modCount + 1 if that takes too long or
     * the remainder cannot be computed.
     */
    private static int countSteps ( BigNumber end, BigNumber word,
            BigNumber remainder, int current, int step, int modCount )
    {
        try
        {
            end.mod(word, remainder);
            byte[] b = remainder.toOctetString();
            int i, pos, add;
            add = 0;
            for (i = 0; i < b.length; i++)
            {
                // Builds end mod p from its big-endian octets; the remainder is below p and at
                // most PRIME_LIMIT, so it fits in an int.
                add = (add << 8) + (b[i] & 255);
            }
            // pos tracks (step + i*add) mod p, and the result is the first i from 1 where it
            // reaches zero. With add 0, pos stays at the non-zero step and the result is modCount
            // + 1.
            pos = (step + add) % current;
            i = 1;
            while ((pos != 0) && (i <= modCount))
            {
                pos = (pos + add) % current;
                i++;
            }
            return i;
        }
        catch (CryptoException e)
        {
            return modCount + 1;
        }
    }




    PrimeSieve ( BigNumber start, BigNumber word, BigNumber remainder,
            BigNumber t, BigNumber end ) throws CryptoException
    {
        // The table is fully sieved once construction returns.
        sieveSearch(start, word, remainder, t, end);
    }

}
