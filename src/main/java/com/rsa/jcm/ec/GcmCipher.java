package com.rsa.jcm.ec;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.AlgorithmParams;
import com.rsa.crypto.CryptoException;
import com.rsa.crypto.IllegalBlockSizeException;
import com.rsa.crypto.InvalidAlgorithmParameterException;
import com.rsa.crypto.InvalidKeyException;
import com.rsa.crypto.Key;
import com.rsa.crypto.SecureRandom;

// GCM (Galois/Counter Mode) AEAD cipher implementation.
// Uses GHASH for authentication and CTR mode for encryption.
// Supports 96-bit and arbitrary-length IVs.
public class GcmCipher extends BaseCipher {
	
	// error messages
	private static final String INVALID_IV_MESSAGE = "Invalid IV input.";
	
	/**
	 * The limit 2^36 - 32 bytes equals (2^32 - 2) blocks of 16 bytes: incrementCounter only
	 * advances the low 32 bits of the counter, and J0 is kept for the tag.
	 */
	private static final String MAX_LENGTH_MESSAGE = "Plaintext/ciphertext input exceeds maximum of (2^36 - 32) bytes.";

	// block size: 128 bits = 16 bytes
	private static final int BLOCK_SIZE = 128 / Byte.SIZE;

	// 96 bits = 12 bytes
	private static final int IV_LENGTH = (128 - 32) / Byte.SIZE;

	// maximum allowed authentication tag length (bytes)
	private static final int MAX_TAG_BYTES = (128 / Byte.SIZE);

	// maximum data that can be encrypted or decrypted in one key/IV pair: 2^36-32 bytes
	private static final long MAX_DATA_LENGTH = (1L << 36) - 32;

	// maximum AAD byte length: 2^61-1
	private static final long MAX_AAD_LENGTH = (1L << 61) - 1;

	// length of a zero block
	private static final int zeroBlock_len = 128 / Byte.SIZE;

	// zero block
	private static final byte[] zeroBlock = new byte[zeroBlock_len];

	// tag length byte followed by the 8-byte AAD length
	private static final int MIN_IV_PARAM_LENGTH = 9;

	//
	// length of a standard IV
	//
	private static final int STANDARD_IV_LENGTH = 96 / Byte.SIZE;

	//
	// Cipher state
	//

	// Authentication tag length in bytes (4, 8, or 12-16)
	int tagLength = (128 / Byte.SIZE);

	// Total AAD length in bytes for this operation
	long aadLength;

	// Total data (plaintext/ciphertext) processed so far, in bytes
	long dataLength;

	// Running count of AAD bytes fed to GHASH so far
	long aadProcessed;

	// True while still processing AAD bytes, before any data has been processed
	boolean aadPhase = true;

	// The GHASH subkey H
	GhashState ghashKey = new GhashState(true);

	// Temporary scratch space for GHASH operations
	GhashState ghashTemp = new GhashState();

	// Pre-counter block (J0), derived from the IV
	byte[] j0;

	// Current counter block used during CTR keystream generation
	byte[] counterBlock = new byte[BLOCK_SIZE];

	// The GHASH accumulator that accumulates all AAD and ciphertext blocks
	GhashState ghashAccumulator = new GhashState();

	// Buffer for partial GHASH input blocks smaller than one full block
	byte[] aadBuffer = new byte[BLOCK_SIZE];

	// Bytes currently buffered in aadBuffer, awaiting a full block for GHASH
	int aadBufferLen;

	// Buffer holding the most recent CTR keystream block for partial-block continuation
	byte[] keystreamBlock = new byte[BLOCK_SIZE];

	// Offset of the next unused byte in keystreamBlock; 0 when no bytes are left over
	int keystreamOffset;

	// Decryption tag buffer: holds trailing ciphertext bytes that might be the tag
	byte[] tagInput;

	// Number of valid bytes currently in tagInput
	int tagInputLen;

	// The initialization vector
	byte[] initializationVector;

	//
	// constructor
	//

