/*
 * Hands out CurveOps as ScalarMultiplier objects; no method here reads its params argument.
 */
package com.rsa.jcm.ec;

public class PointUtil {
  /**
   * jacobianOps passes true to ScalarMultiplier; affineOps passes false.
   */
  public static CurveOps jacobianOps(CoordinateType params) {
    return new ScalarMultiplier(true);
  }

  public static CurveOps affineOps(CoordinateType params) {
    return new ScalarMultiplier(false);
  }

  /**
   * Both getCurveOps and createCurveOps return the affine form.
   */
  public static CurveOps getCurveOps(CoordinateType params) {
    return affineOps(params);
  }

  public static CurveOps createCurveOps(CoordinateType params) {
    return affineOps(params);
  }
}
