package com.rsa.jcm.ec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;

import org.junit.Test;

/**
 * The reduced class polynomial of SearchBase against Weber's class polynomials and a value from an
 * independent mpmath program (the product of z48^k g(tau) / sqrt(2) over the reduced forms at 120
 * digits), and the GF(2)[x] irreducibility test against the NIST reduction polynomials.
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
}
