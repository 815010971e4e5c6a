/*
 * Builds a curve generator for one of three parameter types. Each is assembled from a validator, a
 * search given that validator and the random source, and a point generator sharing the same random
 * source. The prime type yields a KeyPointAccessor, and both binary types yield a
 * FieldElementFactory.
 */
package com.rsa.jcm.ec;

import com.rsa.crypto.CryptoException;
import com.rsa.crypto.SecureRandom;

public abstract class CipherFactory
{
    /**
     * These three codes are the only types create accepts.
     */
    public static final int PRIME = 0;
    public static final int BINARY = 1;
    public static final int CHARACTERISTIC_TWO = 2;

    public static ECGeneratorBase create( int type, SecureRandom srand )
    {
        switch( type ) {
            case PRIME:
                {
                    PrimeCurveOps validator = new PrimeCurveOps();
                    PrimeCurveSearch search = new PrimeCurveSearch(validator,srand);
                    EcPointGenerator ecpg = new EcPointGenerator(srand);
                    return new KeyPointAccessor( search, validator, ecpg );
                }
            case BINARY:
                {
                    KeyValidatorImpl validator = new KeyValidatorImpl();
                    BinaryCurveSearch search = new BinaryCurveSearch(validator,srand);
                    BasePointGenerator ecpg = new BasePointGenerator(srand);
                    return new FieldElementFactory( search, validator, ecpg );
                }
            // Uses the same operations and engine as BINARY. Only the search differs: it takes
            // a fixed cofactor for each field size.
            case CHARACTERISTIC_TWO:
                {
                    KeyValidatorImpl validator = new KeyValidatorImpl();
                    BinaryCurveCofactor search = new BinaryCurveCofactor(validator,srand);
                    BasePointGenerator ecpg = new BasePointGenerator(srand);
                    return new FieldElementFactory( search, validator, ecpg );
                }
            // Any other code, including negative ones, ends in CryptoException rather than a null
            // result.
            default:  throw new CryptoException("Invalid parameter type.");
        }
    }
}
