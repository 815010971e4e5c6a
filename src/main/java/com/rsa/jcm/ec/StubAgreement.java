/*
 * Placeholder RandomSetup: the constructor keeps nothing from its argument and init always throws
 * CryptoException, so setup never succeeds.
 */
package com.rsa.jcm.ec;

import com.rsa.crypto.CryptoException;
import com.rsa.crypto.SecureRandom;

class StubAgreement extends PrimalityTester implements RandomSetup {

	public StubAgreement(SecureRandom random) {
	}

	public void init(CurveDomain domain, BigNumber seed, BigNumber constant, BigNumber e, BigNumber g) {
		throw new CryptoException("Not implemented");
	}
}
