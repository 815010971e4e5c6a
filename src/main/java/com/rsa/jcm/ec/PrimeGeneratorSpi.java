package com.rsa.jcm.ec;

import com.rsa.crypto.MessageDigest;

/**
 * Implementations derive a base point from a seed and digest or create one at random, and check
 * domain parameters.
 */
public interface PrimeGeneratorSpi
{
  public ECPoint2 generateBasePointFromDigest(
    CurveDomain d, BigNumber cofactor,
    BigNumber order, MessageDigest hash, byte[] seed
  );


  public ECPoint2 generateBasePoint(
    CurveDomain d, BigNumber cofactor, BigNumber order
  );


  public boolean isValidParams(CoordinateType type);
}
