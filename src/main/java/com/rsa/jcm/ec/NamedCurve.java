/*
 * Builds a fixed set of curve objects once, during class initialization, from a flat table of byte
 * entries read from the NamedCurve.bin resource, and registers each one under a short string key
 * for forName. Each record holds field data, the a and b coefficients, an optional seed, the gx
 * and gy coordinates passed to CoordinateType, an order, a one-byte cofactor and two more
 * coordinates that become the generator point. Work on the base point is deferred: getBasePoint
 * calls loadBasePoint, which uses a volatile flag and a synchronized recheck so the work runs once
 * even when the first calls are concurrent. The nested ResourceNamedCurve, used for P256 and P384,
 * reads tables from extra resources into its points and falls back to prepare when a resource
 * cannot be read.
 */
package com.rsa.jcm.ec;

import java.util.Hashtable;

/**
 * This class represents elliptic curve using specific named curve.
 */

public class NamedCurve extends CoordinateType {

	/**
	 * These are the keys stored in curvesByName; forName compares them exactly, so callers must
	 * use the same case and spelling.
	 */
	private static final String P192Name = "P192";
	private static final String P224Name = "P224";
	private static final String P256Name = "P256";
	private static final String P384Name = "P384";
	private static final String P521Name = "P521";
	private static final String K163Name = "K163";
	private static final String B163Name = "B163";
	private static final String K233Name = "K233";
	private static final String B233Name = "B233";
	private static final String K283Name = "K283";
	private static final String B283Name = "B283";
	private static final String K409Name = "K409";
	private static final String B409Name = "B409";
	private static final String K571Name = "K571";
	private static final String B571Name = "B571";

	/**
	 * Each is assigned once in the static block below, in the order its record appears in
	 * curveData; the declaration order here differs and has no effect on which data a curve gets.
	 */
	public final static NamedCurve P192;
	public final static NamedCurve P224;
	public final static NamedCurve P256;
	public final static NamedCurve P384;
	public final static NamedCurve P521;
	public final static NamedCurve B163;
	public final static NamedCurve B233;
	public final static NamedCurve B283;
	public final static NamedCurve B409;
	public final static NamedCurve B571;
	public final static NamedCurve K163;
	public final static NamedCurve K233;
	public final static NamedCurve K283;
	public final static NamedCurve K409;
	public final static NamedCurve K571;

	/**
	 * The whole resource, consumed strictly in sequence through the shared index idx; it carries
	 * no per-curve headers or counts, so the meaning of each entry comes only from its position.
	 */
	private static final byte[][] curveData;
	/**
	 * Raw Hashtable from name string to NamedCurve; it is only written inside the static block,
	 * and its methods are synchronized.
	 */
	private static final Hashtable curvesByName;

	/**
	 * Built from g1 and g2 in the constructor; ResourceNamedCurve may later call load or prepare
	 * on it, but the reference itself is final and never replaced.
	 */
	final ECPoint2 generator;

