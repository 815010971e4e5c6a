package com.rsa.jcm.ec;

import com.rsa.crypto.CryptoException;

/**
 * Key wrap without padding, using a fixed 8-byte initial value.
 */
public final class AesKeyWrap extends KeyWrapCipher
{
    //======================================================================= 
    //  Constants
    //======================================================================= 
    
    private static final byte[] DEFAULT_IV =
        {  (byte)0xA6, (byte)0xA6, (byte)0xA6, (byte)0xA6, 
           (byte)0xA6, (byte)0xA6, (byte)0xA6, (byte)0xA6 };


    /** Returns the name of the algorithm specified by the transformation. */
    public String getAlg()
    {
        return "AESKeyWrapRFC3394";
    }
    
    /** Returns the initial value for the key wrap algorithm. */
    byte[] getInitialValue()
    {
        return DEFAULT_IV;
    }


    /** Return true if the key wrap alg uses padding */
    boolean isPadded()
    {
        return false;
    }


    /** 
     * Return the output buffer size for this algorithm. 
     */
    public int getOutputSize(int inputLength)
    {
        if ( ! this.isValidLength(inputLength))
            throw new CryptoException(INVALID_KEY_DATA_MSG);
            
        // Wrapping adds one 8-byte block and unwrapping removes it. A 24-byte key wraps to 32
        // bytes.
        if (super.wrapping)
            return inputLength + 8;
        else
            return inputLength - 8;
    }





    /**
     *	Check if the length of key data is valid.
     *	@param length the length of key data
     */
    public boolean isValidLength(int length)
    {
        // Lengths must be multiples of 8. Wrapping needs at least 8 bytes, and unwrapping needs at
        // least 16, the initial-value block plus one block. A length of 12 is rejected.
        return length % 8 == 0
            && (super.wrapping && length >= 8
              ||!super.wrapping && length >= 16);
    }
   

    /**
     * Finishes an unwrap: if the recovered initial value matches, copies
     * the key data to plainText and returns its length, else returns -1.
     */
    int finishUnwrap(byte[] integrityCheck, int  blockCount,
        byte[] unwrapped, byte[] plainText, int plainTextOffset)
    {
        // The key data is in unwrapped after its first 8 bytes. -1 reports a mismatched initial
        // value, and nothing is copied in that case.
        if ( ByteUtil.equals(DEFAULT_IV, integrityCheck) )
        {
            System.arraycopy(
                unwrapped,              8,
                plainText,              plainTextOffset,
                unwrapped.length - 8
                );
            return unwrapped.length - 8;
        }
        else
        {
            return -1;
        }
    }
}
