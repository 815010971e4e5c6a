package com.rsa.jcm.ec;

import com.rsa.crypto.SecureRandom;

/**
 * The search role for the table path: a curve y^2 + xy = x^3 + b of the order in a CurveParameters
 * entry, whose first getCurveCount() field-sized octet strings are the b values of such curves.
 */
class CmCurveOps extends BinaryCurveSearch
{
    CmCurveOps (KeyValidator validator, SecureRandom random)
    {
        super (validator, random);
    }

    /** b is one of the table's values, picked at random. */
    CurveDomain generateCurve (SecureRandom random, CurveParameters params, ECField field)
    {
        int len = (field.getFieldSize () + 7) / 8;
        byte[] pick = new byte[1];
        random.nextBytes (pick);
        int index = (pick[0] & 0xFF) % params.getCurveCount ();
        ECFieldFactory factory = field.getFactory ();
        FieldElement b = factory.newElementFromBytes (params.getOctetString (), index * len, len);
        return new CurveDomain (field, factory.newElement (), b, null, null, false, null);
    }
}
