package com.dortaria.diffusion.security.common;

import com.dortaria.diffusion.client.features.control.clients.SystemAuthenticationControl.SystemPrincipal;
import com.dortaria.diffusion.collections.ImmutableSet;

import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * A principal of the system authentication store, with its assigned roles
 * and the principal, if any, that holds the lock on it.
 */
@Immutable
public final class SystemPrincipalImpl implements SystemPrincipal {

    private final String theName;
    private final Set<String> theAssignedRoles;
    private final String theLockingPrincipal;

    /**
     * Constructor for an unlocked principal.
     *
     * @param name the principal name
     * @param assignedRoles the assigned roles
     */
    public SystemPrincipalImpl(String name, Set<String> assignedRoles) {
        this(name, assignedRoles, null);
    }

    /**
     * Constructor.
     *
     * @param name the principal name
     * @param assignedRoles the assigned roles
     * @param lockingPrincipal the principal that holds the lock, or null
     */
    public SystemPrincipalImpl(String name, Set<String> assignedRoles, String lockingPrincipal) {
        theName = Objects.requireNonNull(name);
        theAssignedRoles = ImmutableSet.from(assignedRoles);
        theLockingPrincipal = lockingPrincipal;
    }

    @Override
    public String getName() {
        return theName;
    }

    @Override
    public Set<String> getAssignedRoles() {
        return theAssignedRoles;
    }

    @Override
    public Optional<String> getLockingPrincipal() {
        return Optional.ofNullable(theLockingPrincipal);
    }

    @Override
    public int hashCode() {
        return Objects.hash(theName, theAssignedRoles, theLockingPrincipal);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof SystemPrincipalImpl)) {
            return false;
        }
        final SystemPrincipalImpl other = (SystemPrincipalImpl) obj;
        return theName.equals(other.theName) &&
            theAssignedRoles.equals(other.theAssignedRoles) &&
            Objects.equals(theLockingPrincipal, other.theLockingPrincipal);
    }

    @Override
    public String toString() {
        return "SystemPrincipal [" + theName + ", " + theAssignedRoles +
            (theLockingPrincipal == null ? "" : ", locked by " + theLockingPrincipal) + "]";
    }
}
