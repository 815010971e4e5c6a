/*
 * Performs unsigned multi-word arithmetic on int arrays that hold a number least significant word
 * first. Addition and subtraction ripple a carry or borrow through a long, and the shifts pass
 * bits from word to word. Lengths are given apart from the arrays, and each method reports what
 * overflowed as its return value instead of growing the target.
 */
package com.rsa.jcm.ec;

public class PolyMath {

  /**
   * Computes left minus right into result and returns the final borrow, 0 or -1, taken by an
   * arithmetic shift of each long difference; left is read as at least rightLength words. Example:
   * left {0, 1}, right {1} gives word 0 as 0xFFFFFFFF with borrow -1, which turns word 1 into 0
   * and returns 0.
   */
  public static int subtract(int[] left,
                             int leftLength,
                             int[] right,
                             int rightLength,
                             int[] result) {
    long borrow = 0L;
    int j = 0;
    for (; j < rightLength; ++j) {
      long diff = (left[j] & 0xFFFFFFFFL) -
                  (right[j] & 0xFFFFFFFFL) + borrow;
      result[j] = (int)diff;
      borrow = (diff >> 32);
    }

    if (leftLength == rightLength) {
      return (int)borrow;
    }

    // A separate result first gets the untouched high words of left, then j is rewound so the
    // borrow loop works on those copies; when result is left they are already in place.
    if (result != left) {
      for (; j < leftLength; ++j) {
        result[j] = left[j];
      }
      j = rightLength;
    }

    for (; (borrow != 0L) && (j < leftLength); ++j) {
      long sum = (result[j] & 0xFFFFFFFFL) + borrow;

      result[j] = (int)sum;
      borrow = (sum >> 32);
    }

    return (int)borrow;
  }

  /**
   * Computes left plus right into result, whichever is longer, and returns the final carry as 0 or
   * 1. The length branch decides which operand supplies the high words past the shorter length
   * before the carry is rippled into them.
   */
  public static int add(int[] left,
                        int leftLength,
                        int[] right,
                        int rightLength,
                        int[] result) {
    long carry = 0L;
    int i = 0;

    if (leftLength >= rightLength) {
      for (; i < rightLength; ++i) {
        carry = (left[i] & 0xFFFFFFFFL) +
              (right[i] & 0xFFFFFFFFL) + carry;
        result[i] = (int)carry;
        carry >>>= 32;
      }

      if (leftLength == rightLength) {
        return ((int)carry);
      }

      if (result != left) {
        for (; i < leftLength; ++i) {
          result[i] = left[i];
        }
        i = rightLength;
      }

      for (; (carry != 0L) && (i < leftLength); ++i) {
        carry = (result[i] & 0xFFFFFFFFL) + carry;
        result[i] = (int)carry;
        carry >>>= 32;
      }
      return ((int)carry);
    }

    for (; i < leftLength; ++i) {
      carry = (left[i] & 0xFFFFFFFFL) +
            (right[i] & 0xFFFFFFFFL) + carry;
      result[i] = (int)carry;
      carry >>>= 32;
    }

    for (; i < rightLength; ++i) {
      result[i] = right[i];
    }
    i = leftLength;

    // Example: left {0xFFFFFFFF}, right {1, 5}: word 0 becomes 0 with carry 1, word 1 becomes 6
    // and 0 is returned.
    for (; (carry != 0L) && (i < rightLength); ++i) {
      carry = (result[i] & 0xFFFFFFFFL) + carry;
      result[i] = (int)carry;
      carry >>>= 32;
    }
    return ((int)carry);
  }

  /**
   * Shifts words 0 through last, an inclusive index, left by shift bits and returns the bits
   * pushed out of the top word in the low end of an int. A shift of 0 is a plain copy returning 0.
   * Example: shift 4 of {0xF0000001} gives {0x00000010} and returns 0xF.
   */
  public static int shiftLeft(int[] source,
                              int last,
                              int shift,
                              int[] target) {
    int value = 0;
    int carry = 0;
    int index = 0;

    if (shift == 0) {
      System.arraycopy(source, 0, target, 0, last + 1);
    }
    else {
      int complement = 32 - shift;
      for (index = 0; index <= last; ++index) {
        value = source[index];
        target[index] = ((value << shift) | carry);
        carry = value >>> complement;
      }
    }

    return carry;
  }

