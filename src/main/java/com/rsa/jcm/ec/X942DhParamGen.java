/*
 * Generates and checks X9.42 Diffie-Hellman domain parameters, deriving a subprime q and then a
 * prime p from a seed hashed in 160-bit blocks, with p - 1 a multiple of 2q. initGen validates the
 * requested bit lengths before generate runs; initVerify stores a parameter set that verify later
 * rederives from its seed and counter. Since generate refuses to run while a verification set is
 * stored and reset clears it, the latest init call decides the mode.
 */
package com.rsa.jcm.ec;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.AlgorithmParams;
import com.rsa.crypto.DHParams;
import com.rsa.crypto.InvalidAlgorithmParameterException;
import com.rsa.crypto.SecureRandom;

public class X942DhParamGen extends PrimeGenerator
{
  /**
   * Set only by initVerify; generate treats a stored value as a sign the object is prepared for
   * verification.
   */
  private DHParams dhParams;

  // number of primality test rounds
  static final int primalityRounds = 8;

  public X942DhParamGen(ProviderContext context)
  {
    super(context);
  }

  public void initGen(AlgorithmParams params, SecureRandom random)
  {
    reset();

    if (!(params instanceof AlgInputParams))
      throw new InvalidAlgorithmParameterException("Parameters object invalid " +
                                                   "for algorithm.");
    AlgInputParams inputParams = (AlgInputParams)params;
    // iterations receives the prime bit length and retries the subprime bit length; only primeLen
    // is required. Example: primeLen 2048 with subprimeLen 224 passes both checks, while 2000
    // fails as it is not a multiple of 256.
    this.iterations = ParamReader.requireInt(inputParams, "primeLen");
    this.retries = ParamReader.getInt(inputParams, "subprimeLen", 160);
    if ((this.iterations < 1024) || (this.iterations > 4096) ||
        (this.iterations % 256 != 0)) {
      throw new InvalidAlgorithmParameterException("Invalid X9.42 DH prime size. " +
                                                   "Prime size must be between 1024 and 4096 bits " +
                                                   "and a multiple of 256.");
    }

    if ((this.retries < 160) || (this.retries >= this.iterations)) {
      throw new InvalidAlgorithmParameterException("Invalid X9.42 DH exponent/subprime size. " +
                                                   "Should be between 160 and " + 
                                                   this.iterations + " (the Prime size) bits.");
    }

    this.random = random;
  }

  public AlgorithmParams generate()
  {
    // Rejects an object whose prime length is 0 or that holds a set from initVerify.
    if ((this.dhParams != null) || (this.iterations == 0)) {
      throw new IllegalStateException("Object not initialized for generation.");
    }
    BigNumber prime = new BigNumber();
    BigNumber subprime = new BigNumber();
    BigNumber generator = new BigNumber();
    BigNumber auxiliary = new BigNumber();
    // The seed is as long as the subprime, so 160 bits give 20 bytes; counter is a one-slot array
    // so the search can hand its counter back.
    byte[] seed = new byte[this.retries / 8];
    int[] counter = new int[1];

    generateKeyParams(prime, subprime, generator, auxiliary, seed, counter);

    return new DhParamsImpl(this.module, prime, subprime, generator, auxiliary, seed, counter[0]);
  }

  void generateKeyParams(BigNumber prime, BigNumber subprime, BigNumber generator, BigNumber auxiliary, byte[] seed, int[] counter)
  {
    generateCandidate(prime, subprime, seed, counter, "SHA1");

    findGenerator(prime, subprime, generator, auxiliary);
  }

  /**
   * Runs testCandidate on p, q and g and rederives the primes from the seed only if that passes.
   */
  boolean verifyParameters(byte[] seed, BigNumber prime, BigNumber subprime, int counter, BigNumber generator, SecureRandom random)
  {
    BigNumber scratch = new BigNumber();
    if (!testCandidate(prime, subprime, generator, scratch)) {
      return false;
    }
    return verifyPrimesFromSeed(seed, prime, subprime, counter, random);
  }

