package com.rsa.jcm.ec;

import com.rsa.crypto.AlgorithmParams;
import com.rsa.crypto.InvalidAlgorithmParameterException;
import com.rsa.crypto.InvalidKeyException;
import com.rsa.crypto.JCMCloneable;
import com.rsa.crypto.PrivateKey;
import com.rsa.crypto.PublicKey;
import com.rsa.crypto.SecureRandom;
import com.rsa.crypto.SensitiveData;

import java.io.Serializable;

/** 
 * Engine that is set up with a key, algorithm parameters and a random number generator.
 */
public interface CryptoEngine extends JCMCloneable, SensitiveData, Serializable {
    /**
     * Sets the private key for the engine.
     * @throws InvalidKeyException
     */
    void setPrivateKey(PrivateKey key) throws InvalidKeyException;
    /**
     * Sets the public key for the engine.
     * @throws InvalidKeyException
     */
    void setPublicKey(PublicKey key) throws InvalidKeyException;
    /**
     * Sets the algorithm parameters for the engine.
     * @throws InvalidAlgorithmParameterException
     */
    void setAlgorithmParams(AlgorithmParams params) throws InvalidAlgorithmParameterException;
    /**
     * Sets the secure random number generator for the engine.
     */
    void setRandom(SecureRandom rnd);
    /**
     * Returns true if the engine has been initialized.
     */
    boolean initialized();
    /**
     * Returns true if the engine has been initialized using a private key.
     */
    boolean hasPrivateKey();
    /**
     * Returns true if the engine has been initialized using a public key.
     */
    boolean hasPublicKey();
}
