/*
 * Wraps and unwraps key data with a block cipher engine over 8-byte semiblocks, carrying an 8-byte
 * integrity word through each block encryption. Subclasses supply the initial value, whether
 * padding applies, which input lengths are allowed, and the final check and copy in finishUnwrap.
 * init must run before encryptBlock or decryptBlock, because it keys the shared engine. Both entry
 * points check the input length and then delegate to wrapWith or unwrapWith, which zeroize their
 * temporary buffers in finally blocks.
 */
package com.rsa.jcm.ec;

import com.rsa.crypto.CryptoException;
import com.rsa.crypto.IllegalBlockSizeException;
import com.rsa.crypto.InvalidAlgorithmParameterException;
import com.rsa.crypto.InvalidKeyException;
import com.rsa.crypto.Key;

/**
 * Key wrapping on top of a block cipher engine, with optional padding.
 */
abstract class KeyWrapCipher implements BlockCipher2 {

   private static final int WRAP_ROUNDS = 6;
   /**
    * SEMIBLOCK_SIZE is 64 / 8 = 8 bytes. HALF_SEMIBLOCK * 2 is used below as offset 8, the start
    * of the right half of a 16-byte cipher block.
    */
   protected static final int SEMIBLOCK_SIZE = Long.SIZE / 8;
   protected static final int HALF_SEMIBLOCK = SEMIBLOCK_SIZE / 2;
   protected static final int AES_BLOCK_SIZE = 16;
   protected BlockCipherEngine engine = new BlockCipherEngine();
   protected boolean wrapping;

   protected static final String INVALID_KEY_DATA_MSG = "Invalid number of key data bytes."; //$NON-NLS-1$

   abstract byte[] getInitialValue();

   abstract boolean isPadded();

   abstract boolean isValidLength(int datalen);

   public int getBlockSize() {
      return SEMIBLOCK_SIZE;
   }

   public void init(int mode, Key key) throws InvalidKeyException {
      engine.init(mode, key, null);
      // Only mode 1 sets wrapping; the engine is keyed with no extra parameters.
      wrapping = (mode == 1);
   }

   public int decryptBlock(byte[] in, int inoffset, byte[] out, int outoffset) {

      // The length checked is every byte from inoffset to the end of in, not a caller-chosen
      // count.
      if (!isValidLength(in.length - inoffset))
         throw new InvalidAlgorithmParameterException(INVALID_KEY_DATA_MSG);

      return unwrapWith(in, inoffset, out, outoffset, engine);
   }

   public int encryptBlock(byte[] in, int inoffset, byte[] out, int outoffset) {
      if (!isValidLength(in.length - inoffset))
         throw new InvalidAlgorithmParameterException(INVALID_KEY_DATA_MSG);

      return wrapWith(in, inoffset, out, outoffset, engine);
   }

   /**
    * Wrap the key
    */
   int wrapWith(byte[] in, int inoffset, byte[] out, int outoffset, BlockCipherEngine engine) {

      // n counts whole semiblocks only; for example, 20 input bytes give n = 2 here.
      int n = (in.length - inoffset) / SEMIBLOCK_SIZE; // number of 64-bit
                                                      // blocks
      int padlen = 0; // in bytes
      byte[] a = CloneHelper.cloneBytes(getInitialValue());
      int inlen = in.length - inoffset;

      if (isPadded()) {

         // When padded, the initial value becomes the first 4 bytes of getInitialValue followed by
         // the 4-byte input length.
         a = buildIv(inlen);

         // For 20 input bytes, padlen is 4, so n rises to 3.
         if ((padlen = paddingLength(inlen)) > 0)
            n++;
      }
      byte[] r = null; // input of blockcipher
      byte[] twordarr = null;
      byte[] r0to1 = null;
      byte[] dout = new byte[2 * SEMIBLOCK_SIZE];

      try {
         // r holds the input followed by padlen zero bytes, taken from the new array's defaults.
         r = copyPadded(in, inoffset, padlen);

         // A single semiblock is wrapped by one encryption of A followed by r, giving 16 output
         // bytes with no rounds.
         if (n == 1) {

            setBlockInput(r, a, 0, dout);
            engine.encryptBlock(dout, 0, out, outoffset);
            return 2 * SEMIBLOCK_SIZE;

         } else {
            // wrapping
            twordarr = a;
            r0to1 = new byte[engine.getBlockSize()];

            // Each step encrypts A followed by R[i]. The left 8 bytes XOR counter t = j * n + i
            // become the new A, and the right 8 bytes replace R[i]; with n = 3, t runs from 1 to
            // 18.
            for (int j = 0; j < WRAP_ROUNDS; j++) {

               for (int i = 1; i <= n; i++) {

                  setBlockInput(r, twordarr, i - 1, dout);

                  engine.encryptBlock(dout, 0, r0to1, 0);

                  long t = j * n + i;
                  long lxor = ByteUtil.readLong(r0to1, 0, SEMIBLOCK_SIZE) ^ t;
                  twordarr = ByteUtil.longToBytes(lxor);
                  System.arraycopy(r0to1, HALF_SEMIBLOCK * 2, r, (i - 1) * SEMIBLOCK_SIZE, HALF_SEMIBLOCK * 2);
               }
            }

            // The output is the final A followed by the n semiblocks of r, so 8 + 8n bytes.
            System.arraycopy(twordarr, 0, out, outoffset, SEMIBLOCK_SIZE);
            System.arraycopy(r, 0, out, outoffset + SEMIBLOCK_SIZE, n * SEMIBLOCK_SIZE);
            return twordarr.length + r.length;
         }

      } finally {
         Zeroizer.zeroize(r);
         Zeroizer.zeroize(twordarr);
         Zeroizer.zeroize(r0to1); 
         Zeroizer.zeroize(a);
         Zeroizer.zeroize(dout);
      }
   }

