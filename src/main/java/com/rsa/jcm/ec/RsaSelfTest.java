/*
 * Supplies a fixed RSA key and its expected signature to SignatureSelfTest. configure builds the
 * public key from the modulus and exponent bytes and the private key with full CRT values,
 * newSignature gives a PKCS#1 signer over DigestBase, and getReference gives the expected
 * signature bytes. Each of these ignores index, so every index gets the same key, signer type and
 * reference.
 */
package com.rsa.jcm.ec;

import com.rsa.crypto.Signature;

/**
 * RSA PKCS#1 v1.5 signatures with SHA-256 over a fixed 2048-bit test key (made once by the JDK's
 * key pair generator). Signing is deterministic, so the signature must equal the JDK's
 * SHA256withRSA signature of the message with that key.
 */
final class RsaSelfTest extends SignatureSelfTest {
    /**
     * Key values are kept as hex strings and decoded on each configure call; N and E feed both
     * keys, the rest only the private key.
     */
    private static final String N = "aef0beca65cc2f3d1c60a1ecdeb4cb579dbb9e0d37f7368095aa1f5326ea1dcc823afd4827c0758e10201521172494eb"
        + "f9b5ea9d52b0e60ef451fbbc2e3272e802a4a11dcef3e7f136ada5c471561131dd00364ee8db715f6e449d64235c2dd4"
        + "4928a31bf866d764331fbc6c308fe190cb725c0fd3ab21eafbb7400eefaa222f82f3f64e54758cd59621934a2d5756a3"
        + "7b4a995ba29c33ae82bb5ff804c224c398608352011ab63effd2a59ead0afb7e346c8add7fa9db9e3bf9d355bd2e99d4"
        + "cedc801e63358296e3059c69986e100a0f1f9b655beda00cf52d6386699e2b8437593124bec0210ec58ae1beb1976c0b"
        + "0f995906e187dbbff153d1c43f2f6265";
    private static final String E = "010001";
    private static final String D = "1a07dd1fe1435f7114b0a54f8978f5fbe8ced2cf0d39960cce9854966b27317d6d9069014c56f537091bb90126402d7f"
        + "aa75c0fe1d6090aeff785680b310132c863e287236c9f0c4a1f9f73d528ef7ba8773c160ff01ae2e40ca69700dd9e8c0"
        + "da8cf72e51893dfa1d285701733d699741ca97bbcc277e01c8e844da241bd8ffa0e70da268f3ca1ec432f0090e88536f"
        + "46274a7c0a48f0d31eba8c4f8c585926f150902f7bd2bc0b9c01cb20413a4603c81688a5710bcb8cb19c166316d6a6d7"
        + "cc05d36c58564a16e86dad4b0c7d08594812304f14591d6a7c32f21af02f9eb053b2c6117b169939f005b0e59c81deac"
        + "797949ca0c0bd9ad576e3c02f656c419";
    private static final String P = "eef9574712b936ddc33af0b55080dc3f2f8c1f7090a7a0d6607ea22b9c61a7d34a72aaeff4114a2b978b4b2b46a17d1d"
        + "0d7a25bd64878c3bd1abf86d73ff4844f89e90d0734bb15a0f0ab06b2bbe109a672a36f4c701e58e921bfa0bda078252"
        + "103ef2777a58157271f7d2d8adb4b86e8d1086666a496f26dd1ecef2b022de79";
    private static final String Q = "bb677e1a6607ad20f8b7baf324d2b2dea3bcefd865ea552357ec94af8f4077b4fba64879fe03dde842e46d474ebed4e2"
        + "4b6f5c2e488e6e8849240e5111f6f1e38e9c6726eef54c3dc779be9af4bf76ddd7d7aa5aa84d7693f321f14eded3e721"
        + "b226080a54f9c959b4cd011f1d799269e2dd5f612f0f99337d14a33b2248384d";
    private static final String DP = "b260ce241036ce5c9438efa9f7b0683685f04b1b83ee8c20d9204d3ece591aa39de39ff2c2b5112f1ecc6bcc9ec93611"
        + "b498a3890e7c1b521f7d054ff610ecca06e69d63eb5be9c3368d1d08b23b0a3ba69c1d2f7348d82826a9d9687553bb94"
        + "33ea38a4b45f018b4ec4d4cec642aa9462999e28de57782f834856e3525484c9";
    private static final String DQ = "11f530d846bea5906b44efdd2cc223f1c1aef12cc357592131e3b1bbc0f664822b3b1be6d4b87a232f85c412f930c025"
        + "8f24f4a85abb8b4bf3f64888ec37c5a6109c5c2616efda8670fef18cd7b72124d0f21198ee57bded1f7739305d99e0a4"
        + "11f622ff1a75751deb7d598629c4e48ad0fa75915279242d12e74f5cf3440861";
    private static final String QINV = "ae4ee0fd00e735a9dbd3fce029b8110f23ea21b4dc27bf0497c4d62774da0908dbc38b485a497bc4a27abcb5f1ced7bd"
        + "111e087b503654f8350e72dda30aa31c7a898ed6ad0f1c94f9e63abf939442adb8cf82066ce6e6679724c95a4709a2e8"
        + "669e8f6643dff9652405efe53584de6f362e0123896694df30e4ad7a6cb2145d";
    /**
     * The expected signature as hex, which getReference decodes on each call.
     */
    private static final String SIGNATURE = "a3adf53408a649b9b8c86f2df76c0be344f1ae831106d3863e0b894ae3c540dc1b0fe052f8531b0a78c88a741d211a8b"
        + "b4488af1b2b7ae1c1bdf3ec54e7dd23c4579645d2904ee7a1286fc1b648296db3c2ce88081a7857d4f6f8489e25263b1"
        + "d7a4d01653aefea0dd2f7739ba27a6cd74ce8a0f8eb1106264a7b04f415a33273afced59d228c7803212c037f27290c1"
        + "fca5d92982168164923927e394f3811bc0c61a3fc9f01a83653d25a055910d8e0f390c2e591933fefe7131b5ccf36a54"
        + "982ae0472bd0000ea40b124b7958bedae4e5d12793928d78b2bc519a4702559631329d9aef86428e8c010e2126e9fa76"
        + "675b3569726b291ac548daa66ac36fe4";

