package com.dortaria.diffusion.comms.connection.identity;

import com.dortaria.diffusion.session.impl.InternalSessionId;
import com.dortaria.diffusion.session.impl.SessionIdImpl;

/**
 * Static factory for {@link SessionIdentity} objects from their ASCII encoded byte representations and from {@link
 * InternalSessionId}s.
 *
 */
public final class SessionIdentityParser {

    /**
     * Private constructor.
     */
    private SessionIdentityParser() {
        // Empty
    }

    /**
     * <p>
     * Parses a byte array into a {@link SessionIdentity} object. If the bytes are not a session ID, they are parsed
     * as a client ID.
     * </p>
     *
     * @param sessionName
     *            The ASCII encoded name.
     * @return The {@link SessionIdentity} representation of the byte array.
     */
    public static SessionIdentity parse(byte[] sessionName) {
        // Bytes are parsed as a session ID first. Only an IllegalArgumentException from that parse
        // falls back to a client ID, so a name valid in both forms is always a session ID.
        try {
            return forSessionId(SessionIdImpl.parseASCII(sessionName));
        } catch (IllegalArgumentException e) {
            // Any other exception from the session ID parse propagates without this fallback.
            return ClientIdSessionIdentity.parseASCII(sessionName);
        }
    }

    /**
     * <p>
     * Returns a {@link SessionIdentity} object for a {@link InternalSessionId} object.
     * </p>
     *
     * @param sessionId The session identity to use.
     * @return The {@link SessionIdentity} representation of the {@link InternalSessionId}.
     */
    public static SessionIdentity forSessionId(InternalSessionId sessionId) {
        return new SessionIdSessionIdentity(sessionId);
    }
}
