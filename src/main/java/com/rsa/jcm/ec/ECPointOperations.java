/*
 * Adds, doubles and negates points on a binary curve held in projective X, Y, Z form, building
 * each result from FieldElement operations. add hands off to doublePoint when both inputs scale to
 * the same point, and returns the curve's infinity when only their x values match. Each method
 * wipes its temporary field elements in a finally block, first nulling those that become result
 * coordinates so they survive.
 */
package com.rsa.jcm.ec;

/**
 * Point arithmetic on binary curves in projective coordinates.
 */
class ECPointOperations extends AffinePointOps2 {

    ECPointOperations(BinaryCurve curve) {
        super(curve);
    }

    @Override
    public ECPoint2 add(ECPoint2 pointOne, ECPoint2 pointTwo) {
    	// Infinity is the identity, so the result is a clone of the other input rather than the
    	// same object.
    	if (pointOne.isInfinite()) {
    		return (ECPoint2) pointTwo.clone();
    	}
    	if (pointTwo.isInfinite()) {
    		return (ECPoint2) pointOne.clone();
    	}

    	CoordinateType coordinateType = pointOne.getCoordinateType();
    	FieldElement x1 = pointOne.getXElement();
    	FieldElement y1 = pointOne.getYElement();
    	FieldElement z1 = pointOne.getZElement();
    	FieldElement x2 = pointTwo.getXElement();
    	FieldElement y2 = pointTwo.getYElement();
    	FieldElement z2 = pointTwo.getZElement();
    	FieldElement z2Squared = null, z2Cubed = null, scaledX1 = null, scaledY1 = null;
    	FieldElement z1Squared = null, z1Cubed = null, scaledX2 = null, scaledY2 = null;
    	FieldElement r = null, w = null, rx2 = null, l = null, ly2 = null, v = null;
    	FieldElement lSquared = null, vlSquared = null, lUnscaled = null;
    	FieldElement z3Squared = null, aZ3Squared = null, t = null, rt = null;
    	FieldElement wSquared = null, wCubed = null, sumWithoutA = null, x3t = null;
    	// When Z2 is one, X1 and Y1 stand in for their scaled forms and the Z2 powers are never
    	// built, so the inputs themselves are never wiped.
    	boolean z2IsOne = z2.isOne();
        try {
        	FieldElement u0;
        	FieldElement s0;
        	if (!z2IsOne) {
        		z2Squared = z2.square();
        		u0 = x1.multiply(z2Squared);
        		z2Cubed = z2.multiply(z2Squared);
        		s0 = y1.multiply(z2Cubed);
        		scaledY1 = s0;
        	}
        	else {
        		u0 = x1;
        		s0 = y1;
        	}
        	z1Squared = z1.square();
        	scaledX2 = x2.multiply(z1Squared);
        	z1Cubed = z1.multiply(z1Squared);
        	scaledY2 = y2.multiply(z1Cubed);

        	// Equal scaled x values mean the inputs share an affine x; if the scaled y values
        	// match too it is the same point, otherwise the sum is infinity.
        	if (u0.equals(scaledX2)) {
        		if (s0.equals(scaledY2)) {
        			// Point doubling case
        			return doublePoint(pointOne);
        		}
        		return curve.getPointFactory(pointOne.getCoordinateType()).infinity();
        	}

        	// u0 is recorded for wiping only when it is a new product; when Z2 is one it is X1
        	// itself and must stay intact.
        	if (!z2IsOne) {
        		scaledX1 = u0;
        	}

        	r = s0.add(scaledY2);
        	w = u0.add(scaledX2);
        	rx2 = r.multiply(x2);
        	l = w.multiply(z1);
        	ly2 = l.multiply(y2);
        	v = rx2.add(ly2);
        	lSquared = l.square();
        	vlSquared = v.multiply(lSquared);
        	// The result Z is L times Z2; the unscaled L is kept in lUnscaled so the finally block
        	// can still wipe it.
        	if (!z2IsOne) {
        		lUnscaled = l;
        		l = l.multiply(z2);
        	}
        	// the result Z must not be wiped
        	FieldElement z3 = l;
        	// Nulling l stops the finally block from clearing z3, which is the same object.
        	l = null;
        	// The A times Z3 squared term is built and added only for curves whose A is nonzero.
        	if (!coordinateType.getCurve().getA().isZero()) {
        		z3Squared = z3.square();
        		aZ3Squared = z3Squared.multiply(coordinateType.getCurve().getA());
        	}

        	t = r.add(z3);
        	rt = r.multiply(t);
        	wSquared = w.square();
        	wCubed = w.multiply(wSquared);
        	FieldElement x3 = wCubed.add(rt);
        	if (!coordinateType.getCurve().getA().isZero()) {
        		// Once A is added, the earlier sum becomes a temporary kept in sumWithoutA for
        		// wiping; otherwise it is the returned X.
        		sumWithoutA = x3;
        		x3 = x3.add(aZ3Squared);
        	}

        	x3t = x3.multiply(t);
        	FieldElement y3 = x3t.add(vlSquared);

        	return curve.getPointFactory(pointOne.getCoordinateType()).createPoint(x3, y3, z3);
        }
        finally {
			Zeroizer.clear(z2Squared);
			Zeroizer.clear(z2Cubed);
			Zeroizer.clear(scaledX1);
			Zeroizer.clear(scaledY1);
			Zeroizer.clear(z1Squared);
			Zeroizer.clear(z1Cubed);
			Zeroizer.clear(scaledX2);
			Zeroizer.clear(scaledY2);
			Zeroizer.clear(r);
			Zeroizer.clear(w);
			Zeroizer.clear(rx2);
			Zeroizer.clear(l);
			Zeroizer.clear(ly2);
			Zeroizer.clear(v);
			Zeroizer.clear(lSquared);
			Zeroizer.clear(vlSquared);
			Zeroizer.clear(lUnscaled);
			Zeroizer.clear(z3Squared);
			Zeroizer.clear(aZ3Squared);
			Zeroizer.clear(t);
			Zeroizer.clear(rt);
			Zeroizer.clear(wSquared);
			Zeroizer.clear(wCubed);
			Zeroizer.clear(sumWithoutA);
			Zeroizer.clear(x3t);
        }
    }

