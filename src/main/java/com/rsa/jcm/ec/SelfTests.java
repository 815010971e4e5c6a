package com.rsa.jcm.ec;

/**
 * One shared instance per known answer test. allTestsPass runs them all at once, and
 * runKnownAnswerTest runs a single one on demand by algorithm name.
 */
public class SelfTests
{
    private static final SelfTest sha512Test = new Sha512SelfTest();
    private static final SelfTest aesTest = new AesSelfTest();
    private static final SelfTest desedeTest = new DesEdeSelfTest();
    private static final SelfTest kdfTls10Test = new KdfTls10SelfTest();
    private static final SelfTest kdfTls12Test = new KdfTls12SelfTest();
    private static final SelfTest hmacDrbgTest = new HmacDrbgSelfTest();
    private static final SelfTest ecDrbgTest = new EcDrbgSelfTest();
    private static final SelfTest fips186RandomTest = new Fips186RandomSelfTest();
    private static final SelfTest rsaTest = new RsaSelfTest();
    private static final SelfTest dsaTest = new DsaSelfTest();
    private static final SelfTest ecTest = new EcSelfTest();
    
    /**
     * The tests in allTestsPass run in this order.
     */
    private static final SelfTest[] allTests = {
        sha512Test,
        aesTest,
        desedeTest,
        kdfTls10Test,
        kdfTls12Test,
        hmacDrbgTest,
        ecDrbgTest,
        fips186RandomTest,
        dsaTest,
        rsaTest,
        ecTest
    };
    
    
    /**
     * Returns true only if every applicable test passes. It also returns true when no test is
     * applicable.
     */
    static public boolean allTestsPass( )
    {
        boolean result = true;
        
        for( int i = 0; i < allTests.length; i++ )
        {
            if( allTests[i].isApplicable() )
            {
                // The non-short-circuit &= keeps running the remaining tests after a failure, so
                // every applicable test is run.
                result &= allTests[i].runSelfTest();
            }
        }
        
        return result;
    }
    
    
    /**
     * Returns quietly when self tests are skipped or no test matches the name. Otherwise it throws
     * SecurityException if the test failed now or on an earlier call.
     */
    static public void runKnownAnswerTest( Report report, String algName )
    {
        if( FipsState.skipSelfTests() )
        {
            return;
        }
        
        SelfTest test = findTest( report, algName );
        
        if( test == null )
        {
            return;
        }
        
        // Locking the shared test instance makes concurrent callers for the same algorithm wait
        // for a single run rather than run it in parallel.
        synchronized( test )
        {
            if( test.getState() == KATState.PASSED )
            {
                return;
            }
            else if( test.getState() == KATState.FAILED )
            {
                throw new SecurityException( 
                    "Known Answer Test for " + test.getName() + " failed. " +
                    "Algorithm has been disabled." );
            }
            
            if( !test.runSelfTest() )
            {
                throw new SecurityException( 
                    "Known Answer Test for " + test.getName() + " failed. " +
                    "Algorithm has been disabled." );
            }
        }
    }
    
    
    /**
     * Matches a case-insensitive substring of algName within the report kind, and the order of the
     * checks decides overlaps. A null algName throws NullPointerException. Unmatched names and
     * other report kinds give null.
     */
    private static SelfTest findTest( Report report, String algName )
    {
        if( report == Report.ASYMMETRIC )
        {
            if( algName.toUpperCase().indexOf("RSA") != -1 )
            {
                return rsaTest;
            }
            else if( algName.toUpperCase().indexOf("EC") != -1 )
            {
                return ecTest;
            }
            else if( algName.toUpperCase().indexOf("DSA") != -1 )
            {
                return dsaTest;
            }
        }
        else if( report == Report.RANDOM )
        {
            if( algName.toUpperCase().indexOf("FIPS186RANDOM") != -1 )
            {
                return fips186RandomTest;
            }
            else if( algName.toUpperCase().indexOf("ECDRBG") != -1 )
            {
                return ecDrbgTest;
            }
            else if( algName.toUpperCase().indexOf("HMACDRBG") != -1 )
            {
                return hmacDrbgTest;
            }
        }
        else if( report == Report.CIPHER )
        {
            if( algName.toUpperCase().indexOf("AES") != -1 )
            {
                return aesTest;
            }
            else if( algName.toUpperCase().indexOf("DESEDE") != -1 )
            {
                return desedeTest;
            }
        }
        else if( report == Report.DIGEST )
        {
            if( algName.toUpperCase().indexOf("SHA512") != -1 )
            {
                return sha512Test;
            }
        }
        else if( report == Report.KDF )
        {
            if( algName.toUpperCase().indexOf("KDFTLS10") != -1 )
            {
                return kdfTls10Test;
            }
            else if( algName.toUpperCase().indexOf("KDFTLS12") != -1 )
            {
                return kdfTls12Test;
            }
        }
        
        return null;
    }
}
