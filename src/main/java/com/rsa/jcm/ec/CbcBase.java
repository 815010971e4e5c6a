/*
 * Implements ciphertext stealing over a block engine, so output length equals input length and no
 * padding is added. update keeps between one and two blocks of input buffered and emits everything
 * before them through processBlock. doFinal then handles the last full block plus any partial
 * tail, and subclasses lay out the stolen bytes in processTail and processTailPair. initBuffers
 * must run before update or doFinal, since it sets blockSize and sizes the buffer.
 */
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
  /**
   * Copied from the engine by initBuffers; zero until then.
   */
  int blockSize;

  CbcBase(ProviderContext providerContext)
  {
    super(providerContext);
  }

  /** Ciphertext stealing never pads, so only a null padding is accepted. */
  public void setPadding(Padding padding)
  {
    if (padding != null)
      throw new NoSuchAlgorithmException("Invalid padding algorithm for cipher.");
  }

  void initBuffers() {
    this.blockSize = this.engine.getBlockSize();
    this.buffer = new byte[2 * this.blockSize];
    this.bufferedLength = 0;
  }
  public int update(byte[] in, int inOff, int len, byte[] out, int outOff) {
    if (this.mode == 0) {
      throw new IllegalStateException("Object has not been initialized.");
    }
    if (in == null) return 0;

    int bytesOut = 0;

    // Fills the two-block buffer first; when the input fits in it, nothing is emitted and 0 is
    // returned.
    int toCopy = Math.min(2 * this.blockSize - this.bufferedLength, len);
    System.arraycopy(in, inOff, this.buffer, this.bufferedLength, toCopy);

    this.bufferedLength += toCopy; inOff += toCopy; len -= toCopy;
    if (len <= 0) return 0;

    processBlock(this.buffer, 0, out, outOff);
    outOff += this.blockSize;
    bytesOut += this.blockSize;

    // With a 16-byte block, an empty buffer and 40 input bytes: 32 are buffered, the first block
    // is emitted, and the remaining 8 join the second block, leaving 24 buffered and returning 16.
    if (len <= this.blockSize) {
      System.arraycopy(this.buffer, this.blockSize, this.buffer, 0, this.blockSize);
      System.arraycopy(in, inOff, this.buffer, this.blockSize, len);

      this.bufferedLength = (this.blockSize + len); return bytesOut;
    }

    processBlock(this.buffer, this.blockSize, out, outOff);
    bytesOut += this.blockSize;
    outOff += this.blockSize;

    // Stops while more than one block is left, so the buffer ends up holding at least blockSize +
    // 1 and at most 2 * blockSize bytes.
    while (len > 2 * this.blockSize) {
      processBlock(in, inOff, out, outOff);
      inOff += this.blockSize;
      outOff += this.blockSize;
      bytesOut += this.blockSize;
      len -= this.blockSize;
    }

    System.arraycopy(in, inOff, this.buffer, 0, len);
    this.bufferedLength = len;

    return bytesOut;
  }
  public int doFinal(byte[] out, int outOff) throws BadPaddingException, IllegalBlockSizeException {
    if (this.mode == 0) {
      throw new IllegalStateException("Object has not been initialized.");
    }
    if (this.bufferedLength < this.blockSize) {
      throw new IllegalBlockSizeException("CTS requires at least 1 full block of input");
    }

    byte[] firstBlock = new byte[this.blockSize];
    byte[] secondBlock = new byte[this.blockSize];

    // With a 16-byte block and 24 buffered bytes, tailLength and shortfall are both 8, and 24
    // bytes are written.
    int tailLength = this.bufferedLength - this.blockSize;
    int shortfall = this.blockSize - tailLength;

    boolean hasTail = this.bufferedLength != this.blockSize;

    if (this.mode == 1) {
      processBlock(this.buffer, 0, firstBlock, 0);
      if (hasTail) {
        byte[] zeros = new byte[shortfall];
        // Zeroes the bytes after the tail so the second block is processed as a full block.
        System.arraycopy(zeros, 0, this.buffer, this.blockSize + tailLength, shortfall);
        processBlock(this.buffer, this.blockSize, secondBlock, 0);
        processTailPair(firstBlock, secondBlock, tailLength, out, outOff);
      } else {
        System.arraycopy(firstBlock, 0, out, outOff, this.blockSize);
      }

    }
    else if (hasTail)
      processTail(out, outOff, tailLength, shortfall);
    else {
      processBlock(this.buffer, 0, out, outOff);
    }
    // The return value below uses only the local tailLength and blockSize.
    reInit(null);
    return this.blockSize + tailLength;
  }

  abstract void processTail(byte[] out, int outOff, int tailLength, int shortfall);

  abstract void processTailPair(byte[] first, byte[] second, int tailLength, byte[] out, int outOff);

  /**
   * Stealing adds no padding, so the output is exactly the buffered bytes plus the new input.
   */
  public int getOutputSize(int inputLength)
  {
    return this.bufferedLength + inputLength;
  }
}
