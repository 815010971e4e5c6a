package com.rsa.jcm.ec;

/**
 * Conversions between byte arrays, numbers and hex strings.
 */
public abstract class ByteUtil {

    /**
     * Each byte becomes its unsigned value 0..255, e.g. (byte) 0xff gives 255.
     */
    public static int[] toIntArray(byte[] buf) {

        int[] ints = new int[buf.length];
        for (int i = 0; i < ints.length; i++) {
            ints[i] = ((int) buf[i]) & 0xff;
        }
        return ints;
    }

    /**
     * Read an integer from a byte array. Byte order is network (big endian).
     *
     * @param src The byte array.
     * @return The integer being pointed to.
     */
    public static int readIntFull(byte[] src) {

        // Arrays longer than 4 bytes keep only their last four bytes; an empty array gives 0.
        return readInt(src, 0, src.length);
    }


    /**
     * Read the next "size" bytes starting at offset as a big endian integer.
     */
    public static int readInt(byte[] buffer, int offset, int size) {

        // Earlier bytes shift out past 4 bytes. A set top bit in the fourth-to-last byte gives a
        // negative int, e.g. {0x80, 0, 0, 0} gives Integer.MIN_VALUE. size 0 gives 0.
        int result = 0;
        for (int i = 0; i < size; i++) {
            result = result << 8;
            result += (buffer[i + offset] & 0xff);
        }
        return (result);
    }

    /**
     * Read a long from a byte array. Byte order is network (big endian).
     *
     * @param src The byte array.
     * @return The long being pointed to.
     */
    public static long readLongFull(byte[] src) {

        return readLong(src, 0, src.length);
    }


    /**
     * Read the next "size" bytes starting at offset as a big endian long.
     */
    public static long readLong(byte[] buffer, int offset, int size) {
        long result = 0;
        for (int i = 0; i < size; i++) {
            result = result << 8;
            // The long mask keeps the byte from sign-extending into the high bits.
            result += (buffer[i + offset] & 0xffL);
        }
        return (result);
    }

    /**
     * Get a byte representation of an integer (in big endian format)
     *
     * @param i the integer
     * @return the byte representation
     */
    public static byte[] intToBytes(int i) {
        byte[] buffer = new byte[4];
        buffer[3] = (byte) ((i) & 0xff);
        buffer[2] = (byte) ((i >> 8) & 0xff);
        buffer[1] = (byte) ((i >> 16) & 0xff);
        // The unsigned shift leaves only the top byte, so no mask is needed.
        buffer[0] = (byte) (i >>> 24);
        return buffer;
    }


    /**
     * Needs offset + 4 <= destArray.length.
     */
    public static void writeInt(int intToWrite, byte[] destArray, int offset) {
        destArray[offset + 3] = (byte) (intToWrite);
        destArray[offset + 2] = (byte) (intToWrite >> 8);
        destArray[offset + 1] = (byte) (intToWrite >> 16);
        destArray[offset] = (byte) (intToWrite >> 24);
    }


    /**
     * Writes the lowest size bytes big endian, e.g. 0x01020304 with size 2 gives {0x03, 0x04}.
     */
    public static void writeIntN(int intToWrite, byte[] destArray, int offset, int size) {
        int shiftDistance = 0;
        for (int i = 0; i < size; i++) {
            destArray[offset + size - 1 - i] = (byte) (intToWrite >> shiftDistance);
            shiftDistance += 8;
        }
    }

    /**
     * Get a byte representation of a long (in big endian format)
     *
     * @param l the long value
     * @return the byte representation
     */
    public static byte[] longToBytes(long l) {
        byte[] buffer = new byte[8];
        buffer[7] = (byte) ((l) & 0xff);
        buffer[6] = (byte) ((l >> 8) & 0xff);
        buffer[5] = (byte) ((l >> 16) & 0xff);
        buffer[4] = (byte) ((l >> 24) & 0xff);
        buffer[3] = (byte) ((l >> 32) & 0xff);
        buffer[2] = (byte) ((l >> 40) & 0xff);
        buffer[1] = (byte) ((l >> 48) & 0xff);
        buffer[0] = (byte) (l >> 56);
        return buffer;
    }

    /**
     * Write a long to a byte array in big endian format.
     *
     * @param lon  long to be written
     * @param dest byte array to write it to
     * @param off  index to start at
     */
    public static void writeLong(long lon, byte[] dest, int off) {
        dest[off + 7] = (byte) lon;
        dest[off + 6] = (byte) (lon >> 8);
        dest[off + 5] = (byte) (lon >> 16);
        dest[off + 4] = (byte) (lon >> 24);
        dest[off + 3] = (byte) (lon >> 32);
        dest[off + 2] = (byte) (lon >> 40);
        dest[off + 1] = (byte) (lon >> 48);
        dest[off] = (byte) (lon >> 56);
    }

