package com.rsa.jcm.ec;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.KeyBuilder;
import com.rsa.crypto.NoSuchAlgorithmException;
import com.rsa.crypto.SecretKey;
import com.rsa.crypto.SecureRandom;
import com.rsa.crypto.SymmCipher;

import java.io.Serializable;

/**
 * The module's factory: the context that every algorithm object holds.
 */
public class ProviderContext implements CryptoModule, KeyBuilder, Serializable {

    /**
     * Names match as SelfTests.findTest matches them: by the upper-case name's containing
     * "FIPS186RANDOM" or "HMACDRBG". The default entropy source is installed when none is set.
     */
    public SecureRandom newSecureRandom(String algorithm) {
        if (!EntropyManager.hasEntropySource()) {
            EntropyManager.setEntropySource(new SystemEntropySource());
        }
        String name = algorithm.toUpperCase();
        if (name.indexOf("FIPS186RANDOM") != -1) {
            return new FIPS186Random(this);
        }
        throw new NoSuchAlgorithmException("Unknown random generator: " + algorithm);
    }

    public AlgInputParams newAlgInputParams() {
        return new AlgParamsMap(this);
    }

    public SymmCipher newSymmetricCipher(String transformation) {
        throw new NoSuchAlgorithmException("Unknown cipher: " + transformation);
    }

    public KeyBuilder getKeyBuilder() {
        return this;
    }

    public SecretKey newSecretKey(byte[] keyData, int offset, int length) {
        return new ByteParams(this, keyData, offset, length);
    }
}
