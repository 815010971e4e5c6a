/*
 * Searches for binary-field curve domains. generateCurve asks a fresh CmCurveGenerator for a
 * cofactor and order, starting from a seed that startDiscriminant picks by field size. It keeps
 * asking until the cofactor is small enough, then hands the last seed to buildDomain. buildDomain
 * derives a polynomial from that seed, takes a random root of a polynomial split from it, and
 * forms the curve coefficients from the cofactor's low bits, the field degree and that root.
 * randomFieldElement draws from the source given to the constructor, while the other random steps
 * use the source passed to generateCurve.
 */
package com.rsa.jcm.ec;

import com.rsa.crypto.CryptoException;
import com.rsa.crypto.SecureRandom;

class BinaryCurveSearch extends SearchBase
{
    /**
     * The random source goes to SearchBase, and randomFieldElement later reads it from there.
     */
    BinaryCurveSearch (KeyValidator validator, SecureRandom random)
    {
        super (random);
        this.validator = validator;
    }   // end BinaryCurveSearch ()

    /**
     * Loops until a domain is built. The generator fills in cofactor and order, so the caller's
     * objects are changed. Returns null if parameter generation throws; a failure while building
     * the domain starts a new pass instead.
     */
    public CurveDomain generateCurve
    (
        ECField field,
        int maxCofactor,
        BigNumber minOrder,
        BigNumber trialBound,
        SecureRandom rand,
        BigNumber cofactor,
        BigNumber order
    )
    
    {
        // set up data
        CurveDomain domain = null;
        // The first seed depends only on the field size, for example 1367999 for size 163, or 0
        // for sizes outside the table. It lives outside the loop, so a retry after a failed build
        // resumes from the seed last returned instead of starting over.
        int seed = startDiscriminant (field);

        while (domain == null)
        {
            // generate random discriminant and generator and order
            BigNumberHolder trace = new BigNumberHolder (trialBound.intValue ());
            // Each outer pass makes a new generator and a new trace holder, and the holder starts
            // from trialBound's int value.
            ParamGenerator generator = new CmCurveGenerator ();

            // The bit-length test comes first, so intValue is only compared once the cofactor fits
            // in 31 bits and its int value is exact. For example, with maxCofactor 4 a cofactor of
            // 6 triggers another call, while 2 ends the loop.
            try
            {
                // Each call returns the seed for the next, so retries move on through the search.
                // Repeats while the cofactor is above maxCofactor, the largest cofactor
                // allowed.
                do
                    seed = generator.generateParams (field, minOrder, trialBound,
                        seed, trace, cofactor, order, rand);
                while (cofactor.getBitLength () > 31 || cofactor.intValue () > maxCofactor);
            }
            catch (CryptoException e)
            {
                // A generation failure ends the whole search with null instead of retrying, unlike
                // a build failure below. cofactor and order may still hold values from the earlier
                // calls.
                return null;
            }

            // now build top-level domain
            try
                { domain = buildDomain (field, rand, cofactor, seed); }
            catch (CryptoException e)
                { domain = null; }
        }

        // Only reached with a non-null domain, because the loop exits only after buildDomain
        // succeeds.
        return domain;
    }   // end generateCurve ()

    /**
     * Casts to BinaryCurve, so any other ECField kind raises ClassCastException. Sizes 163, 233,
     * 283, 409 and 571 get fixed starting seeds, and any other size gets 0.
     */
    int startDiscriminant (ECField field)
    {
        BinaryCurve curve = (BinaryCurve) field;

        switch (curve.getFieldSize ())
        {
            case 163:  return 1367999;
            case 233:  return  556751;
            case 283:  return 2928479;
            case 409:  return 1618799;
            case 571:  return 2932167;
            default:   return 0;
        }
    }   // end startDiscriminant ()

    /**
     * n is the cofactor and S the last seed from generateCurve. The seed fixes subPoly, a random
     * root of the polynomial split from it gives b (as r or r cubed), and a is gamma. The returned
     * domain is built from field, a and b, with null or false for the remaining arguments.
     */
    private CurveDomain buildDomain
    (
        ECField field,
        SecureRandom random,
        BigNumber n,
        int S
    )

