package com.rsa.jcm.ec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.fail;

import com.rsa.crypto.EntropySource;

import org.junit.After;
import org.junit.Test;

/**
 * The entropy path the DRBGs draw from: EntropyManager wraps a source in a MixedEntropySource whose
 * RandomMixer passes the source's blocks through after a first block that primes the continuous
 * test.
 */
public class EntropyTest {

    /** Hands out consecutive slices of a counter stream 0, 1, 2, ... */
    static final class CountingSource implements EntropySource {
        int next;

        public byte[] generateSeed(int n) {
            byte[] b = new byte[n];
            for (int i = 0; i < n; i++) {
                b[i] = (byte) next++;
            }
            return b;
        }
    }

    @After
    public void clearSource() {
        EntropyManager.reset();
    }

    @Test
    public void seedsReplayTheSourceAfterThePrimingBlock() {
        EntropyManager.setEntropySource(new CountingSource());
        // Expected: the stream itself, with the first request (bytes 0..15) held back.
        byte[] expected = new byte[24];
        for (int i = 0; i < expected.length; i++) {
            expected[i] = (byte) (16 + i);
        }
        byte[] seed = EntropyManager.getSeed(16);
        byte[] nonce = EntropyManager.getSeed(8);
        byte[] both = new byte[24];
        System.arraycopy(seed, 0, both, 0, 16);
        System.arraycopy(nonce, 0, both, 16, 8);
        assertArrayEquals(expected, both);
    }

    @Test
    public void repeatedBlockFailsTheContinuousTest() {
        // A stuck source: every block is the same.
        EntropyManager.setEntropySource(new EntropySource() {
            public byte[] generateSeed(int n) {
                byte[] b = new byte[n];
                b[0] = 5;
                return b;
            }
        });
        try {
            EntropyManager.getSeed(16);
            fail("a repeated entropy block was accepted");
        } catch (SecurityException expected) {
        }
    }

    @Test
    public void noSourceAfterReset() {
        EntropyManager.setEntropySource(new CountingSource());
        EntropyManager.reset();
        try {
            EntropyManager.getSeed(16);
            fail("seed without a source");
        } catch (IllegalStateException expected) {
        }
    }
}
