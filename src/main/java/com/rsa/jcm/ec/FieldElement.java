package com.rsa.jcm.ec;

import com.rsa.crypto.JCMCloneable;
import com.rsa.crypto.SensitiveData;

import java.io.Serializable;

/**
 * Interface for finite field elements.
 */
public interface FieldElement 
	extends JCMCloneable, SensitiveData, Serializable
{
	/**
	 *  Returns this field element's octet string representation.
	 */
	public byte[] toOctetString();
	
	/**
     * Writes this field element's octet string representation to bytes.
     */
	public int writeOctets(byte[] bytes, int offset);
	
	/**
     * Writes this field element's octet string representation to bytes,
     * using the given octet length.
     */
	public int writeOctetsRange(byte[] bytes, int offset, int octetLength);

	
	 /** Returns this field element's octet string representation with
     * at least the given width.
     */
    public byte[] toFixedOctets(int minWidth);
    
    
    /**
     * Gives the value as a BigNumber rather than as octets.
     */
    public BigNumber asBigNum();
    
    public BinaryPolynomial toBits();
    
	/**
	 * Returns true if the specified element is this
	 * field element's additive identity.
	 */
	public boolean isZero();
	
	/**
	 * Returns true if this field element is the field's multiplicative identity.
	 */
	public boolean isOne();

    public boolean isValid();

    /**
     * Returns nothing, so any reduction applies to this element itself.
     */
    public void reduce();
	
	/** Return the finite field to which this field element belongs. */
	public ECField getField();

	/**
	 * Tests this field element for equality with another field element.
	 */
	public boolean equals(Object other);

	/** 
	 * Return a hashcode value for this object.
	 * @see java.lang.Object#hashCode() 
	 */
	public int hashCode();
	
	/** 
	 * Return this element's additive inverse.
	 */
	public FieldElement negate();

	public FieldElement invert();
	
	/**
	 * Computes the sum of this field element and another.
	 */
	public FieldElement add(FieldElement other);

	/**
	 * Computes the product of this field element and another.
	 */
	public FieldElement multiply(FieldElement other);

	/**
	 * Multiplies this field element by a scalar.
	 */
	public FieldElement multiply(BigNumber scalar);

	/**
	 * Overload of add that takes a BigNumber instead of another element.
	 */
	public FieldElement add(BigNumber num);
	
	public FieldElement square();

	/**
	 * Unlike negate, divide, invert and square, reduce does not return a result.
	 */
	public FieldElement divide(FieldElement other);
	/**
	 * Returns a clone of this field element, which will be an
	 * independent instance of the same element.
	 */
	public Object clone();

	/**
	 * Computes the difference between this field element and another.
	 */
	public FieldElement subtract(FieldElement other);

	// The other names callers use.
	default BigNumber getValue() { return asBigNum(); }
	default BigNumber toBigNumber() { return asBigNum(); }
	default BigNumber toBigNum() { return asBigNum(); }
	default int writeOctets(byte[] bytes, int offset, int octetLength) { return writeOctetsRange(bytes, offset, octetLength); }
}
