package com.rsa.jcm.ec;

import com.rsa.crypto.MessageDigest;
import com.rsa.crypto.SecureRandom;

/**
 * Generates new EC domain parameters for a security strength from the tables in CurveParameters.
 */
interface CurveParamsGenerator
{
    CoordinateType generate (int strength, boolean verifiablyRandomPoint, SecureRandom random,
        MessageDigest digest, byte[] seed);
}
