package com.dortaria.diffusion.clients;

import com.dortaria.diffusion.client.session.impl.SessionLockAcquisition;

/**
 * Interface used by the server for journaling.
 */
public interface JournableClient {

    /**
     * Record journal information for a completed SessionLock operation.
     *
     * @param sessionLock session lock associated with completed operation
     */
    void journalSessionLockReleased(SessionLockAcquisition sessionLock);
}
