package com.rsa.jcm.ec;

import com.rsa.crypto.BadPaddingException;
import com.rsa.crypto.JCMCloneable;
import com.rsa.crypto.SecureRandom;

import java.io.Serializable;

/**
 * A padding scheme: pad fills a block in place and unpad returns the data length left.
 */
public interface Padding extends JCMCloneable, Serializable {
    int pad(byte[] buf, int offset, int dataLen, int blockLen, Object params, SecureRandom random) throws BadPaddingException;

    int unpad(byte[] buf, int offset, int dataLen, Object params) throws BadPaddingException;

    int padLength(int dataLen, int blockLen);

    String getAlg();
}
