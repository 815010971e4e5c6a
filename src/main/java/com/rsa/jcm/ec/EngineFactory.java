/*
 * Builds ECPoint2 objects that all get the one CoordinateType given to the constructor. The
 * no-argument form passes only that engine, and the infinity-named aliases return it. The other
 * forms also pass two or three field elements straight through, and each alias just forwards to
 * one of these three.
 */
package com.rsa.jcm.ec;

import java.io.Serializable;

/**
 * Factory that creates ECPoint2 instances sharing one coordinate engine.
 */
public class EngineFactory implements Serializable {

  /**
   * Set only in the constructor and not checked for null.
   */
  private CoordinateType engine;

  public EngineFactory(final CoordinateType engine) {
    this.engine = engine;
  }

  public ECPoint2 newInstance() {
    return new ECPoint2(engine);
  }

  public ECPoint2 newInstanceWith(final FieldElement x, final FieldElement y) {
    return new ECPoint2(engine, x, y);
  }

  public ECPoint2 newInstanceWithAll(
      final FieldElement x,
      final FieldElement y,
      final FieldElement z) {
    return new ECPoint2(engine, x, y, z);
  }

  // The other names callers use.
  public ECPoint2 infinity() { return newInstance(); }
  public ECPoint2 getInfinity() { return newInstance(); }
  public ECPoint2 toInfinity() { return newInstance(); }
  public ECPoint2 createPoint(final FieldElement x, final FieldElement y) { return newInstanceWith(x, y); }
  public ECPoint2 withCoordinates(final FieldElement x, final FieldElement y) { return newInstanceWith(x, y); }
  /**
   * Selected by argument count: three elements reach newInstanceWithAll, two reach
   * newInstanceWith.
   */
  public ECPoint2 createPoint(final FieldElement x, final FieldElement y, final FieldElement z) {
    return newInstanceWithAll(x, y, z);
  }
}
