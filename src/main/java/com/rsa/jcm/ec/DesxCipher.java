/*
 * Encrypts or decrypts single 8-byte blocks with DES wrapped in XOR whitening, keyed by 24 bytes.
 * The first 8 bytes key DES in init; the other two 8-byte parts are XORed onto the input before
 * DES and onto the output after it. update whitens with bytes 8–15 before DES and 16–23 after,
 * while doFinal uses the two parts in the opposite order. Each call handles exactly one block,
 * with no buffering or padding. init must run first, since both calls read keyData.
 */
package com.rsa.jcm.ec;

import com.rsa.crypto.AlgorithmParams;
import com.rsa.crypto.CryptoException;
import com.rsa.crypto.InvalidAlgorithmParameterException;
import com.rsa.crypto.InvalidKeyException;
import com.rsa.crypto.Key;
import com.rsa.crypto.SecretKey;

public final class DesxCipher implements BlockCipher
{
	private static final int BLOCK_SIZE = 8;
    
    private static final String KEY_LENGTH_ERROR = "Expected 24 bytes of key data";
    
    private DesEngine des;
    
    private byte[] keyData;
    
    public DesxCipher()
    {
        des = new DesEngine();
    }

    public int doFinal(byte[] in, int inOff, byte[] out, int outOff)
    {
        // keyData[0..7] serves as the block buffer passed to des.process, holding the input XORed
        // with bytes 16–23.
        for (int i = 0; i < BLOCK_SIZE; i++)
        {
            keyData[i] = (byte) (keyData[i+2*BLOCK_SIZE] ^ in[inOff++]);
        }
        
        des.process(keyData, 0, out, outOff);
        
        for (int i = BLOCK_SIZE; i < 2 * BLOCK_SIZE; i++)
        {
            out[outOff++] ^= keyData[i];
        }
        
        return BLOCK_SIZE;
    }

    public int update(byte[] in, int inOff, byte[] out, int outOff)
    {
        for (int i = 0; i < BLOCK_SIZE; i++)
        {
            // Same buffer use as doFinal, but whitened with bytes 8–15.
            keyData[i] = (byte) (keyData[i+BLOCK_SIZE] ^ in[inOff++]);
        }
        
        des.process(keyData, 0, out, outOff);
        
        for (int i = 2 * BLOCK_SIZE; i < 3 * BLOCK_SIZE; i++)
        {
            out[outOff++] ^= keyData[i];
        }
        
        
        return BLOCK_SIZE;
    }

    public String getAlg()
    {
        return "DESX" ;
    }

    public int getBlockSize()
    {
        return BLOCK_SIZE;
    }

    public void init(int encMode, Key key, AlgorithmParams params)
            throws InvalidKeyException
    {
        Zeroizer.wipeBytes(keyData);
        keyData = ((SecretKey)key).getKeyData();
        // Any key that is not exactly 24 bytes, including null, is refused before DES is keyed.
        if (keyData == null || keyData.length != 3 * BLOCK_SIZE)
            throw new InvalidKeyException(KEY_LENGTH_ERROR);
        else
        {
            // DES gets key bytes 0 to 7 and the caller's encMode; params is not used.
            ByteParams desParams = new ByteParams(null, keyData, 0, BLOCK_SIZE, "DES");
            des.init(encMode, desParams, null);
        }
    }

    public void setAlgorithmParams(AlgorithmParams params)
        throws InvalidAlgorithmParameterException
    {
        // Does Nothing (this is a dummy implementation of this method)
    }

    public void clearSensitiveData()
    {
        Zeroizer.wipe(des);
        // With keyData null, a later update or doFinal fails until init runs again.
        Zeroizer.wipeBytes(keyData);
        keyData = null;
    }

    public Object clone()
    {
        try
        {
            // super.clone copies only references, so des and keyData are cloned separately
            // afterwards.
            DesxCipher newCipher = (DesxCipher) super.clone();
            newCipher.des = (DesEngine) this.des.clone();
            newCipher.keyData = CloneHelper.cloneBytes(keyData);
            return newCipher;
        }
        catch (CloneNotSupportedException e)
        {
            throw new CryptoException(
                    "Object.clone() unexpectedly threw CloneNotSupportedException.");
        }
    }

	public void reInit(AlgorithmParams params) {
		// dummy implementation
		
	}
}