  /**
   * Performs exactly the same computation as shiftLeft.
   */
  public static int shiftLeftCopy(int[] source,
                                  int last,
                                  int shift,
                                  int[] target) {
    int value = 0;
    int carry = 0;
    int index = 0;

    if (shift == 0) {
      System.arraycopy(source, 0, target, 0, last + 1);
    }
    else {
      int complement = 32 - shift;
      for (index = 0; index <= last; ++index) {
        value = source[index];
        target[index] = ((value << shift) | carry);
        carry = value >>> complement;
      }
    }

    return carry;
  }

  /**
   * Shifts words 0 through last right, walking down so each word takes the low bits of the word
   * above; the return holds the bits dropped below word 0 in its top shift bits.
   */
  public static int shiftRight(int[] source,
                               int last,
                               int shift,
                               int[] target) {
    int value = 0;
    int carry = 0;
    int index = 0;

    if (shift == 0) {
      System.arraycopy(source, 0, target, 0, last + 1);
    } else {
      int complement = 32 - shift;
      for (index = last; index >= 0; --index) {
        value = source[index];
        target[index] = (value >>> shift | carry);
        carry = value << complement;
      }
    }
    return carry;
  }

  /**
   * Performs exactly the same computation as shiftRight.
   */
  public static int shiftRightCopy(int[] source,
                                   int last,
                                   int shift,
                                   int[] target) {
    int value = 0;
    int carry = 0;
    int index = 0;

    if (shift == 0) {
      System.arraycopy(source, 0, target, 0, last + 1);
    }
    else {
      int complement = 32 - shift;
      for (index = last; index >= 0; --index) {
        value = source[index];
        target[index] = (value >>> shift | carry);
        carry = value << complement;
      }
    }
    return carry;
  }

  /**
   * Right-shifts source[offset] through source[offset + last] into target from index 0, reading a
   * number out of the middle of a longer array.
   */
  public static int shiftRightFrom(int[] source,
                                   int offset,
                                   int last,
                                   int shift,
                                   int[] target) {
    int value = 0;
    int carry = 0;
    int index = 0;

    int complement = 32 - shift;
    for (index = last; index >= 0; --index) {
      value = source[(offset + index)];
      target[index] = (value >>> shift | carry);
      carry = value << complement;
    }
    return carry;
  }

  /**
   * Left-shifts source words 0 through last into target starting at index offset.
   */
  public static int shiftLeftInto(int[] source,
                                  int last,
                                  int shift,
                                  int[] target,
                                  int offset) {
    int value = 0;
    int carry = 0;
    int index = 0;

    if (shift == 0) {
      System.arraycopy(source, 0, target, offset,
        last + 1);
    } else {
      int complement = 32 - shift;
      for (index = 0; index <= last; ++index) {
        value = source[index];
        target[(offset + index)] = ((value << shift) | carry);
        carry = value >>> complement;
      }
    }
    return carry;
  }

  /**
   * Right-shifts source words 0 through last into target starting at index offset.
   */
  public static int shiftRightInto(int[] source,
                                   int last,
                                   int shift,
                                   int[] target,
                                   int offset) {
    int value = 0;
    int carry = 0;
    int index = 0;

    int complement = 32 - shift;
    for (index = last; index >= 0; --index) {
      value = source[index];
      target[(offset + index)] = (value >>> shift | carry);
      carry = value << complement;
    }
    return carry;
  }

  /**
   * Doubles the number; length here is a word count, not a last index, and the old top bit is
   * returned as 0 or 1.
   */
  public static int shiftLeftOne(int[] source,
                                 int length,
                                 int[] target) {
    int carry = 0;
    int value = 0;

    for (int k = 0; k < length; ++k) {
      value = source[k];
      target[k] = ((value << 1) | carry);
      carry = value >>> 31;
    }
    return carry;
  }
}
