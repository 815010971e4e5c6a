package com.rsa.jcm.ec;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.AlgorithmParams;
import com.rsa.crypto.IllegalBlockSizeException;
import com.rsa.crypto.InvalidAlgorithmParameterException;
import com.rsa.crypto.InvalidKeyException;
import com.rsa.crypto.Key;
import com.rsa.crypto.NoSuchAlgorithmException;
import com.rsa.crypto.SecureRandom;

import java.math.BigInteger;

/**
 * BPS-style format-preserving cipher. Input is a run of digits, each digitSize bytes with a value
 * below the cardinality, and output has the same length and alphabet. After the first block, each
 * block is chained by adding the previous ciphertext block digit by digit. A final partial block
 * overlaps the block before it.
 */
public final class FormatPreservingCipher extends BaseCipher {

    /**
     * Holds up to 2*blockSize-1 bytes, so the final call always sees at most one full block plus a
     * partial one.
     */
    private byte[] buffer;
    private int bufferedLength;
    private int bufferCapacity;

    /**
     * Minimum total length in bytes. It is checked only when no block has yet been processed.
     */
    private static final int MIN_INPUT_LENGTH = 2;
    private static final int ROUNDS = 8;
    private static final int WORD_LENGTH = 4;
    private static final int IV_LENGTH = 12;
    private static final int TWEAK_LENGTH = 8;

    private byte[] oddTweak = new byte[WORD_LENGTH];
    private byte[] evenTweak = new byte[WORD_LENGTH];

    private BigInteger radix;
    private BigInteger[] radixPowers;
    
    // the number of digits per block.
    private int numDigits;
    
    // the number of bytes per block.
    private int blockSize;

    private byte[] roundBuffer;
    private byte[] encryptedRound;

    private int modulus;

    /**
     * Zero means the block is unchained. It is also mixed into the round input.
     */
    private int blockCounter;

    /**
     * Previous block, used for chaining and for rebuilding the overlapped block in the final step.
     */
    private byte[] savedTail;

    private byte[] workBuffer;

    // number of bytes per digit.
    private int digitSize; 


    public FormatPreservingCipher(ProviderContext provider) {
        super(provider);
    }


    /**
     * Initializes the cipher and its buffers.
     *
     * @param opmode
     *            the operation mode of this cipher (this is one of the
     *            following: ENCRYPT_MODE, DECRYPT_MODE
     * @param key
     *            the encryption key
     * @param params
     *            must contain Tweak and Cardinality parameters, or an IV.
     * @param random
     *            the source of randomness. Note that BPS does not require randomness.
     *
     * @throws InvalidKeyException
     *            if the given key is inappropriate for this cipher
     * @throws InvalidAlgorithmParameterException
     *             if the given parameters are inappropriate for this cipher
     */
    public void init(int opmode, Key key, AlgorithmParams params, SecureRandom random)
            throws InvalidAlgorithmParameterException, InvalidKeyException {
        super.init(opmode, key, params, random);
        // Buffer sizes come from blockSize, numDigits and radix, so this must run after
        // super.init.
        finishReInit();
    }

    @Override
    public void setPadding(Padding padding) {
        // Output length always equals input length, so no padding scheme applies and only null is
        // accepted.
        if (padding != null) {
            throw new NoSuchAlgorithmException("Invalid padding algorithm for cipher.");
        }
    }


    /**
     * Initializes the underlying block cipher.
     */
    @Override
    protected void initEngine(int opmode, Key key, AlgorithmParams params, SecureRandom random) {
        // NOTE: we ignore opmode, because we only support block encrypt.
        super.engine.init(1, key, params);
    }



