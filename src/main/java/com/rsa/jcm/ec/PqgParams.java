package com.rsa.jcm.ec;

import com.rsa.crypto.BigNum;
import com.rsa.crypto.PQGParams;

/**
 * Holds DSA P, Q, and G parameters.
 */
public class PqgParams extends CipherBase implements PQGParams 
{
	// The P, Q, and G parameter
	private final BigNum q, p, g;

	/** Create an instance of a DSA P, Q, and G parameter. */
	public PqgParams (ProviderContext ctx, BigNum p, BigNum q, BigNum g)
	{
		// References are stored as given. Note the argument order p, q, g against the field order
		// q, p, g.
		super(ctx);
		this.p = p;
		this.g = g;
		this.q = q;
	}
	
	/** Create an instance of a DSA P, Q, and G parameter. */
	public PqgParams (ProviderContext ctx, byte[] p, byte[] q, byte[] g)
	{
		super(ctx);
		
		// A null array gives a null parameter instead of an exception.
		this.p = (p == null) ? null : new BigNumber(p);
		this.q = (q == null) ? null : new BigNumber(q);
		this.g = (g == null) ? null : new BigNumber(g);
	}
	
	
	/** Obtains the 'q' parameter. */
	public BigNum getQ() { return this.q; }

	/** Obtains the 'p' parameter. */
	public BigNum getP() { return this.p; }

	/** Obtains the 'g' parameter. */
	public BigNum getG() { return this.g; }
}