	static {
		// If the table holds fewer entries than the blocks below consume, indexing past its end
		// throws, class initialization fails and no named curve can be used.
		curveData = ResourceLoader.readByteTable("NamedCurve.bin");
		curvesByName = new Hashtable();
		// Cursor shared by all fifteen blocks; each block advances it by the number of entries its
		// curve uses, so reordering, adding or removing a block shifts the data read by every
		// later curve.
		int idx = 0;
		// ECC 192 curve
		{
			// Prime-field record layout, ten entries: p (given to CurveContext.createField), a, b,
			// seed, gx, gy, q, cofactor, g1 and g2; every coordinate and coefficient goes through
			// the new field's factory so it belongs to that field.
			final BigNumber p = new BigNumber(curveData[idx++]);
			final ECField realField = CurveContext.createField(p);
			final ECFieldFactory localFactory = realField.getFactory();
			final FieldElement a = localFactory.fromBigNumber(new BigNumber(curveData[idx++]));
			final FieldElement b = localFactory.fromBigNumber(new BigNumber(curveData[idx++]));
			// The seed is kept as the raw byte array, not converted to a number.
			final byte[] s = curveData[idx++];
			final FieldElement gx = localFactory.fromBigNumber(new BigNumber(curveData[idx++]));
			final FieldElement gy = localFactory.fromBigNumber(new BigNumber(curveData[idx++]));
			final BigNumber q = new BigNumber(curveData[idx++]);
			// Only the first byte of the cofactor entry is read, and the 0xFF mask stops sign
			// extension, giving 0 to 255: a stored byte 0x80 yields 128 rather than -128.
			final int h = curveData[idx++][0] & 0xFF;
			final FieldElement g1 = localFactory.fromBigNumber(new BigNumber(curveData[idx++]));
			final FieldElement g2 = localFactory.fromBigNumber(new BigNumber(curveData[idx++]));
			// A plain NamedCurve, so its base point is prepared by computation on first use and
			// its generator is returned as built.
			P192 = new NamedCurve(realField, a, b, s, gx, gy, q, h, g1, g2);
			curvesByName.put(P192Name, P192);
		}
		// ECC 224 curve
		{
			// Same ten-entry prime-field layout as the block above, continuing from where that
			// block left idx.
			final BigNumber p = new BigNumber(curveData[idx++]);
			final ECField realField = CurveContext.createField(p);
			final ECFieldFactory localFactory = realField.getFactory();
			final FieldElement a = localFactory.fromBigNumber(new BigNumber(curveData[idx++]));
			final FieldElement b = localFactory.fromBigNumber(new BigNumber(curveData[idx++]));
			final byte[] s = curveData[idx++];
			final FieldElement gx = localFactory.fromBigNumber(new BigNumber(curveData[idx++]));
			final FieldElement gy = localFactory.fromBigNumber(new BigNumber(curveData[idx++]));
			final BigNumber q = new BigNumber(curveData[idx++]);
			final int h = curveData[idx++][0] & 0xFF;
			final FieldElement g1 = localFactory.fromBigNumber(new BigNumber(curveData[idx++]));
			final FieldElement g2 = localFactory.fromBigNumber(new BigNumber(curveData[idx++]));
			P224 = new NamedCurve(realField, a, b, s, gx, gy, q, h, g1, g2);
			curvesByName.put(P224Name, P224);
		}
		// ECC 256 curve
		{
			final BigNumber p = new BigNumber(curveData[idx++]);
			final ECField realField = CurveContext.createField(p);
			final ECFieldFactory localFactory = realField.getFactory();
			final FieldElement a = localFactory.fromBigNumber(new BigNumber(curveData[idx++]));
			final FieldElement b = localFactory.fromBigNumber(new BigNumber(curveData[idx++]));
			final byte[] s = curveData[idx++];
			final FieldElement gx = localFactory.fromBigNumber(new BigNumber(curveData[idx++]));
			final FieldElement gy = localFactory.fromBigNumber(new BigNumber(curveData[idx++]));
			final BigNumber q = new BigNumber(curveData[idx++]);
			final int h = curveData[idx++][0] & 0xFF;
			final FieldElement g1 = localFactory.fromBigNumber(new BigNumber(curveData[idx++]));
			final FieldElement g2 = localFactory.fromBigNumber(new BigNumber(curveData[idx++]));
			// The first name is read for the base point and the second for the generator;
			// ResourceNamedCurve falls back to prepare for either one if it cannot be read.
			final String[] resources = new String[] { "NamedCurve.P256.at.bin", "NamedCurve.P256q.at.bin" };
			P256 = new ResourceNamedCurve(realField, a, b, s, gx, gy, q, h, g1, g2, resources);
			curvesByName.put(P256Name, P256);
		}
		// ECC 384 curve
		{
			final BigNumber p = new BigNumber(curveData[idx++]);
			final ECField realField = CurveContext.createField(p);
			final ECFieldFactory localFactory = realField.getFactory();
			final FieldElement a = localFactory.fromBigNumber(new BigNumber(curveData[idx++]));
			final FieldElement b = localFactory.fromBigNumber(new BigNumber(curveData[idx++]));
			final byte[] s = curveData[idx++];
			final FieldElement gx = localFactory.fromBigNumber(new BigNumber(curveData[idx++]));
			final FieldElement gy = localFactory.fromBigNumber(new BigNumber(curveData[idx++]));
			final BigNumber q = new BigNumber(curveData[idx++]);
			final int h = curveData[idx++][0] & 0xFF;
			final FieldElement g1 = localFactory.fromBigNumber(new BigNumber(curveData[idx++]));
			final FieldElement g2 = localFactory.fromBigNumber(new BigNumber(curveData[idx++]));
			// Only a base point resource is given, so for P384 getGenerator never loads anything
			// and returns the generator as built.
			final String[] resources = new String[] { "NamedCurve.P384.at.bin" };
			P384 = new ResourceNamedCurve(realField, a, b, s, gx, gy, q, h, g1, g2, resources);
			curvesByName.put(P384Name, P384);
		}
		// ECC 521 curve
		{
			final BigNumber p = new BigNumber(curveData[idx++]);
			final ECField realField = CurveContext.createField(p);
			final ECFieldFactory localFactory = realField.getFactory();
			final FieldElement a = localFactory.fromBigNumber(new BigNumber(curveData[idx++]));
			final FieldElement b = localFactory.fromBigNumber(new BigNumber(curveData[idx++]));
			final byte[] s = curveData[idx++];
			final FieldElement gx = localFactory.fromBigNumber(new BigNumber(curveData[idx++]));
			final FieldElement gy = localFactory.fromBigNumber(new BigNumber(curveData[idx++]));
			final BigNumber q = new BigNumber(curveData[idx++]);
			final int h = curveData[idx++][0] & 0xFF;
			final FieldElement g1 = localFactory.fromBigNumber(new BigNumber(curveData[idx++]));
			final FieldElement g2 = localFactory.fromBigNumber(new BigNumber(curveData[idx++]));
			// Last prime-field record; every block after this one reads the binary layout instead.
			P521 = new NamedCurve(realField, a, b, s, gx, gy, q, h, g1, g2);
			curvesByName.put(P521Name, P521);
		}
		// Binary field curve sect163k1
		{
			// Binary records start with an int read from a whole entry and an int array decoded
			// from the next entry; both go to BinaryCurve.create in place of a single p value.
			final int fb = ByteUtil.readIntFull(curveData[idx++]);
			final int[] fc = ByteUtil.toIntArray(curveData[idx++]);
			final ECField realField = BinaryCurve.create(fb, fc);
			final ECFieldFactory localFactory = realField.getFactory();
			final FieldElement a = localFactory.fromBigNumber(new BigNumber(curveData[idx++]));
			final FieldElement b = localFactory.fromBigNumber(new BigNumber(curveData[idx++]));
			// This record has no seed entry, so idx is not advanced here and the record uses ten
			// entries: fb, fc, a, b, gx, gy, q, cofactor, g1 and g2.
			final byte[] s = null;
			final FieldElement gx = localFactory.fromBigNumber(new BigNumber(curveData[idx++]));
			final FieldElement gy = localFactory.fromBigNumber(new BigNumber(curveData[idx++]));
			final BigNumber q = new BigNumber(curveData[idx++]);
			final int h = curveData[idx++][0] & 0xFF;
			final FieldElement g1 = localFactory.fromBigNumber(new BigNumber(curveData[idx++]));
			final FieldElement g2 = localFactory.fromBigNumber(new BigNumber(curveData[idx++]));
			K163 = new NamedCurve(realField, a, b, s, gx, gy, q, h, g1, g2);
			curvesByName.put(K163Name, K163);
		}
		// Binary field curve B-163
		{
			final int fb = ByteUtil.readIntFull(curveData[idx++]);
			final int[] fc = ByteUtil.toIntArray(curveData[idx++]);
			final ECField realField = BinaryCurve.create(fb, fc);
			final ECFieldFactory localFactory = realField.getFactory();
			final FieldElement a = localFactory.fromBigNumber(new BigNumber(curveData[idx++]));
			final FieldElement b = localFactory.fromBigNumber(new BigNumber(curveData[idx++]));
			// Unlike the K-named blocks, this record carries a seed entry between b and gx, so it
			// uses eleven entries; skipping this read would misalign every later curve.
			final byte[] s = curveData[idx++];
			final FieldElement gx = localFactory.fromBigNumber(new BigNumber(curveData[idx++]));
			final FieldElement gy = localFactory.fromBigNumber(new BigNumber(curveData[idx++]));
			final BigNumber q = new BigNumber(curveData[idx++]);
			final int h = curveData[idx++][0] & 0xFF;
			final FieldElement g1 = localFactory.fromBigNumber(new BigNumber(curveData[idx++]));
			final FieldElement g2 = localFactory.fromBigNumber(new BigNumber(curveData[idx++]));
			B163 = new NamedCurve(realField, a, b, s, gx, gy, q, h, g1, g2);
			curvesByName.put(B163Name, B163);
		}
		// Binary field curve sect233k1
		{
			final int fb = ByteUtil.readIntFull(curveData[idx++]);
			final int[] fc = ByteUtil.toIntArray(curveData[idx++]);
			final ECField realField = BinaryCurve.create(fb, fc);
			final ECFieldFactory localFactory = realField.getFactory();
			final FieldElement a = localFactory.fromBigNumber(new BigNumber(curveData[idx++]));
			final FieldElement b = localFactory.fromBigNumber(new BigNumber(curveData[idx++]));
			// No seed entry again; the K-named and B-named blocks alternate, so the entry count
			// per record alternates between ten and eleven.
			final byte[] s = null;
			final FieldElement gx = localFactory.fromBigNumber(new BigNumber(curveData[idx++]));
			final FieldElement gy = localFactory.fromBigNumber(new BigNumber(curveData[idx++]));
			final BigNumber q = new BigNumber(curveData[idx++]);
			final int h = curveData[idx++][0] & 0xFF;
			final FieldElement g1 = localFactory.fromBigNumber(new BigNumber(curveData[idx++]));
			final FieldElement g2 = localFactory.fromBigNumber(new BigNumber(curveData[idx++]));
			K233 = new NamedCurve(realField, a, b, s, gx, gy, q, h, g1, g2);
			curvesByName.put(K233Name, K233);
		}
		// Binary field curve sect233r1
		{
			final int fb = ByteUtil.readIntFull(curveData[idx++]);
			final int[] fc = ByteUtil.toIntArray(curveData[idx++]);
			final ECField realField = BinaryCurve.create(fb, fc);
			final ECFieldFactory localFactory = realField.getFactory();
			final FieldElement a = localFactory.fromBigNumber(new BigNumber(curveData[idx++]));
			final FieldElement b = localFactory.fromBigNumber(new BigNumber(curveData[idx++]));
			final byte[] s = curveData[idx++];
			final FieldElement gx = localFactory.fromBigNumber(new BigNumber(curveData[idx++]));
			final FieldElement gy = localFactory.fromBigNumber(new BigNumber(curveData[idx++]));
			final BigNumber q = new BigNumber(curveData[idx++]);
			final int h = curveData[idx++][0] & 0xFF;
			final FieldElement g1 = localFactory.fromBigNumber(new BigNumber(curveData[idx++]));
			final FieldElement g2 = localFactory.fromBigNumber(new BigNumber(curveData[idx++]));
			B233 = new NamedCurve(realField, a, b, s, gx, gy, q, h, g1, g2);
			curvesByName.put(B233Name, B233);
		}
		// NIST K-283
		{
			// Same binary layout as the K-named blocks above; only the local variable names
			// differ.
			final int fb283 = ByteUtil.readIntFull(curveData[idx++]);
			final int[] fc283 = ByteUtil.toIntArray(curveData[idx++]);
			final ECField realField = BinaryCurve.create(fb283, fc283);
			final ECFieldFactory localFactory = realField.getFactory();
			final FieldElement a = localFactory.fromBigNumber(new BigNumber(curveData[idx++]));
			final FieldElement b = localFactory.fromBigNumber(new BigNumber(curveData[idx++]));
			final byte[] s = null;
			final FieldElement gx = localFactory.fromBigNumber(new BigNumber(curveData[idx++]));
			final FieldElement gy = localFactory.fromBigNumber(new BigNumber(curveData[idx++]));
			final BigNumber q = new BigNumber(curveData[idx++]);
			final int h = curveData[idx++][0] & 0xFF;
			final FieldElement g1 = localFactory.fromBigNumber(new BigNumber(curveData[idx++]));
			final FieldElement g2 = localFactory.fromBigNumber(new BigNumber(curveData[idx++]));
			K283 = new NamedCurve(realField, a, b, s, gx, gy, q, h, g1, g2);
			curvesByName.put(K283Name, K283);
		}
		// NIST B-283
		{
			// Same eleven-entry, seeded binary layout as the other B-named blocks.
			final int fb283 = ByteUtil.readIntFull(curveData[idx++]);
			final int[] fc283 = ByteUtil.toIntArray(curveData[idx++]);
			final ECField realField = BinaryCurve.create(fb283, fc283);
			final ECFieldFactory localFactory = realField.getFactory();
			final FieldElement a = localFactory.fromBigNumber(new BigNumber(curveData[idx++]));
			final FieldElement b = localFactory.fromBigNumber(new BigNumber(curveData[idx++]));
			final byte[] s = curveData[idx++];
			final FieldElement gx = localFactory.fromBigNumber(new BigNumber(curveData[idx++]));
			final FieldElement gy = localFactory.fromBigNumber(new BigNumber(curveData[idx++]));
			final BigNumber q = new BigNumber(curveData[idx++]);
			final int h = curveData[idx++][0] & 0xFF;
			final FieldElement g1 = localFactory.fromBigNumber(new BigNumber(curveData[idx++]));
			final FieldElement g2 = localFactory.fromBigNumber(new BigNumber(curveData[idx++]));
			B283 = new NamedCurve(realField, a, b, s, gx, gy, q, h, g1, g2);
			curvesByName.put(B283Name, B283);
		}
		// NIST K-409
		{
			final int fb409 = ByteUtil.readIntFull(curveData[idx++]);
			final int[] fc409 = ByteUtil.toIntArray(curveData[idx++]);
			final ECField realField = BinaryCurve.create(fb409, fc409);
			final ECFieldFactory localFactory = realField.getFactory();
			final FieldElement a = localFactory.fromBigNumber(new BigNumber(curveData[idx++]));
			final FieldElement b = localFactory.fromBigNumber(new BigNumber(curveData[idx++]));
			final byte[] s = null;
			final FieldElement gx = localFactory.fromBigNumber(new BigNumber(curveData[idx++]));
			final FieldElement gy = localFactory.fromBigNumber(new BigNumber(curveData[idx++]));
			final BigNumber q = new BigNumber(curveData[idx++]);
			final int h = curveData[idx++][0] & 0xFF;
			final FieldElement g1 = localFactory.fromBigNumber(new BigNumber(curveData[idx++]));
			final FieldElement g2 = localFactory.fromBigNumber(new BigNumber(curveData[idx++]));
			K409 = new NamedCurve(realField, a, b, s, gx, gy, q, h, g1, g2);
			curvesByName.put(K409Name, K409);
		}
		// NIST B-409
		{
			final int fb409 = ByteUtil.readIntFull(curveData[idx++]);
			final int[] fc409 = ByteUtil.toIntArray(curveData[idx++]);
			final ECField realField = BinaryCurve.create(fb409, fc409);
			final ECFieldFactory localFactory = realField.getFactory();
			final FieldElement a = localFactory.fromBigNumber(new BigNumber(curveData[idx++]));
			final FieldElement b = localFactory.fromBigNumber(new BigNumber(curveData[idx++]));
			final byte[] s = curveData[idx++];
			final FieldElement gx = localFactory.fromBigNumber(new BigNumber(curveData[idx++]));
			final FieldElement gy = localFactory.fromBigNumber(new BigNumber(curveData[idx++]));
			final BigNumber q = new BigNumber(curveData[idx++]);
			final int h = curveData[idx++][0] & 0xFF;
			final FieldElement g1 = localFactory.fromBigNumber(new BigNumber(curveData[idx++]));
			final FieldElement g2 = localFactory.fromBigNumber(new BigNumber(curveData[idx++]));
			B409 = new NamedCurve(realField, a, b, s, gx, gy, q, h, g1, g2);
			curvesByName.put(B409Name, B409);
		}
		// NIST K-571
		{
			final int fb571 = ByteUtil.readIntFull(curveData[idx++]);
			final int[] fc571 = ByteUtil.toIntArray(curveData[idx++]);
			final ECField realField = BinaryCurve.create(fb571, fc571);
			final ECFieldFactory localFactory = realField.getFactory();
			final FieldElement a = localFactory.fromBigNumber(new BigNumber(curveData[idx++]));
			final FieldElement b = localFactory.fromBigNumber(new BigNumber(curveData[idx++]));
			final byte[] s = null;
			final FieldElement gx = localFactory.fromBigNumber(new BigNumber(curveData[idx++]));
			final FieldElement gy = localFactory.fromBigNumber(new BigNumber(curveData[idx++]));
			final BigNumber q = new BigNumber(curveData[idx++]);
			final int h = curveData[idx++][0] & 0xFF;
			final FieldElement g1 = localFactory.fromBigNumber(new BigNumber(curveData[idx++]));
			final FieldElement g2 = localFactory.fromBigNumber(new BigNumber(curveData[idx++]));
			K571 = new NamedCurve(realField, a, b, s, gx, gy, q, h, g1, g2);
			curvesByName.put(K571Name, K571);
		}
		// NIST B-571
		{
			// Last record; after this block idx should equal the number of entries in curveData,
			// though nothing checks it.
			final int fb571 = ByteUtil.readIntFull(curveData[idx++]);
			final int[] fc571 = ByteUtil.toIntArray(curveData[idx++]);
			final ECField realField = BinaryCurve.create(fb571, fc571);
			final ECFieldFactory localFactory = realField.getFactory();
			final FieldElement a = localFactory.fromBigNumber(new BigNumber(curveData[idx++]));
			final FieldElement b = localFactory.fromBigNumber(new BigNumber(curveData[idx++]));
			final byte[] s = curveData[idx++];
			final FieldElement gx = localFactory.fromBigNumber(new BigNumber(curveData[idx++]));
			final FieldElement gy = localFactory.fromBigNumber(new BigNumber(curveData[idx++]));
			final BigNumber q = new BigNumber(curveData[idx++]);
			final int h = curveData[idx++][0] & 0xFF;
			final FieldElement g1 = localFactory.fromBigNumber(new BigNumber(curveData[idx++]));
			final FieldElement g2 = localFactory.fromBigNumber(new BigNumber(curveData[idx++]));
			B571 = new NamedCurve(realField, a, b, s, gx, gy, q, h, g1, g2);
			curvesByName.put(B571Name, B571);
		}
	}

