package com.rsa.jcm.ec;

/**
 * Picks a FieldElement class by field size in bits. Sizes 192, 224, 256, 384 and 521 get dedicated
 * classes; every other size gets GenericReducer.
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
	}

	public FieldElement newElement()
	{
		switch (fieldSize)
		{
		case 192:
			return new WordReducer(field);
		case 224:
			return new Reducer224(field);
		case 256:
			return new LongReducer(field);
		case 384:
			return new Reducer384(field);
		case 521:
			return new P521Reducer(field);
		default:
			return new GenericReducer(field);
		}
	}

	public FieldElement newElement(BigNumber bigInt)
	{
		switch (fieldSize)
		{
		case 192:
			return new WordReducer(field, bigInt);
		case 224:
			return new Reducer224(field, bigInt);
		case 256:
			return new LongReducer(field, bigInt);
		case 384:
			return new Reducer384(field, bigInt);
		case 521:
			return new P521Reducer(field, bigInt);
		default:
			return new GenericReducer(field, bigInt);
		}
	}

	public FieldElement newElementFromBytes(byte[] data, int start, int length)
	{
		return newElement(new BigNumber(data, start, length));
	}

	public FieldElement newElementFromConstant()
	{
		// Cloned so the new element never holds the shared CONSTANT_VALUE instance.
		return newElement((BigNumber) BigNumber.CONSTANT_VALUE.clone());
	}

	public FieldElement newUnreducedElement(BigNumber value)
	{
		// Always a GenericReducer with the extra true flag, whatever the field size.
		return new GenericReducer(field, value, true);
	}

	public FieldElement newElementFromBigInt(FieldElement2 value)
	{
		return newElement(new BigNumber(value));
	}

}
