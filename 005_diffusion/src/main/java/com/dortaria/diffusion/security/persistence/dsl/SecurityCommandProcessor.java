package com.dortaria.diffusion.security.persistence.dsl;

import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.client.types.PathPermission;
import com.dortaria.diffusion.collections.ImmutableEnumSet;

import java.util.Set;

/**
 * Process security DSL commands.
 */
public interface SecurityCommandProcessor extends CommandProcessor {

    /**
     * @param roles the names of the roles.
     * @return command result
     */
    CommandProcessor.CommandResult setRolesForAnonymousSessions(
            Set<String> roles);

    /**
     * @param roles the names of the roles.
     * @return command result
     */
    CommandProcessor.CommandResult setRolesForNamedSessions(
            Set<String> roles);

    /**
     * @param roleName name of the role.
     * @param permissions the permissions to grant to the role.
     * @return command result
     */
    CommandProcessor.CommandResult setPermissions(
            String roleName, ImmutableEnumSet<GlobalPermission> permissions);

    /**
     * @param roleName name of the role.
     * @param permissions the permissions to grant to the role.
     * @return command result
     */
    CommandProcessor.CommandResult setDefaultPathPermissions(
            String roleName, ImmutableEnumSet<PathPermission> permissions);

    /**
     * @param roleName name of the role.
     * @param path the path.
     * @param permissions the permissions.
     * @return command result
     */
    CommandProcessor.CommandResult setPathPermissions(
            String roleName, String path, ImmutableEnumSet<PathPermission> permissions);

    /**
     * @param roleName role name.
     * @return command result
     */
    CommandProcessor.CommandResult setRoleIncludes(
            String roleName, Set<String> includes);

    /**
     * @param roleName role name
     * @param path path
     * @return command result
     */
    CommandProcessor.CommandResult removePathPermissions(
            String roleName, String path);

    /**
     * @param roleName role name.
     * @param principalName principal name
     * @return command result
     */
    CommandProcessor.CommandResult setLockingPrincipalForRole(String roleName, String principalName);

    /**
     * Isolate a path
     * @param path the path
     * @return command result
     */
    CommandProcessor.CommandResult isolatePath(String path);

    /**
     * Remove path isolation.
     * @param path the path
     * @return command result
     */
    CommandProcessor.CommandResult deisolatePath(String path);

    /**
     * @param version security language version.
     * @return command result
     */
    CommandProcessor.CommandResult setLanguageVersion(SecurityLanguageVersion version);
}