  private boolean verifyPrimesFromSeed(byte[] seed, BigNumber prime, BigNumber subprime, int counter, SecureRandom random)
  {
    int primeBits = prime.getBitLength();
    int subprimeBits = subprime.getBitLength();
    if ((primeBits < 1024) || (primeBits % 256 != 0)) {
      return false;
    }
    if (subprimeBits < 160) {
      return false;
    }

    // Example: a 2048-bit p needs ceil(2048/160) = 13 blocks and allows counters below 4096 * 2 =
    // 8192, while a 160-bit q needs 1 block.
    int subprimeBlocks = (int)Math.ceil(subprimeBits / 160.0D);
    int primeBlocks = (int)Math.ceil(primeBits / 160.0D);
    int counterFactor = (int)Math.ceil(primeBits / 1024.0D);
    if (counter >= 4096 * counterFactor) {
      return false;
    }

    BigNumber derivedPrime = new BigNumber();
    BigNumber derivedSubprime = new BigNumber();
    try
    {
      if (!expandSeedToPrime(seed, seed.length * 8, random, derivedSubprime, subprimeBlocks, subprimeBits)) {
        return false;
      }
      if (!derivedSubprime.equals(subprime)) {
        return false;
      }
      int[] derivedCounter = new int[1];
      // Passing counter + 1 as the limit ends the search right after the claimed counter, so a
      // prime found at an earlier index, or none at all, fails verification.
      if (!findPrime(seed, derivedSubprime, derivedPrime, primeBits, subprimeBlocks, primeBlocks, derivedCounter, counter + 1, random))
      {
        return false;
      }
      if (!derivedPrime.equals(prime)) {
        return false;
      }
      return counter == derivedCounter[0];
    } finally {
      // The rederived values are wiped whether the checks pass, fail or throw.
      Zeroizer.zeroize(derivedPrime);
      Zeroizer.zeroize(derivedSubprime);
    }
  }

  /**
   * Builds a bits-long candidate from the seed and accepts it only if the sieve, Miller-Rabin with
   * primalityRounds rounds and the final check all pass, in that order. Block i XORs two seed
   * hashes, taken at offsets 0 and blocks, and is added 160 * i bits up.
   */
  private boolean expandSeedToPrime(byte[] seed, int seedBits, SecureRandom random, BigNumber result, int blocks, int bits)
  {
    byte[] hash1 = new byte[20];
    byte[] hash2 = new byte[20];
    BigNumber block = new BigNumber();
    BigNumber temp1 = new BigNumber();
    BigNumber temp2 = new BigNumber();
    DigestContext digest = new DigestContext(this.module);
    try {
      result.setValue(0);
      for (int i = 0; i < blocks; i++) {
        hashSeed(seed, seedBits, 0, i, block, digest, false, hash1);

        hashSeed(seed, seedBits, blocks, i, block, digest, false, hash2);

        for (int j = 0; j < 20; j++)
          hash1[j] = (byte)(hash1[j] ^ hash2[j]);
        block.setOctets(hash1, 0, hash1.length);
        block.shiftLeft(160 * i);
        result.add(block);
      }

      // truncate to the requested bit length and force the top and bottom bits
      int[] words = result.getWords();
      int wordCount = result.getWordCount();
      // Example: bits 224 zeroes word 7 and above, keeping 7 words of 32 bits.
      int firstUnused = bits / 32;
      for (int n = firstUnused; n < wordCount; n++) {
        words[n] = 0;
      }
      result.setWords(words, firstUnused);
      result.setBit(0, 1);
      result.setBit(bits - 1, 1);
      return (PrimeTest.sieve(result, block, temp1)) &&
        (PrimeTest.millerRabin(result, block, temp1, temp2, random, primalityRounds)) &&
        (PrimeTest.finalCheck(result, block, temp1, temp2));
    }
    finally
    {
      Zeroizer.zeroize(block);
      Zeroizer.zeroize(temp1);
      Zeroizer.zeroize(temp2);
      Zeroizer.zeroize(digest);
    }
  }

