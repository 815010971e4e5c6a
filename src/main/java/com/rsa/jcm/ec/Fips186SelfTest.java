/*
 * Known-answer self-test for the module's FIPS186Random generator: each test index picks a vector,
 * seeds a fresh generator with its seed, draws the vector's length in bytes and compares the
 * result with the expected bytes. A mismatch throws SecurityException instead of returning false,
 * so check only ever returns true. The generator's sensitive state is cleared whether generation
 * succeeds or fails.
 */
package com.rsa.jcm.ec;

import com.rsa.crypto.SecureRandom;
import com.rsa.crypto.SensitiveData;

public final class Fips186SelfTest extends SelfTest3 {

	static final TestVector[] TEST_VECTORS = new TestVector[] {
	        new TestVector(zeroSeed, 40,
	                ByteUtil.hexStringToByteArray("92b404e556588ced6c1acd4ebf053f6809f73a9355acad4d81ef20b346f80f4a2bf74a28de570979")) };

	public static class TestVector {
		public byte[] seed;
		public int length;
		public byte[] reserved;
		public byte[] expected;

		TestVector(byte[] seed, int length, byte[] expected) {
			this.seed = seed;
			this.length = length;
			this.expected = expected;
		}
	}

	public Fips186SelfTest() {
		super(TEST_VECTORS.length);
	}

	public boolean isApplicable() {
		return true;
	}

	public boolean check(TestVector v) throws Exception {
		byte[] out = generate(v.seed, v.length);
		if (!ByteUtil.equals(v.expected, out))
			throw new SecurityException();
		return true;
	}

	public boolean test(int i) throws Exception  {
		return check(TEST_VECTORS[i]);
	}

	byte[] generate(byte[] seed, int len) throws Exception {
		SecureRandom sr = null;
		try {
			// A new generator per call keeps state from carrying over between vectors.
			sr = cryptoModule.newSecureRandom("FIPS186Random");
			sr.setSeed(seed);
			byte[] out = new byte[len];
			sr.nextBytes(out);
			return out;
		} finally {
			// sr is still null if creating the generator threw, hence the check.
			if (sr != null)
				((SensitiveData) sr).clearSensitiveData();
		}
	}

	public String getName() {
		return "FIPS186Random";
	}
}
