package com.rsa.jcm.ec;

import com.rsa.crypto.BigNum;
import com.rsa.crypto.DSAPrivateKey;
import com.rsa.crypto.PQGParams;

/**
 * Holds a DSA private value x with its PQG parameters, can clone itself, and clears x on request.
 */
public class DsaPrivateKeyImpl extends CipherBase implements DSAPrivateKey {
    private final BigNum privateValue;
    private PQGParams params;

    public DsaPrivateKeyImpl(ProviderContext providerContext, BigNum x, PQGParams params) {
        super(providerContext);
        this.privateValue = x;
        this.params = params;
    }

    public DsaPrivateKeyImpl(ProviderContext providerContext, byte[] xBytes, PQGParams params) {
        this(providerContext, new BigNumber(xBytes), params);
    }

    public BigNum getX() {
        return this.privateValue;
    }

    public PQGParams getParams() {
        return this.params;
    }

    public void clearSensitiveData() {
        // Both this method and clone cast x to BigNumber, so the key expects x to be a BigNumber.
        // The params are only dropped, not zeroized.
        Zeroizer.clear((BigNumber) this.privateValue);
        this.params = null;
    }

    public String getAlg() {
        return "DSA";
    }

    public Object clone() {
        // Only x goes through CloneHelper; params is passed by reference, so the clone and this
        // key share one PQGParams object.
        return new DsaPrivateKeyImpl(super.module, (BigNumber) CloneHelper.cloneObject((BigNumber) this.privateValue), this.params);
    }
}
