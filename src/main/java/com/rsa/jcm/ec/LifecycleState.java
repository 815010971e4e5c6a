package com.rsa.jcm.ec;

/**
 * This class provides mechanisms to switch between various states.
 * Some operations are only allowed while in certain states.
 *
 */

final class LifecycleState
{
  /* Start state */
    static final LifecycleState START = new LifecycleState(
                                                       new LifecycleState[]{LifecycleState.START});

  /* Ready state */
    static final LifecycleState READY = new LifecycleState(
                                                       new LifecycleState[]{START});

  /* Active state */
    static final LifecycleState ACTIVE = new LifecycleState(
                                                       new LifecycleState[]{READY, START});

  /* Done state */
    static final LifecycleState DONE = new LifecycleState(
                                                       new LifecycleState[]{ACTIVE, START});

   // START is still null while its own list is built, so its entry for itself is set here.
    static {
        START.next[0] = START;
    }


   // Current state
    private static LifecycleState currentState = DONE;


   // Private constructor prevents any new states
    private LifecycleState(LifecycleState[] n)
    {
        // The successor lists are fixed when the class is initialized and are never changed.
        next = n;
    }

   // The list of states that can follow this state.
    private final LifecycleState[]  next;


  /**
   * @param nextState the state transitioned to.
   * @exception SecurityException the transition from the current state
   * to the new state was invalid.
   */
    LifecycleState transition(LifecycleState nextState)
    {
        // Identity comparison is enough, because the private constructor limits instances to the
        // four constants.
        for (int i=0; i<next.length; i++) {
            if (next[i] == nextState)
                return nextState;
        }
        throw new SecurityException("Invalid state transition");
    }

   /*
    * Check the transition of the state
    * Then continue to the next state.
    */
    static synchronized void advance(LifecycleState nextState)
    {
        // The state starts at DONE. If transition throws, the assignment does not happen and the
        // state stays as it was.
        currentState = currentState.transition(nextState);
    }

   /**
    * @return the current lifecycle state.
    */
    static synchronized LifecycleState getState()
    {
        return  currentState;
    }

   /**
    * Are we in the DONE state?  If so we are done!
    * @return true if the current state is DONE.
    */
    static boolean isDone()
    {
        // Reads go through the synchronized getState, so they see the latest advance.
        return getState() == DONE;
    }

   /**
    * @return true if the current state is START.
    */
    static boolean isStart()
    {
        return getState() == START;
    }

   /**
    *@return true if the current state is ACTIVE.
    */
    static boolean isActive()
    {
        return getState() == ACTIVE;
    }

   /**
    * @return true if the current state is READY.
    */
    static boolean isReady()
    {
        return getState() == READY;
    }

}
