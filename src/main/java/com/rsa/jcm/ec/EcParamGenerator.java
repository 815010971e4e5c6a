/*
 * Generates or checks elliptic-curve domain parameters through the state machine held in state.
 * initGen either takes existing domain parameters with a seed and digest (state 2, where generate
 * derives a new base point for that curve), or reads curve type, strength and options (state 1,
 * where generate builds a whole curve with or without tables). initVerify stores parameters and a
 * strength for verify (state 3). Both init methods start with reset, so a failed init leaves state
 * 0 and a later generate or verify throws IllegalStateException. Factory-made objects do the curve
 * and point work; this class checks options and routes them.
 */
package com.rsa.jcm.ec;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.AlgParamGenerator;
import com.rsa.crypto.AlgorithmParams;
import com.rsa.crypto.ECParams;
import com.rsa.crypto.InvalidAlgorithmParameterException;
import com.rsa.crypto.MessageDigest;
import com.rsa.crypto.NoSuchAlgorithmException;
import com.rsa.crypto.SecureRandom;

public class EcParamGenerator
  extends CipherBase
  implements AlgParamGenerator
{
  private static final int CURVE_PRIME = 0;
  private static final int CURVE_BINARY = 1;
  private static final int CURVE_ONB = 2;
  private static final int CURVE_TYPE_UNKNOWN = 3;
  private static final int MAX_COFACTOR_DEFAULT = 255;
  private static final int TRIAL_DIVISION_DEFAULT = 255;
  private static final int[] STRENGTHS = { 80, 112, 128, 192,
    256 };
  private static final int[] TABLE_STRENGTHS = { 80, 112, 128 };

  private static final int FIELD_TYPE_BINARY = 1;

  private static final int FIELD_TYPE_ONB = 2;

  private static final int FIELD_TYPE_PRIME = 0;

  /**
   * 0 means not initialized, 1 build a new curve, 2 derive a base point for given parameters, 3
   * verify; generate accepts only 1 and 2, verify only 3.
   */
  private int state;

  private boolean useTables;

  private SecureRandom random;

  private int securityStrength;

  private int maxCofactor;

  private int trialDivisionBound;

  private boolean verifiablyRandomCurve;

  private boolean verifiablyRandomPoint;

  private int curveType;

  private byte[] seed;

  private MessageDigest digest;

  private ECParams domainParams;

  public EcParamGenerator(ProviderContext context)
  {
    super(context);

    this.state = 0;
  }

  public void initGen(AlgorithmParams params, SecureRandom random)
  {
    reset();

    if (!(params instanceof AlgInputParams))
    {
      throw new InvalidAlgorithmParameterException("Parameters object invalid for algorithm.");
    }

    this.random = random;

    AlgInputParams inputParams = (AlgInputParams)params;

    ECParams existingParams = (ECParams)inputParams.get("domainParams");
    // Supplying domainParams switches to base-point derivation, where seed and digest name are
    // required and the curve-building options are not read.
    if (existingParams != null)
    {
      this.domainParams = existingParams;

      this.seed = ParamReader.requireBytes(inputParams, "seed");

      this.digest = DigestFactory.createDigest(ParamReader.requireString(inputParams, "digest"), this.module);

      this.state = 2;
    }
    else
    {
      // useTables must be read before setCurve, since both the prime-curve check and the choice of
      // strength list in setSecurityStrength depend on it.
      this.useTables = ParamReader.getBoolean(inputParams, "useTables", false);

      setCurve(ParamReader.requireString(inputParams, "curveType"), ParamReader.getInt(inputParams, "securityStrength", -1));

      this.maxCofactor = ParamReader.getInt(inputParams, "maxCofactor", MAX_COFACTOR_DEFAULT);

      this.trialDivisionBound = ParamReader.getInt(inputParams, "trialDivisionBound", TRIAL_DIVISION_DEFAULT);

      this.verifiablyRandomCurve = ParamReader.getBoolean(inputParams, "verifiablyRandomCurve", false);

      if (this.verifiablyRandomCurve)
      {
        throw new InvalidAlgorithmParameterException("Verifiably random curve generation not supported.");
      }

      this.verifiablyRandomPoint = ParamReader.getBoolean(inputParams, "verifiablyRandomPoint", false);

      this.seed = ParamReader.getBytes(inputParams, "seed", null);
      // Because a verifiably random curve was already rejected above, this check demands a seed
      // only when verifiablyRandomPoint is set.
      if ((this.seed == null) && ((
        (this.verifiablyRandomCurve) || (this.verifiablyRandomPoint)))) {
        throw new InvalidAlgorithmParameterException(
          "Verifiably random base point generation requires seed.");
      }
      setDigest(ParamReader.getString(inputParams, "digest", null));

      this.state = 1;
    }
  }

  private void setDigest(String digestName)
  {
    if (digestName == null)
    {
      // The default digest for the strength skips the size check below, which applies only to a
      // digest named by the caller.
      this.digest = SecurityLevels.digestForLevel(this.securityStrength);
    }
    else
    {
      try
      {
        this.digest = DigestFactory.createDigest(digestName, this.module);

        // When a verifiable base point is wanted, the named digest must be strictly longer than
        // SecurityLevels.digestBits for the strength: a 32-byte digest gives 256 bits and passes
        // only if that figure is below 256.
        if ((this.verifiablyRandomPoint) && (SecurityLevels.digestBits(this.securityStrength) >= this.digest.getDigestSize() * 8))
        {
          throw new InvalidAlgorithmParameterException("Invalid digest for verifiable base point gen for strength " + this.securityStrength);
        }
      }
      catch (NoSuchAlgorithmException e) {
        // An unknown digest name comes out as an invalid-parameter error rather than as
        // NoSuchAlgorithmException.
        throw new InvalidAlgorithmParameterException("Invalid digest " + digestName);
      }
    }
  }

  private void setCurve(String curveTypeName, int strength) { this.curveType = parseCurveType(curveTypeName);
    if (this.curveType == CURVE_PRIME & this.useTables)
    {
      throw new InvalidAlgorithmParameterException("Table generation not supported for prime curves.");
    }

    setSecurityStrength(strength);
  }

  private void setSecurityStrength(int strength)
  {
    // Without tables any of the five STRENGTHS is accepted; with tables only 80, 112 or 128, so
    // 192 with useTables fails here although it is valid otherwise.
    if (!this.useTables)
    {
      for (int i = 0; i < STRENGTHS.length; i++)
      {
        if (strength == STRENGTHS[i])
        {
          this.securityStrength = strength;
          return;
        }
      }

      throw new InvalidAlgorithmParameterException("Invalid security strength, valid strengths are 80, 112, 128, 192, 256.");
    }

    for (int j = 0; j < TABLE_STRENGTHS.length; j++)
    {
      if (strength == TABLE_STRENGTHS[j])
      {
        this.securityStrength = strength;
        return;
      }
    }

    throw new InvalidAlgorithmParameterException("Invalid security strength, valid strengths for generation with tables are 80, 112, 128.");
  }

  private int parseCurveType(String curveTypeName)
  {
    // Names match without regard to case, so PRIME, Prime and prime all map to CURVE_PRIME.
    if (curveTypeName.equalsIgnoreCase("prime"))
    {
      return CURVE_PRIME;
    }
    if (curveTypeName.equalsIgnoreCase("binary"))
    {
      return CURVE_BINARY;
    }
    if (curveTypeName.equalsIgnoreCase("onb"))
    {
      return CURVE_ONB;
    }

    throw new InvalidAlgorithmParameterException("Expected curveType to be Prime, Binary or ONB");
  }

  public AlgorithmParams generate()
  {
    if ((this.state != 1) && (this.state != 2))
    {
      throw new IllegalStateException("Object has not been initialized.");
    }

    if (this.state == 2)
    {
      // Derive a new base point for the given curve from the digest and seed.
      CoordinateType existing = ((EcCurveParams)this.domainParams).resolveParams();
      // The base point generator is chosen by the existing curve's field type, and the new point
      // is derived from the stored digest and seed with that curve's cofactor and order.
      ECPoint2 basePoint = CurveFactory.createBasePointGenerator(existing.getCurveField().getType(), null).generateBasePointFromDigest(existing.getCurve(), new BigNumber(existing.getCofactor()), existing.getOrder(), this.digest, this.seed);
      // The result keeps the original curve, order and cofactor, swaps in the derived point, and
      // records the seed through CloneHelper.cloneBytes together with the digest name.
      CoordinateType derived = new CoordinateType(existing.getCurve(), basePoint.getAffineX(), basePoint.getAffineY(), existing.getOrder(), existing.getCofactor(), CloneHelper.cloneBytes(this.seed), this.digest.getAlg());
      return new EcCurveParams(this.module, derived);
    }

    CoordinateType generated;

    // The table path takes no cofactor or trial-division bounds and no verifiably-random-curve
    // flag; only the direct generator uses those.
    if (this.useTables)
    {
      generated = CurveFactory.createCurveAlgorithm(this.curveType, this.random).generate(this.securityStrength, this.verifiablyRandomPoint, this.random, this.digest, this.seed);
    }
    else
    {
      generated = CurveFactory.createCurveGenerator(this.curveType, this.random).generateCurve(this.securityStrength, this.verifiablyRandomCurve, this.verifiablyRandomPoint, this.maxCofactor, this.trialDivisionBound, this.digest, this.random, this.seed);
    }

    return new EcCurveParams(this.module, generated);
  }

  public void initVerify(AlgorithmParams params, SecureRandom random)
  {
    reset();

    if (!(params instanceof AlgInputParams))
    {
      throw new InvalidAlgorithmParameterException("Parameters object invalid for algorithm.");
    }

    this.random = random;
    AlgInputParams inputParams = (AlgInputParams)params;

    // reset has just cleared useTables, so any of the five non-table strengths is accepted here.
    setSecurityStrength(ParamReader.requireInt(inputParams, "securityStrength"));

    Object paramsToVerify = inputParams.get("domainParams");
    if (!(paramsToVerify instanceof ECParams))
    {
      throw new InvalidAlgorithmParameterException("Expected paramsToVerify of type ECParams");
    }
    this.domainParams = ((ECParams)paramsToVerify);

    this.state = 3;
  }

  public boolean verify()
  {
    if (this.state != 3)
    {
      throw new IllegalStateException("Object has not been initialized.");
    }
    // The validator is picked from the parameters' own field type, not from any curveType option.
    return CipherFactory.create(getCurveFieldType(), this.random).validate(this.securityStrength, ((EcCurveParams)this.domainParams).resolveParams(), this.random);
  }

  private void reset()
  {
    this.state = 0;
    this.useTables = false;
    this.curveType = 0;
    this.random = null;
    this.securityStrength = 0;
    this.maxCofactor = 0;
    this.trialDivisionBound = 0;
    this.verifiablyRandomCurve = false;
    this.verifiablyRandomPoint = false;
    this.seed = null;
    this.digest = null;
    this.domainParams = null;
  }

  private int getCurveFieldType() {
    // Field type 0 is prime; any other field counts as ONB when it has no middle terms and as
    // binary otherwise.
    if (this.domainParams.getFieldType() == FIELD_TYPE_PRIME)
    {
      return CURVE_PRIME;
    }
    if (this.domainParams.getFieldMidTerms() == null)
    {
      return CURVE_ONB;
    }
    return CURVE_BINARY;
  }
}
