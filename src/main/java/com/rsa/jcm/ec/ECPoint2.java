package com.rsa.jcm.ec;

import com.rsa.crypto.CryptoException;
import com.rsa.crypto.ECPoint;
import com.rsa.crypto.JCMCloneable;
import com.rsa.crypto.SensitiveData;

import java.io.Serializable;

/**
 * A point on an elliptic curve. Coordinates are affine (Z = 1) or, on binary curves with
 * projective arithmetic, Jacobian: x = X/Z^2, y = Y/Z^3. The point at infinity has no
 * coordinates. The arithmetic is the field's PointOperations.
 */
public class ECPoint2 implements ECPoint, JCMCloneable, SensitiveData, Serializable
{
    private final CoordinateType params;
    private FieldElement x;
    private FieldElement y;
    private FieldElement z;
    /** Set by prepare or load; multiply then uses it. */
    private FixedBaseTable table;

    /** The point at infinity. */
    ECPoint2(CoordinateType params)
    {
        this.params = params;
    }

    ECPoint2(CoordinateType params, FieldElement x, FieldElement y)
    {
        this(params, x, y, params.getField().getFactory().newElementFromConstant());
    }

    ECPoint2(CoordinateType params, FieldElement x, FieldElement y, FieldElement z)
    {
        this.params = params;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    ECPoint2(CoordinateType params, BigNumber x, BigNumber y)
    {
        this(params, params.getField().getFactory().newElement(x), params.getField().getFactory().newElement(y));
    }

    /**
     * Decodes an X9.62 uncompressed point 04 || X || Y, or the single byte 00 for infinity.
     */
    ECPoint2(CoordinateType params, byte[] data, int offset, int length)
    {
        this.params = params;
        int octets = params.getField().getOctetLength();
        if (length == 1 && data[offset] == 0)
            return;
        if (length != 1 + 2 * octets || data[offset] != 4)
            throw new CryptoException("Invalid encoded EC point.");
        ECFieldFactory factory = params.getField().getFactory();
        this.x = factory.fromBytes(data, offset + 1, octets);
        this.y = factory.fromBytes(data, offset + 1 + octets, octets);
        this.z = factory.newElementFromConstant();
    }

    public CoordinateType getParams()
    {
        return params;
    }

    public CoordinateType getParameters()
    {
        return params;
    }

    public CoordinateType getGroup()
    {
        return params;
    }

    public CoordinateType getCoordinateType()
    {
        return params;
    }

    public CoordinateType getCurve()
    {
        return params;
    }

    private PointOperations ops()
    {
        return params.getField().getPointOps();
    }

    private static FieldElement copy(FieldElement e)
    {
        return (e == null) ? null : (FieldElement) e.clone();
    }

    /** The raw X coordinate, as a copy. */
    public FieldElement getX()
    {
        return copy(x);
    }

    public FieldElement getY()
    {
        return copy(y);
    }

    public FieldElement getZ()
    {
        return copy(z);
    }

    /** The raw X coordinate itself. */
    public FieldElement getXElement()
    {
        return x;
    }

    public FieldElement getYElement()
    {
        return y;
    }

    public FieldElement getZElement()
    {
        return z;
    }

    /** The affine x = X/Z^2, as a new element; null for infinity. */
    public FieldElement getAffineX()
    {
        if (isInfinite())
            return null;
        if (z.isOne())
            return copy(x);
        FieldElement z2 = z.square();
        try
        {
            return x.divide(z2);
        }
        finally
        {
            Zeroizer.clear(z2);
        }
    }

    /** The affine y = Y/Z^3, as a new element; null for infinity. */
    public FieldElement getAffineY()
    {
        if (isInfinite())
            return null;
        if (z.isOne())
            return copy(y);
        FieldElement z2 = z.square();
        FieldElement z3 = z2.multiply(z);
        try
        {
            return y.divide(z3);
        }
        finally
        {
            Zeroizer.clear(z2);
            Zeroizer.clear(z3);
        }
    }

    public boolean isInfinite()
    {
        return x == null || z.isZero();
    }

    public ECPoint2 add(ECPoint2 q)
    {
        return ops().add(this, q);
    }

    public ECPoint2 twice()
    {
        return ops().doublePoint(this);
    }

    public ECPoint2 negate()
    {
        return ops().negate(this);
    }

    /** k times this point, k reduced modulo the order; through the table once prepared. */
    public ECPoint2 multiply(BigNumber k)
    {
        if (table != null)
            return table.multiply(k);
        return new ScalarMultiplier(true).multiply(this, k);
    }

    /** n times this point, n the order, without reducing the scalar. */
    public ECPoint2 multiplyByOrder()
    {
        return new ScalarMultiplier(false).multiply(this, params.getOrder());
    }

    public boolean isOnCurve()
    {
        return ops().isOnCurve(this);
    }

    /** A finite point on the curve whose order divides the order of the base point. */
    public boolean isValid()
    {
        return !isInfinite() && ops().isValidPoint(this, true);
    }

    /** Computes the fixed-base table for this point. */
    public void prepare()
    {
        FixedBaseTable t = new FixedBaseTable(this);
        t.precompute();
        table = t;
    }

    /** Loads a fixed-base table computed earlier. */
    public void load(byte[] data)
    {
        FixedBaseTable t = new FixedBaseTable(this);
        t.loadTable(data);
        table = t;
    }

    /** The X9.62 uncompressed encoding 04 || X || Y of the affine point; 00 for infinity. */
    public byte[] getEncoded()
    {
        if (isInfinite())
            return new byte[1];
        int octets = params.getField().getOctetLength();
        byte[] out = new byte[1 + 2 * octets];
        out[0] = 4;
        FieldElement ax = getAffineX();
        FieldElement ay = getAffineY();
        ax.writeOctetsRange(out, 1, octets);
        ay.writeOctetsRange(out, 1 + octets, octets);
        Zeroizer.clear(ax);
        Zeroizer.clear(ay);
        return out;
    }

    public boolean equals(Object o)
    {
        if (!(o instanceof ECPoint2))
            return false;
        ECPoint2 other = (ECPoint2) o;
        if (isInfinite() || other.isInfinite())
            return isInfinite() && other.isInfinite();
        return getAffineX().equals(other.getAffineX()) && getAffineY().equals(other.getAffineY());
    }

    public int hashCode()
    {
        return isInfinite() ? 0 : getAffineX().hashCode();
    }

    public Object clone()
    {
        try
        {
            ECPoint2 copy = (ECPoint2) super.clone();
            copy.x = copy(x);
            copy.y = copy(y);
            copy.z = copy(z);
            return copy;
        }
        catch (CloneNotSupportedException e)
        {
            throw new CryptoException(CloneHelper.CLONE_ERROR_MESSAGE);
        }
    }

    public void clearSensitiveData()
    {
        Zeroizer.clear(x);
        Zeroizer.clear(y);
        Zeroizer.clear(z);
    }
}