    {
        // create the pieces for the domain
        PolyWork work = new PolyWork ();
        // subPoly must be filled by initPolynomial before splitFactor reads it to fill poly, so
        // the two steps below can't be swapped.
        FieldPolynomial poly = new FieldPolynomial ();
        FieldPolynomial subPoly = new FieldPolynomial ();

        ECFieldFactory factory = field.getFactory ();
        // mu is the field degree, used both to size the polynomials and to choose gamma.
        int mu = field.getFieldSize ();

        // fill subPoly for a field of degree mu
        initPolynomial (S, work, mu, subPoly);

        // use subPoly to fill poly with random data
        subPoly.splitFactor (random, mu, poly);

        // randomly generate element r
        FieldElement r = poly.randomRoot (random, field);

        // the first coefficient depends on the low bits of the order
        // and on the field size; otherwise it is a random element of trace one
        FieldElement gamma = null;
        // Three cases choose gamma. A cofactor divisible by 4 (for example 12, since 12 & 3 == 0)
        // takes the factory's element A. Otherwise an odd degree (for example 163) takes element
        // B. Otherwise an even degree draws random elements until one has trace bit 1.
        if ( (n.intValue () & 3) == 0)
            gamma = factory.getElementA ();
        else if ( (mu & 1) == 1)
            gamma = factory.getElementB ();
        else
        {
            boolean found = false;

            // There is no limit on tries. About half of the field's elements have trace one, so
            // about two draws are expected.
            while (!found)
            {
                // generate a random candidate for gamma
                gamma = randomFieldElement ((BinaryCurve) field);

                // compute the trace of gamma, see if non-zero or zero
                int bit = traceBit (gamma);

                // if it is one, then it is a correct value
                found = (bit != 0);
            }
        }

        // use r^3 instead of r unless S is a multiple of 3
        FieldElement alpha = r;
        // For example, S = 7 gives alpha = r * r^2 = r^3, while S = 9 leaves alpha = r.
        if ( (S % 3) != 0)
        {
            FieldElement r2 = r.square ();
            alpha = r.multiply (r2);
        }

        FieldElement a = gamma;
        FieldElement b = alpha;

        return new CurveDomain (field, a, b, null, null, false, null);
    }   // end buildDomain ()

    /**
     * Fills result with a polynomial for seed S, either from loadReducer's stored tables or by
     * computing a class polynomial through work. In the computed case, work is set up for S before
     * computeClassPoly reads it and is reset right after. A value starting at x is then passed
     * through multiplyMod against result.
     */
    private void initPolynomial
    (
        int S,
        PolyWork work,
        int mu,
        FieldPolynomial result
    )

    {
        if (usesTable (mu))
            loadReducer (mu, result);
        else
        {
            FieldPolynomial polyH = new FieldPolynomial ();
            FieldPolynomial polyX = new FieldPolynomial ();
            FieldPolynomial polyS = new FieldPolynomial ();

            initWork (S, work);
            computeClassPoly (S, work, result);
            work.reset (null);

            // start from the polynomial x
            polyX.allocate (mu);
            // The value 2 is binary 10, where only the coefficient of x is set, so polyX is the
            // polynomial x, matching the degree 1 set next.
            polyX.getBits ().setValue (2);
            polyX.setDegree (1);

            // At most mu - 1 passes are made. If x never comes back, the method ends after the
            // last pass, and result is left as computeClassPoly set it.
            for (int i = 1; i < mu; i ++)
            {
                polyX.copyTo (polyS);
                polyS.multiplyMod (result, polyH, polyX);

                // stop once x comes back
                if (polyX.getBits ().equalsInt (2))
                    return;
            }
        }
    }   // end initPolynomial ()

