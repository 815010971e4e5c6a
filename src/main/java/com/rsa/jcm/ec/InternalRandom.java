package com.rsa.jcm.ec;

import com.rsa.crypto.AlgorithmParams;
import com.rsa.crypto.SecureRandom;

/**
 * A random source for internal use (blinding factors). setSeed adds to the state and never
 * replaces it.
 */
final class InternalRandom extends CipherBase implements SecureRandom {

    private java.security.SecureRandom source = new java.security.SecureRandom();

    InternalRandom(ProviderContext ctx) {
        super(ctx);
        // Draw once so the source seeds itself; later seeds then supplement that state.
        source.nextBytes(new byte[1]);
    }

    public void nextBytes(byte[] bytes) {
        source.nextBytes(bytes);
    }

    public void setSeed(byte[] seed) {
        source.setSeed(seed);
    }

    public void setOperationalParameters(AlgorithmParams params) {
    }

    public void clearSensitiveData() {
    }
}
