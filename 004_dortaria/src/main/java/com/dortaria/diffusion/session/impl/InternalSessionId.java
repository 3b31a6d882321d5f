package com.dortaria.diffusion.session.impl;

import com.dortaria.diffusion.client.session.SessionId;

/**
 * The internal view of a {@link SessionId}: the server instance that
 * created it and its value within that instance.
 */
public interface InternalSessionId extends SessionId {

    /**
     * @return the server instance part of the session id
     */
    long getServerInstance();

    /**
     * @return the value part of the session id
     */
    long getValue();
}
