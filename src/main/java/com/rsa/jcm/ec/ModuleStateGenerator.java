package com.rsa.jcm.ec;

import com.rsa.crypto.CryptoException;

public final class ModuleStateGenerator {

    private static final byte[] moduleHash = ByteUtil.intToBytes(ModuleStateGenerator.class.hashCode());
    private static BigNumber generator;


    static {
        // Counter seeded from the current time, shifted into the upper bits
        long seed = System.currentTimeMillis() << 22;
        // Eight bytes match the counter slot, positions 4 to 11 of the result.
        byte[] buffer = new byte[8];
        ByteUtil.writeLong(seed, buffer, 0);
        generator = new BigNumber(buffer, 0, buffer.length);
    }

    /**
     * Generate a 12 byte array: four bytes derived from this class's
     * hash code, followed by eight bytes of a time-seeded counter that
     * is incremented on every call.
     * <p/>
     * This method is synchronized so that concurrent calls each see a
     * distinct counter value.
     */
    public static synchronized byte[] generateState() {
        byte[] retval = new byte[12];
        System.arraycopy(moduleHash, 0, retval, 0, 4);
        // Incremented before writing, so even the first call returns a value past the time seed
        // and no two calls share a counter value.
        generator.add(1);
        try {
            generator.writeBytes(retval, 4, retval.length - 4);
        } catch (CryptoException ex) {
            // Callers see only an unchecked SecurityException, without the CryptoException as its
            // cause.
            throw new SecurityException("Invalid module state.");
        }
        return retval;
    }
}
