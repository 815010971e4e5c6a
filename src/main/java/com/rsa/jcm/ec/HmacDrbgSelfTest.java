package com.rsa.jcm.ec;

/**
 * The HMAC-DRBG known-answer tests of SelfTest; any failure there throws, which counts as a
 * failed round.
 */
final class HmacDrbgSelfTest extends SelfTest3 {
    HmacDrbgSelfTest() {
        super(1);
    }

    public String getName() {
        return "HMACDRBG";
    }

    protected boolean test(int round) {
        SelfTest.runSelfTests();
        return true;
    }
}
