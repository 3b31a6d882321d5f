/*
 * Holds the server's reply to a connection attempt as an immutable value. Four static factories
 * build its shapes: a successful connect, a reconnect, a rejection for any other code, and a
 * redirect. Each factory fills the fields its shape does not use with null, 0 or -1. A session
 * cookie can only be attached afterwards through withSessionCookie, which builds a new instance.
 * Equality and hashing cover all nine fields, so responses that differ only in a placeholder value
 * are not equal.
 */
package com.dortaria.diffusion.comms.connection.response;

import com.dortaria.diffusion.api.internal.connection.DiffusionURI;
import com.dortaria.diffusion.clients.token.SessionToken;
import com.dortaria.diffusion.comms.connection.ProtocolVersion;
import com.dortaria.diffusion.session.impl.InternalSessionId;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Information response from the server when a connection attempt is made.
 *
 */
@Immutable
public final class ConnectionResponse {
    /**
     * Never null from the factories except through createResponse, which passes the caller's code
     * through rejectedResponseCodeForProtocol; hashCode and toString dereference it directly.
     */
    private final ResponseCode code;
    private final ProtocolVersion protocolVersion;
    private final InternalSessionId sessionId;
    private final SessionToken sessionToken;
    /**
     * The factories set -1 for rejections and 0 for redirects.
     */
    private final long systemPingPeriod;
    /** Only set for reconnection codes */
    private final int recoverySequence;
    /** Only set for code OK */
    private final int maximumMessageSize;
    /**
     * Non-null only for responses built by createRedirectResponse.
     */
    private final DiffusionURI redirectURI;
    /**
     * Null unless set by withSessionCookie; the package-private constructor always passes null.
     */
    private final String sessionCookie;

    /**
     * The parameter order differs from the constructor's, which takes sessionId and sessionToken
     * before protocolVersion. Recovery sequence is fixed at 0 because it only has meaning for
     * reconnection codes.
     */
    public static ConnectionResponse createConnectionResponse(
            ProtocolVersion protocolVersion,
            InternalSessionId sessionId,
            SessionToken sessionToken,
            long systemPingPeriod,
            int maximumMessageSize) {
        return new ConnectionResponse(
                ResponseCode.OK,
                sessionId,
                sessionToken,
                protocolVersion,
                systemPingPeriod,
                0,
                maximumMessageSize);
    }

    /**
     * Maximum message size is set to -1 because that field only has meaning for code OK.
     */
    public static ConnectionResponse createReconnectionResponse(
            ResponseCode responseCode,
            ProtocolVersion protocolVersion,
            InternalSessionId sessionId,
            SessionToken sessionToken,
            long systemPingPeriod,
            int recoverySequence) {
        // Only the two successful reconnection codes are accepted; anything else, including OK,
        // fails with IllegalArgumentException rather than producing a mislabelled response.
        if (responseCode == ResponseCode.RECONNECTED_WITH_MESSAGE_LOSS ||
                responseCode == ResponseCode.RECONNECTED) {
            return new ConnectionResponse(
                    responseCode,
                    sessionId,
                    sessionToken,
                    protocolVersion,
                    systemPingPeriod,
                    recoverySequence,
                    -1);
        } else {
            throw new IllegalArgumentException("Unknown reconnection code: " + responseCode);
        }
    }

    /**
     * Builds a response with no session, for rejection and other non-session codes. The ping
     * period and maximum message size are -1, and the recovery sequence is 0.
     */
    public static ConnectionResponse createResponse(
            ProtocolVersion protocolVersion,
            ResponseCode responseCode) {
        return new ConnectionResponse(rejectedResponseCodeForProtocol(protocolVersion, responseCode),
                null,
                null,
                protocolVersion,
                -1,
                0,
                -1);
    }

    /**
     * Protocol version, session id and token are all null here, which is why toString has a
     * separate branch for REDIRECT.
     */
    public static ConnectionResponse createRedirectResponse(DiffusionURI redirectURI) {
        return new ConnectionResponse(ResponseCode.REDIRECT,
                null,
                null,
                null,
                0,
                0,
                0,
                redirectURI,
                null);
    }

    /**
     * Adjusts the code to what the client's protocol can understand. For example,
     * REJECTED_SERVER_INITIALISING sent to a client on a protocol earlier than 18 becomes
     * CONNECTION_PROTOCOL_ERROR; every other code passes through unchanged.
     */
    private static ResponseCode rejectedResponseCodeForProtocol(ProtocolVersion protocolVersion,
            ResponseCode responseCode) {
        if (responseCode == ResponseCode.REJECTED_SERVER_INITIALISING) {
            // protocolVersion is only dereferenced for this one code, so other codes work even
            // with a null version.
            if (protocolVersion.isEarlierThan(ProtocolVersion.PROTOCOL_18_VERSION)) {
                return ResponseCode.CONNECTION_PROTOCOL_ERROR;
            }
        }
        return responseCode;
    }

    /**
     * Package-private constructor. Prefer the static factory methods.
     *
     * @param code The response code.
     * @param sessionId The session id.
     * @param sessionToken The session token.
     * @param protocolVersion The protocol version.
     * @param systemPingPeriod The system ping period.
     * @param recoverySequence The recovery sequence for a reconnection response.
     * @param maximumMessageSize The maximum size for a message.
     */
    ConnectionResponse(
            final ResponseCode code,
            final InternalSessionId sessionId,
            final SessionToken sessionToken,
            final ProtocolVersion protocolVersion,
            final long systemPingPeriod,
            final int recoverySequence,
            int maximumMessageSize) {
        // The redirect URI and cookie default to null, so every non-redirect factory gets a
        // response with no cookie.
        this(code, sessionId, sessionToken, protocolVersion,
                systemPingPeriod, recoverySequence,
                maximumMessageSize,
                null,
                null);
    }

