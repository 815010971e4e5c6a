package com.rsa.jcm.ec;

class KeyPointAccessor extends ECGeneratorBase {

	KeyPointAccessor(SearchBase search, KeyValidator keyValidator, PrimeGeneratorSpi primeGenerator) {
		super(search, keyValidator, primeGenerator);
	}

	/**
	 * Returns the field's modulus; the field must be a CurveContext or the cast throws
	 * ClassCastException.
	 */
	BigNumber fieldOrder(CoordinateType coordinateType) {
		return ((CurveContext) coordinateType.getField()).getModulus();
	}
}
