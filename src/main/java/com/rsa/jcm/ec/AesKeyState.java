/*
 * Holds the values of one AES key setup (key size in bits, key bytes, block count, nonce, tag and
 * AAD) together with a BlockCipherEngine chosen from the key size; the arrays are stored as
 * passed.
 */
package com.rsa.jcm.ec;

/**
 * Stores key information together with an AES core of 128, 192 or 256 bits.
 */
final class AesKeyState
{
    int keySize;
    byte[] keyBytes;
    int blockCount;
    byte[] nonce;
    byte[] tag;
    byte[] aad;
    BlockCipherEngine core;


    AesKeyState(int keySize, int blockCount, byte[] keyBytes, byte[] nonce,  byte[] tag, byte[] aad)
    {
        this.keySize = keySize;
        this.core = createCore(this.keySize);
        this.keyBytes = keyBytes;
        this.blockCount = blockCount;
        this.nonce = nonce;
        this.tag = tag;
        this.aad = aad;
    }


    /**
     * Any size other than 128, 192 or 256 gives a null core.
     */
    private BlockCipherEngine createCore(int keySize)
    {
        if (keySize == 128) {
            return new BlockCipherEngine();
        }
        else if (keySize == 192) {
            return new BlockCipherEngine();
        }
        else if (keySize == 256) {
            return new BlockCipherEngine();
        }
        else return null;
    }
}
