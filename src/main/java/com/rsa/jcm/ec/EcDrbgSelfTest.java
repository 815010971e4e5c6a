package com.rsa.jcm.ec;

/**
 * The EC-DRBG known-answer tests of SelfTests.runAll; any failure there throws, which counts as a
 * failed round.
 */
final class EcDrbgSelfTest extends SelfTest3 {
    EcDrbgSelfTest() {
        super(1);
    }

    public String getName() {
        return "ECDRBG";
    }

    protected boolean test(int round) throws Exception {
        SelfTests.runAll();
        return true;
    }
}
