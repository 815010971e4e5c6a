package com.rsa.jcm.ec;

/**
 * Word and bit arithmetic on 32-bit words, least significant word first.
 */
final class WordUtil {

    /** highestBit[b] is the index of the highest set bit of the byte b (0 for 0). */
    static final int[] highestBit = new int[256];

    static {
        for (int b = 2; b < 256; b++) {
            highestBit[b] = highestBit[b >>> 1] + 1;
        }
    }

    private WordUtil() {
    }

    /** The number of 32-bit words that hold bits bits. */
    static int wordCount(int bits) {
        return (bits + 31) >>> 5;
    }

    static int wordsForBits(int bits) {
        return wordCount(bits);
    }

    /** The number of bits in the last, partly used word; 0 when the words are full. */
    static int wordRemainder(int bits) {
        return bits & 31;
    }

    /** The number of used bits in the top word of a bits-bit value (1 to 32). */
    static int bitsInTopWord(int bits) {
        int r = bits & 31;
        return (r == 0) ? 32 : r;
    }

    static int wordIndex(int bit) {
        return bit >>> 5;
    }

    static int bitOffset(int bit) {
        return bit & 31;
    }

    /** Keeps the low bits bits of a[n - 1]; nothing when bits is 0. */
    static void clearHighBits(int[] a, int n, int bits) {
        if (bits != 0) {
            a[n - 1] &= (1 << bits) - 1;
        }
    }

    static void maskTopWord(int[] a, int n, int bits) {
        clearHighBits(a, n, bits);
    }

    static int gcd(int a, int b, int c) {
        return gcd(gcd(a, b), c);
    }

    private static int gcd(int a, int b) {
        a = Math.abs(a);
        b = Math.abs(b);
        while (b != 0) {
            int t = a % b;
            a = b;
            b = t;
        }
        return a;
    }
}
