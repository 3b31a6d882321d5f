package com.dortaria.diffusion.client.features.control.clients;

import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.client.types.PathPermission;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

/**
 * A control feature which supports control of security.
 *
 */
public interface SecurityControl extends SecurityStoreFeature {

    /**
     * Gets the current security configuration of the server.
     *
     * @return a {@link CompletableFuture} containing the security configuration.
     */
    CompletableFuture<SecurityConfiguration> getSecurity();

    /**
     * @return builder for a script to update the security store.
     */
    ScriptBuilder scriptBuilder();

    /**
     * A data interface representing security configuration.
     *
     */
    interface SecurityConfiguration {
        /**
         * @return the set of roles assigned to anonymous sessions
         */
        Set<String> getRolesForAnonymousSessions();

        /**
         * @return the set of roles assigned to named sessions
         */
        Set<String> getRolesForNamedSessions();

        /**
         * @return the roles
         */
        List<Role> getRoles();

        /**
         * @return the set of isolated paths
         */
        Set<String> getIsolatedPaths();
    }

    /**
     * A data interface representing a role.
     *
     */
    interface Role {
        /**
         * @return the name
         */
        String getName();

        /**
         * @return the set of global permissions assigned to this role.
         */
        Set<GlobalPermission> getGlobalPermissions();

        /**
         * Gets the set of default path permissions.
         *
         * @return the set of default path permissions
         */
        Set<PathPermission> getDefaultPathPermissions();

        /**
         * Gets the path permissions, keyed by path.
         *
         * @return the path permissions
         */
        Map<String, Set<PathPermission>> getPathPermissions();

        /**
         * @return the roles included
         */
        Set<String> getIncludedRoles();

        /**
         * @return the locking principal (or empty if none)
         */
        Optional<String> getLockingPrincipal();
    }

    /**
     * An interface for building a script to update the security store.
     *
     */
    interface ScriptBuilder {
        /**
         * Sets the default roles to apply to anonymous sessions.
         *
         * @param roles the set of roles to apply
         * @return updated script builder
         */
        ScriptBuilder setRolesForAnonymousSessions(Set<String> roles);

        /**
         * Sets the default roles to apply to named sessions.
         *
         * @param roles the set of roles to apply
         * @return updated script builder
         */
        ScriptBuilder setRolesForNamedSessions(Set<String> roles);

        /**
         * Sets global permissions for a role.
         *
         * @param role the role to set permissions for
         * @param permissions the set of global permissions to apply
         * @return updated builder
         */
        ScriptBuilder setGlobalPermissions(String role, Set<GlobalPermission> permissions);

        /**
         * Sets the default path permissions for a role.
         *
         * @param role the role to set permissions for
         * @param permissions the set of path permissions
         * @return updated builder
         */
        ScriptBuilder setDefaultPathPermissions(String role, Set<PathPermission> permissions);

        /**
         * Sets path permissions for a role.
         *
         * @param role the role to set permissions for
         * @param path the path for which the permissions apply
         * @param permissions the set of path permissions
         * @return updated builder
         */
        ScriptBuilder setPathPermissions(String role, String path, Set<PathPermission> permissions);

        /**
         * Isolates a path.
         *
         * @param path the path to isolate
         * @return updated builder
         */
        ScriptBuilder isolatePath(String path);

        /**
         * Undoes the effect of {@link #isolatePath(String)}.
         *
         * @param path previously isolated path
         * @return updated builder
         */
        ScriptBuilder deisolatePath(String path);

        /**
         * Removes the path permissions of a role for a path.
         *
         * @param role the role
         * @param path the path for which the permissions apply
         * @return updated builder
         */
        ScriptBuilder removePathPermissions(String role, String path);

        /**
         * Sets the roles included by a role.
         *
         * @param role the role to update
         * @param includedRoles the set of roles included
         * @return updated script builder
         */
        ScriptBuilder setRoleIncludes(String role, Set<String> includedRoles);

        /**
         * Sets the principal locking a role.
         *
         * @param role the role to change
         * @param principal id of the principal
         * @return updated builder
         */
        ScriptBuilder setRoleLockedByPrincipal(String role, String principal);

        /**
         * Appends to this script, the parameter script.
         *
         * @param further script
         * @return updated builder
         */
        ScriptBuilder append(ScriptBuilder further);

        /**
         * @return textual representation of script
         */
        String script();
    }
}
