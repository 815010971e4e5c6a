/*
 * Supplies the padded AES key-wrap variant to KeyWrapCipher: a 4-byte integrity constant, the
 * padded flag and the wrapped/unwrapped size rules. After the base class unwraps, finishUnwrap
 * checks the recovered 8-byte check block (constant plus a 32-bit data length) and the zero
 * padding before copying the key data out.
 */
package com.rsa.jcm.ec;

import com.rsa.crypto.CryptoException;

public final class AesKeyWrapPadded extends KeyWrapCipher
{
  private static final byte[] integrityIv = { -90, 89, 89, -90 };

  public String getAlg()
  {
    return "AESKeyWrapRFC5649";
  }

  byte[] getInitialValue()
  {
    return integrityIv;
  }

  boolean isPadded()
  {
    return true;
  }

  public int getOutputSize(int length)
  {
    if (!isValidLength(length))
      throw new CryptoException(INVALID_KEY_DATA_MSG);
    // Unwrapping drops the 8-byte check block, so 24 input bytes give 16; wrapping adds that block
    // plus the padding for the length.
    return this.wrapping ? length + paddingLength(length) + 8 : length - 8;
  }

  public boolean isValidLength(int length)
  {
    if (this.wrapping)
      return length > 0;
    // Unwrap input must be whole 8-byte blocks and at least two of them: the check block and one
    // data block.
    return (length % 8 == 0) && (length >= 16);
  }

  /**
   * Returns -1 instead of throwing, so every failed check ends the same way for the caller.
   */
  int finishUnwrap(byte[] integrityCheck, int blockCount, byte[] unwrapped, byte[] output, int outputOffset)
  {
    boolean valid = ByteUtil.rangesEqual(integrityIv, 0, 4, integrityCheck, 0, 4);
    int dataLength = ByteUtil.readInt(integrityCheck, 4, 4);
    if (valid)
      valid = (8 * (blockCount - 1) < dataLength) && (dataLength <= 8 * blockCount);
    if (valid)
    {
      // the padding bytes after the key data must all be zero
      int padLength = 8 * blockCount - dataLength;
      valid = ByteUtil.rangesEqual(new byte[padLength], 0, padLength, unwrapped, unwrapped.length - padLength, padLength);
    }
    if (valid)
    {
      // Key data starts after the first 8 bytes of unwrapped.
      System.arraycopy(unwrapped, 8, output, outputOffset, dataLength);
      return dataLength;
    }
    return -1;
  }
}
