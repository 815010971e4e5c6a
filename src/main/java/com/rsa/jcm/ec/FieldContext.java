package com.rsa.jcm.ec;

/**
 * Makes the elements of a binary field. The element class follows the basis: a normal basis
 * (BinaryCurve.Basis.PRIME) gives BinaryECFieldElement, a trinomial gives BinaryFieldReducer (or
 * BinaryFieldBase for the alternate context, or when the middle term is above m/2, which the
 * reducer's two-pass fold does not allow), and a pentanomial gives BinaryFieldElement. The
 * constructor only keeps the curve: the curve's tables are built after its contexts.
 */
final class FieldContext implements ECFieldFactory
{
    private final BinaryCurve curve;
    private final boolean alternate;

    FieldContext(BinaryCurve curve)
    {
        this(curve, false);
    }

    FieldContext(BinaryCurve curve, boolean alternate)
    {
        this.curve = curve;
        this.alternate = alternate;
    }

    public FieldElement newElement()
    {
        return newElementFromBigInt(BinaryPolynomial.create());
    }

    public FieldElement newElement(BigNumber value)
    {
        return newElementFromBigInt(BinaryPolynomial.of(value.getWords()));
    }

    public FieldElement newElementFromBytes(byte[] data, int start, int length)
    {
        return newElement(new BigNumber(data, start, length));
    }

    /** The field's one: all m bits set in a normal basis, the polynomial 1 otherwise. */
    public FieldElement newElementFromConstant()
    {
        BinaryPolynomial one = BinaryPolynomial.create();
        if (curve.getBasis() == BinaryCurve.Basis.PRIME)
        {
            for (int i = 0; i < curve.getFieldSize(); i++)
                one.setTerm(i, 1);
        }
        else
        {
            one.setTerm(0, 1);
        }
        return newElementFromBigInt(one);
    }

    public FieldElement newElementFromBigInt(BinaryPolynomial value)
    {
        BinaryCurve.Basis basis = curve.getBasis();
        if (basis == BinaryCurve.Basis.PRIME)
            return new BinaryECFieldElement(curve, value);
        if (basis == BinaryCurve.Basis.TRINOMIAL)
        {
            if (alternate || 2 * curve.getPolyTerm1() > curve.getFieldSize())
                return new BinaryFieldBase(curve, value);
            return new BinaryFieldReducer(curve, value);
        }
        return new BinaryFieldElement(curve, value);
    }
}
