/*
 * Provides the shared machinery of an elliptic-curve encryption cipher. init chooses between
 * encrypting with a public key and decrypting with a private key. update and doFinal then send
 * input to the subclass encrypt or decrypt hooks and turn any CryptoException into
 * BadPaddingException or IllegalBlockSizeException. For encryption, setPublicKey generates an
 * ephemeral key pair, keeps its encoded point in buffer and agrees a secret with the recipient
 * key; for decryption, absorbBuffer collects the peer point and agrees the secret once the point
 * is complete. deriveKeyMaterial hashes that secret with a counter and optional shared info into
 * key bytes, and init must run before update or doFinal.
 */
package com.rsa.jcm.ec;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.AlgorithmParams;
import com.rsa.crypto.BadPaddingException;
import com.rsa.crypto.Cipher;
import com.rsa.crypto.CryptoException;
import com.rsa.crypto.ECPrivateKey;
import com.rsa.crypto.ECPublicKey;
import com.rsa.crypto.IllegalBlockSizeException;
import com.rsa.crypto.InvalidAlgorithmParameterException;
import com.rsa.crypto.InvalidKeyException;
import com.rsa.crypto.Key;
import com.rsa.crypto.KeyAgreement;
import com.rsa.crypto.KeyPair;
import com.rsa.crypto.MAC;
import com.rsa.crypto.MessageDigest;
import com.rsa.crypto.PrivateKey;
import com.rsa.crypto.PublicKey;
import com.rsa.crypto.SecureRandom;

abstract class AbstractECCipher extends CipherBase implements Cipher, CryptoEngine
{
    private static final String NOT_INITIALIZED = "Object not initialized.";

    /**
     * The key passed to init; reInit reuses it to initialise again.
     */
    Key                key;
    boolean            initialized;
    /**
     * Set true by setPrivateKey and false by setPublicKey; it picks the decrypt or encrypt hooks
     * and also answers hasPrivateKey and hasPublicKey.
     */
    boolean            decryptMode;
    SecureRandom       random;
    /**
     * In encrypt mode this holds the encoded ephemeral public point from setPublicKey; in decrypt
     * mode it is sized to one encoded point and absorbBuffer fills it, with bufferLength counting
     * the bytes already stored.
     */
    byte[]             buffer;
    int                bufferLength;
    /**
     * Key-agreement output, hashed into every block that deriveKeyMaterial produces; secretLength
     * is its length.
     */
    byte[]             secret;
    int                secretLength;
    KeyAgreement       keyAgreement;
    byte[]             sharedInfo1;     // Optional shared info
    /**
     * Set and returned through the "sharedData2" parameter, while deriveKeyMaterial hashes only
     * sharedInfo1.
     */
    byte[]             sharedInfo2;
    EcCurveParams      curveParams;
    MAC                cipherEngine;
    byte[]             tempBuffer;
    int                counter;
    MessageDigest      digest;

    /**
     * Starts at 1, and resetState puts it back to 1; resetState also returns counter and
     * pendingBytes to 0.
     */
    int                blockIndex      = 1;
    int                pendingBytes;
    /**
     * Set by absorbBuffer once the peer point is complete and the key agreement accepts it.
     */
    boolean            ephemeralReady;

    AbstractECCipher(ProviderContext context)
    {
        super(context);
    }


    // ==========================================
    // ======== public Cipher interface =========
    // ==========================================

    /**
     * Encrypt/Decrypt the remaining octets (which have not yet been processed)
     * in the in buffer and all the previously processed octets.
     * Octets stored in out, starting at out[outOffset].
     *
     * @return The number of byte written.
     */
    public int doFinal(byte[] in, int inOffset, int inLen, byte[] out, int outOffset) throws BadPaddingException, IllegalBlockSizeException
    {
        int length = 0;

        // A null in skips the update step, so only the buffered state is finished.
        if (in != null) {
            length = update(in, inOffset, inLen, out, outOffset);
        }

        // The final output is written right after whatever update wrote, so out needs room for
        // both parts.
        return length + doFinal(out, outOffset + length);
    }

