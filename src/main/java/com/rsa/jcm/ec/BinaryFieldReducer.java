package com.rsa.jcm.ec;

/**
 * Reduces binary-field polynomials word by word, using x^m = x^k + 1 with k from
 * reductionExponent.
 */
class BinaryFieldReducer extends BinaryFieldBase {

  BinaryFieldReducer(ECField field, BinaryPolynomial reduction) {
    super(field, reduction);
  }

  /*
   * Reduce this polynomial modulo the reducing polynomial for this field, and write the
   * result back into the polynomial. The coefficients are handled as 32-bit words.
   */
  void reduceWords(BinaryPolynomial poly) {
    int m = field.getFieldSize();
    int m2 = m >>> 1;
    int nWords = field.getWordCount();
    // Room for a product of two field elements, up to degree 2m-2.
    int[] coeffs = poly.getWords(2 * WordUtil.wordsForBits(m));
    int k = field.getPolyTerm1();
    
    // These buffers are used by several steps below; allocate them just once.
    int[] temp1 = new int[nWords+1];
    // The extra word receives the carry shifted out of the top word.
    int[] temp2 = new int[nWords+1];

    // Take the words holding the bits from m-1+m/2 upward.
    int start1 = m-1+m2 >>> 5;
    // The high half runs from bit m-1+m/2 to 2m-2. For example, m 233 gives bits 348 to 464: words
    // 10 to 14, five words, starting at bit 28.
    int nWords1 = (2*m-2 >>> 5) - start1 + 1;
    int bitShift1 = (m-1+m2) % 32;
    {
      temp1[nWords1] = 0;
      System.arraycopy(coeffs, start1, temp1, 0, nWords1);
      // Clear out any bits below the one we are interested in.
      temp1[0] = (temp1[0] >>> bitShift1) << bitShift1;

      // Fold them back in aligned to bit m/2-1+k.
      int start2 = m2-1+k >>> 5;
      int end2 = m-2+k >>> 5;
      int bitShift2 = (m2-1+k) % 32;
      temp2[nWords1] = 0;
      // The bit at i-m+k takes x^i. The two-pass split needs this fold to land below bit m-1+m/2,
      // meaning k is at most m/2.
      if (bitShift1 >= bitShift2)
        PolyMath.shiftRightCopy(temp1, nWords1-1, bitShift1-bitShift2, temp2);
      else {
        int carry = PolyMath.shiftLeft(temp1, nWords1-1, bitShift2-bitShift1, temp2);
        if (carry != 0)
          temp2[nWords1] = carry;
      }
    
      // Add to coeffs.
      for (int j = end2 - start2; j >= 0; j--)
        coeffs[start2 + j] ^= temp2[j];
    }

    // Fold the same bits back in aligned to bit m/2-1.
    {
      int start = m2-1 >>> 5;
      int end = m-2 >>> 5;
      int bitShift = (m2-1) % 32;
      temp2[end] = 0;
      if (bitShift1 > bitShift)
        PolyMath.shiftRightInto(temp1, nWords1-1, bitShift1-bitShift, temp2, start);
      else {
        int carry = PolyMath.shiftLeftInto(temp1, nWords1-1, bitShift-bitShift1, temp2, start);
        if (carry != 0)
          temp2[end] = carry;
      }
    
      // Add to coeffs.
      for (int j = start; j <= end; j++)
        coeffs[j] ^= temp2[j];
    }

    // Clear out the bits that were just folded down.
    WordUtil.clearHighBits(coeffs, (m-1+m2 >>> 5)+1, (m-1+m2) % 32);
    
    {
      // Extract the bits from m upward into temp1 and fold them back in aligned to bit k.
      int qstart = m >>> 5;
      int qend = m-2+m2 >>> 5;
      int qBitShift = m % 32;
      // The remaining bits m to m-2+m/2 are moved down so they start at bit 0 of temp1.
      PolyMath.shiftRightFrom(coeffs, qstart, qend - qstart, qBitShift, temp1);
      
      int temp2Length = WordUtil.wordsForBits(m2-1);
      int mask2start = k >>> 5;
      int mask2end = m2-2+k >>> 5;
      int bitShift2 = k % 32;
      temp2[mask2end] = 0;
      int carry = PolyMath.shiftLeftInto(temp1, temp2Length-1, bitShift2, temp2, mask2start);
      if (carry != 0)
        temp2[mask2end] = carry;
      for (int j = mask2start; j <= mask2end; j++)
        coeffs[j] ^= temp2[j];
    }
    
    {
      // Add the extracted bits to the low words as well.
      int mask1end = m2-2 >>> 5;
      // This is the x^0 term of the fold: bits at i-m cover 0 to m/2-2.
      for (int j = mask1end; j >= 0; j--)
        coeffs[j] ^= temp1[j];
    }

    // Clear everything above the field size and store the remainder.
    WordUtil.clearHighBits(coeffs, nWords, m % 32); 
    poly.setWords(coeffs, nWords);
  }

}
