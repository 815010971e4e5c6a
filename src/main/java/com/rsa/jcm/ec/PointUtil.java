package com.rsa.jcm.ec;

public class PointUtil {
  /**
   * jacobianOps passes true to ScalarMultiplier; affineOps passes false.
   */
  public static CurveOps jacobianOps(CoordinateType paramCoordinateType) {
    return new ScalarMultiplier(true);
  }

  public static CurveOps affineOps(CoordinateType paramCoordinateType) {
    return new ScalarMultiplier(false);
  }

  public static CurveOps getCurveOps(CoordinateType paramCoordinateType) {
    return affineOps(paramCoordinateType);
  }

  public static CurveOps createCurveOps(CoordinateType paramCoordinateType) {
    return affineOps(paramCoordinateType);
  }
}
