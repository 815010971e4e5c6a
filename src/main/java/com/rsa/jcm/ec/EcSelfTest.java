package com.rsa.jcm.ec;

import com.rsa.crypto.Signature;

/**
 * ECDSA signatures with SHA-256 over a fixed P-256 test key (made once by the JDK's key pair
 * generator). Signing is randomized: a signature made here must verify, and so must the JDK's
 * SHA256withECDSA signature (r || s) of the message with that key.
 */
final class EcSelfTest extends SignatureSelfTest {
    private static final String D = "51d13750edb12bd67ec412115d7b12b8a65c02f148caf1755999fe876bb55f9c";
    private static final String X = "4d55b95e0b7bb982e58c7636d342be20cc930a8c0072cb53bbd6ba441cf554dc";
    private static final String Y = "88b3a1391989bad1171e87e32c8d531c5c99cf5abc32fea943d0d14c5eed65ae";
    private static final String SIGNATURE = "955249977c96e9bd34be9e9321e120cec2ed050b9224a45209d7f73fc8efd43f"
        + "b225cb80aec7faad7e933b13b9b51fd74e9ef15a332d49054bd0ac864e603255";

    EcSelfTest() {
        super(1);
    }

    public String getName() {
        return "ECDSA";
    }

    protected String getAlgName() {
        return "SHA256/ECDSA";
    }

    protected Signature newSignature(int index) {
        return new EcdsaSignature(null, new DigestBase(null));
    }

    protected void configure(int index) {
        CoordinateType domain = EcCurveParams.P256.resolveParams();
        ECFieldFactory field = domain.getField().getFieldCtx();
        byte[] x = ByteUtil.hexStringToByteArray(X);
        byte[] y = ByteUtil.hexStringToByteArray(Y);
        ECPoint2 q = domain.getCurve().createPoint(field.newElementFromBytes(x, 0, x.length),
            field.newElementFromBytes(y, 0, y.length));
        publicKey = new ECPublicKeyImpl(null, q, EcCurveParams.P256);
        privateKey = new EcPrivateKeyImpl(null, ByteUtil.hexStringToByteArray(D), EcCurveParams.P256);
    }

    protected byte[] getKnownSignature(int index) {
        return ByteUtil.hexStringToByteArray(SIGNATURE);
    }
}
