/*
 * Runs a block cipher in counter mode. A one-block IV seeds a counter, the engine encrypts each
 * counter value into one block of key stream, and the input is XORed with that stream, so the same
 * path serves both directions. setAlgorithmParams stores the IV, and init then calls finishReInit
 * to copy it into the counter and reset the position. process walks the stream across update calls
 * and records how much of the current block is already spent in bufferedBytes. Output always
 * matches input length, and no bytes are left for doFinal.
 */
package com.rsa.jcm.ec;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.AlgorithmParams;
import com.rsa.crypto.InvalidAlgorithmParameterException;
import com.rsa.crypto.InvalidKeyException;
import com.rsa.crypto.Key;
import com.rsa.crypto.SecureRandom;

public class CtrEngine
  extends BaseCipher
{
  private byte[] initializationVector;
  private byte[] counter;
  /**
   * Bytes of the current counter's key stream block already used, kept below the block size; the
   * counter advances only once a block is fully consumed.
   */
  private int bufferedBytes;

  public CtrEngine(ProviderContext context)
  {
    super(context);
  }

  String getModeName()
  {
    return "CTR";
  }

  void setAlgorithmParams(AlgorithmParams params)
    throws InvalidAlgorithmParameterException
  {
    super.setAlgorithmParams(params);

    if (!(params instanceof AlgInputParams))
    {
      throw new InvalidAlgorithmParameterException("Parameters object invalid for algorithm.");
    }
    byte[] iv = ParamReader.requireBytes((AlgInputParams)params, "iv");
    // The IV becomes the first counter block, so it must match the block size exactly; any other
    // length is rejected before the stored IV is touched.
    if (iv.length != getBlockSize())
    {
      throw new InvalidAlgorithmParameterException("Incorrect IV Length. Should be " + getBlockSize() + ".");
    }

    if (this.initializationVector == null)
    {
      this.initializationVector = new byte[getBlockSize()];
    }
    System.arraycopy(iv, 0, this.initializationVector, 0, getBlockSize());
  }

  void finishReInit()
  {
    // The counter starts as a fresh copy, so the stored IV itself is never advanced by processing.
    this.counter = new byte[this.initializationVector.length];
    System.arraycopy(this.initializationVector, 0, this.counter, 0, getBlockSize());

    this.bufferedBytes = 0;
  }

  void prepare()
  {
    Zeroizer.clearBytes(this.counter);
  }

  // Increments the 16-byte big-endian counter.
  private void incrementCounter(byte[] bytes)
  {
    // The carry moves left only while a byte wraps to zero: ...00 FF becomes ...01 00, and an
    // all-FF counter wraps to all zeros because the carry out of byte 0 is dropped.
    bytes[15] = ((byte)(bytes[15] + 1));
    if (bytes[15] == 0)
    {
      bytes[14] = ((byte)(bytes[14] + 1));
      if (bytes[14] == 0)
      {
        bytes[13] = ((byte)(bytes[13] + 1));
        if (bytes[13] == 0)
        {
          bytes[12] = ((byte)(bytes[12] + 1));
          if (bytes[12] == 0)
          {
            bytes[11] = ((byte)(bytes[11] + 1));
            if (bytes[11] == 0)
            {
              bytes[10] = ((byte)(bytes[10] + 1));
              if (bytes[10] == 0)
              {
                bytes[9] = ((byte)(bytes[9] + 1));
                if (bytes[9] == 0)
                {
                  bytes[8] = ((byte)(bytes[8] + 1));
                  if (bytes[8] == 0)
                  {
                    bytes[7] = ((byte)(bytes[7] + 1));
                    if (bytes[7] == 0)
                    {
                      bytes[6] = ((byte)(bytes[6] + 1));
                      if (bytes[6] == 0)
                      {
                        bytes[5] = ((byte)(bytes[5] + 1));
                        if (bytes[5] == 0)
                        {
                          bytes[4] = ((byte)(bytes[4] + 1));
                          if (bytes[4] == 0)
                          {
                            bytes[3] = ((byte)(bytes[3] + 1));
                            if (bytes[3] == 0)
                            {
                              bytes[2] = ((byte)(bytes[2] + 1));
                              if (bytes[2] == 0)
                              {
                                bytes[1] = ((byte)(bytes[1] + 1));

                                if (bytes[1] == 0)
                                {
                                  bytes[0] = ((byte)(bytes[0] + 1));
                                }
                              }
                            }
                          }
                        }
                      }
                    }
                  }
                }
              }
            }
          }
        }
      }
    }
  }

  public void init(int mode, Key key, AlgorithmParams params, SecureRandom random)
    throws InvalidAlgorithmParameterException, InvalidKeyException
  {
    super.init(mode, key, params, random);

    // Runs after super.init so the counter restarts from the stored IV and no partly used key
    // stream block survives into the new key.
    finishReInit();
  }

  protected void initEngine(int mode, Key key, AlgorithmParams params, SecureRandom random)
  {
    // The engine always gets mode 1, whatever mode was asked for: it only turns counter blocks
    // into key stream, and XOR with the same stream undoes itself.
    this.engine.init(1, key, params);
  }

  public int update(byte[] input, int inputOffset, int length, byte[] output, int outputOffset)
  {
    checkState();

    if (length <= 0)
    {
      return 0;
    }

    return process(input, inputOffset, output, outputOffset, length);
  }

  protected int process(byte[] input, int inputOffset, byte[] output, int outputOffset, int length)
  {
    byte[] keyStream;
    int blockSize = this.engine.getBlockSize();
    byte[] target;
    int targetOffset;
    // In-place operation goes through a temporary buffer.
    if (input == output)
    {
      // Key stream is written straight into target before the XOR, which would overwrite unread
      // input if both shared one array, so a separate buffer is used and copied back at the end.
      target = new byte[length];
      targetOffset = 0;
    }
    else
    {
      target = output;
      targetOffset = outputOffset;
    }

    int processed = 0;

    // Use up the rest of the partially consumed key stream block.
    if ((this.bufferedBytes > 0) && (length + this.bufferedBytes >= blockSize))
    {
      keyStream = new byte[blockSize];

      int count = this.engine.update(this.counter, 0, keyStream, 0);
      count -= this.bufferedBytes;

      for (int i = 0; i < count; i++)
      {
        target[(i + targetOffset)] = ((byte)(keyStream[(i + this.bufferedBytes)] ^ input[(i + inputOffset)]));
      }

      this.bufferedBytes = 0;

      incrementCounter(this.counter);

      processed += count;
      inputOffset += count;
      targetOffset += count;
    }

    while (length >= processed + blockSize)
    {
      int count = this.engine.update(this.counter, 0, target, targetOffset);

      for (int i = 0; i < count; i++)
      {
        target[(i + targetOffset)] = ((byte)(target[(i + targetOffset)] ^ input[(i + inputOffset)]));
      }

      incrementCounter(this.counter);

      processed += count;
      inputOffset += count;
      targetOffset += count;
    }

    // Continuing the example, 9 bytes remain: they use bytes 0..8 of the next counter's block, and
    // bufferedBytes becomes 9 without advancing the counter, so the next call regenerates that
    // block and starts at byte 9. If the first branch was skipped, as with 5 buffered and 3 new
    // bytes, bytes 5..7 are used and bufferedBytes becomes 8.
    if (length > processed)
    {
      keyStream = new byte[blockSize];
      int remaining = length - processed;

      this.engine.update(this.counter, 0, keyStream, 0);

      for (int i = 0; i < remaining; i++)
      {
        target[(i + targetOffset)] = ((byte)(keyStream[(i + this.bufferedBytes)] ^ input[(i + inputOffset)]));
      }

      this.bufferedBytes += remaining;
    }

    if (input == output)
    {
      System.arraycopy(target, 0, output, outputOffset, length);

      if (this.mode == 2)
      {
        Zeroizer.clearBytes(target);
      }
    }

    return length;
  }

  public int getOutputSize(int inputLength)
  {
    return inputLength;
  }

  public int doFinal(byte[] output, int outputOffset)
  {
    checkState();

    // update has already emitted output for every input byte, so nothing is written here and 0 is
    // returned.
    reInit(null);

    return 0;
  }

  public Object clone()
  {
    CtrEngine copy = (CtrEngine)super.clone();
    // The copy gets its own IV and counter arrays, so advancing one object's stream leaves the
    // other's position alone.
    copy.initializationVector = CloneHelper.cloneBytes(this.initializationVector);
    copy.counter = CloneHelper.cloneBytes(this.counter);
    return copy;
  }

  public void clearSensitiveData()
  {
    super.clearSensitiveData();
    // After this, setAlgorithmParams must run before finishReInit, which reads the IV length.
    Zeroizer.clearBytes(this.initializationVector);
    this.initializationVector = null;

    this.counter = null;
    this.bufferedBytes = 0;
  }
}
