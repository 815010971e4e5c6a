package com.rsa.jcm.ec;

import com.rsa.crypto.AlgInputParams;

/**
 * Instantiate vectors for the HMAC-DRBG self-test (SelfTest). The DRBG runs on the fixed test
 * entropy (first byte the strength, then zeros) and a nonce of half the strength in bytes (first
 * byte its length, then zeros). The expected key and V were computed independently with HMAC_DRBG
 * Instantiate as NIST SP 800-90A section 10.1.2.3 specifies it.
 */
final class Hmac_Drbg_Constants
{
	static final KeyInputParams[] INSTANTIATEVECTORS = new KeyInputParams[] {
		// HMAC-SHA-1, strength 112, no personalization string.
		new KeyInputParams(112, params(Integer.valueOf(112), null),
			ByteUtil.hexStringToByteArray("90880ee4e48416502308ce7426b6d214f4313c23"),
			ByteUtil.hexStringToByteArray("d507f3383540c308a6be2e5f167a6226426c5f6a"), false),
		// HMAC-SHA-1, strength 128, personalization string 40..4f.
		new KeyInputParams(128, params(Integer.valueOf(128), ByteUtil.hexStringToByteArray("404142434445464748494a4b4c4d4e4f")),
			ByteUtil.hexStringToByteArray("ebffc1a88e638efd1964891c2a38f16a166413f3"),
			ByteUtil.hexStringToByteArray("65a0127347c604fa28b615b193b41fac233ff585"), false),
		// HMAC-SHA-224, strength 192, personalization string 60..77.
		new KeyInputParams(192, params(Integer.valueOf(192),
				ByteUtil.hexStringToByteArray("606162636465666768696a6b6c6d6e6f7071727374757677")),
			ByteUtil.hexStringToByteArray("9c97cc2b8ac07738b9c1a6a5116f761855c1be93eccd5e2ea8889065"),
			ByteUtil.hexStringToByteArray("c19b0d0672054fb2c9ae68b39775862a5ed6d43edf9f753c860dbb2d"), false),
		// HMAC-SHA-256, no parameters: the constructed strength 256 (first entropy byte 0x00).
		new KeyInputParams(256, null,
			ByteUtil.hexStringToByteArray("35fadba1a960967af142d73fe233ddd6bc706c11a68dc21dd9a46600db699f6a"),
			ByteUtil.hexStringToByteArray("068069e6743c7651c2c8b0841eb61b569dcf65c5cb5fca13604cfe3d46e8f577"), false),
	};

	/**
	 * Parameters with the given securityStrength and personalizationString; a null leaves the name
	 * unset.
	 */
	static AlgInputParams params(Integer securityStrength, byte[] personalizationString)
	{
		AlgInputParams p = new AlgParamsMap(null);
		if (securityStrength != null)
			p.set("securityStrength", securityStrength);
		if (personalizationString != null)
			p.set("personalizationString", personalizationString);
		return p;
	}
}
