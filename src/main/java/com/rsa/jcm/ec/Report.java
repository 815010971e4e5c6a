package com.rsa.jcm.ec;

/**
 * The kind of algorithm whose known-answer test SelfTestGuard.recordReport asks for.
 */
public enum Report {
    ASYMMETRIC, RANDOM, CIPHER, DIGEST, KDF
}
