/*
 * Checks HmacDrbg against fixed vectors by writing its package-visible fields directly, then
 * comparing key, V and output bytes. runSelfTests runs the instantiation vectors first. It then
 * runs the generate vectors, followed by a bad-entropy generate and the rejected operational
 * parameters, and ends with a clear check. The first mismatch throws and stops the rest. Each DRBG
 * built in a loop or try is wiped in a finally block, whether its check passed or threw.
 */
package com.rsa.jcm.ec;

import com.rsa.crypto.CryptoException;
import com.rsa.crypto.InvalidAlgorithmParameterException;

final class SelfTest
{
	public static void runSelfTests() throws CryptoException
	{
		testInstantiate();
		testGenerate();
		testClearSensitiveData();
	}

	private static void testInstantiate()
	{
		// Declared outside the loop so the finally can wipe whichever instance the current vector
		// built.
		HmacDrbg drbg = null;
		// Each vector either expects setAlgorithmParams to reject its parameters (expectRejected) or to
		// leave exactly the expected key and V.
		for (int i = 0; i < Hmac_Drbg_Constants.INSTANTIATEVECTORS.length; i++)
		{
			KeyInputParams test = Hmac_Drbg_Constants.INSTANTIATEVECTORS[i];

			try
			{
				drbg = new HmacDrbg(null, test.strength, selectDigest(test.strength));
				// Test entropy mode.
				drbg.entropyMode = 1;
				boolean exceptionFlag = false;
				try
				{
					// A rejection is recorded, not rethrown, because some vectors expect one.
					drbg.setAlgorithmParams(test.params);
				}
				catch (InvalidAlgorithmParameterException e)
				{
					exceptionFlag = true;
				}

				// Verify Exception was or was not thrown.
				if (exceptionFlag != test.expectRejected)
				{
					throw new IllegalStateException(
							"Implementation failed self-test: Instantiate Test "
									+ i + ".");
				}
				// State is compared only for accepted vectors; a rejected vector leaves nothing to
				// check.
				if (!test.expectRejected)
				{
					boolean keyCompare = ByteUtil.equals(drbg.key,
							test.expectedKey);
					boolean v = ByteUtil.equals(drbg.workingValue,
							test.expectedV);
					if (!(keyCompare && v))
					{
						throw new IllegalStateException(
								"Implementation failed self-test, expected state not created: Instantiate Test "
										+ i + ".");
					}
				}
			}
			finally
			{
				Zeroizer.wipe(drbg);
			}
		}
		// Bad Entropy test case.
		try
		{
			// Reuses vector 0's strength and parameters, but always with a DigestContext digest.
			drbg = new HmacDrbg(null,
					Hmac_Drbg_Constants.INSTANTIATEVECTORS[0].strength,
					new DigestContext(null));

			// Set drbg to bad entropy mode, and instantiate.
			drbg.entropyMode = 2;

			try
			{
				drbg.setAlgorithmParams(Hmac_Drbg_Constants.INSTANTIATEVECTORS[0].params);
				// This SecurityException is not caught by the IllegalStateException handler below,
				// so reaching it fails the test; the expected path is setAlgorithmParams throwing
				// IllegalStateException.
				throw new SecurityException(
						"Implementation failed self-test: Instantiate Test - Bad entropy.");
			}
			catch (IllegalStateException e)
			{
				// correct behavior
			}
			catch (InvalidAlgorithmParameterException e)
			{
				// A parameter rejection here is the wrong kind of failure, so it is turned into a
				// SecurityException.
				throw new SecurityException(
						"Unexpected exception thrown during self-test.");
			}
		}
		finally
		{
			Zeroizer.wipe(drbg);
		}
	}

	private static void testGenerate() throws CryptoException
	{
		HmacDrbg drbg = null;
		for (int i = 0; i < Hmac_Drbg_TestVectors.GENERATETESTS.length; i++)
		{
			try
			{
				drbg = createDrbg(i);

				// Generate Random bits.
				byte[] output = new byte[drbg.hmac.getMacLength()];
				// One MAC-length output is requested; key, V and output are then each checked
				// against the vector, in that order.
				drbg.nextBytes(output, 0, output.length);

				if (!ByteUtil.equals(drbg.key,
						Hmac_Drbg_TestVectors.GENERATETESTS[i].expectedKey))
				{
					throw new IllegalStateException(
							"Implementation failed self-test, expected state not created: Generate Test "
									+ i + ".");
				}
				if (!ByteUtil.equals(drbg.workingValue,
						Hmac_Drbg_TestVectors.GENERATETESTS[i].expectedV))
				{
					throw new IllegalStateException(
							"Implementation failed self-test, expected state not created: Generate Test "
									+ i + ".");
				}
				if (!ByteUtil.equals(output,
						Hmac_Drbg_TestVectors.GENERATETESTS[i].outputBytes))
				{
					throw new IllegalStateException(
							"Implementation failed self-test, expected output not created: Generate Test "
									+ i + ".");
				}
			}
			finally
			{
				Zeroizer.wipe(drbg);
			}
		}
		// Run once after all vectors, outside their try blocks, each with its own DRBG.
		testBadEntropy();

		testOperationalParameters();
	}

