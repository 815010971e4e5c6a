package com.rsa.jcm.ec;

import com.rsa.crypto.BadPaddingException;
import com.rsa.crypto.CryptoException;
import com.rsa.crypto.KeyAgreement;
import com.rsa.crypto.MAC;
import com.rsa.crypto.MessageDigest;

import java.io.ByteArrayOutputStream;

/**
 * ECIES with an XOR keystream, buffering the whole message until final. Ciphertext is C1
 * (super.buffer), then C2 (the XORed data), then a MAC over C2 followed by sharedInfo2.
 */
public final class EciesXorCipher extends AbstractECCipher
{
    private ByteArrayOutputStream buffer2;
    private byte[] serializedBuffer;


    public EciesXorCipher( ProviderContext providerContext, MessageDigest digestEngine,
        MAC cipherEngine, KeyAgreement keyAgreement )
    {
        super( providerContext );
        super.digest = digestEngine;
        super.cipherEngine = cipherEngine;
        super.keyAgreement = keyAgreement;
    }


    /**
     * Only buffers the input, so no output is produced before decryptFinal. The initial capacity
     * is just a sizing hint.
     */
    int decryptUpdate( byte[] in, int inOff, int inLen, byte[] out, int outOff )
    {
        if ( buffer2 == null )
        {
            buffer2 = new ByteArrayOutputStream( in.length - inOff );
        }
        buffer2.write( in, inOff, inLen );
        return 0;
    }


    int decryptFinal( byte[] out, int outOff ) throws CryptoException
    {
        byte[] bytesBufArr = ( buffer2 == null ) ? new byte[ 0 ] : buffer2.toByteArray();
        ByteParams macKey = null;
        byte[] plain = null;
        
        try
        {
            // the ciphertext length must atleast be the C1 length plus the MAC length
            if ( bytesBufArr.length < super.buffer.length + super.cipherEngine.getMacLength() )
            {
                throw new BadPaddingException();
            }

            byte[] mac = new byte[ super.cipherEngine.getMacLength() ];
            // absorb the first length bytes of the incoming ecies block
            int c1Length = super.absorbBuffer( bytesBufArr, 0, bytesBufArr.length );
            // A rejected point leaves no secret, so nothing derived from it may be used.
            if ( !super.ephemeralReady )
            {
                throw new BadPaddingException( "Invalid MAC." );
            }

            // decrypt the data into plain; it reaches out only after the MAC is verified
            plain = new byte[ bytesBufArr.length - c1Length - mac.length ];
            xorKeystream( bytesBufArr, c1Length, plain, 0, plain.length );
    
            // extract the received MAC
            System.arraycopy( bytesBufArr, bytesBufArr.length - mac.length, mac, 0, mac.length );
            
            // create the mac key and init the hmac
            byte[] intermediateKey = super.deriveKeyMaterial( super.cipherEngine.getMacLength(),
                super.blockIndex, super.pendingBytes );
            
            macKey = new ByteParams( module, intermediateKey, 0, intermediateKey.length );
            super.cipherEngine.init( macKey );
            
            // place the ciphertext into the mac
            super.cipherEngine.update( bytesBufArr,  c1Length, bytesBufArr.length - c1Length - mac.length );
            int cipherLen = bytesBufArr.length - c1Length - mac.length;
    
            // add the sharedInfo2 to the mac, if necessary
            if ( super.sharedInfo2 != null )
            {
                super.cipherEngine.update( super.sharedInfo2, 0, super.sharedInfo2.length );
            }
    
            boolean chk = super.cipherEngine.verify( mac, 0, mac.length );

            if ( !chk )
            {
                throw new BadPaddingException( "Invalid MAC." );
            }
            System.arraycopy( plain, 0, out, outOff, cipherLen );
            return cipherLen;
        }
        finally
        {
            // Resets the state so the next message starts fresh, whether or not it was refused.
            super.reInit( null );
            Zeroizer.wipe( bytesBufArr );
            Zeroizer.wipe( plain );
            Zeroizer.clear( macKey );
        }
    }


    int encryptUpdate( byte[] in, int inOff, int inLen, byte[] out, int outOff )
    {
        if ( buffer2 == null )
        {
            buffer2 = new ByteArrayOutputStream( in.length - inOff );
        }
        buffer2.write( in, inOff, inLen );
        return 0;
    }


