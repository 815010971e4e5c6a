package com.rsa.jcm.ec;

import java.io.Serializable;

/**
 * The state of a fixed-base multiplier: the base point, its domain parameters and the table of
 * its multiples, chunkCount rows of tableWidth points.
 */
abstract class FieldMultiplierBase implements Serializable {
  final ECPoint2 basePoint;
  final CoordinateType curve;
  ECPoint2[] table;
  int chunkCount;
  int tableWidth;

  FieldMultiplierBase(ECPoint2 basePoint) {
    this.basePoint = basePoint;
    this.curve = basePoint.getParams();
  }
}
