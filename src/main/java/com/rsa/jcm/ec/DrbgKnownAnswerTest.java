/*
 * Runs a known-answer check on a named random generator. It installs an entropy source that
 * replays a fixed seed, applies the given strength and prediction-resistance settings, draws as
 * many bytes as the expected output and compares the two. Afterwards it restores whatever entropy
 * source EntropyManager held before.
 */
package com.rsa.jcm.ec;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.EntropySource;
import com.rsa.crypto.SecureRandom;

abstract class DrbgKnownAnswerTest extends SelfTest3 {

    // Replays fixed entropy; the first request returns zeros.
    static class ReplayEntropySource implements EntropySource {
        /**
         * An index of -1 marks that the first request has not happened yet.
         */
        private int index = -1;
        private byte[] seed = new byte[0];

        ReplayEntropySource(byte[] seed) {
            this.seed = seed;
        }

        @Override // com.rsa.crypto.EntropySource
        public byte[] generateSeed(int numBytes) {
            byte[] result = new byte[numBytes];
            // With a 48-byte seed and three 32-byte requests, the first request gives zeros, the
            // second gives seed bytes 0 to 31, and the third gives bytes 32 to 47 followed by 16
            // zeros.
            if (this.index >= 0) {
                int length = numBytes < this.seed.length - this.index ? numBytes : this.seed.length - this.index;
                if (length > 0) {
                    System.arraycopy(this.seed, this.index, result, 0, length);
                }
                // The index moves on by the full request size even when fewer bytes were copied,
                // so once it passes the end of the seed every later request gives only zeros.
                this.index += numBytes;
            } else {
                this.index = 0;
            }
            return result;
        }
    }

    DrbgKnownAnswerTest(int rounds) {
        super(rounds);
    }

    boolean runKnownAnswerTest(String cipherName, byte[] entropy, int securityStrength, int predictionResistance, byte[] input) {
        EntropySource previousSource = null;
        if (EntropyManager.hasEntropySource()) {
            previousSource = EntropyManager.getEntropySource();
        }
        EntropyManager.setEntropySource(new ReplayEntropySource(entropy));
        try {
            SecureRandom secureRandom = SelfTest3.cryptoModule.newSecureRandom(cipherName);
            AlgInputParams params = SelfTest3.cryptoModule.newAlgInputParams();
            params.set("predictionResistance", new Integer(predictionResistance));
            params.set("securityStrength", new Integer(securityStrength));
            secureRandom.setOperationalParameters(params);
            byte[] output = new byte[input.length];
            secureRandom.nextBytes(output);
            return ByteUtil.equals(input, output);
        } finally {
            // A null here means no source was set before, so the manager is reset rather than
            // given a null source. The finally block also restores the source when the generator
            // throws.
            if (previousSource == null) {
                EntropyManager.reset();
            } else {
                EntropyManager.setEntropySource(previousSource);
            }
        }
    }
}
