/*
 * Declares curve point operations: adding, doubling and negating points, plus membership and
 * validity checks, optionally using the cofactor.
 */
package com.rsa.jcm.ec;

import java.io.Serializable;

/**
 * Operations on elliptic curve points.
 */

public interface PointOperations extends Serializable
{

    ECPoint2 add(ECPoint2 point, ECPoint2 q);

    ECPoint2 doublePoint(ECPoint2 element);

    ECPoint2 negate(ECPoint2 element);

    boolean isValidPoint(ECPoint2 point, boolean useCofactor);

    boolean isOnCurve(ECPoint2 point);

}
