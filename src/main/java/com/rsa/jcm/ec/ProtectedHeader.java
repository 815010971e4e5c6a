/*
 * Holds a fixed-layout record: a one-byte value, a 64-byte salt, a 64-byte verifier and an
 * optional timestamp, and converts it to and from bytes. create copies the salt and verifier
 * arrays. parse reads a record at an offset, and writeTo writes the same layout back. The salt and
 * verifier getters return copies.
 */
package com.rsa.jcm.ec;

import java.util.Calendar;
import java.util.TimeZone;

public final class ProtectedHeader {
	
	private static final long serialVersionUID = -3688416813680772520L;

	private static final int FIELD_LENGTH = 64;
		
	private static final long ZERO_TIMESTAMP = 0;

	// serialized size: value byte, salt, verifier and 8-byte timestamp
	public static final int RECORD_SIZE = 1 + FIELD_LENGTH+FIELD_LENGTH+8;

	// fields
	private final byte[] salt;
	private final byte[] verifier;
	private final Calendar timestamp;
	private final int value;
	
	// creates from the given values
	private ProtectedHeader(int value, byte[] salt, byte[] verifier, Calendar timestamp) {
		this.value = value;
		this.salt = CloneHelper.cloneBytes(salt);
		this.verifier = CloneHelper.cloneBytes(verifier);
		this.timestamp = timestamp;
	}
	
	// parses
	private ProtectedHeader(byte[] header, int offset) {
		int index = offset;
		
		// Read as the unsigned byte that writeTo stores.
		value = header[index++] & 0xFF;
		// Salt and verifier are each read as exactly FIELD_LENGTH bytes, so data must hold
		// RECORD_SIZE bytes starting at offset.
		salt = new byte[FIELD_LENGTH];
		System.arraycopy(header, index, salt, 0, salt.length);
		index += FIELD_LENGTH;
		
		verifier = new byte[FIELD_LENGTH];
		System.arraycopy(header, index, verifier, 0, verifier.length);
		index += FIELD_LENGTH;
		
		long ms = ByteUtil.readLong(header, index, 8);
		
		// A stored 0 means no timestamp, so a Calendar set exactly to the epoch instant also
		// parses back as null.
		if (ms != ZERO_TIMESTAMP) {
			timestamp = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			timestamp.setTimeInMillis(ms);
		} else {
			timestamp = null;
		}
	}
	
	// creates
	public static ProtectedHeader create(int value, byte[] salt, byte[] verifier, Calendar timestamp) {
		return new ProtectedHeader(value, salt, verifier, timestamp);
	}
	
	// parses
	public static ProtectedHeader parse(byte[] data, int offset) {
		return new ProtectedHeader(data, offset);
	}

	// serializes
	public int writeTo(byte[] buffer, int offset) {
		int index = offset;
		// Only the low byte is kept, so value must lie in 0 to 255 to read back unchanged; 300,
		// for example, is stored and parsed as 44.
		buffer[index++] = (byte) (value & 0xFF);
		System.arraycopy(salt, 0, buffer, index, salt.length);
		index += salt.length;
		System.arraycopy(verifier, 0, buffer, index, verifier.length);
		index += verifier.length;
		if (timestamp != null) {
			// timestamp stored as the number of milliseconds since January 1, 1970, 00:00:00.000 GMT
			long ms = timestamp.getTimeInMillis();
			ByteUtil.writeLong(ms, buffer, index);
		} else {
			ByteUtil.writeLong(ZERO_TIMESTAMP, buffer, index);
		}
		// Returns the fixed 137 (1 + 64 + 64 + 8). This matches the bytes written only when salt
		// and verifier are each FIELD_LENGTH long.
		return RECORD_SIZE;
	}
	
	// getters 
	
	public int getValue() {
		return value;
	}
	
	public byte[] getSalt() {
		return CloneHelper.cloneBytes(salt);
	}
	
	public byte[] getVerifier() {
		return CloneHelper.cloneBytes(verifier);
	}
	
	public Calendar getTimestamp() {
		return timestamp;
	}
	
	
}
