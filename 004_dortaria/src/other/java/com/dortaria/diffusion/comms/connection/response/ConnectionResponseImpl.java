package com.dortaria.diffusion.comms.connection.response;

import com.dortaria.diffusion.clients.token.SessionToken;
import com.dortaria.diffusion.comms.connection.ProtocolVersion;
import com.dortaria.diffusion.comms.connection.identity.SessionIdentity;
import com.dortaria.diffusion.comms.connection.identity.SessionIdentityParser;
import com.dortaria.diffusion.session.impl.InternalSessionId;

import net.jcip.annotations.Immutable;

/**
 * Implementation of {@link ConnectionResponse}.
 *
 */
@Immutable
public final class ConnectionResponseImpl implements ConnectionResponse {

    /**
     * Convenience method to create a connection succeeded
     * response with no issues.
     *
     * @param protocolVersion
     *            the protocol version negotiated
     * @param sessionID
     *            the session ID
     * @param sessionToken
     *            the session token
     * @param systemPingPeriod
     *            the system ping period
     * @return the response
     */
    public static ConnectionResponse createConnectionResponse(
        ProtocolVersion protocolVersion, InternalSessionId sessionID, SessionToken sessionToken, long systemPingPeriod) {
        // Peers earlier than protocol 7 get -1 instead of the supplied ping period. The
        // deserialisers use the same -1 when no period is on the wire.
        return new ConnectionResponseImpl(
            ResponseCode.OK,
            SessionIdentityParser.forSessionId(sessionID),
            sessionToken,
            protocolVersion,
            protocolVersion.isEarlierThan(ProtocolVersion.PROTOCOL_7_VERSION) ? -1L : systemPingPeriod);
    }

    /**
     * Convenience method to create a reconnection succeeded
     * response with no issues.
     *
     * @param protocolVersion
     *            the protocol version negotiated
     * @param sessionID
     *            the session ID
     * @param sessionToken
     *            the session token
     * @param systemPingPeriod
     *            the system ping period
     * @return the response
     */
    public static ConnectionResponse createReconnectionResponse(
        ProtocolVersion protocolVersion, InternalSessionId sessionID, SessionToken sessionToken, long systemPingPeriod) {
        // Same rule as createConnectionResponse: peers earlier than protocol 7 get -1 for the ping
        // period.
        return new ConnectionResponseImpl(
            ResponseCode.RECONNECTED,
            SessionIdentityParser.forSessionId(sessionID),
            sessionToken,
            protocolVersion,
            protocolVersion.isEarlierThan(ProtocolVersion.PROTOCOL_7_VERSION) ? -1L : systemPingPeriod);
    }

    /**
     * Convenience method to create a connection unsuccessful
     * response with no session token and the correct response code
     * for the protocol level.
     *
     * @param protocolVersion
     *            the protocol version negotiated
     * @param responseCode
     *            the response code
     * @return the response
     */
    public static ConnectionResponse createResponse(ProtocolVersion protocolVersion, ResponseCode responseCode) {
        // Failure responses never carry an identity or token, and always have -1 for the ping
        // period. The code is first mapped to one the peer's protocol level accepts.
        return new ConnectionResponseImpl(
            responseCodeForProtocol(protocolVersion, responseCode), null, null, protocolVersion, -1L);
    }

    /**
     * For protocol 4 and earlier, the finer rejection reasons collapse to REJECTED and protocol
     * errors to ERROR. DOWNGRADE has no mapping and throws IllegalArgumentException.
     */
    private static ResponseCode responseCodeForProtocol(ProtocolVersion protocolVersion, ResponseCode original) {
        if (protocolVersion.isLaterThan(ProtocolVersion.PROTOCOL_4_VERSION)) {
            return original;
        } else {
            switch (original) {
                case AUTHENTICATION_FAILED:
                case CONNECTION_UNSUPPORTED:
                case LICENSE_EXCEEDED:
                case RECONNECTION_UNSUPPORTED:
                case RECONNECTION_FAILED_MESSAGE_LOSS:
                case UNKNOWN_SESSION:
                    return ResponseCode.REJECTED;
                case CONNECTION_PROTOCOL_ERROR:
                    return ResponseCode.ERROR;
                case DOWNGRADE:
                    throw new IllegalArgumentException(original + " unsupported for protocol 4");
                // Unlisted codes, including OK and RECONNECTED, pass through unchanged.
                default:
                    return original;
            }
        }
    }

    /**
     * Response code.
     */
    private final ResponseCode code;
    /**
     * Protocol version.
     */
    private final ProtocolVersion protocolVersion;
    /**
     * Session ID.
     */
    private final SessionIdentity identifier;
    /**
     * Session token.
     */
    private final SessionToken sessionToken;
    /**
     * System ping period.
     */
    private final Long systemPingPeriod;

    /**
     * Constructor.
     *
     * @param code The response code.
     * @param identifier The session ID (if response supports it).
     * @param sessionToken the session token.
     * @param protocolVersion the protocol version negotiated
     * @param systemPingPeriod the system ping period
     */
    ConnectionResponseImpl(
        ResponseCode code,
        SessionIdentity identifier,
        SessionToken sessionToken,
        ProtocolVersion protocolVersion,
        long systemPingPeriod) {
        this.code = code;
        this.identifier = identifier;
        this.sessionToken = sessionToken;
        this.protocolVersion = protocolVersion;
        // Boxed into a Long, but never null because the parameter is a primitive, so unboxing in
        // getSystemPingPeriod cannot throw.
        this.systemPingPeriod = systemPingPeriod;
    }

    @Override
    public SessionIdentity getIdentity() {
        return identifier;
    }

    @Override
    public SessionToken getSessionToken() {
        return sessionToken;
    }

    @Override
    public long getSystemPingPeriod() {
        return systemPingPeriod;
    }

    @Override
    public ResponseCode getCode() {
        return code;
    }

    @Override
    public ProtocolVersion getProtocolVersion() {
        return protocolVersion;
    }

    @Override
    public String toString() {
        // Failure responses print "null" for the session, since they have no identity.
        return String.format("%s %s session %s", code.toString(), getProtocolVersion(), getIdentity());
    }

}
