package com.rsa.jcm.ec;

public class CBCCS1Mode extends CbcBase {

    /**
     * Creates a CBC mode with ciphertext stealing, variant CS1.
     * 
     * @param module
     *            the provider context.
     */
    public CBCCS1Mode(ProviderContext module) {
        super(module);
    }

    /**
     * Processes the final two blocks.
     * 
     * @param outputBuffer
     *            where to write.
     * @param outputOffset
     *            offset into outputBuffer.
     * @param length
     *            length of the partial block.
     * @param shortfall
     *            number of bytes moved back in the buffer.
     */
    @Override
    void processTail(byte[] outputBuffer, int outputOffset, int length, int shortfall) {
        // two full blocks: process them in order
        if (length == blockSize) {
            processBlock(buffer, 0, outputBuffer, outputOffset);
            processBlock(buffer, blockSize, outputBuffer, outputOffset + blockSize);
            return;
        }

        // temporarily replace the chaining block with the leading bytes
        byte[] savedChainBlock = super.chainBlock;
        super.chainBlock = new byte[blockSize];

        System.arraycopy(buffer, 0, super.chainBlock, 0, length);
        processBlock(buffer, length, buffer, length);

        System.arraycopy(buffer, length, outputBuffer, outputOffset + blockSize, length);
        System.arraycopy(buffer, length * 2, buffer, length, shortfall);

        // Must be restored before the last call, which chains block 0 from the original value.
        super.chainBlock = savedChainBlock;
        processBlock(buffer, 0, outputBuffer, outputOffset);
    }

    /**
     * Write concatenated First, Second into Destination.
     * 
     * @param first
     *            array to use.
     * @param second
     *            array to use.
     * @param tailLength
     *            size of first.
     * @param dest
     *            where to write.
     * @param dOffset
     *            offset subset of dest to write.
     */
    @Override
    void processTailPair(byte[] first, byte[] second, int tailLength, byte[] dest, int dOffset) {
        // dest needs tailLength + blockSize bytes from dOffset.
        System.arraycopy(first, 0, dest, dOffset, tailLength);
        System.arraycopy(second, 0, dest, dOffset + tailLength, blockSize);
    }

    /**
     * Returns the mode name.
     * 
     * @return String CBC_CS1.
     */
    @Override
    String getModeName() {
        return "CBC_CS1";
    }
}
