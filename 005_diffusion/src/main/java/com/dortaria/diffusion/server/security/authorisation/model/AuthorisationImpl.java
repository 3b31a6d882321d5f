/*
 * Answers permission checks and permission queries for an authenticated principal by looking up
 * each of its assigned roles in the global or path index taken from PermissionIndexes. The three
 * has*Access methods first let the internal caller through, then hand off to an overloaded
 * hasAccess that clears required-permission bits role by role until none remain. Paths are
 * canonicalised before lookup, while selectors are passed to the index as they are. The two
 * permission queries return the union of the sets held by every assigned role.
 */
package com.dortaria.diffusion.server.security.authorisation.model;

import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.client.types.PathPermission;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.security.authorisation.model.AuthenticatedPrincipal;
import com.dortaria.diffusion.security.authorisation.model.AuthenticatedPrincipalImpl;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;
import com.dortaria.diffusion.topics.tree.TopicPathUtilities;

import java.util.EnumSet;

/**
 * {@link Authorisation} based on the role permissions held in {@link PermissionIndexes}.
 * The internal caller (no authenticated principal) is always granted access.
 */
public final class AuthorisationImpl implements Authorisation {

    /**
     * Source of the per-role global and path indexes; each call fetches the index from it afresh
     * rather than keeping one here.
     */
    private final PermissionIndexes permissionIndexes;

    /**
     * Create an authorisation instance from permission indexes.
     *
     * @param permissionIndexes with which to create an authorisation configurator
     */
    /* package */ AuthorisationImpl(PermissionIndexes permissionIndexes) {
        this.permissionIndexes = permissionIndexes;
    }

    @Override
    public boolean hasGlobalAccess(
        AuthenticatedPrincipal caller,
        ImmutableEnumSet<GlobalPermission> requiredPermissions) {

        // The identity check is tried first, so the internal caller never reaches the index
        // lookups.
        return isInternal(caller)
            || hasAccess(permissionIndexes.getGlobalPermissionIndex(), caller, requiredPermissions);
    }

    @Override
    public boolean hasPathAccess(
        AuthenticatedPrincipal caller,
        ImmutableEnumSet<PathPermission> requiredPermissions,
        String path) {

        return isInternal(caller)
            || hasAccess(permissionIndexes.getPathPermissionIndex(), caller, requiredPermissions, path);
    }

    @Override
    public boolean hasSelectorAccess(
        AuthenticatedPrincipal caller,
        ImmutableEnumSet<PathPermission> requiredPermissions,
        InternalTopicSelector selector) {

        return isInternal(caller)
            || hasAccess(permissionIndexes.getPathPermissionIndex(), caller, requiredPermissions, selector);
    }

    @Override
    public ImmutableEnumSet<PathPermission> pathPermissions(
        AuthenticatedPrincipal caller,
        String path) {

        // Starts empty, so a caller with no assigned roles gets an empty set.
        EnumSet<PathPermission> result = EnumSet.noneOf(PathPermission.class);
        final PermissionIndexes.PathPermissionIndex index = permissionIndexes.getPathPermissionIndex();

        for (String role : caller.getAssignedRoles()) {
            // Each role's permissions are merged into the union, so a permission granted by two
            // roles appears once.
            result.addAll(index.get(role, TopicPathUtilities.canonicalisePath(path)));
        }

        return ImmutableEnumSet.from(result);
    }

    @Override
    public ImmutableEnumSet<GlobalPermission> globalPermissions(
        AuthenticatedPrincipal caller) {

        EnumSet<GlobalPermission> result = EnumSet.noneOf(GlobalPermission.class);
        final PermissionIndexes.GlobalPermissionIndex index = permissionIndexes.getGlobalPermissionIndex();

        for (String role : caller.getAssignedRoles()) {
            result.addAll(index.get(role));
        }

        return ImmutableEnumSet.from(result);
    }

    /**
     * Compares by identity with the shared no-principal instance, so only that exact object counts
     * as internal.
     */
    private static boolean isInternal(AuthenticatedPrincipal caller) {
        return caller == AuthenticatedPrincipalImpl.NO_AUTHENTICATED_PRINCIPAL;
    }

    private static boolean hasAccess(
        PermissionIndexes.GlobalPermissionIndex index,
        AuthenticatedPrincipal caller,
        ImmutableEnumSet<GlobalPermission> requiredPermissions) {

        // Caller has access if all the required permissions can be found
        // in an associated role.

        long wanted = requiredPermissions.asLong();
        // An empty required set is granted without consulting any role.
        if (wanted == 0) {
            return true;
        }

        for (String r : caller.getAssignedRoles()) {
            // Clears the bits this role grants, and cleared bits stay cleared, so several roles
            // together can meet the requirement; for example, with required bits A|B, a first role
            // granting A leaves B, and a second granting B|C leaves 0.
            wanted &= ~index.get(r).asLong();
            if (wanted == 0) {
                return true;
            }
        }

        // Reached when the roles run out with some required bit still set, which includes a caller
        // with no roles at all.
        return false;
    }

    private static boolean hasAccess(
        PermissionIndexes.PathPermissionIndex index,
        AuthenticatedPrincipal caller,
        ImmutableEnumSet<PathPermission> requiredPermissions,
        String path) {

        // Caller has access if all the required permissions can be found
        // in an associated role for this path.

        long wanted = requiredPermissions.asLong();
        if (wanted == 0) {
            return true;
        }

        // Canonicalised once, outside the loop, and reused for every role's lookup.
        final String canonical = TopicPathUtilities.canonicalisePath(path);
        for (String r : caller.getAssignedRoles()) {
            wanted &= ~index.get(r, canonical).asLong();
            if (wanted == 0) {
                return true;
            }
        }

        return false;
    }

    private static boolean hasAccess(
        PermissionIndexes.PathPermissionIndex index,
        AuthenticatedPrincipal caller,
        ImmutableEnumSet<PathPermission> requiredPermissions,
        InternalTopicSelector selector) {

        // Caller has access if all the required permissions can be found
        // in an associated role for this selector.

        long wanted = requiredPermissions.asLong();
        if (wanted == 0) {
            return true;
        }

        for (String r : caller.getAssignedRoles()) {
            // Same bit-clearing as the path case, but each role's permissions come from the
            // index's selector lookup instead of a path lookup.
            wanted &= ~index.select(r, selector).asLong();
            if (wanted == 0) {
                return true;
            }
        }

        return false;
    }
}
