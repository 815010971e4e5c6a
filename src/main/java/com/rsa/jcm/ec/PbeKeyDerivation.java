/*
 * Derives one key from a password by hashing the password bytes followed by the salt, then
 * rehashing the digest until iterCount hashes have been done in all. The password chars are
 * narrowed to bytes and the caller's char array is wiped. The byte copy is wiped in finally, even
 * if hashing throws. salt and iterCount come from the parent parameters.
 */
package com.rsa.jcm.ec;

import com.rsa.crypto.InvalidAlgorithmParameterException;

/**
 * This class derives a key by iterated hashing of the password
 * followed by the salt.
 * 
 */

public final class PbeKeyDerivation extends PbeKeyParams
{
    public byte[][] deriveKeys( DigestBase2 jdigest, char[] pw, int usage, int nkeys )
    {
        // generate the individual keys from the key material
        
        // derive key or keys
        byte[] jpw = new byte[ pw.length ];
        try {
            if( pw.length > 0 )  {
                for( int i=0; i<pw.length; ++i )  {
                    // The cast keeps only the low 8 bits of each char, so 'A' (0x0041) becomes
                    // 0x41 and chars above 0xFF lose their high byte.
                    jpw[i] = (byte)pw[i];
                }
            }
            // The caller's array is wiped before hashing, so it is cleared even when a missing
            // salt makes appendSalt throw.
            Zeroizer.clear( pw );
            
            byte[] key = hashIterate( jdigest, jpw );
            return new byte[][] { key };
        }
        finally  {
            // clean up
            Zeroizer.clearBytes( jpw );
        }
    }

    private byte[] hashIterate( DigestBase2 jdigest, byte[] jpw )
    {
        byte[] jinbuf = appendSalt(jpw);
        
        byte[] digest = new byte[ jdigest.getDigestSize() ];
        jdigest.reset();
        jdigest.update( jinbuf, 0, jinbuf.length );
        jdigest.digest( digest, 0 );
        // The first digest counts as one iteration, so iterCount 3 hashes three times in all, and
        // iterCount 1 or less hashes once.
        for( int i=iterCount-1; i>0; --i )  {
            jdigest.reset();
            jdigest.update( digest, 0, digest.length );
            jdigest.digest( digest, 0 );
        }
        Zeroizer.clearBytes( jinbuf );
        
        return digest;
    }

    private byte[] appendSalt( byte[] jpw )
    {
        if( salt == null )  {
            throw new InvalidAlgorithmParameterException( "Expected salt parameter not present." );
        }
        // Password bytes come first and the salt after, so a 4-byte password and an 8-byte salt
        // give a 12-byte buffer.
        byte[] inbuf = new byte[ salt.length + jpw.length ];
        
        System.arraycopy( jpw, 0, inbuf, 0, jpw.length );
        System.arraycopy( salt, 0, inbuf, jpw.length, salt.length );
        return inbuf;
    }

    public String getAlg()
    {
        return "PKIX";
    }
}
