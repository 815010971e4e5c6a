/*
 * Runs known-answer self tests for the module's algorithms and a set of checks on the EC DRBG.
 * Each algorithm test is a shared static SelfTest3 instance. allTestsPass runs every applicable
 * one. runKnownAnswerTest maps a report category and algorithm name to one test and runs it on
 * demand, throwing SecurityException once it has failed. runAll exercises EcdrbgRandom directly:
 * instantiation against vectors and a failing entropy source, generation against known answers, a
 * forced reseed with failing entropy, rejection of bad operational parameters, and clearing of
 * state. Generation tests build their starting state by setting the DRBG's fields through
 * newTestState.
 */
package com.rsa.jcm.ec;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.CryptoException;
import com.rsa.crypto.InvalidAlgorithmParameterException;

public class SelfTests
{
    private static final SelfTest3 sha512Test = new Sha512SelfTest();
    private static final SelfTest3 aesTest = new AesSelfTest();
    private static final SelfTest3 desedeTest = new TripleDesCipher();
    private static final SelfTest3 kdfTls10Test = new KdfTls10SelfTest();
    private static final SelfTest3 kdfTls12Test = new KdfTls12SelfTest();
    private static final SelfTest3 hmacDrbgTest = new HmacDrbgSelfTest();
    private static final SelfTest3 ecDrbgTest = new EcDrbgSelfTest();
    private static final SelfTest3 fips186RandomTest = new Fips186SelfTest();
    private static final SelfTest3 rsaTest = new RsaSelfTest();
    private static final SelfTest3 dsaTest = new DsaSelfTest();
    private static final SelfTest3 ecTest = new EcSelfTest();
    
