package com.dortaria.diffusion.comms.connection.request;

import com.dortaria.diffusion.api.internal.connection.InternalConnectionType;
import com.dortaria.diffusion.clients.token.SessionToken;
import com.dortaria.diffusion.comms.connection.ConnectionCapabilities;
import com.dortaria.diffusion.comms.connection.ProtocolVersion;

import net.jcip.annotations.Immutable;

/**
 * Connection details for reconnecting an already connected session.
 */
@Immutable
public final class ReconnectionRequest extends AbstractConnectRequest implements ConnectOrReconnectRequest {

    private final SessionToken token;
    /**
     * This is one past the last client sequence used. If the last message sent used 41, this is
     * 42.
     */
    private final int availableClientSequence;
    /**
     * This is the highest server sequence received in order, not simply the latest sequence seen.
     */
    private final int lastServerSequence;
    /**
     * This may be null; the six-argument constructor always leaves it null.
     */
    private final String sessionCookie;

    /**
     * Constructor.
     *
     * @param protocolVersion the protocol version.
     * @param connectionType the type of connection.
     * @param capabilities {@link com.dortaria.diffusion.comms.connection.ConnectionCapabilities.Capability}
     * @param token the {@link SessionToken}
     * @param availableClientSequence the next available client sequence, i.e. <em>last client sequence using</em> + 1
     * @param lastServerSequence the last server sequence received (in-order)
     */
    public ReconnectionRequest(
            ProtocolVersion protocolVersion,
            InternalConnectionType connectionType,
            ConnectionCapabilities capabilities,
            SessionToken token,
            int availableClientSequence,
            int lastServerSequence) {

        // No session cookie is supplied here, so getSessionCookie() returns null for requests
        // built this way.
        this(protocolVersion, connectionType, capabilities, token, availableClientSequence, lastServerSequence, null);
    }

    /**
     * Constructor.
     *
     * @param protocolVersion the protocol version.
     * @param connectionType the type of connection.
     * @param capabilities {@link com.dortaria.diffusion.comms.connection.ConnectionCapabilities.Capability}
     * @param token the {@link SessionToken}
     * @param availableClientSequence the next available client sequence, i.e. <em>last client sequence using</em> + 1
     * @param lastServerSequence the last server sequence received (in-order)
     * @param sessionCookie an optional session cookie
     */
    public ReconnectionRequest(
            ProtocolVersion protocolVersion,
            InternalConnectionType connectionType,
            ConnectionCapabilities capabilities,
            SessionToken token,
            int availableClientSequence,
            int lastServerSequence,
            String sessionCookie) {

        super(protocolVersion, connectionType, capabilities);
        this.token = token;
        this.availableClientSequence = availableClientSequence;
        this.lastServerSequence = lastServerSequence;
        this.sessionCookie = sessionCookie;
    }

    /**
     * @return the {@link SessionToken}.
     */
    public SessionToken getToken() {
        return token;
    }

    /**
     * @return the next client sequence number.
     */
    public int availableClientSequence() {
        return availableClientSequence;
    }

    /**
     * @return the most recently received server sequence number.
     */
    public int lastServerSequence() {
        return lastServerSequence;
    }

    /**
     * @return the session cookie, if provided.
     */
    public String getSessionCookie() {
        return sessionCookie;
    }

    @Override
    public ReconnectionRequest withProtocolVersion(ProtocolVersion requestedVersion) {
        // Every field, including the session cookie, is copied unchanged apart from the protocol
        // version.
        return new ReconnectionRequest(
                requestedVersion,
                getConnectionType(),
                getCapabilities(),
                getToken(),
                availableClientSequence(),
                lastServerSequence(),
                getSessionCookie());
    }

    @Override
    public String toString() {
        // The session cookie is not included. The two sequence numbers are printed as decimals,
        // for example ReconnectionRequest(version, type, capabilities, token, 42, 17).
        return String.format(
                "%s(%s, %s, %s, %s, %d, %d)", 
                getClass().getSimpleName(),
                getProtocolVersion(), getConnectionType(), getCapabilities(),
                token,
                availableClientSequence,
                lastServerSequence);
    }
}
