/*
 * Declares two ways to build a CurveDomain over a given field: from an int, four BigNumber values
 * and a random source, or from a message digest and a byte array.
 */
package com.rsa.jcm.ec;

import com.rsa.crypto.MessageDigest;
import com.rsa.crypto.SecureRandom;

public interface AgreementFactory {

	CurveDomain createWithParams(final ECField ct,
	                                    final int d,
	                                    final BigNumber x,
	                                    final BigNumber y,
	                                    final SecureRandom r,
	                                    final BigNumber g1,
	                                    final BigNumber g2);

	CurveDomain createWithDigest(final ECField ct, MessageDigest dg, byte[] zkp);
}
