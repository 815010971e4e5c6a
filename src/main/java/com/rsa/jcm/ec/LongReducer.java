/*
 * Reduces a value of up to sixteen 32-bit words, in place, to a value below an eight-word modulus.
 * reduce copies the words into a sixteen-word scratch array. It rebuilds each of the low eight
 * words as a fixed signed sum of input words, passing a signed carry c from word to word. It then
 * removes the leftover carry by repeatedly adding or subtracting the modulus, and ends with one
 * compare-and-subtract. The fixed word combinations are those of the standard fast reduction for
 * the NIST P-256 prime, so the result is right only when the inherited super.modulus is that
 * prime.
 */
package com.rsa.jcm.ec;

/**
 * Word-wise reduction of a value of up to sixteen 32-bit words modulo an
 * eight-word modulus.
 */
public class LongReducer extends ModularOperation
{
    /**
     * Sixteen words is the widest input reduce accepts, because the scratch array has this size; a
     * longer t makes System.arraycopy throw IndexOutOfBoundsException.
     */
    private static final int WIDE_WORDS = 16;

    /**
     * Word count of the modulus and of the result; a value of at most this many words skips the
     * folding entirely.
     */
    private static final int HALF_WORDS = 8;




    /**
     * reduce reads the modulus only through the inherited super.modulus.
     */
    LongReducer ( ECField field )
    {
        super(field);
    }




    /**
     * Also forwards standard to the superclass; reduce itself never reads it.
     */
    LongReducer ( ECField field, BigNumber standard )
    {
        super(field, standard);
    }