	/**
	 * Returns null for any name that is not one of the fifteen keys, and Hashtable throws
	 * NullPointerException for a null name.
	 */
	public static NamedCurve forName(String name) {
		return (NamedCurve) curvesByName.get(name);
	}

	NamedCurve(ECField field, FieldElement a, FieldElement b, byte[] seed,
				  FieldElement gx, FieldElement gy, BigNumber q, int h, FieldElement g1, FieldElement g2) {
		// The a and b coefficients, seed, gx, gy, q and h go to CoordinateType, with null as the
		// fifth argument for every named curve.
		super(field, a, b, seed, null, gx, gy, q, h);
		// The point is made by the curve that getCurve returns, so g1 and g2 must be elements of
		// this curve's field, which is why the static block converts them through the same
		// factory.
		generator = this.getCurve().createPoint(g1, g2);
	}

	/**
	 * The plain curve has no deferred generator work; ResourceNamedCurve overrides this to load a
	 * table first.
	 */
	public ECPoint2 getGenerator() {
		return generator;
	}

	/**
	 * The fast path reads the volatile flag without locking; only callers that see false enter the
	 * synchronized loadBasePoint, and dynamic dispatch picks the subclass version when there is
	 * one.
	 */
	public ECPoint2 getBasePoint() {
		if (!basePointLoaded)
			loadBasePoint();

		return basePoint;
	}

