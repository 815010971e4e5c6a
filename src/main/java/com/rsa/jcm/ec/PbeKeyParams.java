/*
 * Holds the salt and iteration count for password-based key derivation, read from and written to a
 * parameter map under the names salt and iterCount. Subclasses supply getAlg and deriveKeys, which
 * turns a digest, a password and lengths into key material. clone and copyTo each give the copy
 * its own salt array.
 */
package com.rsa.jcm.ec;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.AlgorithmParams;
import com.rsa.crypto.CryptoException;
import com.rsa.crypto.InvalidAlgorithmParameterException;
import com.rsa.crypto.JCMCloneable;
import com.rsa.crypto.SensitiveData;

import java.io.Serializable;

public abstract class PbeKeyParams implements JCMCloneable, SensitiveData, Serializable
{
  boolean enabled = true;
  byte[] salt;
  int iterCount;
  public static final int DEFAULT_ITER_COUNT = 1024;
  
  public void setAlgorithmParams(AlgorithmParams parms)
    throws InvalidAlgorithmParameterException
  {
    // Any other parameter type is rejected before a field changes.
    if (!(parms instanceof AlgInputParams)) {
      throw new InvalidAlgorithmParameterException("Parameters object invalid for algorithm.");
    }
    AlgInputParams mapParams = (AlgInputParams)parms;
    salt = ParamReader.getBytes(mapParams, "salt", null);
    
    // A missing salt gives null.
    iterCount = ParamReader.getInt(mapParams, "iterCount", DEFAULT_ITER_COUNT);
  }
  
  public AlgorithmParams getParams(ProviderContext ctx)
  {
    AlgInputParams outParams = new AlgParamsMap(ctx);
    outParams.set("salt", salt);
    outParams.set("iterCount", new Integer(iterCount));
    return outParams;
  }
  
  public void setEnabled(boolean enabled)
  {
    this.enabled = enabled;
  }
  
  public abstract byte[][] deriveKeys(DigestBase2 digest, char[] password, int keyLength, int ivLength);
  
  public void clearSensitiveData()
  {
    // The salt array is zeroed in place and stays referenced, and enabled is left as it is.
    Zeroizer.clearBytes(salt);
    iterCount = 0;
  }
  
  public abstract String getAlg();
  
  protected void copyTo(Object obj)
  {
    // obj must be a PbeKeyParams, or the cast throws ClassCastException.
    PbeKeyParams copy = (PbeKeyParams)obj;
    copy.enabled = enabled;
    copy.iterCount = iterCount;
    copy.salt = CloneHelper.cloneBytes(salt);
  }
  
  public Object clone()
  {
    try
    {
      // The salt is copied, so clearing one object does not zero the other's.
      PbeKeyParams copy = (PbeKeyParams)super.clone();
      copy.salt = CloneHelper.cloneBytes(salt);
      return copy;
    }
    catch (CloneNotSupportedException e)
    {
      throw new CryptoException("Object.clone() unexpectedly threw CloneNotSupportedException.");
    }
  }
}
