package com.rsa.jcm.ec;

/**
 * Electronic Code Book block cipher mode.
 */
public class EcbMode extends BufferedBlockCipher {

    /**
     * Initializes the ECB mode.
     * @param providerContext
     *          the provider context
     */
    public EcbMode(final ProviderContext providerContext) {
        super(providerContext);
    }

    /**
     * ECB encrypts each block on its own with no chaining, so there is no IV. Equal plaintext
     * blocks give equal ciphertext blocks.
     */
    public boolean isIVRequired() {
        return false;
    }

    String getModeName() {
        return "ECB";
    }

}
