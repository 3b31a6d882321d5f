package com.dortaria.diffusion.command.commands.security;

import com.dortaria.diffusion.client.types.Credentials;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * A request to change the principal of a session, with the credentials that
 * authenticate the new principal.
 */
@Immutable
public final class ChangePrincipalRequest {

    private final String thePrincipal;
    private final Credentials theCredentials;

    /**
     * Constructor.
     *
     * @param principal the new principal
     * @param credentials the credentials
     */
    public ChangePrincipalRequest(String principal, Credentials credentials) {
        thePrincipal = principal;
        theCredentials = credentials;
    }

    public String getPrincipal() {
        return thePrincipal;
    }

    public Credentials getCredentials() {
        return theCredentials;
    }

    @Override
    public int hashCode() {
        return Objects.hash(thePrincipal, theCredentials);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ChangePrincipalRequest)) {
            return false;
        }
        final ChangePrincipalRequest other = (ChangePrincipalRequest) obj;
        return thePrincipal.equals(other.thePrincipal) &&
            theCredentials.equals(other.theCredentials);
    }

    @Override
    public String toString() {
        // The credentials are left out, so that secrets are not logged.
        return "ChangePrincipalRequest [Principal=" + thePrincipal + "]";
    }
}
