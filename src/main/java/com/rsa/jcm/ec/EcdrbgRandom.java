/*
 * Generates pseudorandom bytes from elliptic-curve point multiplication. setAlgorithmParams, or
 * the lazy path in ensureInitialized, chooses curve parameters and hashes entropy, nonce and
 * personalization into the secret state keyBytes. Each generated block replaces the state with the
 * x-coordinate of the first point times the state, and the block itself is the x-coordinate of the
 * second point times the new state; a tail of that block goes to the caller. Caller seeds and
 * additional input collect in seedBuffer and are folded into the state at the next generate or
 * reseed, and a reseed is forced by the request count or by prediction resistance.
 */
package com.rsa.jcm.ec;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.AlgorithmParams;
import com.rsa.crypto.CryptoException;
import com.rsa.crypto.InvalidAlgorithmParameterException;
import com.rsa.crypto.JCMCloneable;
import com.rsa.crypto.MessageDigest;
import com.rsa.crypto.SecureRandom;

public final class EcdrbgRandom extends CipherBase implements SecureRandom {
  /**
   * Thrown by nextBytes and selfTest once selfTestFailed has been set; the flag is never cleared,
   * so the instance stays unusable.
   */
  private static final String SELF_TEST_FAILED_MESSAGE = "This ECDRBG failed a self-test. No more pseudorandom bytes can be generated.";

  
  /**
   * Used by ensureInitialized when securityStrength is 0, which is the value clearSensitiveData
   * leaves behind.
   */
  private static final int DEFAULT_SECURITY_STRENGTH = 256;


  
  /**
   * Upper bound on the personalization string length accepted by setAlgorithmParams.
   */
  private static final int MAX_PERSONALIZATION_LENGTH = 1024;



  
  /**
   * Capacity of seedBuffer; once an append would pass it, appendSeed replaces the buffer contents
   * with a SHA-512 digest of old and new bytes.
   */
  private static final int SEED_BUFFER_LIMIT = 1024;


  
  /**
   * Equals 2^32. checkReseed reseeds when reseedCounter plus the blocks needed for a request would
   * pass this.
   */
  static final long MAX_REQUESTS_BEFORE_RESEED = 4294967296L;

  

  
  /**
   * getEntropy selects its source from entropyMode; this mode takes bytes from EntropyManager.
   */
  private static final int ENTROPY_MODE_SYSTEM = 0;
  
  
  /**
   * getEntropy returns zeros except the first byte, which holds its length argument cast to a
   * byte.
   */
  static final int ENTROPY_MODE_TEST_PATTERN = 1;
  
  
  /**
   * getEntropy throws a CryptoException in this mode.
   */
  static final int ENTROPY_MODE_FAILURE = 2;
  
  
  /**
   * getEntropy hands out consecutive slices of entropyData starting at entropyPos.
   */
  static final int ENTROPY_MODE_REPLAY = 3;

  
  static final int UNSET_VALUE = -1;






  
  /**
   * Null until instantiate runs, and set back to null by clearSensitiveData.
   */
  StrengthParams curveParams;
  


  
  int securityStrength;
  


  
  /**
   * When true, checkReseed reseeds before every generate call.
   */
  boolean predictionResistance;


  
  /**
   * When true, nextBytes first returns the unread tail of outputBlock before generating.
   */
  boolean bufferedOutputEnabled;



  
  /**
   * Only the first seedBufferLength bytes are pending; reseed and mixSeedBuffer consume them and
   * wipe the buffer.
   */
  byte[] seedBuffer = new byte[SEED_BUFFER_LIMIT];


  
  int seedBufferLength;


  
  private DigestBase2 seedDigest;


  
  MessageDigest digest;


  
  long reseedCounter;


  
  /**
   * The secret state, (fieldBits+7)/8 bytes long.
   */
  byte[] keyBytes;


  
  /**
   * The material hashed at instantiation; reseed refuses seed material equal to it.
   */
  byte[] initialSeed;


  
  /**
   * Last full x-coordinate block produced; outputOffset marks the first byte not yet returned.
   */
  byte[] outputBlock;


  
  int outputOffset;


  
  int entropyMode = ENTROPY_MODE_SYSTEM;


  
  byte[] entropyData;


  
  int entropyPos;


  
  boolean selfTestFailed;


  
  boolean initialized;

