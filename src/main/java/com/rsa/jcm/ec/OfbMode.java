package com.rsa.jcm.ec;

/**
 * Output Feedback Mode.
 */
public class OfbMode extends FeedbackMode {

    /**
     * Initializes the OFB mode.
     * @param providerContext the provider context
     */
    public OfbMode(ProviderContext providerContext, int blockBits) {
        super(providerContext);
        // blockBits sets how many bits are fed back on each step.
        this.setFeedbackBits(blockBits);
    }

    /**
     * @return String with the short name of the mode.
     */
    String getModeName() {
        return "OFB";
    }

    /**
     * In OFB the keystream does not depend on the data. So this one call serves both encryption
     * and decryption.
     */
    public int update(byte[] src, int srcOff, int len, byte[] dest, int destOff) {
        this.checkState();
        return this.processFeedback(src, srcOff, dest, destOff, null, 0, len);
    }
}
