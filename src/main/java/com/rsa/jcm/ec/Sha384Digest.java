/*
 * Implements SHA-384 as a variant of the inherited SHA-512 digest. It loads the SHA-384 initial
 * hash values and reports a 48-byte digest, while the block processing comes from Sha512Digest.
 */
package com.rsa.jcm.ec;

public class Sha384Digest extends Sha512Digest
{
    // public fields
    public static final byte ALGORITHM_ID = 0x36;

    // static fields
    private static final long INIT_A =
        0xcbbb9d5dc1059ed8L;

    private static final long INIT_B =
        0x629a292a367cd507L;

    private static final long INIT_C =
        0x9159015a3070dd17L;

    private static final long INIT_D =
        0x152fecd8f70e5939L;

    private static final long INIT_E =
        0x67332667ffc00b31L;

    private static final long INIT_F =
        0x8eb44a8768581511L;

    private static final long INIT_G =
        0xdb0c2e0d64f98fa7L;

    private static final long INIT_H =
        0x47b5481dbefa4fa4L;

    // static fields
    private static final int DIGEST_BYTES = 48;

    // constructors
    public Sha384Digest (ProviderContext ctx)
        { super (ctx); }

    /**
     * 48 bytes is 384 bits, the size of six of the eight 64-bit state words.
     */
    public int getDigestSize ()
        { return DIGEST_BYTES; }

    public byte getAlgorithmId ()
        { return ALGORITHM_ID; }

    // initialize the state in the object
    protected void initState ()
    {
        // Loads the eight SHA-384 starting words into the inherited state a to h, replacing the
        // SHA-512 values. As a result, the output is not simply a shortened SHA-512 digest of the
        // same input.
        a = INIT_A;
        b = INIT_B;
        c = INIT_C;
        d = INIT_D;
        e = INIT_E;
        f = INIT_F;
        g = INIT_G;
        h = INIT_H;
    }   // end initState ()

    public int getBlockSize ()
        { return BLOCKSIZE; }

    public String getAlg ()
        { return "SHA384"; }

    public Object clone ()
        { return (Sha384Digest) super.clone (); }
}	// end Sha384Digest