    /**
     * Encrypt/Decrypt the remaining octets (which have not yet been processed)
     * in the buffer and all the previously processed octets.
     * Stored in out[out_offset...].
     *
     * @return The number of byte written.
     */
    public int doFinal(byte[] buff, int buffOffset) throws BadPaddingException, IllegalBlockSizeException
    {
        if (!initialized) {
            throw new IllegalStateException(NOT_INITIALIZED);
        }

        try {
            int res;
            if (decryptMode) {
                res = decryptFinal(buff, buffOffset);
            }
            else {
                res = encryptFinal(buff, buffOffset);
            }

            return res;
        }
        catch (CryptoException ce) {
            // Decrypt failures surface as BadPaddingException and encrypt failures as
            // IllegalBlockSizeException, and only the message of the CryptoException is kept.
            if (decryptMode) {
                throw new BadPaddingException(ce.getMessage());
            }
            else {
                throw new IllegalBlockSizeException(ce.getMessage());
            }
        }
    }


    abstract int encryptUpdate(byte[] in, int inOffset, int inLen, byte[] out, int outOffset) throws CryptoException;

    abstract int decryptUpdate(byte[] in, int inOffset, int inLen, byte[] out, int outOffset) throws CryptoException;

    abstract int decryptFinal(byte[] buff, int offset) throws CryptoException;

    abstract int encryptFinal(byte[] buff, int offset) throws CryptoException;


    public int getBlockSize()
    {
        // Returns 0, so no fixed block size is reported for this cipher.
        return 0;
    }


    public void init(int opmode, Key xkey, AlgorithmParams params, SecureRandom random)
            throws InvalidAlgorithmParameterException, InvalidKeyException
    {
        // 1 = encrypt with a public key, 2 = decrypt with a private key
        if (opmode != 1 && opmode != 2) {
            throw new IllegalArgumentException("Invalid opmode");
        }

        // clearSensitiveData nulls random and the shared info, so setRandom and setAlgorithmParams
        // must come after this call.
        clearSensitiveData();
        setRandom(random);

        // setPublicKey draws its ephemeral key pair from random, which is why random is set before
        // the key.
        if (opmode == 1) {
            if (xkey instanceof ECPublicKey) {
                setPublicKey((ECPublicKey) xkey);
            }
            else {
                throw new InvalidKeyException("Expected public key of type EC.");
            }
        }
        else {
            if (xkey instanceof ECPrivateKey) {
                setPrivateKey((ECPrivateKey) xkey);
            }
            else {
                throw new InvalidKeyException("Expected private key of type EC.");
            }
        }

        // Runs last so that the shared info cleared above is filled again; null params leave it
        // null.
        setAlgorithmParams(params);
    }



    public int update(byte[] in, int inOffset, int inLen, byte[] out, int outOffset)
    {
        if (!initialized) {
            throw new IllegalStateException(NOT_INITIALIZED);
        }

        try {
            if (decryptMode) {
                return decryptUpdate(in, inOffset, inLen, out, outOffset);
            }
            else {
                return encryptUpdate(in, inOffset, inLen, out, outOffset);
            }
        }
        catch (CryptoException ce) {
            // Surfaces as in doFinal, so a failure is never reported as bytes merely buffered.
            if (decryptMode) {
                throw new BadPaddingException(ce.getMessage());
            }
            throw new IllegalBlockSizeException(ce.getMessage());
        }
    }


     public void updateAAD(byte[] in, int inOffset, int inLen)
    {
         throw new UnsupportedOperationException();
    }


    /**
     * Sets the private key to be used for decryption.
     * @param privateKey an EC private key
     * @throws InvalidKeyException if the key agreement rejects the key.
     */
    public void setPrivateKey(PrivateKey privateKey) throws InvalidKeyException
    {
        // On the decrypt side the agreement is initialised with the private key here, and its
        // doPhase runs later in absorbBuffer, once the peer point has arrived.
        this.key = privateKey;
        curveParams = (EcCurveParams) ((ECPrivateKey) privateKey).getParams();
        keyAgreement.init(key);
        // buffer holds exactly one encoded point, so absorbBuffer can tell when the point is
        // complete.
        buffer = new byte[curveParams.resolveParams().getEncodedPointLength()];
        initialized = true;
        decryptMode = true;
    }

