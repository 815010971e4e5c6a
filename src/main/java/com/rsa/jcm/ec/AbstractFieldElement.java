package com.rsa.jcm.ec;

import com.rsa.crypto.CryptoException;

/**
 * Element of a binary field GF(2^m): the members that do not depend on the basis. Addition is the
 * XOR of the bit vectors, and every element is its own negative.
 */
public abstract class AbstractFieldElement implements FieldElement
{
    final BinaryCurve field;
    final ECFieldFactory factory;
    /** The bits of the element, exactly the field's word count long. */
    BinaryPolynomial value;

    AbstractFieldElement(ECField field, BinaryPolynomial value)
    {
        this.field = (BinaryCurve) field;
        this.factory = this.field.getFieldCtx();
        this.value = BinaryPolynomial.fromWords(value.getWords(this.field.getWordCount()), this.field.getWordCount());
    }

    public abstract boolean isOne();

    public byte[] toOctetString()
    {
        return toFixedOctets(field.getOctetLength());
    }

    public int writeOctets(byte[] bytes, int offset)
    {
        return writeOctetsRange(bytes, offset, field.getOctetLength());
    }

    /** Writes the value big-endian into octetLength bytes, left-padded with zeros. */
    public int writeOctetsRange(byte[] bytes, int offset, int octetLength)
    {
        int[] w = value.getWords();
        for (int i = 0; i < octetLength; i++)
        {
            int bit = 8 * i;
            int word = bit >>> 5;
            bytes[offset + octetLength - 1 - i] = (word < w.length) ? (byte) (w[word] >>> (bit & 31)) : 0;
        }
        return octetLength;
    }

    public byte[] toFixedOctets(int minWidth)
    {
        byte[] out = new byte[Math.max(minWidth, field.getOctetLength())];
        writeOctetsRange(out, 0, out.length);
        return out;
    }

    public BigNumber asBigNum()
    {
        return new BigNumber(toOctetString());
    }

    public BinaryPolynomial toBits()
    {
        return (BinaryPolynomial) value.clone();
    }

    public boolean isZero()
    {
        return value.isZero();
    }

    public boolean isValid()
    {
        return value.getBitLength() <= field.getFieldSize();
    }

    /** Elements are kept reduced, so there is nothing to do. */
    public void reduce()
    {
    }

    public ECField getField()
    {
        return field;
    }

    public boolean equals(Object other)
    {
        if (!(other instanceof AbstractFieldElement))
            return false;
        AbstractFieldElement o = (AbstractFieldElement) other;
        return field.equals(o.field) && value.equals(o.value);
    }

    public int hashCode()
    {
        return value.hashCode();
    }

    public FieldElement negate()
    {
        return factory.newElementFromBigInt((BinaryPolynomial) value.clone());
    }

    public FieldElement add(FieldElement other)
    {
        BinaryPolynomial sum = (BinaryPolynomial) value.clone();
        sum.xor(((AbstractFieldElement) other).value);
        return factory.newElementFromBigInt(sum);
    }

    public FieldElement subtract(FieldElement other)
    {
        return add(other);
    }

    /** In characteristic 2 the multiple k·a is a for odd k and zero for even k. */
    public FieldElement multiply(BigNumber scalar)
    {
        return scalar.testBit(0) ? negate() : factory.newElement();
    }

    public FieldElement add(BigNumber num)
    {
        return add(factory.newElement(num));
    }

    public FieldElement divide(FieldElement other)
    {
        if (other.isZero())
            throw new CryptoException("Division by zero is not valid.");
        FieldElement inverse = other.invert();
        try
        {
            return multiply(inverse);
        }
        finally
        {
            Zeroizer.clear(inverse);
        }
    }

    public Object clone()
    {
        try
        {
            AbstractFieldElement copy = (AbstractFieldElement) super.clone();
            copy.value = (BinaryPolynomial) value.clone();
            return copy;
        }
        catch (CloneNotSupportedException e)
        {
            throw new CryptoException(CloneHelper.CLONE_ERROR_MESSAGE);
        }
    }

    public void clearSensitiveData()
    {
        value.clearSensitiveData();
    }
}