	/**
	 * Builds a DRBG in generate-ready state without instantiating it: flags and MAC-length buffers
	 * are set by hand, and initialized is forced true so nextBytes can run.
	 */
	private static HmacDrbg createDrbg(int test) throws CryptoException
	{
		HmacDrbg drbg = new HmacDrbg(null,
				Hmac_Drbg_TestVectors.GENERATETESTS[test].strength,
				Hmac_Drbg_TestVectors.GENERATETESTS[test].digest);
		// Test entropy mode.
		drbg.entropyMode = 1;
		drbg.predictionResistance = (Hmac_Drbg_TestVectors.GENERATETESTS[test].predictionResistanceFlag == 1);
		drbg.outputBuffer = new byte[drbg.hmac.getMacLength()];
		drbg.key = new byte[drbg.hmac.getMacLength()];
		drbg.workingValue = new byte[drbg.hmac.getMacLength()];
		drbg.initialSeed = new byte[drbg.hmac.getMacLength()];
		drbg.initialSeed[0] = (byte) 0xFF;
		drbg.initialized = true;
		// A vector with an empty seed buffer leaves seedBuffer and seedBufferLength untouched
		// here.
		if (Hmac_Drbg_TestVectors.GENERATETESTS[test].seedBuffer.length > 0)
		{
			drbg.seedBuffer = CloneHelper.cloneBytes(Hmac_Drbg_TestVectors.GENERATETESTS[test].seedBuffer);
			drbg.seedBufferLength = drbg.seedBuffer.length;
		}
		// Set V to 0x0101010101...
		for (int i = 0; i < drbg.workingValue.length; i++)
		{
			drbg.workingValue[i] = 0x01;
		}
		// Use the key bytes as the MAC key to prepare for generate.
		byte[] keyData = CloneHelper.cloneBytes(drbg.key);
		drbg.macKey = new ByteParams(null, keyData, 0, keyData.length);
		return drbg;
	}

	private static void testBadEntropy() throws CryptoException
	{
		// Bad Entropy test case.
		// Change counter so that it already qualifies for a reseed.
		HmacDrbg drbg = null;
		try
		{
			drbg = createDrbg(0);

			drbg.reseedCounter = 0x1000000000000L;
			// Bad entropy mode.
			drbg.entropyMode = 2;
			byte[] output = new byte[Hmac_Drbg_TestVectors.GENERATETESTS[0].outputBytes.length];
			try
			{
				// Success means nextBytes throws IllegalStateException; a normal return falls
				// through to the SecurityException, which the handler below does not catch.
				drbg.nextBytes(output, 0, output.length);
				throw new SecurityException(
						"Implementation failed self-test: Instantiate Test - Bad entropy.");
			}
			catch (IllegalStateException e)
			{
				// correct behavior.
			}
		}
		finally
		{
			Zeroizer.wipe(drbg);
		}
	}

	private static void testOperationalParameters() throws CryptoException
	{
		HmacDrbg drbg = null;
		try
		{
			// Attempt to set invalid operational parameter;
			drbg = new HmacDrbg(null, 128, new DigestContext(null));
			boolean exceptionFlag;

			// One DRBG is reused for every vector, and each vector must be rejected; any accepted
			// vector fails the test.
			for (int i = 0; i < Hmac_Drbg_TestVectors.OPERATIONALPARAMETERTESTS.length; i++)
			{
				exceptionFlag = false;
				try
				{
					drbg.setOperationalParameters(Hmac_Drbg_TestVectors.OPERATIONALPARAMETERTESTS[i]);
				}
				catch (InvalidAlgorithmParameterException e)
				{
					exceptionFlag = true;
				}
				if (!exceptionFlag)
				{
					throw new IllegalStateException(
							"Implementation failed self-test: Set operational parameters "
									+ i + ".");
				}
			}
		}
		finally
		{
			Zeroizer.wipe(drbg);
		}
	}

	/**
	 * createDrbg(0) fills key, V and the output buffer first, so the nulls checked afterwards can
	 * only come from clearSensitiveData.
	 */
	private static void testClearSensitiveData() throws CryptoException
	{
		HmacDrbg drbg = createDrbg(0);
		drbg.clearSensitiveData();
		if (!(drbg.key == null && drbg.workingValue == null
				&& drbg.seedBuffer == null && drbg.outputBuffer == null
				&& drbg.reseedCounter == 0 && !drbg.predictionResistance && drbg.securityStrength == 0))
		{
			throw new IllegalStateException(
					"Implementation failed self-test: clear sensitive data");
		}

	}

	/**
	 * Strength 128 or below, e.g. 112, gets DigestContext; 129 to 192 gets Sha224Digest; anything
	 * higher, e.g. 256, gets DigestBase.
	 */
	private static DigestBase2 selectDigest(int mode)
	{
		if (mode <= 128)
		{
			return new DigestContext(null);
		}
		else if (mode <= 192)
		{
			return new Sha224Digest(null);
		}
		else
		{
			return new DigestBase(null);
		}
	}

}
