/*
 * Inverts and reduces elements of a binary field, treating the modulus as the trinomial x^k + x^r
 * + 1 (k from getFieldSize, r from getPolyTerm1) and holding polynomials as 32-bit word arrays
 * with the lowest word first. invert runs a shift-and-add loop that ends with the inverse scaled
 * by a power of x, then removes that power by folding low words with the trinomial. reduceWords
 * folds the high part of a double-width product down, block by block, until its degree is below k,
 * and writes the reduced words back into the product.
 */
package com.rsa.jcm.ec;

import com.rsa.crypto.CryptoException;

class BinaryFieldBase extends BinaryFieldElement {
    
    BinaryFieldBase(ECField field, BinaryPolynomial p) {
        super(field, p);
    }
    
    /**
     * Inverts this element with a binary shift-and-add algorithm over words.
     * The shifts taken from u are counted in sh and divided out of the
     * result at the end by folding with the field trinomial.
     */
    public FieldElement invert(){
        if(isZero()) {
            throw new CryptoException("Inversion of zero is not valid.");
        }
        
        int k = field.getFieldSize();
        int kWords = field.getWordCount();
        int r = field.getPolyTerm1();
        // ra and rb are the bit and word offsets of x^r, and ka is the bit offset of x^k in its
        // word; rc and kc are the complementary shifts for bits that spill into the next word.
        final int ra = r % 32;
        final int rc = 32 - ra;
        final int ka = k % 32;
        final int kc = 32 - ka;
        final int rb = r >>> 5;
        
        // g2 pairs with u and g1 with v: g2·a ≡ u·x^sh and g1·a ≡ v·x^sh modulo the trinomial at
        // every step, so when u becomes 1, g2 is the inverse times x^sh. The size of three times
        // kWords leaves room for the final division to advance igp by whole words and still fold
        // bits up to offset k past it.
        int[] g2 = new int[kWords * 3];
        g2[0] = 1;
        int d2 = 0;
        int i2 = 0;
        
        int[] g1 = new int[kWords * 3];
        // d1 = -1 marks g1 as zero, so the shifts that multiply it by x are skipped while d1 is
        // negative.
        int d1 = -1;
        int i1 = 0;
        
        int[] u = value.toWords(kWords);
        int du = value.getBitLength();
        int iu = WordUtil.wordCount(du) - 1;
        
        // v starts as the modulus, whose degree k is one above that of any reduced element.
        int[] v = field.getModulus().toWords(kWords);
        int dv = k;
        int iv = kWords - 1;
        
        int sh = 0;

        for(;;){
            if(u[0] == 0){
                // u is divisible by x^32: drop a whole word
                final int us = 32;
                sh += us;
                System.arraycopy(u, 1, u, 0, iu);
                du -= us;
                iu--;
                // g1 is multiplied by x^32 so that its pairing with v stays in step with the
                // increase of sh.
                if (d1 >= 0) {
                    d1 += us;
                    System.arraycopy(g1, 0, g1, 1, i1 + 1);
                    g1[0] = 0;
                    i1++;
                }
                continue;
            }
            
            // Counts the trailing zero bits of u's low word. u[0] is nonzero here, so the loop
            // ends within 31 steps.
            int us = 0;
            int ut = u[0];
            while ((ut & 0x01) == 0) {
                us += 1;
                ut = ut >>> 1;
            }
            sh += us;
            du -= us;
            // du is now the degree of u with its trailing zeros removed, so zero means u is 1.
            // Example: sh = 70 takes two whole-word folds (70 to 38 to 6), then a 6-bit fold and a
            // right shift by 6.
            if (du == 0) {
                int igp = 0;
                // divide g2 by x^32 for each full word of accumulated shifts
                while (sh >= 32) {
                    // Modulo the trinomial, ig·1 equals ig·(x^r + x^k), so the low word is cleared
                    // and its bits are re-added at offsets r and k. The result is then divisible
                    // by x^32, and igp steps past the zero word.
                    int ig = g2[igp];
                    g2[igp] = 0;
                    
                    {
                        g2[igp + rb] ^= (ig << ra);
                        if(ra != 0) {
                            g2[igp + rb + 1] ^= (ig >>> rc);
                        }
                    }    
                    
                    {
                        g2[igp + kWords - 1] ^= (ig << ka);
                        if (ka != 0) {
                            g2[igp + kWords] ^= (ig >>> kc);
                        }
                    }
                    
                    if(r < 32) {
                        // bits folded back into the same word are folded again
                        int j = r;
                        do {
                            // Bits below j are already zero, so clearing the whole word removes
                            // only the bits taken into pd.
                            int pd = g2[igp] >>> j;
                            g2[igp] = 0;
                            
                            {
                                int ir = (j + r) % 32;
                                int ib = (j + r) >>> 5;
                                g2[igp + ib] ^= pd << ir;
                                if(ir != 0) {
                                    g2[igp + ib + 1] ^= pd >>> (32 - ir);
                                }
                            }
                            
                            {
                                int ir = (j + k) % 32;
                                int ib = (j + k) >>> 5;
                                g2[igp + ib] ^= pd << ir;
                                if(ir != 0) {
                                    g2[igp + ib + 1] ^= pd >>> (32 - ir);
                                }
                            }
                            j += r;
                        } while (j < 32);
                    }
                    sh -= 32;
                    igp++;
                }
                // divide by the remaining x^sh
                if(sh != 0) {
                    int ig;
                    // When r < sh, a fold at offset r would land inside the low sh bits. So only
                    // the low r bits are folded first, and the loop below refolds, in steps of r
                    // up to sh, the bits that land there.
                    if (r < sh) {
                        ig = g2[igp] & ((1 << ra) - 1);
                    } else {
                        ig = g2[igp] & ((1 << sh) - 1);
                    }
                    
                    {
                        g2[igp + rb] ^= (ig << ra);
                        if(ra != 0) {
                            g2[igp + rb + 1] ^= (ig >>> rc);
                        }
                    }
                    
                    {
                        g2[igp + kWords - 1] ^= (ig << ka);
                        if (ka != 0) {
                            g2[igp + kWords] ^= (ig >>> kc);
                        }
                    }
                    
                    if(r < sh) {
                        int j = r;
                        do {
                            int pd = g2[igp] >>> j;
                            int pm;
                            if (r < sh - j) {
                                pm = pd & ((1 << r) - 1);
                            } else {
                                pm = pd & ((1 << (sh - j)) - 1);
                            }
                            
                            {
                                int ir = (j + r) % 32;
                                int ib = (j + r) >>> 5;
                                g2[igp + ib] ^= pm << ir;
                                if(ir != 0) {
                                    g2[igp + ib + 1] ^= pm >>> (32 - ir);
                                }
                            }
                            
                            {
                                int ir = (j + k) % 32;
                                int ib = (j + k) >>> 5;
                                g2[igp + ib] ^= pm << ir;
                                if(igp + ib + 1 < g2.length && ir != 0) {
                                    g2[igp + ib + 1] ^= pm >>> (32 - ir);
                                }
                            }
                            j += r;
                        } while (j < sh);
                    }
                    // The shifted words go into a fresh array starting at word 0, which is why igp
                    // resets. After the folds the low sh bits are zero, so the shift divides
                    // exactly by x^sh.
                    int[] old = g2;
                    g2 = new int[old.length];
                    PolyMath.shiftRightFrom(old, igp, kWords, sh, g2);
                    igp = 0;
                }
                // k % 32 gives the number of bits kept in the top word of the kWords words that
                // start at igp.
                WordUtil.clearHighBits(g2, kWords + igp, k % 32);
                BinaryPolynomial result = BinaryPolynomial.fromWords(g2, igp, kWords);
                return field.getElementFactory().newElementFromBigInt(result);
            }
            
            // u is divided by x^us in place (sh already counts these bits), and g1 below is
            // multiplied by x^us to keep its pairing with v.
            if(us != 0) {
                PolyMath.shiftRightCopy(u, iu, us, u);
            }
            if (d1 >= 0) {
                d1 += us;
                // i1 is recomputed from the new degree because the left shift can carry g1 into a
                // higher word.
                i1 = d1 >>> 5;
                if(us != 0) {
                    PolyMath.shiftLeftCopy(g1, i1, us, g1);
                }
            }
            iu = du >>> 5;
            
            // After the swap, u has the larger or equal degree, so XORing v's iv+1 words cannot
            // raise it. Both are odd at this point, so the sum is divisible by x and the next pass
            // shifts it.
            if (du < dv) {
                // swap u, v; g1, g2
                int[] t = u;
                u = v;
                v = t;
                int ti = iu;
                iu = iv;
                iv = ti;
                int td = du;
                du = dv;
                dv = td;
                t = g2;
                g2 = g1;
                g1 = t;
                ti = i1;
                i1 = i2;
                i2 = ti;
                td = d1;
                d1 = d2;
                d2 = td;
            }
            for(int i = iv; i >= 0; i--) {
                u[i] ^= v[i];
            }
            
            // Equal degrees cancel the top bit, so du is found by scanning down to the highest
            // nonzero word, then to its top nonzero byte (on = 24, 16, 8 or 0), combined by OR
            // with the highestBit entry for that byte. When du > dv the degree is unchanged.
            if (du == dv) {
                // recompute the degree of u
                int iud = iu;
                while(iud > 0 && u[iud] == 0) {
                    iud--;
                }
                int i = u[iud];
                int on = 24;
                while(i >>> (on) == 0) {
                    on -= 8;
                }
                du = iud << 5 | on | WordUtil.highestBit[i >>> on];
                iu = iud;
            }

            for(int i = i1; i >= 0; i--) {
                g2[i] ^= g1[i];
            }
            
            // g2's degree follows the same rule: a larger d1 becomes g2's degree outright, equal
            // degrees may cancel and need a rescan, and a smaller d1 leaves d2 as it is.
            if (d1 > d2) {
                d2 = d1;
                i2 = i1;
                continue;
            }
            if (d1 == d2) {
                // recompute the degree of g2
                int i2d = i2;
                while(i2d > 0 && g2[i2d] == 0) {
                    i2d--;
                }
                int i = g2[i2d];
                int on = 24;
                while(i >>> (on) == 0) {
                    on -= 8;
                }
                d2 = i2d << 5 | on | WordUtil.highestBit[i >>> on];
                i2 = i2d;
            }
        }
    }

