package com.dortaria.diffusion.comms.connection.request;

import com.dortaria.diffusion.api.internal.connection.InternalConnectionType;
import com.dortaria.diffusion.client.types.Credentials;
import com.dortaria.diffusion.comms.connection.ConnectionCapabilities;
import com.dortaria.diffusion.comms.connection.ProtocolVersion;
import com.dortaria.diffusion.comms.connection.ServerUUID;

import java.util.HashMap;
import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * Connection details for authenticating an unknown user using a set of credentials.
 */
@Immutable
public final class ConnectionRequest extends AbstractConnectRequest implements ConnectOrReconnectRequest {

    private final String principal;
    private final Credentials credentials;
    /**
     * The map is stored as passed, so later changes by the caller show through the getters and
     * through copies made by withProtocolVersion.
     */
    private final Map<String, String> proposedSessionProperties;
    /**
     * This is a timeout in milliseconds proposed by the client. It is passed through here without
     * range checks.
     */
    private final int reconnectionTimeout;

    /**
     * Constructor.
     *
     * @param protocolVersion the protocol version
     * @param connectionType the type of connection
     * @param capabilities {@link com.dortaria.diffusion.comms.connection.ConnectionCapabilities.Capability}
     * @param principal the user principal
     * @param credentials the {@link Credentials}
     * @param proposedSessionProperties the proposed {@link java.util.Map} of
     * {@link com.dortaria.diffusion.client.session.SessionProperties}
     * @param reconnectionTimeout the proposed reconnection timeout value in milliseconds.
     */
    public ConnectionRequest(
            ProtocolVersion protocolVersion,
            InternalConnectionType connectionType,
            ConnectionCapabilities capabilities,
            String principal,
            Credentials credentials,
            Map<String, String> proposedSessionProperties,
            int reconnectionTimeout) {

        super(protocolVersion, connectionType, capabilities);
        this.principal = principal;
        this.credentials = credentials;
        this.proposedSessionProperties = proposedSessionProperties;
        this.reconnectionTimeout = reconnectionTimeout;
    }

    /**
     * Constructor for a request that names the server it comes from.
     *
     * @param serverUUID the UUID of the requesting server, kept with the
     *        proposed session properties; or null
     */
    public ConnectionRequest(
            ProtocolVersion protocolVersion,
            InternalConnectionType connectionType,
            ConnectionCapabilities capabilities,
            String principal,
            Credentials credentials,
            Map<String, String> proposedSessionProperties,
            int reconnectionTimeout,
            String serverUUID) {

        this(
            protocolVersion,
            connectionType,
            capabilities,
            principal,
            credentials,
            withServerUUID(proposedSessionProperties, serverUUID),
            reconnectionTimeout);
    }

    private static Map<String, String> withServerUUID(Map<String, String> properties, String serverUUID) {
        if (serverUUID == null) {
            return properties;
        }
        final Map<String, String> result = new HashMap<>(properties);
        result.put(ServerUUID.SERVER_UUID_PROPERTY, serverUUID);
        return result;
    }

    /**
     * @return the unknown client user.
     */
    public String getPrincipal() {
        return principal;
    }

    /**
	 * @return the Credentials if the Credentials has been set.
	 *         <code>null</code> otherwise.
	 */
	public Credentials getCredentials() {
	    // This may be null when no credentials were set.
	    return credentials;
	}

	/**
	 * @return a {@link java.util.Map} of
	 * {@link com.dortaria.diffusion.client.session.SessionProperties}
     */
    public Map<String, String> getProposedSessionProperties() {
        return proposedSessionProperties;
    }

    /**
     * @return The server UUID property.
     */
    public String getServerUUID() {
        // The server UUID is not a separate field; it is read from the proposed properties under
        // SERVER_UUID. The result is null when that key is absent, and the map must be non-null.
        return proposedSessionProperties.get(ServerUUID.SERVER_UUID_PROPERTY);
    }

	@Override
	public ConnectionRequest withProtocolVersion(ProtocolVersion requestedVersion) {
	    // This copies every field except the protocol version, sharing the same credentials and
	    // properties map.
	    return new ConnectionRequest(
	            requestedVersion,
	            getConnectionType(),
	            getCapabilities(),
	            getPrincipal(),
	            getCredentials(),
	            getProposedSessionProperties(),
	            getReconnectionTimeout());
	}

    /**
     * @return the proposed reconnection timeout in milliseconds.
     */
    public int getReconnectionTimeout() {
        return reconnectionTimeout;
    }

    @Override
    public String toString() {
        // The fields are listed in constructor order after the class name, for example
        // ConnectionRequest(version, type, capabilities, principal, credentials, properties,
        // 5000).
        return String.format(
                "%s(%s, %s, %s, %s, %s, %s, %s)", 
                getClass().getSimpleName(),
                getProtocolVersion(), getConnectionType(), getCapabilities(),
                getPrincipal(),
                getCredentials(),
                getProposedSessionProperties(),
                getReconnectionTimeout());
    }
}
