/*
 * Performs arithmetic on binary-field elements stored as BinaryPolynomial words. multiply and
 * square first build the full double-width result, by shift-and-XOR against 32 precomputed shifts
 * or by a per-byte table lookup. reduceWords then folds the high part down with the field's tables
 * and masks the result to the field size. invert runs an extended Euclid over GF(2) against the
 * field modulus, and checkSolvable runs the same reduction without cofactors to test whether value
 * + x and the modulus have gcd 1.
 */
package com.rsa.jcm.ec;

import com.rsa.crypto.CryptoException;

/**
 * FieldElement for a binary (characteristic 2) field, uses the BinaryPolynomial class to represent the underlying number.
 * 
 */
public class BinaryFieldElement extends AbstractFieldElement
{
    /**
     * The polynomial x: the word value 2 sets only bit 1.
     */
    private static final BinaryPolynomial polyX = BinaryPolynomial.of(new int[]{2});

    BinaryFieldElement(ECField fieldId, BinaryPolynomial element)
    {
        super(fieldId, element);
    }


    /**
     * Is this FieldElement 1.
     */
    public boolean isOne()
    {
        return super.value.equalsInt(1);
    }


    /**
     * Schoolbook product over GF(2): for each set bit k of word j of this value, prods[k] is XORed
     * into result starting at word j. That adds other * x^(32j+k), and XOR means there are no
     * carries.
     */
    public FieldElement multiply(FieldElement element)
    {
        int widthInInts = super.field.getWordCount();
        int[] x = super.value.toIntArray(widthInInts);

        // the temporary table for the non-reduced polynomials
        int[][] prods = new int[32][];

        // the other operand, one word wider
        prods[0] = ((AbstractFieldElement)element).value.toIntArray(widthInInts + 1);

        // precompute the other operand shifted left by 1..31 bits
        for (int i = 1; i < 32; i++) {
            // A shift can push bits into the extra top word, which is why each row has widthInInts
            // + 1 words.
            prods[i] = new int[(widthInInts + 1)];
            PolyMath.shiftLeftOne(prods[i - 1], widthInInts + 1, prods[i]);
        }

        int[] result = new int[2 * widthInInts];
        for (int j = widthInInts - 1; j >= 0; j--) {
            for (int k = 31; k >= 0; k--) {
                if ((x[j] & (1 << k)) != 0) {
                    // Words widthInInts down to 0 are all XORed, and the one-word and two-word
                    // steps leave a multiple of four for the unrolled loop. With widthInInts 2,
                    // word 2 is done alone, words 1 and 0 as a pair, and the loop then does not
                    // run; the highest index, widthInInts + j, stays inside result.
                    int l = widthInInts;
                    if ((l & 1) == 0) {
                        result[l + j] ^= prods[k][l];
                        l--;
                    }
                    if ((l & 2) == 0) {
                        result[l + j] ^= prods[k][l];
                        l--;
                        result[l + j] ^= prods[k][l];
                        l--;
                    }
                    for (; l >= 0; l--) {
                        result[l + j] ^= prods[k][l];
                        l--;
                        result[l + j] ^= prods[k][l];
                        l--;
                        result[l + j] ^= prods[k][l];
                        l--;
                        result[l + j] ^= prods[k][l];
                    }
                }
            }
        }
        // result may span 2 * widthInInts words, and reduceWords brings it back within the field
        // size.
        BinaryPolynomial res = BinaryPolynomial.fromWords(result, result.length);
        reduceWords(res);

        return super.factory.create(res);
    }

    public FieldElement square()
    {
        int widthInInts = super.field.getWordCount();
        int[] x = super.value.toIntArray(widthInInts);

        // Each input word yields two output words: its low two bytes go through SPREAD into
        // result[j] and its high two bytes into result[j+1], so no carries cross between words.
        int[] result = new int[widthInInts * 2];

        for (int i = 0, j = 0; i < widthInInts;) {
            result[j] = SquareTable.SPREAD[x[i] & 0xff];
            result[j] |= (SquareTable.SPREAD[x[i] >>> 8 & 0xff]) << 16;
            ++j;
            result[j] = SquareTable.SPREAD[x[i] >>> 16 & 0xff];
            result[j] |= (SquareTable.SPREAD[x[i] >>> 24]) << 16;
            ++j;
            ++i;
        }

        BinaryPolynomial res = BinaryPolynomial.fromWords(result, result.length);
        reduceWords(res);

        return super.factory.create(res);
    }

