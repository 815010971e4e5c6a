package com.rsa.jcm.ec;

import com.rsa.crypto.KeyPair;
import com.rsa.crypto.PrivateKey;
import com.rsa.crypto.PublicKey;

/**
 * A private key and its public key, with the name of their algorithm.
 */
public final class KeyPairImpl implements KeyPair {

    private final String alg;
    private final PrivateKey privateKey;
    private final PublicKey publicKey;

    public KeyPairImpl(String alg, PrivateKey privateKey, PublicKey publicKey) {
        this.alg = alg;
        this.privateKey = privateKey;
        this.publicKey = publicKey;
    }

    public PublicKey getPublic() {
        return publicKey;
    }

    public PrivateKey getPrivate() {
        return privateKey;
    }

    /** Clears both keys, which the pair holds by reference. */
    public void clearSensitiveData() {
        Zeroizer.clear(privateKey);
        Zeroizer.clear(publicKey);
    }
}
