package com.rsa.jcm.ec;

/**
 * Field polynomials of the optimal normal bases of GF(2^m) (IEEE 1363 Annex A).
 */
final class ECFieldUtil
{
    private ECFieldUtil()
    {
    }

    /**
     * The field polynomial of the curve's optimal normal basis. Type I (m + 1 prime, 2 primitive
     * modulo m + 1): x^m + x^(m-1) + ... + x + 1. Type II: f_m of f_0 = 1, f_1 = x + 1,
     * f_(i+1) = x f_i + f_(i-1).
     */
    static BinaryPolynomial modulusFor(BinaryCurve curve)
    {
        int m = curve.getFieldSize();
        BinaryPolynomial f = BinaryPolynomial.create();
        if (PrecomputeUtil.onbType(m) == 1)
        {
            for (int i = 0; i <= m; i++)
                f.setTerm(i, 1);
            return f;
        }
        BinaryPolynomial prev = BinaryPolynomial.create();
        prev.setTerm(0, 1);
        f.setTerm(0, 1);
        f.setTerm(1, 1);
        for (int i = 1; i < m; i++)
        {
            BinaryPolynomial next = (BinaryPolynomial) f.clone();
            next.shiftLeft(1);
            next.xor(prev);
            prev = f;
            f = next;
        }
        return f;
    }
}