    /**
     * Update operation
     */
    @Override
    public int update(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) {
        checkInitialized();

        if (input == null || inputLen == 0) {
            return 0;
        }

        int inputStart = 0;
        int outputStart = 0;
        int remainingLen = inputLen;
        
        // Drain buffered bytes first so output stays in stream order.
        while(bufferedLength != 0) {
            // If everything still fits, just append; nothing is emitted until more than
            // bufferCapacity bytes are held.
            if(remainingLen + bufferedLength <= bufferCapacity) {
                System.arraycopy(input, inputOffset + inputStart, buffer, bufferedLength, remainingLen);
                bufferedLength += remainingLen;
                return outputStart;
            }
            
            // Top the buffer up to one full block; this is zero when it already holds more than a
            // block.
            int x = Math.max(blockSize - bufferedLength, 0);
            x = Math.min(x, remainingLen);
            System.arraycopy(input, inputOffset + inputStart, buffer, bufferedLength, x);
            bufferedLength += x;
            inputStart += x;
            remainingLen -= x;
            
            processBlock(buffer, 0, output, outputOffset + outputStart);
            bufferedLength -= blockSize;
            outputStart += blockSize;
            if(bufferedLength > 0) {
                // At most bufferCapacity - blockSize = blockSize - 1 bytes remain, so this moves
                // all of them to the front.
                System.arraycopy(buffer, blockSize, buffer, 0, blockSize - 1);
            }
        }
        
        // Leaves at most 2*blockSize-1 bytes unprocessed so doFinal can overlap the last partial
        // block with a full one.
        while(inputLen - inputStart > bufferCapacity) {

            processBlock(input, inputOffset + inputStart, output, outputOffset + outputStart);
            inputStart += blockSize;
            outputStart += blockSize;
        }
        
        // The buffer is empty here, because the first loop either returned or ran bufferedLength
        // down to 0.
        if(inputStart < inputLen) {
            System.arraycopy(input, inputOffset + inputStart, buffer, bufferedLength, inputLen - inputStart);
            bufferedLength = inputLen - inputStart;
        }
        
        // Always a multiple of blockSize.
        return outputStart;
    }

    /**
     * Processes one full block of the stream and advances the block counter.
     */
    void processBlock(byte[] in, int inOff, byte[] out, int outOff) {
        if(super.mode == 1) {
            encryptBlocks(in, inOff, blockSize, out, outOff, blockCounter);
        } else {
            decryptBlocks(in, inOff, blockSize, out, outOff, blockCounter);
        }

        // Advanced after the block, so the first block uses counter 0 and is not chained.
        blockCounter++;
    }


    /**
     * Performs a finalization of en/decryption operation and re-initializes
     * this cipher object.
     *
     * @param output
     *            the buffer for any finalization data
     * @param outputOffset
     *            the offset in the buffer of where the finalization data is
     *            stored
     * @return the number of bytes placed into the buffer
     *
     * @throws IllegalBlockSizeException
     */
    public int doFinal(byte[] output, int outputOffset) {
        checkInitialized();

        // check min blocksize requirement
        if(blockCounter == 0 && bufferedLength < MIN_INPUT_LENGTH) {
            String msg = "Input smaller than allowed minimum of " + MIN_INPUT_LENGTH;
            throw new IllegalBlockSizeException(msg);
		} 
        
        int result = 0;
        
        if (super.mode == 1) {
            result = finalEncrypt(output, outputOffset, result);
        } else {
            result = finalDecrypt(output, outputOffset, result);
        }

        reInit(null);
        return result;
    }



    /**
     * A full first block is encrypted normally, then the spare bytes are folded into a block
     * overlapping that ciphertext. Example with blockSize 56 and 70 bytes buffered: out[0..56) is
     * written first, then out[14..70), and the result is 56 + 14 = 70.
     */
    private int finalEncrypt(byte[] out, int outOff, int result) {
        // start index of the buffer
        int inOff = 0; 
        // the length of the buffer
        int availableData = bufferedLength;

        // if we have a partial block to encrypt.
        // we can use the last block of the previous
        // ciphertext in order to stretch it to a full block.
        if(availableData > blockSize) { 
            result = encryptBlocks(buffer, inOff, blockSize, out, outOff, blockCounter);
            
            inOff += blockSize;
            availableData -= blockSize;
            // Shift by the spare count so the last block ends exactly at the end of the output.
            outOff += availableData;
            
            // The tail has to take the chained path, which encryptBlocks takes only for counter >
            // 0.
            blockCounter ++;
        }
        
        // last tail to encrypt
        result += encryptBlocks(buffer, inOff, availableData, out, outOff, blockCounter);
        // Remove the consumed plaintext.
        Zeroizer.clear(buffer);
        return result;

    }


