package com.rsa.jcm.ec;

class FieldElementFactory extends ECGeneratorBase {

	FieldElementFactory(SearchBase rng,
			KeyValidator kv, PrimeGeneratorSpi pGen) {
		super(rng, kv, pGen);
		
	}
	
	/** The field order 2^m of the given coordinates. */
	BigNumber extractValue(CoordinateType field){
		BigNumber fieldElement = new BigNumber();
		fieldElement.setPowerOfTwo(field.getField().getFieldSize());
		return fieldElement;
	}


}
