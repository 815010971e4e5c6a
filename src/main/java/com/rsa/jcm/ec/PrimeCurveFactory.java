package com.rsa.jcm.ec;

import com.rsa.crypto.SecureRandom;

/**
 * Prime field factory: a random prime of 2 * strength + 2 bits. With a CM discriminant D = 7 mod
 * 8, p = u^2 + D v^2 and t = 2u, so p + 1 - t and p + 1 + t are both multiples of 4: the order is
 * 4n with n of 2 * strength bits.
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
        while (!p.generatePrime (2 * strength + 2, random))
            ;
        return CurveContext.createField (p);
    }
}