    /**
     * Undoes finalEncrypt in reverse order. The last blockSize bytes are decrypted first, because
     * that recovers the part of the penultimate ciphertext they overwrote; only then is the
     * penultimate block decrypted.
     */
    private int finalDecrypt(byte[] out, int outOff, int result) {

        // the length of the buffer
        int availableData = bufferedLength;

        // general case of last tail decryption.
        if(bufferedLength > blockSize) {
            // the spare data lefters in the buffer.
            int spareData = availableData - blockSize;
            // we save the old last block.
            // this might be a bit unefficient.
            byte[] copyOfTail = savedTail;
            // special case where we perform two block decryption.
            if(blockCounter > 0) {
                // savedTail is overwritten below, so keep the block before the penultimate, which
                // is needed to unchain the penultimate block.
                copyOfTail = new byte[blockSize];
                System.arraycopy(savedTail, 0, copyOfTail, 0, blockSize);
            }
            // Put the first spare bytes of the penultimate ciphertext at the end of savedTail;
            // they are subtracted from the tail digits.
            System.arraycopy(buffer, 0, savedTail, blockSize - spareData, spareData);
            // Passing counter + 1 forces the chained path, which reads the last blockSize bytes
            // starting at buffer[spareData].
            result += decryptBlocks(buffer, blockSize, spareData, out, outOff + spareData, blockCounter + 1);
            // we restore the buffer with the exact copy of the last 
            // block, so that we have a final spare.
            System.arraycopy(savedTail, 0, buffer, spareData, blockSize - spareData);
            // we restore the savedLastBlock with the exact copy of the 
            // second last block.
            savedTail = copyOfTail;
            // buffer[0..blockSize) now holds the rebuilt penultimate ciphertext. Its decryption to
            // out[outOff..] overwrites the intermediate bytes written there.
            availableData = blockSize;
        }
        result += decryptBlocks(buffer, 0, availableData, out, outOff, blockCounter);
        Zeroizer.clear(savedTail);

        return result;

    }


    /**
     *
     * @param in the array holding our block to encrypt. 
     * @param inOff in point of this block.
     * @param len the length of this block.
     * @param out - the array holding our ciphertext block.
     * @param outOff out point of this block.
     * @param counter - the block counter
     * @return the length of data in output buffer.
     */
    private int encryptBlocks(byte[] in, int inOff, int len, byte[] out, int outOff, int counter) {
        // we compute the number of digits of the left part of this block.
        int blockLen = (len + digitSize) / (2 * digitSize);
        // and here, we do the reverse find the right part of this block.
        int remBlockLen = len / (2 * digitSize);
        
        // Chained path. A short tail is preceded by the part of the previous ciphertext it
        // overlaps, so the block is always full and splits into two halves of numDigits/2.
        if(counter > 0 ) {
        	int i = 0;
        	// means that we have some tail to process
        	if(len < blockSize) {
        		// Number of bytes of the previous block that the tail does not cover.
        		i = blockSize - len;
        		// we copy this tail data
        		System.arraycopy(savedTail, len, workBuffer, 0, i);
        	}
        	addDigits(savedTail, 0, in, inOff, workBuffer, i, len);
        	// we update the block per block len.
        	blockLen = numDigits / 2;
        	remBlockLen = blockLen;
        } else {
        	System.arraycopy(in, inOff, workBuffer, 0, len);
        }

        // compute the length of the left part in byte.
        int blockLenBytes = blockLen * digitSize;
        // compute the length of the right part in byte.
        int remBlockLenBytes = remBlockLen * digitSize;

        int xBegin = 0;
        int yBegin = xBegin + blockLenBytes;

        // Unchained input with an odd digit count gives the left half one more digit; for example,
        // 5 digits split into 3 and 2.
        BigInteger x = numeralFromBytes(workBuffer, xBegin, blockLen);
        BigInteger y = numeralFromBytes(workBuffer, yBegin, remBlockLen);

        // Even rounds update the left half from the right, and odd rounds the reverse. Decryption
        // replays these rounds backwards.
        for (int i = 0; i < ROUNDS; i++) {
            if( i % 2 == 0) {
                x = feistelRound(counter, i, blockLen, evenTweak, y, x);
            } else {
                y = feistelRound(counter, i, remBlockLen, oddTweak, x, y);
            }
        }

        // Digits are written least significant first, matching numeralFromBytes.
        integerToBytes(out, outOff, blockLenBytes, x);
        integerToBytes(out, outOff + blockLenBytes, remBlockLenBytes, y);

        // final copy of ciphertext into the last place.
        System.arraycopy(out, outOff, savedTail, 0, blockLenBytes + remBlockLenBytes);

        // Returns the input length, even though a chained tail writes a full blockSize bytes.
        return len;

    }
    
