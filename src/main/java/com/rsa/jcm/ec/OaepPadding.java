package com.rsa.jcm.ec;

import com.rsa.crypto.AlgorithmParams;

/**
 * A padding for RSA: it takes algorithm parameters and limits the data in one block.
 */
public interface OaepPadding extends Padding {
    void setAlgorithmParams(AlgorithmParams params);

    int maxInputLength(int blockLen);
}
