package com.rsa.jcm.ec;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.AlgorithmParams;
import com.rsa.crypto.BadPaddingException;
import com.rsa.crypto.CryptoException;
import com.rsa.crypto.InvalidAlgorithmParameterException;
import com.rsa.crypto.InvalidKeyException;
import com.rsa.crypto.Key;
import com.rsa.crypto.PrivateKey;
import com.rsa.crypto.PublicKey;
import com.rsa.crypto.RSAPrivateKey;
import com.rsa.crypto.RSAPublicKey;
import com.rsa.crypto.SecureRandom;
import com.rsa.crypto.SignatureException;

/**
 * Raw RSA.
 */
public class RawRsaCipher implements BlockCipher, SignatureSpi
{

    protected Blinder engine = new Blinder();

    private boolean initialized; //True if initialized
    private boolean privateMode; //True for private op, False for public.

    protected BigNumber modulus; //Key modulus

    // public-key exponent (if used)
    private BigNumber publicExponent;

    // private-key exponent (if used)
    private BigNumber privateExponent;

    //Public getBlockSize will return this
    protected int blockSize;

    //CRT components for private ops if non-null
    private BigNumber[] crtComponents;

    //Secure random source
    protected SecureRandom random;

    // Cipher mode (encrypt or decrypt), for BlockCipher interface.
    protected int mode;

    //Number of primes in key.
    protected int primeCount;


    // -------------------------------------------------------------
    // interface specific to BlockCipher

    // Get blocksize for block cipher.
    @Override
    public int getBlockSize()
    {
        return blockSize;
    }

    /* Initialize the cipher. Optional params are passed to
     * setAlgorithmParams.
     */
    @Override
    public void init(int mode, Key key, AlgorithmParams params)
            throws InvalidKeyException
    {
        // The operation is chosen by the key type, not by this stored mode.
        this.mode = mode;
        // Blinding is applied before the key is checked. A rejected key leaves mode and blinding
        // changed while the earlier key stays in use.
        setAlgorithmParams(params);

        if (key instanceof PrivateKey)
        {
            // initialize for private key operation
            initPrivateKey((PrivateKey) key);
        }
        else if (key instanceof PublicKey)
        {
            // initialize for public key operation
            initPublicKey((PublicKey) key);
        }
        else
        {
            throw new InvalidKeyException(
                    "Expected PublicKey or PrivateKey of type RSA.");
        }
    }

    // -------------------------------------------------------------
    // interface common to both RSA and BlockCipher interface

    public void initPrivateKey(PrivateKey privateKey)
            throws InvalidKeyException
    {
        if (!(privateKey instanceof RSAPrivateKey))
            throw new InvalidKeyException("Expected private key of type RSA.");
        RSAPrivateKey rsaKey = (RSAPrivateKey) privateKey;

        modulus = (BigNumber) rsaKey.getN();
        // Rounds the bit length up to whole bytes, so a 2047-bit or a 2048-bit modulus both give
        // 256-byte blocks.
        blockSize = (modulus.getBitLength() + 7) / 8;

        if (rsaKey.hasCRTInfo())
        {
            // initialize rsa engine for CRT algorithm
            engine.setParams(modulus, (BigNumber) rsaKey.getE());

            // Two primes give six entries (N, p, q, dP, dQ, qInv). Three primes give nine, adding
            // r, dR and r's coefficient. The slots run modulus, primes, exponents, coefficients,
            // and primeCount tells the engine which layout it gets.
            int n = 6 + (rsaKey.isMultiprime() ? 3 : 0);
            crtComponents = new BigNumber[n];
            int idx = 0;
            crtComponents[idx++] = modulus;     // N
            crtComponents[idx++] = (BigNumber) rsaKey.getP();  //p
            crtComponents[idx++] = (BigNumber) rsaKey.getQ();  //q
            if (rsaKey.isMultiprime())
            {
                primeCount = 3;
                crtComponents[idx++] = (BigNumber) rsaKey
                        .getOtherMultiPrimeInfo()[0]; //r
            }
            else
            {
                primeCount = 2;
            }
            crtComponents[idx++] = (BigNumber) rsaKey.getExpP();   // dP
            crtComponents[idx++] = (BigNumber) rsaKey.getExpQ();   // dQ
            if (rsaKey.isMultiprime())
            {
                crtComponents[idx++] = (BigNumber) rsaKey
                        .getOtherMultiPrimeInfo()[1]; // dR
            }
            crtComponents[idx++] = (BigNumber) rsaKey.getCoeff();  // qInv
            if (rsaKey.isMultiprime())
            {
                crtComponents[idx] = (BigNumber) rsaKey
                        .getOtherMultiPrimeInfo()[2]; // coefficient for r
            }
        }
        else
        {
            // we don't have CRT, only modulus N and private exponent d
            crtComponents = null;

            // do not destroy old engine, just clear sensitive data
            engine.clearSensitiveData();

        }

        privateExponent = (BigNumber) rsaKey.getD();

        initialized = true;
        privateMode = true;
    }

