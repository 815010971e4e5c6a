/*
 * Gates the module self-test, the integrity report, the repeated-block check and the key-pair
 * check behind FipsState.isEnabled(), forwarding to their implementations only when it is true.
 * When it is false, each check is skipped, getReport returns null and isAllowed returns false.
 */
package com.rsa.jcm.ec;

import com.rsa.crypto.KeyPair;
import com.rsa.crypto.SecureRandom;
import com.rsa.crypto.SelfTestEventListener;

import java.io.File;

public class SelfTestGuard {
   /**
    * Class-level synchronization keeps two self-test runs through this method from overlapping.
    */
   public static synchronized void runSelfTest(File lib, SelfTestEventListener listener) {
      if(!FipsState.isEnabled()) {
         return;
      }
      ModuleSelfTest.runSelfTest(lib, listener);
   }

   public static String getReport(File lib) {
      if(!FipsState.isEnabled()) {
         return null;
      }
      try {
         return JarIntegrity.computeDigest(lib);
      } catch (Throwable e) {
         return new StringBuffer().append("ERROR: ").append(e.getMessage()).toString();
      }
   }

   public static void checkNotRepeated(byte[] previous, int previousOffset, byte[] block, int blockOffset, int length) {
      if(!FipsState.isEnabled()) {
         return;
      }
      ByteUtil.checkNotRepeated(previous, previousOffset, block, blockOffset, length);
   }

   public static void checkKeyPair(KeyPair keyPair, SecureRandom random) {
      if(!FipsState.isEnabled()) {
         return;
      }
      KeyPairTester.checkKeyPair(keyPair, random);
   }

   public static boolean isAllowed() {
      if(!FipsState.isEnabled()) {
         return false;
      }
      // Allowed only when FipsState's flag is clear and LifecycleState is not active.
      return !FipsState.getFlag() && !LifecycleState.isActive()?true:false;
   }

   public static void recordReport(Report report, String digest) {
      if(!FipsState.isEnabled()) {
         return;
      }
      SelfTests.runKnownAnswerTest(report, digest);
   }
}
