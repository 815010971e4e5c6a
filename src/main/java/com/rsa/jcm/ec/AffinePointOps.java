package com.rsa.jcm.ec;

/**
 * Class containing methods for all affine point operations.
 */
class AffinePointOps implements PointOperations {

    CurveContext curve;

    /**
     * Create a new <code>AffinePointOps</code> from the given curve context.
     * @param curve 
     */
    AffinePointOps(CurveContext curve) {
        this.curve = curve;
    }

    /**
     * Determine if point in in group described by context curve
     * @param point
     * @return true if point in in group described by context curve
     */
    public boolean isOnCurve(ECPoint2 point) {
        // The point at infinity has no affine coordinates, so it is reported as not on the curve.
        // isValidPoint deals with it before calling this.
        if (point.isInfinite()) {
            return false;
        }

        /* check that y^2 = x^3 + ax + b */
        FieldElement a = point.getGroup().getCurve().getA();
        FieldElement b = point.getGroup().getCurve().getB();
        FieldElement x = point.getX();
        FieldElement y = point.getY();

        if (!x.isValid() || !y.isValid()) {
            return false;
        }

        FieldElement y2 = null;
        FieldElement x2 = null;
        FieldElement x3 = null;
        FieldElement ax = null;
        FieldElement axb = null;
        FieldElement rhs = null;

        try {
            y2 = y.square();
            x2 = x.square();
            x3 = x2.multiply(x);
            ax = a.multiply(x);
            axb = x3.add(ax);
            rhs = axb.add(b);

            if (y2.equals(rhs)) {
                return true;
            } else {
                return false;
            }
        } finally {
            Zeroizer.clear(y2);
            Zeroizer.clear(x2);
            Zeroizer.clear(x3);
            Zeroizer.clear(ax);
            Zeroizer.clear(axb);
            Zeroizer.clear(rhs);
        }
    }

    /**
     * Determine if point has the correct order.
     * @param p - group element, assumed to be on curve described by curve elements
     * 
     */
    public boolean isValidPoint(ECPoint2 p, boolean useCofactor) {
        if (p.isInfinite()) {
            return true;
        }

        if (!p.isOnCurve()) {
            return false;
        }
        // With cofactor 1 every point on the curve already has the group order, so the
        // multiplication by the order can be skipped.
        if (useCofactor && (p.getGroup().getCofactor() == 1)) {
            return true;
        } else {
            // A point of correct order times the group order n gives infinity.
            return p.multiplyByOrder().isInfinite();
        }
    }

    public ECPoint2 add(ECPoint2 p, ECPoint2 q) {
        // Infinity is the identity, so the other point is returned, cloned so the result never
        // aliases an input.
        if (p.isInfinite()) {
            return (ECPoint2) q.clone();
        }
        if (q.isInfinite()) {
            return (ECPoint2) p.clone();
        }

        /*
         * Standard Elliptical Curve addition/doubling problems:
         * 1. Adding points too the same point (ie. double)
         * 2. Adding two points which have a zero X Difference (division by zero)
         */
        FieldElement x1 = p.getX();
        FieldElement y1 = p.getY();
        FieldElement x2 = q.getX();
        FieldElement y2 = q.getY();

        // Equal x leaves the chord slope with a zero denominator. So equal points go to doubling,
        // and opposite points (q = -p) give infinity.
        if (x1.equals(x2)) {
            if (y1.equals(y2)) {
                return doublePoint(p);
            } else {
                /* Equal X with different Y values sums to infinity */
                return p.getGroup().getPointFactory().getInfinity();
            }
        }

        FieldElement deltaY = null;
        FieldElement deltaX = null;
        FieldElement v = null;
        try {
            deltaY = y2.subtract(y1);
            deltaX = x2.subtract(x1);
    
            v = deltaY.divide(deltaX);
            return computeSum(p, q, v);
        } finally {
            Zeroizer.clear(deltaY);
            Zeroizer.clear(deltaX);
            Zeroizer.clear(v);
        }
    }

    /**
     * Compute the double of p
     * Standard Elliptical Curve doubling problems:
     * 1. Doubling the infinite point
     * 2. Doubling a ZERO Y point (To prevent divide by zero)
     * 
     * @param p
     * @return the double of p
     */
    public ECPoint2 doublePoint(ECPoint2 p) {
        if (p.isInfinite()) {
            /* Doubling a point at infinity returns a point at infinity */
            return (ECPoint2) p.clone();
        }

        // If y is zero the tangent is vertical, 2y would be a zero divisor, and the double is
        // infinity.
        if (p.getY().isZero()) {
            return p.getGroup().getPointFactory().getInfinity();
        }

        FieldElement x = p.getX();
        FieldElement y = p.getY();
        FieldElement a = p.getGroup().getCurve().getA();

        FieldElement xSquared = null;
        FieldElement twoXSquared = null;
        FieldElement threeXSquared = null;
        FieldElement s1 = null;
        FieldElement twoY = null;
        FieldElement v = null;
        try {
           // Tangent slope v = (3x^2 + a) / 2y. For example, on
           // y^2 = x^3 + 2x + 2 mod 17, P = (5,1) gives v = 77/2 = 13, and 2P = (6,3).
           xSquared = x.square();
           twoXSquared = xSquared.add(xSquared);
           threeXSquared = twoXSquared.add(xSquared);
           s1 = threeXSquared.add(a);
           twoY = y.add(y);
           v = s1.divide(twoY);
           return computeSum(p, p, v);
        } finally {
           Zeroizer.clear(xSquared);
           Zeroizer.clear(twoXSquared);
           Zeroizer.clear(threeXSquared);
           Zeroizer.clear(s1);
           Zeroizer.clear(twoY);
           Zeroizer.clear(v);
        }
    }

    public ECPoint2 negate(ECPoint2 p) {
        return p.getGroup().getPointFactory().createPoint(p.getAffineX(), p.getY().negate());
    }

    
    /**
     * Used for both adding and doubling; doubling passes p twice with the tangent slope.
     */
    private ECPoint2 computeSum(ECPoint2 p, ECPoint2 q, FieldElement slope) {
        /*
         * Elliptic Curve addition: <br>
         * P3 = P1 + P2
         * v=(Y2-Y1)/(X2-X1), X3=v^2-X1-X2 and Y3=v(X1-X3)-Y1
         */
        FieldElement x1 = p.getX();
        FieldElement y1 = p.getY();

        FieldElement x2 = q.getX();

        FieldElement slopeSq = null;
        FieldElement slopeSqMinusX1 = null;
        FieldElement x1_Minus_x3 = null;
        FieldElement slopeTimesDx = null;
        FieldElement y3 = null;
        try {
            // Compute X3
            slopeSq = slope.multiply(slope);
            slopeSqMinusX1 = slopeSq.subtract(x1);
            // x3 and y3 become the coordinates of the returned point, so the finally block does
            // not zero them.
            FieldElement x3 = slopeSqMinusX1.subtract(x2);

            x1_Minus_x3 = x1.subtract(x3);

            slopeTimesDx = slope.multiply(x1_Minus_x3);

        // Compute Y3
        y3 = slopeTimesDx.subtract(y1);

            return p.getGroup().getPointFactory().createPoint(x3, y3);
        } finally {
            Zeroizer.clear(slopeSq);
            Zeroizer.clear(slopeSqMinusX1);
            Zeroizer.clear(x1_Minus_x3);
            Zeroizer.clear(slopeTimesDx);
        }
    }

}
