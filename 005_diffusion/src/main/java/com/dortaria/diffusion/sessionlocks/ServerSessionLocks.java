package com.dortaria.diffusion.sessionlocks;

import com.dortaria.diffusion.client.features.control.clients.ClientControl;
import com.dortaria.diffusion.client.session.impl.SessionLockAcquisition;
import com.dortaria.diffusion.client.session.impl.SessionLockRequest;
import com.dortaria.diffusion.client.session.impl.SessionLockRequestCancellation;
import com.dortaria.diffusion.clients.InternalClient;
import com.dortaria.diffusion.command.receiver.CommandService;

import java.util.Map;

/**
 * Abstraction for the server's session lock registry.
 *
 */
public interface ServerSessionLocks {

    /**
     * Acquire a session lock.
     * @param session the acquiring session
     * @param request the acquisition request
     * @param callback to receive the response
     */
    void acquireLock(
        InternalClient session,
        SessionLockRequest request,
        CommandService.ServiceCallback<SessionLockAcquisition> callback);

    /**
     * Cancel a pending request to acquire a lock.
     * @param session the acquiring session
     * @param request the cancellation request
     */
    void cancelRequest(InternalClient session, SessionLockRequestCancellation request);

    /**
     * Positively release a session lock.
     * @param session the locking session
     * @param token the results of the initial acquisition command
     * @return whether the session lock was acquired by the session and subsequently released
     */
    boolean releaseLock(InternalClient session, SessionLockAcquisition token);

    /**
     * @return true if no locks remain
     */
    boolean isEmpty();

    /**
     * Get lock details for specific lock name, if it exists.
     * @param name the session lock name
     * @return lock details or null
     */
    ClientControl.SessionLockDetails getLockDetails(String name);

    /**
     * Get lock details for all session locks.
     * @return map of lock name to details
     */
    Map<String, ClientControl.SessionLockDetails> getAllLockDetails();
}
