package com.rsa.jcm.ec;

import com.rsa.crypto.AlgParamGenerator;
import com.rsa.crypto.AlgorithmParams;
import com.rsa.crypto.CryptoException;
import com.rsa.crypto.MessageDigest;
import com.rsa.crypto.SecureRandom;

public abstract class PrimeGenerator extends CipherBase implements AlgParamGenerator {

    SecureRandom random;
    int iterations;
    int retries;
    static final int SEED_LENGTH = 20;
    static final String PRIME_FAILURE_MSG = "Could not generate prime.";
    static final String PARAMS_FAILURE_MSG = "Could not generate a prime with the given parameters.";

    /**
     * Creates a new PrimeGenerator in the given context.
     */
    public PrimeGenerator(final ProviderContext context) {
        super(context);
    }

    /**
     * Generates an <code>AlgorithmParams</code> object according to the
     * initialized parameters.
     * @return the generated parameters.
     */
    public abstract AlgorithmParams generate();

    /**
     * Checks that <code>g</code> lies between 2 and p - 1 and that
     * <code>g</code> raised to <code>q</code> modulo p is one.
     * @param p The modulus.
     * @return <code>True</code> if both checks pass.
     */
    protected boolean testCandidate(
        final BigNumber p,
        final BigNumber q,
        final BigNumber g,
        final BigNumber scratch) {
        try {
            // p - 1
            scratch.copyFrom(p);
            scratch.subtractInt(1);

            // A bit length below 2 means g is 0 or 1, so this rejects anything outside 2 to
            // p - 1. For example, with p 23 only g of 2 through 22 go on to the
            // exponentiation.
            if (g.getBitLength() < 2 || g.compare(scratch) > 0) {
                return false;
            }

            // g^q mod p, stored in scratch
            g.modExp(q, p, scratch);
            return scratch.isEqualTo(1);
        } finally {
            scratch.clearSensitiveData();
        }
    }

    /**
     * Writes a digest of (seed + offset + iterations) into output. If condition is set, bit index
     * of that sum is cleared before hashing. The iterations parameter hides the field of the same
     * name, and the field is not read here.
     */
    protected void hashSeed(
        final byte[] seed,
        final int index,
        final int iterations,
        int offset,
        final BigNumber tempNumber,
        final MessageDigest digester,
        final boolean condition,
        final byte[] output) {

        try {
            final int n = seed.length;
            tempNumber.setFromBytes(seed, 0, n);
            tempNumber.addInt(offset + iterations);
            if (condition) {
                tempNumber.setBit(index, 0);
            }
            // The number is turned back into exactly n bytes, the seed length, so the digest input
            // stays the same width as the seed.
            digester.update(tempNumber.toByteArray(n), 0, n);
            digester.digest(output, 0);
        } catch (final CryptoException e) {
            // The original exception is dropped and only the generic prime failure message is
            // raised.
            throw new CryptoException(PRIME_FAILURE_MSG);
        }
    }

    protected void findGenerator(
        final BigNumber p,
        final BigNumber q,
        final BigNumber g,
        final BigNumber j) {

        final BigNumber remainder = new BigNumber();
        final BigNumber two = new BigNumber(2);

        try {
            // Only the quotient in j is used. The remainder goes into a scratch number that
            // is zeroed in the finally block.
            p.divide(q, j, remainder);
            // g is the output: 2 raised to j, reduced by p. For example, p 23 and
            // q 11 give quotient 2, and 2^2 mod 23 = 4, so the loop below never runs.
            two.modExp(j, p, g);

            // Increase the base value until the computed power is no longer one.
            while (g.isEqualTo(1)) {
                two.addInt(1);
                two.modExp(j, p, g);
            }
        } finally {
            remainder.clearSensitiveData();
            two.clearSensitiveData();
        }
    }

    /**
     * Loops on fresh random seeds until tryGenerate accepts one. This method sets no cap on
     * attempts. random must be set first; reset() sets it to null.
     */
    void generateCandidate(
        final BigNumber p,
        final BigNumber q,
        final byte[] seed,
        final int[] counter,
        final String digestName) {
        do {
            random.nextBytes(seed);
        } while (!tryGenerate(seed, digestName, random, p, q, counter, false));
    }

    /*
     * Attempts generation from the given seed; returns false when the seed
     * must be replaced.
     */
    protected abstract boolean tryGenerate(
        byte[] seed,
        final String digestName,
        final SecureRandom rng,
        final BigNumber p,
        final BigNumber q,
        final int[] counters,
        final boolean verifying);

    /**
     * After this, random is null, so initGen must supply a new one before generateCandidate runs
     * again.
     */
    void reset() {
        this.iterations = 0;
        this.retries = 0;
        this.random = null;
    }

    public abstract boolean verify();

    public abstract void initVerify(AlgorithmParams params, SecureRandom random);

    public abstract void initGen(AlgorithmParams params, SecureRandom random);
}
