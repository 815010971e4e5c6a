package com.rsa.jcm.ec;

import com.rsa.crypto.AlgInputParams;

/**
 * Holds algorithm input parameters together with the strength the generator is built with, the
 * expected failure flag and the expected state.
 */

final class AlgInputHolder {
	
    AlgInputParams params;
    boolean expectFailure;
    byte[] expectedState;
    int entropy;

    /**
     * Keeps the given array itself, not a copy, so later changes by the caller show through here.
     */
    AlgInputHolder(int entropy, AlgInputParams params, boolean expectFailure, byte[] expectedState) {
        this.entropy = entropy;
        this.params = params;
        this.expectFailure = expectFailure;
        this.expectedState = expectedState;
    }
}
