package com.rsa.jcm.ec;

import java.io.Serializable;

/**
 * Operations on elliptic curve points.
 */

public interface PointOperations extends Serializable
{

    /**
     * The interface extends Serializable, so every implementation is serializable.
     */
    ECPointData add(ECPointData point, ECPointData q);

    ECPointData doublePoint(ECPointData element);

    ECPointData negate(ECPointData element);

    boolean checkPoint(ECPointData point, boolean squareRoot);

    boolean isValid(ECPointData point);

}
