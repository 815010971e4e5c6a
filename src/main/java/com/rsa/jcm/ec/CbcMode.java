package com.rsa.jcm.ec;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.AlgorithmParams;
import com.rsa.crypto.InvalidAlgorithmParameterException;
import com.rsa.crypto.InvalidKeyException;
import com.rsa.crypto.Key;
import com.rsa.crypto.SecureRandom;

/**
 * Cipher Block Chaining mode.
 */
public class CbcMode extends BufferedBlockCipher {

    byte[] initVector;
    byte[] chainBlock;
    private byte[] savedBlock;

    /**
     * Initializes the CBC mode.
     * @param providerContext the provider context
     */
    public CbcMode(final ProviderContext providerContext) {
        super(providerContext);
    }

    public void init(int opMode, Key key, AlgorithmParams params, SecureRandom random) throws InvalidAlgorithmParameterException, InvalidKeyException {
        // finishReInit must run after super.init, because it reads the initVector that the parameters
        // have just set.
        super.init(opMode, key, params, random);
        finishReInit();
    }

    void setAlgorithmParams(AlgorithmParams params) throws InvalidAlgorithmParameterException {
        super.setAlgorithmParams(params);
        if(!(params instanceof AlgInputParams)) {
            throw new InvalidAlgorithmParameterException("Parameters object invalid for algorithm.");
        }
        byte[] iv = ParamReader.requireBytes((AlgInputParams)params, "iv");
        // The IV must be exactly one cipher block long; any other length is refused before the IV
        // is kept.
        if(iv.length != this.getBlockSize()) {
            throw new InvalidAlgorithmParameterException(INVALID_IV_LENGTH_MSG + ", expected "+ this.getBlockSize());
        }
        this.initVector = CloneHelper.cloneBytes(iv);
    }

    /**
     * Process a block in CBC mode.
     * @param input
     * @param inBlockOffset start of block
     * @param output
     * @param outBlockOffset start of output block
     */
    protected void processBlock(byte[] input, int inBlockOffset, byte[] output, int outBlockOffset) {
        // In mode 1 (encrypt) the plaintext is XORed into the chain block first. The resulting
        // ciphertext then becomes the chain value for the next block.
        if(this.mode == 1) { /* encrypt */
            for(int i = 0; i < this.chainBlock.length; ++i) {
                this.chainBlock[i] = (byte)(this.chainBlock[i] ^ input[i + inBlockOffset]);
            }

            this.engine.encryptBlock(this.chainBlock, 0, output, outBlockOffset);
            System.arraycopy(output, outBlockOffset, this.chainBlock, 0, this.chainBlock.length);
        } else {
            // When decrypting in place, the ciphertext block must be saved before decryptBlock
            // overwrites it, because it is the next chain value. Only array identity is checked
            // here, not the offsets.
            if(input == output) {
                System.arraycopy(input, inBlockOffset, this.savedBlock, 0, this.chainBlock.length);
            }

            this.engine.decryptBlock(input, inBlockOffset, output, outBlockOffset);

            for(int i = 0; i < this.chainBlock.length; ++i) {
                output[i + outBlockOffset] = (byte)(output[i + outBlockOffset] ^ this.chainBlock[i]);
            }

            if(input == output) {
                // The saved ciphertext, not the now-decrypted output, becomes the next chain
                // block.
                System.arraycopy(this.savedBlock, 0, this.chainBlock, 0, this.chainBlock.length);
            } else {
                System.arraycopy(input, inBlockOffset, this.chainBlock, 0, this.chainBlock.length);
            }
        }
    }

    /**
     * Requires initVector to be set. savedBlock is allocated only once and is sized to the IV. The
     * chain is restarted from the IV on every reset.
     */
    void finishReInit() {
        if(this.savedBlock == null) {
            this.savedBlock = new byte[this.initVector.length];
        }

        this.chainBlock = CloneHelper.cloneBytes(this.initVector);
    }

    void prepare() {
        super.prepare();
        // Chaining state is zeroed here. The IV is left for clearSensitiveData to clear.
        Zeroizer.clearBytes(this.savedBlock);
        Zeroizer.clearBytes(this.chainBlock);
    }

    String getModeName() {
        return "CBC";
    }

    /**
     * Create a clone of this object in its current state.
     * @return The clone.
     */
    public Object clone() {
        CbcMode clonedMode = (CbcMode)super.clone();
        // The clone gets its own IV, chain and saved blocks, so the two objects can process data
        // separately.
        clonedMode.chainBlock = CloneHelper.cloneBytes(this.chainBlock);
        clonedMode.savedBlock = CloneHelper.cloneBytes(this.savedBlock);
        clonedMode.initVector = CloneHelper.cloneBytes(this.initVector);
        return clonedMode;
    }

    /**
     * Clear all sensitive data from the object.
     */
    public void clearSensitiveData() {
        super.clearSensitiveData();
        Zeroizer.clearBytes(this.initVector);
    }
}
