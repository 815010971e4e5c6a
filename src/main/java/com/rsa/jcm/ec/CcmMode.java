package com.rsa.jcm.ec;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.AlgorithmParams;
import com.rsa.crypto.BadPaddingException;
import com.rsa.crypto.IllegalBlockSizeException;
import com.rsa.crypto.InvalidAlgorithmParameterException;
import com.rsa.crypto.InvalidKeyException;
import com.rsa.crypto.Key;
import com.rsa.crypto.SecureRandom;

/**
 * CCM authenticated encryption: a CBC-MAC over a formatted first block, the associated data and
 * the payload, with CTR mode encrypting both the payload and the tag. The AAD and payload lengths
 * are fixed before any data, because they are encoded into the first MAC block.
 */
public final class CcmMode extends BaseCipher {
  private static final int BLOCK_SIZE = 16;

  private int macLength = BLOCK_SIZE;
  private long authDataLength;
  private long payloadLength;
  private long authDataProcessed;
  private byte[] aadBuffer = new byte[BLOCK_SIZE];
  private int aadBufferLength;
  private long payloadProcessed;
  private byte[] cbcMacState = new byte[BLOCK_SIZE];
  private byte[] nonce;

  private byte[] tagBuffer = new byte[BLOCK_SIZE];
  private int tagBufferLength;

  private CbcMode cbcEngine;
  private CtrEngine ctrEngine;

  public CcmMode(ProviderContext module) {
    super(module);
    cbcEngine = new CbcMode(module);
    ctrEngine = new CtrEngine(module);
  }

  String getModeName() {
    return "CCM";
  }

  public int getOutputSize(int len) {
    // Always adds a full macLength, in either direction.
    return len + macLength;
  }

  public void setEngine(BlockCipher cipher) {
    cbcEngine.setEngine(cipher);
    ctrEngine.setEngine(cipher);
  }

  public String getAlg() {
    String mode = getModeName();
    if (mode.length() > 0) mode += "/";
    return cbcEngine.engine.getAlg() + "/" +
      mode + getPaddingName();
  }

  public int getBlockSize() {
    return BLOCK_SIZE;
  }

  void finishReInit() {
    // Rewinds counters and MAC state while keeping the key already loaded into the engines.
    initWithKey(null);
  }

  void prepare() {
    // Zeroes contents only; the length counters are left unchanged.
    Zeroizer.zeroBytes(cbcMacState);
    Zeroizer.zeroBytes(tagBuffer);
    Zeroizer.zeroBytes(aadBuffer);
  }

  private void resetCounters() {
    authDataProcessed = payloadProcessed = tagBufferLength =
        aadBufferLength = 0;
  }

  public void init(int mode, Key key, AlgorithmParams params, SecureRandom random)
    throws InvalidAlgorithmParameterException, InvalidKeyException {
    super.init(mode, key, params, random);
    initWithKey(key);
  }

  protected void initEngine(int mode, Key key, AlgorithmParams params,
    SecureRandom random) {
  }

  protected void reInitEngine(AlgorithmParams params) {
  }

  public int doFinal(byte[] outBuffer, int outOffset) throws BadPaddingException,
    IllegalBlockSizeException {
    checkInitialized();

    int result = 0;

    // Mode 1 encrypts. It refuses to finish until exactly the declared number of AAD and payload
    // bytes has been seen.
    if (mode == 1) {
      if (authDataProcessed < authDataLength)
        throw new IllegalBlockSizeException("Insufficient associated data.");
      if (payloadProcessed < payloadLength)
        throw new IllegalBlockSizeException("Insufficient data.");
      // Any buffered partial block is zero-padded into the MAC before the tag is formed.
      if (aadBufferLength > 0)
        processAad(null, 0, 0, true);
      // Restarts the counter so the tag uses the keystream block that initCtrEngine held back from
      // the payload.
      ctrEngine.reInit(null);
      
      //Now encrypt CBC-MAC-state to get the tag
      byte[] temp = new byte[BLOCK_SIZE];
      ctrEngine.process(cbcMacState, 0, temp, 0, cbcMacState.length);
      // Only macLength bytes of the encrypted MAC are emitted, so outBuffer needs that much room
      // at outOffset.
      System.arraycopy(temp, 0, outBuffer, outOffset, macLength);
      result = macLength;
    }

    if (mode == 2) {
      // Compares the tag decrypted during update with the MAC computed over the decrypted payload.
      // Only the first macLength bytes count.
      if (!ByteUtil.rangesEqual(tagBuffer, 0, macLength,
          cbcMacState, 0, macLength))
        throw new IllegalBlockSizeException("CCM MAC validation failed.");
    }

    // Reached only after a tag has been written or verified, because a failed check throws first.
    reInit(null);

    return result;
  }

