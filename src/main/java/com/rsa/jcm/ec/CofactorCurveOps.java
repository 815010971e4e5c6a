package com.rsa.jcm.ec;

import com.rsa.crypto.SecureRandom;

/**
 * The search role for the table path of the alternate (onb) tables.
 */
class CofactorCurveOps extends CmCurveOps
{
    CofactorCurveOps (KeyValidator validator, SecureRandom random)
    {
        super (validator, random);
    }
}
