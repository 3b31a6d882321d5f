package com.dortaria.diffusion.comms.connection.request;

import com.dortaria.diffusion.api.internal.connection.InternalConnectionType;
import com.dortaria.diffusion.client.types.Credentials;
import com.dortaria.diffusion.comms.connection.ConnectionCapabilities;
import com.dortaria.diffusion.comms.connection.ProtocolVersion;
import com.dortaria.diffusion.comms.connection.identity.SessionIdentity;

import net.jcip.annotations.Immutable;

/**
 * Represents the request sent from the client to the server which
 * indicates the intention to re-establish a previous session with that server.
 *
 */
@Immutable
public final class Protocol4ReconnectionRequest extends AbstractProtocol4ConnectRequest {

    /**
     * This identity is what links the request to an earlier session. The serialiser writes it in
     * its toString form.
     */
    private final SessionIdentity identity;

    /**
     * Create instance of {@link Protocol4ReconnectionRequest}.
     *
     * @param type connection type
     * @param capabilities {@link ConnectionCapabilities}
     * @param principal name of the principal
     * @param credentials {@link Credentials}
     * @param initialSubscriptions list of initial subscriptions
     * @param identity {@link SessionIdentity}
     */
    public Protocol4ReconnectionRequest(
            InternalConnectionType type,
            ConnectionCapabilities capabilities,
            String principal,
            Credentials credentials,
            String initialSubscriptions,
            SessionIdentity identity) {
        // The protocol version is always 4 for this request, whatever capabilities are given, and
        // callers cannot choose it.
        super(ProtocolVersion.PROTOCOL_4_VERSION, type, capabilities, principal, credentials, initialSubscriptions);

        this.identity = identity;
    }

    /**
     * Returns the {@link SessionIdentity}.
     *
     * @return {@link SessionIdentity}
     */
    public SessionIdentity getIdentity() {
        return identity;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        // The last slot prints the identity where ConnectionRequest prints the reconnection
        // timeout.
        return String.format(
            "%s(%s, %s, %s, %s, %s, %s, %s)",
            this.getClass().getSimpleName(),
            getProtocolVersion(),
            getConnectionType(),
            getCapabilities(),
            getPrincipal(),
            getCredentials(),
            getInitialSubscriptions(),
            getIdentity());
    }
}