  /**
   * No state is derived here; instantiation happens in setAlgorithmParams or lazily on first use.
   */
  public EcdrbgRandom(ProviderContext moduleContext, int securityStrength, MessageDigest digest) {
    super(moduleContext);
    this.seedDigest = new Sha512Digest(null);
    this.securityStrength = securityStrength;
    this.digest = digest;
  }

  /* (non-Javadoc)
   * @see com.rsa.crypto.SecureRandom#setAlgorithmParams(com.rsa.crypto.AlgorithmParams)
   */
  public synchronized void setAlgorithmParams (AlgorithmParams params) throws InvalidAlgorithmParameterException {
    // Parameters can only be set before the state exists.
    if (initialized)
      throw new SecurityException("Algorithm has already been instantiated.");
    if (params != null && !(params instanceof AlgInputParams))
      throw new InvalidAlgorithmParameterException(
        "Parameters object invalid for algorithm.");
    
	byte[] personalization = null;
    StrengthParams sp;
    if (params != null) {
      AlgInputParams algParams = (AlgInputParams)params;
      // Values missing from params fall back to the strength given to the constructor.
      securityStrength = ParamReader.getInt(algParams, "securityStrength", securityStrength);
      personalization = ParamReader.getBytes(algParams, "personalizationString", new byte[0]);
      if (personalization.length > MAX_PERSONALIZATION_LENGTH)
        throw new InvalidAlgorithmParameterException("Personalization string longer than maximum of " + MAX_PERSONALIZATION_LENGTH + " bytes");
      byte[][] altPQInfo = (byte[][])algParams.get("altPQInfo");
      String digestName = ParamReader.getString(algParams, "digest", (String)null);
      sp = StrengthParams.create(securityStrength, altPQInfo, digestName);
      // Custom points are checked before any state is derived from them.
      if (!sp.domain.verify())
        throw new InvalidAlgorithmParameterException("Validation of custom P and Q points with specified seed values failed.");
    }
    else {
      // Without params, the default points for the current strength are used and no
      // personalization string is applied.
      sp = StrengthParams.forStrength(securityStrength);
    }
    instantiate(personalization, sp);
  }
  

  
  /**
   * Entropy length is securityBits rounded up to bytes, and the nonce is half the strength rounded
   * up to bytes; for strength 256 the nonce is (128+7)/8 = 16 bytes.
   */
  private void instantiate(byte[] personalization, StrengthParams strengthParams) {
    this.curveParams = strengthParams;
    // Entropy input, nonce and personalization string.
    initState(getEntropy(curveParams.strength, (curveParams.securityBits + 7) / 8),
      getEntropy((curveParams.strength / 2 + 7) / 8, (curveParams.strength / 2 + 7) / 8),
      personalization);
  }

  /* (non-Javadoc)
   * @see com.rsa.crypto.SecureRandom#setOperationalParameters(com.rsa.crypto.AlgorithmParams)
   */
  public synchronized void setOperationalParameters (
    AlgorithmParams params
  ) throws InvalidAlgorithmParameterException {
    // An uninstantiated generator is instantiated first, so curveParams is set for the checks
    // below.
    ensureInitialized();
    if (params != null && params instanceof AlgInputParams) {
      AlgInputParams algParams = (AlgInputParams)params;
      int requestedStrength = ParamReader.requireInt(algParams, "securityStrength");
      if (requestedStrength > curveParams.strength)
        throw new InvalidAlgorithmParameterException(
          "Requested Security Strength too large for instantiated algorithm: "
            + requestedStrength + " (>" + securityStrength + ").");
      if (requestedStrength <= 0)
        throw new InvalidAlgorithmParameterException(
            "Requested Security Strength must be positive.");
      // Additional input is only buffered here; it changes the state at the next generate call.
      byte[] additional = ParamReader.getBytes(algParams, "additionalInput", new byte[0]);
      if (additional.length > 0)
        appendSeed(additional);
      // The strength changes only after both range checks pass.
      securityStrength = requestedStrength;
      // 1: reseed before every request, 2: serve output from the buffered block first.
      int resistance = ParamReader.getInt(algParams, "predictionResistance", 0);
      // A value of 1 enables prediction resistance and 2 enables buffered output; any other value
      // turns both off.
      predictionResistance = 
          resistance == 1;
      bufferedOutputEnabled = 
          resistance == 2;
    } else {
      throw new InvalidAlgorithmParameterException(
          "Parameters object invalid for algorithm.");
    }
  }
  
