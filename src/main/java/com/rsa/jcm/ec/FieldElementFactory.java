package com.rsa.jcm.ec;

class FieldElementFactory extends ECGeneratorBase {

	FieldElementFactory(RandomSource rng,
			KeyValidator kv, PrimeGeneratorSpi pGen) {
		super(rng, kv, pGen);
		
	}
	
	/** Creates a number sized for the field of the given coordinates. */
	BigNumber createFieldElement(CoordinateType field){
		// The number is only sized to the field; its value is not set here.
		BigNumber fieldElement = new BigNumber();
		fieldElement.setSize(field.getField().getFieldSize());
		return fieldElement;
	}


}
