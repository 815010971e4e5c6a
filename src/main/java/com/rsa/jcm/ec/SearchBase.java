package com.rsa.jcm.ec;

import com.rsa.crypto.CryptoException;
import com.rsa.crypto.SecureRandom;

/**
 * The search role of the curve factories: finds curve coefficients for a field by the CM method.
 * Holds the random source and the domain validator, and computes the reduced class polynomial
 * W_S of a CM discriminant S (S = 7 mod 8, squarefree) in complex fixed point.
 * <p>
 * The roots of W_S are the conjugates of u = f(sqrt(-S)) / sqrt(2) (Weber's f), cubed when 3
 * divides S. For each reduced form [a, 2b, c] of discriminant -4S, with tau = (-b + sqrt(-S)) / a,
 * the conjugate is z48^k g(tau) / sqrt(2), z48 = exp(2 pi i / 48), where g = f and
 * L = a - c + a^2 c when a and c are odd (with a sign (-1)^((a^2 - 1) / 8)), g = f1 and
 * L = a + 2c - a c^2 when c is even, g = f2 and L = a - c - a c^2 when a is even, and k = -bL.
 */
abstract class SearchBase
{
    final SecureRandom random;

    KeyValidator validator;

    SearchBase (SecureRandom random)
    {
        this.random = random;
    }

    /**
     * Finds a curve over field with a nearly prime order: fills cofactor and order, a cofactor at
     * most maxCofactor and an order of at least minOrder. Returns null when the search fails.
     */
    abstract CurveDomain generateCurve (ECField field, int maxCofactor, BigNumber minOrder,
        BigNumber trialBound, SecureRandom rand, BigNumber cofactor, BigNumber order);

    /**
     * Lists the reduced forms [a, 2b, c] of discriminant -4S into work and sets the precision from
     * a bound on the coefficients of W_S.
     */
    void initWork (int S, PolyWork work)
    {
        int[] forms = new int[48];
        int n = 0;
        double bits = 0;
        int power = (S % 3 == 0) ? 3 : 1;
        for (int b = 0; 3L * b * b <= S; b ++)
        {
            long ac = (long) b * b + S;
            for (int a = Math.max (1, 2 * b); (long) a * a <= ac; a ++)
            {
                if (ac % a != 0)
                    continue;
                int c = (int) (ac / a);
                if (WordUtil.gcd (a, 2 * b, c) != 1)
                    continue;
                // a form and, unless it is ambiguous, its opposite [a, -2b, c]
                int copies = (b == 0 || 2 * b == a || a == c) ? 1 : 2;
                for (int s = 0; s < copies; s ++)
                {
                    if (n + 3 > forms.length)
                        forms = java.util.Arrays.copyOf (forms, 2 * forms.length);
                    forms[n ++] = a;
                    forms[n ++] = s == 0 ? b : -b;
                    forms[n ++] = c;
                    // |conjugate| is about exp(pi sqrt(S) / 24a) for odd a, below one for even a
                    bits += 1 + (((a & 1) == 0) ? 0 : power * Math.PI * Math.sqrt (S) / (24 * a * Math.log (2)));
                }
            }
        }
        work.reset (java.util.Arrays.copyOf (forms, n));
        int count = n / 3;
        work.setWords (S, (int) (bits + 2 * Math.log (count + 1) / Math.log (2) + 64) / 32 + 1);
    }

