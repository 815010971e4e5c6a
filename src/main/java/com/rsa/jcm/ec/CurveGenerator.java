package com.rsa.jcm.ec;

import com.rsa.crypto.MessageDigest;
import com.rsa.crypto.SecureRandom;

/**
 * Generates new EC domain parameters for a security strength.
 */
interface CurveGenerator
{
    CoordinateType generateCurve (int strength, boolean verifiablyRandomCurve,
        boolean verifiablyRandomPoint, int maxCofactor, int trialDivisionBound,
        MessageDigest digest, SecureRandom random, byte[] seed);
}
