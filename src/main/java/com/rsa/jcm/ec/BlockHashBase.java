package com.rsa.jcm.ec;

public abstract class BlockHashBase extends CipherBase implements DigestBase2 {
    /**
     * Byte count as two words: [0] high, [1] low; low-word wraps carry into [0].
     */
    long[] byteCount = new long[2];

    int bufferOffset;

    /**
     * Create a BlockHashBase.
     * 
     * @param module
     *            the provider context.
     */
    public BlockHashBase(ProviderContext module) {
        super(module);
        // initState runs before subclass field initializers, so it must not rely on them.
        reset();
    }

    @Override
    public void reset() {
        byteCount[0] = byteCount[1] = 0L;
        bufferOffset = 0;
        initState();
    }

    /**
     * Buffers input and compresses every complete block.
     * 
     * @param inputBuffer the input data
     * @param off offset of the input data
     * @param len number of input bytes
     * @param blocksize_mask mask applied to the buffered byte count
     * @param blockSize size of one block
     * @param buffer the block buffer
     */
    void bufferInput(byte[] inputBuffer, int off, int len, int blocksize_mask, int blockSize,
            byte[] buffer) {
        // Without this, an empty update on an empty buffer would pass the full-block test below
        // and compress stale data.
        if (len == 0) {
            return;
        }

        // Expects a power-of-two blockSize with blocksize_mask equal to blockSize − 1; 64-byte
        // blocks use mask 63.
        int n = bufferOffset & blocksize_mask;
        int sizeOfPartialBuffer = blockSize - n;

        if (len <= sizeOfPartialBuffer) {
            // 'partial' will fit in buffer.
            System.arraycopy(inputBuffer, off, buffer, n, len);
            bufferOffset += len;

            if ((bufferOffset & blocksize_mask) == 0) {
                // bring count up to date
                compress(buffer, 0);
                byteCount[1] += blockSize;
                // A low word below blockSize after the addition has wrapped, so the high word
                // takes the carry.
                if (byteCount[1] < blockSize) {
                    byteCount[0]++;
                }
                bufferOffset = 0;
            }
        }
        else {
            // Fill the rest of the buffer.
            System.arraycopy(inputBuffer, off, buffer, n, sizeOfPartialBuffer);
            off += sizeOfPartialBuffer;

            // Process one block.
            compress(buffer, 0);
            byteCount[1] += blockSize;
            if (byteCount[1] < blockSize) {
                byteCount[0]++;
            }

            n = len - sizeOfPartialBuffer;

            // Compress as many full blocks as possible - may be none.
            while (n >= blockSize) {
                System.arraycopy(inputBuffer, off, buffer, 0, blockSize);
                compress(buffer, 0);
                byteCount[1] += blockSize;
                if (byteCount[1] < blockSize) {
                    byteCount[0]++;
                }
                n -= blockSize;
                off += blockSize;
            }

            // save remaining bytes to buffer
            if (n > 0) {
                System.arraycopy(inputBuffer, off, buffer, 0, n);
            }

            // Holds only the leftover count, always below blockSize.
            bufferOffset = n;
        }
    }

    abstract void compress(byte[] buffer, int bufOffset);

    /**
     * Pads a message of 64-byte blocks: 0x80, zeros and the 64-bit bit length. With
     * paddingLimit or more bytes buffered, the length goes into an extra block.
     */
    void padBlocks(int paddingLimit) {
        long bits = (byteCount[1] + bufferOffset) << 3;
        int padLen = paddingLimit - (bufferOffset & 63);
        if (padLen <= 0) {
            padLen += 64;
        }
        byte[] pad = new byte[padLen + 8];
        pad[0] = (byte) 0x80;
        for (int i = 0; i < 8; i++) {
            pad[padLen + i] = (byte) (bits >>> (56 - 8 * i));
        }
        update(pad, 0, pad.length);
    }

    /** Writes the first count words big-endian. */
    static void writeWords(int[] words, int count, byte[] out, int outOff) {
        for (int i = 0; i < count; i++) {
            ByteUtil.writeInt(words[i], out, outOff + 4 * i);
        }
    }

    /** Reads the 16 big-endian words of the block at off into w[0..15]. */
    static void readWords(byte[] block, int off, int[] w) {
        for (int i = 0; i < 16; i++) {
            w[i] = ByteUtil.readInt(block, off + 4 * i, 4);
        }
    }

    @Override
    public Object clone() {
        BlockHashBase result = (BlockHashBase)super.clone();
        // Object.clone is shallow, so the count array is copied to keep the clone's count
        // separate.
        result.byteCount = CloneHelper.cloneLongs(byteCount);
        return result;
    }

    abstract void initState();

    public abstract int getBlockSize();

    public abstract String getAlg();

    public abstract int getDigestSize();

    public abstract int digest(byte[] outputBuffer, int outputOffset);

    public abstract void update(byte[] input, int offset, int length);

    public abstract void clearSensitiveData();
}
