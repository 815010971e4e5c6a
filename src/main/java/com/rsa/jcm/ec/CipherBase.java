/*
 * Base for ciphers bound to a provider context; it returns that context as the crypto module and
 * keeps it on clones.
 */
package com.rsa.jcm.ec;

import com.rsa.crypto.CryptoException;
import com.rsa.crypto.CryptoModule;

import java.io.Serializable;

public abstract class CipherBase implements Serializable {
    protected ProviderContext module;

    public CipherBase(ProviderContext module) {
        this.module = module;
    }

    public final CryptoModule getCryptoModule() {
        return this.module;
    }

    public Object clone() {
        CipherBase copy;
        try {
            copy = (CipherBase)super.clone();
        } catch (CloneNotSupportedException e) {
            throw new CryptoException("Object.clone() unexpectedly threw CloneNotSupportedException.");
        }

        // The copy shares the same provider context object with the original; no separate context
        // is created.
        copy.module = this.module;
        return copy;
    }


}
