package com.rsa.jcm.ec;

import java.math.BigInteger;

/**
 * A signed big integer: a BigNumber magnitude and a sign. Zero is never negative. In calls with a
 * result argument the receiver is the input and the last argument receives the result.
 */
final class BigNumberHolder {

    private final BigNumber magnitude = new BigNumber();
    private boolean negative;

    BigNumberHolder() {
    }

    BigNumberHolder(int v) {
        set(BigInteger.valueOf(v));
    }

    private BigInteger signed() {
        return negative ? magnitude.value.negate() : magnitude.value;
    }

    private void set(BigInteger v) {
        magnitude.value = v.abs();
        negative = v.signum() < 0;
    }

    /** The live magnitude. */
    BigNumber magnitude() {
        return magnitude;
    }

    BigNumber getValue() {
        return magnitude();
    }

    BigNumber toBigNumber() {
        return magnitude();
    }

    void clearSign() {
        negative = false;
    }

    /** -1 when negative, else 1. */
    int getSign() {
        return (negative && !magnitude.isZero()) ? -1 : 1;
    }

    void setSign(int sign) {
        negative = sign < 0;
    }

    boolean isPositive() {
        return getSign() > 0;
    }

    void negate() {
        negative = !negative;
    }

    boolean equalsInt(int v) {
        return signed().equals(BigInteger.valueOf(v));
    }

    boolean equalsValue(int v) {
        return equalsInt(v);
    }

    /** -1, 0 or 1. */
    int compare(BigNumberHolder b) {
        return signed().compareTo(b.signed());
    }

    void copyFrom(BigNumberHolder b) {
        magnitude.copyFrom(b.magnitude);
        negative = b.negative;
    }

    void add(BigNumberHolder b, BigNumberHolder r) {
        r.set(signed().add(b.signed()));
    }

    void subtract(BigNumberHolder b, BigNumberHolder r) {
        r.set(signed().subtract(b.signed()));
    }

    void multiply(BigNumberHolder b, BigNumberHolder r) {
        r.set(signed().multiply(b.signed()));
    }

    /** Floor division: q := floor(this / d), r := this - q * d, which has the sign of d. */
    void divide(BigNumberHolder d, BigNumberHolder q, BigNumberHolder r) {
        BigInteger a = signed();
        BigInteger b = d.signed();
        BigInteger[] qr = a.divideAndRemainder(b);
        if (qr[1].signum() != 0 && qr[1].signum() != b.signum()) {
            qr[0] = qr[0].subtract(BigInteger.ONE);
            qr[1] = qr[1].add(b);
        }
        q.set(qr[0]);
        r.set(qr[1]);
    }
}
