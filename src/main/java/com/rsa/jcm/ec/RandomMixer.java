package com.rsa.jcm.ec;

import com.rsa.crypto.EntropySource;

/**
 * Fills seed requests from an entropy source, running the continuous test on each block the source
 * gives. The output is exactly the source's blocks, so a replayed source gives replayed seeds.
 */
final class RandomMixer {
    // The last block drawn, against which the next one is compared.
    private byte[] previous;

    /**
     * Writes len bytes from src into out at off. The first block drawn only primes the continuous
     * test and is never output; a block equal to the one before it throws SecurityException.
     */
    synchronized void mix(EntropySource src, byte[] out, int off, int len) {
        if (previous == null) {
            previous = src.generateSeed(len);
        }
        byte[] block = src.generateSeed(len);
        if (block.length == previous.length) {
            ByteUtil.checkNotRepeated(previous, 0, block, 0, block.length);
        }
        System.arraycopy(block, 0, out, off, len);
        Zeroizer.wipe(previous);
        previous = block;
    }
}
