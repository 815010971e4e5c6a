package com.rsa.jcm.ec;

/**
 * Scalar multiplication of curve points.
 */
public interface CurveOps {
    ECPoint2 multiply(ECPoint2 point, BigNumber k);
}