	// Constructs a GCM cipher using the given provider context
	public GcmCipher(ProviderContext context) {
		// Unlike the GCM state, the IV and lengths are set by setAlgorithmParams during init, not
		// here.
		super(context);
	}

	//
	// CipherSpi methods
	//

	// Initializes the cipher for the given mode, key, param set and random
	public void init(int newMode, Key key, AlgorithmParams params, SecureRandom random) throws InvalidAlgorithmParameterException, InvalidKeyException {
		// perform parent initialization
		super.init(newMode, key, params, random);

		// initialize GCM-specific state
		finishReInit();
	}

	// Initializes the underlying block cipher engine for encryption with the given key
	@Override
	protected void initEngine(int newMode, Key key, AlgorithmParams params, SecureRandom random) {
		// Mode 1 is always used because GCM only runs the block cipher forward (for H, the
		// keystream and the tag), even when decrypting.
		super.engine.init(1, key, params);
	}

	// Initializes GCM-specific cipher state: derives the GHASH key, computes J0 from the IV,
	// initializes counter block, and prepares the GHASH accumulator for processing.
	void finishReInit() {
		// get H = GHASH key, a 128-bit value (16 bytes)
		byte[] tmpBuf = new byte[BLOCK_SIZE];

		// H must be loaded before J0 is derived, because an IV that is not 12 bytes is hashed with
		// GHASH under H.
		try {
			super.engine.encryptBlock(zeroBlock, 0, tmpBuf, 0);
			ghashKey.load(tmpBuf, 0);

			// initialize and compute J0, the initial counter value
			j0 = new byte[BLOCK_SIZE];

			// if a 12 byte IV is provided, the pre-counter block is IV || 0^{31} || 1
			if (initializationVector.length == STANDARD_IV_LENGTH) {
				// copy IV value into counter block
				System.arraycopy(initializationVector, 0, j0, 0, initializationVector.length);

				// the lowest bit in the lowest 32-bit block is set to 1
				// "0^{31} || 1"
				j0[BLOCK_SIZE - 1] = 1;
			} else {
				// padded length
				int paddedLen;

				// if the IV length is a multiple of block size in bytes, no padding is needed
				if (initializationVector.length % BLOCK_SIZE == 0) {
					// Example: a 16-byte IV gives 16 + 16 = 32 bytes, and a 20-byte IV gives 20 +
					// 12 + 16 = 48. The extra block ends in the 64-bit IV bit length.
					paddedLen = initializationVector.length;
					paddedLen += BLOCK_SIZE; // add space to add IV length to the end
				} else {
					// pad to the next multiple of a block, and add an extra block
					paddedLen = initializationVector.length + (BLOCK_SIZE - initializationVector.length % BLOCK_SIZE);
					paddedLen += BLOCK_SIZE; // add space to add IV length to the end
				}

				// A new array is zero-filled, which supplies the zero padding between the IV and
				// its length.
				byte[] paddedInput = new byte[paddedLen];

				// copy IV into the padded input
				System.arraycopy(initializationVector, 0, paddedInput, 0, initializationVector.length);

				// append IV length (in bits)
				ByteUtil.writeLong(initializationVector.length * 8, paddedInput, paddedInput.length - 8);

				// the initial counter block will be the result of
				// GHASH(IV || 0^{s+64} || [IV len]_64)
				GhashState ghash = new GhashState();

				try {
					// each step will do...
					// y_i = (y_{i-1} XOR X_i) * H
					// where X_i is the i-th block to hash and H is the subkey

					// iterate over the entire IV in 128-bit blocks
					for (int i = 0; i < (paddedInput.length >> 4); i++) {
						// next block to hash
						ghashTemp.load(paddedInput, i * BLOCK_SIZE);

						// do y_{i-1} XOR X_i
						ghashTemp.xor(ghash);

						// multiply by H and it becomes the accumulator for the next X_i
						ghashKey.multiply(ghashTemp, ghash);
					}

					// convert into a byte[] so it can be used as a counter block
					j0 = ghash.toOctetString();
				} finally {
					// This runs on both normal exit and exception, after j0 has taken the hash
					// value.
					Zeroizer.clear(ghash);
				}
			}
		} finally {
			// tmpBuf held H as bytes; it is cleared once loaded, or on failure.
			Zeroizer.clearBytes(tmpBuf);
		}

		// indicate whether there is associated data to process
		aadPhase = aadLength != 0;

		// initialize the counter block
		System.arraycopy(j0, 0, counterBlock, 0, BLOCK_SIZE);
		// The first data block uses J0 + 1. J0 itself is reserved for encrypting the tag in
		// doFinal.
		incrementCounter();

		// init state variables
		resetState();
	}

