package com.dortaria.diffusion.comms.connection.response;

import com.dortaria.diffusion.clients.token.SessionToken;
import com.dortaria.diffusion.comms.connection.ProtocolVersion;
import com.dortaria.diffusion.comms.connection.identity.SessionIdentity;
import com.dortaria.diffusion.comms.connection.identity.SessionIdentityParser;
import com.dortaria.diffusion.session.impl.InternalSessionId;

import net.jcip.annotations.Immutable;

/**
 * A connection response implementation.
 */
@Immutable
public final class ConnectionResponseImpl implements ConnectionResponse {

    private final ResponseCode code;
    private final ProtocolVersion protocolVersion;
    private final SessionIdentity identifier;
    private final SessionToken sessionToken;

    /**
     * Creates a response for a new connection.
     *
     * @param protocolVersion the protocol version to use for the new connection
     * @param sessionId the session identity
     * @param sessionToken the session token
     * @return the response
     */
    @SuppressWarnings("deprecation")
    public static ConnectionResponse createConnectionResponse(
        final ProtocolVersion protocolVersion,
        final InternalSessionId sessionId,
        final SessionToken sessionToken) {
        // OK responses always carry an identity derived from the session id. Unlike
        // createResponse, the code is not mapped for protocol 4.
        return new ConnectionResponseImpl(
            ResponseCode.OK,
            SessionIdentityParser.forSessionId(sessionId),
            sessionToken,
            protocolVersion);
    }

    /**
     * Creates a response for a reconnected connection.
     *
     * @param protocolVersion the protocol version to use for the new connection
     * @param sessionId the session id
     * @param sessionToken the session token
     * @return the response
     */
    @SuppressWarnings("deprecation")
    public static ConnectionResponse createReconnectionResponse(
        final ProtocolVersion protocolVersion,
        final InternalSessionId sessionId,
        final SessionToken sessionToken) {
        return new ConnectionResponseImpl(
            ResponseCode.RECONNECTED,
            SessionIdentityParser.forSessionId(sessionId),
            sessionToken,
            protocolVersion);
    }

    /**
     * Create a throw-away response for 4.0 protocol
     *
     * @param protocolVersion the protocol version to use for the new connection
     * @param responseCode the response code
     * @return the response
     */
    @SuppressWarnings("deprecation")
    public static ConnectionResponse createResponse(
        final ProtocolVersion protocolVersion,
        final ResponseCode responseCode) {

        // The identity and token are always null for this response, so getIdentity and
        // getSessionToken return null and toString prints "null" as the session.
        return new ConnectionResponseImpl(
            responseCodeForProtocol(protocolVersion, responseCode),
            null,
            null,
            protocolVersion);
    }

    /**
     * Maps a response code to one that a protocol 4 peer understands. Versions later than
     * PROTOCOL_4_VERSION get the code unchanged. A null protocolVersion throws
     * NullPointerException here.
     */
    private static ResponseCode responseCodeForProtocol(
        final ProtocolVersion protocolVersion,
        final ResponseCode original) {
        if (protocolVersion.isLaterThan(ProtocolVersion.PROTOCOL_4_VERSION)) {
            return original;
        }

        switch (original) {
        case OK:
        case RECONNECTED:
            return original;

        case ERROR:
        case REJECTED:
            return original;

        // These six codes all become REJECTED on protocol 4 or earlier. For example,
        // LICENSE_EXCEEDED is sent as REJECTED.
        case LICENSE_EXCEEDED:
        case AUTHENTICATION_FAILED:
        case CONNECTION_UNSUPPORTED:
        case RECONNECTION_UNSUPPORTED:
        case RECONNECTION_FAILED_MESSAGE_LOSS:
        case UNKNOWN_SESSION:
            // These codes came in after protocol 4
            return ResponseCode.REJECTED;

        case CONNECTION_PROTOCOL_ERROR:
            // This wasn't defined in protocol 4
            return ResponseCode.ERROR;

        // There is no protocol 4 equivalent, so asking for DOWNGRADE on protocol 4 or earlier
        // throws IllegalArgumentException.
        case DOWNGRADE:
            // This wasn't defined in protocol 4
            throw new IllegalArgumentException(
                original + " unsupported for protocol 4");

        // Codes not listed above pass through unchanged.
        default:
            return original;
        }
    }

    /**
     * Constructor
     *
     * @param code
     *            The response code
     * @param identifier
     *            The session identifier, null if there was a problem opening
     *            the session
     * @param sessionToken
     *            the session token
     * @param protocolVersion
     *            the protocol version of the connection
     */
    /* package */ ConnectionResponseImpl(
        ResponseCode code,
        SessionIdentity identifier,
        SessionToken sessionToken,
        ProtocolVersion protocolVersion) {
        this.code = code;
        this.identifier = identifier;
        this.sessionToken = sessionToken;
        this.protocolVersion = protocolVersion;
    }

    /**
     * Get the session identity generated for the client session created as a
     * result of opening this connection
     *
     * @return the session id
     */
    @Override
    public SessionIdentity getIdentity() {
        return identifier;
    }

    /**
     * Get the session token allocated to this session
     *
     * @return the session token
     */
    @Override
    public SessionToken getSessionToken() {
        return sessionToken;
    }

    /**
     * Get the response code
     *
     * @return the response code
     */
    @Override
    public ResponseCode getCode() {
        return code;
    }

    /**
     * Get the protocol version being used for the connection
     *
     * @return the protocol version
     */
    @Override
    public ProtocolVersion getProtocolVersion() {
        return protocolVersion;
    }

    @Override
    public String toString() {
        // The code must be non-null here, and the package constructor does not check it.
        return String.format("%s %s session %s",
            code.toString(),
            getProtocolVersion(),
            getIdentity());
    }
}
