package com.rsa.jcm.ec;

/**
 * Squaring over GF(2) moves bit i to bit 2i.
 */
final class SquareTable {

    /** SPREAD[b] holds bit i of the byte b at bit 2i. */
    static final int[] SPREAD = new int[256];

    static {
        for (int b = 0; b < 256; b++) {
            int s = 0;
            for (int i = 0; i < 8; i++) {
                s |= ((b >>> i) & 1) << (2 * i);
            }
            SPREAD[b] = s;
        }
    }

    private SquareTable() {
    }
}