    /**
     * Writes C1, C2 and the MAC at outOff and returns their total length, which is the C1 length
     * + input length + MAC length.
     */
    int encryptFinal( byte[] out, int outOff ) throws CryptoException
    {
        int start = outOff;
        byte[] bytesBufArr = ( buffer2 == null ) ? new byte[ 0 ] : buffer2.toByteArray();
        ByteParams macKey = null;
        try
        {
        
            System.arraycopy( super.buffer, 0, out, outOff, super.buffer.length );
            outOff += super.buffer.length;
            
            // encrypt the data
            xorKeystream( bytesBufArr, 0 ,out, outOff , bytesBufArr.length );
    
            // create the mac key and init the hmac
            byte[] intermediateKey = super.deriveKeyMaterial( super.cipherEngine.getMacLength(),
                                                    super.blockIndex, super.pendingBytes );
            macKey = new ByteParams( module, intermediateKey, 0, intermediateKey.length );
            super.cipherEngine.init( macKey );
           
            // place C2 into the mac
            super.cipherEngine.update( out, outOff, bytesBufArr.length );
            outOff += bytesBufArr.length;
    
            // add the sharedInfo2 to the mac, if necessary
           if ( super.sharedInfo2 != null )
            {
                super.cipherEngine.update( super.sharedInfo2, 0, super.sharedInfo2.length );
            }
    
           // place the mac into the output stream
            int outLen = super.cipherEngine.mac( out, outOff ) + outOff - start;
    
            super.reInit( null );
    
            return outLen;
        }
        finally
        {
            Zeroizer.wipe( bytesBufArr );
            Zeroizer.clear( macKey );
        }
    }


    /**
     * Upper bound on output: buffered bytes + new input + C1 + MAC. Before init, it is just
     * inputLength.
     */
    public int getOutputSize( int inputLength )
    {
        if ( !super.initialized )
        {
            return inputLength;
        }

        return inputLength
                + ( ( buffer2 == null ) ? 0 : buffer2.size() ) + super.buffer.length
                + super.cipherEngine.getMacLength();
    }


    /**
     * Uses the next length bytes of derived key material as keystream, then advances the position.
     * For example, with a 32-byte digest, pendingBytes 10 and length 50: blockIndex rises by 60/32
     * = 1 and pendingBytes becomes 60%32 = 28.
     */
    void xorKeystream( byte[] in, int inOff, byte[] out, int outOff, int length )
    {
        byte[] keystream = super.deriveKeyMaterial( length, super.blockIndex, super.pendingBytes );
        
        super.blockIndex += ( length + super.pendingBytes ) / super.digest.getDigestSize();
        super.pendingBytes = ( length + super.pendingBytes ) % super.digest.getDigestSize();
        
        // do the xor
        for ( int i = 0; i < length; i++ )
        {
            out[ i + outOff ] = ( byte )( in[ i + inOff ] ^ keystream[ i ] );
        }
        
        Zeroizer.wipe( keystream );
    }


    void resetState()
    {
        super.resetState();
        if ( buffer2 != null )
        {
            buffer2.reset();
        }
    }


    public String getAlg()
    {
        return "ECIES/XOR/" + super.buildAlgName();
    }


    /**
     * Copies the buffered bytes so the clone and the original do not share one stream.
     */
    public Object clone()
    {
        EciesXorCipher clone = ( EciesXorCipher )super.clone();
        if ( buffer2 != null )
        {
            clone.buffer2 = new ByteArrayOutputStream();
            clone.buffer2.write( buffer2.toByteArray(), 0, buffer2.size() );
        }
        return clone;
    }
    
    
    /**
     * Carries the buffered bytes in serializedBuffer; readResolve restores them into a new stream.
     */
    public Object writeReplace()
    {
        EciesXorCipher copy = new EciesXorCipher( module, digest, cipherEngine, keyAgreement );
        super.copyStateTo( copy );
        if ( buffer2 != null )
        {
            copy.serializedBuffer = buffer2.toByteArray();
        }
        return copy;
    }
    
    
    public Object readResolve()
    {
        EciesXorCipher copy = new EciesXorCipher( module, digest, cipherEngine, keyAgreement );
        super.copyStateTo( copy );
        if ( serializedBuffer != null )
        {
            copy.buffer2 = new ByteArrayOutputStream();
            copy.buffer2.write( serializedBuffer, 0, serializedBuffer.length );
        }
        return copy;
    }
}
