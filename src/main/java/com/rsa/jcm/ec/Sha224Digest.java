package com.rsa.jcm.ec;

/**
 * This implements the SHA-224 message digest algorithm.
 */
public class Sha224Digest extends DigestBase {

    /** The number of bytes used for padding. */
    public static final byte PADDING_LIMIT = 56;

    /**
     * These starting values are what set SHA-224 apart from SHA-256. The shared SHA-256 rounds run
     * from them.
     */
    private static final int H0 = 0xc1059ed8;
    private static final int H1 = 0x367cd507;
    private static final int H2 = 0x3070dd17;
    private static final int H3 = 0xf70e5939;
    private static final int H4 = 0xffc00b31;
    private static final int H5 = 0x68581511;
    private static final int H6 = 0x64f98fa7;
    private static final int H7 = 0xbefa4fa4;
    private static final int DIGEST_LENGTH = 28;

    @Override
    public Object clone() {
        return super.clone();
    }

    /**
     * Constructs a new <code>Sha224Digest</code> in the given the context.
     * 
     * @param context
     *            the context for this object
     */
    public Sha224Digest(final ProviderContext context) {
        super(context);
    }

    /**
     * {@inheritDoc}
     */
    public int getDigestSize() {
        return DIGEST_LENGTH;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public byte getPaddingLimit() {
        return PADDING_LIMIT;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void initState() {
        super.h0 = H0;
        super.h1 = H1;
        super.h2 = H2;
        super.h3 = H3;
        super.h4 = H4;
        super.h5 = H5;
        super.h6 = H6;
        super.h7 = H7;
        // The state is truncated on output to DIGEST_LENGTH, which is 28 bytes, or 224 bits.
        super.truncated = true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getAlg() {
        return "SHA224";
    }
}
