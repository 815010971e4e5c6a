package com.rsa.jcm.ec;

import com.rsa.crypto.AlgorithmParams;
import com.rsa.crypto.InvalidAlgorithmParameterException;
import com.rsa.crypto.InvalidKeyException;
import com.rsa.crypto.MAC;
import com.rsa.crypto.SecretKey;

import java.util.Arrays;

public final class Hmac extends CipherBase implements MAC {

  public Hmac(ProviderContext ctx,
      DigestBase2 digest) {
    super(ctx);
    this.digest = digest;
    this.blockSize = this.digest.getBlockSize();
  }

  /**
   * Builds the inner and outer padded keys in keyPads and feeds the inner pad, so update can run
   * right after init.
   */
  public void init(SecretKey key)
      throws InvalidKeyException {
    this.digest.reset();
    byte[] keyData = key.getKeyData();

    // Keys longer than the block size are replaced by their digest.
    int keyLen = keyData.length;
    // A long key is hashed and the digest is written over the start of the same array. After this,
    // keyLen is the digest size and must fit in blockSize.
    if (keyData.length > this.blockSize) {
      this.digest.update(keyData, 0, keyData.length);
      keyLen = this.digest.digest(keyData, 0);
    }

    if (this.keyPads == null)
      this.keyPads = new byte[2 * this.blockSize];
    else {
      // Old pads are wiped before reuse. The fills below then cover every byte past keyLen.
      Zeroizer.wipe(this.keyPads);
    }
    System.arraycopy(keyData, 0, this.keyPads, 0, keyLen);
    System.arraycopy(keyData, 0, this.keyPads, this.blockSize, keyLen);

    // The key bytes from getKeyData are zeroized once copied into both halves of keyPads.
    Zeroizer.zeroizeBytes(keyData);

    // First half holds the inner padded key, second half the outer padded key.
    int j = 0;
    for (j = 0; j < keyLen; j++) {
      keyPads[j] ^= IPAD_BYTE;
      keyPads[this.blockSize + j] ^= OPAD_BYTE;
    }

    // Past the key, the key byte is zero, so each padded byte is the pad byte itself.
    Arrays.fill(this.keyPads, j, this.blockSize, IPAD_BYTE);
    Arrays.fill(this.keyPads, j + this.blockSize, 2 * this.blockSize,
        OPAD_BYTE);

    this.digest.update(this.keyPads, 0, this.blockSize);
  }

  public void reset(AlgorithmParams params) {
    this.digest.reset();
    this.digest.update(this.keyPads, 0, this.blockSize);
  }

  /**
   * A zero-length update returns without calling the digest.
   */
  public void update(byte[] input, int offset, int length) {
    if (length == 0) {
      return;
    }
    this.digest.update(input, offset, length);
  }

  public void clearSensitiveData() {
    Zeroizer.zeroize(this.digest);
    Zeroizer.zeroizeBytes(this.keyPads);
  }

  public int getMacLength() {
    return this.digest.getDigestSize();
  }

  /**
   * Finishes the inner hash, then hashes the outer pad and the inner result. The reset leaves the
   * object keyed and ready for the next message.
   */
  public int mac(byte[] out, int offset) {
    byte[] innerHash = new byte[this.digest.getDigestSize()];
    int innerLen = this.digest.digest(innerHash, 0);

    this.digest.update(this.keyPads, this.blockSize, this.blockSize);
    this.digest.update(innerHash, 0, innerLen);

    int macLen = this.digest.digest(out, offset);
    Zeroizer.zeroizeBytes(innerHash);

    reset(null);
    return macLen;
  }

  /**
   * The MAC is computed before the length check, so the running state is reset even when this
   * returns false.
   */
  public boolean verify(byte[] expected, int offset, int length) {
    byte[] computed = new byte[this.digest.getDigestSize()];
    mac(computed, 0);

    if (expected.length - offset < computed.length) {
      return false;
    }
    return ByteUtil.rangesEqual(expected, offset, length,
        computed, 0, computed.length);
  }

  public void init(SecretKey key, AlgorithmParams params)
      throws InvalidKeyException, InvalidAlgorithmParameterException {
    init(key);
  }

  public String getAlg() {
    return new StringBuffer().append("HMAC/").append(this.digest.getAlg())
        .toString();
  }

  /**
   * The digest state and pads are cloned separately from the field copy made by super.clone.
   */
  public Object clone() {
    Hmac copy = (Hmac) super.clone();
    copy.digest = ((DigestBase2) CloneHelper.cloneObject(this.digest));
    copy.keyPads = CloneHelper.cloneBytes(this.keyPads);
    copy.blockSize = this.blockSize;
    return copy;
  }

  private static final byte IPAD_BYTE = 54;
  private static final byte OPAD_BYTE = 92;
  private DigestBase2 digest;
  private int blockSize;
  private byte[] keyPads;
}
