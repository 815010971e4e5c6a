package com.rsa.jcm.ec;

// CBC mode with CS2 ciphertext stealing.
public class CbcCs2Cipher extends CbcBase {
	
	// constructor
	public CbcCs2Cipher(ProviderContext context) {
		super(context);
	}

    // Processes the last two (possibly partial) blocks held in the buffer
	@Override
	void processTail(byte[] output, int outputOffset, int remainderLen, int paddingLen) {
		// last block is a full block, so it's easy; just process both blocks
		if (remainderLen == super.blockSize) {
	    	// process block N-1
			processBlock(super.buffer, 0, output, outputOffset);
			
			// process block N
			processBlock(super.buffer, super.blockSize, output, outputOffset + super.blockSize);
		} else {
			// save the current chain block
			byte[] saveChainBlock = chainBlock;
			
			// use the partial last block, zero padded, as the chain block
			chainBlock = new byte[super.blockSize];
			// Only remainderLen bytes are copied; the new array is zero beyond them.
			System.arraycopy(super.buffer, super.blockSize, chainBlock, 0, remainderLen);
			
			// process the first block in place
			processBlock(super.buffer, 0, super.buffer, 0);
			
			// copy the partial result to its final output position
			System.arraycopy(super.buffer, 0, output, outputOffset + super.blockSize, remainderLen);
			
			// copy the padding amount to the buffer
			System.arraycopy(super.buffer, remainderLen, super.buffer, super.blockSize + remainderLen, paddingLen);
			
			// restore the chain block
			chainBlock = saveChainBlock;
			
			// process the second block
			processBlock(super.buffer, super.blockSize, output, outputOffset);
        }
	}
	
	// writes the last two ciphertext blocks in CS2 order
	@Override
	void processTailPair(byte[] lastBufferBlock, byte[] tailBlock, int lastLen, byte[] output, int outputOffset) {
		// With a full last block, CS2 keeps the normal CBC order; only a partial tail is swapped.
		if (lastLen == super.blockSize) {
            // full blocks in their original order
            System.arraycopy(lastBufferBlock, 0, output, outputOffset, super.blockSize);
            System.arraycopy(tailBlock, 0, output, outputOffset + super.blockSize, super.blockSize);
        } else {
            // full block first, then the partial block
            System.arraycopy(tailBlock, 0, output, outputOffset, super.blockSize);
            // Example: with 16-byte blocks and a 5-byte tail, the full block fills bytes 0..15 and
            // the tail fills 16..20.
            System.arraycopy(lastBufferBlock, 0, output, outputOffset + super.blockSize, lastLen);
        }		
	}
	
	// name of this mode
	@Override
	String getModeName() {
		return "CBC_CS2";
	}
}
