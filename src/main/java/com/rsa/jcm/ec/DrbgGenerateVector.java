package com.rsa.jcm.ec;

/**
 * One HMAC-DRBG generate test: the strength (mode) and digest (extra) the DRBG is built with, its
 * prediction resistance flag and pending additional input (seedBuffer), and the key (firstBytes),
 * V (secondBytes) and output expected after one generate.
 */
final class DrbgGenerateVector
{
	int mode;
	DigestBase2 extra;
	int predictionResistanceFlag;
	byte[] seedBuffer;
	byte[] firstBytes;
	byte[] secondBytes;
	byte[] outputBytes;

	DrbgGenerateVector(int mode, DigestBase2 extra, int predictionResistanceFlag, byte[] seedBuffer,
			byte[] firstBytes, byte[] secondBytes, byte[] outputBytes)
	{
		this.mode = mode;
		this.extra = extra;
		this.predictionResistanceFlag = predictionResistanceFlag;
		this.seedBuffer = seedBuffer;
		this.firstBytes = firstBytes;
		this.secondBytes = secondBytes;
		this.outputBytes = outputBytes;
	}
}