  /** Initialize the internal ECDRBG state. */
  private void initState (byte[] entropy, byte[] nonce, byte[] personalization) {
    // A null personalization acts as an empty one.
    byte[] personal = new byte[0];
    if (personalization != null)
      personal = personalization;

    byte[] seedMaterial = concatSeedMaterial(entropy, nonce, personal, personalization == null ? 0 : personalization.length);
    // The state is derived to exactly fieldBits bits.
    keyBytes  = hashDerivation(seedMaterial, curveParams.fieldBits);
    initialSeed = seedMaterial;
    outputBlock = blockFunction(keyBytes, 0, keyBytes.length);
    reseedCounter = 0;
    // Setting the offset to the block length marks the initial block as already consumed, so
    // buffered output never returns it.
    outputOffset = outputBlock.length;
    initialized = true;
  }



  
  /**
   * perLength allows only a prefix of personalization to be appended, which reseed relies on to
   * pass seedBuffer with seedBufferLength.
   */
  private byte[] concatSeedMaterial(byte[] entropy, byte[] nonce, byte[] personalization, int perLength) {
    byte[] result = new byte[entropy.length + nonce.length + perLength];
    System.arraycopy(entropy, 0, result, 0, entropy.length);
    System.arraycopy(nonce, 0, result, entropy.length, nonce.length);
    if (perLength > 0)
      System.arraycopy(personalization, 0, result, entropy.length + nonce.length, perLength);
    return result;
  }
  
  /** Multiplies the output point by the given value and returns the x-coordinate bytes. */
  private byte[] blockFunction (byte[] keyBytes, int offset, int length) {
    BigNumber v = new BigNumber(keyBytes, offset, length);
    try {
      // Block length is fieldBits rounded up to bytes; 521 bits gives 66 bytes.
      byte[] result = new byte[(curveParams.fieldBits + 7) / 8];
      multiplyPoint(v, result);
      return result;
    } finally {
      Zeroizer.clear(v);
    }
  }

  /** Multiplies the output point by v and writes its x-coordinate into result (zeros for the point at infinity). */
  private void multiplyPoint(BigNumber v, byte[] result) {
    // A result at the point at infinity yields an all-zero block rather than an exception.
    ECPoint2 v2 = curveParams.domain.getSecondPoint().multiply(v);
    try {
      if (v2.isInfinite())
        Zeroizer.wipe(result);  
      else {
        FieldElement affineX = v2.getAffineX();
        affineX.writeOctetsRange(result, 0, result.length);
      }
    } finally {
      Zeroizer.clear(v2);
    }
  }

  /** Computes the next state value: the x-coordinate of the state point multiplied by vin. */
  private BigNumber nextPoint (BigNumber vin) {
    // A point with no affine x gives a zero state value.
    ECPoint2 v2 = curveParams.domain.getFirstPoint().multiply(vin);
    try {
      FieldElement affineX = v2.getAffineX();
      if (affineX != null)
        return affineX.asBigNum();
      else
        return (BigNumber)BigNumber.ZERO.clone();
    } finally {
      Zeroizer.clear(v2);
    }
  }

  
  
  /* (non-Javadoc)
   * @see com.rsa.crypto.SecureRandom#autoseed()
   */
  public synchronized void autoseed () {
    // A null seed makes setSeed reseed at once with fresh entropy.
    setSeed(null);
  }

