package com.dortaria.diffusion.session.impl;

import com.dortaria.diffusion.client.session.SessionId;

/**
 * Interface implemented by {@link SessionId} generators.
 */
public interface SessionIdGenerator {
    /**
     * @return the next {@link SessionId} in the sequence.
     */
    SessionId next();

}
