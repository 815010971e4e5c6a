package com.rsa.jcm.ec;

/**
 * The random setup role of the curve factories: sets up a verifiably random curve.
 */
interface RandomSetup
{
    void init (CurveDomain domain, BigNumber seed, BigNumber constant, BigNumber e, BigNumber g);
}