  /* (non-Javadoc)
   * @see com.rsa.crypto.SecureRandom#setSeed(byte[])
   */
  public synchronized void setSeed (byte[] seed) {
    ensureInitialized();
    // A non-null seed is only buffered, while a null seed forces an immediate reseed.
    if (seed == null)
      reseed();
    else
      appendSeed(seed);
  }

  
  /**
   * Returns size bytes; length affects the result only in test-pattern mode, where 256 is stored
   * as the byte 0.
   */
  private byte[] getEntropy(int length, int size) {
    if (entropyMode == ENTROPY_MODE_SYSTEM)
      return EntropyManager.getSeed(size);
    else if (entropyMode == ENTROPY_MODE_TEST_PATTERN) {
      byte[] result = new byte[size];
      result[0] = (byte)length;
      return result;
    }
    else if (entropyMode == ENTROPY_MODE_REPLAY) {
      byte[] result = new byte[size];
      System.arraycopy(entropyData, entropyPos, result, 0, size);
      entropyPos += size;
      return result;
    }
    else if (entropyMode == ENTROPY_MODE_FAILURE)
      throw new CryptoException("Testing entropy failure.");

    throw new IllegalArgumentException("Unknown entropy type.");
  }

  
  /**
   * Shifts the whole array right by numBits (1 to 7). Low bits of each byte move into the top of
   * the next byte, and bits leaving the last byte are lost; [0x01, 0x80] shifted by 1 gives [0x00,
   * 0xC0].
   */
  void shiftRightBits(byte[] bytes, int numBits) {
    if (numBits == 0)
      return;
    
    int low = 0;
    int rshift = numBits;
    int lshift = 8 - rshift;
    for (int i = 0; i < bytes.length; i++) {
      int saved = bytes[i] & 0xff;
      bytes[i] = (byte)((low << lshift) | (saved >>> rshift));
      low = saved;
    }
  }
  


  
  /**
   * Hashes a 5-byte prefix (counter byte starting at 1, then nbits) with the input, once per
   * digest-sized chunk, then right-shifts so only nbits bits remain. For nbits 521 that is 66
   * bytes, a 7-bit shift, and with a 64-byte digest two hashes.
   */
  byte[] hashDerivation(byte[] input, int nbits) {
    byte[] HbinputCounter = new byte[5];
    HbinputCounter[0] = 1;
    ByteUtil.writeInt(nbits, HbinputCounter, 1);
    
    int length = (nbits + 7) / 8;
    byte[] result = new byte[length];
    
    int hashSize = digest.getDigestSize();
    int offset = 0;
    while (offset < length) {
      hashInto(HbinputCounter, input, result, offset);
      offset += hashSize;
      HbinputCounter[0]++;
    }
    
    shiftRightBits(result, (8 - nbits % 8) % 8);
    return result;
  }

  
  /**
   * A full digest goes straight into result only when more than hashSize bytes remain; otherwise
   * it goes through a temporary array and is cut to the remaining length.
   */
  private void hashInto(byte[] HbinputCounter, byte[] input, byte[] result, int offset) {
    int hashSize = digest.getDigestSize();
    digest.reset();
    digest.update(HbinputCounter, 0, 5);
    digest.update(input, 0, input.length);
    int remaining = result.length - offset;
    if (remaining > hashSize) {
      digest.digest(result, offset);
    }
    else {
      byte[] digestBytes = new byte[hashSize];
      digest.digest(digestBytes, 0);
      System.arraycopy(digestBytes, 0, result, offset, remaining);
    }
  }

  
  /**
   * Shifts left by 8 - numBits % 8 bits, dropping the top bits of the first byte. For fieldBits
   * 521 this is 7 bits, undoing the right shift from hashDerivation; multiples of 8 leave the
   * array unchanged.
   */
  void shiftLeftBits(byte[] bytes, int numBits) {
    int prebits = numBits % 8;
    if (prebits == 0)
      return;
    
    int high = 0;
    int rshift = prebits;
    int lshift = 8 - rshift;
    for (int i = bytes.length - 1; i >= 0; i--) {
      int saved = bytes[i] & 0xff;
      bytes[i] = (byte)((saved << lshift) | (high >>> rshift));
      high = saved;
    }
  }

  
  
  
  /* (non-Javadoc)
   * @see com.rsa.crypto.SecureRandom#nextBytes(byte[], int, int)
   */
  public synchronized void nextBytes (byte[] buffer, int startOffset, int amountBytes) {
    ensureInitialized();
    if (selfTestFailed)
      throw new SecurityException(SELF_TEST_FAILED_MESSAGE);

    // For example, with a 32-byte block, offset 28 and a 10-byte request, 4 bytes come from the
    // buffer and 6 are generated.
    if (bufferedOutputEnabled) {
      int available = outputBlock.length - outputOffset;
      int toGet = available > amountBytes ? amountBytes : available;
      if (toGet > 0) {
        System.arraycopy(outputBlock, outputOffset, buffer, startOffset, toGet);
        outputOffset += toGet;
        startOffset += toGet;
        amountBytes -= toGet;
      }
    }
    if (amountBytes > 0) {
      generateOutput(buffer, startOffset, amountBytes);
    }
  }

  private void ensureInitialized() {
    if (!initialized) {
      // Lazy instantiation always uses no personalization string. It keeps curve parameters that
      // are already set (newInstance and readResolve copy them), and after clearSensitiveData,
      // which sets the strength to 0, it takes the default strength.
      instantiate(null, curveParams != null ? curveParams : StrengthParams.forStrength(
          securityStrength == 0 ? DEFAULT_SECURITY_STRENGTH : securityStrength));
    }
  }

