/*
 * Holds a Diffie-Hellman public value y with its PQG domain parameters, and checks validity by
 * passing this key and a random source to DsaKeyValidator.
 */
package com.rsa.jcm.ec;

import com.rsa.crypto.BigNum;
import com.rsa.crypto.DHPublicKey;
import com.rsa.crypto.PQGParams;
import com.rsa.crypto.SecureRandom;

public class DhPublicKeyImpl
  extends CipherBase
  implements DHPublicKey
{
  private BigNum y;
  private PQGParams params;

  public DhPublicKeyImpl(ProviderContext context, BigNum y, PQGParams params)
  {
    super(context);

    this.y = y;
    this.params = params;
  }

  public DhPublicKeyImpl(ProviderContext context, byte[] yBytes, PQGParams params)
  {
    this(context, new BigNumber(yBytes), params);
  }

  public BigNum getY()
  {
    return this.y;
  }

  public PQGParams getParams()
  {
    return this.params;
  }

  public void clearSensitiveData()
  {
    // y is zeroed in place but stays referenced, while params is dropped, so getParams returns
    // null afterwards.
    Zeroizer.clearNumber((BigNumber)this.y);
    this.params = null;
  }

  public String getAlg()
  {
    return "DH";
  }

  public boolean isValid(SecureRandom random)
  {
    return DsaKeyValidator.validate(this, random);
  }

  public Object clone()
  {
    DhPublicKeyImpl copy = (DhPublicKeyImpl)super.clone();
    copy.y = ((BigNumber)CloneHelper.cloneObject((BigNumber)this.y));
    return copy;
  }
}
