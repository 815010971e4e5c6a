package com.rsa.jcm.ec;

import com.rsa.crypto.SecureRandom;

/**
 * Prime field factory: a random prime of 2 * strength bits.
 */
class PrimeCurveFactory extends CurveFactoryBase
{
    PrimeCurveFactory (SearchBase search, PrimeGeneratorSpi point, RandomSetup setup,
        ParamGenerator paramGen, ECGeneratorBase ops)
    {
        super (search, point, setup, paramGen, ops);
    }

    ECField generateField (int strength, SecureRandom random, int coeff)
    {
        BigNumber p = new BigNumber ();
        while (!p.generatePrime (2 * strength, random))
            ;
        return CurveContext.createField (p);
    }
}
