/*
 * Implements arithmetic on binary field elements stored as BinaryPolynomial words, least
 * significant word first, with the top word holding only the field's leftover bits. Multiplication
 * expands both operands with toWords into tables of bit-rotated 32-bit windows. It combines those
 * tables through the field's precomputed coefficient table and produces the result one word at a
 * time from the top down. Squaring and shiftLeft rotate a cloned value instead of multiplying, and
 * invert chains shiftLeft, square and multiply. Every result is built through
 * factory.newElementFromBigInt.
 */
package com.rsa.jcm.ec;

import com.rsa.crypto.CryptoException;

public class BinaryECFieldElement extends AbstractFieldElement
{
    BinaryECFieldElement(ECField field, BinaryPolynomial polyFieldElementValue)
    {
        super(field, polyFieldElementValue);
    }
    
    public boolean isOne()
    {
        // One is represented with all field bits set.
        int[] words = value.getWords();
        int wordLength = value.getWordLength();
        // Every word below the top one must be all ones; the first word that is not returns false
        // at once.
        for (int i = 0; i < wordLength - 1; i++)
        {
            if (words[i] != 0xFFFFFFFF)
            {
                return false;
            }
        }
        // With b bits in the top word, shifting the long arithmetically by 32 − b and inverting
        // leaves the low b bits set: b = 7 gives 0x7F, and b = 32 gives 0xFFFFFFFF.
        int topMask = (int) ~(0xFFFFFFFF00000000L >> (32 - WordUtil
                .bitsInTopWord(field.getFieldSize())));
        return (words[wordLength - 1] == topMask);
    }

    public FieldElement multiply(FieldElement element)
    {
        int numberOfBits = field.getFieldSize();
        // Words needed for n bits, rounded up: n = 163 gives (163 + 31) >>> 5 = 6, with 163 % 32 =
        // 3 bits in the top word; a multiple of 32 uses the whole top word.
        int wordsInResult = (numberOfBits + 32 - 1) >>> 5;
        int mostSignificantWordBits = numberOfBits % 32;
        if (mostSignificantWordBits == 0)
        {
            mostSignificantWordBits = 32;
        }
        int[] rffs;
        int thisNdx, ecNdx, rffsNdx = wordsInResult - 1;
        int temp;
        // coefficients[0] names one index for term 0; each later term i owns entries 2i − 1 and
        // 2i, and the second entry is used only when it is positive.
        int coeffsPerTerm = 2;
        int[] coefficients = field.getPrecomputed();
        int j;
        int[] longR = toWords(this);
        int[] longC = toWords(element);
        // Most significant word first.
        rffs = new int[wordsInResult];
        ecNdx = coefficients[0];
        // Top output word: the XOR over all terms i of longR[i] ANDed with the XOR of longC at
        // term i's indices, so AND multiplies and XOR adds bitwise in GF(2).
        temp = longR[0] & longC[ecNdx];
        for (int i = 1; i < numberOfBits; i++)
        {
            ecNdx = coefficients[(i * coeffsPerTerm) - (coeffsPerTerm - 1)];
            int rcTemp = longC[ecNdx];
            for (j = coeffsPerTerm - 2; j >= 0; j--)
            {
                if (coefficients[(i * coeffsPerTerm) - j] > 0)
                   rcTemp ^= longC[coefficients[(i * coeffsPerTerm) - j]];
            }
            int tempAnd = longR[i] & rcTemp;
            temp ^= tempAnd;
        }
        // The top word keeps only its m significant bits, moved to the low end; with n = 163, m =
        // 3 and the sum is shifted right by 29.
        if (mostSignificantWordBits != 32)
        {
            temp = temp >>> (32 - mostSignificantWordBits);
        }
        rffs[rffsNdx--] = temp;
        ecNdx = mostSignificantWordBits;
        rffsNdx = wordsInResult - 2;
        // Each lower word repeats the same sum with both tables read from offset ecNdx, which
        // grows by 32 per word (m, m + 32, ...); the doubled half of each table lets these offset
        // reads run past n without modular arithmetic.
        for (; rffsNdx >= 0; ecNdx += 32, rffsNdx--)
        {
            thisNdx = ecNdx;
            temp = longR[thisNdx] & longC[ecNdx + coefficients[0]];
            for (j = numberOfBits - 1; j > 0; j--)
            {
                int rcTemp = longC[ecNdx + coefficients[(j * coeffsPerTerm) - (coeffsPerTerm - 1)]];
                for (int bitPos = coeffsPerTerm - 2; bitPos >= 0; bitPos--)
                {
                    if (coefficients[(j * coeffsPerTerm) - bitPos] > 0)
                        rcTemp ^= longC[ecNdx + coefficients[(j * coeffsPerTerm) - bitPos]];
                }
                temp ^= longR[thisNdx + j] & rcTemp;
            }
            rffs[rffsNdx] = temp;
        }
        BinaryPolynomial r = BinaryPolynomial.fromWords(rffs, rffs.length);
        return factory.newElementFromBigInt(r);
    }

