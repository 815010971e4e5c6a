/*
 * Performs group operations on affine points of a binary-field curve: the curve-equation check,
 * the order check, addition, doubling and negation. add hands equal-x cases to doublePoint or
 * returns infinity. New result points are built through the shared curve's createPoint, using the
 * parameters of the first operand. Because the field has characteristic two, field addition also
 * acts as subtraction. Intermediate field elements are cleared in finally blocks, so they are
 * wiped even when an operation throws.
 */
package com.rsa.jcm.ec;

// Affine point arithmetic on binary curves y^2 + xy = x^3 + ax^2 + b.
class AffinePointOps2 implements PointOperations {
   /**
    * Used here only to create result points; the curve coefficients a and b are read from each
    * point's own parameters.
    */
   final BinaryCurve curve;

   AffinePointOps2(BinaryCurve c) {
      this.curve = c;
   }

   /**
    * Infinity and points with an invalid coordinate are rejected here, unlike isValidPoint, which
    * accepts infinity before any curve check.
    */
   public boolean isOnCurve(ECPoint2 p) {
      if(p.isInfinite()) {
         return false;
      } else {
         FieldElement a = p.getParams().getCurve().getA();
         FieldElement b = p.getParams().getCurve().getB();
         FieldElement x = p.getAffineX();
         FieldElement y = p.getAffineY();
         if(x.isValid() && y.isValid()) {
            FieldElement t1 = null;
            FieldElement t2 = null;
            FieldElement lhs = null;
            FieldElement t4 = null;
            FieldElement t5 = null;
            FieldElement t6 = null;
            FieldElement t7 = null;
            FieldElement rhs = null;

            boolean onCurve;
            try {
               // The left side y^2 + xy is built in t1 to lhs; the right side x^3 + ax^2 + b is
               // built from x^2 in t4 to rhs.
               t1 = y.square();
               t2 = x.multiply(y);
               lhs = t1.add(t2);
               t4 = x.square();
               t5 = t4.multiply(x);
               t6 = a.multiply(t4);
               t7 = t5.add(t6);
               rhs = t7.add(b);
               onCurve = lhs.equals(rhs);
            } finally {
               Zeroizer.clear(t1);
               Zeroizer.clear(t2);
               Zeroizer.clear(lhs);
               Zeroizer.clear(t4);
               Zeroizer.clear(t5);
               Zeroizer.clear(t6);
               Zeroizer.clear(t7);
               Zeroizer.clear(rhs);
            }

            return onCurve;
         } else {
            return false;
         }
      }
   }

   /**
    * Infinity counts as a member. The point is multiplied by the order and must give infinity,
    * except when useCofactor is set and the cofactor is 1.
    */
   public boolean isValidPoint(ECPoint2 p, boolean useCofactor) {
      if(p.isInfinite()) {
         return true;
      } else if(!p.isOnCurve()) {
         return false;
      } else if(useCofactor && p.getParams().getCofactor() == 1) {
         return true;
      } else {
         // The product is infinity only if the point's order divides the group order; the product
         // is cleared once its flag has been read.
         ECPoint2 result = p.multiplyByOrder();
         boolean infinite = result.isInfinite();
         Zeroizer.clear(result);
         return infinite;
      }
   }

   public ECPoint2 add(ECPoint2 p, ECPoint2 q) {
      if(p.isInfinite()) {
         return (ECPoint2)q.clone();
      } else if(q.isInfinite()) {
         return (ECPoint2)p.clone();
      } else {
         FieldElement xp = p.getAffineX();
         FieldElement yp = p.getAffineY();
         FieldElement xq = q.getAffineX();
         FieldElement yq = q.getAffineY();
         FieldElement a = p.getParams().getCurve().getA();
         // Equal x means Q is P or -P, where -P = (x, x + y), so the sum is either a doubling or
         // infinity; the slope below would otherwise divide by xp + xq = 0.
         if(xp.equals(xq)) {
            return yp.equals(yq)?this.doublePoint(p):this.curve.createPoint(p.getParams()).toInfinity();
         } else {
            FieldElement t1 = null;
            FieldElement t2 = null;
            FieldElement m = null;
            FieldElement t4 = null;
            FieldElement t5 = null;
            FieldElement t6 = null;
            FieldElement t7 = null;
            FieldElement t9 = null;
            FieldElement t10 = null;

            ECPoint2 sum;
            try {
               // Slope m = (yp + yq)/(xp + xq); then xr = m^2 + m + xp + xq + a and yr = m(xp +
               // xr) + xr + yp.
               t1 = xp.add(xq);
               t2 = yp.add(yq);
               m = t2.divide(t1);
               t4 = m.square();
               t5 = t4.add(m);
               t6 = t5.add(xp);
               t7 = t6.add(xq);
               FieldElement xr = t7.add(a);
               t9 = xp.add(xr);
               t10 = m.multiply(t9);
               FieldElement yr = t10.add(xr).add(yp);
               sum = this.curve.createPoint(p.getParams()).withCoordinates(xr, yr);
            } finally {
               // xr and yr are not in this list because they are handed to the result point.
               Zeroizer.clear(t1);
               Zeroizer.clear(t2);
               Zeroizer.clear(m);
               Zeroizer.clear(t5);
               Zeroizer.clear(t6);
               Zeroizer.clear(t7);
               Zeroizer.clear(t4);
               Zeroizer.clear(t9);
               Zeroizer.clear(t10);
            }

            return sum;
         }
      }
   }

   public ECPoint2 doublePoint(ECPoint2 p) {
      if(p.isInfinite()) {
         return (ECPoint2)p.clone();
      } else {
         FieldElement xp2 = p.getX();
         // A point with zero x is its own negative, since (0, y) negates to (0, 0 + y), so 2P is
         // infinity; this check also keeps the division by xp below from dividing by zero.
         if(xp2.isZero()) {
            return this.curve.createPoint(p.getParams()).toInfinity();
         } else {
            FieldElement xp = p.getAffineX();
            FieldElement yp = p.getAffineY();
            FieldElement a = p.getParams().getCurve().getA();
            FieldElement t1 = null;
            FieldElement m = null;
            FieldElement t3 = null;
            FieldElement t4 = null;
            FieldElement t5 = null;
            FieldElement t6 = null;
            FieldElement t7 = null;

            ECPoint2 doubled;
            try {
               // Slope m = xp + yp/xp; then xr = m^2 + m + a and yr = xp^2 + m*xr + xr.
               t1 = yp.divide(xp);
               m = t1.add(xp);
               t3 = m.square();
               t4 = t3.add(m);
               FieldElement xr = t4.add(a);
               t5 = xp.square();
               t6 = m.multiply(xr);
               t7 = t5.add(t6);
               FieldElement yr = t7.add(xr);
               doubled = this.curve.createPoint(p.getParams()).withCoordinates(xr, yr);
            } finally {
               Zeroizer.clear(t1);
               Zeroizer.clear(m);
               Zeroizer.clear(t3);
               Zeroizer.clear(t4);
               Zeroizer.clear(t5);
               Zeroizer.clear(t6);
               Zeroizer.clear(t7);
            }

            return doubled;
         }
      }
   }

   public ECPoint2 negate(ECPoint2 p) {
      // For a given x, y and x + y are the two roots of the curve equation, so (x, x + y) is the
      // negative of (x, y).
      return this.curve.createPoint(p.getParams()).withCoordinates(p.getX(), p.getAffineX().add(p.getAffineY()));
   }
}
