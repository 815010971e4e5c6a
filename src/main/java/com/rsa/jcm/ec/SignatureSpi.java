package com.rsa.jcm.ec;

import com.rsa.crypto.SignatureException;

/**
 * Signs and verifies whole blocks that the caller has already formatted.
 */
public interface SignatureSpi {
    int getSignatureSize();

    int sign(byte[] digest, int dOffset, int dLen, byte[] sig, int outOffset)
            throws SignatureException;

    boolean verify(byte[] hash, int hOffset, int hLen, byte[] sig, int sOffset, int sigLen)
            throws SignatureException;
}
