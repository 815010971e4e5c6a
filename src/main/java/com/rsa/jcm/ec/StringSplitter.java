package com.rsa.jcm.ec;

import java.util.StringTokenizer;

/**
 * Splits strings into tokens.
 */
public class StringSplitter {
	/**
	 * Splits a String into several parts.
	 *
	 * @param s The String to split
	 * @return An array of parts in the original String
	 */
	public static String[] split(String s) {
		return tokenize(s,"/");
	}

	/**
	 * Splits a String into several parts.
	 *
	 * @param s The String to split
	 * @param c The delimiters to split on
	 * @return An array of parts in the original String
	 */
	public static String[] tokenize(String s, String c) {
		// Every character of c is a delimiter, and runs of delimiters give no empty tokens.
		// "AES//NoPad" gives {"AES", "NoPad"}, and "" gives an empty array.
		StringTokenizer st = new StringTokenizer(s,c);
		int tokens = st.countTokens();
		// The array is sized from countTokens, so the loop fills it exactly.
		String[] parts = new String[tokens];
		int i = 0;
		while (st.hasMoreElements()) {
			parts[i++] = st.nextToken();
		}
		return parts;
	}

}
