/*
 * Null-tolerant copy helpers: each method returns null for null input, copies primitive arrays
 * with the array's own clone, and copies cryptographic objects through their own clone.
 */
package com.rsa.jcm.ec;

import com.rsa.crypto.CryptoException;
import com.rsa.crypto.JCMCloneable;

public class CloneHelper {

	public static final String CLONE_ERROR_MESSAGE = "Object.clone() unexpectedly threw CloneNotSupportedException.";

	public static Object cloneObject(JCMCloneable obj) {
		return (obj == null) ? null : obj.clone();
	}

	public static void cloneArray(JCMCloneable[] in, JCMCloneable[] out) {
		cloneArray(in, out, in.length);
	}

	/**
	 * Clones the first count entries of in into out, keeping null entries null. If in is null, out
	 * is left untouched. Throws CryptoException when count exceeds out.length. count must not
	 * exceed in.length.
	 */
	public static void cloneArray(JCMCloneable[] in, JCMCloneable[] out, int count) {
		if (in == null)
			return;

		if (count > out.length)
			throw new CryptoException("Result array must be larger than the input.");

		for (int i = 0; i < count; i++) {
			out[i] = (JCMCloneable) cloneObject(in[i]);
		}
	}

	public static byte[] cloneBytes(byte[] in) {
		return (in == null) ? null : in.clone();
	}

	public static int[] cloneInts(int[] in) {
		return (in == null) ? null : in.clone();
	}

	public static char[] cloneChars(char[] in) {
		return (in == null) ? null : in.clone();
	}

	public static long[] cloneLongs(long[] in) {
		return (in == null) ? null : in.clone();
	}

	/**
	 * Copies each row separately, so the result shares no row arrays with in; null rows stay null.
	 */
	public static byte[][] cloneByteMatrix(byte[][] in) {
		if (in == null)
			return null;
		byte[][] out = new byte[in.length][];
		for (int i = 0; i < in.length; i++) {
			out[i] = cloneBytes(in[i]);
		}
		return out;
	}
}
