package com.dortaria.diffusion.command.commands.control.authentication;

import java.util.Collections;
import java.util.Map;

import java8.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * A wrapper for an {@link AuthenticatorResponse} that is returned by inter-node
 * authentication. If the authentication failed, no additional information can
 * be sent between nodes to indicate the failure type.
 *
 */
@Immutable
public final class PeerAuthenticatorResponse {

    /** Authentication failed. */
    public static final PeerAuthenticatorResponse FAIL =
        new PeerAuthenticatorResponse(null);
    /** Authentication succeeded with no properties. */
    public static final PeerAuthenticatorResponse ALLOW_NO_PROPERTIES =
        new PeerAuthenticatorResponse(
            AuthenticatorResponse.allow(Collections.emptyMap()));
    /** Authentication succeeded but with <code>abstain</code>. */
    public static final PeerAuthenticatorResponse ABSTAIN =
        new PeerAuthenticatorResponse(AuthenticatorResponse.ABSTAIN);
    /** Authentication succeeded but with <code>deny</code>. */
    public static final PeerAuthenticatorResponse DENY =
        new PeerAuthenticatorResponse(AuthenticatorResponse.DENY);

    /**
     * Factory method to construct inter-node authentication
     * allowance with built-in authorisation properties.
     *
     * @param properties
     *            the properties for this node
     * @return Peer response
     */
    public static PeerAuthenticatorResponse allow(
        Map<String, String> properties) {
        // Each call builds a new wrapper, so callers must compare with equals, not identity. For
        // example, allow(emptyMap) equals ALLOW_NO_PROPERTIES because both wrap an ALLOW response
        // with equal empty maps.
        return new PeerAuthenticatorResponse(
            AuthenticatorResponse.allow(properties));
    }

    /** The wrapped response. */
    private final AuthenticatorResponse theResponse;

    /**
     * Construct the peer response for the given response.
     *
     * @param response The wrapped response or <code>null</code>.
     */
    public PeerAuthenticatorResponse(AuthenticatorResponse response) {
        // A null response stands for failed inter-node authentication, as in FAIL. No reason for
        // the failure is carried, so getResponse callers must handle null.
        this.theResponse = response;
    }

    /**
     * @return the wrapped response (may be <code>null</code>).
     */
    public AuthenticatorResponse getResponse() {
        return theResponse;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // A null wrapped response contributes 0, so FAIL hashes to 31 * 1 + 0 = 31.
        result = prime * result + (theResponse == null
            ? 0
            : theResponse.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        // Objects.equals lets two wrappers of null compare equal, so any failure response equals
        // FAIL.
        return Objects.equals(theResponse,
            ((PeerAuthenticatorResponse) obj).theResponse);
    }

    @Override
    public String toString() {
        return "PeerAuthenticatorResponse [Response=" + theResponse + "]";
    }

}
