package com.rsa.jcm.ec;

import com.rsa.crypto.CryptoException;
import com.rsa.crypto.JCMCloneable;
import com.rsa.crypto.SecureRandom;
import com.rsa.crypto.SensitiveData;

import java.io.Serializable;

/**
 * Blinds a modular exponentiation. The input is multiplied by r^e mod n before exponentiating and
 * the result by r^-1 mod n after, so that the factors cancel.
 */
final class Blinder implements JCMCloneable, SensitiveData, Serializable
{
    private SecureRandom rng;
    private BigNumber modulus;
    private BigNumber blindFactor;
    private BigNumber unblindFactor;
    private BigNumber exponent;
    
    /**
     * Any mode other than MODE_DIRECT blinds. Blinding is the default, and clearSensitiveData
     * restores it.
     */
    private static final int MODE_DIRECT = 0;
    private static final int MODE_BLINDED = 2;
    
    private int mode = MODE_BLINDED;
    
    
    Blinder()
    {
        seedRandom();
    }
    
    
    private void seedRandom()
    {
        rng = new InternalRandom(null);
        byte[] seed = new byte[ 4+8+8 ];
        ByteUtil.writeLong( System.currentTimeMillis(), seed, 0 );
        ByteUtil.writeInt( hashCode(), seed, 8 );
        ByteUtil.writeLong( java.lang.Runtime.getRuntime().freeMemory(), seed, 12 );
        rng.setSeed( seed );
    }
    
    /**
     * Existing factors are kept only while n and e are unchanged, because they are derived from
     * both. The references are stored as given.
     */
    void setParams( BigNumber n, BigNumber e )
    {
        if( !isInitialized() ||
            !modulus.equals( n ) ||
            !exponent.equals( e ))
        {
            wipeBlinding();
            
            modulus = n;
            exponent = e;
        }
    }
    
    
    void setMode( int mode )
    {
        this.mode = mode;
    }
    
    
    /**
     * dest holds the input and is then used as scratch; the result ends up in temp. powerTable
     * must have an entry at index 1, since it seeds new blinding factors.
     */
    void computeBlinded( BigNumber dest, int size, BigNumber[] powerTable, BigNumber temp )
    {
        if( mode == MODE_DIRECT )
        {
            dest.exponentiate( size, powerTable, temp );
            return;
        }
        
        // refreshBlinding() returns true if it successfully updated or freshly created
        //   a blinding nonce.
        if( refreshBlinding( temp, powerTable ))
        {
            // Modular multiply the input by the blind factor
            dest.modMultiply( blindFactor, modulus, temp );
            
            // Now do the key exponentiation
            temp.exponentiate( size, powerTable, dest );
            
            // Now modular multiply the result by the unblind factor
            dest.modMultiply( unblindFactor, modulus, temp );
        }
        else
        {
            // Blinding failed, so exponentiate without it.
            wipeBlinding();
            // temp still gets the correct, unblinded result, and the next call starts by
            // generating fresh factors.
            dest.exponentiate( size, powerTable, temp );
        }
    }
    
    
    /**
     * Squaring both keeps them paired: (r^e)^2 = (r^2)^e and (r^-1)^2 = (r^2)^-1 mod n. This gives
     * a new pair without another inverse.
     */
    private void updateBlinding()
        throws CryptoException
    {
        BigNumber newBlind;
        BigNumber newUnblind;
        
        newBlind = new BigNumber();
        newUnblind = new BigNumber();
        
        blindFactor.modMultiply( blindFactor, modulus, newBlind );
        unblindFactor.modMultiply( unblindFactor, modulus, newUnblind );
        
        blindFactor = newBlind;
        unblindFactor = newUnblind;
    }
    
    
    private boolean hasBlinding()
    {
        if( blindFactor != null &&
            unblindFactor != null )
        {
            return true;
        }
        
        return false;
    }
    
    
    private boolean isInitialized()
    {
        if( modulus != null &&
            exponent != null )
        {
            return true;
        }
        
        return false;
    }
    
    
    /**
     * In blinded mode an existing pair is squared; otherwise a new pair is generated.
     */
    private boolean refreshBlinding( BigNumber r, BigNumber[] table )
        throws CryptoException
    {
        if( mode == MODE_BLINDED &&
            hasBlinding() )
        {
            updateBlinding();
            return true;
        }
        
        return generateBlinding( r, table );
    }
    
    
    /**
     * Reseeds from a digest of table[1] and makes up to 5 attempts to find r invertible mod n. If
     * all attempts fail, it wipes the factors and returns false.
     */
    private boolean generateBlinding( BigNumber r, BigNumber[] table )
        throws CryptoException
    {
        if( !hasBlinding() )
        {
            blindFactor = new BigNumber();
            unblindFactor = new BigNumber();
        }
        byte[] buffer = null;
        DigestContext hash = new DigestContext( null );
        
        try
        {
            // Seed the random source from a digest of a table entry
            buffer = table[ 1 ].toOctetString();
            
            hash.update( buffer, 0, buffer.length );
            
            byte[] seedData = new byte[ hash.getDigestSize() ];
            hash.digest( seedData, 0 );
            
            rng.setSeed( seedData );
            
            // We are willing to make multiple attempts to generate
            //   a unit that is relatively prime to the modulus
            for( int i = 0; i < 5; i++ )
            {
                r.setRandom( rng, modulus );
                
                // unblindFactor is filled only when r is coprime to the modulus; otherwise another
                // r is drawn.
                if( r.modInverse( modulus, unblindFactor ))
                {
                    // BLINDING FACTOR = r^e MOD n
                    // UNBLINDING FACTOR = r^-1 MOD n
                    r.modExp( exponent, modulus, blindFactor );
                     
                    return true;
                }
            }
            
            // No usable blinding value was found.
            wipeBlinding();
        }
        finally
        {
            // Wipe the random number data from the buffer
            Zeroizer.wipe( buffer );
            Zeroizer.clear( hash );
        }
        
        return false;
    }
    
    
    /**
     * The numbers are deep-copied, but Object.clone leaves rng shared between the original and the
     * clone.
     */
    public Object clone()
    {
        try
        {
            Blinder clone = (Blinder)super.clone();
            clone.exponent = ( BigNumber )CloneHelper.cloneObject( exponent );
            clone.modulus = ( BigNumber )CloneHelper.cloneObject( modulus );
            clone.blindFactor = ( BigNumber )CloneHelper.cloneObject( blindFactor );
            clone.unblindFactor = ( BigNumber )CloneHelper.cloneObject( unblindFactor );
            return clone;
        }
        catch( CloneNotSupportedException cnse )
        {
            throw new CryptoException(
                "Object.clone() unexpectedly threw CloneNotSupportedException." );
        }
    }
    
    
    private void wipeBlinding()
    {
        Zeroizer.clear( blindFactor );
        blindFactor = null; 
        Zeroizer.clear( unblindFactor );
        unblindFactor = null;
    }


    public void clearSensitiveData()
    {
        wipeBlinding();
        modulus = null;
        exponent = null;
        mode = MODE_BLINDED;
    }
}
