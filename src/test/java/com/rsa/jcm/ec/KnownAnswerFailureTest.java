package com.rsa.jcm.ec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A failed known-answer test moves to FAILED and stays there.
 */
public class KnownAnswerFailureTest {

    /** Passes while ok is set; counts its rounds. */
    static final class Switchable extends SelfTest3 {
        boolean ok = true;
        int runs;

        Switchable() {
            super(2);
        }

        public String getName() {
            return "Switchable";
        }

        protected boolean test(int round) {
            runs++;
            return ok;
        }
    }

    /** A test that passed and then fails records FAILED, and is not run again. */
    @Test
    public void passedThenFailedStaysFailed() {
        Switchable test = new Switchable();
        assertSame(KATState.NOT_TESTED, test.getState());
        assertTrue(test.runSelfTest());
        assertSame(KATState.PASSED, test.getState());
        test.ok = false;
        assertFalse(test.runSelfTest());
        assertSame(KATState.FAILED, test.getState());
        test.ok = true;
        assertFalse(test.runSelfTest());
        assertSame(KATState.FAILED, test.getState());
        assertEquals(4, test.runs);
    }
}
