package com.rsa.jcm.ec;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.CryptoException;
import com.rsa.crypto.InvalidAlgorithmParameterException;

/**
 * Provides self-tests for DRBG algorithms.
 */
final class SelfTests
{
   /**
    * Runs instantiation, generation and clear-state checks in that order. Any failure surfaces as
    * an exception.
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

      // Each vector must either fail with InvalidAlgorithmParameterException or
      // IllegalArgumentException, or succeed and leave keyBytes equal to expectedState.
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

               // The entropy mode is set before setAlgorithmParams, so it is already in place when
               // instantiation runs.
               drbg.entropyMode = 1;

               // Run instantiation
               drbg.setAlgorithmParams(params);
            }
            catch (InvalidAlgorithmParameterException e)
            {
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
               if (!ByteUtil2.equals(drbg.keyBytes, InstantiateTestVectors.vectors[ii].expectedState))
                  throw new IllegalStateException(
                        "Implementation failed self-test, expected state not created: Instantiate Test " //$NON-NLS-1$
                              + ii + "."); //$NON-NLS-1$
               }
         }
         finally
         {
            // Runs for every vector even when a check throws.
            Zeroizer.zeroize(drbg);
         }

      }

      try
      {
         // With entropyMode 2, instantiation must throw CryptoException. Returning normally, or
         // throwing InvalidAlgorithmParameterException, fails the self-test.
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
            drbg = newTestState(ii);

            byte[] output = new byte[KnownAnswers.knownAnswers[ii].output.length];
            drbg.nextBytes(output, 0, output.length);

            // Both the resulting state and the output bytes must match the known answer.
            if (!ByteUtil2.equals(drbg.keyBytes, KnownAnswers.knownAnswers[ii].expectedState))
               throw new IllegalStateException(
                     "Implementation failed self-test, expected state not created: Generate Test " + ii + ".");
            if (!ByteUtil2.equals(output, KnownAnswers.knownAnswers[ii].output))
               throw new IllegalStateException(
                     "Implementation failed self-test, expected output not created: Generate Test " + ii + ".");
         }
         finally
         {
            Zeroizer.zeroize(drbg);
         }
      }

      testReseedExhausted();
      testOperationalParams();
   }


   private static void testReseedExhausted()
   {
      EcdrbgRandom drbg = null;

      try
      {
         drbg = newTestState(0);
         // Force reseed
         drbg.predictionResistance = true;
         // The counter is set to 2^32 and prediction resistance is on, so nextBytes needs new
         // entropy, which mode 2 withholds. Only a CryptoException passes.
         drbg.reseedCounter = 0x100000000L;
         drbg.entropyMode = 2;

         byte[] output = new byte[KnownAnswers.knownAnswers[0].output.length];
         try
         {
            drbg.nextBytes(output, 0, output.length);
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
    * Every entry in defaultParams must be rejected with InvalidAlgorithmParameterException. If an
    * entry is accepted, a SecurityException is thrown.
    */
   private static void testOperationalParams() throws Exception
   {
      EcdrbgRandom drbg = null;

      try
      {
         drbg = new EcdrbgRandom(null, 128, new DigestBase(null));
         drbg.keyBytes = new byte[32];
         drbg.curveParams = StrengthParams.forStrength(128);

         drbg.entropyMode = 1;

         // Test operational parameters
         for (int ii = 0; ii < KnownAnswers.defaultParams.length; ++ii)
         {
            try
            {
               drbg.setOperationalParameters(KnownAnswers.defaultParams[ii]);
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
    * Builds a DRBG already marked initialized with fixed state, skipping instantiation, so the
    * generate checks exercise only nextBytes.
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
      // Holds fieldBits rounded up to whole bytes: 256 bits gives 32, and 521 gives 66.
      drbg.outputBlock = new byte[(drbg.curveParams.fieldBits + 7) / Byte.SIZE];

      if (KnownAnswers.knownAnswers[index].seedBuffer.length > 0)
      {
         // The seed buffer array is shared with the known-answer entry, not copied.
         drbg.seedBuffer = KnownAnswers.knownAnswers[index].seedBuffer;
         drbg.seedBufferLength = KnownAnswers.knownAnswers[index].seedBuffer.length;
      }

      // Fill the initial state with a fixed pattern.
      drbg.keyBytes = new byte[KnownAnswers.knownAnswers[index].expectedState.length];
      drbg.keyBytes[0] = 0x01;
      for (int j = 1; j < drbg.keyBytes.length; ++j)
      {
         drbg.keyBytes[j] = (byte) 0xAA;
      }
      drbg.initialized = true;

      return drbg;
   }


   private static void testClearState()
   {
      EcdrbgRandom drbg = newTestState(0);
      // clearSensitiveData must null the arrays and curveParams, and reset the counter, length,
      // strength and prediction-resistance flag.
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
