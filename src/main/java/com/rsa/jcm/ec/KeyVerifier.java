package com.rsa.jcm.ec;

import com.rsa.crypto.CryptoException;

import java.io.Serializable;

/**
 * Verifies that points derived from input data match the expected points.
 */
final class KeyVerifier implements Serializable{

	private ECPoint2  expectedFirst, expectedSecond;
	private byte[] firstInput, secondInput;
	private NamedCurve domain;
	private String curveName;
	
	/**
	 * Construct an instant of KeyVerifier class.
	 *
	 * @param domain The curve domain parameters
	 * @param expectedFirst The first expected point.
	 * @param firstInput The first input data
	 * @param expectedSecond The second expected point.
	 * @param secondInput The second input data
	 * @param group The name used to look up the digest
	 */
	KeyVerifier(NamedCurve domain, ECPoint2  expectedFirst, byte[] firstInput, 
	             ECPoint2  expectedSecond, byte[] secondInput, String group)
	{
		// Input arrays are kept by reference, so later changes by the caller affect verify.
		this.domain = domain;
		this.expectedFirst = expectedFirst;
		this.firstInput = firstInput;
		this.expectedSecond = expectedSecond;
		this.secondInput = secondInput;
		// The group name is used as the digest name in verify.
		curveName = group;
	}

	/**
	 * Return the second expected generator if it exists, if not
	 * it returns the generator.
	 *
	 * @return the ECPoint
	 */
	public ECPoint2 getSecondPoint()
	{
		  if (expectedSecond != null)
			  return expectedSecond;
		  // Falls back to the domain generator when no second point was given.
		  return domain.getGenerator();
	}
	
	/**
	 * Get the second input data.
	 *
	 * @return the byte array of the data
	 */
	public byte[] getSecondData()
	{
		return secondInput;
	}
	
	/**
	 * Return the first expected point if it exists, if not
	 * it returns the base point.
	 *
	 * @return the ECPoint
	 */
	public ECPoint2 getFirstPoint()
	{
		  if( expectedFirst != null)
			  return expectedFirst;
		  // Falls back to the domain base point when no first point was given.
		  return domain.getBasePoint();
	}
	
	/**
	 * Get the first input data.
	 * 
	 * @return the byte array of the data
	 */
	public byte[] getFirstData()
	{
		return firstInput;
	}
	/**
	 * Run the verifier on the given values and return true if verified. A
	 * CryptoException during the check makes it return false.
	 *
	 * @return true if the key matches
	 */
	public boolean verify ()
	{
		  // With no expected first point, verification passes without generating anything.
		  if (expectedFirst == null)
			  return true;
		  final PrimeGeneratorSpi pGen = CurveFactory.createBasePointGenerator(0,null);
		  final DigestBase2 digest = DigestFactory.createDigest(curveName,null);
		  try {
			  // Each point is regenerated from its input using the curve, cofactor, order and
			  // digest, and it must equal the expected point.
			  ECPoint2 firstPoint = pGen.generateBasePointFromDigest(domain.getCurve(), 
							   new BigNumber(domain.getCofactor()), 
					domain.getOrder(), digest, firstInput);
		    
	      // Make sure these values match.
	      if (!firstPoint.equals(expectedFirst))
	        return false;
	    
	      // Otherwise, verify the second value.
	      ECPoint2 secondPoint = pGen.generateBasePointFromDigest(domain.getCurve(), 
			    new BigNumber(domain.getCofactor()), 
			     domain.getOrder(), digest, secondInput);
	      // Compares with the stored expectedSecond, not the fallback from getSecondPoint. Only
	      // CryptoException maps to false; other exceptions propagate.
	      return secondPoint.equals(expectedSecond);
	    	} 
	    catch (CryptoException e) 
	    	{
	      // Return false on input errors.
	      return false;
		}
	}

}
