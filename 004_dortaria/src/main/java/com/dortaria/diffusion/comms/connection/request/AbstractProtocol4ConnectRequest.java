package com.dortaria.diffusion.comms.connection.request;

import com.dortaria.diffusion.api.internal.connection.InternalConnectionType;
import com.dortaria.diffusion.client.types.Credentials;
import com.dortaria.diffusion.comms.connection.ConnectionCapabilities;
import com.dortaria.diffusion.comms.connection.ProtocolVersion;

/**
 * Partial implementation of the {@link Protocol4ConnectRequest} interface.
 *
 */
public abstract class AbstractProtocol4ConnectRequest
    extends
    AbstractConnectRequest
    implements
    Protocol4ConnectRequest {

    /**
     * These are held exactly as passed. Initial subscriptions may be null, which the serialiser
     * writes as an empty field after its marker.
     */
    private final String principal;
    private final Credentials credentials;
    private final String initialSubscriptions;

    /**
     * Create instance of {@link AbstractProtocol4ConnectRequest} .
     *
     * @param protocolVersion {@link ProtocolVersion}
     * @param type connection type
     * @param capabilities {@link ConnectionCapabilities}
     * @param principal name of the principal
     * @param credentials {@link Credentials}
     * @param initialSubscriptions list of initial subscriptions
     */
    protected AbstractProtocol4ConnectRequest(
            ProtocolVersion protocolVersion,
            InternalConnectionType type,
            ConnectionCapabilities capabilities,
            String principal,
            Credentials credentials,
            String initialSubscriptions) {
        // Version, type and capabilities belong to the base class. Principal, credentials and
        // subscriptions are kept here, and all of these getters are final.
        super(protocolVersion, type, capabilities);

        this.principal = principal;
        this.credentials = credentials;
        this.initialSubscriptions = initialSubscriptions;
    }

    @Override
    public final String getPrincipal() {
        return principal;
    }

    @Override
    public final Credentials getCredentials() {
        return credentials;
    }

    @Override
    public final String getInitialSubscriptions() {
        return initialSubscriptions;
    }
}
