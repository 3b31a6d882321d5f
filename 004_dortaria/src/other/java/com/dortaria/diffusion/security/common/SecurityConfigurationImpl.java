/*
 * Holds the roles given to anonymous sessions, the roles given to named sessions and the list of
 * role definitions, all fixed at construction. equals and hashCode compare all three: the two
 * role-name collections as sets and the role definitions as an ordered list. toString prints the
 * same three values.
 */
package com.dortaria.diffusion.security.common;

import com.dortaria.diffusion.client.features.control.clients.SecurityControl.Role;
import com.dortaria.diffusion.client.features.control.clients.SecurityControl.SecurityConfiguration;
import com.dortaria.diffusion.collections.ImmutableSet;
import com.dortaria.diffusion.util.Objects;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * SecurityConfiguration implementation.
 *
 *
 */
@Immutable
public final class SecurityConfigurationImpl
    implements SecurityConfiguration {

    /**
     * Because these are sets, the order of names in the constructor arguments does not affect
     * equality, whereas the order of theRoles does.
     */
    private final Set<String> theRolesForAnonymousSessions;
    private final Set<String> theRolesForNamedSessions;
    private final List<Role> theRoles;

    /**
     * Constructor.
     * @param rolesForAnonymousSessions roles for anonymous sessions
     * @param rolesForNamedSessions roles for named sessions
     * @param roles the roles
     */
    public SecurityConfigurationImpl(
        Collection<String> rolesForAnonymousSessions,
        Collection<String> rolesForNamedSessions,
        List<Role> roles) {
        theRolesForAnonymousSessions =
            ImmutableSet.from(rolesForAnonymousSessions);
        theRolesForNamedSessions =
            ImmutableSet.from(rolesForNamedSessions);
        // The list is copied, so later changes to the caller's list do not show here. Because List
        // equality is positional, role order affects equals.
        theRoles = Collections.unmodifiableList(new ArrayList<>(Objects.requireNonNull(roles)));
    }

    @Override
    public Set<String> getRolesForAnonymousSessions() {
        return theRolesForAnonymousSessions;
    }

    @Override
    public Set<String> getRolesForNamedSessions() {
        return theRolesForNamedSessions;
    }

    @Override
    public List<Role> getRoles() {
        return theRoles;
    }

    @Override
    public int hashCode() {
        // Uses exactly the three fields that equals compares, so configurations that are equal
        // always share a hash code.
        return Objects.hash(
            theRolesForAnonymousSessions,
            theRolesForNamedSessions,
            theRoles);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // The class is final, so this check accepts only SecurityConfigurationImpl instances, and
        // the cast below cannot fail.
        if (getClass() != obj.getClass()) {
            return false;
        }
        SecurityConfigurationImpl other = (SecurityConfigurationImpl) obj;
        return
            theRolesForAnonymousSessions.equals(other.theRolesForAnonymousSessions) &&
            theRolesForNamedSessions.equals(other.theRolesForNamedSessions) &&
            theRoles.equals(other.theRoles);
    }

    @Override
    public String toString() {
        // Joins the three values behind fixed labels, printing each collection through its own
        // toString, with the roles shown in list order.
        return
            new StringBuilder("Roles for Anonymous Sessions=")
            .append(theRolesForAnonymousSessions)
            .append(", Roles for Named Sessions=")
            .append(theRolesForNamedSessions)
            .append(", Roles=")
            .append(theRoles)
            .toString();
    }
}
