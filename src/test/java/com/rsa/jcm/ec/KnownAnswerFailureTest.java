package com.rsa.jcm.ec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.After;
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

    @After
    public void fipsOff() {
        System.clearProperty(FipsState.PROPERTY);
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

    /** FAILED lists itself as a successor. */
    @Test
    public void failedMayStayFailed() {
        assertSame(KATState.FAILED, KATState.FAILED.transition(KATState.FAILED));
    }

    /** A registry test whose known answer no longer matches: runKnownAnswerTest throws, now and later. */
    @Test
    public void runKnownAnswerTestThrowsAfterAFailure() {
        System.setProperty(FipsState.PROPERTY, "true");
        byte[] expected = Fips186SelfTest.TEST_VECTORS[0].expected;
        expected[0] ^= 1;
        try {
            SelfTests.runKnownAnswerTest(Report.RANDOM, "FIPS186Random");
            fail("a wrong known answer passed");
        } catch (SecurityException e) {
        } finally {
            expected[0] ^= 1;
        }
        try {
            SelfTests.runKnownAnswerTest(Report.RANDOM, "FIPS186Random");
            fail("a failed test ran again");
        } catch (SecurityException e) {
        }
        assertFalse(SelfTests.allTestsPass());
    }
}
