/*
 * Carries one authentication command: a principal name, its credentials and session details, plus
 * an optional conversation ID held by the base class. The conversation ID can be supplied at
 * construction or injected once later through setContext. Instances are compared and hashed on all
 * four values, so two requests with the same fields and the same context are equal.
 */
package com.dortaria.diffusion.command.commands.control.authentication;

import com.dortaria.diffusion.client.details.SessionDetails;
import com.dortaria.diffusion.client.types.Credentials;
import com.dortaria.diffusion.command.commands.control.AbstractContextInjectable;
import com.dortaria.diffusion.conversation.ConversationId;

import net.jcip.annotations.ThreadSafe;

/**
 * AUTHENTICATE Command.
 *
 */
@ThreadSafe
public final class AuthenticationRequest extends AbstractContextInjectable {

    private final String principal;
    private final Credentials credentials;
    private final SessionDetails sessionDetails;

    /**
     * Constructs a new instance.
     *
     * @param principal The authenticating principal.
     * @param credentials The principal's credentials.
     * @param sessionDetails The session details
     */
    public AuthenticationRequest(String principal, Credentials credentials, SessionDetails sessionDetails) {
        // Passes a null context, which leaves setContext free to inject one later; getContext
        // throws until that happens.
        this(principal, credentials, sessionDetails, null);
    }

    /**
     * Constructs a new instance.
     *
     * @param principal The authenticating principal.
     * @param credentials The principal's credentials.
     * @param sessionDetails The session details
     * @param conversationID The conversation ID - may be {@code null}.
     */
    public AuthenticationRequest(String principal, Credentials credentials, SessionDetails sessionDetails,
        ConversationId conversationID) {
        // The base class stores the conversation ID, which may be null here.
        super(conversationID);
        this.principal = principal;
        this.credentials = credentials;
        this.sessionDetails = sessionDetails;
    }

    public String getPrincipal() {
        return principal;
    }

    public Credentials getCredentials() {
        return credentials;
    }

    public SessionDetails getSessionDetails() {
        return sessionDetails;
    }

    @Override
    public int hashCode() {
        // Starts from the base hash, which is 0 when no context is set, then folds in each field
        // by multiplying by 31 and adding.
        int result = super.hashCode();
        result = 31 * result + principal.hashCode();
        result = 31 * result + credentials.hashCode();
        result = 31 * result + sessionDetails.hashCode();
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }

        if (!(o instanceof AuthenticationRequest)) {
            return false;
        }

        // The base check compares conversation IDs and treats two null contexts as equal.
        if (!super.equals(o)) {
            return false;
        }

        AuthenticationRequest other = (AuthenticationRequest) o;
        return principal.equals(other.principal)
            && credentials.equals(other.credentials)
            && sessionDetails.equals(other.sessionDetails);
    }

    @Override
    public String toString() {
        // Uses getContextUnchecked so that printing a request with no context yet shows null
        // instead of throwing.
        return String.format(
            "%s : %s : %s : %s : %s",
            getClass().getSimpleName(),
            principal,
            credentials,
            sessionDetails,
            super.getContextUnchecked());
    }
}
