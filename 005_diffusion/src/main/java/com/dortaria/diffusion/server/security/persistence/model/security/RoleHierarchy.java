package com.dortaria.diffusion.server.security.persistence.model.security;

import java.util.Map;
import java.util.Set;

/**
 * Contains the relation of roles.
 *
 * This structure holds the hierarchy relationship between roles,
 * a role can include n other roles.
 * Contains also a cache with all the relationships between roles transitive
 * closure.
 */
public interface RoleHierarchy {

    /**
     * Return a map where each role contains an immutable set with all the
     * the roles included directly in that role.
     *
     * @return The roles included directly in each role.
     */
    Map<String, Set<String>> getRoleRelations();

    /**
     * Return a map where each role contains an immutable set with all the
     * roles that are (transitively) included from that role.
     *
     * @return The roles included in each role, directly or transitively.
     */
    Map<String, Set<String>> getAllIncludedRoles();

    /**
     * Return a map where each role contains an immutable set with all the
     * roles that (transitively) include that role.
     *
     * @return The roles that include a given role, directly or transitively.
     */
    Map<String, Set<String>> getAllIncludingRoles();
}
