package com.dortaria.diffusion.server.security.authorisation.model;

import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.client.types.PathPermission;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.security.authorisation.model.AuthenticatedPrincipal;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;

/**
 * Decides whether or not a caller should be allowed to do something, and reports
 * the permissions a caller holds.
 */
public interface Authorisation {

    /**
     * Find out if a caller has all the required global permissions.
     *
     * @param caller              calling principal
     * @param requiredPermissions all that are required
     *
     * @return true, if global access is permitted
     */
    boolean hasGlobalAccess(
        AuthenticatedPrincipal caller,
        ImmutableEnumSet<GlobalPermission> requiredPermissions);

    /**
     * Find out if a caller has all the required path permissions for a path.
     *
     * @param caller              calling principal
     * @param requiredPermissions all that are required
     * @param path                on which to operate
     *
     * @return true, if path access is permitted
     */
    boolean hasPathAccess(
        AuthenticatedPrincipal caller,
        ImmutableEnumSet<PathPermission> requiredPermissions,
        String path);

    /**
     * Find out if a caller has all the required path permissions for a topic selector.
     *
     * @param caller              calling principal
     * @param requiredPermissions all that are required
     * @param selector            on which to operate
     *
     * @return true, if selector access is permitted
     */
    boolean hasSelectorAccess(
        AuthenticatedPrincipal caller,
        ImmutableEnumSet<PathPermission> requiredPermissions,
        InternalTopicSelector selector
    );

    /**
     * Get all the path permissions held by the calling principal
     * on the specified path.
     *
     * @param caller calling principal
     * @param path   on which to operate
     *
     * @return the accumulation of path permissions held
     */
    ImmutableEnumSet<PathPermission> pathPermissions(
        AuthenticatedPrincipal caller,
        String path
    );

    /**
     * Get all the global permissions held by the calling principal.
     *
     * @param caller calling principal
     *
     * @return the accumulation of global permissions held
     */
    ImmutableEnumSet<GlobalPermission> globalPermissions(
        AuthenticatedPrincipal caller
    );

}
