package com.rsa.jcm.ec;

import com.rsa.crypto.CryptoException;
import com.rsa.crypto.SecureRandom;

import java.math.BigInteger;

/**
 * Searches for curve parameters over a prime field by the CM method: the parameter generator finds
 * a discriminant S and the order, a root of the reduced class polynomial W_S mod p gives the
 * j-invariant, and the curve or its quadratic twist with that j has the order.
 */
class PrimeCurveSearch extends SearchBase
{
    private static final int MAX_TRIES = 100;

    PrimeCurveSearch (PrimeCurveOps validator, SecureRandom random)
    {
        super (random);
        this.validator = validator;
    }

    CurveDomain generateCurve (ECField field, int maxCofactor, BigNumber minOrder,
        BigNumber trialBound, SecureRandom rand, BigNumber cofactor, BigNumber order)
    {
        BigNumber p = ((CurveContext) field).getPrime ();
        ParamGenerator generator = new AgreementHelper ();
        BigNumberHolder trace = new BigNumberHolder ();
        int S = 0;
        try
        {
            do
                S = generator.generateParams (field, minOrder, trialBound, S, trace, cofactor, order, rand);
            while (cofactor.getBitLength () > 31 || cofactor.intValue () > maxCofactor);
        }
        catch (CryptoException e)
        {
            return null;
        }

        // W_S mod p
        PolyWork work = new PolyWork ();
        WindowTable table = new WindowTable ();
        initWork (S, work);
        computeTable (S, work, table, true);
        work.reset (null);
        int h = table.getCount ();
        Polynomial w = new Polynomial (p, h);
        w.setDegree (h);
        BigNumberHolder c = new BigNumberHolder ();
        for (int i = 0; i <= h; i ++)
        {
            table.getEntry (i).getReal ().reduceInto (c);
            BigInteger ci = c.magnitude ().value;
            w.coeff (i).value = (c.isPositive () ? ci : ci.negate ()).mod (p.value);
        }
        BigInteger r = w.randomRoot (rand).value;

        // u^24 is r^24, or r^8 when r = u^3; j = (2^8 u^24 - 1)^3 / u^24
        BigInteger P = p.value;
        BigInteger u24 = r.modPow (BigInteger.valueOf (S % 3 == 0 ? 8 : 24), P);
        BigInteger j = u24.shiftLeft (8).subtract (BigInteger.ONE).modPow (BigInteger.valueOf (3), P)
            .multiply (u24.modInverse (P)).mod (P);
        // y^2 = x^3 + 3k x + 2k with k = j / (1728 - j) has the j-invariant j
        BigInteger k = j.multiply (BigInteger.valueOf (1728).subtract (j).modInverse (P)).mod (P);
        BigInteger a = k.multiply (BigInteger.valueOf (3)).mod (P);
        BigInteger b = k.shiftLeft (1).mod (P);

        BigNumber n = new BigNumber ();
        cofactor.multiply (order, n);
        if (!hasOrder (field, a, b, n.value, rand))
        {
            // the quadratic twist by a non-residue z: a z^2, b z^3
            BigInteger z = BigInteger.TWO;
            while (z.modPow (P.shiftRight (1), P).equals (BigInteger.ONE))
                z = z.add (BigInteger.ONE);
            a = a.multiply (z.pow (2)).mod (P);
            b = b.multiply (z.pow (3)).mod (P);
            if (!hasOrder (field, a, b, n.value, rand))
                return null;
        }
        ECFieldFactory factory = field.getFactory ();
        return new CurveDomain (field, factory.newElement (number (a)), factory.newElement (number (b)),
            null, null, false, null);
    }

    /** True when n times random points of y^2 = x^3 + ax + b is the point at infinity. */
    private boolean hasOrder (ECField field, BigInteger a, BigInteger b, BigInteger n, SecureRandom rand)
    {
        BigInteger P = ((CurveContext) field).getPrime ().value;
        ECFieldFactory factory = field.getFactory ();
        BigNumber bound = ((CurveContext) field).getPrime ();
        for (int i = 0; i < MAX_TRIES; i ++)
        {
            BigNumber x = new BigNumber ();
            x.randomize (rand, bound);
            BigNumber rhs = new BigNumber ();
            rhs.value = x.value.pow (3).add (a.multiply (x.value)).add (b).mod (P);
            BigNumber y = new BigNumber ();
            try
            {
                rhs.modSqrt (((CurveContext) field).getPrime (), y);
            }
            catch (CryptoException e)
            {
                continue;
            }
            CoordinateType params = new CoordinateType (field, factory.newElement (number (a)),
                factory.newElement (number (b)), null, null, factory.newElement (x),
                factory.newElement (y), number (n), 1);
            return params.getBasePoint ().multiplyByOrder ().isInfinite ();
        }
        return false;
    }

    private static BigNumber number (BigInteger v)
    {
        BigNumber n = new BigNumber ();
        n.value = v;
        return n;
    }
}
