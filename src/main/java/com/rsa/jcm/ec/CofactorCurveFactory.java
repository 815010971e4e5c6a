package com.rsa.jcm.ec;

/**
 * The table path for the onb curve type: reads the alternate tables of CurveParameters.
 */
class CofactorCurveFactory extends EcParamsGenerator
{
    CofactorCurveFactory (SearchBase search, PrimeGeneratorSpi pointGenerator, RandomSetup setup,
        ParamGenerator paramGenerator, ECGeneratorBase ops)
    {
        super (search, pointGenerator, setup, paramGenerator, ops);
    }

    boolean isBasePointVerifiable ()
    {
        return true;
    }
}
