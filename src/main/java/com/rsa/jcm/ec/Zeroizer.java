package com.rsa.jcm.ec;

import com.rsa.crypto.SensitiveData;

/**
 * A utility class for securely wiping arrays.  The
 * <code>wipe*</code> methods set all of the elements of the
 * specified array to zero, overwriting the data stored in the
 * array.
 * 
 */



public final class Zeroizer {

    /**
     * Prevent instantiation of this class
     */
    private Zeroizer() {
    }

    /**
     * These are shared sources for arraycopy and must stay all zero, because every wipe copies
     * from them. Longer arrays are wiped in chunks of these lengths.
     */
    private final static byte[] zeroBytes = new byte[1024];
    private final static int[] zeroInts = new int[256];
    private final static long[] zeroLongs = new long[128];
    private final static char[] zeroChars = new char[1024];

    /**
     * Overwrites all of the elements of the specified array with
     * the byte zero.
     * @param a the array.
     */
    public static void wipe(byte[] a) {
        if (a == null)
            return;
        wipeRange(a, 0, a.length);
    }

    /**
     * Overwrites the elements in the range <code>offset</code> through
     * <code>offset+len-1</code> in the specified array with the byte
     * zero.
     * @param a the array.
     * @param offset the offset within the array.
     * @param len the length of the range.
     */
    public static void wipeRange(byte[] a, int offset, int len) {
        // A null array is ignored. A len of zero or less wipes nothing. A range outside the array
        // makes arraycopy throw, possibly after part of the range has been wiped.
        if (a == null)
            return;
        int rem = len;
        int off = 0;
        int l2;
        // Each pass copies at most one zero buffer, so a len of 2500 goes as 1024, 1024 and 452.
        while ((l2 = rem - off) > 0) {
            if (l2 > zeroBytes.length)
                l2 = zeroBytes.length;
            System.arraycopy(zeroBytes, 0, a, offset + off, l2);
            off += l2;
        }
    }

    /**
     * Overwrites all of the elements of the specified array of
     * arrays with the byte zero.  Each element array is wiped.
     * @param a the array.
     */
    public static void wipeAll(byte[][] a) {
        if (a == null)
            return;
        // Null inner arrays are skipped, because wipe returns on null.
        for (int i=0;i < a.length;i++)
            wipe(a[i]);
    }

    /**
     * Overwrites all of the elements of the specified array with
     * the int zero.
     * @param a the array.
     */
    public static void wipeInts(int[] a) {
        if (a == null)
            return;
        int rem = a.length;
        int off = 0;
        int l2;
        // Same chunking as wipeRange over the whole array, at most 256 ints per pass.
        while ((l2 = rem - off) > 0) {
            if (l2 > zeroInts.length)
                l2 = zeroInts.length;
            System.arraycopy(zeroInts, 0, a, off, l2);
            off += l2;
        }
    }

    /**
     * Overwrites all of the elements of the specified array with
     * the long zero.
     * @param a the array.
     */
    public static void wipeLongs(long[] a) {
        if (a == null)
            return;
        int rem = a.length;
        int off = 0;
        int l2;
        while ((l2 = rem - off) > 0) {
            if (l2 > zeroLongs.length)
                l2 = zeroLongs.length;
            System.arraycopy(zeroLongs, 0, a, off, l2);
            off += l2;
        }
    }

    /**
     * Overwrites all of the elements of the specified array with
     * the char zero.
     * @param a the array.
     */
    public static void wipeChars(char[] a) {
        if (a == null)
            return;
        int rem = a.length;
        int off = 0;
        int l2;
        while ((l2 = rem - off) > 0) {
            if (l2 > zeroChars.length)
                l2 = zeroChars.length;
            System.arraycopy(zeroChars, 0, a, off, l2);
            off += l2;
        }
    }

    /**
     * Clears a sensitive object through its clearSensitiveData. A null object is ignored.
     * @param obj the object.
     */
    public static void clear(SensitiveData obj) {
        if (obj != null)
            obj.clearSensitiveData();
    }

    /**
     * Clears each element of an array of sensitive objects. Null arrays and elements are ignored.
     * @param objs the array.
     */
    public static void clear(SensitiveData[] objs) {
        if (objs == null)
            return;
        for (int i = 0; i < objs.length; i++)
            clear(objs[i]);
    }

    public static void clear(byte[] a) {
        wipe(a);
    }

    public static void clear(char[] a) {
        wipeChars(a);
    }

    public static void clear(byte[][] a) {
        wipeAll(a);
    }

    public static void clearBytes(byte[] a) {
        wipe(a);
    }

    public static void clearChars(char[] a) {
        wipeChars(a);
    }

    public static void clearInts(int[] a) {
        wipeInts(a);
    }

    public static void clearLongs(long[] a) {
        wipeLongs(a);
    }

    public static void clearArray(SensitiveData[] objs) {
        clear(objs);
    }

    public static void clearNumber(SensitiveData obj) {
        clear(obj);
    }

    public static void clearBigNum(SensitiveData obj) {
        clear(obj);
    }

    public static void wipe(SensitiveData obj) {
        clear(obj);
    }

    public static void wipe(char[] a) {
        wipeChars(a);
    }

    public static void wipeBytes(byte[] a) {
        wipe(a);
    }

    public static void zero(byte[] a) {
        wipe(a);
    }

    public static void zeroBytes(byte[] a) {
        wipe(a);
    }

    public static void zeroize(SensitiveData obj) {
        clear(obj);
    }

    public static void zeroize(SensitiveData[] objs) {
        clear(objs);
    }

    public static void zeroize(byte[] a) {
        wipe(a);
    }

    public static void zeroizeBytes(byte[] a) {
        wipe(a);
    }
}