  private void generateOutput(byte[] buffer, int startOffset, int amountBytes) {
    // This value is used as the number of bytes taken from each block.
    int truncateBits = curveParams.orderBits;
    // bct holds the previous block for the repetition check, and S holds the current one; the two
    // arrays swap after each block.
    byte[] bct = new byte[(curveParams.fieldBits + 7) / 8];
    byte[] S = new byte[(curveParams.fieldBits + 7) / 8];

    BigNumber v = new BigNumber();
    BigNumber q = null;
    byte[] mask = null;
    
    try {
      // Reseed if needed.
      checkReseed(amountBytes);
  
      // Previous output block.
      System.arraycopy(outputBlock, 0, bct, 0, bct.length);
  
      // Mix in pending additional input.
      mixSeedBuffer(curveParams.fieldBits);
      
      // Load the current state.
      v.readOctets(keyBytes, 0, keyBytes.length);
      q = v;
      int toGet = amountBytes;
      int offset = 0;
      // Each pass advances the state with the first point, derives S with the second point,
      // rejects S if it equals the previous block, copies its tail out and counts one request.
      while (offset < amountBytes) {
        BigNumber previous = q;
        q = nextPoint(q);
        Zeroizer.clear(previous);
        multiplyPoint(q, S);
        SelfTestGuard.checkNotRepeated(bct, 0, S, 0, bct.length);
        copyOutput(S, truncateBits, toGet, buffer, startOffset + offset);
        byte[] tmp = S;
        S = bct;
        bct = tmp;
        
        reseedCounter++;
        offset += truncateBits;
        toGet -= truncateBits;
      }
      // Advance the state once more and store it.
      BigNumber previous = q;
      // One more step after the last block, so the stored state is not the value that produced the
      // returned output.
      q = nextPoint(q);
      Zeroizer.clear(previous);
  
      q.writeOctets(keyBytes, 0, keyBytes.length);
    } finally {
      // Runs on every exit, including a failed repetition check, so no intermediate block or state
      // value survives.
      Zeroizer.wipe(S);
      Zeroizer.wipe(bct);
      Zeroizer.clear(v);
      Zeroizer.clear(q);
      Zeroizer.wipe(mask);
    }
  }

  /**
   * Takes the last truncateBits bytes of S. The final block copies only toGet bytes and saves the
   * whole of S; for example S of 32, truncateBits 30 and toGet 10 copies S[2..11] and sets the
   * offset to 12 for buffered output.
   */
  private void copyOutput(byte[] S, int truncateBits, int toGet, byte[] buffer, int outOffset) {
    if (toGet > truncateBits) {
      // More is still wanted: copy a full truncated block.
      System.arraycopy(S, S.length - truncateBits, buffer, outOffset, truncateBits);
    }
    else {
      System.arraycopy(S, S.length - truncateBits, buffer, outOffset, toGet);
      // Keep the full last block for buffered output.
      System.arraycopy(S, 0, outputBlock, 0, S.length);
      if (bufferedOutputEnabled)
        outputOffset = S.length - truncateBits + toGet;
    }
  }

  private void checkReseed(int requestedBytes) {
    // The request count is the ceiling of the request size over the block size; 100 bytes at 30
    // per block counts as 4.
    int requests = (requestedBytes + curveParams.orderBits - 1) / curveParams.orderBits;
    if (reseedCounter + requests > MAX_REQUESTS_BEFORE_RESEED || predictionResistance) {
      reseed();
    }
  }

  void reseed() {
    if (curveParams == null)
      throw new SecurityException("The algorithm parameters have not yet been set.");

    byte[] entropy = getEntropy(curveParams.strength, (curveParams.securityBits + 7) / 8);
    // Shifts the state left in place before it becomes the front of the new seed material.
    shiftLeftBits(keyBytes, curveParams.fieldBits);
    
    // The seed material is the shifted state, then fresh entropy, then the pending seed bytes.
    byte[] seedMaterial = concatSeedMaterial(keyBytes, entropy, seedBuffer, seedBufferLength);
    if (ByteUtil.equals(seedMaterial, initialSeed))
      throw new SecurityException("Seed and initial seed are the same.");

    keyBytes = hashDerivation(seedMaterial, curveParams.fieldBits);
    reseedCounter = 0;
    // Pending seed bytes are consumed by the reseed.
    clearSeedBuffer();
  }

  private void clearSeedBuffer() {
    Zeroizer.wipe(seedBuffer);
    seedBufferLength = 0;
  }