    /**
     * Reduces t in place modulo the modulus.
     */
    public void reduce ( BigNumber t )
    {
        int[] tWords;
        tWords = t.getWords();
        int tLength = t.getWordLength();
        // A value of at most eight words needs at most one subtraction: only an exactly eight-word
        // value is compared, and a shorter one is returned unchanged.
        if (tLength <= HALF_WORDS)
        {
            if (tLength == HALF_WORDS)
            {
                // Only the results -1 and 0 are matched; any other compare result is treated as
                // greater and handled by one subtraction.
                switch (t.compare(super.modulus))
                {
                case (-1):
                    break;
                case (0):
                    // A value equal to the modulus reduces to zero, and XOR of t with itself
                    // clears it.
                    t.xor(t);
                    break;
                default:
                    t.subtract(super.modulus);
                }
            }
            return;
        }
        // Words above tLength stay zero, so a nine- to fifteen-word input is handled as a
        // sixteen-word one whose high words are zero.
        int[] rWords = new int[WIDE_WORDS];
        System.arraycopy(tWords, 0, rWords, 0, tLength);
        int c = 0;
        //
        // Each result word is accumulated word by word; c collects the
        // carries and borrows, which are taken from bit 31.
        //
        int x = rWords[0];
        // Word 0 becomes r0 + r8 + r9 - r11 - r12 - r13 - r14, where rN is the input word N.
        int y = rWords[8];
        int diff_x_y = x + y;
        // The carry term is the unsigned test sum < y. It uses the top bits when they differ, and
        // otherwise the sign of the difference of the low 31 bits. Example: 0xFFFFFFFF + 2 gives
        // sum 1, which is below 2, so c gains 1.
        c = c + (((y & (y ^ diff_x_y)) | (((diff_x_y & 0x7fffffff) - (y & 0x7fffffff)) & ~(y ^ diff_x_y))) >>> 31);
        x = diff_x_y;
        y = rWords[9];
        diff_x_y = x + y;
        c = c + (((y & (y ^ diff_x_y)) | (((diff_x_y & 0x7fffffff) - (y & 0x7fffffff)) & ~(y ^ diff_x_y))) >>> 31);
        x = diff_x_y;
        y = rWords[11];
        diff_x_y = x - y;
        // The borrow term is the unsigned test x < diff, which holds exactly when x - y wrapped; c
        // then drops by one, so c can become negative.
        c = c - (((diff_x_y & (diff_x_y ^ x)) | (((x & 0x7fffffff) - (diff_x_y & 0x7fffffff)) & ~(diff_x_y ^ x))) >>> 31);
        x = diff_x_y;
        y = rWords[12];
        diff_x_y = x - y;
        c = c - (((diff_x_y & (diff_x_y ^ x)) | (((x & 0x7fffffff) - (diff_x_y & 0x7fffffff)) & ~(diff_x_y ^ x))) >>> 31);
        x = diff_x_y;
        y = rWords[13];
        diff_x_y = x - y;
        c = c - (((diff_x_y & (diff_x_y ^ x)) | (((x & 0x7fffffff) - (diff_x_y & 0x7fffffff)) & ~(diff_x_y ^ x))) >>> 31);
        x = diff_x_y;
        y = rWords[14];
        diff_x_y = x - y;
        c = c - (((diff_x_y & (diff_x_y ^ x)) | (((x & 0x7fffffff) - (diff_x_y & 0x7fffffff)) & ~(diff_x_y ^ x))) >>> 31);
        x = diff_x_y;
        // Overwriting rWords[0..7] with results is fine: each later word reads only its own low
        // word and the high words 8 to 15, which are never written.
        rWords[0] = x;
        //
        // The carry of the previous word is added in first.
        //
        x = c;
        // Word 1 becomes c + r1 + r9 + r10 - r12 - r13 - r14 - r15.
        y = rWords[1];
        diff_x_y = x + y;
        // c >> 31 is -1 when c is negative, cancelling the extra 2^32 added because c was taken as
        // its 32-bit pattern. Example: c = -1 and rWords[1] = 5 give sum 4 with carry 1, so the
        // new c is -1 + 1 = 0 and the word is 5 - 1.
        c = (c >> 31) + (((y & (y ^ diff_x_y)) | (((diff_x_y & 0x7fffffff) - (y & 0x7fffffff)) & ~(y ^ diff_x_y))) >>> 31);
        x = diff_x_y;
        y = rWords[9];
        diff_x_y = x + y;
        c = c + (((y & (y ^ diff_x_y)) | (((diff_x_y & 0x7fffffff) - (y & 0x7fffffff)) & ~(y ^ diff_x_y))) >>> 31);
        x = diff_x_y;
        y = rWords[10];
        diff_x_y = x + y;
        c = c + (((y & (y ^ diff_x_y)) | (((diff_x_y & 0x7fffffff) - (y & 0x7fffffff)) & ~(y ^ diff_x_y))) >>> 31);
        x = diff_x_y;
        y = rWords[12];
        diff_x_y = x - y;
        c = c - (((diff_x_y & (diff_x_y ^ x)) | (((x & 0x7fffffff) - (diff_x_y & 0x7fffffff)) & ~(diff_x_y ^ x))) >>> 31);
        x = diff_x_y;
        y = rWords[13];
        diff_x_y = x - y;
        c = c - (((diff_x_y & (diff_x_y ^ x)) | (((x & 0x7fffffff) - (diff_x_y & 0x7fffffff)) & ~(diff_x_y ^ x))) >>> 31);
        x = diff_x_y;
        y = rWords[14];
        diff_x_y = x - y;
        c = c - (((diff_x_y & (diff_x_y ^ x)) | (((x & 0x7fffffff) - (diff_x_y & 0x7fffffff)) & ~(diff_x_y ^ x))) >>> 31);
        x = diff_x_y;
        y = rWords[15];
        diff_x_y = x - y;
        c = c - (((diff_x_y & (diff_x_y ^ x)) | (((x & 0x7fffffff) - (diff_x_y & 0x7fffffff)) & ~(diff_x_y ^ x))) >>> 31);
        x = diff_x_y;
        rWords[1] = x;
        x = c;
        // Word 2 becomes c + r2 + r10 + r11 - r13 - r14 - r15; every later word starts with the
        // same carry step.
        y = rWords[2];
        diff_x_y = x + y;
        c = (c >> 31) + (((y & (y ^ diff_x_y)) | (((diff_x_y & 0x7fffffff) - (y & 0x7fffffff)) & ~(y ^ diff_x_y))) >>> 31);
        x = diff_x_y;
        y = rWords[10];
        diff_x_y = x + y;
        c = c + (((y & (y ^ diff_x_y)) | (((diff_x_y & 0x7fffffff) - (y & 0x7fffffff)) & ~(y ^ diff_x_y))) >>> 31);
        x = diff_x_y;
        y = rWords[11];
        diff_x_y = x + y;
        c = c + (((y & (y ^ diff_x_y)) | (((diff_x_y & 0x7fffffff) - (y & 0x7fffffff)) & ~(y ^ diff_x_y))) >>> 31);
        x = diff_x_y;
        y = rWords[13];
        diff_x_y = x - y;
        c = c - (((diff_x_y & (diff_x_y ^ x)) | (((x & 0x7fffffff) - (diff_x_y & 0x7fffffff)) & ~(diff_x_y ^ x))) >>> 31);
        x = diff_x_y;
        y = rWords[14];
        diff_x_y = x - y;
        c = c - (((diff_x_y & (diff_x_y ^ x)) | (((x & 0x7fffffff) - (diff_x_y & 0x7fffffff)) & ~(diff_x_y ^ x))) >>> 31);
        x = diff_x_y;
        y = rWords[15];
        diff_x_y = x - y;
        c = c - (((diff_x_y & (diff_x_y ^ x)) | (((x & 0x7fffffff) - (diff_x_y & 0x7fffffff)) & ~(diff_x_y ^ x))) >>> 31);
        x = diff_x_y;
        rWords[2] = x;
        x = c;
        y = rWords[3];
        diff_x_y = x + y;
        c = (c >> 31) + (((y & (y ^ diff_x_y)) | (((diff_x_y & 0x7fffffff) - (y & 0x7fffffff)) & ~(y ^ diff_x_y))) >>> 31);
        x = diff_x_y;
        // Word 3 becomes c + r3 + 2*r11 + 2*r12 + r13 - r8 - r9 - r15. A doubled word is added
        // twice so that each addition gets its own carry test.
        y = rWords[11];
        diff_x_y = x + y;
        c = c + (((y & (y ^ diff_x_y)) | (((diff_x_y & 0x7fffffff) - (y & 0x7fffffff)) & ~(y ^ diff_x_y))) >>> 31);
        x = diff_x_y;
        y = rWords[11];
        diff_x_y = x + y;
        c = c + (((y & (y ^ diff_x_y)) | (((diff_x_y & 0x7fffffff) - (y & 0x7fffffff)) & ~(y ^ diff_x_y))) >>> 31);
        x = diff_x_y;
        y = rWords[12];
        diff_x_y = x + y;
        c = c + (((y & (y ^ diff_x_y)) | (((diff_x_y & 0x7fffffff) - (y & 0x7fffffff)) & ~(y ^ diff_x_y))) >>> 31);
        x = diff_x_y;
        y = rWords[12];
        diff_x_y = x + y;
        c = c + (((y & (y ^ diff_x_y)) | (((diff_x_y & 0x7fffffff) - (y & 0x7fffffff)) & ~(y ^ diff_x_y))) >>> 31);
        x = diff_x_y;
        y = rWords[13];
        diff_x_y = x + y;
        c = c + (((y & (y ^ diff_x_y)) | (((diff_x_y & 0x7fffffff) - (y & 0x7fffffff)) & ~(y ^ diff_x_y))) >>> 31);
        x = diff_x_y;
        y = rWords[8];
        diff_x_y = x - y;
        c = c - (((diff_x_y & (diff_x_y ^ x)) | (((x & 0x7fffffff) - (diff_x_y & 0x7fffffff)) & ~(diff_x_y ^ x))) >>> 31);
        x = diff_x_y;
        y = rWords[9];
        diff_x_y = x - y;
        c = c - (((diff_x_y & (diff_x_y ^ x)) | (((x & 0x7fffffff) - (diff_x_y & 0x7fffffff)) & ~(diff_x_y ^ x))) >>> 31);
        x = diff_x_y;
        y = rWords[15];
        diff_x_y = x - y;
        c = c - (((diff_x_y & (diff_x_y ^ x)) | (((x & 0x7fffffff) - (diff_x_y & 0x7fffffff)) & ~(diff_x_y ^ x))) >>> 31);
        x = diff_x_y;
        rWords[3] = x;
        x = c;
        y = rWords[4];
        diff_x_y = x + y;
        c = (c >> 31) + (((y & (y ^ diff_x_y)) | (((diff_x_y & 0x7fffffff) - (y & 0x7fffffff)) & ~(y ^ diff_x_y))) >>> 31);
        x = diff_x_y;
        // Word 4 becomes c + r4 + 2*r12 + 2*r13 + r14 - r9 - r10.
        y = rWords[12];
        diff_x_y = x + y;
        c = c + (((y & (y ^ diff_x_y)) | (((diff_x_y & 0x7fffffff) - (y & 0x7fffffff)) & ~(y ^ diff_x_y))) >>> 31);
        x = diff_x_y;
        y = rWords[12];
        diff_x_y = x + y;
        c = c + (((y & (y ^ diff_x_y)) | (((diff_x_y & 0x7fffffff) - (y & 0x7fffffff)) & ~(y ^ diff_x_y))) >>> 31);
        x = diff_x_y;
        y = rWords[13];
        diff_x_y = x + y;
        c = c + (((y & (y ^ diff_x_y)) | (((diff_x_y & 0x7fffffff) - (y & 0x7fffffff)) & ~(y ^ diff_x_y))) >>> 31);
        x = diff_x_y;
        y = rWords[13];
        diff_x_y = x + y;
        c = c + (((y & (y ^ diff_x_y)) | (((diff_x_y & 0x7fffffff) - (y & 0x7fffffff)) & ~(y ^ diff_x_y))) >>> 31);
        x = diff_x_y;
        y = rWords[14];
        diff_x_y = x + y;
        c = c + (((y & (y ^ diff_x_y)) | (((diff_x_y & 0x7fffffff) - (y & 0x7fffffff)) & ~(y ^ diff_x_y))) >>> 31);
        x = diff_x_y;
        y = rWords[9];
        diff_x_y = x - y;
        c = c - (((diff_x_y & (diff_x_y ^ x)) | (((x & 0x7fffffff) - (diff_x_y & 0x7fffffff)) & ~(diff_x_y ^ x))) >>> 31);
        x = diff_x_y;
        y = rWords[10];
        diff_x_y = x - y;
        c = c - (((diff_x_y & (diff_x_y ^ x)) | (((x & 0x7fffffff) - (diff_x_y & 0x7fffffff)) & ~(diff_x_y ^ x))) >>> 31);
        x = diff_x_y;
        rWords[4] = x;
        x = c;
        y = rWords[5];
        diff_x_y = x + y;
        c = (c >> 31) + (((y & (y ^ diff_x_y)) | (((diff_x_y & 0x7fffffff) - (y & 0x7fffffff)) & ~(y ^ diff_x_y))) >>> 31);
        x = diff_x_y;
        // Word 5 becomes c + r5 + 2*r13 + 2*r14 + r15 - r10 - r11.
        y = rWords[13];
        diff_x_y = x + y;
        c = c + (((y & (y ^ diff_x_y)) | (((diff_x_y & 0x7fffffff) - (y & 0x7fffffff)) & ~(y ^ diff_x_y))) >>> 31);
        x = diff_x_y;
        y = rWords[13];
        diff_x_y = x + y;
        c = c + (((y & (y ^ diff_x_y)) | (((diff_x_y & 0x7fffffff) - (y & 0x7fffffff)) & ~(y ^ diff_x_y))) >>> 31);
        x = diff_x_y;
        y = rWords[14];
        diff_x_y = x + y;
        c = c + (((y & (y ^ diff_x_y)) | (((diff_x_y & 0x7fffffff) - (y & 0x7fffffff)) & ~(y ^ diff_x_y))) >>> 31);
        x = diff_x_y;
        y = rWords[14];
        diff_x_y = x + y;
        c = c + (((y & (y ^ diff_x_y)) | (((diff_x_y & 0x7fffffff) - (y & 0x7fffffff)) & ~(y ^ diff_x_y))) >>> 31);
        x = diff_x_y;
        y = rWords[15];
        diff_x_y = x + y;
        c = c + (((y & (y ^ diff_x_y)) | (((diff_x_y & 0x7fffffff) - (y & 0x7fffffff)) & ~(y ^ diff_x_y))) >>> 31);
        x = diff_x_y;
        y = rWords[10];
        diff_x_y = x - y;
        c = c - (((diff_x_y & (diff_x_y ^ x)) | (((x & 0x7fffffff) - (diff_x_y & 0x7fffffff)) & ~(diff_x_y ^ x))) >>> 31);
        x = diff_x_y;
        y = rWords[11];
        diff_x_y = x - y;
        c = c - (((diff_x_y & (diff_x_y ^ x)) | (((x & 0x7fffffff) - (diff_x_y & 0x7fffffff)) & ~(diff_x_y ^ x))) >>> 31);
        x = diff_x_y;
        rWords[5] = x;
        x = c;
        y = rWords[6];
        diff_x_y = x + y;
        c = (c >> 31) + (((y & (y ^ diff_x_y)) | (((diff_x_y & 0x7fffffff) - (y & 0x7fffffff)) & ~(y ^ diff_x_y))) >>> 31);
        x = diff_x_y;
        // Word 6 becomes c + r6 + r13 + 3*r14 + 2*r15 - r8 - r9.
        y = rWords[13];
        diff_x_y = x + y;
        c = c + (((y & (y ^ diff_x_y)) | (((diff_x_y & 0x7fffffff) - (y & 0x7fffffff)) & ~(y ^ diff_x_y))) >>> 31);
        x = diff_x_y;
        y = rWords[14];
        diff_x_y = x + y;
        c = c + (((y & (y ^ diff_x_y)) | (((diff_x_y & 0x7fffffff) - (y & 0x7fffffff)) & ~(y ^ diff_x_y))) >>> 31);
        x = diff_x_y;
        y = rWords[14];
        diff_x_y = x + y;
        c = c + (((y & (y ^ diff_x_y)) | (((diff_x_y & 0x7fffffff) - (y & 0x7fffffff)) & ~(y ^ diff_x_y))) >>> 31);
        x = diff_x_y;
        y = rWords[14];
        diff_x_y = x + y;
        c = c + (((y & (y ^ diff_x_y)) | (((diff_x_y & 0x7fffffff) - (y & 0x7fffffff)) & ~(y ^ diff_x_y))) >>> 31);
        x = diff_x_y;
        y = rWords[15];
        diff_x_y = x + y;
        c = c + (((y & (y ^ diff_x_y)) | (((diff_x_y & 0x7fffffff) - (y & 0x7fffffff)) & ~(y ^ diff_x_y))) >>> 31);
        x = diff_x_y;
        y = rWords[15];
        diff_x_y = x + y;
        c = c + (((y & (y ^ diff_x_y)) | (((diff_x_y & 0x7fffffff) - (y & 0x7fffffff)) & ~(y ^ diff_x_y))) >>> 31);
        x = diff_x_y;
        y = rWords[8];
        diff_x_y = x - y;
        c = c - (((diff_x_y & (diff_x_y ^ x)) | (((x & 0x7fffffff) - (diff_x_y & 0x7fffffff)) & ~(diff_x_y ^ x))) >>> 31);
        x = diff_x_y;
        y = rWords[9];
        diff_x_y = x - y;
        c = c - (((diff_x_y & (diff_x_y ^ x)) | (((x & 0x7fffffff) - (diff_x_y & 0x7fffffff)) & ~(diff_x_y ^ x))) >>> 31);
        x = diff_x_y;
        rWords[6] = x;
        x = c;
        y = rWords[7];
        diff_x_y = x + y;
        c = (c >> 31) + (((y & (y ^ diff_x_y)) | (((diff_x_y & 0x7fffffff) - (y & 0x7fffffff)) & ~(y ^ diff_x_y))) >>> 31);
        x = diff_x_y;
        // Word 7 becomes c + r7 + r8 + 3*r15 - r10 - r11 - r12 - r13.
        y = rWords[8];
        diff_x_y = x + y;
        c = c + (((y & (y ^ diff_x_y)) | (((diff_x_y & 0x7fffffff) - (y & 0x7fffffff)) & ~(y ^ diff_x_y))) >>> 31);
        x = diff_x_y;
        y = rWords[15];
        diff_x_y = x + y;
        c = c + (((y & (y ^ diff_x_y)) | (((diff_x_y & 0x7fffffff) - (y & 0x7fffffff)) & ~(y ^ diff_x_y))) >>> 31);
        x = diff_x_y;
        y = rWords[15];
        diff_x_y = x + y;
        c = c + (((y & (y ^ diff_x_y)) | (((diff_x_y & 0x7fffffff) - (y & 0x7fffffff)) & ~(y ^ diff_x_y))) >>> 31);
        x = diff_x_y;
        y = rWords[15];
        diff_x_y = x + y;
        c = c + (((y & (y ^ diff_x_y)) | (((diff_x_y & 0x7fffffff) - (y & 0x7fffffff)) & ~(y ^ diff_x_y))) >>> 31);
        x = diff_x_y;
        y = rWords[10];
        diff_x_y = x - y;
        c = c - (((diff_x_y & (diff_x_y ^ x)) | (((x & 0x7fffffff) - (diff_x_y & 0x7fffffff)) & ~(diff_x_y ^ x))) >>> 31);
        x = diff_x_y;
        y = rWords[11];
        diff_x_y = x - y;
        c = c - (((diff_x_y & (diff_x_y ^ x)) | (((x & 0x7fffffff) - (diff_x_y & 0x7fffffff)) & ~(diff_x_y ^ x))) >>> 31);
        x = diff_x_y;
        y = rWords[12];
        diff_x_y = x - y;
        c = c - (((diff_x_y & (diff_x_y ^ x)) | (((x & 0x7fffffff) - (diff_x_y & 0x7fffffff)) & ~(diff_x_y ^ x))) >>> 31);
        x = diff_x_y;
        y = rWords[13];
        diff_x_y = x - y;
        c = c - (((diff_x_y & (diff_x_y ^ x)) | (((x & 0x7fffffff) - (diff_x_y & 0x7fffffff)) & ~(diff_x_y ^ x))) >>> 31);
        x = diff_x_y;
        rWords[7] = x;
        // c now holds the signed overflow above word 7, a small count of 2^256 units still to be
        // removed. Each pass adds the value PolyMath returns to c, and a loop ends only when c is
        // exactly zero.
        if (c != 0)
        {
            int mN[] = modulus.getWords();
            // A negative overflow means the eight words stand for a negative total, so the modulus
            // is added until c returns to zero.
            if (c < 0)
            {
                do
                {
                    c += PolyMath.add(rWords, HALF_WORDS, mN, HALF_WORDS,
                            rWords);
                } while (c != 0);
            }
            else
            {
                // A positive overflow means the modulus is subtracted until c comes down to zero.
                do
                {
                    c += PolyMath.subtract(rWords, HALF_WORDS, mN, HALF_WORDS,
                            rWords);
                } while (c != 0);
            }
        }
        //
        // Store result
        //
        t.setWords(rWords, HALF_WORDS);
        //
        // Final subtraction if the result is not below the modulus.
        //
        if ((t.compare(super.modulus)) >= 0)
        {
            // After folding, the eight words are below 2^256 but can still be at or above the
            // modulus. Because that modulus exceeds 2^255, one subtraction is enough.
            t.subtract(super.modulus);
        }
    }

}
