package com.dortaria.diffusion.comms.connection.request;

import com.dortaria.diffusion.api.internal.connection.InternalConnectionType;
import com.dortaria.diffusion.client.types.Credentials;
import com.dortaria.diffusion.comms.connection.ConnectionCapabilities;
import com.dortaria.diffusion.comms.connection.ProtocolVersion;

import net.jcip.annotations.Immutable;

/**
 * Represents the request sent from the client to the server which
 * indicates the intention to establish a new session with that server.
 *
 */
@Immutable
public final class ConnectionRequest extends AbstractProtocol4ConnectRequest {

    /**
     * Fixed at construction from the protocol version, so it may differ from the constructor
     * argument.
     */
    private final int reconnectionTimeout;

    /**
     * Create instance of {@link ConnectionRequest}.
     *
     * @param protocolVersion {@link ProtocolVersion}
     * @param type connection type
     * @param capabilities {@link ConnectionCapabilities}
     * @param principal name of the principal
     * @param credentials {@link Credentials}
     * @param initialSubscriptions list of initial subscriptions
     * @param reconnectionTimeout reconnection timeout
     */
    public ConnectionRequest(
            ProtocolVersion protocolVersion,
            InternalConnectionType type,
            ConnectionCapabilities capabilities,
            String principal,
            Credentials credentials,
            String initialSubscriptions,
            int reconnectionTimeout) {
        super(protocolVersion, type, capabilities, principal, credentials, initialSubscriptions);

        int timeout;
        // The caller's timeout is kept only from protocol 6 onward. Protocol 5 forces 0, and
        // anything older forces Integer.MAX_VALUE. For example, passing 30000 with protocol 5
        // stores 0.
        if (getProtocolVersion().isAtLeast(ProtocolVersion.PROTOCOL_6_VERSION)) {
            timeout = reconnectionTimeout;
        } else {
            if (getProtocolVersion().isAtLeast(ProtocolVersion.PROTOCOL_5_VERSION)) {
                timeout = 0;
            } else {
                timeout = Integer.MAX_VALUE;
            }
        }
        this.reconnectionTimeout = timeout;
    }

    /**
     * Returns reconnection timeout.
     *
     * @return reconnection timeout
     */
    public int getReconnectionTimeout() {
        return reconnectionTimeout;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        // The reported timeout is the adjusted value, not the argument. Credentials are formatted
        // with their own toString.
        return String.format(
            "%s(%s, %s, %s, %s, %s, %s, %s)",
            this.getClass().getSimpleName(),
            getProtocolVersion(),
            getConnectionType(),
            getCapabilities(),
            getPrincipal(),
            getCredentials(),
            getInitialSubscriptions(),
            getReconnectionTimeout());
    }
}