	// zeroizes the working state: keystream block, GHASH input buffer, counter block and accumulator
	void prepare() {
		// Only per-message buffers are cleared; H, J0, the IV and tagInput are left as they are.
		Zeroizer.clearBytes(keystreamBlock);
		Zeroizer.clearBytes(aadBuffer);
		Zeroizer.clearBytes(counterBlock);
		ghashAccumulator.clear();
	}

	// gets state ready for a new update/doFinal
	private void resetState() {
		// Counters and fill levels are reset, but buffer contents are not cleared here.
		dataLength = 0;
		aadProcessed = 0;
		tagInputLen = 0;
		tagInput = null;
		keystreamOffset = 0;
		aadBufferLen = 0;
	}

	// Processes input bytes through AAD or data processing; returns bytes written
	public int update(byte[] input, int inOffset, int inLength, byte[] output, int outOffset) {
		// ensure operation is valid
		checkState();

		// processed starts at inOffset, so when no AAD is taken from this input, all of it counts
		// as data.
		int amt = 0;
		int processed = inOffset;

		// if we're still doing AAD
		if (aadPhase) {
			// With a declared AAD length, update() takes the rest of the AAD from the front of the
			// input before any data.
			if (aadLength > 0) {
				processed = processAad(input, inOffset, inLength);

				// if we're still doing AAD
				if (processed == -1) {
					// -1 means the whole input was AAD and more is still expected, so nothing is
					// output.
					return 0;
				}
			} else if (aadProcessed > 0) {
				// process the remaining AAD partial buffer
				padAadBlock();
			}

			// indicate AAD phase is now over
			aadPhase = false;
		}

		// get remaining bytes
		int dataAmt = inLength - (processed - inOffset);

		// Zero when the input held only the remaining AAD.
		if (dataAmt == 0) {
			return 0;
		}

		// will hold the output ciphertext/plaintext
		byte[] activeOutput = output;
		int realOutOffset = outOffset;

		// special case where we're in-place: work in a separate buffer
		if (input == output) {
			// A separate buffer stops output writes from overwriting input not yet read. On
			// decrypt, GHASH reads ciphertext from input after ctrCrypt runs, and the tag tail is
			// copied from input last.
			activeOutput = new byte[dataAmt];
			realOutOffset = 0;
		}
		
		// process the data (mode 1 = encrypt)
		if (super.mode == 1) {
			// sanity check on data length
			if (dataLength + dataAmt > MAX_DATA_LENGTH) {
				// The check runs before any state changes, so a throw leaves the counters intact.
				throw new CryptoException(MAX_LENGTH_MESSAGE);
			}

			// GHASH covers ciphertext, so on encrypt it is fed from the output after ctrCrypt.
			amt += ctrCrypt(input, processed, activeOutput, realOutOffset, dataAmt);

			// update the data length counter
			dataLength += amt;

			// update the GHASH state
			ghashUpdate(activeOutput, realOutOffset, dataAmt);
		} else {
			// in the decrypt case, the tag will not be part of the output for update().
			if (tagInput == null) {
				// 16 bytes, the largest allowed tag, fits any configured tagLength.
				tagInput = new byte[MAX_TAG_BYTES];
			}
			
			// sanity check on data length
			if (dataLength + dataAmt - (tagLength - tagInputLen) > MAX_DATA_LENGTH) {
				// The last tagLength bytes seen are held back as the tag, so only dataLength +
				// tagInputLen + dataAmt - tagLength bytes count as ciphertext.
				throw new CryptoException(MAX_LENGTH_MESSAGE);
			}

			// if the input + tag buffer is less than the tag size, then we can safely buffer it and wait for more input
			if ((tagInputLen + dataAmt) <= tagLength) {
				// Decrypt always keeps the latest tagLength bytes unprocessed, because doFinal
				// takes no input and must find the tag here.
				System.arraycopy(input, processed, tagInput, tagInputLen, dataAmt);
				tagInputLen += dataAmt;

				// no bytes out
				return 0;
			}

			// if the new input is shorter than a tag, only part of the buffered data can be processed
			if (dataAmt < tagLength) {
				// Example: tagLength 16, tagInputLen 16, dataAmt 5 gives midLim 5. The 5 oldest
				// buffered bytes become ciphertext, and the 5 new bytes join the remaining 11.
				// midLim is positive because the check above failed.
				int midLim = tagInputLen + dataAmt - tagLength;

				// process the oldest buffered bytes
				amt += ctrCrypt(tagInput, 0, activeOutput, realOutOffset, midLim);

				// update the GHASH state
				ghashUpdate(tagInput, 0, midLim);

				// adjust the buffer
				System.arraycopy(tagInput, midLim, tagInput, 0, tagInputLen - midLim);
				// The shift above overlaps within tagInput; System.arraycopy handles that as if
				// through a temporary copy.
				tagInputLen -= midLim;

				// copy in the new data
				System.arraycopy(input, processed, tagInput, tagInputLen, dataAmt);
				tagInputLen += dataAmt;

				// if we're doing in-place, copy out the data
				if (input == output) {
					// This path returns early, so it must do the in-place copy itself.
					System.arraycopy(activeOutput, 0, output, outOffset, amt);
				}

				// update the data length counter
				dataLength += amt;
				return amt;
			}

			// process any remaining buffered data
			if (tagInputLen != 0) {
				// When dataAmt >= tagLength, every buffered byte comes before the new tail and is
				// ciphertext.
				amt += ctrCrypt(tagInput, 0, activeOutput, realOutOffset, tagInputLen);
				ghashUpdate(tagInput, 0, tagInputLen);
				// Skip the output past the buffered bytes just decrypted.
				realOutOffset += tagInputLen;
			}

			// copy out of the current input what we need to leave in the buffer for doFinal()
			System.arraycopy(input, processed + dataAmt - tagLength, tagInput, 0, tagLength);
			// The new tag candidate is exactly the last tagLength bytes of this input.
			tagInputLen = tagLength;

			// process the rest of the current input
			int ctLen = dataAmt - tagLength;
			// ctLen is 0 when dataAmt equals tagLength.
			amt += ctrCrypt(input, processed, activeOutput, realOutOffset, ctLen);

			// update the GHASH state with the ciphertext
			ghashUpdate(input, processed, ctLen);

			// update the data length counter
			dataLength += amt;
		}

		// if we're doing in-place, copy out the data
		if (input == output) {
			System.arraycopy(activeOutput, 0, output, outOffset, amt);
			
			// clear out any sensitive data (mode 2 = decrypt)
			if (super.mode == 2) {
				// Only on decrypt does the temporary hold plaintext; on encrypt it holds
				// ciphertext.
				Zeroizer.clearBytes(activeOutput);
			}
		}

		return amt;
	}