    RsaSelfTest() {
        super(1);
    }

    public String getName() {
        return "RSA";
    }

    /**
     * The name gives digest, algorithm and padding in that order.
     */
    protected String getAlgName() {
        return "SHA256/RSA/PKCS1";
    }

    protected Signature newSignature(int index) {
        // Both the signer and its DigestBase get a null ProviderContext, as the keys built in
        // configure do; a new signer is made on each call.
        return new RsaSignature(null, new DigestBase(null));
    }

    protected void configure(int index) {
        // The public key takes the raw decoded bytes of N and E, while the private key takes
        // BigNumber values made by bn.
        publicKey = new RsaPublicKeyImpl(null, ByteUtil.hexStringToByteArray(N), ByteUtil.hexStringToByteArray(E));
        // With p given and otherPrimeInfo null, this key reports hasCRTInfo true and isMultiprime
        // false; each configure call replaces the previous key objects with new ones.
        privateKey = new RsaPrivateKeyImpl(null, bn(N), bn(E), bn(D), bn(P), bn(Q), bn(DP), bn(DQ), bn(QINV), null);
    }

    protected byte[] getReference(int index) {
        return ByteUtil.hexStringToByteArray(SIGNATURE);
    }

    static BigNumber bn(String hex) {
        // Each call makes a new BigNumber from the string, so clearing a configured key's values
        // leaves the hex constants able to rebuild it.
        return new BigNumber(ByteUtil.hexStringToByteArray(hex));
    }
}
