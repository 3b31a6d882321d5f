package com.dortaria.diffusion.sessionlocks;

import com.dortaria.diffusion.client.features.control.clients.ClientControl;
import com.dortaria.diffusion.clients.InternalClient;

import java.util.Map;
import java.util.concurrent.CompletableFuture;

/**
 * Server interface for global session locks handler.
 *
 */
public interface GlobalSessionLocks {

    /**
     * Acquire a global session lock, reply when it's granted.
     *
     * @param name lock name to take
     * @param src source/session taking the lock
     * @return completeable future with sequence number from server
     */
    CompletableFuture<Long> lock(String name, InternalClient src);

    /**
     * Release a lock for given name.
     *
     * @param name lock name
     * @param sequence lock acquisition sequence
     */
    void unlock(String name, long sequence);

    /**
     * @return true if no locks remain
     */
    boolean isEmpty();

    /**
     * Get lock details for specific lock name, if it is held.
     * @param name the session lock name
     * @return lock details or null
     */
    ClientControl.SessionLockDetails getLockDetails(String name);

    /**
     * Get lock details for all held session locks.
     * @return map of lock name to details
     */
    Map<String, ClientControl.SessionLockDetails> getAllLockDetails();
}
