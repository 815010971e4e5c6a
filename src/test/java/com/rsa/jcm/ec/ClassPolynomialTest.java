package com.rsa.jcm.ec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;

import org.junit.Test;

/**
 * The reduced class polynomial of SearchBase against Weber's class polynomials and a value from an
 * independent mpmath program (the product of z48^k g(tau) / sqrt(2) over the reduced forms at 120
 * digits), the GF(2)[x] irreducibility test against the NIST reduction polynomials, and the
 * polynomial arithmetic of the CM chain against hand-checked identities.
 */
public class ClassPolynomialTest {

    private static long[] classPolynomial(int s) {
        SearchBase search = new PrimeCurveSearch(new PrimeCurveOps(), new TestRandom(1));
        PolyWork work = new PolyWork();
        WindowTable table = new WindowTable();
        search.initWork(s, work);
        search.computeTable(s, work, table, true);
        long[] c = new long[table.getCount() + 1];
        BigNumberHolder r = new BigNumberHolder();
        for (int i = 0; i < c.length; i++) {
            table.getEntry(i).getReal().reduceInto(r);
            c[i] = r.getSign() * r.magnitude().value.longValueExact();
        }
        return c;
    }

    @Test
    public void weberPolynomials() {
        // f(sqrt(-23)) / sqrt(2) is the real root of x^3 - x - 1 (Weber)
        assertArrayEquals(new long[] { -1, -1, 0, 1 }, classPolynomial(23));
        // 3 divides 15: the cube of f(sqrt(-15)) / sqrt(2), x^2 - x - 1 (mpmath)
        assertArrayEquals(new long[] { -1, -1, 1 }, classPolynomial(15));
        // top coefficients for S = 2999, h = 73 (mpmath)
        long[] c = classPolynomial(2999);
        assertArrayEquals(new long[] { 483934, -67095, 5827, -924, 1 },
            java.util.Arrays.copyOfRange(c, 69, 74));
    }

    @Test
    public void irreducibility() {
        // FIPS 186-4 reduction polynomials
        assertTrue(FieldPolynomial.isIrreducible(BigInteger.ONE.setBit(233).setBit(74)));
        assertTrue(FieldPolynomial.isIrreducible(BigInteger.ONE.setBit(163).setBit(7).setBit(6).setBit(3)));
        // x^4 + x^2 + 1 = (x^2 + x + 1)^2, and x^233 + x^73 + 1
        assertFalse(FieldPolynomial.isIrreducible(BigInteger.ONE.setBit(4).setBit(2)));
        assertFalse(FieldPolynomial.isIrreducible(BigInteger.ONE.setBit(233).setBit(73)));
    }

    private static Polynomial poly(BigNumber p, int... c) {
        Polynomial f = new Polynomial(p, c.length - 1);
        f.setDegree(c.length - 1);
        for (int i = 0; i < c.length; i++)
            f.coeff(i).setValue(c[i]);
        return f;
    }

    /** Over GF(7): x(x^2 + 1) mod x^2 + 2 is -x, and x * 1 mod x^3 is x, both into fresh outputs. */
    @Test
    public void multiplyByXModulo() {
        BigNumber p = new BigNumber(7);
        Polynomial r = new Polynomial(p);
        poly(p, 1, 0, 1).mulByXMod(poly(p, 2, 0, 1), r);
        assertEquals(poly(p, 0, 6), r);
        poly(p, 1).mulByXMod(poly(p, 0, 0, 0, 1), r = new Polynomial(p));
        assertEquals(poly(p, 0, 1), r);
    }

    /**
     * (x^2 + 1)(x^2 + x + 5) over GF(2^61 - 1), whose factors are irreducible since -1 and -19 are
     * non-residues (Euler's criterion, Python), splits into one of them.
     */
    @Test
    public void splitFactorsFindsAFactor() {
        BigNumber p = new BigNumber(BigInteger.ONE.shiftLeft(61).subtract(BigInteger.ONE).toByteArray());
        Polynomial out = new Polynomial(p);
        poly(p, 5, 1, 6, 1, 1).splitFactors(new TestRandom(1), 2, out);
        assertTrue(out.equals(poly(p, 1, 0, 1)) || out.equals(poly(p, 5, 1, 1)));
    }

    private static GfPolynomial gf(ECField field, FieldElement... c) {
        GfPolynomial f = new GfPolynomial(field);
        f.allocate(c.length - 1);
        System.arraycopy(c, 0, f.getCoefficients(), 0, c.length);
        return f;
    }

    /** Over GF(2^10): X^2 mod zX + z = z(X + 1) is 1, X / X^2 has quotient 0, and f + f is 0. */
    @Test
    public void binaryFieldPolynomials() {
        BinaryCurve field = BinaryCurve.create(10, new int[] {3});
        ECFieldFactory e = field.getFactory();
        FieldElement z = e.newElement(new BigNumber(2));
        GfPolynomial x2 = gf(field, e.getZero(), e.getZero(), e.getOne());
        GfPolynomial r = new GfPolynomial(field);
        x2.reduceMod(gf(field, z, z), r);
        assertEquals(0, r.getDegree());
        assertEquals(e.getOne(), r.getCoefficients()[0]);
        GfPolynomial q = new GfPolynomial(field);
        gf(field, e.getZero(), e.getOne()).divideWithRemainder(x2, q, r);
        assertTrue(q.isZero());
        x2.add(x2, r);
        assertTrue(r.isZero());
    }

    /** A shift by zero copies words 0..last, the top one too. */
    @Test
    public void shiftLeftByZeroCopiesTheTopWord() {
        int[] src = { 1, 2, 3 }, a = new int[3], b = new int[3];
        PolyMath.shiftLeft(src, 2, 0, a);
        PolyMath.shiftLeftCopy(src, 2, 0, b);
        assertArrayEquals(src, a);
        assertArrayEquals(src, b);
    }
}
