package com.rsa.jcm.ec;

/**
 * AES-128 in ECB mode with the example vector of FIPS-197 Appendix C.1.
 */
final class AesSelfTest extends CipherSelfTest {
    private static final CipherVector[] VECTORS = {new CipherVector("AES/ECB/NoPad", 16, new byte[][] {
        ByteUtil.hexStringToByteArray("000102030405060708090a0b0c0d0e0f"), null,
        ByteUtil.hexStringToByteArray("00112233445566778899aabbccddeeff"),
        ByteUtil.hexStringToByteArray("69c4e0d86a7b0430d8cdb78070b4c55a")})};

    AesSelfTest() {
        super(VECTORS);
    }

    public String getName() {
        return "AES";
    }
}
