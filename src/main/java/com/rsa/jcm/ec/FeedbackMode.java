/*
 * Implements a byte-oriented feedback mode on top of a block engine. A shift register that starts
 * as the IV is encrypted into a keystream block, and input bytes are XORed with its first
 * feedbackBits/8 bytes. After each encryption the register shifts left by that many bytes, and its
 * tail is refilled with the keystream when processFeedback gets no feedback array, or with the
 * caller's feedback bytes, one per byte processed. The feedback width and IV must be set before
 * init, whose finishReInit copies the IV into the register and clears the partial-block offset
 * carried between calls.
 */
package com.rsa.jcm.ec;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.AlgorithmParams;
import com.rsa.crypto.InvalidAlgorithmParameterException;
import com.rsa.crypto.Key;
import com.rsa.crypto.SecureRandom;

abstract class FeedbackMode extends BaseCipher
{
    /**
     * Feedback width in bits; 0 means unset until setAlgorithmParams defaults it to the full
     * block. processFeedback divides by its byte count, so it must be nonzero by the time data is
     * processed.
     */
    int feedbackBits;
    byte[] initializationVector;
    /**
     * Engine input for the next keystream block; after each shift its last feedbackBits/8 bytes
     * are refilled from keystream or feedback.
     */
    private byte[] shiftRegister;
    /**
     * Output of the latest engine call; the bytes from blockOffset up to the feedback width are
     * still unused.
     */
    private byte[] keyStreamBlock;
    /**
     * Number of bytes of the current keystream block already consumed; 0 means the next byte needs
     * a new engine call.
     */
    private int blockOffset;
    
    
    FeedbackMode( ProviderContext providerContext )
    {
        super( providerContext );
    }
    
    
    void setAlgorithmParams( AlgorithmParams params )
        throws InvalidAlgorithmParameterException 
    {
        super.setAlgorithmParams( params );
        
        if( params instanceof AlgInputParams )
        {
            byte[] ivBytes = ParamReader.requireBytes( (AlgInputParams)params, "iv" );
            
            if( ivBytes.length != engine.getBlockSize())
            {
                throw new InvalidAlgorithmParameterException( "Incorrect IV Length. Should be " + engine.getBlockSize() + "." );
            }
            
            // With no width set, the full IV is used, e.g. a 16-byte IV gives 128 bits.
            if( feedbackBits == 0 )
            {
                feedbackBits = ivBytes.length * 8;
            }
            
            // Rejects feedback wider than the block, e.g. 192 bits (24 bytes) against a 16-byte
            // IV.
            if( ivBytes.length < (feedbackBits>>3))
            {
                throw new InvalidAlgorithmParameterException( "The bit length must be smaller than the block size." );
            }
            
            // Kept as a private copy, so later changes to the caller's array don't change the IV.
            initializationVector = CloneHelper.cloneBytes( ivBytes );
        }
        else
        {
            throw new InvalidAlgorithmParameterException( "Parameters object invalid for algorithm." );
        }
    }
    
    
    void setFeedbackBits( int nbits )
        throws InvalidAlgorithmParameterException 
    {
        // The width is stored before the multiple-of-eight check, so a rejected value stays in
        // feedbackBits after the exception.
        this.feedbackBits = nbits;
        
        if (( nbits % 8 ) != 0 )
        {
            throw new InvalidAlgorithmParameterException( 
                getModeName() + " can only be used in bit lengths that are multiples of eight." );
        }
    }
    
    
    void finishReInit() throws InvalidAlgorithmParameterException 
    {
        // The register gets its own copy, so processing never alters the IV, and offset 0 makes
        // the next byte start a fresh keystream block.
        shiftRegister = CloneHelper.cloneBytes( initializationVector );
        keyStreamBlock = new byte[ initializationVector.length ];
        blockOffset = 0;
    }
    
    
    public void init( 
        int     initMode,
        Key     key,
        AlgorithmParams params,
        SecureRandom rand )
        throws InvalidAlgorithmParameterException
    {
        super.init( initMode, key, params, rand );
        // The base init runs first, so the IV set through the params is in place before
        // finishReInit copies it.
        finishReInit();
    }
    
    
    /**
     * Output is input XOR keystream in both directions, so decryption must regenerate the same
     * keystream and the engine is initialized with 1 whatever initMode is.
     */
    protected void initEngine( int initMode, Key key,
        AlgorithmParams params, SecureRandom rand )
    {
        // The block engine always runs in the forward (encrypt) direction
        engine.initialize( 1, key, params );
    }


    public void clearSensitiveData()
    {
        super.clearSensitiveData();
        Zeroizer.wipe( initializationVector );
        initializationVector = null;
        shiftRegister = null;
        keyStreamBlock = null;
    }
    
    
    public Object clone()
    {
        FeedbackMode clone = ( FeedbackMode )super.clone();
        
        clone.initializationVector = CloneHelper.cloneBytes( initializationVector );
        clone.shiftRegister = CloneHelper.cloneBytes( shiftRegister );
        clone.keyStreamBlock = CloneHelper.cloneBytes( keyStreamBlock );
        return clone;
    }
    
