package com.rsa.jcm.ec;

import com.rsa.crypto.CryptoException;
import com.rsa.crypto.JCMCloneable;
import com.rsa.crypto.SensitiveData;

import java.io.Serializable;

/**
 * Base class for cloneable objects that hold sensitive data.
 */
public abstract class SensitiveCloneable implements JCMCloneable, SensitiveData, Serializable {

    abstract void setKey(byte[] input);

    abstract void encryptBlock(byte[] in, int offset, byte[] out, int outoffset);

    abstract void decryptBlock(byte[] in, int offset, byte[] out, int outoffset);

    /**
     * Overrides pure clone to throw non-checked exception.
     * 
     * @return Object of this instance, clone of itself.
     */
    @Override
    public Object clone() {
        // Object.clone is a shallow copy; subclasses holding arrays must copy them to keep the
        // clone's sensitive data separate.
        try {
            return super.clone();
        }
        catch (CloneNotSupportedException cnse) {
            // Turns the checked exception into an unchecked CryptoException, so callers of clone
            // need not declare it.
            throw new CryptoException(
                    "Object.clone() unexpectedly threw CloneNotSupportedException.");
        }
    }

    /**
     * Wipes all sensitive data.
     */
    @Override
    public abstract void clearSensitiveData();

}
