/*
 * Builds the binary field for new curve parameters. A requested security strength picks a field
 * degree, and a random polynomial of that degree supplies the reduction coefficients.
 * BinaryCurve.create then turns the degree and coefficients into the field. The other construction
 * pieces are passed on to CurveFactoryBase.
 */
package com.rsa.jcm.ec;

import com.rsa.crypto.CryptoException;
import com.rsa.crypto.SecureRandom;

class BinaryCurveFactory extends CurveFactoryBase
{
    BinaryCurveFactory
    (
        SearchBase search,
        PrimeGeneratorSpi point,
        RandomSetup setup,
        ParamGenerator paramGen,
        ECGeneratorBase ops
    )
    {
        super (search, point, setup, ops);
    }   // end BinaryCurveFactory ()

    ECField generateField (int strength, SecureRandom random, int coeff)
    {
        int degree = degreeForLevel (strength);

        FieldPolynomial poly = new FieldPolynomial ();
        int[] coefficients = poly.randomCoefficients (random,
                                                      degree, coeff);

        // only one or three coefficients are accepted
        int cLength = coefficients.length;
        // Any other count fails, for example an array of length 2, or an empty one of length 0.
        if ( (cLength != 1) && (cLength != 3))
            throw new CryptoException
                ("Could not generate a valid polynomial");

        // create the binary field
        return BinaryCurve.create (degree, coefficients);
    }   // end generateField ()

    protected int degreeForLevel (int strength)
    {
        int degree;
        switch (strength)
        {
            // strengths given in bits
            case  80: degree =  163 ; break;
            case 112: degree =  233 ; break;
            case 128: degree =  283 ; break;
            case 192: degree =  409 ; break;
            case 256: degree =  571 ; break;
            // Any other strength, such as 100, throws SecurityException rather than rounding to a
            // nearby level.
            default: throw new SecurityException ("Invalid security level.");
        }

        // The table value, for example 283 for strength 128, still passes through
        // FieldDegrees.normalizeDegree, so the degree returned is whatever that call gives back.
        return FieldDegrees.normalizeDegree (degree);
    }   // end degreeForLevel ()

}   // end BinaryCurveFactory