    public void setPublicKey(PublicKey publicKey) throws InvalidKeyException
    {
        this.key = publicKey;

        ECPublicKey pub = (ECPublicKey)publicKey;
        // A fresh ephemeral key pair is made on the recipient's curve parameters, so each init or
        // reInit in encrypt mode gives a new point and a new secret.
        ECKeyPairGen keyGen = new ECKeyPairGen(module);
        keyGen.initialize(pub.getParams(), random);
        KeyPair keys = keyGen.generate(false);
        ECPublicKey ephemeralPublic = (ECPublicKey) keys.getPublic();
        PrivateKey ephemeralPrivate = keys.getPrivate();
        // Only this encoding and the agreed secret are kept, because the key objects are cleared
        // in the finally block.
        buffer = ephemeralPublic.getPublicPoint().getEncoded();
        try {
            keyAgreement.init(keys.getPrivate());
            keyAgreement.doPhase(publicKey, true);
            secret = keyAgreement.getSecret();
            secretLength = secret.length;
            initialized = true;
            decryptMode = false;
        }
        finally {
            // These clears run even if the agreement throws; in that case initialized keeps the
            // false value that resetState set during init.
            Zeroizer.clear(ephemeralPublic);
            Zeroizer.clear(ephemeralPrivate);
            Zeroizer.clear(keys);
            Zeroizer.clear(keyGen);
        }
    }


    public boolean initialized()
    {
        return initialized;
    }



    public boolean hasPrivateKey()
    {
        // True exactly when the last successful key setup was setPrivateKey, since that is what
        // decryptMode records.
        return initialized && decryptMode;
    }


    public boolean hasPublicKey()
    {
        return initialized && !decryptMode;
    }


    public void setAlgorithmParams(AlgorithmParams params) throws InvalidAlgorithmParameterException
    {
        // A null argument keeps whatever shared info is already set.
        if(params == null) {
            return;
        }

        if(!(params instanceof AlgInputParams)) {
            throw new InvalidAlgorithmParameterException("Parameters object invalid for algorithm.");
        }

        AlgInputParams algParams = (AlgInputParams) params;
        // Each entry must be a byte array, or the cast fails.
        sharedInfo1 = (byte[]) algParams.get("sharedData1");
        sharedInfo2 = (byte[]) algParams.get("sharedData2");
    }


    public void setRandom(SecureRandom random)
    {
        this.random = random;
    }


    /**
     * Builds keyMaterialLength bytes from digests of secret, a 4-byte counter starting at
     * startCounter and sharedInfo1 when it is set. The first paddingBytes bytes of the first
     * digest are dropped, and so is the unused tail of the last digest. With a 32-byte digest,
     * keyMaterialLength 40 and paddingBytes 8, 48 bytes are needed: lastLength is 16 and two
     * digests are made. The first keeps bytes 8 to 31 (24 bytes) and the second keeps its first
     * 16, giving 40.
     */
    byte[] deriveKeyMaterial(int keyMaterialLength, int startCounter, int paddingBytes)
    {
        int auxKeysLength = keyMaterialLength + paddingBytes;
        // lastLength is the number of bytes used from the final digest; 0 means the final digest
        // is used whole.
        int lastLength = auxKeysLength % digest.getDigestSize();
        int hashesNumber;
        // hashesNumber is the ceiling of (keyMaterialLength + paddingBytes) / digest size.
        if(lastLength == 0) {
            hashesNumber = (keyMaterialLength + paddingBytes) / digest.getDigestSize();
        }
        else {
            hashesNumber = (keyMaterialLength + paddingBytes) / digest.getDigestSize() + 1;
        }
        byte[][] digests = new byte[hashesNumber][];
        try {
            for (int i = 0; i < hashesNumber; i++) {
                digests[i] = new byte[digest.getDigestSize()];
                digest.reset();
                digest.update(secret, 0, secretLength);
                digest.update(ByteUtil.intToBytes(startCounter), 0, 4);
                if (sharedInfo1 != null) {
                    digest.update(sharedInfo1, 0, sharedInfo1.length);
                }
                digest.digest(digests[i], 0);
                startCounter++;
            }

            // With a single digest, bytes paddingBytes to paddingBytes + keyMaterialLength - 1 are
            // kept; a key of 20 and padding of 10 keep bytes 10 to 29. When both tests are 0, the
            // key is exactly one digest long and is used untrimmed.
            if (hashesNumber == 1) {
                if(paddingBytes > 0 || lastLength > 0) {
                    byte[] tmp = new byte[keyMaterialLength];
                    System.arraycopy(digests[0], paddingBytes, tmp, 0, keyMaterialLength);
                    digests[0] = tmp;
                }
            }
            else {
                if (paddingBytes > 0) {
                    byte[] tmp = new byte[digests[0].length - paddingBytes];
                    System.arraycopy(digests[0], paddingBytes, tmp, 0, tmp.length);
                    digests[0] = tmp;
                }

                if (lastLength > 0) {
                    byte[] tmp = new byte[lastLength];
                    System.arraycopy(digests[digests.length - 1], 0, tmp, 0, tmp.length);
                    digests[digests.length - 1] = tmp;
                }
            }
            // The trimmed pieces add up to keyMaterialLength, so the loop fills keyMaterials
            // exactly.
            byte[] keyMaterials = new byte[keyMaterialLength];
            int currentLength = 0;
            for (int i = 0; i < digests.length; i++) {
                System.arraycopy(digests[i], 0, keyMaterials, currentLength, digests[i].length);
                currentLength += digests[i].length;
            }
            return keyMaterials;
        }
        finally {
            // The intermediate digests are cleared on every exit path; keyMaterials is a separate
            // array.
            Zeroizer.clear(digests);
        }
    }


