package com.rsa.jcm.ec;

import com.rsa.crypto.AlgInputParams;

/**
 * EC-DRBG instantiate vectors for the state self-test, run with the test-pattern entropy (entropy
 * input of strength/8 bytes whose first byte is the strength mod 256, nonce of strength/16 bytes
 * whose first byte is its length). The expected states were computed by a separate program written
 * from the Dual_EC_DRBG instantiate function and Hash_df (SHA-256) of NIST SP 800-90 with the
 * P-256, P-384 and P-521 curves.
 */
final class InstantiateTestVectors {

    private InstantiateTestVectors() {
    }

    static final AlgInputHolder[] vectors = {
        // Strength 128, no personalization string.
        new AlgInputHolder(128, params(128, null), false, new byte[] {
            -15, 10, -123, -105, 92, -76, 31, -122, -50, 50, -39, -38, 95, 49, 80, -94, -24, 38, 59, 4, 96, -11, -105, 15, 71, 6, -65, -4, -84, -29, 114, -46 }),
        // Strength 192 from the constructor, personalization string 00 01 .. 0f.
        new AlgInputHolder(192, params(-1, new byte[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15 }), false, new byte[] {
            -108, -80, 78, -60, -117, 5, 122, 98, 96, 66, 109, 110, -56, -93, -103, 35, 82, -100, -27, 68, -53, -65, 77, 122, 35, -124, -116, -40, -13, -95, -12, 22, -99, -4, 95, 116, -61, -72, 46, 115, 80, -62, 79, 4, -67, 36, 71, 84 }),
        // Strength 256, personalization string "ECDRBG".
        new AlgInputHolder(128, params(256, new byte[] { 'E', 'C', 'D', 'R', 'B', 'G' }), false, new byte[] {
            0, 97, -84, -4, 102, -95, 77, 53, -23, -78, 126, 43, 39, -100, -58, -2, 112, 53, -83, 96, 0, 52, -115, -8, -87, 6, 67, 127, -24, -104, 52, -14, -35, -83, -8, 57, -122, 29, 53, 13, 122, -14, 22, 46, 12, -31, -40, 24, -110, -38, -13, 48, -46, 99, 6, -102, 106, 13, 4, -14, -127, 87, -126, 110, -12, 57 }),
        // Strength 100 rounds up to 128: the state of the first vector.
        new AlgInputHolder(256, params(100, null), false, new byte[] {
            -15, 10, -123, -105, 92, -76, 31, -122, -50, 50, -39, -38, 95, 49, 80, -94, -24, 38, 59, 4, 96, -11, -105, 15, 71, 6, -65, -4, -84, -29, 114, -46 }),
        // Strength above 256.
        new AlgInputHolder(128, params(257, null), true, null),
        // Personalization string one byte over the 1024-byte limit.
        new AlgInputHolder(128, params(128, new byte[1025]), true, null),
    };

    /** A negative strength leaves the strength to the constructor; a null string sets none. */
    private static AlgInputParams params(int strength, byte[] personalization) {
        AlgInputParams params = new AlgParamsMap(null);
        if (strength >= 0)
            params.set("securityStrength", Integer.valueOf(strength));
        if (personalization != null)
            params.set("personalizationString", personalization);
        return params;
    }
}
