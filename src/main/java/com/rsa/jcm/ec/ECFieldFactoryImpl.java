package com.rsa.jcm.ec;

/**
 * Picks a FieldElement class by field size in bits. The NIST primes of 192, 224, 256 and 521 bits get
 * their fast reducers; every other prime, and P-384, gets ModularElement.
 */
public class ECFieldFactoryImpl implements ECFieldFactory
{
	private CurveContext field;

	private int fieldSize;

	ECFieldFactoryImpl(CurveContext field)
	{
		this.field = field;
		// The size is read once here. Both newElement methods switch on it, so they always agree
		// on the class.
		fieldSize=this.field.getFieldBits();
		// The fast reducers are right only for their NIST prime.
		if (!this.field.isNistPrime())
			fieldSize = 0;
	}

	public FieldElement newElement()
	{
		switch (fieldSize)
		{
		case 192:
			return new WordReducer(field);
		case 224:
			return new FastReduction(field);
		case 256:
			return new LongReducer(field);
		case 384:
			return new ModularElement(field);
		case 521:
			return new P521Reducer(field);
		default:
			return new ModularElement(field);
		}
	}

	public FieldElement newElement(BigNumber bigInt)
	{
		switch (fieldSize)
		{
		case 192:
			return new WordReducer(field, bigInt);
		case 224:
			return new FastReduction(field, bigInt);
		case 256:
			return new LongReducer(field, bigInt);
		case 384:
			return new ModularElement(field, bigInt);
		case 521:
			return new P521Reducer(field, bigInt);
		default:
			return new ModularElement(field, bigInt);
		}
	}

	public FieldElement newElementFromBytes(byte[] data, int start, int length)
	{
		return newElement(new BigNumber(data, start, length));
	}

	public FieldElement newElementFromConstant()
	{
		// Cloned so the new element never holds the shared ONE instance.
		return newElement((BigNumber) BigNumber.ONE.clone());
	}

	public FieldElement newUnreducedElement(BigNumber value)
	{
		// Always a ModularElement with the extra true flag, whatever the field size.
		return new ModularElement(field, value, true);
	}

	public FieldElement newElementFromBigInt(BinaryPolynomial value)
	{
		return newElement(new BigNumber(value));
	}

}
