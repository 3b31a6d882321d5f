package com.dortaria.diffusion.client.info;

import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.comms.connection.ConnectionInfo;

import net.jcip.annotations.Immutable;

/**
 * Convenience class to hold client information: the session id, the
 * connection info and the connector name.
 */
@Immutable
public final class ClientInfo {

    private final SessionId sessionId;
    private final ConnectionInfo connectionInfo;
    private final String connectorName;

    /**
     * Create instance.
     * @param sessionId the session id
     * @param connectionInfo the connection info
     * @param connectorName the connector name that the session is connected to
     */
    public ClientInfo(SessionId sessionId, ConnectionInfo connectionInfo, String connectorName) {
        // References are stored as given. Immutability holds only as far as these objects are
        // themselves unchanging.
        this.sessionId = sessionId;
        this.connectionInfo = connectionInfo;
        this.connectorName = connectorName;
    }

    /**
     * Is the session a Unified API client?
     *
     * @return <code>true</code> if the client is using the Unified API
     */
    public boolean isUnifiedAPI() {
        // Requires a non-null connection info.
        return connectionInfo.getCapabilities().isUnifiedAPI();
    }

    /**
     * It gets the connection info associated with this session
     *
     * @return the connection info associated with this session
     */
    public ConnectionInfo getConnectionInfo() {
        return connectionInfo;
    }

    /**
     * It gets the name of the connector the session is connected to.
     *
     * @return the connector name
     */
    public String getConnectorName() {
        return connectorName;
    }

    /**
     * It gets the opaque session id associated with this session.
     *
     * @return the session id
     */
    public SessionId getSessionId() {
        return sessionId;
    }

    @Override
    public boolean equals(Object o) {
        // Rejects null and any other class. The class is final, so this matches an instanceof
        // test.
        if (!(o!=null && o.getClass().equals(this.getClass()))) {
            return false;
        }
        final ClientInfo ci = (ClientInfo)o;
        // All three fields are dereferenced, so a ClientInfo built with null values throws here.
        // equals and hashCode use the same fields.
        return sessionId.equals(ci.sessionId) && connectorName.equals(ci.connectorName) && connectionInfo.equals(ci.connectionInfo);
    }

    @Override
    public int hashCode() {
        // Order matters: swapping the connector name and the connection info gives a different
        // hash for the same values.
        int hash = 7;
        hash = hash * 31 + sessionId.hashCode();
        hash = hash * 31 + connectorName.hashCode();
        hash = hash * 31 + connectionInfo.hashCode();
        return hash;
    }

    @Override
    public String toString() {
        // Produces the session id, then the connection info, then "On:" and the connector name.
        return String.format("%s %s On: %s", sessionId, connectionInfo, connectorName);
    }

}