	/**
	 * Synchronized on this curve instance; the second flag check stops a thread that waited for
	 * the lock from preparing again after another thread has finished.
	 */
	synchronized void loadBasePoint() {
		if (basePointLoaded)
			return;

		// The flag is set only after prepare returns, so if prepare throws it stays false and the
		// next getBasePoint call tries again.
		basePoint.prepare();
		basePointLoaded = true;
	}

	/**
	 * Volatile, so a thread that sees true on the unlocked fast path also sees the base point
	 * changes written before the flag was set.
	 */
	volatile boolean basePointLoaded;

	/**
	 * A curve whose base point, and optionally its generator, are filled from named table
	 * resources rather than computed, with computation used when a resource cannot be read.
	 */
	static class ResourceNamedCurve extends NamedCurve {
		private static final long serialVersionUID = 5383361711949318801L;
		/**
		 * basePointResource is always resources[0]; generatorResource is null when only one name
		 * is given, which turns generator loading off completely.
		 */
		private final String basePointResource, generatorResource;

		/**
		 * Kept apart from basePointLoaded so the two tables load independently, each through the
		 * same double-checked pattern.
		 */
		private volatile boolean generatorLoaded;

		/**
		 * Full constructor as defined by super class.
		 *
		 * @param field
		 *        the curve's field
		 * @param a
		 *        the {@code A} coefficient
		 * @param b
		 *        the {@code B} coefficient
		 * @param seed
		 *        the curve's seed
		 * @param gx
		 *        the base point's X
		 * @param gy
		 *        the base point's Y
		 * @param q
		 *        the order of the base point
		 * @param h
		 *        the cofactor
		 * @param g1
		 *        the generator point's first coordinate
		 * @param g2
		 *        the generator point's second coordinate
		 * @param resources
		 *        the base point table resource, optionally followed by the generator table resource
		 */
		ResourceNamedCurve(ECField field, FieldElement a, FieldElement b,
				byte[] seed, FieldElement gx, FieldElement gy,
				BigNumber q, int h, FieldElement g1, FieldElement g2,
				String[] resources) {
			super(field, a, b, seed, gx, gy, q, h, g1, g2);
			// An empty resources array throws ArrayIndexOutOfBoundsException here; both calls in
			// the static block pass at least one name.
			basePointResource = resources[0];
			// Names after the second are ignored.
			if (resources.length > 1)
				generatorResource = resources[1];
			else
				generatorResource = null;
		}

