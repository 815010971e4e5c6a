package com.rsa.jcm.ec;

/**
 * The single-DES block primitive, handed to the JDK like the AES one.
 */
public final class DesEngine extends BlockCipherEngine {
    public DesEngine() {
        super("DES", 8);
    }

    public int process(byte[] in, int inOff, byte[] out, int outOff) {
        return update(in, inOff, out, outOff);
    }
}
