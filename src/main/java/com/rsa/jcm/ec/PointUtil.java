package com.rsa.jcm.ec;

public class PointUtil {
  /**
   * jacobianOps passes true to CurveOpsImpl; affineOps passes false.
   */
  public static CurveOps jacobianOps(CoordinateType paramCoordinateType) {
    return new CurveOpsImpl(true);
  }

  public static CurveOps affineOps(CoordinateType paramCoordinateType) {
    return new CurveOpsImpl(false);
  }

  public static ScalarOps scalarOps() {
    return new ScalarOpsImpl();
  }
}
