/*
 * Represents a logged-in HTTP caller as a server session. Its identity (session ID, principal,
 * roles) is read once from the session properties map passed to the constructor and never changes.
 * The session token, metrics and last-used time can be replaced later and are read and written
 * only under the object's monitor. The session properties and the connected flag are volatile and
 * are read without locking. Closing goes through the RestClientManager while the client is
 * connected, and disconnect only clears the flag.
 */
package com.dortaria.diffusion.rest;

import com.dortaria.diffusion.api.internal.connection.InternalConnectionType;
import com.dortaria.diffusion.client.features.control.clients.ClientControl;
import com.dortaria.diffusion.client.info.ClientInfo;
import com.dortaria.diffusion.clients.Client;
import com.dortaria.diffusion.clients.properties.SessionIndex;
import com.dortaria.diffusion.clients.properties.SessionProperties;
import com.dortaria.diffusion.clients.token.SessionToken;
import com.dortaria.diffusion.comms.connection.ConnectionCapabilities;
import com.dortaria.diffusion.comms.connection.ConnectionInfo;
import com.dortaria.diffusion.comms.connection.ProtocolVersion;
import com.dortaria.diffusion.server.security.authorisation.annotations.GlobalPermissions;
import com.dortaria.diffusion.session.impl.InternalSessionId;
import com.dortaria.diffusion.session.impl.SessionIdImpl;
import com.dortaria.diffusion.statistics.metriccollectors.SessionMetrics;
import com.dortaria.diffusion.utils.PropertyUtils;

import java.time.Instant;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

/**
 * A Diffusion client that represents an HTTP client.
 *
 * The RestClient is thread safe.
 */
@ThreadSafe
public final class RestClient implements Client {
    /**
     * Parsed from the "$SessionId" entry of the constructor's properties map, so that entry must
     * be present and parseable.
     */
    private final InternalSessionId sessionId;
    private final String principal;
    /**
     * An unmodifiable view over the caller's map rather than a copy, so later changes the caller
     * makes to that map still show through here.
     */
    private final Map<String, String> sessionPropertiesMap;
    private final Set<String> roles;
    private final RestClientManager restClientManager;
    @GuardedBy("this")
    private SessionMetrics sessionMetrics;
    /**
     * Null from construction until replaceSessionToken is first called, so getSessionToken and
     * toClientInfo can see null before then.
     */
    @GuardedBy("this")
    private SessionToken sessionToken;
    @GuardedBy("this")
    private Instant lastUsedTime;
    /**
     * Starts as the shared empty properties from SessionIndex and changes only through
     * setSessionProperties.
     */
    private volatile SessionProperties sessionProperties = SessionIndex.EMPTY_SESSION_PROPERTIES;
    /**
     * Starts true, and only disconnect changes it, setting it to false. No method sets it back to
     * true.
     */
    private volatile boolean connected = true;

    /**
     * Constructor
     *
     * @param lastUsedTime  last used time
     * @param sessionPropertiesMap session properties
     * @param sessionMetrics session metrics
     * @param restClientManager REST client manager
     */
    RestClient(Instant lastUsedTime,
               Map<String, String> sessionPropertiesMap,
               SessionMetrics sessionMetrics,
               RestClientManager restClientManager) {
        // The assert below runs only when the JVM has assertions enabled; otherwise a missing
        // entry goes straight on to parseString.
        String sessionIdValue = sessionPropertiesMap.get("$SessionId");
        assert sessionIdValue != null : "sessionId is null in session properties";
        this.sessionId = SessionIdImpl.parseString(sessionIdValue);
        this.lastUsedTime = lastUsedTime;
        this.principal = sessionPropertiesMap.get("$Principal");
        this.sessionPropertiesMap = Collections.unmodifiableMap(sessionPropertiesMap);
        // The "$Roles" property string is turned into a set once here, so later changes to roles
        // in the session properties do not reach getAssignedRoles.
        this.roles = PropertyUtils.stringToSet(sessionPropertiesMap.get("$Roles"));
        this.sessionMetrics = sessionMetrics;
        this.restClientManager = restClientManager;
    }

