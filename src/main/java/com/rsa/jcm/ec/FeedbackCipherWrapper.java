/*
 * Exposes a FeedbackMode cipher through the BufferedBlockCipher interface. Each block given to
 * processBlock goes to the inner cipher's update, and the mode name and feedback size are read
 * from the inner cipher. Setup calls are sent to both the base class and the inner cipher, so the
 * two agree on engine, key and parameters.
 */
package com.rsa.jcm.ec;

import com.rsa.crypto.AlgorithmParams;
import com.rsa.crypto.InvalidAlgorithmParameterException;
import com.rsa.crypto.InvalidKeyException;
import com.rsa.crypto.Key;
import com.rsa.crypto.SecureRandom;

public class FeedbackCipherWrapper
  extends BufferedBlockCipher
{
  FeedbackMode innerCipher;

  public FeedbackCipherWrapper(ProviderContext context, FeedbackMode innerCipher)
  {
    super(context);
    this.innerCipher = innerCipher;
  }

  public void setEngine(BlockCipher blockCipher)
  {
    // setEngine, init and reInit are applied to both this object and innerCipher so the two stay
    // in step.
    super.setEngine(blockCipher);
    this.innerCipher.setEngine(blockCipher);
  }

  public void init(int mode, Key key, AlgorithmParams params, SecureRandom random)
    throws InvalidAlgorithmParameterException, InvalidKeyException
  {
    super.init(mode, key, params, random);
    this.innerCipher.init(mode, key, params, random);
  }

  protected void processBlock(byte[] input, int inputOffset, byte[] output, int outputOffset)
  {
    // Exactly getBlockSize bytes are passed on each time, so input and output must each hold a
    // full block at their offsets.
    this.innerCipher.update(input, inputOffset, getBlockSize(), output, outputOffset);
  }

  String getModeName()
  {
    return this.innerCipher.getModeName();
  }

  public void reInit(AlgorithmParams params)
    throws IllegalStateException
  {
    super.reInit(params);
    this.innerCipher.reInit(params);
  }

  public int getFeedbackSize()
  {
    return this.innerCipher.getFeedbackSize();
  }

  public Object clone()
  {
    FeedbackCipherWrapper copy = (FeedbackCipherWrapper)super.clone();
    copy.innerCipher = (FeedbackMode)CloneHelper.cloneObject(this.innerCipher);
    return copy;
  }
}
