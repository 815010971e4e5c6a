/*
 * Holds a 128-bit GHASH field element as four ints, with value[3] holding the first four bytes of
 * a block and value[0] the last. When built with tabled set, load also precomputes 32 tables of 16
 * entries from the element, and multiply uses them to write another element times this one into an
 * accumulator. multiplyByX, the right shift with 0xE1 reduction of GHASH's bit-reflected field,
 * builds every table. clearSensitiveData zeroes both the value and the tables, and clone
 * deep-copies both.
 */
package com.rsa.jcm.ec;

import com.rsa.crypto.CryptoException;
import com.rsa.crypto.JCMCloneable;
import com.rsa.crypto.SensitiveData;

import java.io.Serializable;

/**
 * GHASH state.
 */
public final class GhashState implements JCMCloneable, SensitiveData,
        Serializable {

    private static final int NUM_TABLES = 32;
    private static final int ENTRIES_PER_TABLE = 16;

    private static final int[] REDUCTION = {
        0, 0, 0, 0xE1000000 /* -520093696 */
    };

    private boolean tabled = false;

    int[] value = new int[4];

    /**
     * tables[i][m] is the loaded element times the 4-bit pattern m, where bit 8 stands for x^(4i)
     * down to bit 1 for x^(4i+3). It is null unless tabled was set, and multiply reads it, so
     * multiply needs a tabled state that has been loaded.
     */
    int[][][] tables;

    public GhashState() {
        this(false);
    }

    public GhashState(boolean tabled) {
        this.tabled = tabled;
        if (this.tabled) {
            tables = new int[NUM_TABLES][ENTRIES_PER_TABLE][4];
        }
    }

    /**
     * Reads 16 bytes big-endian from srcOff, so src needs 16 bytes there. The tables are rebuilt
     * from the new value on each load, while clear and xor leave them as they are.
     */
    public void load(byte[] src, int srcOff) {
        value[3] = ((src[srcOff] & 0xFF) << 24)
                | ((src[++srcOff] & 0xFF) << 16) | ((src[++srcOff] & 0xFF) << 8)
                | (src[++srcOff] & 0xFF);

        value[2] = ((src[++srcOff] & 0xFF) << 24)
                | ((src[++srcOff] & 0xFF) << 16) | ((src[++srcOff] & 0xFF) << 8)
                | (src[++srcOff] & 0xFF);

        value[1] = ((src[++srcOff] & 0xFF) << 24)
                | ((src[++srcOff] & 0xFF) << 16) | ((src[++srcOff] & 0xFF) << 8)
                | (src[++srcOff] & 0xFF);

        value[0] = ((src[++srcOff] & 0xFF) << 24)
                | ((src[++srcOff] & 0xFF) << 16) | ((src[++srcOff] & 0xFF) << 8)
                | (src[++srcOff] & 0xFF);

        if (tabled) {
            buildTables();
        }
    }

    public void clear() {
        value[0] = 0;
        value[1] = 0;
        value[2] = 0;
        value[3] = 0;
    }

    public void xor(GhashState other) {
        value[0] ^= other.value[0];
        value[1] ^= other.value[1];
        value[2] ^= other.value[2];
        value[3] ^= other.value[3];
    }

    /**
     * Each table starts one multiplication by x past the previous table's entry 1 (x^(4i-1)), so
     * tables[i][8] is the element times x^(4i). The XOR loop builds composite entries from smaller
     * ones: j = 2 makes entry 3, j = 4 makes 5 to 7, and j = 8 makes 9 to 15; for example, entry
     * 10 = entry 8 ^ entry 2.
     */
    private void buildTables() {
        for (int i = 0; i < NUM_TABLES; i++) {
            if (i == 0) {
                tables[i][8] = CloneHelper.cloneInts(value);
            } else {
                // continue from the last single-bit entry of the previous table
                multiplyByX(tables[i - 1][1], tables[i][8]); 
            }
            
            // entries 4, 2 and 1 are successive multiples by x
            multiplyByX(tables[i][8], tables[i][4]);
            multiplyByX(tables[i][4], tables[i][2]);
            multiplyByX(tables[i][2], tables[i][1]);
            
            // remaining entries are XOR combinations of the single-bit entries
            for(int j = 2; j < ENTRIES_PER_TABLE; j = j + j) {
                for(int k = 1; k < j; k++) {
                    tables[i][j + k][0] = tables[i][j][0] ^ tables[i][k][0];
                    tables[i][j + k][1] = tables[i][j][1] ^ tables[i][k][1];
                    tables[i][j + k][2] = tables[i][j][2] ^ tables[i][k][2];
                    tables[i][j + k][3] = tables[i][j][3] ^ tables[i][k][3];
                }
            }
        }
    }

    /**
     * Overwrites accum with other times the loaded element and does not read this.value. other's
     * words are copied to locals first, so accum may be other. The word from value[3] meets tables
     * 0 to 7, value[2] tables 8 to 15, and so on; a word's lowest nibble, taken first here, meets
     * the last of its eight tables, and its top nibble meets the first.
     */
    public void multiply(GhashState other, GhashState accum) {
        int word1 = other.value[3];
        int word2 = other.value[2];
        int word3 = other.value[1];
        int word4 = other.value[0];
        
        // start with the lowest nibble of each word
        int vec1 = word1 & 0xF; 
        int vec2 = word2 & 0xF;
        int vec3 = word3 & 0xF;
        int vec4 = word4 & 0xF;
        accum.value[0] = tables[7][vec1][0] ^ tables[15][vec2][0] ^ tables[23][vec3][0] ^ tables[31][vec4][0];
        accum.value[1] = tables[7][vec1][1] ^ tables[15][vec2][1] ^ tables[23][vec3][1] ^ tables[31][vec4][1];
        accum.value[2] = tables[7][vec1][2] ^ tables[15][vec2][2] ^ tables[23][vec3][2] ^ tables[31][vec4][2];
        accum.value[3] = tables[7][vec1][3] ^ tables[15][vec2][3] ^ tables[23][vec3][3] ^ tables[31][vec4][3];
        
        // then accumulate the remaining nibbles
        for (int i = NUM_TABLES / 4 - 2; i >= 0; i--) {   
            word1 = word1 >>> 4;
            word2 = word2 >>> 4;
            word3 = word3 >>> 4;
            word4 = word4 >>> 4;                    
            vec1 = word1 & 0xF; 
            vec2 = word2 & 0xF;
            vec3 = word3 & 0xF;
            vec4 = word4 & 0xF;
            
            accum.value[0] ^= tables[i][vec1][0] ^ tables[i + 8][vec2][0] ^ tables[i + 16][vec3][0] ^ tables[i + 24][vec4][0];
            accum.value[1] ^= tables[i][vec1][1] ^ tables[i + 8][vec2][1] ^ tables[i + 16][vec3][1] ^ tables[i + 24][vec4][1];
            accum.value[2] ^= tables[i][vec1][2] ^ tables[i + 8][vec2][2] ^ tables[i + 16][vec3][2] ^ tables[i + 24][vec4][2];
            accum.value[3] ^= tables[i][vec1][3] ^ tables[i + 8][vec2][3] ^ tables[i + 16][vec3][3] ^ tables[i + 24][vec4][3];
        }
    }
    
    /**
     * multiply_x - multiply 128-bit value times x
     */
    private static void multiplyByX(int[] xin, int[] xout) {
        // shift right once; if the bit shifted out was set,
        // XOR in the reduction constant (0xE1 in the top byte)

        shiftRight1(xin, xout);
        if ((xin[0] & 0x1) != 0x0) {
            xout[3] ^= REDUCTION[3];
        }
    }

    /**
     * Shifts the 128-bit value right by one, with value[3] as the high word and each word's low
     * bit carried into the top of the next lower word. xin and xout must be different arrays,
     * because xout words are written before the xin words beside them are read.
     */
    private static void shiftRight1(int[] xin, int[] xout) {
        xout[3] = xin[3] >>> 1;

        /* MSB from next word */
        xout[2] = (xin[2] >>> 1);
        xout[2] |= (xin[3] << 31);

        /* MSB from next word */
        xout[1] = (xin[1] >>> 1);
        xout[1] |= (xin[2] << 31);

        /* MSB from next word */
        xout[0] = (xin[0] >>> 1);
        xout[0] |= (xin[1] << 31);
    }

    /**
     * Writes value[3] at offset 0 and value[0] at offset 12, the same word order that load reads.
     */
    public byte[] toOctetString() {
        byte[] retain = new byte[16];

        ByteUtil.writeInt(value[0], retain, 12);
        ByteUtil.writeInt(value[1], retain, 8);
        ByteUtil.writeInt(value[2], retain, 4);
        ByteUtil.writeInt(value[3], retain, 0);

        return retain;
    }

    /**
     * Like equals, uses only value, so the tabled flag and the tables affect neither, and equal
     * states hash alike.
     */
    public int hashCode() {
        int hash = 0;
        hash += value[0] * 3;
        hash += value[1] * 3;
        hash += value[2] * 3;
        hash += value[3] * 3;
        return hash;
    }
    
    public boolean equals(Object o) {
        if (!(o instanceof GhashState)) {
            return false;
        } else {
            GhashState gs = (GhashState) o;
            return value[0] == gs.value[0] && value[1] == gs.value[1]
                    && value[2] == gs.value[2] && value[3] == gs.value[3];
        }
    }

    /**
     * Unlike clear, also zeroes every table entry.
     */
    public void clearSensitiveData() {
        clear();
        if (tables != null) {
            for (int i = 0; i < tables.length; i++) {
                for (int j = 0; j < tables[0].length; j++) {
                    Zeroizer.clearInts(tables[i][j]);
                }
            }
        }
    }
    
    /**
     * The value and every table entry are cloned, so loads or clears on the copy leave the
     * original unchanged.
     */
    public Object clone() {
        try {
            GhashState copy = (GhashState) super.clone();
            copy.value = CloneHelper.cloneInts(value);
            if (tables != null) {
                copy.tables = new int[NUM_TABLES][ENTRIES_PER_TABLE][4];
                for (int i = 0; i < tables.length; i++) {
                    for (int j = 0; j < tables[0].length; j++) {
                        copy.tables[i][j] = CloneHelper.cloneInts(tables[i][j]);
                    }
                }
            }
            return copy;
        } catch(CloneNotSupportedException e) {
            throw new CryptoException("Object.clone() unexpectedly threw CloneNotSupportedException.");
        }
    }
}