    /**
     * feedback, when non-null, must supply inputLen bytes from feedbackOff, and output must have
     * room for inputLen bytes. Example with 8 feedback bytes, a 16-byte register and blockOffset
     * 3: inputLen 10 gives remainderNumBytes (3 + 10) % 8 = 5 and numBlocks (10 - 5) / 8 = 0. So 5
     * bytes finish the pending block, a new block serves the last 5, and blockOffset ends at 5.
     */
    final int processFeedback( byte[] input, int inOff, byte[] output, int outOff, 
        byte[] feedback, int feedbackOff, int inputLen )
    {
        int feedbackBytes = feedbackBits >> 3;
        // Bytes that survive each shift, e.g. 8 for a 16-byte register with 8 feedback bytes.
        int sregLenLeft = shiftRegister.length - feedbackBytes; //Shift Register Left len
        
        int remainderNumBytes = ( blockOffset + inputLen ) % feedbackBytes;
        
        // Number of full blocks left after completing the pending
        // partial block from the last call.
        int numBlocks = ( inputLen - ( blockOffset == 0 ? 0 : ( feedbackBytes - blockOffset ) ) )
            / feedbackBytes;
        
        boolean doMainWhileLoop = true;
        
        // Use up the keystream left over from the last call.
        if( blockOffset != 0 )
        {
            int outerIterations = feedbackBytes;
            
            // With blockOffset 3 of 8 and inputLen 2, remainderNumBytes is 5, so the loop runs i =
            // 3..4; inputLen 5 gives remainder 0, the loop runs to 8 and the block is used up.
            if( inputLen <= ( feedbackBytes - blockOffset ) )
            {
                // The input does not go past the pending block, so
                //   this loop handles all of it.
                doMainWhileLoop = false;
                
                if( remainderNumBytes != 0 )
                {
                    outerIterations = remainderNumBytes;
                }
            }
           
            for( int i = blockOffset; i < outerIterations; i++ )
            {
                output[outOff++] = (byte)(input[inOff++] ^ keyStreamBlock[i]);
                if ( feedback != null )
                {
                    // Feedback bytes go to the same positions the keystream bytes came from, so
                    // the register tail is complete before the next engine call.
                    shiftRegister[ sregLenLeft + i ] = feedback[ feedbackOff++ ];
                }
            }
        }
        
        // do the encryption
        if ( doMainWhileLoop )
        {
            for( int i = 0; i < numBlocks; i++ )
            {
                // Each new block encrypts the current register, then the register shifts left by
                // feedbackBytes; the freed tail is refilled now from keystream, or byte by byte
                // below from feedback.
                engine.processBlock( shiftRegister, 0, keyStreamBlock, 0 );
                System.arraycopy( shiftRegister, feedbackBytes, shiftRegister, 0, sregLenLeft );
                if ( feedback == null )
                {
                    System.arraycopy( keyStreamBlock, 0, shiftRegister, sregLenLeft, feedbackBytes );
                }
                
                for ( int j = 0; j < feedbackBytes; j++ ) 
                {   
                    output[ outOff++ ] = ( byte )( input[ inOff++ ] ^ keyStreamBlock[ j ] );
                    if ( feedback != null )
                    {
                        shiftRegister[ sregLenLeft + j ] = feedback[ feedbackOff++ ];
                    }
                }
            }
        
            // Process the trailing partial block; the rest of its keystream
            //   is kept for the next call.
            if( remainderNumBytes != 0 )
            {
                // Handled like a full block, but only remainderNumBytes are consumed; the rest of
                // keyStreamBlock stays for the next call.
                engine.processBlock( shiftRegister, 0, keyStreamBlock, 0 );
                System.arraycopy( shiftRegister, feedbackBytes, shiftRegister, 0, sregLenLeft );
                if ( feedback == null )
                {
                    System.arraycopy( keyStreamBlock, 0, shiftRegister, sregLenLeft, feedbackBytes );
                }
                
                for( int i = 0; i < remainderNumBytes; i++ )
                {
                    output[ outOff++ ] = ( byte )( input[ inOff++ ] ^ keyStreamBlock[ i ] );
                    if ( feedback != null )
                    {
                        shiftRegister[ sregLenLeft + i ] = feedback[ feedbackOff++ ];
                    }
                }
            }
        }
        
        // For inputLen 0, remainderNumBytes equals the old blockOffset, so the state is unchanged.
        blockOffset = remainderNumBytes;
        
        // Every byte is written immediately, so the count returned always equals inputLen.
        return inputLen;
    }


    void prepare()
    {
        // Zeroes the current register and keystream contents in place.
        Zeroizer.wipe( keyStreamBlock );
        Zeroizer.wipe( shiftRegister );
    }
    
    
    public int doFinal( byte[] out, int outOffIn )
    {
        // processFeedback holds no input back, so nothing is written here and 0 is returned;
        // reInit then restarts the stream for the next message.
        completeCipher();
        reInit( null );
        return 0;
    }
    
    
    public int getOutputSize( int inputLen )
    {
        return inputLen;
    }


    public int getFeedbackSize()
    {
        if( feedbackBits == 0 )
        {
            return 0;
        }
        
        // Reported in bytes, e.g. 64 feedback bits give 8.
        return (feedbackBits / 8);
    }
}
