package com.rsa.jcm.ec;

import com.rsa.crypto.AlgorithmParams;
import com.rsa.crypto.InvalidAlgorithmParameterException;
import com.rsa.crypto.InvalidKeyException;
import com.rsa.crypto.MAC;
import com.rsa.crypto.MessageDigest;
import com.rsa.crypto.SecretKey;

import java.util.Arrays;

public final class Hmac extends CipherBase implements MAC {

  public Hmac(ProviderContext paramProviderContext,
      DigestBase2 paramDigestBase2) {
    super(paramProviderContext);
    this.digest = paramDigestBase2;
    this.blockSize = this.digest.getBlockSize();
  }

  /**
   * Builds the inner and outer padded keys in keyPads and feeds the inner pad, so update can run
   * right after init.
   */
  public void init(SecretKey paramSecretKey)
      throws InvalidKeyException {
    ((MessageDigest) this.digest).reset();
    byte[] arrayOfByte1 = paramSecretKey.getKeyData();

    // Keys longer than the block size are replaced by their digest.
    int i = arrayOfByte1.length;
    // A long key is hashed and the digest is written over the start of the same array. After this,
    // i is the digest size and must fit in blockSize.
    if (arrayOfByte1.length > this.blockSize) {
      ((MessageDigest) this.digest).update(arrayOfByte1, 0, arrayOfByte1.length);
      i = ((MessageDigest) this.digest).digest(arrayOfByte1, 0);
    }

    if (this.keyPads == null)
      this.keyPads = new byte[2 * this.blockSize];
    else {
      // Old pads are wiped before reuse. The fills below then cover every byte past i.
      Zeroizer.wipe(this.keyPads);
    }
    System.arraycopy(arrayOfByte1, 0, this.keyPads, 0, i);
    System.arraycopy(arrayOfByte1, 0, this.keyPads, this.blockSize, i);

    // The key bytes from getKeyData are zeroized once copied into both halves of keyPads.
    Zeroizer.zeroizeBytes(arrayOfByte1);

    // First half holds the inner padded key, second half the outer padded key.
    int j = 0;
    for (j = 0; j < i; j++) {
      keyPads[j] ^= IPAD_BYTE;
      keyPads[this.blockSize + j] ^= OPAD_BYTE;
    }

    // Past the key, the key byte is zero, so each padded byte is the pad byte itself.
    Arrays.fill(this.keyPads, j, this.blockSize, IPAD_BYTE);
    Arrays.fill(this.keyPads, j + this.blockSize, 2 * this.blockSize,
        OPAD_BYTE);

    ((MessageDigest) this.digest).update(this.keyPads, 0, this.blockSize);
  }

  public void reset(AlgorithmParams paramAlgorithmParams) {
    ((MessageDigest) this.digest).reset();
    ((MessageDigest) this.digest).update(this.keyPads, 0, this.blockSize);
  }

  /**
   * A zero-length update returns without calling the digest.
   */
  public void update(byte[] paramArrayOfByte, int paramInt1, int paramInt2) {
    if (paramInt2 == 0) {
      return;
    }
    ((MessageDigest) this.digest).update(paramArrayOfByte, paramInt1, paramInt2);
  }

  public void clearSensitiveData() {
    Zeroizer.zeroize(this.digest);
    Zeroizer.zeroizeBytes(this.keyPads);
  }

  public int getMacLength() {
    return ((MessageDigest) this.digest).getDigestSize();
  }

  /**
   * Finishes the inner hash, then hashes the outer pad and the inner result. The reset leaves the
   * object keyed and ready for the next message.
   */
  public int mac(byte[] paramArrayOfByte, int paramInt) {
    byte[] arrayOfByte = new byte[((MessageDigest) this.digest).getDigestSize()];
    int i = ((MessageDigest) this.digest).digest(arrayOfByte, 0);

    ((MessageDigest) this.digest).update(this.keyPads, this.blockSize, this.blockSize);
    ((MessageDigest) this.digest).update(arrayOfByte, 0, i);

    int j = ((MessageDigest) this.digest).digest(paramArrayOfByte, paramInt);
    Zeroizer.zeroizeBytes(arrayOfByte);

    reset(null);
    return j;
  }

  /**
   * The MAC is computed before the length check, so the running state is reset even when this
   * returns false.
   */
  public boolean verify(byte[] paramArrayOfByte, int paramInt1, int paramInt2) {
    byte[] arrayOfByte = new byte[((MessageDigest) this.digest).getDigestSize()];
    mac(arrayOfByte, 0);

    if (paramArrayOfByte.length - paramInt1 < arrayOfByte.length) {
      return false;
    }
    return ByteUtil.rangesEqual(paramArrayOfByte, paramInt1, paramInt2,
        arrayOfByte, 0, arrayOfByte.length);
  }

  public void init(SecretKey paramSecretKey, AlgorithmParams paramAlgorithmParams)
      throws InvalidKeyException, InvalidAlgorithmParameterException {
    init(paramSecretKey);
  }

  public String getAlg() {
    return new StringBuffer().append("HMAC/").append(((MessageDigest) this.digest).getAlg())
        .toString();
  }

  /**
   * The digest state and pads are cloned separately from the field copy made by super.clone.
   */
  public Object clone() {
    Hmac localHmac = (Hmac) super.clone();
    localHmac.digest = ((DigestBase2) CloneHelper.cloneObject(this.digest));
    localHmac.keyPads = CloneHelper.cloneBytes(this.keyPads);
    localHmac.blockSize = this.blockSize;
    return localHmac;
  }

  private static final byte IPAD_BYTE = 54;
  private static final byte OPAD_BYTE = 92;
  private DigestBase2 digest;
  private int blockSize;
  private byte[] keyPads;
}
