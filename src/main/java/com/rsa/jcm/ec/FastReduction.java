package com.rsa.jcm.ec;

/**
 * Fast reduction modulo a 224-bit prime, working on 32-bit words.
 */


public class FastReduction extends ModularOperation
{
    private static final int LOW_INDEX = 3;	// word at which the high part is added back
    private static final int HIGH_INDEX = 7;   // index of the first word of the high part
    private static final int MID_INDEX = 11;   // index of the first word folded into the high part
    private static final int WORD_COUNT = 14;  // number of 32 bit words A0..A13
    private static final int HALF_WORDS = 7;   // number of 32 bit words of the 224 bit result

    private static final long WORD_MASK = 0xFFFFFFFFL;

    private static final int ALL_ONES = -1;

    /**
     * Init based on the field only
     */
    FastReduction(ECField field)
    {
        super(field);
    }

    FastReduction(ECField field, BigNumber standard)
    {
        super(field, standard);
    }
    
	/**
	 * Reduces v in place. Only words 0..13 are read, so v must fit in 448 bits. The folding treats
	 * 2^224 as 2^96 - 1: high words are added at word 3 and subtracted at word 0.
	 */
	public void reduce(BigNumber v)
	{
        int[] a = v.toIntArray();
        int len = a.length;

        if (len <= HALF_WORDS)
        {   // length is 224 bits or less
            // A 7-word value is below 2^224. A 224-bit modulus is at least 2^223, so a single
            // subtraction brings it into range.
            if(len == HALF_WORDS)
            {	// value might not be below the modulus
            	switch(v.compareTo(modulus))
            	{
            		case -1: return; // v < modulus, no reduction required

            		case 0: v.setValue(0); return; // v == modulus, result  0

            		default: v.subtractModulus(modulus); // else reduction required
            	}
            }

            return;
        }
        else
        {
            int t = 0;   // number of moduli to correct the result by
            int c = 0;   // carry or borrow
            int x;       // temp result is 32 bit unsigned int
            int i, j;
            int end = len < WORD_COUNT ? len : WORD_COUNT;

            // add words 11..13 into words 7..

            i = HIGH_INDEX;

            for (j = MID_INDEX; j < end; j++, i++)
            {
                // If x wraps (a[i] = 0xFFFFFFFF and c = 1 give x = 0), the old carry stays 1. The
                // next addition then cannot wrap, so at most one carry leaves each word.
                x = a[i] + c;

                if ((x & WORD_MASK) >= (c & WORD_MASK))
                {
                    c = 0;    // no carry
                }

                a[i] = x + a[j];

                if ((a[i] & WORD_MASK) < (x & WORD_MASK))
                {
                    c = 1;	// carry
                }
            }

            // Carry Propagation
            while (i < WORD_COUNT && c != 0)
            {
                a[i]++;

                if (a[i++] != 0)
                {
                    c = 0;
                    break;
                }
            }

            t += c;

            if (t == 1)
            {
                t = ALL_ONES;
            }

            // add words 7..10 into words 3..6

            i = LOW_INDEX;
            c = 0;

            int midEnd = MID_INDEX;

            // midEnd = min(len, 11), so an input shorter than 11 words is not read past its last
            // word.
            if ((len & WORD_MASK) < (midEnd & WORD_MASK))
            {
                midEnd = len;
            }

            for (j = HIGH_INDEX; j < midEnd; j++, i++)
            {
                x = a[i] + c;

                if ((x & WORD_MASK) >= (c & WORD_MASK))
                {
                    c = 0;    // no carry
                }

                a[i] = x + a[j];

                if ((a[i] & WORD_MASK) < (x & WORD_MASK))
                {
                    c = 1;	// carry
                }
            }

            // Carry Propagation
            while (i < HALF_WORDS && c != 0)
            {
                a[i]++;

                if (a[i++] != 0)
                {
                    c = 0;
                    break;
                }
            }

            // t collects a carry out of word 6 as +1. The borrow from the subtraction below is
            // taken off as -1.
            t += c;

            // subtract words 7..13 from words 0..6

            i = 0;
            c = 0;

            for (j = HIGH_INDEX; j < end; j++, i++)
            {
                x = a[j] + c;

                if ((x & WORD_MASK) >= (c & WORD_MASK))
                {
                    // otherwise x wrapped to 0 and the borrow passes on unchanged
                    c = 0;

                    if ((a[i] & WORD_MASK) < (x & WORD_MASK))
                    {
                        c = 1; // this is an unsigned comparison
                    }

                    a[i] = a[i] - x; // borrow
                }
            }

            // Borrow Propagation
            while (i < HALF_WORDS && c != 0)
            {
                a[i]--;
                if (a[i++] != ALL_ONES)
                {
                    c = 0;
                    break;
                }
            }

            t -= c;

            // Holds only when t is -1, meaning the value fell below zero.
            if ((t & WORD_MASK) == WORD_MASK)
            {
                // result went negative: add the modulus and drop the overflow bit
                v.setIntArray(a, HALF_WORDS);
                v.addModulus(modulus);
                v.setBits(HALF_WORDS * 32, 0);

                return;
            }
            else if (t > 0)
            {
                // subtract t at word 0
                if ((a[0] & WORD_MASK) >= (t & WORD_MASK))
                {
                    a[0] = a[0] - t;
                }
                else
                {
                    a[0] = a[0] - t;
                    x = 1;  // borrow 1

                    a[x]--;

                    while (a[x] == ALL_ONES)
                    {
                        x++;
                        a[x]--;
                    }
                }

                // add t at word 3
                a[3] += t;

                if ((a[3] & WORD_MASK) < (t & WORD_MASK))
                {
                    x = 4; // carry 1

                    a[x]++;

                    while (a[x] == 0)
                    {
                        x++;
                        a[x]++;
                    }
                }
            }

            v.setIntArray(a, HALF_WORDS);

            // final reduction
            if (v.compareTo(modulus) >= 0)
            {
                v.subtractModulus(modulus);
            }
        }
    }

}