   static int paddingLength(int inlen) {
      // For example, inlen 13 gives 3, while inlen 16 gives 8, which is reset to 0.
      int padlen = SEMIBLOCK_SIZE - (inlen % SEMIBLOCK_SIZE);
      if (padlen == SEMIBLOCK_SIZE)
         padlen = 0;
      return padlen;
   }

   /**
    * Unwrap the key
    */
   int unwrapWith(byte[] in, int inoffset, byte[] out, int outoffset, BlockCipherEngine engine) {
      // For example, 24 input bytes give n = 2.
      int n = ((in.length - inoffset) / SEMIBLOCK_SIZE) - 1; // number of 64-bit blocks after the first

      byte[] r = new byte[in.length - inoffset];
      byte[] awordarr = new byte[SEMIBLOCK_SIZE];
      byte[] r0to1 = new byte[SEMIBLOCK_SIZE * 2];
      byte[] dout = new byte[AES_BLOCK_SIZE];

      try {
         System.arraycopy(in, inoffset, awordarr, 0, SEMIBLOCK_SIZE);
         // r keeps the whole input, so semiblock R[i] sits at offset 8 * i and offset 0 holds the
         // wrapped A.
         System.arraycopy(in, inoffset, r, 0, r.length);

         // For a 16-byte input, one block decryption yields A in bytes 0 to 7 of r and the key
         // semiblock in bytes 8 to 15.
         if (n == 1) {
            engine.decryptBlock(in, inoffset, r, 0);
            System.arraycopy(r, 0, awordarr, 0, SEMIBLOCK_SIZE);
         } else {
            // Reverses the wrap steps by counting j and i down, so t repeats the wrap counters in
            // reverse order. A XOR t, joined with R[i], is decrypted; the left half becomes A and
            // the right half replaces R[i].
            for (int j = WRAP_ROUNDS - 1; j >= 0; j--) {

               for (int i = n; i >= 1; i--) {
                  long t = j * n + i;
                  long lxor = ByteUtil.readLong(awordarr, 0, SEMIBLOCK_SIZE) ^ t;

                  byte[] twordarr = ByteUtil.longToBytes(lxor);

                  setBlockInput(r, twordarr, i, dout);

                  engine.decryptBlock(dout, 0, r0to1, 0);

                  System.arraycopy(r0to1, 0, awordarr, 0, SEMIBLOCK_SIZE);
                  System.arraycopy(r0to1, HALF_SEMIBLOCK * 2, r, SEMIBLOCK_SIZE * i, SEMIBLOCK_SIZE);
               }
            }
         }

         // finishUnwrap returns -1 on failure, which is turned into an exception here.
         int dtotal = finishUnwrap(awordarr, n, r, out, outoffset);

         if (dtotal == -1) {
            throw new IllegalBlockSizeException("Problem unwrapping the key."); //$NON-NLS-1$
         }

         return dtotal;

      } finally {
         Zeroizer.zeroize(r);
         Zeroizer.zeroize(awordarr);
         Zeroizer.zeroize(r0to1);
         Zeroizer.zeroize(dout);
      }
   }

   abstract int finishUnwrap(byte[] a, int n, byte[] r, byte[] out, int outoffset);

   /**
    * Puts twordarr in bytes 0 to 7 of dout and semiblock i of r in bytes 8 to 15.
    */
   private void setBlockInput(byte[] r, byte[] twordarr, int i, byte[] dout) {
      System.arraycopy(twordarr, 0, dout, 0, SEMIBLOCK_SIZE);
      System.arraycopy(r, i * SEMIBLOCK_SIZE, dout, SEMIBLOCK_SIZE, SEMIBLOCK_SIZE);
   }

   private byte[] copyPadded(byte[] in, int inoffset, int padlen) {
      byte[] r = new byte[in.length - inoffset + padlen];
      System.arraycopy(in, inoffset, r, 0, r.length - padlen);
      return r;
   }

   private byte[] buildIv(int inlen) {
      byte[] a;
      a = new byte[8];
      // Only the first 4 bytes of getInitialValue are kept; the input length fills bytes 4 to 7.
      System.arraycopy(getInitialValue(), 0, a, 0, 4);
      System.arraycopy(ByteUtil.intToBytes(inlen), 0, a, 4, 4);
      return a;
   }

   public void clearSensitiveData() {
      Zeroizer.zeroize(engine);
   }

   public Object clone() {
      try {
         KeyWrapCipher c = (KeyWrapCipher) super.clone();
         // Each clone gets its own engine, so the copies don't share keyed engine state.
         c.engine = (BlockCipherEngine) engine.clone();
         return c;
      } catch (CloneNotSupportedException e) {
         throw new CryptoException("Object.clone() unexpectedly threw CloneNotSupportedException."); //$NON-NLS-1$
      }
   }

   public abstract int getOutputSize(int inlen);

   public abstract String getAlg();

}
