/*
 * Keeps one process-wide entropy source behind synchronized static methods, so setting, reading,
 * resetting and seeding never interleave. A source that is not already a MixedEntropySource is
 * wrapped in one with a new RandomMixer when set.
 */
package com.rsa.jcm.ec;

import com.rsa.crypto.EntropySource;

public final class EntropyManager {
    private static EntropySource entropySource;

    public static synchronized void setEntropySource(EntropySource source) {
        if (source == null) {
            throw new IllegalArgumentException("entropy source null");
        }

        // A MixedEntropySource is stored as given, so it is not wrapped a second time.
        if ( source instanceof MixedEntropySource ) {
        	entropySource = source;
        }
        else {
        	entropySource = wrapEntropySource(source);
        }
    }

    public static synchronized boolean hasEntropySource() {
        return entropySource != null;
    }

    public static synchronized EntropySource getEntropySource() {
        // This and getSeed throw until a source is set, and again after reset.
        if (entropySource == null) {
            throw new IllegalStateException("JCM does not have an entropy source");
        }

        return entropySource;
    }

    public static synchronized void reset() {
        entropySource = null;
    }

    public static synchronized byte[] getSeed(int size) {
        return getEntropySource().generateSeed(size);
    }

    private static synchronized EntropySource wrapEntropySource(
            EntropySource entropySource) {
        return new MixedEntropySource(entropySource, new RandomMixer());
    }
}
