package com.rsa.jcm.ec;

import com.rsa.crypto.SecureRandom;

class PrimeCurveOps extends CurveOps
{
    //=================================================================
    // public instance methods

    //------------------------------------------------------------
    // validation methods
    
    public boolean isValidPoint( CurveDomain dp )
    {
        // builds 12x and 54y from the coordinates and tests their sum for zero
        FieldElement x3 = dp.getX().add( dp.getX() ).add( dp.getX() );
        FieldElement y2 = dp.getY().add( dp.getY() );

        // Multiples come from repeated doubling with add alone: 3x doubles to 6x and then to 12x.
        FieldElement x6 = x3.add( x3 );
        FieldElement x12 = x6.add( x6 );
        FieldElement y4 = y2.add( y2 );
        FieldElement y8 = y4.add( y4 );
        FieldElement y16 = y8.add( y8 );

        // The y terms sum to 16y + 16y + 16y + 4y + 2y = 54y.
        return x12.add( y16.add( y16 ).add( y16 ).add( y4 ).add( y2 ) ).isZero();
    }

    //=================================================================
    // package-level methods
    
    boolean generatePoint( ECField context, SecureRandom rand_gen )
    {
        // The context must be a CurveContext, or the cast throws ClassCastException.
        return PrimeTest.isProbablePrime( 4, ((CurveContext) context).getOrder(), rand_gen );
    }
}
