package com.rsa.jcm.ec;

class FieldElementFactory extends ECGeneratorBase {

	FieldElementFactory(SearchBase search,
			KeyValidator kv, PrimeGeneratorSpi pGen) {
		super(search, kv, pGen);
		
	}
	
	/** The field order 2^m of the given coordinates. */
	BigNumber fieldOrder(CoordinateType params){
		BigNumber order = new BigNumber();
		order.setPowerOfTwo(params.getField().getFieldSize());
		return order;
	}


}
