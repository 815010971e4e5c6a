package com.rsa.jcm.ec;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.EntropySource;
import com.rsa.crypto.SecureRandom;

abstract class DrbgKnownAnswerTest extends SelfTest3 {

    // Replays fixed entropy; the first request returns zeros.
    static class ReplayEntropySource implements EntropySource {
        private int index = -1;
        private byte[] seed = new byte[0];

        ReplayEntropySource(byte[] bArr) {
            this.seed = bArr;
        }

        @Override // com.rsa.crypto.EntropySource
        public byte[] generateSeed(int i) {
            byte[] bArr = new byte[i];
            // A short seed does not stop the index: it still advances by the full request and the
            // missing bytes stay zero. For a 48-byte seed, requests of 32 get zeros, bytes 0-31,
            // then bytes 32-47 plus 16 zeros.
            int i2 = this.index;
            if (i2 >= 0) {
                int length = i < this.seed.length - i2 ? i : this.seed.length - this.index;
                if (length > 0) {
                    System.arraycopy(this.seed, this.index, bArr, 0, length);
                }
                this.index += i;
            } else {
                this.index = 0;
            }
            return bArr;
        }
    }

    DrbgKnownAnswerTest(int i) {
        super(i);
    }

    /**
     * Temporarily swaps the global entropy source, so the DRBG built here draws only the replayed
     * bytes. Returns true only if its output equals input.
     */
    boolean runKnownAnswerTest(String cipherName, byte[] entropy, int securityStrength, int predictionResistance, byte[] input) {
        EntropySource entropySource2 = null;
        if (EntropyManager.hasEntropySource()) {
            entropySource2 = EntropyManager.getEntropySource();
        }
        // The replay source must be installed before newSecureRandom so that instantiation reads
        // from it.
        EntropyManager.setEntropySource(new ReplayEntropySource(entropy));
        try {
            SecureRandom secureRandom = SelfTest3.cryptoModule.newSecureRandom(cipherName);
            AlgInputParams newAlgInputParams = SelfTest3.cryptoModule.newAlgInputParams();
            Integer num = new Integer(predictionResistance);
            Integer num2 = new Integer(securityStrength);
            newAlgInputParams.set("predictionResistance", num);
            newAlgInputParams.set("securityStrength", num2);
            secureRandom.setOperationalParameters(newAlgInputParams);
            byte[] bArr = new byte[input.length];
            secureRandom.nextBytes(bArr);
            return ByteUtil.equals(input, bArr);
        } finally {
            // If no source existed before the test, reset instead of reinstalling null.
            if (entropySource2 == null) {
                EntropyManager.reset();
            } else {
                EntropyManager.setEntropySource(entropySource2);
            }
        }
    }
}
