/*
 * Wraps another symmetric cipher and keys it from a password. init derives a key, and an IV when
 * the inner cipher needs one, through pbeParams.deriveKeys with the digest, then initializes the
 * inner cipher with them. update, doFinal and the size queries pass straight to that inner cipher,
 * so they work with whatever key and IV the last init installed. reInit, clone and
 * clearSensitiveData act on the held objects together.
 */
package com.rsa.jcm.ec;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.AlgorithmParams;
import com.rsa.crypto.BadPaddingException;
import com.rsa.crypto.IllegalBlockSizeException;
import com.rsa.crypto.InvalidAlgorithmParameterException;
import com.rsa.crypto.InvalidKeyException;
import com.rsa.crypto.Key;
import com.rsa.crypto.PasswordKey;
import com.rsa.crypto.SecureRandom;
import com.rsa.crypto.SymmCipher;

public class PbeCipher
extends CipherBase
implements SymmCipher
{
  /**
   * keyBits is the default derived key size; a keyBits entry in init's params overrides it.
   */
  public PbeCipher(ProviderContext ctx, SymmCipher cipher, PbeKeyParams pbeParams, DigestBase digest, int keyBits)
  {
    super(ctx);

    this.cipher = cipher;
    this.pbeParams = pbeParams;
    this.digest = digest;
    this.keyBits = keyBits;
  }

  public void updateAAD(byte[] aad, int offset, int length)
  {
    throw new UnsupportedOperationException();
  }

  public int doFinal(byte[] input, int inputOffset, int inputLength, byte[] output, int outputOffset)
    throws BadPaddingException, IllegalBlockSizeException
  {
    return this.cipher.doFinal(input, inputOffset, inputLength, output, outputOffset);
  }

  public int doFinal(byte[] output, int outputOffset)
    throws BadPaddingException, IllegalBlockSizeException
  {
    return this.cipher.doFinal(output, outputOffset);
  }

  public AlgorithmParams getAlgorithmParams()
  {
    return this.pbeParams.getParams(super.module);
  }

  public int getBlockSize()
  {
    return this.cipher.getBlockSize();
  }

  public int getOutputSize(int inputLength)
  {
    return this.cipher.getOutputSize(inputLength);
  }

  public void init(int mode, Key key, AlgorithmParams params, SecureRandom random)
    throws InvalidAlgorithmParameterException, InvalidKeyException
  {
    if (!(key instanceof PasswordKey)) {
      throw new InvalidKeyException("Expected PasswordKey");
    }
    this.pbeParams.setAlgorithmParams(params);

    int derivedKeyBits = this.keyBits;

    if ((params instanceof AlgInputParams)) {
      derivedKeyBits = ParamReader.getInt((AlgInputParams)params, "keyBits", this.keyBits);
    }

    int ivBits = 0;
    // The IV size in bits is one cipher block, for example 128 for a 16-byte block, and 0 when no
    // IV is needed.
    if (this.cipher.isIVRequired()) {
      ivBits = this.cipher.getBlockSize() * 8;
    }

    byte[][] derived = this.pbeParams.deriveKeys(this.digest, ((PasswordKey)key).getPassword(), derivedKeyBits, ivBits);
    ByteParams cipherKey = new ByteParams(super.module, derived[0], 0, derived[0].length);
    byte[] kdfKey = (byte[])((AlgInputParams)params).get("kdfKey");
    // When the caller supplies a kdfKey array, the derived key is copied into it; that array must
    // hold at least derived[0].length bytes.
    if (kdfKey != null) {
      System.arraycopy(derived[0], 0, kdfKey, 0, derived[0].length);
    }

    AlgInputParams cipherParams = new AlgParamsMap(super.module);
    // A second derived array is the IV. It goes to the inner cipher and is also copied into the
    // caller's iv entry, which is created when absent.
    if (derived.length == 2) {
      cipherParams.set("iv", derived[1]);
      cipherParams.set("effectiveKeyBits", new Integer(derivedKeyBits));

      byte[] callerIv = (byte[])((AlgInputParams)params).get("iv");
      if (callerIv == null) {
        callerIv = new byte[derived[1].length];
        ((AlgInputParams)params).set("iv", callerIv);
      }
      System.arraycopy(derived[1], 0, callerIv, 0, derived[1].length);
    } else if (this.cipher.getAlg().startsWith("RC4")) {
      cipherParams = null;
    } else {
      cipherParams.set("iv", (byte[])((AlgInputParams)params).get("iv"));
    }

    this.cipher.init(mode, cipherKey, cipherParams, null);
  }

  public int update(byte[] input, int inputOffset, int inputLength, byte[] output, int outputOffset)
  {
    return this.cipher.update(input, inputOffset, inputLength, output, outputOffset);
  }

  public void clearSensitiveData()
  {
    Zeroizer.zeroize(this.cipher);
    Zeroizer.zeroize(this.pbeParams);
    Zeroizer.zeroize(this.digest);
  }

  public String getAlg()
  {
    // Keeps every element of the split inner name except the last, each followed by a slash, then
    // appends keyBits.
    String[] parts = StringSplitter.split(this.cipher.getAlg());
    String cipherName = parts[0] + "/";
    for (int i = 1; i < parts.length - 1; i++) {
      cipherName = cipherName + parts[i] + "/";
    }
    return "PBE/" + this.pbeParams.getAlg() + "/" + this.digest.getAlg() + "/" + cipherName + this.keyBits;
  }

  public Object clone()
  {
    PbeCipher copy = (PbeCipher)super.clone();
    // Each held object is cloned, so the copy shares no cipher, key-derivation or digest state
    // with this one.
    copy.cipher = ((SymmCipher)CloneHelper.cloneObject(this.cipher));
    copy.pbeParams = ((PbeKeyParams)CloneHelper.cloneObject(this.pbeParams));
    copy.digest = ((DigestBase)CloneHelper.cloneObject(this.digest));
    return copy;
  }

  public int getMaxInputLen()
  {
    return -1;
  }

  public void reInit(AlgorithmParams params)
  {
    this.digest.reset();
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
