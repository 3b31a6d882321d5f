package com.dortaria.diffusion.clients.identity;

import com.dortaria.diffusion.session.impl.InternalSessionId;

/**
 * Generator of {@link InternalSessionId} objects.
 */
public interface SessionIdGenerator {

    /**
     * @return the next {@link InternalSessionId}
     */
    InternalSessionId next();

    /**
     * @return the server instance identifier
     */
    long getServerInstance();
}