    /**
     * Returns 2n ints for an n-bit element: entry k holds the 32 bits read from bit n − 1 − k
     * downward, wrapping from bit 0 back to bit n − 1, and entries n to 2n − 1 repeat entries 0 to
     * n − 1. For n = 40 (m = 8, two words), the first loop writes entries 0 to 7, the lower-word
     * loop writes none, and the final block writes entries 8 to 39.
     */
    static int[] toWords(FieldElement element)
    {
        int numberOfBits = element.getField().getFieldSize();
        int wordsInBigField = WordUtil.wordCount(numberOfBits);
        int[] sourceWords = ((AbstractFieldElement) element).value.copyWords(wordsInBigField);
        int[] destination = new int[numberOfBits * 2];

        // adjust for most significant word
        int mostSignificantWordBits = numberOfBits % 32;
        if (mostSignificantWordBits == 0)
            mostSignificantWordBits = 32;

        // Fields under 32 bits fit in one word, so expandWords builds the same table from
        // source[0] alone.
        if (numberOfBits < 32)
        {
            expandWords(numberOfBits, sourceWords, destination);
        } else
        {
            int nbpf = 0;

            // First m entries: the top word's m bits joined with the high bits of the word below,
            // moving one bit further on each step.
            int cntBits = mostSignificantWordBits;
            while (cntBits > 0)
            {
                destination[nbpf++] = (sourceWords[wordsInBigField - 1] << (32 - cntBits)) |
                        (sourceWords[wordsInBigField - 2] >>> cntBits);
                --cntBits;
            }
            for (int i = wordsInBigField - 2; i > 0; i--)
            {
                destination[nbpf++] = sourceWords[i];
                for (int j = 31; j > 0; j--)
                {
                    destination[nbpf++] = (sourceWords[i] << (32 - j)) |
                            (sourceWords[i - 1] >>> j);
                }
            }
            // The last 32 entries come from word 0 and wrap onto the element's top bits, which
            // destination[0] already holds.
            destination[nbpf++] = sourceWords[0];
            int tmp = sourceWords[0];
            for (int j = 31; j > 0; j--)
            {
                destination[nbpf++] = (tmp << (32 - j)) | (destination[0] >>> j);
            }
            System.arraycopy(destination, 0, destination, numberOfBits, numberOfBits);
        }
        return destination;
    }

    /**
     * Entry 0 is the n bits moved to the top of the int, and each later entry fills its low bits
     * from entry 0, so every window wraps cyclically; n = 5 yields five entries, followed by a
     * copy of them.
     */
    private static void expandWords(int numberOfBits, int[] source, int[] destination)
    {
        int nbpf = 0;
        destination[nbpf++] = source[0] << (32 - numberOfBits);
        for (int j = numberOfBits - 1; j > 0; j--)
        {
            destination[nbpf++] = (source[0] << (32 - j)) | (destination[0] >>> j);
        }

        System.arraycopy(destination, 0, destination, numberOfBits, numberOfBits);
    }

    public FieldElement square()
    {
        // Works on a clone, so this element's value stays unchanged; squaring is a single
        // rotateOnce bounded by bit n − 1 rather than a multiply.
        BinaryPolynomial temp = (BinaryPolynomial) value.clone();
        temp.rotateOnce(field.getFieldSize() - 1);
        return factory.newElementFromBigInt(temp);
    }


    FieldElement shiftLeft(int shiftDistance)
    {
        // Rotates a clone by shiftDistance within n bits; invert uses this in place of m separate
        // squarings.
        BinaryPolynomial temp = (BinaryPolynomial) value.clone();
        temp.rotate(shiftDistance, field.getFieldSize() - 1);
        return factory.newElementFromBigInt(temp);
    }

    public FieldElement invert()
    {
        if (isZero())
        {
            throw new CryptoException("Inversion of zero is not valid.");
        }
        // bitCheck ends at the highest set bit of n − 1; n = 5 gives toInvert = 4 and bitCheck =
        // 2.
        int toInvert = field.getFieldSize() - 1;
        int bitCheck = 31;
        while ((toInvert | 1 << bitCheck) != toInvert)
        {
            bitCheck--;
        }
        FieldElement last = this;
        FieldElement working = this;

        int m = 1;
        // With shiftLeft(m) acting as m squarings, working holds this^(2^m − 1) after each step:
        // the shift and multiply doubles m, and a set bit adds one square and one multiply by
        // this. For n = 5, m goes 1, 2, 4 and last becomes this^15.
        for (int i = bitCheck - 1; i >= 0; i--)
        {
            working = shiftLeftOf(working, m).multiply(last);
            m = m << 1;
            if ((toInvert & 1 << i) != 0)
            {
                working = working.square().multiply(this);
                m++;
            }
            last = working;
        }
        // Squaring this^(2^(n−1) − 1) gives this^(2^n − 2), which is the inverse in GF(2^n); for n
        // = 5 that is this^30.
        return (last.square());
    }

    private FieldElement shiftLeftOf(FieldElement working, int m)
    {
        return ((BinaryECFieldElement) working).shiftLeft(m);
    }
    
}
