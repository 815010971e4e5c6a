package com.rsa.jcm.ec;

import com.rsa.crypto.JCMCloneable;
import com.rsa.crypto.SensitiveData;

import java.io.Serializable;

/**
 * A polynomial over GF(2) as a bit vector of 32-bit words, least significant word first: bit i is
 * the coefficient of x^i. The array may carry zero words above the top term.
 */
public final class BinaryPolynomial implements JCMCloneable, SensitiveData, Serializable
{
    private int[] words;

    private BinaryPolynomial(int[] words)
    {
        this.words = (words.length == 0) ? new int[1] : words;
    }

    /** The zero polynomial. */
    static BinaryPolynomial create()
    {
        return new BinaryPolynomial(new int[1]);
    }

    static BinaryPolynomial of(int[] w)
    {
        return new BinaryPolynomial(w.clone());
    }

    static BinaryPolynomial fromWords(int[] w, int len)
    {
        return fromWords(w, 0, len);
    }

    /** Copies len words of w starting at off. */
    static BinaryPolynomial fromWords(int[] w, int off, int len)
    {
        int[] c = new int[len];
        System.arraycopy(w, off, c, 0, len);
        return new BinaryPolynomial(c);
    }

    /** Sets the coefficient of x^bit to v (0 or 1). */
    void setTerm(int bit, int v)
    {
        grow(WordUtil.wordIndex(bit) + 1);
        if (v != 0)
            words[WordUtil.wordIndex(bit)] |= 1 << WordUtil.bitOffset(bit);
        else
            words[WordUtil.wordIndex(bit)] &= ~(1 << WordUtil.bitOffset(bit));
    }

    /** Replaces the value by the first len words of w. */
    void setWords(int[] w, int len)
    {
        int[] c = new int[len == 0 ? 1 : len];
        System.arraycopy(w, 0, c, 0, len);
        words = c;
    }

    /** The live words, at least one. */
    int[] getWords()
    {
        return words;
    }

    /** A copy of the words, padded with zeros to at least n words. */
    int[] getWords(int n)
    {
        int[] c = new int[Math.max(n, words.length)];
        System.arraycopy(words, 0, c, 0, words.length);
        return c;
    }

    int[] toWords(int n)
    {
        return getWords(n);
    }

    int[] copyWords(int n)
    {
        return getWords(n);
    }

    int[] toIntArray(int n)
    {
        return getWords(n);
    }

    int[] toIntArray()
    {
        return getWords(words.length);
    }

    int getWordLength()
    {
        return words.length;
    }

    int getBit(int i)
    {
        int w = WordUtil.wordIndex(i);
        return (w < words.length) ? (words[w] >>> WordUtil.bitOffset(i)) & 1 : 0;
    }

    /** The degree plus one; 0 for the zero polynomial. */
    int getBitLength()
    {
        for (int i = words.length - 1; i >= 0; i--)
        {
            if (words[i] != 0)
                return (i << 5) + 32 - Integer.numberOfLeadingZeros(words[i]);
        }
        return 0;
    }

    boolean isZero()
    {
        return getBitLength() == 0;
    }

    boolean equalsInt(int v)
    {
        if (words[0] != v)
            return false;
        for (int i = 1; i < words.length; i++)
        {
            if (words[i] != 0)
                return false;
        }
        return true;
    }

    /** Multiplies by x^n in place. */
    void shiftLeft(int n)
    {
        int len = getBitLength();
        if (len == 0 || n == 0)
            return;
        int[] r = new int[WordUtil.wordCount(len + n)];
        int ws = n >>> 5;
        int bs = n & 31;
        int used = WordUtil.wordCount(len);
        for (int i = 0; i < used; i++)
        {
            r[i + ws] |= words[i] << bs;
            if (bs != 0 && i + ws + 1 < r.length)
                r[i + ws + 1] |= words[i] >>> (32 - bs);
        }
        words = r;
    }

    /** Adds other in place. */
    void xor(BinaryPolynomial other)
    {
        grow(other.words.length);
        for (int i = 0; i < other.words.length; i++)
            words[i] ^= other.words[i];
    }

    /**
     * Rotates bits 0..topBit right by one place: bit 0 moves to topBit. In a normal basis held
     * with the first coefficient at topBit this is squaring.
     */
    void rotateOnce(int topBit)
    {
        grow(WordUtil.wordIndex(topBit) + 1);
        int low = words[0] & 1;
        int top = WordUtil.wordIndex(topBit);
        for (int i = 0; i < top; i++)
            words[i] = (words[i] >>> 1) | (words[i + 1] << 31);
        words[top] >>>= 1;
        words[top] |= low << WordUtil.bitOffset(topBit);
    }

    /** Rotates bits 0..topBit right by d places. */
    void rotate(int d, int topBit)
    {
        int m = topBit + 1;
        d %= m;
        if (d == 0)
            return;
        int[] r = new int[WordUtil.wordCount(m)];
        for (int i = 0; i < m; i++)
        {
            if (getBit(i) != 0)
            {
                int j = (i - d + m) % m;
                r[j >>> 5] |= 1 << (j & 31);
            }
        }
        words = r;
    }

    private void grow(int n)
    {
        if (words.length < n)
        {
            int[] c = new int[n];
            System.arraycopy(words, 0, c, 0, words.length);
            words = c;
        }
    }

    public boolean equals(Object o)
    {
        if (!(o instanceof BinaryPolynomial))
            return false;
        int[] a = words;
        int[] b = ((BinaryPolynomial) o).words;
        int n = Math.max(a.length, b.length);
        for (int i = 0; i < n; i++)
        {
            if ((i < a.length ? a[i] : 0) != (i < b.length ? b[i] : 0))
                return false;
        }
        return true;
    }

    public int hashCode()
    {
        int h = 0;
        for (int i = WordUtil.wordCount(getBitLength()) - 1; i >= 0; i--)
            h = 31 * h + words[i];
        return h;
    }

    public Object clone()
    {
        try
        {
            BinaryPolynomial copy = (BinaryPolynomial) super.clone();
            copy.words = words.clone();
            return copy;
        }
        catch (CloneNotSupportedException e)
        {
            throw new com.rsa.crypto.CryptoException(CloneHelper.CLONE_ERROR_MESSAGE);
        }
    }

    public void clearSensitiveData()
    {
        Zeroizer.wipeInts(words);
    }
}
