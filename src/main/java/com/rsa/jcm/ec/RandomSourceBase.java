/*
 * Supplies base-point logic shared by curve-specific subclasses, which provide the field order,
 * the y lookup for a given x, curve checks and a fallback base point. A point is derived
 * verifiably by hashing a fixed label, an attempt number, a counter and the seed, turning the hash
 * into an x coordinate and a y choice, and keeping the first candidate that lies in the subgroup
 * of the given order. isValidParams runs the same derivation again to confirm that a verifiably
 * random point matches its recorded seed.
 */
package com.rsa.jcm.ec;

import com.rsa.crypto.CryptoException;
import com.rsa.crypto.MessageDigest;
import com.rsa.crypto.SecureRandom;

abstract class RandomSourceBase
  implements PrimeGeneratorSpi
{
  static final int MAX_TRIES_SMALL = 10000;
  private static final byte[] BASE_POINT_LABEL = { 66, 97, 115, 101,
    32, 112, 111,
    105, 110, 116 };

  private static final int MAX_TRIES = 100000;

  private static final int BITS_PER_BYTE = 8;

  final SecureRandom random;

  RandomSourceBase(SecureRandom random)
  {
    this.random = random;
  }

  public ECPoint2 generateBasePointFromDigest(CurveDomain curve, BigNumber cofactor, BigNumber order, MessageDigest digest, byte[] seed)
  {
    BigNumber maxAttempts = new BigNumber();
    BigNumber cofactorSquared = new BigNumber();
    BigNumber ten = new BigNumber(10);

    cofactor.multiply(cofactor, cofactorSquared);
    // The outer loop is bounded by 10 times the cofactor squared: cofactor 4 gives 160, and
    // because the bound is checked after each try, attempts 1 through 161 are made.
    cofactorSquared.multiply(ten, maxAttempts);

    BigNumber attempt = new BigNumber(0);
    do
    {
      attempt.addInt(1);
      ECPoint2 point = searchBasePoint(curve, seed, attempt, digest, curve.getField(), cofactor, order);

      CurveOps curveOps = PointUtil.getCurveOps(point.getParams());

      // Multiplying by the cofactor moves the candidate into the subgroup; it is kept only if the
      // result is not infinity and order times it is infinity.
      point = curveOps.multiply(point, cofactor);
      if ((!point.isInfinite()) && (curveOps.multiply(point, order).isInfinite()))
      {
        return point;
      }
    }
    while (attempt.compareTo(maxAttempts) <= 0);

    throw new CryptoException("Could not generate base point.");
  }

  public ECPoint2 generateBasePoint(CurveDomain curve, BigNumber cofactor, BigNumber order)
  {
    byte[][] basePointData = curve.getBasePointData();
    if (basePointData == null)
    {
      return createBasePoint(curve, cofactor, order);
    }

    ECFieldFactory factory = curve.getField().getElementFactory();
    FieldElement x = factory.fromBytes(basePointData[0], 0, basePointData[0].length);

    FieldElement y = factory.fromBytes(basePointData[1], 0, basePointData[1].length);

    CoordinateType params = new CoordinateType(curve, x, y, order, cofactor.intValue(), null, null);

    // Stored coordinates are used only if they lie on the curve; otherwise, as when none are
    // stored, the subclass builds a point.
    if (params.getBasePoint().isOnCurve())
    {
      return params.getBasePoint();
    }

    return createBasePoint(curve, cofactor, order);
  }

  public boolean isValidParams(CoordinateType params)
  {
    ECPoint2 basePoint = params.getBasePoint();

    if (basePoint.isInfinite()) {
      return false;
    }

    if ((!basePoint.getX().isValid()) ||
      (!basePoint.getY().isValid())) {
      return false;
    }

    if (!checkCurve(params))
    {
      return false;
    }

    if (!basePoint.isOnCurve())
    {
      return false;
    }

    // The seed re-derivation runs last, only for parameters flagged verifiably random, after the
    // cheaper coordinate and curve checks have passed.
    if (params.isVerifiablyRandom()) {
      return checkSeedDerivation(params);
    }

    return true;
  }

  private boolean checkSeedDerivation(CoordinateType params)
  {
    ECPoint2 basePoint = params.getBasePoint();

    BigNumber cofactor = new BigNumber(params.getCofactor());
    DigestBase2 baseDigest = DigestFactory.createDigest(params.getBaseDigest(), null);

    try
    {
      ECPoint2 derivedPoint = generateBasePointFromDigest(params.getCurve(), cofactor, params.getOrder(), baseDigest, params.getBaseSeed());

      return derivedPoint.equals(basePoint);
    }
    catch (CryptoException e) {}
    return false;
  }

  abstract boolean checkCurve(CoordinateType params);

  ECPoint2 searchBasePoint(CurveDomain curve, byte[] seed, BigNumber attempt, MessageDigest digest, ECField field, BigNumber cofactor, BigNumber order)
  {
    ECPoint2 point = null;

    BigNumber fieldOrder = computeOrder(field);
    BigNumber doubledSize = new BigNumber();
    fieldOrder.add(fieldOrder, doubledSize);

    int digestBits = digest.getDigestSize() * BITS_PER_BYTE;
    BigNumber hashRange = new BigNumber();
    hashRange.setPowerOfTwo(digestBits);

    BigNumber quotient = new BigNumber();
    BigNumber lastQuotient = new BigNumber();
    BigNumber remainder = new BigNumber();
    // lastQuotient is floor(2^digestBits / 2q). Hashes whose quotient equals it fall in the top
    // incomplete range and are skipped, so reduction mod 2q stays uniform. Example with q 11 and
    // an 8-bit digest: 256/22 gives 11 remainder 14, so hashes 242..255 are skipped, while hash
    // 100 gives 100 mod 22 = 12, x = 12 mod 11 = 1 and y selector 12/11 = 1.
    hashRange.divide(doubledSize, lastQuotient, new BigNumber());

    BigNumber hashValue = new BigNumber();
    int tries = 0;
    BigNumber counter = new BigNumber(0);
    do
    {
      // Each try bumps the counter, so every try hashes different input; after 100000 tries the
      // exception escapes, and generateBasePointFromDigest does not catch it.
      if (++tries > MAX_TRIES)
      {
        throw new CryptoException("Could not generate base point - try using a larger digest.");
      }
      counter.addInt(1);

      byte[] hash = new byte[digest.getDigestSize()];

      hashSeed(seed, attempt.toOctetString(), counter.toOctetString(), digest, hash);

      hashValue.setFromBytes(hash, 0, hash.length);

      hashValue.divide(doubledSize, quotient, remainder);

      // Hash values in the top partial range are skipped.
      if (!quotient.equals(lastQuotient))
      {
        BigNumber reduced = new BigNumber();
        hashValue.mod(doubledSize, reduced);

        BigNumber xValue = new BigNumber();
        reduced.mod(fieldOrder, xValue);

        BigNumber ySelector = new BigNumber();
        reduced.divide(fieldOrder, ySelector, remainder);

        FieldElement x = field.getElementFactory().fromNumber(xValue);

        try
        {
          // Both a null y for this x and a CryptoException from the lookup lead to another try.
          FieldElement y = findPoint(curve, x, ySelector.isZero() ? 0 : 1);

          if (y != null)
          {
            point = new CoordinateType(curve, x, y, order, cofactor.intValue(), seed, digest.getAlg()).getBasePoint();
          }
        }
        catch (CryptoException e)
        {
          point = null;
        }
      }
    }
    while (point == null);

    return point;
  }

  protected abstract ECPoint2 createBasePoint(CurveDomain curve, BigNumber cofactor, BigNumber order);

  abstract FieldElement findPoint(CurveDomain curve, FieldElement x, int ySelector);

  abstract BigNumber computeOrder(ECField field);

  void hashSeed(byte[] seed, byte[] attemptBytes, byte[] counterBytes, MessageDigest digest, byte[] output)
  {
    // Label, attempt, counter and seed are hashed in this fixed order; changing it changes every
    // derived point, so checkSeedDerivation would reject parameters derived earlier.
    digest.update(BASE_POINT_LABEL, 0, BASE_POINT_LABEL.length);
    digest.update(attemptBytes, 0, attemptBytes.length);
    digest.update(counterBytes, 0, counterBytes.length);
    digest.update(seed, 0, seed.length);
    digest.digest(output, 0);
  }
}
