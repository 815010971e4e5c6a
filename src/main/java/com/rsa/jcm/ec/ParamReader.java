/*
 * Reads typed values from AlgInputParams by name. get methods return the given default when the
 * entry is absent, and require methods throw InvalidAlgorithmParameterException naming the missing
 * parameter. Each method casts the stored object to its expected type, so an entry of another type
 * fails with ClassCastException rather than falling back to the default.
 */
package com.rsa.jcm.ec;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.InvalidAlgorithmParameterException;

public class ParamReader {
    
    /**
     * A present entry is unboxed; def is returned only when get gives null.
     */
    public static int getInt(AlgInputParams params, String name, int def) {
        Integer value = (Integer)params.get(name);
        if(value == null) {
            return def;
        } else {
            return value.intValue();
        }
    }

    /**
     * Returns the array as params gives it, with no copy made here; getBytesCopy goes through
     * CloneHelper.cloneBytes instead.
     */
    public static byte[] getBytes(AlgInputParams params, String name, byte[] def) {
        byte[] bytes = (byte[])params.get(name);
        if(bytes == null) {
            return def;
        } else {
            return bytes;
        }
    }

    /**
     * The default is returned as given, without a copy; only an array found under the name is
     * cloned.
     */
    public static byte[] getBytesCopy(AlgInputParams params, String name, byte[] def) {
        byte[] bytes = (byte[])params.get(name);
        if(bytes == null) {
            return def;
        } else {
            return CloneHelper.cloneBytes(bytes);
        }
    }

    /**
     * Unlike requireBytesCopy, passes on whatever array params.get returns without cloning it.
     */
    public static byte[] requireBytes(AlgInputParams params, String name) {
        byte[] bytes = (byte[])params.get(name);
        if(bytes == null) {
            throw new InvalidAlgorithmParameterException("Expected " + name + " parameter not present.");
        }
        return bytes;
    }
    
    public static byte[] requireBytesCopy(AlgInputParams params, String name) {
        byte[] bytes = (byte[])params.get(name);
        if(bytes == null) {
            throw new InvalidAlgorithmParameterException("Expected " + name + " parameter not present.");
        }
        return CloneHelper.cloneBytes(bytes);
    }

    /**
     * The cast is to Long, so an Integer stored under the name fails the cast instead of being
     * widened.
     */
    public static long getLong(AlgInputParams params, String name, long def) {
        Long value = (Long)params.get(name);
        if(value == null) {
            return def;
        } else {
            return value.longValue();
        }
    }

    public static int requireInt(AlgInputParams params, String name) {
        Integer value = (Integer)params.get(name);
        if(value == null) {
            throw new InvalidAlgorithmParameterException("Expected "
                    + name + " parameter not present.");
        }
        return value.intValue();
    }

    public static long requireLong(AlgInputParams params, String name) {
        Long value = (Long)params.get(name);
        if(value == null) {
            throw new InvalidAlgorithmParameterException("Expected "
                    + name + " parameter not present.");
        }
        return value.longValue();
    }

    public static String getString(AlgInputParams params, String name, String def) {
        String value = (String)params.get(name);
        if(value == null) {
            return def;
        } else {
            return value;
        }
    }

    public static String requireString(AlgInputParams params, String name) {
        String value = (String)params.get(name);
        if(value == null) {
            throw new InvalidAlgorithmParameterException("Expected "
                    + name + " parameter not present.");
        }
        return value;
    }
    
    /**
     * A stored Boolean.FALSE is returned as false; def is used only when the entry is missing.
     */
    public static boolean getBoolean(AlgInputParams params, String name, boolean def) {
        Boolean b = (Boolean)params.get(name);
        if(b == null) {
            return def;
        } else {
            return b.booleanValue();
        }
    }
}