  /**
   * If the buffer would overflow, old and new bytes are compressed to a digest, and
   * seedBufferLength becomes the digest length.
   */
  private void appendSeed(byte[] seed) {
    if (seed.length + seedBufferLength > SEED_BUFFER_LIMIT)
      digestSeed(seed);
    else {
      System.arraycopy(seed, 0, seedBuffer, seedBufferLength, seed.length);
      seedBufferLength += seed.length;
    }
  }

  private void digestSeed(byte[] seed) {
    seedDigest.reset();
    if (seedBufferLength > 0)
      seedDigest.update(seedBuffer, 0, seedBufferLength);
    seedDigest.update(seed, 0, seed.length);
    seedBufferLength = seedDigest.digest(seedBuffer, 0);
  }

  /**
   * Hashes the pending bytes to nbits and XORs them into the state; with nbits equal to fieldBits,
   * the hash has the same length as keyBytes.
   */
  private void mixSeedBuffer(int nbits) {
    if (seedBufferLength > 0) {
      byte[] hash = hashDerivation(java.util.Arrays.copyOf(seedBuffer, seedBufferLength), nbits);
      for (int i = 0; i < keyBytes.length; i++)
        keyBytes[i] ^= hash[i];
      clearSeedBuffer();
    }
  }

  /* (non-Javadoc)
   * @see com.rsa.crypto.SecureRandom#selfTest()
   */
  public synchronized void selfTest () {
    if (selfTestFailed)
      throw new SecurityException(SELF_TEST_FAILED_MESSAGE);
    try {
      // Any exception from the self-tests marks the instance failed for good.
      SelfTests.runAll();
    } catch (Exception ex) {
      selfTestFailed = true;
      throw new SecurityException(SELF_TEST_FAILED_MESSAGE);
    }
  }

  /**
   * After this, the next use instantiates again with the default strength. bufferedOutputEnabled
   * and entropyMode keep their values.
   */
  public void clearSensitiveData() {
    clearSeedBuffer();
    curveParams = null;
    reseedCounter = 0;
    predictionResistance = false;
    securityStrength = 0;
    outputOffset = 0;
    initialized = false;

    Zeroizer.wipe(initialSeed);
    Zeroizer.wipe(keyBytes);
    Zeroizer.wipe(outputBlock);
    
    Zeroizer.clear(digest);
    Zeroizer.clear(seedDigest);
    initialSeed = null;
    keyBytes = null;
    outputBlock = null;
  }

  public void nextBytes (byte[] buffer) {
    nextBytes(buffer, 0, buffer.length);
  }

  /**
   * The copy shares curveParams and gets a cloned digest and an empty seed buffer. Taking 20 bytes
   * from this generator advances its state, and setSeed then instantiates the copy lazily and
   * buffers those bytes as seed.
   */
  public SecureRandom newInstance () {
    EcdrbgRandom instance;
    instance = new EcdrbgRandom(super.module, securityStrength, (MessageDigest)((JCMCloneable)digest).clone());
    instance.curveParams = curveParams;
    instance.predictionResistance = predictionResistance;
    instance.bufferedOutputEnabled = bufferedOutputEnabled;
    instance.seedDigest = new Sha512Digest(super.module);
    instance.seedBuffer = new byte[SEED_BUFFER_LIMIT];
    instance.seedBufferLength = 0;
    byte[] entropy = new byte[20];
    nextBytes(entropy, 0, entropy.length);
    instance.setSeed(entropy);
    return instance;
  }

  /**
   * Serialization writes a freshly derived instance, not this instance's state.
   */
  public Object writeReplace() {
    return newInstance();
  }

  /**
   * autoseed instantiates the new object with the copied curveParams and then reseeds it with
   * fresh entropy.
   */
  public Object readResolve() {
    EcdrbgRandom instance;
    instance = new EcdrbgRandom(super.module, securityStrength, (MessageDigest)((JCMCloneable)digest).clone());
    instance.curveParams = curveParams;
    instance.predictionResistance = predictionResistance;
    instance.bufferedOutputEnabled = bufferedOutputEnabled;
    instance.seedDigest = new Sha512Digest(super.module);
    instance.seedBuffer = new byte[SEED_BUFFER_LIMIT];
    instance.seedBufferLength = seedBufferLength;
    instance.keyBytes = CloneHelper.cloneBytes(keyBytes);
    instance.autoseed();
    return instance;
  }
}
