package com.rsa.jcm.ec;

import com.rsa.crypto.CryptoException;
import com.rsa.crypto.MessageDigest;
import com.rsa.crypto.SecureRandom;

class EcParamsGenerator extends CurveFactoryBase implements CurveParamsGenerator {
  EcParamsGenerator(SearchBase search, PrimeGeneratorSpi pointGenerator,
      RandomSetup setup, ParamGenerator paramGenerator,
      ECGeneratorBase ops) {
    super(search, pointGenerator, setup, paramGenerator,
        ops);
  }

  /**
   * strength picks the curve parameters. When verifiablyRandomPoint is set, the base point is
   * derived with digest from seed.
   */
  public CoordinateType generate(int strength,
      boolean verifiablyRandomPoint, SecureRandom random,
      MessageDigest digest, byte[] seed) {
    CurveParameters params = CurveParameters.forSecurityStrength(
        strength, isBasePointVerifiable());
    ECField field = createCurveField(
        params.getDegree(), params.getBasisTerms());

    // A verifiable base point needs a digest longer than the field size. For example, a 256-bit
    // field with a 32-byte digest gives 256 >= 256 and is rejected.
    if ((verifiablyRandomPoint)
        && (field.getFieldSize() >= 8 * digest.getDigestSize())) {
      throw new CryptoException(new StringBuffer()
          .append("Digest ").append(digest.getAlg())
          .append(" is too small for generating verifiably random")
          .append(" base point.").toString());
    }
    CurveDomain curve = createCurve(random,
        params, field);
    BigNumber order = new BigNumber();
    // Fills order from the parameter octets and returns the cofactor times four.
    int i = readOrder(field, params, order);

    BigNumber cofactor = new BigNumber(i);

    ECPoint2 base = null;

    if (verifiablyRandomPoint) {
      base = pointGenerator.generateBasePointFromDigest(curve, cofactor,
          order, digest, seed);
    } else {
      base = pointGenerator.generateBasePoint(curve, cofactor,
          order);
    }

    // The seed and digest name are kept only for verifiable base points and are null otherwise.
    return new CoordinateType(curve, base.getAffineX(),
        base.getAffineY(), order, i,
        verifiablyRandomPoint ? seed : null, verifiablyRandomPoint ? digest.getAlg() : null);
  }

  /**
   * Passed to forSecurityStrength. It is always false in this class.
   */
  boolean isBasePointVerifiable() {
    return false;
  }

  /** The field of the table entry for the strength. */
  ECField generateField(int strength, SecureRandom random, int coeff) {
    CurveParameters params = CurveParameters.forSecurityStrength(strength, isBasePointVerifiable());
    return createCurveField(params.getDegree(), params.getBasisTerms());
  }

  private CurveDomain createCurve(SecureRandom random,
      CurveParameters params, ECField field) {
    return ((CmCurveOps) generator).generateCurve(random, params,
        field);
  }

  private int readOrder(ECField field,
      CurveParameters params, BigNumber order) {
    // Reads i octets starting at i * curveCount, after the b values. For example, i=30 and a count
    // of 2 read bytes 60 to 89.
    // A cofactor of 2 returns 8.
    int i = field.getOctetLength();
    order.setOctets(params.getOctetString(),
        i * params.getCurveCount(), i);

    return params.getCofactor() << 2;
  }

  // Low nibble and remaining bits select a trinomial or pentanomial basis.
  private ECField createCurveField(int fieldSize, int termCode) {
    // Example: 0x4A3 gives i=3 and j=74, so the terms are {1, 3, 74}. 0x4A0 gives the single term
    // {74}.
    int i = termCode & 0xF;
    int j = termCode >>> 4;
    int[] polyTerms;
    if (i == 0) {
      polyTerms = new int[] { j };
    } else {
      polyTerms = new int[] { 1, i, j };
    }
    return BinaryCurve.create(fieldSize, polyTerms);
  }
}
