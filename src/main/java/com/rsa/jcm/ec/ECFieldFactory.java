/*
 * Implementations supply only the five abstract creators, and every default method below forwards
 * to one of them, so changing a creator changes its aliases too. Because the interface extends
 * Serializable, every implementation is a serializable type.
 */
package com.rsa.jcm.ec;

import java.io.Serializable;

/**
 * Creates elements of one field from nothing, a BigNumber, bytes, the shared constant or a
 * BinaryPolynomial value.
 */
public interface ECFieldFactory extends Serializable
{
    public FieldElement newElement();
    public FieldElement newElement(BigNumber bigInt);
    public FieldElement newElementFromBytes(byte[] data, int start, int length);
    public FieldElement newElementFromConstant();
    public FieldElement newElementFromBigInt(BinaryPolynomial bigInt);

    // The other names callers use.
    default FieldElement fromBigNumber(BigNumber v) { return newElement(v); }
    default FieldElement fromNumber(BigNumber v) { return newElement(v); }
    /**
     * power only wraps v as an element through newElement; it computes no exponent.
     */
    default FieldElement power(BigNumber v) { return newElement(v); }
    default FieldElement fromBytes(byte[] data, int start, int length) { return newElementFromBytes(data, start, length); }
    default FieldElement createElement(BinaryPolynomial v) { return newElementFromBigInt(v); }
    default FieldElement create(BinaryPolynomial v) { return newElementFromBigInt(v); }
    /**
     * getZero and getElementA both return newElement(), and getOne and getElementB both return
     * newElementFromConstant().
     */
    default FieldElement getZero() { return newElement(); }
    default FieldElement getElementA() { return newElement(); }
    default FieldElement getOne() { return newElementFromConstant(); }
    default FieldElement getElementB() { return newElementFromConstant(); }
}
