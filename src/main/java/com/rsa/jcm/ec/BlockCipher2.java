/*
 * Contract for a keyed block cipher that is initialised with a mode and key and then transforms
 * single blocks between caller-supplied arrays at given offsets.
 */
package com.rsa.jcm.ec;

import com.rsa.crypto.InvalidKeyException;
import com.rsa.crypto.JCMCloneable;
import com.rsa.crypto.Key;
import com.rsa.crypto.SensitiveData;

import java.io.Serializable;

public interface BlockCipher2 extends JCMCloneable, SensitiveData, Serializable {
   void init(int mode, Key key) throws InvalidKeyException;

   int encryptBlock(byte[] input, int inputOffset, byte[] output, int outputOffset);

   int decryptBlock(byte[] input, int inputOffset, byte[] output, int outputOffset);

   int getBlockSize();

   String getAlg();

   int getOutputSize(int inputLen);
}