    /**
     * Convert a hex string to its corresponding byte representation.
     *
     * @param str The string to convert. It needs to be of even length (i.e, a
     *            0 must be prepended in the string if necessary).
     * @return The bytes corresponding to <code>str</code>, or null if
     * <code>str</code> is null, empty or its length is not even.
     */
    public static byte[] hexStringToByteArray(String str) {
        // Null, empty and odd-length input all return null.
        if (str == null || str.length() == 0) {
            return null;
        }
        byte[] ret = null;
        if (str.length() % 2 != 0) {
            return null;
        }
        int newSize = str.length() / 2;
        ret = new byte[newSize];
        for (int i = 0; i < newSize; i++) {
            // Non-hex characters make parseInt throw NumberFormatException. Pairs above 7f wrap
            // negative, e.g. "ff" gives -1.
            ret[i] = (byte) Integer.parseInt(str.substring(i * 2, i * 2 + 2), 16);
        }
        return ret;
    }


    /**
     * Convert a byte array into a hex string.
     *
     * @param src The byte array to convert.
     * @return A string of hex digits corresponding to <code>src</code>.
     * Note zero digits are prepended so that each byte gives two digits.
     */
    public static String toHex(byte[] src) {
        // Null input gives the text "null", not null; an empty array gives "".
        if (src == null) {
            return "null";
        }
        StringBuffer sb = new StringBuffer();
        int numBytes = src.length;
        int i = 0;
        while (numBytes > 0) {
            String hexString = Integer.toHexString(((int) src[i]) & 0xff);
            // Pads single-digit bytes, e.g. 0x0a gives "0a", so every byte yields two digits.
            if (hexString.length() == 1) {
                sb = sb.append("0");
            }
            sb = sb.append(hexString);
            numBytes--;
            i++;
        }
        return (sb.toString());
    }


    /**
     * Only the low 16 bits survive the cast, e.g. {0xff, 0xfe} gives -2.
     */
    public static short readShort(byte[] src, int offset, int length) {

        int result = 0;

        for (int i = 0; i < length; i++) {
            result = result << 8;
            result += (src[i + offset] & 0xff);
        }

        return (short) result;
    }


    /**
     * Only the low 16 bits are written; needs offset + 2 <= dest.length.
     */
    public static void writeShort(int shortToWrite, byte[] dest, int offset) {
        dest[offset] = (byte) ((shortToWrite >>> 8) & 0xff);
        dest[offset + 1] = (byte) (shortToWrite & 0xff);
    }

    /**
     * Compares two arrays in time that depends only on their lengths.
     */
    public static boolean equals(byte[] a, byte[] b) {
        if (a == null || b == null)
            return a == b;
        return rangesEqual(a, 0, a.length, b, 0, b.length);
    }

    /**
     * Compares two ranges in time that depends only on their lengths. Ranges of different
     * lengths are not equal.
     */
    public static boolean rangesEqual(byte[] a, int aOff, int aLen, byte[] b, int bOff, int bLen) {
        if (aLen != bLen)
            return false;
        int diff = 0;
        for (int i = 0; i < aLen; i++) {
            diff |= a[aOff + i] ^ b[bOff + i];
        }
        return diff == 0;
    }

    public static void fill(byte[] a, int off, int len, byte value) {
        java.util.Arrays.fill(a, off, off + len, value);
    }

    public static void sort(int[] a, int off, int len) {
        java.util.Arrays.sort(a, off, off + len);
    }

    /**
     * Returns a new array holding data followed by len bytes of in from off. A null data is
     * empty. With wipeOld the old data array is wiped.
     */
    public static byte[] append(byte[] data, byte[] in, int off, int len, boolean wipeOld) {
        int dataLen = (data == null) ? 0 : data.length;
        byte[] out = new byte[dataLen + len];
        if (dataLen > 0)
            System.arraycopy(data, 0, out, 0, dataLen);
        if (len > 0)
            System.arraycopy(in, off, out, dataLen, len);
        if (wipeOld)
            Zeroizer.wipe(data);
        return out;
    }

    /**
     * Concatenates the first lengths[i] bytes of each arrays[i].
     */
    public static byte[] concatWithLengths(byte[][] arrays, int[] lengths) {
        int total = 0;
        for (int i = 0; i < lengths.length; i++)
            total += lengths[i];
        byte[] out = new byte[total];
        int off = 0;
        for (int i = 0; i < arrays.length; i++) {
            if (lengths[i] > 0)
                System.arraycopy(arrays[i], 0, out, off, lengths[i]);
            off += lengths[i];
        }
        return out;
    }

    /**
     * The continuous random number test: a new output block must differ from the previous one.
     * @throws SecurityException when the block at blockOffset repeats the previous block.
     */
    public static void checkNotRepeated(byte[] previous, int previousOffset, byte[] block, int blockOffset, int length) {
        if (rangesEqual(previous, previousOffset, length, block, blockOffset, length))
            throw new SecurityException("Continuous random number test failed: output repeated.");
    }
}