	// Finalizes encryption/decryption: verifies the authentication tag during decryption, outputs the tag during encryption
	public int doFinal(byte[] output, int outOffset) throws IllegalBlockSizeException {
		// ensure operation is valid
		checkState();

		// if we're still in AAD mode, then we have a problem
		if (aadPhase) {
			if (aadLength > 0) {
				// Without the full declared AAD, the GHASH lengths and the tag cannot be formed.
				throw new IllegalBlockSizeException("Insufficient authenticated data: expected " + aadLength + " bytes.");
			} else if (aadProcessed > 0) {
				// process the remaining AAD partial buffer
				padAadBlock();
			}
		}

		// finish the GHASH computation, mixing in the lengths
		finishGhash();

		// init the keystream xor data buffer
		keystreamOffset = 0;

		// reset the counter back to the initial value
		System.arraycopy(j0, 0, counterBlock, 0, BLOCK_SIZE);

		// init the amount returned
		int amt = 0;
		
		// we need to do slightly different things based upon if we're encrypting or decrypting
		if (super.mode == 1) {
			// produce the authentication tag
			amt += ctrCrypt(ghashAccumulator.toOctetString(), 0, output, outOffset, tagLength);
		} else {
			// compute the tag and compare it to the tag in the input
			byte[] tempTag = new byte[BLOCK_SIZE];

			// create the authentication tag
			ctrCrypt(ghashAccumulator.toOctetString(), 0, tempTag, 0, BLOCK_SIZE);

			// compare the computed tag with the received tag
			if (!ByteUtil.rangesEqual(tagInput, 0, tagLength, tempTag, 0, tagLength)) {
				// clear the temporary tag before throwing the exception
				Zeroizer.clearBytes(tempTag);

				// Only the first tagLength bytes of the 16-byte computed tag are compared, which
				// supports truncated tags.
				throw new IllegalBlockSizeException("GCM Authentication failed.");
			}
		}

		// reset the base class state and return the result of the operation
		super.reInit(null);
		// On encrypt this is tagLength. On decrypt it is 0, because update() has already released
		// the plaintext.
		return amt;
	}

