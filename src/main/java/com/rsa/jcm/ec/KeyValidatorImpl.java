package com.rsa.jcm.ec;

import com.rsa.crypto.SecureRandom;

/**
 * Domain validation over a binary field, the twin of PrimeCurveOps.
 */
class KeyValidatorImpl implements KeyValidator
{
    /** y^2 + xy = x^3 + ax^2 + b is singular exactly when b is zero. */
    public boolean validate (CurveDomain domain)
    {
        return !domain.getB ().isZero ();
    }

    /**
     * A polynomial basis needs an irreducible reduction polynomial, a normal basis a degree with a
     * type II optimal normal basis.
     */
    public boolean validateWithRandom (CurveDomain domain, SecureRandom rand)
    {
        BinaryCurve field = (BinaryCurve) domain.getField ();
        if (field.getBasis ().equals (BinaryCurve.Basis.PRIME))
            return FieldDegrees.isSuitable (field.getFieldSize ());
        return FieldPolynomial.isIrreducible (new BigNumber (field.getModulus ()).value);
    }
}
