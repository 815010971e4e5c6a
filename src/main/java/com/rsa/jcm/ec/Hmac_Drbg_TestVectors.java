package com.rsa.jcm.ec;

import com.rsa.crypto.AlgInputParams;

/**
 * Generate and operational-parameter vectors for the HMAC-DRBG self-test (SelfTest). A generate
 * test starts from key 00.. and V 01.. and asks for one MAC block; with prediction resistance it
 * first reseeds on the fixed test entropy (first byte the rounded strength, then zeros) and the
 * pending additional input. The expected key, V and output were computed independently with
 * HMAC_DRBG Generate and Reseed as NIST SP 800-90A sections 10.1.2.4 and 10.1.2.5 specify them.
 */
final class Hmac_Drbg_TestVectors
{
	static final DrbgGenerateVector[] GENERATETESTS = new DrbgGenerateVector[] {
		// HMAC-SHA-1, no additional input.
		new DrbgGenerateVector(128, new DigestContext(null), 0, new byte[0],
			ByteUtil.hexStringToByteArray("5f3f59aa14cc96390c35f3c07eaed0a608580e12"),
			ByteUtil.hexStringToByteArray("2b0a2ba0555339deb350964f03969fd06b851e03"),
			ByteUtil.hexStringToByteArray("29330feeae6171ec120df6b12a0b9888a6f437df")),
		// HMAC-SHA-256, additional input 00..1f.
		new DrbgGenerateVector(256, new DigestBase(null), 0,
			ByteUtil.hexStringToByteArray("000102030405060708090a0b0c0d0e0f101112131415161718191a1b1c1d1e1f"),
			ByteUtil.hexStringToByteArray("4aa24c7c19f98db95da1c4a1d522cfe27dc41dee802d84348b8135b12cdff0d7"),
			ByteUtil.hexStringToByteArray("8e7706f9bba19897c73895116c21323046daa9fb6eb7b380f7c10abf9d35e2a3"),
			ByteUtil.hexStringToByteArray("3226437dd9f98b17591aad731383303213439f64d029a5764e84e36256ddeb79")),
		// HMAC-SHA-512, strength 192, prediction resistance, additional input a0..af.
		new DrbgGenerateVector(192, new Sha512Digest(null), 1,
			ByteUtil.hexStringToByteArray("a0a1a2a3a4a5a6a7a8a9aaabacadaeaf"),
			ByteUtil.hexStringToByteArray("22c06dc7426497dc24e7ecdeed347d0f65fdf94a86f28a0275d015217a647d76"
				+ "6aa6effeebd1c8d443d7d33cd5d6eb8c1b1fb7e253e3eb08c73af18b7f4b29c7"),
			ByteUtil.hexStringToByteArray("ba65c30413cc11c120fa0e833d4d85372f86e6b411169a55ccc5c6f0f003cb40"
				+ "1431e20a923180739e2766c3c1fba5d1cd054c96c99cd4f09ba39287f7d05845"),
			ByteUtil.hexStringToByteArray("17ffac4055e0cf0b43fb8f095a1882629a783d08b4cb0cc2ccdd0587d8b767a1"
				+ "b27ee336aeb7682a91d47ad2f33c9fdda4cd7928bb005539baaa99f4492b1a81")),
	};

	/**
	 * Operational parameters a DRBG instantiated at strength 128 must reject: no securityStrength,
	 * a strength above 128, and a strength that is not positive.
	 */
	static final AlgInputParams[] OPERATIONALPARAMETERTESTS = new AlgInputParams[] {
		Hmac_Drbg_Constants.params(null, null),
		Hmac_Drbg_Constants.params(Integer.valueOf(256), null),
		Hmac_Drbg_Constants.params(Integer.valueOf(0), null),
	};
}
