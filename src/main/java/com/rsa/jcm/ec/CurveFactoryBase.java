package com.rsa.jcm.ec;

import com.rsa.crypto.CryptoException;
import com.rsa.crypto.MessageDigest;
import com.rsa.crypto.SecureRandom;

/**
 * Generates EC domain parameters from five roles: the search finds a curve over a field the
 * subclass generates, the point generator finds its base point, the random setup would set up a
 * verifiably random curve, the parameter generator finds CM parameters, and the ops validate.
 */
abstract class CurveFactoryBase implements CurveGenerator
{
    private static final int MAX_TRIES = 100;

    final SearchBase generator;
    final PrimeGeneratorSpi pointGenerator;
    final RandomSetup setup;
    final ParamGenerator paramGenerator;
    final ECGeneratorBase ops;

    CurveFactoryBase (SearchBase search, PrimeGeneratorSpi pointGenerator, RandomSetup setup,
        ECGeneratorBase ops)
    {
        this (search, pointGenerator, setup, null, ops);
    }

    CurveFactoryBase (SearchBase search, PrimeGeneratorSpi pointGenerator, RandomSetup setup,
        ParamGenerator paramGenerator, ECGeneratorBase ops)
    {
        this.generator = search;
        this.pointGenerator = pointGenerator;
        this.setup = setup;
        this.paramGenerator = paramGenerator;
        this.ops = ops;
    }

    /** A field for the strength; coeff is the number of middle terms to try first. */
    abstract ECField generateField (int strength, SecureRandom random, int coeff);

    public CoordinateType generateCurve (int strength, boolean verifiablyRandomCurve,
        boolean verifiablyRandomPoint, int maxCofactor, int trialDivisionBound,
        MessageDigest digest, SecureRandom random, byte[] seed)
    {
        if (verifiablyRandomCurve)
            setup.init (null, null, null, null, null);

        // the order has at least 2 * strength bits
        BigNumber minOrder = new BigNumber ();
        minOrder.setPowerOfTwo (2 * strength - 1);
        for (int i = 0; i < MAX_TRIES; i ++)
        {
            ECField field = generateField (strength, random, 1);
            BigNumber cofactor = new BigNumber ();
            BigNumber order = new BigNumber ();
            CurveDomain curve = generator.generateCurve (field, maxCofactor, minOrder,
                new BigNumber (trialDivisionBound), random, cofactor, order);
            if (curve == null)
                continue;

            ECPoint2 base = verifiablyRandomPoint
                ? pointGenerator.generateBasePointFromDigest (curve, cofactor, order, digest, seed)
                : pointGenerator.generateBasePoint (curve, cofactor, order);
            return new CoordinateType (curve, base.getAffineX (), base.getAffineY (), order,
                cofactor.intValue (), verifiablyRandomPoint ? CloneHelper.cloneBytes (seed) : null,
                verifiablyRandomPoint ? digest.getAlg () : null);
        }
        throw new CryptoException ("Could not generate curve.");
    }
}
