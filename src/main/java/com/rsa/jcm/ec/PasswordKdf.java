package com.rsa.jcm.ec;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.AlgorithmParams;
import com.rsa.crypto.InvalidAlgorithmParameterException;
import com.rsa.crypto.InvalidKeyException;
import com.rsa.crypto.KDF;
import com.rsa.crypto.Key;
import com.rsa.crypto.PasswordKey;
import com.rsa.crypto.SecretKey;

/**
 * A password-based key derivation function.
 */
public class PasswordKdf extends CipherBase implements KDF
{
   private PbeKeyParams pbkdf;


   /**
    * Creates a new password-based key derivation function.
    * 
    * @param ctx
    *           the provider context.
    * @param prfParams
    *           the key derivation engine used to derive the key bytes.
    */
   public PasswordKdf(ProviderContext ctx, PbeKeyParams prfParams)
   {
     super(ctx);
     this.pbkdf = prfParams;
   }


   /**
    * Derives a secret key from a PasswordKey. The params must be AlgInputParams carrying an int
    * "keyBits", which is the requested output length in bits.
    */
   public SecretKey generate(Key key, AlgorithmParams params)
         throws InvalidKeyException, InvalidAlgorithmParameterException
   {
      if (!(key instanceof PasswordKey))
         throw new InvalidKeyException("Key invalid for algorithm. Expected PasswordKey.");

      // The params go to the engine before their type is checked below.
      pbkdf.setAlgorithmParams(params);

      int outputBits;

      if (params instanceof AlgInputParams)
      {
         AlgInputParams inputParams = (AlgInputParams) params;
         outputBits = ParamReader.requireInt(inputParams, "keyBits");
      }
      else
         throw new InvalidAlgorithmParameterException("Parameters object invalid for algorithm.");

      // Only rawKey[0] becomes the returned key; any further arrays are ignored.
      byte[][] rawKey = pbkdf.deriveKeys(null,
            ((PasswordKey) key).getPassword(),
            outputBits,
            0);

      return new ByteParams(super.module, rawKey[0], 0, rawKey[0].length);
   }


   @Override
   public void clearSensitiveData()
   {
      Zeroizer.zeroize(pbkdf);
   }


   @Override
   public Object clone()
   {
      // The clone gets its own engine from CloneHelper.cloneObject, replacing the reference that
      // super.clone() copied.
      PasswordKdf c = (PasswordKdf) super.clone();
      c.pbkdf = (PbeKeyParams) CloneHelper.cloneObject(pbkdf);
      return c;
   }
}