    public FieldElement invert()
    {
        // Zero has no inverse, so it is rejected before the loop.
        if(isZero()) {
            throw new CryptoException("Inversion of zero is not valid.");
        }
        BinaryPolynomial uu = (BinaryPolynomial) super.value.clone();
        BinaryPolynomial vv = super.field.getModulus();
        BinaryPolynomial g1z = BinaryPolynomial.of(new int[]{1});
        BinaryPolynomial g2z = BinaryPolynomial.of(new int[]{0});

        // Keeps g1z * a == uu and g2z * a == vv modulo the field polynomial, where a is this
        // value. This holds at the start because g1z is 1 and g2z is 0, and each step adds a
        // shifted copy of one pair to the other. When uu reaches 1, g1z is the inverse.
        while(true) {
            if (uu.equalsInt(1)) {
                break;
            }

            // j is the degree gap, and the swap keeps uu as the higher-degree polynomial, so the
            // XOR below clears its top bit and lowers its degree.
            int j = uu.getBitLength() - vv.getBitLength();
            if(j < 0) {
                // exchange u and v
                BinaryPolynomial z = uu;
                uu = vv;
                vv = z;
                // exchange g1z and g2z
                BinaryPolynomial g = g1z;
                g1z = g2z;
                g2z = g;
                j = -j;
            }

            // inlined: uu ^= Primitives.shiftLeft(vv, j)
            BinaryPolynomial tmpL = (BinaryPolynomial)vv.clone();
            tmpL.shiftLeft(j);
            uu.xor(tmpL);

            // inlined: g1z ^= Primitives.shiftLeft(g2z, j)
            BinaryPolynomial tmpH = (BinaryPolynomial)g2z.clone();
            tmpH.shiftLeft(j);
            g1z.xor(tmpH);

            // zero the temporaries
            Zeroizer.clear(tmpL);
            Zeroizer.clear(tmpH);
        }

        // zero the temporaries
        Zeroizer.clear(uu);
        Zeroizer.clear(vv);
        Zeroizer.clear(g2z);

        return super.factory.create(g1z);
    }

    
    public boolean checkSolvable()
    {
        // Works on a copy of value + x; when the loop ends, V is zero and W is the gcd of that sum
        // and the modulus.
        BinaryPolynomial V = (BinaryPolynomial)super.value.clone();
        V.xor(polyX);
        BinaryPolynomial W = super.field.getModulus();

        // Reduce V against the field polynomial W until V = 0:
        //    j = deg(V) - deg(W)
        //    if j < 0 swap V and W, then negate j
        //    V ^= W << j
        while (!V.isZero()) {
            // j = deg(V) - deg(W)
            int j = V.getBitLength() - W.getBitLength();
            // if j < 0 swap V and W, then negate j
            if(j < 0) {
                // exchange V and W
                BinaryPolynomial z = V;
                V = W;
                W = z;
                j = -j;
            }
            // Vj is W shifted left j times
            BinaryPolynomial Vj = (BinaryPolynomial)W.clone();
            Vj.shiftLeft(j);  // Shift Vj left j times
            V.xor(Vj);// set V = V + (W << j)
        }
        // true when the remaining polynomial W is 1
        return W.equalsInt(1);
    }


    void reduceWords(BinaryPolynomial f)
    {
        // Folds the bits from highBit upward, four at a time, into the low wordLength words using
        // precomputed rows: digit k with nibble value d selects row k*16 + d. highBit is the field
        // size rounded down to a multiple of 4 (163 gives 160), so each nibble lies inside a
        // single word.
        int widthInBits = super.field.getFieldSize();
        int digitCount = super.field.getDigitCount();
        int highBit = widthInBits / 4 * 4;
        int wordLength = WordUtil.wordsForBits(widthInBits);
        int[] y = f.getWords();
        int[][] values = super.field.getTables();

        // The four cases differ only in how many single XORs come before the four-at-a-time loop,
        // chosen by wordLength mod 4.
        switch (wordLength & 3) {
            case 0:
                for (int i = highBit, k = 0; k <= digitCount; i += 4, ++k) {
                    int set = y[i / 32] >>> (i & 31);
                    int[] perm = values[((k << 4) | (set & 0x0f))];

                    for (int j = wordLength - 1; j > 0; j--) {
                        y[j] ^= perm[j];
                        --j;
                        y[j] ^= perm[j];
                        --j;
                        y[j] ^= perm[j];
                        --j;
                        y[j] ^= perm[j];
                    }
                }
                break;
            case 1:
                for (int i = highBit, k = 0; k <= digitCount; i += 4, ++k) {
                    int set = y[(i / 32)] >>> (i & 31);
                    int[] perm = values[((k << 4) | (set & 15))];

                    int i1 = wordLength - 1;
                    y[i1] ^= perm[i1];
                    --i1;
                    for (; i1 > 0; i1--) {
                        y[i1] ^= perm[i1];
                        --i1;
                        y[i1] ^= perm[i1];
                        --i1;
                        y[i1] ^= perm[i1];
                        --i1;
                        y[i1] ^= perm[i1];
                    }
                }
                break;
            case 2:
                for (int i = highBit, k = 0; k <= digitCount; i += 4, ++k) {
                    int set = y[i / 32] >>> (i & 31);
                    int[] perm = values[((k << 4) | (set & 15))];

                    int i0 = wordLength - 1;
                    y[i0] ^= perm[i0];
                    --i0;
                    y[i0] ^= perm[i0];
                    --i0;
                    for (; i0 > 0; i0--) {
                        y[i0] ^= perm[i0];
                        --i0;
                        y[i0] ^= perm[i0];
                        --i0;
                        y[i0] ^= perm[i0];
                        --i0;
                        y[i0] ^= perm[i0];
                    }
                }
                break;
            case 3:
                for (int i = highBit, k = 0; k <= digitCount; i += 4, ++k) {
                    int set = y[i / 32] >>> (i & 31);
                    int[] perm = values[((k << 4) | (set & 15))];

                    int i2 = wordLength - 1;
                    y[i2] ^= perm[i2];
                    --i2;
                    y[i2] ^= perm[i2];
                    --i2;
                    y[i2] ^= perm[i2];
                    --i2;
                    for (; i2 > 0; i2--) {
                        y[i2] ^= perm[i2];
                        --i2;
                        y[i2] ^= perm[i2];
                        --i2;
                        y[i2] ^= perm[i2];
                        --i2;
                        y[i2] ^= perm[i2];
                    }
                }
                break;
        }

        // maskTopWord is given widthInBits % 32 (3 for a 163-bit field) for the top word, and
        // setWords then keeps only wordLength words.
        WordUtil.maskTopWord(y, wordLength, widthInBits % 32);
        f.setWords(y, wordLength);
    }
}
