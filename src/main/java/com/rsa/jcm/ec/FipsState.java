package com.rsa.jcm.ec;

/**
 * The module's FIPS mode: on when the system property com.rsa.jcm.ec.fips is "true", off by
 * default. The property is read on every call, so a change takes effect at once.
 */
final class FipsState {
    static final String PROPERTY = "com.rsa.jcm.ec.fips";

    private FipsState() {
    }

    static boolean isFipsMode() {
        return Boolean.getBoolean(PROPERTY);
    }

    static boolean isEnabled() {
        return isFipsMode();
    }

    /**
     * Outside FIPS mode the known-answer tests are skipped.
     */
    static boolean skipSelfTests() {
        return !isFipsMode();
    }

    /**
     * The flag SelfTestGuard.isAllowed checks: set while the self-tests are skipped.
     */
    static boolean getFlag() {
        return skipSelfTests();
    }
}