    /**
     * Writes the coefficients of W_S to table, entry i holding the coefficient of x^i, and sets the
     * count to the degree. With checked, every imaginary part must round to zero.
     */
    void computeTable (int S, PolyWork work, WindowTable table, boolean checked)
    {
        int prec = work.words;
        int count = work.getCount ();
        DualElement v = new DualElement ();
        DualElement t = new DualElement ();

        table.allocate (count);
        table.getEntry (0).setValue (1);
        try
        {
            for (int i = 0; i < count; i ++)
            {
                conjugate (S, work, work.forms[3 * i], work.forms[3 * i + 1], work.forms[3 * i + 2], v);
                // multiply by (x - v), from the top coefficient down
                for (int j = i + 1; j >= 1; j --)
                {
                    v.multiplyPairMod (table.getEntry (j), prec, t);
                    table.getEntry (j - 1).subtract (t, prec, table.getEntry (j));
                }
                v.multiplyPairMod (table.getEntry (0), prec, t);
                t.getReal ().negate ();
                t.getImag ().negate ();
                table.getEntry (0).copyFrom (t);
            }
            table.setCount (count);

            BigNumberHolder rounded = new BigNumberHolder ();
            for (int i = 0; checked && i <= count; i ++)
            {
                table.getEntry (i).getImag ().reduceInto (rounded);
                if (!rounded.equalsInt (0))
                    throw new CryptoException ("Could not calculate reduced class polynomial.");
            }
        }
        finally
        {
            Zeroizer.wipe (v);
            Zeroizer.wipe (t);
        }
    }

    /** The conjugate of the form [a, 2b, c] into result. */
    private void conjugate (int S, PolyWork work, int a, int b, int c, DualElement result)
    {
        int prec = work.words;
        boolean evenA = (a & 1) == 0;
        boolean evenC = (c & 1) == 0;
        long l;
        int k = 0;
        if (!evenA && !evenC)
        {
            l = a - c + (long) a * a * c;
            // the sign (-1)^((a^2 - 1) / 8) is z48^24
            if (((((long) a * a - 1) / 8) & 1) == 1)
                k = 24;
        }
        else if (evenC)
            l = a + 2L * c - (long) a * c * c;
        else
            l = a - c - (long) a * c * c;
        k = (int) Math.floorMod (k - b * l, 48L);

        BigValue piRootS = new BigValue ();
        work.pi.multiply (work.rootS, prec, piRootS);

        // x = exp(pi i tau) = exp(-pi sqrt(S) / a - pi b i / a)
        DualElement x = exp (scaled (piRootS, -1, a, prec), scaled (work.pi, -b, a, prec), prec);
        DualElement step = new DualElement ();
        x.multiplyPairMod (x, prec, step);

        // e = z48^k q^(-1/48) for f and f1, z48^k q^(1/24) for f2
        DualElement e = evenA
            ? exp (scaled (piRootS, -2, 24 * a, prec), scaled (work.pi, k * a - 2 * b, 24 * a, prec), prec)
            : exp (scaled (piRootS, 1, 24 * a, prec), scaled (work.pi, k * a + b, 24 * a, prec), prec);

        // the product prod (1 + x^(2n-1)), prod (1 - x^(2n-1)) or prod (1 + x^(2n))
        DualElement term = (DualElement) (evenA ? step : x).clone ();
        DualElement factor = new DualElement ();
        DualElement t = new DualElement ();
        BigValue one = new BigValue ();
        one.setValue (1);
        while (!term.getReal ().isZero () || !term.getImag ().isZero ())
        {
            factor.copyFrom (term);
            if (evenC)
            {
                factor.getReal ().negate ();
                factor.getImag ().negate ();
            }
            factor.getReal ().add (one, prec, factor.getReal ());
            e.multiplyPairMod (factor, prec, t);
            e.copyFrom (t);
            term.multiplyPairMod (step, prec, t);
            term.copyFrom (t);
        }

        if (!evenA)
        {
            e.mulInto (work.halfRoot2, prec, t);
            e.copyFrom (t);
        }
        if (S % 3 == 0)
        {
            DualElement square = new DualElement ();
            e.multiplyPairMod (e, prec, square);
            square.multiplyPairMod (e, prec, t);
            e.copyFrom (t);
        }
        result.copyFrom (e);
    }

    /** x * num / den at prec words. */
    private static BigValue scaled (BigValue x, int num, int den, int prec)
    {
        BigValue n = new BigValue ();
        BigValue d = new BigValue ();
        BigValue r = new BigValue ();
        n.setValue (num);
        d.setValue (den);
        x.multiply (n, prec, r);
        r.divide (d, prec, r);
        return r;
    }

    private static DualElement exp (BigValue re, BigValue im, int prec)
    {
        DualElement result = new DualElement ();
        new DualElement (re, im).exp (prec, result);
        return result;
    }
}
