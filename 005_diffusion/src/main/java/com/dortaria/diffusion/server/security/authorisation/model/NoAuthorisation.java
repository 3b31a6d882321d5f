/*
 * Permits every global, path and selector check for any caller while reporting that no permissions
 * are held; AccessControl starts with an instance of it until another Authorisation is injected.
 */
package com.dortaria.diffusion.server.security.authorisation.model;

import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.client.types.PathPermission;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.security.authorisation.model.AuthenticatedPrincipal;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;

/**
 * A dummy implementation of the authorisation
 * rules. Allows all access for all principals.
 */
public class NoAuthorisation implements Authorisation {
    @Override
    public boolean hasGlobalAccess(
        AuthenticatedPrincipal caller,
        ImmutableEnumSet<GlobalPermission> requiredPermissions) {
        // Caller and permissions are ignored, so even a non-empty required set is granted.
        return true;
    }

    @Override
    public boolean hasPathAccess(
        AuthenticatedPrincipal caller,
        ImmutableEnumSet<PathPermission> requiredPermissions,
        String path) {
        return true;
    }

    @Override
    public boolean hasSelectorAccess(
        AuthenticatedPrincipal caller,
        ImmutableEnumSet<PathPermission> requiredPermissions,
        InternalTopicSelector selector) {
        // Selector checks pass without consulting any index.
        return true;
    }

    @Override
    public ImmutableEnumSet<PathPermission> pathPermissions(
        AuthenticatedPrincipal caller,
        String path) {
        // Returns an empty set rather than all permissions, so queries report nothing held even
        // though every check passes.
        return ImmutableEnumSet.empty();
    }

    @Override
    public ImmutableEnumSet<GlobalPermission> globalPermissions(
        AuthenticatedPrincipal caller) {
        return ImmutableEnumSet.empty();
    }
}
