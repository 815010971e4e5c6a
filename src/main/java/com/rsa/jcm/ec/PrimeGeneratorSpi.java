package com.rsa.jcm.ec;

import com.rsa.crypto.MessageDigest;

/**
 * Implementations derive or create curve points and report which coordinate types they handle.
 */
public interface PrimeGeneratorSpi
{
  public ECPoint2 derivePoint(
    CurveDomain d, BigNumber domainSeed,
    BigNumber domainSeedLength, MessageDigest hash, byte[] keySeed
  );


  public ECPoint2 createPoint(
    CurveDomain d, BigNumber hashStatIncr, BigNumber counter
  );


  public boolean isSupported(CoordinateType type);
}
