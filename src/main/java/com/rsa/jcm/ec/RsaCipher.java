package com.rsa.jcm.ec;

import com.rsa.crypto.AlgorithmParams;
import com.rsa.crypto.BadPaddingException;
import com.rsa.crypto.IllegalBlockSizeException;
import com.rsa.crypto.Key;
import com.rsa.crypto.SecureRandom;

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

    /**
     * Only OAEP padding or no padding is accepted; any other padding throws.
     */
    public void setPadding(Padding padding) {
        if (padding != null && !(padding instanceof OaepPadding)) {
            throw new BadPaddingException("Invalid Padding for RSA.");
        }
        super.setPadding(padding);
    }

    protected void initEngine(int i, Key key, AlgorithmParams algorithmParams, SecureRandom secureRandom) {
        super.initEngine(i, key, algorithmParams, secureRandom);
        if (this.padding != null && (this.padding instanceof OaepPadding)) {
            ((OaepPadding) this.padding).setAlgorithmParams(algorithmParams);
        }
        ((RawRsaCipher) this.engine).setRandom(secureRandom);
    }

    /**
     * In mode 0 the output size equals the input size.
     */
    public int getOutputSize(int i) {
        if (this.mode == 0) {
            return i;
        }
        return super.getOutputSize(i);
    }

    public int getMaxInputLen() {
        // With no padding the limit is a whole modulus-sized block. OAEP reduces the limit by its
        // own overhead.
        if (this.padding == null) {
            return getBlockSize();
        }
        return ((OaepPadding) this.padding).maxInputLength(getBlockSize());
    }

    @Override // com.rsa.jcm.ec.EcbMode, com.rsa.jcm.ec.BufferedBlockCipher
    public int update(byte[] bArr, int i, int i2, byte[] bArr2, int i3) {
        // Bytes already buffered count toward the limit, so an overlong message fails here rather
        // than at doFinal. In mode 1 the limit is the padded maximum and in mode 2 it is the block
        // size. For example, with 256-byte blocks, 200 bytes buffered and 100 more in mode 2 gives
        // 300, which throws.
        if (this.mode == 1 && i2 + this.bufferedLength > getMaxInputLen()) {
            throw new IllegalBlockSizeException("Input data length exceeded max of " + getMaxInputLen());
        } else if (this.mode != 2 || i2 + this.bufferedLength <= getBlockSize()) {
            return super.update(bArr, i, i2, bArr2, i3);
        } else {
            throw new IllegalBlockSizeException("Input data length exceeded max of " + getBlockSize());
        }
    }
}
