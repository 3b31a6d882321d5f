/*
 * Holds one authentication request for an authenticator, together with the conversation id that
 * the AbstractContextInjectable superclass carries. Equality and hashing combine the superclass
 * state with all four fields. The string form shows the class name, principal, both property maps
 * and the context, but not the credentials.
 */
package com.dortaria.diffusion.command.commands.control.authentication;

import com.dortaria.diffusion.client.types.Credentials;
import com.dortaria.diffusion.command.commands.control.AbstractContextInjectable;
import com.dortaria.diffusion.conversation.ConversationId;

import java.util.Map;

import net.jcip.annotations.ThreadSafe;

/**
 * A request to an authenticator to authenticate a session: the principal,
 * the credentials, the session properties and the properties the session
 * proposes.
 */
@ThreadSafe
public final class AuthenticatorRequest extends AbstractContextInjectable {

    private final String principal;
    private final Credentials credentials;
    private final Map<String, String> sessionProperties;
    private final Map<String, String> proposedProperties;

    public AuthenticatorRequest(
        String principal,
        Credentials credentials,
        Map<String, String> sessionProperties,
        Map<String, String> proposedProperties) {
        // Passes a null ConversationId up, leaving the context to be injected afterwards through
        // the ContextInjectable setContext method.
        this(principal, credentials, sessionProperties, proposedProperties, null);
    }

    public AuthenticatorRequest(
        String principal,
        Credentials credentials,
        Map<String, String> sessionProperties,
        Map<String, String> proposedProperties,
        ConversationId conversationID) {
        super(conversationID);
        this.principal = principal;
        this.credentials = credentials;
        // Both maps are stored as passed, with no copy. A caller that later changes a map
        // therefore changes this request's equality and hash.
        this.sessionProperties = sessionProperties;
        this.proposedProperties = proposedProperties;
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
        // Starting from super.hashCode folds the superclass state into the hash, in step with
        // equals calling super.equals.
        int result = super.hashCode();
        // Every field is dereferenced here and in equals, so a null principal, credentials or map
        // makes both methods throw NullPointerException.
        result = 31 * result + principal.hashCode();
        result = 31 * result + credentials.hashCode();
        result = 31 * result + sessionProperties.hashCode();
        result = 31 * result + proposedProperties.hashCode();
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof AuthenticatorRequest)) {
            return false;
        }
        // Requests with equal fields but different superclass state are unequal, because this
        // check runs before the fields are compared.
        if (!super.equals(o)) {
            return false;
        }
        AuthenticatorRequest other = (AuthenticatorRequest) o;
        return principal.equals(other.principal)
            && credentials.equals(other.credentials)
            && sessionProperties.equals(other.sessionProperties)
            && proposedProperties.equals(other.proposedProperties);
    }

    @Override
    public String toString() {
        // Credentials are left out of the string, while the other four values appear in this
        // order.
        return String.format(
            "%s : %s : %s : %s : %s",
            getClass().getSimpleName(),
            principal,
            sessionProperties,
            proposedProperties,
            super.getContextUnchecked());
    }
}
