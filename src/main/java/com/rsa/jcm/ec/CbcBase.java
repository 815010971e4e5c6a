package com.rsa.jcm.ec;

import com.rsa.crypto.BadPaddingException;
import com.rsa.crypto.IllegalBlockSizeException;
import com.rsa.crypto.NoSuchAlgorithmException;

/**
 * Ciphertext stealing on top of a block mode; up to two blocks stay buffered
 * so the last two can be handled together in doFinal.
 */
abstract class CbcBase extends CbcMode
{
  int blockSize;

  CbcBase(ProviderContext paramProviderContext)
  {
    super(paramProviderContext);
  }

  /** Ciphertext stealing never pads, so only a null padding is accepted. */
  public void setPadding(Padding padding)
  {
    if (padding != null)
      throw new NoSuchAlgorithmException("Invalid padding algorithm for cipher.");
  }

  void initBuffers() {
    this.blockSize = this.engine.getBlockSize();
    // Two blocks are kept so the final full block and any partial block reach doFinal together.
    this.buffer = new byte[2 * this.blockSize];
    this.bufferedLength = 0;
  }
  public int update(byte[] paramArrayOfByte1, int paramInt1, int paramInt2, byte[] paramArrayOfByte2, int paramInt3) {
    if (this.mode == 0) {
      throw new IllegalStateException("Object has not been initialized.");
    }
    if (paramArrayOfByte1 == null) return 0;

    int i = 0;

    // Input first tops the buffer up to two blocks; if it all fits, nothing is emitted yet.
    int j = Math.min(2 * this.blockSize - this.bufferedLength, paramInt2);
    System.arraycopy(paramArrayOfByte1, paramInt1, this.buffer, this.bufferedLength, j);

    this.bufferedLength += j; paramInt1 += j; paramInt2 -= j;
    if (paramInt2 <= 0) return 0;

    processBlock(this.buffer, 0, paramArrayOfByte2, paramInt3);
    paramInt3 += this.blockSize;
    i += this.blockSize;

    // At most one block of input is left, so only the first buffered block is emitted. blockSize
    // plus the remainder bytes are kept, so doFinal still sees the last full block.
    if (paramInt2 <= this.blockSize) {
      System.arraycopy(this.buffer, this.blockSize, this.buffer, 0, this.blockSize);
      System.arraycopy(paramArrayOfByte1, paramInt1, this.buffer, this.blockSize, paramInt2);

      this.bufferedLength = (this.blockSize + paramInt2); return i;
    }

    processBlock(this.buffer, this.blockSize, paramArrayOfByte2, paramInt3);
    i += this.blockSize;
    paramInt3 += this.blockSize;

    // Stops with more than one and at most two blocks left. With 16-byte blocks and 40 bytes
    // remaining, one block is processed and 24 are buffered.
    while (paramInt2 > 2 * this.blockSize) {
      processBlock(paramArrayOfByte1, paramInt1, paramArrayOfByte2, paramInt3);
      paramInt1 += this.blockSize;
      paramInt3 += this.blockSize;
      i += this.blockSize;
      paramInt2 -= this.blockSize;
    }

    System.arraycopy(paramArrayOfByte1, paramInt1, this.buffer, 0, paramInt2);
    this.bufferedLength = paramInt2;

    return i;
  }
  public int doFinal(byte[] paramArrayOfByte, int paramInt) throws BadPaddingException, IllegalBlockSizeException {
    if (this.mode == 0) {
      throw new IllegalStateException("Object has not been initialized.");
    }
    if (this.bufferedLength < this.blockSize) {
      throw new IllegalBlockSizeException("CTS requires at least 1 full block of input");
    }

    byte[] arrayOfByte1 = new byte[this.blockSize];
    byte[] arrayOfByte2 = new byte[this.blockSize];

    // These are the tail length and its shortfall: 21 bytes buffered with 16-byte blocks give 5
    // and 11. The return value is always the buffered total.
    int i = this.bufferedLength - this.blockSize;
    int j = this.blockSize - i;

    boolean bool = this.bufferedLength != this.blockSize;

    if (this.mode == 1) {
      processBlock(this.buffer, 0, arrayOfByte1, 0);
      if (bool) {
        // When encrypting, the partial last block is zero-filled before processing.
        byte[] arrayOfByte3 = new byte[j];
        System.arraycopy(arrayOfByte3, 0, this.buffer, this.blockSize + i, j);
        processBlock(this.buffer, this.blockSize, arrayOfByte2, 0);
        processTailPair(arrayOfByte1, arrayOfByte2, i, paramArrayOfByte, paramInt);
      } else {
        System.arraycopy(arrayOfByte1, 0, paramArrayOfByte, paramInt, this.blockSize);
      }

    }
    else if (bool)
      processTail(paramArrayOfByte, paramInt, i, j);
    else {
      processBlock(this.buffer, 0, paramArrayOfByte, paramInt);
    }
    // Resets state so the object can be reused.
    reInit(null);
    return this.blockSize + i;
  }

  abstract void processTail(byte[] paramArrayOfByte, int paramInt1, int paramInt2, int paramInt3);

  abstract void processTailPair(byte[] paramArrayOfByte1, byte[] paramArrayOfByte2, int paramInt1, byte[] paramArrayOfByte3, int paramInt2);

  public int getOutputSize(int paramInt)
  {
    // Upper bound: the buffered bytes plus the new input.
    return this.bufferedLength + paramInt;
  }
}