	// Adds additional authenticated data (AAD) for GCM (must be called before update)
	public void updateAAD(byte[] input, int inOffset, int inLength) {
		// ensure operation is valid
		checkState();

		// make sure we're in the AAD phase
		if (!aadPhase) {
			// Once the phase ends, GHASH has moved on to ciphertext, so no more AAD can be mixed
			// in.
			throw new IllegalStateException("No more authenticated data is expected.");
		}

		long available = Long.MAX_VALUE;
		
		// A negative aadLength leaves no per-message limit, and only the 2^61 - 1 check applies.
		if (aadLength >= 0) {
			available = aadLength - aadProcessed;
		}
		
		// make sure we're expecting enough AAD
		if (inLength > available) { 
			throw new IllegalStateException("Authenticated data too long: expected " + aadLength + " bytes.");
		}

		// check for AAD length limits
		if (aadProcessed + inLength > MAX_AAD_LENGTH) {
			throw new CryptoException("The authentication data length must be (2^61 - 1) or less.");
		}

		ghashUpdate(input, inOffset, inLength);
		// With a negative aadLength the phase stays open here. update() or doFinal closes it and
		// pads the last partial block.
		aadProcessed += inLength;

		// if we're done with the AAD
		if (aadProcessed >= aadLength && aadLength > 0) {
			// process the remaining AAD partial buffer
			padAadBlock();

			// indicate AAD phase is now over
			aadPhase = false;
		}
	}

	// Processes AAD from the input buffer; returns new inOffset if AAD phase complete, -1 if more AAD needed
	private int processAad(byte[] input, int inOffset, int inLength) {
		// if there's enough AAD in this block to process
		long availAad = (aadLength - aadProcessed);

		// Here availAad <= inLength, so the int casts below cannot overflow.
		if (inLength >= availAad)  {
			// hash all of the currently needed AAD
			ghashUpdate(input, inOffset, (int) availAad);

			// process the remaining AAD partial buffer
			padAadBlock();

			// all expected AAD has been processed
			aadProcessed = aadLength;

			// the new input offset is advanced by the amount consumed
			return (int) (inOffset + availAad);
		}

		// still some left, so just add what we have
		ghashUpdate(input, inOffset, inLength);
		// Partial AAD is counted, and the caller is told that no data bytes follow.
		aadProcessed += inLength;

		return -1;
	}

