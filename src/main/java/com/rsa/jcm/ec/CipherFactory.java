package com.rsa.jcm.ec;

import com.rsa.crypto.CryptoException;
import com.rsa.crypto.SecureRandom;

public abstract class CipherFactory
{
    public static final int PRIME = 0;
    public static final int BINARY = 1;
    public static final int CHARACTERISTIC_TWO = 2;

    /**
     * Each call builds new objects and hands the same random source to both the validator and the
     * point generator. Any other type throws CryptoException.
     */
    public static ECGeneratorBase create( int type, SecureRandom srand )
    {
        switch( type ) {
            case PRIME:
                {
                    PrimeCurveOps r = new PrimeCurveOps();
                    PrimeCurveSearch curve_validator = new PrimeCurveSearch(r,srand);
                    EcPointGenerator ecpg = new EcPointGenerator(srand);
                    return new KeyPointAccessor( curve_validator, r, ecpg );
                }
            case BINARY:
                {
                    KeyValidatorImpl r = new KeyValidatorImpl();
                    BinaryCurveSearch curve_validator = new BinaryCurveSearch(r,srand);
                    BasePointGenerator ecpg = new BasePointGenerator(srand);
                    return new FieldElementFactory( curve_validator, r, ecpg );
                }
            // Uses the same operations and engine as BINARY. Only the validator differs: it takes
            // a fixed cofactor for each field size.
            case CHARACTERISTIC_TWO:
                {
                    KeyValidatorImpl r = new KeyValidatorImpl();
                    BinaryCurveCofactor curve_validator = new BinaryCurveCofactor(r,srand);
                    BasePointGenerator ecpg = new BasePointGenerator(srand);
                    return new FieldElementFactory( curve_validator, r, ecpg );
                }
            default:  throw new CryptoException("Invalid parameter type.");
        }
    }
}
