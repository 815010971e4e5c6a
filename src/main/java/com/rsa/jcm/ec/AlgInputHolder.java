package com.rsa.jcm.ec;

import com.rsa.crypto.AlgInputParams;

/**
 * Holds algorithm input parameters together with a flag, a data buffer and a mode.
 */

final class AlgInputHolder {
	
    AlgInputParams params;
    boolean enabled;
    byte[] data;
    int mode;

    /**
     * Keeps the given array itself, not a copy, so later changes by the caller show through here.
     */
    AlgInputHolder(int mode, AlgInputParams params, boolean enabled, byte[] data) {
        this.mode = mode;
        this.params = params;
        this.enabled = enabled;
        this.data = data;
    }
}
