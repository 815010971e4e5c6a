package com.rsa.jcm.ec;

/**
 * One EC-DRBG generate known answer: the strength, the pending additional input, the prediction
 * resistance flag, and the state and output expected after one request.
 */
final class KnownAnswer {

    StrengthParams strength;
    byte[] seedBuffer;
    boolean predictionResistance;
    byte[] expectedState;
    byte[] output;

    KnownAnswer(StrengthParams strength, byte[] seedBuffer, boolean predictionResistance,
                byte[] expectedState, byte[] output) {
        this.strength = strength;
        this.seedBuffer = seedBuffer;
        this.predictionResistance = predictionResistance;
        this.expectedState = expectedState;
        this.output = output;
    }
}
