package com.rsa.jcm.ec;

import com.rsa.crypto.BigNum;
import com.rsa.crypto.DHParams;

/**
 * Diffie-Hellman parameters, optionally with the cofactor J and the seed
 * and counter used to generate them.
 */
public class DhParamsImpl extends PqgParams implements DHParams {	
	
	private int maxExponentLen;
	private int counter;
	private byte[] seed;
	private BigNum cofactor;

	public DhParamsImpl(ProviderContext ctx, BigNum p, BigNum q, BigNum g) {
		// maxExponentLen stays 0, so key generation takes its default from Q.
		super(ctx, p, q, g);
	}

	public DhParamsImpl(ProviderContext ctx, BigNum p, BigNum q, BigNum g, BigNum j,
			byte[] seed, int counter) {
		this(ctx, p, q, g);
		cofactor = j;
		this.seed = CloneHelper.cloneBytes(seed);
		this.counter = counter;
	}
	
	/**
	 * Like the four-argument byte constructor, but with an explicit maximum exponent length.
	 */
	public DhParamsImpl(ProviderContext ctx, byte[] p, byte[] q, byte[] g, int maxExponentLen) {
		this(ctx, p, q, g);
		this.maxExponentLen = maxExponentLen;
	}

	public DhParamsImpl(ProviderContext ctx, byte[] p, byte[] q, byte[] g) {
		// Byte-array constructors leave maxExponentLen and counter at 0.
		super(ctx, p, q, g);
	}

	public DhParamsImpl(ProviderContext ctx, byte[] p, byte[] q, byte[] g,
			byte[] j, byte[] seed, int counter) {
		this(ctx, p, q, g);
		// A null j leaves the cofactor null.
		cofactor = (j == null) ? null : new BigNumber(j);
		this.seed = CloneHelper.cloneBytes(seed);
		this.counter = counter;
	}

	public int getMaxExponentLen() {
		return maxExponentLen;
	}

	public BigNum getJ() {
		return cofactor;
	}

	public byte[] getSeed() {
		return CloneHelper.cloneBytes(seed);
	}

	public int getCounter() {
		return counter;
	}
}
