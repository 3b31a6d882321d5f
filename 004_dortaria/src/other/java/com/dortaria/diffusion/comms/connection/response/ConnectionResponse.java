package com.dortaria.diffusion.comms.connection.response;

import com.dortaria.diffusion.clients.token.SessionToken;
import com.dortaria.diffusion.comms.connection.ProtocolVersion;
import com.dortaria.diffusion.comms.connection.identity.SessionIdentity;
import com.dortaria.diffusion.comms.connection.identity.SessionIdentityParser;
import com.dortaria.diffusion.session.impl.InternalSessionId;

import net.jcip.annotations.Immutable;

/**
 * Used for describing a host's response to a connection request from a client.
 *
 */
@Immutable
public final class ConnectionResponse {

    private final ResponseCode code;
    private final ProtocolVersion protocolVersion;
    private final SessionIdentity identifier;
    private final SessionToken sessionToken;
    private final long systemPingPeriod;
    private final int recoverySequence;

    /**
     * Create instance for a connection.
     *
     * @param protocolVersion - protocol version negotiated
     * @param sessionId - host's session id
     * @param sessionToken - host's session token for per client authentication
     * @param systemPingPeriod - configured ping period (only for >= v7)
     *
     * @return the instance
     */
    public static ConnectionResponse createConnectionResponse(
            ProtocolVersion protocolVersion,
            InternalSessionId sessionId,
            SessionToken sessionToken,
            long systemPingPeriod) {
        // A fresh connection always reports OK with recovery sequence 0. The ping period is only
        // carried from protocol 7 on; otherwise -1 marks it unknown.
        return new ConnectionResponse(
            ResponseCode.OK,
            SessionIdentityParser.forSessionId(sessionId),
            sessionToken,
            protocolVersion,
            protocolVersion.isAtLeast(ProtocolVersion.PROTOCOL_7_VERSION) ? systemPingPeriod : -1L,
            0);
    }

    /**
     * Create instance for a reconnect.
     *
     * @param responseCode - the reconnection response code
     * @param protocolVersion - protocol version negotiated
     * @param sessionId - host's session id
     * @param sessionToken - host's session token for per client authentication
     * @param systemPingPeriod - configured ping period (only for >= v7)
     * @param recoverySequence - last correctly received sequence before reconnect
     *
     * @return the instance
     */
    public static ConnectionResponse createReconnectionResponse(
            ResponseCode responseCode,
            ProtocolVersion protocolVersion,
            InternalSessionId sessionId,
            SessionToken sessionToken,
            long systemPingPeriod,
            int recoverySequence) {
        // Only RECONNECTED and RECONNECTED_WITH_MESSAGE_LOSS are accepted; any other code throws
        // IllegalArgumentException before an instance is built.
        return new ConnectionResponse(
            reconnectResponseCodeForProtocol(protocolVersion, responseCode),
            SessionIdentityParser.forSessionId(sessionId),
            sessionToken,
            protocolVersion,
            protocolVersion.isAtLeast(ProtocolVersion.PROTOCOL_7_VERSION) ? systemPingPeriod : -1L,
            recoverySequence);
    }

    /**
     * Create instance for a response that is unsuccessful.
     *
     * @param protocolVersion - protocol version negotiated
     * @param responseCode the failure code
     *
     * @return the instance
     */
    public static ConnectionResponse createResponse(
            ProtocolVersion protocolVersion,
            ResponseCode responseCode) {
        // Failure responses carry no identity, token or ping period. The code is narrowed for
        // older protocols, so DOWNGRADE below protocol 5 throws.
        return new ConnectionResponse(
            responseCodeForProtocol(protocolVersion, responseCode),
            null,
            null,
            protocolVersion,
            -1L,
            0);
    }

