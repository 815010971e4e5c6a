package com.rsa.jcm.ec;

import com.rsa.crypto.CryptoException;
import com.rsa.crypto.SecureRandom;

/**
 * Generates random points on a binary curve and scales them into the subgroup of the given order.
 */
class BasePointGenerator extends RandomSourceBase {
    BasePointGenerator(SecureRandom secureRandom) {
        super(secureRandom);
    }

    /**
     * Returns 2^m for field size m, e.g. 2^163 when m is 163.
     */
    BigNumber computeOrder(ECField field) {
        BigNumber order = new BigNumber();
        order.setBit(field.getFieldSize());
        return order;
    }

    /**
     * When x is zero the curve equation reduces to y^2 = b, so there is only one y and the bit i
     * is ignored.
     */
    FieldElement findPoint(CurveDomain curveDomain, FieldElement fieldElement, int i) {
        if (fieldElement.isZero()) {
            return sqrtOfB(curveDomain);
        }
        return solveY(curveDomain, fieldElement, i);
    }

    // Square root of b, computed as b^(2^(m-1)).
    private FieldElement sqrtOfB(CurveDomain curveDomain) {
        FieldElement root = curveDomain.getB();
        for (int i = 0; i < curveDomain.getField().getFieldSize() - 1; i++) {
            root = root.square();
        }
        return root;
    }

    /**
     * Substituting y = x*z turns the curve equation into z^2 + z = x + a + b/x^2, so y comes from
     * a root z of that quadratic.
     */
    private FieldElement solveY(CurveDomain curveDomain, FieldElement fieldElement, int i) {
        // fieldElement is nonzero here, because findPoint handles zero first.
        FieldElement square = fieldElement.invert().square();
        FieldElement multiply = curveDomain.getB().multiply(square);
        FieldElement fieldElement2 = fieldElement.add(curveDomain.getA());
        FieldElement solution = solveQuadratic(fieldElement2.add(multiply));
        if (solution == null) {
            return null;
        }
        // If z is a root then z + 1 is also a root; keep the one whose low bit equals i.
        if (solution.toBits().getBit(0) != i) {
            solution = solution.add(curveDomain.getField().getFieldCtx().getOne());
        }
        return fieldElement.multiply(solution);
    }

    /**
     * cofactor is the multiplier applied to each random point and order is the order the
     * result must have. A point is accepted only if it is finite and order times it is
     * infinity. After 10000 failed candidates this throws CryptoException.
     */
    protected ECPoint2 createBasePoint(CurveDomain curveDomain, BigNumber cofactor, BigNumber order) {
        int i = 0;
        do {
            i++;
            CoordinateType candidate = newKeyCandidate(curveDomain, order, cofactor.intValue());
            CurveOps ops = PointUtil.getCurveOps(candidate);
            ECPoint2 point = ops.multiply(candidate.getBasePoint(), cofactor);
            if (!point.isInfinite() && ops.multiply(point, order).isInfinite()) {
                return point;
            }
        } while (i < MAX_TRIES_SMALL);
        throw new CryptoException("Could not generate a base point.");
    }

    // Checks y^2 + xy = x^3 + ax^2 + b.
    boolean checkCurve(CoordinateType coordinateType) {
        FieldElement y = coordinateType.getBasePoint().getY();
        FieldElement x = coordinateType.getBasePoint().getX();
        FieldElement coeffA = coordinateType.getCurveDomain().getA();
        FieldElement coeffB = coordinateType.getCurveDomain().getB();
        FieldElement multiply = x.multiply(y);
        FieldElement square = x.square();
        FieldElement multiply2 = square.multiply(x);
        FieldElement square2 = y.square();
        return square2.add(multiply).equals(multiply2.add(coeffA.multiply(square)).add(coeffB));
    }

    /**
     * One random element supplies the root-selection bit and a second one supplies x. Draws repeat
     * until findPoint returns a y.
     */
    private CoordinateType newKeyCandidate(CurveDomain curveDomain, BigNumber order, int cofactor) {
        int ySelector;
        FieldElement x;
        FieldElement y;
        do {
            FieldElement bitSource = randomCurveElement((BinaryCurve) curveDomain.getField());
            ySelector = bitSource.toBits().getBit(0);
            x = randomCurveElement((BinaryCurve) curveDomain.getField());
            y = findPoint(curveDomain, x, ySelector);
        } while (y == null);
        return new CoordinateType(curveDomain, x, y, order, cofactor, null, null);
    }

    private FieldElement randomCurveElement(BinaryCurve binaryCurve) {
        BigNumber bigNumber = new BigNumber();
        // The random value has at most m bits, so it is a reduced field element.
        bigNumber.setRandom(this.random, computeOrder(binaryCurve));
        return binaryCurve.getFieldCtx().newElement(bigNumber);
    }

    // Solves z^2 + z = beta, or returns null when beta has trace 1 and there is no root; odd field
    // sizes use the half-trace.
    private FieldElement solveQuadratic(FieldElement fieldElement) {
        // For odd m the half-trace of beta is a root when beta has trace 0.
        if ((fieldElement.getField().getFieldSize() & 1) == 1) {
            FieldElement root = halfTrace(fieldElement);
            return root.square().add(root).equals(fieldElement) ? root : null;
        }
        // For even m, build the root from a random element of trace 1. About half of all elements
        // qualify, so the loop takes about two draws on average.
        FieldElement fieldElement2;
        do {
            fieldElement2 = randomCurveElement((BinaryCurve) fieldElement.getField());
        } while (traceOfElement(fieldElement2) != 1);
        FieldElement result = fieldElement.getField().getFieldCtx().getZero();
        FieldElement fieldElement3 = fieldElement;
        // Runs m - 1 rounds, the same count as traceOfElement.
        for (int i = 1; i < fieldElement.getField().getFieldSize(); i++) {
            FieldElement square = result.square();
            FieldElement square2 = fieldElement3.square();
            result = square.add(square2.multiply(fieldElement2));
            fieldElement3 = square2.add(fieldElement);
        }
        // fieldElement3 now holds the trace of beta, which must be 0 for a root to exist.
        return fieldElement3.isZero() ? result : null;
    }

    /**
     * Computes a + a^2 + a^4 + ... + a^(2^(m-1)) in Horner form. The result is 0 or 1, so bit 0
     * holds the whole trace.
     */
    private int traceOfElement(FieldElement fieldElement) {
        FieldElement fieldElement2 = fieldElement;
        for (int i = 1; i < fieldElement.getField().getFieldSize(); i++) {
            fieldElement2 = fieldElement2.square().add(fieldElement);
        }
        return fieldElement2.toBits().getBit(0);
    }

    private FieldElement halfTrace(FieldElement fieldElement) {
        FieldElement fieldElement2 = fieldElement;
        // (m - 1) / 2 double-squaring rounds, e.g. 81 rounds for m = 163.
        int fieldSize = (fieldElement.getField().getFieldSize() - 1) >>> 1;
        for (int i = 0; i < fieldSize; i++) {
            fieldElement2 = fieldElement2.square().square().add(fieldElement);
        }
        return fieldElement2;
    }
}
