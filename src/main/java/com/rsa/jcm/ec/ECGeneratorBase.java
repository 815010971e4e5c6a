package com.rsa.jcm.ec;

import com.rsa.crypto.SecureRandom;

import java.math.BigInteger;

/**
 * The ops role of the curve factories: validates EC domain parameters (SP 800-186 Appendix D,
 * ANSI X9.62): the base point is on a nonsingular curve over a valid field, the order n is a prime
 * of at least 2 * strength bits with nG at infinity, the cofactor is floor((sqrt(q) + 1)^2 / n),
 * n differs from q, and q^k is not 1 mod n for small k.
 */
abstract class ECGeneratorBase
{
    private static final int MOV_BOUND = 100;

    final SearchBase search;
    final KeyValidator validator;
    final PrimeGeneratorSpi pointGenerator;

    ECGeneratorBase (SearchBase search, KeyValidator validator, PrimeGeneratorSpi pointGenerator)
    {
        this.search = search;
        this.validator = validator;
        this.pointGenerator = pointGenerator;
    }

    /** The number of field elements, q. */
    abstract BigNumber fieldOrder (CoordinateType params);

    public boolean validate (int strength, CoordinateType params, SecureRandom random)
    {
        CurveDomain curve = params.getCurve ();
        if (!validator.validate (curve) || !validator.validateWithRandom (curve, random))
            return false;
        if (!pointGenerator.isValidParams (params))
            return false;

        BigNumber n = params.getOrder ();
        if (n.getBitLength () < 2 * strength || !PrimeTest.isProbablePrime (50, n, random))
            return false;
        if (!params.getBasePoint ().multiplyByOrder ().isInfinite ())
            return false;

        BigInteger q = fieldOrder (params).value;
        BigInteger order = n.value;
        // (sqrt(q) + 1)^2 = q + 1 + 2 sqrt(q), with 2 sqrt(q) rounded down
        BigInteger bound = q.add (BigInteger.ONE).add (q.shiftLeft (2).sqrt ());
        if (!bound.divide (order).equals (BigInteger.valueOf (params.getCofactor ())))
            return false;
        if (order.equals (q))
            return false;
        BigInteger qk = BigInteger.ONE;
        for (int k = 1; k <= MOV_BOUND; k ++)
        {
            qk = qk.multiply (q).mod (order);
            if (qk.equals (BigInteger.ONE))
                return false;
        }
        return true;
    }
}
