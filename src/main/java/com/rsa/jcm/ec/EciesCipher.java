package com.rsa.jcm.ec;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.BadPaddingException;
import com.rsa.crypto.Cipher;
import com.rsa.crypto.CryptoException;
import com.rsa.crypto.IllegalBlockSizeException;
import com.rsa.crypto.KeyAgreement;
import com.rsa.crypto.MAC;
import com.rsa.crypto.MessageDigest;
import com.rsa.crypto.SecretKey;

/**
 * ECIES: the key agreement output is stretched into a cipher key and a MAC key. The encrypted
 * output is the ephemeral public key buffer, then the ciphertext, then the MAC over the ciphertext
 * and sharedInfo2.
 */
public final class EciesCipher extends AbstractECCipher
{
	private static final String DECRYPT_FAILED_MESSAGE = "Decryption failed";

	Cipher cipher;

	int encKeyLength;

	// low-level to create ECIES Cipher
	public EciesCipher(ProviderContext provContext, MessageDigest digest,
			MAC cipherEngine, Cipher cipher, KeyAgreement keyAgreement,
			int keyLength)
	{
		super(provContext);

		this.digest = digest;
		this.cipherEngine = cipherEngine;
		this.keyAgreement = keyAgreement;

		this.cipher = cipher;
		encKeyLength = keyLength;
	}

	int decryptUpdate(byte[] in, int inOff, int inLen, byte[] out, int outOff)
			throws CryptoException
	{
		int pre = 0; // pre is the number of bytes absorbed by the buffer.
		if (!ephemeralReady)
		{
			// Until the buffer is ready, absorb the input data into it.
			pre = absorbBuffer(in, inOff, inLen);
			// Nothing can be decrypted until the whole ephemeral key has arrived, so the output
			// stays empty until then.
			if (pre == 0)
			{
				return pre;
			}
			SecretKey secKey = deriveEncryptionKey();
			AlgInputParams iva = new AlgParamsMap(module);
			// The IV is a new block-sized array built the same way on encrypt, so no IV travels
			// with the message.
			byte iv[] = new byte[cipher.getBlockSize()];
			iva.set("iv", iv);
			// 2 selects decryption.
			cipher.init(2, secKey, iva, null);
			// Buffer must be at least as long as mac length.
			tempBuffer = new byte[cipherEngine.getMacLength()];
			// inLen is the length of the input that is after the buffered input.
			inOff += pre;
			inLen -= pre;
			Zeroizer.wipe(secKey);
		}

		// concat temp buffer and input
		byte[] fullInput = new byte[counter + inLen];
		// The last MAC-length bytes seen so far are always held back in tempBuffer, because any of
		// them may be the trailing tag, which must not be decrypted or MACed. Example: with a
		// 20-byte tag, 5 held bytes and 30 new ones make 35; 20 stay held and 15 are processed.
		System.arraycopy(tempBuffer, 0, fullInput, 0, counter);
		System.arraycopy(in, inOff, fullInput, counter, inLen);

		// counter and input length are updated to hold the delayed bytes.
		counter = (fullInput.length < tempBuffer.length) ? fullInput.length : tempBuffer.length;

		// update temp buffer
		System.arraycopy(fullInput, fullInput.length - counter, tempBuffer, 0, counter);

		// Perform the update operation with everything but the delay input.
		int effectiveLength = fullInput.length - counter;
		// The total input is still within the tag length, so all of it stays held and nothing is
		// output.
		if(effectiveLength <= 0){
			return 0;
		}
		int outLength = cipher.update(fullInput, 0, effectiveLength, out, outOff);

		// update the mac
		cipherEngine.update(fullInput, 0, effectiveLength);
		return outLength;
	}

	int decryptFinal(byte[] out, int outOff) throws BadPaddingException,
			IllegalBlockSizeException
	{
		int outLength;
		boolean chk;
		try
		{
			// A message too short to hold the ephemeral key fails with the same exception and
			// message as a tag mismatch.
			if (!ephemeralReady)
			{
				throw new BadPaddingException(DECRYPT_FAILED_MESSAGE);
			}
			outLength = cipher.doFinal(out, outOff);
			if (sharedInfo2 != null)
			{
				cipherEngine.update(sharedInfo2, 0, sharedInfo2.length);
			}

			// The held-back bytes are the received tag.
			chk = cipherEngine.verify(tempBuffer, 0, tempBuffer.length);
		}
		finally
		{
			// State is reset on every way out, so it is cleared whether the message was refused
			// or not.
			reInit(null);
		}
		if (!chk)
		{
			throw new BadPaddingException(DECRYPT_FAILED_MESSAGE);
		}
		return outLength;
	}

