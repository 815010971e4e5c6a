/*
 * Runs a named known-answer test for a fixed number of rounds, reports each round to
 * SelfTestListeners and records the outcome as a KATState. Subclasses supply getName and
 * test(round). runSelfTest drives them under the instance lock, moving an untested instance
 * through TESTING to PASSED or FAILED.
 */
package com.rsa.jcm.ec;

import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.SecureRandom;

public abstract class SelfTest3 {
   private final int rounds;
   private KATState state;
   protected static final byte[] zeroSeed = new byte[20];
   static final CryptoModule cryptoModule;
   static final SecureRandom secureRandom;

   // Deterministic generator for known-answer tests: always seeded with zeros.
   private static SecureRandom createSeededRandom() {
      SecureRandom rand = cryptoModule.newSecureRandom("FIPS186Random");
      rand.setSeed(new byte[20]);
      return rand;
   }

   private void transition(KATState newState) {
      // The current state's transition method decides the resulting state, which then replaces the
      // field.
      this.state = this.state.transition(newState);
   }

   protected SelfTest3(int rounds) {
      this.state = KATState.NOT_TESTED;
      this.rounds = rounds;
   }

   public final int getRounds() {
      return this.rounds;
   }

   public KATState getState() {
      return this.state;
   }

   public abstract String getName();

   protected abstract boolean test(int round) throws Exception;

   public final synchronized boolean runSelfTest() {
      // The lock is reentrant, so a call from inside test() on the same thread can reach the
      // TESTING branch.
      KATState current = this.state;
      if(current == KATState.TESTING) {
         // a test that is already running counts as passing
         return true;
      } else if(current == KATState.FAILED) {
         return false;
      } else {
         boolean success = true;
         current = this.state;
         // A PASSED instance is rerun without leaving PASSED.
         if(current == KATState.NOT_TESTED) {
            this.transition(KATState.TESTING);
         }

         for(int i = 0; i < this.getRounds(); ++i) {
            String name = this.getName();
            SelfTestEvent event = new SelfTestEvent(i, name);
            SelfTestListeners.notifyStarted(event);

            boolean ok;
            try {
               ok = this.test(i);
               if(ok) {
                  SelfTestListeners.notifyPassed(event);
               } else {
                  SelfTestListeners.notifyFailed(event);
               }
            } catch (Throwable e) {
               ok = false;
               SelfTestListeners.notifyFailed(event);
            }

            success &= ok;
            SelfTestListeners.notifyFinished(event);
         }

         // One failed round fails the whole run, and FAILED makes later calls return false at
         // once; zero rounds count as a pass.
         if(!success) {
            this.transition(KATState.FAILED);
         } else if(this.state != KATState.PASSED) {
            this.transition(KATState.PASSED);
         }

         return success;
      }
   }

   public boolean isApplicable() {
      return true;
   }

   static {
      // cryptoModule must be assigned first, because createSeededRandom uses it.
      cryptoModule = new ProviderContext();
      secureRandom = createSeededRandom();
   }
}
