package com.dortaria.diffusion.command.commands.routing;

import com.dortaria.diffusion.security.authorisation.model.AuthenticatedPrincipal;

import net.jcip.annotations.Immutable;

/**
 * Encapsulates parameters for a removal topic command.
 */
@Immutable
public final class RemoveOwnedTopicsRequest {

    private final AuthenticatedPrincipal authenticatedPrincipal;
    private final String selectorExpression;

    /**
     * Constructor
     * @param authenticatedPrincipal Authenticated user principal
     * @param selectorExpression Selector expression for topics on which to remove owned topics.
     */
    public RemoveOwnedTopicsRequest(
        AuthenticatedPrincipal authenticatedPrincipal,
        String selectorExpression) {

        this.authenticatedPrincipal = authenticatedPrincipal;
        this.selectorExpression = selectorExpression;
    }

    /**
     * @return Authenticated user principal.
     */
    public AuthenticatedPrincipal getAuthenticatedPrincipal() {
        return authenticatedPrincipal;
    }

    /**
     * @return Selector expression for topics on which to remove owned topics.
     */
    public String getSelectorExpression() {
        return selectorExpression;
    }

    /*
    Equals and hash code etc
     */

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        RemoveOwnedTopicsRequest that = (RemoveOwnedTopicsRequest) o;

        // Both fields are dereferenced without a null check, so equals and hashCode throw
        // NullPointerException unless both were non-null at construction.
        return authenticatedPrincipal.equals(that.authenticatedPrincipal) &&
            selectorExpression.equals(that.selectorExpression);
    }

    @Override
    public int hashCode() {
        // The hash uses the same two fields as equals, principal first and selector second.
        int result = authenticatedPrincipal.hashCode();
        result = 31 * result + selectorExpression.hashCode();
        return result;
    }

    @Override
    public String toString() {
        // For example, "Remove Topics :?a// for: " followed by the principal's own toString.
        return "Remove Topics :" + selectorExpression + " for: " + authenticatedPrincipal;
    }
}
