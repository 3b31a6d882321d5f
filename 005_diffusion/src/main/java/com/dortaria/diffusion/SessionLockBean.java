package com.dortaria.diffusion;

/**
 * A simple management bean that allows for session locks to be identified by poll thread.
 *
 */
public interface SessionLockBean {

    /**
     * @return the uuid of the session that owns the lock that this queue is waiting on
     */
    String getSession();

    /**
     * @return the sequence that this queue is waiting for the message lock to release on
     */
    long getSequence();
}