    @Override
    public InternalConnectionType getConnectionType() {
        return InternalConnectionType.REST_CLIENT;
    }

    @Override
    @GlobalPermissions(expression = "canModifySession()")
    public boolean close(final ClientControl.CloseReason reason, final Throwable cause) {
        // The flag is only read here and not cleared, so close returns true whenever the client is
        // still connected and leaves the closing work to the manager. Once disconnect has run, it
        // returns false without calling the manager.
        if (connected) {
            restClientManager.closeRestClient(this, reason);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Mark this client as disconnected. This does not remove the client from
     * the client sessions.
     */
    void disconnect() {
        connected = false;
    }

    /**
     * Return the Session ID for the RestClient.
     *
     * @return session ID
     */
    @Override
    public InternalSessionId getSessionId() {
        return sessionId;
    }

    /**
     * Return the principal for the client.
     *
     * @return String
     */
    @Override
    public String getPrincipal() {
        return principal;
    }

    @Override
    public synchronized SessionToken getSessionToken() {
        return sessionToken;
    }

    @Override
    public synchronized SessionToken replaceSessionToken(SessionToken newToken) {
        // Like the assert in the constructor, this check runs only with assertions enabled.
        assert newToken != null : "The session token should not be explicitly set to null";

        // Returns the previous token, which is null on the first replacement.
        SessionToken old = sessionToken;
        this.sessionToken = newToken;
        return old;
    }

    @Override
    public SessionProperties getSessionProperties() {
        return sessionProperties;
    }

    /**
     * Set the session properties for this client.
     *
     * @param sessionProperties SessionProperties
     */
    void setSessionProperties(SessionProperties sessionProperties) {
        this.sessionProperties = sessionProperties;
    }

    @Override
    public synchronized SessionMetrics getSessionMetrics() {
        return sessionMetrics;
    }

    @Override
    public synchronized SessionMetrics setSessionMetrics(SessionMetrics metrics) {
        // Hands back the metrics being replaced, so the caller can deal with the old collector.
        final SessionMetrics replaced = sessionMetrics;
        this.sessionMetrics = metrics;
        return replaced;
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    @Override
    public boolean isAwaitingReconnection() {
        // a REST client can never be awaiting reconnection
        return false;
    }

    @Override
    public Set<String> getAssignedRoles() {
        return roles;
    }

    /**
     * Get time that this RestClient was last used
     *
     * @return last time stamp
     */
    synchronized Instant getLastUsedTime() {
        return lastUsedTime;
    }

    /**
     * Update the time that this RestClient was last used
     *
     * @param now time stamp
     */
    synchronized void updateLastUsedTime(Instant now) {
        this.lastUsedTime = now;
    }

    @Override
    public synchronized ClientInfo toClientInfo() {
        // Built under the lock so the token matches the moment of the call. The connection details
        // are fixed for every REST client rather than taken from a real connection.
        return new ClientInfo(
            sessionToken,
            new ConnectionInfo(
                InternalConnectionType.REST_CLIENT,
                ConnectionCapabilities.NO_CAPABILITIES,
                ProtocolVersion.CURRENT_VERSION,
                0),
            sessionPropertiesMap);
    }

    @Override
    public ProtocolVersion getProtocolVersion() {
        return ProtocolVersion.CURRENT_VERSION;
    }

    Map<String, String> getSessionPropertiesMap() {
        return sessionPropertiesMap;
    }

    @Override
    public String toString() {
        return "RestClient{"
            + "sessionProperties=" + sessionPropertiesMap
            + ", lastUsedTime=" + lastUsedTime
            + '}';
    }

    @Override
    public Map<String, Object> getJournableContext() {
        // Only three entries are added, in the order principal, id, type. GatewayClientKeyMixin
        // marks this getter @JsonIgnore, so Jackson leaves it out wherever that mixin is
        // registered.
        Map<String, Object> journableContext = new LinkedHashMap<>(4);
        journableContext.put("principal", principal);
        journableContext.put("id", sessionId.toString());
        journableContext.put("type", getConnectionType());
        return journableContext;
    }
}
