package com.rsa.jcm.ec;

import com.rsa.crypto.AlgorithmParams;
import com.rsa.crypto.BadPaddingException;
import com.rsa.crypto.Cipher;
import com.rsa.crypto.IllegalBlockSizeException;
import com.rsa.crypto.InvalidAlgorithmParameterException;
import com.rsa.crypto.InvalidKeyException;
import com.rsa.crypto.Key;
import com.rsa.crypto.NoSuchAlgorithmException;
import com.rsa.crypto.SecureRandom;
import com.rsa.crypto.SymmCipher;

/**
 * An abstract base implementation of the {@link Cipher} and {@link SymmCipher}
 * interfaces.
 */
public abstract class BaseCipher extends CipherBase implements SymmCipher 
{
	//======================================================================= 
	//  Constants
	//======================================================================= 

    /** The error message for an invalid IV length. */
    protected final static String INVALID_IV_LENGTH_MSG =
        "Invalid IV length.";

    //======================================================================= 
    //  Instance variables
    //======================================================================= 

    /** The SecureRandom object */
	protected SecureRandom random;
	
	/** The operational mode */
	protected int mode;

	/** The block cipher engine. */
	protected BlockCipher engine;

	/** The AlgorithmParams object */
	protected AlgorithmParams params;

	//======================================================================= 
	//  Methods
	//======================================================================= 

    /** Creates a new instance of the cipher. */
	public BaseCipher(
		ProviderContext ctx)
	{
		// Fields start at their defaults, so mode is 0 and checkInitialized fails until init has
		// run.
		super(ctx);
	}

	/** Sets the block cipher engine. */
	public void setEngine(
		BlockCipher	engine)
	{
		this.engine = engine;
	}

	/** 
	 * Rejects any padding algorithm: throws a
	 * <b>NoSuchAlgorithmException</b> if a padding is given.
	 * @param padding The padding algorithm.
	 */
	public void setPadding(Padding padding)
	{
		// A null padding is accepted and means no padding. Any non-null padding is rejected.
		if (padding != null)
			throw new NoSuchAlgorithmException("Invalid padding algorithm for cipher.");
	}

	/** Returns the name of the algorithm mode. */
	abstract String getModeName();

	/** Returns the name of the padding algorithm. */
	protected String getPaddingName()
	{
		return "NoPad";
	}

	/** Checks that the object has been initialized. */
	void checkInitialized()
	{
		// Mode 0 means not initialized. Init sets it to 1 or 2, and clearSensitiveData sets it
		// back to 0.
		if (mode == 0)
			throw new IllegalStateException("Object has not been initialized.");
	}

	/** The subclasses' other names for {@link #checkInitialized()}. */
	void checkState() { checkInitialized(); }

	void completeCipher() { checkInitialized(); }

	/** Returns the name of the algorithm specified by the transformation. */
	public String getAlg()
	{
		String mode = getModeName();
		// The slash is only added for a non-empty mode name. "AES" with "CBC" gives
		// "AES/CBC/NoPad", and with "" gives "AES/NoPad".
		if (mode.length() > 0) mode += "/";
		return engine.getAlg() + "/" + mode + getPaddingName();
	}

	/** Returns the block size  */
	public int getBlockSize()
	{
		return engine.getBlockSize();
	}

	/** Returns the feedback size (returns 0 for no feedback cipher) */
	public int getFeedbackSize()
	{
		return 0;
	}

	/** Indicates whether or not an initialization vector is required.  */
	public boolean isIVRequired()
	{
		return true;
	}

	/** Determines if a block size is valid for the cipher */
	public boolean isValidBlockSize(int size)
	{
		// CCM, GCM and XTS accept any size. Other modes need the engine's block size. With no
		// engine set, this is always false.
		return ((engine != null) && 
				(getModeName().equals("CCM") || 
				 getModeName().equals("GCM") ||
				 getModeName().equals("XTS") ||
				 engine.getBlockSize() == size));
	}

	/**
	 * Initializes the cipher object with a key, a set of
	 * algorithm parameters, and a source of randomness. 
	 * @param opmode The operational mode of the cipher (1 or 2).
	 * @param key The encryption key.
	 * @param params The algorithm parameters.
	 * @param random The source of randomness.
	 * @exception IllegalArgumentException If opmode is neither 1 nor 2.
	 */
	public void init(
		int opmode, Key key, AlgorithmParams params, SecureRandom random) 
			throws InvalidAlgorithmParameterException, InvalidKeyException
	{
		// The subclass hook runs before opmode is checked, so it runs even when init then throws.
		this.prepare();

		// Validate opmode argument
		if ((opmode != 1) && (opmode != 2))
			throw new IllegalArgumentException("Invalid opmode");

		// Initialize the engine and algorithm parameters
		initEngine(opmode, key, params, random);
		setAlgorithmParams(params);
		// Mode is assigned last, so an exception from initEngine or setAlgorithmParams leaves mode
		// and random as they were.
		this.mode = opmode;
		this.random = random;
	}

