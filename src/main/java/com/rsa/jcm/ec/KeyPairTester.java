package com.rsa.jcm.ec;

import com.rsa.crypto.DSAPrivateKey;
import com.rsa.crypto.ECPrivateKey;
import com.rsa.crypto.KeyPair;
import com.rsa.crypto.PrivateKey;
import com.rsa.crypto.RSAPrivateKey;
import com.rsa.crypto.SecureRandom;
import com.rsa.crypto.Signature;

/**
 * The pairwise consistency test on a new key pair: a message signed with the private key must
 * verify with the public key. A key pair that can neither sign nor encrypt (Diffie-Hellman) is
 * not tested.
 */
final class KeyPairTester {

    private KeyPairTester() {
    }

    /**
     * Throws SecurityException when the signature does not verify.
     */
    static void checkKeyPair(KeyPair keyPair, SecureRandom random) {
        PrivateKey key = keyPair.getPrivate();
        Signature signer = newSignature(key);
        if (signer == null) {
            return;
        }
        Signature verifier = newSignature(key);
        byte[] message = "Pairwise consistency test".getBytes();
        try {
            signer.initSign(key, random);
            signer.update(message, 0, message.length);
            byte[] signature = signer.sign();
            verifier.initVerify(keyPair.getPublic());
            verifier.update(message, 0, message.length);
            if (!verifier.verify(signature, 0, signature.length)) {
                throw new SecurityException("Pairwise consistency test failed.");
            }
        } finally {
            Zeroizer.wipe(signer);
            Zeroizer.wipe(verifier);
        }
    }

    private static Signature newSignature(PrivateKey key) {
        if (key instanceof RSAPrivateKey) {
            return new RsaSignature(null, new DigestBase(null));
        } else if (key instanceof DSAPrivateKey) {
            return new DsaSignature(null, new DigestBase(null));
        } else if (key instanceof ECPrivateKey) {
            return new EcdsaSignature(null, new DigestBase(null));
        }
        return null;
    }
}
