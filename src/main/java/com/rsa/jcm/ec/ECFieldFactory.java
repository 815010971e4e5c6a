package com.rsa.jcm.ec;

import java.io.Serializable;

/**
 * Creates elements of one field from nothing, a BigNumber, bytes, the shared constant or a
 * FieldElement2 value.
 */
public interface ECFieldFactory extends Serializable
{
    public FieldElement newElement();
    public FieldElement newElement(BigNumber bigInt);
    public FieldElement newElementFromBytes(byte[] data, int start, int length);
    public FieldElement newElementFromConstant();
    public FieldElement newElementFromBigInt(FieldElement2 bigInt);
}