    /**
     * Sets result from a stored byte table for degrees 163, 227, 263, 397 and 521, each with its
     * own fixed polynomial degree (326, 454, 1052, 794 and 1042 in that order). Any other degree
     * throws CryptoException.
     */
    private void loadReducer (int mu, FieldPolynomial result)
    {
        byte [] bytes;
        switch (mu)
        {
            case 163:
                bytes = ByteUtil.hexStringToByteArray ("43ee5ff6" +
                                                       "8115625f" +
                                                       "098113cc" +
                                                       "aa4d9574" +
                                                       "8758c3a2" +
                                                       "f92e9a4f" +
                                                       "da9cc834" +
                                                       "0d7bfe93" +
                                                       "93b3af04" +
                                                       "b370648f" +
                                                       "29");
                result.getBits ().setFromBytes (bytes, 0, bytes.length);
                result.setDegree (326);
                break;

            case 227:
                bytes = ByteUtil.hexStringToByteArray ("50555458" +
                                                       "0d57634" +
                                                       "660" +
                                                       "98c9e757" +
                                                       "14683a17" +
                                                       "1740f74d" +
                                                       "1a1b824c" +
                                                       "43ee52ac" +
                                                       "0edb9b28" +
                                                       "2f8e46f9" +
                                                       "ac480704" +
                                                       "54040194" +
                                                       "668b2903" +
                                                       "8199e27b" +
                                                       "24ced483");

                result.getBits ().setFromBytes (bytes, 0, bytes.length);
                result.setDegree (454);
                break;

            case 263:
                bytes = ByteUtil.hexStringToByteArray ("11041" +
                                                       "2b8" +
                                                       "c9c" +
                                                       "3a3d5eb5b8ffaea1430" +
                                                       "424b" +
                                                       "7ad" +
                                                       "3a0" +
                                                       "c70" +
                                                       "aa0067" +
                                                       "43662" +
                                                       "77f521" +
                                                       "1b49105" +
                                                       "153c63e1abdc2188ece6" +
                                                       "f783a2c10eaf0026ccd0" +
                                                       "59c2" +
                                                       "a0ca4" +
                                                       "4d817b0" +
                                                       "744b02" +
                                                       "dd131" +
                                                       "f2c337a7a7150505412" +
                                                       "34fd2b674018" +
                                                       "48a879" +
                                                       "ca72b" +
                                                       "49ec972b" +
                                                       "5197" +
                                                       "1cb4b928" +
                                                       "17def42888c3c65f330" +
                                                       "9dccd4c" +
                                                       "f298443" +
                                                       "7f3be5" +
                                                       "20" +
                                                       "54c3481ae0d268" +
                                                       "6005" +
                                                       "6b40447f9");
                result.getBits ().setFromBytes (bytes, 0, bytes.length);
                result.setDegree (1052);
                break;

            case 397:
                bytes = ByteUtil.hexStringToByteArray ("045" +
                                                       "27129" +
                                                       "bb4280fe23" +
                                                       "0e5c9e" +
                                                       "d04730bea604be0c" +
                                                       "f859a5083877a881d7eb50e0f" +
                                                       "cdc284acb7297b1cafc5fb949" +
                                                       "6fcf33" +
                                                       "23531" +
                                                       "804" +
                                                       "0ef5d" +
                                                       "82f6" +
                                                       "7a13a402ea8f55" +
                                                       "9023" +
                                                       "61909" +
                                                       "c489123bebebac6" +
                                                       "645d" +
                                                       "9c185ffa1335a" +
                                                       "d7c1" +
                                                       "9e" +
                                                       "36" +
                                                       "0ad88" +
                                                       "3fee5d" +
                                                       "7f" +
                                                       "4431" +
                                                       "bae05eb");
                result.getBits ().setFromBytes (bytes, 0, bytes.length);
                result.setDegree (794);
                break;

            case 521:
                bytes = ByteUtil.hexStringToByteArray ("0" +
                                                       "514011533" +
                                                       "bac6d151" +
                                                       "edac6e25180d4c5364e0" +
                                                       "68c502c" +
                                                       "d52c" +
                                                       "b0" +
                                                       "6ea615b" +
                                                       "45592" +
                                                       "7" +
                                                       "db5a" +
                                                       "02" +
                                                       "9" +
                                                       "3" +
                                                       "b33" +
                                                       "55" +
                                                       "1" +
                                                       "d1" +
                                                       "7" +
                                                       "9a" +
                                                       "4cc91915167cec29dc" +
                                                       "64901" +
                                                       "e4a7" +
                                                       "afdfe34" +
                                                       "099" +
                                                       "5b" +
                                                       "dfe8d175082788" +
                                                       "8" +
                                                       "c91cc6d" +
                                                       "8df8166" +
                                                       "97" +
                                                       "3f1f77f985" +
                                                       "31" +
                                                       "50c9fe339e77ac81" +
                                                       "5" +
                                                       "54bc6" +
                                                       "03" +
                                                       "99f445db" +
                                                       "0" +
                                                       "eb2c64129" +
                                                       "0c603ce2160df84" +
                                                       "935b14f4269" +
                                                       "92d869056057" +
                                                       "48b2834" +
                                                       "189" +
                                                       "d2466" +
                                                       "85");
                result.getBits ().setFromBytes (bytes, 0, bytes.length);
                result.setDegree (1042);
                break;

            default:
                throw new CryptoException ("Unknown degree.");
        }   // end switch ()
    }   // end loadReducer ()

