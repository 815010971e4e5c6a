package com.rsa.jcm.ec;

import java.io.Serializable;

/**
 * A finite field over which a curve is defined: GF(p) ({@link CurveContext}) or GF(2^m)
 * ({@link BinaryCurve}).
 */
public interface ECField extends Serializable
{
    /** 0 for a prime field, 1 for a binary field. */
    int getType();

    /** The field size in bits: the bit length of p, or m. */
    int getFieldSize();

    /** The factory that makes this field's elements. */
    ECFieldFactory getFieldCtx();

    /** The point arithmetic for curves over this field. */
    PointOperations getPointOps();

    /** A factory for points with the given domain parameters. */
    EngineFactory createPoint(CoordinateType coordinates);

    default ECFieldFactory getFactory() { return getFieldCtx(); }
    default ECFieldFactory getElementFactory() { return getFieldCtx(); }
    default ECFieldFactory getFieldFactory() { return getFieldCtx(); }
    default EngineFactory getPointFactory(CoordinateType coordinates) { return createPoint(coordinates); }

    /** The length in bytes of one encoded field element. */
    default int getOctetLength() { return (getFieldSize() + 7) / 8; }
}