    /**
     * We perform a convenient digit-wise addition modulo the cardinality.
     * 
     * @param x - the first array containing the first radix-R number int its digit-based decomposition.
     * @param xOff - the starting point of the first number.
     * @param y - the second array containing the second radix-R number.
     * @param yOff - the starting point of the second number.
     * @param out - the array receiving the sum.
     * @param outOff - the starting point of the sum.
     * @param len the length of the output.
     */
    private void addDigits(byte[] x, int xOff, byte[] y, int yOff, byte[] out, int outOff, int len) {

        // There is no carry between digits, so each result is again a digit below the cardinality.
        if(digitSize == 1) {
            for(int i = 0; i < len; i++) {
                out[outOff + i] = (byte)(((x[xOff + i] & 0xFF) + (y[yOff + i] & 0xFF)) % modulus);
            }
        } else {
            int digit;
            int digitY;
            for(int i = 0; i < len; i += digitSize) {
                digit = ByteUtil.readInt(x, xOff + i, digitSize);
                digitY = ByteUtil.readInt(y, yOff + i, digitSize);
                ByteUtil.writeIntN((int) (((long) digit + digitY) % modulus), out, outOff + i, digitSize);
            }
        }
    }


    /**
     * The central algorithm for BPS decryption.
     * The only difference with an encryption is u - f(...) instead of u + f(...)
     *
     * @param in the array holding our block to decrypt.
     * @param inOff in point of this block.
     * @param len the length of this block.
     * @param out - the array holding our plaintext block.
     * @param outOff out point of this block.
     * @param counter - the block counter
     * @return the length of data in output buffer.
     */
    private int decryptBlocks(byte[] in, int inOff, int len, byte[] out, int outOff, int counter) {
    	// compute the length single block .
    	int blockLen = (len + digitSize) / (2 * digitSize);
    	// compute the length of the last block.
    	int remBlockLen = len / (2 * digitSize);
    	// When blocks overlap, this many bytes of the block lie before inOff. It is zero for a
    	// full block.
    	int spareData = blockSize - len;
    	if(counter > 0) {
    		// we need to get the complete block, including the tail.
    		System.arraycopy(in, inOff - spareData, workBuffer, 0, blockSize);
    		// we update the block per block len.
    		blockLen = numDigits / 2;
    		remBlockLen = blockLen;
    	} else {
    		System.arraycopy(in, inOff, workBuffer, 0, len);
    	}
    	// compute the length of the left part in byte.
    	int blockLenBytes = blockLen * digitSize;
    	// compute the length of the right part in byte.
    	int remBlockLenBytes = remBlockLen * digitSize;

    	// find the numeral for the block.
    	// this is decomposition of the blocks in their digits 
    	// into digit-wise decomposition.
    	BigInteger x = numeralFromBytes(workBuffer, 0, blockLen);
    	BigInteger y = numeralFromBytes(workBuffer, blockLenBytes, remBlockLen);

    	// apply feistel rounds.
    	for(int i = ROUNDS - 1; i >= 0; i--) {
    		if( i % 2 == 0) {
    			x = feistelRound(counter, i, blockLen, evenTweak, y, x);
    		} else {
    			y = feistelRound(counter, i, remBlockLen, oddTweak, x, y);
    		}
    	}
    	
    	// convert in byte-based format the plaintext.
    	// note that the first part is the left part. 
    	integerToBytes(out, outOff, blockLenBytes, x);
    	// the second is the right part.
    	integerToBytes(out, outOff + blockLenBytes, remBlockLenBytes, y);
    	
    	// for some digit to digit subtraction.
    	if(counter > 0) {
    		// Undo chaining by subtracting the previous block digit by digit; only the len bytes
    		// at spareData are recovered.
    		subDigits(out, outOff + spareData, savedTail, spareData, out, outOff + spareData, len);
    	}
    	
    	// if we have some tail.
    	if(len < blockSize) {
        	// copy of the output into the saved tail.
        	System.arraycopy(out, outOff, savedTail, 0, blockLenBytes + remBlockLenBytes);
    	} else {
    		// A full block keeps its ciphertext to unchain the next block. A short block instead
    		// keeps its Feistel output, which finalDecrypt copies back as the rebuilt penultimate
    		// ciphertext.
    		System.arraycopy(in, inOff, savedTail, 0, len);
    	}
    	
    	return len;
    }

    