	// Feeds data into the GHASH accumulator, buffering partial blocks
	private void ghashUpdate(byte[] input, int inOffset, int inLength) {
		// aadBuffer holds partial blocks of AAD and then of ciphertext. padAadBlock must empty it
		// when AAD ends, so the two never share a block.
		int amt = 0;

		// if there is already a partial buffer that can be filled to a full block
		if (aadBufferLen > 0 && inLength >= (BLOCK_SIZE - aadBufferLen)) {
			// then append to that buffer to GHASH the full first block
			int amtToCopy = BLOCK_SIZE - aadBufferLen;
			System.arraycopy(input, inOffset, aadBuffer, aadBufferLen, amtToCopy);
			ghashBlock(aadBuffer, 0);

			// adjust the offset and amount counters
			inOffset += amtToCopy;
			amt += amtToCopy;

			// the buffer has been consumed
			aadBufferLen = 0;
		}

		// while there's still a full block to hash
		while ((amt + BLOCK_SIZE) <= inLength) {
			// perform the GHASH
			ghashBlock(input, inOffset);

			// adjust the offset and amount counters
			inOffset += BLOCK_SIZE;
			amt += BLOCK_SIZE;
		}

		// if there's any remaining amount to process
		if (amt < inLength) {
			// Fewer than 16 bytes remain. If aadBufferLen > 0, the first branch was skipped
			// because they fit.
			System.arraycopy(input, inOffset, aadBuffer, aadBufferLen, inLength - amt);
			aadBufferLen += inLength - amt;
		}
	}

	// Finishes the GHASH computation by processing any remaining partial block and lengths
	private void finishGhash() {
		// if there's a partial buffer remaining, we need to pad it and add it in
		if (aadBufferLen > 0) {
			// The last partial ciphertext block is zero-padded to 16 bytes.
			System.arraycopy(zeroBlock, 0, aadBuffer, aadBufferLen, BLOCK_SIZE - aadBufferLen);
			ghashBlock(aadBuffer, 0);
		}

		// produce the final block to GHASH of the lengths of AAD and ciphertext
		byte[] tmpBlock = new byte[BLOCK_SIZE];
		// Lengths are in bits. For example, 20 AAD bytes and 33 data bytes give 160 and 264.
		System.arraycopy(ByteUtil.longToBytes(aadProcessed * 8), 0, tmpBlock, 0, 8);
		System.arraycopy(ByteUtil.longToBytes(dataLength * 8), 0, tmpBlock, 8, 8);
		ghashBlock(tmpBlock, 0);
	}

	// Pads a partial buffered block with zeros to 128 bits and feeds it to GHASH.
	private void padAadBlock() {
		if (aadBufferLen > 0) {
			// zero out the upper bits
			System.arraycopy(zeroBlock, 0, aadBuffer, aadBufferLen, BLOCK_SIZE - aadBufferLen);

			// perform the GHASH
			ghashBlock(aadBuffer, 0);

			// we've used this buffer now, so start the next buffer
			aadBufferLen = 0;
		}
	}

	// Processes a single 16-byte block through GHASH: (accumulator XOR block) * H
	private void ghashBlock(byte[] input, int offset) {
		// do y_{i-1} XOR X_i
		ghashTemp.load(input, offset);
		ghashTemp.xor(ghashAccumulator);

		// multiply by H and it becomes the accumulator for the next X_i
		ghashKey.multiply(ghashTemp, ghashAccumulator);
	}