    /**
     * All eleven test fields appear here once, so allTestsPass can reach each of them.
     */
    private static final SelfTest3[] allTests = {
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
    
    
    static public boolean allTestsPass( )
    {
        boolean result = true;
        
        for( int i = 0; i < allTests.length; i++ )
        {
            if( allTests[i].isApplicable() )
            {
                // &= does not short-circuit, so later tests still run after one fails; the result
                // is true only if every applicable test passed, and tests that are not applicable
                // don't affect it.
                result &= allTests[i].runSelfTest();
            }
        }
        
        return result;
    }
    
    
    static public void runKnownAnswerTest( Report report, String algName )
    {
        if( FipsState.skipSelfTests() )
        {
            return;
        }
        
        SelfTest3 test = findTest( report, algName );
        
        // A category or name with no matching test passes without running anything.
        if( test == null )
        {
            return;
        }
        
        // Locks the shared test instance, so concurrent callers for the same algorithm don't run
        // it at the same time; a waiting caller then rechecks its state.
        synchronized( test )
        {
            // A passed test is not rerun, and a failed one throws at once, so a disabled algorithm
            // stays disabled.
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
     * Matches case-insensitive substrings in order, and the first hit wins: "ECDSA" has no "RSA"
     * but has "EC", so it maps to ecTest, and only names with neither "RSA" nor "EC" reach
     * dsaTest. When report matches one of the five categories, algName must be non-null because
     * toUpperCase is called on it.
     */
    private static SelfTest3 findTest( Report report, String algName )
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

   /**
    * Each step throws on failure, so a failure stops the remaining checks.
    */
   public static void runAll() throws Exception
   {
      testInstantiate();
      testGenerate();
      testClearState();
   }


   private static void testInstantiate()
   {
      boolean exceptionThrown;
      EcdrbgRandom drbg = null;

      // Each vector states whether instantiation should be refused; a mismatch either way is an
      // error, and a successful instantiation must leave keyBytes equal to the vector's expected
      // state.
      for (int ii = 0; ii < InstantiateTestVectors.vectors.length; ++ii)
      {
         try
         {
            AlgInputParams params = InstantiateTestVectors.vectors[ii].params;

            exceptionThrown = false;
            try
            {
               drbg = new EcdrbgRandom(null,
                     InstantiateTestVectors.vectors[ii].entropy,
                     new DigestBase(null));

               drbg.entropyMode = 1;

               // Run instantiation
               drbg.setAlgorithmParams(params);
            }
            catch (InvalidAlgorithmParameterException e)
            {
               // Both exception types count as a refused instantiation.
               exceptionThrown = true;
            }
            catch (IllegalArgumentException e)
            {
               exceptionThrown = true;
            }

            if (exceptionThrown != InstantiateTestVectors.vectors[ii].expectFailure)
               throw new IllegalStateException(
                     "Implementation failed self-test: Instantiate Test " + ii + "."); //$NON-NLS-1$ //$NON-NLS-2$

            if (!InstantiateTestVectors.vectors[ii].expectFailure)
            {
               if (!ByteUtil.equals(drbg.keyBytes, InstantiateTestVectors.vectors[ii].expectedState))
                  throw new IllegalStateException(
                        "Implementation failed self-test, expected state not created: Instantiate Test " //$NON-NLS-1$
                              + ii + "."); //$NON-NLS-1$
               }
         }
         finally
         {
            Zeroizer.zeroize(drbg);
         }

      }

      try
      {
         // With entropyMode 2, instantiating from the first vector's parameters must throw
         // CryptoException; returning normally leads to SecurityException, and
         // InvalidAlgorithmParameterException to IllegalStateException.
         drbg = new EcdrbgRandom(null, 128, new DigestBase(null));

         // Entropy source set to fail
         drbg.entropyMode = 2;

         try
         {
            drbg.setAlgorithmParams(InstantiateTestVectors.vectors[0].params);
            throw new SecurityException("Implementation failed self-test: Instantiate Test" //$NON-NLS-1$
                  + " - Bad entropy."); //$NON-NLS-1$
         }
         catch (InvalidAlgorithmParameterException e)
         {
            throw new IllegalStateException("Unexpected exception thrown during self-test."); //$NON-NLS-1$
         }
         catch (CryptoException e)
         {
            // Expected
         }
      }
      finally
      {
         Zeroizer.zeroize(drbg);
      }
   }


   private static void testGenerate() throws Exception
   {
      EcdrbgRandom drbg = null;

      // Generate, configure using instantiated state
      for (int ii = 0; ii < KnownAnswers.knownAnswers.length; ++ii)
      {
         try
         {
            // Each case starts from the fixed state built by newTestState; after generating,
            // keyBytes is checked before the output bytes, and both must match the known answer.
            drbg = newTestState(ii);

            byte[] output = new byte[KnownAnswers.knownAnswers[ii].output.length];
            drbg.nextBytes(output, 0, output.length);

            if (!ByteUtil.equals(drbg.keyBytes, KnownAnswers.knownAnswers[ii].expectedState))
               throw new IllegalStateException(
                     "Implementation failed self-test, expected state not created: Generate Test " + ii + ".");
            if (!ByteUtil.equals(output, KnownAnswers.knownAnswers[ii].output))
               throw new IllegalStateException(
                     "Implementation failed self-test, expected output not created: Generate Test " + ii + ".");
         }
         finally
         {
            Zeroizer.zeroize(drbg);
         }
      }

      // Run only after all known answers match, since both start from newTestState.
      testReseedExhausted();
      testOperationalParams();
   }


   private static void testReseedExhausted()
   {
      EcdrbgRandom drbg = null;

      try
      {
         // 0x100000000L is 2^32; with predictionResistance set, the next generate must reseed, and
         // with entropyMode 2 that reseed must throw CryptoException.
         drbg = newTestState(0);
         // Force reseed
         drbg.predictionResistance = true;
         drbg.reseedCounter = 0x100000000L;
         drbg.entropyMode = 2;

         byte[] output = new byte[KnownAnswers.knownAnswers[0].output.length];
         try
         {
            drbg.nextBytes(output, 0, output.length);
            // Reaching this line means nextBytes returned despite the failing entropy source.
            throw new SecurityException("Implementation failed self-test: Instantiate Test" //$NON-NLS-1$
                  + " - Bad entropy."); //$NON-NLS-1$
         }
         catch (CryptoException e)
         {
            // Expected
         }
      }
      finally
      {
         Zeroizer.zeroize(drbg);
      }
   }


   /**
    * Every entry in rejectedParams must be rejected with InvalidAlgorithmParameterException. If an
    * entry is accepted, a SecurityException is thrown.
    */
   private static void testOperationalParams() throws Exception
   {
      EcdrbgRandom drbg = null;

      try
      {
         drbg = new EcdrbgRandom(null, 128, new DigestBase(null));
         // Gives the DRBG a 32-byte key state and strength-128 curve parameters before any
         // operational parameters are set.
         drbg.keyBytes = new byte[32];
         drbg.curveParams = StrengthParams.forStrength(128);

         drbg.entropyMode = 1;

         // Test operational parameters
         for (int ii = 0; ii < KnownAnswers.rejectedParams.length; ++ii)
         {
            try
            {
               // Each entry must throw InvalidAlgorithmParameterException; any other exception
               // type leaves this method uncaught.
               drbg.setOperationalParameters(KnownAnswers.rejectedParams[ii]);
               throw new SecurityException("Implementation failed self-test: Set operational parameters "
                     + ii + ".");
            }
            catch (InvalidAlgorithmParameterException ipe)
            {
               // Expected.
            }
         }
      }
      finally
      {
         Zeroizer.zeroize(drbg);
      }
   }


   /**
    * Builds a DRBG in instantiated form by assigning its fields directly, bypassing
    * setAlgorithmParams, so each known answer starts from the same reproducible state.
    */
   private static EcdrbgRandom newTestState(int index)
   {
      EcdrbgRandom drbg = new EcdrbgRandom(null,
            KnownAnswers.knownAnswers[index].strength.strength,
            new DigestBase(null));

      drbg.entropyMode = 1;
      drbg.initialSeed = new byte[0];
      drbg.curveParams = KnownAnswers.knownAnswers[index].strength;
      drbg.predictionResistance = KnownAnswers.knownAnswers[index].predictionResistance;
      // (fieldBits + 7) / 8 rounds up to whole bytes: 256 bits give 32, 521 give 66.
      drbg.outputBlock = new byte[(drbg.curveParams.fieldBits + 7) / Byte.SIZE];

      // The seed buffer fields are set only for known answers that carry seed data.
      if (KnownAnswers.knownAnswers[index].seedBuffer.length > 0)
      {
         drbg.seedBuffer = KnownAnswers.knownAnswers[index].seedBuffer;
         drbg.seedBufferLength = KnownAnswers.knownAnswers[index].seedBuffer.length;
      }

      // Fill the initial state with a fixed pattern.
      drbg.keyBytes = new byte[KnownAnswers.knownAnswers[index].expectedState.length];
      // keyBytes has the expected state's length and holds 0x01 followed by 0xAA bytes, so both
      // generate comparisons are made between arrays of equal length.
      drbg.keyBytes[0] = 0x01;
      for (int j = 1; j < drbg.keyBytes.length; ++j)
      {
         drbg.keyBytes[j] = (byte) 0xAA;
      }
      // Set last, after every field the DRBG reads has been filled.
      drbg.initialized = true;

      return drbg;
   }


   private static void testClearState()
   {
      // Starts from a populated test state; after clearSensitiveData each listed field must be
      // null, zero or false, or IllegalStateException is thrown.
      EcdrbgRandom drbg = newTestState(0);
      drbg.clearSensitiveData();
      // Should have zeroized all instance state.
      if ((drbg.keyBytes != null)
            || (drbg.seedBufferLength != 0)
            || (drbg.outputBlock != null)
            || (drbg.curveParams != null)
            || (drbg.reseedCounter != 0)
            || drbg.predictionResistance
            || (drbg.securityStrength != 0))
      {
         throw new IllegalStateException("Implementation failed self-test: clear sensitive data");
      }
   }
}