  void setAlgorithmParams(AlgorithmParams p) throws InvalidAlgorithmParameterException {
    this.params = p;

    if (!(p instanceof AlgInputParams))
      throw new InvalidAlgorithmParameterException("Parameters object invalid for algorithm.");
    AlgInputParams params = (AlgInputParams)p;

    // A packed IV has this layout: byte 0 is the MAC length, bytes 1-8 the AAD length, bytes 9-16
    // the payload length, and the rest the nonce. A 24 to 30 byte IV therefore carries a 7 to 13
    // byte nonce.
    byte[] spec = (byte[])params.get("iv");

    if (spec != null) {
      if (spec.length < 24 || spec.length > 30) {
        throw new InvalidAlgorithmParameterException("Invalid IV: " //$NON-NLS-1$
            + "Expected between 24 and 30 bytes of IV."); //$NON-NLS-1$
      }
      // Read the IV parameters
      macLength = spec[0];
      authDataLength = ByteUtil.readLong(spec, 1, 8);
      payloadLength = ByteUtil.readLong(spec, 9, 8);

      nonce = new byte[spec.length - 17];
      System.arraycopy(spec, 17, nonce, 0, nonce.length);
    } else {
      macLength = ParamReader.getInt(params,
          "macLen", cbcEngine.engine.getBlockSize());
      authDataLength = ParamReader.getLong(params,
          "authDataLen", 0L);
      payloadLength = ParamReader.requireLong(params, "payloadLen");

      nonce = ParamReader.requireBytes(params, "nonce");
      // A nonce of n bytes leaves 15 - n bytes for the length or counter field. That is 2 to 8
      // bytes for this range.
      if (nonce.length < 7 || nonce.length > 13) {
        throw new InvalidAlgorithmParameterException("Expected " +
            "between 7 and 13 bytes of nonce.");
      }
    }
    // The payload length must fit in the q = 15 - nonce length bytes after the nonce, or it
    // overwrites the nonce in the first MAC block and the counter runs into it.
    int q = 15 - nonce.length;
    if (q < 8 && (payloadLength >>> (8 * q)) != 0)
      throw new InvalidAlgorithmParameterException("Payload too long for the nonce length.");
  }

  public int update(byte[] inBuffer, int inOffset, int inLength, byte[] outBuffer,
    int outOffset) {
    checkInitialized();

    if (inLength <= 0) return 0;

    int inPos = 0;

    // Process AAD if we are still in AAD phase
    if (authDataLength > authDataProcessed) {
      // While declared AAD is outstanding, update input is taken as AAD first. With 20 bytes of
      // AAD pending and 30 bytes of input, 20 bytes go to the MAC as AAD and the other 10 are
      // payload.
      long remaining = authDataLength - authDataProcessed;
      if (inLength <= remaining) {
        // The AAD segment is zero-padded on its own once it is complete, so payload bytes never
        // share a MAC block with AAD.
        processAad(
            inBuffer, inOffset, inLength, inLength == remaining);
        authDataProcessed += inLength;
        return 0;
      }
      // The cast cannot overflow here because remaining is smaller than inLength.
      inPos = (int)remaining;
      processAad(inBuffer, inOffset, inPos, true);
      authDataProcessed += remaining;
    }

    if (this.mode == 1) {
      // Encrypt the request
      int requestBytes = inLength - inPos;

      // Encryption rejects payload beyond the length already encoded in the first MAC block.
      if (requestBytes > payloadLength - payloadProcessed) {
        throw new IllegalBlockSizeException("Payload data larger than expected.");
      }

      // Plaintext joins the same CBC-MAC chain as the AAD. A partial trailing block stays buffered
      // until doFinal.
      processAad(inBuffer, inOffset + inPos, requestBytes, false);
      inPos += ctrEngine.process(inBuffer, inOffset + inPos,
        outBuffer, outOffset, requestBytes);
      payloadProcessed += requestBytes;
      return requestBytes;
    }
    // Only other case is decrypt
    else {
      int outPos = 0;

      // Decryption input is the ciphertext followed by the encrypted tag. Only the first
      // payloadLength bytes are decrypted as payload.
      if (payloadProcessed < payloadLength) {
        outPos = inLength - inPos;

        // Decrypt no more than the payload still expected; any input
        // beyond it is taken as the tag.
        if (payloadLength - payloadProcessed < outPos) {
          outPos = (int)(payloadLength - payloadProcessed);
        }

        // Now perform decryption
        inPos += ctrEngine.process(inBuffer, inOffset + inPos,
            outBuffer, outOffset, outPos);

        // Feed the decrypted payload into the CBC-MAC
        processAad(outBuffer, outOffset, outPos, false);
        // The MAC is computed over the plaintext just written to outBuffer.
        payloadProcessed += outPos;
      }

      // Check for tag
      if (payloadLength == payloadProcessed && inPos < inLength) {
        // Once tag bytes appear, the last partial payload block is padded into the MAC.
        if (aadBufferLength > 0)
          processAad(null, 0, 0, true);

        // More input than the tag can hold: discard the tag so that
        // verification fails.
        if ( (tagBufferLength + (inLength - inPos)) > macLength) {
          ByteUtil.fill(tagBuffer, 0, tagBuffer.length, (byte)0);
          tagBufferLength = macLength;
        } else {
          // Decrypts at most macLength tag bytes from this call.
          int tagBytes = macLength;
          if ((inLength - inPos) < macLength)
            tagBytes = inLength - inPos;

          // If the tag buffer is empty, restart the CTR engine for the tag
          if (tagBufferLength == 0) {
            // Tag bytes arriving in later calls continue the same keystream.
            ctrEngine.reInit(null);
          }

          // Now use CTR engine to decrypt the tag bytes
          ctrEngine.process(inBuffer, inOffset + inPos,
              tagBuffer, tagBufferLength, tagBytes);
          tagBufferLength += tagBytes;
        }
      }

      // Counts only plaintext bytes; tag bytes produce no output.
      return outPos;
    }
  }

