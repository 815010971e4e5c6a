/*
 * Triple DES over single 8-byte blocks, built from three DES engines. init splits the key bytes
 * into three DES keys and sets each engine's direction. update passes a block through engine1,
 * engine2 and engine3 (encrypt, decrypt, encrypt), and doFinal runs the inverse chain in reverse
 * order, both using buffer1 and buffer2 for the intermediate results. Keys, engines and buffers
 * hold secret state, so clearSensitiveData wipes them, and init must be called again before more
 * blocks are processed.
 */
package com.rsa.jcm.ec;

import com.rsa.crypto.AlgorithmParams;
import com.rsa.crypto.CryptoException;
import com.rsa.crypto.InvalidKeyException;
import com.rsa.crypto.Key;
import com.rsa.crypto.SecretKey;

public final class DesEdeCipher implements BlockCipher
{
    public static final int BLOCK_SIZE = 8;

    /**
     * Holds the intermediate block between stages and is reused on every call, so concurrent calls
     * on one instance would overwrite each other's data.
     */
    private byte [] buffer1 = new byte [BLOCK_SIZE];
    private DesEngine engine1;
    private SecretKey key1;

    private byte [] buffer2 = new byte [BLOCK_SIZE];
    private DesEngine engine2;
    private SecretKey key2;

    private DesEngine engine3;
    private SecretKey key3;

    public int getBlockSize ()
        { return BLOCK_SIZE; }

    public void init (int dir, Key key, AlgorithmParams param)
        throws InvalidKeyException
    {
        // A key that is not a SecretKey is refused before any field changes, so this failure
        // leaves the earlier keys and engines in place.
        if (! (key instanceof SecretKey))
            throw new InvalidKeyException ("Key invalid for " +
                                           "algorithm.");

        // Engines are created on the first init and reused by later ones.
        if (engine1 == null)
            engine1 = new DesEngine ();
        if (engine2 == null)
            engine2 = new DesEngine ();
        if (engine3 == null)
            engine3 = new DesEngine ();

        // The previous keys are passed to Zeroizer.zeroize before new ones replace them. If the
        // length check below fails, the fields still refer to those zeroized keys.
        Zeroizer.zeroize (key1);
        Zeroizer.zeroize (key2);
        Zeroizer.zeroize (key3);

        byte [] keyData = ((SecretKey) key).getKeyData ();
        // The key length chooses the keying. 8 bytes uses the same DES key three times, so
        // encrypt-decrypt-encrypt reduces to single DES. 16 bytes uses bytes 0-7, then 8-15, then
        // 0-7 again. 24 bytes gives three separate keys. Any other length, such as 12, throws
        // InvalidKeyException.
        switch (keyData.length)
        {
            case 64 / 8:  // SINGLE
                key1 = new ByteParams   
                    (null, keyData, 0, 8, "DES");
                key2 = new ByteParams 
                    (null, keyData, 0, 8, "DES");
                key3 = new ByteParams 
                    (null, keyData, 0, 8, "DES");
                break;
            
            case 128 / 8: // TWO-KEY TDES
                key1 = new ByteParams 
                    (null, keyData, 0, 8, "DES");
                key2 = new ByteParams 
                    (null, keyData, 8, 8, "DES");
                key3 = new ByteParams 
                    (null, keyData, 0, 8, "DES");
                break;

            case 192 / 8: // THREE-KEY TDES
                key1 = new ByteParams 
                    (null, keyData, 0, 8, "DES");
                key2 = new ByteParams 
                    (null, keyData, 8, 8, "DES");
                key3 = new ByteParams 
                    (null, keyData, 16, 8, "DES");
                break;

            default:
                throw new InvalidKeyException ("Invalid DES ede " +
                                               "key");
        }

        // NOTE: for the encypt and decrypt routines
        // they are the same except for the order of the keys

        if (dir == 1)
        {
            // encrypt key1, decrypt key2, encrypt key3
            engine1.init (1, key1, null);
            engine2.init (2, key2, null);
            engine3.init (1, key3, null);
        }
        else
        {
            // decrypt key3, encrypt key2, decrypt key1: doFinal, the decrypt call, runs engine3 first
            engine1.init (2, key1, null);
            engine2.init (1, key2, null);
            engine3.init (2, key3, null);
        }
    }
    
    /**
     * Processes exactly one 8-byte block from in at inOffset into out at outOffset and always
     * returns 8. The caller must supply 8 readable bytes and 8 bytes of room, and init must have
     * run first.
     */
    public int update (byte [] in, int inOffset, 
                       byte [] out, int outOffset)
    {
        engine1.encryptBlock (in, inOffset, buffer1, 0);
        engine2.decryptBlock (buffer1, 0, buffer2, 0);
        engine3.encryptBlock (buffer2, 0, out, outOffset);
        return BLOCK_SIZE;
    }   // end update ()

    /**
     * Mirrors update: engine3 runs first and engine1 last, reversing update's chain of stages for
     * the same keys, and it also returns 8.
     */
    public int doFinal (byte [] in, int inOffset, 
                        byte [] out, int outOffset)
    {
        engine3.decryptBlock (in, inOffset, buffer1, 0);
        engine2.encryptBlock (buffer1, 0, buffer2, 0);
        engine1.decryptBlock (buffer2, 0, out, outOffset);
        return BLOCK_SIZE;
    }   // end doFinal ()

    /**
     * Afterwards the engine and key fields are null, so update or doFinal would throw
     * NullPointerException until init runs again. The buffers are zeroed in place and kept.
     */
    public void clearSensitiveData ()
    {
        Zeroizer.zeroize (engine1);
        Zeroizer.zeroize (engine2);
        Zeroizer.zeroize (engine3);
        Zeroizer.zeroize (key1);
        Zeroizer.zeroize (key2);
        Zeroizer.zeroize (key3);

        engine3 = null;
        engine2 = null;
        engine1 = null;
        key3 = null;
        key2 = null;
        key1 = null;

        Zeroizer.zeroizeBytes (buffer1);
        Zeroizer.zeroizeBytes (buffer2);
    }   // end clearSensitiveData ()

    public void setAlgorithmParams (AlgorithmParams param)
        { }   // end setAlgorithmParams ()

    public String getAlg ()
        { return "DESede"; }   // end getAlg ()

    /**
     * super.clone copies only references, so each engine, key and buffer field is replaced with
     * what CloneHelper returns for it. The keys are cast to ByteParams because init only ever
     * stores ByteParams in them.
     */
    public Object clone ()
    {
        try
        {
            DesEdeCipher myClone = (DesEdeCipher) super.clone ();
            myClone.engine1 = (DesEngine) CloneHelper.cloneObject (engine1);
            myClone.engine2 = (DesEngine) CloneHelper.cloneObject (engine2);
            myClone.engine3 = (DesEngine) CloneHelper.cloneObject (engine3);
            myClone.key1 = (ByteParams) CloneHelper.cloneObject (key1);
            myClone.key2 = (ByteParams) CloneHelper.cloneObject (key2);
            myClone.key3 = (ByteParams) CloneHelper.cloneObject (key3);
            myClone.buffer1 = CloneHelper.cloneBytes (buffer1);
            myClone.buffer2 = CloneHelper.cloneBytes (buffer2);
            return myClone;
        }
        catch (CloneNotSupportedException ex)
        {
            throw new CryptoException ("Object.clone() unexpectedly threw " +
                                       "CloneNotSupportedException.");
        }
    }   // end clone ()

    public void reInit (AlgorithmParams params)
        {}
}   // end DesEdeCipher
