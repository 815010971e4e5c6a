package com.rsa.jcm.ec;

/**
 * One HMAC-DRBG generate test: the strength and digest the DRBG is built with, its prediction
 * resistance flag and pending additional input (seedBuffer), and the key, V and output expected
 * after one generate.
 */
final class DrbgGenerateVector
{
	int strength;
	DigestBase2 digest;
	int predictionResistanceFlag;
	byte[] seedBuffer;
	byte[] expectedKey;
	byte[] expectedV;
	byte[] outputBytes;

	DrbgGenerateVector(int strength, DigestBase2 digest, int predictionResistanceFlag, byte[] seedBuffer,
			byte[] expectedKey, byte[] expectedV, byte[] outputBytes)
	{
		this.strength = strength;
		this.digest = digest;
		this.predictionResistanceFlag = predictionResistanceFlag;
		this.seedBuffer = seedBuffer;
		this.expectedKey = expectedKey;
		this.expectedV = expectedV;
		this.outputBytes = outputBytes;
	}
}
