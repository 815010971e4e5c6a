package com.rsa.jcm.ec;

import com.rsa.crypto.AlgorithmParams;
import com.rsa.crypto.BadPaddingException;
import com.rsa.crypto.IllegalBlockSizeException;
import com.rsa.crypto.Key;
import com.rsa.crypto.SecureRandom;

/**
 * An RSA cipher on top of ECB mode that takes either OAEP padding or none. At init it gives the
 * algorithm parameters to the OAEP padding and the random source to the RSA engine. It also limits
 * how many bytes can be buffered, depending on the mode.
 */
public class RsaCipher extends EcbMode {
    public RsaCipher() {
        this(null);
    }

    public RsaCipher(ProviderContext providerContext) {
        super(providerContext);
    }

    public String getAlg() {
        return "RSA/" + getPaddingName();
    }

    public void setPadding(Padding padding) {
        // A null padding is allowed and means no padding, and every other non-OAEP padding is
        // rejected.
        if (padding != null && !(padding instanceof OaepPadding)) {
            throw new BadPaddingException("Invalid Padding for RSA.");
        }
        super.setPadding(padding);
    }

    protected void initEngine(int opmode, Key key, AlgorithmParams algorithmParams, SecureRandom secureRandom) {
        super.initEngine(opmode, key, algorithmParams, secureRandom);
        if (this.padding != null && (this.padding instanceof OaepPadding)) {
            ((OaepPadding) this.padding).setAlgorithmParams(algorithmParams);
        }
        ((RawRsaCipher) this.engine).setRandom(secureRandom);
    }

    public int getOutputSize(int inputLength) {
        // In mode 0 the output size is simply the input length.
        if (this.mode == 0) {
            return inputLength;
        }
        return super.getOutputSize(inputLength);
    }

    public int getMaxInputLen() {
        if (this.padding == null) {
            return getBlockSize();
        }
        // The cast holds because setPadding only lets through OaepPadding or null.
        return ((OaepPadding) this.padding).maxInputLength(getBlockSize());
    }

    @Override
    public int update(byte[] in, int inOff, int len, byte[] out, int outOff) {
        // In mode 1 the buffered bytes plus the new ones may not exceed getMaxInputLen. For
        // example, 100 buffered bytes plus 100 new ones against a limit of 190 throws. In mode 2
        // the limit is the block size instead, and any other mode goes straight to update.
        if (this.mode == 1 && len + this.bufferedLength > getMaxInputLen()) {
            throw new IllegalBlockSizeException("Input data length exceeded max of " + getMaxInputLen());
        } else if (this.mode != 2 || len + this.bufferedLength <= getBlockSize()) {
            return super.update(in, inOff, len, out, outOff);
        } else {
            throw new IllegalBlockSizeException("Input data length exceeded max of " + getBlockSize());
        }
    }
}
