package com.rsa.jcm.ec;

import com.rsa.crypto.AlgorithmParams;
import com.rsa.crypto.BadPaddingException;
import com.rsa.crypto.CryptoException;
import com.rsa.crypto.SecureRandom;

/**
 * PKCS#1 block type 2 padding in the SSL variant. For use with RSA.
 * Block format: 0x00 | 0x02 | nonzero random bytes | eight 0x03 bytes | 0x00 | M
 */
public final class  PKCS1SSLPadding implements OaepPadding {

	/** Error message. */
	private static final String UNPAD_FORMAT_MESSAGE =
		"Cannot perform unpadding: incorrect format";

	/** Error message. */
	private static final String PAD_SPACE_MESSAGE =
		"Cannot perform padding: not enough space";

	/**
	 * Default constructor
	 */
	public
	PKCS1SSLPadding() {
	}

	/**
	 * Sets the parameters of this padding scheme. This padding takes no
	 * parameters, so the value is ignored.
	 * @param params the padding parameters (ignored)
	 */
	public void setAlgorithmParams(AlgorithmParams params) {
	}

	/**
	 * Answers the size of the padding applied to input consisting of 
	 * <code>dataLength</code> bytes, given a padding block length of
	 * <code>blockLength</code> bytes.
	 * @param dataLength length of the input to the padding operation
	 * @param blockLength padding block length
	 * @return the length of the padding, or -1 if no padding scheme is defined
	 * for the given input parameters
	 */
	public int padLength(int dataLength, int blockLength) {
		// Eleven bytes of overhead: two header bytes, eight 0x03 bytes and the zero separator. For
		// a 128-byte block with 100 data bytes, the padding length is 28.
		if (blockLength < 12 || dataLength > (blockLength - 11)) {
			return -1;
		} else {
			return blockLength - dataLength;
		}
	}

	/**
	 * Answers the maximum size for input allowed by the padding, given a padding
	 * block length of <code>blockLength</code> bytes.
	 * @param blockLength padding block length
	 * @return the maximum data length, or 0 if the block is too short
	 */
	public int maxInputLength(int blockLength) {
		// A block shorter than 12 bytes could not carry even one data byte after the 11-byte
		// overhead.
		if (blockLength < 12) {
			return 0;
		} else {
			return blockLength - 11;
		}
	}

	/**
	 * Pads the data in <code>buf</code> starting at <code>offset</code> and
	 * using <code>datalen</code> bytes, in place, into a block of
	 * <code>blocklen</code> bytes starting at <code>offset</code>.
	 * @param buf buffer containing the data to be padded
	 * @param offset starting offset of the data in <code>buf</code>
	 * @param datalen length of the data in <code>buf</code>
	 * @param blocklen the size in bytes to be used for the padded data
	 * @param params parameters for this operation (ignored)
	 * @param random source of the random padding bytes
	 * @exception BadPaddingException if the block is too short for the data
	 * or the buffer cannot hold the padded block
	 * @return the size of the padding that was applied to the data
	 */
	public int pad(
		byte[] 					buf,
		int 					offset,
		int 					datalen,
		int 					blocklen,
		Object 					params,
		SecureRandom 			random)
		throws BadPaddingException
	{
		// check input parameters
		if (blocklen < 12 || (blocklen - 11) < datalen ||
			(blocklen + offset) > buf.length)
		{
			throw new BadPaddingException(PAD_SPACE_MESSAGE);
		}

		int padlen = blocklen - datalen;
		// After the copy loop, endOffset lands on the separator position, which is offset +
		// blocklen - datalen - 1.
		int endOffset = blocklen - 1 + offset;

		// move the data to the end of the block
		for (int i = datalen - 1; i >= 0; i--) {
			// Copying from the last byte backwards stops the shifted data from overwriting source
			// bytes that have not been read yet.
			buf[endOffset--] = buf[offset + i];
		}

		// separator and leading zero byte
		buf[endOffset] = 0;
		buf[offset] = 0;

		// block type 2 followed by nonzero random bytes
		buf[offset + 1] = 0x02;
		byte[] oneByte = new byte[1];
		// Only padlen - 11 random bytes are written, which can be none. For blocklen 128 and
		// datalen 100 that is 17 bytes, the 0x03 run covers offsets 19 to 26, and the separator is
		// at 27.
		for (int i = 0, randomLen = padlen - 11; i < randomLen; ++i) {

			// A zero random byte would be taken by unpad as the separator, so zero bytes are drawn
			// again.
			do {
				random.nextBytes(oneByte);
			}
			while (oneByte[0] == 0);

			buf[offset + 2 + i] = oneByte[0];
		}

		// the last eight padding bytes are 0x03
		for(int i = offset + 2 + padlen - 11; i < endOffset; i++)
		{
			buf[i] = 0x03;
		}

		return padlen;
	}

	/**
	 * Removes the padding from the data in <code>buf</code> starting at 
	 * <code>offset</code> and using <code>datalen</code> bytes. The unpadded
	 * data is moved to <code>offset</code> and the rest of the block is
	 * zeroed.
	 * @param buf buffer containing the data to be unpadded
	 * @param offset starting offset of the data in <code>buf</code>
	 * @param datalen length of the data in <code>buf</code>
	 * @param params parameters for this operation (ignored)
	 * @exception BadPaddingException if the input is not correctly padded;
	 * <code>buf</code> is not modified in that case
	 * @return the length of the data in <code>buf</code> after the padding
	 * has been removed
	 */
	public int unpad(
		byte[] 					buf,
		int 					offset,
		int 					datalen,
		Object 					params)
		throws BadPaddingException
	{
		// check for correct padding format
		if (buf[offset] != 0 || buf[offset + 1] != 0x02) {
			// Every check runs before any write, so a rejected block leaves buf unchanged.
			throw new BadPaddingException(UNPAD_FORMAT_MESSAGE);
		}

		// find the index of the 0 separator: if not found, ERROR.
		int sep;
		int end = offset + datalen;
		for (sep = offset + 2; sep < end; sep++) {
			if (buf[sep] == 0)
				break;
		}
		if (sep == end)
			throw new BadPaddingException(UNPAD_FORMAT_MESSAGE);

		// 8 bytes of padding required at least
		if (sep < 10)
			throw new BadPaddingException(UNPAD_FORMAT_MESSAGE);

		// The eight bytes directly before the first zero must all be 0x03.
		for(int i = sep - 8; i < sep; i++)
		{
			if(buf[i] != 0x03)
			{
				throw new BadPaddingException(UNPAD_FORMAT_MESSAGE);
			}
		}

		// calculate the new data length
		int newLen = end - sep - 1;

		// shift the buffer so that the padded data will be at its beginning
		int src = sep + 1;
		// The destination never runs ahead of the source, so a forward copy is enough.
		while (src < end) {
			buf[offset++] = buf[src++];
		}
		// This clears the old padding and message tail behind the shifted data.
		while (offset < end) {
			buf[offset++] = 0;
		}

		// return the new unpadded data length
		return newLen;
	}

	/**
	 * Answers the name of this algorithm (ie, "PKCS1BlockSSLPad");
	 * @return algorithm name
	 */
	public String getAlg()
	{
		return("PKCS1BlockSSLPad");
	}

    public Object clone()
    {
        try
        {
            // The class has no fields, so the copy shares no state.
            return super.clone();
        }
        catch (CloneNotSupportedException e)
        {
            throw new CryptoException("Object.clone() unexpectedly threw CloneNotSupportedException.");
        }
    }

}
