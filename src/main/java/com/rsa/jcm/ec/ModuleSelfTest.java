package com.rsa.jcm.ec;

import com.rsa.crypto.SelfTestEventListener;

import java.io.File;

/**
 * Module-level power-up self-test coordinator.
 */
final class ModuleSelfTest {
    static final String INOPERABLE_MESSAGE = "BSAFE Crypto Module has entered an " +
        "inoperable state, an internal FIPS 140 self-verification test has failed";

    /**
     * The listener is registered before the state check, so it receives the events of this run.
     */
    public static void runSelfTest(File integrityLocation, SelfTestEventListener externalListener) {
        // register the caller's listener
        SelfTestListeners.addListener(externalListener);

        // check the current state
        if(LifecycleState.isActive()) {
            // nothing to do in this state
            return;

        } else
        if(LifecycleState.isDone()) {
            // mark the self-test as running and execute it
            LifecycleState.advance(LifecycleState.ACTIVE);
            // The state is set to ACTIVE before the test runs, so a nested call returns early
            // instead of rerunning it.
            try {
                if(runPowerUpTest(integrityLocation)) {
                    // self-test passed
                    LifecycleState.advance(LifecycleState.READY);
                } else {
                    // self-test failed
                    LifecycleState.advance(LifecycleState.START);
                }
            } catch(Throwable t) {
                // unexpected error counts as a failure
                LifecycleState.advance(LifecycleState.START);

                // propagate unexpected exceptions
                throw new SecurityException(t.getMessage());
            }
        }

        // the module cannot be used after a failed self-test
        if(LifecycleState.isStart()) {
            // Reached after a failed run, or when the module was already in START.
            throw new SecurityException(INOPERABLE_MESSAGE);
        }
    }

    /**
     * Runs the power-up self-test: verifies the integrity of the module file
     * and runs the algorithm self-tests.
     * 
     * @param integrityLocation - the module file to verify.
     * 
     * @return true when the test has run without failure.
     */
    private static boolean runPowerUpTest(File integrityLocation) {
        SelfTestEvent powerUpEvent = new SelfTestEvent(0, "Power-Up");
        boolean success = false;
        try {
            // signal that the test has started
            SelfTestListeners.fireStarted(powerUpEvent);

            // verify integrity of the module file
            JarIntegrity.checkIntegrity(integrityLocation); 
            
            // An integrity failure throws before this line; runSelfTest counts that as a failure.
            boolean continueAllowingModuleUse = SelfTests.allTestsPass();
            
            if (continueAllowingModuleUse) {
               success = true;
            }
        } finally {
            // signal the test results
            if(success) {
                // Listeners hear the result even when an exception propagates.
                SelfTestListeners.firePassed(powerUpEvent);
            } else {
                SelfTestListeners.fireFailed(powerUpEvent);
            }
            SelfTestListeners.fireFinished(powerUpEvent);
        }

        return success;
    }
}
