package com.rsa.jcm.ec;

/**
 * Concrete implementation of the base class ECParameterGenerator for generating parameters for an
 * elliptic curve cryptosystem over a binary finite field.
 */
class BinaryCurveGenerator extends CurveFactoryBase
{  
    /**
     * Creates a new BinaryCurveGenerator object.
     *
     * @param search The curve search needed for parameter generation
     * @param pointGenerator The PrimeGeneratorSpi needed
     * @param setup The RandomSetup needed
     * @param paramGenerator The CM parameter generator
     * @param domVerifier The domain verifier
     */
    BinaryCurveGenerator(SearchBase search,
        PrimeGeneratorSpi pointGenerator, RandomSetup setup, ParamGenerator paramGenerator, ECGeneratorBase domVerifier)
    {
        super(search, pointGenerator, setup, paramGenerator, domVerifier);
    }

    /** 
    * Generates a field over which an elliptic curve cryptosystem will operate.
    * Creates a field and returns it
    * @param securityLevel The security level of the desired cryptosystem.
    * @param rng Not used
    * @param curveDegree Number of search passes for a suitable degree
    * @return ECField object
    */
    ECField generateField(int securityLevel, com.rsa.crypto.SecureRandom rng,
        int curveDegree)
    {
        // Degree for the given security level.
        int threshold = degreeForSecurityLevel(securityLevel);
        
        // Initialize the degree from the degree above.
        int fieldDegree = FieldDegrees.adjust(threshold);
        
        int degree = 0;
        
        // Starting from this degree, search for a suitable field degree.
        for (degree = 0; degree < curveDegree; degree++)
        {
            // After the first pass fieldDegree is already suitable, so later passes leave it
            // unchanged. A curveDegree of 0 or less skips the check entirely.
            while (!FieldDegrees.isSuitable(fieldDegree))
            {
                // Step to the next degree and check it again.
                fieldDegree = FieldDegrees.adjust(++fieldDegree);
            }
        }
        
        // Create a field of the resulting degree
        return BinaryCurve.create(fieldDegree, null);
    }

    /**
     * Retrieves the field degree corresponding to given security level
     *
     * @param securityLevel The security level for the system
     * @return The degree of the field
     */
    protected int degreeForSecurityLevel(int securityLevel)
    {
		int degree=0;
		
        // Only 80, 112, 128, 192 and 256 are accepted; anything else throws SecurityException.
        switch (securityLevel)
        {
            case 80:
                degree = 163;
                break;
            case 112:
                degree = 233;
                break;
            case 128:
                degree = 283;
                break;
            case 192:
                degree = 409;
                break;
            case 256:
                degree = 571;
                break;
            default:
                throw new SecurityException("Invalid security level.");
        }

        // generateField passes this result through FieldDegrees.adjust a second time.
        return FieldDegrees.adjust(degree);
    }
}
