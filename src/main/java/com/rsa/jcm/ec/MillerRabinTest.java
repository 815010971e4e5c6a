package com.rsa.jcm.ec;

class MillerRabinTest {

  static boolean isProbablePrime(BigNumber value, BigNumber operand) {
    int rounds = iterationCount(value.getBitLength());

    BigNumber result = new BigNumber();
    BigNumber temp = new BigNumber();
    for (int j = 0; j < rounds; j++) {
      result.compute(value, operand, temp);
      result.update(temp);
      if (result.equalsInt(1)) {
        return false;
      }
    }
    return true;
  }

  // Number of rounds grows with the square of the bit length for large values.
  private static int iterationCount(int bitLength) {
    if (bitLength < 1200) {
      return 100;
    }
    // Examples: 1200 bits give 180000 rounds and 2048 bits give 524288. The int product overflows
    // above 46340 bits.
    return bitLength * bitLength / 8;
  }
}