    /**
     * Collects the peer's encoded point on the decrypt side. It returns 0 while the point is still
     * partial, with all inLen bytes stored, and also returns 0 when the point is invalid or
     * rejected. Otherwise it returns how many bytes of in were used to complete the point, and any
     * later bytes are left to the caller.
     */
    int absorbBuffer(byte[] in, int inOffset, int inLen)
    {
        // Load buffer and compute secret if buffer is full
        if(inLen < buffer.length - bufferLength) {

            // Buffer does not fill up here
            System.arraycopy(in, inOffset, buffer, bufferLength, inLen);
            bufferLength += inLen;
            return 0;
        }
        else {
            // Buffer fills up here
            System.arraycopy(in, inOffset, buffer, bufferLength, buffer.length - bufferLength);

            // bufferLength still holds the count from before the copy, so buffer.length -
            // bufferLength equals the bytes just copied: a 65-byte buffer holding 60 bytes, given
            // inLen 10, copies 5 and returns 5. An inLen exactly equal to the space left also
            // takes this branch.
            ECPublicKeyImpl ephPublicKey = new ECPublicKeyImpl(module, new ECPoint2(curveParams.resolveParams(), buffer, 0,
                    buffer.length), curveParams);

            // An invalid point leaves ephemeralReady false and secret unchanged.
            if(!((ECPoint2) ephPublicKey.getPublicPoint()).isValid()) {
                ephPublicKey.clearSensitiveData();
                return 0;
            }

            try {
                // The agreement was initialised with the private key in setPrivateKey, and this
                // phase produces the secret that deriveKeyMaterial uses.
                keyAgreement.doPhase(ephPublicKey, true);
                secret = keyAgreement.getSecret();
                secretLength = secret.length;
                ephemeralReady = true;

                return buffer.length - bufferLength;
            }
            catch (InvalidKeyException ike) {
                // A rejected key also returns 0 and leaves ephemeralReady false.
                return 0;
            }
            finally {
                ephPublicKey.clearSensitiveData();
            }
        }
    }


    public AlgorithmParams getAlgorithmParams()
    {
        AlgInputParams ret;

        // Returns null when no shared info is set; reInit passes that null on to init, which keeps
        // the shared info empty.
        if(sharedInfo1 == null && sharedInfo2 == null) {
            return null;
        }

        ret = new AlgParamsMap(module);

        if(sharedInfo1 != null) {
            ret.set("sharedData1", sharedInfo1);
        }

        if(sharedInfo2 != null) {
            ret.set("sharedData2", sharedInfo2);
        }

        return ret;
    }


