package com.dortaria.diffusion.server.security.authorisation.model;

import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.client.types.PathPermission;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.server.security.persistence.model.security.SecurityModel;
import com.dortaria.diffusion.server.security.persistence.store.CommandScript;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;
import com.dortaria.diffusion.utils.tuple.Pair;

import java.util.Set;

/**
 * A data structure that is derived from the permission model, and allows efficient determination of permissions.
 */
public interface PermissionIndexes {

    /**
     * AuthorisationImpl calls asLong on what get returns, so an unknown role must yield an empty
     * set, not null.
     */
    GlobalPermissionIndex getGlobalPermissionIndex();

    /**
     * AuthorisationImpl canonicalises a path before calling get for an access check, but passes it
     * through unchanged when listing permissions.
     */
    PathPermissionIndex getPathPermissionIndex();

    /**
     * Listeners are told when the indexes are recalculated, either as a whole replacement or as a
     * change driven by a command script.
     */
    void addListener(Listener listener);

    /**
     * Interface to global permissions.
     */
    @FunctionalInterface
    interface GlobalPermissionIndex {
        /**
         * Get all the global permissions held by a role.
         *
         * @param role to lookup
         *
         * @return permissions held by role
         */
        ImmutableEnumSet<GlobalPermission> get(
            String role);
    }

    /**
     * Interface to path-based permissions.
     */
    interface PathPermissionIndex {
        /**
         * Get all the permissions held by a role on a path.
         *
         * @param role to lookup
         * @param path to lookup
         *
         * @return permissions held by role on a path
         */
        ImmutableEnumSet<PathPermission> get(
            String role,
            String path);

        /**
         * Get all the permissions held by a role on a selector.
         *
         * @param role     to lookup
         * @param selector to lookup
         *
         * @return permissions held by role on a selector
         */
        ImmutableEnumSet<PathPermission> select(
            String role,
            InternalTopicSelector selector);

        /**
         * Get all the permissions held by a role on a path, and compile a set of paths
         * that are excluded.
         *
         * @param role to lookup
         * @param path to match
         *
         * @return both the permissions held and the paths excluded.
         */
        Pair<ImmutableEnumSet<PathPermission>, Set<String>> getWithExcludedPaths(
            String role,
            String path
        );

    }

    /**
     * Interface used to maintain storage in step with the actual model.
     */
    interface Listener {

        /**
         * Invoked to indicate that a completely new set of indexes has been calculated.
         * By default this delegates to
         * {@link #onPermissionsChanged(CommandScript, SecurityModel, PermissionIndexesImpl.Indexes, SecurityModel, PermissionIndexesImpl.Indexes)}.
         *
         * @param oldModel    replaced
         * @param oldIndexes  replaced
         * @param newModel    installed
         * @param newIndexes  installed
         */
        default void onPermissionsReplaced(
            SecurityModel oldModel,
            PermissionIndexesImpl.Indexes oldIndexes,
            SecurityModel newModel,
            PermissionIndexesImpl.Indexes newIndexes) {
            onPermissionsChanged(newModel, oldModel, oldIndexes, newModel, newIndexes);
        }

        /**
         * Scan a diff between two models, and make adjustments to derived structures.
         *
         * @param command    that is being applied
         * @param oldModel   replaced
         * @param oldIndexes replaced
         * @param newModel   installed
         * @param newIndexes installed
         */
        void onPermissionsChanged(
            CommandScript command,
            SecurityModel oldModel,
            PermissionIndexesImpl.Indexes oldIndexes,
            SecurityModel newModel,
            PermissionIndexesImpl.Indexes newIndexes);
    }
}
