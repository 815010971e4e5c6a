package com.rsa.jcm.ec;

import com.rsa.crypto.ECParams;
import com.rsa.crypto.KeyPair;
import com.rsa.crypto.KeyPairGenerator;
import com.rsa.crypto.SecureRandom;

/**
 * Generates EC key pairs: d uniform in [1, n-1] by the testing-candidates method of FIPS 186-4
 * B.4.2, and Q = dG.
 */
public final class ECKeyPairGen extends CipherBase implements KeyPairGenerator {

	private EcCurveParams params;
	private SecureRandom random;

	public ECKeyPairGen(ProviderContext module) {
		super(module);
	}

	public void initialize(ECParams ecParams, SecureRandom random) {
		this.params = (EcCurveParams) ecParams;
		this.random = random;
	}

	public KeyPair generate() {
		return generate(false);
	}

	/**
	 * The flag is taken as DHKeyPairGenerator takes it; no check runs on it here. Requires a prior
	 * initialize.
	 */
	public KeyPair generate(boolean g) {
		CoordinateType domain = params.resolveParams();
		BigNumber order = domain.getOrder();
		int bits = order.getBitLength();
		byte[] randomBytes = new byte[(bits + 7) / 8];
		BigNumber nMinusOne = (BigNumber) order.clone();
		nMinusOne.subtractInt(1);
		BigNumber d = new BigNumber();
		try {
			// c is a bits-long random value; it is kept when c <= n-2, and d = c + 1.
			do {
				random.nextBytes(randomBytes);
				randomBytes[0] &= (byte) (0xff >>> (randomBytes.length * 8 - bits));
				d.setOctets(randomBytes, 0, randomBytes.length);
			} while (d.compare(nMinusOne) >= 0);
			d.addInt(1);

			ECPoint2 q = domain.getBasePoint().multiply(d);
			KeyPair keyPair = new KeyPairImpl("EC", new EcPrivateKeyImpl(super.module, d, params),
				new ECPublicKeyImpl(super.module, q, params));
			SelfTestGuard.checkKeyPair(keyPair, random);
			return keyPair;
		}
		finally {
			Zeroizer.wipe(randomBytes);
		}
	}

	public void clearSensitiveData() {
		params = null;
		random = null;
	}
}
