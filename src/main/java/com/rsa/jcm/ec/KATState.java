/*
 * Models the self-test lifecycle as four fixed states with fixed allowed successors: not tested
 * may go to testing or failed, testing to passed or failed, passed only to failed, and failed only
 * to itself. transition returns the requested state when allowed and throws SecurityException
 * otherwise; it changes nothing, so callers must store the result.
 */
package com.rsa.jcm.ec;

final class KATState {
    private final KATState[] successors;

    private KATState(KATState[] successors) {
        this.successors = successors;
    }

    public static final KATState STATE_TWO = new KATState(new KATState[] {KATState.STATE_TWO});
    public static final KATState STATE_ONE = new KATState(new KATState[] {KATState.STATE_TWO});
    public static final KATState STATE_THREE = new KATState(new KATState[] {KATState.STATE_ONE, KATState.STATE_TWO});
    public static final KATState STATE_FOUR = new KATState(new KATState[] {KATState.STATE_THREE, KATState.STATE_TWO});

    // STATE_TWO is still null while its own list is built, so its entry for itself is set here.
    static {
        STATE_TWO.successors[0] = STATE_TWO;
    }

    public static final KATState NOT_TESTED = STATE_FOUR;
    public static final KATState TESTING = STATE_THREE;
    public static final KATState PASSED = STATE_ONE;
    public static final KATState FAILED = STATE_TWO;

    public KATState transition(KATState nextState) {
        // Matching is by identity, which holds because the constructor is private and only the
        // four constants exist.
        for (int i = 0; i < successors.length; i++) {
            if (successors[i] == nextState) {
                return nextState;
            }
        }
        throw new SecurityException("Invalid KATState transition");
    }
}
