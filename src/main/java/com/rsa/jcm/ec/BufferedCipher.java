/*
 * Wraps a block cipher engine so that update only appends input to a private buffer and doFinal
 * hands the whole buffer to the engine's encryptBlock or decryptBlock in one call. mode selects
 * the direction, with 0 meaning not initialized. init sets mode, key and engine. A doFinal that
 * returns has already called reInit, which wipes the buffer and initializes the engine again with
 * the same mode and key, so the object can take a new message. clearSensitiveData zeroizes engine
 * and buffer, drops the key and resets mode to 0.
 */
package com.rsa.jcm.ec;

import com.rsa.crypto.AlgorithmParams;
import com.rsa.crypto.BadPaddingException;
import com.rsa.crypto.IllegalBlockSizeException;
import com.rsa.crypto.InvalidAlgorithmParameterException;
import com.rsa.crypto.InvalidKeyException;
import com.rsa.crypto.Key;
import com.rsa.crypto.SecureRandom;
import com.rsa.crypto.SymmCipher;

public class BufferedCipher extends CipherBase
	implements SymmCipher
{
	protected BlockCipher2 engine;
	protected int mode;
	protected Key key;
	private byte[] data = new byte[0];

	public BufferedCipher(ProviderContext providerContext, BlockCipher2 cipher)
	{
		super(providerContext);
		this.engine = cipher;
	}

	public void init(int opmode, Key key, AlgorithmParams params, SecureRandom random)
		throws InvalidAlgorithmParameterException, InvalidKeyException
	{
		// Only 1 (encrypt, see processBlocks) and 2 (decrypt) are accepted, so a reInit after
		// clearSensitiveData, with mode 0, fails here.
		if (opmode != 1 && opmode != 2)
			throw new IllegalArgumentException("Invalid opmode");

		clearBuffer();
		mode = opmode;
		engine.init(opmode, key);
		this.key = key;
	}

	public void updateAAD(byte[] aad, int offset, int length)
	{
		throw new UnsupportedOperationException();
	}

	// Input is only buffered; all processing happens in doFinal.
	public int update(byte[] input, int inputOffset, int inputLength, byte[] output, int outputOffset)
	{
		if (mode == 0)
			throw new IllegalStateException("Object has not been initialized.");

		data = ByteUtil.append(data, input, inputOffset, inputLength, true);

		return 0;
	}

	protected int processBlocks(byte[] input, int inputOffset, byte[] output, int outputOffset)
	{
		if (mode == 1)
		{
			return engine.encryptBlock(input, inputOffset, output, outputOffset);
		}
		else if (mode == 2)
		{
			return engine.decryptBlock(input, inputOffset, output, outputOffset);
		}
		else
		{
			throw new IllegalStateException("Object has not been initialized.");
		}
	}

	public int doFinal(byte[] input, int inputOffset, int inputLength, byte[] output, int outputOffset)
		throws BadPaddingException, IllegalBlockSizeException
	{
		data = ByteUtil.append(data, input, inputOffset, inputLength, true);

		return doFinal(output, outputOffset);
	}

	public int doFinal(byte[] output, int outputOffset)
		throws BadPaddingException, IllegalBlockSizeException
	{
		// The engine's return value is passed back as the count of bytes written to output.
		int ret = processBlocks(data, 0, output, outputOffset);
		reInit(null);
		return ret;
	}

	public void reInit(AlgorithmParams params)
		throws IllegalStateException
	{
		clearBuffer();
		init(mode, key, null, null);
	}

	public int getBlockSize()
	{
		return engine.getBlockSize();
	}

	public AlgorithmParams getAlgorithmParams()
	{
		return null;
	}

	public int getOutputSize(int inputLength)
	{
		int blockSize = engine.getBlockSize();
		// Rounds buffered plus new length up to whole blocks, then adds a block when encrypting or
		// drops one when decrypting more than one block; with block size 16, 10 bytes buffered and
		// 20 new, 30 rounds to 32, giving 48 for encryption and 16 for decryption.
		int outLength = (inputLength + data.length + blockSize - 1) / blockSize * blockSize;

		if (mode == 1)
		{
			outLength += blockSize;
		}
		else
		{
			if (outLength > blockSize)
				outLength -= blockSize;
		}
		return outLength;
	}

	public void clearSensitiveData()
	{
		Zeroizer.zeroize(engine);
		clearBuffer();
		key = null;
		mode = 0;
	}

	private void clearBuffer()
	{
		Zeroizer.zeroizeBytes(data);
		data = new byte[0];
	}

	public String getAlg()
	{
		return engine.getAlg();
	}

	public Object clone()
	{
		BufferedCipher cipher = (BufferedCipher) super.clone();
		cipher.engine = (BlockCipher2) CloneHelper.cloneObject(this.engine);
		if (key != null)
			cipher.key = (Key) CloneHelper.cloneObject(this.key);
		cipher.data = CloneHelper.cloneBytes(this.data);
		return cipher;
	}

	public int getMaxInputLen()
	{
		return -1;
	}

	public int getFeedbackSize()
	{
		return 0;
	}

	public boolean isIVRequired()
	{
		return false;
	}
}