    /**
     * We perform a convenient digit-wise subtraction modulo the cardinality.
     * 
     * @param x - the first array containing the first radix-R number int its digit-based decomposition.
     * @param xOff - the starting point of the first number.
     * @param y - the second array containing the second radix-R number.
     * @param yOff - the starting point of the second number.
     * @param out - the array receiving the difference.
     * @param outOff - the starting point of the difference.
     * @param len the length of the output.
     */
    private void subDigits(byte[] x, int xOff, byte[] y, int yOff, byte[] out, int outOff, int len) {
        if(digitSize == 1) {
            for(int i = 0; i < len; i++) {
                // Adding modulus first keeps the operand of % non-negative for digits below the
                // cardinality, since Java % keeps the sign.
                out[outOff + i] = (byte)((modulus + ((x[xOff + i] & 0xFF) - (y[yOff + i] & 0xFF))) % modulus);
            }
        } else {
            int digit;
            int digitY;
            for(int i = 0; i < len; i += digitSize) {
                digit = ByteUtil.readInt(x, xOff + i, digitSize);
                digitY = ByteUtil.readInt(y, yOff + i, digitSize);
                ByteUtil.writeIntN((int) (((long) modulus + digit - digitY) % modulus), out, outOff + i, digitSize);
            }
        }
    }

    
    /**
     * We need to perform some conversions from byte-based number to bigint numerals into radix-R.
     * the first digit being the LSD. 
     * 
     * we use the radixPowers array to do our calculation.
     * @param src the array holding the digits.
     * @param off the starting point of the digits.
     * @param count the number of digits.
     * @return the numeral associated with src.
     */
    private BigInteger numeralFromBytes(byte[] src, int off, int count) {
        byte[] revSrc = new byte[digitSize];
        BigInteger val = BigInteger.ZERO;
        for(int i = 0; i < count; i++) {
            System.arraycopy(src, off + i * digitSize, revSrc, 0, digitSize);
            // Digit i is weighted by radix^i, so the first digit is least significant; count must
            // not exceed numDigits/2.
            val = val.add((new BigInteger(1, revSrc)).multiply(radixPowers[i]));
        }

        return val;
    }