	/** Initializes the block cipher engine. */
	protected void initEngine(
		int opmode, Key key, AlgorithmParams params, SecureRandom random)
	{
		engine.init(opmode, key, params);
	}

	/** Re-initializes the block cipher engine. */
	protected void reInitEngine(
		AlgorithmParams params)
	{
			engine.reInit(params);
	}

	/** Sets the algorithm parameters. */
	void setAlgorithmParams(
		AlgorithmParams params)
		throws InvalidAlgorithmParameterException
	{
		this.params = params;
	}

	/**
	 *	Clear sensitive data from the cipher object.
	 */
	public void clearSensitiveData()
	{
		this.prepare();

		// Resetting mode to 0 makes reInit and getAlgorithmParams throw until init is called
		// again.
		Zeroizer.clear(engine);
		params = null;
		mode = 0;
		random = null;
	}

	/**
	 *	Re-initializes the cipher. This method retains the original initialization key
	 *	and does not take an initialization key as an argument.
	 */
	public void reInit(
		AlgorithmParams params)
		throws IllegalStateException 
	{
		// The initialization check comes first, so an uninitialized cipher throws before the
		// prepare hook runs.
		this.checkInitialized();
		this.prepare();

		// With null params, the engine and stored params are left as they were, but finishReInit
		// still runs.
		if (params != null) {
			this.reInitEngine(params);
			this.setAlgorithmParams(params);
		}

		this.finishReInit();
	}

	/**
	 *	Update the additional authenticated data.
	 *	@param aad buffer containing the additional authenticated data
	 *	@param start the offset in aad array
	 *	@param len the length of aad array
	 */
	public void updateAAD(
		byte[] 	aad,
		int		start,
		int		len)
	{
		throw new UnsupportedOperationException();
	}

	/**
	 * Finishes encryption or decryption, first processing the given input
	 * if there is any.
	 */
	public final int doFinal(
		byte[]	in,
		int		inOff,
		int		inLen,
		byte[]	out,
		int		outOff) 
		throws BadPaddingException, IllegalBlockSizeException
	{
		int count = 0;

		if (in != null) 
			count = this.update(in, inOff, inLen, out, outOff);
			
		// Final output goes after whatever update wrote. If update writes 16 bytes at outOff 0,
		// the final bytes start at 16. With null input, update is skipped.
		return count + this.doFinal(out, outOff+count);
	}

	/** Returns the parameter used with this cipher. */
	public AlgorithmParams getAlgorithmParams()
	{
		this.checkInitialized();
		return params;
	}

	/** Method called at the end of the {@link #reInit(AlgorithmParams)}
	 * method, for subclass hooks. */
	abstract void finishReInit();

	/** Method called at the start of init, reInit and
	 * clearSensitiveData, for subclass hooks. */
	abstract void prepare();

	/** Returns -1. */
	public int getMaxInputLen()
	{
		return -1;
	}

	/** Returns a clone of this object. */
	public Object clone()
	{
		BaseCipher copy = (BaseCipher)super.clone();
		// Only the engine goes through CloneHelper.cloneObject here; params and random are left as
		// super.clone produced them.
		copy.engine = (BlockCipher) CloneHelper.cloneObject(engine);
		return copy;
	}

	//======================================================================= 
	//  Abstract methods
	//======================================================================= 

	/** 
	 * Continues a multiple-part encryption or decryption operation. 
	 * @param input The input byte array.
	 * @param inputOffset The offset within the input array.
	 * @param inputLength The length of input data in bytes.
	 * @param output The buffer for output.
	 * @param outputOffset The offset within output.
	 * @return The number of bytes stored in the ouput buffer.
	 */
	public abstract int update(byte[] input,
	                           int inputOffset,
	                           int inputLength, 
	                           byte[] output,
	                           int outputOffset);

	/** 
	 * Ends a multiple-part encryption or decryption operation. 
	 * @param output The buffer for ouput.
	 * @param outputOffset The offset within output.
	 */
	public abstract int doFinal(byte[] output, int outputOffset) 
		throws BadPaddingException, 
		       IllegalBlockSizeException;

	/** 
	 * Returns the required output buffer size. 
	 * @param inputLength The length of input data.
	 * @return The output buffer size.
	 */
	public abstract int getOutputSize(int inputLength);
}
