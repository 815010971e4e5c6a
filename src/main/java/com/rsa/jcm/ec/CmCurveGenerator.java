/*
 * Searches for a complex-multiplication discriminant that gives a usable curve over the given
 * field. Candidates are 7 mod 8. They start near three quarters of the field size squared and are
 * filtered by trial division, by class number and by lucasSequence. From the resulting trace,
 * validateOrder builds a candidate order, has splitOffSmallFactors split it using the caller's
 * cofactor and order objects, and runs a Miller-Rabin test on base minus 1 against the order. The
 * discriminant found is returned.
 */
package com.rsa.jcm.ec;

import com.rsa.crypto.CryptoException;
import com.rsa.crypto.SecureRandom;

class CmCurveGenerator extends PrimalityTester
  implements ParamGenerator
{
  private static final int maxDiscriminant = 9000000;

  /**
   * A discriminant of 0 starts the search from scratch; otherwise the search resumes after it. The
   * loop ends only on success or when nextDiscriminant throws.
   */
  @Override
  public int generateParams(ECField field, BigNumber minOrder, BigNumber trialBound, int discriminant, BigNumberHolder holder, BigNumber cofactor, BigNumber order, SecureRandom random)
  {
    int fieldSize = field.getFieldSize();
    BigNumber base = new BigNumber();
    BigNumberHolder traceValue = new BigNumberHolder();
    BigNumberHolder v = new BigNumberHolder();
    BigNumberHolder qk = new BigNumberHolder();
    BigNumberHolder q = new BigNumberHolder();
    // base is 2^fieldSize + 1, e.g. 2^163 + 1 for a 163-bit field; validateOrder leaves it as it
    // is.
    base.setBit(fieldSize);
    base.addWord(1);
    boolean found = false;
    int classNum;
    do
    {
      discriminant = nextDiscriminant(fieldSize, discriminant);
      classNum = classNumber(discriminant);
      // only discriminants whose class number is a multiple of the field size are usable
      if ((classNum % fieldSize != 0) || (!lucasSequence(field, discriminant, false, null, traceValue, v, q, qk)))
        continue;
      BigNumber trace = traceValue.getValue();
      found = validateOrder(base, trace, trialBound, minOrder, cofactor, order, random);
    }
    while (!found);
    return discriminant;
  }

  private boolean validateOrder(BigNumber base, BigNumber trace, BigNumber trialBound, BigNumber minOrder, BigNumber cofactor, BigNumber order, SecureRandom random)
  {
    BigNumber candidate = new BigNumber();
    // An even trace is rejected; bit 1 then tells a trace that is 3 mod 4 from one that is 1 mod
    // 4.
    if (!trace.testBit(0))
      throw new CryptoException("Could not test order.");
    if (trace.testBit(1))
      base.reduceForThreeModFour(trace, candidate);
    else
      base.reduceForOneModFour(trace, candidate);
    boolean solved = splitOffSmallFactors(candidate, trialBound, minOrder, cofactor, order, random);
    // A failed small-factor split rejects this discriminant, and the search moves on.
    if (!solved)
      return false;
    // the MOV check: the powers of q = 2^fieldSize = base - 1 modulo the order
    candidate.copyFrom(base);
    candidate.subtractWord(1);
    return MillerRabinTest.isProbablePrime(candidate, order);
  }

  // counts the reduced binary quadratic forms of the given discriminant
  private int classNumber(int discriminant)
  {
    int count = 0;
    // For discriminant 7, halfB 0 gives the form (1,0,7) and halfB 1 gives only (2,2,4), whose gcd
    // is 2, so the count is 1.
    for (int halfB = 0; halfB * halfB * 3 <= discriminant; halfB++)
    {
      int value = discriminant + halfB * halfB;
      int formA = halfB == 0 ? 1 : 2 * halfB;
      while (formA * formA <= value)
      {
        if (value % formA == 0)
        {
          int formC = value / formA;
          if (WordUtil.gcd(formA, 2 * halfB, formC) == 1)
            if ((halfB == 0) || (formA == formC) || (formA == 2 * halfB))
              count++;
            else
              count += 2;
        }
        formA++;
      }
    }
    return count;
  }

  private int nextDiscriminant(int fieldSize, int previous)
  {
    if (previous >= maxDiscriminant)
      throw new CryptoException("Could not determine next CM discriminant.");
    int candidate;
    if (previous == 0)
    {
      // For fieldSize 163: 163*163*3/4 = 19926, rounded down to 19920, then plus 7 gives 19927.
      candidate = fieldSize * fieldSize * 3 / 4;
      candidate -= candidate % 8;
      candidate += 7;
    }
    else
    {
      if (previous % 8 != 7)
        throw new CryptoException("Could not determine next CM discriminant.");
      // Stepping by 8 keeps every candidate at 7 mod 8.
      candidate = previous + 8;
    }
    // Candidates that fail trial division are skipped by recursing; the upper limit is checked on
    // each call.
    return passesTrialDivision(candidate) ? candidate : nextDiscriminant(fieldSize, candidate);
  }
}
