/*
 * Implements the RC5 block cipher on two 32-bit little-endian words, so each block is 8 bytes. The
 * constructor sizes the round-key table from the round count, and setKey fills it from key bytes.
 * encryptBlock and decryptBlock both read that table, so setKey must run first. clone gives the
 * copy its own table.
 */
package com.rsa.jcm.ec;

public final class RC5Cipher extends SensitiveCloneable {

   // Generated magic numbers P and Q from RC5 spec.
   private static final int magicP = 0xB7E15163; // 10110111111000010101000101100011b
   private static final int magicQ = 0x9E3779B9; // 10011110001101111001101110111001b
   
   private int[] keyTable;
   private final int tableLength;
   
   public RC5Cipher (int roundCounts) {
      // Two words per round plus two for the initial additions; e.g. 12 rounds gives 26 entries.
      tableLength = (roundCounts * 2) + 2;
      keyTable = new int[tableLength];
   }
   
   public Object clone()
   {
      RC5Cipher copy = (RC5Cipher)super.clone();
      copy.keyTable = CloneHelper.cloneInts(this.keyTable);
      return copy;
   }

   // Expands the key bytes into the round key table.
   void setKey (byte[] keyBytes) {
      Zeroizer.clearInts(keyTable);
      byte[] key = keyBytes;
      int i = 0;
      int l = key.length;
      // The key word count rounds the byte count up to whole words, and an empty key still gets
      // one zero word; e.g. 10 bytes give 3 words.
      if (l == 0) l = 1;
      l = (l+3)/4;
      int[] words = new int[l];
      int iw = 0, w;
      while (i < key.length-3) {
         w = (key[i]&0xff) | ((key[i+1]&0xff) << 8) | ((key[i+2]&0xff) << 16) | ((key[i+3]&0xff) << 24);
         i = i+4;
         words[iw++] = w;
      }
      // The last 1 to 3 bytes are packed low byte first into the final word.
      if (i < key.length) {
         w = 0;
         int shift = 0;
         do {
            w |= (key[i++]&0xff) << shift;
            shift += 8;
         } while (i < key.length);
         words[iw] = w;
      }
      keyTable[0] = magicP;
      // Each entry is the previous one plus magicQ, wrapping mod 2^32.
      for (i = 1; i < tableLength; ++i) {
         keyTable[i] = keyTable[i-1] + magicQ;
      }
      int ia = 0;
      int ib = 0;
      int a = 0;
      int b = 0;
      int cycle;
      // Mixing runs three times the larger of the key word count and the table length, cycling
      // both indexes; e.g. 4 key words and 26 entries give 78 steps.
      if (l > tableLength) {
         cycle = 3*l;
      } else {
         cycle = 3*tableLength;
      }
      i = 0;
      do {
         a += b + keyTable[ia];
         a = (a<<3)|(a>>>(32-3));
         keyTable[ia] = a;
         int sum = a + b;
         b = words[ib] + sum;
         b = (b<<(sum&0x1f))|(b>>>(32-(sum&0x1f)));
         words[ib] = b;
         if (++ia >= tableLength)
            ia = 0;
         if (++ib >= l)
            ib = 0;
         ++i;
      } while (i < cycle);
      Zeroizer.clearInts(words);
   }
   void encryptBlock (byte[] inbuf, int inOff, byte[] outbuf, int outOff) {
      int a = (inbuf[inOff]&0xff) | ((inbuf[inOff+1]&0xff) << 8) |
             ((inbuf[inOff+2]&0xff) << 16) | ((inbuf[inOff+3]&0xff) << 24);
      a += keyTable[0];
      int b = (inbuf[inOff+4]&0xff) | ((inbuf[inOff+5]&0xff) << 8) |
             ((inbuf[inOff+6]&0xff) << 16) | ((inbuf[inOff+7]&0xff) << 24);
      b += keyTable[1];
      for (int i = 2; i < tableLength; i=i+2) {
         a = a ^ b;
         // The rotation uses only the low 5 bits; when they are 0, Java masks the right shift of
         // 32 to 0, so the value stays unchanged.
         a = (a<<(b&0x1f))|(a>>>(32-(b&0x1f)));
         a += keyTable[i];
         b = b ^ a;
         b = (b<<(a&0x1f))|(b>>>(32-(a&0x1f)));
         b += keyTable[i+1];
      }
      outbuf[outOff++] =  (byte)a;
      outbuf[outOff++] = (byte)(a >>> 8);
      outbuf[outOff++] = (byte)(a >>> 16);
      outbuf[outOff++] = (byte)(a >>> 24);
      
      outbuf[outOff++] = (byte)b;
      outbuf[outOff++] = (byte)(b >>> 8);
      outbuf[outOff++] = (byte)(b >>> 16);
      outbuf[outOff  ] = (byte)(b >>> 24);
   }
   void decryptBlock (byte[] inbuf, int inOff, byte[] outbuf, int outOff) {
      int a = (inbuf[inOff]&0xff) | ((inbuf[inOff+1]&0xff) << 8) |
             ((inbuf[inOff+2]&0xff) << 16) | ((inbuf[inOff+3]&0xff) << 24);
      int b = (inbuf[inOff+4]&0xff) | ((inbuf[inOff+5]&0xff) << 8) |
             ((inbuf[inOff+6]&0xff) << 16) | ((inbuf[inOff+7]&0xff) << 24);
      // Undoes the rounds from the last key pair down to entries 2 and 3, rotating right, and then
      // removes the first two entries.
      for (int i = tableLength-1; i > 2; i = i-2) {
         b -= keyTable[i];
         b = (b>>>(a&0x1f))|(b<<(32-(a&0x1f)));
         b ^= a;
         a -= keyTable[i-1];
         a = (a>>>(b&0x1f))|(a<<(32-(b&0x1f)));
         a ^= b;
      }
      a -= keyTable[0];
      b -= keyTable[1];
      outbuf[outOff++] =  (byte)a;
      outbuf[outOff++] = (byte)(a >>> 8);
      outbuf[outOff++] = (byte)(a >>> 16);
      outbuf[outOff++] = (byte)(a >>> 24);
      
      outbuf[outOff++] = (byte)b;
      outbuf[outOff++] = (byte)(b >>> 8);
      outbuf[outOff++] = (byte)(b >>> 16);
      outbuf[outOff  ] = (byte)(b >>> 24);
   }

   /**
    * The table then holds zeros until setKey expands a key again.
    */
   public void clearSensitiveData() {
     Zeroizer.clearInts(this.keyTable);
   }
}
