/*
 * Holds a session token, connection details and a read-only view of the session property map, and
 * compares instances by all three. The session id is not stored but parsed from the $SessionId
 * property on each call. Replacing the properties produces a new instance that shares the same
 * token and connection info.
 */
package com.dortaria.diffusion.client.info;

import com.dortaria.diffusion.clients.token.SessionToken;
import com.dortaria.diffusion.comms.connection.ConnectionInfo;
import com.dortaria.diffusion.session.impl.InternalSessionId;
import com.dortaria.diffusion.session.impl.SessionIdImpl;

import java.util.Collections;
import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * The session information for a connection.
 */
@Immutable
public final class ClientInfo {

    private final SessionToken sessionToken;
    private final ConnectionInfo connectionInfo;
    private final Map<String, String> sessionProperties;

    /**
     * Constructor.
     *
     * @param sessionToken the session token
     * @param connectionInfo the connection info
     * @param sessionProperties the session properties
     */
    public ClientInfo(SessionToken sessionToken, ConnectionInfo connectionInfo, Map<String, String> sessionProperties) {
        this.sessionToken = sessionToken;
        this.connectionInfo = connectionInfo;
        // The map is wrapped, not copied, so later changes to the caller's map still show through
        // this view.
        this.sessionProperties = Collections.unmodifiableMap(sessionProperties);
    }

    /**
     * The connection info.
     */
    public ConnectionInfo getConnectionInfo() {
        return connectionInfo;
    }

    /**
     * The session id.
     */
    public InternalSessionId getSessionId() {
        // Parsed on every call rather than cached; parseString receives null when the key is
        // absent.
        return SessionIdImpl.parseString(sessionProperties.get("$SessionId"));
    }

    /**
     * The session token.
     */
    public SessionToken getSessionToken() {
        return sessionToken;
    }

    /**
     * The session properties as a map.
     */
    public Map<String, String> getSessionProperties() {
        return sessionProperties;
    }

    /**
     * Replace session properties map.
     */
    public ClientInfo withSessionProperties(Map<String, String> newProperties) {
        return new ClientInfo(
            sessionToken,
            connectionInfo,
            newProperties);
    }

    @Override
    public boolean equals(Object o) {
        // Requires exactly the same class, and the property maps compare by entries, so different
        // map implementations with the same entries match.
        if (o != null && o.getClass().equals(getClass())) {
            ClientInfo ci = (ClientInfo) o;
            return sessionToken.equals(ci.sessionToken)
                && connectionInfo.equals(ci.connectionInfo)
                && sessionProperties.equals(ci.sessionProperties);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Combines the same three fields as equals, so equal instances produce equal hashes.
        int hash = 7;
        hash = hash * 31 + sessionToken.hashCode();
        hash = hash * 31 + connectionInfo.hashCode();
        hash = hash * 31 + sessionProperties.hashCode();
        return hash;
    }

    @Override
    public String toString() {
        // The session token is left out of the text form.
        return String.format("%s %s", connectionInfo, sessionProperties);
    }
}