    public void reInit(AlgorithmParams params)
    {
        if(!initialized) {
            throw new IllegalStateException("Object has not been initialized.");
        }

        // The mode, key, parameters and random are captured first, because init's
        // clearSensitiveData nulls random and the shared info. With null params, the current
        // shared info is carried over through getAlgorithmParams.
        int opMode = decryptMode ?
                     2 :
                     1;
        Key tmpKey = key;
        AlgorithmParams originalParams = (params == null) ?
                getAlgorithmParams() : params;
        SecureRandom rnd = random;

        resetState();

        // In encrypt mode this generates a new ephemeral key pair and a new secret.
        init(opMode, tmpKey, originalParams, rnd);
    }


    void resetState()
    {
        // Zeroes the arrays in place and returns the counters to their starting values; the shared
        // info, curve, random and engines are left for clearSensitiveData.
        Zeroizer.zero(secret);
        Zeroizer.zero(tempBuffer);
        Zeroizer.zero(buffer);
        blockIndex = 1;
        pendingBytes = 0;
        bufferLength = 0;
        secretLength = 0;
        counter = 0;
        initialized = false;
        ephemeralReady = false;
    }


    public void clearSensitiveData()
    {
        resetState();

        // engines
        Zeroizer.clear(digest);
        Zeroizer.clear(keyAgreement);
        Zeroizer.clear(cipherEngine);
        // reset other fields
        sharedInfo1 = null;
        sharedInfo2 = null;
        curveParams = null;
        random = null;
    }


    String buildAlgName()
    {
        // Uses element 1 of StringSplitter.split on the MAC name, so that split must produce at
        // least two parts.
        return digest.getAlg() + "/" +
                StringSplitter.split(cipherEngine.getAlg())[1] + "/" +
                keyAgreement.getAlg();
    }


    void copyStateTo(Object o)
    {
        // The key, byte arrays and engines go through CloneHelper, while curveParams and random
        // are assigned by reference, so both objects share them.
        AbstractECCipher c = (AbstractECCipher)o;

        c.module = module;
        c.key = (Key) CloneHelper.cloneObject(key);
        c.initialized = initialized;
        c.decryptMode = decryptMode;
        c.random = random;

        c.buffer = CloneHelper.cloneBytes(buffer);
        c.bufferLength = bufferLength;

        c.secret = CloneHelper.cloneBytes(secret);
        c.secretLength = secretLength;

        c.sharedInfo1 = CloneHelper.cloneBytes(sharedInfo1);
        c.sharedInfo2 = CloneHelper.cloneBytes(sharedInfo2);
        c.curveParams = curveParams;     // just a reference
        c.tempBuffer = CloneHelper.cloneBytes(tempBuffer);
        c.counter = counter;
        c.blockIndex = blockIndex;
        c.pendingBytes = pendingBytes;
        c.ephemeralReady = ephemeralReady;

        c.keyAgreement = (KeyAgreement) CloneHelper.cloneObject(keyAgreement);
        c.cipherEngine = (MAC) CloneHelper.cloneObject(cipherEngine);
        c.digest = (MessageDigest) CloneHelper.cloneObject(digest);
    }

    public Object clone()
    {
        // The key, arrays and engines are then replaced through CloneHelper, the same way
        // copyStateTo handles them.
        AbstractECCipher result = (AbstractECCipher)super.clone();
        result.key = (Key) CloneHelper.cloneObject(key);
        result.buffer = CloneHelper.cloneBytes(buffer);
        result.secret = CloneHelper.cloneBytes(secret);
        result.sharedInfo1 = CloneHelper.cloneBytes(sharedInfo1);
        result.sharedInfo2 = CloneHelper.cloneBytes(sharedInfo2);
        result.curveParams = curveParams;     // just a reference
        result.tempBuffer = CloneHelper.cloneBytes(tempBuffer);
        result.keyAgreement = (KeyAgreement) CloneHelper.cloneObject(keyAgreement);
        result.cipherEngine = (MAC) CloneHelper.cloneObject(cipherEngine);
        result.digest = (MessageDigest) CloneHelper.cloneObject(digest);

        return result;
    }


    public int getMaxInputLen()
    {
        return -1;
    }

    public abstract int getOutputSize(int inputLen);

    public abstract String getAlg();
}