    private boolean usesTable (int mu)
    {
        switch (mu)
        {
            case 163:        return false;
            case 227:        return false;
            case 263:        return false;
            case 397:        return false;
            case 521:        return false;
        }
        return false;
    }   // end usesTable ()

    /**
     * Computes the trace G + G^2 + G^4 + ... + G^(2^(m-1)). Starting from beta = G, each pass sets
     * beta = G + beta^2, and squaring is additive in characteristic 2. So after pass 1 beta is G +
     * G^2, after pass 2 it is G + G^2 + G^4, and after m - 1 passes it is the full sum. The trace
     * lies in {0, 1}, and bit 0 of its number form is returned.
     */
    private int traceBit (FieldElement G)
    {
        FieldElement beta = G;

        for (int i = 1; i < G.getField ().getFieldSize (); i ++)
            beta = G.add (beta.square ());

        BigNumber rslt = beta.asBigNum ();
        return rslt.bitAt (0);
    }   // end traceBit ()

    /**
     * Draws a number below 2^m from the constructor's random source (below 2^163 when m = 163), so
     * it fits the m bits of an element, then hands it to the factory's power method to get the
     * element.
     */
    private FieldElement randomFieldElement (BinaryCurve curve)
    {
        BigNumber number = new BigNumber ();

        // generate a random number below 2^m, a reduced field element
        BigNumber elemOrd = new BigNumber ();
        elemOrd.setPowerOfTwo (curve.getFieldSize ());
        number.randomize (random, elemOrd);

        // convert number to a field element
        return curve.getFactory ().power (number);
    }   // end randomFieldElement ()

    /**
     * Builds a table for seed S, then turns its entries into a binary polynomial whose degree is
     * the table's count. For each index from 0 through that count, the entry's imaginary part must
     * reduce to zero or CryptoException is thrown, and bit 0 of the reduced real part becomes
     * coefficient i. setDegree runs only after every bit is set.
     */
    private void computeClassPoly
    (
        int S,
        PolyWork work,
        FieldPolynomial result
    )
    
    {
        WindowTable table = new WindowTable ();
        BigNumberHolder bitVector = new BigNumberHolder ();

        computeTable (S, work, table, false);

        // The number of table entries becomes the polynomial degree, and allocate sizes result for
        // it before any bits are written.
        int degree = table.getCount ();

        // allocate the result polynomial
        result.allocate (degree);

        // brute force it for BINARY field
        for (int i = 0; i <= degree; i ++)
        {
            table.getEntry (i).getImag ().reduceInto (bitVector);
            if (!bitVector.equalsValue (0))
                throw new CryptoException ("Could not calculate reduced " +
                                           "class polynomial.");

            // the lowest bit of the reduced denominator is the coefficient
            table.getEntry (i).getReal ().reduceInto (bitVector);
            // Only parity matters: a reduced value of 5 sets coefficient i to 1, and 6 sets it to
            // 0.
            int bit = bitVector.toBigNumber ().intValue () & 1;
            result.getBits ().setBit (i, bit);
        }

        // update the degree
        result.setDegree (degree);
    }   // end computeClassPoly ()

    /**
     * Returns the factory's element B for this field, the same element buildDomain uses as gamma
     * for an odd degree whose cofactor is not divisible by 4.
     */
    FieldElement defaultElement (ECField field)
    {
        return field.getFactory ().getElementB ();
    }   // end defaultElement ()

    FieldElement selectSecond
    (
        ECField field,
        FieldElement el1,
        FieldElement el2
    )

    {
        // binary fields always keep the second element
        return el2;
    }

    /**
     * Uses plain int arithmetic, so a product past the int range wraps. For example, (10, 2, 3)
     * gives 10 - 6 = 4.
     */
    int subtractProduct (int e1, int e2, int e3)
    { return e1 - e2 * e3; }
}	// end BinaryCurveSearch
