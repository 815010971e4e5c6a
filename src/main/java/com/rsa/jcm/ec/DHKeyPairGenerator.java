package com.rsa.jcm.ec;

import com.rsa.crypto.AlgorithmParams;
import com.rsa.crypto.DHParams;
import com.rsa.crypto.InvalidAlgorithmParameterException;
import com.rsa.crypto.KeyPair;
import com.rsa.crypto.KeyPairGenerator;
import com.rsa.crypto.PQGParams;
import com.rsa.crypto.SecureRandom;

/**
 * DHKeyPairGenerator
 * 
 * <P>
 * Class <code>DHKeyPairGenerator</code> generates Diffie-Hellman KeyPairs for
 * use in Diffie-Hellman based Key Agreement Protocols.
 * </P>
 * 
 */
public final class DHKeyPairGenerator extends CipherBase implements
		KeyPairGenerator {

	public static final int BITS_256 = 256;

	public static final int BITS_2048 = 2048;

	public static final int BITS_1024 = 1024;

	public static final int BITS_160 = 160;
	private BigNumber prime; // prime P
	private BigNumber generator; 
	private BigNumber subprimeOrder;
	private int exponentLen;
	private SecureRandom random;
	private PQGParams params;

	/**
	 * Creates new DHKeyPairGenerator instance
	 * 
	 * @param module
	 *            defines the implementation for this class instance.
	 */
	public DHKeyPairGenerator(ProviderContext module) {
		super(module);
	}

	/**
	 * Initializes the DHKeyPairGenerator.
	 * 
	 * @param pqgParams
	 *            specifies P and G (Required) and optionally specifies Q to use
	 *            in creation of this object instance.
	 * @param random
	 *            specifies the psuedorandom number generator used by the
	 *            generator to generate the keys.
	 * @throws InvalidAlgorithmParameterException
	 *             if the parameters are missing or are not PQG parameters.
	 */
	public void initialize(AlgorithmParams pqgParams, SecureRandom random)
			throws InvalidAlgorithmParameterException {
		// Clears earlier values first so a rejected call keeps no P, G or Q from a previous one,
		// and so exponentLen restarts at zero for the default below.
		clearSensitiveData();

		if (pqgParams == null) {
			throw new InvalidAlgorithmParameterException(
					"Algorithm parameters required.");
		}
		if (!(pqgParams instanceof PQGParams)) {
			throw new InvalidAlgorithmParameterException(pqgParams.getClass().getName());
		}
		this.params = (PQGParams) pqgParams;

		prime = (BigNumber) params.getP();
		generator = (BigNumber) params.getG();
		subprimeOrder = (BigNumber) params.getQ();
		// Only DHParams carry a maximum exponent length; a zero there also falls through to the
		// default.
		if (pqgParams instanceof DHParams) {
			exponentLen = ((DHParams) params).getMaxExponentLen();
		}
		if (exponentLen == 0) {
			// The default is Q's bit length, or 160 bits when no Q is given.
			exponentLen = subprimeOrder != null ? subprimeOrder.getBitLength()
					: BITS_160;
		}

		this.random = random;
	}

	/**
	 * Generate a Diffie-Helman KeyPair.
	 * 
	 * @return the newly generated Diffie-Helman KeyPair.
	 */
	@Override
	public KeyPair generate() {
		return generate(FipsState.isFipsMode());
	}

	/**
	 * Requires a prior initialize; before it, or after clearSensitiveData, a needed field is null
	 * and this throws NullPointerException.
	 */
	public KeyPair generate(boolean fipsMode) {
		// Rounds up to whole bytes: 161 bits gives 21 bytes.
		int byteLen = (exponentLen + 7) / 8;
		byte[] temp = new byte[byteLen];

		try {
			random.nextBytes(temp);

			// clear the high bits beyond the exponent length
			int rem = (byteLen * 8) - exponentLen;
			// Each pass clears one more top bit of the first byte; for 161 bits rem is 7, the mask
			// ends at 0x01 and one bit of temp[0] survives.
			byte mask = (byte) 0xff;
			for (int i = 0; i < rem; i++) {
				mask = (byte) ((mask & 0xff) >>> 1);
				temp[0] &= mask;
			}

			BigNumber exponent = new BigNumber(temp);

			BigNumber y = new BigNumber();
			generator.modExp(exponent, prime, y);

			DhPublicKeyImpl publicKey = new DhPublicKeyImpl(super.module, y, params);

			DhPrivateKeyImpl privateKey = new DhPrivateKeyImpl(super.module, exponent, params);

			KeyPair keyPair = new KeyPairImpl("DH", privateKey, publicKey);
			SelfTestGuard.checkKeyPair(keyPair, random);
			return keyPair;
		}
		finally {
			// Runs on success and on failure, so the random bytes never outlive the call.
			Zeroizer.clearBytes(temp);
		}
	}

	@Override
	public void clearSensitiveData() {
		prime = null;
		generator = null;
		subprimeOrder = null;
		params = null;
		exponentLen = 0;
	}

}
