package com.rsa.jcm.ec;

class KeyPointAccessor extends KeyAccessorBase {

	KeyPointAccessor(CryptoModule module, KeyValidator2 keyValidator, PrimeGeneratorSpi primeGenerator) {
		super(module, keyValidator, primeGenerator);
	}

	/**
	 * Returns the field's modulus; the field must be a CurveContext or the cast throws
	 * ClassCastException.
	 */
	BigNumber extractValue(CoordinateType coordinateType) {
		return ((CurveContext) coordinateType.getField()).getModulus();
	}
}
