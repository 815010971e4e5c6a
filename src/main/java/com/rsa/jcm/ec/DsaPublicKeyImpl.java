/*
 * Holds a DSA public value y with its domain parameters and hands both to callers, leaving
 * validation to DsaKeyValidator. clearSensitiveData wipes y and drops the parameters, and clone
 * gives the copy its own y.
 */
package com.rsa.jcm.ec;

import com.rsa.crypto.BigNum;
import com.rsa.crypto.DSAPublicKey;
import com.rsa.crypto.PQGParams;
import com.rsa.crypto.SecureRandom;

public class DsaPublicKeyImpl extends CipherBase implements DSAPublicKey {

    private PQGParams domainParams;
    private BigNum publicValue;

    public DsaPublicKeyImpl(ProviderContext ctx, BigNum y, PQGParams params) {
        super(ctx);
        publicValue = y;
        domainParams = params;
    }

    public DsaPublicKeyImpl(ProviderContext ctx, byte[] yBytes, PQGParams params) {
        this(ctx, new BigNumber(yBytes), params);
    }

    public BigNum getY() {
        return publicValue;
    }

    public PQGParams getParams() {
        return domainParams;
    }

    /**
     * The cast needs publicValue to be a BigNumber, as the byte-array constructor produces. The
     * parameters are dropped rather than wiped.
     */
    public void clearSensitiveData() {
        Zeroizer.clearBigNum((BigNumber) publicValue);
        domainParams = null;
    }

    public String getAlg() {
    	return "DSA";
    }
    
    /**
     * Passes the whole key and the random source to DsaKeyValidator, which decides validity.
     */
    public boolean isValid(SecureRandom random) {
        return DsaKeyValidator.validate(this, random);
    }

    /**
     * publicValue is replaced with a copy through CloneHelper, which returns null for a null
     * value, so clearing one key leaves the other's y intact.
     */
    public Object clone() {
    	DsaPublicKeyImpl key = (DsaPublicKeyImpl) super.clone();
        key.publicValue = (BigNumber) CloneHelper.cloneObject((BigNumber) publicValue);
        return key;
    }
}
