package com.rsa.jcm.ec;

/**
 * Streaming SHA-1 digest (FIPS 180-4). Chaining state lives in h0..h4; compress is the bare
 * compression function on one 64-byte block, which the FIPS 186 generator also uses after
 * setting the state words itself.
 */
public class DigestContext extends BlockHashBase {
    private static final byte PADDING_LIMIT = 56;
    protected static final int BLOCKSIZE = 64;
    private static final int RESULT_BYTES = 20;

    // No initialisers: initState runs in the super constructor and sets these.
    int h0;
    int h1;
    int h2;
    int h3;
    int h4;

    private int[] w = new int[80];
    private byte[] buffer = new byte[BLOCKSIZE];

    public DigestContext(ProviderContext ctx) {
        super(ctx);
    }

    public int getDigestSize() {
        return RESULT_BYTES;
    }

    protected void initState() {
        h0 = 0x67452301;
        h1 = 0xefcdab89;
        h2 = 0x98badcfe;
        h3 = 0x10325476;
        h4 = 0xc3d2e1f0;
    }

    public void update(byte[] message, int mesOff, int mesLength) {
        bufferInput(message, mesOff, mesLength, BLOCKSIZE - 1, BLOCKSIZE, buffer);
    }

    /**
     * Pads the input (0x80, zeros, the 64-bit bit length), writes the digest and resets the
     * object. Returns the digest size.
     */
    public int digest(byte[] result, int resultOff) {
        padBlocks(PADDING_LIMIT);
        int[] state = {h0, h1, h2, h3, h4};
        writeWords(state, state.length, result, resultOff);
        reset();
        return RESULT_BYTES;
    }

    /**
     * Processes one 64-byte block starting at mesOff into h0..h4.
     */
    void compress(byte[] message, int mesOff) {
        readWords(message, mesOff, w);
        for (int t = 16; t < 80; t++) {
            w[t] = Integer.rotateLeft(w[t - 3] ^ w[t - 8] ^ w[t - 14] ^ w[t - 16], 1);
        }
        int a = h0, b = h1, c = h2, d = h3, e = h4;
        for (int t = 0; t < 80; t++) {
            int f;
            int k;
            if (t < 20) {
                f = (b & c) | (~b & d);
                k = 0x5a827999;
            } else if (t < 40) {
                f = b ^ c ^ d;
                k = 0x6ed9eba1;
            } else if (t < 60) {
                f = (b & c) | (b & d) | (c & d);
                k = 0x8f1bbcdc;
            } else {
                f = b ^ c ^ d;
                k = 0xca62c1d6;
            }
            int temp = Integer.rotateLeft(a, 5) + f + e + k + w[t];
            e = d;
            d = c;
            c = Integer.rotateLeft(b, 30);
            b = a;
            a = temp;
        }
        h0 += a;
        h1 += b;
        h2 += c;
        h3 += d;
        h4 += e;
    }

    /**
     * Zeros the block buffer and schedule and starts a new message.
     */
    public void clearSensitiveData() {
        Zeroizer.clearBytes(buffer);
        Zeroizer.clearInts(w);
        reset();
    }

    public int getBlockSize() {
        return BLOCKSIZE;
    }

    public String getAlg() {
        return "SHA1";
    }

    /**
     * Replaces the array references that super.clone() carried over.
     */
    public Object clone() {
        DigestContext digest = (DigestContext) super.clone();
        digest.buffer = CloneHelper.cloneBytes(buffer);
        digest.w = CloneHelper.cloneInts(w);
        return digest;
    }
}
