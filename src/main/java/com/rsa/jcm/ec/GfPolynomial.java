/*
 * Polynomials whose coefficients are elements of a given ECField, with addition, squaring,
 * division with remainder, reduction modulo another polynomial, gcd by Euclid and scaling to
 * monic. Results go into a caller-supplied GfPolynomial that each operation reallocates, so
 * callers reuse holders. The zero polynomial is degree 0 with a zero or null constant. Addition,
 * squaring and the division steps treat adding as subtracting and drop doubled terms, which holds
 * in characteristic 2.
 */
package com.rsa.jcm.ec;

import com.rsa.crypto.CryptoException;
import com.rsa.crypto.SensitiveData;

import java.io.Serializable;

public class GfPolynomial implements SensitiveData, Serializable
{
	/**
	 * Index of the highest coefficient in use; trimLeadingZeros and setDegree can leave it below
	 * coefficients.length - 1.
	 */
	private int degree;
	private FieldElement[] coefficients;
	private final ECFieldFactory elementFactory;
	private final ECField	 curve;

	GfPolynomial(ECField curve)
	{
		this.elementFactory = curve.getFieldFactory();
		this.curve			= curve;
	}

	public int getDegree()
	{
		return degree;
	}

	public void setDegree(int degree)
	{
		this.degree = degree;
	}

	public void allocate(int degree)
	{
		this.degree = degree;
		coefficients = new FieldElement[degree + 1];
	}
	

	public void copyFrom(GfPolynomial another)
	{
		allocate(another.getDegree());
		degree = another.getDegree();
		CloneHelper.cloneArray(another.getCoefficients(),getCoefficients(),degree+1);
	}
	

	public void setFromBits(FieldPolynomial bits)
	{
		allocate(bits.getDegree());

		// A negative degree is rejected after allocate; bit i of the value sets coefficient i to
		// one or zero, so bits 1011 give 1 + x + x^3.
		if (bits.getDegree() < 0)
			throw new Error();

		for (int i=0; i<=bits.getDegree(); i++)
		{
			if (bits.getValue().testBit(i))
			{	
				coefficients[i] = elementFactory.getOne();
			}
			else
			{
				coefficients[i] = elementFactory.getZero();
			}
		}
	}


	public boolean isZero()
	{
		return (degree == 0) && (coefficients[0] == null || coefficients[0].isZero());
	}

	public FieldElement[] getCoefficients()
	{
		return coefficients;
	}
	

	public void add(GfPolynomial other, GfPolynomial result)
	{
		GfPolynomial bigger;
		GfPolynomial smaller;

		if (this.getDegree() > other.getDegree())
		{
			bigger  = this;
			smaller = other;
		}
		else
		{
			bigger  = other;
			smaller = this;
		}

		result.allocate(bigger.getDegree());
		
		for (int i=0; i<=smaller.getDegree(); i++)
		{
			result.getCoefficients()[i] = smaller.getCoefficients()[i].
				add(bigger.getCoefficients()[i]);
		}
		for (int i=smaller.getDegree()+1; i<=bigger.getDegree(); i++)
		{
			result.getCoefficients()[i] = (FieldElement)bigger.getCoefficients()[i].clone();
		}
		// Equal degrees can cancel the leading terms, so the degree is recomputed.
		result.trimLeadingZeros();
	}


	public void square(GfPolynomial result)
	{
		result.allocate(degree*2);

		FieldElement[] coeffs   = getCoefficients();
		FieldElement[] resCoeffs = result.getCoefficients();

		// Odd coefficients are zero because cross terms 2·a_i·a_j vanish in characteristic 2, so
		// each a_i^2 lands at index 2i.
		for (int i=0; i<degree; i++)
		{
			resCoeffs[2*i]   = coeffs[i].square();
			resCoeffs[2*i+1] = elementFactory.getZero();
		}
		resCoeffs[2*degree] = coeffs[degree].square();
	}


