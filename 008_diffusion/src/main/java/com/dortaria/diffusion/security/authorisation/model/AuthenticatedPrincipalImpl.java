package com.dortaria.diffusion.security.authorisation.model;

import com.dortaria.diffusion.collections.ImmutableSet;

import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * Implementation of {@link AuthenticatedPrincipal}.
 */
@Immutable
public final class AuthenticatedPrincipalImpl implements AuthenticatedPrincipal {

    /**
     * The principal of internal calls, made on behalf of no authenticated
     * principal. Callers compare against it by identity.
     */
    public static final AuthenticatedPrincipal NO_AUTHENTICATED_PRINCIPAL =
        new AuthenticatedPrincipalImpl("", ImmutableSet.<String>empty());

    private final String thePrincipal;
    private final Set<String> theAssignedRoles;

    /**
     * Constructor.
     *
     * @param principal the principal's name
     * @param assignedRoles the roles assigned to the principal
     */
    public AuthenticatedPrincipalImpl(String principal, Set<String> assignedRoles) {
        thePrincipal = principal;
        theAssignedRoles = ImmutableSet.from(assignedRoles);
    }

    @Override
    public String getPrincipal() {
        return thePrincipal;
    }

    @Override
    public Set<String> getAssignedRoles() {
        return theAssignedRoles;
    }

    @Override
    public int hashCode() {
        return thePrincipal.hashCode() * 31 + theAssignedRoles.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof AuthenticatedPrincipalImpl)) {
            return false;
        }
        final AuthenticatedPrincipalImpl other = (AuthenticatedPrincipalImpl) obj;
        return thePrincipal.equals(other.thePrincipal) &&
            theAssignedRoles.equals(other.theAssignedRoles);
    }

    @Override
    public String toString() {
        return "Principal '" + thePrincipal + "' with roles " + theAssignedRoles;
    }
}
