/*
 * Computes an HMAC whose key is derived from a password. init stores the PasswordKey, and
 * applyParams runs the key derivation with the given parameters and keys the Hmac engine with the
 * first derived key. update, mac and verify go straight to the engine, and mac resets the engine
 * afterwards so the same key serves the next message. A reset with new parameters re-derives the
 * key from the stored password, so init must come first.
 */
package com.rsa.jcm.ec;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.AlgorithmParams;
import com.rsa.crypto.InvalidAlgorithmParameterException;
import com.rsa.crypto.InvalidKeyException;
import com.rsa.crypto.MAC;
import com.rsa.crypto.PasswordKey;
import com.rsa.crypto.SecretKey;

/**
 * HMAC keyed with a key derived from a password.
 */
public class PasswordMac extends CipherBase implements MAC
{
    private Hmac macEngine;

    private PbeKeyParams kdf;

    private DigestBase2 digest;

    private PasswordKey passwordKey;




    public PasswordMac ( ProviderContext ctx, Hmac engine, DigestBase2 digest,
            PbeKeyParams kdf )
    {
        super(ctx);
        this.digest = digest;
        macEngine = engine;
        this.kdf = kdf;
    }




    /*
     * (non-Javadoc)
     * 
     * @see com.rsa.crypto.MAC#getMacLength()
     */
    public int getMacLength ()
    {
        return macEngine.getMacLength();
    }




    /**
     * @throws InvalidAlgorithmParameterException
     * @see com.rsa.crypto.MAC#init(SecretKey, AlgorithmParams) {@link PasswordKey}
     */
    public void init ( SecretKey key, AlgorithmParams params )
            throws InvalidKeyException, InvalidAlgorithmParameterException
    {
        // Any other key type is rejected before anything is stored, so earlier state is kept.
        if (!(key instanceof PasswordKey))
        {
            throw new InvalidKeyException("Expected PasswordKey.");
        }
        this.passwordKey = (PasswordKey) key;
        this.applyParams(params);
    }




    /**
     * Derives the MAC key from the password and keys the MAC engine with it.
     */
    private void applyParams ( AlgorithmParams params )
    {
        kdf.setAlgorithmParams(params);
        // The default key length is the digest output in bits, for example 32 bytes giving 256; an
        // AlgInputParams value named keyBits overrides it.
        int keyBits = digest.getDigestSize() * 8;
        if (params instanceof AlgInputParams)
            keyBits = ParamReader.getInt((AlgInputParams) params, "keyBits",
                    keyBits);
        // Only the first derived key, key[0], is used to key the engine.
        byte[][] key = kdf.deriveKeys(digest, passwordKey.getPassword(), keyBits, 0);
        macEngine.init(new ByteParams(super.module, key[0], 0, key[0].length));
    }




    /**
     * @throws InvalidKeyException
     * @see com.rsa.crypto.MAC#init(SecretKey) {@link PasswordKey}
     */
    public void init ( SecretKey key ) throws InvalidKeyException
    {
        try
        {
            // Passes null parameters, and turns a parameter exception from the two-argument init
            // into InvalidKeyException.
            this.init(key, null);
        }
        catch (InvalidAlgorithmParameterException e)
        {
            throw new InvalidKeyException("Mac algorithm requires parameters.");
        }
    }




    /*
     * (non-Javadoc)
     * 
     * @see com.rsa.crypto.MAC#mac(byte[], int)
     */
    public int mac ( byte[] out, int offset )
    {
        int len = macEngine.mac(out, offset);
        // Resetting with null keeps the derived key, so another message can be MACed without a new
        // init.
        this.reset(null);
        return len;
    }




    /*
     * (non-Javadoc)
     * 
     * @see com.rsa.crypto.MAC#reset(AlgorithmParams)
     */
    public void reset ( AlgorithmParams params )
    {
        // null keeps the current engine key; other parameters re-derive the key from the stored
        // password, which needs an earlier init.
        if (params == null)
        {
            macEngine.reset(null);
        }
        else
        {
            this.applyParams(params);
        }
        digest.reset();
    }




    /*
     * (non-Javadoc)
     * 
     * @see com.rsa.crypto.MAC#update(byte[], int, int)
     */
    public void update ( byte[] input, int offset, int length )
    {
        macEngine.update(input, offset, length);
    }




    /*
     * (non-Javadoc)
     * 
     * @see com.rsa.crypto.MAC#verify(byte[], int, int)
     */
    public boolean verify ( byte[] expectedMac, int digestOffset, int digestLen )
    {
        return macEngine.verify(expectedMac, digestOffset, digestLen);

    }




    /*
     * (non-Javadoc)
     * 
     * @see com.rsa.crypto.MAC#clearSensitiveData()
     */
    public void clearSensitiveData ()
    {
        // Drops the password reference and zeroizes the derivation, digest and engine state; init
        // is needed before further use.
        this.passwordKey = null;
        Zeroizer.clear(kdf);
        Zeroizer.clear(this.digest);
        Zeroizer.clear(this.macEngine);
    }




    public String getAlg ()
    {
        // Gives PBHMAC/D/K for digest name D and derivation name K.
        return "PBHMAC" + "/" + this.digest.getAlg() + "/" +
                kdf.getAlg();
    }




    public Object clone ()
    {
        PasswordMac clone = (PasswordMac) super.clone();
        // The engine, derivation and digest are cloned separately so the copy shares none of their
        // state; the password reference is not re-copied here.
        clone.macEngine = (Hmac) CloneHelper.cloneObject(this.macEngine);
        clone.kdf = (PbeKeyParams) CloneHelper.cloneObject(this.kdf);
        clone.digest = (DigestBase2) CloneHelper.cloneObject(this.digest);
        return clone;
    }


}
