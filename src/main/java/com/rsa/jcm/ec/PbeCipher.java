package com.rsa.jcm.ec;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.AlgorithmParams;
import com.rsa.crypto.BadPaddingException;
import com.rsa.crypto.IllegalBlockSizeException;
import com.rsa.crypto.InvalidAlgorithmParameterException;
import com.rsa.crypto.InvalidKeyException;
import com.rsa.crypto.Key;
import com.rsa.crypto.MessageDigest;
import com.rsa.crypto.PasswordKey;
import com.rsa.crypto.SecureRandom;
import com.rsa.crypto.SymmCipher;

/**
 * Password-based cipher. init derives the key, and an IV when needed, from a PasswordKey. All data
 * calls then go to the wrapped SymmCipher.
 */
public class PbeCipher
extends CipherBase
implements SymmCipher
{
  /**
   * keyBits is the default derived key length, used unless the init params give "keyBits".
   */
  public PbeCipher(ProviderContext paramProviderContext, SymmCipher paramSymmCipher, PbeKeyParams paramPbeKeyParams, DigestBase paramDigestBase, int paramInt)
  {
    super(paramProviderContext);

    this.cipher = paramSymmCipher;
    this.pbeParams = paramPbeKeyParams;
    this.digest = paramDigestBase;
    this.keyBits = paramInt;
  }

  public void updateAAD(byte[] paramArrayOfByte, int paramInt1, int paramInt2)
  {
    throw new UnsupportedOperationException();
  }

  public int doFinal(byte[] paramArrayOfByte1, int paramInt1, int paramInt2, byte[] paramArrayOfByte2, int paramInt3)
    throws BadPaddingException, IllegalBlockSizeException
  {
    return this.cipher.doFinal(paramArrayOfByte1, paramInt1, paramInt2, paramArrayOfByte2, paramInt3);
  }

  public int doFinal(byte[] paramArrayOfByte, int paramInt)
    throws BadPaddingException, IllegalBlockSizeException
  {
    return this.cipher.doFinal(paramArrayOfByte, paramInt);
  }

  public AlgorithmParams getAlgorithmParams()
  {
    return this.pbeParams.getParams(super.module);
  }

  public int getBlockSize()
  {
    return this.cipher.getBlockSize();
  }

  public int getOutputSize(int paramInt)
  {
    return this.cipher.getOutputSize(paramInt);
  }

  public void init(int paramInt, Key paramKey, AlgorithmParams paramAlgorithmParams, SecureRandom paramSecureRandom)
    throws InvalidAlgorithmParameterException, InvalidKeyException
  {
    if (!(paramKey instanceof PasswordKey)) {
      throw new InvalidKeyException("Expected PasswordKey");
    }
    this.pbeParams.setAlgorithmParams(paramAlgorithmParams);

    int i = this.keyBits;

    if ((paramAlgorithmParams instanceof AlgInputParams)) {
      // A "keyBits" entry in the params overrides the length given to the constructor.
      i = ParamReader.getInt((AlgInputParams)paramAlgorithmParams, "keyBits", this.keyBits);
    }

    // The IV length in bits is one block; a 16-byte block asks for 128 bits.
    int j = 0;
    if (this.cipher.isIVRequired()) {
      j = this.cipher.getBlockSize() * 8;
    }

    // The IV length is 0 when the wrapped cipher needs no IV. If deriveKeys returns two arrays, an
    // IV was derived as well.
    byte[][] arrayOfByte = this.pbeParams.deriveKeys(this.digest, ((PasswordKey)paramKey).getPassword(), i, j);
    ByteParams localByteParams = new ByteParams(super.module, arrayOfByte[0], 0, arrayOfByte[0].length);
    byte[] arrayOfByte1 = (byte[])((AlgInputParams)paramAlgorithmParams).get("kdfKey");
    // A caller-supplied "kdfKey" buffer receives a copy of the derived key, so it must be at least
    // as long as the key.
    if (arrayOfByte1 != null) {
      System.arraycopy(arrayOfByte[0], 0, arrayOfByte1, 0, arrayOfByte[0].length);
    }

    AlgInputParams localAlgInputParams = new AlgParamsMap(super.module);
    if (arrayOfByte.length == 2) {
      localAlgInputParams.set("iv", arrayOfByte[1]);
      localAlgInputParams.set("effectiveKeyBits", new Integer(i));

      // The derived IV is written back into the caller's "iv" entry, which is created if absent,
      // so the caller can read it after init.
      byte[] arrayOfByte2 = (byte[])((AlgInputParams)paramAlgorithmParams).get("iv");
      if (arrayOfByte2 == null) {
        arrayOfByte2 = new byte[arrayOfByte[1].length];
        ((AlgInputParams)paramAlgorithmParams).set("iv", arrayOfByte2);
      }
      System.arraycopy(arrayOfByte[1], 0, arrayOfByte2, 0, arrayOfByte[1].length);
    } else if (this.cipher.getAlg().startsWith("RC4")) {
      localAlgInputParams = null;
    } else {
      // With no derived IV, the caller's own "iv" entry is passed through, possibly null.
      localAlgInputParams.set("iv", (byte[])((AlgInputParams)paramAlgorithmParams).get("iv"));
    }

    this.cipher.init(paramInt, localByteParams, localAlgInputParams, null);
  }

  public int update(byte[] paramArrayOfByte1, int paramInt1, int paramInt2, byte[] paramArrayOfByte2, int paramInt3)
  {
    return this.cipher.update(paramArrayOfByte1, paramInt1, paramInt2, paramArrayOfByte2, paramInt3);
  }

  public void clearSensitiveData()
  {
    Zeroizer.zeroize(this.cipher);
    Zeroizer.zeroize(this.pbeParams);
    Zeroizer.zeroize(this.digest);
  }

  public String getAlg()
  {
    // Drops the last part of the wrapped cipher's name. If it splits into AES, CBC and
    // PKCS5Padding, the result is PBE/<params alg>/<digest alg>/AES/CBC/<keyBits>.
    String[] arrayOfString = StringSplitter.split(this.cipher.getAlg());
    String str1 = arrayOfString[0] + "/";
    for (int i = 1; i < arrayOfString.length - 1; i++) {
      String str2 = str1 + arrayOfString[i];
      str1 = str2 + "/";
    }
    return "PBE/" + this.pbeParams.getAlg() + "/" + ((MessageDigest)this.digest).getAlg() + "/" + str1 + this.keyBits;
  }

  public Object clone()
  {
    PbeCipher localPbeCipher = (PbeCipher)super.clone();
    // Deep copies, so a clone never shares cipher, parameter or digest state with this object.
    localPbeCipher.cipher = ((SymmCipher)CloneHelper.cloneObject(this.cipher));
    localPbeCipher.pbeParams = ((PbeKeyParams)CloneHelper.cloneObject(this.pbeParams));
    localPbeCipher.digest = ((DigestBase)CloneHelper.cloneObject(this.digest));
    return localPbeCipher;
  }

  public int getMaxInputLen()
  {
    return -1;
  }

  /**
   * The argument is ignored and the key is not derived again; only the digest and the wrapped
   * cipher are reset.
   */
  public void reInit(AlgorithmParams paramAlgorithmParams)
  {
    ((MessageDigest)this.digest).reset();
    this.cipher.reInit(null);
  }

  public boolean isIVRequired()
  {
    return this.cipher.isIVRequired();
  }

  public int getFeedbackSize() {
    return this.cipher.getFeedbackSize();
  }

  private SymmCipher cipher;
  private PbeKeyParams pbeParams;
  private DigestBase digest;
  private int keyBits;
}