    /**
     * Adjust the given response code for the protocol.
     */
    private static ResponseCode responseCodeForProtocol(ProtocolVersion protocolVersion, ResponseCode original) {
        // From protocol 5 every code is sent unchanged.
        if (protocolVersion.isAtLeast(ProtocolVersion.PROTOCOL_5_VERSION)) {
            return original;
        }

        // before protocol 5, we don't have many response types
        switch (original) {
        // Before protocol 5 these specific rejections collapse to REJECTED and a protocol error to
        // ERROR; any other code except DOWNGRADE passes through as is.
        case AUTHENTICATION_FAILED:
        case CONNECTION_UNSUPPORTED:
        case LICENSE_EXCEEDED:
        case RECONNECTION_FAILED_MESSAGE_LOSS:
        case RECONNECTION_UNSUPPORTED:
        case UNKNOWN_SESSION:
            return ResponseCode.REJECTED;
        case CONNECTION_PROTOCOL_ERROR:
            return ResponseCode.ERROR;
        case DOWNGRADE:
            throw new IllegalArgumentException(original + " unsupported for protocol 4");
        default:
            return original;
        }
    }

    /**
     * Adjust the given reconnection response code for the protocol.
     */
    private static ResponseCode reconnectResponseCodeForProtocol(ProtocolVersion protocolVersion,
                                                                 ResponseCode original)
    {
        // Before protocol 8 the message-loss variant is reported as plain RECONNECTED.
        if (original == ResponseCode.RECONNECTED_WITH_MESSAGE_LOSS) {
            if (protocolVersion.isEarlierThan(ProtocolVersion.PROTOCOL_8_VERSION)) {
                return ResponseCode.RECONNECTED;
            }
        } else if (original != ResponseCode.RECONNECTED) {
            throw new IllegalArgumentException("Unknown reconnection code: " + original);
        }
        return original;
    }

    /**
     * Constructor.
     *
     * @param code - response code
     * @param identifier - "session id" for connection
     * @param sessionToken - server generated token for client to use on reconnection
     * @param protocolVersion - this message's protocol version
     * @param systemPingPeriod - the negotiated system ping period
     * @param recoverySequence - last correctly received sequence before reconnect
     */
    ConnectionResponse(
            ResponseCode code,
            SessionIdentity identifier,
            SessionToken sessionToken,
            ProtocolVersion protocolVersion,
            long systemPingPeriod,
            int recoverySequence) {
        // No checks are made here; callers decide which fields apply, e.g. the deserialisers pass
        // a null identity and token for failure codes.
        this.code = code;
        this.identifier = identifier;
        this.sessionToken = sessionToken;
        this.protocolVersion = protocolVersion;
        this.systemPingPeriod = systemPingPeriod;
        this.recoverySequence = recoverySequence;
    }

    /**
     * Get the session identity.
     *
     * @return session id
     */
    public SessionIdentity getIdentity() {
        return identifier;
    }

    /**
     * Get the session token.
     *
     * @return token
     */
    public SessionToken getSessionToken() {
        return sessionToken;
    }

    /**
     * Get the response code.
     *
     * @return code
     */
    public ResponseCode getCode() {
        return code;
    }

    /**
     * Get the protocol version.
     *
     * @return version
     */
    public ProtocolVersion getProtocolVersion() {
        return protocolVersion;
    }

    /**
     * Get the negotiated system ping period.
     * Will be -1 for unknown.
     *
     * @return period
     */
    public long getSystemPingPeriod() {
        return systemPingPeriod;
    }

    /**
     * Get the sequence id to start recovery (if supported) from later reconnections.
     *
     * @return valid sequence id if protocol allows
     *
     * @exception IllegalStateException if protocol does not support reconnection recovery
     */
    public int getRecoverySequence() throws IllegalStateException {
        // A recovery sequence exists only from protocol 8 and only for RECONNECTED;
        // RECONNECTED_WITH_MESSAGE_LOSS and failure codes throw even at protocol 8.
        if (protocolVersion.isEarlierThan(ProtocolVersion.PROTOCOL_8_VERSION)) {
            throw new IllegalStateException("Protocol version: " + protocolVersion);
        }
        if (code == ResponseCode.RECONNECTED) {
            return recoverySequence;
        }
        throw new IllegalStateException("Response code : " + code);
    }

    @Override
    public String toString() {
        // code.toString() is the ResponseCode description, e.g. "OK - 100 Connected successfully";
        // the identity prints as null for failure responses.
        return String.format("%s %s session %s", code.toString(), getProtocolVersion(), getIdentity());
    }
}