    /**
     * Round function: the engine encrypts the numeral bytes together with the tweak, and the
     * result is added to y (or subtracted from it) modulo radix^m, where m is the half length.
     */
    private BigInteger feistelRound(int counter, int round, int m, byte[] tweak, BigInteger x, BigInteger y) {
        // The tweak occupies the last four bytes of the engine block.
        System.arraycopy(tweak, 0, roundBuffer, roundBuffer.length - 4, WORD_LENGTH);

        roundBuffer[roundBuffer.length - 1] ^= (counter >>> 8) & 0xFF;
        // The low byte of the counter enters the tweak, so blocks at different positions get
        // different round values.
        roundBuffer[roundBuffer.length - 2] ^= (counter) & 0xFF;

        roundBuffer[roundBuffer.length - 4] ^= (round) & 0xFF;

        byte[] buff = x.toByteArray();
        // The numeral is stored little-endian at the front of the block.
        byte[] lastNumByte = reverseBytes(buff, 0, buff.length);
        System.arraycopy(lastNumByte, 0, roundBuffer, 0, lastNumByte.length);

        super.engine.processBlock(roundBuffer, 0, encryptedRound, 0);

        // we revert to pertain the original order.
        byte[] reversedRound = reverseBytes(encryptedRound, 0, encryptedRound.length);

        // The encrypted block is read as an unsigned little-endian integer.
        BigInteger bigSeed = new BigInteger(1, reversedRound);
        // at this point we should have an uniformly distributed [0, 2^(8 t ) - 1] value.

        BigInteger u;

        // The same call serves both directions; only the sign of the round value changes.
        if(super.mode == 1) {
            u = y.add(bigSeed).mod(radixPowers[m]);
        } else {
            u = y.subtract(bigSeed).mod(radixPowers[m]);
        }

        // arraycopy above writes only the numeral's length, so clearing keeps the bytes beyond a
        // shorter numeral zero in the next round.
        Zeroizer.clear(roundBuffer);

        return u;
    }


    private void integerToBytes(byte[] out, int outOff, int len, BigInteger bigDigit) {
        // as we do a radix-R reduction, each step has to 
        // be converted into radix-256 (basically binary representation).
        for(int i = 0; i < len; i+=digitSize) {
            // Produces len/digitSize digits; bigDigit must be below radix^(len/digitSize) to
            // convert fully.
            BigInteger[] result = bigDigit.divideAndRemainder(radix);
            // CAUTION: we use digitSize, since in the case of several digits per byte
            // we have to handle that leading bytes may be valorized.
            ByteUtil.writeIntN(result[1].intValue(), out, outOff+i, digitSize);
            bigDigit = result[0];
        }

    }


    @Override
    void setAlgorithmParams(AlgorithmParams params) throws InvalidAlgorithmParameterException {
        super.setAlgorithmParams(params);

        if(!(params instanceof AlgInputParams)) {
            throw new InvalidAlgorithmParameterException("Parameters object invalid for algorithm.");
        }
        AlgInputParams p = (AlgInputParams)params;
        byte[] iv = (byte[]) p.get("iv");

        if(iv != null) {
            if(iv.length != IV_LENGTH) {
                throw new InvalidAlgorithmParameterException("Incorrect IV Length.");
            }

            // The first four bytes from IV are the Cardinality
            byte[] card = new byte[WORD_LENGTH];
            // The first four bytes are the cardinality, read big-endian.
            System.arraycopy(iv, 0, card, 0, WORD_LENGTH);
            radix = new BigInteger(card);
            modulus = ByteUtil.readIntFull(card);

            // last 8 bytes are the tweak.
            byte[] tweak = reverseBytes(iv, WORD_LENGTH, TWEAK_LENGTH);
            // After reversal, evenTweak holds the last four tweak bytes in reverse order and
            // oddTweak the first four.
            System.arraycopy(tweak, 0, evenTweak, 0, WORD_LENGTH);
            System.arraycopy(tweak, WORD_LENGTH, oddTweak, 0, WORD_LENGTH);

        } else {

            modulus = ParamReader.requireInt(p, "cardinality");
            byte[] cardByte = ByteUtil.intToBytes(modulus);
            radix = new BigInteger(cardByte);

            byte[] tweak = ParamReader.requireBytes(p, "tweak");
            if(tweak.length != TWEAK_LENGTH) {
                throw new InvalidAlgorithmParameterException("Incorrect tweak Length. Should be 8 bytes.");
            }

            tweak = reverseBytes(tweak, 0, TWEAK_LENGTH);
            System.arraycopy(tweak, 0, evenTweak, 0, WORD_LENGTH);
            System.arraycopy(tweak, WORD_LENGTH, oddTweak, 0, WORD_LENGTH);
        }

        // log(modulus) is a divisor below. Example: a 16-byte engine block leaves 96 bits, and
        // cardinality 10 gives floor(96·log 2/log 10) = 28, so numDigits is 56, digitSize 1 and
        // blockSize 56. Cardinality 300 gives digitSize 2.
        if(modulus <= 1) {
            throw new InvalidAlgorithmParameterException("Cardinality must be greater than 1.");
        }

        // Number of digits per block.
        this.numDigits = 2 * (int) (Math.log(Math.pow(2.0, (super.engine.getBlockSize() - WORD_LENGTH) * 8)) / Math.log(modulus));
        // Number of bytes to be used per digit.
        this.digitSize = (int) (Math.log(modulus) / Math.log(2.0)) / 8 + 1;
        // create the associated block size.
        this.blockSize = digitSize * numDigits;
       
    }

