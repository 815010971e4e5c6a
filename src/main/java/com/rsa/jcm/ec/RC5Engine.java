/*
 * Wraps an RC5Cipher set to ROUNDS rounds behind the BlockCipher calls: init keys it and sets
 * keyed, update and doFinal each process one 8-byte block after checkKeyed, and clearSensitiveData
 * wipes the key schedule and clears keyed, so the engine must be keyed again before further use.
 */
package com.rsa.jcm.ec;

import com.rsa.crypto.AlgorithmParams;
import com.rsa.crypto.CryptoException;
import com.rsa.crypto.InvalidKeyException;
import com.rsa.crypto.Key;
import com.rsa.crypto.SecretKey;

/**
 * RC5-32/12 as a BlockCipher: update encrypts a block and doFinal decrypts one.
 */
public final class RC5Engine implements BlockCipher {
    private static final int ROUNDS = 12;

    private RC5Cipher rc5 = new RC5Cipher(ROUNDS);
    private boolean keyed;

    public void init(int dir, Key key, AlgorithmParams params) throws InvalidKeyException {
        // Only a SecretKey is accepted; dir and params are never read, so the direction comes only
        // from which of update or doFinal is called.
        if (!(key instanceof SecretKey))
            throw new InvalidKeyException("Key invalid for algorithm.");
        byte[] keyData = ((SecretKey) key).getKeyData();
        rc5.setKey(keyData);
        // The array that getKeyData returned is zeroed once setKey has used it.
        Zeroizer.clearBytes(keyData);
        keyed = true;
    }

    public int update(byte[] in, int inOff, byte[] out, int outOff) {
        checkKeyed();
        rc5.encryptBlock(in, inOff, out, outOff);
        return 8;
    }

    public int doFinal(byte[] in, int inOff, byte[] out, int outOff) {
        checkKeyed();
        rc5.decryptBlock(in, inOff, out, outOff);
        return 8;
    }

    private void checkKeyed() {
        if (!keyed)
            throw new IllegalStateException("Object has not been initialized.");
    }

    public String getAlg() {
        return "RC5";
    }

    public int getBlockSize() {
        return 8;
    }

    public void reInit(AlgorithmParams params) {
    }

    public void clearSensitiveData() {
        rc5.clearSensitiveData();
        keyed = false;
    }

    public Object clone() {
        try {
            // super.clone copies keyed, and rc5 is cloned as well, so the copy does not share the
            // original's cipher object.
            RC5Engine copy = (RC5Engine) super.clone();
            copy.rc5 = (RC5Cipher) rc5.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new CryptoException(CloneHelper.CLONE_ERROR_MESSAGE);
        }
    }
}
