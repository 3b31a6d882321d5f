/*
 * Holds one security configuration: the role names given to anonymous sessions, those given to
 * named sessions, the list of defined roles, and the isolated paths. The constructor copies each
 * input into an unmodifiable collection, so later changes to the caller's collections are not
 * visible, and getters return those collections directly. equals and hashCode both use all four
 * fields, so two instances built from equal inputs compare equal and hash alike.
 */
package com.dortaria.diffusion.security.common;

import com.dortaria.diffusion.client.features.control.clients.SecurityControl.Role;
import com.dortaria.diffusion.client.features.control.clients.SecurityControl.SecurityConfiguration;
import com.dortaria.diffusion.collections.ImmutableSet;
import com.dortaria.diffusion.collections.ImmutableSortedSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * Immutable configuration for security.
 */
@Immutable
public final class SecurityConfigurationImpl
    implements SecurityConfiguration {

    /**
     * Set with ImmutableSet.from in the constructor.
     */
    private final Set<String> rolesForAnonymousSessions;
    /**
     * Unlike the other two sets, built with ImmutableSortedSet.from.
     */
    private final Set<String> rolesForNamedSessions;
    private final List<Role> roles;
    private final Set<String> isolatedPaths;

    /**
     * Construct.
     * @param rolesForAnonymousSessions roles that are applied to all anonymous clients
     * @param rolesForNamedSessions role that are applied to all authenticated sessions
     * @param roles list of defined roles
     * @param isolatedPaths isolated paths
     */
    public SecurityConfigurationImpl(
            Set<String> rolesForAnonymousSessions,
            Set<String> rolesForNamedSessions,
            List<Role> roles,
            Set<String> isolatedPaths) {
        this.rolesForAnonymousSessions = ImmutableSet.from(rolesForAnonymousSessions);
        this.rolesForNamedSessions = ImmutableSortedSet.from(rolesForNamedSessions);
        // roles must not be null; a null list throws NullPointerException. The list is copied, so
        // later changes to the caller's list are not visible here.
        this.roles = Collections.unmodifiableList(new ArrayList<>(Objects.requireNonNull(roles)));
        // Same copying as the anonymous-session roles.
        this.isolatedPaths = ImmutableSet.from(isolatedPaths);
    }

    @Override
    public Set<String> getRolesForAnonymousSessions() {
        // Returned without copying because the field already holds the copy made in the
        // constructor.
        return this.rolesForAnonymousSessions;
    }

    @Override
    public Set<String> getRolesForNamedSessions() {
        return this.rolesForNamedSessions;
    }

    @Override
    public List<Role> getRoles() {
        // The unmodifiable wrapper made in the constructor, so callers cannot add or remove roles
        // through it.
        return this.roles;
    }

    @Override
    public Set<String> getIsolatedPaths() {
        return this.isolatedPaths;
    }

    @Override
    public int hashCode() {
        // Uses the same four fields as equals, which keeps equal instances hashing alike.
        return Objects.hash(rolesForAnonymousSessions, rolesForNamedSessions, roles, isolatedPaths);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        // Also rejects null; the class is final, so no subclass can make the comparison
        // asymmetric.
        if (!(o instanceof SecurityConfigurationImpl)) {
            return false;
        }

        final SecurityConfigurationImpl other = (SecurityConfigurationImpl) o;
        // Roles are compared as lists, so the same roles in a different order make two
        // configurations unequal.
        return rolesForAnonymousSessions.equals(other.rolesForAnonymousSessions)
            && rolesForNamedSessions.equals(other.rolesForNamedSessions)
            && roles.equals(other.roles)
            && isolatedPaths.equals(other.isolatedPaths);
    }

    @Override
    public String toString() {
        // Lists the four fields in declaration order with fixed labels.
        return new StringBuilder()
            .append("Roles for Anonymous Sessions=").append(rolesForAnonymousSessions)
            .append(", Roles for Named Sessions=").append(rolesForNamedSessions)
            .append(", Roles=").append(roles)
            .append(", Isolated paths=").append(isolatedPaths)
            .toString();
    }
}
