package com.rsa.jcm.ec;

import com.rsa.crypto.CryptoException;
import com.rsa.crypto.JCMCloneable;
import com.rsa.crypto.SensitiveData;

import java.io.Serializable;
import java.math.BigInteger;

/**
 * A signed fixed-point real: mantissa / 2^(32 * words). The prec arguments count 32-bit words of
 * fraction; results are cut toward zero to that many words.
 */
public class BigValue implements JCMCloneable, SensitiveData, Serializable {

    private BigInteger mantissa = BigInteger.ZERO;
    private int words;

    public BigValue() {
    }

    BigValue(BigInteger mantissa, int words) {
        this.mantissa = mantissa;
        this.words = words;
    }

    BigInteger getMantissa() {
        return mantissa;
    }

    int getWords() {
        return words;
    }

    public void setValue(int value) {
        mantissa = BigInteger.valueOf(value);
        words = 0;
    }

    public void copyFrom(BigNumber value) {
        mantissa = value.value;
        words = 0;
    }

    public boolean isZero() {
        return mantissa.signum() == 0;
    }

    public boolean equalsInt(int value) {
        return mantissa.equals(BigInteger.valueOf(value).shiftLeft(32 * words));
    }

    /**
     * Returns a new value; this one keeps its sign.
     */
    public BigValue abs() {
        return new BigValue(mantissa.abs(), words);
    }

    public void negate() {
        mantissa = mantissa.negate();
    }

    /** Bits of the integer part: |this| < 2^getIntegerBits(). Zero or less below one. */
    public int getIntegerBits() {
        return mantissa.abs().bitLength() - 32 * words;
    }

    public void add(BigValue x, int prec, BigValue result) {
        int w = Math.max(words, x.words);
        result.set(align(w).add(x.align(w)), w, prec);
    }

    public void subtract(BigValue x, int prec, BigValue result) {
        int w = Math.max(words, x.words);
        result.set(align(w).subtract(x.align(w)), w, prec);
    }

    public void multiply(BigValue x, int prec, BigValue result) {
        result.set(mantissa.multiply(x.mantissa), words + x.words, prec);
    }

    /**
     * @throws CryptoException if x is zero
     */
    public void divide(BigValue x, int prec, BigValue result) {
        if (x.isZero()) {
            throw new CryptoException("Can not divide by zero.");
        }
        // (m1 / 2^32w1) / (m2 / 2^32w2) = (m1 * 2^32(prec + w2 - w1) / m2) / 2^32prec
        int shift = 32 * (prec + x.words - words);
        BigInteger n = shift >= 0 ? mantissa.shiftLeft(shift) : cut(mantissa, -shift);
        result.set(n.divide(x.mantissa), prec, prec);
    }

    /** Cuts the fraction to prec words, toward zero. */
    public void truncate(int prec) {
        if (words > prec) {
            mantissa = cut(mantissa, 32 * (words - prec));
            words = prec;
        }
    }

    /**
     * Divides by 2^(32 * addWords - bits) without losing bits: the fraction grows by addWords words
     * and the mantissa is shifted left by bits.
     */
    public void rescale(int bits, int addWords) {
        mantissa = mantissa.shiftLeft(bits);
        words += addWords;
    }

    /** Rounds to the nearest integer and writes it to the signed result. */
    public void reduceInto(BigNumberHolder result) {
        BigInteger half = words == 0 ? BigInteger.ZERO : BigInteger.ONE.shiftLeft(32 * words - 1);
        BigInteger rounded = cut(mantissa.abs().add(half), 32 * words);
        result.magnitude().value = rounded;
        result.setSign(mantissa.signum());
    }

    private BigInteger align(int w) {
        return mantissa.shiftLeft(32 * (w - words));
    }

    private void set(BigInteger m, int w, int prec) {
        mantissa = m;
        words = w;
        truncate(prec);
    }

    private static BigInteger cut(BigInteger m, int bits) {
        return m.signum() < 0 ? m.negate().shiftRight(bits).negate() : m.shiftRight(bits);
    }

    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new CryptoException(CloneHelper.CLONE_ERROR_MESSAGE, e);
        }
    }

    public void clear() {
        mantissa = BigInteger.ZERO;
        words = 0;
    }

    public void clearSensitiveData() {
        clear();
    }
}