	public void divideWithRemainder(GfPolynomial divisor, GfPolynomial quotient, GfPolynomial remainder)
	{
		if (divisor.isZero())
		{
			throw new CryptoException("Can not divide by zero.");
		}

		if (this.degree < divisor.getDegree())
		{
			quotient.allocate(0);
			quotient.getCoefficients()[0] = elementFactory.getZero();
			remainder.copyFrom(this);
			remainder.trimLeadingZeros();
			return;
		}

		remainder.copyFrom(this);
		quotient.allocate(this.degree);

		FieldElement[] rem = remainder.getCoefficients();
		FieldElement[] div = divisor.getCoefficients();
		FieldElement[] quo = quotient.getCoefficients();

		FieldElement lead = (FieldElement)div[divisor.getDegree()].clone();
		FieldElement leadInv = lead.invert();

		// Temporarily scale the divisor to be monic; restored below.
		for (int i=0; i<=divisor.getDegree(); i++)
		{
			div[i] = div[i].multiply(leadInv);
		}
		// The leading coefficient is already one here, so this returns without change.
		divisor.makeMonic();
	
		for (int i=this.degree; i>=divisor.getDegree(); i--)
		{
			int j = i-divisor.getDegree();

			// With a monic divisor the quotient term is the current leading remainder coefficient;
			// adding that multiple of the divisor clears rem[i] in characteristic 2.
			quo[j] = (FieldElement)rem[i].clone();

			if (!rem[i].isZero())
			{
				for (int k=j; k<i; k++)
					rem[k] = rem[i].multiply(div[k-j]).add(rem[k]);

				rem[i] = elementFactory.getZero();
			}
		}

		for (int i=0; i<=divisor.getDegree(); i++)
		{
			div[i] = div[i].multiply(lead);
		}

		// quo was allocated for this.degree; only the first degree(this) - degree(divisor) + 1
		// entries form the quotient.
		quotient.setDegree(this.degree - divisor.getDegree());

		for (int i=0; i<=quotient.getDegree(); i++)
		{
			// Dividing by the original divisor instead of its monic form scales the quotient by
			// leadInv.
			quo[i] = leadInv.multiply(quo[i]);
		}

		remainder.trimLeadingZeros();
	}


	public void reduceMod(GfPolynomial modulus, GfPolynomial result)
	{
		if (modulus.isZero())
		{
			throw new CryptoException("Modulus can not be zero.");
		}

		result.copyFrom(this);
		// A lower-degree input is already reduced and is returned untrimmed.
		if (this.degree < modulus.getDegree()) return;

		FieldElement[] rem = result.getCoefficients();
		FieldElement[] mod = modulus.getCoefficients();
		FieldElement leadInv = mod[modulus.getDegree()].invert();

		for (int i=this.degree; i>=modulus.getDegree(); i--)
		{
			int j = i-modulus.getDegree();

			if (!rem[i].isZero())
			{
				// rem[i] / lead times the modulus clears rem[i].
				FieldElement q = rem[i].multiply(leadInv);
				for (int k=j; k<i; k++)
				{
					FieldElement t = q.multiply(mod[k-j]);
					rem[k] = rem[k].add(t);
				}
				rem[i] = elementFactory.getZero();
			}
		}
	
		result.trimLeadingZeros();
	}


	/**
	 * Euclid's algorithm. The result is made monic unless it is zero, and a zero this yields the
	 * monic form of other.
	 */
	public void gcd(GfPolynomial other, GfPolynomial result)
	{
		GfPolynomial divident = new GfPolynomial(curve);
		GfPolynomial divisor  = new GfPolynomial(curve);
		GfPolynomial remainder = new GfPolynomial(curve);

		if (this.isZero())
		{
			result.copyFrom(other);
			result.makeMonic();
			
			return;
		}

		result.copyFrom(this);
		divisor.copyFrom(other);

		while (!divisor.isZero())
		{
			// divident only receives the discarded quotient; each round replaces (a, b) with (b, a
			// mod b) until b is zero.
			result.divideWithRemainder(divisor, divident, remainder);
			result.copyFrom(divisor);
			divisor.copyFrom(remainder);
		}

		result.makeMonic();
	}


	public void makeMonic()
	{
		int n = this.degree;

		// A zero or one leading coefficient leaves the polynomial as it is.
		if (this.coefficients[n].isZero() || this.coefficients[n].isOne())
			return;

		FieldElement ui = this.coefficients[n].invert();

		this.coefficients[n] = elementFactory.getOne();
		for (int i=n-1; i>=0; i--)
		{
			this.coefficients[i] = this.coefficients[i].multiply(ui);
		}
	}


	public void trimLeadingZeros()
	{
		int d = degree;

		while ((d >= 0) && (coefficients[d].isZero()))
			d--;

		// Coefficients 1, 0, 0 at degree 2 give degree 0, and an all-zero array also ends at
		// degree 0, which isZero treats as zero.
		degree = (d < 0) ? 0 : d;
	}


	public void clearSensitiveData()
	{
		Zeroizer.zeroize(coefficients);
	}
	

}
