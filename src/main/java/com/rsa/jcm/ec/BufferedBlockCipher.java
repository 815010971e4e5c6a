/*
 * Buffers input into whole blocks and runs each block through the engine, encrypting when mode is
 * 1 and decrypting otherwise. init sets up a one-block buffer. update processes every complete
 * block it can and keeps the rest in that buffer. doFinal pads or unpads that last block, then
 * calls reInit(null). When decrypting with padding set, update holds back the final full block so
 * doFinal can strip the padding from it.
 */
package com.rsa.jcm.ec;

import com.rsa.crypto.AlgorithmParams;
import com.rsa.crypto.BadPaddingException;
import com.rsa.crypto.IllegalBlockSizeException;
import com.rsa.crypto.InvalidAlgorithmParameterException;
import com.rsa.crypto.InvalidKeyException;
import com.rsa.crypto.Key;
import com.rsa.crypto.SecureRandom;

public abstract class BufferedBlockCipher
  extends BaseCipher
{
  protected byte[] buffer;
  protected int bufferedLength;
  protected Padding padding;
  /**
   * The most bytes update may leave buffered while decrypting: blockSize-1 without padding and
   * blockSize with it, so a full last block stays back for unpadding.
   */
  protected int blockThreshold;
  
  public BufferedBlockCipher(ProviderContext ctx)
  {
    super(ctx);
  }
  
  public void init(int mode, Key key, AlgorithmParams params, SecureRandom rand)
    throws InvalidAlgorithmParameterException, InvalidKeyException
  {
    super.init(mode, key, params, rand);
    initBuffers();
  }
  
  void initBuffers()
  {
    buffer = new byte[getBlockSize()];
    bufferedLength = 0;
    if (padding == null) {
      blockThreshold = (getBlockSize() - 1);
    } else {
      blockThreshold = getBlockSize();
    }
  }
  
  public int update(byte[] in, int inOff, int len, byte[] out, int outOff)
  {
    checkState();
    
    int bytesIn = 0;
    int bytesOut = 0;
    
    // A null input array returns 0 and leaves the buffer untouched.
    if (in == null) {
      return 0;
    }
    //Buffer has leftover data
    if (bufferedLength != 0)
    {
      // toEnc is at most the free space, so if the buffer is still short afterwards, all of the
      // input has been used.
      int toEnc = Math.min(getBlockSize() - bufferedLength, len);
      
      System.arraycopy(in, inOff, buffer, bufferedLength, toEnc);
      bufferedLength += toEnc;
      bytesIn += toEnc;
      //Not enough data for an encrypt
      if ((mode == 1) && (bufferedLength < getBlockSize())) {
        return 0;
      }
      // When decrypting and the input is used up, a held block of up to blockThreshold bytes stays
      // unprocessed; with padding and blockSize 8, a filled 8-byte buffer waits for doFinal.
      if ((mode == 2) && (len - bytesIn == 0) && (bufferedLength <= blockThreshold)) {
        return bytesOut;
      }
      processBlock(buffer, 0, out, outOff);
      bufferedLength = 0;
      bytesOut += getBlockSize();
    }
    // A block is processed only while more than check bytes remain, so the remainder is left for
    // the buffer; e.g. blockSize 8, padded decrypt, 16 new bytes: one block out, 8 buffered.
    int check = mode == 1 ? getBlockSize() - 1 : blockThreshold;
    while (len - bytesIn > check)
    {
      processBlock(in, inOff + bytesIn, out, outOff + bytesOut);
      bytesIn += getBlockSize();
      bytesOut += getBlockSize();
    }
    if (bytesIn < len)
    {
      System.arraycopy(in, inOff + bytesIn, buffer, bufferedLength, len - bytesIn);
      bufferedLength = (len - bytesIn);
    }
    return bytesOut;
  }
  
  void processBlock(byte[] in, int inOff, byte[] out, int outOff)
  {
    if (mode == 1) {
      engine.encrypt(in, inOff, out, outOff);
    } else {
      engine.decrypt(in, inOff, out, outOff);
    }
  }
  
  public int doFinal(byte[] output, int outputOffset)
    throws BadPaddingException, IllegalBlockSizeException
  {
    int inOff = 0;
    int outOff = 0;
    checkState();
    if (mode == 1)
    {
      if (padding != null) {
        // pad appends to the buffer and returns the count it added; e.g. 5 buffered bytes with
        // blockSize 8 become 8, giving one output block.
        bufferedLength += padding.pad(buffer, 0, bufferedLength, getBlockSize(), null, random);
      }
      if (bufferedLength >= getBlockSize())
      {
        processBlock(buffer, inOff, output, outputOffset + outOff);
        bufferedLength -= getBlockSize();
        inOff += getBlockSize();
        outOff += getBlockSize();
      }
      if (bufferedLength != 0) {
        throw new IllegalBlockSizeException("Invalid input.");
      }
    }
    else
    {
      // The buffer holds at most one block, so this passes only for 0 or blockSize bytes; 0 gives
      // an empty result.
      if (bufferedLength % getBlockSize() != 0) {
        throw new IllegalBlockSizeException("Invalid input.");
      }
      byte[] tmp = new byte[bufferedLength];
      if (bufferedLength >= getBlockSize())
      {
        processBlock(buffer, inOff, tmp, inOff);
        bufferedLength -= getBlockSize();
        inOff += getBlockSize();
      }
      if (inOff > 0)
      {
        int bytesOut = padding.unpad(tmp, 0, getBlockSize(), null);
        if (bytesOut < tmp.length) {
          System.arraycopy(tmp, 0, output, outputOffset, bytesOut);
        }
        outOff += bytesOut;
      }
    }
    reInit(null);
    
    return outOff;
  }
  
  public void setPadding(Padding pad)
  {
    padding = pad;
  }
  
  public int getOutputSize(int inputLength)
  {
    if ((padding == null) || (mode == 2)) {
      // Rounds the total up to a block multiple; e.g. 13 input, 0 buffered, blockSize 8 gives 16.
      return (inputLength + bufferedLength + getBlockSize() - 1) / getBlockSize() * getBlockSize();
    }
    try
    {
      return inputLength + bufferedLength + padding.padLength((inputLength + bufferedLength) % getBlockSize(), getBlockSize());
    }
    catch (IllegalBlockSizeException e) {}
    return -1;
  }
  
  void finishReInit()
  {
  }
  
  void prepare()
  {
    Zeroizer.clearBytes(this.buffer);
    this.bufferedLength = 0;
  }
  protected String getPaddingName()
  {
    if (padding == null) {
      return "NoPad";
    }
    return padding.getAlg();
  }
  
  public Object clone()
  {
    BufferedBlockCipher copy = (BufferedBlockCipher)super.clone();
    // The clone gets its own buffer, so pending bytes in one copy do not change the other.
    copy.buffer = CloneHelper.cloneBytes(buffer);
    return copy;
  }
  
  public void clearSensitiveData()
  {
    super.clearSensitiveData();
  }
}