    public void initPublicKey(PublicKey publicKey)
            throws InvalidKeyException
    {

        if (!(publicKey instanceof RSAPublicKey))
            throw new InvalidKeyException("Expected public key of type RSA.");
        RSAPublicKey rsaKey = (RSAPublicKey) publicKey;

        modulus = (BigNumber) rsaKey.getN();
        blockSize = (modulus.getBitLength() + 7) / 8;
        publicExponent = (BigNumber) rsaKey.getE();

        initialized = true;
        privateMode = false;
    }

    public boolean initialized()
    {
        return initialized;
    }

    // Rejects input values not smaller than the modulus.
    private void checkInputRange(BigNumber x)
    {
        // A value equal to the modulus is rejected too. A full block can exceed the modulus when
        // its top byte is larger than the modulus's top byte.
        if (x.compareTo(modulus) >= 0)
        {
            throw new BadPaddingException("Input value larger than modulus.");
        }
    }


    /* Private operation. The input value 'in' is exponentiated with
     * private exponent using normal or CRT functions as appropriate.
     * Returns blocksize count.
     */
    protected int privateOp(byte[] in, int offset, byte[] out, int outOff)
        throws CryptoException
    {
        BigNumber c = new BigNumber();
        BigNumber m = new BigNumber();

        try
        {
            // Reads exactly blockSize bytes from offset, so the caller must supply a whole block.
            c.setFromBytes(in, offset, blockSize);
            checkInputRange(c);
            // Without CRT data the blinding engine is bypassed and d is applied directly.
            if (null == crtComponents)
            {
                // no CRT, just compute m = (c ** privateExponent) mod modulus
                c.modExp(privateExponent, modulus, m);
            }
            else
            {
                // Use CRT algorithm.
                engine.computeBlinded(c, primeCount, crtComponents, m);
            }
            // The subclass hook runs before serialization, and the result is written into exactly
            // blockSize bytes.
            transformResult(m).toBytes(out, outOff, blockSize);
        }
        finally
        {
            // Runs even when the range check throws, so rejected input is wiped as well.
            Zeroizer.clear(m);
            Zeroizer.clear(c);
        }
        return blockSize;
    }

    /* Identity transform; subclasses may override.*/
    protected BigNumber transformResult(BigNumber m)
    {
        return m;
    }

    /* Public operation. Just exponentiate. Return blocksize count. */
    protected int publicOp(byte[] in, int offset, byte[] out, int outOff)
    {
        BigNumber c = new BigNumber();
        BigNumber m = new BigNumber();

        try
        {
            //Convert input to bignum
            c.setFromBytes(in, offset, blockSize);
            checkInputRange(c);
            // perform RSA algorithm in public-key mode: m = (c ^ e) mod N
            c.modExp(publicExponent, modulus, m);
            m.toBytes(out, outOff, blockSize);
        }
        finally
        {
            Zeroizer.clear(c);
            Zeroizer.clear(m);
        }
        return blockSize;
    }


    //Optional "blinding" parameter sets the blinding mode.
    public void setAlgorithmParams(AlgorithmParams params)
        throws InvalidAlgorithmParameterException
    {
        if (null != params && params instanceof AlgInputParams)
        {
            AlgInputParams inputParams = (AlgInputParams)params;
            // Only the "blinding" entry is read, and other entries are ignored. A value that is
            // not an Integer throws ClassCastException, and a missing value leaves the engine's
            // mode as it was.
            Integer mode = (Integer)inputParams.get("blinding");
            if (null != mode) engine.setMode(mode);
        }
    }

    /* Set the random source. */
    public void setRandom(SecureRandom random)
    {
        this.random = random;
    }

    // check whether the cipher is in private-key mode
    public boolean isPrivateMode()
    {
        // Both modes report false before init and after clearSensitiveData, so doFinal and update
        // then throw.
        return initialized && privateMode;
    }

    // check whether the cipher is in public-key mode
    public boolean isPublicMode()
    {
        return initialized && !privateMode;
    }

    // ---------------------------------------------------------
    // cipher operations

    /* Returns the number of bytes placed into out. */
    public int doFinal(byte[] in, int offset, byte[] out, int outOffset)
    {
        // Each call transforms one whole block. Nothing is buffered between update and doFinal, so
        // the two behave the same.
        if (isPrivateMode())
        {
            return privateOp(in, offset, out, outOffset);
        }
        else if (isPublicMode())
        {
            return publicOp(in, offset, out, outOffset);
        }
        else
        {  // cipher not initialized
            throw new IllegalStateException();
        }

    }

