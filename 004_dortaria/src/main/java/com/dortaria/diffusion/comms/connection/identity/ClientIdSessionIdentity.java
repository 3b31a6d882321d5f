package com.dortaria.diffusion.comms.connection.identity;

import com.dortaria.diffusion.session.impl.InternalSessionId;

import java.nio.charset.StandardCharsets;

import net.jcip.annotations.Immutable;

/**
 * A {@link SessionIdentity} given by a client ID, a name that is not a session id.
 */
@Immutable
public final class ClientIdSessionIdentity implements SessionIdentity {

    private final String clientId;

    /**
     * Constructor.
     *
     * @param clientId the client ID
     */
    public ClientIdSessionIdentity(String clientId) {
        this.clientId = clientId;
    }

    /**
     * Parses an ASCII encoded client ID.
     *
     * @param bytes the ASCII encoded client ID
     * @return the identity
     */
    public static ClientIdSessionIdentity parseASCII(byte[] bytes) {
        return new ClientIdSessionIdentity(new String(bytes, StandardCharsets.US_ASCII));
    }

    /**
     * A client ID is not a session id.
     *
     * @throws UnsupportedOperationException always
     */
    @Override
    public InternalSessionId toSessionId() throws UnsupportedOperationException {
        throw new UnsupportedOperationException(clientId + " is a client ID, not a session id");
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ClientIdSessionIdentity
            && clientId.equals(((ClientIdSessionIdentity) other).clientId);
    }

    @Override
    public int hashCode() {
        return clientId.hashCode();
    }

    @Override
    public String toString() {
        return clientId;
    }
}
