package com.rsa.jcm.ec;

import com.rsa.crypto.SecureRandom;

class PrimeCurveOps implements KeyValidator
{
    //=================================================================
    // public instance methods

    //------------------------------------------------------------
    // validation methods
    
    public boolean validate( CurveDomain dp )
    {
        // builds 4a^3 and 27b^2 and tests their sum, the discriminant, for zero
        FieldElement a3 = dp.getA().square().multiply( dp.getA() );
        FieldElement b2 = dp.getB().square();

        // Multiples come from repeated doubling with add alone: a^3 doubles to 2a^3 and then to 4a^3.
        FieldElement a6 = a3.add( a3 );
        FieldElement a12 = a6.add( a6 );
        FieldElement b4 = b2.add( b2 );
        FieldElement b8 = b4.add( b4 );
        FieldElement b16 = b8.add( b8 );

        // b2, b4, b8 and b16 hold b^2, 2b^2, 4b^2 and 8b^2; the b terms sum to
        // 8b^2 + 8b^2 + 8b^2 + 2b^2 + b^2 = 27b^2.
        return !a12.add( b16.add( b16 ).add( b16 ).add( b4 ).add( b2 ) ).isZero();
    }

    //=================================================================
    // package-level methods
    
    public boolean validateWithRandom( CurveDomain dp, SecureRandom rand_gen )
    {
        // The field must be a CurveContext, or the cast throws ClassCastException.
        return PrimeTest.isProbablePrime( 4, ((CurveContext) dp.getField()).getOrder(), rand_gen );
    }
}