	/**
	 * Returns infinity for an infinite input or when X1 or Z1 is zero, else computes Z3 = X1*Z1^2,
	 * X3 = (X1 + c*Z1^2)^4 and Y3 = X1^4*Z3 + (X1^2 + Y1*Z1 + Z3)*X3, with c taken from the curve.
	 */
	public ECPoint2 doublePoint(ECPoint2 pointOne) {
		CoordinateType coordinateType = pointOne.getCoordinateType();

		if (pointOne.isInfinite()) {
			return curve.getPointFactory(pointOne.getCoordinateType()).infinity();
		}

		FieldElement x1 = pointOne.getXElement();
		FieldElement y1 = pointOne.getYElement();
		FieldElement z1 = pointOne.getZElement();
		FieldElement ecC = coordinateType.getCurve().getC();

		if (x1.isZero() || z1.isZero()) {
			return curve.getPointFactory(pointOne.getCoordinateType())
					.infinity();
		}

		FieldElement yz = null, zSquared = null, cZSquared = null, z3 = null, yzPlusZ3 = null;
		FieldElement xPlusCZ2 = null, xPlusCZ2Squared = null, xSquared = null, x3 = null;
		FieldElement sum = null, sumX3 = null, xFourth = null, xFourthZ3 = null;
		try {
			yz = y1.multiply(z1);
			zSquared = z1.square();
			cZSquared = zSquared.multiply(ecC);
			z3 = x1.multiply(zSquared);
			yzPlusZ3 = yz.add(z3);
			xPlusCZ2 = x1.add(cZSquared);
			xPlusCZ2Squared = xPlusCZ2.square();
			xSquared = x1.square();
			x3 = xPlusCZ2Squared.square();
			sum = xSquared.add(yzPlusZ3);
			sumX3 = sum.multiply(x3);
			xFourth = xSquared.square();
			xFourthZ3 = xFourth.multiply(z3);
			FieldElement y3 = xFourthZ3.add(sumX3);

			// the result coordinates must not be wiped
			FieldElement resultX = x3;
			FieldElement resultZ = z3;
			// Nulling these after copying them out keeps the finally block from wiping the
			// returned coordinates.
			x3 = null;
			z3 = null;
			return pointOne.getCoordinateType().getPointFactory().createPoint(resultX, y3, resultZ);
		}
		finally {
			Zeroizer.clear(yz);
			Zeroizer.clear(zSquared);
			Zeroizer.clear(cZSquared);
			Zeroizer.clear(z3);
			Zeroizer.clear(yzPlusZ3);
			Zeroizer.clear(xPlusCZ2);
			Zeroizer.clear(xPlusCZ2Squared);
			Zeroizer.clear(xSquared);
			Zeroizer.clear(x3);
			Zeroizer.clear(sum);
			Zeroizer.clear(sumX3);
			Zeroizer.clear(xFourth);
			Zeroizer.clear(xFourthZ3);
		}
	}

	/**
	 * Keeps X and Z and replaces Y with Y + X*Z; only the temporary X*Z product is wiped.
	 */
	public ECPoint2 negate(ECPoint2 pointOne) {
		FieldElement xz = pointOne.getXElement().multiply(pointOne.getZElement());

        try {
        	return curve.getPointFactory(pointOne.getCoordinateType()).createPoint(pointOne.getX(),
        			xz.add(pointOne.getYElement()), pointOne.getZ());
        }
        finally {
        	Zeroizer.clear(xz);
        }

	}
}
