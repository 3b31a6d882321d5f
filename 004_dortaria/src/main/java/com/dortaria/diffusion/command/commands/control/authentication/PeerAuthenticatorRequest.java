/*
 * Carries an authentication request to another server. It names the handler that should
 * authenticate the session and supplies the principal, credentials and both property maps. The
 * object has no behaviour beyond accessors, value equality over all five fields, and a string form
 * that omits the credentials.
 */
package com.dortaria.diffusion.command.commands.control.authentication;

import com.dortaria.diffusion.client.types.Credentials;

import java.util.Map;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * A request to another server of the cluster to authenticate a session with
 * the authenticator registered there under a name: the handler name, the
 * principal, the credentials, the session properties and the properties the
 * session proposes.
 */
@Immutable
public final class PeerAuthenticatorRequest {

    private final String handlerName;
    private final String principal;
    private final Credentials credentials;
    private final Map<String, String> sessionProperties;
    private final Map<String, String> proposedProperties;

    public PeerAuthenticatorRequest(
        String handlerName,
        String principal,
        Credentials credentials,
        Map<String, String> sessionProperties,
        Map<String, String> proposedProperties) {
        this.handlerName = handlerName;
        this.principal = principal;
        this.credentials = credentials;
        this.sessionProperties = sessionProperties;
        // The maps are kept by reference, not copied, so later changes to them show through the
        // getters, equals and hashCode.
        this.proposedProperties = proposedProperties;
    }

    public String getHandlerName() {
        return handlerName;
    }

    public String getPrincipal() {
        return principal;
    }

    public Credentials getCredentials() {
        return credentials;
    }

    public Map<String, String> getSessionProperties() {
        return sessionProperties;
    }

    public Map<String, String> getProposedProperties() {
        return proposedProperties;
    }

    @Override
    public int hashCode() {
        // The hash covers the same five fields that equals compares, so equal requests hash alike.
        return Objects.hash(handlerName, principal, credentials, sessionProperties, proposedProperties);
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        // The class is final, so this instanceof test accepts exactly PeerAuthenticatorRequest
        // instances.
        if (!(o instanceof PeerAuthenticatorRequest)) {
            return false;
        }
        PeerAuthenticatorRequest other = (PeerAuthenticatorRequest) o;
        // Each field of this object is dereferenced, so all five must be non-null for equals to
        // work.
        return handlerName.equals(other.handlerName)
            && principal.equals(other.principal)
            && credentials.equals(other.credentials)
            && sessionProperties.equals(other.sessionProperties)
            && proposedProperties.equals(other.proposedProperties);
    }

    @Override
    public String toString() {
        // The handler name appears in the string, but the credentials do not.
        return String.format(
            "%s : %s : %s : %s : %s",
            getClass().getSimpleName(),
            handlerName,
            principal,
            sessionProperties,
            proposedProperties);
    }
}
