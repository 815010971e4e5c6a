package com.rsa.jcm.ec;

import com.rsa.crypto.SecretKey;

/**
 * The TLS 1.0 PRF (RFC 2246 section 5: P_MD5 over the first half of the secret XOR P_SHA-1 over
 * the second) deriving a 48-byte master secret. The known answer was computed independently
 * from RFC 2246 with secret 00..2f, label "master secret" and seed 40..7f.
 */
final class KdfTls10SelfTest extends SelfTest3 {
    static final String EXPECTED =
        "2e81c84ea2f797bc352536b726889d0f5aaa51078c5b2a99129141178da9ed108ac69f9aa3cbc0ff5b27f58e7ea47ea7";

    KdfTls10SelfTest() {
        super(1);
    }

    public String getName() {
        return "KDFTLS10";
    }

    protected boolean test(int round) {
        DualMacKdf kdf = new DualMacKdf(null, new Hmac(null, new Md5Digest(null)),
            new Hmac(null, new DigestContext(null)));
        try {
            return ByteUtil.equals(derive(kdf), ByteUtil.hexStringToByteArray(EXPECTED));
        } finally {
            kdf.clearSensitiveData();
        }
    }

    /**
     * Derives 48 bytes from the secret 00..2f with the label "master secret" and the seed 40..7f.
     */
    static byte[] derive(MacBase kdf) {
        byte[] secret = new byte[48];
        byte[] seed = new byte[64];
        for (int i = 0; i < secret.length; i++) {
            secret[i] = (byte) i;
        }
        for (int i = 0; i < seed.length; i++) {
            seed[i] = (byte) (0x40 + i);
        }
        AlgParamsMap params = new AlgParamsMap(null);
        params.set("label", "master secret".getBytes());
        params.set("seed", seed);
        params.set("keyBits", Integer.valueOf(384));
        SecretKey key = kdf.generate(new ByteParams(null, secret, 0, secret.length), params);
        return key.getKeyData();
    }
}
