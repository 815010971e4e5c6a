package com.rsa.jcm.ec;

import com.rsa.crypto.BigNum;

import java.io.Serializable;

/**
 * An elliptic curve: its field, the coefficients a and b, and the seed and digest it was made
 * from, if any.
 */
public class CurveDomain implements Serializable
{
    private final ECField field;
    private final FieldElement a;
    private final FieldElement b;
    private final byte[] seed;
    private final String digest;
    private final boolean verifiablyRandom;
    private final byte[][] basePointData;
    private FieldElement c;

    /**
     * The first domain parameters built on this curve; the points that getInfinity and createPoint
     * make carry them.
     */
    CoordinateType params;

    CurveDomain(ECField field, FieldElement a, FieldElement b, byte[] seed, String digest,
                boolean verifiablyRandom, byte[][] basePointData)
    {
        this.field = field;
        this.a = a;
        this.b = b;
        this.seed = seed;
        this.digest = digest;
        this.verifiablyRandom = verifiablyRandom;
        this.basePointData = basePointData;
    }

    public ECField getField()
    {
        return field;
    }

    public FieldElement getA()
    {
        return a;
    }

    public FieldElement getB()
    {
        return b;
    }

    public FieldElement getX()
    {
        return a;
    }

    public FieldElement getY()
    {
        return b;
    }

    public byte[] getSeed()
    {
        return seed;
    }

    public String getDigest()
    {
        return digest;
    }

    /** The encoded coordinates of a base point kept with the curve, or null. */
    public byte[][] getBasePointData()
    {
        return basePointData;
    }

    /**
     * For a binary curve, c = b^(2^(m-2)), so that c^4 = b: the constant of projective doubling.
     */
    public synchronized FieldElement getC()
    {
        if (c == null)
        {
            FieldElement t = b;
            for (int i = 0; i < field.getFieldSize() - 2; i++)
                t = t.square();
            c = t;
        }
        return c;
    }

    /** The prime p of a prime field, null for a binary field. */
    public BigNum getFieldPrime()
    {
        return (field instanceof CurveContext) ? ((CurveContext) field).getPrime() : null;
    }

    /** The middle terms of a binary field's reduction polynomial, null for a prime field. */
    public int[] getFieldMidTerms()
    {
        return (field instanceof BinaryCurve) ? ((BinaryCurve) field).getPolyTerms() : null;
    }

    public ECPoint2 getInfinity()
    {
        return params.getPointFactory().newInstance();
    }

    public ECPoint2 createPoint(FieldElement x, FieldElement y)
    {
        return params.getPointFactory().newInstanceWith(x, y);
    }

    public boolean equals(Object o)
    {
        if (!(o instanceof CurveDomain))
            return false;
        CurveDomain other = (CurveDomain) o;
        return field.equals(other.field) && a.equals(other.a) && b.equals(other.b);
    }

    public int hashCode()
    {
        return field.hashCode() ^ a.hashCode() ^ b.hashCode();
    }
}