    /**
     * Private constructor. Use the static factory methods.
     *
     * @param code The response code.
     * @param sessionId The session id.
     * @param sessionToken The session token.
     * @param protocolVersion The protocol version.
     * @param systemPingPeriod The system ping period.
     * @param recoverySequence The recovery sequence for a reconnection response.
     * @param maximumMessageSize The maximum size for a message.
     * @param redirectURI The redirect URI.
     * @param sessionCookie The session cookie.
     */
    private ConnectionResponse(
            final ResponseCode code,
            final InternalSessionId sessionId,
            final SessionToken sessionToken,
            final ProtocolVersion protocolVersion,
            final long systemPingPeriod,
            final int recoverySequence,
            int maximumMessageSize,
            DiffusionURI redirectURI,
            String sessionCookie) {
        this.code = code;
        this.sessionId = sessionId;
        this.sessionToken = sessionToken;
        this.protocolVersion = protocolVersion;
        this.systemPingPeriod = systemPingPeriod;
        this.recoverySequence = recoverySequence;
        this.maximumMessageSize = maximumMessageSize;
        this.redirectURI = redirectURI;
        this.sessionCookie = sessionCookie;
    }

    /**
     * @return the sessionId
     */
    public InternalSessionId getSessionId() {
        return this.sessionId;
    }

    /**
     * @return the session token
     */
    public SessionToken getSessionToken() {
        return this.sessionToken;
    }

    /**
     * @return the response code
     */
    public ResponseCode getCode() {
        return this.code;
    }

    /**
     * @return the protocolVersion
     */
    public ProtocolVersion getProtocolVersion() {
        return this.protocolVersion;
    }

    /**
     * @return the systemPingPeriod
     */
    public long getSystemPingPeriod() {
        return this.systemPingPeriod;
    }

    /**
     * @return the recoverySequence
     * @throws IllegalStateException when the response code is not RECONNECTED
     */
    public int getRecoverySequence() throws IllegalStateException {
        // Only a RECONNECTED response carries a usable sequence; any other code, including OK and
        // REDIRECT, raises IllegalStateException instead of returning the placeholder.
        if (this.code != ResponseCode.RECONNECTED) {
            throw new IllegalStateException("Response code : " + this.code);
        }
        return this.recoverySequence;
    }

    /**
     * @return the maximumMessageSize
     */
    public int getMaximumMessageSize() {
        return this.maximumMessageSize;
    }

    public DiffusionURI getRedirectURI() {
        return this.redirectURI;
    }

    public String getSessionCookie() {
        return this.sessionCookie;
    }

    /**
     * Copies every field and replaces only the cookie, leaving this instance unchanged. Passing
     * null yields a response equal to one built without a cookie.
     */
    public ConnectionResponse withSessionCookie(String sessionCookie) {
        return new ConnectionResponse(this.code,
                this.sessionId,
                this.sessionToken,
                this.protocolVersion,
                this.systemPingPeriod,
                this.recoverySequence,
                this.maximumMessageSize,
                this.redirectURI,
                sessionCookie);
    }

    @Override
    public int hashCode() {
        // Combines the same nine fields that equalFields compares, using the usual 31-multiplier
        // scheme. Responses that are equal therefore hash equally; a field added to one method
        // must also be added to the other.
        int result = this.code.hashCode();
        result = 31 * result + Objects.hashCode(this.sessionId);
        result = 31 * result + Objects.hashCode(this.sessionToken);
        result = 31 * result + Objects.hashCode(this.protocolVersion);
        result = 31 * result + Long.hashCode(this.systemPingPeriod);
        result = 31 * result + this.maximumMessageSize;
        result = 31 * result + this.recoverySequence;
        result = 31 * result + Objects.hashCode(this.redirectURI);
        result = 31 * result + Objects.hashCode(this.sessionCookie);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        // Comparing the reference first skips the field walk when an instance is compared with
        // itself.
        return this == obj ||
                obj instanceof ConnectionResponse && equalFields((ConnectionResponse) obj);
    }

    private boolean equalFields(ConnectionResponse other) {
        // code is an enum, so identity comparison is sufficient; nullable fields use
        // Objects.equals so two null values match.
        return this.code == other.code &&
                Objects.equals(this.sessionId, other.sessionId) &&
                Objects.equals(this.sessionToken, other.sessionToken) &&
                Objects.equals(this.protocolVersion, other.protocolVersion) &&
                this.systemPingPeriod == other.systemPingPeriod &&
                this.maximumMessageSize == other.maximumMessageSize &&
                this.recoverySequence == other.recoverySequence &&
                Objects.equals(this.redirectURI, other.redirectURI) &&
                Objects.equals(this.sessionCookie, other.sessionCookie);
    }

    @Override
    public String toString() {
        // Redirect responses have null version and session, so they print only the target. For
        // example, the code's toString yields "REDIRECT - 120 An HTTP redirect has occurred",
        // followed by " to " and the URI.
        if (this.code == ResponseCode.REDIRECT) {
            return this.code.toString() + " to " + this.redirectURI;
        }
        return this.code.toString() + " " + getProtocolVersion() +
                " session " + getSessionId();
    }

}
