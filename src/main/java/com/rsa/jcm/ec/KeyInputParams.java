/*
 * Groups algorithm input parameters with a strength and the expected key, the expected V and the
 * expected rejection, so one object carries a single case's inputs and outcomes.
 */
package com.rsa.jcm.ec;

import com.rsa.crypto.AlgInputParams;

/**
 * Holder for key input parameters together with their associated byte values.
 */

final class KeyInputParams {

	AlgInputParams params;
	byte[] expectedKey;
	byte[] expectedV;
	boolean expectRejected;

	int strength;
	/**
	 * The constructor does not set this, so it stays null until assigned directly.
	 */
	BlockCipherEngine extra;

	KeyInputParams(int strength, AlgInputParams params,
			final byte[] expectedKey, final byte[] expectedV, final boolean expectRejected) {
		this.strength = strength;
		this.params = params;
		this.expectedKey = expectedKey;
		this.expectedV = expectedV;
		this.expectRejected = expectRejected;
	}
}