    public int getBlockSize() {
        return blockSize;
    }

    /**
     * returns the maximum output size
     */
    public int getOutputSize(int inputLen) {
        // Output length equals input length, so this bounds what the next call can emit.
        return inputLen + this.bufferedLength;
    }

    @Override
    String getModeName() {
        return "BPS";
    }


    @Override
    void finishReInit() {
        // One full block plus up to blockSize-1 spare bytes.
        buffer = new byte[2 * blockSize - 1];
        bufferCapacity = buffer.length;
        bufferedLength = 0;

        // Indices run from 0 to numDigits/2, the largest half length.
        radixPowers = new BigInteger[numDigits / 2 + 1];
        radixPowers[0] = BigInteger.ONE;
        for(int i = 1; i < radixPowers.length; i++) {
            radixPowers[i] = (radixPowers[i-1]).multiply(radix);
        }

        // the last four bytes of roundBuffer hold the tweak.
        roundBuffer = new byte[super.engine.getBlockSize()];
        encryptedRound = new byte[super.engine.getBlockSize()];

        savedTail = new byte[blockSize];
        workBuffer = new byte[blockSize];
        blockCounter = 0;
        
    }




    @Override
    void prepare() {
        //
        // Zeroizes the buffers and resets the state.
        //
        Zeroizer.clear(buffer);
        this.bufferedLength = 0;
        Zeroizer.clear(savedTail);
        radixPowers = null;
        blockCounter = 0;
    }

    public void clearSensitiveData() {
        super.clearSensitiveData();
        Zeroizer.clear(oddTweak);
        Zeroizer.clear(evenTweak);
    }

    public Object clone() {
        try {
            FormatPreservingCipher copy = (FormatPreservingCipher)super.clone();
            // Copies the mutable arrays so the clone does not share buffered or tweak state.
            copy.buffer = CloneHelper.cloneBytes(this.buffer);
            copy.oddTweak = CloneHelper.cloneBytes(this.oddTweak);
            copy.evenTweak = CloneHelper.cloneBytes(this.evenTweak);
            copy.savedTail = CloneHelper.cloneBytes(this.savedTail);
			copy.radix = new BigInteger(this.radix.toByteArray());
			// BigInteger is immutable, so copying the array is enough.
			copy.radixPowers = this.radixPowers.clone();
            return copy;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }
    
   
    /**
     * Reverse an array
     * @param buff the source array
     * @param off the starting point in the source
     * @param len the number of bytes to reverse
     * @return the reversed bytes
     */
    private static byte[] reverseBytes(byte[] buff, int off, int len) {
        byte[] output = new byte[len];
        for(int i = 0; i < len; i++) {
            output[output.length - 1 - i] = buff[off + i];
        }
        return output;
    }

    // Rethrows any throwable unchanged without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast is unchecked and erased, so the original throwable propagates; the return type
        // lets callers write throw rethrow(...).
        throw (T) thrown;
    }
    

}
