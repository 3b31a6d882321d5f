/*
 * Immutable value holder for a registered client's session id, API flag, connection type and
 * connector name. equals and hashCode use all four values.
 */
package com.dortaria.diffusion.client.info;

import com.dortaria.diffusion.api.internal.connection.InternalConnectionType;
import com.dortaria.diffusion.client.session.SessionId;

import net.jcip.annotations.Immutable;

/**
 * An internal type that contains information about the registered client.
 *
 */
@Immutable
public final class ClientInfo {

    private final SessionId sessionId;
    private final boolean isUnifiedAPI;
    private final InternalConnectionType connectionType;
    private final String connectorName;

    /**
     * Constructor.
     *
     * @param sessionId
     * @param isUnifiedAPI
     * @param connectionType
     * @param connectorName
     */
    public ClientInfo(
            SessionId sessionId,
            boolean isUnifiedAPI,
            InternalConnectionType connectionType,
            String connectorName) {

        this.sessionId = sessionId;
        this.isUnifiedAPI = isUnifiedAPI;
        this.connectionType = connectionType;
        this.connectorName = connectorName;
    }

    public boolean isUnifiedAPI() {
        return isUnifiedAPI;
    }

    public InternalConnectionType getConnectionType() {
        return connectionType;
    }

    public String getConnectorName() {
        return connectorName;
    }

    public SessionId getSessionId() {
        return sessionId;
    }

    @Override
    public boolean equals(Object o) {
        // An exact class match is required, so no subclass or other type is ever equal. sessionId,
        // connectorName and connectionType are dereferenced here and in hashCode, so they are
        // expected to be non-null.
        if (o != null && o.getClass().equals(this.getClass())) {
            ClientInfo ci = (ClientInfo)o;
            return sessionId.equals(ci.sessionId)
                && connectorName.equals(ci.connectorName)
                && connectionType.equals(ci.connectionType)
                && isUnifiedAPI == ci.isUnifiedAPI;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // A standard 31-multiplier chain in which overflow simply wraps. The flag contributes 0
        // for true and 1 for false. Example: if all three object hashes are 0, the result is
        // 6464647 when the flag is true and 6465608 when it is false.
        int hash = 7;
        hash = hash * 31 + sessionId.hashCode();
        hash = hash * 31 + (isUnifiedAPI ? 0 : 1);
        hash = hash * 31 + connectorName.hashCode();
        hash = hash * 31 + connectionType.hashCode();
        return hash;
    }
}