  public void updateAAD(byte[] inBuffer, int inOffset, int inLength) {
    checkInitialized();

    if (inLength <= 0) return;

    // Calls made through this method may total no more than the declared AAD length. The segment
    // is padded as soon as it is exactly complete.
    long remaining = authDataLength - authDataProcessed;
    if (inLength > remaining) {
      throw new IllegalStateException(
        "Associated data is too long: expected " +
        authDataLength + " bytes.");
    }

    processAad(inBuffer, inOffset, inLength,
        remaining == inLength);
    authDataProcessed += inLength;
  }

  // Re-initialize the engine with the given key
  private void initWithKey(Key key) {
    // Reset byte count and engine state
    resetCounters();

    // Initialize CBC engine
    initCbcEngine(key);

    // Initialize CTR mode engine
    initCtrEngine(key);
  }

  /**
   * The counter block holds flags q - 1 (q = 15 - nonce length), then the nonce, then a zeroed
   * counter. With a 13-byte nonce the flags are 1 and two bytes are left for the counter.
   */
  private void initCtrEngine(Key key) {
    // Initialize CTR mode engine with the formatted counter block
    byte[] iv = new byte[BLOCK_SIZE];
    // Flags
    iv[0] = (byte)((15 - nonce.length - 1) & 0x07);

    // Nonce
    System.arraycopy(nonce, 0, iv, 1, nonce.length);

    // Without a key the engine keeps its current key and only the counter block is reloaded.
    if (key != null) {
      ctrEngine.init(
        mode, key, createIvParams(iv), random);
    }
    else ctrEngine.reInit(createIvParams(iv));

    // Consume the first keystream block, which is reserved for the tag
    byte[] result = new byte[BLOCK_SIZE];
    // Consumes counter block 0 so that payload encryption starts at counter 1.
    ctrEngine.process(result, 0, result, 0, result.length);
  }

