package com.dortaria.diffusion.server.security.persistence.model.security;

import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.client.types.PathPermission;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.security.persistence.dsl.SecurityLanguageVersion;
import com.dortaria.diffusion.server.security.persistence.model.MutableModel;

import java.util.Set;

/**
 * An interface to create and query objects that may be used to configure
 * the security store.
 *
 */
public interface MutableSecurityModel extends MutableModel<SecurityModel> {

    /**
     * Specify the roles to be applied to anonymous sessions.
     *
     * @param roles a list of role names
     */
    void setRolesForAnonymousSessions(Set<String> roles);

    /**
     * Specify the roles to be applied to a named principal, unless overridden
     * for that principal.
     *
     * @param roles a list of role names
     */
    void setRolesForNamedSessions(Set<String> roles);

    /**
     * Assign a set of global permissions to a role.
     *
     * @param role name of the role being configured
     * @param permissions a set of permissions to be applied to the role
     */
    void setPermissions(String role, ImmutableEnumSet<GlobalPermission> permissions);

    /**
     * Assign a set of default path permissions to a role.
     *
     * @param role name of the role being configured
     * @param permissions a set of permissions to be applied to the role
     */
    void setDefaultPathPermissions(String role, ImmutableEnumSet<PathPermission> permissions);

    /**
     * Assign a set of path permissions to a role.
     *
     * @param role name of the role being configured
     * @param path the path
     * @param permissions a set of permissions to be applied to the role
     */
    void setPathPermissions(String role, String path, ImmutableEnumSet<PathPermission> permissions);

    /**
     * Lists the set of roles that are included in a role.
     *
     * @param role name of the role being configured
     * @param includedRoles a list of included roles
     *
     * @throws CycleException if the inclusion of the roles introduces a
     *  cycle in the role hierarchy
     */
    void setRoleIncludes(String role, Set<String> includedRoles) throws CycleException;

    /**
     * Remove a set of path permissions from a role.
     *
     * @param role name of the role being configured
     * @param path the path
     */
    void removePathPermissions(String role, String path);

    /**
     * Lock a role to a specifc principal.
     *
     * @param role name of the role being configured
     * @param lockingPrincipal the principal that is allowed to modify this
     *  role within the store
     */
    void setLockingPrincipalForRole(String role, String lockingPrincipal);

    /**
     * Isolate a particular path.
     *
     * @param path the path
     */
    void isolatePath(String path);

    /**
     * Undo the effect of isolating a path.
     *
     * @param path the path
     */
    void deisolatePath(String path);

    /**
     * Record the fact that a particular security language version is being
     * used.
     *
     * @param version the source language version
     */
    void setSourceLanguageVersion(SecurityLanguageVersion version);
}
