/*
 * Produces pseudorandom bytes from an HMAC-keyed deterministic generator whose whole state is a
 * key and a working value, each one MAC output long. The generator is instantiated on first use,
 * or through setAlgorithmParams, by mixing entropy, a nonce and an optional personalization string
 * into that state with updateState. nextBytes can first hand out leftover bytes of the last block,
 * then generate chains MACs of the working value and folds any buffered additional input into the
 * state before and after the output. Additional input waits in a seed buffer that is hashed down
 * when it would overflow, and reseed mixes fresh entropy with whatever is buffered.
 */
package com.rsa.jcm.ec;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.AlgorithmParams;
import com.rsa.crypto.InvalidAlgorithmParameterException;
import com.rsa.crypto.InvalidKeyException;
import com.rsa.crypto.JCMCloneable;
import com.rsa.crypto.SecretKey;
import com.rsa.crypto.SecureRandom;

public class HmacDrbg extends CipherBase
	 implements SecureRandom
{
	private static final String SELF_TEST_FAILED_MSG =
		"This DRBG failed a self-test. No more pseudorandom bytes can be generated.";
	/**
	 * Capacity for pending additional input; input that would overflow it makes digestSeedMaterial
	 * hash the buffer and the new input back into it.
	 */
	private static final int SEED_BUFFER_SIZE = 1024;
	private static final int DEFAULT_SECURITY_STRENGTH = 256;

	/**
	 * Entropy sources picked by entropyMode in getEntropy: the system source, a repeatable fixed
	 * pattern, or a forced failure.
	 */
	static final int ENTROPY_SYSTEM = 0;
	static final int ENTROPY_FIXED = 1;
	static final int ENTROPY_FAIL = 2;
	/**
	 * reseedCounter plus the blocks a request needs may not pass this limit without a reseed.
	 */
	static final long RESEED_LIMIT = 281474976710656L; // 2^48
	/**
	 * Per-call cap of 65536 bytes, checked in nextBytes before any state changes.
	 */
	private static final int MAX_REQUEST_BYTES = 1<<16; // 2^16

	byte[] workingValue;
	byte[] key;
	long reseedCounter;
	int securityStrength;
	boolean predictionResistance;
	/**
	 * Set when predictionResistance is given as 2; unused bytes of the last block are then handed
	 * out before new blocks.
	 */
	boolean reuseBuffer;
	/**
	 * Only the first seedBufferLength bytes hold pending input; clearSeedBuffer zeroes it after
	 * use.
	 */
	byte[] seedBuffer = new byte[SEED_BUFFER_SIZE];
	int seedBufferLength;
	private DigestBase2 digest = new Sha512Digest(null);
	Hmac hmac;
	/**
	 * Seed material from instantiation, kept so reseed can reject entropy that reproduces it.
	 */
	byte[] initialSeed;
	/**
	 * Last generated block; outputBufferPos indexes its first unused byte, and a position equal to
	 * its length means nothing is left.
	 */
	byte[] outputBuffer;
	int outputBufferPos;
	int entropyMode = ENTROPY_SYSTEM;
	SecretKey macKey;
	int macLength;
	boolean selfTestFailed;
	boolean initialized;
	/**
	 * MAC digest kept so that newInstance and readResolve can clone it for a new generator.
	 */
	private DigestBase2 provider;

	/**
	 * Strength is rounded up by setStrength, and macLength is read once from the HMAC to size the
	 * key, the working value and every block.
	 */
	public HmacDrbg(ProviderContext ctx, int securityStrength, DigestBase2 macDigest)
	{
		super(ctx);

		setStrength(securityStrength);
		hmac = new Hmac(null, macDigest);
		macLength = hmac.getMacLength();
		provider = macDigest;
	}

	/**
	 * Instantiates if needed, then reseeds from fresh entropy plus any buffered input.
	 */
	public synchronized void autoseed()
	{
		setSeed(null);
	}

	/**
	 * Works only before instantiation; null params instantiate with the current strength and no
	 * personalization string.
	 */
	public synchronized void setAlgorithmParams(AlgorithmParams params)
		throws InvalidAlgorithmParameterException
	{
		if(initialized) throw new SecurityException("Algorithm parameters have already been set.");
		if( params == null || (params instanceof AlgInputParams))
		{
			byte[] personalizationString = null;

			if( params != null )
			{
				securityStrength = ParamReader.getInt((AlgInputParams)params, "securityStrength", securityStrength);
				personalizationString = ParamReader.getBytes((AlgInputParams)params, "personalizationString",
					new byte[0]);
			}
			instantiate(personalizationString);
		}
		else
			throw new InvalidAlgorithmParameterException("Parameters object invalid for algorithm.");
	}

	/**
	 * Entropy length is the strength in bytes and the nonce half that, rounded up: 256 gives 32
	 * and 16 bytes, 112 gives 14 and 7. If the HMAC rejects the key, initialized stays false.
	 */
	private void instantiate(byte[] personalizationString)
	{
		// After clearSensitiveData the strength is 0 and the seed buffer is gone: a new
		// instantiation takes the default strength and a new buffer.
		if (securityStrength == 0) securityStrength = DEFAULT_SECURITY_STRENGTH;
		if (seedBuffer == null) seedBuffer = new byte[SEED_BUFFER_SIZE];
		int minEntropy = (securityStrength + 7) / 8;
		byte[] entropy = getEntropy(securityStrength, minEntropy);
		byte[] nonce = getEntropy((securityStrength / 2 + 7) / 8, (securityStrength / 2 + 7) / 8);

		try
		{
			instantiateState(entropy, nonce, personalizationString);
			initialized = true;
		}
		catch (InvalidKeyException e)
		{
			throw new SecurityException(e.getMessage());
		}
	}

	/**
	 * Rounds up to the next supported level: 100 becomes 112 and 150 becomes 192, while anything
	 * above 256 is rejected.
	 */
	void setStrength(int securityStrength) throws InvalidAlgorithmParameterException
	{
		if(securityStrength <= 112)
			this.securityStrength = 112;
		else if(securityStrength <= 128)
			this.securityStrength = 128;
		else if(securityStrength <= 192)
			this.securityStrength = 192;
		else if(securityStrength <= 256)
			this.securityStrength = 256;
		else
			throw new InvalidAlgorithmParameterException("Strength not supported.");
	}

	/**
	 * Seed material is entropy, then nonce, then personalization string. The output buffer starts
	 * as a copy of the working value with its position at the end, so nothing is served from it,
	 * but it is the previous block for the first repetition check in generate.
	 */
	private void instantiateState(byte[] entropyInput, byte[] nonce, byte[] personalizationString)
		throws InvalidKeyException
	{
		byte[] ps = new byte[0];
		if( personalizationString != null )
		{
			ps = personalizationString;
		}
		byte[] seedMaterial = concat(new byte[][]{entropyInput, nonce, ps});
		resetState();
		updateState(seedMaterial, seedMaterial.length);
		initialSeed = seedMaterial;
		outputBuffer = new byte[workingValue.length];
		System.arraycopy(workingValue, 0, outputBuffer, 0, outputBuffer.length);
		outputBufferPos = outputBuffer.length;
		reseedCounter = 0;
	}

	/**
	 * Starting state is an all-zero key and a working value of all 0x01 bytes.
	 */
	private void resetState()
	{
		key = new byte[macLength];
		workingValue = new byte[macLength];
		for( int i = 0; i < workingValue.length; i++ )
		{
			workingValue[i] = 1;
		}
	}

	/**
	 * A null seed triggers an immediate reseed; a non-null seed is only buffered and takes effect
	 * at the next generate or reseed.
	 */
	public synchronized void setSeed(byte[] seed)
	{
		if(!initialized) instantiate(null);
		if( seed == null )
		{
			reseed();
		}
		else
		{
			addSeedMaterial(seed);
		}
	}

	public synchronized void nextBytes(byte[] buffer, int offset, int length)
	{
		if(!initialized) instantiate(null);

		if( selfTestFailed )
		{
			throw new SecurityException(SELF_TEST_FAILED_MSG);
		}
		if( length > MAX_REQUEST_BYTES )
		{
			throw new SecurityException("Number of requested bytes must not exceed 2^16.");
		}
		int destPos = offset;

		if( reuseBuffer )
		{
			// With a 32-byte MAC and position 20, 12 bytes are left; a 5-byte request takes 5 of
			// them and moves the position to 25.
			int fromBuffer = outputBuffer.length - outputBufferPos;
			if( fromBuffer > length )
			{
				fromBuffer = length;
			}
			if( fromBuffer > 0 )
			{
				System.arraycopy(outputBuffer, outputBufferPos, buffer, destPos, fromBuffer);
				outputBufferPos += fromBuffer;
				destPos += fromBuffer;
				length -= fromBuffer;
			}
		}
		try
		{
			// A request served entirely from the leftover block skips generate, so the counter and
			// the state stay unchanged.
			if( length > 0 )
			{
				generate(buffer, destPos, length);
			}
		}
		catch (InvalidAlgorithmParameterException e)
		{
			throw new SecurityException("Unable to generate random data\n" + " cause:" + e);
		}
		catch (InvalidKeyException e)
		{
			throw new SecurityException("Unable to generate random data\n" + " cause:" + e);
		}
	}

	private void generate(byte[] buffer, int offset, int length)
		throws InvalidAlgorithmParameterException, InvalidKeyException
	{
		int macLength = this.macLength;
		byte[] lastBlock = null;

		byte[] data = new byte[0];
		try
		{
			// A reseed here also empties the seed buffer, so the update below is skipped.
			checkReseed(length);
			if( seedBufferLength > 0 )
			{
				updateState(seedBuffer, seedBufferLength);
			}
			byte[] outputBuffer = this.outputBuffer;
			initMac();
			// Each block is the MAC of the working value, then becomes the new working value and
			// is compared with the previous block. For 70 bytes with a 32-byte MAC, three blocks
			// (96 bytes) are made and 70 copied out.
			while( data.length < length )
			{
				byte[] block = computeMac(workingValue);
				ByteUtil.checkNotRepeated(outputBuffer, 0, block, 0, outputBuffer.length);
				lastBlock = block;
				data = concat(new byte[][] { data, block });
				System.arraycopy(block, 0, workingValue, 0, macLength);
				outputBuffer = block;
			}
			System.arraycopy(data, 0, buffer, offset, length);
			this.outputBuffer = lastBlock;
			// For 70 bytes, 69 % 32 + 1 = 6, leaving 26 bytes of the last block for reuse; for 64
			// bytes the position is 32, so none remain.
			outputBufferPos = (length - 1) % macLength + 1;
			// The same buffered input is applied again after output, then discarded; with none,
			// updateState runs only its single round.
			updateState(seedBuffer, seedBufferLength);
			clearSeedBuffer();
			reseedCounter++;
		}
		finally
		{
			// Runs on failure too, so neither the output copy nor the MAC key outlives the call.
			Zeroizer.zeroize(data);
			Zeroizer.zeroize(macKey);
		}
	}

	private void checkReseed( int requestedBytes ) throws InvalidAlgorithmParameterException
	{
		// Rounds up to whole blocks: 70 bytes with a 32-byte MAC needs 3.
		int neededBlocks = (requestedBytes + macLength - 1) / macLength;
		// With prediction resistance on, every generate reseeds first.
		if( reseedCounter + neededBlocks > RESEED_LIMIT || predictionResistance )
		{
			reseed();
		}
	}

	void reseed()
	{
		int minEntropy = (securityStrength + 7) / 8;
		byte[] entropy = getEntropy(securityStrength, minEntropy);
		// Only the used part of the seed buffer is appended to the entropy.
		byte[] seed = ByteUtil.concatWithLengths(new byte[][]{entropy, seedBuffer}, new int[]{entropy.length, seedBufferLength} );
		if(ByteUtil.equals(seed, initialSeed)) throw new SecurityException("Seed and initial seed are the same.");

		updateState(seed, seed.length);
		reseedCounter = 0;
		clearSeedBuffer();
	}

	private void clearSeedBuffer()
	{
		Zeroizer.zeroize(seedBuffer);
		seedBufferLength = 0;
	}

	/**
	 * Example: with 1000 bytes buffered, 100 more do not fit, so both are hashed and the buffer
	 * then holds only the digest.
	 */
	private void addSeedMaterial(byte[] additionalInput)
	{
		if( additionalInput.length + seedBufferLength > SEED_BUFFER_SIZE )
		{
			digestSeedMaterial(additionalInput);
		}
		else
		{
			// Add to buffer.
			System.arraycopy(additionalInput, 0, seedBuffer, seedBufferLength, additionalInput.length);
			seedBufferLength += additionalInput.length;
		}
	}

	private void digestSeedMaterial(byte[] additionalInput)
	{
		digest.reset();
		if( seedBufferLength > 0 )
		{
			digest.update(seedBuffer, 0, seedBufferLength);
		}
		digest.update(additionalInput, 0, additionalInput.length);
		seedBufferLength = digest.digest(seedBuffer, 0);
	}

	/**
	 * First round: key = HMAC(key, V || 0x00 || seed), then V = HMAC(key, V). A second round with
	 * 0x01 follows only for a non-empty seed.
	 */
	void updateState(byte[] providedSeed, int providedSeedLength) throws InvalidKeyException
	{
		byte[] providedData = ByteUtil.concatWithLengths(
			new byte[][] { workingValue, new byte[] { 0 }, providedSeed },
			new int[] { workingValue.length, 1, providedSeedLength } );
		initMac();
		byte[] newKey = computeMac(providedData);
		System.arraycopy(newKey, 0, key, 0, newKey.length);
		initMac();
		byte[] newWorkingValue = computeMac(workingValue);
		System.arraycopy(newWorkingValue, 0, workingValue, 0, newWorkingValue.length);
		if( providedSeedLength == 0 )
		{
			return;
		}
		providedData = ByteUtil.concatWithLengths(
			new byte[][] { workingValue, new byte[] { 1 }, providedSeed },
			new int[] { workingValue.length, 1, providedSeedLength } );
		// No initMac here because the HMAC is still keyed with the key set just above.
		newKey = computeMac(providedData);
		System.arraycopy(newKey, 0, key, 0, newKey.length);

		initMac();
		newWorkingValue = computeMac(workingValue);
		System.arraycopy(newWorkingValue, 0, workingValue, 0, newWorkingValue.length);
	}

	/**
	 * Must follow every change to key, since the HMAC only sees the key bytes wrapped here; the
	 * previous key object is wiped first.
	 */
	private void initMac() throws InvalidKeyException
	{

		Zeroizer.zeroize(macKey);
		macKey = new com.rsa.jcm.ec.ByteParams(super.module, key, 0, key.length);
		hmac.init(macKey);
	}

	/**
	 * One MAC over the whole array under the key from the last initMac; the result is macLength
	 * bytes.
	 */
	private byte[] computeMac(byte[] data)
	{
		byte[] result = new byte[macLength];
		hmac.update(data, 0, data.length);
		hmac.mac(result, 0);
		return result;
	}

	/**
	 * bits is used only by the fixed mode, whose output is zero except for its first byte, the low
	 * eight bits of bits.
	 */
	private byte[] getEntropy(int bits, int minBytes)
	{
		if( entropyMode == ENTROPY_SYSTEM )
		{
			return EntropyManager.getSeed(minBytes);
		}
		if( entropyMode == ENTROPY_FIXED )
		{
			byte[] fixed = new byte[minBytes];
			fixed[0] = (byte)bits;
			return fixed;
		}
		if( entropyMode == ENTROPY_FAIL )
		{
			throw new IllegalStateException("Testing entropy failure.");
		}
		throw new IllegalArgumentException("Unknown entropy type.");
	}

	public synchronized void setOperationalParameters(AlgorithmParams params)
		throws InvalidAlgorithmParameterException
	{
		// Checks come before instantiation, so a bad request leaves an uninstantiated generator
		// untouched.
		if( params == null || !(params instanceof AlgInputParams) )
		{
			throw new InvalidAlgorithmParameterException("Parameters object invalid for algorithm.");
		}
		AlgInputParams p = (AlgInputParams) params;
		int requiredStrength = ParamReader.requireInt(p, "securityStrength");
		if( requiredStrength > securityStrength )
		{
			throw new InvalidAlgorithmParameterException(
				"Requested Security Strength too large for instantiated algorithm: " + requiredStrength + " (>" + securityStrength +
				").");
		}
		if( requiredStrength <= 0 )
		{
			throw new InvalidAlgorithmParameterException("Requested Security Strength must be positive.");
		}
		if(!initialized) instantiate(null);
		byte[] additionalInput = ParamReader.getBytes(p, "additionalInput", new byte[0]);
		if( additionalInput.length > 0 )
		{
			addSeedMaterial(additionalInput);
		}
		// 1 turns on prediction resistance, 2 turns on reuse of leftover output, and any other
		// value turns both off; each call sets both flags again.
		int resistance = ParamReader.getInt(p, "predictionResistance", 0);
		predictionResistance = resistance == 1;
		reuseBuffer = resistance == 2;
	}

	/**
	 * Null entries are skipped, so a missing part adds no bytes.
	 */
	private byte[] concat(byte[][]arrays)
	{
		int totalLength = 0;
		for( int i = 0; i < arrays.length; i++ )
		{
			if( arrays[i] != null )
			{
				totalLength += arrays[i].length;
			}
		}
		byte[] result = new byte[totalLength];
		int pos = 0;
		for( int i = 0; i < arrays.length; i++ )
		{
			if( arrays[i] != null )
			{
				System.arraycopy(arrays[i], 0, result, pos, arrays[i].length);
				pos += arrays[i].length;
			}
		}
		return result;
	}

	/**
	 * A failure is latched in selfTestFailed, and from then on nextBytes and selfTest throw.
	 */
	public synchronized void selfTest()
	{
		if( selfTestFailed )
		{
			throw new SecurityException(SELF_TEST_FAILED_MSG);
		}
		try
		{
			SelfTest.runSelfTests();
		}
		catch (Exception e)
		{
			selfTestFailed = true;
			throw new SecurityException(SELF_TEST_FAILED_MSG + ": " + e.getMessage());
		}
	}

	/**
	 * Returns the generator to the uninstantiated state, so the next use instantiates it again;
	 * selfTestFailed is left as it is.
	 */
	public void clearSensitiveData()
	{
		reseedCounter = 0;
		predictionResistance = false;
		securityStrength = 0;
		outputBufferPos = 0;
		clearSeedBuffer();
		Zeroizer.zeroize(key);
		Zeroizer.zeroize(workingValue);
		Zeroizer.zeroize(initialSeed);
		Zeroizer.zeroize(outputBuffer);
		Zeroizer.zeroize(hmac);
		Zeroizer.zeroize(macKey);
		Zeroizer.zeroize(digest);
		key = null;
		workingValue = null;
		seedBuffer = null;
		initialSeed = null;
		outputBuffer = null;
		initialized = false;
	}

	public void nextBytes(byte[] buffer)
	{
		nextBytes(buffer, 0, buffer.length);
	}

	/**
	 * The child starts with the same strength and flags. Twenty bytes drawn from this generator,
	 * which advances it, are buffered in the child after its own instantiation and act as
	 * additional input for its first generate.
	 */
	public SecureRandom newInstance()
	{
		// The child's MAC gets its own copy of the digest, so the two generators share no state.
		HmacDrbg drbg = new HmacDrbg(super.module, securityStrength, (DigestBase2)((JCMCloneable)provider).clone());
		drbg.predictionResistance = predictionResistance;
		drbg.reuseBuffer = reuseBuffer;
		drbg.digest = new Sha512Digest(null);
		drbg.seedBuffer = new byte[SEED_BUFFER_SIZE];
		drbg.seedBufferLength = 0;
		byte[] newSeed = new byte[20];
		nextBytes(newSeed, 0, newSeed.length);
		drbg.setSeed(newSeed);
		return drbg;
	}

	/**
	 * Serialization writes a freshly derived generator instead of this one.
	 */
	public Object writeReplace()
	{
		return newInstance();
	}

	public Object readResolve()
	{
		// A new generator with this one's strength, flags and cloned MAC digest; autoseed then
		// instantiates it from fresh entropy and reseeds it.
		HmacDrbg drbg = new HmacDrbg(super.module, securityStrength, (DigestBase2)((JCMCloneable)provider).clone());
		drbg.predictionResistance = predictionResistance;
		drbg.reuseBuffer = reuseBuffer;
		drbg.digest = new Sha512Digest(null);
		drbg.seedBuffer = new byte[SEED_BUFFER_SIZE];
		drbg.seedBufferLength = seedBufferLength;
		drbg.workingValue = CloneHelper.cloneBytes(workingValue);
		drbg.key = CloneHelper.cloneBytes(key);
		drbg.autoseed();
		return drbg;
	}
}