    public int update(byte[] in, int offset, byte[] out, int outOffset)
    {
        if (isPrivateMode())
        {
            return privateOp(in, offset, out, outOffset);
        }
        else if (isPublicMode())
        {
            return publicOp(in, offset, out, outOffset);
        }
        else
        {  // cipher not initialized
            throw new IllegalStateException();
        }

    }

    public void clearSensitiveData()
    {
        Zeroizer.clear(engine);
        // Clearing this flag is enough to block further use, so privateMode and primeCount are
        // left as they are.
        initialized = false;
        mode = 0;
        blockSize = 0;
        modulus = null;
        publicExponent = null;
        privateExponent = null;
        crtComponents = null;
        random = null;
    }

    // Returns the name of this cipher.
    public String getAlg()
    {
        return "RawRSA";
    }

    // Reinit the cipher with new parameters.
    public void reInit(AlgorithmParams params)
    {
        //no-op
    }

    //Clones the key material and the engine.
    public Object clone()
    {
        try
        {
            // The shallow copy shares every field; the ones replaced below get their own objects,
            // while random stays shared with the original.
            RawRsaCipher other = (RawRsaCipher)super.clone();
            other.publicExponent = (BigNumber)CloneHelper.cloneObject(publicExponent);
            other.privateExponent = (BigNumber)CloneHelper.cloneObject(privateExponent);
            other.modulus = (BigNumber)CloneHelper.cloneObject(modulus);
            other.engine = (Blinder)CloneHelper.cloneObject(engine);
            if (null != crtComponents)
            {
                // The clone gets its own array, so clearing one instance's CRT slots does not
                // touch the other's.
                other.crtComponents = new BigNumber[crtComponents.length];
                for (int i = 0; i < crtComponents.length; i++)
                {
                    other.crtComponents[i] = (BigNumber)CloneHelper
                            .cloneObject(crtComponents[i]);
                }
            }
            return other;
        }
        catch (CloneNotSupportedException cne)
        {
            throw new CryptoException(
                "Object.clone() unexpectedly threw CloneNotSupportedException.");
        }
    }

    // --------------------------------------------------------------
    // interface specific to SignatureSpi

    public int sign(byte[] digest, int dOffset, int dLen, byte[] sig,
            int outOffset) throws SignatureException
    {
        //The input must be exactly one block long, leading zeroes included.
        byte[] pad = new byte[blockSize];
        // The digest must already be exactly blockSize bytes. As a number it must also be below
        // the modulus, or privateOp rejects it.
        copyUnpadded(digest, dOffset, dLen, pad);
        try
        {
            return privateOp(pad, 0, sig, outOffset);
        }
        catch (CryptoException ce)
        {
            throw new SignatureException(
                    "Signature generation failed: " + ce.getMessage());
        }
    }

    /* No padding is removed; the decrypted signature block is compared
     * with the hash directly.
     * The input sig must be exactly the same size as the public key.
     */
    public boolean verify(byte[] hash, int hOffset, int hLen, byte[] sig,
            int sOffset, int sigLen) throws SignatureException
    {

        //The input sig must be exactly the same size as the public key.
        if (sigLen != blockSize)
            return false;
        // The recovered block lands here, starting at index 0.
        byte[] enc = new byte[blockSize];
        try
        {
            // A signature at or above the modulus gives false instead of an exception.
            this.publicOp(sig, sOffset, enc, 0);
        }
        catch (BadPaddingException bpe)
        {
            // internal exception, just fail.
            return false;
        }
        // n is always blockSize, so the whole recovered block is compared with the hash range,
        // leading zeroes included.
        int n = getOutputSize(enc, 0);
        return ByteUtil.rangesEqual(hash, hOffset, hLen, enc, 0, n);
    }


    // -------------------------------------------------------------
    // padding helpers
    public void copyUnpadded(byte[] in, int iOffset, int hLen, byte[] outputBuf)
    {
        //Throw for unpadded input with size != blockSize
        if (hLen != blockSize)
            throw new BadPaddingException(
                    "The input requires padding, but NoPad was instantiated.");

        // hLen equals blockSize here, so the output buffer is filled completely.
        System.arraycopy(in, iOffset, outputBuf, 0, hLen);
    }

    public int getOutputSize(byte[] unpadded, int upLen)
    {
        // Both arguments are ignored, and the size is always one full block.
        return blockSize;
    }

    @Override
    public int getSignatureSize()
    {
        return getBlockSize();
    }
}
