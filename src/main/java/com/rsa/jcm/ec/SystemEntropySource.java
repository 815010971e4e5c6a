package com.rsa.jcm.ec;

import com.rsa.crypto.EntropySource;

/**
 * The module's default entropy source: the seed generator of the JDK's SecureRandom.
 */
final class SystemEntropySource implements EntropySource {
    private final java.security.SecureRandom random = new java.security.SecureRandom();

    public byte[] generateSeed(int numBytes) {
        return random.generateSeed(numBytes);
    }
}
