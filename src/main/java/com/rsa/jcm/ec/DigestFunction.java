/*
 * Declares a serializable digest contract: a transform over a byte range into an output buffer
 * with a bit length, an algorithm name, and a MessageDigest factory.
 */
package com.rsa.jcm.ec;

import com.rsa.crypto.MessageDigest;

import java.io.Serializable;

/**
 * Digest function.
 */
public interface DigestFunction extends Serializable {

    void transform(byte[] dIn, int dOff, int len, byte[] out,
            int outOff, int bitLength);
    
    String getAlg();
    
    MessageDigest newDigest();

}