	// Encrypts/decrypts data using CTR mode: XORs input with encrypted counter blocks, handling partial blocks
	private int ctrCrypt(byte[] input, int inOffset, byte[] output, int outOffset, int inLength) {		
		// the amount calculated as encrypted
		int amt = 0;

		// use up keystream bytes left over from the previous call
		if (keystreamOffset > 0) {
			// keystreamOffset is the next unused keystream byte. For example, after a 5-byte call,
			// the next call first uses bytes 5..15.
			int padAmt = inLength;
			if (inLength > (BLOCK_SIZE - keystreamOffset)) {
				padAmt = BLOCK_SIZE - keystreamOffset;
			}

			for (int i = 0; i < padAmt; i++) {
				output[outOffset + i] = (byte) (input[inOffset + i] ^ keystreamBlock[keystreamOffset + i]);
			}

			amt += padAmt;
			outOffset += padAmt;
			inOffset += padAmt;
			// Returns to 0 once the saved block is used up.
			keystreamOffset = (keystreamOffset + padAmt) % BLOCK_SIZE;
		}

		// The keystream is written to output before input is XORed in. Output must not alias the
		// same input bytes, which is why update() uses a separate buffer for in-place calls.
		while (amt + BLOCK_SIZE <= inLength) {
			// use the "engine" to create the keystream block
			super.engine.encryptBlock(counterBlock, 0, output, outOffset);

			// combine with the input
			xorInto(output, outOffset, input, inOffset, BLOCK_SIZE);

			// move to the next block
			incrementCounter();

			// advance one full block
			inOffset += BLOCK_SIZE;
			outOffset += BLOCK_SIZE;
			amt += BLOCK_SIZE;
		}

		// if there is anything left to encrypt
		if (amt < inLength) {
			// use the "engine" to create the keystream into the buffer
			super.engine.encryptBlock(counterBlock, 0, keystreamBlock, 0);

			// calculate the amount to copy
			keystreamOffset = inLength - amt;

			// move to the next block
			incrementCounter();

			// combine with the input
			for (int i = 0; i < keystreamOffset; i++) {
				output[outOffset + i] = (byte) (input[inOffset + i] ^ keystreamBlock[i]);
			}
		}

		// Always returns inLength, since every input byte is transformed.
		return inLength;
	}

	// Increments last four bytes of the counter block in big-endian
	// (unrolled increment)
	private void incrementCounter() {
		// Only the low 32 bits count, and a carry out of byte 12 is dropped. For example, xx FF FF
		// FF FF becomes xx 00 00 00 00.
		int i = BLOCK_SIZE - 1;
		counterBlock[i]++;

		if (counterBlock[i] == 0) {
			counterBlock[--i]++;

			if (counterBlock[i] == 0) {
				counterBlock[--i]++;

				if (counterBlock[i] == 0) {
					counterBlock[--i]++;
				}
			}
		}
	}

	// XORs count bytes from src into dst starting at their respective offsets
	private static void xorInto(byte[] dst, int dstOffset, byte[] src, int srcOffset, int count) {
		for (int i = 0; i < count; i++) {
			dst[dstOffset + i] ^= src[srcOffset + i];
		}
	}

	// Zeroizes all sensitive key material, state, and resets the cipher for reuse
	public void clearSensitiveData() {
		// call the base class
		super.clearSensitiveData();

		// zeroize the IV and the GCM state
		Zeroizer.clearBytes(initializationVector);
		Zeroizer.clearBytes(j0);
		Zeroizer.clear(ghashKey);
		Zeroizer.clearBytes(tagInput);
		Zeroizer.clear(ghashAccumulator);
		Zeroizer.clear(ghashTemp);

		// reset the state variables
		resetState();

		// reset general variables
		aadLength = 0;
		// The tag length returns to the 16-byte default.
		tagLength = MAX_TAG_BYTES;
	}

