package com.rsa.jcm.ec;

import com.rsa.crypto.AlgInputParams;

/**
 * Holder for key input parameters together with their associated byte values.
 */

final class KeyInputParams {

	AlgInputParams params;
	byte[] firstBytes;
	byte[] secondBytes;
	boolean flag;

	int mode;
	BlockCipherEngine extra;

	/**
	 * Arrays are stored as given, not copied. extra is not set here and stays null.
	 */
	KeyInputParams(int mode, AlgInputParams params,
			final byte[] fb, final byte[] sb, final boolean flag) {
		this.mode = mode;
		this.params = params;
		this.firstBytes = fb;
		this.secondBytes = sb;
		this.flag = flag;
	}
}
