package com.rsa.jcm.ec;

import com.rsa.crypto.CryptoException;
import com.rsa.crypto.JCMCloneable;
import com.rsa.crypto.SecureRandom;
import com.rsa.crypto.SensitiveData;

import java.io.Serializable;

/**
 * Polynomial whose coefficients are reduced modulo a field modulus.
 */
public class Polynomial
implements JCMCloneable, SensitiveData, Serializable
{
  public Polynomial(BigNumber modulus)
  {
    this.modulus = modulus;
  }

  public Polynomial(BigNumber modulus, int maxDegree) {
    this.modulus = modulus;
    resize(maxDegree);
  }

  /**
   * Allocates index + 1 zero coefficients only when none exist; otherwise the index must
   * already be in range.
   */
  public BigNumber coeff(int index)
  {
    if (this.coeffs == null) {
      resize(index);
    }
    return this.coeffs[index];
  }

  public BigNumber[] coeffArray() {
    return this.coeffs;
  }

  /**
   * Zeroizes the old coefficients and resets degree to 0 through clearSensitiveData, so callers
   * set the degree afterwards.
   */
  public void resize(int maxDegree) {
    clearSensitiveData();
    this.coeffs = new BigNumber[maxDegree + 1];
    for (int i = 0; i < this.coeffs.length; i++)
      this.coeffs[i] = new BigNumber();
  }

  public BigNumber getField()
  {
    return this.modulus;
  }

  public int degree() {
    return this.degree;
  }

  public void setDegree(int degree) {
    this.degree = degree;
  }

  public int length() {
    return this.coeffs.length;
  }

  public void copyFrom(Polynomial source) {
    this.degree = source.degree;
    this.coeffs = new BigNumber[source.coeffs.length];
    CloneHelper.cloneArray(source.coeffs, this.coeffs);
  }

  /**
   * Builds a monic polynomial of the given degree. Each lower coefficient comes from 4 *
   * modulus.byteLength() random bytes passed through square, e.g. 128 bytes for a 32-byte modulus.
   */
  public void randomize(SecureRandom random, int degree) {
    BigNumber sample = new BigNumber();

    resize(degree);
    this.degree = degree;

    this.coeffs[degree].setValue(1);

    int byteCount = 4 * this.modulus.byteLength();

    for (int j = 0; j < degree; j++) {
      byte[] randomBytes = new byte[byteCount];
      random.nextBytes(randomBytes);
      sample.setFromBytes(randomBytes, 0, randomBytes.length);
      sample.square(this.modulus, this.coeffs[j]);
    }
  }

  /**
   * Checks every stored slot, not only those up to degree.
   */
  public boolean isOne()
  {
    for (int i = 1; i < this.coeffs.length; i++) {
      if (!this.coeffs[i].isZero())
        return false;
    }
    return this.coeffs[0].isEqualTo(1);
  }

  public void setOne() {
    resize(0);
    this.coeffs[0].setValue(1);
  }

  public boolean isLinear()
  {
    for (int i = 2; i < this.coeffs.length; i++) {
      if (!this.coeffs[i].isZero())
        return false;
    }
    return (this.coeffs[1].isEqualTo(1)) && (this.coeffs[0].isEqualTo(0));
  }

  public void setX() {
    resize(1);
    setDegree(1);
    this.coeffs[1].setValue(1);
  }

  public boolean isZero()
  {
    for (int i = 1; i < this.coeffs.length; i++) {
      if (!this.coeffs[i].isZero())
        return false;
    }
    return this.coeffs[0].isZero();
  }

  public void clear()
  {
    resize(0);
  }

  /**
   * Writes this + other. The output must be a separate object, because resize clears it
   * before the operands are read. Slots above the lower degree are copied from the higher-degree
   * operand.
   */
  public void add(Polynomial other, Polynomial result) {
    BigNumber[] higherCoeffs = this.degree > other.degree() ? this.coeffs : other.coeffArray();

    int i = Math.min(this.degree, other.degree());
    int j = Math.max(this.degree, other.degree());

    result.resize(j);

    for (int k = 0; k <= i; k++) {
      coeffArray()[k].addMod(other.coeffArray()[k], this.modulus, result.coeffArray()[k]);
    }

    for (int k = i + 1; k <= j; k++)
      result.coeffArray()[k].set(higherCoeffs[k]);
    // resize reset the degree
    result.normalize();
  }

  public void subtract(Polynomial other, Polynomial result)
  {
    Polynomial negated = new Polynomial(this.modulus);
    other.negateInto(negated);
    add(negated, result);
  }

  /**
   * The output gets one slot more than this has. Its degree is set after resize, which resets it.
   */
  public void negateInto(Polynomial result) {
    result.resize(this.coeffs.length);
    result.setDegree(this.degree);
    for (int i = 0; i < this.coeffs.length; i++)
      this.modulus.subMod(this.coeffs[i], this.modulus, result.coeff(i));
  }

  /**
   * Schoolbook product into result; resize zeroes it so the sums start from zero. The
   * degree is the sum of the degrees and is not normalized. The output must differ from both
   * operands.
   */
  public void multiply(Polynomial other, Polynomial result)
  {
    BigNumber product = new BigNumber();
    BigNumber sum = new BigNumber();

    int i = this.degree + other.degree();

    result.resize(i);

    for (int j = 0; j <= this.degree; j++) {
      for (int k = 0; k <= other.degree(); k++) {
        coeff(j).mulMod(other.coeff(k), this.modulus, product);
        product.addMod(result.coeff(j + k), this.modulus, sum);
        result.coeff(j + k).set(sum);
      }
    }

    result.setDegree(i);
  }

  public void mulMod(Polynomial other, Polynomial divisor, Polynomial result)
  {
    Polynomial product = new Polynomial(this.modulus);
    multiply(other, product);
    product.mod(divisor, result);
  }

  /**
   * Divides this by divisor, writing quotient and remainder. The divisor's
   * leading coefficient must be invertible. The divisor is scaled to leading coefficient 1, and
   * each quotient coefficient is the leading remainder coefficient times that inverse.
   */
  public void divRem(Polynomial divisor, Polynomial quotient, Polynomial remainder)
  {
    BigNumber leadInverse = new BigNumber();
    BigNumber product = new BigNumber();
    BigNumber difference = new BigNumber();

    Polynomial monicDivisor = new Polynomial(this.modulus, divisor.degree());

    if (this.degree >= divisor.degree())
      quotient.resize(this.degree - divisor.degree());
    else {
      quotient.resize(0);
    }

    remainder.resize(this.degree);

    BigNumber[] remCoeffs = remainder.coeffArray();
    BigNumber[] divCoeffs = monicDivisor.coeffArray();
    BigNumber[] quotCoeffs = quotient.coeffArray();

    divisor.coeff(divisor.degree()).invert(this.modulus, leadInverse);

    for (int i = 0; i < divisor.degree(); i++) {
      divisor.coeff(i).mulMod(leadInverse, this.modulus, divCoeffs[i]);
    }
    divCoeffs[divisor.degree()].setValue(1);

    for (int i = 0; i <= this.degree; i++) {
      remCoeffs[i].set(this.coeffs[i]);
    }

    for (int i = this.degree; i >= divisor.degree(); i--) {
      if (!remCoeffs[i].isZero()) {
        leadInverse.mulMod(remCoeffs[i], this.modulus, quotCoeffs[(i - divisor.degree())]);
        for (int j = 0; j < divisor.degree(); j++) {
          remCoeffs[i].mulMod(divCoeffs[j], this.modulus, product);
          remCoeffs[(i - divisor.degree() + j)].subMod(product, this.modulus, difference);
          remCoeffs[(i - divisor.degree() + j)].set(difference);
        }
        remCoeffs[i].setValue(0);
      } else {
        quotCoeffs[(i - divisor.degree())].setValue(0);
      }
    }

    if (this.degree >= divisor.degree())
      quotient.setDegree(this.degree - divisor.degree());
    else {
      quotient.setDegree(0);
    }
    remainder.normalize();
  }

  /**
   * mod cannot write into its own input, so a temporary is used.
   */
  public void modInPlace(Polynomial divisor)
  {
    Polynomial remainder = new Polynomial(this.modulus);
    mod(divisor, remainder);
    copyFrom(remainder);
  }

  /**
   * Runs the same elimination as divRem without keeping the quotient. A dividend of lower degree
   * is copied unchanged.
   */
  public void mod(Polynomial divisor, Polynomial remainder)
  {
    BigNumber product = new BigNumber();
    BigNumber difference = new BigNumber();

    Polynomial monicDivisor = new Polynomial(this.modulus);

    remainder.resize(this.degree);

    if (this.degree < divisor.degree())
    {
      remainder.copyFrom(this);

      return;
    }

    monicDivisor.resize(divisor.degree());

    BigNumber[] remCoeffs = remainder.coeffArray();
    BigNumber[] divCoeffs = monicDivisor.coeffArray();

    // monicInto gives the divisor with leading coefficient 1, so each step only subtracts
    // multiples of its lower coefficients.
    divisor.monicInto(monicDivisor);

    for (int i = 0; i <= this.degree; i++) {
      remCoeffs[i].set(coeff(i));
    }
    for (int i = this.degree; i >= divisor.degree(); i--) {
      if (!remCoeffs[i].isZero()) {
        for (int j = 0; j < divisor.degree(); j++) {
          remCoeffs[i].mulMod(divCoeffs[j], this.modulus, product);
          remCoeffs[(i - divisor.degree() + j)].subMod(product, this.modulus, difference);
          remCoeffs[(i - divisor.degree() + j)].set(difference);
        }
        remCoeffs[i].setValue(0);
      }
    }
    remainder.normalize();
  }

  /**
   * The loop ends once the divisor slot holds zero. The last nonzero remainder is returned with
   * leading coefficient 1, so a nonzero constant result becomes 1.
   */
  public void gcd(Polynomial other, Polynomial result)
  {
    Polynomial[] buffers = new Polynomial[3];

    buffers[0] = new Polynomial(this.modulus);
    buffers[1] = new Polynomial(this.modulus);
    buffers[2] = new Polynomial(this.modulus);

    buffers[0].copyFrom(this);
    buffers[1].copyFrom(other);

    int i = 0;
    int j = 1;
    int k = 2;

    // Euclid's algorithm, rotating through three buffers.
    while ((buffers[j].degree() != 0) || (!buffers[j].coeff(0).isZero())) {
      buffers[i].mod(buffers[j], buffers[k]);
      j = k;
      k = i;
      i++; i %= 3;
    }

    result.resize(buffers[i].degree());
    buffers[i].monicInto(result);
  }

  /**
   * Left-to-right square-and-multiply modulo divisor, starting from this mod
   * divisor, so the exponent's top bit is taken as set. Exponent 5 (binary 101) gives
   * base, then base^2, then base^4 times base.
   */
  public void powMod(BigNumber exponent, Polynomial divisor, Polynomial result)
  {
    Polynomial product = new Polynomial(this.modulus);

    mod(divisor, result);

    for (int i = exponent.getBitLength() - 2; i >= 0; i--) {
      result.multiply(result, product);
      product.mod(divisor, result);

      if (exponent.testBit(i)) {
        multiply(result, product);
        product.mod(divisor, result);
      }
    }
  }

  /**
   * Splits off factors until the kept polynomial has degree at most maxDegree, then writes it to
   * result. Each attempt raises a random monic polynomial of degree 2 * maxDegree - 1 to
   * (q^maxDegree - 1) / 2, q being the field modulus, adds 1 to the constant term and takes the gcd
   * with the current polynomial.
   */
  public void splitFactors(SecureRandom random, int maxDegree, Polynomial result)
  {
    BigNumber exponent = new BigNumber();

    Polynomial power = new Polynomial(this.modulus);
    Polynomial factor = new Polynomial(this.modulus);
    Polynomial gcd = new Polynomial(this.modulus);
    Polynomial quotient = new Polynomial(this.modulus);
    Polynomial remainder = new Polynomial(this.modulus);
    Polynomial trial = new Polynomial(this.modulus);

    factor.copyFrom(this);

    this.modulus.setPower(maxDegree, exponent);

    exponent.subInt(1);
    exponent.divide(new BigNumber(2), exponent, new BigNumber());

    int attempts = 0;

    // Throws CryptoException after 101 attempts, counting the ones cut short by continue.
    while (factor.degree() > maxDegree) {
      if (attempts > MAX_ATTEMPTS) {
        throw new CryptoException("Could not factor polynomial.");
      }
      attempts++;

      trial.randomize(random, 2 * maxDegree - 1);
      trial.powMod(exponent, factor, power);

      // A constant power yields no split, so the attempt is retried.
      if (power.degree() == 0) {
        continue;
      }

      if (power.coeff(0).isZero()) {
        power.coeff(0).set(this.modulus);
      }

      power.coeff(0).addInt(1);
      try {
        power.gcd(factor, gcd);
      }
      catch (CryptoException e)
      {
        // A CryptoException from gcd counts as a failed attempt.
        continue;
      }

      if (gcd.degree() == 0) {
        continue;
      }
      // Keeps the smaller side: the cofactor when the gcd holds more than half the degree,
      // otherwise the gcd itself.
      if (2 * gcd.degree() > factor.degree()) {
        factor.divRem(gcd, quotient, remainder);

        factor.copyFrom(quotient);
      } else {
        factor.copyFrom(gcd);
      }
    }result.copyFrom(factor);
  }

  /**
   * Splits the polynomial until a factor x + c remains and returns its root, modulus - c. No
   * attempt limit applies here. A split is kept only when the gcd is a proper factor.
   */
  public BigNumber randomRoot(SecureRandom random)
  {
    Polynomial work = new Polynomial(this.modulus);
    Polynomial remainder = new Polynomial(this.modulus);
    Polynomial power = new Polynomial(this.modulus);
    Polynomial factor = new Polynomial(this.modulus);

    factor.copyFrom(this);

    BigNumber scratch = new BigNumber();
    BigNumber root = new BigNumber();
    BigNumber r = new BigNumber();
    BigNumber exponent = (BigNumber)this.modulus.clone();
    exponent.subInt(1);
    // (p - 1) / 2: (x + c)^((p-1)/2) - 1 vanishes at about half of the roots
    exponent.divide(new BigNumber(2), exponent, scratch);

    while (factor.degree() > 1) {
      r.randomize(random, this.modulus);
      int i = factor.degree();
      Polynomial shifted = new Polynomial(this.modulus);
      Polynomial scaled = new Polynomial(this.modulus);
      shifted.resize(i - 1);
      scaled.resize(i - 1);
      BigNumber c = new BigNumber();
      r.square(this.modulus, c);

      int j = exponent.getBitLength();

      power.resize(i - 1);
      power.setDegree(1);
      power.coeff(0).setValue(1);
      for (int k = j - 1; k >= 0; k--) {
        power.multiply(power, work);
        work.mod(factor, power);

        if (exponent.testBit(k)) {
          power.mulByXMod(factor, shifted);
          power.scale(c, scaled);
          shifted.add(scaled, power);
        }
      }

      power.coeff(0).subMod(BigNumber.ONE, this.modulus, scratch);
      power.coeff(0).set(scratch);

      power.gcd(factor, work);
      power.copyFrom(work);

      if ((power.degree() > 0) && (power.degree() < factor.degree())) {
        // Keeps the lower-degree side, as in splitFactors.
        if (power.degree() > factor.degree() / 2) {
          factor.divRem(power, work, remainder);
          factor.copyFrom(work);
        } else {
          factor.copyFrom(power);
        }
      }
    }

    this.modulus.subMod(factor.coeff(0), this.modulus, root);
    return root;
  }

  /**
   * Writes x times this polynomial, reduced modulo divisor. The fast path needs a monic
   * divisor of degree n and this of degree n - 1; it subtracts the leading coefficient times the
   * divisor. For divisor x^2 + 3x + 5 and this 2x + 1: x(2x + 1) - 2(x^2 + 3x + 5) = -5x - 10.
   */
  public void mulByXMod(Polynomial divisor, Polynomial result)
  {
    Polynomial shifted = new Polynomial(this.modulus);

    int i = divisor.degree();
    int j = degree();

    if ((i > 0) && (j == i - 1) && (divisor.isMonic())) {
      result.resize(i - 1);
      result.setDegree(i - 1);

      BigNumber negLead = new BigNumber();
      BigNumber product = new BigNumber();

      this.modulus.subMod(coeff(i - 1), this.modulus, negLead);

      for (int k = i - 1; k >= 1; k--) {
        negLead.mulMod(divisor.coeff(k), this.modulus, product);

        coeff(k - 1).addMod(product, this.modulus, result.coeff(k));
      }

      negLead.mulMod(divisor.coeff(0), this.modulus, result.coeff(0));

      result.normalize();
    } else if (j < i - 1) {
      shiftUp(1, result);
    } else {
      shiftUp(1, shifted);
      shifted.mod(divisor, result);
    }
  }

  /**
   * Multiplies by x^shift. An output with coefficients must already hold degree + shift + 1
   * slots; one without gets them from the first coeff call, for the top slot. The degree is set
   * last, since that allocation resets it.
   */
  private void shiftUp(int shift, Polynomial result) {
    int i = this.degree;

    for (int j = i; j >= 0; j--) {
      result.coeff(j + shift).set(coeff(j));
    }
    for (int j = 0; j < shift; j++)
      result.coeff(j).setValue(0);

    result.setDegree(shift + i);
  }

  /**
   * Sets degree to the highest nonzero slot: [3, 0, 2, 0] gives 2, and all zeros give 0.
   */
  public void normalize()
  {
    this.degree = (this.coeffs.length - 1);
    for (int i = this.degree; i >= 0; i--) {
      if (!this.coeffs[i].isZero())
        break;
      this.degree -= 1;
    }

    if (this.degree < 0)
      this.degree = 0;
  }

  public void scale(BigNumber factor, Polynomial result)
  {
    // The output gets one slot more than this has. Its degree is set after resize, which clears
    // it.
    result.resize(length());
    result.setDegree(this.degree);

    for (int i = 0; i <= this.degree; i++)
      coeffArray()[i].mulMod(factor, this.modulus, result.coeff(i));
  }

  /**
   * Uses the tracked degree, so call normalize first if leading slots may be zero.
   */
  public boolean isMonic()
  {
    return this.coeffs[this.degree].isEqualTo(1);
  }

  /**
   * Writes this scaled so the leading coefficient is 1; that coefficient must be invertible.
   */
  public void monicInto(Polynomial result)
  {
    BigNumber leadInverse = new BigNumber();

    coeff(this.degree).invert(this.modulus, leadInverse);

    for (int i = 0; i < degree(); i++) {
      leadInverse.mulMod(coeff(i), this.modulus, result.coeff(i));
    }
    result.coeff(degree()).setValue(1);
    result.setDegree(degree());
  }

  /**
   * Compares only up to degree, so slots beyond it never affect equality; hashCode follows the
   * same rule.
   */
  public boolean equals(Object obj)
  {
    if (!(obj instanceof Polynomial)) {
      return false;
    }

    Polynomial other = (Polynomial)obj;

    if (this.degree != other.degree) {
      return false;
    }

    for (int i = 0; i <= this.degree; i++) {
      if (!coeff(i).equals(other.coeff(i))) {
        return false;
      }
    }
    return true;
  }

  public int hashCode()
  {
    int i = 0;

    for (int j = 0; j <= this.degree; j++) {
      i ^= this.coeffs[j].hashCode();
    }

    return i;
  }

  public Object clone()
  {
    try
    {
      // super.clone shares the final modulus reference; only the coefficients are deep-copied.
      Polynomial copy = (Polynomial)super.clone();
      copy.coeffs = new BigNumber[this.coeffs.length];
      CloneHelper.cloneArray(this.coeffs, copy.coeffs);
      return copy;
    } catch (CloneNotSupportedException e) {
      throw new CryptoException("Object.clone() unexpectedly threw CloneNotSupportedException.", e);
    }
  }

  /**
   * Degree is reset, but the coeffs array stays in place.
   */
  public void clearSensitiveData()
  {
    Zeroizer.zeroize(this.coeffs);
    this.degree = 0;
  }

  private static final int MAX_ATTEMPTS = 100;
  /**
   * degree is tracked apart from coeffs.length. The array may hold more slots than degree + 1, and
   * the zero polynomial has degree 0.
   */
  private int degree;
  private BigNumber[] coeffs;
  private final BigNumber modulus;
}
