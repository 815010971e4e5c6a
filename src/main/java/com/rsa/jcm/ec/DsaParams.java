/*
 * Holds DSA domain parameters p, q and g, which are passed to PqgParams, along with the optional
 * seed, counter and digest algorithm from their generation. Constructors without these leave seed
 * and digestAlg null and counter 0.
 */
package com.rsa.jcm.ec;

import com.rsa.crypto.BigNum;
import com.rsa.crypto.DSAParams;

public class DsaParams
  extends PqgParams
  implements DSAParams
{
  private byte[] seed;
  private int counter;
  private String digestAlg;
  
  public DsaParams(ProviderContext ctx, BigNum p, BigNum q, BigNum g, byte[] seed, int counter, String digestAlg)
  {
    super(ctx, p, q, g);
    this.seed = CloneHelper.cloneBytes(seed);
    this.counter = counter;
    this.digestAlg = digestAlg;
  }
  
  public DsaParams(ProviderContext ctx, BigNum p, BigNum q, BigNum g)
  {
    super(ctx, p, q, g);
  }
  
  public DsaParams(ProviderContext ctx, byte[] p, byte[] q, byte[] g)
  {
    super(ctx, p, q, g);
  }
  
  public DsaParams(ProviderContext ctx, byte[] p, byte[] q, byte[] g, byte[] seed, int counter, String digestAlg)
  {
    // The three-parameter constructor converts p, q and g before the generation values are stored.
    this(ctx, p, q, g);
    this.seed = CloneHelper.cloneBytes(seed);
    this.counter = counter;
    this.digestAlg = digestAlg;
  }
  
  public byte[] getSeed()
  {
    // The seed goes through ByteUtil.copy both when it is stored and when it is returned.
    return CloneHelper.cloneBytes(seed);
  }
  
  public int getCounter()
  {
    return counter;
  }
  
  public String getDigestAlg()
  {
    return digestAlg;
  }
}
