package com.rsa.jcm.ec;

import com.rsa.crypto.SignatureException;

/**
 * This is the class for the SHA-512/224 Secure Hash Algorithm.
 *
 */

public class Sha512_224 extends Sha512Digest
{
   /**
    * The initial state hash value for state A.
    */
    private static final long IV0 = -8341449602262348382L;

   /**
    * The initial state hash value for state B.
    */
    private static final long IV1 = 8350123849800275158L;

   /**
    * The initial state hash value for state C.
    */
    private static final long IV2 = 2160240930085379202L;

   /**
    * The initial state hash value for state D.
    */
    private static final long IV3 = 7466358040605728719L;

   /**
    * The initial state hash value for state E.
    */
    private static final long IV4 = 1111592415079452072L;

   /**
    * The initial state hash value for state F.
    */
    private static final long IV5 = 8638871050018654530L;

   /**
    * The initial state hash value for state G.
    */
    private static final long IV6 = 4583966954114332360L;

   /**
    * The initial state hash value for state H.
    */
    private static final long IV7 = 1230299281376055969L;
    
   /**
    * The byte size of the encoded digest value.
    */
    private static final int DIGEST_SIZE = 28;


    /**
     * Constructor that specifies the packaged provider that this
     * cipher was instantiated from.
     * @param jprovider the ProviderContext object from which this
     * cipher was instantiated.

     */
     public Sha512_224( ProviderContext jprovider )
     {
        super( jprovider );
     }


    /**
     * Returns the size of the digest value.
     * @return the digest size in bytes.
     */
    public int getDigestSize()
    {
        // 28 bytes is 224 bits, since 224 / 8 = 28.
        return DIGEST_SIZE;
    }

    /**
     * The algorithm Id is not supported by this digest algorithm.
     * @return never returns normally.
     * @exception SignatureException always, since this function is not
     * supported by this digest algorithm.
     */
    public byte getAlgorithmId() throws SignatureException
    {
        throw new SignatureException( "Digest not supported:  SHA512-224" );
    }


    /**
     * Only these starting values, the digest size and the names differ from Sha512Digest in this
     * class.
     */
    protected void initState()
    {
        a = IV0;
        b = IV1;
        c = IV2;
        d = IV3;
        e = IV4;
        f = IV5;
        g = IV6;
        h = IV7;
    }

    /**
     * Returns the text name of this algorithm.
     * @return the algorithm name
     */
    public String getAlg()
    {
        return "SHA512-224";
    }
    
    
    public Object clone()  {
    	// Copying of the hash state is left entirely to Sha512Digest.clone.
    	return super.clone();
	}
    
    
}
