package com.rsa.jcm.ec;

import com.rsa.crypto.MessageDigest;

/**
 * A message digest that works on fixed-size blocks, as HMAC needs.
 */
public interface DigestBase2 extends MessageDigest {
    int getBlockSize();
}