		public ECPoint2 getBasePoint() {
			if (!basePointLoaded)
				loadBasePoint();

			return basePoint;
		}

		public ECPoint2 getGenerator() {
			// generatorResource is checked first, so a curve without a generator table never takes
			// the lock and never sets generatorLoaded.
			if (generatorResource != null && !generatorLoaded)
				loadGenerator();

			return generator;
		}

		/**
		 * Reads the table in place of calling prepare, and computes it when the resource is
		 * absent. A failure in the read or the load leaves the flag false, so a later call retries.
		 */
		synchronized void loadBasePoint() {
			if (basePointLoaded)
				return;

			// Only data[0] is passed to load; any further entries in the table are not used.
			byte[][] data = ResourceLoader.readByteTable(basePointResource);
			if (data == null)
				basePoint.prepare();
			else
				basePoint.load(data[0]);

			basePointLoaded = true;
		}

		/**
		 * Same double-checked scheme as loadBasePoint and the same lock on this instance, so a
		 * base point load and a generator load on one curve wait for each other.
		 */
		private synchronized void loadGenerator() {
			if (generatorLoaded)
				return;

			// Guarded by the null check in getGenerator, so this runs only when a second resource
			// name was given.
			byte[][] data = ResourceLoader.readByteTable(generatorResource);
			if (data == null)
				generator.prepare();
			else
				generator.load(data[0]);

			// Set only after load or prepare returns, so an exception from either leaves the flag
			// false and a later getGenerator call retries.
			generatorLoaded = true;
		}
	}
}
