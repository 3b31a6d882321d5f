package com.dortaria.diffusion.hazelcast.sessions;

import com.dortaria.diffusion.exceptions.CheckedDiffusionException;

/**
 * An exception that indicates that there is no session with the requested
 * session ID on the cluster.
 */
public final class NoSessionException extends CheckedDiffusionException {
    private static final long serialVersionUID = 7160507423052853425L;

    /**
     * Creates a new instance of {@link NoSessionException}.
     */
    public NoSessionException() {
        // The message is fixed and does not include the session ID that was requested.
        super("The session requested has not been created");
    }

}
