package com.dortaria.diffusion.clients;

import com.dortaria.diffusion.client.features.control.clients.ClientControl;
import com.dortaria.diffusion.client.info.ClientInfo;
import com.dortaria.diffusion.clients.properties.SessionProperties;
import com.dortaria.diffusion.clients.token.SessionToken;
import com.dortaria.diffusion.command.commands.routing.SessionDescription;
import com.dortaria.diffusion.statistics.metriccollectors.SessionMetrics;

/**
 * Represents a client session.
 */
public interface Client extends SessionDescription {

    /**
     * @return true if the client is currently connected.
     */
    boolean isConnected();

    /**
     * @return true if the client connection is pending reconnection.
     */
    boolean isAwaitingReconnection();

    /**
     * @return all properties associated with this session.
     */
    SessionProperties getSessionProperties();

    /**
     * @return the metrics accumulator for the session.
     */
    SessionMetrics getSessionMetrics();

    /**
     * Set the statistics accumulator for the session, replacing an existing one
     * if present.
     *
     * @param metrics new statistics accumulator
     * @return previous statistics accumulator
     */
    SessionMetrics setSessionMetrics(SessionMetrics metrics);

    /**
     * Close the connection.
     *
     * @param reason      code indicating why connection is being closed
     * @param throwable   exception that caused the client session to close, if
     *                        any
     * @return true if the client has not been previously closed
     */
    boolean close(ClientControl.CloseReason reason, Throwable throwable);

    /**
     * @return true if client is a remote server.
     */
    default boolean isRemoteServerClient() {
        // Ordinary sessions report false. Only an implementation that overrides this is treated as
        // a remote server session.
        return false;
    }

    /**
     *
     * @return the current session token
     */
    SessionToken getSessionToken();

    /**
     * Replaces the existing session token.
     *
     * @param updatedToken    the new session token value.
     * @return the session token that has been replaced.
     */
    SessionToken replaceSessionToken(SessionToken updatedToken);

    /**
     * Create a DTO for this client's information.
     *
     * @return a DTO for this client's information.
     */
    ClientInfo toClientInfo();

}
