/*
 * Declares a block cipher that can be cloned, can clear its sensitive data and is serializable.
 * Callers set it up with init and pass data through update or doFinal, each of which takes input
 * and output arrays with offsets and returns an int. Default methods give those same calls extra
 * names.
 */
package com.rsa.jcm.ec;

import com.rsa.crypto.AlgorithmParams;
import com.rsa.crypto.InvalidKeyException;
import com.rsa.crypto.JCMCloneable;
import com.rsa.crypto.Key;
import com.rsa.crypto.SensitiveData;

import java.io.Serializable;

public interface BlockCipher extends JCMCloneable, SensitiveData, Serializable {
    int doFinal(byte[] in, int inOff, byte[] out, int outOff);

    String getAlg();

    int getBlockSize();

    /**
     * dir selects the direction of the cipher, and the checked InvalidKeyException reaches callers
     * of initialize unchanged.
     */
    void init(int dir, Key key, AlgorithmParams params) throws InvalidKeyException;

    void reInit(AlgorithmParams params);

    int update(byte[] in, int inOff, byte[] out, int outOff);

    // The callers' other names for the members above.
    default int encrypt(byte[] in, int inOff, byte[] out, int outOff) { return update(in, inOff, out, outOff); }

    /**
     * No alias takes a direction, so each one works in whatever direction init was given.
     */
    default int encryptBlock(byte[] in, int inOff, byte[] out, int outOff) { return update(in, inOff, out, outOff); }

    default int processBlock(byte[] in, int inOff, byte[] out, int outOff) { return update(in, inOff, out, outOff); }

    default int decrypt(byte[] in, int inOff, byte[] out, int outOff) { return doFinal(in, inOff, out, outOff); }

    default int decryptBlock(byte[] in, int inOff, byte[] out, int outOff) { return doFinal(in, inOff, out, outOff); }

    default void initialize(int dir, Key key, AlgorithmParams params) throws InvalidKeyException { init(dir, key, params); }
}