  private void initCbcEngine(Key key) {
    // Initialize CBC-MAC engine with a 0 IV
    if (key != null) {
      // CBC-MAC always encrypts, whatever the cipher direction.
      cbcEngine.init(1, key,
          createIvParams(new byte[BLOCK_SIZE]), random);
    } else {
      cbcEngine.reInit(null);
    }

    // Process flags to get first block for CBC-MAC
    long payloadLen = payloadLength;
    byte[] L = new byte[BLOCK_SIZE];

    // The flags are 0x40 when AAD is present, (t - 2) / 2 in bits 3-5 and q - 1 in bits 0-2. With
    // AAD, a 16-byte MAC and a 13-byte nonce this gives 0x40 | 0x38 | 0x01 = 0x79.
    if (authDataLength > 0) L[0] |= 0x40;
    L[0] |= (((macLength-2)/2) & 0x7) << 3;
    L[0] |= (15 - nonce.length - 1) & 0x07;

    // Append nonce
    System.arraycopy(nonce, 0, L, 1, nonce.length);

    // Append byte count
    for (int i = 1; payloadLen > 0; payloadLen >>>= 8) {
      // Writes the payload length big-endian into the trailing bytes. A length of 300 gives L[14]
      // = 0x01 and L[15] = 0x2C.
      L[L.length - i] = (byte)(payloadLen & 0xFF);
      i++;
    }

    // Process L block
    cbcEngine.processBlock(L, 0, cbcMacState, 0);

    // Set up associated data length indicator
    if (authDataLength >= 1) {
      // The AAD length prefix is 2 bytes below 0xFF00, 0xFFFE plus 4 bytes below 2^32, and 0xFFFF
      // plus 8 bytes otherwise. It sits in aadBuffer so that it is MACed together with the first
      // AAD bytes. A length of 20 becomes 00 14.
      if (authDataLength < 0xFF00L) {
        aadBufferLength = 2;
        aadBuffer[0] = (byte)(authDataLength >>> 8);
        aadBuffer[1] = (byte)authDataLength;
      } else if (authDataLength < 0x100000000L) {
        aadBufferLength = 6;
        aadBuffer[0] = (byte)0xFF;
        aadBuffer[1] = (byte)0xFE;
        ByteUtil.writeInt((int)authDataLength, aadBuffer, 2);
      } else {
        aadBufferLength = 10;
        aadBuffer[0] = (byte)0xFF;
        aadBuffer[1] = (byte)0xFF;
        ByteUtil.writeLong(authDataLength, aadBuffer, 2);
      }
    }
  }

  // Process the next AAD data...
  private void processAad(byte[] authData, int offset, int length,
    boolean finalBlock) {
    // First, we copy eventual remaining bytes from a previous call
    // and run through the CBC-MAC...
    byte[] allData = new byte[length + aadBufferLength];
    // Also used for payload, since AAD and payload feed the same MAC state.
    if (length > 0)
      System.arraycopy(authData, offset, allData, aadBufferLength, length);
    if (aadBufferLength > 0) {
      System.arraycopy(aadBuffer, 0, allData, 0, aadBufferLength);
      aadBufferLength = 0;
    }
    int blockOffset = 0;
    while ((blockOffset + BLOCK_SIZE) <= allData.length) {
      cbcEngine.processBlock(allData,
        blockOffset, cbcMacState, 0);
      blockOffset += BLOCK_SIZE;
    }
    if (allData.length > blockOffset) {
      // With finalBlock set the tail is zero-padded and MACed now; otherwise it waits for the next
      // call.
      if (finalBlock) {
        // Process the last partial block, zero padded
        byte[] lastBlock = new byte[BLOCK_SIZE];
        System.arraycopy(allData, blockOffset,
          lastBlock, 0, allData.length - blockOffset);
        cbcEngine.processBlock(lastBlock, 0, cbcMacState, 0);
      } else {
        // Save remaining data for later calls
        System.arraycopy(allData, blockOffset, aadBuffer, 0,
          allData.length - blockOffset);
        // Fewer than 16 bytes remain here, so they always fit in aadBuffer.
        aadBufferLength = allData.length - blockOffset;
      }
    }
  }

  // Deep copy of the mode and its engines
  public Object clone () {
    // Arrays and engines are copied so the clone's MAC and counter state advance independently.
    CcmMode n = (CcmMode)super.clone();

    // Copy/clone arrays
    n.nonce = CloneHelper.cloneBytes(nonce);
    n.cbcMacState = CloneHelper.cloneBytes(cbcMacState);
    n.tagBuffer = CloneHelper.cloneBytes(tagBuffer);
    n.aadBuffer = CloneHelper.cloneBytes(aadBuffer);

    // Clone all base engines
    n.cbcEngine = (CbcMode)CloneHelper.cloneObject(cbcEngine);
    n.ctrEngine = (CtrEngine)CloneHelper.cloneObject(ctrEngine);

    return n;
  }

  public void clearSensitiveData() {
    super.clearSensitiveData();
    // After this, setAlgorithmParams must run again before any init, because the nonce is null.
    Zeroizer.zeroBytes(nonce);
    Zeroizer.clear(cbcEngine);
    Zeroizer.clear(ctrEngine);
    resetCounters();
    authDataLength = 0;
    payloadLength = 0;
    macLength = BLOCK_SIZE;
    nonce = null;
  }

  private AlgInputParams createIvParams(byte[] iv) {
    AlgParamsMap newParams = new AlgParamsMap(module);
    newParams.set("iv", iv);
    return newParams;
  }
}
