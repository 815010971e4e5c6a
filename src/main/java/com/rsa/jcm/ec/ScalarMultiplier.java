/*
 * Computes k times an elliptic-curve point with a signed-digit double-and-add over the bits of 3k
 * and k, optionally reducing k modulo the point's order first. An infinite point is returned as it
 * is, and a zero scalar gives the curve's infinity. The scalar copies, the negated point and each
 * replaced intermediate point are cleared during or after the loop.
 */
package com.rsa.jcm.ec;

public class ScalarMultiplier implements CurveOps {

    private boolean reduceScalar = false;
    
    public ScalarMultiplier(boolean reduceScalar) {
        this.reduceScalar = reduceScalar;
    }
    
    public ECPoint2 multiply(ECPoint2 point, BigNumber k) {
        
        // points at infinity
        if(point.isInfinite()) {
            return point;
        }
        
        if(k.isZero()) {
            return point.getParameters().getCurve().getInfinity();
        }
        
        BigNumber n;
        // With reduceScalar set, k is reduced modulo the order, so a multiple of the order gives
        // infinity below.
        if(reduceScalar) {
            BigNumber dn = new BigNumber();
            k.mod(point.getParameters().getOrder(), dn);
            n = dn;
        } else {
            n = (BigNumber) k.clone();
        }
        
        if(n.isZero()) {
            return point.getParameters().getCurve().getInfinity();
        }
        
        // n3 = 3n; the bits of 3n and n give a signed binary expansion of n
        BigNumber n2 = new BigNumber();
        BigNumber n3 = new BigNumber();
        n.add(n, n2);
        n2.add(n, n3);
        ECPoint2 p1 = point.negate();
        ECPoint2 p3 = (ECPoint2) point.clone();
        ECPoint2 q = (ECPoint2) point.clone();
        int size = n3.getBitLength();
        
        try {
        
            // q starts at the point, standing for the top bit of 3n. Each lower bit doubles q,
            // adds the point where 3n has a 1 and n a 0, and adds the negated point where n has a
            // 1 and 3n a 0. Example n = 3: 3n = 1001b and size is 4; i = 2 doubles to 2P, and i =
            // 1 doubles to 4P and adds -P, giving 3P. For n = 1 the loop runs zero times and P is
            // returned.
            for (int i = size - 2; i > 0; i--) {
                
                ECPoint2 p3b = q;
                q = p3b.twice();
                p3b.clearSensitiveData();

                if (n3.testBit(i) && !n.testBit(i)) {
                    ECPoint2 p3c = q;
                    q = p3c.add(p3);
                    p3c.clearSensitiveData();
                    
                }
                if (!n3.testBit(i) && n.testBit(i)) {
                    ECPoint2 p3c = q;
                    q = p3c.add(p1);
                    p3c.clearSensitiveData();
                }

            }
        } finally {
            Zeroizer.clear(n);
            Zeroizer.clear(n2);
            Zeroizer.clear(n3);
            Zeroizer.clear(p1);
            Zeroizer.clear(p3);
        }
        return q;
    }
}
