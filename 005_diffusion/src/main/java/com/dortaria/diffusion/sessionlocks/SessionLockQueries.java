package com.dortaria.diffusion.sessionlocks;

/**
 * Queries of the state of session locks.
 */
public interface SessionLockQueries {

    /**
     * @param name the lock name
     * @param sequence the sequence of an acquisition of the lock
     * @return true if the lock is held by that acquisition
     */
    boolean isCurrentLockSequence(String name, long sequence);
}