    /**
     * Reduces a product of degree up to 2k - 2 by replacing each bit at e ≥ k with bits at e - k +
     * r and e - k. Example with k = 233, r = 74: p starts at 464; the first block is 159 bits (306
     * to 464), so p drops to 305; the second is 73 bits (233 to 305), so p drops to 232 and the
     * loop stops.
     */
    void reduceWords(BinaryPolynomial product) {
        int k = field.getFieldSize();
        int p = 2 * k - 2;
        int[] words = product.toWords(WordUtil.wordCount(k) * 2);
        int r = field.getPolyTerm1();
    
        int[] t = new int[WordUtil.wordCount(k) + 2];
        int[] wStart = new int[t.length];

        int mextra = (k - r);
        do {
            int t3k = p - k;
            int n = t3k + 1;
            // Capping a block at k - r bits keeps its fold onto x^r below the block's lowest bit,
            // so no folded bit lands in the block being read. Capping it at n = p - k + 1 keeps
            // the whole block at or above bit k.
            int m2 = n >= mextra ? mextra : n;

            // copy the top m2 bits (p down to p - m2 + 1) into t
            int iq = (p - m2 + 1) >>> 5;
            int nwords = (p >>> 5) - iq + 1;
            int wShift = (p - m2 + 1) % 32;

            // t and wStart are reused across passes, so the word past the copied range is zeroed
            // to drop any value left from an earlier pass.
            t[nwords] = 0;
            System.arraycopy(words, iq, t, 0, nwords); 
            t[0] = t[0] >>> wShift << wShift; // mask off bits below the block

            // fold the block onto the x^r term
            int first = (n + r - m2) >>> 5;
            int last = (t3k + r) >>> 5;
            int shift = (n + r - m2) % 32;
            
            wStart[nwords] = 0;
            if (wShift >= shift) {
                PolyMath.shiftRight(t, nwords, wShift - shift, wStart);
            } else {
                // A left shift can push bits past the top copied word; the returned word is kept
                // as one more word to XOR.
                int b = PolyMath.shiftLeft(t, nwords, shift - wShift, wStart);
                if(b != 0) {
                    wStart[nwords] = b;
                }
            }
            for (int i = last - first; i >= 0; i--) {
                words[first + i] ^= wStart[i];
            }

            // fold the block onto the constant term
            first = (n - m2) >>> 5;
            last = t3k >>> 5;
            shift = (n - m2) % 32;
            
            wStart[nwords] = 0;
            if (wShift >= shift) {
                PolyMath.shiftRight(t, nwords, wShift - shift, wStart);
            } else {
                int b = PolyMath.shiftLeft(t, nwords, shift - wShift, wStart);
                if(b != 0) {
                    wStart[nwords] = b;
                }
            }
            for (int i = last - first; i >= 0; i--) {
                words[first + i] ^= wStart[i];
            }

            // The folded block stays in words until here. Lowering p and clearing the partial word
            // above it drop those bits, and later passes read no word above p >>> 5.
            p = p - m2;

            // clear the bits above the new top
            wShift = (p + 1) % 32;
            if (wShift != 0) {
                WordUtil.clearHighBits(words, ((p + 1) >>> 5) + 1, wShift);
            }
        } while (p >= k);
   
        // Once p < k, every remaining bit lies within the low wordCount(k) words passed back.
        product.setWords(words, WordUtil.wordCount(k));
    }

}