	// Parses the GCM algorithm parameters on init (IV, MAC length, AAD length)
	void setAlgorithmParams(AlgorithmParams params) throws InvalidAlgorithmParameterException {
		// call base class
		super.setAlgorithmParams(params);

		// process the IV
		if (!(params instanceof AlgInputParams)) {
			throw new InvalidAlgorithmParameterException("Parameters object invalid for algorithm.");
		}

		AlgInputParams inputParams = (AlgInputParams) params;
		// Packed layout: byte 0 is the tag length, bytes 1..8 are the AAD length, and the rest is
		// the IV. For example, 21 bytes gives a 12-byte IV.
		byte[] extendedIv = (byte[]) inputParams.get("iv");

		// if the IV holds the packed tag length, AAD length and IV
		if (extendedIv != null) {
			// check the length
			if (extendedIv.length < MIN_IV_PARAM_LENGTH) {
    			throw new InvalidAlgorithmParameterException(INVALID_IV_MESSAGE + ": full IV must contain at least " + MIN_IV_PARAM_LENGTH + " bytes.");
    		}

    		// A signed byte: values above 127 read as negative and fail the tag-length check
    		// below.
    		tagLength = extendedIv[0];
    		aadLength = ByteUtil.readLong(extendedIv, 1, 8);
    		
    		// check to see if the packed value also contains an IV
    		if (extendedIv.length - MIN_IV_PARAM_LENGTH > 0) {
    			// read in the user-provided IV
    			initializationVector = new byte[extendedIv.length - MIN_IV_PARAM_LENGTH];
    			System.arraycopy(extendedIv, MIN_IV_PARAM_LENGTH, initializationVector, 0, initializationVector.length);
    		} else {
    			// use the default IV
    			initializationVector = ModuleStateGenerator.generateState();
    		}
		} else {
			// macLen defaults to the engine block size.
			tagLength = ParamReader.getInt(inputParams, "macLen", super.engine.getBlockSize());
			aadLength = ParamReader.getLong(inputParams, "authDataLen", 0L);
			
			// read in the user-provided IV
			initializationVector = ParamReader.getBytes(inputParams, "rawIv", ModuleStateGenerator.generateState());
		}     
		
		// tests tag length
		if (tagLength != 4 && tagLength != 8 && (tagLength < 12 || tagLength > 16)) {
            // Accepted tag lengths are 4, 8 and 12 through 16 bytes.
            throw new InvalidAlgorithmParameterException(INVALID_IV_MESSAGE + ": Allowable authentication tag length is 4, 8 or between 12 and 16");
		}

		// tests AAD length
		if (aadLength > MAX_AAD_LENGTH) {
			// A negative aadLength passes this check and means no declared AAD length.
			throw new InvalidAlgorithmParameterException(INVALID_IV_MESSAGE + ": The authentication data length must be (2^61 - 1)  or less.");
		}
	}

	// Returns the tag length, AAD length and IV packed in a parameters structure that
	// can be used to init another cipher.
	public AlgorithmParams getAlgorithmParams() {
		// ensure operation is valid
		checkState();

		byte[] fullIv = new byte[MIN_IV_PARAM_LENGTH + initializationVector.length];
		// Tag lengths are at most 16, so one byte holds them; this mirrors the layout read by
		// setAlgorithmParams.
		fullIv[0] = (byte) tagLength;
		ByteUtil.writeLong(aadLength, fullIv, 1);
		System.arraycopy(initializationVector, 0, fullIv, MIN_IV_PARAM_LENGTH, initializationVector.length);
		AlgInputParams params = new AlgParamsMap(super.module);
		params.set("iv", fullIv);
		return params;
	}

	// Returns the output size including the authentication tag length
	public int getOutputSize(int inputLen) {
		// The tag is added even when decrypting.
		return inputLen + tagLength;
	}

	// name of this mode
	String getModeName() {
		return "GCM";
	}

	// Clones this GCM cipher with a deep copy of all mutable state
	public Object clone() {
		// Each mutable array and GHASH state is replaced, so the clone's working buffers are
		// separate objects.
		GcmCipher clone = (GcmCipher) super.clone();

		clone.ghashKey = (GhashState) CloneHelper.cloneObject(ghashKey);
		clone.ghashTemp = (GhashState) CloneHelper.cloneObject(ghashTemp);
		clone.j0 = CloneHelper.cloneBytes(j0);
		clone.counterBlock = CloneHelper.cloneBytes(counterBlock);
		clone.ghashAccumulator = (GhashState) CloneHelper.cloneObject(ghashAccumulator);
		clone.aadBuffer = CloneHelper.cloneBytes(aadBuffer);
		clone.keystreamBlock = CloneHelper.cloneBytes(keystreamBlock);
		clone.tagInput = CloneHelper.cloneBytes(tagInput);
		clone.initializationVector = CloneHelper.cloneBytes(initializationVector);

		return clone;
	}
}
