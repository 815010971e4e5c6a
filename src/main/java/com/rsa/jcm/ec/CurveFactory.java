/*
 * Wires together the objects behind elliptic-curve parameter generation for each of three type
 * codes. Each static method switches on the code, builds a new set of collaborators on every call,
 * and hands the caller's SecureRandom to each part whose constructor takes one. It then returns
 * the top-level object, and an unknown code throws CryptoException. Within one set, parts that
 * fill the same role are a single instance, for example one validator given to both the search and
 * the element factory, so both work with the same validator.
 */
package com.rsa.jcm.ec;

import com.rsa.crypto.CryptoException;
import com.rsa.crypto.SecureRandom;

/**
* 
* <code>CurveFactory</code> encapsulates object creation details for 
* curve params generators. 
*/
public abstract class CurveFactory
{
    /**
     * These are the type codes every factory method below switches on, and any other int is
     * rejected with CryptoException.
     */
    public static final int PRIME = 0;

    public static final int BINARY = 1;
    
    public static final int BINARY_COFACTOR = 2;

    /**
     * Obtain a curve param generator.
     * 
     * @param type  the curve type (PRIME, BINARY or BINARY_COFACTOR)
     * @param random secure random source    
     * @return the curve param generator
     */
    public static CurveGenerator createCurveGenerator (int type,
                                                       SecureRandom random)
    {
        // PRIME builds one PrimeCurveOps and one EcPointGenerator and gives them to both the
        // search and the KeyPointAccessor, so the parts of the prime factory share these
        // instances.
        switch (type)
        {
            case PRIME:
                PrimeCurveOps primeOps1 = new PrimeCurveOps ();
                PrimeCurveSearch primeSearch1 = 
                    new PrimeCurveSearch (primeOps1, random);
                EcPointGenerator pointGenerator1 = 
                    new EcPointGenerator (random);
                StubAgreement agreement = new StubAgreement (random);
                AgreementHelper helper = new AgreementHelper ();
                KeyPointAccessor accessor = new KeyPointAccessor (primeSearch1, 
                    primeOps1, pointGenerator1);
                
                return new PrimeCurveFactory (primeSearch1, pointGenerator1, 
                    agreement, helper, accessor);

            // BINARY and BINARY_COFACTOR differ only in the search class (BinaryCurveSearch here,
            // BinaryCurveCofactor below) and in the returned type (BinaryCurveFactory versus
            // BinaryCurveGenerator). In both, the validator and the point generator are shared
            // between the search and the element factory.
            case BINARY:
                KeyValidator validator2 = new KeyValidatorImpl ();
                BinaryCurveSearch binarySearch2 = 
                    new BinaryCurveSearch (validator2, random);
                BasePointGenerator pointGenerator2 = 
                    new BasePointGenerator (random);
                StubRandomSource randomSource = new StubRandomSource (random);
                CmCurveGenerator cmGenerator = new CmCurveGenerator ();
                FieldElementFactory binaryElemFactory = 
                    new FieldElementFactory (binarySearch2, validator2, 
                    pointGenerator2);
                
                return new BinaryCurveFactory (binarySearch2, pointGenerator2, 
                    randomSource, cmGenerator, binaryElemFactory);
            
            case BINARY_COFACTOR:
                KeyValidator validator3 = new KeyValidatorImpl ();
                BinaryCurveCofactor binaryCofactor3 = 
                    new BinaryCurveCofactor (validator3, random);
                BasePointGenerator pointGenerator3 = 
                    new BasePointGenerator (random);
                StubRandomSource randomSource3 = new StubRandomSource (random);
                CmCurveGenerator cmGenerator3 = new CmCurveGenerator ();
                FieldElementFactory binaryElemFactory3 = 
                    new FieldElementFactory (binaryCofactor3, validator3, 
                    pointGenerator3);
                
                return new BinaryCurveGenerator (binaryCofactor3, 
                    pointGenerator3, randomSource3, cmGenerator3, 
                    binaryElemFactory3);

            default:
                throw new CryptoException ("Invalid parameter type.");
        }
    }   // end createCurveGenerator ()

    /**
     * Obtain a curve algorithm
     * 
     * @param type  the curve type (PRIME, BINARY or BINARY_COFACTOR)
     * @param random secure random source
     * @return the ec Algorithm, or null for PRIME
     */
    public static CurveParamsGenerator createCurveAlgorithm (int type,
                                                       SecureRandom random)
    {
        switch (type)
        {
            // PRIME has no algorithm object and yields null, so callers must check for null before
            // using the result.
            case PRIME:
                return null;

            // Here the search role is taken by CmCurveOps, and the same ops instance goes to both
            // the element factory and the returned EcParamsGenerator.
            case BINARY:
                KeyValidator validator2 = new KeyValidatorImpl ();
                CmCurveOps cmOperations2 = new CmCurveOps (validator2, random);
                BasePointGenerator pointGenerator2 = 
                    new BasePointGenerator (random);
                StubRandomSource randomSource2 = new StubRandomSource (random);
                CmCurveGenerator cmGenerator2 = new CmCurveGenerator ();
                FieldElementFactory binaryElemFactory2 = 
                    new FieldElementFactory (cmOperations2, validator2, 
                    pointGenerator2);
                return new EcParamsGenerator (cmOperations2, pointGenerator2, 
                    randomSource2, cmGenerator2, binaryElemFactory2);
                
            // Same layout as BINARY, but with CofactorCurveOps as the shared ops and a
            // CofactorCurveFactory as the result.
            case BINARY_COFACTOR:
                KeyValidator validator3 = new KeyValidatorImpl ();
                CofactorCurveOps cofactorOperations3 = 
                    new CofactorCurveOps (validator3, random);
                BasePointGenerator pointGenerator3 = 
                    new BasePointGenerator (random);
                StubRandomSource randomSource3 = new StubRandomSource (random);
                CmCurveGenerator cmGenerator3 = new CmCurveGenerator ();
                FieldElementFactory binaryElemFactory3 = 
                    new FieldElementFactory (cofactorOperations3, validator3, 
                    pointGenerator3);
                return new CofactorCurveFactory (cofactorOperations3, 
                    pointGenerator3, randomSource3, cmGenerator3, 
                    binaryElemFactory3);

            default:
                throw new CryptoException ("Invalid parameter type.");
        }
    }   // end createCurveAlgorithm ()

    /**
     * Obtain a prime generator
     * 
     * @param type  the curve type (PRIME, BINARY or BINARY_COFACTOR)
     * @param random secure random source
     * @return the prime generator
     */
    public static PrimeGeneratorSpi createBasePointGenerator (int type, 
                                                          SecureRandom random)
    {
        // Both binary codes get a BasePointGenerator and PRIME gets an EcPointGenerator, and each
        // call returns a new instance.
        switch (type)
        {
            case PRIME:
                return new EcPointGenerator (random);

            case BINARY:
                return new BasePointGenerator (random);
            
            case BINARY_COFACTOR:
                return new BasePointGenerator (random);

            default:
                throw new CryptoException ("Invalid parameter type.");
        }
    }   // end createBasePointGenerator ()
}   // end CurveFactory