  /**
   * Tries counters 0 to maxCounter - 1; for counter i the seed, read as a number, is advanced by
   * primeBlocks * i + 2 * subprimeBlocks before hashing, so i = 3 with 13 prime blocks and 1
   * subprime block adds 41. Returns the first counter whose candidate passes every test, or false
   * when none does.
   */
  private boolean findPrime(byte[] seed, BigNumber subprime, BigNumber prime, int primeBits, int subprimeBlocks, int primeBlocks, int[] counterOut, int maxCounter, SecureRandom random)
  {
    DigestContext digest = new DigestContext(this.module);
    BigNumber offsetSeed = new BigNumber();
    BigNumber block = new BigNumber();
    BigNumber temp1 = new BigNumber();
    BigNumber temp2 = new BigNumber();
    BigNumber remainder = new BigNumber();
    try {
      byte[] hash = new byte[20];
      for (int i = 0; i < maxCounter; i++) {
        offsetSeed.setOctets(seed, 0, seed.length);
        offsetSeed.addInt(primeBlocks * i);
        offsetSeed.addInt(2 * subprimeBlocks);

        prime.setValue(0);
        for (int j = 0; j < primeBlocks; j++) {
          hashSeed(offsetSeed.toByteArray(seed.length), offsetSeed.getBitLength(), 0, j, block, digest, false, hash);

          block.setOctets(hash, 0, hash.length);
          block.shiftLeft(160 * j);
          prime.add(block);
        }

        int[] words = prime.getWords();
        int wordCount = prime.getWordCount();
        int firstUnused = primeBits / 32;
        for (int n = firstUnused; n < wordCount; n++) {
          words[n] = 0;
        }
        prime.setWords(words, firstUnused);
        prime.setBit(primeBits - 1, 1);
        prime.setBit(0, 1);

        // prime = X - (X mod 2q) + 1
        block.copyFrom(subprime);
        // Example of the reduction: X = 100, q = 11 gives 100 mod 22 = 12, so p = 89 and p - 1 =
        // 88 = 8 * 11, even and a multiple of q.
        block.shiftLeft(1);
        prime.mod(block, remainder);
        prime.subtract(remainder);
        prime.addInt(1);

        // The subtraction can clear the top bit, so a candidate that fell below primeBits is
        // skipped untested.
        if (prime.getBitLength() >= primeBits) {
          if ((PrimeTest.sieve(prime, block, temp1)) &&
            (PrimeTest.millerRabin(prime, block, temp1, temp2, random, primalityRounds)) &&
            (PrimeTest.finalCheckWithScratch(prime, block, temp1, temp2, offsetSeed, remainder)))
          {
            counterOut[0] = i;
            return true;
          }
        }
      }
      return false;
    }
    finally {
      Zeroizer.zeroize(remainder);
      Zeroizer.zeroize(offsetSeed);
      Zeroizer.zeroize(block);
      Zeroizer.zeroize(temp1);
      Zeroizer.zeroize(temp2);
      Zeroizer.zeroize(digest);
    }
  }

  protected boolean tryGenerate(byte[] seed, String digestName, SecureRandom random, BigNumber prime, BigNumber subprime, int[] counter, boolean flag)
  {
    // Uses the bit lengths checked in initGen; q must be found prime before any p is searched for.
    int subprimeBlocks = (int)Math.ceil(this.retries / 160.0D);
    int primeBlocks = (int)Math.ceil(this.iterations / 160.0D);
    int counterFactor = (int)Math.ceil(this.iterations / 1024.0D);

    if (!expandSeedToPrime(seed, seed.length * 8, random, subprime, subprimeBlocks, this.retries))
    {
      return false;
    }

    // Generation allows 4096 * ceil(L / 1024) counters, the same limit verifyPrimesFromSeed enforces.
    return findPrime(seed, subprime, prime, this.iterations, subprimeBlocks, primeBlocks, counter, 4096 * counterFactor, random);
  }

  public void initVerify(AlgorithmParams params, SecureRandom random)
  {
    reset();
    // Only the presence of p, q, g and seed is checked here; their values are judged in verify.
    if (!(params instanceof DHParams)) throw new InvalidAlgorithmParameterException("Expected DHParameters");

    this.dhParams = ((DHParams)params);
    this.random = random;
    byte[] seed = this.dhParams.getSeed();
    if ((this.dhParams.getP() == null) || (this.dhParams.getQ() == null) || (this.dhParams.getG() == null) || (seed == null))
    {
      throw new InvalidAlgorithmParameterException("DH parameters required for validation were not present.");
    }
  }

  public boolean verify()
  {
    if (this.dhParams == null) {
      throw new IllegalStateException("Not initialized for verification.");
    }
    // The stored values are cast to BigNumber, so the DHParams object must hold them in that type.
    return verifyParameters(this.dhParams.getSeed(), 
      (BigNumber)this.dhParams.getP(), 
      (BigNumber)this.dhParams.getQ(), 
      this.dhParams.getCounter(), 
      (BigNumber)this.dhParams.getG(), 
      this.random);
  }

  /**
   * Clears the stored verification set after the superclass reset, so a later initGen lets
   * generate run again.
   */
  protected void reset()
  {
    super.reset();
    this.dhParams = null;
  }
}
