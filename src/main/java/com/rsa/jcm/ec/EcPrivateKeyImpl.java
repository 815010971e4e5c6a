/*
 * Holds an EC private scalar d and its curve parameters. Both are set once at construction and
 * returned as held. clearSensitiveData and clone both cast d to BigNumber.
 */
package com.rsa.jcm.ec;

import com.rsa.crypto.BigNum;
import com.rsa.crypto.ECParams;
import com.rsa.crypto.ECPrivateKey;

public class EcPrivateKeyImpl extends CipherBase implements ECPrivateKey {
    
    // the private key d, a BigNum value
    private final BigNum privateKey;
    
    // the curve's domain parameters
    private final ECParams params;

    public EcPrivateKeyImpl(ProviderContext context, BigNum privateKey, ECParams params) {
        super(context);
        this.privateKey = privateKey;
        this.params = params;
    }

    /**
     * Wraps the raw bytes in a BigNumber, then defers to the main constructor.
     */
    public EcPrivateKeyImpl(ProviderContext context, byte[] privateKey, ECParams params) {
        this(context, new BigNumber(privateKey), params);
    }

    public BigNum getD() {
        return privateKey;
    }

    public ECParams getParams() {
        return params;
    }

    public void clearSensitiveData() {
        // The cast requires d to be a BigNumber; any other BigNum type throws ClassCastException.
        Zeroizer.clear((BigNumber)privateKey);
    }

    public String getAlg() {
        return "EC";
    }

    public Object clone() {
        return new EcPrivateKeyImpl(super.module, (BigNumber)CloneHelper.cloneObject((BigNumber)privateKey), params);
    }
}
