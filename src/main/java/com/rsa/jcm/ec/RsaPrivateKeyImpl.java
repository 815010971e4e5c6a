/*
 * Holds the key values given to the constructor and hands them back by reference from the getters.
 * The three-argument constructor leaves every CRT field and otherPrimeInfo null, which hasCRTInfo
 * and isMultiprime read as absent. clearSensitiveData and clone cast each value to BigNumber, so
 * both expect BigNumber instances.
 */
package com.rsa.jcm.ec;

import com.rsa.crypto.BigNum;
import com.rsa.crypto.RSAPrivateKey;

/**
 * RSA private key: n, e and d, optionally with the CRT values (p, q, dP, dQ, qInv) and, for a
 * multi-prime key, the other prime info laid out as r, dR, coefficient for r per prime.
 */
public class RsaPrivateKeyImpl extends CipherBase implements RSAPrivateKey {

    private BigNum n;
    private BigNum e;
    private BigNum d;
    private BigNum p;
    private BigNum q;
    private BigNum expP;
    private BigNum expQ;
    private BigNum coeff;
    private BigNum[] otherPrimeInfo;

    public RsaPrivateKeyImpl(ProviderContext instance, BigNum n, BigNum e, BigNum d) {
        // With p null, hasCRTInfo is false for every key built through this constructor.
        this(instance, n, e, d, null, null, null, null, null, null);
    }

    public RsaPrivateKeyImpl(ProviderContext instance, BigNum n, BigNum e, BigNum d, BigNum p,
            BigNum q, BigNum expP, BigNum expQ, BigNum coeff, BigNum[] otherPrimeInfo) {
        super(instance);
        this.n = n;
        this.e = e;
        this.d = d;
        this.p = p;
        this.q = q;
        this.expP = expP;
        this.expQ = expQ;
        this.coeff = coeff;
        this.otherPrimeInfo = otherPrimeInfo;
    }

    public BigNum getN() {
        return n;
    }

    public BigNum getE() {
        return e;
    }

    public BigNum getD() {
        return d;
    }

    public BigNum getP() {
        return p;
    }

    public BigNum getQ() {
        return q;
    }

    public BigNum getExpP() {
        return expP;
    }

    public BigNum getExpQ() {
        return expQ;
    }

    public BigNum getCoeff() {
        return coeff;
    }

    public BigNum[] getOtherMultiPrimeInfo() {
        return otherPrimeInfo;
    }

    /**
     * Only p is tested, so a key with p set but q or the CRT exponents null still reports CRT
     * info.
     */
    public boolean hasCRTInfo() {
        return p != null;
    }

    public boolean isMultiprime() {
        return otherPrimeInfo != null;
    }

    public void clearSensitiveData() {
        // d and the CRT values are cleared; n and e, the public half, are not touched.
        Zeroizer.clear((BigNumber) d);
        Zeroizer.clear((BigNumber) p);
        Zeroizer.clear((BigNumber) q);
        Zeroizer.clear((BigNumber) expP);
        Zeroizer.clear((BigNumber) expQ);
        Zeroizer.clear((BigNumber) coeff);
        if (otherPrimeInfo != null) {
            // Every entry of the other-prime array is cleared, whatever prime it belongs to.
            for (BigNum v : otherPrimeInfo) {
                Zeroizer.clear((BigNumber) v);
            }
        }
    }

    public String getAlg() {
        return "RSA";
    }

    public Object clone() {
        // super.clone leaves every field pointing at this key's objects; each is then replaced by
        // what CloneHelper.cloneObject returns for it.
        RsaPrivateKeyImpl c = (RsaPrivateKeyImpl) super.clone();
        c.n = (BigNumber) CloneHelper.cloneObject((BigNumber) n);
        c.e = (BigNumber) CloneHelper.cloneObject((BigNumber) e);
        c.d = (BigNumber) CloneHelper.cloneObject((BigNumber) d);
        c.p = (BigNumber) CloneHelper.cloneObject((BigNumber) p);
        c.q = (BigNumber) CloneHelper.cloneObject((BigNumber) q);
        c.expP = (BigNumber) CloneHelper.cloneObject((BigNumber) expP);
        c.expQ = (BigNumber) CloneHelper.cloneObject((BigNumber) expQ);
        c.coeff = (BigNumber) CloneHelper.cloneObject((BigNumber) coeff);
        if (otherPrimeInfo != null) {
            // A new array is made, so the copy's otherPrimeInfo is never the same array object as
            // this key's.
            c.otherPrimeInfo = new BigNumber[otherPrimeInfo.length];
            for (int i = 0; i < otherPrimeInfo.length; i++) {
                c.otherPrimeInfo[i] = (BigNumber) CloneHelper.cloneObject((BigNumber) otherPrimeInfo[i]);
            }
        }
        return c;
    }
}
