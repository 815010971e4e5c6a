package com.rsa.jcm.ec;

import com.rsa.crypto.CryptoException;
import com.rsa.crypto.SecureRandom;

import java.math.BigInteger;

/**
 * The parameter generator for prime fields: finds a CM discriminant D (7 mod 8, squarefree) with
 * 4p = t^2 + D s^2 such that p + 1 - t or p + 1 + t is a cofactor times a prime order.
 */
class AgreementHelper extends PrimalityTester implements ParamGenerator
{
    private static final int MAX_DISCRIMINANT = 20000;

    public int generateParams (ECField field, BigNumber minOrder, BigNumber trialBound,
        int discriminant, BigNumberHolder trace, BigNumber cofactor, BigNumber order,
        SecureRandom random)
    {
        BigNumber p = ((CurveContext) field).getPrime ();
        BigNumberHolder v = new BigNumberHolder ();
        BigNumberHolder q = new BigNumberHolder ();
        BigNumberHolder qk = new BigNumberHolder ();
        BigNumber candidate = new BigNumber ();
        while (true)
        {
            discriminant = (discriminant == 0) ? 7 : discriminant + 8;
            if (discriminant > MAX_DISCRIMINANT)
                throw new CryptoException ("Could not determine next CM discriminant.");
            if (!passesTrialDivision (discriminant)
                || !lucasSequence (field, discriminant, true, p, trace, v, q, qk))
                continue;

            // t from 4p = u^2 + D v^2, or t = 2u from p = u^2 + D v^2
            BigInteger u = trace.magnitude ().value;
            BigInteger norm = u.multiply (u).add (v.magnitude ().value.pow (2).multiply (BigInteger.valueOf (discriminant)));
            BigInteger t;
            if (norm.equals (p.value.shiftLeft (2)))
                t = u;
            else if (norm.equals (p.value))
                t = u.shiftLeft (1);
            else
                continue;
            trace.magnitude ().value = t;
            trace.clearSign ();
            for (int sign = -1; sign <= 1; sign += 2)
            {
                candidate.value = p.value.add (BigInteger.ONE).add (sign < 0 ? t.negate () : t);
                if (splitOffSmallFactors (candidate, trialBound, minOrder, cofactor, order, random))
                {
                    trace.setSign (sign);
                    return discriminant;
                }
            }
        }
    }
}