	/**
	 * Returns the final ciphertext bytes plus the length of the appended MAC.
	 */
	int encryptFinal(byte[] out, int outOff) throws CryptoException
	{
		int outLen = cipher.doFinal(out, outOff);
		// update the mac with the ciphertext.
		if (outLen > 0)
		{
			cipherEngine.update(out, outOff, outLen);
		}
		// update with shared info
		if (sharedInfo2 != null)
		{
			cipherEngine.update(sharedInfo2, 0, sharedInfo2.length);
		}
		// generate the mac and fill the output(mac is appended)
		outLen += cipherEngine.mac(out, outOff + outLen);
		reInit(null);
		return outLen;

	}

	int encryptUpdate(byte[] in, int inOff, int inLen, byte[] out, int outOff)
			throws CryptoException
	{
		byte[] input = in;
		int inputOff = inOff;
		// When in and out are the same array, writing the ephemeral key into out first could
		// overwrite unread input. The input is therefore copied first, and the copy is wiped after
		// use.
		if (in == out)
		{
			input = new byte[inLen];
			System.arraycopy(in, inOff, input, 0, inLen);
			inputOff = 0;
		}
		// If we haven't initialized the cipher, prefix the ciphertext
		// with the ephemeral public key.
		int pre = 0;
		// ephemeralReady limits the prefix and key derivation to the first call of each message.
		if (!ephemeralReady)
		{
			System.arraycopy(buffer, 0, out, outOff, buffer.length);
			outOff += buffer.length;
			pre = buffer.length;
			ephemeralReady = true;
			SecretKey secKey = deriveEncryptionKey();
			AlgInputParams iva = new AlgParamsMap(module);
			byte iv[] = new byte[cipher.getBlockSize()];
			iva.set("iv", iv);
			// 1 selects encryption.
			cipher.init(1, secKey, iva, null);
			Zeroizer.wipe(secKey);
		}
		int outLen = cipher.update(input, inputOff, inLen, out, outOff);
		if (in == out)
		{
			Zeroizer.wipeBytes(input);
		}
		// update the mac with the ciphertext
		cipherEngine.update(out, outOff, outLen);
		// The count includes the ephemeral key prefix. The MAC above covered only the ciphertext,
		// since outOff had already moved past the prefix.
		return outLen + pre;
	}

	public void clearSensitiveData()
	{
		super.clearSensitiveData();
		Zeroizer.wipe(cipher);
	}

	/**
	 * Derives encKeyLength + macLength bytes. The first encKeyLength bytes key the cipher and the
	 * rest key the MAC engine; for example, 16 and 20 give 36 bytes. The MAC key is wiped here,
	 * and the caller wipes the returned cipher key.
	 */
	private SecretKey deriveEncryptionKey() throws CryptoException
	{
		// derive the keying information and initialize
		int macLength = cipherEngine.getMacLength();
		byte[] keyingData = deriveKeyMaterial(encKeyLength + macLength, 1, 0);

		ByteParams cipherKey = new ByteParams(module, keyingData, 0,
				encKeyLength);

		ByteParams macKey = new ByteParams(module, keyingData, encKeyLength,
				macLength);
		try
		{
			cipherEngine.init(macKey);
		}
		finally
		{
			Zeroizer.wipe(macKey);
		}

		return cipherKey;
	}

	/**
	 * Upper bound: input plus ephemeral key plus MAC plus 1 to blockSize bytes of padding.
	 * Example: 20 bytes with 16-byte blocks adds 12 bytes of padding. Before init it returns the
	 * input length unchanged.
	 */
	public int getOutputSize(int in)
	{
		if (!initialized)
		{
			return in;
		}
		int padding = cipher.getBlockSize() - (in % cipher.getBlockSize());
		if (padding == 0)
		{
			padding = cipher.getBlockSize();
		}
		return in + buffer.length + cipherEngine.getMacLength() + padding;
	}

	public String getAlg()
	{
		// The last part is the key size in bits, so a 16-byte key gives 128.
		return ("ECIES" + "/" + getCipherName() + "/" + buildAlgName() + "/" + encKeyLength * 8);
	}

	private String getCipherName()
	{
		return StringSplitter.split(cipher.getAlg())[0];
	}

	public Object clone()
	{
		EciesCipher c = (EciesCipher) super.clone();
		c.cipher = (Cipher) CloneHelper.cloneObject(cipher);
		return c;
	}

	}
