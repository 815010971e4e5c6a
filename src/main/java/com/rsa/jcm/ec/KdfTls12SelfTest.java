package com.rsa.jcm.ec;

/**
 * The TLS 1.2 PRF with SHA-256 (RFC 5246 section 5) deriving a 48-byte master secret. The known
 * answer was computed independently from RFC 5246 with the inputs of KdfTls10SelfTest.derive.
 */
final class KdfTls12SelfTest extends SelfTest3 {
    static final String EXPECTED =
        "33f19713029a32518129acfbd2623ad9b9e3bfe795f60dbc0228a7bc4142a45370fa02ebdfecbc1f5ac0d266becfb59a";

    KdfTls12SelfTest() {
        super(1);
    }

    public String getName() {
        return "KDFTLS12";
    }

    protected boolean test(int round) {
        MacWrapper kdf = new MacWrapper(null, new Hmac(null, new DigestBase(null)));
        try {
            return ByteUtil.equals(KdfTls10SelfTest.derive(kdf), ByteUtil.hexStringToByteArray(EXPECTED));
        } finally {
            kdf.clearSensitiveData();
        }
    }
}
